/*
 * Paints its own background in dispatchDraw instead of through a background drawable, sized to the
 * current bounds on every draw.
 */
package com.RalvaVex.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout that draws a see-through rounded panel behind its children.
 */
public class TransparentPanel extends LinearLayout {

	Paint panelPaint;
	RectF panelRect = new RectF();

	public TransparentPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Dark grey at alpha 0x99 of 0xFF, about 60% opaque.
		panelPaint.setARGB(0x99, 0x22, 0x22, 0x22);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// A 6dp corner radius, 12 px at density 2.0.
		float radius = 6 * getResources().getDisplayMetrics().density;
		panelRect.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(panelRect, radius, radius, panelPaint);
		// The panel is drawn before the children, so they appear on top of it.
		super.dispatchDraw(canvas);
	}
}
