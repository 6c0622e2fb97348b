/*
 * Exercises the options screen reached from the home drawer and the bookmarks chooser reached from
 * a home function, on the Avvio setup. opzioni opens the drawer, picks its "Opzioni" entry and
 * follows the activity it starts; the tests then tap rows by position and check the started
 * intent, the dialogs, the saved preferences and the application data. Row order matters:
 * positions 0 to 3 of the default event are download all, logout, change password and change
 * event, while event 94 shows only two rows.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;

import com.raltalix.digivents.activities.BookmarksOptionsActivity;
import com.raltalix.digivents.activities.CambioPasswordActivity;
import com.raltalix.digivents.activities.EventiActivity;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.MyAgendaActivity_v2;
import com.raltalix.digivents.activities.OggettoListaActivity;
import com.raltalix.digivents.activities.OptionsActivity;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Options: push switch, change password, change event; the bookmarks chooser from its home function. */
@Config(application = Digivents.class)
public class OptionsTest extends Avvio {

    @Test
    public void opzioniDallaDrawer() throws Exception {
        HomeActivity h = home();
        h.findViewById(R.id.menu_button).performClick();
        voce(h.findViewById(R.id.left_drawer_menu_options), "Opzioni");
        Activity o = segui(h);
        assertTrue(o instanceof OptionsActivity);

        ListView lv = (ListView) o.findViewById(R.id.lvOptions);
        // Rows in order: download all, logout followed by the user's full name, change password,
        // change event.
        assertEquals(Arrays.asList(app().getString(R.string.download_all), app().getString(R.string.logout) + " Mario Rossi",
                app().getString(R.string.cambio_password), app().getString(R.string.cambio_evento)), titoli(lv, R.id.tvSimpleDescrizione));

        Switch push = (Switch) o.findViewById(R.id.swPush);
        // Push starts enabled; one click turns the saved preference off.
        assertTrue(push.isChecked());
        push.performClick();
        assertFalse(Preferences.instance(app()).pushEnabled());

        // Position 2 is the change-password row, which opens CambioPasswordActivity for user 1001.
        lv.performItemClick(null, 2, 2);
        Intent c = attendiIntent(o);
        assertEquals(CambioPasswordActivity.class.getName(), c.getComponent().getClassName());
        assertEquals(1001, c.getLongExtra("idUser", 0));

        // Position 3 asks to confirm the event change, naming the current event; confirming clears
        // the event id, the user id and the event, and opens the event list.
        lv.performItemClick(null, 3, 3);
        AlertDialog d = dialogo();
        assertEquals(app().getString(R.string.messaggio_cambio_evento) + " Demo Expo?", messaggio(d));
        premi(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(EventiActivity.class.getName(), attendiIntent(o).getComponent().getClassName());
        assertEquals(0, Preferences.instance(app()).eventId());
        assertEquals(0, app().getApplicationData().ID_USER());
        assertNull(app().getApplicationData().evento());
    }

    /** Event 94's own rows: "Cambio Password" opens the password change. */
    @Test
    public void cambioPasswordDalleOpzioniDellEvento94() throws Exception {
        // Event 94 is chosen, and the test waits for its update before opening the options.
        HomeActivity h = (HomeActivity) eventoScelto(94);
        attendiAggiornamento();
        Activity o = opzioni(h);
        ListView lv = (ListView) o.findViewById(R.id.lvOptions);
        // This event lists just two rows, the second with its own text rather than a string
        // resource.
        assertEquals(Arrays.asList(app().getString(R.string.download_all), "Cambio Password"), titoli(lv, R.id.tvSimpleDescrizione));
        tocca(lv, 1);
        assertEquals(CambioPasswordActivity.class.getName(), attendiIntent(o).getComponent().getClassName());
    }

    /** A logged user whose full record is gone (USER_FULL null) turns push on again and changes the password. */
    @Test
    public void pushSenzaUtenteCompleto() throws Exception {
        HomeActivity h = home();
        // Clears the full user record while leaving the login in place.
        app().getApplicationData().USER_FULL(null);
        Activity o = opzioni(h);
        Switch push = (Switch) o.findViewById(R.id.swPush);
        // Two clicks turn push off and then on again, so the preference ends enabled.
        push.performClick();
        push.performClick();
        assertTrue(Preferences.instance(app()).pushEnabled());

        // Row 2 is still the change-password row when the full record is missing.
        tocca((ListView) o.findViewById(R.id.lvOptions), 2);
        Activity c = avvia(CambioPasswordActivity.class, attendiIntent(o));
        scrivi(c, R.id.etOldPassword, "demo1");
        scrivi(c, R.id.etNewPassword, "nuova1");
        scrivi(c, R.id.etConfermaPassword, "nuova1");
        c.findViewById(R.id.btnLogin).performClick();
        // The new password is stored in application data only after the change goes through, so
        // the test polls for it.
        attendi(() -> "nuova1".equals(app().getApplicationData().PASSWORD()));
    }

    /** Download all saves a repository PDF whose extension is upper case from its own address. */
    @Test
    public void scaricaTuttoPdfMaiuscolo() throws Exception {
        Activity o = opzioni(home());
        // Row 0 starts the download of everything behind a progress dialog; when it closes, the
        // PDF with an upper-case extension must be cached under its own URL.
        tocca((ListView) o.findViewById(R.id.lvOptions), 0);
        final ProgressDialog pd = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        attendi(() -> !pd.isShowing());
        assertTrue(IoUtils.isUrlInCache(app(), server.getBaseUrl() + "files/doc/guida.PDF"));
    }

    /**
     * Opens the drawer, picks "Opzioni" and returns the activity that starts.
     */
    private Activity opzioni(HomeActivity h) throws Exception {
        h.findViewById(R.id.menu_button).performClick();
        voce(h.findViewById(R.id.left_drawer_menu_options), "Opzioni");
        return segui(h);
    }

    @Test
    public void preferitiEAgendaDalleOpzioniPreferiti() throws Exception {
        HomeActivity h = home();
        Activity b = avvia(BookmarksOptionsActivity.class, apri(h, 327, BookmarksOptionsActivity.class));
        ListView lv = (ListView) b.findViewById(R.id.lvOptions);
        // The chooser has two rows: bookmarks and my agenda.
        assertEquals(Arrays.asList(app().getString(R.string.bookmarks), app().getString(R.string.my_agenda_view)), titoli(lv, R.id.tvSimpleDescrizione));

        // The bookmarks row opens the object list with the "bookmarks" extra; the agenda row opens
        // MyAgendaActivity_v2.
        tocca(lv, 0);
        Intent i = attendiIntent(b);
        assertEquals(OggettoListaActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("bookmarks", i.getStringExtra("bookmarks"));
        tocca(lv, 1);
        assertEquals(MyAgendaActivity_v2.class.getName(), attendiIntent(b).getComponent().getClassName());
    }
}
