/*
 * send builds a notification on the events channel that opens d.intent as an activity, and posts
 * it under d.notificationId; cancel removes the one with that id. Posting again with the same id
 * replaces the notification already shown.
 */
package com.melrato.keybutler.util.ui;

import com.melrato.keybutler.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Posts and removes the app's status-bar notifications. A notification id is also the request code
 * of its PendingIntent, so each one keeps its own intent extras.
 */
public class NotificationSender {

	private static final String CHANNEL_ID = "events";

	public static class Data {
		public Context context;
		public Intent intent;
		public int notificationId;
		public String mainText;
		public String subText;
		public boolean cancellable;
	}

	public static void send(Data d) {
		NotificationManager manager = (NotificationManager) d.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O on. Creating a channel with an id that already exists
		// adds no second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					d.context.getString(R.string.notification_channel_events), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// FLAG_UPDATE_CURRENT writes the new extras into an existing PendingIntent with the same
		// request code, so re-sending an id opens the latest intent.
		PendingIntent pending = PendingIntent.getActivity(d.context, d.notificationId, d.intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(d.context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon_home_app)
				.setContentTitle(d.mainText)
				.setContentText(d.subText)
				.setContentIntent(pending)
				.setAutoCancel(d.cancellable);
		manager.notify(d.notificationId, builder.build());
	}

	public static void cancel(Context context, int notificationId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(notificationId);
	}
}
