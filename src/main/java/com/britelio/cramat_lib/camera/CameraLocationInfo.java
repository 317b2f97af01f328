package com.britelio.cramat_lib.camera;

import android.content.Context;

import com.britelio.cramat_lib.library.MinMaxAccuracy;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.UserFunctions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A background thread fetches a place name for the current fix, but only when the "locationInfo"
 * session value is "on".
 */
public class CameraLocationInfo 
{	
	private Context context;
	private Sessions sessions;
	private Thread thread;
	private float lat, lon, accu, alt;
	private String gpsTimeStamp, locationInfo;
	private MinMaxAccuracy minMaxAccuracy;
	private JSONObject jsonObject;
	private int cityId, noCityCount;
	
	public CameraLocationInfo(Context ctx)
	{
		context = ctx;
		sessions = new Sessions(context);
		minMaxAccuracy = new MinMaxAccuracy(context);
		if (isEnabled())
			thread();
	}
	
	private boolean isEnabled()
	{
		if (sessions.locationInfo != null && sessions.locationInfo.equals("on"))
			return true;
		else
			return false;
	}
	
	public void setVars(float lati, float longi, float accuracy, float altitude, String currentTimeStamp)
	{
		lat = lati;
		lon = longi;
		accu = accuracy;
		alt = altitude;
		gpsTimeStamp = currentTimeStamp;
	}
	
	public String getLocationInfo()
	{
		// "..." is shown only while there is no response; otherwise the last fetched name is kept.
		if(jsonObject == null)
		{
			locationInfo = "...";
		}
		return locationInfo;
	}
	
	public int getCityId()
	{
		if(jsonObject == null)
		{
			// cityId drops to 0 only after more than 200 calls in a row without a response, about
			// 200 s at CameraGpsData's one-second poll.
			noCityCount++;
			if(noCityCount > 200)
				cityId = 0;
		}		
		else
		{
			noCityCount=0;
		}
			
		return cityId;
	}
	
	private void thread() 
    {        
        thread = new Thread()
        {
            public void run() 
            {
            	try 
                {
            		int elapsed, interval;
            		// The timer is in milliseconds and defaults to 5000.
            		if(sessions.locationInfoTimer == null)
            			interval = 5*1000;
            		else
            			interval = Integer.parseInt(sessions.locationInfoTimer);
            		
            		// start at the full interval so the first fetch happens right away
            		elapsed = interval;
            		while(true)
            	    {
            	        // While accuracy is out of range, elapsed stays at or above interval, so the
            	        // check repeats every 100 ms until a fetch happens.
            	        if(elapsed>=interval)
            	        {
            	        	if(minMaxAccuracy.isInRange(accu))
            	        		{
            	        			fetchData();
            	        			elapsed=0;
            	        		}
            	        }
            	        sleep(100);
            	        elapsed=elapsed+100;
            	    }	                          
                } 
                catch (InterruptedException e) 
                {
                    e.printStackTrace();
                } 
            }
        };          
        thread.start();
    }

	private void fetchData() 
	{		
		if(minMaxAccuracy.isInRange(accu))
		{
			// Cleared first so that a failed request shows "..." and counts toward noCityCount.
			jsonObject = null;
			try 
			{    			
				jsonObject = new UserFunctions(context).fetchLocationInfo(
						lat, 
						lon, 
						accu, 
						alt, 
						gpsTimeStamp, 
						sessions.loginId, 
						sessions.sessionId);
				if(jsonObject != null)
					locationInfo();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
		}
	}

	private void locationInfo() 
	{
		try 
		{
			JSONArray locations= jsonObject.getJSONObject("jsonObject1").getJSONArray("location");
			// An empty "location" array keeps the previous name and cityId.
			if(locations.length() != 0)
			{			
				JSONObject location = locations.getJSONObject(0);
				locationInfo = location.getString("name");
				cityId = location.getInt("cityId");
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void stopThread()
	{	
		// The thread exists only when the feature is enabled.
		if (isEnabled())
		thread.interrupt();
	}
}
