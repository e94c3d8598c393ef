/*
 * Wraps a built Notification so that only code in this package, such as NotificationAdapter, can
 * make one. It also cancels a posted notification by its id, which needs no instance.
 */
package com.zalmetix.school.tutor.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * A notification built by NotificationAdapter, ready to be posted.
 */
public class NotificationIcon
{
	private final Notification mNotification;

	NotificationIcon(Notification notification)
	{
		mNotification = notification;
	}

	public Notification getNotification()
	{
		return mNotification;
	}

	public static void cancelNotification(Context context, int id)
	{
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}
}
