/*
 * Posts the same upload notification as NotificationUpload, but through a notification channel,
 * which needs Android 8.0 (API 26) or later. The constructor registers the channel and stores the
 * NotificationManager, and process then uses both. Posting happens only when the session's
 * uploadNotification setting is "on", and tapping opens ActivityWebview with the uploaded tag and
 * the notification id.
 */
package com.britelio.cramat_lib.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.activities.ActivityWebview;
import com.britelio.cramat_lib.library.Sessions;

public class NotificationUpload2 {
// ================================================================================
// Fields
// ================================================================================
	private Context context;
	/**
	 * Channel id used both to create the channel and to post to it; the two must match for the
	 * notification to appear.
	 */
	private String ANDROID_CHANNEL_ID = "my_channel_01";
	private String ANDROID_CHANNEL_NAME = "ANDROID CHANNEL";
    /**
     * Set in createChannels, so process depends on the constructor having run it first.
     */
    private NotificationManager notificationManager;

// ================================================================================
// Constructors
// ================================================================================
	public NotificationUpload2(Context context) {
		this.context = context;
        createChannels();
	}

	/**
	 * Registering an id that already exists does not add a second channel, so building this class
	 * many times is harmless.
	 */
	public void createChannels() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setLightColor(Color.GREEN);
        // Private visibility hides the notification's contents on a secure lock screen.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
    }
	
// ================================================================================
// Process
// ================================================================================
	public void process(String notificationId, String message) {
		Sessions sessions = new Sessions(context);
		if(sessions.uploadNotification != null){
			if(sessions.uploadNotification.equals("on")){
		    	// A non-numeric id throws; an id that is already shown is replaced rather than
		    	// added.
		    	int notifyId = Integer.parseInt(notificationId);
		    	String contentTitle = context.getString(R.string.app_name);
				
				Intent intent = new Intent(context, ActivityWebview.class);
				intent.putExtra("notifyTag", "uploaded");
				intent.putExtra("action", "notification");
				intent.putExtra("notificationId", notificationId);
				// A unique action keeps this PendingIntent apart from earlier ones, so the extras
				// of older notifications are not overwritten.
				intent.setAction(Long.toString(System.currentTimeMillis()));
				PendingIntent pendingintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification.Builder builder = new Notification.Builder(context.getApplicationContext(), ANDROID_CHANNEL_ID)
					.setContentIntent(pendingintent)
					.setContentTitle(contentTitle)
					.setContentText(message)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setChannelId(ANDROID_CHANNEL_ID);
				
				notificationManager.notify(notifyId, builder.build());
			}
		}
	}

}
