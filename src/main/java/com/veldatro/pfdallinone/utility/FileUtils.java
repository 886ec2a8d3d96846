package com.veldatro.pfdallinone.utility;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * Asks the media scanner to index the file, or each file of the folder the path names.
     */
    public static void notifyFileSystemChanged(String path, Context context) {
        File file = new File(path);
        List<String> paths = new ArrayList<>();
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isFile()) paths.add(child.getAbsolutePath());
                }
            }
        } else {
            paths.add(file.getAbsolutePath());
        }
        MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
    }
}
