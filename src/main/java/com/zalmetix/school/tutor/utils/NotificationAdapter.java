/*
 * Creates the notification channel where the platform has channels, then builds an ongoing
 * notification on it that opens the app when tapped. The result is returned wrapped in a
 * NotificationIcon.
 */
package com.zalmetix.school.tutor.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zalmetix.school.tutor.R;

/**
 * Builds the app's notifications.
 */
public class NotificationAdapter
{
	private static final String TUTOR_CHANNEL = "tutor";

	/**
	 * The ongoing "tutor running" notification of the foreground service. Tapping it brings the
	 * app back.
	 */
	public static NotificationIcon createTutorIcon(Context context)
	{
		// Channels exist from API 26, and on those versions a notification posted to a channel
		// that was never created is not shown. Creating the channel again on a later call keeps
		// the existing one with the same id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(TUTOR_CHANNEL, context.getString(R.string.tutorRunningChannel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// FLAG_IMMUTABLE is required for PendingIntents from Android 12. With request code 0 and
		// the same launch intent, each call matches the same PendingIntent.
		PendingIntent open = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE);

		return new NotificationIcon(new NotificationCompat.Builder(context, TUTOR_CHANNEL)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(context.getString(R.string.productName))
				.setOngoing(true)
				.setContentIntent(open)
				.build());
	}
}
