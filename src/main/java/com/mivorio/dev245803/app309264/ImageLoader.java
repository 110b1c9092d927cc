package com.mivorio.dev245803.app309264;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Loads the screens' images, such as their backgrounds, from the app's resources.
 */
public class ImageLoader {

	/**
	 * Sets the image to the drawable resource.
	 */
	public static void setImageResource(ImageView imageView, Resources resources, int resId) {
		// Resources.getDrawable throws Resources.NotFoundException when resId names no resource.
		imageView.setImageDrawable(resources.getDrawable(resId));
	}
}
