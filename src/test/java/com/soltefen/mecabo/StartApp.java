/*
 * Manual entry point run as a test. In service mode it starts the XMPP stub with one account,
 * binds BeemService to it, logs in and prints the user. Otherwise it prepares the weather stub and
 * a connected network, launches the phone or tablet screen for the given property id, and prints
 * every text in its window.
 */
package com.soltefen.mecabo;

import android.app.Activity;

import com.soltefen.mecabo.beem.service.XmppFacade;
import com.soltefen.mecabo.ui.phone.MainActivityPhone;
import com.soltefen.mecabo.ui.tablet.MainActivityTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xmpp.XmppServer;

/**
 * Starts a screen of the app under Robolectric, its host here, and prints what it shows:
 * mvn -q test -Dtest=StartApp -Dscreen=phone|tablet -DpropertyId=N, or the XMPP service against the
 * XMPP stub: mvn -q test -Dtest=StartApp -Dscreen=service
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "phone");
        if (screen.equals("service")) {
            // try-with-resources closes the stub even if the login throws.
            try (XmppServer server = new XmppServer(0, "im.chatservice.example", "alice:secret")) {
                XmppFacade facade = Host.bindService(server.getPort(), "alice", "secret");
                facade.connectSync();
                System.out.println("Logged in as " + facade.xmppcreation().getUser());
                facade.disconnect();
            }
            return;
        }
        Host.useWeatherStub();
        Host.setOnline(true);
        Class<? extends Activity> activity = MainActivityPhone.class;
        if (screen.equals("tablet")) {
            // The qualifiers are set before launching so that resources resolve to the wide
            // landscape configuration.
            RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
            activity = MainActivityTab.class;
        }
        Activity shown = Host.launch(activity, System.getProperty("propertyId", "1"));
        for (String text : Host.texts(shown.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
