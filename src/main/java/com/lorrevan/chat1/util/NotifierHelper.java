/*
 * Posts or clears this app's single status-bar notification; tapping the notification launches the
 * given activity and then dismisses the notification.
 */
package com.lorrevan.chat1.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorrevan.chat1.R;

public class NotifierHelper {

	/**
	 * Reusing one id means each new notification replaces the previous one instead of stacking.
	 */
	private static final int NOTIFY_1 = 4097; // just an ID for the notification
												// could be anything as tehre
												// is only one notification
												// used

	public static void sendNotification(Activity caller, Class<?> activityToLaunch, String title, String msg, int numberOfEvents, boolean flashLed, boolean vibrate,
			boolean sound) {
		NotificationManager notifier;
		Notification notify;

		notifier = (NotificationManager) caller.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.icon; // icon from resources
		CharSequence tickerText = "";
		long when = System.currentTimeMillis(); // notification time

		// The icon, ticker and time passed here are overwritten just below, so only those later
		// assignments take effect.
		notify = new Notification(icon, tickerText, when);

		notify.icon = R.drawable.icon; // icon from resources
		notify.tickerText = title + ": " + msg; // ticker-text
		notify.when = System.currentTimeMillis(); // notification time
		notify.number = numberOfEvents;
		// Auto-cancel removes the notification on tap; the flag after it keeps a re-post under the
		// same id from sounding, vibrating or flashing again while it is still shown.
		notify.flags |= Notification.FLAG_AUTO_CANCEL; // clear notification after
														// clicked

		notify.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

		// Each flag adds that system default alert, so any mix can be requested.
		if (sound) {
			notify.defaults |= android.app.Notification.DEFAULT_SOUND;
		}
		if (flashLed) {
			notify.defaults |= android.app.Notification.DEFAULT_LIGHTS;
		}
		if (vibrate) {
			notify.defaults |= android.app.Notification.DEFAULT_VIBRATE;
		}

		Intent toLaunch = new Intent(caller, activityToLaunch);

		PendingIntent intentBack = PendingIntent.getActivity(caller, 0, toLaunch, 0);

		notify.contentIntent = intentBack;
		notify.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notify.extras.putCharSequence(Notification.EXTRA_TEXT, msg);

		notifier.notify(NOTIFY_1, notify);
	}

	/**
	 * cancelAll removes every notification this app has posted, not only NOTIFY_1.
	 */
	public static void clear(Activity caller) {
		NotificationManager notifier;
		notifier = (NotificationManager) caller.getSystemService(Context.NOTIFICATION_SERVICE);

		notifier.cancelAll();
	}
}
