package com.garvezo.pushnotifications.callbacks;

import android.content.Context;

import com.onesignal.OSNotification;

import org.json.JSONObject;

/**
 * Base of the callbacks handed to the provider. It keeps the application context and turns a
 * notification into {@link PushCallbackParams}.
 */
public abstract class PushCallback {

    private Context applicationContext;

    public PushCallback(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    protected static PushCallbackParams buildParams(OSNotification notification) {
        JSONObject pushData = notification.payload != null ? notification.payload.additionalData : null;
        return new PushCallbackParams(pushData, notification.isAppInFocus, notification.androidNotificationId);
    }

    /**
     * What the app reads of a push. The push data is the custom data sent with the push: a chat
     * message carries "sender_ID", a message of the inbox "message_ID", a social push
     * "is_from_social" set to true.
     */
    public static class PushCallbackParams {

        private JSONObject pushData;
        private boolean appInFocus;
        private int androidNotificationId;

        public PushCallbackParams(JSONObject pushData, boolean appInFocus, int androidNotificationId) {
            this.pushData = pushData;
            this.appInFocus = appInFocus;
            this.androidNotificationId = androidNotificationId;
        }

        public JSONObject getPushData() {
            return pushData;
        }

        public boolean isAppInFocus() {
            return appInFocus;
        }

        public int getAndroidNotificationId() {
            return androidNotificationId;
        }

        public boolean isChatMessage() {
            return data() != null && data().has("sender_ID");
        }

        public boolean isPushMessage() {
            return data() != null && data().has("message_ID");
        }

        public boolean isSocialPush() {
            return data() != null && data().optBoolean("is_from_social");
        }

        /**
         * The custom data, also when it comes nested under "additionalData" (the receivers unwrap
         * it the same way).
         */
        private JSONObject data() {
            return pushData != null && pushData.has("additionalData") ? pushData.optJSONObject("additionalData") : pushData;
        }
    }
}
