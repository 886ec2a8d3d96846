package com.veldatro.pfdallinone.utility;

/**
 * The conversion service URLs (empty until a Remote Config fetch fills them) and the app's
 * folders under external storage.
 */
public class Constants {

    public static String uploadURLpdfToExcel = "";
    public static String getStatusURL = "";
    public static String uploadURL = "";
    public static String startURL = "";
    public static String initTaskURL = "";
    public static String baseUrlConvertXtoY = "";
    public static String baseUrlPDFtoExcel = "";

    // Both begin and end with "/", so callers append a file name directly.
    public static final String APP_FOLDER = "/PDFAllInOne/";
    public static final String MERGE_FOLDER = APP_FOLDER + "Merge/";

    /**
     * True once a fetch has filled every URL.
     */
    public static boolean checkFirebaseSuccessful() {
        return !uploadURLpdfToExcel.isEmpty() && !getStatusURL.isEmpty() && !uploadURL.isEmpty()
                && !startURL.isEmpty() && !initTaskURL.isEmpty() && !baseUrlConvertXtoY.isEmpty()
                && !baseUrlPDFtoExcel.isEmpty();
    }
}
