/*
 * Checks on event 101 that what the app records or fetches reaches the test server's tables or the
 * app's data: statistics and ratings, the app-opening event, a required update, a crash report, a
 * data refresh from the menu, cached synchronisation and file fetches with and without a network.
 * Every test but the last starts with `carica(101, null, null)`. The tests then act on screens or
 * call `ContentDownloader` and `IoUtils` directly, and read the outcome back through
 * `server.tabella` or `getApplicationData()`. Sends happen after the action that queues them, so
 * most checks poll with `attendi` instead of asserting at once. The last test feeds `XmlParseUtil`
 * a one-line XML string and needs no server.
 */
package com.raltalix.digivents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.domain.models.EvtGallery;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.RatingView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Statistics, ratings, update check, crash report and update data. */
@Config(application = Digivents.class)
public class SyncStatsTest extends AppTestBase {

    @Test
    public void statisticheEVotiArrivanoAlServer() throws Exception {
        carica(101, null, null);
        HomeActivity h = apriHome();
        // Tapping button 301 queues a statistic; the rows checked below must carry IdModulo 301
        // and TipoModulo FUNZIONE.
        tasto(h.getWindow().getDecorView(), 301).performClick();
        Intent lista = prossima(h);
        assertNotNull(lista);
        // the next screen sends the queued statistics when it starts
        avvia((Class) Class.forName(lista.getComponent().getClassName()), lista);
        // attendi polls because the queued statistic is sent in the background after the next
        // screen starts, not during the click.
        attendi(() -> contiene(server.tabella(101, "Statistica"), "IdModulo", "301"));
        assertTrue(contiene(server.tabella(101, "Statistica"), "TipoModulo", "FUNZIONE"));

        Intent i = new Intent(app(), OggettoActivity.class);
        i.putExtra("IdOggetto", 5001L);
        OggettoActivity o = avvia(OggettoActivity.class, i);
        // The RatingView is looked for repeatedly since it appears only once the object 5001 has
        // been shown.
        attendi(() -> trova(o.getWindow().getDecorView(), RatingView.class) != null);
        RatingView rv = trova(o.getWindow().getDecorView(), RatingView.class);
        assertEquals(5, rv.getChildCount());
        // Child 3 is the fourth star, so the vote is 4: the fourth star shows fa_star and the
        // fifth keeps fa_star_o, and the vote is stored locally under "MODULO:5001".
        rv.getChildAt(3).performClick();
        assertEquals(app().getString(R.string.fa_star), ((TextView) rv.getChildAt(3)).getText().toString());
        assertEquals(app().getString(R.string.fa_star_o), ((TextView) rv.getChildAt(4)).getText().toString());
        assertEquals(Integer.valueOf(4), IoUtils.readRates(app()).get("MODULO:5001"));
        // The vote stored locally reaches the Valutazione table only once the home is opened
        // again, which the wait below checks.
        apriHome();
        attendi(() -> contiene(server.tabella(101, "Valutazione"), "Voto", "4"));
        assertTrue(contiene(server.tabella(101, "Valutazione"), "IdContenuto", "5001"));
    }

    @Test
    public void aperturaDellAppInviataAlServer() throws Exception {
        carica(101, null, null);
        creaProvider(app());
        apriHome();
        // the next screen sends the queued statistics when it starts
        apriHome();
        // With two home openings the server must get a Statistica row of type APPOPENING.
        attendi(() -> contiene(server.tabella(101, "Statistica"), "TipoModulo", "APPOPENING"));
    }

