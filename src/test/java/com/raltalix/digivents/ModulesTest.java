/*
 * Drives home-screen module functions under Robolectric against the test server: a scanned vote
 * code, the torch screen, a magazine feed list, and an office list both with a working server and
 * a failing one. Each test loads an event with carica, opens the home activity and starts the
 * module's activity from the intent the home produces. Results are checked on the intents that
 * follow, on the dialogs shown, on application data and on the server's tables. leggiQr is the
 * shared setup of both vote tests: it returns the home activity after feeding it a scanned code.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.activities.FlashActivity;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.activities.OggettoListaActivity;
import com.raltalix.digivents.fabi.activities.FabiNewsActivity;
import com.raltalix.digivents.fabi.activities.ListaSediActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Vote QR codes, torch, FABI magazine and offices. */
@Config(application = Digivents.class)
public class ModulesTest extends AppTestBase {

    /** Opens the QR reader from its home function and hands back the code a camera would read. */
    HomeActivity leggiQr(String codice) throws Exception {
        carica(101, null, null);
        // Granted before the click, because the shadow application otherwise reports the camera
        // permission as not granted.
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA);
        // the demo's reader is the check-in one: a session has been chosen
        app().getPrefHelper().checkInSessionId(3101);
        HomeActivity h = apriHome();
        tasto(h.getWindow().getDecorView(), 319).performClick();
        // The home can start other activities before the reader, so intents are drained until one
        // whose class ends in CaptureActivity; the loop also stops on null, which the assert below
        // then fails.
        Intent lettore = prossima(h);
        while (lettore != null && (lettore.getComponent() == null || !lettore.getComponent().getClassName().endsWith("CaptureActivity")))
            lettore = prossima(h);
        assertNotNull(lettore);
        // The scanned text goes back under the "data" extra, the key the home reads as the
        // reader's result.
        shadowOf(h).receiveResult(lettore, Activity.RESULT_OK, new Intent().putExtra("data", codice));
        return h;
    }

    @Test
    public void qrDiVotoRegistraIlVoto() throws Exception {
        // "VOTE_3" must show "Hai votato: 3" and leave a Voto row with value 3 in event 101's
        // table.
        leggiQr("VOTE_3");
        assertEquals("Hai votato: 3", messaggio(dialogo()));
        assertTrue(contiene(server.tabella(101, "Voto"), "Voto", "3"));
    }

    @Test
    public void qrConPaginaApreLaPagina() throws Exception {
        // A code that names a page instead of a value opens HtmlActivity on the CMS page and
        // records no vote, as the empty Voto table shows.
        HomeActivity h = leggiQr("VOTE_SONDAGGIO");
        Intent web = attendiIntent(h);
        assertEquals(HtmlActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "cms/public/pagina.html", web.getStringExtra("url"));
        assertTrue(server.tabella(101, "Voto").isEmpty());
    }

    @Test
    public void torciaAccendeESpegneIlFlash() throws Exception {
        // A camera "0" with a flash is registered in the shadow camera manager before the flash
        // screen is built, so the screen has a torch to drive.
        CameraManager cm = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", c);
        carica(101, null, null);
        HomeActivity h = apriHome();
        // Built through an ActivityController rather than avvia so the test can later pause the
        // activity itself.
        org.robolectric.android.controller.ActivityController<FlashActivity> ctl = org.robolectric.Robolectric.buildActivity(FlashActivity.class, apri(h, 323, FlashActivity.class)).setup();
        TextView tasto = (TextView) ctl.get().findViewById(R.id.btnFlash);
        // One click turns the torch on and switches the label to the "turn off" string.
        tasto.performClick();
        assertTrue(shadowOf(cm).getTorchMode("0"));
        assertEquals(app().getString(R.string.flash_spegni), tasto.getText().toString());
        // Pausing the activity must switch the torch off again.
        ctl.pause();
        assertFalse(shadowOf(cm).getTorchMode("0"));
    }

    @Test
    public void magazineFabiMostraGliArticoliDelFeed() throws Exception {
        // Event 679 is loaded because its home holds the magazine and office functions.
        carica(679, null, null);
        HomeActivity h = apriHome();
        FabiNewsActivity m = avvia(FabiNewsActivity.class, apri(h, 372, FabiNewsActivity.class));
        ListView lv = (ListView) m.findViewById(R.id.lvOptions);
        // The magazine screen lists two rows.
        assertEquals(2, lv.getAdapter().getCount());
        // The first row opens the object list for type 1, and the downloaded articles are put in
        // application data; the PDF link is made absolute on the server's base URL.
        shadowOf(lv).performItemClick(0);
        Intent lista = prossima(m);
        assertEquals(OggettoListaActivity.class.getName(), lista.getComponent().getClassName());
        assertEquals(1L, lista.getLongExtra("IdTipoOggetto", 0));
        Map<String, Object> articolo = app().getApplicationData().getOggetti().get(0);
        assertEquals("Giovani e lavoro: approfondimento", articolo.get("titolo"));
        assertEquals(server.getBaseUrl() + "files/doc/programma.pdf", articolo.get("fabipdf"));

        // the Plus Magazine row lists the magazine feed
        shadowOf(lv).performItemClick(1);
        // The second row also opens the object list, now filled from the other feed.
        assertEquals(OggettoListaActivity.class.getName(), prossima(m).getComponent().getClassName());
        assertEquals("Plus magazine: approfondimento", app().getApplicationData().getOggetti().get(0).get("titolo"));
    }

    @Test
    public void sediFabiDalServer() throws Exception {
        carica(679, null, null);
        HomeActivity h = apriHome();
        ListaSediActivity s = avvia(ListaSediActivity.class, apri(h, 373, ListaSediActivity.class));
        // the screen is shown when the user allows the location: the offices load then, and their wait dialog closes
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // The callback is called by hand with empty arrays; the grants come from the shadow
        // application on the line above.
        s.onRequestPermissionsResult(32, new String[0], new int[0]);
        ListView lv = (ListView) s.findViewById(R.id.lvList);
        // Waits until the list is filled and the wait dialog is closed.
        attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        // Tapping the first office opens its detail, which reads the office from application data.
        shadowOf(lv).performItemClick(0);
        Intent d = prossima(s);
        assertEquals(OggettoActivity.class.getName(), d.getComponent().getClassName());
        assertEquals("Sede di Milano", app().getApplicationData().getOggetti().get(0).get("titolo"));
    }

    @Test
    public void sediFabiConErroreDelServer() throws Exception {
        carica(679, null, null);
        // The service base is moved to a path the test server does not serve, so the office
        // request fails.
        com.raltalix.digivents.fabi.services.ServiceFactory.API_URL = server.getBaseUrl() + "nessuno/";
        // Location is granted before start, so loading begins while the screen is set up.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        ListaSediActivity s = avvia(ListaSediActivity.class, apri(apriHome(), 373, ListaSediActivity.class));
        // the server answers with an error: the user is told, and a search has no list to filter
        assertEquals("Not Found", messaggio(dialogo()));
        // Typing a search with no list loaded must not throw; the test passes if scrivi returns.
        scrivi(s, R.id.etSearch, "Mil");
    }
}
