/*
 * Opens, reads and closes binary files through DataInputStream. A failed open is logged and
 * returns null, and closeFile accepts null, so openFile and closeFile can be paired without
 * checks.
 */
package com.zalmezo.base.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class FileReader {
    private static final String TAG = "FileReader";

    /**
     * Returns null when the file can't be opened.
     */
    public static DataInputStream openFile(String path) {
        try {
            return new DataInputStream(new FileInputStream(path));
        } catch (IOException e) {
            LogUtil.w(TAG, "open file fail: ", path, " ", e);
            return null;
        }
    }

    /**
     * Reads exactly length bytes; throws EOFException when the file is shorter.
     */
    public static byte[] readBytes(DataInputStream inputStream, int length) throws IOException {
        byte[] data = new byte[length];
        // A length of 0 returns an empty array. Otherwise readFully blocks until the whole array
        // is filled, so a partial read is never returned.
        inputStream.readFully(data);
        return data;
    }

    public static void closeFile(DataInputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "close fail: ", e);
        }
    }
}
