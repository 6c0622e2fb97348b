/*
 * Turns an incoming push into a local broadcast, but only while the app is in focus. A chat push
 * carries the sender id and the notification id, a push message carries only the notification id,
 * and a social push sends a bare UPDATE_UI action. When the app is not in focus, nothing happens
 * here.
 */
package com.raltalix.digivents.application.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvezo.pushnotifications.callbacks.PushCallback;
import com.garvezo.pushnotifications.callbacks.PushReceivedCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceived extends PushReceivedCallback {

    public PushReceived(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    protected void onPushReceived(PushCallback.PushCallbackParams pushCallbackParams) {
        try {
            JSONObject jsonData = pushCallbackParams.getPushData();
            // Uses the same "additionalData" unwrapping as PushOpened, so both read keys from the
            // same level.
            if(jsonData != null && jsonData.has("additionalData"))
                jsonData = jsonData.getJSONObject("additionalData");

            // Out of focus the method returns without effect, leaving any display to other code.
            if (pushCallbackParams.isAppInFocus()) {
                if(pushCallbackParams.isChatMessage()) {
                    Intent intent = new Intent("com.digivents.action.CHAT_MESSAGE_RECEIVED");
                    intent.putExtra("idUser", jsonData.getLong("sender_ID"));
                    intent.putExtra("notificationId", pushCallbackParams.getAndroidNotificationId());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
                else
                if (pushCallbackParams.isPushMessage()) {
                    Intent intent = new Intent("com.digivents.action.PUSH_MESSAGE_RECEIVED");
                    intent.putExtra("notificationId", pushCallbackParams.getAndroidNotificationId());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                } else if(pushCallbackParams.isSocialPush()){
                    Intent intent = new Intent ("com.digivents.action.UPDATE_UI");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        }catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

}
