/*
 * Static values for the upload request: a request tag, an upload path with its query string, form
 * field names and a key code.
 */
package com.lorrirex.temperature.utils;

public class AppHttpConsts {
    public static final String TAG_UPDATE_TEMP = "UpdateTemp";
    /**
     * Unlike TAG_UPDATE_TEMP, this and the fields below are not final, so any code can reassign
     * them at runtime.
     */
    public static String URL_UPLOAD = "/staging/i3D_CMS_v12/plugin/survey/mobile.php?d=fmt_v12_101_dev&p=1&top=30&lang=en";
    public static String FIELD_CONTACT = "";
    public static String FIELD_IC = "";
    public static String FIELD_NAME = "";
    public static String FIELD_TEMP = "";
    public static String FIELD_KEYCODE = "";
    public static String KEYCODE = "";
}
