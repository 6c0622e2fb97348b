/*
 * Shows the check-in sessions held in the application data as a calendar with three modes: a month
 * grid, a one-day timeline and an agenda list. onCreate inflates the layout through the overridden
 * setContentView, which binds every view field, then styles the views and hands control to
 * setCalendar. setCalendar wires the mode, navigation and swipe handlers, creates calendarData on
 * today's date and calls invalidateCalendar, which every later handler also calls to rebuild the
 * grid and the session list from calendarData's date and view type. The WeekView pulls its events
 * through onMonthChange. Tapping a session, either in the WeekView or in a list row, opens
 * MessaggioActivity with the session's name, description and a formatted place and time text.
 */
package com.raltalix.digivents.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.listeners.OnSwipeTouchListener;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.ui.components.customcalendar.CalendarAdapter;
import com.raltalix.digivents.ui.components.customcalendar.CalendarData;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own WeekView callback object; the event-click and month-change callbacks feed the
 * day timeline, and the two long-press callbacks only show a toast.
 */
public class SessionCalendarActivity extends DeaActivity implements WeekView.EventClickListener, MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener {

    /**
     * Holds the selected date and the view type (TipoVista) shared by all touch handlers and
     * invalidateCalendar; it is created only at the end of setCalendar, so no handler can run
     * before it exists.
     */
    private CalendarData calendarData;
    private TextAwesome btnBack, btnForward;
    private RecyclerView recyclerView;
    private TextView currentMonth;
    /**
     * The three mode switches; each one's touch handler sets the view type and shows or hides the
     * grid, the WeekView and the list.
     */
    private ViewGroup btnVistaMese, btnVistaGiorno, btnVistaAgenda;
    /**
     * Day timeline, limited to one visible day in setContentView, so it only serves the GIORNO
     * mode.
     */
    private WeekView mWeekView;
    /**
     * Lists day rows built by CalendarioSessioniAdapter; its content is replaced on every
     * invalidateCalendar call.
     */
    private ListView lvSessioni;
    private LinearLayout llCalendarController;
    private TextView tvTitoloList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView runs right after super.onCreate and binds every field, so the view
        // lookups below cannot be null unless the layout lacks an id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_calendar);


        // The title comes from the launching intent's "TITLE" extra and is null when the extra is
        // missing.
        String titolo = getIntent().getStringExtra("TITLE");
        tvTitoloList.setText(titolo);
        Utility.setViewGroupTextColor(llCalendarController, Color.parseColor("#3d3d3d"));

        // The three mode buttons get the same translucent gradient background from ThemeSettings.
        btnVistaGiorno.setBackground(ThemeSettings.getGradientDrawable(getDigiventsContext(), Color.parseColor("#7ff4f4f4")));
        btnVistaMese.setBackground(ThemeSettings.getGradientDrawable(getDigiventsContext(), Color.parseColor("#7ff4f4f4")));
        btnVistaAgenda.setBackground(ThemeSettings.getGradientDrawable(getDigiventsContext(), Color.parseColor("#7ff4f4f4")));

        mWeekView.setHeaderRowBackgroundColor(Color.parseColor("#f4f4f4"));
        mWeekView.setHeaderColumnTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayHeaderTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayBackgroundColor(Color.WHITE);
        mWeekView.setDayBackgroundColor(Color.WHITE);
        mWeekView.setBackgroundColor(Color.parseColor("#f4f4f4"));
        mWeekView.setEventTextColor(Color.parseColor("#3d3d3d"));
        // Registering as month-change listener is what makes the WeekView call onMonthChange to
        // fetch the events it draws.
        mWeekView.setOnEventClickListener(this);
        mWeekView.setMonthChangeListener(this);

