/*
 * Stand-in for the OneSignal push SDK (3.x calls made by OneSignalProvider). There is no push
 * service here: init keeps the registration under a device id generated once and stored in the
 * app's preferences, the tags are kept in the same preferences, and the host (a test or the start
 * harness) hands a notification to the registered handlers with deliverNotification and opens it
 * with openNotification.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    private static final String PREFS = "onesignal_stand_in";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_TAGS = "tags";

    // OneSignalProvider reads and resets these two by reflection, by name.
    private static String appId;
    private static boolean initDone;

    private static Context appContext;
    private static String googleProjectNumber;
    private static String userId;
    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;
    private static OSInFocusDisplayOption inFocusDisplaying;
    private static int lastNotificationId;

    public static synchronized void init(Context context, String googleProjectNumber, String oneSignalAppId,
                                         NotificationOpenedHandler notificationOpenedHandler,
                                         NotificationReceivedHandler notificationReceivedHandler) {
        if (initDone && oneSignalAppId != null && oneSignalAppId.equals(appId))
            return;
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        OneSignal.googleProjectNumber = googleProjectNumber;
        appId = oneSignalAppId;
        openedHandler = notificationOpenedHandler;
        receivedHandler = notificationReceivedHandler;

        SharedPreferences prefs = prefs();
        userId = prefs.getString(KEY_DEVICE_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, userId).apply();
        }
        initDone = true;
    }

    /**
     * Hands the device id to the handler on the main thread. There is no push token, so the
     * registration id is null.
     */
    public static void idsAvailable(final IdsAvailableHandler handler) {
        final String id;
        synchronized (OneSignal.class) {
            if (!initDone)
                return;
            id = userId;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(id, null);
            }
        });
    }

    public static synchronized void setInFocusDisplaying(OSInFocusDisplayOption displayOption) {
        inFocusDisplaying = displayOption;
    }

    public static synchronized void sendTag(String key, String value) {
        JSONObject tags = readTags();
        try {
            tags.put(key, value);
        } catch (JSONException ignored) {
        }
        writeTags(tags);
    }

    public static synchronized void deleteTag(String key) {
        JSONObject tags = readTags();
        tags.remove(key);
        writeTags(tags);
    }

    public static synchronized void deleteTags(Collection<String> keys) {
        JSONObject tags = readTags();
        for (String key : keys)
            tags.remove(key);
        writeTags(tags);
    }

    /**
     * Hands a copy of the device's tags to the handler on the main thread.
     */
    public static void getTags(final GetTagsHandler handler) {
        final JSONObject tags;
        synchronized (OneSignal.class) {
            tags = readTags();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.tagsAvailable(tags);
            }
        });
    }

    /**
     * For the host: a notification arrives for this device. It gets the next Android notification
     * id and goes to the received handler that init registered. Returns null when init has not run.
     */
    public static OSNotification deliverNotification(String title, String body, JSONObject additionalData, boolean appInFocus) {
        NotificationReceivedHandler handler;
        OSNotification notification = new OSNotification();
        synchronized (OneSignal.class) {
            if (!initDone)
                return null;
            handler = receivedHandler;
            notification.androidNotificationId = ++lastNotificationId;
        }
        notification.isAppInFocus = appInFocus;
        notification.payload = new OSNotificationPayload();
        notification.payload.notificationID = UUID.randomUUID().toString();
        notification.payload.title = title;
        notification.payload.body = body;
        notification.payload.additionalData = additionalData;
        if (handler != null)
            handler.notificationReceived(notification);
        return notification;
    }

    /**
     * For the host: the user taps a delivered notification. It goes to the opened handler that
     * init registered.
     */
    public static void openNotification(OSNotification notification) {
        NotificationOpenedHandler handler;
        synchronized (OneSignal.class) {
            handler = openedHandler;
        }
        if (handler == null)
            return;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        handler.notificationOpened(result);
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject readTags() {
        if (appContext == null)
            return new JSONObject();
        try {
            return new JSONObject(prefs().getString(KEY_TAGS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void writeTags(JSONObject tags) {
        if (appContext != null)
            prefs().edit().putString(KEY_TAGS, tags.toString()).apply();
    }
}
