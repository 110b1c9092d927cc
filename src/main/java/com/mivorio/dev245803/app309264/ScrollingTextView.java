package com.mivorio.dev245803.app309264;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that acts as always focused, so a marquee keeps scrolling when focus moves to another
 * view or the window loses focus.
 */
public class ScrollingTextView extends TextView {

	// Constructor
	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	// Constructor
	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	// Constructor
	public ScrollingTextView(final Context context) {
		super(context);
	}

	// only passes on gained focus, so losing focus does not stop the scrolling
	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	// only passes on gained window focus
	@Override
	public void onWindowFocusChanged(final boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}

	// always reports focus so the marquee keeps running
	@Override
	public boolean isFocused() {
		// Marquee scrolling only runs while the view reports focus, so this always returns true.
		return true;
	}
}
