package com.britelio.cramat_lib.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.SingleShotLocationProvider;
import com.britelio.cramat_lib.library.UserFunctions;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Location monitor: within the session's tracking hours it sends the device's location for the
 * session, and then schedules itself again after USER_LOCATION_TIMER seconds while the session
 * lasts.
 */
public class LocationJobService extends JobService {
	// seconds to wait for a fresh fix before the last known location is sent instead
	private static final int NO_OF_TRIES = 30;
	// seconds, a quarter of an hour, when the session holds no timer
	private static final int DEFAULT_TIMER = 15 * 60;
	private Sessions sessions;
	
	@Override
	public boolean onStartJob(final JobParameters params) {
		sessions = new Sessions(this);
		final Handler handler = new Handler();
		if(sessions.validateSession() && isTrackingHour()){
			// Created here on the main thread, whose Looper receives the fix.
			final SingleShotLocationProvider singleShotLocationProvider = new SingleShotLocationProvider(this);
			Runnable checker = new Runnable(){
				int tries = 0;
				public void run(){
					tries++;
					JSONObject location = singleShotLocationProvider.jsonObject;
					if(location.length() == 0 && tries < NO_OF_TRIES){
						handler.postDelayed(this, 1000);
					}else{
						if(location.length() == 0){
							location = lastKnownLocation();
						}
						send(params, location);
					}
				}
			};
			handler.post(checker);
		}else{
			// Posted, so that the job has started before it finishes and is scheduled again.
			handler.post(new Runnable(){
				public void run(){
					finish(params);
				}
			});
		}
		return true;
	}
	
	/**
	 * Stopped before it scheduled the next report: the system runs it again, so the reports go on.
	 */
	@Override
	public boolean onStopJob(JobParameters params) {
		return true;
	}
	
	/**
	 * Inside the hours when START_HOUR_TRACKING <= hour < END_HOUR_TRACKING, e.g. 0 and 24 for the
	 * whole day. Hours that are missing or not numbers count as outside.
	 */
	private boolean isTrackingHour(){
		try{
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			return hour >= Integer.parseInt(sessions.startHourTracking) && hour < Integer.parseInt(sessions.endHourTracking);
		}catch(NumberFormatException e){
			return false;
		}
	}
	
	/**
	 * The same keys as SingleShotLocationProvider; null when no provider knows a location.
	 */
	private JSONObject lastKnownLocation(){
		try{
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(location == null){
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if(location != null){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("lat", location.getLatitude());
				jsonObject.put("lon", location.getLongitude());
				jsonObject.put("accuracy", location.getAccuracy());
				jsonObject.put("time", location.getTime());
				return jsonObject;
			}
		}catch(Exception e){
			// no location permission
			e.printStackTrace();
		}
		return null;
	}
	
	private void send(final JobParameters params, final JSONObject location){
		Thread thread = new Thread(){
			public void run(){
				if(location != null){
					try{
						new UserFunctions(LocationJobService.this).uploadUserLocation(location.toString(), sessions.loginId, sessions.sessionId);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				finish(params);
			}
		};
		thread.start();
	}
	
	/**
	 * The job ends before the next one is scheduled: scheduling under the id of a running job
	 * would stop it.
	 */
	private void finish(JobParameters params){
		jobFinished(params, false);
		if(sessions.validateSession()){
			int timer;
			try{
				timer = Integer.parseInt(sessions.userLocationTimer);
			}catch(NumberFormatException e){
				timer = DEFAULT_TIMER;
			}
			Util.scheduleLocationJob(this, timer);
		}
	}
}
