package com.lorrevan.chat1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorrevan.chat1.bean.Settings;
import com.lorrevan.chat1.util.Utils;

import chatserver.ChatServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app against the chat server stand-in on loopback: the proxy setting sends every
 * http:// request there. AsyncTasks run inline; their results arrive when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ChatServer server;

	@Before
	public void startServer() throws Exception {
		startServer(new String[0]);
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		ChatActivity.m_sStatus = "0";
	}

	/** Restarts the stand-in with these users blocked. */
	protected void startServer(String... blocked) throws Exception {
		stopServer();
		server = new ChatServer(0, new HashSet<String>(Arrays.asList(blocked)));
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	protected static String get(String sPathAndQuery) {
		return Utils.httpGet("http://www.chatserver.example/chat/" + sPathAndQuery);
	}

	/** Makes a user on the server and returns its id. */
	protected static String user(String sNick, String sSex) {
		return get("editUser.php?nick=" + sNick + "&desc=About+" + sNick + "&born=&sex=" + sSex + "&uuid=" + sNick + "&id=").substring(3);
	}

	/** Makes a user and makes it the app's own. */
	protected static String me(String sNick) {
		String sID = user(sNick, "1");
		Settings.setString("user-id", sID);
		return sID;
	}

	/** From here on the AsyncTasks' background work waits in the list that this returns. */
	protected static List<Runnable> holdTasks() {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Runs the held background work, then what it posted. */
	protected static void run(List<Runnable> held) {
		for (int n = 0; n < held.size(); n++)
			held.get(n).run();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
