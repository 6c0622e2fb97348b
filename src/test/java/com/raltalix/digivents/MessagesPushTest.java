/*
 * Tests the inbox, message detail and push handling for a user logged in with accedi. apriInbox
 * waits until the inbox list holds two rows, and nonLetti reads the unread message count kept by
 * the push provider, so the tests can check that opening a message marks it read. Notifications
 * are created with OneSignal.deliverNotification through consegna and opened with
 * openNotification. When a notification is opened with the app in the foreground, the target
 * screen starts directly; when the app is in the background, the splash starts with
 * TARGET_ACTIVITY and the id as extras.
 */
package com.raltalix.digivents;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.raltalix.digivents.activities.ChatActivity;
import com.raltalix.digivents.activities.MessaggiActivity;
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.activities.SplashActivity;
import com.raltalix.digivents.domain.services.EvtUserService;
import com.readystatesoftware.viewbadger.BadgeView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages (inbox, delete, detail, unread counts) and push (registration, channels,
 * a push received or opened routed to its screen), against the stand-in server, as mario.rossi of
 * event 101 (groups 10: messages 9001 "Welcome" and 9002 "Plenaria", not 9003 of group 20).
 */
@Config(application = Digivents.class)
public class MessagesPushTest extends AppTestBase {

    private MessaggiActivity apriInbox() throws Exception {
        Intent i = new Intent(app(), MessaggiActivity.class);
        i.putExtra("IdTipoOggetto", 214L);
        MessaggiActivity a = avvia(MessaggiActivity.class, i);
        final ListView lv = (ListView) a.findViewById(R.id.lvMessaggi);
        // Waits for the adapter to exist and hold exactly two rows, so the tests never read a
        // half-loaded inbox.
        attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        return a;
    }

    private long nonLetti() throws Exception {
        // Only the messages field is read, not the chat count that the menu badge adds.
        return app().getPushProvider().getMessagesPendingCount().messages;
    }

    @Test
    public void inboxMostraIMessaggiEApreIlDettaglio() throws Exception {
        accedi("mario.rossi", "demo1");
        final MessaggiActivity a = apriInbox();
        ListView lv = (ListView) a.findViewById(R.id.lvMessaggi);
        assertEquals("[Plenaria, Welcome]", titoli(lv, R.id.tvTitolo).toString());
        TextView primo = (TextView) lv.getChildAt(0).findViewById(R.id.tvTitolo);
        // Before it is opened, the first row is drawn in bold.
        assertEquals(Typeface.BOLD, primo.getTypeface().getStyle());
        // unread counts: 2 messages + 1 chat on the menu button
        attendi(() -> a.findViewById(R.id.menu_button).getTag() != null);
        // The badge is held as the menu button's tag, which stays null until the counts arrive,
        // hence the wait before reading it.
        assertEquals("3", ((BadgeView) a.findViewById(R.id.menu_button).getTag()).getText().toString());

        // Opening row 0 passes its subject and body as extras and lowers the unread messages from
        // 2 to 1.
        shadowOf(lv).performItemClick(0);
        Intent n = prossima(a);
        assertEquals(MessaggioActivity.class.getName(), n.getComponent().getClassName());
        assertEquals("Plenaria", n.getStringExtra("subject"));
        assertTrue(n.getStringExtra("body").startsWith("La plenaria inizia alle 9:30 in Sala A."));
        attendi(() -> nonLetti() == 1);

        MessaggioActivity m = avvia(MessaggioActivity.class, n);
        assertEquals("Plenaria", ((TextView) m.findViewById(R.id.tvSubject)).getText().toString());
    }

    @Test
    public void loSwipeCancellaIlMessaggio() throws Exception {
        accedi("mario.rossi", "demo1");
        MessaggiActivity a = apriInbox();
        ListView lv = (ListView) a.findViewById(R.id.lvMessaggi);
        titoli(lv, R.id.tvTitolo);
        // Deleting the first row asks for confirmation; after the positive button only the other
        // message remains, both in the list and in the provider, with object id 9001.
        lv.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        premi(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Welcome]", titoli(lv, R.id.tvTitolo).toString());
        attendi(() -> app().getPushProvider().getPushMessages().size() == 1);
        assertEquals("9001", app().getPushProvider().getPushMessages().get(0).getObjectId());
    }

    @Test
    public void ilMessaggioApertoDallaPushSiScaricaPerId() throws Exception {
        accedi("mario.rossi", "demo1");
        Intent i = new Intent(app(), MessaggioActivity.class);
        // Only the id is given, with no subject, so the screen has to obtain the message by id;
        // the subject appears and the unread count drops to 1.
        i.putExtra("message_ID", 9001L);
        final MessaggioActivity m = avvia(MessaggioActivity.class, i);
        attendi(() -> "Welcome".equals(((TextView) m.findViewById(R.id.tvSubject)).getText().toString()));
        attendi(() -> nonLetti() == 1);
    }

