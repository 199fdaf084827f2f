// Stand-in for support-v13's FragmentStatePagerAdapter (not served by any registry): a support-v4
// PagerAdapter over android.app.Fragment pages from getItem(position), added to and removed from
// the pager through the given FragmentManager. The pages' fragments are handed back when the pager
// is restored, so an activity that is recreated shows the fragments its FragmentManager restored.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager mFragmentManager;
	private FragmentTransaction mTransaction;
	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

	public FragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	private FragmentTransaction transaction() {
		if (mTransaction == null)
			mTransaction = mFragmentManager.beginTransaction();
		return mTransaction;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position < mFragments.size() && mFragments.get(position) != null)
			return mFragments.get(position);
		Fragment fragment = getItem(position);
		while (mFragments.size() <= position)
			mFragments.add(null);
		mFragments.set(position, fragment);
		transaction().add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mFragments.set(position, null);
		transaction().remove((Fragment) object);
	}

	@Override
	public Parcelable saveState() {
		Bundle state = new Bundle();
		for (int i = 0; i < mFragments.size(); i++)
			if (mFragments.get(i) != null)
				mFragmentManager.putFragment(state, "f" + i, mFragments.get(i));
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		mFragments.clear();
		if (state != null)
			for (String key : ((Bundle) state).keySet()) {
				int position = Integer.parseInt(key.substring(1));
				while (mFragments.size() <= position)
					mFragments.add(null);
				mFragments.set(position, mFragmentManager.getFragment((Bundle) state, key));
			}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mTransaction != null) {
			mTransaction.commitAllowingStateLoss();
			mTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