    @Test
    public void aggiornamentoObbligatorioApreLaPaginaDiInstallazione() throws Exception {
        // The first EventoVersioneApp row is edited before carica, so the download already sees
        // Build 2 with Required true and the home shows the update dialog, whose negative button
        // reads kill_app.
        JsonObject v = server.tabella(101, "EventoVersioneApp").get(0);
        v.addProperty("Build", 2);
        v.addProperty("Required", true);
        carica(101, null, null);
        HomeActivity h = apriHome();
        AlertDialog d = dialogo();
        assertEquals(app().getString(R.string.vuoi_aggiornare_app), messaggio(d));
        assertEquals(app().getString(R.string.kill_app), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(Preferences.instance(app()).updateAvailable());
        premi(d, AlertDialog.BUTTON_POSITIVE);
        Intent web = prossima(h);
        // Intents other than ACTION_VIEW are skipped; if none is left, web ends null and the next
        // line fails the test.
        while (web != null && !Intent.ACTION_VIEW.equals(web.getAction()))
            web = prossima(h);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        String url = web.getData().toString();
        assertTrue(url, url.startsWith(app().getApplicationData().evento().getUrlInstallationPage()));
        // The install URL must carry the app version and DIGIVENTS_OS=ANDROID as query parameters.
        assertTrue(url, url.contains("DIGIVENTS_UPDATE=1.0&DIGIVENTS_OS=ANDROID"));
    }

    @Test
    public void crashInviatoAlServer() throws Exception {
        carica(101, null, null);
        // Calling the default handler stands in for an uncaught crash; the row is checked with no
        // wait, so the report reaches the table before uncaughtException returns.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash di prova"));
        List<JsonObject> log = server.tabella(101, "LogException");
        assertEquals(1, log.size());
        assertTrue(log.get(0).get("StackTrace").getAsString().contains("crash di prova"));
    }

    @Test
    public void aggiornaDatiDalMenu() throws Exception {
        carica(101, null, null);
        HomeActivity h = apriHome();
        // The name is changed only on the server, after loading, so the app shows "Oratori" only
        // after the menu's refresh.
        server.tabella(101, "Funzione").get(0).addProperty("Nome", "Oratori");
        h.findViewById(R.id.menu_button).performClick();
        voce(h.findViewById(R.id.left_drawer), app().getString(R.string.aggiorna_dati));
        attendi(() -> "Oratori".equals(app().getApplicationData().getFunzioni().get(0).getNome()));
        attendi(() -> trova(h.getWindow().getDecorView(), "Oratori") != null);
    }

    @Test
    public void sincronizzazioneUsaLaCacheFinoAlCambioDellaSezione() throws Exception {
        carica(101, null, null);
        server.tabella(101, "Funzione").get(0).addProperty("Nome", "Oratori");
        // The first download, right after carica, must keep the cached functions, so the new name
        // is not seen yet.
        ContentDownloader.downloadAll(app(), false, false);
        assertNotEquals("Oratori", app().getApplicationData().getFunzioni().get(0).getNome());
        // Waits just over one second before tocca marks the Tasti section as changed, so its
        // change time differs from the first download's; the second call then fetches the
        // functions again.
        Thread.sleep(1100);
        server.tocca(101, "Tasti");
        ContentDownloader.downloadAll(app(), false, false);
        assertEquals("Oratori", app().getApplicationData().getFunzioni().get(0).getNome());
    }

    @Test
    public void fileChiestoSenzaReteSiScaricaAlRitornoDellaRete() throws Exception {
        carica(101, null, null);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rete = cm.getActiveNetworkInfo();
        String url = server.getBaseUrl() + "files/doc/programma.pdf";
        // With no active network getFile gives an empty array rather than throwing; once the
        // network is back the same URL must download, so the failed try is not kept as an empty
        // file.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, IoUtils.getFile(app(), url).length);
        shadowOf(cm).setActiveNetworkInfo(rete);
        assertTrue(IoUtils.getFile(app(), url).length > 0);
    }

    @Test
    public void righeSenzaACapoLetteTutte() throws Exception {
        // Both elements sit on one line with no line breaks, and both must be read, the second
        // with IdEvento 101.
        String xml = "<root><EvtGallery><Id>1</Id><IdEvento>101</IdEvento></EvtGallery><EvtGallery><Id>2</Id><IdEvento>101</IdEvento></EvtGallery></root>";
        List<EvtGallery> g = XmlParseUtil.parseList(EvtGallery.class, new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals(2, g.size());
        assertEquals(101, g.get(1).getIdEvento());
    }
}
