package com.lorrevan.chat1.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of pages as wide as the pager; a drag or fling settles on the nearest page.
 */
public class Pager extends HorizontalScrollView {
	private final LinearLayout mPages;
	private final List<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();
	private int mCurrentPage = 0;

	public Pager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mPages = new LinearLayout(context);
		addView(mPages);
	}

	public void addOnPageChangeListener(OnPageChangeListener listener) {
		mListeners.add(listener);
	}

	public void addPage(View page) {
		mPages.addView(page, new LinearLayout.LayoutParams(getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
		for (OnPageChangeListener listener : mListeners) {
			listener.onPageCountChange(this);
		}
	}

	public int getPageCount() {
		return mPages.getChildCount();
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		for (int i = 0; i < mPages.getChildCount(); i++) {
			mPages.getChildAt(i).getLayoutParams().width = w;
		}
		mPages.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bHandled = super.onTouchEvent(event);
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
			smoothScrollTo(Math.round((float) getScrollX() / getWidth()) * getWidth(), 0);
			return true;
		}
		return bHandled;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int nPage = getWidth() > 0 ? (l + getWidth() / 2) / getWidth() : 0;
		if (nPage != mCurrentPage) {
			mCurrentPage = nPage;
			for (OnPageChangeListener listener : mListeners) {
				listener.onPageChange(this);
			}
		}
	}
}
