/*
 * Launches the app from its splash screen, waits for it to start the chat screen, and builds that
 * screen from the started intent. It then prints the title and every message in the chat list.
 */
package com.lorrevan.chat1;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrevan.chat1.bean.Item;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android would, from its launcher, against the chat server stand-in, and prints
 * what the main screen shows. Not part of the test run: `mvn -B -ntp -q test -Dtest=RunApp` (README).
 */
public class RunApp extends AppTest {

	@Test
	public void run() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Two seconds of looper time let the splash screen's delayed start of the next screen run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, nextStarted()).setup().get();
		idle();
		System.out.println("Screen: " + chat.getTitle());
		for (int i = 0; i < ChatActivity.mChatAdapter.getCount(); i++) {
			Item item = ChatActivity.mChatAdapter.getItem(i);
			System.out.println(item.nick + ": " + item.msg);
		}
	}
}
