/*
 * Applies one bundled font to text views, loading it from the assets on first use and caching it
 * in a static field.
 */
package com.soltefen.mecabo.utils.common;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontUtils {
	private static Typeface typeface;

	/** The font is loaded from the assets once, then shared by every text view. */
	public static void setTextViewFont(TextView textView, Context context) {
		// Only the first caller's context reads the assets; later contexts are used only by that
		// caller's text view.
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans.ttf");
		}
		textView.setTypeface(typeface);
	}
}
