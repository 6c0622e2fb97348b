/*
 * Defines what a push provider must offer (inbox messages, unread counts, chat messages, channel
 * subscriptions, deletions) and stores the constructor's context, Google project number and three
 * callbacks, plus the app id and parameters set by initialize. Subclasses implement the blocking
 * abstract methods; each *Async wrapper starts a new thread, runs the blocking method there and
 * hands the result or exception to an AsyncCallback, which posts it to the main thread. initialize
 * must run before anything reads getProviderAppId or getPushParams; until then the app id is empty
 * and the params are a fresh PushParams.
 */
package com.garvezo.pushnotifications.providers;

import android.content.Context;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.garvezo.pushnotifications.callbacks.PushOpenedCallback;
import com.garvezo.pushnotifications.callbacks.PushReceivedCallback;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.garvezo.pushnotifications.dto.PushParams;
import com.garvezo.pushnotifications.services.PushService;

import java.util.List;

/**
 * Base of the push providers. It keeps the callbacks and the parameters, and runs the blocking
 * calls of the provider on a worker thread for the *Async methods.
 */
public abstract class PushProvider {

    private Context applicationContext;
    private String googleProjectNumber;
    private PushOpenedCallback pushOpenedCallback;
    private PushReceivedCallback pushReceivedCallback;
    private DeviceIdReceivedCallback deviceIdReceivedCallback;
    /**
     * Empty, not null, until initialize replaces it.
     */
    private String providerAppId = "";
    /**
     * Never null: callers fill it in before initialize is called.
     */
    private PushParams pushParams = new PushParams();

    /**
     * The class only stores and returns these references; it never invokes the callbacks itself,
     * so when they run is up to the subclass and the provider library.
     */
    public PushProvider(Context applicationContext, String googleProjectNumber, PushOpenedCallback pushOpenedCallback, PushReceivedCallback pushReceivedCallback, DeviceIdReceivedCallback deviceIdReceivedCallback) {
        this.applicationContext = applicationContext;
        this.googleProjectNumber = googleProjectNumber;
        this.pushOpenedCallback = pushOpenedCallback;
        this.pushReceivedCallback = pushReceivedCallback;
        this.deviceIdReceivedCallback = deviceIdReceivedCallback;
    }

    /**
     * Initialize the push provider using the provider App Id and push internal parameters.
     * @param providerAppId Provider specific App Id
     * @param params Push internal parameters
     */
    public void initialize(String providerAppId, PushParams params) {
        this.providerAppId = providerAppId;
        // params must not be null: the field is promised never null, and this assignment takes the
        // argument as it is.
        this.pushParams = params;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getGoogleProjectNumber() {
        return googleProjectNumber;
    }

    public PushOpenedCallback getPushOpenedCallback() {
        return pushOpenedCallback;
    }

    public PushReceivedCallback getPushReceivedCallback() {
        return pushReceivedCallback;
    }

    public DeviceIdReceivedCallback getDeviceIdReceivedCallback() {
        return deviceIdReceivedCallback;
    }

    public String getProviderAppId() {
        return providerAppId;
    }

    public PushParams getPushParams() {
        return pushParams;
    }

    /**
     * Declared without a checked exception, unlike the other queries, so an implementation must
     * deal with its own failures and return a list.
     */
    public abstract List<PushMessage> getPushMessages();

    public abstract PushMessage getPushMessage(long messageId) throws Exception;

    public abstract MessagesCount getMessagesPendingCount() throws Exception;

    public abstract void setPushMessageAsRead(PushMessage pushMessage) throws Exception;

    public abstract List<ChatMessage> getChatMessages(long idSender, long idRecipient) throws Exception;

    public abstract int getChatMessagesPendingCount(long idSender, long idRecipient) throws Exception;

    public abstract List<PushService.RecentChatItem> getRecentChats() throws Exception;

    public abstract void setChatMessageAsRead(ChatMessage chatMessage) throws Exception;

    public abstract void setChatStatus(long idUtente, boolean enabled) throws Exception;

    public abstract ChatMessage sendChatMessage(String appName, String senderName, long recipientId, String message) throws Exception;

    /**
     * The channel methods also declare no checked exception; subscribeChannels takes the device id
     * explicitly rather than reading it from this class.
     */
    public abstract void subscribeChannel(String channel);

    public abstract void subscribeChannels(String deviceId, List<String> channels);

    public abstract void unsubscribeChannel(String channel);

    public abstract void unsubscribeAllChannels();

    public abstract void deleteMessage(String idMessaggio) throws Exception;

    /**
     * A message that cannot be read (getPushMessage gives null) is reported as an error.
     */
    public void getPushMessageAsync(final long messageId, final AsyncCallback<PushMessage> callback) {
        // A new thread for each call, with no pool or queue, so calls made in quick succession run
        // concurrently and their callbacks may arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PushMessage pushMessage = getPushMessage(messageId);
                    // Turning null into an exception makes the caller's error run instead of
                    // done(null); for example a missing message 42 gives the message "Push message
                    // 42 not found".
                    if (pushMessage == null) {
                        throw new Exception("Push message " + messageId + " not found");
                    }
                    // notifyComplete posts to the main looper, so done runs there, after this
                    // worker thread may already have ended.
                    callback.notifyComplete(pushMessage);
                } catch (Exception ex) {
                    callback.notifyError(ex);
                }
            }
        }).start();
    }

    public void getMessagesPendingCountAsync(final AsyncCallback<MessagesCount> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from the provider, checked or runtime, reaches error on the
                    // main thread, and done is not called for that request.
                    callback.notifyComplete(getMessagesPendingCount());
                } catch (Exception ex) {
                    callback.notifyError(ex);
                }
            }
        }).start();
    }

    public void getChatMessagesPendingCountAsync(final long idSender, final long idRecipient, final AsyncCallback<Integer> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The int result is boxed to Integer to match the callback's type before being
                    // posted.
                    callback.notifyComplete(getChatMessagesPendingCount(idSender, idRecipient));
                } catch (Exception ex) {
                    callback.notifyError(ex);
                }
            }
        }).start();
    }

    /**
     * The *AsReadAsync and deleteMessageAsync calls give no answer; a failure is only logged.
     */
    public void setPushMessageAsReadAsync(final PushMessage pushMessage) {
        // The message object is handed to the thread as it is; this method does not change its
        // read date, so any local update is up to the caller or the implementation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setPushMessageAsRead(pushMessage);
                } catch (Exception ex) {
                    // The catch keeps a failure inside this thread instead of letting it reach the
                    // thread's uncaught-exception handler.
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public void setChatMessageAsReadAsync(final ChatMessage chatMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setChatMessageAsRead(chatMessage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The id is captured as given and the delete runs later on its own thread; the caller cannot
     * tell when, or whether, it happened.
     */
    public void deleteMessageAsync(final String idMessaggio) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteMessage(idMessaggio);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
}
