/*
 * Robolectric tests of both weather screens against the local weather stub. Each test launches a
 * screen through Host, which waits for the screen's request, then checks texts, drawables and
 * counts. setUp repoints the proxy at the stub and reports a connected WIFI before each test.
 * Property 1 shows Lisbon at 21 degrees and property 2 shows Madrid at 3 degrees; converted values
 * follow UConnectUtils' rounding.
 */
package com.soltefen.mecabo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltefen.mecabo.ui.home.phone.WeatherFragmentPhone;
import com.soltefen.mecabo.ui.phone.MainActivityPhone;
import com.soltefen.mecabo.ui.tablet.MainActivityTab;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WeatherScreensTest {
    /**
     * A wide landscape configuration, so tests marked with it get the tablet resources.
     */
    private static final String TABLET = "w1280dp-h800dp-land";

    @Before
    public void setUp() throws Exception {
        Host.useWeatherStub();
        Host.setOnline(true);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertShows(Activity a, int drawable, Drawable shown) {
        // Drawables from the same resource share a ConstantState, so assertSame checks which
        // resource is shown without comparing pixels.
        assertSame(a.getResources().getDrawable(drawable).getConstantState(), shown.getConstantState());
    }

    /** Texts of the phone's list row at that position, as its adapter binds it. */
    private static String row(Activity a, int position) {
        ListView list = (ListView) a.findViewById(R.id.wea_listview);
        // getView with a null convertView binds a fresh row no matter what the ListView has laid
        // out; toString renders the texts as "[a, b, c]".
        return Host.texts(list.getAdapter().getView(position, null, list)).toString();
    }

    private static String tomorrow(String pattern) {
        // 86400000 ms is one day, matching the first later day; the English locale keeps day and
        // month names independent of the default locale.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 86400000L));
    }

    @Test
    public void phoneShowsTodayAndOneRowPerLaterDay() throws Exception {
        Activity a = Host.launch(MainActivityPhone.class, "1");
        // Only the place name at the end of the label is checked, since the text before it changes
        // with the date.
        assertTrue(text(a, R.id.day1).endsWith(" Lisbon"));
        assertEquals("21°", text(a, R.id.temp_1));
        assertEquals("21°/14°", text(a, R.id.high_low));
        assertEquals("Clear sky", text(a, R.id.day1_status));
        assertShows(a, R.drawable.w_800big, ((ImageView) a.findViewById(R.id.today_weather_image)).getDrawable());
        // Three rows: one for each later day, with today shown above the list.
        assertEquals(3, ((ListView) a.findViewById(R.id.wea_listview)).getAdapter().getCount());
        assertEquals("[" + tomorrow("EEE MMM, d") + ", 19°/13°, Light rain]", row(a, 0));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletShowsTodayAndOneColumnPerLaterDay() throws Exception {
        Activity a = Host.launch(MainActivityTab.class, "2");
        assertEquals("Madrid", text(a, R.id.location));
        assertEquals("3°", text(a, R.id.temp_1));
        assertEquals("3°/-2°", text(a, R.id.high_low));
        assertEquals("3°", text(a, R.id.feels_like));
        assertEquals("80%", text(a, R.id.humidity_1));
        assertEquals("Snow", text(a, R.id.cloud_type_1));
        assertShows(a, R.drawable.w_600big, ((ImageView) a.findViewById(R.id.weather_img_today)).getDrawable());
        // The first six texts of the bottom strip are tomorrow's column, and the empty string
        // comes from a text view with no text.
        assertEquals("[" + tomorrow("EEE") + ", " + tomorrow("MMM, d") + ", , 6°/1°, 75%, Few clouds]",
                Host.texts(a.findViewById(R.id.bottem_ll)).subList(0, 6).toString());
        // Twelve texts means two columns of six.
        assertEquals(12, Host.texts(a.findViewById(R.id.bottem_ll)).size());
    }

    @Test
    public void phoneUnitButtonsSwitchBothWays() throws Exception {
        Activity a = Host.launch(MainActivityPhone.class, "2");
        a.findViewById(R.id.celToFra).performClick();
        // 3 becomes 37 (37.4 rounded) and -2 becomes 28 (28.4); the row's 6 and 1 become 43 and 34
        // (42.8 and 33.8).
        assertEquals("37°", text(a, R.id.temp_1));
        assertEquals("37°/28°", text(a, R.id.high_low));
        assertTrue(row(a, 0).endsWith(", 43°/34°, Few clouds]"));
        // The two buttons swap backgrounds on each switch, so both are checked after every click.
        assertShows(a, R.drawable.f, a.findViewById(R.id.celToFra).getBackground());
        assertShows(a, R.drawable.c2, a.findViewById(R.id.FraToCel).getBackground());
        a.findViewById(R.id.FraToCel).performClick();
        // Back in Celsius, the values equal the ones shown at launch.
        assertEquals("3°", text(a, R.id.temp_1));
        assertEquals("3°/-2°", text(a, R.id.high_low));
        assertTrue(row(a, 0).endsWith(", 6°/1°, Few clouds]"));
        assertShows(a, R.drawable.f2, a.findViewById(R.id.celToFra).getBackground());
        assertShows(a, R.drawable.c, a.findViewById(R.id.FraToCel).getBackground());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletUnitButtonsSwitchBothWays() throws Exception {
        Activity a = Host.launch(MainActivityTab.class, "2");
        a.findViewById(R.id.celToFra).performClick();
        assertEquals(Arrays.asList("37°", "37°/28°", "37°"),
                Arrays.asList(text(a, R.id.temp_1), text(a, R.id.high_low), text(a, R.id.feels_like)));
        // Index 3 is the first column's high and low, after the day, the date and the empty text.
        assertEquals("43°/34°", Host.texts(a.findViewById(R.id.bottem_ll)).get(3));
        assertShows(a, R.drawable.f, a.findViewById(R.id.celToFra).getBackground());
        assertShows(a, R.drawable.c2, a.findViewById(R.id.FraToCel).getBackground());
        a.findViewById(R.id.FraToCel).performClick();
        assertEquals(Arrays.asList("3°", "3°/-2°", "3°"),
                Arrays.asList(text(a, R.id.temp_1), text(a, R.id.high_low), text(a, R.id.feels_like)));
        assertEquals("6°/1°", Host.texts(a.findViewById(R.id.bottem_ll)).get(3));
        assertShows(a, R.drawable.c, a.findViewById(R.id.FraToCel).getBackground());
    }

    /** Replaces the screen's fragment, then goes back to it, so that its view is made again. */
    private static void backToTheForecast(FragmentActivity a) throws Exception {
        // Replacing the forecast with a blank fragment on the back stack destroys the forecast's
        // view; popping brings the fragment back and makes its view again.
        a.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        // The replace runs now, so the pop that follows has a transaction to undo.
        a.getSupportFragmentManager().executePendingTransactions();
        a.getSupportFragmentManager().popBackStackImmediate();
        // Waits for the request that the remade view starts.
        Host.awaitRequests();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aViewMadeAgainReloadsInCelsius() throws Exception {
        // The whole test runs under TABLET qualifiers, including this phone launch.
        FragmentActivity phone = Host.launch(MainActivityPhone.class, "1");
        phone.findViewById(R.id.celToFra).performClick();
        backToTheForecast(phone);
        // After the remade view loads again, the list holds its three rows.
        assertEquals(3, ((ListView) phone.findViewById(R.id.wea_listview)).getAdapter().getCount());
        phone.findViewById(R.id.celToFra).performClick();
        // 70 is 21 converted once (69.8 rounded), which is what one click gives if the remade view
        // starts in Celsius.
        assertEquals("70°", text(phone, R.id.temp_1));
        FragmentActivity tablet = Host.launch(MainActivityTab.class, "1");
        tablet.findViewById(R.id.celToFra).performClick();
        backToTheForecast(tablet);
        tablet.findViewById(R.id.celToFra).performClick();
        assertEquals("70°", text(tablet, R.id.temp_1));
        // 19 and 13 converted once: 66.2 and 55.4, rounded.
        assertEquals("66°/55°", Host.texts(tablet.findViewById(R.id.bottem_ll)).get(3));
    }

    @Test
    public void leavingDuringTheRequestDropsItsDialogAndResult() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(MainActivityPhone.class, MainActivityTab.class)) {
            // The latch holds the serial executor, so the screen's request queues behind this task
            // and cannot start until countDown.
            CountDownLatch held = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    held.await();
                } catch (InterruptedException e) {
                }
            });
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("PROPERTY_ID_KEY", "1");
            ActivityController<? extends Activity> left = Robolectric.buildActivity(screen, intent).setup();
            // The progress dialog shown during setup, captured before the screen is left.
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            left.pause().stop().destroy();
            // Read before the request can finish, so only leaving the screen could have dismissed
            // it.
            boolean showing = progress.isShowing();
            held.countDown();
            // Releases the held task and lets the screen's request and its posted result run after
            // destroy.
            Host.awaitRequests();
            assertFalse(showing);
        }
    }

    @Test
    public void celsiusButtonWaitsForTheFirstSwitchToFahrenheit() throws Exception {
        Activity a = Host.launch(MainActivityPhone.class, "1");
        // Pressing Celsius first changes nothing: the value and the backgrounds stay as launched.
        a.findViewById(R.id.FraToCel).performClick();
        assertEquals("21°", text(a, R.id.temp_1));
        assertShows(a, R.drawable.f2, a.findViewById(R.id.celToFra).getBackground());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void unitButtonsDoNothingOffline() throws Exception {
        Activity a = Host.launch(MainActivityTab.class, "1");
        // The network goes away after the load, so the click finds no connection and the Celsius
        // value stays.
        Host.setOnline(false);
        a.findViewById(R.id.celToFra).performClick();
        assertEquals("21°", text(a, R.id.temp_1));
    }

    @Test
    public void failuresLeaveTheScreenEmpty() throws Exception {
        // An unknown id, a missing id and no network each leave temp_1 empty.
        assertEquals("", text(Host.launch(MainActivityPhone.class, "99"), R.id.temp_1));
        assertEquals("", text(Host.launch(MainActivityPhone.class, null), R.id.temp_1));
        Host.setOnline(false);
        assertEquals("", text(Host.launch(MainActivityPhone.class, "1"), R.id.temp_1));
        // the last dialog is the first launch's progress dialog: none of them raised the timeout alert
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void unreachableServerShowsTheTimeoutAlert() throws Exception {
        // Binding and then closing a socket yields a port nothing listens on, so the screen's
        // request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Activity a = Host.launch(MainActivityTab.class, "1");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(a.getString(R.string.timeout_message), shadowOf(alert).getMessage());
        assertEquals("", text(a, R.id.temp_1));
    }

    @Test
    public void weatherCodesPickTheIcon() throws Exception {
        // Launched with no property id, only to get a fragment on which to call selectIcon.
        MainActivityPhone a = Host.launch(MainActivityPhone.class, null);
        WeatherFragmentPhone f = (WeatherFragmentPhone) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Codes can share another code's icon, the "big" suffix picks the big variant, and a code
        // without an icon gives null.
        assertShows(a, R.drawable.w_600, f.selectIcon("511", null));
        assertShows(a, R.drawable.w_803big, f.selectIcon("804", "big"));
        assertShows(a, R.drawable.w_500, f.selectIcon("900", null));
        assertNull(f.selectIcon("531", null));
    }
}
