package com.raltalix.digivents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.raltalix.digivents.activities.EventiActivity;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.LoginActivity;
import com.raltalix.digivents.activities.SceltaEventoActivity;
import com.raltalix.digivents.activities.SigninActivity;
import com.raltalix.digivents.activities.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and event choice: splash, push consent, event list, event code, private event, offline start. */
@Config(application = Digivents.class)
public class StartupTest extends Avvio {

    @Test
    public void primoAvvioSceglieDallElencoEChiedeLePush() throws Exception {
        Activity a = segui(avvia(SplashActivity.class, new Intent(app(), SplashActivity.class)));
        assertTrue(a instanceof EventiActivity);
        final ListView lv = (ListView) a.findViewById(R.id.lvEventi);
        attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        assertEquals("Demo Expo", testo(riga(lv, 0), R.id.tvTitolo));
        assertEquals("Board riservato", testo(riga(lv, 1), R.id.tvTitolo));

        scrivi(a, R.id.etSearch, "board");
        attendi(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Board riservato", testo(riga(lv, 0), R.id.tvTitolo));
        scrivi(a, R.id.etSearch, "");
        attendi(() -> lv.getAdapter().getCount() == 2);

        lv.performItemClick(null, 0, 0);
        a = segui(a);
        assertTrue(a instanceof SplashActivity);
        assertEquals(101, Preferences.instance(app()).eventId());

        AlertDialog d = dialogo();
        assertEquals(app().getString(R.string.msg_allow_push_notifications), messaggio(d));
        premi(d, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Preferences.instance(app()).pushAuthSupplied());
        assertFalse(Preferences.instance(app()).pushEnabled());

        // the event needs authentication and lets new users register: sign-in, then back to the splash
        Intent login = attendiIntent(a);
        assertEquals(SigninActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), login.getStringExtra("clazz"));
        assertEquals("Demo Expo", app().getApplicationData().evento().getDenominazione());
        assertEquals("Demo Expo", app().getConfigConstants().APP_TOPBAR_TITLE);
    }

    @Test
    public void sceltaPerCodice() throws Exception {
        app().getConfigConstants().DIGIVENTS_READY = true;
        Activity a = segui(avvia(SplashActivity.class, new Intent(app(), SplashActivity.class)));
        assertTrue(a instanceof SceltaEventoActivity);

        scrivi(a, R.id.etIdEvento, "NESSUNO");
        entra(a);
        assertEquals(app().getString(R.string.codice_evento_errato), messaggio(dialogo()));
        assertEquals(0, Preferences.instance(app()).eventId());

        scrivi(a, R.id.etIdEvento, "PRIVATO");
        entra(a);
        assertTrue(segui(a) instanceof SplashActivity);
        assertEquals(102, Preferences.instance(app()).eventId());
        assertEquals("Board riservato", app().getApplicationData().evento().getDenominazione());
    }

    @Test
    public void eventoPrivatoChiedeLaSuaPassword() throws Exception {
        Activity a = segui(avvia(SplashActivity.class, new Intent(app(), SplashActivity.class)));
        final ListView lv = (ListView) a.findViewById(R.id.lvEventi);
        attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        lv.performItemClick(null, 1, 1);
        a = segui(a);
        premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
        a = segui(a);
        assertTrue(a instanceof LoginActivity);
        scrivi(a, R.id.edUsername, "ospite");
        a.findViewById(R.id.btnLogin).performClick();
        HomeActivity h = (HomeActivity) segui(segui(a));

        // the home screen asks the event's password before anything else
        AlertDialog d = dialogo();
        assertEquals(app().getString(R.string.insert_password), shadowOf(d).getTitle().toString());
        scrivi(d, "sbagliata");
        premi(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.invalid_password), messaggio(dialogo()));
        assertTrue(d.isShowing());
        assertEquals("", Preferences.instance(app()).eventPassword());

        scrivi(d, "SEGRETO");
        premi(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertEquals("SEGRETO", Preferences.instance(app()).eventPassword());
        assertFalse(h.isFinishing());
    }

    @Test
    public void avvioSenzaReteConLEventoSalvato() throws Exception {
        // a first start online stores the event and the contents, and the user logs in
        home();

        // the next start has no network and a fresh process state
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app().getApplicationData().setEvento(null);
        app().getApplicationData().setFunzioni(null);

        Activity a = segui(avvia(SplashActivity.class, new Intent(app(), SplashActivity.class)));
        assertTrue(a instanceof HomeActivity);
        assertEquals("Demo Expo", app().getApplicationData().evento().getDenominazione());
        List<String> pulsanti = testi(a.findViewById(R.id.layout_general), R.id.text_button);
        assertTrue(pulsanti.toString(), pulsanti.contains("Speakers") && pulsanti.contains("Messages"));
    }

    private void entra(Activity a) {
        ((ViewGroup) a.findViewById(R.id.etIdEvento).getParent()).getChildAt(1).performClick();
    }
}

/**
 * What the tests of start, login, home, drawer and options share: the host's part (the background service is bound as Android
 * binds it), following the activities the app starts, and the way a user reaches a screen.
 */
abstract class Avvio extends AppTestBase {

    @Before
    public void avviaServizio() {
        collegaServizio();
    }

    @After
    public void fermaServizio() {
        app().stopBackgroundWatcher();
    }

    /** Starts the next activity the app asks for, as Android would. */
    @SuppressWarnings("unchecked")
    Activity segui(Activity da) throws Exception {
        Intent n = attendiIntent(da);
        return avvia((Class<Activity>) Class.forName(n.getComponent().getClassName()), n);
    }

    /** A returning user who already chose the event and answered the push question: the splash downloads it. */
    Activity eventoScelto(long idEvento) throws Exception {
        app().getApplicationData().ID_EVENTO(app(), idEvento);
        Preferences.instance(app()).pushAuthSupplied(true);
        return segui(avvia(SplashActivity.class, new Intent(app(), SplashActivity.class)));
    }

    /** From the sign-in screen of event 101 to the login screen, and a login. Returns the login screen. */
    LoginActivity login(String user, String pass) throws Exception {
        Activity a = eventoScelto(101);
        a.findViewById(R.id.btnLogin).performClick();
        LoginActivity l = (LoginActivity) segui(a);
        scrivi(l, R.id.edUsername, user);
        scrivi(l, R.id.edPassword, pass);
        l.findViewById(R.id.btnLogin).performClick();
        return l;
    }

    /** A user who logs in and accepts the privacy note reaches the home screen. */
    HomeActivity home() throws Exception {
        Activity s = segui(login("mario.rossi", "demo1"));
        premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
        HomeActivity h = (HomeActivity) segui(s);
        attendiAggiornamento();
        return h;
    }
}
