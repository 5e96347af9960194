/*
 * Plain holder for one chat message: sender nick, text and update time.
 */
package com.lorrevan.chat1.bean;

public class ChatMsg {
	public String id;
	public String nick;
	public String msg;
	public String last_update;
}
