/*
 * Stand-in for android.support.wearable (the Android Wear support library, which no registry
 * serves): a FrameLayout that shows its adapter's pages one at a time, starting at row 0,
 * column 0. A horizontal swipe over a quarter of its width moves to the next or previous column,
 * a vertical one over a quarter of its height to the next or previous row (column 0).
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {

	private FragmentGridPagerAdapter mAdapter;
	private int mRow, mColumn;
	private float mDownX, mDownY;
	private final int mTouchSlop;

	public GridViewPager(Context context) {
		this(context, null);
	}

	public GridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
	}

	/**
	 * Only one page is on screen at a time and pages do not slide, so no gap between pages is
	 * ever seen and the margins are not used.
	 */
	public void setPageMargins(int rowMargin, int columnMargin) {
	}

	public void setAdapter(FragmentGridPagerAdapter adapter) {
		mAdapter = adapter;
		showPage(0, 0);
	}

	private void showPage(int row, int column) {
		if (mAdapter == null || row < 0 || row >= mAdapter.getRowCount() || column < 0 || column >= mAdapter.getColumnCount(row))
			return;
		mRow = row;
		mColumn = column;
		mAdapter.showPage(this, row, column);
	}

	/**
	 * Takes the gesture from the page once it moves past the touch slop, so pages with clickable
	 * views can still be swiped.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				return Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > mTouchSlop;
		}
		return false;
	}

	/**
	 * Gets every event of a gesture no page view took (its down was recorded in
	 * onInterceptTouchEvent) and pages when the finger lifts.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			// Swiping left or up brings in the next page.
			if (Math.abs(dx) >= Math.abs(dy)) {
				if (Math.abs(dx) > getWidth() / 4)
					showPage(mRow, mColumn + (dx < 0 ? 1 : -1));
			} else if (Math.abs(dy) > getHeight() / 4) {
				showPage(mRow + (dy < 0 ? 1 : -1), 0);
			}
		}
		return true;
	}
}
