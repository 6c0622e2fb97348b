/*
 * Exercises the screens that show web pages, PDFs, images, videos and document lists on event 101
 * of the test server. The helper carica downloads the event, optionally logging in, and builds an
 * unstarted HomeActivity; funzione asks DeaActivity for the intent of a type of object as a tap on
 * the home would, and apri checks its target class before starting it. Most tests then drive the
 * screen through Robolectric shadows (last loaded URL, WebViewClient, popup menu, DownloadManager,
 * toasts) and follow the next started intent with prossima. Video tests set the static
 * ApplicationData_V2.YT_DEVELOPER_KEY and put it back to "" in finally, since it outlives each
 * test.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.raltalix.digivents.activities.*;
import com.raltalix.digivents.application.ApplicationData_V2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Web modules and social wall (HtmlActivity), PDF, image and video viewers, gallery, document
 * repository, the user's documents, credits and debug, on event 101 of the stand-in server.
 */
@Config(application = Digivents.class)
public class WebMediaTest extends AppTestBase {

    /**
     * Built by carica and never started; it is only the Activity that funzione and the credits
     * test build intents from.
     */
    private Activity home;

    /** Event 101 downloaded as the splash does, in Italian; with a user, logged in. */
    private void carica(String user, String pass) throws Exception {
        // Set before carica, so the language is in place when the contents are downloaded.
        app().getApplicationData().LINGUA = "IT";
        carica(101, user, pass);
        // get() without create() gives the activity object without running its lifecycle, enough
        // to serve as a context for intents.
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)).get();
    }

    /** The screen that the home opens for the type of object, as a tap on its function does. */
    private Intent funzione(long idTo) {
        // The type of object is found by id in the downloaded data and passed to createIntentForTO
        // with null as its first argument.
        return DeaActivity.createIntentForTO(null, home, app().getApplicationData().findTipoOggetto(idTo));
    }

    private <T extends Activity> T apri(Class<T> cls, Intent i) {
        // Fails with the two class names when the intent targets another screen, before anything
        // is started.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return avvia(cls, i);
    }

    private static WebView web(Activity a) {
        return (WebView) a.findViewById(R.id.web_view);
    }

    private static String nome(ListView lv, int pos) {
        // The label of row pos is the text of its tvDescrizioneMedia view.
        return testo(riga(lv, pos), R.id.tvDescrizioneMedia);
    }

    private void attendiPdf(final Activity a) throws Exception {
        attendi(new Callable<Boolean>() {
            public Boolean call() {
                // Ready once the PDF view's first child is a TextView reading "1"; attendi repeats
                // the check, so a viewer still loading does not fail the test.
                PDFView pv = (PDFView) a.findViewById(R.id.pdf_view);
                return pv.getChildCount() > 0 && "1".equals(((TextView) pv.getChildAt(0)).getText().toString());
            }
        });
    }

    @Test
    public void moduloWebApreLaPaginaELArchivioWeb() throws Exception {
        carica(null, null);
        HtmlActivity sito = apri(HtmlActivity.class, funzione(204));
        // Function 204 loads a page under the server's cms/public path and shows the web toolbar.
        assertEquals(server.getBaseUrl() + "cms/public/pagina.html", shadowOf(web(sito)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, sito.findViewById(R.id.toolbar_html).getVisibility());

        // the web archive downloaded with the contents opens from the app's files
        HtmlActivity guida = apri(HtmlActivity.class, funzione(205));
        String url = shadowOf(web(guida)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/5102/index.html"));
        assertTrue(new File(url.substring("file://".length())).exists());
    }

    @Test
    public void socialWallMostraEToglieIlFiltroDeiMieiPost() throws Exception {
        carica("mario.rossi", "demo1");
        // With SOCIAL_FILTER_POSTS set the wall first loads with UPO=1 and shows the extra button
        // with the fa_user icon; a click reloads the wall without the parameter.
        app().getConfigConstants().SOCIAL_FILTER_POSTS = true;
        HtmlActivity wall = apri(HtmlActivity.class, funzione(221));
        assertEquals(server.getBaseUrl() + "social/wall.aspx?UPO=1", shadowOf(web(wall)).getLastLoadedUrl());

        // The extra button is taken from inside the action bar.
        TextView filtro = (TextView) wall.findViewById(R.id.actionbar).findViewById(R.id.button_extra);
        assertEquals(View.VISIBLE, filtro.getVisibility());
        assertEquals(wall.getString(R.string.fa_user), filtro.getText().toString());
        filtro.performClick();
        assertEquals(server.getBaseUrl() + "social/wall.aspx", shadowOf(web(wall)).getLastLoadedUrl());
    }

    @Test
    public void linkDellaPaginaApertiDallApp() throws Exception {
        carica("mario.rossi", "demo1");
        HtmlActivity sito = apri(HtmlActivity.class, funzione(204));
        WebView wv = web(sito);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        String b = server.getBaseUrl();

        // Calling shouldOverrideUrlLoading directly stands for a tap on a link in the page; each
        // kind of address below must start a different screen, read back with prossima.
        client.shouldOverrideUrlLoading(wv, b + "files/doc/programma.pdf");
        Intent i = prossima(sito);
        assertEquals(PdfViewerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(b + "files/doc/programma.pdf", i.getStringExtra("pdf"));

        client.shouldOverrideUrlLoading(wv, b + "files/img/foto.png");
        i = prossima(sito);
        assertEquals(ImageViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(b + "files/img/foto.png", i.getStringExtra("image"));
        // Opening the image must not change the page: the WebView still shows the first page.
        assertEquals(b + "cms/public/pagina.html", shadowOf(wv).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(wv, b + "files/video/intro.mp4");
        assertEquals(b + "files/video/intro.mp4", prossima(sito).getStringExtra("urlVideo"));

        // Profile links carry the object id in idoggetto: 1002 opens ViewProfileActivity with that
        // id, while 1001 opens ProfileActivity instead.
        client.shouldOverrideUrlLoading(wv, "http://m.eventsapp.example/profilo.asp?idoggetto=1002");
        i = prossima(sito);
        assertEquals(ViewProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1002L, i.getLongExtra("id", 0));
        client.shouldOverrideUrlLoading(wv, "http://m.eventsapp.example/profilo.asp?idoggetto=1001");
        assertEquals(ProfileActivity.class.getName(), prossima(sito).getComponent().getClassName());

        // The eventsapp101 scheme with an oggetto path opens the object screen with id 5001.
        client.shouldOverrideUrlLoading(wv, "eventsapp101://oggetto/5001");
        i = prossima(sito);
        assertEquals(OggettoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(5001L, i.getLongExtra("IdOggetto", 0));

        // A plain page under files/public loads in the same WebView and starts no screen, so
        // prossima gives null.
        client.shouldOverrideUrlLoading(wv, b + "files/public/altra.html");
        assertEquals(b + "files/public/altra.html", shadowOf(wv).getLastLoadedUrl());
        assertNull(prossima(sito));

        // The privacyaccepted.aspx address records privacy consent in Preferences and restarts
        // from SplashActivity.
        client.shouldOverrideUrlLoading(wv, b + "101/privacyaccepted.aspx");
        assertTrue(Preferences.instance(app()).privacyAgreed());
        assertEquals(SplashActivity.class.getName(), prossima(sito).getComponent().getClassName());
    }

    @Test
    public void paginaPdfOVideoApreIlVisualizzatore() throws Exception {
        carica(null, null);
        Intent i = new Intent(app(), HtmlActivity.class);
        // An HtmlActivity started on a PDF address hands it at once to PdfViewerActivity with the
        // address in the pdf extra.
        i.putExtra(HtmlActivity.URL, server.getBaseUrl() + "files/doc/privacy.pdf");
        HtmlActivity h = avvia(HtmlActivity.class, i);
        Intent pdf = prossima(h);
        assertEquals(server.getBaseUrl() + "files/doc/privacy.pdf", pdf.getStringExtra("pdf"));
        attendiPdf(apri(PdfViewerActivity.class, pdf));

        // The same intent is reused: putExtra replaces the URL, and a .m3u8 stream goes to
        // VideoActivity, whose VideoView plays that address.
        i.putExtra(HtmlActivity.URL, server.getBaseUrl() + "files/video/live.m3u8");
        h = avvia(HtmlActivity.class, i);
        Intent video = prossima(h);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        VideoActivity v = avvia(VideoActivity.class, video);
        assertEquals(server.getBaseUrl() + "files/video/live.m3u8",
                shadowOf((android.widget.VideoView) v.findViewById(R.id.vvVideo)).getVideoURIString());
    }

    @Test
    public void pdfScaricatoMostratoEScaricabile() throws Exception {
        carica(null, null);
        // With SHARE_PDF set, the popup must show share and hide add_to_bookmarks for function
        // 206, titled "Brochure".
        app().getConfigConstants().SHARE_PDF = true;
        PdfViewerActivity pdf = apri(PdfViewerActivity.class, funzione(206));
        attendiPdf(pdf);
        TextView titolo = (TextView) pdf.findViewById(R.id.header_text);
        assertEquals("Brochure", titolo.getText().toString());

        View extra = pdf.findViewById(R.id.actionbar).findViewById(R.id.button_extra);
        assertEquals(View.VISIBLE, extra.getVisibility());
        extra.performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.share).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.add_to_bookmarks).isVisible());
        // Write permission is granted before the download item is clicked.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.download));
        android.app.DownloadManager dm = (android.app.DownloadManager) pdf.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Exactly one request is queued, for the web address of the PDF rather than a local file.
        assertEquals(server.getBaseUrl() + "files/doc/programma.pdf", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void pdfLocaleNonSiScaricaDiNuovo() throws Exception {
        carica(null, null);
        File locale = new File(app().getCacheDir(), "programma.pdf");
        // Copies the sample PDF from a path relative to the working directory; Files.copy throws
        // if the target already exists.
        java.nio.file.Files.copy(new File("stubs/server/data/files/doc/programma.pdf").toPath(), locale.toPath());
        Intent i = new Intent(app(), PdfViewerActivity.class);
        i.putExtra("pdf", locale.getPath());
        PdfViewerActivity pdf = avvia(PdfViewerActivity.class, i);
        attendiPdf(pdf);
        pdf.findViewById(R.id.actionbar).findViewById(R.id.button_extra).performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a file already on the phone is not handed to the download manager, which takes only web addresses
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.download));
        android.app.DownloadManager dm = (android.app.DownloadManager) pdf.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // The popup's download item must queue no request for the local path.
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    @Test
    public void pdfLocaleSiCondivide() throws Exception {
        carica(null, null);
        app().getConfigConstants().SHARE_PDF = true;
        // an app of the phone that takes what is shared
        ComponentName altra = new ComponentName("com.android.share", "App");
        // Registering this activity with its ACTION_SEND filter in the package manager shadow lets
        // the share intent resolve in the test.
        IntentFilter filtro = IntentFilter.create(Intent.ACTION_SEND, "*/*");
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(altra);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(altra, filtro);
        // a PDF that the app keeps in its files (as the WOW media)
        File locale = new File(app().getFilesDir(), "programma.pdf");
        java.nio.file.Files.copy(new File("stubs/server/data/files/doc/programma.pdf").toPath(), locale.toPath());
        PdfViewerActivity pdf = avvia(PdfViewerActivity.class, new Intent(app(), PdfViewerActivity.class).putExtra("pdf", locale.getPath()));
        attendiPdf(pdf);
        pdf.findViewById(R.id.actionbar).findViewById(R.id.button_extra).performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.share));
        Intent invio = prossima(pdf);
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        // The file is shared as a content URI of the app's own authority under files/, not as a
        // file path.
        assertEquals("content://com.raltalix.digivents/files/programma.pdf", invio.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void pdfIntrovabileChiudeIlVisualizzatore() throws Exception {
        carica(null, null);
        Intent i = new Intent(app(), PdfViewerActivity.class);
        // A relative path that exists neither on disk nor on the server makes the viewer finish
        // and toast download_error.
        i.putExtra("pdf", "doc/manca.pdf");
        final PdfViewerActivity pdf = avvia(PdfViewerActivity.class, i);
        attendi(new Callable<Boolean>() {
            public Boolean call() { return pdf.isFinishing(); }
        });
        assertEquals(pdf.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoYouTubeDellaScheda() throws Exception {
        Intent i = new Intent(app(), VideoViewActivity.class);
        i.putExtra("pathVideo", "demoVideo01");
        // An empty key makes the player fail; idle runs the tasks posted on the main looper so the
        // error toast with INVALID_DEVELOPER_KEY is shown before the check.
        ApplicationData_V2.YT_DEVELOPER_KEY = "";
        VideoViewActivity v = avvia(VideoViewActivity.class, i);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("INVALID_DEVELOPER_KEY"));

        // With a key set, the player's first child shows the id demoVideo01 it was given; finally
        // clears the key again for the other tests.
        ApplicationData_V2.YT_DEVELOPER_KEY = "chiave-prova";
        try {
            v = avvia(VideoViewActivity.class, i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View yt = v.findViewById(R.id.ytVideo);
            assertEquals("demoVideo01", ((TextView) ((android.view.ViewGroup) yt).getChildAt(0)).getText().toString());
        } finally {
            ApplicationData_V2.YT_DEVELOPER_KEY = "";
        }
    }

    @Test
    public void videoYouTubeDaUnLinkCondivisoConIlMinuto() throws Exception {
        Intent i = new Intent(app(), VideoViewActivity.class);
        // A shared youtu.be link with ?t=42 must still give the bare id demoVideo01, without the
        // query.
        i.putExtra("pathVideo", "https://youtu.be/demoVideo01?t=42");
        ApplicationData_V2.YT_DEVELOPER_KEY = "chiave-prova";
        try {
            VideoViewActivity v = avvia(VideoViewActivity.class, i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View yt = v.findViewById(R.id.ytVideo);
            assertEquals("demoVideo01", ((TextView) ((android.view.ViewGroup) yt).getChildAt(0)).getText().toString());
        } finally {
            ApplicationData_V2.YT_DEVELOPER_KEY = "";
        }
    }

    @Test
    public void videoYouTubeDaUnIndirizzoSenzaParametri() throws Exception {
        Intent i = new Intent(app(), VideoViewActivity.class);
        i.putExtra("pathVideo", "https://www.youtube.com/v/demoVideo01");
        ApplicationData_V2.YT_DEVELOPER_KEY = "chiave-prova";
        try {
            // the player starts without an id to play; the screen stays open
            assertFalse(avvia(VideoViewActivity.class, i).isFinishing());
        } finally {
            ApplicationData_V2.YT_DEVELOPER_KEY = "";
        }
    }

    @Test
    public void galleriaFotoEVisualizzatoreImmagini() throws Exception {
        carica(null, null);
        // Gallery function 212 fills its grid in the background, so the adapter is waited for
        // before its title, description and three items are checked.
        final DgvGalleryActivity g = apri(DgvGalleryActivity.class, funzione(212));
        final GridView griglia = (GridView) g.findViewById(R.id.miaGriglia);
        attendi(new Callable<Boolean>() {
            public Boolean call() { return griglia.getAdapter() != null; }
        });
        assertEquals("Foto", ((TextView) g.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Foto della fiera", ((TextView) g.findViewById(R.id.tvDescription)).getText().toString());
        assertEquals(3, griglia.getAdapter().getCount());

        // Position 1 is clicked, with 712 as item id; the intent carries that image plus all three
        // addresses, and the viewer opens on page 1, "Plenaria".
        griglia.performItemClick(null, 1, 712);
        Intent i = prossima(g);
        assertEquals(server.getBaseUrl() + "files/img/sfondo.png", i.getStringExtra("image"));
        assertEquals(3, i.getStringArrayExtra("urls").length);
        ImageViewActivity img = apri(ImageViewActivity.class, i);
        android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) img.findViewById(R.id.vpImmagini);
        assertEquals(1, vp.getCurrentItem());
        assertEquals("Plenaria", ((TextView) img.findViewById(R.id.tvTitolo)).getText().toString());
        // Moving to page 2 updates the title to "Stand" at once.
        vp.setCurrentItem(2);
        assertEquals("Stand", ((TextView) img.findViewById(R.id.tvTitolo)).getText().toString());
    }

    @Test
    public void repositoryDocumentiConCartelle() throws Exception {
        carica(null, null);
        // The root of repository function 203 lists one folder, "Documenti", and tapping it opens
        // another MediaActivity for that folder.
        MediaActivity radice = apri(MediaActivity.class, funzione(203));
        ListView lv = (ListView) radice.findViewById(R.id.lvItems);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Documenti", nome(lv, 0));
        tocca(lv, 0);

        MediaActivity documenti = apri(MediaActivity.class, prossima(radice));
        lv = (ListView) documenti.findViewById(R.id.lvItems);
        assertEquals("Documenti", ((TextView) documenti.findViewById(R.id.tvTitolo)).getText().toString());
        assertEquals(2, lv.getAdapter().getCount());
        // The order of the two items is not fixed, so the PDF's position is found by its label and
        // 1 - pdf is the other item, the folder of maps.
        int pdf = "Programma".equals(nome(lv, 0)) ? 0 : 1;
        tocca(lv, pdf);
        Intent i = prossima(documenti);
        assertEquals(PdfViewerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "files/doc/programma.pdf", i.getStringExtra("pdf"));
        assertEquals("Programma", i.getStringExtra("titolo"));

        tocca(lv, 1 - pdf);
        MediaActivity mappe = apri(MediaActivity.class, prossima(documenti));
        lv = (ListView) mappe.findViewById(R.id.lvItems);
        assertEquals("Pianta", nome(lv, 0));
        tocca(lv, 0);
        assertEquals(server.getBaseUrl() + "files/img/sfondo.png", prossima(mappe).getStringExtra("image"));
    }

    @Test
    public void documentiDellUtente() throws Exception {
        carica("mario.rossi", "demo1");
        // Function 215 lists the documents of the logged-in user; its adapter arrives later, so it
        // is waited for.
        final RepositoryUtenteActivity r = apri(RepositoryUtenteActivity.class, funzione(215));
        final ListView lv = (ListView) r.findViewById(R.id.lvItems);
        attendi(new Callable<Boolean>() {
            public Boolean call() { return lv.getAdapter() != null; }
        });
        assertEquals("I miei documenti", ((TextView) r.findViewById(R.id.tvTitolo)).getText().toString());
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Attestato di partecipazione", nome(lv, 0));
        tocca(lv, 0);
        Intent i = prossima(r);
        assertEquals("Attestato di partecipazione", i.getStringExtra("titolo"));
        // The user's document opens in the PDF viewer and must load its first page.
        attendiPdf(apri(PdfViewerActivity.class, i));
    }

    @Test
    public void creditiDalMenu() throws Exception {
        carica(null, null);
        assertTrue(app().getConfigConstants().CREDITS);
        CreditsActivity c = avvia(CreditsActivity.class, new Intent(home, CreditsActivity.class));
        WebView wv = (WebView) c.findViewById(R.id.vwHtml);
        // The credits HTML is shown through loadDataWithBaseURL, so the check reads the loaded
        // data, not a URL.
        assertEquals("<p>App dimostrativa della piattaforma eventi.</p>", shadowOf(wv).getLastLoadDataWithBaseURL().data);

        // A link in the credits opens outside the app as ACTION_VIEW with no_main set to true.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.example.org/");
        Intent i = prossima(c);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getBooleanExtra("no_main", false));
    }

    @Test
    @Config(application = BuildDiDebug.class)
    public void debugCopiaIlDatabaseInDownload() throws Exception {
        // Under BuildDiDebug the home of a logged-in user offers a DEBUG item, which opens
        // DebugActivity.
        HomeActivity h = home("mario.rossi", "demo1");
        voce(h.getWindow().getDecorView(), "DEBUG");
        shadowOf(Looper.getMainLooper()).idle();
        DebugActivity d = apri(DebugActivity.class, prossima(h));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The Downloads folder is created first, so the copy has somewhere to go.
        downloads.mkdirs();
        d.findViewById(R.id.btnExportDb).performClick();
        File copia = new File(downloads, "STORAGE_101.DB");
        assertTrue(copia.exists());
        // The copy must match the event's database in length, and the toast gives its full path.
        assertEquals(app().getDatabasePath("STORAGE_101.DB").length(), copia.length());
        assertEquals("Database file copiato in " + copia.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }
}
