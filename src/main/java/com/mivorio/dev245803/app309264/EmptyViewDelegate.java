package com.mivorio.dev245803.app309264;

import android.view.View;

/**
 * Implemented by a refreshable AdapterView whose setEmptyView goes through the outer
 * PullToRefreshAdapterViewBase: the outer view hands the empty view back through setEmptyViewDirect,
 * which reaches the AdapterView's own empty-view handling.
 */
public interface EmptyViewDelegate {

	/**
	 * Implementations reach the AdapterView's own setEmptyView, not the outer view's, which is
	 * what calls this.
	 */
	void setEmptyViewDirect(View emptyView);
}
