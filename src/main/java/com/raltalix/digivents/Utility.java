/*
 * Static helpers used across the app: device identity and version, URL building and checks,
 * in-content and deep links, view and dialog shortcuts, user-variable substitution, QR code
 * drawing, and the encrypted preferences store. Values kept in static fields (device id, display
 * size, density) are computed on first use and reused, and the device id is also persisted through
 * saveUserPreference. Many helpers cast the context's application context to the app's application
 * class to reach its data and configuration, so they only work inside this app.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.activities.NetworkingActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.activities.PdfViewerActivity;
import com.raltalix.digivents.activities.ViewProfileActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Oggetto;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.gateways.Gateway;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.adapters.TypefacedDynamicAdapter;
import com.raltalix.digivents.ui.components.fontawesome.ButtonAwesome;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.utils.ClassUtils;
import com.raltalix.digivents.utils.PermissionsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helper functions used by screens and services.
 */
public class Utility {

    /**
     * Preference key of the device id, stored encrypted like every value written by
     * saveUserPreference.
     */
    private static final String DEVICE_ID_KEY = "DEVICE_ID";

    /**
     * In-memory copy of the persisted id, so repeated getDeviceId calls skip the preference read
     * and decryption.
     */
    private static String deviceId;
    private static Point displaySize;
    private static float density;

    /**
     * Extensions are compared with the url lowercased and its query removed, so matching ignores
     * case.
     */
    private static final String[] IMAGE_EXT = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
    private static final String[] VIDEO_EXT = {".mp4", ".m4v", ".3gp", ".mov", ".m3u8", ".webm", ".mkv"};

    // ------------------------------------------------------------------------------------------
    // Device and version
    // ------------------------------------------------------------------------------------------

    /**
     * Creates the device identifier (only once) and saves it in the preferences.
     */
    public static void buildDeviceId(Context ctx) {
        // loadUserPreference gives an empty string, not null, when the key is missing; a stored
        // value that cannot be decrypted throws IllegalArgumentException here instead of leading
        // to a new id.
        String id = loadUserPreference(ctx, DEVICE_ID_KEY);
        if (id == null || id.isEmpty()) {
            id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing ANDROID_ID, or the single fixed value listed here, is replaced by a random
            // UUID.
            if (id == null || id.isEmpty() || "9774d56d682e549c".equals(id))
                id = UUID.randomUUID().toString();
            // Saved before use, so later runs read the same id back even if ANDROID_ID changes.
            saveUserPreference(ctx, DEVICE_ID_KEY, id);
        }
        deviceId = id;
    }

    public static String getDeviceId(Context ctx) {
        // Built lazily on first use, also reading or creating the persisted value.
        if (deviceId == null || deviceId.isEmpty())
            buildDeviceId(ctx);
        return deviceId;
    }

    private static PackageInfo getPackageInfo(Context ctx) {
        try {
            // Flags 0 because only the basic version fields are read.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            // Any lookup failure becomes null, which both version methods turn into an empty
            // string.
            return null;
        }
    }

    public static String getAppVersion(Context ctx) {
        PackageInfo pi = getPackageInfo(ctx);
        return pi == null || pi.versionName == null ? "" : pi.versionName;
    }

    public static String getAppFullVersion(Context ctx) {
        PackageInfo pi = getPackageInfo(ctx);
        if (pi == null)
            return "";
        // For example versionName 2.4 and versionCode 31 give "2.4 (31)".
        return (pi.versionName == null ? "" : pi.versionName) + " (" + pi.versionCode + ")";
    }

