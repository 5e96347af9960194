package com.lorrevan.chat1.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrevan.chat1.App;
import com.lorrevan.chat1.util.Constants;

/**
 * The app's stored settings, kept in the shared preferences named Constants.PREFS_NAME.
 */
public class Settings {

	private static SharedPreferences getPrefs() {
		return App.getInstance().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String sKey, String sDefault) {
		return getPrefs().getString(sKey, sDefault);
	}

	public static void setString(String sKey, String sValue) {
		getPrefs().edit().putString(sKey, sValue).commit();
	}

	public static void setInt(String sKey, int nValue) {
		getPrefs().edit().putInt(sKey, nValue).commit();
	}
}
