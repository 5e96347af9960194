/*
 * Checks that WebViewActivity loads the link and shows the title passed as extras, hands tel: and
 * market: links to the system as view intents, updates its progress bar, and keeps the title when
 * recreated.
 */
package com.lorrevan.chat1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class WebViewTest extends AppTest {

	@Test
	public void aboutPageLoadsLinkAndHandsSystemLinksOn() {
		Intent intent = new Intent().putExtra("com.stig.chat.LINK", "http://www.chathost.example/about.html")
				.putExtra("com.stig.chat.TITLE", "About");
		ActivityController<WebViewActivity> c = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		WebViewActivity page = c.get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://www.chathost.example/about.html", shadow.getLastLoadedUrl());
		assertEquals("About", ((TextView) page.findViewById(R.id.title)).getText().toString());

		// For each scheme, the web client claims the URL by returning true and starts an
		// ACTION_VIEW intent carrying the same URI.
		for (String sUrl : new String[] { "tel:12345", "market://details?id=x" }) {
			assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, sUrl));
			Intent view = nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse(sUrl), view.getData());
		}

		// The chrome client's progress value is copied straight to the progress bar.
		shadow.getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(40, ((ProgressBar) page.findViewById(R.id.progressbar)).getProgress());

		// Recreation rebuilds the screen from the same intent, so the title must come back
		// unchanged.
		assertEquals("About", ((TextView) c.recreate().get().findViewById(R.id.title)).getText().toString());
	}
}
