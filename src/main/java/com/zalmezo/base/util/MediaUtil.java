/*
 * Static helpers for the video paths. Two map Android image and codec color-format constants to
 * readable names for logs. One scans the device's codec list for an encoder of a MIME type that
 * accepts a given input color format. One paints a synthetic YUV 4:2:0 test frame whose chroma
 * layout follows that same color format. No helper keeps state between calls.
 */
package com.zalmezo.base.util;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaUtil {
    private static final String TAG = "MediaUtil";

    /**
     * Name of an android.graphics.ImageFormat constant, for logs.
     */
    public static String getPreviewImageFormatName(int imageFormat) {
        switch (imageFormat) {
            case ImageFormat.NV21:
                return "NV21";
            case ImageFormat.YV12:
                return "YV12";
            case ImageFormat.NV16:
                return "NV16";
            case ImageFormat.YUY2:
                return "YUY2";
            case ImageFormat.YUV_420_888:
                return "YUV_420_888";
            case ImageFormat.RGB_565:
                return "RGB_565";
            case ImageFormat.JPEG:
                return "JPEG";
            case ImageFormat.PRIVATE:
                return "PRIVATE";
            default:
                // Unlisted values still log distinctly, with the raw number in decimal.
                return "UNKNOWN(" + imageFormat + ")";
        }
    }

    /**
     * Name of a MediaCodecInfo.CodecCapabilities color format, for logs.
     */
    public static String getMediaCodecColorFormatName(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                return "420Planar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                return "420PackedPlanar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return "420SemiPlanar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                return "420PackedSemiPlanar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                return "420Flexible";
            // The vendor constants come from the same CodecCapabilities class. Java needs every
            // case label to be a distinct constant, so these must not equal any standard value
            // above.
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                return "TI/MTK 420PackedSemiPlanar";
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                return "QCOM 420SemiPlanar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
                return "Surface";
            default:
                // Unlisted color formats keep their raw value, printed in hex rather than decimal.
                return "UNKNOWN(0x" + Integer.toHexString(colorFormat) + ")";
        }
    }

    /**
     * The first encoder of mime that lists colorFormat, or null when there is none.
     */
    public static MediaCodecInfo isEncoderSupported(String mime, int colorFormat) {
        // Codecs are walked in the list's index order, so when several encoders qualify, the first
        // one found wins.
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; ++i) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // Decoders are skipped. A codec may list several MIME types, so each is compared
            // case-insensitively.
            if (!codecInfo.isEncoder()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) {
                    continue;
                }
                // colorFormats lists the input formats the encoder accepts for this type, and the
                // match is an exact integer comparison.
                for (int cf : codecInfo.getCapabilitiesForType(type).colorFormats) {
                    if (cf == colorFormat) {
                        LogUtil.i(TAG, "encoder ", codecInfo.getName(), " supports ", mime, " ",
                                getMediaCodecColorFormatName(colorFormat));
                        // The codec info is returned instead of a boolean, so the caller also
                        // learns which codec it is through getName.
                        return codecInfo;
                    }
                }
            }
        }
        // Also reached when the MIME type matches but no encoder of it lists the color format.
        return null;
    }

    /**
     * Fills frame with one YUV 4:2:0 picture of width*height*3/2 bytes: a luma ramp and a bright
     * box that moves with frameIndex, and chroma that changes with frameIndex. Planar formats get
     * the U plane then the V plane; the others get interleaved U,V pairs.
     */
    public static void generateFrame(int frameIndex, int width, int height, int colorFormat, byte[] frame) {
        // Only the two planar YUV420 constants get separate U and V planes. Every other value,
        // including SemiPlanar, Flexible and the vendor formats, gets interleaved U,V pairs.
        boolean planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
        // The box side is a quarter of the shorter dimension, at least 1. For 640x480, boxSize is
        // 120.
        int boxSize = Math.max(1, Math.min(width, height) / 4);
        // Each frame moves the box boxSize/2 pixels right and boxSize/4 down, wrapping modulo the
        // room left for it. The max(1, ...) guards keep the modulus from being 0. For 640x480 at
        // frame 3: boxX = 360/2 % 521 = 180 and boxY = 360/4 % 361 = 90.
        int boxX = (frameIndex * boxSize / 2) % Math.max(1, width - boxSize + 1);
        int boxY = (frameIndex * boxSize / 4) % Math.max(1, height - boxSize + 1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inBox = x >= boxX && x < boxX + boxSize && y >= boxY && y < boxY + boxSize;
                // Box pixels are 235. Other luma is 16 + (x+y)%200, a diagonal ramp from 16 to 215
                // that repeats every 200 pixels. The byte cast stores values above 127 as negative
                // Java bytes with the same unsigned bits.
                frame[y * width + x] = (byte) (inBox ? 235 : 16 + (x + y) % 200);
            }
        }
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        int ySize = width * height;
        int chromaSize = chromaWidth * chromaHeight;
        // Because * and % bind equally and run left to right, u = 64 + (frameIndex*32)%128. Frames
        // 0 to 3 give u of 64, 96, 128 and 160, and v of 192, 160, 128 and 96. The pattern then
        // repeats.
        byte u = (byte) (64 + frameIndex * 32 % 128);
        byte v = (byte) (192 - frameIndex * 32 % 128);
        // There is one chroma sample per 2x2 block, so both layouts write chromaSize U and
        // chromaSize V bytes after the luma. For even sizes, the frame needs width*height*3/2
        // bytes in total.
        for (int i = 0; i < chromaSize; i++) {
            if (planar) {
                frame[ySize + i] = u;
                frame[ySize + chromaSize + i] = v;
            } else {
                // Each pair puts U first, then V.
                frame[ySize + 2 * i] = u;
                frame[ySize + 2 * i + 1] = v;
            }
        }
    }
}
