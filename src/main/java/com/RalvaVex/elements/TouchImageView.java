/*
 * Keeps one Matrix as the only record of zoom and pan and pushes it to the view with
 * setImageMatrix after each change. fitScale, read when the photo is fitted, is the lowest zoom
 * and the unit for MAX_ZOOM and DOUBLE_TAP_ZOOM. Touches go to the scale detector first, and to
 * the gesture detector only while no pinch is in progress. Pinches, double-tap zooms and drags all
 * end in center(), which keeps the photo in bounds. canScrollHorizontally tells a parent pager
 * when the photo should keep a drag.
 */
package com.RalvaVex.elements;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Photo view that fits its bitmap to the view, zooms by pinch or double tap, pans a zoomed photo,
 * and broadcasts "TouchMode" with ACTION 4 on a single tap. The photo viewer switches zoom, pan
 * and double tap on once a photo is set, so they start off.
 */
public class TouchImageView extends ImageView {

	/**
	 * Sent as the "ACTION" extra of the "TouchMode" broadcast on a single tap.
	 */
	static final int SINGLETAP = 4;
	/** Largest zoom and double-tap zoom, as multiples of the fit scale. */
	static final float MAX_ZOOM = 4f;
	static final float DOUBLE_TAP_ZOOM = 2f;
	/**
	 * Length of a double-tap zoom in milliseconds.
	 */
	static final int ZOOM_DURATION = 300;

	Matrix matrix = new Matrix();
	/**
	 * Scratch array refilled by every getScale call.
	 */
	float[] values = new float[9];
	/**
	 * Scratch rectangle reused by resetToDefaultScale and mapPhoto; it holds the photo's on-screen
	 * bounds after mapPhoto.
	 */
	RectF rect = new RectF();
	float fitScale = 1f;
	Easing easing = new Cubic();
	/**
	 * The running zoom animation, kept so that a new zoom or a reset can remove its pending
	 * frames.
	 */
	Runnable zoomAnimation;

	boolean scaleEnabled = false;
	boolean scrollEnabled = false;
	boolean doubleTapToZoomEnabled = false;

	GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(context, new GestureListener());
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	/**
	 * Wraps the bitmap in a FastBitmapDrawable, which callers read back from getDrawable(), and
	 * fits it to the view.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		setImageDrawable(new FastBitmapDrawable(bm));
		resetToDefaultScale();
	}

	public void setScaleEnabled(boolean enabled) {
		scaleEnabled = enabled;
	}

	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	public void setDoubleTapToZoomEnabled(boolean enabled) {
		doubleTapToZoomEnabled = enabled;
	}

	/**
	 * True while the photo is zoomed in beyond its fit scale.
	 */
	public boolean isScaling() {
		// The 1% margin keeps rounding in the matrix from counting as zoomed after zooming back:
		// with fitScale 0.5, only scales above 0.505 count.
		return getScale() > fitScale * 1.01f;
	}

	/**
	 * Fits the whole photo into the view, centred.
	 */
	public void resetToDefaultScale() {
		removeCallbacks(zoomAnimation);
		Drawable d = getDrawable();
		// Before layout the width is 0; onSizeChanged calls again once the view is sized, so a
		// bitmap set early still ends up fitted.
		if (d == null || getWidth() == 0) {
			return;
		}
		rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Example: a 2000×1000 bitmap in a 1000×1000 view gets scale 0.5, so it shows as 1000×500
		// with its top at 250.
		matrix.setRectToRect(rect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		// fitScale is read back from the matrix just set, so it is whatever scale setRectToRect
		// chose.
		fitScale = getScale();
		setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetToDefaultScale();
	}

	/**
	 * A zoomed photo that can still pan this way keeps the drag, so the pager leaves it alone.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (!scrollEnabled || !isScaling()) {
			return false;
		}
		mapPhoto();
		// A 1 px tolerance keeps rounding from holding a drag: a negative direction asks whether
		// the photo still hides pixels past the left edge, a positive one past the right edge.
		return direction < 0 ? rect.left < -1 : rect.right > getWidth() + 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// While a pinch runs, the gesture detector gets no events, so the two-finger move neither
		// pans the photo nor counts as taps.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// Always true, so the view keeps receiving the rest of each gesture.
		return true;
	}

	float getScale() {
		matrix.getValues(values);
		// Scaling is always uniform, so the X scale stands for both axes.
		return values[Matrix.MSCALE_X];
	}

	void mapPhoto() {
		Drawable d = getDrawable();
		rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
	}

	void zoomTo(float scale, float px, float py) {
		// The factor is relative to the current scale: going from 1.0 to 2.0 applies 2 about (px,
		// py), which keeps that point under the finger.
		float factor = scale / getScale();
		matrix.postScale(factor, factor, px, py);
		center();
	}

	/**
	 * Centres a side of the photo smaller than the view, and keeps a larger side over the edges.
	 */
	void center() {
		mapPhoto();
		float dx = 0, dy = 0;
		if (rect.width() <= getWidth()) {
			// A side smaller than the view is centred: for a view 1000 wide and a photo 600 wide
			// with its left edge at 100, dx = 200 - 100 = 100.
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			// A larger side that has left a gap at the left is moved back to 0; the next branch
			// does the same for a gap at the right.
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	void zoomAnimated(final float targetScale, final float px, final float py) {
		final float startScale = getScale();
		final long startTime = SystemClock.uptimeMillis();
		removeCallbacks(zoomAnimation);
		zoomAnimation = new Runnable() {
			@Override
			public void run() {
				// t is capped at ZOOM_DURATION, so the last frame passes the full duration and
				// then no new frame is posted; frames follow every 10 ms.
				long t = Math.min(ZOOM_DURATION, SystemClock.uptimeMillis() - startTime);
				zoomTo((float) easing.easeOut(t, startScale, targetScale - startScale, ZOOM_DURATION), px, py);
				if (t < ZOOM_DURATION) {
					postDelayed(this, 10);
				}
			}
		};
		post(zoomAnimation);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			getContext().sendBroadcast(new Intent("TouchMode").putExtra("ACTION", SINGLETAP));
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (doubleTapToZoomEnabled) {
				// A double tap toggles the zoom: a zoomed photo goes back to the fit scale, and a
				// fitted one goes to twice the fit scale around the tap point.
				zoomAnimated(isScaling() ? fitScale : fitScale * DOUBLE_TAP_ZOOM, e.getX(), e.getY());
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (scrollEnabled && isScaling()) {
				// The detector's distances are the previous position minus the current one, so
				// they are negated to move the photo with the finger.
				matrix.postTranslate(-distanceX, -distanceY);
				center();
			}
			return true;
		}
	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (scaleEnabled) {
				// The pinched scale is clamped between fitScale and 4× fitScale: with fitScale
				// 0.5, current 1.8 and factor 1.2, 2.16 becomes 2.0.
				float scale = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, getScale() * detector.getScaleFactor()));
				zoomTo(scale, detector.getFocusX(), detector.getFocusY());
			}
			return true;
		}
	}
}
