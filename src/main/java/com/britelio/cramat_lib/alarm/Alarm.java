package com.britelio.cramat_lib.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.britelio.cramat_lib.services.ServiceGPS;
import com.britelio.cramat_lib.services.ServiceSettings;
import com.britelio.cramat_lib.services.ServiceUpload;

/**
 * Receiver that both schedules two repeating alarms and handles them when they fire; the "repeat"
 * extra tells the two apart.
 */
public class Alarm extends BroadcastReceiver 
{   
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	// The partial wake lock keeps the CPU awake while the services are started and is released
    	// at the end of onReceive.
    	PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
	    wl.acquire();
	     
	    Bundle bundle = intent.getExtras(); //Extracting the transferred information
	    if(bundle != null)
	    {
	    	Intent startIntent;
	    	String repeat = bundle.getString("repeat"); //Acquire required value
	    	if(repeat != null)
	    		try
	    		{
	    			// These strings must match the extras set in start24Hour and start10Minute
	    			// exactly; any other value starts nothing.
	    			if(repeat.equals("24min"))
	    			{
	    				startIntent = new Intent(context, ServiceSettings.class);
						context.startService(startIntent);	    				
	    			}
    				else if(repeat.equals("1min"))
    				{
    					startIntent = new Intent(context, ServiceUpload.class);
						context.startService(startIntent);	    				
						
						startIntent = new Intent(context, ServiceGPS.class);
						context.startService(startIntent);
    				}
				} 
	    		catch (Exception e) 
				{
					e.printStackTrace();
				}
	    }
	    
	    wl.release();
	}
	
	public void startAlarm(Context context) 
	{
		start10Minute(context);
		start24Hour(context);
	}
	
	//10min Alarm
	private void start10Minute(Context context)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, Alarm.class);
		intent.putExtra("repeat", "1min"); //Parse value to determine which timer it is
		
        // Request code 1001 identifies this alarm. stop10Minute must build a PendingIntent with
        // the same code and target class for cancel to match it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // First fire is immediate, then every 10*60*1000 = 600000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10*60*1000L, pi);        
	}
	
	//24Hour Alarm
	private void start24Hour(Context context)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, Alarm.class);
		intent.putExtra("repeat", "24min");
		
        PendingIntent pi = PendingIntent.getBroadcast(context, 1002, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // First fire is 600000 ms after now (the int product fits without overflow), then once a
        // day.
        am.setRepeating(AlarmManager.RTC_WAKEUP, 10*60*1000+System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, pi);
	    
	}
	
	//Stop alarm
	public void stopAlarm(Context context)
	{
		stop10Minute(context);
		stop24Hour(context);
	}
	
	private void stop10Minute(Context context)
	{
		Intent intent = new Intent(context, Alarm.class);
        // PendingIntent matching ignores extras, so this intent needs no "repeat" extra to cancel
        // the alarm set with code 1001.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
	}
	
	private void stop24Hour(Context context)
	{
		Intent intent = new Intent(context, Alarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1002, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
	}
}
