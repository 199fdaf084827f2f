// Stand-in for SlidingFragmentActivity (outside library, not served by any registry): a support
// FragmentActivity whose content view is wrapped in a SlidingMenu, so the menus' views are in the
// activity's own view tree. setBehindContentView and setContentView may come in either order.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu mSlidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null)
			mSlidingMenu = new SlidingMenu(this);
		return mSlidingMenu;
	}

	public void setBehindContentView(int layoutId) {
		getSlidingMenu().setMenu(layoutId);
	}

	@Override
	public void setContentView(int layoutId) {
		setContentView(getLayoutInflater().inflate(layoutId, getSlidingMenu(), false));
	}

	@Override
	public void setContentView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		setContentView(view, params != null ? params : new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getSlidingMenu().setContent(view, params);
		if (getSlidingMenu().getParent() == null)
			super.setContentView(getSlidingMenu(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
