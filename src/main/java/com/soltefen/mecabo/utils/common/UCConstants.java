/*
 * A single compile-time switch, fixed when the code is built.
 */
package com.soltefen.mecabo.utils.common;

public class UCConstants {
	/** When true, the screens draw their texts with the app's own font (FontUtils). */
	public static final boolean REQUIRED_CUSTOM_FONT = true;
}
