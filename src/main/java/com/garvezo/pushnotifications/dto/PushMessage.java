/*
 * Models a broadcast push message and fetches push messages from the remote API. Both getList and
 * get build a query from the event, channels, language and either the user id or the device UDID
 * in PushParams, block on OkHttpUtils, and hand each returned object to fromJson with a UTC date
 * format. fromJson picks the subject and text in the language from PushParams out of per-language
 * objects.
 */
package com.garvezo.pushnotifications.dto;

import com.garvezo.pushnotifications.OkHttpUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage extends GenericMessage {

    public void setRecipients(int recipients) {
        this.recipients = recipients;
    }

    /**
     * Value of the "recipients" key, left at 0 when absent.
     */
    private int recipients;

    /**
     * Never throws: any JSONException while reading the object makes it return null, discarding
     * fields already set.
     */
    public static PushMessage fromJson(PushParams p, JSONObject jsonObject, DateFormat dateFormat) {
        PushMessage pm = null;

        try {
            pm = new PushMessage();

            if (jsonObject.has("objectId"))
                pm.setObjectId(jsonObject.getString("objectId"));

            if (jsonObject.has("subject")) {
                JSONObject subject = jsonObject.getJSONObject("subject");
                // Subject and text are objects keyed by language code; when the configured
                // language has no entry the field stays unset rather than falling back to another
                // language.
                if (subject.has(p.getLanguage()))
                    pm.setSubject(subject.getString(p.getLanguage()));
            }

            if (jsonObject.has("text")) {
                JSONObject text = jsonObject.getJSONObject("text");
                if (text.has(p.getLanguage()))
                    pm.setText(text.getString(p.getLanguage()));
            }

            if (jsonObject.has("recipients"))
                pm.setRecipients(jsonObject.getInt("recipients"));

            if (jsonObject.has("createdAt")) {
                String date = jsonObject.getJSONObject("createdAt").getString("iso");
                // An unparsable date leaves the field unset without failing the whole message.
                try {
                    pm.setCreatedAt(dateFormat.parse(date));
                } catch (ParseException ignored) {}
            }

            if (jsonObject.has("readDate")) {
                String date = jsonObject.getJSONObject("readDate").getString("iso");
                try {
                    pm.setReadOn(dateFormat.parse(date));
                } catch (ParseException ignored) {}
            }
        } catch (JSONException ex) {
            // Error while parsing
            pm = null;
        }

        return pm;
    }

    /**
     * Returns every message for the event and channels in p, or an empty list when the body is not
     * a JSON array or reading fails. Errors are swallowed, so callers cannot tell an empty result
     * from a failed call.
     */
    public static List<PushMessage> getList(PushParams p) {
        List<PushMessage> list = new ArrayList<>();

        // Prepare for the HTTP call
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", p.getAuthCookie());

        String endpoint = "GetMessages.ashx";
        String queryparams = "F=P" +
                "&IdEvento=" + p.getEventId() +
                "&Canali=" + p.getPushChannelsUniqueString() +
                "&Lingua=" + p.getLanguage();
        // A user id of 0 means no logged-in user, so the device is identified by its UDID instead.
        if (p.getUserId() != 0) {
            queryparams += "&IdUtente=" + p.getUserId();
        } else {
            queryparams += "&UDID=" + p.getUDID();
        }
        String url = p.getApiHost() + endpoint + "?" + queryparams;

        // Make the HTTP GET call (blocked stream)
        Response response = OkHttpUtils.httpGet(headers, url);

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            JSONArray jsonArray = new JSONArray(response.body().string());

            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);

                // fromJson returns null for an entry it cannot parse, and that null is still added
                // to the list. A failure in getJSONObject ends the loop and keeps the entries
                // gathered so far.
                PushMessage pm = fromJson(p, jo, df);

                // Add to the list
                list.add(pm);
            }
        } catch (JSONException | IOException ignored) {}

        return list;
    }

    /**
     * Fetches a single message by id with the same filters as getList, returning null if the body
     * is not a JSON object or cannot be read.
     */
    public static PushMessage get(PushParams p, long messageId) {
        PushMessage message = null;

        // Prepare for the HTTP call
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", p.getAuthCookie());

        String endpoint = "GetMessages.ashx";
        String queryparams = "F=P" +
                "&IdEvento=" + p.getEventId() +
                "&CANALI=" + p.getPushChannelsUniqueString() +
                "&Lingua=" + p.getLanguage() +
                "&ID_P=" + messageId;
        if (p.getUserId() != 0) {
            queryparams += "&IdUtente=" + p.getUserId();
        } else {
            queryparams += "&UDID=" + p.getUDID();
        }
        String url = p.getApiHost() + endpoint + "?" + queryparams;

        // Make the HTTP GET call (blocked stream)
        Response response = OkHttpUtils.httpGet(headers, url);

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            JSONObject jo = new JSONObject(response.body().string());

            message = fromJson(p, jo, df);
        } catch (JSONException | IOException ignored) {}

        return message;
    }
}
