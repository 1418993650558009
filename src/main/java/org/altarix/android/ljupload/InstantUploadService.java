/*
 * Background service that, once every period, takes at most one photo from UploadQueue and starts
 * UploadService on it. Turns run on the service's own HandlerThread. onCreate schedules the first
 * turn one period out, and each turn schedules the next after closing its queue. onDestroy quits
 * that thread. Start commands add nothing but stickiness, so only creating the service starts the
 * cycle.
 */
package org.altarix.android.ljupload;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * While it runs, hands one queued photo a turn back to UploadService.
 * One photo a turn: each UploadQueue.extract() counts a try.
 */
public class InstantUploadService extends Service {

    /** Time between two turns. */
    static final long period = 2 * 60 * 1000; // 2 minutes

    private HandlerThread thread;
    private Handler handler;

    private final Runnable turn = new Runnable() {
        public void run() {
            // extract() may hold the database for a while, so this runs on the worker thread.
            UploadQueue queue = new UploadQueue(InstantUploadService.this);
            try {
                UploadQueue.Photo photo = queue.extract();
                if (photo != null) {
                    startService(photo.mkUploadIntent());
                }
            } finally {
                queue.close();
            }
            // Rescheduling happens after the work, so turns are a full period apart however long
            // extract takes. This line is reached only when the turn finishes without throwing.
            handler.postDelayed(this, period);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("InstantUploadService");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The first turn waits a full period. With turns at 2, 4 and 6 minutes, a photo queued
        // just before start is first handed out at 6 minutes, once its five-minute wait is over.
        handler.postDelayed(turn, period);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service if its process is killed; nothing in
        // the intent is used.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops the pending turn, so no new turn starts after the service is
        // destroyed.
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
