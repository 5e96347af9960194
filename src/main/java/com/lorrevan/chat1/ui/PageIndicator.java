package com.lorrevan.chat1.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot a page of its pager, the current page's in another colour.
 */
public class PageIndicator extends View implements OnPageChangeListener {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Pager mPager;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPager(Pager pager) {
		mPager = pager;
		pager.addOnPageChangeListener(this);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPager == null) {
			return;
		}
		int nCount = mPager.getPageCount();
		float radius = getHeight() / 4f;
		float step = radius * 4;
		float x = (getWidth() - step * (nCount - 1)) / 2;
		for (int i = 0; i < nCount; i++) {
			mPaint.setColor(i == mPager.getCurrentPage() ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, mPaint);
		}
	}

	public void onPageChange(Pager pager) {
		invalidate();
	}

	public void onPageCountChange(Pager pager) {
		invalidate();
	}
}
