package com.garvezo.pushnotifications.providers;

import android.content.Context;

import com.garvezo.pushnotifications.OkHttpUtils;
import com.garvezo.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.garvezo.pushnotifications.callbacks.PushOpenedCallback;
import com.garvezo.pushnotifications.callbacks.PushReceivedCallback;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.garvezo.pushnotifications.dto.PushParams;
import com.garvezo.pushnotifications.services.PushService;
import com.google.gson.internal.LinkedTreeMap;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Push provider that reads messages and counts from the app's own API and maps channels to
 * OneSignal tags on the device.
 */
public class OneSignalProvider extends PushProvider {

    // Address of the push service's REST API (a setting).
    public static String API_URL = "https://onesignal.com/api/v1/";

    public OneSignalProvider(Context applicationContext, String googleProjectNumber, PushOpenedCallback pushOpenedCallback, PushReceivedCallback pushReceivedCallback, DeviceIdReceivedCallback deviceIdReceivedCallback) {
        super(applicationContext, googleProjectNumber, pushOpenedCallback, pushReceivedCallback, deviceIdReceivedCallback);
    }

    /**
     * Initialize the push provider using the provider App Id and push internal parameters.
     * @param providerAppId Provider specific App Id
     * @param params Push internal parameters
     */
    @Override
    public void initialize(String providerAppId, PushParams params) {
        super.initialize(providerAppId, params);

        try {
            // Reads OneSignal's private static "appId" to see whether the SDK is already set up
            // for another id. Before the first init the field is null, and null + "" gives "null",
            // so that case also counts as a new id. With the same id, init and the handlers are
            // skipped.
            Class<?> osClass = Class.forName(OneSignal.class.getName());

            Field f = osClass.getDeclaredField("appId");
            f.setAccessible(true);

            boolean newAppIdSet = !getProviderAppId().equalsIgnoreCase(f.get(null) + "");

            // Both private fields are reset so the SDK starts init from an uninitialized state. If
            // either field name is missing, NoSuchFieldException reaches the catch below and init
            // never runs.
            if (newAppIdSet) {
                f.set(null, "");
                f = osClass.getDeclaredField("initDone");
                f.setAccessible(true);
                f.set(null, false);
            }

            if (newAppIdSet) {
                // Initialize the connection
                OneSignal.init(getApplicationContext(), getGoogleProjectNumber(), getProviderAppId(), getPushOpenedCallback(), getPushReceivedCallback());

                // Notify the device id once it is available
                OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                    @Override
                    public void idsAvailable(String userId, String registrationId) {
                        // The device id callback is optional.
                        if (getDeviceIdReceivedCallback() != null) {
                            getDeviceIdReceivedCallback().notify(userId);
                        }
                    }
                });

                // Show notifications when a notification is received while the app is in the foreground
                OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
            }
        } catch (Exception ex) {
            // Reflection and init failures are only logged, and initialize returns normally.
            ex.printStackTrace();
        }
    }

    /**
     * Get the list of the {@link PushMessage}s directly from the API.
     * @return List of the {@link PushMessage}s
     */
    @Override
    public List<PushMessage> getPushMessages() {
        return PushMessage.getList(getPushParams());
    }

    /**
     * Get a certain {@link PushMessage} directly from the API.
     * @param messageId Push Message identifier
     * @return The {@link PushMessage} corresponding to the identifier given as the input
     */
    @Override
    public PushMessage getPushMessage(long messageId) throws Exception {
        return PushMessage.get(getPushParams(), messageId);
    }

    /**
     * The reply is a map keyed by a prefix plus eventId, "_" and the UDID or userId. For example,
     * event 12 with user 34 gives "PUSH_12_34". Gson turns JSON numbers into doubles, so each
     * count is parsed and rounded: "3.0" gives 3. Missing keys leave the MessagesCount defaults.
     */
    @Override
    public MessagesCount getMessagesPendingCount() throws Exception {

        String keyMessagesCount = "PUSH_";
        String keyChatsCount = "CHAT_";
        String keyTotalCount = "TOTAL_";
        String keyDetailCount = "DETAIL_";
        String pushChannels = getPushParams().getPushChannelsUniqueString();

        Object res;

        // With no user id the query goes by UDID. The service overload is chosen by argument type,
        // String or long.
        if (getPushParams().getUserId() == 0) {
            Call<Object> call = PushService.instance(getPushParams().getApiHost()).getTotalNumberOfUnreadMessagesForUser(
                    getPushParams().getAuthCookie(),
                    getPushParams().getEventId(),
                    getPushParams().getUDID(),
                    getPushParams().getLanguage(),
                    pushChannels);
            Response<Object> response = call.execute();

            res = response.body();

            keyMessagesCount += getPushParams().getEventId() + "_" + getPushParams().getUDID();
            keyChatsCount += getPushParams().getEventId() + "_" + getPushParams().getUDID();
            keyTotalCount += getPushParams().getEventId() + "_" + getPushParams().getUDID();
            keyDetailCount += getPushParams().getEventId() + "_" + getPushParams().getUDID();
        } else {
            Call<Object> call = PushService.instance(getPushParams().getApiHost()).getTotalNumberOfUnreadMessagesForUser(
                    getPushParams().getAuthCookie(),
                    getPushParams().getEventId(),
                    getPushParams().getUserId(),
                    getPushParams().getLanguage(),
                    pushChannels);
            Response<Object> response = call.execute();

            res = response.body();

            keyMessagesCount += getPushParams().getEventId() + "_" + getPushParams().getUserId();
            keyChatsCount += getPushParams().getEventId() + "_" + getPushParams().getUserId();
            keyTotalCount += getPushParams().getEventId() + "_" + getPushParams().getUserId();
            keyDetailCount += getPushParams().getEventId() + "_" + getPushParams().getUserId();
        }

        MessagesCount mc = new MessagesCount();

        // A null body, or one that is not a JSON object, yields an empty count.
        if (res != null && res instanceof LinkedTreeMap) {
            LinkedTreeMap map = (LinkedTreeMap) res;

            if (map.containsKey(keyMessagesCount)) {
                mc.messages = Math.round(Double.parseDouble(map.get(keyMessagesCount).toString()));
            }

            if (map.containsKey(keyChatsCount)) {
                mc.chats = Math.round(Double.parseDouble(map.get(keyChatsCount).toString()));
            }

            if (map.containsKey(keyTotalCount)) {
                mc.total = Math.round(Double.parseDouble(map.get(keyTotalCount).toString()));
            }

            if (map.containsKey(keyDetailCount)) {
                LinkedTreeMap detailMap = (LinkedTreeMap) map.get(keyDetailCount);
            }
        }

        return mc;
    }

    /**
     * Set a certain {@link PushMessage} as read.
     * @param pushMessage The {@link PushMessage} that has to be set as read
     */
    @Override
    public void setPushMessageAsRead(PushMessage pushMessage) throws Exception {
        // Same user-id-or-UDID split as the counts.
        if (getPushParams().getUserId() == 0) {
            Call<Void> call = PushService.instance(getPushParams().getApiHost()).setPushMessageAsRead(
                    getPushParams().getAuthCookie(),
                    getPushParams().getEventId(),
                    pushMessage.getObjectId(),
                    getPushParams().getUDID());
            call.execute();
        } else {
            Call<Void> call = PushService.instance(getPushParams().getApiHost()).setPushMessageAsRead(
                    getPushParams().getAuthCookie(),
                    getPushParams().getEventId(),
                    pushMessage.getObjectId(),
                    getPushParams().getUserId());
            call.execute();
        }
    }

    /**
     * Get the list of the {@link ChatMessage}s directly from the API.
     * @return List of the {@link ChatMessage}s
     */
    @Override
    public List<ChatMessage> getChatMessages(long idSender, long idRecipient) throws Exception {
        return ChatMessage.getList(getPushParams(), idSender, idRecipient);
    }

    /**
     * Get the number of unread chat messages
     */
    @Override
    public int getChatMessagesPendingCount(long idSender, long idRecipient) throws Exception {
        Call<Integer> call = PushService.instance(getPushParams().getApiHost()).getChatMessagesPendingCount(
                getPushParams().getAuthCookie(),
                getPushParams().getEventId(),
                idRecipient,
                idSender);
        Response<Integer> response = call.execute();
        return response.body();
    }

    @Override
    public List<PushService.RecentChatItem> getRecentChats() throws Exception {
        Call<List<PushService.RecentChatItem>> call = PushService.instance(getPushParams().getApiHost()).getRecentChats(
                getPushParams().getAuthCookie(),
                getPushParams().getEventId(),
                getPushParams().getUserId());
        Response<List<PushService.RecentChatItem>> response = call.execute();
        return response.body();
    }

    /**
     * Set a certain {@link ChatMessage} as read.
     * @param chatMessage The {@link ChatMessage} that has to be set as read
     */
    @Override
    public void setChatMessageAsRead(ChatMessage chatMessage) throws Exception {
        Call<Void> call = PushService.instance(getPushParams().getApiHost()).setChatMessageAsRead(
                getPushParams().getAuthCookie(),
                chatMessage.getObjectId());
        call.execute();
    }

    /**
     * Set the status of the user's chat visibility or availability.
     * @param idUtente Id of the user
     * @param enabled Enable/Disable the user to receive and send messages
     */
    @Override
    public void setChatStatus(long idUtente, boolean enabled) throws Exception {
        Call<Integer> call = PushService.instance(getPushParams().getApiHost()).setChatStatus(
                getPushParams().getAuthCookie(),
                getPushParams().getEventId(),
                idUtente,
                enabled);
        // The chat channel is subscribed only when the server answers 1 and chat is being enabled.
        // Any other answer, or disabling, removes the tag. A null body throws while unboxing
        // inside the try, so neither branch runs and the error is only logged.
        Response<Integer> response = call.execute();
        try {
            if (response.body() == 1 && enabled)
            {
                // Register to another channel associated to the chat
                subscribeChannel(getPushParams().getChatChannel());
            }
            else
            {
                // Unregister from the channel associated to the chat
                unsubscribeChannel(getPushParams().getChatChannel());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Create a {@link ChatMessage} and send it directly to the API.
     * @param senderName Name of the sender
     * @param recipientId Id of the recipient
     * @param message Message
     */
    @Override
    public ChatMessage sendChatMessage(String appName, String senderName, long recipientId, String message) throws Exception {
        ChatMessage cm = ChatMessage.send(getPushParams(), recipientId, message);
        return cm;
    }

    /**
     * Subscribe the device to a specific channel.
     * @param channel The channel to subscribe to
     */
    @Override
    public void subscribeChannel(String channel) {
        // A channel is a tag whose key and value are both the trimmed name. unsubscribeChannel
        // trims the same way so the keys match.
        OneSignal.sendTag(channel.trim(), channel.trim());
    }

    /**
     * Subscribe the device to the channels.
     * @param channels The list of channels to subscribe to
     */
    @Override
    public void subscribeChannels(final String deviceId, final List<String> channels) {
        // Runs on its own thread because the OkHttp calls block. Failures are silent, and nothing
        // signals completion.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepare for the HTTP call
                Map<String, String> headers = new HashMap<>();
                // The OneSignal REST calls authenticate with the client key as Basic credentials.
                headers.put("Authorization", "Basic " + getPushParams().getClientKey());

                String url = API_URL + "players/" + deviceId + "?appId=" + getProviderAppId();

                // Make the HTTP GET call (blocked stream)
                okhttp3.Response response = OkHttpUtils.httpGet(headers, url);

                if (response != null && response.isSuccessful()) {
                    try {
                        JSONObject jo = new JSONObject(response.body().string());

                        // Nothing is written unless the player record has a "tags" key. Without
                        // it, the new channels are not sent either.
                        if (jo.has("tags")) {
                            JSONObject joReq = new JSONObject();
                            joReq.put("app_id", getProviderAppId());

                            // Clear all the existing tags first
                            JSONObject joTags = new JSONObject();
                            Iterator<String> is = jo.getJSONObject("tags").keys();
                            while (is.hasNext()) {
                                joTags.put(is.next(), "");
                            }

                            joReq.put("tags", joTags);

                            url = API_URL + "players/" + deviceId;

                            // Make the HTTP PUT call (blocked stream)
                            response = OkHttpUtils.httpPut(headers, url, joReq);

                            // The new tags are sent only after clearing succeeded. A failed clear
                            // leaves the old tags unchanged.
                            if (response != null && response.isSuccessful()) {
                                joReq.remove("tags");

                                joTags = new JSONObject();
                                // Duplicate channel names collapse into a single tag.
                                for (String c : channels) {
                                    joTags.put(c, c);
                                }
                                joReq.put("tags", joTags);

                                OkHttpUtils.httpPut(headers, url, joReq);
                            }
                        }
                    } catch (IOException | JSONException ignored) {}
                }
            }
        }).start();
    }

    /**
     * Unsubscribe the device from a specific channel.
     * @param channel The channel to unsubscribe from
     */
    @Override
    public void unsubscribeChannel(String channel) {
        OneSignal.deleteTag(channel.trim());
    }

    /**
     * Unsubscribe the device from all the channels it is subscribed to.
     */
    @Override
    public void unsubscribeAllChannels() {
        // Asynchronous: tags are deleted later, in the callback. Null or empty tags lead to no
        // delete call.
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                if (tags != null) {
                    Iterator<String> keys = tags.keys();
                    Collection<String> tempList = new ArrayList<>();
                    String key = "";
                    while (keys.hasNext())
                    {
                        key = keys.next();
                        tempList.add(key);
                    }
                    if (!tempList.isEmpty())
                        OneSignal.deleteTags(tempList);
                }
            }
        });
    }

    /**
     * Set a certain {@link PushMessage} as deleted.
     * @param idMessaggio The {@link PushMessage} that has to be set as deleted
     */
    @Override
    public void deleteMessage(String idMessaggio) throws Exception {
        // Deletion is keyed by userId when one is set, otherwise by UDID.
        if (getPushParams().getUserId() != 0) {
            Call<Object> call = PushService.instance(getPushParams().getApiHost()).setMessageDeletedUtente(
                    getPushParams().getAuthCookie(),
                    idMessaggio,
                    getPushParams().getEventId(),
                    getPushParams().getUserId());
            Response<Object> response = call.execute();
            Object res = response.body();
        } else {
            Call<Object> call = PushService.instance(getPushParams().getApiHost()).setMessageDeletedUDID(
                    getPushParams().getAuthCookie(),
                    idMessaggio,
                    getPushParams().getEventId(),
                    getPushParams().getUDID());
            Response<Object> response = call.execute();
            Object res = response.body();
        }
    }
}
