/*
 * On construction, reads the launching intent's extras and, when a notifyInApp value is present,
 * forwards the notification's URL. "Y" opens it inside ActivityWebview with the cloudMessage tag
 * that Webview reads; any other value opens it in an external viewer.
 */
package com.britelio.cramat_lib.notification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.britelio.cramat_lib.activities.ActivityWebview;

public class NotificationDashboard {
// ================================================================================
// Fields
// ================================================================================
	private Activity activity;

// ================================================================================
// Constructors
// ================================================================================
	public NotificationDashboard(Activity activity) {
		this.activity = activity;
		handleNotificationWhenAppInBackground();
	}
	
// ================================================================================
// Handle notification when app in background
// ================================================================================
	private void handleNotificationWhenAppInBackground(){
    	Bundle bundle = activity.getIntent().getExtras();
    	if(bundle != null){
    		String url = bundle.getString("url");
    		String notifyInApp = bundle.getString("notifyInApp");
    		// Without notifyInApp the extras are left alone and nothing is started.
    		if(notifyInApp != null){
	    		String tag = "cloudMessage";
	    		if(notifyInApp.equals("Y")){
			    	Intent intent = new Intent(activity, ActivityWebview.class);
			    	intent.putExtra("notifyTag", tag);
			    	intent.putExtra("url", url);
			    	// The "notification" action and the cloudMessage tag make ActivityWebview load
			    	// the notification page with the URL passed as notifyUrl.
			    	intent.putExtra("action", "notification");
			    	// A time-based action makes each intent distinct from earlier ones.
			    	intent.setAction(Long.toString(System.currentTimeMillis()));
			    	activity.startActivity(intent);
	    		}
	    		else{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// A null URL would give Uri.parse nothing to parse, so a notification sending
					// notifyInApp must also send url.
					intent.setData(Uri.parse(url));
					activity.startActivity(intent);
	    		}
    		}
    	}
	}

}
