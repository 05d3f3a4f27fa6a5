/*
 * Stand-in for android.support.wearable (the Android Wear support library, which no registry
 * serves): supplies the fragments of a grid of pages to GridViewPager and puts the current one
 * into the pager through the FragmentManager it was made with.
 */
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentGridPagerAdapter {

	private final FragmentManager mFragmentManager;

	public FragmentGridPagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public abstract Fragment getFragment(int row, int column);

	public abstract int getRowCount();

	public abstract int getColumnCount(int row);

	/**
	 * Replaces the page shown in container (which needs an id in the Activity's views) by a new
	 * fragment for row, column; the old fragment is stopped and removed.
	 */
	void showPage(ViewGroup container, int row, int column) {
		mFragmentManager.beginTransaction().replace(container.getId(), getFragment(row, column)).commitAllowingStateLoss();
	}
}
