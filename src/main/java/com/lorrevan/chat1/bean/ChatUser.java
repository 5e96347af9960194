/*
 * Fetches one user's profile over HTTP and parses the JSON reply into a ChatUser whose public
 * fields hold every value as a string.
 */
package com.lorrevan.chat1.bean;

import com.lorrevan.chat1.util.Constants;
import com.lorrevan.chat1.util.Utils;

import org.json.JSONObject;

public class ChatUser {
	public String id;
	public String nick;
	public String nick_img;
	public String description;
	public String bursday;
	public String updated;
	public String sex;
	public String country;
	/**
	 * Parse the user data from the string returned from getUser.php
	 * 
	 * @param sID
	 *            the id of the user that we wish to get info about
	 */
	public static ChatUser getUserData(String sID) {
		ChatUser cu;
		String sURL = Constants.HOST + "chat/getUser.php?id=" + sID;
		String sRet = Utils.httpGet(sURL);
		// A null reply is retried once with the same URL; if the second try also fails, the caller
		// gets null.
		if (sRet == null) {
			sRet = Utils.httpGet(sURL);
		}
		if (sRet == null) {
			return null;
		}

		cu = new ChatUser();
		try {
			JSONObject jObject = new JSONObject(sRet);
			// The id is taken from the argument, not from the reply.
			cu.id = sID;
			JSONObject jUser = jObject.getJSONObject("user");
			cu.nick = jUser.getString("nick");
			cu.nick_img = jUser.getString("nick_img");
			cu.description = jUser.getString("description");
			cu.bursday = jUser.getString("bursday");
			cu.updated = jUser.getString("updated");
			cu.sex = jUser.getString("sex");
			cu.country = jUser.getString("country");
		} catch (Exception e) {
			// Any missing key or malformed JSON discards the partly filled object, so callers see
			// null just as they do for a network failure.
			cu = null;
			e.printStackTrace();
		}
		return cu;
	}
	

}
