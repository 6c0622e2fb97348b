/*
 * Tests the screens for item types, item lists and item detail, and the bookmarks, on event 101
 * prepared through carica. A test builds an Intent with the extras a screen reads (IdFunzione,
 * idList, IdTipoOggetto, IdOggetto or bookmarks) and starts it with avvia. It then reads row
 * titles through righe or testi and, where the screen launches another one, checks that Intent
 * through prossima. The helpers scheda, menuPreferiti, preferiti and cancellaRiga chain the detail
 * screen, its popup menu and the bookmarks list. The bookmark tests therefore rely on what one
 * screen saves being visible to the next one and to IoUtils.readBookmarks.
 */
package com.raltalix.digivents;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raltalix.digivents.activities.AgendaActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.activities.OggettoListaActivity;
import com.raltalix.digivents.activities.PdfViewerActivity;
import com.raltalix.digivents.activities.TipoOggettoListaActivity;
import com.raltalix.digivents.activities.VideoViewActivity;
import com.raltalix.digivents.activities.ViewProfileActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.RatingView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Item types, item lists with sort and search, item detail, bookmarks.
 */
@Config(application = Digivents.class)
public class ContentTest extends AppTestBase {

    /** Titles of the rows of an item list (all rows, not only those laid out). */
    static List<String> righe(ListView lv) {
        // Walks the adapter's count rather than the ListView's children, so every position is
        // visited even when only some rows have views laid out.
        List<String> res = new ArrayList<String>();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            List<String> t = testi(riga(lv, i));
            // A row with no texts falls back to the adapter item's string form, so the result
            // always has one entry per position: three adapter items give three titles, whatever
            // the row layout.
            res.add(t.isEmpty() ? "" + ad.getItem(i) : t.get(0));
        }
        return res;
    }

    private ListView listaOggetti(OggettoListaActivity a) {
        // The list has no id of its own: it is taken as the first child of the body container, so
        // anything placed before it in that container would be returned instead.
        return (ListView) ((ViewGroup) a.findViewById(R.id.llOggettoListaBody)).getChildAt(0);
    }

    private OggettoActivity scheda(long id) throws Exception {
        Intent i = new Intent(app(), OggettoActivity.class);
        i.putExtra("IdOggetto", id);
        final OggettoActivity o = avvia(OggettoActivity.class, i);
        // The detail counts as ready only when the container holds more than three texts and its
        // last child is a RatingView, so callers never read a half-built screen.
        attendi(() -> testi(o.findViewById(R.id.llOggetti)).size() > 3
                && ((ViewGroup) o.findViewById(R.id.llOggetti)).getChildAt(((ViewGroup) o.findViewById(R.id.llOggetti)).getChildCount() - 1) instanceof RatingView);
        return o;
    }

    @Test
    public void funzioneConPiuTipiApreLaListaDelTipoToccato() throws Exception {
        carica(101, null, null);
        Intent i = new Intent(app(), TipoOggettoListaActivity.class);
        // Function 399 carries two item types, so a list of types is shown instead of a single
        // item list.
        i.putExtra("IdFunzione", 399L);
        TipoOggettoListaActivity a = avvia(TipoOggettoListaActivity.class, i);

        assertEquals("Speakers and programme", ((TextView) a.findViewById(R.id.tvTitoloList)).getText().toString());
        ListView lv = (ListView) a.findViewById(R.id.lvList);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Speakers", testi(riga(lv, 0)).get(0));
        assertEquals("Programme", testi(riga(lv, 1)).get(0));

        // Tapping position 0, the first type row, must start the item list for type 201, which
        // ties that row to id 201.
        lv.performItemClick(null, 0, 0);
        Intent next = prossima(a);
        assertEquals(OggettoListaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(201L, next.getLongExtra("IdTipoOggetto", 0));
    }

    @Test
    public void tipiDaIdListSenzaTipiIgnoti() throws Exception {
        carica(101, null, null);
        Intent i = new Intent(app(), TipoOggettoListaActivity.class);
        // The string names three ids, but 999 has no type and only two rows appear; Speakers (201,
        // as the previous test shows) is listed before Sponsors although 201 comes last in the
        // string.
        i.putExtra("idList", "226,999,201");
        i.putExtra("titolo", "Moduli");
        TipoOggettoListaActivity a = avvia(TipoOggettoListaActivity.class, i);

        ListView lv = (ListView) a.findViewById(R.id.lvList);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Speakers", testi(riga(lv, 0)).get(0));
        assertEquals("Sponsors", testi(riga(lv, 1)).get(0));
    }

    @Test
    public void listaOrdinataCercataEToccataApreLaScheda() throws Exception {
        carica(101, null, null);
        Intent i = new Intent(app(), OggettoListaActivity.class);
        i.putExtra("IdTipoOggetto", 201L);
        OggettoListaActivity a = avvia(OggettoListaActivity.class, i);

        assertEquals("Speakers", ((TextView) a.findViewById(R.id.tvTitoloList)).getText().toString());
        ListView lv = listaOggetti(a);
        // Nome@@ordineLista with tipoOrdinamento DESC
        assertEquals("[Carla Monti, Bruno Galli, Anna Ferri]", righe(lv).toString());
        EditText et = (EditText) a.findViewById(R.id.etSearch);
        // The search box starts hidden, yet setting its text still filters the list, so the test
        // does not open it first.
        assertEquals(View.GONE, et.getVisibility());

        et.setText("galli");
        // Idling the main looper lets the work queued by the text change run before the rows are
        // read again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[Bruno Galli]", righe(lv).toString());

        // After filtering, position 0 is the only remaining row, so the tap opens item 5002 and
        // not the first row of the full list.
        tocca(lv, 0);
        Intent next = prossima(a);
        assertEquals(OggettoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5002L, next.getLongExtra("IdOggetto", 0));
    }

    @Test
    public void appuntamentiDelRelatoreInOrdineDiData() throws Exception {
        // a speaker's sessions on 30 September and on 1 October: the September day comes first
        for (String[] a : new String[][]{{"3901", "Ottobre", "2026-10-01"}, {"3902", "Settembre", "2026-09-30"}}) {
            // Each new session copies the first Incontro row by parsing its string form again, so
            // the original row is left unchanged; the copy then gets its own id, title, times and
            // the associated item 5003.
            com.google.gson.JsonObject inc = new com.google.gson.JsonParser().parse(server.tabella(101, "Incontro").get(0).toString()).getAsJsonObject();
            inc.addProperty("Id", Long.parseLong(a[0]));
            inc.addProperty("Titolo", a[1]);
            inc.addProperty("DataOra", a[2] + "T10:00:00");
            inc.addProperty("DataOraFine", a[2] + "T11:00:00");
            inc.addProperty("IdOggettiAssociati", "5003");
            // The rows are added before carica runs, so the loaded data already holds them.
            server.tabella(101, "Incontro").add(inc);
        }
        carica(101, null, null);
        List<String> t = testi(scheda(5003).findViewById(R.id.llOggetti));
        // indexOf gives -1 for a missing title, which the first check rejects, so both titles must
        // be present with the September one first.
        assertTrue(t.toString(), t.indexOf("Settembre") >= 0 && t.indexOf("Settembre") < t.indexOf("Ottobre"));
    }

    @Test
    public void schedaMostraAttributiEApreVideoDocumentiESessioni() throws Exception {
        carica(101, null, null);
        OggettoActivity o = scheda(5002);
        ViewGroup ll = (ViewGroup) o.findViewById(R.id.llOggetti);
        List<String> t = testi(ll);
        // containsAll checks presence, not order, so attributes, the video label, the document and
        // the session titles may come in any sequence.
        assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("Bruno", "Galli", "Ruolo: Economista", "Stand: B12",
                o.getString(R.string.view_video), "Slide", "Finance and innovation", "Closing")));
        assertNotNull(o.getSupportFragmentManager().findFragmentByTag("map"));

        // Each click must start exactly the Intent read next by prossima, so the three clicks are
        // checked one at a time.
        clicca(trova(ll, o.getString(R.string.view_video)));
        Intent next = prossima(o);
        assertEquals(VideoViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("demoVideo01", next.getStringExtra("pathVideo"));

        clicca(trova(ll, "Slide"));
        next = prossima(o);
        assertEquals(PdfViewerActivity.class.getName(), next.getComponent().getClassName());
        // Only the end of the path is checked, so any base address in front of it passes.
        assertTrue(next.getStringExtra("pdf").endsWith("files/doc/programma.pdf"));

        clicca(trova(ll, "Closing"));
        next = prossima(o);
        assertEquals(AgendaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3005L, next.getLongExtra("IdAppuntamento", 0));
    }

    @Test
    public void schedaSaltaGliInvisibiliEMostraLePrenotazioni() throws Exception {
        carica(101, null, null);
        OggettoActivity o = scheda(5003);
        List<String> t = testi(o.findViewById(R.id.llOggetti));
        assertTrue(t.toString(), t.contains("Laboratorio su prenotazione"));
        // contains compares whole strings, so this only proves that no text equals riservato
        // exactly.
        assertTrue(t.toString(), !t.contains("riservato"));
    }

    /**
     * Opens the popup through button_extra and fires the chosen entry; the visibility check makes
     * the test fail if the current bookmark state does not offer that entry.
     */
    private void menuPreferiti(OggettoActivity o, int voce) {
        o.findViewById(R.id.button_extra).performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(pm.getMenu().findItem(voce).isVisible());
        // Calls the listener held by the popup's shadow with the item found by its id, rather than
        // clicking a view.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(voce));
    }

    private OggettoListaActivity preferiti() {
        Intent b = new Intent(app(), OggettoListaActivity.class);
        // The bookmarks mode is selected by this extra, with no IdTipoOggetto given.
        b.putExtra("bookmarks", "bookmarks");
        return avvia(OggettoListaActivity.class, b);
    }

    private void cancellaRiga(OggettoListaActivity l, int pos) {
        ListView lv = listaOggetti(l);
        // The long press is what makes the delete bar visible; the position is passed both as
        // position and as row id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, riga(lv, pos), pos, pos);
        assertEquals(View.VISIBLE, l.findViewById(R.id.llDelete).getVisibility());
        // The delete acts on the row chosen by the long press, so it has to come after it.
        l.findViewById(R.id.ivDelete).performClick();
    }

    @Test
    public void preferitoAggiuntoElencatoERimosso() throws Exception {
        carica(101, null, null);
        OggettoActivity o = scheda(5001);
        menuPreferiti(o, R.id.add_to_bookmarks);
        assertEquals(o.getString(R.string.successsfully_added), ShadowToast.getTextOfLatestToast());

        OggettoListaActivity l = preferiti();
        assertEquals(o.getString(R.string.bookmarks), ((TextView) l.findViewById(R.id.tvTitoloList)).getText().toString());
        assertEquals("[Anna Ferri]", righe(listaOggetti(l)).toString());
        listaOggetti(l).performItemClick(null, 0, 0);
        assertEquals(5001L, prossima(l).getLongExtra("IdOggetto", 0));

        // the detail now offers the removal
        menuPreferiti(scheda(5001), R.id.remove_from_bookmarks);
        // A fresh bookmarks screen is started so its list is built from the store after the
        // removal.
        assertEquals(0, listaOggetti(preferiti()).getAdapter().getCount());

        // deleted from the bookmarks screen
        menuPreferiti(scheda(5002), R.id.add_to_bookmarks);
        l = preferiti();
        // Deleting the only row must empty both the adapter and the stored bookmarks read back
        // through IoUtils.
        cancellaRiga(l, 0);
        assertEquals(0, listaOggetti(l).getAdapter().getCount());
        assertEquals(0, IoUtils.readBookmarks(app()).size());
    }

    @Test
    public void preferitiDiProfiliEDocumentiSiCancellanoDalloStessoElenco() throws Exception {
        carica(101, "mario.rossi", "demo1");
        // Loaded before any bookmarks screen opens, since the first bookmark below refers to a
        // user profile.
        EvtUserMinimalService.load(app());
        // as ViewProfileActivity and PdfViewerActivity (opened from the documents) save them
        IoUtils.saveBookmark(app(), "ViewProfile", "1002");
        IoUtils.saveBookmark(app(), "Repository", ApplicationData_V2.BASE_URL + "files/doc/programma.pdf");
        IoUtils.saveBookmark(app(), "Oggetto", "5002");

        OggettoListaActivity l = preferiti();
        // The rows follow the order of the three saves: profile, document, item; the tap on row 0
        // must therefore open the profile screen.
        assertEquals("[Giulia Bianchi, Programme, Bruno Galli]", righe(listaOggetti(l)).toString());
        listaOggetti(l).performItemClick(null, 0, 0);
        Intent next = prossima(l);
        assertEquals(ViewProfileActivity.class.getName(), next.getComponent().getClassName());

        // Deleting position 0 twice removes the first two rows, because after each deletion the
        // next row moves up to position 0: first the profile, then the document.
        cancellaRiga(l, 0);
        cancellaRiga(l, 0);
        List<Map<String, Object>> rimasti = IoUtils.readBookmarks(app());
        // Only the Oggetto entry is left, so the profile and document bookmarks were stored and
        // deleted through the same list.
        assertEquals(1, rimasti.size());
        assertEquals("Oggetto", rimasti.get(0).get("tipo"));
    }
}
