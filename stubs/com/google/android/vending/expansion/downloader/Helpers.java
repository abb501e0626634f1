/*
 * Stand-in for the Play APK expansion downloader library, which no registry here serves:
 * the expansion file's name and where it is saved on storage.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    /** "main." or "patch.", then the version, the package and ".obb". */
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    /** The file's path in Android/obb/<package> under external storage. */
    public static String generateSaveFileName(Context context, String fileName) {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
                + "obb" + File.separator + context.getPackageName() + File.separator + fileName;
    }
}
