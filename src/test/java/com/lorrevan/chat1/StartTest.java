/*
 * Checks that the first start of the splash screen creates an anonymous user and stores its id in
 * Settings, and that a later start reuses that id without creating another user.
 */
package com.lorrevan.chat1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrevan.chat1.bean.Settings;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void firstRunMakesAUserLaterRunsReuseIt() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		String sID = Settings.getString("user-id", null);
		assertTrue(get("getUser.php?id=" + sID).contains("\"nick\":\"anon\""));

		// The splash screen moves on to the chat screen after a delay covered by these two
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ChatActivity.class.getName(), nextStarted().getComponent().getClassName());

		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(sID, Settings.getString("user-id", null));
		// Looking up id + 1 assumes the server numbers users in sequence, so a null result means
		// no second user was made.
		assertNull("no second user", get("getUser.php?id=" + (Integer.parseInt(sID) + 1)));
	}
}
