/*
 * Drives Encoder through its three queues: frames put on in are fed to a fake Robolectric H.264
 * codec, their data arrays come back on toCamera, and encoded frames appear on out, with an
 * optional dump file. FakeEncoder turns an input whose first byte is 'K' into SPS, PPS and an IDR
 * slice, and any other input into a non-IDR slice. It also keeps the last format and input for
 * later checks. The SyncFrameRequests shadow counts sync-frame requests, flags the next queued
 * frame as a key frame, can withhold input buffers and counts releases. Its static fields are
 * shared with the encoder thread. Each test builds an Encoder through one of the encoder
 * overloads, which also registers the fake codec, then starts and stops its thread.
 */
package com.zalmezo.media.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.zalmezo.TestFiles;
import com.zalmezo.base.video.FrameData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EncoderTest.SyncFrameRequests.class)
public class EncoderTest {
    /**
     * A 4x2 frame is 4*2*3/2 = 12 bytes in YUV 4:2:0.
     */
    static final int WIDTH = 4;
    static final int HEIGHT = 2;
    /**
     * A start code followed by NAL header 0x67, the H.264 SPS type; the PPS below uses 0x68.
     */
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 1};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, 2};

    /**
     * Counts the sync-frame requests that reach the codec and, as an encoder does, flags the
     * next frame after one as a key frame. While busy, no input buffer is free; releases are
     * counted.
     */
    @Implements(MediaCodec.class)
    public static class SyncFrameRequests extends ShadowMediaCodec {
        /**
         * Static because the encoder creates its own codec instance; volatile because the encoder
         * thread writes these fields and the test thread reads them.
         */
        static volatile int count = 0;
        static volatile boolean busy = false;
        static volatile int released = 0;
        /**
         * Kept per codec instance: set by a sync-frame request and consumed by the next queued
         * input.
         */
        private volatile boolean pending = false;

        @Override
        @Implementation
        protected int native_dequeueInputBuffer(long timeoutUs) {
            // Tests set busy only after the encoder has started, so configuration succeeds but
            // every later frame finds no input buffer.
            return busy ? MediaCodec.INFO_TRY_AGAIN_LATER : super.native_dequeueInputBuffer(timeoutUs);
        }

        @Implementation
        protected void native_release() {
            // Only counts, without calling through, so a test can see whether the encoder released
            // a codec.
            released++;
        }

        @Implementation
        protected void setParameters(Bundle params) {
            if (params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) {
                count++;
                pending = true;
            }
        }

        @Override
        @Implementation
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            // The key flag goes on the frame queued right after the request, then pending clears,
            // so one request marks exactly one frame.
            int keyFlag = pending ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            pending = false;
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags | keyFlag);
        }
    }

    /**
     * A fake H.264 encoder: a frame whose first byte is 'K' gives SPS, PPS and an IDR slice,
     * any other a non-IDR slice; each slice carries the frame's bytes.
     */
    static class FakeEncoder implements ShadowMediaCodec.CodecConfig.Codec {
        volatile MediaFormat format;
        volatile byte[] lastInput;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            // Rejecting a non-positive bitrate lets a test make configuration fail on purpose, as
            // codecThatFailsToConfigureIsReleased does with 0.
            if (format.getInteger(MediaFormat.KEY_BIT_RATE) <= 0) {
                throw new IllegalArgumentException("bitrate");
            }
            // Kept so tests can inspect the keys Encoder chose; each configure of this object
            // overwrites it.
            this.format = format;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            byte[] input = new byte[in.remaining()];
            in.get(input);
            // The whole input, captured before encoding, lets tests see any plane reordering
            // Encoder did.
            lastInput = input;
            out.put(output(input));
        }

        /**
         * Static so tests can compute the expected bytes: a 12-byte 'K' frame gives 6 + 6 + 5 + 12
         * = 29 bytes, and a 'P' frame gives 5 + 12 = 17.
         */
        static byte[] output(byte[] input) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (input[0] == 'K') {
                stream.writeBytes(SPS);
                stream.writeBytes(PPS);
            }
            // 0x65 is the NAL header of an IDR slice, and 0x41 that of a non-IDR slice.
            stream.writeBytes(new byte[]{0, 0, 0, 1, (byte) (input[0] == 'K' ? 0x65 : 0x41)});
            stream.writeBytes(input);
            return stream.toByteArray();
        }
    }

    /**
     * JUnit makes a new test instance per test, so each test starts with a fresh FakeEncoder,
     * shared by every Encoder that test builds.
     */
    private final FakeEncoder codec = new FakeEncoder();
    private final LinkedBlockingQueue<FrameData> in = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<byte[]> toCamera = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<FrameData> out = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        // busy is static, so a test that fails while busy would otherwise starve the next test's
        // codec.
        SyncFrameRequests.busy = false;
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
    }

    private Encoder encoder(boolean dump, int durationMs) {
        return encoder(null, dump, durationMs);
    }

    private Encoder encoder(String codecName, boolean dump, int durationMs) {
        return encoder(codecName, 2000000, dump, durationMs);
    }

    /**
     * The 64-byte buffers hold a 12-byte frame and its 29-byte output. A bitrate of 0 makes
     * FakeEncoder reject configuration.
     */
    private Encoder encoder(String codecName, int bitrate, boolean dump, int durationMs) {
        // the host finds a codec by the name or the type it is created with
        ShadowMediaCodec.addEncoder(codecName != null ? codecName : MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64, 64, codec));
        return new Encoder(MediaFormat.MIMETYPE_VIDEO_AVC, codecName, WIDTH, HEIGHT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, 30,
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel31,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR, bitrate, 1, in, toCamera, out, dump, durationMs);
    }

    /**
     * Byte 0 is the marker FakeEncoder reads; bytes 1 to 11 hold 11 to 21, so every position has a
     * distinct value for plane-order checks.
     */
    static FrameData frame(char first, int imageFormat) {
        FrameData frame = new FrameData();
        frame.mData = new byte[WIDTH * HEIGHT * 3 / 2];
        frame.mData[0] = (byte) first;
        for (int i = 1; i < frame.mData.length; i++) {
            frame.mData[i] = (byte) (10 + i);
        }
        frame.mImageFormat = imageFormat;
        return frame;
    }

    @Test
    public void encodesQueuedFramesAndReturnsTheirBuffers() throws Exception {
        Encoder encoder = encoder(false, 0);
        encoder.startThread();
        FrameData first = frame('K', ImageFormat.NV21);
        in.add(first);
        // the format change comes out first, and the frame right after it
        FrameData encoded = out.poll(1, TimeUnit.SECONDS);
        assertNotNull(encoded);
        assertArrayEquals(FakeEncoder.output(first.mData), encoded.mData);
        // FakeEncoder sets no flags itself; only the shadow adds the key flag after a sync-frame
        // request, so this 'K' frame is not marked.
        assertFalse(encoded.isKeyFrame);
        // The very array that was sent in comes back, not a copy.
        assertSame(first.mData, toCamera.poll(1, TimeUnit.SECONDS));
        Thread.sleep(30);
        in.add(frame('P', ImageFormat.NV21));
        assertNotNull(out.poll(1, TimeUnit.SECONDS));
        assertTrue(encoder.getRealBitrate() > 0);
        // Reset right before the request, so the count reflects only this call.
        SyncFrameRequests.count = 0;
        encoder.forceIFrameRequest();
        assertEquals(1, SyncFrameRequests.count);
        // the flagged frame comes out within the next few, since output trails input
        in.add(frame('K', ImageFormat.NV21));
        in.add(frame('P', ImageFormat.NV21));
        in.add(frame('P', ImageFormat.NV21));
        FrameData key = out.poll(1, TimeUnit.SECONDS);
        // Polls until a frame with the key flag arrives; after one second without output, key
        // becomes null and the assertion below fails.
        while (key != null && !key.isKeyFrame) {
            key = out.poll(1, TimeUnit.SECONDS);
        }
        assertNotNull(key);
        // No device model is set here, so Encoder leaves KEY_PROFILE out of the format.
        assertFalse(codec.format.containsKey(MediaFormat.KEY_PROFILE));
        encoder.stopThread();
        // After stopThread the request no longer reaches any codec, so the count stays at 1.
        encoder.forceIFrameRequest();
        assertEquals(1, SyncFrameRequests.count);
        assertEquals(0, encoder.getRealBitrate());
        assertEquals(0, encoder.getMaxBitrate());
    }

    @Test
    public void busyCodecDropsTheFrameAndReturnsItsBuffer() throws Exception {
        Encoder encoder = encoder(false, 0);
        encoder.startThread();
        // Set after startThread, so configuration has already happened and only input buffers are
        // withheld.
        SyncFrameRequests.busy = true;
        FrameData dropped = frame('K', ImageFormat.NV21);
        in.add(dropped);
        // A dropped frame still returns its data array, so the producer does not run out of
        // buffers.
        assertSame(dropped.mData, toCamera.poll(1, TimeUnit.SECONDS));
        encoder.stopThread();
        assertTrue(out.isEmpty());
    }

    @Test
    public void codecThatFailsToConfigureIsReleased() {
        SyncFrameRequests.released = 0;
        // Bitrate 0 makes onConfigured throw, and Encoder must release that codec exactly once.
        Encoder encoder = encoder(null, 0, false, 0);
        encoder.startThread();
        assertEquals(1, SyncFrameRequests.released);
        // Input after the failed start is not encoded, and the bitrate stays 0.
        in.add(frame('K', ImageFormat.NV21));
        encoder.stopThread();
        assertEquals(0, encoder.getRealBitrate());
    }

    @Test
    public void deviceTypeChoosesProfileLevelAndYuvSwap() throws Exception {
        // The model string selects device-specific settings inside Encoder; a codec-list entry
        // with this codec name is registered for it as well.
        ShadowBuild.setModel("nb6797_6c_m");
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.MTK.VIDEO.ENCODER.AVC")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        Encoder encoder = encoder("OMX.MTK.VIDEO.ENCODER.AVC", false, 0);
        encoder.startThread();
        encoder.stopThread();
        // With this model and codec, Encoder adds an "inputbuffercnt" of 1 and passes the
        // requested High profile and level 3.1 through.
        assertEquals(1, codec.format.getInteger("inputbuffercnt"));
        assertEquals(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, codec.format.getInteger(MediaFormat.KEY_PROFILE));
        assertEquals(MediaCodecInfo.CodecProfileLevel.AVCLevel31, codec.format.getInteger(MediaFormat.KEY_LEVEL));

        // Same FakeEncoder object, so the format read below is the one from this Encoder's
        // configure.
        ShadowBuild.setModel("firefly-rk3399");
        encoder = encoder(false, 0);
        encoder.startThread();
        FrameData yv12 = frame('K', ImageFormat.YV12);
        byte[] original = yv12.mData.clone();
        in.add(yv12);
        assertNotNull(toCamera.poll(1, TimeUnit.SECONDS));
        encoder.stopThread();
        // For this model the requested High profile is replaced by Baseline.
        assertEquals(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, codec.format.getInteger(MediaFormat.KEY_PROFILE));
        // Y stays, the V and U planes (2 bytes each) trade places
        assertEquals(original[8], codec.lastInput[10]);
        assertEquals(original[10], codec.lastInput[8]);
        assertEquals(original[7], codec.lastInput[7]);

        ShadowBuild.setModel("box-rk3328");
        encoder = encoder(false, 0);
        encoder.startThread();
        FrameData nv21 = frame('K', ImageFormat.NV21);
        original = nv21.mData.clone();
        in.add(nv21);
        assertNotNull(toCamera.poll(1, TimeUnit.SECONDS));
        encoder.stopThread();
        assertEquals(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, codec.format.getInteger(MediaFormat.KEY_PROFILE));
        // For NV21 input on this model, the interleaved chroma pair at bytes 8 and 9 trades
        // places.
        assertEquals(original[8], codec.lastInput[9]);
        assertEquals(original[9], codec.lastInput[8]);
    }

    @Test
    public void dumpWithoutDurationKeepsOnlyFirstSpsPpsIdr() throws Exception {
        TestFiles.delete(Encoder.DUMP_FILE_DIR, "-encoder-", ".h264");
        Encoder encoder = encoder(true, 0);
        encoder.startThread();
        FrameData key = frame('K', ImageFormat.NV21);
        // A non-IDR frame comes first, which checks that the dump skips output before the first
        // key frame.
        in.add(frame('P', ImageFormat.NV21));
        in.add(key);
        for (int i = 0; i < 4; i++) {
            // Later 'K' frames alternate with 'P' ones, and the dump must contain none of them.
            in.add(frame(i % 2 == 0 ? 'P' : 'K', ImageFormat.NV21));
        }
        // Waits at most about one second for four outputs before stopping.
        for (int i = 0; i < 100 && out.size() < 4; i++) {
            Thread.sleep(10);
        }
        encoder.stopThread();
        File[] dumps = TestFiles.find(Encoder.DUMP_FILE_DIR, "-encoder-", ".h264");
        assertEquals(1, dumps.length);
        byte[] idr = FakeEncoder.output(key.mData);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.writeBytes(SPS);
        expected.writeBytes(PPS);
        // Writes the rest of the IDR output after its SPS and PPS, so expected equals the first
        // key frame's whole 29-byte output.
        expected.write(idr, SPS.length + PPS.length, idr.length - SPS.length - PPS.length);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(dumps[0].toPath()));
        dumps[0].delete();
    }

    @Test
    public void dumpWithDurationWritesTheStream() throws Exception {
        TestFiles.delete(Encoder.DUMP_FILE_DIR, "-encoder-", ".h264");
        Encoder encoder = encoder(true, 60000);
        encoder.startThread();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) {
            in.add(frame(i == 0 ? 'K' : 'P', ImageFormat.NV21));
        }
        // Waits at most about one second for five of the six outputs.
        for (int i = 0; i < 100 && out.size() < 5; i++) {
            Thread.sleep(10);
        }
        encoder.stopThread();
        // With a duration the dump holds every encoded frame in out order, so concatenating them
        // gives the file's content.
        for (FrameData frame : out) {
            expected.writeBytes(frame.mData);
        }
        File[] dumps = TestFiles.find(Encoder.DUMP_FILE_DIR, "-encoder-", ".h264");
        assertEquals(1, dumps.length);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(dumps[0].toPath()));
        dumps[0].delete();
    }
}
