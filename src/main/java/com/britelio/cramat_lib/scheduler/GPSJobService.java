package com.britelio.cramat_lib.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.HandlerThread;

import com.britelio.cramat_lib.services.GPS;

/**
 * Runs GPS on a thread of its own. GPS polls through a Handler on the Looper of the thread that
 * creates it, so it is created on that thread's Looper, off the main thread.
 */
public class GPSJobService extends JobService {
	// GPS reads the tracker up to 36 times, 5 seconds apart; the job ends after the last possible read.
	private static final long GPS_POLL_TIME = 36 * 5000L;
	private HandlerThread handlerThread;
	
	@Override
	public boolean onStartJob(final JobParameters params) {
		handlerThread = new HandlerThread("GPSJobService");
		handlerThread.start();
		Handler handler = new Handler(handlerThread.getLooper());
		handler.post(new Runnable(){
			public void run(){
				new GPS(GPSJobService.this);
			}
		});
		handler.postDelayed(new Runnable(){
			public void run(){
				jobFinished(params, false);
				handlerThread.quitSafely();
			}
		}, GPS_POLL_TIME);
		return true;
	}
	
	@Override
	public boolean onStopJob(JobParameters params) {
		handlerThread.quitSafely();
		return false;
	}
}
