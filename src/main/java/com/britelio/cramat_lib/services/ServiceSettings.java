package com.britelio.cramat_lib.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.britelio.cramat_lib.settings.Settings;

/**
 * Syncs the settings off the main thread and stops itself when the fetch is done.
 */
public class ServiceSettings extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		Thread thread = new Thread(){
			public void run(){
				new Settings(ServiceSettings.this).fetchData();
				// Stops only if no later start came in meanwhile; that one stops it instead.
				stopSelf(startId);
			}
		};
		thread.start();
		return START_NOT_STICKY;
	}
}
