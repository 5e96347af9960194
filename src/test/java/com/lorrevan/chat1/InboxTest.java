/*
 * Robolectric tests for the inbox, the reply screen, private chat and the smiley picker, run
 * against the chat server that AppTest provides. The static helpers lay out the list, find rows by
 * nick and post messages through the server. other() seeds the static InboxActivity.mItemInbox,
 * which the reply and private-chat screens read as the conversation partner, so it must run before
 * those screens are built. Several tests change ChatActivity.m_sStatus and poll with a time limit,
 * because sends finish on background work.
 */
package com.lorrevan.chat1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrevan.chat1.bean.ItemInbox;

import java.lang.ref.SoftReference;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class InboxTest extends AppTest {
	/**
	 * Prefix of the toast shown when a send is refused; the rest of the text is not pinned.
	 */
	static final String BLOCKED = "You have been blocked from the chat, contact support@";

	/**
	 * Lets pending work finish so that the adapter has its rows, then measures and lays out the
	 * list so that getChildCount and getChildAt return real row views.
	 */
	static ListView list(Activity a) {
		idle();
		ListView l = a.findViewById(R.id.list);
		l.measure(0, 0);
		// The 10000-pixel height is large enough that every row in these tests is laid out; a
		// shorter list would leave later rows out of getChildAt.
		l.layout(0, 0, 480, 10000);
		return l;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Matches rows by the text of their nick field and returns null when no row matches, so a
	 * caller that expects the row fails with a NullPointerException.
	 */
	static View row(ListView l, String sNick) {
		for (int i = 0; i < l.getChildCount(); i++)
			if (text(l.getChildAt(i), R.id.nick).equals(sNick))
				return l.getChildAt(i);
		return null;
	}

	/**
	 * A message is treated as unread when its msg text is drawn in bold.
	 */
	static boolean bold(View row) {
		return ((TextView) row.findViewById(R.id.msg)).getTypeface().getStyle() == Typeface.BOLD;
	}

	/**
	 * Puts a message straight on the server with a fixed subject, without going through any
	 * screen.
	 */
	static void send(String sFrom, String sTo, String sMsg) {
		get("addInbox.php?user=" + sFrom + "&to=" + sTo + "&subject=1p&msg=" + sMsg);
	}

	/**
	 * Replaces the shared conversation partner with a new girl user named sNick, with empty text
	 * fields and an empty bitmap reference, and returns that user's id.
	 */
	static String other(String sNick) {
		InboxActivity.mItemInbox = new ItemInbox();
		ItemInbox i = InboxActivity.mItemInbox;
		i.from_id = user(sNick, "2");
		i.nick = sNick;
		i.sex = "2";
		i.date = i.subject = i.msg = "";
		i.bm = new SoftReference<>(null);
		return i.from_id;
	}

	@Test
	public void inboxListsNewestPerSenderUnreadBoldReadStateKept() {
		String sMe = me("me"), sAnn = user("ann", "2"), sBob = user("bob", "1");
		send(sAnn, sMe, "old");
		send(sBob, sMe, "yo");
		send(sAnn, sMe, "new");
		ActivityController<InboxActivity> c = Robolectric.buildActivity(InboxActivity.class).setup();
		ListView l = list(c.get());
		assertEquals(2, l.getChildCount());
		View ann = row(l, "ann");
		assertEquals("new", text(ann, R.id.msg));
		// The date shows day, three-letter month, the current year and the time, such as "5 Mar
		// 2024 14:07".
		assertTrue(text(ann, R.id.date).matches("\\d+ \\w{3} " + Calendar.getInstance().get(Calendar.YEAR) + " \\d\\d:\\d\\d"));
		assertTrue(bold(ann));
		// Opening the conversation sets the partner to the sender and clears the bold style
		// straight away.
		ann.findViewById(R.id.layout_inbox_row).performClick();
		assertEquals(PrivateChatActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(sAnn, InboxActivity.mItemInbox.from_id);
		assertFalse(bold(ann));
		// The screen is destroyed and then built afresh, so the read state checked next must come
		// back from storage or the server rather than from the old views.
		c.pause().stop().destroy();

		l = list(Robolectric.buildActivity(InboxActivity.class).setup().get());
		assertFalse(bold(row(l, "ann")));
		assertTrue(bold(row(l, "bob")));
	}

	@Test
	public void trashDeletesSender() {
		String sMe = me("me"), sAnn = user("ann", "2"), sBob = user("bob", "1");
		send(sAnn, sMe, "hi");
		send(sBob, sMe, "yo");
		ListView l = list(Robolectric.buildActivity(InboxActivity.class).setup().get());
		row(l, "ann").findViewById(R.id.but_trash).performClick();
		// The trash button removes the sender both from the adapter and, as the query below
		// confirms, from the server's inbox.
		assertEquals(1, l.getAdapter().getCount());
		assertEquals("bob", ((ItemInbox) l.getAdapter().getItem(0)).nick);
		String sInbox = get("getInbox2.php?user=" + sMe);
		assertFalse(sInbox.contains("\"from_id\":\"" + sAnn + "\""));
		assertTrue(sInbox.contains("\"from_id\":\"" + sBob + "\""));
	}

	@Test
	public void writeMessageSendsOrRefuses() {
		me("me");
		String sAnn = other("ann");
		InboxReadActivity a = Robolectric.buildActivity(InboxReadActivity.class).setup().get();
		a.findViewById(R.id.butSend).performClick();
		assertEquals("Error: Message text is missing!", ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.editReply)).setText("hello there");
		ChatActivity.m_sStatus = "9";
		a.findViewById(R.id.butSend).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(BLOCKED));
		idle();
		// The refused send must reach nothing on the server, and the screen stays open so that the
		// text can be sent later.
		assertFalse(get("getInbox2.php?user=" + sAnn).contains("from_id"));
		assertFalse(a.isFinishing());
		ChatActivity.m_sStatus = "0";
		a.findViewById(R.id.butSend).performClick();
		idle();
		assertTrue(get("getInbox2.php?user=" + sAnn).contains("\"msg\":\"hello there\""));
		assertTrue(a.isFinishing());
	}

	@Test
	public void failedSendSaysSoAndKeepsTheMessage() throws Exception {
		me("me");
		other("ann");
		InboxReadActivity r = Robolectric.buildActivity(InboxReadActivity.class).setup().get();
		PrivateChatActivity p = Robolectric.buildActivity(PrivateChatActivity.class).setup().get();
		idle();
		// With the server stopped, every request fails; both the reply screen and the private chat
		// must report the failure and keep the text.
		server.stop();
		((TextView) r.findViewById(R.id.editReply)).setText("hello");
		r.findViewById(R.id.butSend).performClick();
		idle();
		assertEquals("Error: Message could not be sent!", ShadowToast.getTextOfLatestToast());
		assertFalse(r.isFinishing());

		TextView t = p.findViewById(R.id.edit_text_out);
		t.setText("hey");
		p.findViewById(R.id.nextButton).performClick();
		// Waits at most 50 × 100 ms = 5 s for the failed send to put "hey" back into the emptied
		// field.
		for (int n = 0; n < 50 && t.length() == 0; n++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals("hey", t.getText().toString());
		assertEquals("Error: Message could not be sent!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void privateChatLoadsSendsSmileyAndOpensProfile() throws Exception {
		String sMe = me("me"), sAnn = other("ann");
		send(sAnn, sMe, "a1");
		send(sMe, sAnn, "b2");
		send(sAnn, sMe, "c3");
		PrivateChatActivity a = Robolectric.buildActivity(PrivateChatActivity.class).setup().get();
		idle();
		String s = "";
		for (int i = 0; i < PrivateChatActivity.mChatAdapter.getCount(); i++) {
			View v = PrivateChatActivity.mChatAdapter.getView(i, null, null);
			s += text(v, R.id.nick) + ":" + text(v, R.id.msg) + ",";
		}
		// Messages are listed oldest first, whichever side sent them.
		assertEquals("ann:a1,me:b2,ann:c3,", s);

		ListView l = a.findViewById(R.id.list);
		// Position 1 is "me:b2", so the profile that opens must be the user's own, sMe.
		l.performItemClick(null, 1, 0);
		Intent i = nextStarted();
		assertEquals(UserInfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(sMe, i.getStringExtra("user_id"));

		TextView t = a.findViewById(R.id.edit_text_out);
		t.setText("hey");
		ChatActivity.m_sStatus = "9";
		a.findViewById(R.id.nextButton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(BLOCKED));
		assertEquals("hey", t.getText().toString());
		String q = "getInbox3.php?user=" + sMe + "&from=" + sAnn;
		assertFalse(get(q).contains("hey"));
		ChatActivity.m_sStatus = "0";
		a.findViewById(R.id.nextButton).performClick();
		// The send is asynchronous, so the server is polled for up to 5 s until the message shows
		// up.
		for (int n = 0; n < 50 && !get(q).contains("\"msg\":\"hey\""); n++)
			Thread.sleep(100);
		assertTrue(get(q).contains("\"msg\":\"hey\""));

		a.findViewById(R.id.smileBut).performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SmileyDialog.class.getName(), r.intent.getComponent().getClassName());
		// The smiley dialog is started for a result with request code 10, and the returned SMILEY
		// text is appended to the typed text.
		assertEquals(10, r.requestCode);
		t.setText("ok ");
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("SMILEY", ":-D"));
		assertEquals("ok :-D", t.getText().toString());
	}

	@Test
	public void smileyTouchReturnsCode() {
		SmileyDialog a = Robolectric.buildActivity(SmileyDialog.class).setup().get();
		// A touch at (100, 60) on the smiley image must finish the dialog with the code mapped to
		// that point.
		a.findViewById(R.id.your_image).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 60, 0));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(":-(", shadowOf(a).getResultIntent().getStringExtra("SMILEY"));
	}
}
