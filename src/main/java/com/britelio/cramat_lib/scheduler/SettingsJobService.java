/*
 * Fetches the settings on a new thread and ends the job from there once the fetch returns, so
 * onStartJob answers true to keep the job running.
 */
package com.britelio.cramat_lib.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.britelio.cramat_lib.settings.Settings;

/**
 * Syncs the settings off the main thread, as ServiceSettings does.
 */
public class SettingsJobService extends JobService {
	
	@Override
	public boolean onStartJob(final JobParameters params) {
		Thread thread = new Thread(){
			public void run(){
				new Settings(SettingsJobService.this).fetchData();
				jobFinished(params, false);
			}
		};
		thread.start();
		return true;
	}
	
	@Override
	public boolean onStopJob(JobParameters params) {
		// An interrupted fetch is not rescheduled.
		return false;
	}
}
