/*
 * Sends media as RTP over UDP (RFC 3550). Video goes as H.264 payload (RFC 6184): a NAL unit that
 * fits one datagram as a single-NAL packet, a larger one as FU-A fragments. Audio goes in one
 * datagram per frame with the 20-byte header that AudioReceiver parses. Not thread safe: each
 * instance is used by one sender thread.
 */
package com.zalmezo.net.rtp;

import com.zalmezo.base.util.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

public class RtpSenderWrapper {
    private static final String TAG = "RtpSenderWrapper";
    private static final int RTP_HEADER_SIZE = 12;
    private static final int AAC_HEADER_SIZE = 20;
    /**
     * Largest payload of one video datagram, which keeps it below a common 1500-byte MTU.
     */
    private static final int MAX_PAYLOAD_SIZE = 1400;
    private static final int VIDEO_PAYLOAD_TYPE = 96;
    private static final int AUDIO_PAYLOAD_TYPE = 97;
    private static final int VIDEO_CLOCK_RATE = 90000;

    private DatagramSocket mSocket = null;
    private InetAddress mRemoteAddress = null;
    private int mRemotePort;
    private int mSequenceNumber;
    private final int mSsrc;
    private final long mStartTime = System.currentTimeMillis();
    private final byte[] mBuffer = new byte[RTP_HEADER_SIZE + 2 + MAX_PAYLOAD_SIZE];

    public RtpSenderWrapper(String remoteIp, int remotePort, boolean broadcast) {
        Random random = new Random();
        mSequenceNumber = random.nextInt(0x10000);
        mSsrc = random.nextInt();
        mRemotePort = remotePort;
        try {
            mRemoteAddress = InetAddress.getByName(remoteIp);
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(broadcast);
        } catch (IOException e) {
            LogUtil.e(TAG, "create socket fail: ", remoteIp, ":", remotePort, " ", e);
        }
    }

    /**
     * data[offset, offset + length) is one H.264 NAL unit without its start code. mark 1 sets the
     * marker bit on the unit's last packet.
     */
    public void sendAvcPacket(byte[] data, int offset, int length, int mark) {
        if (length <= 0) {
            return;
        }
        long timestamp = (System.currentTimeMillis() - mStartTime) * (VIDEO_CLOCK_RATE / 1000);
        if (length <= MAX_PAYLOAD_SIZE) {
            writeHeader(mBuffer, VIDEO_PAYLOAD_TYPE, mark, timestamp);
            System.arraycopy(data, offset, mBuffer, RTP_HEADER_SIZE, length);
            send(mBuffer, RTP_HEADER_SIZE + length);
            return;
        }
        byte nalHeader = data[offset];
        byte indicator = (byte) ((nalHeader & 0xe0) | 28);
        int position = offset + 1;
        int end = offset + length;
        while (position < end) {
            int size = Math.min(MAX_PAYLOAD_SIZE, end - position);
            boolean first = position == offset + 1;
            boolean last = position + size == end;
            writeHeader(mBuffer, VIDEO_PAYLOAD_TYPE, last ? mark : 0, timestamp);
            mBuffer[RTP_HEADER_SIZE] = indicator;
            mBuffer[RTP_HEADER_SIZE + 1] = (byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | (nalHeader & 0x1f));
            System.arraycopy(data, position, mBuffer, RTP_HEADER_SIZE + 2, size);
            send(mBuffer, RTP_HEADER_SIZE + 2 + size);
            position += size;
        }
    }

    /**
     * Sends data[offset, offset + length) in one datagram after a 20-byte header: the RTP header,
     * six zero bytes and the payload length, high byte first.
     */
    public void sendAacPacket(byte[] data, int offset, int length, int mark) {
        byte[] packet = new byte[AAC_HEADER_SIZE + length];
        writeHeader(packet, AUDIO_PAYLOAD_TYPE, mark, System.currentTimeMillis() - mStartTime);
        packet[18] = (byte) ((length >> 8) & 0xff);
        packet[19] = (byte) (length & 0xff);
        System.arraycopy(data, offset, packet, AAC_HEADER_SIZE, length);
        send(packet, packet.length);
    }

    public void close() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    private void writeHeader(byte[] packet, int payloadType, int mark, long timestamp) {
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((mark == 1 ? 0x80 : 0) | payloadType);
        packet[2] = (byte) ((mSequenceNumber >> 8) & 0xff);
        packet[3] = (byte) (mSequenceNumber & 0xff);
        packet[4] = (byte) ((timestamp >> 24) & 0xff);
        packet[5] = (byte) ((timestamp >> 16) & 0xff);
        packet[6] = (byte) ((timestamp >> 8) & 0xff);
        packet[7] = (byte) (timestamp & 0xff);
        packet[8] = (byte) ((mSsrc >> 24) & 0xff);
        packet[9] = (byte) ((mSsrc >> 16) & 0xff);
        packet[10] = (byte) ((mSsrc >> 8) & 0xff);
        packet[11] = (byte) (mSsrc & 0xff);
        mSequenceNumber = (mSequenceNumber + 1) & 0xffff;
    }

    private void send(byte[] packet, int length) {
        if (mSocket == null) {
            return;
        }
        try {
            mSocket.send(new DatagramPacket(packet, length, mRemoteAddress, mRemotePort));
        } catch (IOException e) {
            LogUtil.e(TAG, "send fail: ", e);
        }
    }
}
