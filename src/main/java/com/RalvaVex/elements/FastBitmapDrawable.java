/*
 * Wraps one bitmap as a Drawable for TouchImageView and hands it back through getBitmap. It draws
 * at the canvas origin, and alpha and colour filter changes go to its single Paint.
 */
package com.RalvaVex.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap at its own size; the view's matrix does all scaling. Its intrinsic size is the
 * bitmap's, so the view can fit it.
 */
public class FastBitmapDrawable extends Drawable implements IBitmapDrawable {

	protected Bitmap mBitmap;
	protected Paint mPaint;

	public FastBitmapDrawable(Bitmap b) {
		mBitmap = b;
		// Filtering smooths the bitmap when the view's matrix scales it; dithering softens colour
		// banding.
		mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
	}

	@Override
	public int getOpacity() {
		// Reports translucent whatever the bitmap holds, so the view never takes the photo as
		// covering what lies behind it.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
