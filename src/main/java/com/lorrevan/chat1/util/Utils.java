package com.lorrevan.chat1.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.lorrevan.chat1.App;
import com.lorrevan.chat1.R;
import com.lorrevan.chat1.bean.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {

	// the codes SmileyDialog hands out, longest first so that ">:-(" is not read as ">" + ":-("
	private static final String[] SMILEYS = { ";-))", ":''>", ">:-(", "O:-)", ">:-)", ":-D", "%-)", ":-P", "8-)", ":-O",
			":-(", ":-/", ";-(", ";-*", ":-X", ":-&", ":)", ";)" };
	private static final int[] SMILEY_IMAGES = { R.drawable.smiley_4, R.drawable.smiley_14, R.drawable.smiley_12,
			R.drawable.smiley_17, R.drawable.smiley_18, R.drawable.smiley_2, R.drawable.smiley_5, R.drawable.smiley_6,
			R.drawable.smiley_7, R.drawable.smiley_8, R.drawable.smiley_9, R.drawable.smiley_10, R.drawable.smiley_11,
			R.drawable.smiley_13, R.drawable.smiley_15, R.drawable.smiley_16, R.drawable.smiley_1, R.drawable.smiley_3 };

	public static void log(String sTag, int nLevel, String sMsg) {
		if (nLevel > Log.DEBUG || Constants.DEBUG) {
			Log.println(nLevel, sTag, sMsg);
		}
	}

	public static void log(String sTag, int nLevel, Exception e) {
		log(sTag, nLevel, Log.getStackTraceString(e));
	}

	public static String getDeviceUuid(Context context) {
		return android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return the body of a 200 reply, or null on any failure
	 */
	public static String httpGet(String sURL) {
		byte[] data = http(sURL, null);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] http(String sURL, byte[] post) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(sURL).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (post != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "image/jpeg");
				OutputStream out = conn.getOutputStream();
				out.write(post);
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			log(Utils.class.getSimpleName(), Log.DEBUG, "http " + sURL + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static Bitmap getBitmapFromUrl(String sID) {
		return getBitmapFromUrl(sID, false);
	}

	/**
	 * @param bUrl true when s is the picture's whole URL, false when it is a user id
	 */
	public static Bitmap getBitmapFromUrl(String s, boolean bUrl) {
		String sURL = bUrl ? s : Constants.HOST + "chat/img/" + s + ".jpg";
		ImageCache cache = App.getImageCache();
		Bitmap bm = cache == null ? null : cache.get(sURL);
		if (bm == null) {
			byte[] data = http(sURL, null);
			if (data != null) {
				bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			if (bm != null && cache != null) {
				cache.put(sURL, bm);
			}
		}
		return bm;
	}

	public static String uploadImage(Bitmap bm) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] data = http(Constants.HOST + "chat/uploadImage.php?id=" + Settings.getString("user-id", ""), jpeg.toByteArray());
		if (data == null) {
			return null;
		}
		return new String(data);
	}

	/**
	 * @return the text with each smiley code shown as its image
	 */
	public static CharSequence getSmiledText(Context context, String sText) {
		SpannableStringBuilder builder = new SpannableStringBuilder(sText);
		int i = 0;
		while (i < sText.length()) {
			int nFound = -1;
			for (int n = 0; n < SMILEYS.length && nFound < 0; n++) {
				if (sText.startsWith(SMILEYS[n], i)) {
					nFound = n;
				}
			}
			if (nFound < 0) {
				i++;
			} else {
				int nEnd = i + SMILEYS[nFound].length();
				builder.setSpan(new ImageSpan(context, SMILEY_IMAGES[nFound]), i, nEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				i = nEnd;
			}
		}
		return builder;
	}

	/**
	 * @param sDate the server's yyyy-MM-dd HH:mm:ss
	 * @param bTime also show the time of day
	 * @return a short date, or sDate itself when it can't be read
	 */
	public static String getDate(String sDate, boolean bTime) {
		try {
			java.util.Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(sDate);
			return new SimpleDateFormat(bTime ? "d MMM yyyy HH:mm" : "d MMM yyyy", Locale.ENGLISH).format(date);
		} catch (Exception e) {
			return sDate;
		}
	}

	public static float convertPixelsToDp(float px, Context context) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Puts an ad banner at the bottom of the activity's layout.
	 */
	public static void addAdvert(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		ViewGroup root = (ViewGroup) content.getChildAt(0);
		root.addView(new AdView(activity, Constants.MY_AD_UNIT_ID));
	}

	/**
	 * Posts the app's notification; with bActive (the app is in front) it makes no sound and no
	 * vibration.
	 */
	public static void addNotification1(String sTitle, String sMsg, PendingIntent intent, boolean bActive) {
		App app = App.getInstance();
		Notification.Builder builder = new Notification.Builder(app).setSmallIcon(R.drawable.icon)
				.setContentTitle(sTitle).setContentText(sMsg).setContentIntent(intent).setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		if (!bActive) {
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(Constants.APP_ID, builder.getNotification());
	}
}
