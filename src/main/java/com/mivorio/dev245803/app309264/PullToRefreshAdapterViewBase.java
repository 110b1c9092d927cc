package com.mivorio.dev245803.app309264;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Pull to refresh around an AbsListView: it is ready for a pull down when its first item shows in
 * full, for a pull up when its last one does, and for both when its adapter is empty. The view that
 * createRefreshableView makes must implement EmptyViewDelegate.
 */
public abstract class PullToRefreshAdapterViewBase extends PullToRefreshBase {

	private View emptyView;

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, int mode) {
		super(context, mode);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Moves the empty view over the list (into the frame that holds it, so it moves with a pull) and
	 * hands it to the list's own empty-view handling.
	 */
	public final void setEmptyView(View newEmptyView) {
		// The parent is the FrameLayout that PullToRefreshBase wraps around the refreshable view,
		// so this works only after construction.
		final FrameLayout frame = (FrameLayout) mRefreshableView.getParent();
		if (null != emptyView) {
			frame.removeView(emptyView);
		}
		emptyView = newEmptyView;
		if (null != newEmptyView) {
			// A view can have only one parent; adding it to the frame while it still has one would
			// throw.
			if (newEmptyView.getParent() instanceof ViewGroup) {
				((ViewGroup) newEmptyView.getParent()).removeView(newEmptyView);
			}
			frame.addView(newEmptyView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		}
		((EmptyViewDelegate) mRefreshableView).setEmptyViewDirect(newEmptyView);
	}

	@Override
	protected boolean isReadyForPullDown() {
		final AbsListView list = (AbsListView) mRefreshableView;
		final Adapter adapter = list.getAdapter();
		// An empty or missing adapter leaves nothing to scroll, so either pull may start at once.
		if (null == adapter || adapter.isEmpty()) {
			return true;
		}
		// Child 0 is the first visible row; a top at or below the padding means it shows in full.
		final View first = list.getChildAt(0);
		return list.getFirstVisiblePosition() == 0 && null != first && first.getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		final AbsListView list = (AbsListView) mRefreshableView;
		final Adapter adapter = list.getAdapter();
		if (null == adapter || adapter.isEmpty()) {
			return true;
		}
		// Before the first layout there are no children, getChildAt(-1) gives null, and the list
		// is not ready.
		final View last = list.getChildAt(list.getChildCount() - 1);
		return list.getLastVisiblePosition() == list.getCount() - 1 && null != last
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
