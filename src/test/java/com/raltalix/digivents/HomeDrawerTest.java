/*
 * Tests the home grid reached through home() and the side drawer: the function buttons, the
 * message badge, and which screen each tap starts with which extras. Buttons are found by walking
 * the home layout for views tagged with a Funzione whose text_button matches. The two tocca
 * overloads turn a tap into the Intent it started: one for home buttons, which also checks the
 * target class, and one for drawer entries, which may return null.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.raltalix.digivents.activities.*;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.Funzione;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Home grid with badges and the tap dispatch, side drawer. */
@Config(application = Digivents.class)
public class HomeDrawerTest extends Avvio {

    @Test
    public void homeMostraLeFunzioniConIBadgeEApreOgnunaPerLaTabella() throws Exception {
        final HomeActivity h = home();
        List<String> pulsanti = testi(h.findViewById(R.id.layout_general), R.id.text_button);
        // The count covers every function button under layout_general, so adding or hiding a
        // function changes it; only the first three positions are checked for order.
        assertEquals(27, pulsanti.size());
        assertEquals(Arrays.asList("Speakers", "Programme", "Documents"), pulsanti.subList(0, 3));
        // two unread messages for this user on the server (one to all, one to his group)
        attendi(() -> "2".equals(testo(pulsante(h, "Messages"), R.id.tv_badge)) && pulsante(h, "Messages").findViewById(R.id.tv_badge).getVisibility() == View.VISIBLE);

        // Each tocca taps and asserts the started class, so a wrong target fails before any extra
        // is read.
        assertEquals(201, tocca(h, "Speakers", OggettoListaActivity.class).getLongExtra("IdTipoOggetto", 0));
        assertEquals("Programme", tocca(h, "Programme", AgendaActivity.class).getStringExtra("titolo"));
        tocca(h, "Documents", MediaActivity.class);
        assertEquals(ApplicationData_V2.BASE_URL + "files/doc/programma.pdf", tocca(h, "Brochure", PdfViewerActivity.class).getStringExtra("pdf"));
        assertTrue(tocca(h, "Networking", NetworkingActivity.class).getBooleanExtra("ONLY_CHAT", false));
        assertEquals(1004, tocca(h, "Help desk", ChatActivity.class).getLongExtra("idUser", 0));
        tocca(h, "Check-in", PopupListActivity.class);
    }

    @Test
    public void funzioneConLoginChiedeLAccessoAChiHaSaltato() throws Exception {
        Activity s = eventoScelto(101);
        s.findViewById(R.id.btnLogin).performClick();
        Activity l = segui(s);
        l.findViewById(R.id.btnSkip).performClick();
        s = segui(l);
        // Accepting the splash dialog is what lets the skipped user continue to the home screen.
        premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
        HomeActivity h = (HomeActivity) segui(s);

        // A function that needs login, tapped by a user who skipped it, opens sign-in and passes
        // the real target class and url as extras.
        Intent i = tocca(h, "Social wall", SigninActivity.class);
        assertEquals(HtmlActivity.class.getName(), i.getStringExtra("clazz"));
        assertEquals(ApplicationData_V2.BASE_URL + "social/wall.aspx", i.getStringExtra("url"));
    }

    @Test
    public void drawerConLeSueVoci() throws Exception {
        HomeActivity h = home();
        // The drawer is opened through the menu button before its views are read.
        h.findViewById(R.id.menu_button).performClick();
        assertEquals("Mario Rossi", ((TextView) h.findViewById(R.id.left_drawer_user_name)).getText().toString());
        List<String> voci = testi(h.findViewById(R.id.left_drawer_menu_options), R.id.left_drawer_text_item);
        assertEquals(Arrays.asList("Home", "Cambia evento", "Messaggi", "Networking", "Profilo", "Il mio QR code", "La mia agenda",
                "Preferiti", "Aggiorna dati", "Opzioni", "Credits", "Esci"), voci);
        List<String> funzioni = testi(h.findViewById(R.id.left_drawer_menu_main), R.id.left_drawer_text_item);
        // The main drawer list shows functions; the Torch entry must stay out of it.
        assertTrue(funzioni.contains("Speakers") && !funzioni.contains("Torch"));

        assertEquals(OptionsActivity.class.getName(), tocca(h, R.id.left_drawer_menu_options, "Opzioni").getComponent().getClassName());
        assertEquals("bookmarks", tocca(h, R.id.left_drawer_menu_options, "Preferiti").getStringExtra("bookmarks"));
        assertEquals(MyAgendaActivity_v2.class.getName(), tocca(h, R.id.left_drawer_menu_options, "La mia agenda").getComponent().getClassName());
        assertEquals(201, tocca(h, R.id.left_drawer_menu_main, "Speakers").getLongExtra("IdTipoOggetto", 0));

        // a function that stays on this screen can be tapped again: the private event asks its password
        for (int k = 0; k < 2; k++) {
            // Each round starts nothing, asks for the password in a dialog, rejects the wrong text
            // with a toast and leaves event 101 active; the second round proves the entry still
            // responds.
            assertNull(tocca(h, R.id.left_drawer_menu_main, "Switch event"));
            AlertDialog d = dialogo();
            scrivi(d, "sbagliata");
            premi(d, AlertDialog.BUTTON_POSITIVE);
            assertEquals(app().getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
            assertEquals(101, app().getApplicationData().ID_EVENTO());
        }

        // Exit starts nothing until its dialog is confirmed; afterwards the splash opens and both
        // the user id and the full user are cleared.
        assertNull(tocca(h, R.id.left_drawer_menu_options, "Esci"));
        premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(SplashActivity.class.getName(), attendiIntent(h).getComponent().getClassName());
        assertEquals(0, app().getApplicationData().ID_USER());
        assertNull(app().getApplicationData().USER_FULL());
    }

    static View pulsante(HomeActivity h, String testo) {
        // Only views tagged with a Funzione count, so a view with the same text that is not a
        // function button is never matched.
        for (View v : viste(h.findViewById(R.id.layout_general), false))
            if (v.getTag() instanceof Funzione && testo.equals(testo(v, R.id.text_button)))
                return v;
        // A missing button fails the test with the looked-for text as its message.
        throw new AssertionError(testo);
    }

    /** Taps a home button and returns the screen it opens. */
    private Intent tocca(HomeActivity h, String testo, Class<?> atteso) throws Exception {
        pulsante(h, testo).performClick();
        Intent i = attendiIntent(h);
        assertEquals(atteso.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Taps a drawer entry and returns what it started, or null. */
    private Intent tocca(HomeActivity h, int menu, String testo) {
        voce(h.findViewById(menu), testo);
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        // Skips started Intents with no component, that is implicit ones, and returns the first
        // explicit one, or null once none is left.
        while ((i = prossima(h)) != null && i.getComponent() == null) {
        }
        return i;
    }
}
