/*
 * STAND-IN for the USB camera SDK's parameter description: what the simulated camera of Device
 * supports. Only the members that the project calls are here.
 */
package com.zalmezo.camera;

import java.util.Arrays;
import java.util.List;

public class Parameter {
    /**
     * The fourcc 'H264'.
     */
    public static final int PIXFMT_H264 = 875967048;
    public static final int PIXFMT_H265 = 0;

    public static class PixelSize {
        public int width;
        public int height;

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public List<Integer> getSupportedPixFmt() {
        return Arrays.asList(PIXFMT_H264, PIXFMT_H265);
    }

    /**
     * The sizes of a supported format, or an empty list.
     */
    public List<PixelSize> getSupportedPixelSize(int pixFmt) {
        if (!getSupportedPixFmt().contains(pixFmt)) {
            return Arrays.asList();
        }
        return Arrays.asList(size(1920, 1080), size(1280, 720), size(640, 360));
    }

    /**
     * The frame rates of a supported format, or an empty list.
     */
    public List<Integer> getSupportedFrameRate(int pixFmt) {
        if (!getSupportedPixFmt().contains(pixFmt)) {
            return Arrays.asList();
        }
        return Arrays.asList(60, 30, 25, 15);
    }

    private static PixelSize size(int width, int height) {
        PixelSize pixelSize = new PixelSize();
        pixelSize.width = width;
        pixelSize.height = height;
        return pixelSize;
    }
}
