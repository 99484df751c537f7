package com.obrarel.ekyc110.ekyc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obrarel.ekyc110.ObraRelApp;

/**
 * Plays the flows' child screens: each answers as the capture and face screens do, through ObraRelApp's result
 * and the activity result.
 */
final class FlowSupport {
    private FlowSupport() {
    }

    static String idSide(String sessionId, boolean valid) {
        return "{\"status\":\"success\",\"code\":\"SUCCESS\",\"message\":\"Success\",\"sessionId\":\"" + sessionId
                + "\",\"data\":{\"isValid\":" + valid + ",\"idFraudDetected\":false,\"ekycAcceptanceStatus\":1,"
                + "\"idType\":\"mykad\"}}";
    }

    /** What the MyKad capture screen returns: both sides' replies under idFront and idBack. */
    static String myKadResult(String sessionId, boolean frontValid, boolean backValid) {
        return "{idFront: " + idSide(sessionId, frontValid) + ", idBack: " + idSide(sessionId, backValid) + "}";
    }

    static String faceResult(String sessionId, boolean live, boolean match) {
        return "{\"matchingResult\":{\"status\":\"success\",\"code\":\"SUCCESS\",\"message\":\"Success\","
                + "\"sessionId\":\"" + sessionId + "\",\"data\":{\"livenessDetected\":" + live + ",\"faceIsMatch\":"
                + match + ",\"ekycAcceptanceStatus\":1}},\"livenessResult\":{\"status\":\"success\",\"code\":"
                + "\"SUCCESS\",\"message\":\"Success\",\"sessionId\":\"" + sessionId + "\",\"data\":{"
                + "\"livenessDetected\":" + live + ",\"ekycAcceptanceStatus\":1}}}";
    }

    /** The screen the flow started for a result, checked by class. */
    static Intent started(Activity flow, Class<?> expected) {
        Intent intent = shadowOf(flow).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The child ends with this JSON as its result. */
    static void childSucceeds(Activity flow, Intent child, String json) {
        ObraRelApp.setResult(json);
        shadowOf(flow).receiveResult(child, Activity.RESULT_OK, new Intent().putExtra("STATUS", "SUCCESS"));
    }

    /** The user cancels the child. */
    static void childCancelled(Activity flow, Intent child) {
        shadowOf(flow).receiveResult(child, Activity.RESULT_CANCELED,
                new Intent().putExtra("STATUS", "CANCELLED").putExtra("MESSAGE", ""));
    }
}
