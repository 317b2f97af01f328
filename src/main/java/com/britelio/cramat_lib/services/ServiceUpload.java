package com.britelio.cramat_lib.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.britelio.cramat_lib.upload.Upload;

/**
 * Started by the Alarm receiver: starts an Upload, which works on its own thread, and stops
 * itself.
 */
public class ServiceUpload extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Upload(getApplicationContext());
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
