package com.velvatra.customview;

import java.util.List;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatra.filemaster.R;

/**
 * The folder view's path bar: one crumb per path part, in a row; a tap on a crumb reports its
 * position to the ItemClickListener.
 */
public class ItemLayout extends LinearLayout {

	public interface ItemClickListener {
		void ItemClick(View v, int position);
	}

	private ViewPager viewPager;
	private ItemClickListener listener;

	public ItemLayout(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public ItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	// The pager the bar sits in: while a finger is on a crumb it doesn't take the drag as a swipe.
	public void initViewPager(ViewPager pager) {
		viewPager = pager;
	}

	public void setItemClickListener(ItemClickListener l) {
		listener = l;
	}

	// Shows one crumb per entry of paths; the last (current folder) is marked.
	public void updatalayout(List<String> paths) {
		removeAllViews();
		for (int i = 0; i < paths.size(); i++) {
			final int position = i;
			TextView crumb = new TextView(getContext());
			crumb.setText(i == 0 ? paths.get(i) : "> " + paths.get(i));
			crumb.setGravity(Gravity.CENTER_VERTICAL);
			crumb.setSingleLine(true);
			crumb.setPadding(8, 8, 8, 8);
			crumb.setTextColor(getResources().getColor(
					i == paths.size() - 1 ? R.color.crumb_current : R.color.crumb_text));
			crumb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.ItemClick(v, position);
					}
				}
			});
			addView(crumb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (viewPager != null) {
			int action = ev.getAction();
			viewPager.requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP
					&& action != MotionEvent.ACTION_CANCEL);
		}
		return super.onInterceptTouchEvent(ev);
	}
}
