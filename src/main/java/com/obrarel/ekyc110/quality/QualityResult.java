/*
 * Carries the outcome of QualityChecker.check: the bad-quality flag, the localized title and
 * subtitle, the winning class index (-1 when none won) and the JSON details; the constructor
 * replaces a null details argument with an empty JSONObject.
 */
package com.obrarel.ekyc110.quality;

import org.json.JSONObject;

public class QualityResult {
    public boolean badQuality;
    public String cardType;
    public String detail;
    public JSONObject details;
    public int classIndex;

    public QualityResult(boolean badQuality, String cardType, String detail, JSONObject details, int classIndex) {
        this.badQuality = badQuality;
        this.cardType = cardType;
        this.detail = detail;
        this.details = details != null ? details : new JSONObject();
        this.classIndex = classIndex;
    }

    public boolean isBad() {
        return badQuality;
    }

    public JSONObject getDetails() {
        return details;
    }

    public int getClassIndex() {
        return classIndex;
    }

    public String getDetail() {
        return detail;
    }

    public String getCardType() {
        return cardType;
    }
}
