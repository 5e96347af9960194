package com.lorrevan.chat1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.lorrevan.chat1.util.Constants;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTest {

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	private static CharSequence text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText();
	}

	private static CharSequence send(ChatActivity a, String s) {
		((TextView) a.findViewById(R.id.edit_text_out)).setText(s);
		a.findViewById(R.id.nextButton).performClick();
		idle();
		return ((TextView) a.findViewById(R.id.edit_text_out)).getText();
	}

	@Test
	public void showsRoomZeroWithSmileysAndSends() throws Exception {
		String sBob = user("bob", "2");
		get("addChat.php?user=" + sBob + "&room=0&msg=Hello");
		get("addChat.php?user=" + sBob + "&room=0&msg=" + URLEncoder.encode("Hi :) >:-(", "UTF-8"));
		me("me");
		ChatActivity a = open(ChatActivity.class, null);
		assertEquals("SuperChat (1 online)", a.getTitle().toString());
		View v = ChatActivity.mChatAdapter.getView(0, null, null);
		assertEquals("bob", text(v, R.id.nick).toString());
		assertEquals("Hello", text(v, R.id.msg).toString());
		Spanned s = (Spanned) text(ChatActivity.mChatAdapter.getView(1, null, null), R.id.msg);
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		assertEquals(">:-(", s.subSequence(s.getSpanStart(spans[1]), s.getSpanEnd(spans[1])).toString());

		send(a, "Yo :-D");
		assertTrue(get("getChat.php?room=0").contains("\"msg\":\"Yo :-D\""));
		assertEquals("Yo :-D", ChatActivity.mChatAdapter.getItem(2).msg);
	}

	@Test
	public void emptyTextAndBlockedUserSendNothing() throws Exception {
		me("me");
		send(open(ChatActivity.class, null), "");
		assertEquals("Please type a message", ShadowToast.getTextOfLatestToast());
		assertTrue(get("getChat.php?room=0").contains("\"chat\":[]"));

		startServer("1");
		me("me");
		ChatActivity a = open(ChatActivity.class, null);
		assertEquals(Constants.STATUS_BLOCKED_MESSAGE, ShadowToast.getTextOfLatestToast());
		assertEquals("Yo", send(a, "Yo").toString());
	}

	@Test
	public void roomsPickCreateAndMenu() {
		String sBob = user("bob", "2");
		String sRoom = get("addRoom.php?user=" + sBob + "&name=Cats").substring(3);
		get("addChat.php?user=" + sBob + "&room=" + sRoom + "&msg=Meow");
		get("getChat.php?user=" + sBob + "&room=" + sRoom);
		me("me");
		ChatActivity a = open(ChatActivity.class, null);
		shadowOf(a).clickMenuItem(1);
		Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
		RoomActivity r = open(RoomActivity.class, req);
		View v = r.mChatAdapter.getView(0, null, null);
		assertEquals("Cats", text(v, R.id.msg).toString());
		assertEquals("1", text(v, R.id.count).toString());
		r.mListView.performItemClick(v, 0, 0);
		assertTrue(r.isFinishing());
		shadowOf(a).receiveResult(req, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		idle();
		assertEquals("Meow", ChatActivity.mChatAdapter.getItem(0).msg);

		shadowOf(a).clickMenuItem(2);
		Intent i = nextStarted();
		assertEquals(OnlineActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(sRoom, i.getStringExtra("room_id"));
		shadowOf(a).clickMenuItem(3);
		assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());

		r = createRoom(open(RoomActivity.class, req), "Dogs");
		assertTrue(get("getRooms.php").contains("\"name\":\"Dogs\""));
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		assertEquals("" + (Integer.parseInt(sRoom) + 1), shadowOf(r).getResultIntent().getStringExtra("room"));

		r = open(RoomActivity.class, req);
		server.stop();
		createRoom(r, "Birds");
		assertFalse(r.isFinishing());
		assertEquals("Error: The room could not be created!", ShadowToast.getTextOfLatestToast());
	}

	private static RoomActivity createRoom(RoomActivity r, String sName) {
		r.findViewById(R.id.butRoom).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(d).getView()).setText(sName);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return r;
	}
}
