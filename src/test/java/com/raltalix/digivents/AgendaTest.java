/*
 * Robolectric tests that drive the agenda screens of event 101 against the test event platform
 * server: the day-by-day programme, the personal agenda list and month grid, the check-in sessions
 * calendar, and the CalendarData month model. Each test first downloads the event with carica,
 * sometimes logged in as mario.rossi, and may change the downloaded models in the application data
 * before a screen starts. It then starts the activity with avvia and reads rows, taps and started
 * intents through the AppTestBase helpers. Work that finishes in the background is awaited with
 * attendi, which runs the main looper and fails after 30 s.
 */
package com.raltalix.digivents;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.raltalix.digivents.activities.AgendaActivity;
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.activities.MyAgendaActivity_v2;
import com.raltalix.digivents.activities.SessionCalendarActivity;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.ui.components.customcalendar.CalendarData;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Agenda by day with the calendar / my agenda toggle, my agenda, check-in sessions calendar.
 */
@Config(application = Digivents.class)
public class AgendaTest extends AppTestBase {

    /**
     * Starts the programme screen with the IdTipoOggetto extra 202 and the title "Programme", the
     * title that the first test reads back from tvTitolo.
     */
    private AgendaActivity programma() {
        Intent i = new Intent(app(), AgendaActivity.class);
        i.putExtra("IdTipoOggetto", 202L);
        i.putExtra("titolo", "Programme");
        return avvia(AgendaActivity.class, i);
    }

