/*
 * Receives audio over UDP on a local port and turns each datagram carrying the expected two-byte
 * header into an AudioData item on a caller-supplied queue. The constructor records the format
 * and, when dumping is enabled, opens a raw PCM file named after the time, device model and
 * format. startThread opens the socket and runs a loop thread that receives, validates, optionally
 * dumps and enqueues payloads. stopThread clears the shared running flag, waits briefly for the
 * thread and closes the socket, while the dump stream is closed by the loop thread as it exits.
 */
package com.zalmezo.videocall;

import android.os.Build;

import com.zalmezo.base.audio.AudioData;
import com.zalmezo.base.util.FileWriter;
import com.zalmezo.base.util.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioReceiver {
    private final String TAG = this.getClass().getSimpleName();
    public String LOG_MODULE_TAG = "";
    public static final String DUMP_FILE_DIR= "/sdcard/vhd/media/";
    private int mLocalPort = 5006;   /**本地端口号*/
    private int mChannel = 0;
    private int mSampleRate = 0;
    private int mSamplePrecision = 0;
    /**
     * Written on the caller's thread by startThread and stopThread and read by the loop thread,
     * hence volatile; clearing it ends the loop once the current receive returns.
     */
    private volatile boolean mIsRuning = false;
    private Thread mRecvThread = null;
    /**
     * Passed to android.os.Process.setThreadPriority on the loop thread; lower values mean higher
     * priority, and -19 is the level Android names urgent audio.
     */
    private int mThreadPriority = -19;
    private DatagramSocket mRecvSocket = null;
    private OutputStream mDumpOutputStream = null;   /**文件dump的文件描述符对象*/
    private int mDumpDurationMs = 0;    /**所需文件dump的时长*/
    private LinkedBlockingQueue<AudioData> mAudioDataQueueOut;
    /**
     * Only stores settings; no socket or thread exists until startThread. For 2 channels at 48000
     * Hz and 16 bits the dump name ends in "-2ch-48k-16bit.pcm", the rate being integer-divided by
     * 1000.
     */
    public AudioReceiver(int channels,int sampleRate,int samplePrecision,
                         int localPort,LinkedBlockingQueue<AudioData> audioDataQueueOut,int threadPriority,
                         boolean isDumpEnable,int dumpDurationMs){    /*所需dump文件所需时长，单位毫秒*/
        LOG_MODULE_TAG = this.getClass().toString();
        mLocalPort = localPort;
        mChannel = channels;
        mSampleRate = sampleRate;
        mSamplePrecision = samplePrecision;
        mAudioDataQueueOut = audioDataQueueOut;
        mThreadPriority = threadPriority;
        /**是否需要dump数据到本地文件进行调试*/
        if(isDumpEnable){
            Date nowDate = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
            String fileName = AudioReceiver.DUMP_FILE_DIR
                    +Build.MODEL
                    +"_recv_"+df.format(nowDate);
            fileName += "-"+String.valueOf(mChannel)
                    +"ch-"+String.valueOf(mSampleRate/1000)
                    +"k-"+String.valueOf(mSamplePrecision)+"bit.pcm";
            mDumpOutputStream = FileWriter.openFile(fileName);
            mDumpDurationMs = dumpDurationMs;  //dump文件的时长设置
        }
    }

    /**
     * Returns without starting a thread if the socket cannot be bound, so mIsRuning stays false
     * and stopThread has nothing to join.
     */
    public void startThread(){
        LogUtil.i(TAG,"startThread ====> ");
        LogUtil.i(TAG,"local port:" ,mLocalPort);
        try {
            mRecvSocket = new DatagramSocket(mLocalPort);  /*创建一个udp接收端的socket*/
            mRecvSocket.setReuseAddress(true);
            mRecvSocket.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
            return;
        }
        mIsRuning = true;
        mRecvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG,"start loop ====>");
                //1. 设置线程的优先级
                android.os.Process.setThreadPriority(mThreadPriority);
                //2. 定义接收数据的内存缓冲区buf， 以及数据包对象packet
                int maxPacketSize = 1024*16;
                // Reused for every receive; each accepted payload is copied out below because the
                // next receive overwrites this array while the queued item keeps its own
                // reference.
                byte[] buf = new byte[maxPacketSize];
                DatagramPacket packet = new DatagramPacket(buf,maxPacketSize);

                /*dump文件所需控制变量*/
                boolean dumpOpen = false;
                // Set on the first accepted payload, not at thread start, so the dump window
                // counts from the first audio actually received.
                long startTimeMs = 0;

                while (mIsRuning){
                    if (mRecvSocket != null){
                        //3. 收取数据包
                        try {
                            // Blocks until a datagram arrives; if stopThread closes the socket
                            // meanwhile, this throws, the catch below logs it and the loop then
                            // sees the cleared flag and exits.
                            mRecvSocket.receive(packet);   //阻塞接收数据包
                            // 4. 获得音频数据，packet中的data是存储接收数据包的缓冲区buf
                            //    packet中的length是从buf中实际收到的数据长度, getData()是buf的引用
                            byte[] dataBytes = packet.getData();
                            int dataLength = packet.getLength();
                            if(null != dataBytes && dataLength > 0) {
                                // Only datagrams of at least 20 bytes whose first two bytes are
                                // -128 and 97 are used; bytes 18 and 19 hold the payload length,
                                // big-endian, and the payload starts at offset 20. Anything else
                                // is dropped after this log line.
                                LogUtil.v(TAG,"receive audio len:",dataLength);
                                /*如果是自定义的送包，可以在此处进行识别解析*/
                                //检查包的头字段，假如在前两个字节中以-128,97就是我们需要的包
                                if( dataLength >= 20 && dataBytes[0] == -128 && dataBytes[1] == 97){
                                    //数据的长度为data字段的长度
                                    short datalen = (short)(((dataBytes[18]<<8)&0xff00) | (dataBytes[19]&0xff));
                                    // The length is read as a signed short, so a high byte of 0x80
                                    // or more gives a negative value and is rejected; bytes 0x01
                                    // 0x40 give 320, which needs a datagram of at least 340 bytes.
                                    // Bytes past the stated length are ignored.
                                    if(datalen < 0 || datalen > dataLength - 20){
                                        LogUtil.w(TAG,"invalid audio data len:",datalen);
                                        continue;
                                    }
                                    byte[] payload = new byte[datalen];
                                    // 从位置20开始接收数据包中的data
                                    System.arraycopy(dataBytes,20,payload,0,datalen);
                                    /* 5.需要将接收到的数据录制成波形文件*/
                                    if(mDumpOutputStream != null){
                                        if(dumpOpen==false){
                                            dumpOpen = true;
                                            /*记录dump开始的时间*/
                                            startTimeMs = System.currentTimeMillis();
                                        }
                                        /**根据dump的时长判断是否需要保存音频数据到本地文件*/
                                        if(dumpOpen && (mDumpDurationMs>0)){
                                            long now = System.currentTimeMillis();
                                            // With mDumpDurationMs of 5000, payloads are written
                                            // during the first five seconds after the first
                                            // accepted one; a duration of zero or less writes
                                            // nothing though the file was opened.
                                            if((now - startTimeMs) < mDumpDurationMs){
                                                FileWriter.writeBytes(mDumpOutputStream, payload);
                                            }
                                        }
                                    }
                                    /* 6.封装音频数据,将要写入音频队列的数据*/
                                    if(mAudioDataQueueOut != null){
                                        AudioData audioData = new AudioData();
                                        audioData.mTimestamp = System.currentTimeMillis();
                                        audioData.mData = payload;
                                        // offer never blocks; when a bounded queue is full the
                                        // payload is dropped with a warning, so the receive loop
                                        // does not stall on a slow consumer.
                                        if(mAudioDataQueueOut.offer(audioData)){
                                            LogUtil.v(TAG,"mAudioDataQueueOut offer size:",mAudioDataQueueOut.size());
                                        }else{
                                            LogUtil.w(TAG,"mAudioDataQueueOut offer fail, size:"
                                                    ,mAudioDataQueueOut.size());
                                        }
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
        // getClass().toString() yields "class com.zalmezo.videocall.AudioReceiver"; the substring
        // from the last dot keeps the dot, naming the thread ".AudioReceiver".
        int index = threadName.lastIndexOf('.');
        if(index > 0){
            threadName = threadName.substring(index);
        }
        mRecvThread.setName(threadName);
        mRecvThread.start();
        LogUtil.i(TAG,"startThread end ====>");
    }

    /**
     * join waits at most 500 ms and can expire while the loop thread is still blocked in receive;
     * closing the socket afterwards makes that receive throw so the thread can finish by itself.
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


}
