package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles local notification broadcasts by passing the context and intent to
 * PushNotificationService.handleIntentNotification.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PushNotificationService.handleIntentNotification(context, intent);
	}

}
