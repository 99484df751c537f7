package com.obrarel.ekyc110.nfc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the chip's MRZ holds them (yyMMdd) to the form sent to the eKYC service.
 */
public class DateUtil {

    public static String convertFromMrzDate(String mrzDate) {
        try {
            Date date = new SimpleDateFormat("yyMMdd", Locale.US).parse(mrzDate);
            return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date);
        } catch (ParseException e) {
            return mrzDate;
        }
    }
}
