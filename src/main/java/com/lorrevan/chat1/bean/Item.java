/*
 * Public-field holder for one chat room's listing: its count, update time, a message with its
 * sender's details, and a bitmap.
 */
package com.lorrevan.chat1.bean;

import android.graphics.Bitmap;

/**
 * Class to hold the data associated with a chat room on the server
 *
 */
public class Item {
	public String room_id;
	public String count;
	public String updated;
	public String msg;
	public String nick;
	public String user_id;
	public String sex;
	public String nick_img;
	public Bitmap bm;
}
