package com.zalmezo.base.util;

import java.util.concurrent.Exchanger;

public class ThreadUtil {
    /**
     * Hands value to the thread waiting on the same exchanger and returns that thread's value.
     * If interrupted, returns value itself.
     */
    public static <T> T exchange(Exchanger<T> exchanger, T value) {
        try {
            return exchanger.exchange(value);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return value;
        }
    }
}
