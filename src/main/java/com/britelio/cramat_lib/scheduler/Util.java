package com.britelio.cramat_lib.scheduler;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/**
 * Schedules the background jobs from Lollipop on; below it the Alarm receiver does this work.
 * Scheduling a job again under the same id replaces the pending one.
 */
public class Util {
	private static final int SETTINGS_JOB_ID = 1;
	private static final int UPLOAD_JOB_ID = 2;
	private static final int GPS_JOB_ID = 3;
	private static final int LOCATION_JOB_ID = 4;
	
	// From Android 7 the system runs periodic jobs at most every 15 minutes, the nearest it
	// allows to the alarm's 10.
	private static final long FIFTEEN_MINUTES = 15 * 60 * 1000L;
	
	// settings sync, once a day like the alarm's 24-hour timer
	public static void scheduleSettingsJob(Context context) {
		JobInfo.Builder builder = new JobInfo.Builder(SETTINGS_JOB_ID, new ComponentName(context, SettingsJobService.class));
		builder.setPeriodic(AlarmManager.INTERVAL_DAY);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		schedule(context, builder);
	}
	
	// upload of pending records
	public static void scheduleUploadJob(Context context) {
		JobInfo.Builder builder = new JobInfo.Builder(UPLOAD_JOB_ID, new ComponentName(context, UploadJobService.class));
		builder.setPeriodic(FIFTEEN_MINUTES);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		schedule(context, builder);
	}
	
	// fix of stored records whose lat/lon are still 0.0
	public static void scheduleGPSJob(Context context) {
		JobInfo.Builder builder = new JobInfo.Builder(GPS_JOB_ID, new ComponentName(context, GPSJobService.class));
		builder.setPeriodic(FIFTEEN_MINUTES);
		schedule(context, builder);
	}
	
	/**
	 * One location report, due after the given seconds (as USER_LOCATION_TIMER counts them); the
	 * job schedules the next one itself.
	 */
	public static void scheduleLocationJob(Context context, int seconds) {
		JobInfo.Builder builder = new JobInfo.Builder(LOCATION_JOB_ID, new ComponentName(context, LocationJobService.class));
		builder.setMinimumLatency(seconds * 1000L);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		schedule(context, builder);
	}
	
	private static void schedule(Context context, JobInfo.Builder builder) {
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.schedule(builder.build());
	}
}
