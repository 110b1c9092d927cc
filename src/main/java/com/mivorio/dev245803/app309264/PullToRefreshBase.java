package com.mivorio.dev245803.app309264;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout holding the view that createRefreshableView makes (in a FrameLayout), with a
 * header LoadingLayout above it (mode 1, pull down), a footer LoadingLayout below it (mode 2, pull up)
 * or both (mode 3). Negative padding keeps the loading layouts out of sight; a drag from the edge of the
 * refreshable view scrolls this view to bring one in. Released past the loading layout's height, the
 * pull calls the OnRefreshListener; a shorter pull springs back.
 */
public abstract class PullToRefreshBase extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	static final int MODE_PULL_DOWN = 1;
	static final int MODE_PULL_UP = 2;
	static final int MODE_BOTH = 3;

	/**
	 * PULL_TO_REFRESH is also the resting state. RELEASE_TO_REFRESH holds while the pull is past
	 * headerHeight, and REFRESHING lasts until onRefreshComplete.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	// the drag distance is divided by this, so the loading layout follows the finger at half speed
	private static final float FRICTION = 2.0f;
	/**
	 * 190 ms in 16 ms frames is about twelve posts per spring-back.
	 */
	private static final int SMOOTH_SCROLL_DURATION_MS = 190;
	private static final int SMOOTH_SCROLL_FRAME_MS = 16;

	protected View mRefreshableView;

	private final int mode;
	private int currentMode;
	private int state = PULL_TO_REFRESH;
	private boolean disableScrollingWhileRefreshing = true;
	private boolean isBeingDragged;
	private float initialMotionY;
	private float lastMotionX;
	private float lastMotionY;
	private int touchSlop;
	private int headerHeight;
	private LoadingLayout headerLayout;
	private LoadingLayout footerLayout;
	private OnRefreshListener onRefreshListener;
	private SmoothScrollRunnable smoothScroll;

	public PullToRefreshBase(Context context) {
		this(context, MODE_PULL_DOWN);
	}

	public PullToRefreshBase(Context context, int mode) {
		super(context);
		this.mode = mode;
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mode = MODE_PULL_DOWN;
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// MODE_BOTH starts as a pull down; currentMode only ever holds 1 or 2.
		currentMode = (mode == MODE_PULL_UP) ? MODE_PULL_UP : MODE_PULL_DOWN;

		String pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
		String refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
		String releaseLabel = context.getString(R.string.pull_to_refresh_release_label);

		// mode is set before this call: createRefreshableView may read it
		mRefreshableView = createRefreshableView(context, attrs);

		if (mode == MODE_PULL_DOWN || mode == MODE_BOTH) {
			headerLayout = new LoadingLayout(context, MODE_PULL_DOWN, releaseLabel, pullLabel, refreshingLabel);
			addView(headerLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		FrameLayout frame = new FrameLayout(context);
		frame.addView(mRefreshableView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Height 0 with weight 1: the frame takes all the height the loading layouts leave.
		addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		if (mode == MODE_PULL_UP || mode == MODE_BOTH) {
			footerLayout = new LoadingLayout(context, MODE_PULL_UP, releaseLabel, pullLabel, refreshingLabel);
			addView(footerLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		// Header and footer are taken to be the same height; the footer is measured only when
		// there is no header.
		headerHeight = measureHeight((null != headerLayout) ? headerLayout : footerLayout);

		// hides the loading layouts above and below the visible area
		setPadding(0, (null != headerLayout) ? -headerHeight : 0, 0, (null != footerLayout) ? -headerHeight : 0);
	}

	private static int measureHeight(View view) {
		// UNSPECIFIED both ways gives the layout's natural height before this view has been laid
		// out.
		final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		return view.getMeasuredHeight();
	}

	/** Makes the view that is pulled; called once, from the constructor. */
	protected abstract View createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public final View getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** Ends the refresh that the listener was called for: hides the refreshing state and scrolls back. */
	public final void onRefreshComplete() {
		// Ignored unless refreshing, so a late or repeated call cannot reset a pull in progress.
		if (state == REFRESHING) {
			onReset();
		}
	}

	/** When true (the default), touches are swallowed while refreshing; when false they reach the refreshable view. */
	public final void setDisableScrollingWhileRefreshing(boolean disableScrollingWhileRefreshing) {
		this.disableScrollingWhileRefreshing = disableScrollingWhileRefreshing;
	}

	public void setPullLabel(String pullLabel) {
		if (null != headerLayout) {
			headerLayout.setPullLabel(pullLabel);
		}
		if (null != footerLayout) {
			footerLayout.setPullLabel(pullLabel);
		}
	}

	public void setReleaseLabel(String releaseLabel) {
		if (null != headerLayout) {
			headerLayout.setReleaseLabel(releaseLabel);
		}
		if (null != footerLayout) {
			footerLayout.setReleaseLabel(releaseLabel);
		}
	}

	public void setRefreshingLabel(String refreshingLabel) {
		if (null != headerLayout) {
			headerLayout.setRefreshingLabel(refreshingLabel);
		}
		if (null != footerLayout) {
			footerLayout.setRefreshingLabel(refreshingLabel);
		}
	}

	/** The mode given at construction: 1 pull down, 2 pull up, 3 both. */
	protected final int getMode() {
		return mode;
	}

	/** The direction of the current or last pull: 1 down (header), 2 up (footer). */
	protected final int getCurrentMode() {
		return currentMode;
	}

	protected final LoadingLayout getHeaderLayout() {
		return headerLayout;
	}

	protected final LoadingLayout getFooterLayout() {
		return footerLayout;
	}

	/** The height of a loading layout, which a pull must pass to refresh. */
	protected final int getHeaderHeight() {
		return headerHeight;
	}

	/** Scrolls this view: negative values show the header, positive ones the footer. */
	protected final void setHeaderScroll(int y) {
		scrollTo(0, y);
	}

	protected final void smoothScrollTo(int y) {
		// Stops a running animation first, so two runnables never fight over the scroll position.
		if (null != smoothScroll) {
			smoothScroll.stop();
		}
		// When already there, nothing is posted and smoothScroll keeps the stopped runnable.
		if (getScrollY() != y) {
			smoothScroll = new SmoothScrollRunnable(getScrollY(), y);
			post(smoothScroll);
		}
	}

	/** Shows the refreshing state; with doScroll, scrolls so the whole loading layout shows. */
	protected void setRefreshingInternal(boolean doScroll) {
		state = REFRESHING;
		if (null != headerLayout) {
			headerLayout.refreshing();
		}
		if (null != footerLayout) {
			footerLayout.refreshing();
		}
		if (doScroll) {
			// The footer shows at a positive scroll, the header at a negative one.
			smoothScrollTo((currentMode == MODE_PULL_UP) ? headerHeight : -headerHeight);
		}
	}

	/** Back to the resting state: loading layouts show the pull label again and scroll out of sight. */
	protected void onReset() {
		state = PULL_TO_REFRESH;
		isBeingDragged = false;
		if (null != headerLayout) {
			headerLayout.reset();
		}
		if (null != footerLayout) {
			footerLayout.reset();
		}
		smoothScrollTo(0);
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, no drag starts: every touch is either taken (the default) or passed on
		// whole.
		if (state == REFRESHING) {
			return disableScrollingWhileRefreshing;
		}
		final int action = event.getAction();
		// Ends any drag with the gesture, so the next gesture starts clean.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			isBeingDragged = false;
			return false;
		}
		// Only records the start point; whether this is a drag is decided on the moves after it.
		if (action == MotionEvent.ACTION_DOWN) {
			lastMotionX = event.getX();
			lastMotionY = event.getY();
			isBeingDragged = false;
		} else if (action == MotionEvent.ACTION_MOVE && !isBeingDragged) {
			startDragIfPulled(event);
		}
		// Returning true takes the rest of the gesture from the child, which gets ACTION_CANCEL.
		return isBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (state == REFRESHING) {
			return disableScrollingWhileRefreshing;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// reached when no child takes the touch, e.g. on an empty view
			lastMotionX = event.getX();
			lastMotionY = event.getY();
			// Claiming the down only when ready is what lets the following moves arrive here.
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			if (!isBeingDragged) {
				startDragIfPulled(event);
			}
			if (isBeingDragged) {
				lastMotionY = event.getY();
				pullEvent();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!isBeingDragged) {
				return false;
			}
			isBeingDragged = false;
			// Refreshes only on a real lift past the threshold with a listener set; a cancel
			// always springs back.
			if (event.getAction() == MotionEvent.ACTION_UP && state == RELEASE_TO_REFRESH && null != onRefreshListener) {
				setRefreshingInternal(true);
				onRefreshListener.onRefresh();
			} else {
				// a short pull springs back; the loading layout's label is reset when the next drag starts
				state = PULL_TO_REFRESH;
				smoothScrollTo(0);
			}
			return true;
		}
		return false;
	}

	private boolean isReadyForPull() {
		switch (mode) {
		case MODE_PULL_DOWN:
			return isReadyForPullDown();
		case MODE_PULL_UP:
			return isReadyForPullUp();
		default:
			// MODE_BOTH: either edge will do.
			return isReadyForPullDown() || isReadyForPullUp();
		}
	}

	/** Starts a drag when the finger has moved past the touch slop, mostly vertically, away from a ready edge. */
	private void startDragIfPulled(MotionEvent event) {
		final float y = event.getY();
		final float dy = y - lastMotionY;
		// lastMotionY is still the down point here. The move must pass touchSlop and be more
		// vertical than horizontal, so sideways swipes stay with the child.
		if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(event.getX() - lastMotionX)) {
			return;
		}
		if ((mode == MODE_PULL_DOWN || mode == MODE_BOTH) && dy > 0 && isReadyForPullDown()) {
			currentMode = MODE_PULL_DOWN;
		} else if ((mode == MODE_PULL_UP || mode == MODE_BOTH) && dy < 0 && isReadyForPullUp()) {
			currentMode = MODE_PULL_UP;
		} else {
			return;
		}
		// The pull is measured from here, not from the down point, so the slop is not added to it.
		initialMotionY = y;
		lastMotionY = y;
		isBeingDragged = true;
		// A spring-back still running would fight the finger. The loading layout for this pull is
		// then reset to its pull label.
		if (null != smoothScroll) {
			smoothScroll.stop();
		}
		((currentMode == MODE_PULL_UP) ? footerLayout : headerLayout).reset();
	}

	/** Follows the finger and switches between the pull and the release label at the loading layout's height. */
	private void pullEvent() {
		final int newHeight;
		if (currentMode == MODE_PULL_UP) {
			// Pull up counts only upward travel, halved by FRICTION: 150 px up gives a scroll of
			// 75.
			newHeight = Math.round(Math.max(initialMotionY - lastMotionY, 0) / FRICTION);
		} else {
			// Pull down gives a negative scroll: 150 px down gives -75.
			newHeight = Math.round(Math.min(initialMotionY - lastMotionY, 0) / FRICTION);
		}
		setHeaderScroll(newHeight);

		final LoadingLayout layout = (currentMode == MODE_PULL_UP) ? footerLayout : headerLayout;
		// With headerHeight 60, the release label shows from 121 px of finger travel (60.5 rounds
		// to 61) and goes again at 60 or less.
		if (state == PULL_TO_REFRESH && Math.abs(newHeight) > headerHeight) {
			state = RELEASE_TO_REFRESH;
			layout.releaseToRefresh();
		} else if (state == RELEASE_TO_REFRESH && Math.abs(newHeight) <= headerHeight) {
			state = PULL_TO_REFRESH;
			layout.reset();
		}
	}

	/** Scrolls this view from one position to another, decelerating, one frame per post. */
	private final class SmoothScrollRunnable implements Runnable {
		private final Interpolator interpolator = new DecelerateInterpolator();
		private final int scrollFromY;
		private final int scrollToY;
		private final long startTime = SystemClock.uptimeMillis();

		SmoothScrollRunnable(int fromY, int toY) {
			scrollFromY = fromY;
			scrollToY = toY;
		}

		@Override
		public void run() {
			// Elapsed time as 0 to 1, clamped so that a late frame lands exactly on scrollToY.
			final float fraction = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) SMOOTH_SCROLL_DURATION_MS);
			setHeaderScroll(scrollFromY + Math.round((scrollToY - scrollFromY) * interpolator.getInterpolation(fraction)));
			if (fraction < 1f) {
				// Posts again until the duration has passed. The last run always sets the target.
				postDelayed(this, SMOOTH_SCROLL_FRAME_MS);
			}
		}

		void stop() {
			// Removes only the pending post; the scroll stays where the last frame left it.
			removeCallbacks(this);
		}
	}
}
