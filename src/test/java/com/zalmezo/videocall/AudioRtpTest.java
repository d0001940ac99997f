/*
 * Tests the audio RTP sender and receiver over loopback on a free port, both built with the same
 * channel count, rate and sample size. Five frames of distinct lengths must arrive in order.
 * Afterwards both dump files must match, byte for byte, everything that was queued for sending. A
 * second test sends hand-built UDP packets straight to a receiver and expects only the well-formed
 * one to reach its queue.
 */
package com.zalmezo.videocall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalmezo.TestFiles;
import com.zalmezo.base.audio.AudioData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioRtpTest {
    /**
     * Both dump file names end with this suffix, which spells the 2-channel, 44100 Hz, 16-bit
     * settings used below.
     */
    private static final String SUFFIX = "-2ch-44k-16bit.pcm";

    @Test
    public void framesArriveInOrderAndAreDumpedOnBothSides() throws Exception {
        // Old dumps are deleted first so that find later returns exactly one file per side.
        TestFiles.delete(AudioSender.DUMP_FILE_DIR, "_send_", SUFFIX);
        TestFiles.delete(AudioReceiver.DUMP_FILE_DIR, "_recv_", SUFFIX);
        int port = TestFiles.freePort();
        LinkedBlockingQueue<AudioData> received = new LinkedBlockingQueue<>();
        AudioReceiver receiver = new AudioReceiver(2, 44100, 16, port, received, 0, true, 60000);
        receiver.startThread();
        LinkedBlockingQueue<AudioData> toSend = new LinkedBlockingQueue<>();
        AudioSender sender = new AudioSender(2, 44100, 16, "127.0.0.1", port, toSend, 0, true, 60000);
        sender.startThread();

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Lengths 300 to 304 and a first byte of i * 7 make each frame identifiable; frame 2, for
        // example, has 302 bytes starting with 14, so reordering, merging or splitting frames
        // fails the checks.
        for (int i = 0; i < 5; i++) {
            AudioData data = new AudioData();
            data.mData = new byte[300 + i];
            for (int j = 0; j < data.mData.length; j++) {
                data.mData[j] = (byte) (i * 7 + j);
            }
            // Collects the sent bytes in order; both dumps must equal this, so neither side may
            // drop, reorder or add header bytes in its dump.
            all.write(data.mData);
            toSend.add(data);
        }
        for (int i = 0; i < 5; i++) {
            AudioData data = received.poll(2, TimeUnit.SECONDS);
            assertNotNull(data);
            assertEquals(300 + i, data.mData.length);
            assertEquals((byte) (i * 7), data.mData[0]);
        }
        // Both threads are stopped before the dumps are read, and the byte-for-byte comparison
        // relies on that.
        sender.stopThread();
        receiver.stopThread();

        File[] sendDump = TestFiles.find(AudioSender.DUMP_FILE_DIR, "_send_", SUFFIX);
        File[] recvDump = TestFiles.find(AudioReceiver.DUMP_FILE_DIR, "_recv_", SUFFIX);
        assertEquals(1, sendDump.length);
        assertEquals(1, recvDump.length);
        assertArrayEquals(all.toByteArray(), Files.readAllBytes(sendDump[0].toPath()));
        assertArrayEquals(all.toByteArray(), Files.readAllBytes(recvDump[0].toPath()));
        sendDump[0].delete();
        recvDump[0].delete();
    }

    @Test
    public void malformedPacketsAreDropped() throws Exception {
        int port = TestFiles.freePort();
        LinkedBlockingQueue<AudioData> received = new LinkedBlockingQueue<>();
        AudioReceiver receiver = new AudioReceiver(1, 8000, 16, port, received, 0, false, 0);
        receiver.startThread();
        try (DatagramSocket socket = new DatagramSocket()) {
            // Four bytes, far shorter than the 20-byte layout that packet builds.
            send(socket, port, new byte[]{(byte) 0x80, 97, 0, 1});
            byte[] wrongType = packet(3);
            // Payload type 96 instead of the 97 the receiver accepts.
            wrongType[1] = 96;
            send(socket, port, wrongType);
            byte[] tooLong = packet(3);
            // The length byte claims 4 payload bytes where only 3 follow.
            tooLong[19] = 4;
            send(socket, port, tooLong);
            send(socket, port, packet(3));
        }
        AudioData data = received.poll(2, TimeUnit.SECONDS);
        receiver.stopThread();
        assertNotNull(data);
        assertArrayEquals(new byte[]{1, 2, 3}, data.mData);
        // The three malformed packets were dropped, not queued behind the good one.
        assertNull(received.poll());
    }

    /**
     * Builds a 20-byte header, then payload bytes 1 to length; byte 0 is 0x80 (RTP version 2),
     * byte 1 is payload type 97 with the marker clear, and byte 19 holds the payload length;
     * packet(3), for example, is 23 bytes ending 1, 2, 3.
     */
    private static byte[] packet(int length) {
        byte[] packet = new byte[20 + length];
        packet[0] = (byte) 0x80;
        packet[1] = 97;
        packet[19] = (byte) length;
        for (int i = 0; i < length; i++) {
            packet[20 + i] = (byte) (i + 1);
        }
        return packet;
    }

    private static void send(DatagramSocket socket, int port, byte[] data) throws Exception {
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
    }
}
