package com.zalmezo.media.util;

public class YUVUtil {
    /**
     * YV12 (Y, V, U planes) to I420 (Y, U, V) in place, by swapping the two chroma planes.
     */
    public static void swapYV12ToI420(byte[] data, int width, int height) {
        int ySize = width * height;
        int chromaSize = ySize / 4;
        for (int i = 0; i < chromaSize; i++) {
            byte v = data[ySize + i];
            data[ySize + i] = data[ySize + chromaSize + i];
            data[ySize + chromaSize + i] = v;
        }
    }

    /**
     * NV21 (Y, then V,U pairs) to NV12 (Y, then U,V pairs) in place.
     */
    public static void swapNV21ToNV12(byte[] data, int width, int height) {
        int ySize = width * height;
        int end = ySize + ySize / 2;
        for (int i = ySize; i + 1 < end; i += 2) {
            byte v = data[i];
            data[i] = data[i + 1];
            data[i + 1] = v;
        }
    }
}
