/*
 * Drives login, registration, skip, password recovery and password change on event 101, and checks
 * what each stores in the application data and in the server's EvtUser rows. Every flow goes
 * through the UI: fields are filled with scrivi, buttons are clicked, dialogs are answered with
 * premi, and the next screen is read as an Intent or followed with segui. The login, password
 * change, registration and skip flows each end on the splash screen; where a test goes on to home,
 * it first accepts the splash dialog.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.raltalix.digivents.activities.CambioPasswordActivity;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.LoginActivity;
import com.raltalix.digivents.activities.SigninActivity;
import com.raltalix.digivents.activities.SplashActivity;
import com.raltalix.digivents.application.ApplicationData_V2;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Login, sign-in and registration, skip, password recovery and the password change. */
@Config(application = Digivents.class)
public class LoginTest extends Avvio {

    @Test
    public void passwordSbagliataRifiutataPoiGiustaAccettata() throws Exception {
        LoginActivity l = login("mario.rossi", "sbagliata");
        // A wrong password shows the error dialog, leaves the user id at 0 and starts no screen.
        assertEquals(app().getString(R.string.login_error), messaggio(dialogo()));
        assertEquals(0, app().getApplicationData().ID_USER());
        assertNull(prossima(l));

        // The error is dismissed before the password is corrected and login is retried on the same
        // screen.
        premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
        scrivi(l, R.id.edPassword, "demo1");
        l.findViewById(R.id.btnLogin).performClick();
        Intent i = attendiIntent(l);
        assertEquals(SplashActivity.class.getName(), i.getComponent().getClassName());
        // The splash Intent carries fromLogin, and the user's id and full name are already stored
        // before the splash runs.
        assertTrue(i.getBooleanExtra("fromLogin", false));
        assertEquals(1001, app().getApplicationData().ID_USER());
        assertEquals("Mario Rossi", app().getApplicationData().USER_FULL().getFullName());

        // back on the splash the logged user goes past the privacy note to the home screen
        Activity s = avvia(SplashActivity.class, i);
        premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(segui(s) instanceof HomeActivity);
    }

    @Test
    public void passwordScadutaPortaAlCambioCheLaCambia() throws Exception {
        Activity c = segui(login("luca.verdi", "scaduta"));
        assertTrue(c instanceof CambioPasswordActivity);
        // This user's password is expired, so login leads to the change screen, which receives the
        // user's id as an extra.
        assertEquals(1003, c.getIntent().getLongExtra("idUser", 0));

        scrivi(c, R.id.etOldPassword, "scaduta");
        scrivi(c, R.id.etNewPassword, "nuova1");
        scrivi(c, R.id.etConfermaPassword, "nuova2");
        // The two new passwords differ, so the change is refused with a toast even though the old
        // password is right.
        c.findViewById(R.id.btnLogin).performClick();
        assertEquals(app().getString(R.string.password_no_match), ShadowToast.getTextOfLatestToast());

        scrivi(c, R.id.etOldPassword, "errata");
        scrivi(c, R.id.etConfermaPassword, "nuova1");
        // Now the new passwords match but the old one is wrong, and the refusal comes as a dialog
        // with a literal message, not a string resource.
        c.findViewById(R.id.btnLogin).performClick();
        assertEquals("Wrong password", messaggio(dialogo()));
        premi(dialogo(), AlertDialog.BUTTON_POSITIVE);

        scrivi(c, R.id.etOldPassword, "scaduta");
        // With all three fields right, the change reaches the splash, stores the new password,
        // moves its expiry date into the future and writes it into the server row.
        c.findViewById(R.id.btnLogin).performClick();
        assertTrue(segui(c) instanceof SplashActivity);
        assertEquals("nuova1", app().getApplicationData().PASSWORD());
        assertTrue(app().getApplicationData().USER_SCAD_PWD().after(new Date()));
        JsonObject u = null;
        for (JsonObject o : server.tabella(101, "EvtUser"))
            if ("luca.verdi".equals(o.get("User").getAsString()))
                u = o;
        assertEquals("nuova1", u.get("Pass").getAsString());
        // the splash's refresh logs in again with the new password: the channels of the user's group stay
        dialogo();
        assertEquals("[GROUP_10]", app().getPushProvider().getPushParams().getPushChannels().toString());
    }

    @Test
    public void registrazioneDiUnNuovoUtente() throws Exception {
        SigninActivity s = (SigninActivity) eventoScelto(101);
        scrivi(s, R.id.etNome, "Sara");
        scrivi(s, R.id.etCognome, "Gallo");
        scrivi(s, R.id.etEmail, "non-valida");
        scrivi(s, R.id.edPassword, "sara1");
        s.findViewById(R.id.btnRegistrati).performClick();
        // The invalid address is refused in a dialog; after dismissing it, only the email is
        // corrected and the other fields are kept.
        assertEquals(app().getString(R.string.signin_email_non_valida), messaggio(dialogo()));
        premi(dialogo(), AlertDialog.BUTTON_POSITIVE);

        scrivi(s, R.id.etEmail, "sara.gallo@mail.example");
        s.findViewById(R.id.btnRegistrati).performClick();
        Intent i = attendiIntent(s);
        assertEquals(SplashActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("sara.gallo@mail.example", app().getApplicationData().USER());
        boolean salvato = false;
        for (JsonObject o : server.tabella(101, "EvtUser"))
            salvato |= "sara.gallo@mail.example".equals(o.get("User").getAsString()) && app().getApplicationData().ID_USER() == o.get("Id").getAsLong();
        assertTrue(salvato);
    }

    @Test
    public void saltaERecuperoPassword() throws Exception {
        Activity s = eventoScelto(101);
        s.findViewById(R.id.btnLogin).performClick();
        LoginActivity l = (LoginActivity) segui(s);

        l.findViewById(R.id.lnk_password_recovery).performClick();
        Intent r = attendiIntent(l);
        assertEquals(HtmlActivity.class.getName(), r.getComponent().getClassName());
        // Recovery opens an html page at a fixed path under the API url, with navigation locked.
        assertEquals(ApplicationData_V2.DIGIVENTS_API_URL + "/recoverypassword/recovery.request.aspx", r.getStringExtra("url"));
        assertTrue(r.getBooleanExtra("LOCK_NAVIGATION", false));

        l.findViewById(R.id.btnSkip).performClick();
        Activity splash = segui(l);
        assertTrue(splash instanceof SplashActivity);
        // Skipping leaves groups empty and the user id at 0, yet the splash dialog must still be
        // accepted to reach home.
        assertEquals("", app().getApplicationData().GROUPS());
        assertEquals(0, app().getApplicationData().ID_USER());
        premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(segui(splash) instanceof HomeActivity);
    }
}
