package com.soltefen.mecabo;

import android.app.Activity;

import com.soltefen.mecabo.ui.phone.MainActivityPhone;
import com.soltefen.mecabo.ui.tablet.MainActivityTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts a screen of the app under Robolectric, its host here, and prints what it shows:
 * mvn -q test -Dtest=StartApp -Dscreen=phone|tablet -DpropertyId=N
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "phone");
        Screens.useWeatherStub();
        Screens.setOnline(true);
        Class<? extends Activity> activity = MainActivityPhone.class;
        if (screen.equals("tablet")) {
            RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
            activity = MainActivityTab.class;
        }
        Activity shown = Screens.launch(activity, System.getProperty("propertyId", "1"));
        for (String text : Screens.texts(shown.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
