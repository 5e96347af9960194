/*
 * Shared compile-time settings: the server base URL, preference and intent-extra keys, status
 * codes, and notification and feedback values.
 */
package com.lorrevan.chat1.util;

public class Constants {
	public static final boolean DEBUG = false;
	public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	public static final String LOG_TAG = "ChatWorld";
	public static final String WEBVIEW_ABOUT_TITLE = "About";

	public static final String INTENT_EXTRA_LINK = "com.stig.chat.LINK";
	public static final String INTENT_EXTRA_TITLE = "com.stig.chat.TITLE";
	public static final String INTENT_EXTRA_OVERRIDE_BACKBTN = "com.stig.chat.OVERRIDE_BACK_BUTTON";
	public static final String PREFS_NAME = "ChatWorld";
	/**
	 * HOST is a compile-time constant, so this forward reference already sees its value rather
	 * than null.
	 */
	public static final String WEBVIEW_ABOUT = Constants.HOST + "about.html";
	/**
	 * 604800000 ms = 604800 s = 7 days.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 604800000;
	/**
	 * If we get this status from the chat-server then popup a message saying
	 * that we are blocked
	 */
	public static final String STATUS_BLOCKED = "9";
	public static final String STATUS_BLOCKED_MESSAGE = "You have been blocked from the chat, contact support@chatserver.example";

	/**
	 * Same value, 4097, as the notification id in NotifierHelper, though that class does not read
	 * this constant.
	 */
	public static final int APP_ID = 4097;
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	
	public static final String FEEDBACK_EMAIL = "support@chatserver.example";
	public static final String FEEDBACK_SUBJECT = "Superchat - Android";
	
	// server stuff:
	public static final String HOST = "http://www.chatserver.example/";
	

}
