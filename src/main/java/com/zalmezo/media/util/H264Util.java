package com.zalmezo.media.util;

public class H264Util {
    /**
     * The Annex B start code that opens every NAL unit in a stream.
     */
    public static final byte[] marker0 = {0x00, 0x00, 0x00, 0x01};

    /**
     * Index of the first occurrence of pattern in data at or after from, or -1 (Knuth-Morris-Pratt).
     */
    public static int KMPMatch(byte[] pattern, byte[] data, int from) {
        int[] failure = new int[pattern.length];
        for (int i = 1, k = 0; i < pattern.length; i++) {
            while (k > 0 && pattern[k] != pattern[i]) {
                k = failure[k - 1];
            }
            if (pattern[k] == pattern[i]) {
                k++;
            }
            failure[i] = k;
        }
        for (int i = Math.max(from, 0), j = 0; i < data.length; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * nalHeader is the first byte after the start code: H.264 nal_unit_type is its low 5 bits,
     * HEVC nal_unit_type its bits 1 to 6.
     */
    public static boolean isSPS(boolean isH264, byte nalHeader) {
        return isH264 ? avcType(nalHeader) == 7 : hevcType(nalHeader) == 33;
    }

    public static boolean isPPS(boolean isH264, byte nalHeader) {
        return isH264 ? avcType(nalHeader) == 8 : hevcType(nalHeader) == 34;
    }

    /**
     * H.264 IDR slice (5), or HEVC IDR_W_RADL (19) or IDR_N_LP (20).
     */
    public static boolean isIDR(boolean isH264, byte nalHeader) {
        if (isH264) {
            return avcType(nalHeader) == 5;
        }
        int type = hevcType(nalHeader);
        return type == 19 || type == 20;
    }

    private static int avcType(byte nalHeader) {
        return nalHeader & 0x1f;
    }

    private static int hevcType(byte nalHeader) {
        return (nalHeader >> 1) & 0x3f;
    }
}
