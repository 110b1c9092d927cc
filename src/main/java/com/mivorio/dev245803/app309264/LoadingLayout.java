package com.mivorio.dev245803.app309264;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The view shown by a pull: an arrow and the pull or release label, or a spinner and the refreshing
 * label. Mode 1 is the header (pulled down, the arrow points down), mode 2 the footer (pulled up, the
 * arrow points up).
 */
public class LoadingLayout extends FrameLayout {

	private final ImageView arrowImage;
	private final ProgressBar spinner;
	private final TextView labelText;
	private final float arrowRotation;

	private String releaseLabel;
	private String pullLabel;
	private String refreshingLabel;

	public LoadingLayout(Context context, int mode, String releaseLabel, String pullLabel, String refreshingLabel) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
		arrowImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
		spinner = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
		labelText = (TextView) findViewById(R.id.pull_to_refresh_text);
		// The footer's arrow starts half turned so it points up; any other mode, the header
		// included, starts at 0.
		arrowRotation = (mode == PullToRefreshBase.MODE_PULL_UP) ? 180f : 0f;

		this.releaseLabel = releaseLabel;
		this.pullLabel = pullLabel;
		this.refreshingLabel = refreshingLabel;
		// Runs after the labels are stored, since reset shows pullLabel.
		reset();
	}

	/** The state of a pull that would not refresh if released: the arrow and the pull label. */
	public void reset() {
		labelText.setText(pullLabel);
		arrowImage.setRotation(arrowRotation);
		arrowImage.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
	}

	/** The state of a pull that refreshes if released: the arrow turned round and the release label. */
	public void releaseToRefresh() {
		labelText.setText(releaseLabel);
		// Relative to the starting rotation: the header arrow turns to 180, the footer arrow to
		// 360, which looks the same as 0.
		arrowImage.setRotation(arrowRotation + 180f);
	}

	public void refreshing() {
		labelText.setText(refreshingLabel);
		// INVISIBLE, not GONE, keeps the arrow's space in the layout.
		arrowImage.setVisibility(View.INVISIBLE);
		spinner.setVisibility(View.VISIBLE);
	}

	/**
	 * The new label shows only at the next reset, releaseToRefresh or refreshing call.
	 */
	public void setPullLabel(String pullLabel) {
		this.pullLabel = pullLabel;
	}

	public void setReleaseLabel(String releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	public void setRefreshingLabel(String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}
}
