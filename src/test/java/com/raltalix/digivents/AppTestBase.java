package com.raltalix.digivents;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.providers.OneSignalProvider;
import com.google.gson.JsonObject;
import com.onesignal.OneSignal;
import com.raltalix.digivents.activities.ChatActivity;
import com.raltalix.digivents.activities.FlickrActivity;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.BackgroundService;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.services.EvtUserService;
import com.raltalix.digivents.fabi.services.ServiceFactory;
import com.raltalix.digivents.gateways.AmazonS3Gateway;
import com.raltalix.digivents.gateways.MediolanumGateway;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import eventplatform.EventPlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in event platform runs behind them, its store loaded again
 * for each test, and the app's server settings point at it (one server, as the app keeps the
 * services it built on the first address); what the tests share to reach and read the screens.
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
        // FileProvider keeps the roots of the first data folder it saw; each test has a new one
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** OneSignal and the local broadcasts keep the first application they met; each test has a new one. */
    @Before
    public void nuovoProcesso() throws Exception {
        for (Field f : new Field[]{OneSignal.class.getDeclaredField("appId"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        // bound to this test's application now, before a thread left over from an earlier test asks for it
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // every test gets its own serial background executor, as a new process would
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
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
        ServiceFactory.MAGAZINE_FEED_URL = server.getFabiUrl() + "feed-magazine.php";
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

    /** Runs the main looper and waits for background work until the condition holds (30 s at most). */
    protected void attendi(Callable<Boolean> condizione) throws Exception {
        long fine = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.call())
                return;
            if (System.currentTimeMillis() > fine)
                fail("condition not reached in 30 s");
            Thread.sleep(20);
        }
    }

    /** The next activity that the app started, from a screen or from the application. */
    protected Intent prossima(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        return i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next intent the app starts, once its background work is done. */
    protected Intent attendiIntent(final Activity da) throws Exception {
        final Intent[] n = new Intent[1];
        attendi(() -> (n[0] = prossima(da)) != null && n[0].getComponent() != null);
        return n[0];
    }

    /** The event downloaded as the splash does it; with a user, logged in first (the content he may see). */
    protected void carica(long evento, String user, String pass) throws Exception {
        app().getApplicationData().ID_EVENTO(evento);
        IoUtils.login(app());
        if (user != null)
            entraCome(user, pass);
        ContentDownloader.downloadAll(app(), true, true);
    }

    protected void entraCome(String user, String pass) throws Exception {
        app().getDomainService(EvtUserService.class).login(user, pass, Utility.getDeviceId(app()), true);
    }

    /** Event 101 chosen and downloaded, the push provider started as at start-up, then the login and the content the user may see. */
    protected void accedi(String user, String pass) throws Exception {
        app().getApplicationData().ID_EVENTO(app(), 101);
        carica(101, null, null);
        app().initPushProvider();
        entraCome(user, pass);
        ContentDownloader.downloadAll(app(), true, true);
    }

    /** The background service bound as Android binds it (Robolectric hands BackgroundService a null binder). */
    protected void collegaServizio() {
        BackgroundService svc = Robolectric.buildService(BackgroundService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BackgroundService.class), svc.onBind(null));
    }

    /** The manifest's content providers created as Android creates them at start (Robolectric leaves them out). */
    static void creaProvider(Context app) throws Exception {
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
    }

    /** The home screen, with its background service bound. */
    protected HomeActivity apriHome() throws Exception {
        collegaServizio();
        HomeActivity h = avvia(HomeActivity.class, new Intent(app(), HomeActivity.class));
        attendiAggiornamento();
        return h;
    }

    /** Waits, as the user would, until the refresh of the event's content that home starts is over. */
    protected void attendiAggiornamento() throws Exception {
        final long inizio = System.currentTimeMillis();
        final boolean[] visto = new boolean[1];
        attendi(() -> {
            for (StackTraceElement[] pila : Thread.getAllStackTraces().values())
                for (StackTraceElement e : pila)
                    if (e.getClassName().equals(ContentDownloader.class.getName()) && e.getMethodName().equals("downloadAll")) {
                        visto[0] = true;
                        return false;
                    }
            // the refresh thread may not have started yet
            return visto[0] || System.currentTimeMillis() - inizio > 2000;
        });
    }

    /** The screen that a tap on the home function opens. */
    protected Intent apri(HomeActivity h, long idFunzione, Class<?> cls) {
        tasto(h.getWindow().getDecorView(), idFunzione).performClick();
        Intent i = prossima(h);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Logged in, permissions granted: the home screen, past what it starts on its own. */
    protected HomeActivity home(String user, String pass) throws Exception {
        accedi(user, pass);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA);
        HomeActivity h = apriHome();
        while (prossima(h) != null || shadowOf(h).getNextStartedActivityForResult() != null) ;
        return h;
    }

    /** mario.rossi's chat with giulia.bianchi (id 1002), its two messages loaded. */
    protected ChatActivity chat() throws Exception {
        accedi("mario.rossi", "demo1");
        ChatActivity c = avvia(ChatActivity.class, new Intent(app(), ChatActivity.class).putExtra("idUser", 1002L));
        final ListView lv = (ListView) c.findViewById(R.id.lvChat);
        attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        return c;
    }

    /** The user of event 101 as the server keeps him. */
    protected static JsonObject utente(long id) {
        return server.tabella(101, "EvtUser").stream().filter(x -> x.get("Id").getAsLong() == id).findFirst().get();
    }

    static boolean contiene(List<JsonObject> righe, String campo, String valore) {
        for (JsonObject r : righe)
            if (r.has(campo) && valore.equals(r.get(campo).getAsString()))
                return true;
        return false;
    }

    /** The alert on screen (not a progress dialog), once the work in the background is over. */
    protected AlertDialog dialogo() throws Exception {
        attendi(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void premi(AlertDialog d, int bottone) {
        d.getButton(bottone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String messaggio(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    static void scrivi(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** Types into the only text field of a dialog. */
    static void scrivi(AlertDialog d, String s) {
        trova(d.getWindow().getDecorView(), EditText.class).setText(s);
    }

    /** The views under v, v first, in order; with soloVisibili, none that is hidden or under a hidden one. */
    static List<View> viste(View v, boolean soloVisibili) {
        List<View> res = new ArrayList<View>();
        if (soloVisibili && v.getVisibility() != View.VISIBLE)
            return res;
        res.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                res.addAll(viste(((ViewGroup) v).getChildAt(i), soloVisibili));
        return res;
    }

    static <T extends View> T trova(View v, Class<T> c) {
        for (View t : viste(v, false))
            if (c.isInstance(t))
                return c.cast(t);
        return null;
    }

    /** The text view that shows this text. */
    static TextView trova(View v, String testo) {
        for (View t : viste(v, false))
            if (t instanceof TextView && testo.equals(((TextView) t).getText().toString().trim()))
                return (TextView) t;
        return null;
    }

    /** The home button of a function (its tag is the Funzione). */
    static View tasto(View v, long idFunzione) {
        for (View t : viste(v, false))
            if (t.getTag() instanceof Funzione && ((Funzione) t.getTag()).getId() == idFunzione)
                return t;
        return null;
    }

    /** Texts of the visible views under v, in order. */
    static List<String> testi(View v) {
        List<String> res = new ArrayList<String>();
        for (View t : viste(v, true))
            if (t instanceof TextView && !(t instanceof TextAwesome) && ((TextView) t).getText().toString().trim().length() > 0)
                res.add(((TextView) t).getText().toString().trim());
        return res;
    }

    /** The texts of the views with this id under v, in order. */
    static List<String> testi(View v, int id) {
        List<String> res = new ArrayList<String>();
        for (View t : viste(v, false))
            if (t.getId() == id)
                res.add(((TextView) t).getText().toString());
        return res;
    }

    static String testo(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View riga(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    /** The texts with this id of the rows of a list, laid out as on screen. */
    static List<String> titoli(ListView lv, int idTesto) {
        shadowOf(lv).populateItems();
        List<String> res = new ArrayList<String>();
        for (int i = 0; i < lv.getChildCount(); i++)
            res.add(testo(lv.getChildAt(i), idTesto));
        return res;
    }

    static void tocca(ListView lv, int pos) {
        lv.performItemClick(riga(lv, pos), pos, pos);
    }

    /** Touches the view, as a finger does (some rows act on the touch). */
    static void tocca(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps the drawer entry with this text. */
    static void voce(View menu, String testo) {
        tocca((View) trova(menu, testo).getParent());
    }

    /** Clicks the view or the nearest parent that handles clicks. */
    static void clicca(View v) {
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
    }

    // ---- what a phone has, for the tests and the start command --------------------------------------------

    /** The app built for debugging (android:debuggable): FLAG_DEBUGGABLE is on its ApplicationInfo before it starts. */
    public static class BuildDiDebug extends Digivents {
        @Override
        public void onCreate() {
            getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            super.onCreate();
        }
    }

    /** The phone's calendar provider (CalendarContract): one visible calendar, the events and reminders put in it. */
    public static class Calendario extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table calendars (_id integer primary key, visible integer, isPrimary integer, calendar_displayName text)");
            db.execSQL("create table events (_id integer primary key, calendar_id integer, title text, description text, eventLocation text,"
                    + " eventStatus integer, dtstart integer, dtend integer, allDay integer, hasAlarm integer, eventTimezone text, deleted integer default 0)");
            db.execSQL("create table reminders (_id integer primary key, event_id integer, minutes integer, method integer)");
            db.execSQL("insert into calendars values (1, 1, 1, ?)", new Object[]{"Telefono"});
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            return db.query(uri.getPathSegments().get(0), columns, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(0), "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The picture a phone's camera takes: a plain JPEG of one colour. */
    static byte[] foto() {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF4A90C0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The phone's legacy camera: one back camera turned 90 degrees, whose shot is foto(), handed over on the main thread. */
    @Implements(Camera.class)
    public static class Fotocamera extends ShadowCamera {
        @RealObject
        Camera camera;

        @Implementation
        protected static int getNumberOfCameras() {
            return 1;
        }

        @Implementation
        protected static void getCameraInfo(int id, Camera.CameraInfo info) {
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
            if (shutter != null)
                shutter.onShutter();
            if (jpeg != null)
                new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(foto(), camera));
        }
    }

    /** The surfaces of the activity's SurfaceViews are made (when its window shows, as on a phone) or let go. */
    static void superfici(Activity a, boolean create) {
        for (View v : viste(a.getWindow().getDecorView(), true))
            if (v instanceof SurfaceView)
                for (SurfaceHolder.Callback cb : new HashSet<SurfaceHolder.Callback>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()))
                    if (create) {
                        cb.surfaceCreated(((SurfaceView) v).getHolder());
                        cb.surfaceChanged(((SurfaceView) v).getHolder(), PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
                    } else
                        cb.surfaceDestroyed(((SurfaceView) v).getHolder());
    }
}
