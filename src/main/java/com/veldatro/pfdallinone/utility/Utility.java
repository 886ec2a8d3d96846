/*
 * Two static helpers: one asks the context's ConnectivityManager whether there is an active
 * network that is connected, and the other cuts the last extension off a file's name.
 */
package com.veldatro.pfdallinone.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class Utility {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The file's name without its extension, e.g. "report" for "/sdcard/report.pdf".
     */
    public static String getFileName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A dot at index 0, as in ".hidden", or no dot at all (-1) keeps the whole name, while
        // "a.b.pdf" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
