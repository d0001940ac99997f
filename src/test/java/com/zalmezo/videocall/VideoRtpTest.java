/*
 * Checks the H.264 RTP path both end to end over loopback and by calling VideoReceiver.rtp2h264
 * directly. The loopback test expects nothing to arrive before the first SPS/PPS, each queued
 * frame to come back whole, and a later sendSPSPPS to arrive as its own frame. It also checks that
 * the send dump holds every queued frame and the receive dump only what was delivered. The direct
 * tests feed hand-built RTP packets to cover single NAL units, FU-A fragments, malformed input and
 * sequence gap counting.
 */
package com.zalmezo.videocall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalmezo.TestFiles;
import com.zalmezo.base.video.FrameData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoRtpTest {
    /**
     * Both units start with a 4-byte start code; 0x67 and 0x68 are the H.264 NAL headers for SPS
     * and PPS.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    @Test
    public void framesCrossLoopbackAsTheSameUnits() throws Exception {
        String size = "_64x48.h264";
        TestFiles.delete(VideoSender.DUMP_FILE_DIR, "_send_", size);
        TestFiles.delete(VideoReceiver.DUMP_FILE_DIR, "_recv_", size);
        int port = TestFiles.freePort();
        LinkedBlockingQueue<FrameData> received = new LinkedBlockingQueue<>();
        VideoReceiver receiver = new VideoReceiver(64, 48, port, received, true, 60000);
        receiver.startThread();
        LinkedBlockingQueue<FrameData> toSend = new LinkedBlockingQueue<>();
        VideoSender sender = new VideoSender(64, 48, "127.0.0.1", port, toSend, true, 60000);
        sender.startThread();

        // A non-IDR slice sent before any parameter set; the send dump must contain it, while the
        // receiver must neither deliver it nor dump it.
        byte[] early = unit(0x41, 50);
        byte[] idr = unit(0x65, 3000);
        byte[] keyFrame = concat(SPS, PPS, idr);
        byte[] slice = unit(0x41, 100);
        toSend.add(frame(early));
        toSend.add(frame(keyFrame));
        toSend.add(frame(slice));

        // nothing before the first SPS/PPS; units up to the marked last one come back joined
        assertArrayEquals(keyFrame, next(received));
        assertArrayEquals(slice, next(received));

        // Parameter sets sent on request come back as one frame of their own, ahead of the IDR
        // queued after them.
        sender.sendSPSPPS();
        byte[] idr2 = unit(0x65, 200);
        toSend.add(frame(idr2));
        assertArrayEquals(concat(SPS, PPS), next(received));
        assertArrayEquals(idr2, next(received));
        // No stray or duplicated frame may follow within 200 ms.
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(0, receiver.getLostPacketTotal());
        sender.stopThread();
        receiver.stopThread();

        File[] sendDump = TestFiles.find(VideoSender.DUMP_FILE_DIR, "_send_", size);
        File[] recvDump = TestFiles.find(VideoReceiver.DUMP_FILE_DIR, "_recv_", size);
        assertEquals(1, sendDump.length);
        assertEquals(1, recvDump.length);
        assertArrayEquals(concat(early, keyFrame, slice, idr2), Files.readAllBytes(sendDump[0].toPath()));
        // The receive dump holds exactly the delivered frames in delivery order, so it lacks the
        // early slice that the send dump above contains.
        assertArrayEquals(concat(keyFrame, slice, SPS, PPS, idr2), Files.readAllBytes(recvDump[0].toPath()));
        sendDump[0].delete();
        recvDump[0].delete();
    }

    @Test
    public void rtp2h264RebuildsSingleAndFragmentedUnits() {
        // Port 0 and a null queue are enough because rtp2h264 is called directly and no thread is
        // started; the second argument is the valid byte count, 12 header bytes plus the payload.
        VideoReceiver receiver = new VideoReceiver(64, 48, 0, null, false, 0);
        // single NAL without marker is held, the marked one returns both
        assertNull(receiver.rtp2h264(rtp(1, false, 0x67, 1, 2), 15));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3},
                receiver.rtp2h264(rtp(2, true, 0x68, 3), 14));
        // FU-A start, middle, end: header rebuilt from indicator F|NRI and FU type
        assertNull(receiver.rtp2h264(rtp(3, false, 0x7c, 0x85, 10, 11), 16));
        assertNull(receiver.rtp2h264(rtp(4, false, 0x7c, 0x05, 12), 15));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 10, 11, 12, 13},
                receiver.rtp2h264(rtp(5, true, 0x7c, 0x45, 13), 15));
        // an end fragment without marker returns nothing
        assertNull(receiver.rtp2h264(rtp(6, false, 0x7c, 0x85, 1), 15));
        // Here a start fragment is followed by an end fragment without the marker, and neither
        // call returns the unit.
        assertNull(receiver.rtp2h264(rtp(7, false, 0x7c, 0x45, 2), 15));
        // malformed: null, too short, size beyond the buffer, FU-A without its header
        assertNull(receiver.rtp2h264(null, 20));
        assertNull(receiver.rtp2h264(new byte[12], 12));
        assertNull(receiver.rtp2h264(rtp(8, true, 0x41, 1), 99));
        assertNull(receiver.rtp2h264(rtp(8, true, 0x7c), 13));
        // The rejected packets, including sequence 8 given twice, add nothing to the loss count.
        assertEquals(0, receiver.getLostPacketTotal());
    }

    @Test
    public void sequenceGapsAreCountedAndReported() {
        VideoReceiver receiver = new VideoReceiver(64, 48, 0, null, false, 0);
        List<Integer> reported = new ArrayList<>();
        receiver.setOnLostPacketListener(reported::add);
        receiver.rtp2h264(rtp(10, true, 0x41, 1), 14);
        receiver.rtp2h264(rtp(13, true, 0x41, 1), 14);
        receiver.rtp2h264(rtp(0x7fff, true, 0x41, 1), 14);
        receiver.rtp2h264(rtp(0x8000, true, 0x41, 1), 14);
        assertEquals(2 + (0x7fff - 14), receiver.getLostPacketTotal());
        assertEquals(List.of(2, 0x7fff - 14), reported);
    }

    private static FrameData frame(byte[] data) {
        FrameData frame = new FrameData();
        frame.mData = data;
        return frame;
    }

    /**
     * A three-second wait; a missing frame fails the assertion instead of returning null.
     */
    private static byte[] next(LinkedBlockingQueue<FrameData> queue) throws InterruptedException {
        FrameData frame = queue.poll(3, TimeUnit.SECONDS);
        assertNotNull(frame);
        return frame.mData;
    }

    /**
     * Builds a start code, the header byte, then filler 1 + i % 250, which is never zero, so no
     * start code appears inside the unit; length includes the header byte, so unit(0x41, 50) is 54
     * bytes.
     */
    private static byte[] unit(int header, int length) {
        byte[] unit = new byte[4 + length];
        unit[3] = 1;
        unit[4] = (byte) header;
        for (int i = 5; i < unit.length; i++) {
            unit[i] = (byte) (1 + i % 250);
        }
        return unit;
    }

    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    /**
     * Builds a 12-byte RTP header with version 2, a marker bit of 0x80 plus payload type 96 in
     * byte 1, and a big-endian sequence number in bytes 2 and 3; timestamp and SSRC stay zero. For
     * example, rtp(5, true, 0x7c, 0x45, 13) is 15 bytes with byte 1 equal to 0xe0.
     */
    private static byte[] rtp(int sequence, boolean mark, int... payload) {
        byte[] packet = new byte[12 + payload.length];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((mark ? 0x80 : 0) | 96);
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        for (int i = 0; i < payload.length; i++) {
            packet[12 + i] = (byte) payload[i];
        }
        return packet;
    }
}
