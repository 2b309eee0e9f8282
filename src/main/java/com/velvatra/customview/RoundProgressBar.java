package com.velvatra.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress view: a ring in the background colour with an arc in the progress colour
 * covering progress/100 of it (callers write the percentage in a TextView of their own).
 */
public class RoundProgressBar extends View {
	private static final int MAX = 100;
	private int progress = 0;
	private int progressColor = 0xFF3ABAEB;
	private int bgColor = 0xFFD6D7DA;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the colour of the arc and of the ring behind it. */
	public void intcolor_value(int color, int backgroundColor) {
		progressColor = color;
		bgColor = backgroundColor;
		invalidate();
	}

	/** Sets the progress in percent, kept between 0 and 100. */
	public void setProgress(int value) {
		progress = Math.max(0, Math.min(MAX, value));
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int def = (int) (80 * getResources().getDisplayMetrics().density);
		int w = resolveSize(def, widthMeasureSpec);
		int h = resolveSize(def, heightMeasureSpec);
		int side = Math.min(w, h);
		setMeasuredDimension(side, side);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int side = Math.min(getWidth(), getHeight());
		if (side <= 0) {
			return;
		}
		float stroke = side / 10f;
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = side / 2f - stroke / 2f;
		oval.set(cx - r, cy - r, cx + r, cy + r);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(bgColor);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(progressColor);
		canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);
	}
}
