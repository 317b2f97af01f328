package com.britelio.cramat_lib.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Starts GPS, which fills the fix of stored rows whose lat/lon are still 0.0. GPS polls on the
 * main thread's Looper, so it is created here in onStartCommand.
 */
public class ServiceGPS extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new GPS(this);
		return START_NOT_STICKY;
	}
}
