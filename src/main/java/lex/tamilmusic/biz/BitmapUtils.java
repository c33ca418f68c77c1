package lex.tamilmusic.biz;

import android.graphics.BitmapFactory;

public final class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * The largest power of two that, dividing the image's size, keeps both sides at or above the
	 * requested size.
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth,
			final int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