    @Test
    public void registrazioneDelDispositivoECanali() throws Exception {
        accedi("mario.rossi", "demo1");
        // Once a device id is stored, the channels are the group channel plus a chat channel named
        // after user 1001.
        attendi(() -> !app().getPrefHelper().pushClientDeviceId().isEmpty());
        assertEquals("[GROUP_10]", app().getPushProvider().getPushParams().getPushChannels().toString());
        assertEquals("chat_1001", app().getPushProvider().getPushParams().getChatChannel());

        final JSONObject[] tags = new JSONObject[1];
        EvtUserService users = app().getDomainService(EvtUserService.class);
        users.enableChat(true);
        // Tags are read through a callback, so the array slot is reset and polled after each
        // change of the chat setting.
        OneSignal.getTags(t -> tags[0] = t);
        attendi(() -> tags[0] != null);
        assertTrue(tags[0].has("chat_1001"));

        tags[0] = null;
        users.enableChat(false);
        OneSignal.getTags(t -> tags[0] = t);
        attendi(() -> tags[0] != null);
        assertFalse(tags[0].has("chat_1001"));
        // Disabling chat also clears the chat flag on the stored full user.
        assertFalse(app().getApplicationData().USER_FULL().isChat());
    }

    private OSNotification consegna(String dati, boolean inPrimoPiano) throws Exception {
        // The JSON string becomes the notification's data and the flag says whether the app is in
        // the foreground; a null result fails at once.
        OSNotification n = OneSignal.deliverNotification("Demo Expo", "testo", new JSONObject(dati), inPrimoPiano);
        assertNotNull(n);
        return n;
    }

    @Test
    public void pushApertaConAppInPrimoPianoApreLaSchermata() throws Exception {
        accedi("mario.rossi", "demo1");
        MessaggiActivity a = apriInbox();

        // A foreground chat push starts the chat with its sender, and a message push starts the
        // detail with the subject already filled in.
        OneSignal.openNotification(consegna("{\"sender_ID\": 1002}", true));
        attendi(() -> true);
        Intent n = prossima(a);
        assertEquals(ChatActivity.class.getName(), n.getComponent().getClassName());
        assertEquals(1002L, n.getLongExtra("idUser", 0));

        OneSignal.openNotification(consegna("{\"message_ID\": 9001}", true));
        Intent m = attendiIntent(a);
        assertEquals(MessaggioActivity.class.getName(), m.getComponent().getClassName());
        assertEquals("Welcome", m.getStringExtra("subject"));

    }

    @Test
    public void pushApertaInBackgroundPassaDallaSplash() throws Exception {
        accedi("mario.rossi", "demo1");
        OneSignal.openNotification(consegna("{\"message_ID\": 9002}", false));
        Intent n = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), n.getComponent().getClassName());
        assertEquals("MESSAGE", n.getStringExtra("TARGET_ACTIVITY"));
        assertEquals(9002L, n.getLongExtra("message_ID", 0));

        // Here the sender id is nested under additionalData, yet it is still routed to CHAT with
        // the same idUser.
        OneSignal.openNotification(consegna("{\"additionalData\": {\"sender_ID\": 1002}}", false));
        n = shadowOf(app()).getNextStartedActivity();
        assertEquals("CHAT", n.getStringExtra("TARGET_ACTIVITY"));
        assertEquals(1002L, n.getLongExtra("idUser", 0));

        // the push prompt was answered at the first start
        app().getPrefHelper().pushAuthSupplied(true);
        // Starting the splash with the stored Intent forwards it to the chat with the same sender.
        Intent c = attendiIntent(avvia(SplashActivity.class, n));
        assertEquals(ChatActivity.class.getName(), c.getComponent().getClassName());
        assertEquals(1002L, c.getLongExtra("idUser", 0));
    }

    @Test
    public void pushRicevutaInPrimoPianoAggiornaLaChat() throws Exception {
        ChatActivity c = chat();
        final ListView lv = (ListView) c.findViewById(R.id.lvChat);

        // giulia.bianchi writes to mario: the server stores it and the push arrives
        JSONObject b = new JSONObject("{\"IdRecipient\": 1001, \"IdSender\": 1002, \"text\": \"Sono allo stand 12\"}");
        // The message is posted straight to the server endpoint and only then is the push
        // delivered, so the open chat, which held two rows, must grow to three, with the new text
        // last.
        com.garvezo.pushnotifications.OkHttpUtils.httpPost(null, server.getBaseUrl() + "SendMessage.ashx?F=P&SP=1", b).close();
        consegna("{\"sender_ID\": 1002}", true);
        attendi(() -> lv.getAdapter().getCount() == 3);
        assertEquals("Sono allo stand 12", titoli(lv, R.id.textview_message_received).get(2));

        // a chat push from someone else opens that chat instead of reloading this one
        OneSignal.openNotification(consegna("{\"sender_ID\": 1003}", true));
        // The open push from another sender starts a chat Intent for that sender's id.
        Intent n = attendiIntent(c);
        assertEquals(1003L, n.getLongExtra("idUser", 0));
    }
}
