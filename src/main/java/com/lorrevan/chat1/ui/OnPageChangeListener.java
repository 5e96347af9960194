/*
 * Callback for changes to a Pager's current page or its page count.
 */
package com.lorrevan.chat1.ui;

public interface OnPageChangeListener {
	public void onPageChange(Pager pager);
	public void onPageCountChange(Pager pager);
}
