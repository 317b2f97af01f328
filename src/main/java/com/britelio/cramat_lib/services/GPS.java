/*
 * Writes a GPS fix against stored geolog rows when a session is active and DBGeolog reports rows
 * with zero latitude and longitude. A positive count starts getGps. getGps posts a polling
 * Runnable to a Handler bound to the thread that built this object. Each tick reads GPSTracker and
 * stops on a lost session. Otherwise it stores the reading through updateDbAndStopGps once
 * accuracy is acceptable or the tick limit is reached.
 */
package com.britelio.cramat_lib.services;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.library.GPSTracker;
import com.britelio.cramat_lib.library.Sessions;

public class GPS {
	private Context context;
	private DBGeolog db;
	private float lat;
	private float lon;
	private float accu;		// accuracy
	private float alt;		// altitude
	private GPSTracker gps;
	private Handler handler;
	private Thread thread;
	/**
	 * Set before polling starts and cleared on every path that ends it, so handleZeroLatLon won't
	 * start an overlapping poll in this instance.
	 */
	private Boolean isProcessing = false;
	
	public GPS(Context context){
		this.context = context;
		Sessions sessions = new Sessions(this.context);
		db = new DBGeolog(this.context);
		if(sessions.validateSession()){
			handleZeroLatLon();
		}
	}
	
	private void handleZeroLatLon(){
		Cursor cursor = null;
		try{
			db.open();
			cursor = db.latLonZero();
			// The cursor is expected to hold one row whose totalRecords column counts the
			// zero-coordinate rows; an empty cursor starts nothing.
			if(cursor.moveToFirst()){
				int totalRecords = cursor.getInt(cursor.getColumnIndex("totalRecords"));
				if(totalRecords > 0 && !isProcessing){
					isProcessing = true;
					getGps();
				}
			}
			db.close();
		}finally{
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	private void getGps(){
		gps = new GPSTracker(context);
		// check if GPS enabled 
        if(gps.canGetLocation()){
        	// Created on the thread calling getGps, so every tick runs on that thread's Looper;
        	// the spawned Thread only posts the first tick.
        	handler = new Handler();
			thread = new Thread(){
				int i = 0;
				public void run(){
					Runnable r = new Runnable(){
						public void run(){
							i++;
							lat = gps.getLatitude();
							lon = gps.getLongitude();
							accu = gps.getAccuracy();
							alt = gps.getAltitude();
							Sessions sessions = new Sessions(context);
							if(!sessions.validateSession()){
								gps.stopUsingGPS();
								isProcessing = false;
							}else{
								// The first tick runs at once and later ticks run 5 s apart, so i
								// reaches 36 after 35 × 5 = 175 s. A good reading ends the poll.
								if(accu >= 3 && accu <= 1000){    // apply only good values 
									updateDbAndStopGps();
								}else if(i == 36){    // after three minutes 
									updateDbAndStopGps();
								}else if(i < 36){
									handler.postDelayed(this, 5000);    // call the gps again every five seconds 
								}
							}
						}
					};
					handler.post(r);
				}
			};
        	thread.start();
		}else{
			isProcessing = false;
		}
	}
	
	private void updateDbAndStopGps(){
		updateGpsTimeStamp();
		gps.stopUsingGPS();
		isProcessing = false;
	}
	
	private void updateGpsTimeStamp(){
		// Stores the values read on the most recent tick together with the tracker's GPS time.
		db.open();
		String gpsTime = gps.getGpsTime();
		db.updateGpsTimeStamp(lat, lon, accu, alt, gpsTime);
		db.close();
	}
}
