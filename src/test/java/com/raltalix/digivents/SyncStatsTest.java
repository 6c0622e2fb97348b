package com.raltalix.digivents;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.RatingView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 27 (statistics, ratings, update check, crash report) and 28 (update data). */
@Config(application = Digivents.class)
public class SyncStatsTest extends AppTestBase {

    static void carica(Digivents app, long evento) throws Exception {
        app.getApplicationData().ID_EVENTO(evento);
        IoUtils.login(app);
        ContentDownloader.downloadAll(app, false, true);
    }

    /** Home, with its background service bound as Android would. */
    HomeActivity home() {
        com.raltalix.digivents.application.services.BackgroundService svc = org.robolectric.Robolectric.buildService(com.raltalix.digivents.application.services.BackgroundService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new android.content.ComponentName(app(), com.raltalix.digivents.application.services.BackgroundService.class), svc.onBind(null));
        return avvia(HomeActivity.class, new Intent(app(), HomeActivity.class));
    }

    /** The home button of a function (its tag is the Funzione). */
    static View tasto(View v, long idFunzione) {
        if (v.getTag() instanceof Funzione && ((Funzione) v.getTag()).getId() == idFunzione)
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = tasto(((ViewGroup) v).getChildAt(i), idFunzione);
                if (t != null)
                    return t;
            }
        return null;
    }

    static TextView testo(View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = testo(((ViewGroup) v).getChildAt(i), s);
                if (t != null)
                    return t;
            }
        return null;
    }

    static boolean contiene(List<JsonObject> righe, String campo, String valore) {
        for (JsonObject r : righe)
            if (r.has(campo) && valore.equals(r.get(campo).getAsString()))
                return true;
        return false;
    }

    @Test
    public void statisticheEVotiArrivanoAlServer() throws Exception {
        carica(app(), 101);
        HomeActivity h = home();
        tasto(h.getWindow().getDecorView(), 301).performClick();
        Intent lista = prossima(h);
        assertNotNull(lista);
        // the next screen sends the queued statistics when it starts
        avvia((Class) Class.forName(lista.getComponent().getClassName()), lista);
        attendi(() -> contiene(server.tabella(101, "Statistica"), "IdModulo", "301"));
        assertTrue(contiene(server.tabella(101, "Statistica"), "TipoModulo", "FUNZIONE"));

        Intent i = new Intent(app(), OggettoActivity.class);
        i.putExtra("IdOggetto", 5001L);
        OggettoActivity o = avvia(OggettoActivity.class, i);
        attendi(() -> trovaRating(o.getWindow().getDecorView()) != null);
        RatingView rv = trovaRating(o.getWindow().getDecorView());
        assertEquals(5, rv.getChildCount());
        rv.getChildAt(3).performClick();
        assertEquals(app().getString(R.string.fa_star), ((TextView) rv.getChildAt(3)).getText().toString());
        assertEquals(app().getString(R.string.fa_star_o), ((TextView) rv.getChildAt(4)).getText().toString());
        assertEquals(Integer.valueOf(4), IoUtils.readRates(app()).get("MODULO:5001"));
        home();
        attendi(() -> contiene(server.tabella(101, "Valutazione"), "Voto", "4"));
        assertTrue(contiene(server.tabella(101, "Valutazione"), "IdContenuto", "5001"));
    }

    static RatingView trovaRating(View v) {
        if (v instanceof RatingView)
            return (RatingView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RatingView r = trovaRating(((ViewGroup) v).getChildAt(i));
                if (r != null)
                    return r;
            }
        return null;
    }

    @Test
    public void aggiornamentoObbligatorioApreLaPaginaDiInstallazione() throws Exception {
        JsonObject v = server.tabella(101, "EventoVersioneApp").get(0);
        v.addProperty("Build", 2);
        v.addProperty("Required", true);
        carica(app(), 101);
        HomeActivity h = home();
        attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.vuoi_aggiornare_app), shadowOf(d).getMessage().toString());
        assertEquals(app().getString(R.string.kill_app), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(Preferences.instance(app()).updateAvailable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent web = prossima(h);
        while (web != null && !Intent.ACTION_VIEW.equals(web.getAction()))
            web = prossima(h);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        String url = web.getData().toString();
        assertTrue(url, url.startsWith(app().getApplicationData().evento().getUrlInstallationPage()));
        assertTrue(url, url.contains("DIGIVENTS_UPDATE=1.0&DIGIVENTS_OS=ANDROID"));
    }

    @Test
    public void crashInviatoAlServer() throws Exception {
        carica(app(), 101);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash di prova"));
        List<JsonObject> log = server.tabella(101, "LogException");
        assertEquals(1, log.size());
        assertTrue(log.get(0).get("StackTrace").getAsString().contains("crash di prova"));
    }

    @Test
    public void aggiornaDatiDalMenu() throws Exception {
        carica(app(), 101);
        HomeActivity h = home();
        server.tabella(101, "Funzione").get(0).addProperty("Nome", "Oratori");
        h.findViewById(R.id.menu_button).performClick();
        View voce = testo(h.findViewById(R.id.left_drawer), app().getString(R.string.aggiorna_dati));
        while (!(voce.getTag() instanceof com.raltalix.digivents.ui.adapters.navigation.NavigationButtonData))
            voce = (View) voce.getParent();
        // the drawer rows act on the touch, as a finger does
        voce.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        voce.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        attendi(() -> "Oratori".equals(app().getApplicationData().getFunzioni().get(0).getNome()));
        attendi(() -> testo(h.getWindow().getDecorView(), "Oratori") != null);
    }

    @Test
    public void sincronizzazioneUsaLaCacheFinoAlCambioDellaSezione() throws Exception {
        carica(app(), 101);
        server.tabella(101, "Funzione").get(0).addProperty("Nome", "Oratori");
        ContentDownloader.downloadAll(app(), false, false);
        assertNotEquals("Oratori", app().getApplicationData().getFunzioni().get(0).getNome());
        Thread.sleep(1100);
        server.tocca(101, "Tasti");
        ContentDownloader.downloadAll(app(), false, false);
        assertEquals("Oratori", app().getApplicationData().getFunzioni().get(0).getNome());
    }
}
