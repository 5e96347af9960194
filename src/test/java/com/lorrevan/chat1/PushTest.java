/*
 * Tests push handling: a broadcast with the push action reaches the app's receiver, which starts
 * GCMIntentService. The test builds that service from the started intent and runs onHandleIntent
 * directly. Type "1" pushes join the public chat list and update the online count; type "2" pushes
 * notify unless they are the user's own or the private chat with that sender is open. The tests
 * set the static fields ChatActivity.m_sUserID, PrivateChatActivity.mbActive and
 * InboxActivity.mItemInbox to pick the branch.
 */
package com.lorrevan.chat1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.lorrevan.chat1.bean.ItemInbox;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Extras come as key, value pairs; an odd count would throw ArrayIndexOutOfBoundsException
	 * when it reads the missing value.
	 */
	private Intent message(String... extras) {
		Intent b = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (int n = 0; n < extras.length; n += 2)
			b.putExtra(extras[n], extras[n + 1]);
		return b;
	}

	private void push(String... extras) {
		// Clears earlier services so that getNextStartedService returns the one this broadcast
		// started.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(message(extras));
		idle();
		Intent i = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, i).create().get().onHandleIntent(i);
		idle();
	}

	private List<Notification> notes() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void publicMessageJoinsChatList() {
		me("me");
		Robolectric.buildActivity(ChatActivity.class).setup();
		idle();
		push("typ", "1", "nick", "bob", "id", "7", "msg", "Hey", "img", "", "sex", "2", "onl", "5");
		assertEquals("Hey", ChatActivity.mChatAdapter.getItem(0).msg);
		assertEquals("5", ChatActivity.m_sOnline);
	}

	@Test
	public void messagesArrivingTogetherAreAllShown() {
		me("me");
		Robolectric.buildActivity(ChatActivity.class).setup();
		idle();
		GCMIntentService s = Robolectric.buildService(GCMIntentService.class).create().get();
		s.onHandleIntent(message("typ", "1", "nick", "bob", "id", "7", "msg", "One", "img", "", "sex", "2", "onl", "2"));
		s.onHandleIntent(message("typ", "1", "nick", "bob", "id", "7", "msg", "Two", "img", "", "sex", "2", "onl", "2"));
		idle();
		assertEquals(2, ChatActivity.mChatAdapter.getCount());
		assertEquals("One", ChatActivity.mChatAdapter.getItem(0).msg);
		assertEquals("Two", ChatActivity.mChatAdapter.getItem(1).msg);
	}

	@Test
	public void privateMessageNotifiesUnlessOwnOrChatOpen() {
		// Makes another app the top task, so the app counts as in the background when the push
		// arrives.
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName("other.app", "other.app.Main");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(t));
		PrivateChatActivity.mbActive = false;
		// The second push below comes from id "1", the user's own id, so it must post no
		// notification.
		ChatActivity.m_sUserID = "1";
		push("typ", "2", "nic", "bob", "ms", "Hey", "id", "7", "sex", "2", "img", "");
		assertEquals(1, notes().size());
		Notification n = notes().get(0);
		assertEquals("SuperChat", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("bob: Hey", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		app.getSystemService(NotificationManager.class).cancelAll();
		push("typ", "2", "nic", "me", "ms", "Mine", "id", "1", "sex", "1", "img", "");
		assertEquals(0, notes().size());

		// With sender 7 set as the open private-chat partner, the push goes into that chat's list
		// instead of raising a notification.
		InboxActivity.mItemInbox = new ItemInbox();
		InboxActivity.mItemInbox.from_id = "7";
		Robolectric.buildActivity(PrivateChatActivity.class).setup();
		idle();
		push("typ", "2", "nic", "bob", "ms", "Hey", "id", "7", "sex", "2", "img", "");
		assertEquals("Hey", PrivateChatActivity.mChatAdapter.getItem(0).msg);
		assertEquals(0, notes().size());
	}
}
