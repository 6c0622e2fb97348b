/*
 * Drives four special event modules end to end through the app's activities and checks the results
 * both on screen and in the server's tables. Each test builds its home screen through home, opens
 * one module item from it with apri and avvia, then acts on views and feeds activity results by
 * hand through Robolectric shadows, asserting the next intent each step produces. The QR test
 * reads the same code twice and expects one recorded reading. The Flickr test checks the album
 * grid and the photo viewer intent, the overlay test follows capture, rotation and sharing, and
 * the WOW test checks the downloaded media and the traced actions.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.raltalix.digivents.activities.FlickrActivity;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.ImageViewActivity;
import com.raltalix.digivents.activities.OverlayAlleanzaActivity;
import com.raltalix.digivents.activities.PictureEditorActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Gamification QR codes, Flickr, overlay and the WOW button of event 453. */
@Config(application = Digivents.class)
public class SpecialModulesTest extends AppTestBase {

    /**
     * Loads the event with carica, logs in through entraCome only when a user is given (null skips
     * the login), and opens the home screen with apriHome.
     */
    private HomeActivity home(long evento, String user, String pass) throws Exception {
        carica(evento, null, null);
        if (user != null)
            entraCome(user, pass);
        return apriHome();
    }

    @Test
    public void qrDellaCacciaContaUnaVoltaSola() throws Exception {
        HomeActivity h = home(417, "giocatore", "caccia1");
        HtmlActivity caccia = avvia(HtmlActivity.class, apri(h, 4181, HtmlActivity.class));
        WebView wv = (WebView) caccia.findViewById(R.id.web_view);
        // Two identical passes: the first reading of CACCIA-TAPPA1 must be accepted, and the
        // second, for the same code and user, rejected, as the ternary on n below expects.
        for (int n = 0; n < 2; n++) {
            // the page's link opens the reader with the stage's filter; the camera reads the stage's code
            shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://m.eventsapp.example/oggetto.aspx?idoggetto=4192");
            Intent lettore = prossima(caccia);
            assertEquals("CACCIA", lettore.getStringExtra("filtro"));
            // Clears the alert dialogs recorded so far, so this pass's check does not pick up the
            // dialog from the previous pass.
            ShadowAlertDialog.reset();
            shadowOf(caccia).receiveResult(lettore, Activity.RESULT_OK, new Intent().putExtra("data", "CACCIA-TAPPA1").putExtra("filtro", "CACCIA"));
            assertEquals(caccia.getString(n == 0 ? R.string.qr_code_successfully_read : R.string.invalid_qr_code), messaggio(dialogo()));
        }
        // Only one reading is stored despite two scans, and it belongs to the logged-in user's id
        // 4201.
        List<JsonObject> letti = server.tabella(417, "QrGamificationLetto");
        assertEquals(1, letti.size());
        assertEquals("4201", letti.get(0).get("IdUser").getAsString());
    }

    @Test
    public void flickrMostraLeFotoDellAlbum() throws Exception {
        HomeActivity h = home(101, null, null);
        Intent i = apri(h, 322, FlickrActivity.class);
        // Item 322 carries album id 5105 in the id extra of the intent that apri returns.
        assertEquals(5105L, i.getLongExtra("id", 0));
        FlickrActivity f = avvia(FlickrActivity.class, i);
        GridView gv = (GridView) f.findViewById(R.id.gvFoto);
        // The grid's adapter is set only after the album loads in the background, so the test
        // polls before counting.
        attendi(() -> gv.getAdapter() != null);
        // the album has two of the user's three photos
        assertEquals(2, gv.getAdapter().getCount());
        assertEquals(View.GONE, f.findViewById(R.id.tvNoFoto).getVisibility());
        // Clicks position 1, the second photo. The viewer intent must carry that photo's URL and
        // the titles in grid order, so index 1 is its title.
        gv.performItemClick(gv.getAdapter().getView(1, null, gv), 1, 1);
        Intent foto = prossima(f);
        assertEquals(ImageViewActivity.class.getName(), foto.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "files/flickr/plenaria_b.png", foto.getStringExtra("image"));
        assertEquals("Plenaria", foto.getStringArrayExtra("titles")[1]);
    }

