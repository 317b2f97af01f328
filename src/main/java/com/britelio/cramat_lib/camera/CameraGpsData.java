package com.britelio.cramat_lib.camera;

import android.app.Activity;
import android.os.Handler;
import android.widget.TextView;

import com.britelio.cramat_lib.dialogs.DialogEnableGPS;
import com.britelio.cramat_lib.library.GPSTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls GPSTracker once a second on the UI thread, shows the fix, and records up to 20 samples in
 * jArrayLocationData.
 */
public class CameraGpsData 
{
	private Activity activity;
	/**
	 * tvGpsInfo and tvLocationInfo must be assigned before displayGpsData runs with a location,
	 * because the poll writes to them.
	 */
	public TextView tvOtherInfo, tvGpsInfo;
	private int timeToFix, satellites, satellitesInFix, count;
	public float lat, lon, accu, alt, bearing, speed, lastAccu;
	public String gpsDateTime, locationProvider, isMock, isMockSettingOn, isAnyMockApp, networkDateTime;
	private GPSTracker gps;
	private Thread thread;
	private Handler handler;
	public JSONArray jArrayLocationData = new JSONArray();
	public JSONArray jArrayMockList = new JSONArray();
	public TextView tvLocationInfo;
	public int cityId;
	private CameraLocationInfo cameraLocationInfo;
	
	public CameraGpsData(Activity ac)
	{
		activity = ac;
		gps = new GPSTracker(activity);
		cameraLocationInfo = new CameraLocationInfo(activity);
		jArrayLocationData = new JSONArray();
		jArrayMockList = new JSONArray();
		
		if (!gps.canGetLocation()) // location unavailable, ask to enable gps
		{            	
			new DialogEnableGPS(activity);
		}
	}
	
	public void displayGpsData()
	{            
        // Handler() binds to the calling thread's Looper, so displayGpsData must be called from a
        // thread that has one, such as the UI thread.
        handler = new Handler();
        // This thread only posts the first run. The runnable then reposts itself through the
        // handler every 1000 ms.
        thread = new Thread() 
        {
            public void run() 
            {
            	activity.runOnUiThread(new Runnable() 
                {
                    public void run() 
                    {
                    	if (gps.canGetLocation())
                        {
                    		lat = gps.getLatitude();
                    		lon = gps.getLongitude();
                    		accu = gps.getAccuracy();
                    		alt = gps.getAltitude();
                    		gpsDateTime = gps.getGpsTime();
                    		networkDateTime = gps.getNetworkDT();
                    		satellites = gps.getSatellites();
                    		satellitesInFix = gps.getSatellitesInFix();
                    		timeToFix = gps.getTimeToFix();
                    		bearing = gps.getBearing();
                    		speed = gps.getSpeed();
                    		locationProvider = gps.getProvider();
                    		isMock = gps.isMock();
                    		isMockSettingOn = gps.isMockSettingOn();
                    		isAnyMockApp = gps.isAnyMockApp();
                    		jArrayMockList = gps.jArrayMockList();
                    		
                    		cameraLocationInfo.setVars(lat, lon, accu, alt, gpsDateTime);
                    		tvGpsInfo.setText("Lat:"+lat+" Lon:" + lon + " ± "+accu+" meters");
                    		tvLocationInfo.setText(cameraLocationInfo.getLocationInfo());
                    		cityId = cameraLocationInfo.getCityId();
                    		putValuesInArrayList();
                        }
                    	else
                    	{
                    		// networkDateTime, the mock fields and jArrayMockList keep their last
                    		// values, and no sample is recorded.
                    		lat = 0;
                    		lon = 0;
                    		accu = 0;
                    		alt = 0;
                    		satellites = 0;
                    		satellitesInFix = 0;
                    		timeToFix = 0;
                    		gpsDateTime = "Not Available";
                    		bearing = 0;
                    		speed = 0;
                    		locationProvider = "NA";
                    		isMock = "NA"; 
                    	}
                        handler.postDelayed(this, 1000);
                    }
                });
            }
        };
        thread.start();
	}
	
	private void putValuesInArrayList()
	{
		// A sample is recorded only when accuracy differs from the last recorded one. lastAccu
		// starts at 0, so a first accuracy of 0 is skipped.
		if(Float.compare(accu, lastAccu) != 0)
		{			
			// count grows even if building the JSON fails, so at most 20 changes are ever tried.
			count++;
			if(count <= 20)
			{
				JSONObject json = new JSONObject();
				try 
				{
					json.put("lat", Float.toString(lat));
					json.put("lon", Float.toString(lon));
					json.put("accu", Float.toString(accu));
					json.put("alt", Float.toString(alt));
					json.put("gpsDateTime", gpsDateTime);
					json.put("networkDateTime", networkDateTime);
					json.put("satellites", Integer.toString(satellites));
					json.put("satellitesInFix", Integer.toString(satellitesInFix));
					json.put("timeToFix", Integer.toString(timeToFix));
					json.put("bearing", Float.toString(bearing));
					json.put("speed", Float.toString(speed));
					json.put("provider", locationProvider);
					json.put("isMock", isMock);
					json.put("isMockSettingOn", isMockSettingOn);
					json.put("isAnyMockApp", isAnyMockApp);
					jArrayLocationData.put(json);
					lastAccu = accu;				
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * displayGpsData must have run first, since thread and handler are only assigned there.
	 */
	public void stopGps()
	{
		gps.stopUsingGPS();		
		thread.interrupt();
        handler.removeMessages(0);   
        cameraLocationInfo.stopThread();
	}
	
	public void restartGps()
	{
		// The recorded samples and count are kept across a restart.
		gps = new GPSTracker(activity);
		cameraLocationInfo = new CameraLocationInfo(activity);
        displayGpsData();		
	}
}
