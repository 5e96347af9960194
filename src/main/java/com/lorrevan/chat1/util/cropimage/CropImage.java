package com.lorrevan.chat1.util.cropimage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.lorrevan.chat1.R;
import com.lorrevan.chat1.UserActivity;

/**
 * Crops the picture from the "image-path" extra (or, when that is no readable file,
 * UserActivity.mBitmap) to the largest centred area of the aspectX:aspectY ratio. Save puts the
 * crop in UserActivity.mBitmap and finishes with RESULT_OK; Cancel finishes with RESULT_CANCELED.
 */
public class CropImage extends Activity {

	private Bitmap mBitmap;
	private Rect mCrop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		String sPath = getIntent().getStringExtra("image-path");
		mBitmap = sPath == null ? null : BitmapFactory.decodeFile(sPath);
		if (mBitmap == null) {
			mBitmap = UserActivity.mBitmap;
		}
		int nAspectX = getIntent().getIntExtra("aspectX", 1);
		int nAspectY = getIntent().getIntExtra("aspectY", 1);
		int w = mBitmap.getWidth();
		int h = w * nAspectY / nAspectX;
		if (h > mBitmap.getHeight()) {
			h = mBitmap.getHeight();
			w = h * nAspectX / nAspectY;
		}
		int x = (mBitmap.getWidth() - w) / 2;
		int y = (mBitmap.getHeight() - h) / 2;
		mCrop = new Rect(x, y, x + w, y + h);

		CropView image = (CropView) findViewById(R.id.image);
		image.setImage(mBitmap, mCrop);

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserActivity.mBitmap = Bitmap.createBitmap(mBitmap, mCrop.left, mCrop.top, mCrop.width(), mCrop.height());
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * The picture fitted to the view, with the crop area outlined.
	 */
	public static class CropView extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Bitmap mImage;
		private Rect mArea;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
			mPaint.setColor(Color.YELLOW);
		}

		void setImage(Bitmap image, Rect area) {
			mImage = image;
			mArea = area;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mImage == null) {
				return;
			}
			float scale = Math.min((float) getWidth() / mImage.getWidth(), (float) getHeight() / mImage.getHeight());
			float left = (getWidth() - mImage.getWidth() * scale) / 2;
			float top = (getHeight() - mImage.getHeight() * scale) / 2;
			canvas.drawBitmap(mImage, null, new RectF(left, top, left + mImage.getWidth() * scale, top + mImage.getHeight() * scale), null);
			canvas.drawRect(left + mArea.left * scale, top + mArea.top * scale, left + mArea.right * scale, top + mArea.bottom * scale, mPaint);
		}
	}
}
