/*
 * Measures a stream's bitrate in bits per second over windows of a given number of seconds, and
 * keeps the highest and lowest window. Written by one thread, read by others.
 */
package com.zalmezo.base.util;

public class BitrateStat {
    private final long mWindowMs;
    private long mWindowStartTime = 0;
    private long mWindowBytes = 0;
    private volatile long mBitrate = 0;
    private volatile long mMaxBitrate = 0;
    private volatile long mMinBitrate = 0;
    private volatile boolean mWindowDone = false;

    public BitrateStat() {
        this(1);
    }

    public BitrateStat(int windowSecond) {
        mWindowMs = windowSecond * 1000L;
    }

    /**
     * Counts one frame of the given size in bytes.
     */
    public synchronized void calBitrate(int bytes) {
        long now = System.currentTimeMillis();
        if (mWindowStartTime == 0) {
            mWindowStartTime = now;
        }
        mWindowBytes += bytes;
        long elapsed = now - mWindowStartTime;
        if (elapsed <= 0) {
            return;
        }
        mBitrate = mWindowBytes * 8 * 1000 / elapsed;
        if (elapsed >= mWindowMs) {
            if (!mWindowDone || mBitrate > mMaxBitrate) {
                mMaxBitrate = mBitrate;
            }
            if (!mWindowDone || mBitrate < mMinBitrate) {
                mMinBitrate = mBitrate;
            }
            mWindowDone = true;
            mWindowStartTime = now;
            mWindowBytes = 0;
        }
    }

    /**
     * The rate over the current window so far, or over the last one when it has just ended.
     */
    public long getBitrate() {
        return mBitrate;
    }

    /**
     * The highest complete window, 0 until one has ended.
     */
    public long getMaxBitrate() {
        return mMaxBitrate;
    }

    /**
     * The lowest complete window, 0 until one has ended.
     */
    public long getMinBitrate() {
        return mMinBitrate;
    }
}
