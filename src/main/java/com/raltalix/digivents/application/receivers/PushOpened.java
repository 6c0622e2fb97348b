/*
 * Routes a push notification the user has opened, according to the message type in the callback
 * parameters. Payload fields come from the nested "additionalData" object when present, otherwise
 * from the top-level data. While the app is in focus, chat and push messages are forwarded as
 * local broadcasts with their id and the Android notification id. Social pushes start the social
 * screen directly through SplashActivity. Out of focus, SplashActivity is launched in a new task
 * with a TARGET_ACTIVITY extra of CHAT, MESSAGE or SOCIAL. Any exception, including a missing JSON
 * key, is printed and the push is dropped.
 */
package com.raltalix.digivents.application.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvezo.pushnotifications.callbacks.PushCallback;
import com.garvezo.pushnotifications.callbacks.PushOpenedCallback;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.activities.SplashActivity;

import org.json.JSONObject;

public class PushOpened extends PushOpenedCallback {

    public PushOpened(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    protected void onPushOpened(PushCallback.PushCallbackParams pushCallbackParams){
        try {
            JSONObject jsonData = pushCallbackParams.getPushData();
            // Some payloads wrap their fields in "additionalData"; unwrapping here lets every
            // branch below read keys at one level.
            if(jsonData != null && jsonData.has("additionalData"))
                jsonData = jsonData.getJSONObject("additionalData");
            // This branch reads jsonData without a null check, so a payload-less push ends in the
            // catch at the bottom.
            if(pushCallbackParams.isAppInFocus()){
                if(pushCallbackParams.isChatMessage()){
                    Intent intent = new Intent("com.digivents.action.CHAT_MESSAGE_OPENED");
                    // sender_ID is required; if it is absent, getLong throws JSONException, which
                    // is caught below, and nothing is broadcast.
                    intent.putExtra("idUser", jsonData.getLong("sender_ID"));
                    intent.putExtra("notificationId", pushCallbackParams.getAndroidNotificationId());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
                else
                if (pushCallbackParams.isPushMessage()){
                    long idMessage = jsonData.getLong("message_ID");
                    Intent intent = new Intent("com.digivents.action.PUSH_MESSAGE_OPENED");
                    intent.putExtra("notificationId", pushCallbackParams.getAndroidNotificationId());
                    intent.putExtra("messageId", idMessage);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
                else {
                    // Types are tested in order: chat, then push, then anything else. Anything
                    // else needs is_from_social, and false does nothing.
                    boolean isFromSocial = jsonData.getBoolean("is_from_social");
                    if(isFromSocial){
                        long idTipoOggetto = jsonData.getLong("id_tipo_oggetto");
                        // id_wall and id_post are optional and default to 0. For example, a
                        // payload with only id_tipo_oggetto 5 gives the ids 5, 0, 0.
                        long idWall = 0;
                        long idPost = 0;
                        if(jsonData.has("id_wall"))
                            idWall = jsonData.getLong("id_wall");
                        if(jsonData.has("id_post"))
                            idPost = jsonData.getLong("id_post");
                        // The cast needs the application context to be the Digivents application
                        // class.
                        SplashActivity.startSocialActivity((Digivents)getApplicationContext(), idTipoOggetto, idWall, idPost, true);
                    }
                }
            }else{
                // Out of focus, a push without a payload is ignored rather than opening the app.
                if(jsonData != null){
                    if(pushCallbackParams.isChatMessage()){
                        Intent mainActivity = new Intent(getApplicationContext(), SplashActivity.class);
                        // NEW_TASK is needed to start an activity from the application context.
                        // MULTIPLE_TASK lets it open in a fresh task even if one already exists.
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        mainActivity.putExtra("idUser", jsonData.getLong("sender_ID"));
                        mainActivity.putExtra("TARGET_ACTIVITY", "CHAT");
                        getApplicationContext().startActivity(mainActivity);
                    }
                    else
                    if (pushCallbackParams.isPushMessage()){
                        long idMessage = jsonData.getLong("message_ID");
                        Intent mainActivity = new Intent(getApplicationContext(), SplashActivity.class);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        // The launch extras use message_ID, while the in-focus broadcast uses
                        // messageId, so receivers of each must read their own key.
                        mainActivity.putExtra("message_ID", idMessage);
                        mainActivity.putExtra("TARGET_ACTIVITY", "MESSAGE");
                        getApplicationContext().startActivity(mainActivity);
                    }
                    else
                    {
                        boolean isFromSocial = jsonData.getBoolean("is_from_social");
                        if(isFromSocial){
                            long idTipoOggetto = jsonData.getLong("id_tipo_oggetto");
                            long idWall = 0;
                            long idPost = 0;
                            if(jsonData.has("id_wall"))
                                idWall = jsonData.getLong("id_wall");
                            if(jsonData.has("id_post"))
                                idPost = jsonData.getLong("id_post");
                            // The social ids travel as ID_TO, ID_W and ID_P here, with the same 0
                            // defaults as the in-focus branch.
                            Intent mainActivity = new Intent(getApplicationContext(), SplashActivity.class);
                            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            mainActivity.putExtra("TARGET_ACTIVITY", "SOCIAL");
                            mainActivity.putExtra("ID_TO", idTipoOggetto);
                            mainActivity.putExtra("ID_W", idWall);
                            mainActivity.putExtra("ID_P", idPost);
                            getApplicationContext().startActivity(mainActivity);
                        }
                    }

                }
            }
        }
        catch (Exception ex){
            // Errors only reach the log; the opened push has no further effect.
            ex.printStackTrace();
        }
    }
}
