package com.veldatro.pfdallinone.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * A byte count as "123 B", "1.5 KB" or "2.3 MB".
     */
    public static String buildTextFileSize(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }

    /**
     * The MediaStore's date_modified, in seconds, as a date text.
     */
    public static String longToDateString(long seconds) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(seconds * 1000L));
    }
}
