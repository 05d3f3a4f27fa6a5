package com.elvevo.mm2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.wearable.view.FragmentGridPagerAdapter;

/**
 * The watch's pages: one row of a single item page (slot 0) and two dual item pages (slots 1-2,
 * 3-4). Each call makes a new fragment, which fills its slots of MyActivity.ViewLabels/ViewValues.
 */
public class MyGridPagerAdapter extends FragmentGridPagerAdapter {

	public MyGridPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getFragment(int row, int column) {
		if (column == 0)
			return new DataItemFragment1();
		if (column == 1)
			return new DataItemFragment2();
		return new DataItemFragment3();
	}

	@Override
	public int getRowCount() {
		return 1;
	}

	@Override
	public int getColumnCount(int row) {
		return 3;
	}
}
