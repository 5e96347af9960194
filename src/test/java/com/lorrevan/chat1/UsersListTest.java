/*
 * Tests the online list of a room and the love list of recently active users against the chat
 * server. It also checks that these screens survive being closed while loading and that a failed
 * request leaves the list empty. Users are placed in rooms through getChat.php before each screen
 * is built, and clicking a row must open UserInfoActivity for that row's user id.
 */
package com.lorrevan.chat1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UsersListTest extends AppTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the row at position and checks that the started profile carries sUserID as its
	 * user_id extra.
	 */
	private static void assertRowOpensProfile(Activity activity, int position, String sUserID) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		list.performItemClick(null, position, 0);
		Intent profile = nextStarted();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(sUserID, profile.getStringExtra("user_id"));
	}

	@Test
	public void onlineListsTheUsersOfTheRoom() {
		String sAnn = user("Ann", "2");
		String sBob = user("Bob", "1");
		get("getChat.php?user=" + sAnn + "&room=4&country=");
		get("getChat.php?user=" + sBob + "&room=0&country=");

		OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class, new Intent().putExtra("room_id", "4")).setup().get();
		idle();
		assertEquals(1, online.mChatAdapter.getCount());
		View row = online.mChatAdapter.getView(0, null, (ListView) online.findViewById(R.id.list));
		assertEquals("Ann", text(row, R.id.nick));
		assertEquals("About Ann", text(row, R.id.msg));
		assertRowOpensProfile(online, 0, sAnn);
	}

	@Test
	public void loveListsLastActiveNewestFirst() {
		String sAnn = user("Ann", "2");
		String sBob = user("Bob", "1");
		get("getChat.php?user=" + sAnn + "&room=0&country=");

		LoveActivity love = Robolectric.buildActivity(LoveActivity.class).setup().get();
		idle();
		assertEquals(2, love.mChatAdapter.getCount());
		View row = love.mChatAdapter.getView(0, null, (ListView) love.findViewById(R.id.list));
		assertEquals("Ann", text(row, R.id.nick));
		assertFalse(text(row, R.id.date).isEmpty());
		// The date cell must differ from the raw updated value, because the adapter formats it.
		assertNotEquals("shown as a short date", love.mChatAdapter.getItem(0).updated, text(row, R.id.date));
		assertEquals("Bob", love.mChatAdapter.getItem(1).nick);
		assertRowOpensProfile(love, 1, sBob);
	}

	// Opens the screen, closes it while it loads as the system does (its windows go with it), then lets the load end.
	private static void closeWhileLoading(Class<? extends Activity> c, Intent i) throws Exception {
		List<Runnable> held = holdTasks();
		ActivityController<? extends Activity> a = Robolectric.buildActivity(c, i).setup();
		IBinder token = a.get().getWindow().getAttributes().token;
		a.pause().stop().destroy();
		// WindowManagerGlobal is not public API, so closeAll is reached through reflection on its
		// singleton, as the system does when an activity goes away.
		Class<?> g = Class.forName("android.view.WindowManagerGlobal");
		g.getMethod("closeAll", IBinder.class, String.class, String.class).invoke(g.getMethod("getInstance").invoke(null), token, c.getName(), "Activity");
		run(held);
	}

	@Test
	public void screensClosedWhileLoadingDoNotCrash() throws Exception {
		String sMe = me("me");
		// Seeds the private-chat partner, which PrivateChatActivity needs in order to start.
		InboxTest.other("ann");
		closeWhileLoading(LoveActivity.class, null);
		closeWhileLoading(RoomActivity.class, null);
		closeWhileLoading(UserInfoActivity.class, new Intent().putExtra("user_id", sMe));
		closeWhileLoading(UserActivity.class, null);
		closeWhileLoading(InboxActivity.class, null);
		closeWhileLoading(PrivateChatActivity.class, null);
	}

	@Test
	public void failedRequestLeavesTheListEmpty() {
		user("Ann", "2");
		// With the server stopped, the love list request fails and the adapter must stay empty
		// instead of crashing.
		server.stop();
		LoveActivity love = Robolectric.buildActivity(LoveActivity.class).setup().get();
		idle();
		assertEquals(0, love.mChatAdapter.getCount());
	}
}
