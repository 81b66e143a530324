/*
 * Callback reporting whether a grid view has become visible or hidden.
 */
package com.soltefen.mecabo.ui.tablet;

public interface onGridViewVisibilityChangedListener {

	void onGridViewVisibilityChanged(
			final boolean isGridViewvisible);

}
