/*
 * Runs the app inside Robolectric as an interactive session. main starts JUnit on this class, and
 * run sets up the emulated phone and the event server, launches the app, then reads one command
 * per line from standard input. Each command acts on the top of a hand-kept activity stack, after
 * which settle advances the main looper in step with real time and calls follow until the app's
 * threads are quiet. follow turns what the app did into stack changes, queuing results for callers
 * and firing web page callbacks, while the view helpers find, describe, tap and draw the views of
 * the top screen or its open dialog.
 */
package com.raltalix.digivents;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.*;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.*;
import android.graphics.*;
import android.hardware.camera2.*;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.*;

import com.onesignal.*;
import com.raltalix.digivents.application.ApplicationData_V2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.*;
import org.junit.runner.notification.Failure;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

import eventplatform.EventPlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app under Robolectric as a phone would, the stand-in server behind it, and reads
 * typed commands from standard input (`help` lists them). The host's part only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Digivents.class, shadows = AppTestBase.Fotocamera.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Runs this class, or Debug when the system property debuggable is true, as a JUnit test so
     * that the Robolectric runner sets up the app. Failures are printed with their traces, and the
     * exit code is 0 only on success.
     */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Boolean.getBoolean("debuggable") ? Debug.class : StartApp.class);
        for (Failure f : r.getFailures())
            System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** -Ddebuggable=true: the app as a debug build. */
    @Config(application = AppTestBase.BuildDiDebug.class)
    public static class Debug extends StartApp {
    }

    /**
     * The text printed by help. command handles each word listed here, and the last line describes
     * a start option rather than a command.
     */
    static final String HELP = String.join("\n",
            "show                   activity, title, shown views (*clickable #id Type \"text\"), list rows, dialog, menu",
            "tap <text|#id>         tap a view by text (whole, else part), id, hint or description; or an item of the open menu",
            "row <n> [#list]        tap row n (from 0) of the first list on screen, or of that list",
            "type <field> <text>    type into a field found by id, hint or text (\"quote\" a field with spaces)",
            "back | drawer          the back key | open the side drawer",
            "answer <button>        press a button of the open dialog",
            "link <url>             follow a link in the web page on screen (an address relative to the page's, or a whole one)",
            "wait [seconds]         let time pass (at least that long) until background work is done",
            "png [file]             save a PNG of the screen (screen.png)",
            "push <title> | <body> [| <json data>]   a push arrives;  openpush: the user opens it",
            "home | launch          the home key (the app goes to background until the next screen command) | the app's icon",
            "beacon <uuid> <major> <minor> [rssi]    an iBeacon comes in range of the Bluetooth LE scanner",
            "scan <text>            the QR scanner screen reads this code",
            "long <n> [#list]       a long press (a second) on row n of the first list on screen, or of that list",
            "swipe <n> [#list]      a finger drags row n to the left",
            "network off|on         the phone loses its network | has it again",
            "help | quit",
            "(start option) -Ddebuggable=true   a debug build: FLAG_DEBUGGABLE on the app's ApplicationInfo, its DEBUG on");

    /**
     * Raised for a command that cannot be carried out. The input loop prints only its message,
     * whereas any other throwable gets "error:" and a trace.
     */
    static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    /** x, unless it is null or false: then the user hears why the command cannot be done. */
    static <T> T need(T x, String why) {
        // Both null and Boolean.FALSE refuse, so need serves lookups and tests alike.
        // need(rest.matches("on|off"), ...) with rest "up" throws Refused, while any other value
        // is returned for chaining.
        if (x == null || Boolean.FALSE.equals(x))
            throw new Refused(why);
        return x;
    }

    /**
     * One activity on the hand-kept stack, with what Android would track for it.
     */
    static class Screen {
        ActivityController<? extends Activity> ctl;
        /**
         * The screen that asked for a result, set only when requestCode >= 0. It receives this
         * screen's result when follow sees this screen finish.
         */
        Screen caller;
        int requestCode;
        /**
         * resumed guards pause, resume and close against repeating lifecycle steps. A noHistory
         * screen is closed as soon as another one starts above it.
         */
        boolean resumed, noHistory;
        /**
         * Results owed to this screen, as {requestCode, resultCode, data}. resume delivers them
         * through onActivityResult before onResume, then empties the list.
         */
        final List<Object[]> results = new ArrayList<Object[]>();
    }

    /**
     * The activity stack, bottom first; top() is its last element.
     */
    final List<Screen> stack = new ArrayList<Screen>();
    /**
     * The last URL for which each web view got load callbacks, so pageLoaded reports each new page
     * once. Weak keys let closed views drop out.
     */
    final Map<WebView, String> pages = new WeakHashMap<WebView, String>();
    /**
     * For each thread, a signature of its state and top frames and the time that signature was
     * first seen. busy uses it to tell parked threads from working ones.
     */
    final Map<Thread, Object[]> seen = new HashMap<Thread, Object[]>();
    /**
     * The activity most recently built by start. follow reads started activities through its
     * shadow.
     */
    Activity any;
    PackageInfo pi;
    /**
     * The media store entry that the gallery hands back for an image pick.
     */
    Uri picture;
    /**
     * The active network captured at startup, put back by "network on".
     */
    NetworkInfo network;
    /**
     * The last push delivered, kept for openpush.
     */
    OSNotification push;
    /**
     * Set by the home command. While it is set, follow does not resume the paused top screen; a
     * foreground command or a new activity clears it.
     */
    boolean background;
    /**
     * toasts is the toast count settle has already reported, so only new toasts are printed.
     * prompts counts the permission prompts answered during the current settle.
     */
    int toasts, prompts;
    /**
     * The minimum length of the next settle in ms. wait sets it, and it goes back to 0 after that
     * settle.
     */
    long minWait;

    @Test
    public void run() throws Exception {
        // the phone is at the event, in its time zone (set before the server dates its data)
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        // Port 0 and the data folder from the server.data property, with stubs/server/data as the
        // default; the server is then passed to AppTestBase.puntaImpostazioni.
        EventPlatformServer server = EventPlatformServer.start(0, new File(System.getProperty("server.data", "stubs/server/data")));
        AppTestBase.puntaImpostazioni(server);
        ApplicationData_V2.YT_DEVELOPER_KEY = "chiave-prova"; // the YouTube player's developer key, blank in the sources
        Digivents app = (Digivents) RuntimeEnvironment.getApplication();
        System.out.println("stand-in server: " + server.getBaseUrl());
        // the phone: Bluetooth LE on, a back camera with flash, the manifest's normal permissions granted at install, a network;
        // the manifest's services answer bindService with their own binder
        pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        for (String feature : new String[]{PackageManager.FEATURE_BLUETOOTH_LE, PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH})
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Only permissions in the manifest's requested list that match this pattern are granted up
        // front. Any other permission goes through the prompt that permissions answers.
        for (String p : pi.requestedPermissions == null ? new String[0] : pi.requestedPermissions)
            if (p.matches("android\\.permission\\.(INTERNET|ACCESS_NETWORK_STATE|BLUETOOTH|BLUETOOTH_ADMIN|FLASHLIGHT)"))
                shadowOf(app).grantPermissions(p);
        network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // a camera app, a gallery (its picture in the media store) and an app that shares; a calendar, a media player that prepares any video
        for (String[] a : new String[][]{{"camera", MediaStore.ACTION_IMAGE_CAPTURE, null}, {"gallery", Intent.ACTION_PICK, "image/*"}, {"share", Intent.ACTION_SEND, "*/*"}}) {
            ComponentName c = new ComponentName("com.android." + a[0], "App");
            // Without a MIME type the filter matches the action alone, and with one,
            // IntentFilter.create adds the type. Each filter gets CATEGORY_DEFAULT so that an
            // implicit startActivity resolves to it.
            IntentFilter filter = a[2] == null ? new IntentFilter(a[1]) : IntentFilter.create(a[1], a[2]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // These components live in packages other than the app's, so start treats them as
            // outside the app and answers through pictureApp.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
        }
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "foto.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The picture inserted here is what pictureApp returns for a gallery pick; its bytes come
        // from AppTestBase.foto().
        picture = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (OutputStream out = app.getContentResolver().openOutputStream(picture)) {
            out.write(AppTestBase.foto());
        }
        Robolectric.setupContentProvider(AppTestBase.Calendario.class, CalendarContract.AUTHORITY);
        // Any data source reports a 60000 ms duration with no preparation delay, so surfaces can
        // prepare every video on the spot.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each service declared in the manifest is created once, and its onBind binder is
        // registered so that bindService for its class connects to it.
        for (ServiceInfo si : pi.services == null ? new ServiceInfo[0] : pi.services) {
            Intent i = new Intent().setClassName(app, si.name);
            Service svc = Robolectric.buildService(Class.forName(si.name).asSubclass(Service.class), i).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), svc.onBind(i));
        }
        AppTestBase.creaProvider(app);
        // Startup goes through the same path as the launch command, and the first settle allows up
        // to 30 s for it.
        command("launch", "");
        settle(0, 30000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // The loop ends at the end of input or on a line reading quit. Blank lines and lines
        // starting with # are skipped, so command scripts may hold comments.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().isEmpty() || line.trim().startsWith("#"))
                continue;
            System.out.println("> " + line.trim());
            try {
                // The first word is the command, and the rest of the trimmed line after the
                // following spaces is its argument. For example, 'type "first name" x' gives cmd
                // "type" and rest '"first name" x'.
                command(line.trim().split("\\s+")[0], line.trim().replaceFirst("^\\S+\\s*", ""));
            } catch (Refused r) {
                System.out.println(r.getMessage());
            } catch (Throwable t) {
                System.out.println("error: " + trace(t));
            }
            // After every command, even a failed one, the app runs until it is quiet, for at least
            // the time that wait asked for.
            settle(minWait, minWait + 30000);
            minWait = 0;
        }
        // Closes the remaining screens from the top down before the server stops.
        while (!stack.isEmpty())
            close(stack.remove(stack.size() - 1));
        server.stop();
    }

    void command(String cmd, String rest) throws Exception {
        // Any command but these brings the app back from the background and resumes the top screen
        // first. The listed commands act while the app stays in the background.
        if (background && !cmd.matches("push|openpush|help|wait|home|beacon")) {
            background = false;
            if (!stack.isEmpty())
                resume(top());
        }
        switch (cmd) {
            case "help":
                System.out.println(HELP);
                break;
            case "show":
                show();
                break;
            case "tap":
                PopupMenu m = menu();
                // A tap first looks among the items of an open popup menu, matching a
                // case-insensitive substring of the title. The menu is dismissed before the item's
                // listener runs, as a real tap on the item would close it.
                for (int i = 0; m != null && i < m.getMenu().size(); i++)
                    if (String.valueOf(m.getMenu().getItem(i).getTitle()).toLowerCase().contains(unquote(rest).toLowerCase())) {
                        m.dismiss();
                        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().getItem(i));
                        return;
                    }
                // Otherwise the view is looked up in the dialog if one is open, else in the top
                // activity.
                click(find(window(), unquote(rest), false));
                break;
            case "row":
                String[] a = rest.split("\\s+");
                row(Integer.parseInt(a[0]), a.length > 1 ? a[1] : null);
                break;
            case "long":
            case "swipe":
                String[] r = rest.split("\\s+");
                View l = list(r.length > 1 ? r[1] : null);
                // A long press holds for 1000 ms without moving. A swipe drags left by two thirds
                // of the list width, for example -240 px on a list 360 px wide.
                touch(shownRow(l, Integer.parseInt(r[0])), cmd.equals("long") ? 1000 : 0,
                        cmd.equals("long") ? 0 : -l.getWidth() * 2 / 3);
                break;
            case "network":
                need(rest.matches("on|off"), "network off|on");
                // "off" sets no active network, so getActiveNetworkInfo returns null; "on" puts
                // back the network saved at startup.
                shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                        .setActiveNetworkInfo(rest.equals("on") ? network : null);
                break;
            case "type":
                // e is where the field part ends: just after the closing quote for a quoted field,
                // else at the first space. 'type "first name" x' gives e = 12. An unclosed quote
                // gives -1 + 1 = 0 and a field with no text gives -1, and both are refused below.
                int e = rest.startsWith("\"") ? rest.indexOf('"', 1) + 1 : rest.indexOf(' ');
                need(e > 0, "type <field> <text>");
                // Only EditText views are searched, and the field takes focus before its text is
                // set, as when a user taps it first.
                EditText f = (EditText) find(window(), unquote(rest.substring(0, e)), true);
                f.requestFocus();
                f.setText(unquote(rest.substring(e).trim()));
                break;
            case "back":
                // Back closes the innermost thing: an open popup menu, else the top dialog, else
                // the top activity.
                if (menu() != null)
                    menu().dismiss();
                else if (dialog() != null)
                    dialog().onBackPressed();
                else
                    top().ctl.get().onBackPressed();
                break;
            case "drawer":
                ((DrawerLayout) need(first(top().ctl.get().getWindow().getDecorView(), DrawerLayout.class), "no drawer on this screen"))
                        .openDrawer(Gravity.START, false);
                break;
            case "answer":
                // answer works only while a dialog is open, and window() then searches within that
                // dialog.
                need(dialog(), "no dialog open");
                click(find(window(), unquote(rest), false));
                break;
            case "link":
                WebView w = (WebView) need(first(window(), WebView.class), "no web page on screen");
                String href = w.getUrl() != null && w.getUrl().startsWith("http")
                        ? java.net.URI.create(w.getUrl()).resolve(rest).toString() : rest;
                if (shadowOf(w).getWebViewClient() == null || !shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, href))
                    w.loadUrl(href);
                break;
            case "wait":
                // Seconds may have decimals: "wait 1.5" gives 1500 ms.
                minWait = rest.isEmpty() ? 0 : (long) (Double.parseDouble(rest) * 1000);
                break;
            case "png":
                png(new File(rest.isEmpty() ? "screen.png" : rest));
                break;
            case "push":
                // The split makes at most three parts, so any "|" inside the JSON data stays in
                // it. The last argument tells whether the app is in the foreground with a screen
                // open.
                String[] p = rest.split("\\|", 3);
                push = OneSignal.deliverNotification(p[0].trim(), p.length > 1 ? p[1].trim() : "",
                        p.length > 2 ? new JSONObject(p[2].trim()) : null, !background && !stack.isEmpty());
                System.out.println(push == null ? "not delivered: the app has not started its push service" : "push delivered");
                break;
            case "openpush":
                OneSignal.openNotification(need(push, "no push delivered"));
                break;
            case "launch":
                // The launcher intent of the app's package is started with request code -1, so it
                // owes no result.
                start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pi.packageName), -1);
                break;
            case "home":
                // The top screen is paused and stopped, and background keeps follow from resuming
                // it.
                if (!stack.isEmpty())
                    pause(top());
                background = true;
                break;
            case "beacon":
                String[] b = rest.split("\\s+");
                // rssi defaults to -60 when it is left out.
                beacon(b[0], Integer.parseInt(b[1]), Integer.parseInt(b[2]), b.length > 3 ? Integer.parseInt(b[3]) : -60);
                break;
            case "scan":
                Activity s = top().ctl.get();
                // Works only while the scanner's activity is on top. It finishes with RESULT_OK,
                // the code text in data and the filtro extra it was started with, and follow then
                // passes this result to its caller.
                need(s.getClass().getName().equals("com.google.zxing.client.android.CaptureActivity"), "the scanner screen is not open");
                s.setResult(Activity.RESULT_OK, new Intent().putExtra("data", rest).putExtra("filtro", s.getIntent().getStringExtra("filtro")));
                s.finish();
                break;
            default:
                System.out.println("unknown command; help lists them");
        }
    }

    // ---- activities -------------------------------------------------------------------------------------------

    Screen top() {
        // need rejects a null index, so an empty stack raises Refused instead of an index error.
        return stack.get(need(stack.isEmpty() ? null : stack.size() - 1, "no activity open"));
    }

    /** Starts an activity as Android does: task flags, the one below paused and stopped, a result owed to the caller. */
    void start(Intent intent, int requestCode) throws Exception {
        // An explicit component names the class directly. An implicit intent is resolved and kept
        // inside the app only when the resolved activity belongs to the app's own package.
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : null, pkg = pi.packageName;
        ResolveInfo ri = cls == null ? RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) : null;
        if (ri != null && ri.activityInfo.packageName.equals(pkg))
            cls = ri.activityInfo.name;
        // Outside the app, nothing is started. For a request that expects a result, a camera or
        // gallery answer is queued on the top screen, which is paused so that resume delivers the
        // answer.
        if (cls == null) {
            System.out.println("-> outside the app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            Intent answer = requestCode >= 0 ? pictureApp(intent) : null;
            if (answer != null) {
                pause(top());
                top().results.add(new Object[]{requestCode, Activity.RESULT_OK, answer});
            }
            return;
        }
        int f = intent.getFlags();
        // CLEAR_TASK counts only together with NEW_TASK, and then every screen is closed before
        // the new one starts.
        if ((f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (f & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
            while (!stack.isEmpty())
                close(stack.remove(stack.size() - 1));
        // With CLEAR_TOP, the topmost screen of the same class is searched for and the screens
        // above it close. With SINGLE_TOP that screen gets the intent through onNewIntent and is
        // resumed; otherwise it closes too and a fresh one is built.
        for (int i = stack.size() - 1; i >= 0 && (f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--)
            if (stack.get(i).ctl.get().getClass().getName().equals(cls)) {
                while (stack.size() > i + 1)
                    close(stack.remove(stack.size() - 1));
                if ((f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    top().ctl.newIntent(intent);
                    resume(top());
                    return;
                }
                close(stack.remove(i));
                break;
            }
        Screen s = new Screen(), below = stack.isEmpty() ? null : top();
        s.requestCode = requestCode;
        // Only a request with requestCode >= 0 links the caller, so a plain start (-1) sends no
        // result back.
        s.caller = requestCode >= 0 ? below : null;
        s.noHistory = (f & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0;
        background = false;
        if (below != null)
            pause(below);
        // The intent is rewritten to the resolved class in the app's package before the activity
        // is built with it.
        s.ctl = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent.setClassName(pkg, cls));
        any = s.ctl.get();
        if (s.caller != null)
            shadowOf(any).setCallingActivity(s.caller.ctl.get().getComponentName());
        // The screen is pushed before setup, so top() already returns it while its create, start
        // and resume run, for example inside dialog().
        stack.add(s);
        s.ctl.setup();
        s.resumed = true;
        surfaces(s, true);
        // A no-history screen below leaves the stack once something starts over it.
        if (below != null && below.noHistory && stack.remove(below))
            close(below);
    }

    /** The camera app writes its picture to EXTRA_OUTPUT, the gallery gives the one it holds: their answer, or null. */
    Intent pictureApp(Intent intent) throws IOException {
        // A capture with EXTRA_OUTPUT gets the picture bytes written to that URI and an empty OK
        // intent. A capture without EXTRA_OUTPUT falls through to the checks below and gets null.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null) {
            try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(AppTestBase.foto());
            }
            System.out.println("   the camera app took a picture");
            return new Intent();
        }
        // A pick counts only with an image MIME type; String.valueOf turns a null type into text
        // that fails the check.
        if (!Intent.ACTION_PICK.equals(intent.getAction()) || !String.valueOf(intent.getType()).startsWith("image/"))
            return null;
        System.out.println("   the gallery gave " + picture);
        return new Intent().setData(picture);
    }

    /** Starts what the app started, closes what finished (its result to its caller), loads web pages; until nothing changes. */
    boolean follow() throws Exception {
        // Repeats until a pass changes nothing. any0 records whether any pass changed something,
        // and settle takes that as activity.
        boolean changed = true, any0 = false;
        for (; changed; any0 |= changed) {
            changed = false;
            List<IntentForResult> started = new ArrayList<IntentForResult>();
            // Inserting each entry at the front reverses the order in which the shadow hands them
            // out.
            for (IntentForResult r; any != null && (r = shadowOf(any).getNextStartedActivityForResult()) != null; )
                started.add(0, r);
            // Entries of the plain started queue are discarded; only the for-result queue above is
            // acted on.
            while (any != null && shadowOf(any).getNextStartedActivity() != null)
                ;
            for (IntentForResult r : started) {
                // A permission request is answered by permissions instead of starting an activity.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction()))
                    permissions(r);
                else
                    start(r.intent, r.requestCode);
                changed = true;
            }
            // The stack is scanned from the top down, so removing index i leaves the lower indexes
            // valid. A finished screen's result is queued on its caller.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen s = stack.get(i);
                Activity a = s.ctl.get();
                if (a.isFinishing() || a.isDestroyed()) {
                    close(stack.remove(i));
                    if (s.caller != null)
                        s.caller.results.add(new Object[]{s.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent()});
                    changed = true;
                }
            }
            // Only web views shown on the top screen are checked for new pages.
            for (View v : stack.isEmpty() ? new ArrayList<View>() : shown(top().ctl.get().getWindow().getDecorView(), WebView.class))
                changed |= pageLoaded((WebView) v);
            // A screen uncovered by a close is resumed here, unless the app is in the background.
            if (!stack.isEmpty() && !background && !top().resumed) {
                resume(top());
                changed = true;
            }
        }
        return any0;
    }

    /** The permission prompt: the user allows what the app asks for; Android denies what the manifest does not declare. */
    void permissions(IntentForResult r) {
        String[] names = r.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every entry of res starts at 0, which is PERMISSION_GRANTED, so only undeclared names
        // are set to denied.
        int[] res = new int[names.length];
        List<String> declared = Arrays.asList(pi.requestedPermissions == null ? new String[0] : pi.requestedPermissions);
        for (int i = 0; i < names.length; i++)
            if (declared.contains(names[i]))
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
            else
                res[i] = PackageManager.PERMISSION_DENIED;
        System.out.println("permission prompt " + Arrays.toString(names) + ": allowed"
                + (declared.containsAll(Arrays.asList(names)) ? "" : "; denied by Android where the manifest does not declare it"));
        // Each settle resets the count. From the sixth prompt in one settle on, the prompt is
        // printed but not answered, which stops an app that asks again after every answer from
        // looping.
        if (++prompts > 5) {
            System.out.println("(the app keeps asking; prompt left unanswered)");
            return;
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res);
        // Dispatching with this "who" prefix makes Activity route the result to
        // onRequestPermissionsResult of the top activity.
        shadowOf(top().ctl.get()).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, data);
    }

    /** A web view's page has loaded: its clients hear so, as from a phone's browser engine (which shows nothing here). */
    boolean pageLoaded(WebView wv) {
        ShadowWebView sw = shadowOf(wv);
        // url stays null unless something was loaded by URL.
        String url = sw.getLastLoadedUrl() == null ? null : wv.getUrl();
        // a new page goes into the view's history (back and forward move in it and load the page they reach)
        WebHistoryItem at = wv.copyBackForwardList().getCurrentItem();
        if (url != null && (at == null || !url.equals(at.getUrl())))
            sw.pushEntryToHistory(url);
        // put returns the previous URL, and when that equals the current one the page was already
        // reported, so no callbacks run twice.
        if (url == null || url.equals(pages.put(wv, url)))
            return false;
        // The callbacks run in the order a browser engine gives them: started, then progress 100,
        // then finished.
        if (sw.getWebViewClient() != null)
            sw.getWebViewClient().onPageStarted(wv, url, null);
        if (sw.getWebChromeClient() != null)
            sw.getWebChromeClient().onProgressChanged(wv, 100);
        if (sw.getWebViewClient() != null)
            sw.getWebViewClient().onPageFinished(wv, url);
        return true;
    }

    void pause(Screen s) throws IOException {
        // Pauses, then stops, with the surfaces removed in between. A screen that is already
        // paused only has resumed cleared.
        if (s.resumed) {
            s.ctl.pause();
            surfaces(s, false);
            s.ctl.stop();
        }
        s.resumed = false;
    }

    void resume(Screen s) throws IOException {
        if (s.resumed)
            return;
        // Queued results are delivered after restart and before resume, the order Android uses for
        // onActivityResult.
        s.ctl.restart();
        for (Object[] r : s.results)
            shadowOf(s.ctl.get()).callOnActivityResult((Integer) r[0], (Integer) r[1], (Intent) r[2]);
        s.results.clear();
        s.ctl.resume().postResume();
        s.resumed = true;
        surfaces(s, true);
    }

    /** The window's surfaces come and go with the screen on top; a video view's player prepares its video once it has one. */
    void surfaces(Screen s, boolean create) throws IOException {
        Activity a = s.ctl.get();
        AppTestBase.superfici(a, create);
        // On create only, every shown VideoView with a source and an OnPreparedListener gets a
        // prepared player, whose duration comes from the provider set in run.
        for (View v : create ? shown(a.getWindow().getDecorView(), VideoView.class) : new ArrayList<View>()) {
            ShadowVideoView sv = shadowOf((VideoView) v);
            // A URI set on the view wins over a path.
            String src = sv.getVideoURIString() != null ? sv.getVideoURIString() : sv.getVideoPath();
            if (src == null || sv.getOnPreparedListener() == null)
                continue;
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(src);
            mp.prepare();
            sv.setDuration(mp.getDuration());
            sv.getOnPreparedListener().onPrepared(mp);
            System.out.println("video " + src + (((VideoView) v).isPlaying() ? ": playing" : ": prepared"));
        }
    }

    void close(Screen s) {
        // A paused screen skips straight to stop and destroy. Failures are printed, so closing the
        // rest of the stack goes on.
        try {
            if (s.resumed) {
                s.ctl.pause();
                surfaces(s, false);
            }
            if (!s.ctl.get().isDestroyed())
                s.ctl.stop().destroy();
        } catch (Throwable t) {
            System.out.println("error closing " + s.ctl.get().getClass().getSimpleName() + ": " + trace(t));
        }
        s.resumed = false;
    }

    // ---- background work --------------------------------------------------------------------------------------

    /** Runs the main looper, its clock following real time, until the app's threads have been quiet a while; then the status. */
    void settle(long minMs, long maxMs) throws Exception {
        // last marks the end of the previous step, so the looper clock advances by the real time
        // elapsed, with a minimum of 10 ms.
        long start = System.currentTimeMillis(), last = start, now;
        prompts = 0;
        for (int quiet = 0; ; Thread.sleep(20)) {
            now = System.currentTimeMillis();
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Math.max(now - last, 10), TimeUnit.MILLISECONDS);
                if (follow())
                    quiet = 0;
            } catch (Throwable t) {
                System.out.println("error: " + trace(t));
            }
            last = now;
            String busy = busy();
            // A step counts as quiet only when no app thread is busy and the main looper is idle.
            // Three quiet steps in a row end the wait once minMs has passed; for example, "wait 2"
            // needs both three quiet steps and 2000 ms.
            quiet = busy == null && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            if (quiet >= 3 && now - start >= minMs)
                break;
            // maxMs caps the wait, and the last busy thread is printed.
            if (now - start > maxMs) {
                System.out.println("(still busy after " + maxMs / 1000 + " s: " + busy + ")");
                break;
            }
        }
        // The status line shows the elapsed time only above 1.5 s, then the top activity, any menu
        // and the first two dialog texts. It ends with the newest toast and how many came before
        // it since the last report.
        StringBuilder b = new StringBuilder(now - start > 1500 ? String.format("= (%.1f s) ", (now - start) / 1000.0) : "= ");
        b.append(stack.isEmpty() ? "(no activity)" : top().ctl.get().getClass().getSimpleName()).append(background ? " (in background)" : "");
        if (menu() != null)
            b.append(" + menu ").append(items(menu()));
        if (dialog() != null)
            b.append(" + dialog ").append(texts(dialog().getWindow().getDecorView(), 2));
        int n = ShadowToast.shownToastCount();
        if (n > toasts)
            b.append(" + toast \"").append(ShadowToast.getTextOfLatestToast()).append('"').append(n - toasts > 1 ? " (+" + (n - toasts - 1) + " before)" : "");
        toasts = n;
        System.out.println(b);
    }

    /** A thread in the app's code (one waiting at the same place for over 2 s counts as parked), or null. */
    String busy() {
        long now = System.currentTimeMillis();
        Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
        // Forgets threads that have ended.
        seen.keySet().retainAll(all.keySet());
        for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
            String app = null;
            for (StackTraceElement f : e.getValue())
                if (f.getClassName().startsWith(StartApp.class.getName()) || f.getClassName().matches("(com\\.raltalix|com\\.garvezo|com\\.nostra13|okhttp3\\.RealCall).*")) {
                    app = f.getClassName().startsWith(StartApp.class.getName()) ? null : e.getKey().getName() + " in " + f;
                    break;
                }
            if (app == null)
                continue;
            // The signature is the thread's state and its top four frames, and any change in it
            // restarts the 2 s timer.
            String sig = e.getKey().getState() + Arrays.toString(Arrays.copyOf(e.getValue(), Math.min(4, e.getValue().length)));
            Object[] was = seen.get(e.getKey());
            if (was == null || !was[0].equals(sig))
                seen.put(e.getKey(), was = new Object[]{sig, now});
            // A runnable thread always counts as busy. A waiting thread counts as busy only until
            // its signature has stayed the same for 2000 ms, after which it counts as parked.
            if (e.getKey().getState() == Thread.State.RUNNABLE || now - (Long) was[1] < 2000)
                return app;
        }
        return null;
    }

    // ---- the screen -------------------------------------------------------------------------------------------

    /** The open dialog of the screen on top (a dialog belongs to the activity whose context made it). */
    Dialog dialog() {
        // Dialogs are checked newest first, and each dialog's context is unwrapped down to the
        // activity behind it. A dialog with no activity context counts for any screen; otherwise
        // only a dialog made by the top activity's instance counts.
        List<Dialog> l = ShadowDialog.getShownDialogs();
        for (int i = l.size() - 1; i >= 0; i--) {
            Context c = l.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity))
                c = ((ContextWrapper) c).getBaseContext();
            if (l.get(i).isShowing() && (!(c instanceof Activity) || !stack.isEmpty() && c == top().ctl.get()))
                return l.get(i);
        }
        return null;
    }

    static PopupMenu menu() {
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        // Only the most recent popup menu is checked, and only while it is showing.
        return m != null && shadowOf(m).isShowing() ? m : null;
    }

    static String items(PopupMenu m) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < m.getMenu().size(); i++)
            if (m.getMenu().getItem(i).isVisible())
                l.add(String.valueOf(m.getMenu().getItem(i).getTitle()));
        return String.join(" | ", l);
    }

    View window() {
        // Commands search the open dialog's window rather than the activity beneath it.
        return dialog() != null ? dialog().getWindow().getDecorView() : top().ctl.get().getWindow().getDecorView();
    }

    void show() {
        Activity a = top().ctl.get();
        // With an AppCompat action bar, its title is shown; otherwise the activity's title is
        // shown.
        CharSequence title = a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null
                ? ((AppCompatActivity) a).getSupportActionBar().getTitle() : a.getTitle();
        System.out.println("activity " + a.getClass().getName() + "  title \"" + title + "\"");
        dump(a.getWindow().getDecorView());
        if (dialog() != null) {
            System.out.println("dialog:");
            dump(dialog().getWindow().getDecorView());
        }
        if (menu() != null)
            System.out.println("menu: " + items(menu()));
    }

    void dump(View v) {
        // Hidden subtrees are skipped entirely.
        if (!v.isShown())
            return;
        if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            System.out.println("  list " + name(v) + " " + av.getCount() + " rows");
            // At most 60 rows are printed, and rows off screen are built from the adapter by
            // rowView.
            for (int i = 0; i < Math.min(av.getCount(), 60); i++)
                System.out.println("    [" + i + "] " + texts(rowView(av, i), 0));
        } else if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            System.out.println("  list " + name(v) + " " + (rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount()) + " rows, on screen:");
            // A RecyclerView lists only its attached children, with their adapter positions.
            for (int i = 0; i < rv.getChildCount(); i++)
                System.out.println("    [" + rv.getChildAdapterPosition(rv.getChildAt(i)) + "] " + texts(rv.getChildAt(i), 0));
        } else if (v instanceof WebView) {
            ShadowWebView sw = shadowOf((WebView) v);
            // Content loaded as data, with or without a base URL, is shown as text with style
            // blocks and tags replaced by spaces. A URL load shows the URL instead.
            String data = sw.getLastLoadDataWithBaseURL() != null ? sw.getLastLoadDataWithBaseURL().data
                    : sw.getLastLoadData() != null ? sw.getLastLoadData().data : null;
            System.out.println("  " + name(v) + " WebView " + (sw.getLastLoadedUrl() != null || data == null ? "url=" + ((WebView) v).getUrl()
                    : "\"" + data.replaceAll("(?s)<style.*?</style>|<[^>]*>", " ").replaceAll("\\s+", " ").trim() + "\""));
        } else {
            // The * mark needs both clickable set and a click listener.
            boolean click = v.isClickable() && v.hasOnClickListeners();
            TextView tv = v instanceof TextView ? (TextView) v : null;
            String s = (click ? "*" : "") + name(v) + " " + v.getClass().getSimpleName()
                    + (tv != null ? " \"" + clean(tv.getText()) + "\"" : "")
                    + (v instanceof EditText && tv.getHint() != null ? " hint=\"" + tv.getHint() + "\"" : "")
                    + (v instanceof Checkable ? ((Checkable) v).isChecked() ? " [x]" : " [ ]" : "")
                    + (v.getContentDescription() != null ? " desc=\"" + v.getContentDescription() + "\"" : "");
            // A view is printed when it shows text or a hint, or when it has an id or a
            // description and is clickable or a leaf. Plain containers without these are not
            // printed but are still walked.
            if (tv != null && (tv.getText().length() > 0 || tv.getHint() != null)
                    || (v.getId() != View.NO_ID || v.getContentDescription() != null) && (click || !(v instanceof ViewGroup)))
                System.out.println("  " + s.trim());
            if (v instanceof ViewGroup)
                for (View c : children((ViewGroup) v))
                    dump(c);
        }
    }

    static View rowView(AdapterView<?> av, int i) {
        // A visible row is the attached child. Any other row is built by the adapter without a
        // parent, just for reading its texts.
        return i >= av.getFirstVisiblePosition() && i <= av.getLastVisiblePosition()
                ? av.getChildAt(i - av.getFirstVisiblePosition()) : av.getAdapter().getView(i, null, av);
    }

    /** Children that are on screen: a closed drawer is left out. */
    static List<View> children(ViewGroup g) {
        List<View> l = new ArrayList<View>();
        for (int i = 0; i < g.getChildCount(); i++)
            if (!(g instanceof DrawerLayout) || ((DrawerLayout.LayoutParams) g.getChildAt(i).getLayoutParams()).gravity == Gravity.NO_GRAVITY
                    || ((DrawerLayout) g).isDrawerOpen(g.getChildAt(i)))
                l.add(g.getChildAt(i));
        return l;
    }

    static String name(View v) {
        try {
            // An id without a resource entry name falls back to its number.
            return v.getId() == View.NO_ID ? "" : "#" + v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "#" + v.getId();
        }
    }

    /** The texts shown in a view, joined by " | " (at most max of them, 0: all). */
    static String texts(View v, int max) {
        List<String> l = new ArrayList<String>();
        for (View c : shown(v, TextView.class))
            if (((TextView) c).getText().toString().trim().length() > 0)
                l.add(clean(((TextView) c).getText()));
        // With max 2, the texts a, b and c give "a | b".
        return String.join(" | ", max > 0 && l.size() > max ? l.subList(0, max) : l);
    }

    /** The visible views of a type in the tree of root (which is on screen, or a list row built for show). */
    static View first(View root, Class<?> type) {
        List<View> l = shown(root, type);
        return l.isEmpty() ? null : l.get(0);
    }

    static List<View> shown(View root, Class<?> type) {
        List<View> l = new ArrayList<View>();
        walk(root, type, l);
        return l;
    }

    static void walk(View v, Class<?> type, List<View> out) {
        // Anything not VISIBLE cuts off its whole subtree, and DrawerLayout children go through
        // children().
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (type.isInstance(v))
            out.add(v);
        if (v instanceof ViewGroup)
            for (View c : children((ViewGroup) v))
                walk(c, type, out);
    }

    /** A shown view by id name, text, hint or description: whole matches first, then partial ones. */
    static View find(View root, String what, boolean field) {
        // A leading # is dropped and case is ignored. Pass 0 needs a whole-key match and pass 1 a
        // substring, so "save" picks a "Save" button over "Save all", while "sav" picks whichever
        // is shown first in tree order.
        String w = (what.startsWith("#") ? what.substring(1) : what).toLowerCase();
        for (int pass = 0; pass < 2; pass++)
            for (View v : shown(root, field ? EditText.class : View.class)) {
                List<String> keys = new ArrayList<String>(Arrays.asList(name(v).replace("#", ""), String.valueOf(v.getContentDescription())));
                if (v instanceof TextView)
                    keys.addAll(Arrays.asList(String.valueOf(((TextView) v).getText()), String.valueOf(((TextView) v).getHint())));
                for (String k : keys)
                    if (pass == 0 ? k.equalsIgnoreCase(w) : !w.isEmpty() && k.toLowerCase().contains(w))
                        return v;
            }
        throw new Refused("nothing on screen matches \"" + what + "\"");
    }

    /** Taps as a finger does: down and up on the view's centre, to it or the nearest parent that takes them; in a list, the row. */
    static void click(View v) {
        touch(v, 0, 0);
    }

    /** A finger on the view's centre as in click, held there holdMs or dragged dx pixels sideways (in ten moves) before it lifts. */
    static void touch(View v, long holdMs, int dx) {
        int[] at = new int[2], cat = new int[2];
        v.getLocationInWindow(at);
        // Walks from v up through its parents, converting v's centre into each ancestor's
        // coordinates. The first view that accepts ACTION_DOWN gets the whole gesture.
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            c.getLocationInWindow(cat);
            float x = at[0] - cat[0] + v.getWidth() / 2f, y = at[1] - cat[1] + v.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            if (c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))) {
                // There are ten moves of dx/10 each; for dx -240 they reach x-24, x-48, and so on
                // up to x-240.
                for (int i = 1; dx != 0 && i <= 10; i++)
                    c.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
                // The main looper runs for holdMs while the finger is down, so long-press timers
                // can fire.
                shadowOf(Looper.getMainLooper()).idleFor(holdMs, TimeUnit.MILLISECONDS);
                // The UP time is 50 ms plus the hold after the down, with another 60 ms for a
                // drag, which follows the ten moves spaced 10 ms apart.
                c.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 + holdMs + (dx != 0 ? 60 : 0), MotionEvent.ACTION_UP, x + dx, y, 0));
                return;
            }
            // If no view on the way accepts the touch, a plain tap on a direct child of an
            // AdapterView clicks that row.
            if (holdMs == 0 && dx == 0 && c.getParent() instanceof AdapterView) {
                AdapterView<?> av = (AdapterView<?>) c.getParent();
                av.performItemClick(c, av.getPositionForView(c), av.getItemIdAtPosition(av.getPositionForView(c)));
                return;
            }
        }
        // Nothing accepted the touch, so the view's click is run directly.
        v.performClick();
    }

    /** That list, or the first list on screen. */
    View list(String id) {
        // A named list comes first; otherwise the first AdapterView or RecyclerView in tree order
        // is used.
        List<View> lists = new ArrayList<View>(id != null ? Arrays.asList(find(window(), id, false)) : new ArrayList<View>());
        for (View v : shown(window(), ViewGroup.class))
            if (v instanceof AdapterView || v instanceof RecyclerView)
                lists.add(v);
        if (lists.isEmpty())
            throw new Refused("no list on screen");
        return lists.get(0);
    }

    void row(int n, String id) {
        View l = list(id);
        if (l instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) l;
            // Only AdapterViews check the count; a RecyclerView row out of range fails in
            // shownRow.
            if (n >= av.getCount())
                throw new Refused("no row " + n);
            // performItemClick works on rows off screen too, since rowView builds them.
            av.performItemClick(rowView(av, n), n, av.getItemIdAtPosition(n));
            return;
        }
        click(shownRow(l, n));
    }

    /** Row n of a list, scrolled into view and laid out. */
    static View shownRow(View l, int n) {
        if (l instanceof AdapterView)
            ((AdapterView<?>) l).setSelection(n);
        else
            ((RecyclerView) l).scrollToPosition(n);
        // The list is measured and laid out at its current size, so the scrolled rows are attached
        // before the child is read.
        l.measure(View.MeasureSpec.makeMeasureSpec(l.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(l.getHeight(), View.MeasureSpec.EXACTLY));
        l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
        if (l instanceof AdapterView)
            return need(((AdapterView<?>) l).getChildAt(n - ((AdapterView<?>) l).getFirstVisiblePosition()), "no row " + n);
        RecyclerView.ViewHolder h = ((RecyclerView) l).findViewHolderForAdapterPosition(n);
        return need(h, "no row " + n).itemView;
    }

    void png(File file) throws Exception {
        View v = top().ctl.get().getWindow().getDecorView();
        // The bitmap is at least 1x1, so a screen not yet laid out still yields an image.
        Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        // An open dialog is drawn centred on top of a colour-filled layer.
        if (dialog() != null) {
            View dv = dialog().getWindow().getDecorView();
            c.drawColor(0x99000000);
            c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath() + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }

    /** An iBeacon advertisement (Apple manufacturer data 02 15, uuid, major, minor, tx power) to the LE scanner's callbacks. */
    void beacon(String uuid, int major, int minor, int rssi) {
        byte[] adv = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, 0, adv, 0, 9);
        // The UUID's 32 hex digits, with the dashes removed, fill bytes 9 to 24 at two digits per
        // byte.
        for (int i = 0; i < 16; i++)
            adv[9 + i] = (byte) Integer.parseInt(uuid.replace("-", "").substring(2 * i, 2 * i + 2), 16);
        // major and minor are stored big-endian: major 258 gives the bytes 1 and 2.
        adv[25] = (byte) (major >> 8);
        adv[26] = (byte) major;
        adv[27] = (byte) (minor >> 8);
        adv[28] = (byte) minor;
        adv[29] = (byte) -59;
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        ScanResult r = new ScanResult(ba.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(adv), rssi, System.nanoTime());
        // The callbacks are copied first, so a callback that stops or starts a scan does not
        // change the list being walked.
        List<ScanCallback> cbs = new ArrayList<ScanCallback>(shadowOf(ba.getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback cb : cbs)
            cb.onScanResult(1, r);
        System.out.println("beacon seen by " + cbs.size() + " scan callback(s)");
    }

    /** One line; icon-font glyphs (private use characters) as \\uXXXX. */
    static String clean(CharSequence t) {
        StringBuilder b = new StringBuilder();
        for (char c : t.toString().trim().replace("\n", " / ").toCharArray())
            b.append(c >= '\ue000' && c <= '\uf8ff' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.toString();
    }

    static String unquote(String s) {
        // Strips one pair of surrounding quotes, and a lone quote character is kept.
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    static String trace(Throwable t) {
        StringBuilder b = new StringBuilder();
        // Each cause follows the throwable, each shown with at most six frames.
        for (Throwable c = t; c != null; c = c.getCause()) {
            b.append(c == t ? "" : "\n  caused by ").append(c);
            for (int i = 0; i < Math.min(6, c.getStackTrace().length); i++)
                b.append("\n    at ").append(c.getStackTrace()[i]);
        }
        return b.toString();
    }
}
