/*
 * Counts frames and measures the frame rate over intervals of mIntervalSecond seconds. Not thread
 * safe: each instance is fed by one thread.
 */
package com.zalmezo.base.util;

public class FrameRateStat {
    /**
     * Frames counted since construction.
     */
    public long mFrameCount = 0;
    /**
     * Length of one measuring interval in seconds.
     */
    public int mIntervalSecond = 1;
    /**
     * Frames per second over the latest complete interval.
     */
    public float mRealFrameRate = 0;

    private long mIntervalStartTime = 0;
    private long mIntervalFrameCount = 0;

    public void calFrameRate() {
        long now = System.currentTimeMillis();
        mFrameCount++;
        if (mIntervalStartTime == 0) {
            mIntervalStartTime = now;
            return;
        }
        mIntervalFrameCount++;
        long elapsed = now - mIntervalStartTime;
        if (elapsed >= mIntervalSecond * 1000L) {
            mRealFrameRate = mIntervalFrameCount * 1000f / elapsed;
            mIntervalStartTime = now;
            mIntervalFrameCount = 0;
        }
    }

    public float getFrameRate() {
        return mRealFrameRate;
    }
}
