/*
 * Checks that EncoderSecond, run for about 600 ms against a Robolectric fake AVC encoder, writes
 * one dump file of encoded frames. The fake codec outputs only the first 16 bytes of each frame,
 * so encodeAndReadDump can cut the dump into 16-byte records. assertEachIsOneOf then matches each
 * record to the head of one known source frame. A MediaCodec shadow records every queued
 * presentation time in a static list that the encoder thread fills and the test reads. Each test
 * registers its encoder with addEncoder first, and tearDown drops the registrations again.
 */
package com.zalmezo.media.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.zalmezo.TestFiles;
import com.zalmezo.base.util.MediaUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EncoderSecondTest.Timestamps.class)
public class EncoderSecondTest {
    /**
     * The only color format the registered codec lists; any other format must start no encoder.
     */
    private static final int SEMI_PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    /**
     * The fake encoder's output: the first 16 bytes of each frame.
     */
    private static final int HEAD = 16;

    /**
     * Keeps the presentation time of each frame queued to the codec.
     */
    @Implements(MediaCodec.class)
    public static class Timestamps extends ShadowMediaCodec {
        /**
         * Static and copy-on-write because the encoder thread appends while the test thread reads;
         * tests clear it before encoding, since it outlives each test.
         */
        static final List<Long> times = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            // Recorded before delegating, so the list order matches the order in which frames were
            // queued.
            times.add(presentationTimeUs);
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        }
    }

    @After
    public void tearDown() {
        // Without both resets the next test would also see this test's codec registrations.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
    }

    /**
     * Registers the encoder twice: as a codec-list entry, so it can be found by type and its color
     * formats checked, and as a shadow codec whose input buffer holds one frame of frameSize bytes
     * and whose output buffer holds HEAD bytes.
     */
    private static void addEncoder(int frameSize) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("fake.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setColorFormats(new int[]{SEMI_PLANAR}).build())
                .build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frameSize, HEAD,
                (in, out) -> {
                    byte[] head = new byte[HEAD];
                    // Takes exactly HEAD bytes; an input shorter than that would make
                    // ByteBuffer.get throw BufferUnderflowException.
                    in.get(head);
                    out.put(head);
                }));
    }

    /**
     * Runs the encoder for a while and returns its dump cut into encoded frames.
     */
    private static byte[][] encodeAndReadDump(int width, int height, int colorFormat) throws Exception {
        String name = "video_enc-" + width + "x" + height;
        // Removes dumps of an earlier run, so the find below sees only this run's file.
        TestFiles.delete(EncoderSecond.DUMP_FILE_DIR, name, ".h264");
        EncoderSecond encoder = new EncoderSecond(MediaFormat.MIMETYPE_VIDEO_AVC, null, width, height,
                colorFormat, 30, 1000000, null, true, 60000);
        encoder.startThread();
        // At 30 frames per second, 600 ms leaves room for about 18 frames; the checks below ask
        // for at least 4.
        Thread.sleep(600);
        encoder.stopThread();
        File[] dumps = TestFiles.find(EncoderSecond.DUMP_FILE_DIR, name, ".h264");
        // No dump is the expected outcome for an unlisted format, and callers then get null
        // instead of frames.
        if (colorFormat != SEMI_PLANAR) {
            assertEquals(0, dumps.length);
            return null;
        }
        assertEquals(1, dumps.length);
        // The suffix ties the constructor's 30 and 1000000 to "30fps" and "1000k", and the
        // semi-planar format to "420SP".
        assertTrue(dumps[0].getName().endsWith("-encodersec-30fps-1000k-420SP.h264"));
        assertFalse("closed on stop", TestFiles.isOpen(dumps[0]));
        byte[] dump = Files.readAllBytes(dumps[0].toPath());
        dumps[0].delete();
        assertTrue(dump.length >= 4 * HEAD);
        // Each frame adds exactly HEAD bytes, so a 320-byte dump, for example, splits into 20
        // records.
        assertEquals(0, dump.length % HEAD);
        byte[][] frames = new byte[dump.length / HEAD][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Arrays.copyOfRange(dump, i * HEAD, (i + 1) * HEAD);
        }
        return frames;
    }

    /**
     * Order is not checked, only that each record is the 16-byte head of some source.
     */
    private static void assertEachIsOneOf(byte[][] frames, byte[][] sources) {
        for (byte[] frame : frames) {
            boolean found = false;
            for (byte[] source : sources) {
                found |= Arrays.equals(frame, Arrays.copyOf(source, HEAD));
            }
            assertTrue(found);
        }
    }

    @Test
    public void synthesisedFramesAreEncodedAndDumped() throws Exception {
        // A 32x16 YUV 4:2:0 frame takes 32*16*3/2 = 768 bytes.
        addEncoder(32 * 16 * 3 / 2);
        byte[][] sources = new byte[4][32 * 16 * 3 / 2];
        for (int i = 0; i < 4; i++) {
            MediaUtil.generateFrame(i, 32, 16, SEMI_PLANAR, sources[i]);
        }
        // The list is static, so entries left by an earlier test would shift the index checked
        // below.
        Timestamps.times.clear();
        byte[][] frames = encodeAndReadDump(32, 16, SEMI_PLANAR);
        assertArrayEquals(Arrays.copyOf(sources[0], HEAD), frames[0]);
        // The second queued frame carries one frame interval at 30 fps: 1000000 / 30 = 33333
        // microseconds.
        assertEquals(1000000 / 30, (long) Timestamps.times.get(1));
        assertEachIsOneOf(frames, sources);
    }

    @Test
    public void sourceFilesAreReadWhenPresent() throws Exception {
        // 1280*720*3/2 = 1382400 bytes per frame, the size each source file must have.
        int size = 1280 * 720 * 3 / 2;
        addEncoder(size);
        byte[][] sources = new byte[4][size];
        for (int i = 0; i < 4; i++) {
            // Fill values 100 to 103 make the four heads distinct, so each record's match
            // identifies its file.
            Arrays.fill(sources[i], (byte) (100 + i));
            Files.write(new File(EncoderSecond.DUMP_FILE_DIR, "enc_fake_src_1280x720-0" + (i + 1) + ".yuv").toPath(), sources[i]);
        }
        try {
            assertEachIsOneOf(encodeAndReadDump(1280, 720, SEMI_PLANAR), sources);
        } finally {
            // Done in finally so that a failing assertion does not leave source files behind for
            // later runs of EncoderSecond to read.
            TestFiles.delete(EncoderSecond.DUMP_FILE_DIR, "enc_fake_src_1280x720", ".yuv");
        }
    }

    @Test
    public void unlistedColorFormatStartsNoEncoder() throws Exception {
        addEncoder(32 * 16 * 3 / 2);
        // COLOR_FormatYUV420Planar is absent from the codec's list, so encodeAndReadDump asserts
        // that no dump appears.
        encodeAndReadDump(32, 16, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
    }
}
