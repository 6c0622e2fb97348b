/*
 * Stand-in for the OneSignal push SDK: what the opened handler gets when a notification is tapped
 * (see OneSignal).
 */
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;
}
