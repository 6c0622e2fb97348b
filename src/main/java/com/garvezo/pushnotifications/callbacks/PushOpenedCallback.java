/*
 * Adapts the provider's notification-opened handler: each tap is turned into PushCallbackParams by
 * buildParams and handed to the subclass's onPushOpened, on the thread the provider calls it from.
 */
package com.garvezo.pushnotifications.callbacks;

import android.content.Context;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

/**
 * Called when the user taps a push.
 */
public abstract class PushOpenedCallback extends PushCallback implements OneSignal.NotificationOpenedHandler {

    public PushOpenedCallback(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        onPushOpened(buildParams(result.notification));
    }

    /**
     * The params also carry isAppInFocus, so one implementation can tell a tap made while the app
     * was showing from one that launched it.
     */
    protected abstract void onPushOpened(PushCallbackParams pushCallbackParams);
}
