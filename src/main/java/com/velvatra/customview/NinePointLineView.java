package com.velvatra.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A 3x3 pattern lock. The points are numbered 1 to 9 like a phone keypad (row by row) and a drawn
 * pattern is the string of the points it passed, e.g. "1235". When the finger lifts, the listener
 * gets the pattern (getPassWord) and, once a password was given with intpassword, whether it
 * matches (PassWord). The pattern stays drawn until refresh() or the next touch.
 */
public class NinePointLineView extends View {

	public interface PassWordListener {
		public void PassWord(boolean PassWord);

		public void getPassWord(String password);
	}

	private PassWordListener listener;
	private String password = null;
	private final ArrayList<Integer> selected = new ArrayList<Integer>();
	private boolean finished = false;
	private float fingerX, fingerY;
	private int preferredSize = 0;

	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NinePointLineView(Context context) {
		this(context, null);
	}

	public NinePointLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pointPaint.setColor(Color.rgb(0xB0, 0xB8, 0xC0));
		selectedPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
		linePaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/** The pattern a drawing is checked against. */
	public void intpassword(String password) {
		this.password = password;
	}

	/** Sizes the view for a screen of the given size: a square as wide as the narrower side. */
	public void initview(int width, int height) {
		preferredSize = Math.min(width, height);
		requestLayout();
	}

	/** Clears the drawn pattern. */
	public void refresh() {
		selected.clear();
		finished = false;
		invalidate();
	}

	public void setPassWordListener(PassWordListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = preferredSize > 0 ? preferredSize : Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		if (size == 0)
			size = Math.max(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	private float cell() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float pointX(int index) {
		return (getWidth() - cell() * 3) / 2 + cell() * (index % 3 + 0.5f);
	}

	private float pointY(int index) {
		return (getHeight() - cell() * 3) / 2 + cell() * (index / 3 + 0.5f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = cell() / 8;
		linePaint.setStrokeWidth(radius / 2);
		for (int i = 1; i < selected.size(); i++) {
			int a = selected.get(i - 1), b = selected.get(i);
			canvas.drawLine(pointX(a), pointY(a), pointX(b), pointY(b), linePaint);
		}
		if (!finished && selected.size() > 0) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(pointX(last), pointY(last), fingerX, fingerY, linePaint);
		}
		for (int i = 0; i < 9; i++) {
			canvas.drawCircle(pointX(i), pointY(i), radius, selected.contains(i) ? selectedPaint : pointPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			refresh();
		case MotionEvent.ACTION_MOVE:
			if (finished)
				return true;
			fingerX = event.getX();
			fingerY = event.getY();
			float reach = cell() / 3;
			for (int i = 0; i < 9; i++) {
				if (!selected.contains(i) && Math.abs(fingerX - pointX(i)) < reach && Math.abs(fingerY - pointY(i)) < reach)
					selected.add(i);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			if (finished || selected.isEmpty())
				return true;
			finished = true;
			invalidate();
			StringBuilder drawn = new StringBuilder();
			for (int i : selected)
				drawn.append(i + 1);
			if (listener != null) {
				if (password != null)
					listener.PassWord(password.equals(drawn.toString()));
				listener.getPassWord(drawn.toString());
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
