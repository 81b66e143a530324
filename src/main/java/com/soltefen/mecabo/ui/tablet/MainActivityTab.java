/*
 * Tablet variant of WeatherActivity, supplying a WeatherFragmentTab as the screen's fragment.
 */
package com.soltefen.mecabo.ui.tablet;

import android.support.v4.app.Fragment;

import com.soltefen.mecabo.ui.WeatherActivity;

/** Tablet screen: the weather of the property named by the PROPERTY_ID_KEY extra. */
public class MainActivityTab extends WeatherActivity {
	@Override
	protected Fragment newWeatherFragment() {
		return new WeatherFragmentTab();
	}
}
