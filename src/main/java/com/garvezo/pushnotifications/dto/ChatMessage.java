/*
 * Models one chat message between two users and moves it to and from the remote chat API. fromJson
 * maps a stored message object into a ChatMessage, send posts a new message and builds the result
 * from the reply's own field names, and getList fetches a conversation and passes each entry
 * through fromJson. Both network methods take host, auth cookie and ids from a PushParams and
 * block on OkHttpUtils until the response arrives.
 */
package com.garvezo.pushnotifications.dto;

import com.garvezo.pushnotifications.OkHttpUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage extends GenericMessage {

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    /**
     * Filled from "IdSender" in fetched messages and from "ID_SENDER" in the reply to send.
     */
    private long senderId;
    private long recipientId;

    public void setRecipientId(long recipientId) { this.recipientId = recipientId; }

    /**
     * Copies only keys that are present, so an object with none of them yields an empty
     * ChatMessage. A key whose value has the wrong type throws JSONException to the caller.
     */
    public static ChatMessage fromJson(JSONObject jsonObject, DateFormat dateFormat) throws JSONException {
        ChatMessage cm = new ChatMessage();
        if (jsonObject.has("objectId"))
            cm.setObjectId(jsonObject.getString("objectId"));
        if (jsonObject.has("IdSender"))
            cm.setSenderId(jsonObject.getLong("IdSender"));
        if (jsonObject.has("IdRecipient"))
            cm.setRecipientId(jsonObject.getLong("IdRecipient"));
        if (jsonObject.has("subject"))
            cm.setSubject(jsonObject.getString("subject"));
        if (jsonObject.has("text"))
            cm.setText(jsonObject.getString("text"));
        // Dates arrive wrapped as an object with an "iso" string. DateFormat.parse stops after the
        // pattern, so trailing text after the seconds is ignored, while an unparsable date just
        // leaves the field unset.
        if (jsonObject.has("createdAt")) {
            String date = jsonObject.getJSONObject("createdAt").getString("iso");
            try {
                cm.setCreatedAt(dateFormat.parse(date));
            } catch (ParseException ignored) {}
        }
        if (jsonObject.has("readDate")) {
            String date = jsonObject.getJSONObject("readDate").getString("iso");
            try {
                cm.setReadOn(dateFormat.parse(date));
            } catch (ParseException ignored) {}
        }
        return cm;
    }

    /**
     * Posts the message as the user in p and returns a ChatMessage rebuilt from the server reply,
     * not from the arguments, so it carries the server-assigned id and timestamp. Network and JSON
     * failures propagate to the caller.
     */
    public static ChatMessage send(PushParams p, long recipientId, String message) throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("IdRecipient", recipientId);
        jsonObject.put("IdSender", p.getUserId());
        jsonObject.put("text", message);

        // Prepare for the HTTP call
        Map<String, String> headers = new HashMap<>();
        // The session cookie is the only authentication sent with the request.
        headers.put("Cookie", p.getAuthCookie());

        String endpoint = "SendMessage.ashx?F=P&SP=1";
        // The host is joined directly to the endpoint, so apiHost must already end with the path
        // separator.
        String url = p.getApiHost() + endpoint;

        // Make the HTTP POST call (blocked stream)
        Response response = OkHttpUtils.httpPost(headers, url, jsonObject);

        // The reply uses different key names from the posted body and from the list endpoint,
        // hence the separate mapping below rather than fromJson.
        String jsonString = response.body().string();
        JSONObject jo = new JSONObject(jsonString);
        ChatMessage cm = new ChatMessage();

        if (jo.has("ID_SENDER"))
            cm.setSenderId(jo.getLong("ID_SENDER"));

        if (jo.has("ID_RECEIVER"))
            cm.setRecipientId(jo.getLong("ID_RECEIVER"));

        if (jo.has("Id"))
            cm.setObjectId(jo.getString("Id"));

        if (jo.has("TEXT"))
            cm.setText(jo.getString("TEXT"));

        if (jo.has("TmstIns"))
        {
            // The timestamp comes as "/Date(n)/" where n is epoch milliseconds; stripping the
            // wrapper turns "/Date(1000)/" into "1000", which becomes a Date one second after the
            // epoch.
            String tmstIns = jo.getString("TmstIns").replace("/Date(", "").replace(")/", "");
            Date createdAt = new Date(Long.parseLong(tmstIns));
            cm.setCreatedAt(createdAt);
        }

        return cm;
    }

    /**
     * Returns the messages exchanged between the two user ids within the event set in p. A missing
     * "results" key yields an empty list.
     */
    public static List<ChatMessage> getList(PushParams p, long senderId, long recipientId) throws IOException, JSONException {
        List<ChatMessage> result = new ArrayList<>();

        // Prepare for the HTTP call
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", p.getAuthCookie());

        String endpoint = "GetMessagesBetweenUsers.ashx";
        String queryparams = "F=P&IdEvento=" + p.getEventId() + "&ID_USER1=" + senderId + "&ID_USER2=" + recipientId;
        String url = p.getApiHost() + endpoint + "?" + queryparams;

        // Make the HTTP GET call (blocked stream)
        Response response = OkHttpUtils.httpGet(headers, url);

        // A new SimpleDateFormat per call, set to UTC, so the "iso" strings are read as UTC
        // wall-clock times.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject json = new JSONObject(response.body().string());
        if (json.has("results")) {
            JSONArray jsonArray = json.getJSONArray("results");
            for (int i = 0; i < jsonArray.length(); i++) {
                // A malformed entry is skipped instead of aborting the whole list.
                try {
                    JSONObject jo = jsonArray.getJSONObject(i);

                    ChatMessage cm = fromJson(jo, df);

                    // Add to the list
                    result.add(cm);
                } catch (JSONException ignored) {}
            }
        }

        return result;
    }
}
