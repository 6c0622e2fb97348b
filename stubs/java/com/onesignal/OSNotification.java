/*
 * Stand-in for the OneSignal push SDK: a notification as the handlers receive it (see OneSignal).
 */
package com.onesignal;

public class OSNotification {

    public boolean isAppInFocus;

    public int androidNotificationId;

    public OSNotificationPayload payload;
}
