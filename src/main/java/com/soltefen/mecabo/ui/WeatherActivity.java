/*
 * Base screen. On first creation it asks the subclass for its weather fragment, hands that
 * fragment the intent's PROPERTY_ID_KEY extra as an argument, and adds it as the whole content
 * view. While resumed it keeps a connectivity receiver registered so the shared connection state
 * stays current, and getConnection asks the system directly.
 */
package com.soltefen.mecabo.ui;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.soltefen.mecabo.utils.common.CustomBroadcastReceiver;

/**
 * A screen that hosts its weather fragment for the property named by the PROPERTY_ID_KEY extra, and
 * follows the connection while it is shown.
 */
public abstract class WeatherActivity extends FragmentActivity {
	private final CustomBroadcastReceiver receiver = new CustomBroadcastReceiver();

	protected abstract Fragment newWeatherFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The step is skipped on re-creation because the fragment manager restores the fragment
		// already added; adding it again would stack a second one.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			// A missing extra is passed on as null.
			args.putString("PROPERTY_ID_KEY", getIntent().getStringExtra("PROPERTY_ID_KEY"));
			Fragment fragment = newWeatherFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering in onResume pairs with unregistering in onPause, so the receiver is never
		// registered twice or left behind.
		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	/** The active network's type name, or "" when offline; the type asked for is not used. */
	public String getConnection(String type) {
		return CustomBroadcastReceiver.getConnection(this);
	}
}