    /**
     * The user's push channels: one for each group ("GROUP_<id>"); without groups, the event's
     * group 0.
     */
    public static List<String> buildPushChannel(Context ctx) {
        Digivents app = (Digivents) ctx.getApplicationContext();
        List<String> channels = new ArrayList<String>();
        String groups = app.getApplicationData().GROUPS();
        if (groups != null) {
            // GROUPS is a comma-separated list; blanks are skipped and repeats dropped, e.g. "
            // 5,7,,5" gives GROUP_5 and GROUP_7 in that order.
            for (String g : groups.split(",")) {
                if (!g.trim().isEmpty() && !channels.contains("GROUP_" + g.trim()))
                    channels.add("GROUP_" + g.trim());
            }
        }
        // Without any usable group the list holds exactly one channel built from GRUPPO_0_ID, so
        // the result is never empty.
        if (channels.isEmpty())
            channels.add("GROUP_" + app.getConfigConstants().GRUPPO_0_ID);
        return channels;
    }

    /**
     * Screen size in pixels. The value is remembered, so a caller without a context (null) gets
     * the one read last time.
     */
    public static Point getDisplaySize(Context ctx) {
        // A non-null context always refreshes the cache, so width and height follow the current
        // orientation; a null context refreshes only when nothing is cached, reading the system
        // resources.
        if (ctx != null || displaySize == null) {
            DisplayMetrics dm = ctx != null ? ctx.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
            displaySize = new Point(dm.widthPixels, dm.heightPixels);
        }
        // A copy is returned so a caller changing the Point does not change the cached one.
        return new Point(displaySize);
    }

    public static float getDensity(Context ctx) {
        // Same caching rule as getDisplaySize, with 0 meaning not read yet.
        if (ctx != null || density == 0) {
            DisplayMetrics dm = ctx != null ? ctx.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
            density = dm.density;
        }
        return density;
    }

    // ------------------------------------------------------------------------------------------
    // URL
    // ------------------------------------------------------------------------------------------

    /**
     * Sets the parameter name=value in the url's query, replacing the value if already there.
     */
    public static String checkUrlParameters(String url, String name, String value) {
        if (url == null)
            return null;
        // The fragment is cut off and added back at the end so the parameter goes into the query,
        // not after "#".
        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        String v = value == null ? "" : value;
        // The name is quoted so any regex characters in it match literally; only the first
        // occurrence is replaced and its "?" or "&" prefix is kept. A null value is written as an
        // empty one, e.g. "L=".
        Matcher m = Pattern.compile("([?&])" + Pattern.quote(name) + "=[^&]*").matcher(url);
        // For example "a?x=1&L=it#t" with name L and value en gives "a?x=1&L=en#t", while "a" with
        // no query gives "a?L=en".
        if (m.find())
            url = url.substring(0, m.start()) + m.group(1) + name + "=" + v + url.substring(m.end());
        else
            url = url + (url.contains("?") ? "&" : "?") + name + "=" + v;
        return url + fragment;
    }

    public static String buildExportUrl(Digivents digivents, int releaseParserEngine, String tipo, Map<String, String> extraParams) {
        return Gateway.buildExportUrl(digivents, releaseParserEngine, tipo, extraParams);
    }

    public static String getHtmlToolbarPositionFromObjKeySet(Map<String, Object> obj) {
        // The key match ignores case; a missing or blank value defaults to "bottom".
        String v = findValue(obj, "TOOLBAR_POSITION");
        return v == null || v.isEmpty() ? "bottom" : v;
    }

    public static String getHtmlToolbarPositionFromObjKeySet(Oggetto oggetto) {
        return getHtmlToolbarPositionFromObjKeySet(toMap(oggetto));
    }

    /**
     * "S" or "N"; "S" when the object does not say.
     */
    public static String getBackButtonVisibleFromObjKeySet(Map<String, Object> obj) {
        String v = findValue(obj, "BACK_BUTTON_VISIBLE");
        if (v == null || v.isEmpty())
            return "S";
        // Any value convertToBool does not take as true, such as "no" or "0", gives "N".
        return convertToBool(v) ? "S" : "N";
    }

    public static String getBackButtonVisibleFromObjKeySet(Oggetto oggetto) {
        return getBackButtonVisibleFromObjKeySet(toMap(oggetto));
    }

