package com.raltalix.digivents;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.raltalix.digivents.activities.FlickrActivity;
import com.garvezo.pushnotifications.providers.OneSignalProvider;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.fabi.services.ServiceFactory;
import com.raltalix.digivents.gateways.AmazonS3Gateway;
import com.raltalix.digivents.gateways.MediolanumGateway;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import eventplatform.EventPlatformServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in event platform runs behind them, its store loaded again
 * for each test, and the app's server settings point at it (one server, as the app keeps the
 * services it built on the first address).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static EventPlatformServer server;

    @Before
    public void avviaServer() throws Exception {
        if (server == null)
            server = EventPlatformServer.start(0, new File("stubs/server/data"));
        else
            server.reset();
        puntaImpostazioni(server);
    }

    /** Points every server address the app has at the stand-in server. */
    public static void puntaImpostazioni(EventPlatformServer server) {
        ApplicationData_V2.BASE_URL = server.getBaseUrl();
        ApplicationData_V2.WEB_API_URL = server.getWebApiUrl();
        ApplicationData_V2.DIGIVENTS_API_URL = server.getDigiventsApiUrl();
        ApplicationData_V2.PUBLIC_PAHT_URL = server.getPublicUrl();
        AmazonS3Gateway.STORAGE_URL = server.getStorageUrl();
        ServiceFactory.API_URL = server.getFabiUrl();
        ServiceFactory.FEED_URL = server.getFabiUrl() + "feed/";
        ServiceFactory.MAGAZINE_FEED_URL = server.getFabiUrl() + "magazine";
        MediolanumGateway.WS_URL = server.getBaseUrl() + "mediolanum/";
        IoUtils.GAMIFICATION_URL = server.getBaseUrl();
        OneSignalProvider.API_URL = server.getBaseUrl() + "onesignal/";
        FlickrActivity.FEED_URL = server.getBaseUrl() + "flickr/";
    }

    protected Digivents app() {
        return (Digivents) RuntimeEnvironment.getApplication();
    }

    protected <T extends Activity> T avvia(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper and waits for background work until the condition holds (10 s at most). */
    protected void attendi(Callable<Boolean> condizione) throws Exception {
        long fine = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.call())
                return;
            if (System.currentTimeMillis() > fine)
                fail("condition not reached in 10 s");
            Thread.sleep(20);
        }
    }

    /** The next activity that the app started, from a screen or from the application. */
    protected Intent prossima(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        return i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
