/*
 * Robolectric test that builds the dashboard, checks that its pager holds a single page, and
 * clicks each dashboard button in turn. After each click it reads the next started intent to learn
 * which screen or action that click launched.
 */
package com.lorrevan.chat1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.lorrevan.chat1.ui.Pager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashboardTest extends AppTest {

	@Test
	public void pageOfButtonsStartsEachScreen() {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		Pager pager = (Pager) dashboard.findViewById(R.id.scrollView);
		// All the buttons are looked up through this one pager, so every button must sit on its
		// only page.
		assertEquals(1, pager.getPageCount());

		// screens and buttons are parallel arrays: index i pairs a button with the activity its
		// click must start, so the two arrays must be changed together.
		Class<?>[] screens = { UserActivity.class, InboxActivity.class, LoveActivity.class, WebViewActivity.class };
		int[] buttons = { R.id.dashboard_btn_profile, R.id.dashboard_btn_inbox, R.id.dashboard_btn_love, R.id.dashboard_btn_om };
		for (int i = 0; i < buttons.length; i++) {
			View button = pager.findViewById(buttons[i]);
			assertTrue(button.performClick());
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
		// The about button is clicked again because the loop already consumed its intent; this
		// second intent is the one checked for the link and title extras.
		pager.findViewById(R.id.dashboard_btn_om).performClick();
		Intent about = nextStarted();
		assertEquals("http://www.chathost.example/about.html", about.getStringExtra("com.stig.chat.LINK"));
		assertEquals("About", about.getStringExtra("com.stig.chat.TITLE"));

		// The feedback button is checked by its send action and extras rather than by a component,
		// since it starts no screen of the app.
		pager.findViewById(R.id.dashboard_btn_feedback).performClick();
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@chathost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Superchat - Android v1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