    /**
     * Checks day paging: the screen opens on today with Opening and Finance and innovation, and
     * Next moves to the Design workshop day. Two more presses of Next reach Closing, and one Back
     * returns to the Design workshop day.
     */
    @Test
    public void programmaGiornoPerGiornoEDettaglio() throws Exception {
        carica(101, null, null);
        AgendaActivity a = programma();
        ListView lv = (ListView) a.findViewById(R.id.lvAgenda);
        TextView giorno = (TextView) a.findViewById(R.id.tvDataAgenda);
        // Formatted with the activity itself as context, so the expected date uses the same locale
        // date format as the screen.
        String oggi = android.text.format.DateFormat.getDateFormat(a).format(new java.util.Date());

        assertEquals("Programme", ((TextView) a.findViewById(R.id.tvTitolo)).getText().toString());
        assertEquals(oggi, giorno.getText().toString());
        assertEquals("[Opening, Finance and innovation]", titoli(lv, R.id.tvTitoloAgenda).toString());
        a.findViewById(R.id.btnNextAgenda).performClick();
        assertEquals("[Design workshop, Round table]", titoli(lv, R.id.tvTitoloAgenda).toString());
        a.findViewById(R.id.btnNextAgenda).performClick();
        a.findViewById(R.id.btnNextAgenda).performClick();
        assertEquals("[Closing]", titoli(lv, R.id.tvTitoloAgenda).toString());
        a.findViewById(R.id.btnBackAgenda).performClick();
        assertEquals("[Design workshop, Round table]", titoli(lv, R.id.tvTitoloAgenda).toString());

        // A click on row 1 of the second day, Round table, must open MessaggioActivity with the
        // session title as its subject.
        tocca(lv, 1);
        Intent next = prossima(a);
        assertEquals(MessaggioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Round table", next.getStringExtra("subject"));
    }

    /**
     * Moves sessions 3001 and 3002 to 10 October 2026 and 3003 to 3005 to 30 September 2026. The
     * screen must then open on the September day, the earlier date, even though its day number 30
     * is the larger one.
     */
    @Test
    public void giorniInOrdineDiDataNonDiTesto() throws Exception {
        carica(101, null, null);
        for (long id : new long[]{3001, 3002, 3003, 3004, 3005}) {
            Calendar c = app().getApplicationData().findAppuntamentoInAgenda(id).getDataOra();
            // Calendar.set(year, month, day) leaves the hour and minutes alone, so each session
            // keeps its time of day.
            c.set(2026, id < 3003 ? Calendar.OCTOBER : Calendar.SEPTEMBER, id < 3003 ? 10 : 30);
        }
        AgendaActivity a = programma();
        assertEquals("[Closing, Design workshop, Round table]", titoli((ListView) a.findViewById(R.id.lvAgenda), R.id.tvTitoloAgenda).toString());
    }

    /**
     * An object of a type that is not among the downloaded modules (999) must not drop its session
     * from the day's list.
     */
    @Test
    public void programmaConOggettoDiTipoNonScaricatoMostraLaRiga() throws Exception {
        carica(101, null, null);
        // Opening's speaker, of a type that is not among the event's modules
        app().getApplicationData().findAppuntamentoInAgenda(3001).getOggetti().get(0).put("IdTipoOggetto", 999L);
        AgendaActivity a = programma();
        assertEquals("[Opening, Finance and innovation]", titoli((ListView) a.findViewById(R.id.lvAgenda), R.id.tvTitoloAgenda).toString());
    }

    @Test
    public void sessioneAggiuntaETolteDalCalendarioEDallaMiaAgenda() throws Exception {
        // Registers the in-memory Calendario provider under the CalendarContract authority and
        // grants both calendar permissions, so adding to the phone's calendar has somewhere to
        // write.
        Robolectric.setupContentProvider(Calendario.class, CalendarContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        carica(101, "mario.rossi", "demo1");
        AgendaActivity a = programma();
        ListView lv = (ListView) a.findViewById(R.id.lvAgenda);
        final TextAwesome apertura = (TextAwesome) riga(lv, 0).findViewById(R.id.ivEventoCalendario);
        final TextAwesome finanza = (TextAwesome) riga(lv, 1).findViewById(R.id.ivEventoCalendario);
        // state from the server's my_agenda_view: 3001 is in mario's agenda, 3002 is not
        attendi(() -> apertura.getTag() != null && finanza.getTag() != null);
        assertEquals(R.string.fa_calendar_minus_o, (int) apertura.getTag());
        assertEquals(R.string.fa_calendar_plus_o, (int) finanza.getTag());

        // Adding asks first in a dialog. Its positive button shows the "added" toast and must
        // create a server row for 3002 with TypeMyAgenda 1.
        tocca(finanza);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.add_event_device_calendar), shadowOf(d).getMessage().toString());
        premi(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Finance and innovation " + a.getString(R.string.added_to_calendar), ShadowToast.getTextOfLatestToast());
        // The server row and the glyph are polled for together, so the test fails unless both have
        // changed within 30 s.
        attendi(() -> agendaServer(3002) != null && (int) finanza.getTag() == R.string.fa_calendar_minus_o);
        assertEquals(1L, agendaServer(3002).get("TypeMyAgenda").getAsLong());

        // Removing shows no dialog: the toast is read straight after the tap, and the server row
        // must disappear.
        tocca(finanza);
        assertEquals("Finance and innovation " + a.getString(R.string.removed_from_calendar), ShadowToast.getTextOfLatestToast());
        attendi(() -> agendaServer(3002) == null && (int) finanza.getTag() == R.string.fa_calendar_plus_o);
    }

    /**
     * Scans event 101's MyAgendaView table on the server for the row of this object and user 1001.
     * It returns null when there is none, which the removal check waits for.
     */
    private JsonObject agendaServer(long idObject) {
        for (JsonObject o : server.tabella(101, "MyAgendaView"))
            if (o.get("IdObject").getAsLong() == idObject && o.get("IdUtente").getAsLong() == 1001)
                return o;
        return null;
    }

    /**
     * My agenda: the first row is today's day, its first text starts with the "today" string and
     * it lists Opening. clicca climbs from Opening's text to the nearest clickable parent, which
     * must open AgendaActivity on appointment 3001.
     */
    @Test
    public void miaAgendaElencoEMese() throws Exception {
        carica(101, "mario.rossi", "demo1");
        final MyAgendaActivity_v2 m = avvia(MyAgendaActivity_v2.class, new Intent(app(), MyAgendaActivity_v2.class));
        final ListView lv = (ListView) m.findViewById(R.id.lvSessioni);
        attendi(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        assertEquals(m.getString(R.string.my_agenda_view), ((TextView) m.findViewById(R.id.tvTitoloList)).getText().toString());
        View giorno = riga(lv, 0);
        List<String> t = testi(giorno);
        assertTrue(t.toString(), t.get(0).startsWith(m.getString(R.string.today)));
        assertTrue(t.toString(), t.contains("Opening"));

        clicca(trova(giorno, "Opening"));
        Intent next = prossima(m);
        assertEquals(AgendaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3001L, next.getLongExtra("IdAppuntamento", 0));

        // The month grid starts hidden, shows after a tap on btnVistaMese, and the list under it
        // keeps Opening in its first row.
        assertEquals(View.GONE, m.findViewById(R.id.gridview).getVisibility());
        tocca(m.findViewById(R.id.btnVistaMese));
        assertEquals(View.VISIBLE, m.findViewById(R.id.gridview).getVisibility());
        assertTrue(testi(riga(lv, 0)).contains("Opening"));
    }

    /**
     * The sessions calendar takes its title from the TITLE extra. Today's row must show Plenaria
     * with its place texts, and Forward must change the month label.
     */
    @Test
    public void calendarioSessioniDiOggiEMeseSuccessivo() throws Exception {
        // session 3101 is for mario's group only
        carica(101, "mario.rossi", "demo1");
        Intent i = new Intent(app(), SessionCalendarActivity.class);
        i.putExtra("TITLE", "Session calendar");
        SessionCalendarActivity s = avvia(SessionCalendarActivity.class, i);
        assertEquals("Session calendar", ((TextView) s.findViewById(R.id.tvTitoloList)).getText().toString());

        ListView lv = (ListView) s.findViewById(R.id.lvSessioni);
        View oggi = riga(lv, 0);
        List<String> t = testi(oggi);
        assertTrue(t.toString(), t.contains("Plenaria") && t.contains("Area espositiva") && t.contains("Sala A"));

        View sessione = trova(oggi, "Plenaria");
        // Climbs from the Plenaria text to the direct child of llDayDetail, the session's own row,
        // because that row handles the touch.
        while (sessione.getParent() != ((ViewGroup) oggi.findViewById(R.id.llDayDetail)))
            sessione = (View) sessione.getParent();
        tocca(sessione);
        Intent next = prossima(s);
        assertEquals(MessaggioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Plenaria", next.getStringExtra("subject"));

        TextView mese = (TextView) s.findViewById(R.id.currentMonth);
        String prima = mese.getText().toString();
        tocca(s.findViewById(R.id.btnForward));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);
        // The expected year is taken from now plus one month. Pressing Forward in December 2025,
        // for example, must give a label ending in " 2026".
        assertTrue(mese.getText().toString(), !prima.equals(mese.getText().toString()) && mese.getText().toString().endsWith(" " + c.get(Calendar.YEAR)));
    }

    @Test
    public void calendarioSessioniSessioneFinoAlMeseDopoEScorrimento() throws Exception {
        carica(101, "mario.rossi", "demo1");
        // session 3101 from this morning to the same time a month later
        SessioneCheckin p = app().getApplicationData().findSessioneCheckin(3101);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 10);
        p.setSessione_ValidoDal(c.getTime());
        c.add(Calendar.MONTH, 1);
        p.setSessione_ValidoAl(c.getTime());
        SessionCalendarActivity s = avvia(SessionCalendarActivity.class, new Intent(app(), SessionCalendarActivity.class));
        View oggi = riga((ListView) s.findViewById(R.id.lvSessioni), 0);
        View sessione = trova(oggi, "Plenaria");
        while (sessione.getParent() != oggi.findViewById(R.id.llDayDetail))
            sessione = (View) sessione.getParent();
        // For a session that starts today and ends on a later day, the end field of today's row
        // must show the "start" label.
        assertEquals(s.getString(R.string.start), ((TextView) sessione.findViewById(R.id.tvOraEnd)).getText().toString());

        // a finger that starts scrolling on the row: the list takes the gesture and opens nothing
        long t = SystemClock.uptimeMillis();
        sessione.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // ACTION_CANCEL instead of ACTION_UP is what the row receives when the list takes over the
        // gesture, so no activity may start.
        sessione.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void sessioneDiPiuGiorniUnaVoltaNelGiornoFinale() throws Exception {
        carica(101, "mario.rossi", "demo1");
        // session 3101 runs from yesterday to the end of day+3
        Calendar fine = Calendar.getInstance();
        fine.add(Calendar.DATE, 3);
        // Loads the month grid of day+3 and counts, over every grid cell whose day of year
        // matches, how often session 3101 appears. Both a repeated cell and a repeated session
        // would raise the count above 1.
        CalendarData cd = new CalendarData(app());
        cd.setDate(fine.getTime());
        int volte = 0;
        for (CalendarData.CalendarItem giorno : cd.items())
            if (giorno.getCalendarDate().get(Calendar.DAY_OF_YEAR) == fine.get(Calendar.DAY_OF_YEAR))
                for (SessioneCheckin s : giorno.sessions())
                    volte += s.getId() == 3101 ? 1 : 0;
        assertEquals(1, volte);
    }

    /**
     * Starts from 31 January 2027. A month step that kept day 31 would land on 3 March, because
     * February 2027 has 28 days. Going back must then reach January.
     */
    @Test
    public void meseSuccessivoDal31NonSaltaFebbraio() throws Exception {
        carica(101, null, null);
        CalendarData cd = new CalendarData(app());
        cd.setDate(new GregorianCalendar(2027, Calendar.JANUARY, 31).getTime());
        cd.goToNextMonth();
        assertEquals(Calendar.FEBRUARY, cd.getCurrentMonth());
        cd.goToPreviusMonth();
        assertEquals(Calendar.JANUARY, cd.getCurrentMonth());
    }
}
