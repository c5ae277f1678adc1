/*
 * File helpers: closing a Closeable while ignoring IOException, and checking for a non-empty
 * app-private file.
 */
package com.belrivia.internal.util;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class IoUtils {
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns whether a non-empty file with the given name exists.
     */
    public static boolean hasStoredFile(Context context, String name) {
        // getFileStreamPath resolves the name inside the app's private files directory; the file
        // need not exist.
        File file = context.getFileStreamPath(name);
        return file.exists() && file.length() > 0;
    }
}
