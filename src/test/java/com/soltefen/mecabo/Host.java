/*
 * Test helper that takes Android's and the user's part. It starts a local weather stub and routes
 * HTTP to it through the proxy properties. It fakes the network state with a connectivity
 * broadcast, launches screens with the property extra, and waits for their AsyncTasks. It also
 * binds the XMPP service with settings written as a user would. Tests call useWeatherStub and
 * setOnline before launching so that a launch finds the stub and a connected network; texts
 * flattens a view tree into its strings for assertions.
 */
package com.soltefen.mecabo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltefen.mecabo.beem.service.BeemService;
import com.soltefen.mecabo.beem.service.XmppFacade;
import com.soltefen.mecabo.beem.service.aidl.IXmppFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import weather.WeatherServer;

/** The host's part, as Android and a user do it, in starting the app's screens and its service. */
public final class Host {
    /**
     * Static, so one stub serves every test in the JVM.
     */
    private static WeatherServer server;

    /** Starts the weather stub once, and points the proxy setting (the screens' way out) at it. */
    public static void useWeatherStub() throws Exception {
        if (server == null) {
            // Port 0 lets the stub pick a free port, which getPort reads back.
            server = new WeatherServer(0);
        }
        // Set on every call because a test may point http.proxyPort somewhere else; the next setUp
        // points it back.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /** Reports the network as Android does (a connected WIFI, or none) and sends the broadcast. */
    public static void setOnline(boolean online) {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo info = null;
        if (online) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
            // The type name is set by reflection so getTypeName returns "WIFI", which
            // CustomBroadcastReceiver then stores.
            ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The broadcast is sticky, so a receiver registered later still gets the current state;
        // idling delivers it now to receivers already registered.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the screen as a user does, with the property id, and lets its request finish. */
    public static <T extends Activity> T launch(Class<T> screen, String propertyId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, screen);
        if (propertyId != null) {
            intent.putExtra("PROPERTY_ID_KEY", propertyId);
        }
        // setup drives the activity through create, start, resume and visible, so its fragment has
        // queued its request by the time it returns.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        awaitRequests();
        return activity;
    }

    /** Waits for the AsyncTasks queued so far, then runs what they posted to the main thread. */
    public static void awaitRequests() throws Exception {
        FutureTask<Void> marker = new FutureTask<Void>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so when this marker runs every task
        // queued before it has finished; the get bounds the wait at 60 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(60, TimeUnit.SECONDS);
        // Runs the results that those tasks posted to the main thread, such as onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the account in the settings as a user does, then creates and binds BeemService. */
    public static XmppFacade bindService(int port, String login, String password) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the service's onCreate below reads these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(BeemService.LOGIN_KEY, login)
                .putString(BeemService.PASSWORD_KEY, password).putString(BeemService.HOST_KEY, "127.0.0.1")
                .putString(BeemService.PORT_KEY, String.valueOf(port))
                .putString(BeemService.SERVICE_KEY, "im.chatservice.example").commit();
        BeemService service = Robolectric.buildService(BeemService.class).create().get();
        // asInterface on a binder in the same process returns that same object, which is why the
        // cast to XmppFacade holds.
        return (XmppFacade) IXmppFacade.Stub.asInterface(service.onBind(new Intent(app, BeemService.class)));
    }

    /** The texts shown under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Subclasses of TextView, such as buttons, count too; ViewGroups recurse depth-first, so
        // the order follows child index.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
