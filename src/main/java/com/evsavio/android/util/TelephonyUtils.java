package com.evsavio.android.util;

import android.telephony.TelephonyManager;

public class TelephonyUtils {
    public static String phoneTypeToString(int phoneType) {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                return "gsm";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "cdma";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "sip";
            default:
                return "none";
        }
    }

    /**
     * @return the MCC+MNC digits of <b>operator</b>, or <tt>null</tt> when it is empty.
     */
    public static String operatorStringToCode(String operator) {
        if (operator == null) {
            return null;
        }
        String code = operator.replaceAll("\\D", "");
        return code.length() == 0 ? null : code;
    }
}
