/*
 * Stand-in for the OneSignal push SDK: the content of a notification (see OneSignal).
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public String notificationID;

    public String title;

    public String body;

    public JSONObject additionalData;
}
