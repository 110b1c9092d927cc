package com.mivorio.dev245803.app309264;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads large images, such as the screens' backgrounds, at no more than the size of the display.
 */
public class ImageLoader {

	/**
	 * Sets the image to the drawable resource. A bitmap is decoded at the smallest power-of-two
	 * reduction that still covers the display; any other drawable is set as it is.
	 */
	public static void setImageResource(ImageView imageView, Resources resources, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			imageView.setImageDrawable(resources.getDrawable(resId));
			return;
		}
		DisplayMetrics metrics = resources.getDisplayMetrics();
		options.inSampleSize = getSampleSize(options.outWidth, options.outHeight,
				metrics.widthPixels, metrics.heightPixels);
		options.inJustDecodeBounds = false;
		imageView.setImageBitmap(BitmapFactory.decodeResource(resources, resId, options));
	}

	/**
	 * The largest power of two by which the image can be reduced while staying at least as wide
	 * and as high as the display. For example, 2000 × 1000 on a 480 × 240 display gives 4.
	 */
	static int getSampleSize(int width, int height, int displayWidth, int displayHeight) {
		int sampleSize = 1;
		while (width / (sampleSize * 2) >= displayWidth && height / (sampleSize * 2) >= displayHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
}
