// Stand-in for support-v13's FragmentStatePagerAdapter (not served by any registry): a support-v4
// PagerAdapter over android.app.Fragment pages from getItem(position), added to and removed from
// the pager through the given FragmentManager. Page state is not kept.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager mFragmentManager;
	private FragmentTransaction mTransaction;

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
		Fragment fragment = getItem(position);
		transaction().add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		transaction().remove((Fragment) object);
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
