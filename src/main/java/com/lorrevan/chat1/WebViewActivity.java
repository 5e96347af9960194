/*
 * Shows a web page in a WebView, taking the address and a title from intent extras; protected
 * fields let a subclass pick another layout or preset the URL. A fresh start runs setupView then
 * loadUrl. Recreation with saved state restores the WebView's saved history instead. Link taps are
 * intercepted, and pause and resume stop and restart WebView timers and call WebView's
 * onPause/onResume through reflection.
 */
package com.lorrevan.chat1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrevan.chat1.util.Constants;
import com.lorrevan.chat1.util.Utils;

import java.lang.reflect.Method;

public class WebViewActivity extends Activity {
		
    protected WebView mWebView;
    private ProgressBar progressBar;

	protected TextView title;
	/**
	 * onCreate inflates this first, so a subclass can supply another layout. That layout still
	 * needs the webview and progressbar ids, while title may be absent.
	 */
	protected int mLayout = R.layout.webview;
	/**
	 * Set from the link extra in loadUrl or by in-place navigation; without an extra, loadUrl
	 * loads whatever value it already holds.
	 */
	protected String mUrl = null;
    protected String mTitle = null;
	
    public static final String STATS_TAG = "webview";
    /**
     * Static, so the first setupView in the process captures it and every instance shares it.
     */
    public static String sUserAgent = null;

    /**
     * Runs on every onResume; setOnClickListener replaces the earlier listener, so listeners do
     * not stack. A tap on the title scrolls the page to the top.
     */
    private void addEventHandlers() {
        if (title != null) {
			title.setText(mTitle);
			title.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
					mWebView.scrollTo(0, 0);
	            }
	        });
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.log(WebViewActivity.class.getSimpleName(), Log.DEBUG, "onCreate");
        
        setContentView(mLayout);
        title = (TextView) findViewById(R.id.title);
        
        // After recreation the page comes from the saved WebView state instead of a reload; any
        // exception during restore is ignored.
        if (savedInstanceState != null) {
        	// On this path the title view gets its text only later, from onResume or
        	// onPageFinished.
        	mTitle = getIntent().getStringExtra(Constants.INTENT_EXTRA_TITLE);
        	try {
        		mWebView = (WebView) findViewById(R.id.webview);
        		setupView();
        		mWebView.restoreState(savedInstanceState);
        	} catch (Exception e) {
        	}
        	
        } else {
        	
	        if (getIntent().getStringExtra(Constants.INTENT_EXTRA_TITLE) != null) {
	        	mTitle = getIntent().getStringExtra(Constants.INTENT_EXTRA_TITLE);
	        	if (title != null)
	        		title.setText(mTitle);
	        }
			
			setupView();
	        loadUrl();
        }

    }
    
    protected void setupView() {
    	mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.getSettings().setLoadWithOverviewMode(true);

		mWebView.getSettings().setUseWideViewPort(true);
		
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        if (sUserAgent == null) {
            // Also kept under "user-agent" in the app preferences; commit writes synchronously.
            sUserAgent = mWebView.getSettings().getUserAgentString();

            SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("user-agent", sUserAgent);
            editor.commit();
        }

        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        mWebView.setWebChromeClient(new MyWebChromeClient());

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                // Returning true below means every navigation goes through here and the WebView
                // never follows a link on its own. tel: and mailto: links go to the system viewer.
                if (url.startsWith("market")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                } else if (url.startsWith("tel:") || url.startsWith("mailto:")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                }
                else {
                    // getParent is non-null when this activity is embedded in another one, so the
                    // link opens a new WebViewActivity with the link as extra instead of replacing
                    // this page.
                    if (WebViewActivity.this.getParent() != null) {
                        // launch activity
                        Intent myIntent = new Intent(WebViewActivity.this.getApplicationContext(), WebViewActivity.class);
                        myIntent.putExtra(Constants.INTENT_EXTRA_LINK, url);
                        startActivity(myIntent);
                    }
                    else {
                        mUrl = url;
                        // load url in this view when there is no parent activity
                        view.loadUrl(url);
                    }
                }

                return true;
            }

            /*
             * Catch error
             */
            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description,
                                             final String failingUrl) {
                Utils.log(WebViewActivity.class.getSimpleName(), Log.DEBUG, "onReceivedError -> URL: " + failingUrl + " - " + description);
                try {
                    // These try blocks absorb NullPointerException, since onDestroy nulls
                    // progressBar and a layout may lack the title view.
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                try {
                    progressBar.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);

                try {
                    progressBar.setVisibility(View.GONE);
                    // The bar is hidden first, so a missing title view cannot leave it showing.
                    title.setText(mTitle);
                } catch (Exception e) {
                }
            }

        } );
    }
    
    /**
     * OnNewIntent
     *
     * If the application is already running and a new intent is received, 
     * just change the intent (replace getIntent) and load the URL
     */
    @Override
    protected void onNewIntent(final Intent intent) {
    	super.onNewIntent(intent);
        setIntent(intent);
        // With history cleared, Back does not return to pages from the previous link.
        mWebView.clearHistory();
        loadUrl();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Utils.log(WebViewActivity.class.getSimpleName(), Log.DEBUG, "resume...");

        addEventHandlers();
        // pauseTimers and resumeTimers act on every WebView in the process, not only this one.
        mWebView.resumeTimers();
        // getMethod finds public methods only; if the lookup or call fails, the exception is
        // logged as a warning and ignored.
        callHiddenWebViewMethod("onResume");
    }
    
    private void loadUrl() {
    	// Without a link extra, mUrl keeps its earlier value, so such an intent reloads the
    	// current address.
    	if (getIntent().getStringExtra(Constants.INTENT_EXTRA_LINK) != null) {
			mUrl = getIntent().getStringExtra(Constants.INTENT_EXTRA_LINK);
		}
        
        if (title != null) {
			title.setText(mTitle);
		}
        
        mWebView.loadUrl(mUrl);
    }

	@Override
    protected void onPause() {
        super.onPause();
        Utils.log(WebViewActivity.class.getSimpleName(), Log.DEBUG, "onPause");
        mWebView.pauseTimers();
        callHiddenWebViewMethod("onPause");
    }
    
    /**
     * On destroy
     *
     * Drops the references to the WebView and the progress bar
     */
    @Override
    protected void onDestroy() {
    	
        Utils.log(WebViewActivity.class.getSimpleName(), Log.DEBUG, "onDestroy");
        progressBar = null;
        // Client callbacks arriving after this meet null checks or the surrounding try blocks.
        mWebView = null;

        super.onDestroy();
    }
    
    /**
     * On configuration changed
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Android calls this only for changes the manifest declares as handled; other changes
        // recreate the activity and go through onSaveInstanceState and restoreState.
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Call web view method
     * 
     * Calls a no-argument WebView method by name through reflection.
     * 
     * @param name The method name to call
     */
    private void callHiddenWebViewMethod(String name) {
        if (mWebView != null) {
        	try {
        		Method method = WebView.class.getMethod(name);
        		method.invoke(mWebView);
        	} catch (Exception e) {
        		Utils.log(WebViewActivity.class.getSimpleName(), Log.WARN, e);
        	}
        }
    }

    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
            // Confirming at once and returning true shows no dialog, so a page's alert() returns
            // immediately.
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (progressBar != null) {
                progressBar.setProgress(newProgress);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // Stores the back/forward list that onCreate's restoreState reads back; if this
            // throws, the bundle holds no WebView state.
            mWebView.saveState(outState);

        }
        catch (Exception e) {
        }
    }
}
