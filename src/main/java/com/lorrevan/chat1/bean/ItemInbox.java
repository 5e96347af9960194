/*
 * Holder for one inbox message; its bitmap is held through a SoftReference so memory pressure can
 * reclaim it.
 */
package com.lorrevan.chat1.bean;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

public class ItemInbox {
	public String inbox_id;
	public String subject;
	public String msg;
	public String nick;
	public String date;
	public String sex;
	public String nick_img;
	public String from_id;
	public SoftReference<Bitmap> bm;
}
