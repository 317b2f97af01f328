/*
 * Posts a notification for a finished upload when the session's uploadNotification setting is
 * "on". Tapping it opens ActivityWebview with the uploaded tag and the notification id, which
 * Webview passes to the server as notifyId. It uses the Builder without a channel.
 */
package com.britelio.cramat_lib.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.activities.ActivityWebview;
import com.britelio.cramat_lib.library.Sessions;

public class NotificationUpload {
// ================================================================================
// Fields
// ================================================================================
	private Context context;

// ================================================================================
// Constructors
// ================================================================================
	public NotificationUpload(Context context) {
		this.context = context;		
	}

// ================================================================================
// Process
// ================================================================================
	@SuppressWarnings("deprecation")
	public void process(String notificationId, String message) {
		Sessions sessions = new Sessions(context);
		// Nothing is posted when the setting is missing or is anything other than "on".
		if(sessions.uploadNotification != null){
			if(sessions.uploadNotification.equals("on")){
		    	// The id must be numeric or parseInt throws; reusing an id replaces the
		    	// notification already shown with that id.
		    	int notifyId = Integer.parseInt(notificationId);
		    	String contentTitle = context.getString(R.string.app_name);
				NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				Intent intent = new Intent(context, ActivityWebview.class);
				intent.putExtra("notifyTag", "uploaded");
				intent.putExtra("action", "notification");
				intent.putExtra("notificationId", notificationId);
				// A unique action makes each PendingIntent distinct even though every one uses
				// request code 0, so FLAG_UPDATE_CURRENT does not overwrite the extras of an
				// earlier notification.
				intent.setAction(Long.toString(System.currentTimeMillis()));
				PendingIntent pendingintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				Notification notification = new Notification.Builder(context)
				.setContentIntent(pendingintent)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(contentTitle)
				.setContentText(message)
				.build();
				notificationmanager.notify(notifyId, notification);
			}
		}
	}

}
