package com.mivorio.dev245803.app309264;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase {
	/**
	 * Inner list whose setEmptyView goes through the outer view. setEmptyViewDirect is the path to
	 * ListView's own empty-view handling.
	 */
	final class InternalListView extends ListView implements EmptyViewDelegate {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public final void setEmptyView(View emptyView) {
			// Routes through the outer view rather than ListView's own handling.
			// setEmptyViewDirect is the way to reach the ListView itself.
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public final void setEmptyViewDirect(View emptyView) {
			super.setEmptyView(emptyView);
		}

		@Override
		public final ContextMenu.ContextMenuInfo getContextMenuInfo() {
			// Made public final so the outer view can read the list's menu info, which View only
			// exposes as protected.
			return super.getContextMenuInfo();
		}
	}

	private LoadingLayout footerLoadingLayout;
	private LoadingLayout headerLoadingLayout;

	public PullToRefreshListView(Context context) {
		super(context);
		setDisableScrollingWhileRefreshing(false);
	}

	public PullToRefreshListView(Context context, int mode) {
		super(context, mode);
		setDisableScrollingWhileRefreshing(false);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDisableScrollingWhileRefreshing(false);
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// The cast holds because createRefreshableView always builds an InternalListView.
		return ((InternalListView) getRefreshableView()).getContextMenuInfo();
	}

	@Override
	public void setPullLabel(String pullLabel) {
		super.setPullLabel(pullLabel);

		if (null != headerLoadingLayout) {
			headerLoadingLayout.setPullLabel(pullLabel);
		}

		if (null != footerLoadingLayout) {
			footerLoadingLayout.setPullLabel(pullLabel);
		}
	}

	@Override
	public void setRefreshingLabel(String refreshingLabel) {
		super.setRefreshingLabel(refreshingLabel);

		if (null != headerLoadingLayout) {
			headerLoadingLayout.setRefreshingLabel(refreshingLabel);
		}

		if (null != footerLoadingLayout) {
			footerLoadingLayout.setRefreshingLabel(refreshingLabel);
		}
	}

	@Override
	public void setReleaseLabel(String releaseLabel) {
		super.setReleaseLabel(releaseLabel);

		if (null != headerLoadingLayout) {
			headerLoadingLayout.setReleaseLabel(releaseLabel);
		}

		if (null != footerLoadingLayout) {
			footerLoadingLayout.setReleaseLabel(releaseLabel);
		}
	}

	@Override
	protected final View createRefreshableView(Context context, AttributeSet attrs) {
		final ListView lv = new InternalListView(context, attrs);

		int mode = getMode();

		String pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
		String refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
		String releaseLabel = context.getString(R.string.pull_to_refresh_release_label);

		// Create Loading Views ready for use later (mode 1: header, 2: footer, 3: both)
		if (mode == MODE_PULL_DOWN || mode == MODE_BOTH) {
			FrameLayout frame = new FrameLayout(context);
			// Kept GONE inside a frame so it stays attached as a list header and is only shown
			// during a refresh. The label setters above push later label changes to this copy as
			// well.
			headerLoadingLayout = new LoadingLayout(context, MODE_PULL_DOWN, releaseLabel, pullLabel, refreshingLabel);
			frame.addView(headerLoadingLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			headerLoadingLayout.setVisibility(View.GONE);
			lv.addHeaderView(frame);
		}
		if (mode == MODE_PULL_UP || mode == MODE_BOTH) {
			FrameLayout frame = new FrameLayout(context);
			footerLoadingLayout = new LoadingLayout(context, MODE_PULL_UP, releaseLabel, pullLabel, refreshingLabel);
			frame.addView(footerLoadingLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			footerLoadingLayout.setVisibility(View.GONE);
			lv.addFooterView(frame);
		}

		// Set it to this so it can be used in ListActivity/ListFragment
		lv.setId(android.R.id.list);

		return lv;
	}

	@Override
	protected void setRefreshingInternal(boolean doScroll) {
		// An empty list shows its empty view and none of its own header/footer, so the outer
		// loading view does the refresh.
		ListAdapter adapter = ((ListView) mRefreshableView).getAdapter();
		if (null == adapter || adapter.isEmpty()) {
			super.setRefreshingInternal(doScroll);
			return;
		}

		// Passes false so the base class does no scrolling. Scrolling for this view is done
		// below, using the list's own loading view.
		super.setRefreshingInternal(false);

		final LoadingLayout origLoadingView, listViewLoadingView;
		final int selection, scrollToY;

		switch (getCurrentMode()) {
		case MODE_PULL_UP:
			origLoadingView = getFooterLayout();
			listViewLoadingView = footerLoadingLayout;
			selection = ((ListView) mRefreshableView).getCount() - 1;
			scrollToY = getScrollY() - getHeaderHeight();
			break;
		default:
			origLoadingView = getHeaderLayout();
			listViewLoadingView = headerLoadingLayout;
			selection = 0;
			// For example, getScrollY() of -120 with a header height of 100 gives -20.
			scrollToY = getScrollY() + getHeaderHeight();
			break;
		}

		if (doScroll) {
			// We scroll slightly so that the ListView's header/footer is at the
			// same Y position as our normal header/footer
			setHeaderScroll(scrollToY);
		}

		// Hide our original Loading View
		origLoadingView.setVisibility(View.INVISIBLE);

		// Show the ListView Loading View and set it to refresh.
		listViewLoadingView.setVisibility(View.VISIBLE);
		listViewLoadingView.refreshing();

		if (doScroll) {
			// Make sure the ListView is scrolled to show the loading
			// header/footer
			((ListView) mRefreshableView).setSelection(selection);

			// Smooth scroll as normal
			smoothScrollTo(0);
		}
	}

	@Override
	protected final void onReset() {
		// Positive for the footer and negated for the header.
		int scrollToHeight = getHeaderHeight();
		final LoadingLayout originalLoadingLayout, listViewLoadingLayout;
		final boolean scrollLvToEdge;

		switch (getCurrentMode()) {
		case MODE_PULL_UP:
			originalLoadingLayout = getFooterLayout();
			listViewLoadingLayout = footerLoadingLayout;
			scrollLvToEdge = isReadyForPullUp();
			break;
		default:
			originalLoadingLayout = getHeaderLayout();
			listViewLoadingLayout = headerLoadingLayout;
			scrollToHeight *= -1;
			scrollLvToEdge = isReadyForPullDown();
			break;
		}

		// Show the original loading view again and hide the one inside the ListView
		originalLoadingLayout.setVisibility(View.VISIBLE);

		// Only shifts the scroll when the list sits at the edge being reset and its own loading
		// view was the one showing.
		if (scrollLvToEdge && listViewLoadingLayout.getVisibility() == View.VISIBLE) {
			setHeaderScroll(scrollToHeight);
		}

		// Hidden after the scroll is adjusted and before super.onReset() runs.
		listViewLoadingLayout.setVisibility(View.GONE);

		super.onReset();
	}
}
