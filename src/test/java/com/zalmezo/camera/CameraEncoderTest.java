/*
 * Exercises both camera encoder classes under Robolectric. USB cameras are registered in the
 * UsbManager shadow, an encoder is started on a device path, and its frames are read from the out
 * and clone queues with a two-second wait each. Frame checks rest on isKey's byte 4 and on frame
 * sizes that follow from BITRATE and FPS. Each streaming test stops its encoder before it ends.
 * The dump test removes matching files before and after its run, so its count of one covers only
 * that run.
 */
package com.zalmezo.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaFormat;

import com.zalmezo.TestFiles;
import com.zalmezo.base.video.FrameData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraEncoderTest {
    /**
     * Frame size is BITRATE / FPS / 8: 240000 / 30 / 8 = 1000 bytes, and 2000 once the bitrate is
     * doubled to 480000.
     */
    private static final int FPS = 30;
    /**
     * 240 kbit/s at 30 fps: 1000-byte frames.
     */
    private static final int BITRATE = 240000;

    /**
     * Encoded frames are taken from out, while clone gets copies of them in separate arrays. JUnit
     * makes a new instance for each test, so each test starts with empty queues.
     */
    private final LinkedBlockingQueue<FrameData> out = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<FrameData> clone = new LinkedBlockingQueue<>();

    /**
     * Registers a USB device with the given bus path, vendor id and product id in the UsbManager
     * shadow, and the true passed to addOrUpdateUsbDevice grants permission for it. Devices stay
     * registered for the rest of the test, so later calls add to earlier ones.
     */
    private static void attach(String name, int vid, int pid) {
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "maker", "camera", "1.0",
                new UsbConfiguration[0], "serial", false, false, false, false, true).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    /**
     * A null result after two seconds fails the test at once, so a missing frame is reported
     * instead of being waited for without end.
     */
    private static FrameData next(LinkedBlockingQueue<FrameData> queue) throws InterruptedException {
        FrameData frame = queue.poll(2, TimeUnit.SECONDS);
        assertNotNull(frame);
        return frame;
    }

    /**
     * Reads byte 4, the NAL header when a frame begins with a four-byte start code. 0x67 is the
     * H.264 SPS header (type 7, as H264UtilTest checks), which the tests take as the start of a
     * key frame.
     */
    private static boolean isKey(FrameData frame) {
        return frame.mData[4] == 0x67;
    }

    @Test
    public void detectsCamerasByUsbIds() {
        Context context = RuntimeEnvironment.getApplication();
        // Each attach adds to the device list. A vendor id of 0x1234 leaves detection false.
        // Vendor 0x2E7E with product 0x0999 makes hasValidCamera true but not the dual-stream
        // check, and adding product 0x080F makes that true as well.
        assertFalse(CameraEncoder.hasValidCamera(context));
        attach("/dev/bus/usb/001/002", 0x1234, 0x0702);
        assertFalse(CameraEncoder.hasValidCamera(context));
        attach("/dev/bus/usb/001/003", 0x2E7E, 0x0999);
        assertTrue(CameraEncoder.hasValidCamera(context));
        assertFalse(CameraEncoder.hasValidDualStreamCamera(context));
        attach("/dev/bus/usb/001/004", 0x2E7E, 0x080F);
        assertTrue(CameraEncoder.hasValidDualStreamCamera(context));

        // The int[] overloads fill the array they are given; index 0 receives the vendor id of the
        // matched device.
        int[] usbInfo = new int[2];
        assertTrue(CameraEncoder.hasValidCamera(usbInfo));
        assertEquals(0x2E7E, usbInfo[0]);
        assertTrue(CameraEncoder.hasValidDualStreamCamera(new int[2]));
        assertNotNull(CameraEncoder.getCameraVersion(0, 0));
    }

    @Test
    public void cameraEncoderStreamsUpdatesAndDumps() throws Exception {
        // The pattern contains -300s, matching the 300 passed to the constructor. Deleting older
        // matches first lets the single-dump assertion below count only this run's file.
        TestFiles.delete(CameraEncoder.DUMP_FILE_DIR, "-cam-", "-300s.h264");
        CameraEncoder encoder = new CameraEncoder("/dev/video0", MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720, FPS,
                1, BITRATE, 2, 300, out, clone, true, 10);
        assertTrue(encoder.startThread());
        FrameData first = next(out);
        FrameData firstClone = next(clone);
        assertTrue(isKey(first));
        assertEquals(1000, first.mData.length);
        // Both queues carry the same bytes in separate arrays, so a consumer of one queue can't
        // change the frames the other queue holds.
        assertNotSame(first.mData, firstClone.mData);
        assertArrayEquals(first.mData, firstClone.mData);
        assertFalse(isKey(next(out)));
        assertTrue(encoder.getRealBitrate() > 0);

        // After the bitrate is doubled and a key frame is forced, the loop drops non-key frames
        // until a key frame arrives, and that frame must be 2000 bytes.
        encoder.updateParameter(1280, 720, FPS, 1, BITRATE * 2, 2, 300);
        encoder.forceIFrameRequest();
        FrameData frame = next(out);
        while (!isKey(frame)) {
            frame = next(out);
        }
        assertEquals(2000, frame.mData.length);
        encoder.stopThread();
        // Once stopped, the encoder reports a measured bitrate of 0, and reading the device
        // returns null.
        assertEquals(0, encoder.getRealBitrate());
        assertNull("the device is closed", Device.native_readByteData());

        // Concatenates the frames still left in clone. firstClone was polled out earlier, so the
        // dump must be firstClone followed by these frames: its first 1000 bytes equal firstClone
        // and its length is the two sizes added.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (FrameData copy : clone) {
            stream.write(copy.mData);
        }
        File[] dumps = TestFiles.find(CameraEncoder.DUMP_FILE_DIR, "-cam-", "-300s.h264");
        assertEquals(1, dumps.length);
        byte[] dump = Files.readAllBytes(dumps[0].toPath());
        dumps[0].delete();
        assertArrayEquals(firstClone.mData, java.util.Arrays.copyOf(dump, 1000));
        assertEquals(firstClone.mData.length + stream.size(), dump.length);
    }

    @Test
    public void smoothingHandsFramesToTheListenerOrTheQueues() throws Exception {
        LinkedBlockingQueue<FrameData> heard = new LinkedBlockingQueue<>();
        // Smoothing is on and a listener is set, so frames are expected at the listener while out
        // stays empty. HEVC at 640x360 also checks the key-frame start for that codec.
        CameraEncoder encoder = new CameraEncoder("/dev/video0", MediaFormat.MIMETYPE_VIDEO_HEVC, 640, 360, FPS,
                1, BITRATE, 2, 300, out, clone, false, 0);
        encoder.enableSmooth(true);
        encoder.setOnCameraH264Listener(heard::add);
        assertTrue(encoder.startThread());
        FrameData frame = next(heard);
        // an HEVC key frame starts with its VPS
        assertEquals(0x40, frame.mData[4]);
        assertTrue(out.isEmpty());
        encoder.stopThread();

        // Clearing the listener and restarting the same encoder must send frames back to out and
        // clone, which also shows that startThread works again after stopThread.
        encoder.setOnCameraH264Listener(null);
        assertTrue(encoder.startThread());
        next(out);
        next(clone);
        encoder.stopThread();
    }

    @Test
    public void failedOpenReturnsFalse() {
        // An empty device path can't be opened, so startThread returns false and the bitrate stays
        // 0.
        CameraEncoder encoder = new CameraEncoder("", MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720, FPS,
                1, BITRATE, 2, 300, out, clone, false, 0);
        assertFalse(encoder.startThread());
        assertEquals(0, encoder.getRealBitrate());
    }

    @Test
    public void cameraEncoderv2StreamsAndDrivesTheDevice() throws Exception {
        // The static queries succeed here: exactly one device is listed and resetCamera returns 0.
        assertNotNull(CameraEncoderv2.getSdkVersion());
        assertTrue(CameraEncoderv2.hasValidCamera(new int[2]));
        assertTrue(CameraEncoderv2.hasValidDualStreamCamera(new int[2]));
        assertEquals(0, CameraEncoderv2.resetCamera(0, 0));
        assertEquals(1, CameraEncoderv2.getDeviceInfoList().length);
        assertNotNull(CameraEncoderv2.getCameraVersion(0, 0));

        CameraEncoderv2 encoder = new CameraEncoderv2("/dev/video0", "video/avc", 1920, 1080, FPS,
                1, BITRATE, 2, 300, out, clone, false, 0);
        // Capability queries made before startThread already report H.264 and H.265 support, 1920
        // as the first H.264 width and 30 fps at index 0. The same queries fail in
        // cameraEncoderv2WithoutDevice, where the path is empty.
        assertTrue(encoder.isSupportH264());
        assertTrue(encoder.isSupportH265());
        assertTrue(encoder.getSupportPixelFmt().contains(Parameter.PIXFMT_H264));
        List<Parameter.PixelSize> sizes = encoder.getSupportPixelSize(Parameter.PIXFMT_H264);
        assertEquals(1920, sizes.get(0).width);
        assertTrue(encoder.getSupportFrameRate(0).contains(30));

        assertTrue(encoder.startThread());
        assertTrue(isKey(next(out)));
        next(clone);
        // The OSD state starts at 0 and reads back the 1 that was sent. A second stopPTZ(2) with
        // no startPTZ in between returns -1.
        assertEquals(0, encoder.getOsdState());
        assertEquals(0, encoder.sendOsdCommand(1));
        assertEquals(1, encoder.getOsdState());
        assertEquals(0, encoder.startPTZ(2, 0));
        assertEquals(0, encoder.stopPTZ(2));
        assertEquals(-1, encoder.stopPTZ(2));
        // The bitrate is doubled while streaming, and commands are sent before the next key frame
        // is awaited; that frame must still come out at 2000 bytes.
        encoder.updateParameter(1920, 1080, FPS, 1, BITRATE * 2, 2, 300);
        assertEquals(0, encoder.sendCommand(0));
        assertEquals(0, encoder.sendMenuCommand("up", 2));
        assertEquals("the text goes to the camera", -1, encoder.sendMenuCommand("up", 3));
        FrameData frame = next(out);
        while (!isKey(frame)) {
            frame = next(out);
        }
        assertEquals(2000, frame.mData.length);
        assertTrue(encoder.getRealBitrate() > 0);
        encoder.stopThread();
        assertEquals(0, encoder.getRealBitrate());
        // After stop, the OSD state reads -1, the same value an encoder with no device returns.
        assertEquals(-1, encoder.getOsdState());
        assertNull("the device is closed", Device.native_readByteData());
    }

    @Test
    public void cameraEncoderv2WithoutDevice() {
        // With an empty path and no startThread, each query and command returns its failure value:
        // -1, false or null.
        CameraEncoderv2 encoder = new CameraEncoderv2("", "video/avc", 1920, 1080, FPS,
                1, BITRATE, 2, 300, out, clone, false, 0);
        assertEquals(-1, encoder.getOsdState());
        assertEquals(-1, encoder.sendOsdCommand(1));
        assertEquals(-1, encoder.sendCommand(0));
        assertEquals(-1, encoder.startPTZ(1, 0));
        assertFalse(encoder.isSupportH264());
        assertNull(encoder.getSupportPixelFmt());
        assertFalse(encoder.startThread());
    }
}
