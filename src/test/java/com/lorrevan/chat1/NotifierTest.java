/*
 * Posts one notification through NotifierHelper and checks its title, text, number and target
 * activity, then clears it. The notification is posted from a live dashboard activity, which
 * serves as the context.
 */
package com.lorrevan.chat1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lorrevan.chat1.util.NotifierHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotifierTest extends AppTest {

	@Test
	public void sendPostsOneNotificationAndClearRemovesIt() {
		Activity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// The count 3 passed here is expected back as notification.number.
		NotifierHelper.sendNotification(activity, InboxActivity.class, "Title", "Text", 3, true, true, true);

		ShadowNotificationManager manager = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, manager.size());
		Notification notification = manager.getAllNotifications().get(0);
		assertEquals("Title", shadowOf(notification).getContentTitle().toString());
		assertEquals("Text", shadowOf(notification).getContentText().toString());
		assertEquals(3, notification.number);
		// Tapping the notification must open the class that was passed, InboxActivity.
		assertEquals(InboxActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// clear must remove the posted notification, leaving the manager empty.
		NotifierHelper.clear(activity);
		assertEquals(0, manager.size());
	}
}
