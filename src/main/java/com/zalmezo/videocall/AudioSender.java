/*
 * Takes AudioData items from a caller-supplied queue and sends each non-empty one to a remote
 * address through an RtpSenderWrapper, optionally copying the first part of the stream to a local
 * PCM file. The constructor stores the format and destination and may open the dump file.
 * startThread creates the wrapper and a loop thread; stopThread clears the shared running flag,
 * waits briefly for the thread and closes the wrapper. The loop polls without blocking and sleeps
 * 10 ms whenever nothing usable is queued.
 */
package com.zalmezo.videocall;

import android.os.Build;

import com.zalmezo.base.audio.AudioData;
import com.zalmezo.base.util.FileWriter;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.net.rtp.RtpSenderWrapper;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioSender {
    private final String TAG = this.getClass().getSimpleName();
    public String LOG_MODULE_TAG = "";
    public static final String DUMP_FILE_DIR="/sdcard/vhd/media/";

    private int mChannel = 0;
    private int mSampleRate = 0;
    private int mSamplePrecision = 0;
    private String mRemoteIP = "";
    private int mRemotePort = 5006;
    private RtpSenderWrapper mRtpSenderWrapper = null;
    /**
     * volatile because startThread and stopThread run on the caller's thread while the loop thread
     * reads it on every pass.
     */
    private volatile boolean mIsRuning = false;
    private int mThreadPriority = -19;
    private Thread mSenderThread = null;
    private OutputStream mDumpOutputStream = null;
    private int mDumpDurationMs = 0;
    private LinkedBlockingQueue<AudioData> mAudioDataQueueIn;
    public AudioSender(int channels, int sampleRate, int samplePrecision
            , String remoteIP, int remotePort
            , LinkedBlockingQueue<AudioData> audioDataQueueIn,int threadPriority
            , boolean isDumpEnable,int dumpDurationMs){    /*所需dump文件所需时长，单位毫秒*/

        LOG_MODULE_TAG = this.getClass().toString();
        mChannel = channels;
        mSampleRate = sampleRate;
        mSamplePrecision = samplePrecision;
        mRemoteIP = remoteIP;
        mRemotePort = remotePort;
        mAudioDataQueueIn = audioDataQueueIn;
        mThreadPriority = threadPriority;
        // The dump name ends in channels, kHz (rate integer-divided by 1000) and bits, e.g.
        // "-1ch-16k-16bit.pcm" for one channel at 16000 Hz and 16 bits.
        if(isDumpEnable){
            Date nowDate = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
            String fileName = AudioSender.DUMP_FILE_DIR+Build.MODEL+"_send_"+df.format(nowDate);
            fileName += "-" + String.valueOf(mChannel) + "ch-" + String.valueOf(mSampleRate / 1000)
                    + "k-" + String.valueOf(mSamplePrecision) + "bit.pcm";
            mDumpOutputStream = FileWriter.openFile(fileName);
            mDumpDurationMs = dumpDurationMs;  //dump文件的时长设置
        }
    }

    public void startThread(){
        LogUtil.i(TAG,"startThread ====> ");
        LogUtil.i(TAG,"sampleRate:" ,mSampleRate, " remote IP:", mRemoteIP
                , " remote port:",mRemotePort);
        // The wrapper exists only between startThread and stopThread; stopThread closes and
        // discards it, so stopThread must only be called after startThread.
        mRtpSenderWrapper = new RtpSenderWrapper(mRemoteIP,mRemotePort,false);
        mIsRuning = true;
        mSenderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG,"start loop ====>");
                //1.设置线程的优先级
                android.os.Process.setThreadPriority(mThreadPriority);
                boolean dumpOpen = false;
                // Set on the first non-empty item, so the dump duration counts from the first
                // audio taken from the queue, not from thread start.
                long startTimeMs = 0;
                while (mIsRuning){
                    //2.从audio输入缓冲队列中获取数据
                    LogUtil.v(TAG,"mAudioDataQueueIn poll size:",mAudioDataQueueIn.size());
                    // poll returns null at once on an empty queue; null items, null data and
                    // zero-length data all take the 10 ms sleep branch and are neither dumped nor
                    // sent.
                    AudioData audioData = mAudioDataQueueIn.poll();
                    if(audioData != null && audioData.mData != null
                            && audioData.mData.length > 0){
                        //3.将数据保存至本地文件,用于调试查看待发送数据
                        if(mDumpOutputStream != null){
                            if(dumpOpen==false){
                                dumpOpen = true;
                                /*记录dump开始的时间*/

                                startTimeMs = System.currentTimeMillis();
                            }
                            /**根据dump的文件的时长判断用本地文件保存音频数据*/
                            if(dumpOpen && (mDumpDurationMs>0)){
                                long now = System.currentTimeMillis();
                                if((now - startTimeMs) < mDumpDurationMs){
                                    FileWriter.writeBytes(mDumpOutputStream, audioData.mData);
                                }
                            }
                        }
                        //4.发送音频数据
                        if(mRtpSenderWrapper != null){
                            // Sends the whole array, from offset 0 to its full length, as one
                            // call.
                            mRtpSenderWrapper.sendAacPacket(audioData.mData,0,audioData.mData.length,0);
                        }
                    }else{
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                //对已记录的文件进行关闭
                if(mDumpOutputStream!=null){
                    // Closed by the loop thread itself after its last write, so no write of this
                    // class can still be using the stream.
                    FileWriter.closeFile(mDumpOutputStream);
                    mDumpOutputStream = null;
                }
                LogUtil.i(TAG,"end loop ====>");
            }
        });
        //设置java线程的名称
        String threadName = this.getClass().toString();
        // Same naming as the receivers: the thread becomes ".AudioSender", dot included.
        int index = threadName.lastIndexOf('.');
        if(index > 0){
            threadName = threadName.substring(index);
        }
        mSenderThread.setName(threadName);
        mSenderThread.start();
        LogUtil.i(TAG,"startThread end ====>");
    }
    /**
     * The loop notices the cleared flag within one pass, since poll never blocks and the idle
     * sleep is 10 ms, unless a send is still in progress; join gives it up to 500 ms before the
     * wrapper is closed.
     */
    public void stopThread(){
        mIsRuning = false;
        try {
            if(mSenderThread != null){
                mSenderThread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mSenderThread = null;
        mRtpSenderWrapper.close();
        mRtpSenderWrapper = null;
    }

}
