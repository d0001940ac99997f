/*
 * Exercises RtpFilePlayer as it reads a file of H.264 units and feeds them to a Robolectric fake
 * decoder. The tests then check where decoded frames go: onto a frame queue, into a YUV dump, or
 * to a view's surface. writeStream builds files of fixed 100 KiB units that each begin with a
 * start code, so the decoder's output shows whether every unit reached it whole and in order. The
 * WithImages shadow turns each decoded frame into a 2x2 image with one byte per plane, which is
 * what the dump test reads back. waitUntilStopped relies on the player ending by itself when the
 * file runs out.
 */
package com.zalmezo.media.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.zalmezo.TestFiles;
import com.zalmezo.base.video.FrameData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RtpFilePlayerTest.WithImages.class)
public class RtpFilePlayerTest {
    /**
     * 100 * 1024 = 102400 bytes per unit.
     */
    private static final int UNIT = 100 * 1024;

    /**
     * Decoded frames as images with three one-byte planes, as a device's decoder gives them.
     */
    @Implements(MediaCodec.class)
    public static class WithImages extends ShadowMediaCodec {
        /**
         * Row and pixel stride 1 with one-byte planes means each plane contributes one byte; the
         * planes hold 'Y', 'Z' and '[' ('Y' + 2).
         */
        @Implementation
        protected Image getOutputImage(int index) {
            return new Image() {
                @Override
                public int getFormat() {
                    return ImageFormat.YUV_420_888;
                }

                @Override
                public int getWidth() {
                    return 2;
                }

                @Override
                public int getHeight() {
                    return 2;
                }

                @Override
                public long getTimestamp() {
                    return 0;
                }

                @Override
                public int getTransform() {
                    return 0;
                }

                @Override
                public int getScalingMode() {
                    return 0;
                }

                @Override
                public Plane[] getPlanes() {
                    Plane[] planes = new Plane[3];
                    for (int i = 0; i < 3; i++) {
                        final byte value = (byte) ('Y' + i);
                        planes[i] = new Plane() {
                            @Override
                            public int getRowStride() {
                                return 1;
                            }

                            @Override
                            public int getPixelStride() {
                                return 1;
                            }

                            @Override
                            public ByteBuffer getBuffer() {
                                return ByteBuffer.wrap(new byte[]{value});
                            }
                        };
                    }
                    return planes;
                }

                @Override
                public void close() {
                }
            };
        }
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
    }

