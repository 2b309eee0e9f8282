// Stand-in for com.slidingmenu.lib.SlidingMenu (the SlidingMenu library, not served by Maven Central):
// a small working replacement with only the members this app calls. A menu view lies behind the
// content; showMenu() slides the content right to uncover it, showContent() slides it back.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Content moves at once by setting its translation, with no scrolling animation, whereas the
 * library's showMenu and showContent animate the slide by default.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int LEFT = 0;

	public interface OnClosedListener {
		public void onClosed();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private float mFadeDegree;
	private boolean mFadeEnabled;
	private boolean mMenuShowing;
	private OnClosedListener mClosedListener;
	private float mDownX, mDownY;
	private boolean mDragging;
	private final int mTouchSlop;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mAbove.setClickable(true);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(View.INVISIBLE);
	}

	public void setContent(View v) {
		mAbove.removeAllViews();
		mAbove.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View v) {
		mBehind.removeAllViews();
		mBehind.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int mode) { mTouchMode = mode; }
	public void setShadowWidthRes(int resId) { mShadowWidth = getResources().getDimensionPixelSize(resId); }
	public void setShadowDrawable(int resId) { mShadow = getResources().getDrawable(resId); }
	public void setFadeDegree(float f) { mFadeDegree = f; }
	public void setFadeEnabled(boolean b) { mFadeEnabled = b; }
	/**
	 * The mode is ignored in this stub and the menu always lies at the left, unlike the library,
	 * where setMode chooses which side the menu opens from.
	 */
	public void setMode(int mode) { }
	public void setOnClosedListener(OnClosedListener l) { mClosedListener = l; }

	/** Width of the content that stays visible at the right while the menu is open. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public boolean isFirstMenuShowing() { return mMenuShowing; }

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		slideTo(menuWidth());
	}

	public void showContent() {
		boolean wasShowing = mMenuShowing;
		mMenuShowing = false;
		slideTo(0);
		mBehind.setVisibility(View.INVISIBLE);
		if (wasShowing && mClosedListener != null)
			mClosedListener.onClosed();
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void slideTo(float x) {
		mAbove.setTranslationX(x);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int w = menuWidth();
		mBehind.layout(0, 0, w, b - t);
		for (int i = 0; i < mBehind.getChildCount(); i++)
			mBehind.getChildAt(i).layout(0, 0, w, b - t);
		if (mMenuShowing)
			mAbove.setTranslationX(w);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		int w = Math.max(0, getMeasuredWidth() - mBehindOffset);
		mBehind.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float x = mAbove.getTranslationX();
		if (x <= 0)
			return;
		if (mFadeEnabled && menuWidth() > 0) {
			// the menu is dimmed while it is only partly uncovered
			int alpha = (int) (255 * mFadeDegree * (1 - x / menuWidth()));
			if (alpha > 0) {
				canvas.save();
				canvas.clipRect(0, 0, x, getHeight());
				canvas.drawColor(Color.argb(alpha, 0, 0, 0));
				canvas.restore();
			}
		}
		if (mShadow != null && mShadowWidth > 0) {
			mShadow.setBounds((int) x - mShadowWidth, 0, (int) x, getHeight());
			mShadow.draw(canvas);
		}
	}

	// Dragging: closed, a horizontal drag (from anywhere in FULLSCREEN mode, from the left edge in
	// MARGIN mode) pulls the content aside; open, a tap or drag on the visible content closes it.
	private boolean canStartDrag(float x) {
		if (mMenuShowing)
			return x >= mAbove.getTranslationX();
		if (mTouchMode == TOUCHMODE_FULLSCREEN)
			return true;
		if (mTouchMode == TOUCHMODE_MARGIN)
			return x < getResources().getDisplayMetrics().density * 48;
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			// a touch on the content beside the open menu belongs to the menu, not the content
			return mMenuShowing && canStartDrag(mDownX);
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
			if (canStartDrag(mDownX) && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
				mDragging = true;
				mBehind.setVisibility(View.VISIBLE);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return canStartDrag(ev.getX());
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (!mDragging && Math.abs(dx) > mTouchSlop) {
				mDragging = true;
				mBehind.setVisibility(View.VISIBLE);
			}
			if (mDragging) {
				float start = mMenuShowing ? menuWidth() : 0;
				slideTo(Math.max(0, Math.min(menuWidth(), start + dx)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging && mAbove.getTranslationX() > menuWidth() / 2f)
				showMenu();
			else
				showContent();
			mDragging = false;
			return true;
		}
		return false;
	}
}