    @Test
    public void improntaScattataRuotataECondivisaConLaCornice() throws Exception {
        HomeActivity h = home(361, null, null);
        OverlayAlleanzaActivity o = avvia(OverlayAlleanzaActivity.class, apri(h, 3621, OverlayAlleanzaActivity.class));
        // The share button stays hidden until a photo exists.
        assertEquals(View.GONE, o.findViewById(R.id.btnCondividi).getVisibility());

        // a camera app takes the photo into the file that it was given
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registering an activity for the capture intent lets it resolve, so tapping btnScatta
        // yields a capture intent that prossima can return.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "camera.app";
        ri.activityInfo.name = "Scatta";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(camera, ri);
        o.findViewById(R.id.btnScatta).performClick();
        Intent scatto = prossima(o);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, scatto.getAction());
        // Writes an 80x40 JPEG into impronta.jpg in the cache directory, then answers the capture
        // with RESULT_OK and no data, so the activity has to read the file itself.
        File foto = new File(o.getCacheDir(), "impronta.jpg");
        try (FileOutputStream out = new FileOutputStream(foto)) {
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(o).receiveResult(scatto, Activity.RESULT_OK, null);
        // Once the photo is in place, the edit button shows.
        assertEquals(View.VISIBLE, o.findViewById(R.id.btnModifica).getVisibility());

        o.findViewById(R.id.btnModifica).performClick();
        Intent modifica = prossima(o);
        assertEquals(PictureEditorActivity.class.getName(), modifica.getComponent().getClassName());
        PictureEditorActivity ed = avvia(PictureEditorActivity.class, modifica);
        ed.findViewById(R.id.button_rotate_90).performClick();
        ed.findViewById(R.id.button_accept).performClick();
        // The editor's own result code is handed back to the overlay screen as the answer to the
        // edit request.
        shadowOf(o).receiveResult(modifica, shadowOf(ed).getResultCode(), null);

        o.findViewById(R.id.btnCondividi).performClick();
        Intent scelta = prossima(o);
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", invio.getType());
        assertTrue(invio.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/impronta_condivisa.jpg"));
        // the shared photo is the turned one
        Bitmap condivisa = BitmapFactory.decodeFile(new File(o.getCacheDir(), "impronta_condivisa.jpg").getPath());
        // Rotating by 90 degrees swaps the sides: the 80x40 photo becomes 40 wide and 80 high.
        assertEquals(40, condivisa.getWidth());
        assertEquals(80, condivisa.getHeight());
    }

    @Test
    public void pulsanteWowMostraIlMediaEDLoTraccia() throws Exception {
        HomeActivity h = home(453, "consulente", "wow453");
        // the login traced the registration and downloaded the media; the WOW button is the fifth
        File media = new File(app().getPrefHelper().mediolanumMediaFile());
        // The downloaded media must match the server's foto.png byte for byte, and the stored
        // timestamp must equal 1500000000.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/img/foto.png").toPath()), Files.readAllBytes(media.toPath()));
        assertEquals(1500000000L, app().getPrefHelper().mediolanumWowTimestamp());
        // Item 4545 opens the viewer on the local media file rather than on a URL.
        Intent i = apri(h, 4545, ImageViewActivity.class);
        assertEquals(media.getPath(), i.getStringExtra("image"));
        List<String> azioni = new ArrayList<String>();
        // Tracing happens asynchronously, so the table is re-read and the list rebuilt on each
        // poll until the wowbutton action appears.
        attendi(() -> {
            azioni.clear();
            for (JsonObject t : server.tabella(453, "MediolanumTrace"))
                azioni.add(t.get("uid").getAsString() + ":" + t.get("action").getAsString());
            return azioni.contains("wow453:wowbutton");
        });
        // the home's refresh logs in again (a new registration), the media is downloaded only once
        assertEquals("[wow453:registration, wow453:download]", azioni.subList(0, 2).toString());
        // Even with the extra login from the home's refresh, exactly one download entry may exist.
        assertEquals(1, java.util.Collections.frequency(azioni, "wow453:download"));
    }
}
