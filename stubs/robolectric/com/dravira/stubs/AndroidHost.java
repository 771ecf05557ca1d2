/*
 * Stand-in for the phone that hosts the app: under Robolectric it gives the app what a device has
 * (the calendar provider, mounted external storage) and starts the company's services on localhost.
 * AsyncTasks run on the calling thread, so a test or the launcher knows when they are done.
 */
package com.dravira.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public final class AndroidHost {

    /** Prepares the device and returns the running service stand-in. */
    public static ServiceStandIn start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The framework's clock (Time.setToNow, AlarmManager) shows the same time as the app's own.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        CalendarProviderStub.install();
        return ServiceStandIn.start();
    }

    /** Runs what every looper (the main one and the app's own threads) has queued, until all are idle. */
    public static void settle() {
        // A device's loopers keep running; here they idle five rounds only, so work posted after
        // that stays queued.
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private AndroidHost() {}
}
