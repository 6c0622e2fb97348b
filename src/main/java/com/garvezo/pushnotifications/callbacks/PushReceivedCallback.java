package com.garvezo.pushnotifications.callbacks;

import android.content.Context;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

/**
 * Called when a push arrives, whether the app is in focus or not.
 */
public abstract class PushReceivedCallback extends PushCallback implements OneSignal.NotificationReceivedHandler {

    public PushReceivedCallback(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    public void notificationReceived(OSNotification notification) {
        onPushReceived(buildParams(notification));
    }

    protected abstract void onPushReceived(PushCallbackParams pushCallbackParams);
}
