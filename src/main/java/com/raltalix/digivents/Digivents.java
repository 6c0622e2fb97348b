/*
 * Sets up process-wide state when the app starts and hands it to the rest of the app. onCreate
 * installs a crash reporter first, then builds ConfigConstants and ApplicationData_V2, restores
 * the saved event (which may start push setup), creates the domain service factory and image
 * loader, and registers a process lifecycle observer. Preferences and DatabaseHelper are created
 * lazily under their own locks and shared. Logout and event change tear down the background
 * watcher, push channels and database. Public no-op or constant methods are default hooks that a
 * subclass can override.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.multidex.MultiDexApplication;

import com.garvezo.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.garvezo.pushnotifications.dto.PushParams;
import com.garvezo.pushnotifications.providers.OneSignalProvider;
import com.garvezo.pushnotifications.providers.PushProvider;
import com.google.gson.JsonElement;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.receivers.PushOpened;
import com.raltalix.digivents.application.receivers.PushReceived;
import com.raltalix.digivents.application.services.BackgroundService;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.services.DomainServiceFactory;
import com.raltalix.digivents.domain.services.IDomainService;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.repositories.EventoRepository;
import com.raltalix.digivents.ui.components.StatsManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Digivents extends MultiDexApplication {
    private ApplicationData_V2 applicationData;
    private ConfigConstants configConstants;

    private Preferences preferencesHelper;
    private DatabaseHelper databaseHelper;

    private final Object dbHelperLocker = new Object();
    private final Object prefHelperLocker = new Object();

    private DomainServiceFactory domainServiceFactory;

    private PushProvider pushProvider;
    private BackgroundService.Watcher backgroundWatcher;

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed before any other setup, so a failure in the steps below is still logged and
        // reported.
        initUncaughtExceptionHandler();

        configConstants = new ConfigConstants(this);
        applicationData = new ApplicationData_V2(this);

        initAppGeneral();
        // Must follow initAppGeneral: it may start the push provider, which sends the LINGUA value
        // set there.
        initEventParams();
        initDomainServiceFactory();
        initNostraImageLoader();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationObserver());
    }

    /**
     * Default hooks leave the function list unchanged and report a click as not handled by
     * returning false.
     */
    public void checkFunzioniBeforeRender(List<Funzione> funzioni) {}
    public boolean handleFunzioneClick(Activity sender, Funzione funzione) { return false; }

    private void initAppGeneral() {
        Utility.buildDeviceId(this);

        applicationData.FILES_DIR = getFilesDir().toString();
        // The language code is upper-cased; for example, a default locale of "it" gives "IT".
        applicationData.LINGUA = Locale.getDefault().getLanguage().toUpperCase();
        applicationData.APP_FULL_VERSION = Utility.getAppFullVersion(this);
    }

    private void initUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, final Throwable throwable) {
                final String error = DigiventsLogUtils.traceError(Digivents.this, throwable);

                final LinkedTreeMap<String, Object> data = new LinkedTreeMap<String, Object>();
                data.put("Message", "");
                data.put("StackTrace", error);
                data.put("Timestamp", new Date());

                // The report is posted on its own thread while this handler waits below. Any
                // exception while posting is printed and swallowed, so the handler still reaches
                // killProcess.
                Thread thd = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Evento evt = applicationData.evento();

                            // A report needs the loaded event, because its app and client keys
                            // form the basic-auth key; with no event nothing is sent.
                            if (evt != null) {
                                String authKey = WebApiGateway.getBasicAuthKey(evt.getDigiventsAppKey(), evt.getDigiventsClientKey());
                                WebApiGateway.post(Digivents.this, authKey, "Logging/logException", data, new TypeToken<JsonElement>() {
                                });
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                });

                thd.start();

                // wait for the report to be sent before killing the process
                while (thd.isAlive()) {}

                // Ends the process once the report thread has finished; the exception is not
                // passed to any other handler.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    private void initDomainServiceFactory() {
        domainServiceFactory = new DomainServiceFactory(this);
    }

    /**
     * Mediante l'estensione NostraImageLoader carica le immagini nel modo corretto
     * (Prima controlla se sono in cache, quindi scarica dal web, salva in cache, mostra a video)
     */
    private void initNostraImageLoader() {
        // The loader is a process-wide singleton, so a second call keeps the first configuration.
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .defaultDisplayImageOptions(defaultOptions)
                    .imageDownloader(new MyImageDownloader(this))
                    .build();

            ImageLoader.getInstance().init(config);
        }
    }

    private void initEventParams() {
        this.applicationData.ID_CLIENTE(getIdCliente());

        long idEvento= getPrefHelper().eventId();
        // this event uses dedicated servers
        if(idEvento == 822) {
            applicationData.BASE_URL = "https://export.event.example/";
            applicationData.DIGIVENTS_API_URL = "https://cms.event.example";
            applicationData.WEB_API_URL = "https://webapi.event.example/";
        }

        // getEventId reads the same preference by default, so this reduces to idEvento > 0 unless
        // a subclass overrides getEventId; for example, a saved 15 against an overridden 20 goes
        // to the else branch.
        if (idEvento > 0 && getEventId() == idEvento) {
            this.applicationData.ID_EVENTO(idEvento);
            EventoRepository evtRep = EventoRepository.instance(this);
            Evento evt = evtRep.getFirstOrDefault();
            // The cached event is the repository's first row. Push setup then runs after any URL
            // override above, so it uses the final BASE_URL.
            applicationData.setEvento(evt);

            initPushProvider();
        }
        else {
            // With no matching saved event, the id from getEventId is set through the Context
            // overload, and getAppVersion is stored in preferences.
            this.applicationData.ID_EVENTO(this, getEventId());
            getPrefHelper().currentAppVersion(getAppVersion());
        }
    }
    /**
     * Uses the field preferencesHelper directly, so the helper must already exist, as it does when
     * initEventParams calls this. The stored app key is passed as the provider app id and the REST
     * key as the client key.
     */
    public void initPushProvider() {
        long idEvento = preferencesHelper.eventId();
        String pushProviderAppId = preferencesHelper.pushProviderAppKey();
        String pushProviderAppKey = preferencesHelper.pushProviderRESTKey();
        String authCookie = preferencesHelper.authCookie();

        PushParams params = new PushParams();
        params.setApiHost(applicationData.BASE_URL)
                .setEventId(idEvento)
                .setUserId(applicationData.ID_USER())
                .setUDID(Utility.getDeviceId(this))
                .setClientKey(pushProviderAppKey)
                .setLanguage(applicationData.LINGUA)
                .setAuthCookie(authCookie);

        getPushProvider().initialize(pushProviderAppId, params);
    }

    public ApplicationData_V2 getApplicationData(){
        return applicationData;
    }

    public ConfigConstants getConfigConstants() {
        return configConstants;
    }

    public PushProvider getPushProvider() {
        // Created on first use without a lock; the callback below calls getPushProvider() again
        // and gets this same instance.
        if (pushProvider == null) {
            pushProvider = new OneSignalProvider(this, "YOUR_SENDER_ID",
                    new PushOpened(this),
                    new PushReceived(this),
                    new DeviceIdReceivedCallback() {
                        @Override
                        public void notify(String playerId) {
                            // Runs when the provider reports its device id: the id is saved, and
                            // channels are rebuilt and stored in the push params.
                            getPrefHelper().pushClientDeviceId(playerId);
                            List<String> pushChannel = Utility.buildPushChannel(getApplicationContext());
                            getPushProvider().getPushParams().setPushChannels(pushChannel);
                            // Set only for a logged-in user; for example, user 42 gives "chat_42".
                            // With id 0, any earlier value is left as it was.
                            if(applicationData.ID_USER() > 0)
                                getPushProvider().getPushParams().setChatChannel("chat_" + applicationData.ID_USER());

                            // Subscribes only with a non-empty id and push enabled in preferences;
                            // otherwise every channel is dropped.
                            if(!playerId.isEmpty() && getPrefHelper().pushEnabled())
                                getPushProvider().subscribeChannels(playerId, pushChannel);
                            else
                                getPushProvider().unsubscribeAllChannels();
                        }
                    });
        }
        return pushProvider;
    }

    protected long getEventId() {
        return getPrefHelper().eventId();
    }

    protected long getIdCliente() {
        return getPrefHelper().customerId();
    }

    public int getAppVersion() {
        return 1;
    }

    public void customizeEventParameters() {}

    public <T> T getDomainService(Class<T> serviceType) {
        return domainServiceFactory.getDomainService(serviceType);
    }

    public Collection<IDomainService> getDomainServiceList() {
        return domainServiceFactory.getDomainServiceList();
    }

    public DatabaseHelper getDbHelper() {
        // Lazy creation under dbHelperLocker gives all threads one instance. onChangeEventAction
        // clears the field under the same lock, so the next call opens a new helper.
        synchronized (dbHelperLocker) {
            if (databaseHelper == null) {
                databaseHelper = new DatabaseHelper(Digivents.this);
            }

            return databaseHelper;
        }
    }

    public Preferences getPrefHelper() {
        synchronized (prefHelperLocker) {
            if (preferencesHelper == null) {
                preferencesHelper = new Preferences(Digivents.this);
            }

            return preferencesHelper;
        }
    }

    public void startBackgroundWatcher() {
        // Cleared first so that, with the background service disabled, stopBackgroundWatcher finds
        // no watcher and does nothing.
        backgroundWatcher = null;

        if (getConfigConstants().ENABLE_BACKGROUND_SERVICE) {
            backgroundWatcher = new BackgroundService.Watcher();
            backgroundWatcher.startWatch(this);
        }
    }

    public void stopBackgroundWatcher() {
        if (backgroundWatcher != null) {
            backgroundWatcher.stopWatch(this);
        }
    }

    public void onLogoutAction() {
        Preferences.instance(this).privacyAgreed(false);

        stopBackgroundWatcher();

        synchronized (dbHelperLocker) {
            // Tables are dropped only if a helper is already open; logout never creates one just
            // to empty it.
            if (databaseHelper != null) {
                databaseHelper.dropAllTables();
            }
        }
    }

    public void onChangeEventAction() {
        // Logout runs first so the tables are dropped while the helper is still open. Closing it
        // below then makes getDbHelper build a new one.
        onLogoutAction();
        getPushProvider().unsubscribeAllChannels();

        synchronized (dbHelperLocker) {
            /*
             * closing the current database helper connection ONLY if it is
             * already created (in order to create a new one)
             */
            if (databaseHelper != null) {
                databaseHelper.close();
                databaseHelper = null;
            }
        }
    }

    class ApplicationObserver implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onForeground() {

            // Each return to the foreground, including the first start, queues one app-opening
            // statistic. The cast requires the application to be this class or a subclass.
            Statistica stat = new Statistica((Digivents) getApplicationContext(), 0, StatsManager.StatsType.APPOPENING, 0, StatsManager.StatsType.UNKNOWN );
            StatsManager.getInstance().addStats(stat);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onBackground() {}
    }

    private class MyImageDownloader extends BaseImageDownloader {
        MyImageDownloader (Context ctx) {
            super(ctx);
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            HttpURLConnection connection = super.createConnection(url, extra);
            // The auth cookie is sent only to the configured app hosts, so image requests to other
            // hosts do not carry it.
            if (isApplicationHost(url)) {
                connection.addRequestProperty("Cookie", getPrefHelper().authCookie());
            }

            return connection;
        }

        private boolean isApplicationHost(String url) {
            String host = Uri.parse(url).getHost();
            if (host == null) {
                return false;
            }
            String[] bases = { applicationData.BASE_URL, applicationData.DIGIVENTS_API_URL, applicationData.WEB_API_URL };
            for (String base : bases) {
                if (base != null && host.equalsIgnoreCase(Uri.parse(base).getHost())) {
                    return true;
                }
            }
            return false;
        }
    }

    public void showInformativa() {}

    /**
     * Default look: white action bar fill and text, and no background drawable.
     */
    public int getActionBarCustomFillColor() {
        return Color.WHITE;
    }

    public int getActionBarCustomTextColor() {
        return Color.WHITE;
    }

    public Drawable getBackgroundDrawable() {
        return null;
    }
}
