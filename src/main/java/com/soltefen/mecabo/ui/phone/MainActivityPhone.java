/*
 * Phone variant of WeatherActivity; its only difference is that it supplies a WeatherFragmentPhone
 * as the screen's fragment.
 */
package com.soltefen.mecabo.ui.phone;

import android.support.v4.app.Fragment;

import com.soltefen.mecabo.ui.WeatherActivity;
import com.soltefen.mecabo.ui.home.phone.WeatherFragmentPhone;

/** Phone screen: the weather of the property named by the PROPERTY_ID_KEY extra. */
public class MainActivityPhone extends WeatherActivity {
	@Override
	protected Fragment newWeatherFragment() {
		return new WeatherFragmentPhone();
	}
}