    /**
     * The fake decoder gives each unit's length and its first 6 bytes, and nothing for the end of
     * the stream.
     */
    private static void addDecoder() {
        // Input buffers of UNIT + 16 bytes take a whole unit; the 10-byte output is a 4-byte
        // length plus 6 head bytes.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(UNIT + 16, 10,
                (in, out) -> {
                    // An empty input, as at the end of the stream, yields no output.
                    if (!in.hasRemaining()) {
                        return;
                    }
                    // Big-endian, so a full unit of 102400 bytes gives 00 01 90 00.
                    out.order(java.nio.ByteOrder.BIG_ENDIAN).putInt(in.remaining());
                    byte[] head = new byte[6];
                    in.get(head);
                    out.put(head);
                }));
    }

    /**
     * count units of UNIT bytes: start code, slice header, unit number, non-zero filler.
     */
    private static File writeStream(int count) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] unit = new byte[UNIT];
            // The 0x55 filler is non-zero, so no start code appears inside a unit and each unit is
            // found whole.
            java.util.Arrays.fill(unit, (byte) 0x55);
            unit[0] = 0;
            unit[1] = 0;
            unit[2] = 0;
            unit[3] = 1;
            unit[4] = 0x65;
            // The unit number sits at byte 5, which the decoder's output carries at byte 9 (4
            // length bytes + 5).
            unit[5] = (byte) i;
            stream.write(unit);
        }
        File file = File.createTempFile("stream", ".h264");
        Files.write(file.toPath(), stream.toByteArray());
        // Deleted when the JVM exits rather than by each test.
        file.deleteOnExit();
        return file;
    }

    private static void waitUntilStopped(RtpFilePlayer player) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, for the player to stop at the end of
        // the file; stopThread then cleans up.
        for (int i = 0; i < 500 && player.isRunning(); i++) {
            Thread.sleep(10);
        }
        assertFalse(player.isRunning());
        player.stopThread();
    }

    @Test
    public void decodesAStreamAcrossPagesIntoTheQueue() throws Exception {
        addDecoder();
        // 60 units of 100 KiB: unit 40 spans the 4 MiB page boundary
        File stream = writeStream(60);
        LinkedBlockingQueue<FrameData> decoded = new LinkedBlockingQueue<>();
        List<Integer> actions = new ArrayList<>();
        // Decodes at 64x48 with frame rate 1 and sends decoded frames to the queue.
        RtpFilePlayer.Builder builder = new RtpFilePlayer.Builder(64, 48, stream.getPath())
                .setFrameRate(1).setFrameQueueOut(decoded);
        builder.setVHDCallback((action, data) -> actions.add(action));
        RtpFilePlayer player = builder.build();
        player.startThread();
        // The player is already running right after startThread, before the file is consumed.
        assertTrue(player.isRunning());
        waitUntilStopped(player);

        // every unit comes out, those still in the decoder when the file ends too
        assertEquals(60, decoded.size());
        int index = 0;
        for (FrameData frame : decoded) {
            ByteBuffer buffer = ByteBuffer.wrap(frame.mData);
            // The length word shows each unit arrived whole; byte 8 is the slice header 0x65 and
            // byte 9 the unit number, so the order is kept.
            assertEquals(UNIT, buffer.getInt());
            assertEquals(0x65, buffer.get(8));
            assertEquals((byte) index++, buffer.get(9));
        }
        // callbacks already posted still arrive after the callback is taken away
        player.setCallback(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions.contains(VHDCallbackActions.CONFIG_CHANGED));
        assertTrue(actions.contains(VHDCallbackActions.FPS));
    }

    @Test
    public void dumpsDecodedImages() throws Exception {
        TestFiles.delete("/sdcard/vhd/media/", "_decsec_", "_64x48.yuv");
        addDecoder();
        // more units than the decoder's 10 buffers, so that output runs before the input ends
        RtpFilePlayer player = new RtpFilePlayer(null, writeStream(30).getPath(), MediaFormat.MIMETYPE_VIDEO_AVC,
                null, 64, 48, 30, null, true);
        player.startThread();
        waitUntilStopped(player);
        File[] dumps = TestFiles.find("/sdcard/vhd/media/", "_decsec_", "_64x48.yuv");
        assertTrue(dumps.length >= 1);
        // The dump holds one image's three plane bytes in plane order.
        assertArrayEquals(new byte[]{'Y', 'Z', '['}, Files.readAllBytes(dumps[0].toPath()));
        TestFiles.delete("/sdcard/vhd/media/", "_decsec_", "_64x48.yuv");
    }

    @Test
    public void rendersToTheViewWithoutQueueOrDump() throws Exception {
        // Records the surface the player configures the decoder with.
        Surface[] configured = new Surface[1];
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(UNIT + 16, 10,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (in.hasRemaining()) {
                            out.put(in.get());
                        }
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured[0] = surface;
                    }
                }));
        Camera2PreviewTest.ViewWithSurface view = new Camera2PreviewTest.ViewWithSurface(RuntimeEnvironment.getApplication());
        RtpFilePlayer player = new RtpFilePlayer.Builder(64, 48, writeStream(2).getPath()).setPlayerView(view).build();
        player.startThread();
        waitUntilStopped(player);
        // The decoder was configured with the view's own surface.
        assertSame(view.getHolder().getSurface(), configured[0]);
    }

    @Test
    public void missingFileDoesNotStart() {
        addDecoder();
        RtpFilePlayer player = new RtpFilePlayer.Builder(64, 48, "/nonexistent/stream.h264")
                .setFrameQueueOut(new LinkedBlockingQueue<>()).build();
        player.startThread();
        // Without a file the player never starts running; stopThread is still called.
        assertFalse(player.isRunning());
        player.stopThread();
    }

    /**
     * The actions of com.zalmezo.media.VHDCallback.
     */
    private static class VHDCallbackActions {
        static final int CONFIG_CHANGED = com.zalmezo.media.VHDCallback.ACTION_VIDEO_CONFIG_CHANGED;
        static final int FPS = com.zalmezo.media.VHDCallback.ACTION_VIDEO_FPS;
    }
}
