package com.garvezo.pushnotifications.services;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Counts, read marks, deletions and chat state on the app's API host, the same host that serves
 * GetMessages.ashx. The cookie is sent as the "Cookie" header. Where a method comes in two forms,
 * the caller is identified by IdUtente when a user is logged in, otherwise by the device's UDID.
 */
public interface PushService {

    /**
     * Answers a JSON object with the keys "PUSH_", "CHAT_", "TOTAL_" and "DETAIL_", each followed
     * by the event id, "_" and the UDID or user id.
     */
    @GET("GetUnreadMessagesCount.ashx?F=P")
    Call<Object> getTotalNumberOfUnreadMessagesForUser(@Header("Cookie") String cookie, @Query("IdEvento") long eventId, @Query("UDID") String udid, @Query("Lingua") String language, @Query("Canali") String channels);

    @GET("GetUnreadMessagesCount.ashx?F=P")
    Call<Object> getTotalNumberOfUnreadMessagesForUser(@Header("Cookie") String cookie, @Query("IdEvento") long eventId, @Query("IdUtente") long userId, @Query("Lingua") String language, @Query("Canali") String channels);

    @POST("SetMessageAsRead.ashx?F=P")
    Call<Void> setPushMessageAsRead(@Header("Cookie") String cookie, @Query("IdEvento") long eventId, @Query("IdMessaggio") String messageId, @Query("UDID") String udid);

    @POST("SetMessageAsRead.ashx?F=P")
    Call<Void> setPushMessageAsRead(@Header("Cookie") String cookie, @Query("IdEvento") long eventId, @Query("IdMessaggio") String messageId, @Query("IdUtente") long userId);

    /**
     * Answers the number of chat messages sent by idSender to idRecipient that are still unread.
     */
    @GET("GetUnreadChatMessagesCount.ashx?F=P")
    Call<Integer> getChatMessagesPendingCount(@Header("Cookie") String cookie, @Query("IdEvento") long eventId, @Query("ID_RECEIVER") long idRecipient, @Query("ID_SENDER") long idSender);

    /**
     * Answers the users the given user chatted with, the most recent first.
     */
    @GET("GetRecentChats.ashx?F=P")
    Call<List<RecentChatItem>> getRecentChats(@Header("Cookie") String cookie, @Query("IdEvento") long eventId, @Query("IdUtente") long userId);

    @POST("SetChatMessageAsRead.ashx?F=P")
    Call<Void> setChatMessageAsRead(@Header("Cookie") String cookie, @Query("IdMessaggio") String messageId);

    /**
     * Answers 1 when the user's chat state was saved.
     */
    @POST("SetChatStatus.ashx?F=P")
    Call<Integer> setChatStatus(@Header("Cookie") String cookie, @Query("IdEvento") long eventId, @Query("IdUtente") long idUtente, @Query("Chat") boolean enabled);

    @POST("SetMessageDeleted.ashx?F=P")
    Call<Object> setMessageDeletedUtente(@Header("Cookie") String cookie, @Query("IdMessaggio") String idMessaggio, @Query("IdEvento") long eventId, @Query("IdUtente") long userId);

    @POST("SetMessageDeleted.ashx?F=P")
    Call<Object> setMessageDeletedUDID(@Header("Cookie") String cookie, @Query("IdMessaggio") String idMessaggio, @Query("IdEvento") long eventId, @Query("UDID") String udid);

    class RecentChatItem {
        public long nIdUser;
    }

    /**
     * The service on apiHost, which must end with "/". It is built again only when the host
     * changes.
     */
    static PushService instance(String apiHost) {
        synchronized (Holder.class) {
            if (Holder.service == null || !apiHost.equals(Holder.apiHost)) {
                Holder.service = new Retrofit.Builder()
                        .baseUrl(apiHost)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(PushService.class);
                Holder.apiHost = apiHost;
            }
            return Holder.service;
        }
    }

    /**
     * The last service built and its host.
     */
    final class Holder {
        private static PushService service;
        private static String apiHost;
    }
}
