// Stand-in for SlidingMenu (outside library, not served by any registry): a FrameLayout holding the
// activity's content and, over it, a left menu and a secondary (right) menu, hidden while closed
// but still laid out, so their buttons have their sizes.
// toggle() opens the left menu or closes whichever is open; a swipe inwards from the left or right
// edge opens that side's menu; a touch on the content beside an open menu closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	private View mContent;
	private View mMenu;
	private View mSecondaryMenu;
	private int mMode = LEFT;
	private int mBehindOffset = 0;
	private float mFadeDegree = 0;
	private float mDownX = -1;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** Puts the activity's content under the menus. */
	public void setContent(View content, ViewGroup.LayoutParams params) {
		if (mContent != null)
			removeView(mContent);
		mContent = content;
		addView(content, 0, params);
	}

	public void setMenu(int layoutId) {
		mMenu = replaceMenu(mMenu, layoutId, Gravity.LEFT);
	}

	public void setSecondaryMenu(int layoutId) {
		mSecondaryMenu = replaceMenu(mSecondaryMenu, layoutId, Gravity.RIGHT);
	}

	private View replaceMenu(View old, int layoutId, int gravity) {
		if (old != null)
			removeView(old);
		View menu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		menu.setVisibility(INVISIBLE);
		menu.setClickable(true);
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
		return menu;
	}

	/** The mode is only kept: the left menu and, when set, the secondary menu are both used. */
	public void setMode(int mode) {
		mMode = mode;
	}

	/** The fade is not drawn; the value is only kept. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/** The part of the content left uncovered by an open menu, in pixels. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public boolean isMenuShowing() {
		return isShowing(mMenu) || isShowing(mSecondaryMenu);
	}

	public void toggle() {
		if (isMenuShowing()) {
			show(mMenu, false);
			show(mSecondaryMenu, false);
		} else
			show(mMenu, true);
	}

	public void toggle(boolean animate) {
		toggle();
	}

	private static boolean isShowing(View menu) {
		return menu != null && menu.getVisibility() == VISIBLE;
	}

	private static void show(View menu, boolean show) {
		if (menu != null)
			menu.setVisibility(show ? VISIBLE : INVISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An offset that leaves no room (e.g. computed before layout) gives a full-width menu.
		int width = MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset;
		for (View menu : new View[] { mMenu, mSecondaryMenu })
			if (menu != null)
				menu.getLayoutParams().width = width > 0 ? width : LayoutParams.MATCH_PARENT;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float margin = 48 * getResources().getDisplayMetrics().density;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			View open = isShowing(mMenu) ? mMenu : isShowing(mSecondaryMenu) ? mSecondaryMenu : null;
			if (open != null && (x < open.getLeft() || x > open.getRight())) {
				toggle();
				return true;
			}
			mDownX = open == null && (x < margin || x > getWidth() - margin) ? x : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownX >= 0 && mDownX < margin && x - mDownX > margin) {
				mDownX = -1;
				show(mMenu, true);
				return true;
			}
			if (mDownX >= 0 && mDownX > getWidth() - margin && mDownX - x > margin) {
				mDownX = -1;
				show(mSecondaryMenu, true);
				return true;
			}
			break;
		}
		return false;
	}
}
