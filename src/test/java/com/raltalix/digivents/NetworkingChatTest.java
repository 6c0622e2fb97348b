/*
 * Checks the networking screens and chat for demo user 1001 of event 101, logged in with accedi
 * against the test server: participant and recent-chat lists, the contacts list with export and
 * delete, the participants search, and loading, sending and offline handling of chat messages.
 * apriNetworking starts NetworkingActivity with one boolean extra that selects its section and
 * waits for the loading dialog to close; findBadge finds the unread counter next to a list row.
 * Checks read the texts of list rows, the started intents, the toasts and the messages kept by the
 * push provider.
 */
package com.raltalix.digivents;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.digivents.activities.ChatActivity;
import com.raltalix.digivents.activities.NetworkingActivity;
import com.raltalix.digivents.activities.PartecipantsActivity;
import com.raltalix.digivents.activities.ViewProfileActivity;
import com.raltalix.digivents.domain.services.ChatMessagesService;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Networking (participants, recent chats, my contacts, delete a contact, export leads;
 * participants list) and chat (load, send, mark read), as mario.rossi of event 101: he chats
 * with giulia.bianchi (one unread message from her) and holds her business card.
 */
@Config(application = Digivents.class)
public class NetworkingChatTest extends AppTestBase {

    /**
     * Starts the networking screen on one section and returns once its loading dialog has closed.
     */
    private NetworkingActivity apriNetworking(String extra) throws Exception {
        Intent i = new Intent(app(), NetworkingActivity.class);
        // The extra's name selects the section, such as "ONLY_CHAT" or "ONLY_LEAD_RETRIEVAL"; its
        // value is always true.
        i.putExtra(extra, true);
        final NetworkingActivity a = avvia(NetworkingActivity.class, i);
        attendi(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    @Test
    public void partecipantiEChatRecenti() throws Exception {
        accedi("mario.rossi", "demo1");
        final NetworkingActivity a = apriNetworking("ONLY_CHAT");
        // The chat section lists participants the user can chat with, excluding the user himself
        // and one other participant.
        List<String> righe = titoli((ListView) a.findViewById(R.id.lv_participants), R.id.tvSimpleDescrizione);
        assertTrue(righe.toString(), righe.contains("Giulia Bianchi"));
        assertFalse(righe.contains("Mario Rossi"));
        assertFalse(righe.contains("Anna Neri"));

        // Called directly with a null view, as the recent-chats button would.
        a.doShowChatRecenti(null);
        final ListView lv = (ListView) a.findViewById(R.id.lv_chat_recenti);
        // Waits for the adapter and for the loading dialog to close.
        attendi(() -> lv.getAdapter() != null && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[Giulia Bianchi]", titoli(lv, R.id.tvSimpleDescrizione).toString());
        // The badge is added after the rows are drawn, so it is polled for before its count is
        // read: one unread message.
        attendi(() -> findBadge(lv) != null);
        assertEquals("1", findBadge(lv).getText().toString());

        // Tapping the conversation opens the chat with user 1002.
        shadowOf(lv).performItemClick(0);
        Intent n = prossima(a);
        assertEquals(ChatActivity.class.getName(), n.getComponent().getClassName());
        assertEquals(1002L, n.getLongExtra("idUser", 0));
    }

    /**
     * The badge is a sibling of the row's arrow icon, so the arrow's parent of the first row is
     * scanned; null means no badge has been attached yet, which is why callers poll.
     */
    private static BadgeView findBadge(ListView lv) {
        android.view.ViewGroup p = (android.view.ViewGroup) lv.getChildAt(0).findViewById(R.id.ivFrecciaLista).getParent();
        for (int i = 0; i < p.getChildCount(); i++)
            if (p.getChildAt(i) instanceof BadgeView)
                return (BadgeView) p.getChildAt(i);
        return null;
    }

    @Test
    public void contattiEsportaECancella() throws Exception {
        accedi("mario.rossi", "demo1");
        final NetworkingActivity a = apriNetworking("ONLY_LEAD_RETRIEVAL");
        final ListView lv = (ListView) a.findViewById(R.id.lv_my_contacts);
        // Waits until the contacts list holds exactly the one exchanged card.
        attendi(() -> lv.getAdapter() != null && titoli(lv, R.id.tvSimpleDescrizione).toString().equals("[Giulia Bianchi]"));

        // export: action-bar button, menu item, e-mail dialog pre-filled with the user's address
        a.findViewById(R.id.button_extra).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.download));
        AlertDialog d = dialogo();
        // The e-mail dialog is pre-filled with the user's own address, and the toast after sending
        // repeats it.
        assertEquals("mario.rossi@mail.example", trova(d.getWindow().getDecorView(), EditText.class).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        attendi(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("mario.rossi@mail.example"));

        // Deleting the first contact asks for confirmation; after it the contact_deleted toast
        // shows and the list empties.
        lv.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        attendi(() -> a.getString(R.string.contact_deleted).equals(ShadowToast.getTextOfLatestToast()));
        attendi(() -> lv.getAdapter().getCount() == 0);
    }

    @Test
    public void elencoPartecipantiCercaEApreIlProfilo() throws Exception {
        accedi("mario.rossi", "demo1");
        Intent i = new Intent(app(), PartecipantsActivity.class);
        i.putExtra("TITLE", "Partecipanti");
        PartecipantsActivity a = avvia(PartecipantsActivity.class, i);
        final ListView lv = (ListView) a.findViewById(R.id.lvPartecipanti);
        // More than one row means the full list has loaded, the user himself included.
        attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
        assertTrue(titoli(lv, R.id.tvNome).contains("Mario Rossi"));

        // Searching "bianchi" leaves one row, which opens that participant's profile by user id
        // 1002.
        scrivi(a, R.id.etSearch, "bianchi");
        assertEquals("[Giulia Bianchi]", titoli(lv, R.id.tvNome).toString());
        shadowOf(lv).performItemClick(0);
        Intent n = prossima(a);
        assertEquals(ViewProfileActivity.class.getName(), n.getComponent().getClassName());
        assertEquals(1002L, n.getLongExtra(ViewProfileActivity.PARAM_USER_ID, 0));
    }

    @Test
    public void chatCaricaInviaESegnaLetti() throws Exception {
        ChatActivity c = chat();
        final ListView lv = (ListView) c.findViewById(R.id.lvChat);
        // The loaded conversation has the received message at index 0 and the sent reply at index
        // 1.
        assertEquals("Ciao Mario, ci vediamo allo stand?", titoli(lv, R.id.textview_message_received).get(0));
        assertEquals("Certo, alle 11!", titoli(lv, R.id.textview_message_sent).get(1));
        // the received message is marked read on the server
        attendi(() -> app().getPushProvider().getChatMessagesPendingCount(1002, 1001) == 0);

        // Sending adds a third row and appends the text to the server's conversation.
        scrivi(c, R.id.etMessage, "A dopo");
        c.findViewById(R.id.btnSend).performClick();
        attendi(() -> lv.getAdapter().getCount() == 3);
        assertEquals("A dopo", titoli(lv, R.id.textview_message_sent).get(2));
        List<ChatMessage> sulServer = app().getPushProvider().getChatMessages(1002, 1001);
        assertEquals("A dopo", sulServer.get(sulServer.size() - 1).getText());

        // offline, the saved conversation holds the message just sent
        shadowOf((ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(IoUtils.isNetworkConnected(app()));
        // One-slot array so the anonymous callback can hand its result back to the test.
        final List<?>[] salvati = new List<?>[1];
        // Loading offline returns the saved conversation: three messages, the last the one just
        // sent.
        ChatMessagesService.load(app(), 1002, new AsyncCallback<List<ChatMessage>>() {
            @Override
            public void done(List<ChatMessage> result) {
                salvati[0] = result;
            }
        });
        attendi(() -> salvati[0] != null);
        assertEquals(3, salvati[0].size());
        assertEquals("A dopo", ((ChatMessage) salvati[0].get(2)).getText());
    }

    @Test
    public void chatMessageNotSentOfflineStaysInTheField() throws Exception {
        ChatActivity c = chat();
        // No active network at all: the send fails.
        shadowOf((ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        scrivi(c, R.id.etMessage, "A dopo");
        c.findViewById(R.id.btnSend).performClick();
        final EditText et = (EditText) c.findViewById(R.id.etMessage);
        // The unsent text stays in the field and no row is added to the two loaded.
        attendi(() -> "A dopo".equals(et.getText().toString()));
        assertEquals(2, ((ListView) c.findViewById(R.id.lvChat)).getAdapter().getCount());
    }
}
