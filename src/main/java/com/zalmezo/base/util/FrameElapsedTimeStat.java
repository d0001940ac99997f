/*
 * Measures the time between startTime and endTime for each frame, in milliseconds, with the
 * average, maximum and minimum over all pairs so far.
 */
package com.zalmezo.base.util;

public class FrameElapsedTimeStat {
    public long mStartTime = 0;
    public long mEndTime = 0;
    public long mElapsedTimeAverage = 0;
    public long mElapsedTimeMax = 0;
    public long mElapsedTimeMin = 0;

    private long mCount = 0;
    private long mElapsedTimeTotal = 0;

    public void startTime() {
        mStartTime = System.currentTimeMillis();
    }

    public void endTime() {
        mEndTime = System.currentTimeMillis();
        long elapsed = mEndTime - mStartTime;
        mCount++;
        mElapsedTimeTotal += elapsed;
        mElapsedTimeAverage = mElapsedTimeTotal / mCount;
        if (mCount == 1 || elapsed > mElapsedTimeMax) {
            mElapsedTimeMax = elapsed;
        }
        if (mCount == 1 || elapsed < mElapsedTimeMin) {
            mElapsedTimeMin = elapsed;
        }
    }
}
