/*
 * Small file helpers for the dump paths. Null streams are ignored and IOExceptions are logged, so
 * a failed dump never stops the media threads.
 */
package com.zalmezo.base.util;

import android.media.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class FileWriter {
    private static final String TAG = "FileWriter";

    /**
     * Creates missing parent folders. Returns null when the file can't be opened.
     */
    public static OutputStream openFile(String path) {
        try {
            File parent = new File(path).getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            return new FileOutputStream(path);
        } catch (IOException e) {
            LogUtil.e(TAG, "open file fail: ", path, " ", e);
            return null;
        }
    }

    public static void writeBytes(OutputStream outputStream, byte[] data) {
        if (outputStream == null || data == null) {
            return;
        }
        try {
            outputStream.write(data);
        } catch (IOException e) {
            LogUtil.e(TAG, "write fail: ", e);
        }
    }

    /**
     * Writes the Y, U and V planes one after another as raw bytes.
     */
    public static void writeImage(OutputStream outputStream, Image image) {
        if (outputStream == null || image == null) {
            return;
        }
        for (Image.Plane plane : image.getPlanes()) {
            ByteBuffer buffer = plane.getBuffer().duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            writeBytes(outputStream, bytes);
        }
    }

    public static void closeFile(OutputStream outputStream) {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "close fail: ", e);
        }
    }
}
