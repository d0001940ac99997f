/*
 * Receives H.264 video carried in RTP over UDP, rebuilds each frame as a byte stream of
 * start-code-prefixed NAL units, and hands complete frames to a caller-supplied queue as
 * FrameData. The loop thread started by startThread passes each datagram to rtp2h264, which keeps
 * reassembly state in h264Buffer, h264Pos, h264Len and frameongoing across calls and returns a
 * frame only when a packet with the RTP marker bit completes it. It also counts lost packets from
 * sequence numbers and notifies an optional listener. Frames are dropped until an SPS or PPS
 * arrives, and early frames can be dumped to a .h264 file.
 */
package com.zalmezo.videocall;

import android.os.Build;

import com.zalmezo.base.util.CalculateUtil;
import com.zalmezo.base.util.FileWriter;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.video.FrameData;
import com.zalmezo.media.util.H264Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoReceiver {
    private final String TAG = this.getClass().getSimpleName();
    public String LOG_MODULE_TAG = "";
    public static final String DUMP_FILE_DIR="/sdcard/vhd/media/";
    public static final int RECEIVE_QUEUE_SIZE = 20; /**队列缓冲区大小*/
    private int mLocalPort = 5004;
    private int mWidth;
    private int mHeight;
    private volatile boolean mIsRuning = false;
    private Thread mRecvThread = null;
    private DatagramSocket mRecvSocket = null;
    private LinkedBlockingQueue<FrameData> mFrameQueueOut;
    private OutputStream mDumpOutputStream = null;   /**文件dump的文件描述符对象*/
    private int mDumpDurationMs = 0;    /**所需文件dump的时长*/
    /**
     * h264Len counts bytes assembled for the current frame; h264Pos is the next write offset in
     * h264Buffer, or -1 while writes are blocked after a frame was returned or an overflow dropped
     * it.
     */
    private int h264Len = 0;
    private int h264Pos = 0;
    private byte[] h264Buffer;
    /**
     * True from the first unit of a frame until it is returned or dropped; while true a new unit
     * does not reset the buffer, so several NAL units accumulate into one frame until the marker
     * bit.
     */
    private boolean frameongoing = false;
    private static final byte[] start_code = H264Util.marker0;
    private static final long INVALID_VALUE = -1;
    /**
     * Set by a single-unit packet of type 7 or 8; the loop drops every assembled frame until then,
     * and nothing here clears it, so it holds across stop and restart.
     */
    private boolean mReceivedSPSPPS = false;
    /**
     * Set by an FU-A fragment of type 5; in this class it only appears in a log line and does not
     * gate frames.
     */
    private boolean mReceivedIFrame = false;
    /**
     * INVALID_VALUE until the first packet, then the previous sequence number as a signed short
     * value.
     */
    private long mLastSequenceNumber = INVALID_VALUE;
    private long mLostPacketTotal = 0;
    
    /**
     * Called from rtp2h264, so for packets from the receive loop it runs on that thread and any
     * time spent in it delays the next receive.
     */
    private OnLostPacketListener mOnLostPacketListener = null;
    /**
     * h264Buffer is sized by getYuvBuffer, about 1.5 bytes per pixel, so a larger assembled frame
     * is dropped by writeData2Buffer.
     */
    public VideoReceiver(int width, int height,int localPort,LinkedBlockingQueue<FrameData> frameQueueOut,
                         boolean isDumpEnable,int dumpDurationMs){   /*所需dump文件所需时长，单位毫秒*/
        LOG_MODULE_TAG = this.getClass().toString();
        mWidth = width;
        mHeight = height;
        mLocalPort = localPort;
        mFrameQueueOut = frameQueueOut;
        if(isDumpEnable){
            Date nowDate = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
            String fileName = VideoReceiver.DUMP_FILE_DIR
                    +Build.MODEL
                    +"_recv_"+df.format(nowDate);
            // For 1280 by 720 this adds "_1280x720" before the ".h264" extension.
            fileName += "_"+String.valueOf(mWidth) +"x"+String.valueOf(mHeight);
            mDumpOutputStream = FileWriter.openFile(fileName+".h264");
            mDumpDurationMs = dumpDurationMs;  //dump文件的时长设置
        }

        int buffSize = getYuvBuffer(mWidth,mHeight);
        h264Buffer = new byte[buffSize];
    }

    public void setOnLostPacketListener(OnLostPacketListener listener){
        mOnLostPacketListener = listener;
    }

    /**
     * Returns without starting the loop if the socket cannot be bound.
     */
    public void startThread(){
        LogUtil.i(TAG,"startThread ====> ");
        LogUtil.i(TAG,"width:" ,mWidth, " height:", mHeight, " local port:",mLocalPort);
        try {
            mRecvSocket = new DatagramSocket(mLocalPort);  /*创建一个udp接收端的socket*/
            mRecvSocket.setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
            return;
        }
        mIsRuning = true;
        mRecvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG,"start loop ====>");
                //2. 定义接收数据的内存缓冲区buf， 以及数据包对象packet
                //根据当前分辨率创建一个视频帧缓存区视频索引 width*height*3
                int maxPacketSize = mWidth*mHeight*3;
                // width*height*3 bytes, e.g. 2,764,800 for 1280x720; reused for every receive,
                // which works because rtp2h264 copies whatever it keeps.
                byte[] buf = new byte[maxPacketSize];
                DatagramPacket packet = new DatagramPacket(buf,maxPacketSize);

                /*dump文件所需控制变量*/
                boolean dumpOpen = false;
                long startTimeMs = 0;

                while (mIsRuning){
                    if (mRecvSocket != null){
                        //3. 收取数据包
                        try {
                            // Blocks until a datagram arrives; closing the socket in stopThread
                            // makes it throw, the catch logs it, and the loop exits on the cleared
                            // flag.
                            mRecvSocket.receive(packet);   //阻塞接收数据包
                            // 4. 获得数据，packet中的data是存储接收数据包的缓冲区buf
                            //    packet中的length是从buf中实际收到的数据长度, getData()是buf的引用
                            byte[] dataBytes = packet.getData();
                            int dataLength = packet.getLength();
                            if(null != dataBytes && dataLength > 0) {
                                LogUtil.v(TAG,"receive len:",dataLength);
                                /* 5.将RTP包组装成H264帧*/
                                byte[] rtpData = rtp2h264(dataBytes,dataLength);
                                // null means the frame is not complete yet, the packet was too
                                // short, or the assembly was dropped.
                                if(rtpData==null){//帧尚未组装完成
                                    continue;
                                }
                                //发送视频的首帧一定是带有sps，pps与I帧的帧，所以未收到时，该循环直接continue
                                if(!mReceivedSPSPPS){
                                    LogUtil.v(TAG,"receive sps pps:",mReceivedSPSPPS
                                            , ", i-frame:",mReceivedIFrame);
                                    continue;
                                }

                                LogUtil.v(TAG,"receive h264 len:",rtpData.length);
                                // Dumped data is the assembled start-code-prefixed bytes, so the
                                // file is a raw H.264 byte stream covering mDumpDurationMs from
                                // the first accepted frame.
                                if(mDumpOutputStream != null){
                                    if(dumpOpen==false){
                                        dumpOpen = true;
                                        /*记录dump开始的时间*/
                                        startTimeMs = System.currentTimeMillis();
                                    }
                                    // 根据dump的时长判断是否需要保存视频数据到本地文件
                                    if(dumpOpen && (mDumpDurationMs>0)){
                                        long now = System.currentTimeMillis();
                                        if((now - startTimeMs) < mDumpDurationMs){
                                            FileWriter.writeBytes(mDumpOutputStream, rtpData);
                                        }
                                    }
                                }

                                /* 6.封装数据,将要写入视频队列的数据*/
                                if(mFrameQueueOut != null){
                                    FrameData video = new FrameData();
                                    video.mTimestamp = System.currentTimeMillis();
                                    video.mData = rtpData;
                                    // offer never blocks; a full queue drops this frame with an
                                    // error log.
                                    if(mFrameQueueOut.offer(video)){
                                        LogUtil.v(TAG,"mFrameQueueOut offer size:",mFrameQueueOut.size());
                                    }else{
                                        LogUtil.e(TAG,"mFrameQueueOut offer fail, size:",mFrameQueueOut.size());
                                    }
                                }
                            }else{
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e2) {
                                    e2.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //对已记录的文件进行关闭
                if(mDumpOutputStream!=null){
                    FileWriter.closeFile(mDumpOutputStream);
                    mDumpOutputStream = null;
                }
                LogUtil.i(TAG,"end loop ====>");
            }
        });
        //设置java线程的名称
        String threadName = this.getClass().toString();
        // Names the thread ".VideoReceiver", dot included.
        int index = threadName.lastIndexOf('.');
        if(index > 0){
            threadName = threadName.substring(index);
        }
        mRecvThread.setName(threadName);
        mRecvThread.start();
        LogUtil.i(TAG,"startThread end ====>");
    }

    /**
     * Reassembly state, the SPS/PPS flag, the last sequence number and the loss total are not
     * reset here, so a restart continues from them.
     */
    public void stopThread(){
        mIsRuning = false;
        try {
            if (mRecvThread != null) {
                mRecvThread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mRecvThread = null;
        if (mRecvSocket != null) {
            mRecvSocket.close();
        }
        mRecvSocket = null;
    }

    /**
     * Consumes one RTP datagram of size bytes and returns a new array with a complete frame, or
     * null. The RTP header is taken as exactly 12 bytes, so byte 12 is the NAL unit header; type
     * 28 (FU-A) is reassembled from fragments and every other type is copied whole as one unit. A
     * frame is returned only when a unit ends in a packet with the marker bit set.
     */
    public byte[] rtp2h264(byte[] rtpBuf,int size)
    {
        // 13 bytes is the 12-byte header plus one NAL header byte; a size beyond the array would
        // make the copies below fail.
        if(rtpBuf == null || size < 13 || size > rtpBuf.length){
            return null;
        }
        // Bytes 2 and 3 hold the big-endian sequence number, kept as a signed short so the wrap
        // arithmetic below works.
        short sequence_number = (short) (((rtpBuf[2] << 8) & 0x0FF00) | (rtpBuf[3] & 0x0FF));
        if(mLastSequenceNumber != INVALID_VALUE){
            // A step of 1 is normal, also across the wrap from 32767 to -32768, since the
            // distance is taken modulo 65536. Any other jump adds the packets skipped, so 10 to
            // 13 adds 2.
            int diff = Math.abs((short)(sequence_number - (int)mLastSequenceNumber));
            if(diff > 1 && diff != 65535){
                // Reordering counts as loss too: 13 followed by 10 gives a diff of 3 and adds 2,
                // and the listener receives the same count for that gap.
                mLostPacketTotal += diff - 1;
                if(mOnLostPacketListener != null){
                    mOnLostPacketListener.onLostPacketCallback(diff - 1);
                }
            }
        }
        // Updated for every packet, including those that return null below, so loss tracking does
        // not depend on frame assembly.
        mLastSequenceNumber =  sequence_number;
        //RTP头的marker位
        byte last = (byte) ((CalculateUtil.byteToInt(rtpBuf[1])&0x80) >>7);
        //获取nal_unit_type,类型
        byte indicatorType = (byte) (CalculateUtil.byteToInt(rtpBuf[12])&0x1f);
        LogUtil.v(TAG,"indicatorType:",indicatorType
                ," int:",CalculateUtil.byteToInt(indicatorType)
                ," rtpData[1]:",CalculateUtil.byteToInt(rtpBuf[1])
                ," mark:",last," int:",CalculateUtil.byteToInt(last));
        //获取nal_unit_ref_idc
        byte NRI = (byte) ((CalculateUtil.byteToInt(rtpBuf[12]) >>5 )&0x03);
        //获取forbidden_zero_bit
        byte bit = (byte) (CalculateUtil.byteToInt(rtpBuf[12]) >>7);

        //0 1 2 3 4 5 6 7
        //+-+-+-+-+-+-+-+-+
        //|F|NRI|  Type   |
        if(indicatorType==28){//FU-A分片时
            // FU-A needs the indicator at byte 12 and the FU header at byte 13, with fragment data
            // from byte 14.
            if(size < 14){
                return null;
            }
            byte fu_header = rtpBuf[13];
            // As bytes, the start bit 0x80 reads as -128 and the end bit 0x40 as 64, the values
            // the branches below compare against.
            byte start = (byte)(rtpBuf[13] & 0x80);
            byte end = (byte)(rtpBuf[13] & 0x40);//有效的情况是1000 0000 0100 0000
            byte fu_nal_unit_type = (byte)(CalculateUtil.byteToInt(fu_header) & 0x01F);
            // Type 5 marks a fragment of an IDR slice.
            if(fu_nal_unit_type==5){
                mReceivedIFrame = true;
                LogUtil.v(TAG,"received i-frame");
            }

            LogUtil.v(TAG,"s:",start," int:",CalculateUtil.byteToInt(start)
                    ," e:",end," int:",CalculateUtil.byteToInt(end));
            // End is tested before start, so a fragment with both bits set is handled as an end
            // and gets no start code or NAL header.
            if(end==64){//fua end 0100 0000
                LogUtil.v(TAG,"fua end");
                //可以确定end的情况下，应该先拿出数据然后再返回
                byte[] tempByte = new byte[size-14];
                System.arraycopy(rtpBuf,14,tempByte,0,size-14);
                writeData2Buffer(tempByte, size-14);   //将碎片数据写入数据
                // Without the marker bit the unit stays in the buffer with frameongoing still
                // true, so the frame's next unit is appended after it. With the marker, h264Pos
                // becomes -1 and stray fragments are ignored until the next unit resets the
                // buffer.
                if(h264Pos >= 0 && last==1){//如果已经填到了数据缓冲区中
                    h264Pos = -1;
                    if(h264Len>0){
                        // A fresh copy is returned because h264Buffer is reused for the next
                        // frame.
                        byte[] nalBuf = new byte[h264Len];
                        System.arraycopy(h264Buffer,0,nalBuf,0,h264Len);
                        LogUtil.v(TAG,"fua end:",h264Len);
                        h264Len = 0;
                        frameongoing = false;
                        return nalBuf;
                    }
                }
            }else if(start==-128){ //fua start fu_header=1000 0000-128
                LogUtil.v(TAG,"fua start");
                // Resets only when no frame is in progress, so a later unit of the same frame
                // appends after the earlier ones.
                if(!frameongoing) {
                    h264Pos = 0;
                    h264Len = 0;
                }
                frameongoing = true;
                //将其标志位整理,00 00 00 01
                writeData2Buffer(start_code,4);
                byte[] temp = new byte[1];
                // Rebuilds the NAL header from the indicator's F and NRI bits and the FU header's
                // type; indicator 0x7C with FU header 0x85 gives 0x65.
                temp[0] = (byte)((bit<<7 & 0x80)|((NRI<<5)&0x60)|(fu_header&0x1F));
                writeData2Buffer(temp,1);//写入
                byte[] tempByte = new byte[size-14];
                System.arraycopy(rtpBuf,14,tempByte,0,size-14);
                writeData2Buffer(tempByte, size-14);
            }else{
                // Middle fragments are appended as they are; while h264Pos is -1, as after a
                // returned or dropped frame, writeData2Buffer ignores them.
                LogUtil.v(TAG,"fua mid");
                byte[] tempByte = new byte[size-14];
                System.arraycopy(rtpBuf,14,tempByte,0,size-14);
                writeData2Buffer(tempByte, size-14);
            }

        }else{  //单一NALU模式
            LogUtil.v(TAG,"nalu start");
            if(indicatorType==7){//sps
                mReceivedSPSPPS = true;
                LogUtil.v(TAG,"received sps");
            }
            else if(indicatorType==8){//pps
                mReceivedSPSPPS = true;
                LogUtil.v(TAG,"received pps");
            }
            if(!frameongoing) {
                h264Pos = 0;
                h264Len = 0;
            }
            frameongoing = true;
            // The whole payload from byte 12, NAL header included, follows a start code; an SPS, a
            // PPS and an IDR sent as three single-unit packets with the marker only on the last
            // come out as one frame with three start codes.
            writeData2Buffer(start_code,4);
            byte[] tempByte = new byte[size-12];
            System.arraycopy(rtpBuf,12,tempByte,0,size-12);
            writeData2Buffer(tempByte, size-12);
            if(h264Pos >= 0 && last==1){//如果已经填到了数据缓冲区中
                h264Pos = -1;
                if(h264Len>0){
                    byte[] nalBuf = new byte[h264Len];
                    System.arraycopy(h264Buffer,0,nalBuf,0,h264Len);
                    LogUtil.v(TAG,"nalu end:",h264Len);
                    h264Len = 0;
                    frameongoing = false;
                    return nalBuf;
                }
            }
        }

        // Reached for every packet that does not complete a frame, and also when a marked packet
        // arrives while writes are blocked or nothing was assembled.
        return null;
    }

    /**
     * Appends only while h264Pos is 0 or more. A block that would overflow the buffer drops the
     * whole assembly and blocks writes until the next unit starts.
     */
    private void writeData2Buffer(byte[] datain, int size){
        if(h264Pos >= 0){
            // Also rejects a negative size; with a 1,382,400-byte buffer and h264Pos at 1,382,000,
            // a 500-byte block is rejected.
            if(size < 0 || size > datain.length || size > h264Buffer.length - h264Pos){
                h264Pos = -1;
                h264Len = 0;
                frameongoing = false;
                return;
            }
            System.arraycopy(datain, 0, h264Buffer, h264Pos, size);
            h264Pos += size;
            h264Len += size;
        }
    }

    /**
     * Luma rows are padded to a multiple of 16 bytes, and each of two chroma planes has half the
     * rows at a stride of half the width rounded up to 16; for 1280x720 that is 921,600 + 2 ×
     * 230,400 = 1,382,400 bytes.
     */
    public int getYuvBuffer(int width, int height)//根据分辨率计算用于获取一帧图片的buffer大小
    {
        int stride = (int) Math.ceil(width / 16.0) * 16;
        int y_size = stride * height;
        int c_stride = (int) Math.ceil(width / 32.0) * 16;
        int c_size = c_stride * height/2;
        return y_size + c_size * 2;
    }

    /**
     * Sum of all gaps seen since construction; nothing here resets it.
     */
    public long getLostPacketTotal(){
        return mLostPacketTotal;
    }
    
    /**
     * onLostPacketCallback receives the number of packets missing in one gap, which is at least 1.
     */
    public interface OnLostPacketListener{
        void onLostPacketCallback(int number);
    }

}
