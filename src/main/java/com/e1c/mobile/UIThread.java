/*
 * Runs native callbacks on Java threads. Work items and timers run on a shared pool of 15
 * scheduled threads, and perform calls and hourglass syncs run on the activity's UI thread. start
 * must run before dispatchWorkItem or dispatchTimer, since they use executor without checking it.
 * exit shuts the pool down and clears it so that start can create a new one.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class UIThread {

    private static ScheduledThreadPoolExecutor executor;
    
    private static native void workItemCallback(long nativeWorkItem);
    private static native void timerCallback(long nativeTimer);
    private static native void PerformOnSystemThread(long performPtr);
    private static native void NativeHourglassSync();
    
    @Keep
    public static void dispatchWorkItem(long nativeWorkItem) {
        executor.execute(new WorkItemCallback(nativeWorkItem));
    }

    @Keep
    public static void dispatchTimer(long nativeTimer, long timeout) {
        executor.schedule(new TimerCallback(nativeTimer), timeout, TimeUnit.MILLISECONDS);
    }

    @Keep
    public static void ucall(long performPtr) {
        // With no activity the call is dropped and the native perform never runs.
        if (App.sActivity != null) {
            PerformCallback uiCallback = new PerformCallback();
            uiCallback.set(performPtr);
            App.sActivity.runOnUiThread(uiCallback);
        }
    }
    
    @Keep
    public static void syncHourglassOnUIThread() {
        if (App.sActivity != null)
            App.sActivity.runOnUiThread(new Runnable() {public void run() {UIThread.NativeHourglassSync();}});
    }
    
    public static void start() {
        // Repeated calls keep the existing pool.
        if (executor == null)
            executor = new ScheduledThreadPoolExecutor(15);
    }
    
    public static void exit() {
        if (executor != null) {
            try {
                executor.shutdown();
                // Waits up to 10 seconds for queued tasks to finish; an interrupt ends the wait
                // silently, and the pool is cleared in either case.
                executor.awaitTermination(10000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {}
            executor = null;
        }
    }
    
    /**
     * Wrappers that carry a native pointer into a Runnable and pass it back to the matching native
     * callback when run.
     */
    private static class PerformCallback implements Runnable {
        long nativePerform;
        
        void set(long ptr) {
            nativePerform = ptr;
        }
        
        public void run() {
            PerformOnSystemThread(nativePerform);
        }
    }
    
    private static class TimerCallback implements Runnable {
        long nativeTimer;
        
        TimerCallback(long nativeTimer) {
            this.nativeTimer = nativeTimer;
        }
        
        public void run() {
            timerCallback(nativeTimer);
        }
    }
    
    private static class WorkItemCallback implements Runnable {
        long nativeWorkItem;
        
        WorkItemCallback(long nativeWorkItem) {
            this.nativeWorkItem = nativeWorkItem;
        }
        
        public void run() {
            workItemCallback(nativeWorkItem);
        }
    }
}