        // Installs the date and hour labels before setCalendar first shows the views.
        setupDateTimeInterpreter(false);
        setCalendar();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
        llCalendarController = (LinearLayout) findViewById(R.id.llCalendarController);
        btnBack = (TextAwesome) findViewById(R.id.btnBack);
        btnForward = (TextAwesome) findViewById(R.id.btnForward);
        btnVistaMese = (ViewGroup) findViewById(R.id.btnVistaMese);
        btnVistaGiorno = (ViewGroup) findViewById(R.id.btnVistaGiorno);
        btnVistaAgenda = (ViewGroup) findViewById(R.id.btnVistaAgenda);
        recyclerView = (RecyclerView) findViewById(R.id.gridview);
        currentMonth = (TextView) findViewById(R.id.currentMonth);
        mWeekView = (WeekView) findViewById(R.id.weekView);
        // One visible day turns the WeekView into the day view used by the GIORNO mode.
        mWeekView.setNumberOfVisibleDays(1);
        lvSessioni = (ListView) findViewById(R.id.lvSessioni);
    }

    @Override
    public boolean showHeaderImage() {
        return false;
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        SessioneCheckin sc = getDigiventsContext().getApplicationData().findSessioneCheckin(event.getId());

        if (sc != null) {
            // The medium date format and the time format follow the device's locale and 12/24-hour
            // settings, and "EEEE" gives the full weekday name.
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getMediumDateFormat(SessionCalendarActivity.this);
            SimpleDateFormat stf = (SimpleDateFormat) DateFormat.getTimeFormat(SessionCalendarActivity.this);
            SimpleDateFormat giorno = new SimpleDateFormat("EEEE", Locale.getDefault());

            Calendar calendarInit = Calendar.getInstance();
            calendarInit.setTime(sc.getSessione_ValidoDal());
            Calendar calendarFin = Calendar.getInstance();
            calendarFin.setTime(sc.getSessione_ValidoAl());

            int oraInizio = calendarInit.get(Calendar.HOUR_OF_DAY);
            int minInizio = calendarInit.get(Calendar.MINUTE);
            int oraFine = calendarFin.get(Calendar.HOUR_OF_DAY);
            int minFine = calendarFin.get(Calendar.MINUTE);

            String luogo = sc.getLocation();
            String dataInizio = giorno.format(calendarInit.getTime()) + " " + sdf.format(calendarInit.getTime());
            String oraInizioF = stf.format(calendarInit.getTime());
            String dataFine = giorno.format(calendarFin.getTime()) + " " + sdf.format(calendarFin.getTime());
            String oraFineF = stf.format(calendarFin.getTime());

            // Start and end are on the same day when their "weekday date" strings match. Then a
            // session from 00:00 to 23:59 reads as all day, and anything else as a time range such
            // as "09:00 - 11:30". Sessions that span days get a "from ..., time" and a "to ...,
            // time" line instead.
            if (dataInizio.equalsIgnoreCase(dataFine)) {
                if (oraInizio == 0 && minInizio == 0 && oraFine == 23 && minFine == 59) {
                    dataFine = getString(R.string.all_day);
                } else {
                    dataFine = oraInizioF + " - " + oraFineF;
                }
            } else {
                dataInizio = getString(R.string.from) + " " + dataInizio + ", " + oraInizioF;
                dataFine = getString(R.string.to) + " " + dataFine + ", " + oraFineF;
            }

            String allData = "";

            // A non-empty location comes first, framed by line breaks so that it stands apart from
            // the date lines.
            if (luogo != null && !luogo.isEmpty()) {
                allData += "\r\n" + luogo + "\r\n\n";
            }

            // Both date lines are lowercased, which also lowercases the weekday names and the
            // all-day or from/to strings.
            allData += dataInizio.toLowerCase() + "\r\n";
            allData += dataFine.toLowerCase();

            // MessaggioActivity receives the session name as "subject", its description as "body"
            // and the built place and time text as "EXTRA_DATA".
            Intent i = new Intent(SessionCalendarActivity.this, MessaggioActivity.class);
            i.putExtra("subject", sc.getNome());
            i.putExtra("body", sc.getDescrizione());
            i.putExtra("EXTRA_DATA", allData);

            startActivity(i);
        }
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
        Toast.makeText(this, "Long pressed event", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {
        Toast.makeText(this, "Empty view long pressed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        List<WeekViewEvent> events = new ArrayList<>();
        // The WeekView passes a 1-based month, while Calendar.MONTH is 0-based, so 3 for March
        // becomes 2 to match Calendar.MARCH.
        newMonth = newMonth - 1;

        // Starting shade; it is darkened step by step for later matching events, and it is reset
        // on every call because it is a local.
        int color = Color.parseColor("#cae3fd");
        float pow = 1.1f;

        // The session list is read fresh on each call, so a month the WeekView reloads reflects
        // the current application data.
        List<SessioneCheckin> sessioni = getDigiventsContext().getApplicationData().getSessioniCheckin();


        for (int i = 0; i < sessioni.size(); i++) {

            if (sessioni.get(i).isStatoGenerale()) {

                Calendar startTime = Calendar.getInstance();
                startTime.setTime(sessioni.get(i).getSessione_ValidoDal());
                Calendar endTime = Calendar.getInstance();
                endTime.setTime(sessioni.get(i).getSessione_ValidoAl());


                if (startTime.get(Calendar.YEAR) == newYear && startTime.get(Calendar.MONTH) == newMonth) {
                    // each following event in the month gets a slightly darker shade
                    if (i > 0) {
                        // Each channel is divided by 1.1 and rounded, so from the start color
                        // (202, 227, 253) one step gives (184, 206, 230). The test uses the list
                        // index, so even the first event found in a month is darkened once unless
                        // it is the first session in the list.
                        color = Color.rgb(Math.round(Color.red(color) / pow), Math.round(Color.green(color) / pow), Math.round(Color.blue(color) / pow));

                    }

                    // The session id becomes the event id, which onEventClick uses to look the
                    // session up again.
                    WeekViewEvent event = new WeekViewEvent(sessioni.get(i).getId(), sessioni.get(i).getNome(), startTime, endTime);
                    event.setColor(color);
                    events.add(event);

                }
            }
        }

        return events;
    }

    /**
     * Sets how the WeekView labels its day header and hour column. The shortDate argument is not
     * read by the interpreter.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                String dateFin;

                Calendar now = Calendar.getInstance();

                if (date.get(Calendar.YEAR) == now.get(Calendar.YEAR) && date.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {

                    SimpleDateFormat format = new SimpleDateFormat("d MMMM", Locale.getDefault());
                    int giornoMarcato = date.get(Calendar.DAY_OF_MONTH);
                    int giornoOdierno = now.get(Calendar.DAY_OF_MONTH);

                    String dataCompleta;


                    if (giornoMarcato == giornoOdierno - 1) {
                        dataCompleta = getString(R.string.yesterday);
                    } else if (giornoMarcato == giornoOdierno + 1) {
                        dataCompleta = getString(R.string.tomorrow);
                    } else if (giornoMarcato == giornoOdierno) {
                        dataCompleta = getString(R.string.today);
                    } else {
                        SimpleDateFormat giorno = new SimpleDateFormat("EEEE", Locale.getDefault());
                        dataCompleta = giorno.format(date.getTime());
                        format = (SimpleDateFormat) DateFormat.getDateFormat(SessionCalendarActivity.this);
                    }

                    dateFin = dataCompleta + " " + format.format(date.getTime());

                } else {

                    SimpleDateFormat giorno = new SimpleDateFormat("EEEE", Locale.getDefault());
                    String dataCompleta = giorno.format(date.getTime());

                    SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateFormat(SessionCalendarActivity.this);

                    dateFin = dataCompleta + " " + format.format(date.getTime());
                }

                return dateFin;
            }

            @Override
            public String interpretTime(int hour) {
                String ora;

                Calendar now = Calendar.getInstance();
                SimpleDateFormat month_date = (SimpleDateFormat) DateFormat.getTimeFormat(SessionCalendarActivity.this);
                now.set(Calendar.HOUR_OF_DAY, hour);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);

                ora = month_date.format(now.getTime());

                return ora;
            }
        });
    }

    /**
     * Each mode button acts on ACTION_DOWN and returns true to consume the gesture.
     * invalidateCalendar runs before the visibility changes, so the list already holds the content
     * for the new mode when it is shown.
     */
    public void setCalendar() {
        btnVistaMese.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        calendarData.setTipoVista(CalendarData.TipoVista.MESE);
                        // In MESE mode the grid and the list show the selected day, and the
                        // WeekView is hidden.
                        invalidateCalendar();
                        recyclerView.setVisibility(View.VISIBLE);
                        mWeekView.setVisibility(View.GONE);
                        lvSessioni.setVisibility(View.VISIBLE);

                        return true;
                    }
                }
                return false;
            }
        });

        btnVistaGiorno.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        calendarData.setTipoVista(CalendarData.TipoVista.GIORNO);
                        invalidateCalendar();
                        lvSessioni.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        // The WeekView is moved to the selected date before it becomes visible, so
                        // it opens on the day picked in the grid.
                        mWeekView.goToDate(calendarData.getCalendarDate());
                        mWeekView.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                return false;
            }
        });

        btnVistaAgenda.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // In AGENDA mode only the list stays visible; invalidateCalendar fills it
                        // with every day of calendarData that has sessions.
                        calendarData.setTipoVista(CalendarData.TipoVista.AGENDA);
                        invalidateCalendar();
                        mWeekView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        lvSessioni.setVisibility(View.VISIBLE);

                        return true;
                    }
                }
                return false;
            }
        });

        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN moves to the previous month and returns true; every other
                // action returns false.
                boolean condition = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        condition = true;
                        calendarData.goToPreviusMonth();
                        invalidateCalendar();
                    }
                }
                return condition;
            }
        });

        btnForward.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean condition = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        condition = true;

                        // Mirrors btnBack and moves one month forward before redrawing.
                        calendarData.goToNextMonth();

                        invalidateCalendar();
                    }
                }
                return condition;
            }
        });

        // Swiping the grid right goes to the previous month and swiping it left goes to the next,
        // the same moves as btnBack and btnForward.
        recyclerView.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeRight() {
                calendarData.goToPreviusMonth();
                invalidateCalendar();
            }

            @Override
            public void onSwipeLeft() {
                calendarData.goToNextMonth();
                invalidateCalendar();
            }

        });

        // Seven columns give one grid cell per weekday.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 7));
        recyclerView.setHasFixedSize(false);

        // calendarData is created after the listeners are attached; the listeners read the field
        // only when touched, so it exists by then.
        calendarData = new CalendarData(getDigiventsContext());
        calendarData.setDate(new Date());

        invalidateCalendar();
    }

    private void invalidateCalendar() {
        // The header shows the full month name followed by the year, both taken from calendarData.
        currentMonth.setText(calendarData.getMonthFullName(calendarData.getCurrentMonth()) + " " + calendarData.getCurrentYear());

        // A new CalendarAdapter is built on every redraw, so the grid always reflects
        // calendarData's current month and selection.
        recyclerView.setAdapter(new CalendarAdapter(this, calendarData, new CalendarAdapter.OnDateChangeListener() {
            @Override
            public void onDateChanged(CalendarData.CalendarItem item) {
                // The tapped day becomes the selected date and everything is redrawn first. After
                // that, MESE narrows the list to just that day, and GIORNO moves the WeekView to
                // it.
                calendarData.setDate(item.getDate());
                invalidateCalendar();

                if (calendarData.getTipoVista() == CalendarData.TipoVista.MESE) {
                    List<CalendarData.CalendarItem> items = new ArrayList<>();

                    items.add(item);
                    CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(SessionCalendarActivity.this, items);
                    lvSessioni.setAdapter(adapter);
                } else if (calendarData.getTipoVista() == CalendarData.TipoVista.GIORNO) {
                    mWeekView.goToDate(item.getCalendarDate());
                } else if (calendarData.getTipoVista() == CalendarData.TipoVista.GIORNO) {
                    CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(SessionCalendarActivity.this, calendarData.items());
                    lvSessioni.setAdapter(adapter);
                }

            }
        }));

        List<CalendarData.CalendarItem> items = new ArrayList<>();

        // AGENDA lists every day of the current calendar data that has at least one session; the
        // other modes list only the selected day, even when that day has no sessions.
        if (calendarData.getTipoVista() == CalendarData.TipoVista.AGENDA) {

            for (CalendarData.CalendarItem item : calendarData.items()) {
                if (!item.sessions().isEmpty()) {
                    items.add(item);
                }
            }
        } else {
            items.add(calendarData.getSelectedItem());
        }

        CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(this, items);
        lvSessioni.setAdapter(adapter);
    }

    /**
     * Builds one list row per CalendarItem: a day heading over one detail view per session, sorted
     * by start time. Each detail view opens the session like onEventClick. builder is a single
     * Calendar reused to split session start and end times into fields, so its values are read
     * right after each setTime.
     */
    private class CalendarioSessioniAdapter extends ArrayAdapter<CalendarData.CalendarItem> {

        private LayoutInflater inflater;
        private Calendar builder;

        public CalendarioSessioniAdapter(@NonNull Context context, List<CalendarData.CalendarItem> items) {
            super(context, 0, items);
            inflater = LayoutInflater.from(context);
            builder = Calendar.getInstance();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, so the session
            // views added to llDayDetail below never pile up on a recycled row.
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.layout_calendar_day, null);

            TextView tvGiorno = (TextView) viewGroup.findViewById(R.id.tvGiorno);
            LinearLayout llDayDetail = (LinearLayout) viewGroup.findViewById(R.id.llDayDetail);

            CalendarData.CalendarItem item = getItem(position);

            Calendar now = Calendar.getInstance();

            // The heading follows the same rules as the WeekView's interpretDate: a relative word
            // in the current month and the weekday name otherwise, trimmed of stray spaces.
            if (item.getCalendarDate().get(Calendar.YEAR) == now.get(Calendar.YEAR) && item.getCalendarDate().get(Calendar.MONTH) == now.get(Calendar.MONTH)) {

                SimpleDateFormat format = new SimpleDateFormat("d MMMM", Locale.getDefault());
                int giornoMarcato = item.getCalendarDate().get(Calendar.DAY_OF_MONTH);
                int giornoOdierno = now.get(Calendar.DAY_OF_MONTH);

                String dataCompleta;


                if (giornoMarcato == giornoOdierno - 1) {
                    dataCompleta = getString(R.string.yesterday);
                } else if (giornoMarcato == giornoOdierno + 1) {
                    dataCompleta = getString(R.string.tomorrow);
                } else if (giornoMarcato == giornoOdierno) {
                    dataCompleta = getString(R.string.today);
                } else {
                    SimpleDateFormat giorno = new SimpleDateFormat("EEEE", Locale.getDefault());
                    dataCompleta = giorno.format(item.getCalendarDate().getTime());
                    format = (SimpleDateFormat) DateFormat.getDateFormat(SessionCalendarActivity.this);
                }

                String c = dataCompleta + " " + format.format(item.getCalendarDate().getTime());
                tvGiorno.setText(c.trim());
            } else {

                SimpleDateFormat giorno = new SimpleDateFormat("EEEE", Locale.getDefault());
                String dataCompleta = giorno.format(item.getCalendarDate().getTime());
                SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateFormat(SessionCalendarActivity.this);

                tvGiorno.setText((dataCompleta + " " + format.format(item.getCalendarDate().getTime())).trim());
            }


            // Sorts the list returned by item.sessions() itself by start time, earliest first;
            // sessions with equal start times compare as 0.
            Collections.sort(item.sessions(), new Comparator<SessioneCheckin>() {
                @Override
                public int compare(SessioneCheckin obj1, SessioneCheckin obj2) {
                    // ascending order by start date
                    if (obj1.getSessione_ValidoDal().before(obj2.getSessione_ValidoDal()))
                        return -1;
                    else if (obj1.getSessione_ValidoDal().after(obj2.getSessione_ValidoDal()))
                        return 1;
                    else
                        return 0;
                }
            });

            for (SessioneCheckin s : item.sessions()) {


                ViewGroup rlDayDetails = (ViewGroup) inflater.inflate(R.layout.layout_calendar_day_detail, null);
                int w = ViewGroup.LayoutParams.MATCH_PARENT;
                // Each session row is 50 multiplied by the value from Utility.getDensity and
                // rounded, for example 100 when that value is 2.0, and it spans the full width.
                int h = Math.round(Utility.getDensity(null) * 50);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);

                TextView tvNomeSessione = (TextView) rlDayDetails.findViewById(R.id.tvNomeSessione);
                TextView tvLocation = (TextView) rlDayDetails.findViewById(R.id.tvLocation);
                TextView tvOraStart = (TextView) rlDayDetails.findViewById(R.id.tvOraStart);
                TextView tvOraEnd = (TextView) rlDayDetails.findViewById(R.id.tvOraEnd);


                tvNomeSessione.setText(s.getNome());

                // Without a location the location line is removed from the layout, not left blank.
                if (s.getLocation() != null && !s.getLocation().isEmpty()) {
                    tvLocation.setText(s.getLocation());
                } else {
                    tvLocation.setVisibility(View.GONE);
                }

                builder.setTime(s.getSessione_ValidoDal());
                int oraInizio = builder.get(Calendar.HOUR_OF_DAY);
                int minInizio = builder.get(Calendar.MINUTE);

                // year * 1000 + day of year gives a key that orders days across years, because the
                // day of year never reaches 1000. Day 365 of year Y is Y*1000+365, and day 1 of
                // the next year is (Y+1)*1000+1, which is larger.
                int giornoRef = builder.get(Calendar.YEAR) * 1000 + builder.get(Calendar.DAY_OF_YEAR);

                // When the session began on an earlier day than this row's day, a fixed
                // string replaces the start time. The year and day of year are compared.
                if (giornoRef < item.getCalendarDate().get(Calendar.YEAR) * 1000 + item.getCalendarDate().get(Calendar.DAY_OF_YEAR)) {
                    tvOraStart.setText(getString(R.string.end));
                } else {
                    tvOraStart.setText(DateFormat.getTimeFormat(getContext()).format(s.getSessione_ValidoDal()));
                }

                builder.setTime(s.getSessione_ValidoAl());
                int oraFine = builder.get(Calendar.HOUR_OF_DAY);
                int minFine = builder.get(Calendar.MINUTE);

                giornoRef = builder.get(Calendar.YEAR) * 1000 + builder.get(Calendar.DAY_OF_YEAR);

                // When the session ends on a later day than this row's day, a fixed string
                // replaces the end time.
                if (giornoRef > item.getCalendarDate().get(Calendar.YEAR) * 1000 + item.getCalendarDate().get(Calendar.DAY_OF_YEAR)) {
                    tvOraEnd.setText(getString(R.string.start));
                } else {
                    tvOraEnd.setText(DateFormat.getTimeFormat(getContext()).format(s.getSessione_ValidoAl()));
                }


                // Start at 00:00 and end at 23:59 turn the row into an all-day entry, overriding
                // the start text and hiding the end text. Only the hours and minutes are checked,
                // so a session spanning several days with those times also counts.
                if (oraInizio == 0 && minInizio == 0 && oraFine == 23 && minFine == 59) {
                    tvOraStart.setText(getString(R.string.all_day));
                    tvOraEnd.setVisibility(View.GONE);
                }

                rlDayDetails.setLayoutParams(lp);

                llDayDetail.addView(rlDayDetails);

                // The tag carries the session to the touch listener, which reads it back from the
                // view rather than from the loop variable.
                rlDayDetails.setTag(s);

                // Builds the same detail text as onEventClick and opens MessaggioActivity on
                // ACTION_UP.
                rlDayDetails.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP: {

                                SessioneCheckin sc = (SessioneCheckin) v.getTag();

                                SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getMediumDateFormat(SessionCalendarActivity.this);
                                SimpleDateFormat stf = (SimpleDateFormat) DateFormat.getTimeFormat(SessionCalendarActivity.this);
                                SimpleDateFormat giorno = new SimpleDateFormat("EEEE", Locale.getDefault());

                                Calendar calendarInit = Calendar.getInstance();
                                calendarInit.setTime(sc.getSessione_ValidoDal());
                                Calendar calendarFin = Calendar.getInstance();
                                calendarFin.setTime(sc.getSessione_ValidoAl());

                                int oraInizio = calendarInit.get(Calendar.HOUR_OF_DAY);
                                int minInizio = calendarInit.get(Calendar.MINUTE);
                                int oraFine = calendarFin.get(Calendar.HOUR_OF_DAY);
                                int minFine = calendarFin.get(Calendar.MINUTE);

                                String luogo = sc.getLocation();
                                String dataInizio = giorno.format(calendarInit.getTime()) + " " + sdf.format(calendarInit.getTime());
                                String oraInizioF = stf.format(calendarInit.getTime());
                                String dataFine = giorno.format(calendarFin.getTime()) + " " + sdf.format(calendarFin.getTime());
                                String oraFineF = stf.format(calendarFin.getTime());


                                if (dataInizio.equalsIgnoreCase(dataFine)) {
                                    if (oraInizio == 0 && minInizio == 0 && oraFine == 23 && minFine == 59) {
                                        dataFine = getString(R.string.all_day);
                                    } else {
                                        dataFine = oraInizioF + " - " + oraFineF;
                                    }
                                } else {
                                    dataInizio = getString(R.string.from) + " " + dataInizio + ", " + oraInizioF;
                                    dataFine = getString(R.string.to) + " " + dataFine + ", " + oraFineF;
                                }

                                String allData = "";

                                if (luogo != null && !luogo.isEmpty()) {
                                    allData += "\r\n" + luogo + "\r\n\n";
                                }

                                allData += dataInizio.toLowerCase() + "\r\n";
                                allData += dataFine.toLowerCase();

                                Intent i = new Intent(SessionCalendarActivity.this, MessaggioActivity.class);
                                i.putExtra("subject", sc.getNome());
                                i.putExtra("body", sc.getDescrizione());
                                i.putExtra("EXTRA_DATA", allData);

                                startActivity(i);

                                return true;
                            }
                        }
                        // Returning true for ACTION_DOWN keeps this view receiving the rest of the
                        // gesture, which is what lets the ACTION_UP branch above run. Other
                        // actions return false.
                        return event.getAction() == MotionEvent.ACTION_DOWN;
                    }
                });
            }

            // The row with its heading and every session detail view is returned.
            return viewGroup;
        }
    }
}
