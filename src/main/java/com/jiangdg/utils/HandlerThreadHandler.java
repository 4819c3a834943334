/*
 * Pairs a Handler with a HandlerThread it starts itself, so work posted to this handler runs on
 * that dedicated thread. Callers build it through createHandler and end it through quit or
 * quitSafely, which stop the thread's looper.
 */
package com.jiangdg.utils;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Handler bound to its own HandlerThread.
 */
public class HandlerThreadHandler extends Handler {

    private final HandlerThread handlerThread;

    private HandlerThreadHandler(Looper looper, HandlerThread handlerThread) {
        super(looper);
        this.handlerThread = handlerThread;
    }

    public static HandlerThreadHandler createHandler(String name) {
        // A null or empty name falls back to a fixed default thread name.
        String threadName = (name == null || name.isEmpty()) ? "HandlerThreadHandler" : name;
        HandlerThread handlerThread = new HandlerThread(threadName);
        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper.
        handlerThread.start();
        return new HandlerThreadHandler(handlerThread.getLooper(), handlerThread);
    }

    public HandlerThread getHandlerThread() {
        return handlerThread;
    }

    public boolean quit() {
        return handlerThread.quit();
    }

    public boolean quitSafely() {
        // quitSafely exists only from API 18; older devices fall back to quit, which drops pending
        // messages instead of finishing them.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                ? handlerThread.quitSafely() :
                handlerThread.quit();
    }
}