    /**
     * A later attribute with the same name overwrites an earlier one; a null object gives an empty
     * map, which leads to the defaults.
     */
    private static Map<String, Object> toMap(Oggetto oggetto) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (oggetto != null) {
            for (Oggetto.Attributo a : oggetto.attributi())
                map.put(a.name, a.value);
        }
        return map;
    }

    private static String findValue(Map<String, Object> obj, String name) {
        if (obj == null)
            return null;
        // All keys are scanned because the match ignores case; if several keys differ only in
        // case, the first non-null one in the map's iteration order wins.
        for (String k : obj.keySet()) {
            if (k != null && k.equalsIgnoreCase(name) && obj.get(k) != null)
                return obj.get(k).toString().trim();
        }
        return null;
    }

    /**
     * Address of an event image: relative ones are under BASE_URL.
     */
    public static String drawableUrl(String ref) {
        if (ref == null)
            return null;
        String r = ref.trim();
        // Absolute http, https and file references are returned trimmed but otherwise unchanged;
        // the scheme check ignores case only for http and https.
        if (r.toLowerCase().startsWith("http://") || r.toLowerCase().startsWith("https://") || r.startsWith("file:"))
            return r;
        // Leading slashes are stripped so the reference is appended to BASE_URL as a relative
        // path, e.g. "/img/a.png" gives BASE_URL + "img/a.png".
        while (r.startsWith("/"))
            r = r.substring(1);
        return ApplicationData_V2.BASE_URL + r;
    }

    /**
     * The scale does not change the address: it shrinks the image only when it is decoded.
     */
    public static String drawableUrl(String ref, int scale) {
        return drawableUrl(ref);
    }

    public static Drawable createDrawable(Digivents digivents, String ref) throws Exception {
        return createDrawable(digivents, ref, 1);
    }

    /**
     * Downloads the image (or takes it from IoUtils' cache) and decodes it shrunk by scale.
     */
    public static Drawable createDrawable(Digivents digivents, String ref, int scale) throws Exception {
        String url = drawableUrl(ref, scale);
        // Only a null ref is rejected here: an empty one resolves to BASE_URL itself.
        if (url == null || url.isEmpty())
            throw new IllegalArgumentException("image url");
        byte[] buffer = IoUtils.getFile(digivents, url);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A scale below 1 is raised to 1; for example scale 2 decodes at half the width and half
        // the height, a quarter of the pixels.
        opt.inSampleSize = Math.max(1, scale);
        Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opt);
        // decodeByteArray gives null for bytes that are not an image, such as an error page, and
        // that is reported as an exception with the url.
        if (bmp == null)
            throw new IllegalArgumentException("not an image: " + url);
        return new BitmapDrawable(digivents.getResources(), bmp);
    }

    private static boolean hasExtension(String url, String[] exts) {
        if (url == null)
            return false;
        String u = url.toLowerCase();
        // The query is dropped, so "a.pdf?v=2" still counts as a pdf.
        int q = u.indexOf('?');
        if (q >= 0)
            u = u.substring(0, q);
        for (String e : exts) {
            if (u.endsWith(e))
                return true;
        }
        return false;
    }

    public static boolean isUrlImage(String url) {
        return hasExtension(url, IMAGE_EXT);
    }

    public static boolean isUrlVideo(String url) {
        return hasExtension(url, VIDEO_EXT);
    }

    public static boolean isUrlPdf(String url) {
        return hasExtension(url, new String[]{".pdf"});
    }

    public static String getFileNameFromPath(String path) {
        if (path == null)
            return null;
        String p = path;
        int q = p.indexOf('?');
        if (q >= 0)
            p = p.substring(0, q);
        // Everything after the last "/", query excluded; a path without "/" is returned whole.
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public static String getContentType(String fileName) {
        // Spaces are escaped before the extension is taken, and the extension is lowercased for
        // the MIME lookup.
        String ext = MimeTypeMap.getFileExtensionFromUrl(fileName == null ? "" : fileName.replace(" ", "%20"));
        String type = null;
        if (ext != null && !ext.isEmpty())
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        if (type == null && isUrlPdf(fileName))
            type = "application/pdf";
        return type == null ? "*/*" : type;
    }

    /**
     * GET of the url; returns the body of the response.
     */
    public static String sendRequestGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // 30-second connect and read timeouts; the call blocks, so it must not run on the main
            // thread, where Android refuses network access.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // Status 400 and above is raised as an error instead of reading the error body.
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + url);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                bos.write(buf, 0, n);
            in.close();
            // The bytes are decoded as UTF-8, whatever charset the server declares.
            return new String(bos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers get a RuntimeException with the same
            // message and cause.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Links inside the contents
    // ------------------------------------------------------------------------------------------

    /**
     * Urls that do not open a web page (store, phone, mail, external apps, the app's links):
     * they are opened here and the method returns true.
     */
    public static boolean handleComplexUrl(Digivents digivents, String url, TipoOggetto to) {
        if (url == null || url.trim().isEmpty())
            return false;
        String u = url.trim();
        String lower = u.toLowerCase();
        Intent i = null;
        // Store, phone, mail and map schemes go straight to an ACTION_VIEW intent.
        if (lower.startsWith("market://") || lower.startsWith("tel:") || lower.startsWith("mailto:") || lower.startsWith("geo:")) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
        } else if (lower.startsWith("intent://") && lower.contains("package=")) {
            int start = u.indexOf("package=") + "package=".length();
            int end = u.indexOf(";", start);
            String pkg = end > start ? u.substring(start, end) : u.substring(start);
            i = digivents.getPackageManager().getLaunchIntentForPackage(pkg);
            // If that app is not installed, its store page is opened instead.
            if (i == null)
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        } else if (lower.startsWith("eventsapp" + digivents.getApplicationData().ID_EVENTO() + "://")) {
            Uri uri = Uri.parse(u);
            String host = uri.getHost() == null ? "" : uri.getHost();
            if ("networking".equals(host)) {
                i = new Intent(digivents, NetworkingActivity.class);
            } else if ("oggetto".equals(host)) {
                // The path "/123" gives 123; a non-numeric path gives 0 and no intent is made, so
                // the method returns false.
                long id = parseLong(uri.getPath());
                if (id > 0) {
                    i = new Intent(digivents, OggettoActivity.class);
                    i.putExtra("IdOggetto", id);
                }
            }
        }
        // false tells the caller to treat the url as an ordinary page.
        if (i == null)
            return false;
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            digivents.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true even when starting the activity threw, because the url was recognised.
        return true;
    }

    /**
     * The app's link "eventsapp<idEvento>://<host>/<id>" inside the contents. true if handled.
     */
    public static boolean handleDigiventsDeepLink(Activity act, GoogleAnalyticsTracker tracker, Statistica stat, String url) {
        Digivents digivents = (Digivents) act.getApplicationContext();
        // The scheme check here is case-sensitive, while handleComplexUrl lowercases the url
        // first.
        if (url == null || !url.startsWith("eventsapp" + digivents.getApplicationData().ID_EVENTO() + "://"))
            return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost() == null ? "" : uri.getHost();
        // The id is read from the path for every host; hosts that need no id get 0.
        long id = parseLong(uri.getPath());
        switch (host) {
            case "tipooggetto": {
                TipoOggetto to = digivents.getApplicationData().findTipoOggetto(id);
                if (to != null)
                    DeaActivity.avviaActivity(act, stat, to, DeaActivity.createIntentForTO(tracker, act, to));
                // Recognised links return true even when the id finds nothing, so the caller does
                // not load them as pages.
                return true;
            }
            case "funzione": {
                Funzione f = digivents.getApplicationData().findFunzione(id);
                // A function link opens only when the current screen is a DeaActivity, which
                // builds the intent.
                if (f != null && act instanceof DeaActivity) {
                    Intent i = ((DeaActivity) act).createIntentForToFromFunzione(f);
                    if (i != null)
                        act.startActivity(i);
                }
                return true;
            }
            case "oggetto":
                if (id > 0) {
                    Intent i = new Intent(act, OggettoActivity.class);
                    i.putExtra("IdOggetto", id);
                    act.startActivity(i);
                }
                return true;
            case "networking":
                act.startActivity(new Intent(act, NetworkingActivity.class));
                return true;
            default:
                // Unknown hosts return false so the caller can handle the url another way.
                return false;
        }
    }

    private static long parseLong(String path) {
        try {
            // All slashes are removed, so "/12/" and "12" both give 12; null or non-numeric input
            // gives 0.
            return Long.parseLong(path == null ? "" : path.replace("/", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void listViewOggettiItemClick(Activity act, long idOggetto, long idTipoOggetto) {
        Intent i = new Intent(act, OggettoActivity.class);
        i.putExtra("IdOggetto", idOggetto);
        i.putExtra("IdTipoOggetto", idTipoOggetto);
        act.startActivity(i);
    }

    /**
     * Shows the bookable session: name, period, place and description.
     */
    public static void showBookingSessionView(Context ctx, long idSessione) {
        Digivents digivents = (Digivents) ctx.getApplicationContext();
        SessioneCheckin s = digivents.getApplicationData().findSessioneCheckin(idSessione);
        // Unknown session id: nothing is shown.
        if (s == null)
            return;
        StringBuilder body = new StringBuilder();
        if (s.getSessione_ValidoDal() != null) {
            // Start date and time, then " - " and the end time when there is one; the lines are
            // joined with HTML line breaks.
            body.append(DigiventsDateUtils.formatDate(ctx, s.getSessione_ValidoDal(), true)).append(" ")
                    .append(DigiventsDateUtils.formatTime(ctx, s.getSessione_ValidoDal(), true));
            if (s.getSessione_ValidoAl() != null)
                body.append(" - ").append(DigiventsDateUtils.formatTime(ctx, s.getSessione_ValidoAl(), true));
            body.append("<br />");
        }
        if (s.getLocation() != null && !s.getLocation().isEmpty())
            body.append(s.getLocation()).append("<br />");
        if (s.getDescrizione() != null)
            body.append(s.getDescrizione());
        Intent i = new Intent(ctx, MessaggioActivity.class);
        i.putExtra("subject", s.getNome() == null ? "" : s.getNome());
        i.putExtra("body", body.toString());
        // A context that is not an activity needs NEW_TASK to start one.
        if (!(ctx instanceof Activity))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    public static void composeMessage(Activity act, String text, String number) {
        // smsto: opens an SMS composer with the text filled in; a null number leaves the recipient
        // empty for the user to choose.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
        i.putExtra("sms_body", text);
        try {
            act.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Web page of the privacy notice; returnClass is the screen to open again when the notice
     * is accepted.
     */
    public static Intent showInformativaPrivacyWeb(Activity act, long idEvento, Class<?> returnClass) {
        Digivents digivents = (Digivents) act.getApplicationContext();
        // For example event 12 with language "it" gives DIGIVENTS_API_URL +
        // "/12/Privacy.aspx?Lingua=it&UDID=" followed by the device id.
        String url = ApplicationData_V2.DIGIVENTS_API_URL + "/" + idEvento + "/Privacy.aspx";
        url = checkUrlParameters(url, "Lingua", digivents.getApplicationData().LINGUA);
        url = checkUrlParameters(url, "UDID", getDeviceId(digivents));
        Intent i = new Intent(act, HtmlActivity.class);
        i.putExtra("url", url);
        i.putExtra("titolo", act.getString(R.string.privacy_policy));
        if (returnClass != null)
            i.putExtra("clazz", returnClass.getName());
        // The intent is returned, not started, so the caller decides how to launch it.
        return i;
    }

    /**
     * List of the objects inside container. A touch on a row opens the object (or the user
     * profile, or the bookmark's pdf).
     */
    public static ListView buildObjectList(final Activity act, LinearLayout container, List<Map<String, Object>> oggetti,
                                           final long idTipoOggetto, boolean clickable, boolean longClickable) {
        ListView lv = new ListView(act);
        lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        lv.setDivider(null);
        // A transparent cache hint keeps the list background from turning dark while scrolling.
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setAdapter(new TypefacedDynamicAdapter(act, oggetti));
        lv.setLongClickable(longClickable);
        if (clickable) {
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    // Rows are the maps passed in oggetti, as held by the adapter.
                    Map<String, Object> obj = (Map<String, Object>) parent.getItemAtPosition(position);
                    if (obj == null)
                        return;
                    // Rows are routed in this order: user profiles, then bookmarks with a pdf and
                    // no positive Id, then ordinary objects.
                    if ("ViewUserProfile".equals(obj.get("objType"))) {
                        Intent i = new Intent(act, ViewProfileActivity.class);
                        i.putExtra(ViewProfileActivity.PARAM_USER_ID, parseLong(String.valueOf(obj.get("Id"))));
                        act.startActivity(i);
                    } else if (obj.get("fabipdf") != null && parseLong(String.valueOf(obj.get("Id"))) <= 0) {
                        Intent i = new Intent(act, PdfViewerActivity.class);
                        i.putExtra("pdf", obj.get("fabipdf").toString());
                        i.putExtra("titolo", obj.get("titolo") == null ? "" : obj.get("titolo").toString());
                        act.startActivity(i);
                    } else {
                        long id = parseLong(String.valueOf(obj.get("Id")));
                        // A row's own IdTipoOggetto takes precedence over the list's
                        // idTipoOggetto.
                        long idTo = obj.get("IdTipoOggetto") != null ? parseLong(String.valueOf(obj.get("IdTipoOggetto"))) : idTipoOggetto;
                        listViewOggettiItemClick(act, id, idTo);
                    }
                }
            });
        }
        container.addView(lv);
        return lv;
    }

    public static boolean checkPermissions(Activity act, int requestCode, String... permissions) {
        return PermissionsUtils.checkForPermissions(act, requestCode, permissions);
    }

    // ------------------------------------------------------------------------------------------
    // User
    // ------------------------------------------------------------------------------------------

    /**
     * Replaces the variables [[Campo]] (or [[[campo]]]) with the user's data: the name of a
     * field of the user, name/surname and event_name. Unknown variables become empty.
     */
    public static String replaceUserVars(Context ctx, EvtUser user, String text) {
        if (text == null)
            return null;
        Digivents digivents = (Digivents) ctx.getApplicationContext();
        // Matches [[name]] and [[[name]]], the third bracket on either side being optional; the
        // name may not contain brackets. For example "Hi [[name]]" becomes "Hi " followed by the
        // user's getNome().
        Matcher m = Pattern.compile("\\[\\[\\[?([^\\[\\]]+)\\]?\\]\\]").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1).trim();
            String value = "";
            // event_name is resolved even without a user; every other name needs a user, otherwise
            // it becomes empty.
            if (name.equalsIgnoreCase("event_name")) {
                if (digivents.getApplicationData().evento() != null)
                    value = digivents.getApplicationData().evento().getDenominazione();
            } else if (user != null) {
                if (name.equalsIgnoreCase("name"))
                    value = user.getNome();
                else if (name.equalsIgnoreCase("surname"))
                    value = user.getCognome();
                else
                    value = userField(user, name);
            }
            // quoteReplacement keeps any dollar signs and backslashes in the value literal instead
            // of letting them act as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String userField(EvtUser user, String name) {
        // Fields are matched by name ignoring case; the first match is read even when private, its
        // accessibility is restored afterwards, and a read failure gives an empty string.
        for (Field f : ClassUtils.getFields(user.getClass())) {
            if (f.getName().equalsIgnoreCase(name)) {
                boolean acc = f.isAccessible();
                try {
                    f.setAccessible(true);
                    Object v = f.get(user);
                    return v == null ? "" : v.toString();
                } catch (Exception e) {
                    return "";
                } finally {
                    f.setAccessible(acc);
                }
            }
        }
        return "";
    }

    /**
     * Personal QR code of the logged-in user (his QrCode), to show for the business-card
     * exchange.
     */
    public static Bitmap generateMyQrCode(Activity act) {
        Digivents digivents = (Digivents) act.getApplicationContext();
        EvtUser user = digivents.getApplicationData().USER_FULL();
        String content = user == null ? null : user.getQrCode();
        if (content == null || content.isEmpty())
            content = String.valueOf(digivents.getApplicationData().ID_USER());
        // The side is 70% of the screen width with a floor of 200 px; e.g. a 1080 px wide screen
        // gives 756.
        int size = Math.max(200, (int) (getDisplaySize(act).x * 0.7));
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++)
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            // An encoding failure gives null, so callers must check the result.
            return null;
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    // ------------------------------------------------------------------------------------------
    // Preferences (same file and same encryption as Preferences)
    // ------------------------------------------------------------------------------------------

    public static String loadUserPreference(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences(ApplicationData_V2.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Values are stored as Base64 of the bytes encrypted by IoUtils; a missing or blank entry
        // returns an empty string, not null.
        String enc = sp.getString(key, "");
        if (enc == null || enc.trim().isEmpty())
            return "";
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(enc, Base64.DEFAULT));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            IoUtils.decrypt(bis, bos);
            // Decoded with the platform default charset, the same one getBytes uses in
            // saveUserPreference.
            return new String(bos.toByteArray());
        } catch (Exception e) {
            // A value that fails to decode or decrypt surfaces as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public static void saveUserPreference(Context ctx, String key, String value) {
        SharedPreferences sp = ctx.getSharedPreferences(ApplicationData_V2.PREFERENCE_NAME, Context.MODE_PRIVATE);
        try {
            String enc = value;
            // Null or blank values are stored without encryption; loadUserPreference reads them
            // back as an empty string, and putString with null removes the key.
            if (value != null && value.trim().length() > 0) {
                ByteArrayInputStream bis = new ByteArrayInputStream(value.getBytes());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IoUtils.encrypt(bis, bos);
                enc = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            }
            // apply writes to disk in the background, while the new value is visible to readers of
            // the same preferences at once.
            sp.edit().putString(key, enc).apply();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Views
    // ------------------------------------------------------------------------------------------

    public static void setAppFont(ViewGroup group, Context ctx) {
        if (group == null)
            return;
        for (int k = 0; k < group.getChildCount(); k++) {
            View v = group.getChildAt(k);
            // Recurses into nested groups; buttons and edit fields are changed too, since they
            // extend TextView.
            if (v instanceof ViewGroup)
                setAppFont((ViewGroup) v, ctx);
            else if (v instanceof TextView)
                setTextViewTypeface((TextView) v);
        }
    }

    /**
     * The app's font on the text, in bold if the text was; FontAwesome icons stay.
     */
    public static void setTextViewTypeface(TextView tv) {
        // Font Awesome views keep their icon font.
        if (tv == null || tv instanceof TextAwesome || tv instanceof ButtonAwesome)
            return;
        Digivents digivents = (Digivents) tv.getContext().getApplicationContext();
        Typeface current = tv.getTypeface();
        // Only the bold flag is kept; any other style is replaced by the app's normal or bold
        // font.
        boolean bold = current != null && current.isBold();
        Typeface tf = bold ? FontSettings.getFontBold(digivents) : FontSettings.getFontNormal(digivents);
        // When the app font is not available the current typeface stays.
        if (tf != null)
            tv.setTypeface(tf);
    }

    public static void setViewGroupTextColor(ViewGroup group, int color) {
        if (group == null)
            return;
        for (int k = 0; k < group.getChildCount(); k++) {
            View v = group.getChildAt(k);
            if (v instanceof ViewGroup)
                setViewGroupTextColor((ViewGroup) v, color);
            else if (v instanceof TextView)
                ((TextView) v).setTextColor(color);
        }
    }

    public static void setTextViewColor(TextView tv, int color) {
        if (tv != null)
            tv.setTextColor(color);
    }

    // ------------------------------------------------------------------------------------------
    // Messages
    // ------------------------------------------------------------------------------------------

    public static ProgressDialog showWaitDialog(Activity act, boolean cancelable) {
        // An indeterminate spinner titled with the app name; cancelable decides whether back can
        // dismiss it.
        return ProgressDialog.show(act, act.getString(R.string.app_name), act.getString(R.string.please_wait), true, cancelable);
    }

    public static void showToast(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context ctx, int messageRes) {
        Toast.makeText(ctx, messageRes, Toast.LENGTH_LONG).show();
    }

    public static void showAlert(Context ctx, String message) {
        showAlert(ctx, ctx.getString(R.string.app_name), message, null);
    }

    public static void showAlert(Context ctx, int messageRes) {
        showAlert(ctx, ctx.getString(R.string.app_name), ctx.getString(messageRes), null);
    }

    public static void showAlert(Context ctx, int messageRes, DialogInterface.OnClickListener listener) {
        showAlert(ctx, ctx.getString(R.string.app_name), ctx.getString(messageRes), listener);
    }

    /**
     * With a listener the dialog cannot be dismissed by back or an outside touch, so the user must
     * press OK and the listener runs; without one it can be cancelled freely.
     */
    public static void showAlert(Context ctx, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(listener == null)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * Asks for confirmation (with an optional input view) before running positive.
     */
    public static void showInputDialog(Activity act, int messageRes, View inputView,
                                       DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        AlertDialog.Builder b = new AlertDialog.Builder(act)
                .setTitle(R.string.app_name)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, negative);
        if (inputView != null)
            b.setView(inputView);
        b.show();
    }

    public static void traceAndNotifyError(Digivents digivents, Exception e, boolean notify) {
        DigiventsLogUtils.traceError(digivents, e);
        // The error is always logged; the toast shows the message or, when there is none, the
        // exception's toString.
        if (notify && e != null)
            showToast(digivents, e.getMessage() == null ? e.toString() : e.getMessage());
    }

    public static void deleteNotification(Context ctx, int notificationId) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel(notificationId);
    }

    // ------------------------------------------------------------------------------------------
    // Text and dates
    // ------------------------------------------------------------------------------------------

    public static String stripAccent(String s) {
        if (s == null)
            return "";
        // NFD splits accented letters into base letter plus marks, which are then removed, e.g.
        // "città" gives "citta".
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static boolean convertToBool(String value) {
        if (value == null)
            return false;
        String v = value.trim();
        // True, ignoring case and surrounding spaces, for "true", "S", "SI", "Y", "YES" and "1";
        // anything else, null included, is false.
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("S") || v.equalsIgnoreCase("SI")
                || v.equalsIgnoreCase("Y") || v.equalsIgnoreCase("YES") || v.equals("1");
    }

    public static Date truncDate(Date date) {
        // Uses the default time zone, so the result is local midnight of the same day.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static int dammiAnno(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Year in the default calendar and time zone, so a date near midnight can fall in a
        // different year elsewhere.
        return c.get(Calendar.YEAR);
    }
}
