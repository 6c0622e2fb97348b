/*
 * Shows the user's agenda items in three switchable views: a month grid in a RecyclerView, a
 * one-day WeekView, and a ListView of days with their items. onStart runs GetMyAgendaAsync, which
 * loads the MyAgendaView list off the main thread and returns it through OnGetMyAgendaListener.
 * Only after that does setCalendar attach the touch handlers and build MyAgendaCalendarData. The
 * myAgenda list and myAgendaCalendarData are the shared state: every view switch, month step or
 * date pick changes myAgendaCalendarData and then calls invalidateCalendar, which rebuilds the
 * grid and list adapters from it. Each item is resolved by its type to an Appuntamento,
 * SessioneCheckin or MatchTableAppointment to get its title, place and times, and a tap opens the
 * matching detail screen.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.DigiventsDateUtils;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.listeners.OnSwipeTouchListener;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.MatchTableAppointment;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.services.MyAgendaService;
import com.raltalix.digivents.ui.components.customcalendar.MyAgendaCalendarAdapter;
import com.raltalix.digivents.ui.components.customcalendar.MyAgendaCalendarData;
import com.raltalix.digivents.ui.components.fontawesome.DrawableAwesome;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MyAgendaActivity_v2 extends DeaActivity implements WeekView.EventClickListener, MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener {
    //region Fields
    private RecyclerView recyclerView;
    /**
     * Title above the list. onCreate sets it to the my-agenda string and applies the app typeface.
     */
    private TextView tvTitoloList;
    private ViewGroup btnVistaMese;
    private ViewGroup btnVistaGiorno;
    private ViewGroup btnVistaAgenda;
    private TextAwesome btnBack;
    private TextAwesome btnForward;
    /**
     * Day list shared by the month and agenda views. Its adapter is replaced on every
     * invalidateCalendar and on each date pick in month view.
     */
    private ListView lvSessioni;
    private TextView currentMonth;
    /**
     * Holds the chosen view type, the selected date and the shown month. It is null until the
     * first load completes and setCalendar creates it.
     */
    private MyAgendaCalendarData myAgendaCalendarData;
    /**
     * Agenda rows from the last load, replaced each time onStart's task finishes. onMonthChange
     * and MyAgendaCalendarData both read this list.
     */
    private List<MyAgendaView> myAgenda;
    private LinearLayout llCalendarController;
    /**
     * One-day timeline that gets its events from onMonthChange. setContentView fixes it to a
     * single visible day.
     */
    private WeekView mWeekView;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overridden setContentView below binds every widget field, so all the calls that
        // follow depend on it running first.
        setContentView(R.layout.activity_session_calendar);

        tvTitoloList.setText(getString(R.string.my_agenda_view));

        Utility.setTextViewTypeface(tvTitoloList);
        // Every text view inside the controller bar gets the same dark grey.
        Utility.setViewGroupTextColor(llCalendarController, Color.parseColor("#3d3d3d"));

        // All three view buttons get the same translucent light-grey gradient and grey text, so
        // none of them looks selected.
        btnVistaGiorno.setBackground(ThemeSettings.getGradientDrawable(getDigiventsContext(), Color.parseColor("#7ff4f4f4")));
        btnVistaMese.setBackground(ThemeSettings.getGradientDrawable(getDigiventsContext(), Color.parseColor("#7ff4f4f4")));
        btnVistaAgenda.setBackground(ThemeSettings.getGradientDrawable(getDigiventsContext(), Color.parseColor("#7ff4f4f4")));
        Utility.setViewGroupTextColor(btnVistaGiorno, Color.parseColor("#808080"));
        Utility.setViewGroupTextColor(btnVistaMese, Color.parseColor("#808080"));
        Utility.setViewGroupTextColor(btnVistaAgenda, Color.parseColor("#808080"));

        // Only the header row and outer background are grey; day cells and today's cell stay
        // white.
        mWeekView.setHeaderRowBackgroundColor(Color.parseColor("#f4f4f4"));
        mWeekView.setHeaderColumnTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayHeaderTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayBackgroundColor(Color.WHITE);
        mWeekView.setDayBackgroundColor(Color.WHITE);
        mWeekView.setBackgroundColor(Color.parseColor("#f4f4f4"));
        mWeekView.setEventTextColor(Color.parseColor("#3d3d3d"));

        // The week view reports taps to onEventClick and asks onMonthChange for the events of each
        // month it needs to draw.
        mWeekView.setOnEventClickListener(this);
        mWeekView.setMonthChangeListener(this);

        // Set up a date time interpreter to interpret how the date and time will be formatted in
// the week view.
        setupDateTimeInterpreter(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The load runs each time the activity becomes visible, so coming back from a detail
        // screen reloads the agenda and rebuilds the calendar through setCalendar.
        GetMyAgendaAsync get = new GetMyAgendaAsync(this, new OnGetMyAgendaListener() {
            @Override
            public void onGetComplete(List<MyAgendaView> result) {
                myAgenda = result;
                setCalendar();
            }
        });
        // The task shows a progress dialog on this activity until the result arrives.
        get.execute();
    }

    @Override
    public boolean showHeaderImage() {
        return false;
    }

    /**
     * Binds every widget right after inflation so the fields are ready before onCreate styles
     * them.
     */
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
        // One visible day makes the week view act as a single-day schedule.
        mWeekView.setNumberOfVisibleDays(1);
        lvSessioni = (ListView) findViewById(R.id.lvSessioni);
    }

    /**
     * The WeekViewEvent id is the item's IdObject, set in onMonthChange, so it can find the stored
     * MyAgendaView row.
     */
    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        Map<String, Object> searchParams = new HashMap<>();
        searchParams.put("IdObject", event.getId());

        MyAgendaView myAgendaItem = null;
        try {
            // The helper matches on the map's column-to-value pairs. A database error ends the
            // handler without any message.
            myAgendaItem = getDigiventsContext().getDbHelper().findFirst(MyAgendaView.class, searchParams);
        } catch (Exception ex) {
            return;
        }

        Object myAgendaObj = null;
        // The item's type decides which application-data lookup the IdObject goes to.
        if (myAgendaItem.getTypeMyAgenda() == MyAgendaView.TYPE_AGENDA) {
            myAgendaObj = getDigiventsContext().getApplicationData().findAppuntamentoInAgenda(myAgendaItem.getIdObject());
        } else if (myAgendaItem.getTypeMyAgenda() == MyAgendaView.TYPE_BOOKING) {
            myAgendaObj = getDigiventsContext().getApplicationData().findSessioneCheckin(myAgendaItem.getIdObject());
        } else if (myAgendaItem.getTypeMyAgenda() == MyAgendaView.TYPE_APPOINTMENT) {
            myAgendaObj = getDigiventsContext().getApplicationData().findAppointmentMatchTable(myAgendaItem.getIdObject());
        }

        // If the referenced object is no longer in application data, the tap does nothing.
        // Bookings open the booking session view, and agenda items start AgendaActivity with the
        // appointment id.
        if (myAgendaObj != null) {
            if (myAgendaItem.getTypeMyAgenda() == MyAgendaView.TYPE_BOOKING) {
                Utility.showBookingSessionView(this, ((SessioneCheckin) myAgendaObj).getId());
            } else if (myAgendaItem.getTypeMyAgenda() == MyAgendaView.TYPE_AGENDA) {
                Appuntamento app = (Appuntamento) myAgendaObj;
                Intent i = new Intent(this, AgendaActivity.class);
                i.putExtra("IdAppuntamento", app.getId());
                startActivity(i);
            } else if (myAgendaItem.getTypeMyAgenda() == MyAgendaView.TYPE_APPOINTMENT) {
                MatchTableAppointment appointment = (MatchTableAppointment) myAgendaObj;
            }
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

    /**
     * Called by WeekView for each month it draws. It returns only items whose start falls in that
     * year and month.
     */
    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        // Populate the week view with the agenda items of the requested month.
        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();
        // WeekView months are 1-based and Calendar.MONTH is 0-based; for example, newMonth 3
        // (March) becomes 2.
        int month = newMonth - 1;

        // Starting colour. Each included item after list index 0 darkens it again, so later events
        // shade progressively darker.
        int color = Color.parseColor("#cae3fd");
        Calendar startTime;
        Calendar endTime;

        // sdf formats session bounds as text in the event's IANA zone, and sdf2 parses that text
        // in the device zone. This moves the event's wall-clock time onto the device clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone(getApplicationData().evento().getTimeZoneIANADefault()));

        // myAgenda is filled by the load started in onStart; every item is checked against the
        // requested month.
        for (int i = 0; i < myAgenda.size(); i++) {
            startTime = Calendar.getInstance();
            startTime.setTime(myAgenda.get(i).getStartDate());

            endTime = Calendar.getInstance();
            endTime.setTime(myAgenda.get(i).getEndDate());

            // Only the start date is tested, so an item that starts in the previous month and ends
            // in this one is not returned for this month.
            if (startTime.get(Calendar.YEAR) == newYear && startTime.get(Calendar.MONTH) == month) {

                // Each channel is divided by 1.1 and rounded. Example: cae3fd is (202,227,253) and
                // becomes (184,206,230). The test is on the list index, so a first match at index
                // 3 is already darkened once.
                if (i > 0)
                    color = Color.rgb(Math.round((float) Color.red(color) / (float) 1.1), Math.round((float) Color.green(color) / (float) 1.1), Math.round((float) Color.blue(color) / (float) 1.1));

                // An event is added only when its referenced object exists. Bookings also need
                // isStatoGenerale to be true.
                String nome = "";
                boolean found = false;
                Object myAgendaObj = null;
                if (myAgenda.get(i).getTypeMyAgenda() == MyAgendaView.TYPE_AGENDA) {
                    myAgendaObj = getDigiventsContext().getApplicationData().findAppuntamentoInAgenda(myAgenda.get(i).getIdObject());
                    if (myAgendaObj != null) {
                        nome = ((Appuntamento) myAgendaObj).getTitolo();
                        found = true;
                    }
                } else if (myAgenda.get(i).getTypeMyAgenda() == MyAgendaView.TYPE_BOOKING) {
                    myAgendaObj = getDigiventsContext().getApplicationData().findSessioneCheckin(myAgenda.get(i).getIdObject());
                    if (myAgendaObj != null && (((SessioneCheckin) myAgendaObj).isStatoGenerale())) {
                        nome = ((SessioneCheckin) myAgendaObj).getNome();

                        // Example: a ValidoDal that reads 09:00 in the event zone becomes the text
                        // 09:00:00, which parses to 09:00 device time. If anything fails, the
                        // dates already set from the MyAgendaView item stay.
                        try {
                            String dt = sdf.format(((SessioneCheckin) myAgendaObj).getSessione_ValidoDal());
                            startTime.setTime(sdf2.parse(dt));

                            dt = sdf.format(((SessioneCheckin) myAgendaObj).getSessione_ValidoAl());
                            endTime.setTime(sdf2.parse(dt));
                        } catch (Throwable ex) {
                        }

                        found = true;
                    }
                }else if (myAgenda.get(i).getTypeMyAgenda() == MyAgendaView.TYPE_APPOINTMENT) {
                    myAgendaObj = getDigiventsContext().getApplicationData().findAppointmentMatchTable(myAgenda.get(i).getIdObject());
                    if (myAgendaObj != null) {
                        MatchTableAppointment obj = (MatchTableAppointment) myAgendaObj;
                        // An appointment's title joins the guest name, table name and table group.
                        nome = "Guest: " + obj.GuestFullName +" - Table: " + obj.TableName + " - Group: " +obj.TableGroup;
                        found = true;
                    }
                }

                if (found) {
                    // The IdObject is used as the event id so onEventClick can find the same row
                    // again.
                    WeekViewEvent event = new WeekViewEvent(myAgenda.get(i).getIdObject(), nome, startTime, endTime);
                    event.setColor(color);
                    events.add(event);
                }
            }
        }
        return events;
    }

    /**
     * Installs the label formatters for the week view's day header and hour column. The shortDate
     * argument does not change the output.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                String str;
                Calendar now = Calendar.getInstance();

                // Relative words are used only for dates in the current month and year, because
                // the comparison is on day-of-month. On the 15th, the 14th is yesterday, the 16th
                // tomorrow and the 15th today, each followed by day and full month name.
                if (date.get(Calendar.YEAR) == now.get(Calendar.YEAR) && date.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {

                    SimpleDateFormat format = new SimpleDateFormat("d MMMM", Locale.getDefault());

                    String quando;

                    int selectedDayOfMonth = date.get(Calendar.DAY_OF_MONTH);
                    int currentDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
                    if (selectedDayOfMonth == currentDayOfMonth - 1) {
                        quando = getString(R.string.yesterday);
                    } else if (selectedDayOfMonth == currentDayOfMonth + 1) {
                        quando = getString(R.string.tomorrow);
                    } else if (selectedDayOfMonth == currentDayOfMonth) {
                        quando = getString(R.string.today);
                    } else {
                        // Any other day in the current month shows the weekday name and the
                        // device's short date format instead of "d MMMM".
                        SimpleDateFormat weekday_name = new SimpleDateFormat("EEEE", Locale.getDefault());
                        quando = weekday_name.format(date.getTime());

                        format = (SimpleDateFormat) DateFormat.getDateFormat(MyAgendaActivity_v2.this);
                    }

                    str = quando + " " + format.format(date.getTime());

                } else {

                    // Dates outside the current month always show the weekday name followed by the
                    // device's short date.
                    SimpleDateFormat weekday_name = new SimpleDateFormat("EEEE", Locale.getDefault());
                    String quando = weekday_name.format(date.getTime());

                    SimpleDateFormat month_date = (SimpleDateFormat) DateFormat.getDateFormat(MyAgendaActivity_v2.this);
                    str = quando + " " + month_date.format(date.getTime());


                }

                return str;
            }


            // Formats hour:00:00 on today's date with the device's time format, so the hour column
            // follows the user's 12- or 24-hour setting.
            @Override
            public String interpretTime(int hour) {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat month_date = (SimpleDateFormat) DateFormat.getTimeFormat(MyAgendaActivity_v2.this);

                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                return month_date.format(cal.getTime());
            }
        });
    }

    /**
     * Runs once for each completed load. It attaches the handlers, rebuilds myAgendaCalendarData
     * from the new list with today selected, and opens with only the day list visible.
     */
    public void setCalendar() {

        btnVistaMese.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each handler acts on ACTION_DOWN and returns true only for it, which keeps the
                // rest of the gesture coming to the view without acting on it again.
                boolean lRet = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Month view shows the grid and the day list and hides the timeline.
                        myAgendaCalendarData.setTipoVista(MyAgendaCalendarData.TipoVista.MESE);
                        invalidateCalendar();
                        recyclerView.setVisibility(View.VISIBLE);
                        mWeekView.setVisibility(View.GONE);
                        lvSessioni.setVisibility(View.VISIBLE);
                    }
                    lRet = true;
                    break;
                }
                return lRet;
            }
        });

        btnVistaGiorno.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean lRet = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Day view hides the list, shows the grid and moves the timeline to the
                        // selected date before showing it.
                        myAgendaCalendarData.setTipoVista(MyAgendaCalendarData.TipoVista.GIORNO);
                        invalidateCalendar();
                        lvSessioni.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        mWeekView.goToDate(myAgendaCalendarData.getCalendarDate());
                        mWeekView.setVisibility(View.VISIBLE);
                    }
                    lRet = true;
                    break;
                }
                return lRet;
            }
        });

        btnVistaAgenda.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean lRet = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Agenda view shows only the list, which invalidateCalendar fills with
                        // every day that has items.
                        myAgendaCalendarData.setTipoVista(MyAgendaCalendarData.TipoVista.AGENDA);
                        invalidateCalendar();
                        mWeekView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        lvSessioni.setVisibility(View.VISIBLE);
                    }
                    lRet = true;
                    break;
                }
                return lRet;
            }
        });

        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean lRet = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Steps the shown month back one, then redraws the header, grid and list.
                        myAgendaCalendarData.goToPreviusMonth();
                        invalidateCalendar();
                    }
                    lRet = true;
                    break;
                }
                return lRet;
            }
        });

        btnForward.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean lRet = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Steps the shown month forward one and redraws.
                        myAgendaCalendarData.goToNextMonth();
                        invalidateCalendar();
                    }
                    lRet = true;
                    break;
                }
                return lRet;
            }
        });

        // Swiping the grid right goes to the previous month and swiping left goes to the next, the
        // same as the arrow buttons.
        recyclerView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                myAgendaCalendarData.goToPreviusMonth();
                invalidateCalendar();
            }

            @Override
            public void onSwipeLeft() {
                myAgendaCalendarData.goToNextMonth();
                invalidateCalendar();
            }
        });

        // Seven columns, one per weekday, so the grid lays out the month in weeks.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 7));
        recyclerView.setHasFixedSize(false);

        // Built from the freshly loaded list. The listeners above only use it on later touches,
        // after this assignment.
        myAgendaCalendarData = new MyAgendaCalendarData(getDigiventsContext(), myAgenda);
        myAgendaCalendarData.setDate(new Date());
        invalidateCalendar();
        // Starts with only the list visible, the same layout the agenda button produces.
        mWeekView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        lvSessioni.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds everything from myAgendaCalendarData: header text, a new grid adapter, and a new
     * list adapter for the current view type.
     */
    private void invalidateCalendar(){
        // Header text is the full month name followed by the year of the shown month.
        currentMonth.setText(myAgendaCalendarData.getMonthFullName(myAgendaCalendarData.getCurrentMonth()) + " " + myAgendaCalendarData.getCurrentYear());
        Utility.setTextViewTypeface(currentMonth);

        recyclerView.setAdapter(new MyAgendaCalendarAdapter(this, myAgendaCalendarData, new MyAgendaCalendarAdapter.OnDateChangeListener() {
            @Override
            public void onDateChanged(MyAgendaCalendarData.CalendarItem item) {
                // A tapped grid day becomes the selected date and the calendar redraws before the
                // view-specific update below.
                myAgendaCalendarData.setDate(item.getDate());
                invalidateCalendar();

                if(myAgendaCalendarData.getTipoVista()==MyAgendaCalendarData.TipoVista.MESE){
                    // In month view, the list shows only the tapped day.
                    List<MyAgendaCalendarData.CalendarItem> items = new ArrayList<MyAgendaCalendarData.CalendarItem>();
                    items.add(item);
                    CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(MyAgendaActivity_v2.this, items);
                    lvSessioni.setAdapter(adapter);
                }else if(myAgendaCalendarData.getTipoVista()==MyAgendaCalendarData.TipoVista.GIORNO) {
                    // In day view, the timeline scrolls to the tapped date.
                    mWeekView.goToDate(item.getCalendarDate());
                }else if(myAgendaCalendarData.getTipoVista()==MyAgendaCalendarData.TipoVista.GIORNO) {
                    CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(MyAgendaActivity_v2.this, myAgendaCalendarData.items());
                    lvSessioni.setAdapter(adapter);
                }
            }
        }));

        List<MyAgendaCalendarData.CalendarItem> items = new ArrayList<MyAgendaCalendarData.CalendarItem>();
        // Agenda view lists every day in the shown data that has at least one item. Other views
        // list only the selected day.
        if (myAgendaCalendarData.getTipoVista() == MyAgendaCalendarData.TipoVista.AGENDA) {
            for (MyAgendaCalendarData.CalendarItem item : myAgendaCalendarData.items()) {
                if (!item.sessions().isEmpty())
                    items.add(item);
            }
        } else
            items.add(myAgendaCalendarData.getSelectedItem());

        CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(this, items);
        lvSessioni.setAdapter(adapter);
    }

    /**
     * Receives the loaded list on the main thread from onPostExecute.
     */
    interface OnGetMyAgendaListener {
        void onGetComplete(List<MyAgendaView> result);
    }

    /**
     * Loads the agenda on a background thread while a progress dialog blocks the screen. The
     * dialog shows in onPreExecute and is dismissed in onPostExecute before the listener runs.
     */
    public static class GetMyAgendaAsync extends AsyncTask<Void, Void, List<MyAgendaView>> {

        private ProgressDialog _progressDialog;
        private Context _context;
        private OnGetMyAgendaListener _listener;

        GetMyAgendaAsync(Context context, OnGetMyAgendaListener listener) {
            _context = context;
            _listener = listener;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is attached to the context passed in, which here is the activity.
            _progressDialog = ProgressDialog.show(_context, _context.getString(R.string.app_name), _context.getString(R.string.please_wait));
        }

        @Override
        protected List<MyAgendaView> doInBackground(Void... voids) {
            List<MyAgendaView> myAgenda;

            // The application context is cast to Digivents to reach the domain service registry.
            Digivents dc = (Digivents) _context.getApplicationContext();

            try {
                // Any Throwable from the service produces an empty list, so the activity still
                // builds an empty calendar.
                myAgenda = dc.getDomainService(MyAgendaService.class).load();
            } catch (Throwable throwable) {
                myAgenda = new ArrayList<>();
            }

            return myAgenda;
        }

        @Override
        protected void onPostExecute(List<MyAgendaView> result) {
            _progressDialog.dismiss();
            _listener.onGetComplete(result);
        }
    }

    /**
     * Builds one list row per CalendarItem: a day heading, then one detail row per item of that
     * day, in start order. Tapping a detail row opens its detail screen.
     */
    private class CalendarioSessioniAdapter extends ArrayAdapter<MyAgendaCalendarData.CalendarItem> {
        private LayoutInflater inflater;

        public CalendarioSessioniAdapter(@NonNull Context context, List<MyAgendaCalendarData.CalendarItem> items) {
            super(context, 0, items);
            inflater = LayoutInflater.from(context);
            // Reused Calendar for reading hours, minutes and days out of each item's dates.
            builder = Calendar.getInstance();
        }

        private Calendar builder;

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A fresh row is inflated on every call, so each detail row is added to an empty
            // container.
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.layout_calendar_day, null);
            TextView tvGiorno = (TextView) viewGroup.findViewById(R.id.tvGiorno);
            LinearLayout llDayDetail = (LinearLayout) viewGroup.findViewById(R.id.llDayDetail);
            Utility.setTextViewTypeface(tvGiorno);

            SimpleDateFormat weekday_name;
            SimpleDateFormat format;
            String quando;
            MyAgendaCalendarData.CalendarItem item = getItem(position);
            Calendar now = Calendar.getInstance();
            // Uses the same heading rules as the week view's interpretDate: relative words within
            // the current month, otherwise weekday and short date. The result is trimmed.
            if (item.getCalendarDate().get(Calendar.YEAR) == now.get(Calendar.YEAR) && item.getCalendarDate().get(Calendar.MONTH) == now.get(Calendar.MONTH)) {

                format = new SimpleDateFormat("d MMMM", Locale.getDefault());

                int selectedDayOfMonth = item.getCalendarDate().get(Calendar.DAY_OF_MONTH);
                int currentDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
                if (selectedDayOfMonth == currentDayOfMonth - 1) {
                    quando = getString(R.string.yesterday);
                } else if (selectedDayOfMonth == currentDayOfMonth + 1) {
                    quando = getString(R.string.tomorrow);
                } else if (selectedDayOfMonth == currentDayOfMonth) {
                    quando = getString(R.string.today);
                } else {
                    weekday_name = new SimpleDateFormat("EEEE", Locale.getDefault());
                    quando = weekday_name.format(item.getCalendarDate().getTime());

                    format = (SimpleDateFormat) DateFormat.getDateFormat(MyAgendaActivity_v2.this);
                }
                String str = quando + " " + format.format(item.getCalendarDate().getTime());

                tvGiorno.setText(str.trim());

            } else {
                weekday_name = new SimpleDateFormat("EEEE", Locale.getDefault());
                quando = weekday_name.format(item.getCalendarDate().getTime());

                format = (SimpleDateFormat) DateFormat.getDateFormat(MyAgendaActivity_v2.this);

                tvGiorno.setText((quando + " " + format.format(item.getCalendarDate().getTime())).trim());
            }

            // Sorts the item's own session list in place by start date, so the shared CalendarItem
            // keeps this order.
            Collections.sort(item.sessions(), new Comparator<MyAgendaView>() {
                @Override
                public int compare(MyAgendaView obj1, MyAgendaView obj2) {
                    return obj1.getStartDate().before(obj2.getStartDate()) ? -1 : obj1.getStartDate().after(obj2.getStartDate()) ? 1 : 0;
                }
            });
            for (MyAgendaView s : item.sessions()) {
                ViewGroup rlDayDetails = (ViewGroup) inflater.inflate(R.layout.layout_calendar_day_detail, null);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                ImageView imgMarker = (ImageView) rlDayDetails.findViewById(R.id.imgMarker);
                TextView tvNomeSessione = (TextView) rlDayDetails.findViewById(R.id.tvNomeSessione);
                TextView tvLocation = (TextView) rlDayDetails.findViewById(R.id.tvLocation);
                TextView tvOraStart = (TextView) rlDayDetails.findViewById(R.id.tvOraStart);
                TextView tvOraEnd = (TextView) rlDayDetails.findViewById(R.id.tvOraEnd);

                Utility.setTextViewTypeface(tvNomeSessione);
                Utility.setTextViewTypeface(tvLocation);
                Utility.setTextViewTypeface(tvOraStart);
                Utility.setTextViewTypeface(tvOraEnd);

                int faIconId;
                String nome = "";
                String location = "";
                // Icon edge of 20 density-independent pixels; for example, density 2.0 gives 40
                // pixels.
                int imgSize = Math.round(Utility.getDensity(null) * 20.0f);

                Object agendaObj = null;
                // Only the three known types produce a row; any other type is skipped by the
                // continue below.
                if (s.getTypeMyAgenda() == MyAgendaView.TYPE_AGENDA) {
                    faIconId = R.string.fa_calendar_o;
                    agendaObj = getDigiventsContext().getApplicationData().findAppuntamentoInAgenda(s.getIdObject());
                    if (agendaObj != null) {
                        nome = ((Appuntamento) agendaObj).getTitolo();
                    }
                } else if (s.getTypeMyAgenda() == MyAgendaView.TYPE_BOOKING) {
                    faIconId = R.string.fa_calendar_plus_o;
                    agendaObj = getDigiventsContext().getApplicationData().findSessioneCheckin(s.getIdObject());
                    if (agendaObj != null) {
                        location = ((SessioneCheckin) agendaObj).getLocation();
                        nome = ((SessioneCheckin) agendaObj).getNome();
                    }
                }  else if (s.getTypeMyAgenda() == MyAgendaView.TYPE_APPOINTMENT) {
                    faIconId = R.string.fa_calendar_plus_o;
                    agendaObj = getDigiventsContext().getApplicationData().findAppointmentMatchTable(s.getIdObject());
                    if (agendaObj != null) {
                        location = ((MatchTableAppointment) agendaObj).TableName + " - " + ((MatchTableAppointment) agendaObj).TableGroup;
                        nome = ((MatchTableAppointment) agendaObj).GuestFullName;
                    }
                } else {
                    continue;
                }

                // Every branch that reaches this point has set faIconId, so the marker gets a
                // light-blue icon of the computed size, centred in its slot.
                if (faIconId != 0) {
                    DrawableAwesome d = new DrawableAwesome.Builder(getContext(), faIconId).setSize(imgSize).setColor(Color.parseColor("#9fc6e7")).build();
                    imgMarker.setImageDrawable(d);
                    RelativeLayout.LayoutParams lpDay = new RelativeLayout.LayoutParams(imgSize, imgSize);
                    lpDay.addRule(RelativeLayout.CENTER_IN_PARENT);
                    imgMarker.setLayoutParams(lpDay);
                }

                tvNomeSessione.setText(nome);

                // Empty location hides the field. Agenda-type items never set a location.
                if (location.isEmpty()) {
                    tvLocation.setVisibility(View.GONE);
                } else {
                    tvLocation.setText(location);
                }

                // The start hour and minute are kept for the all-day check further down.
                builder.setTime(s.getStartDate());
                int startHour = builder.get(Calendar.HOUR_OF_DAY);
                int startMinutes = builder.get(Calendar.MINUTE);

                // The year and day of year are compared. A session that began on an earlier day
                // shows the R.string.end text in the start slot.
                if (builder.get(Calendar.YEAR) * 1000 + builder.get(Calendar.DAY_OF_YEAR)<item.getCalendarDate().get(Calendar.YEAR) * 1000 + item.getCalendarDate().get(Calendar.DAY_OF_YEAR)) {
                    tvOraStart.setText(getString(R.string.end));
                } else {
                    String str;
                    // Type 2 times come from the session's validity dates when the session is
                    // found; otherwise the agenda item's own dates are used.
                    if(s.getTypeMyAgenda() == MyAgendaView.TYPE_BOOKING && agendaObj != null) {
                        str = DigiventsDateUtils.formatTime(getDigiventsContext(), ((SessioneCheckin) agendaObj).getSessione_ValidoDal(), false);
                    }else {
                        str = DigiventsDateUtils.formatTime(getDigiventsContext(), s.getStartDate(), true);
                    }
                    tvOraStart.setText(str);
                }

                builder.setTime(s.getEndDate());
                int endHour = builder.get(Calendar.HOUR_OF_DAY);
                int endMinutes = builder.get(Calendar.MINUTE);

                // Same encoding as the start check: day of year is at most 366, so for example
                // 2024005 is less than 2024006. An item ending on a later day shows R.string.start
                // in the end slot.
                if (builder.get(Calendar.YEAR) * 1000 + builder.get(Calendar.DAY_OF_YEAR)>item.getCalendarDate().get(Calendar.YEAR) * 1000 + item.getCalendarDate().get(Calendar.DAY_OF_YEAR)) {
                    tvOraEnd.setText(getString(R.string.start));
                } else {
                    String str;
                    // Found bookings take the end from the session's ValidoAl with a false flag.
                    // Other items use their own end date with a true flag.
                    if(s.getTypeMyAgenda() == MyAgendaView.TYPE_BOOKING && agendaObj != null) {
                        str = DigiventsDateUtils.formatTime(getDigiventsContext(), ((SessioneCheckin) agendaObj).getSessione_ValidoAl(), false);
                    }else {
                        str = DigiventsDateUtils.formatTime(getDigiventsContext(), s.getEndDate(), true);
                    }
                    tvOraEnd.setText(str);
                }

                // The all-day check reads the MyAgendaView dates, not the booking's. A 00:00 start
                // with a 23:59 end replaces the start text and hides the end.
                if (startHour == 0 && startMinutes == 0 && endHour == 23 && endMinutes == 59) {
                    tvOraStart.setText(getString(R.string.all_day));
                    tvOraEnd.setVisibility(View.GONE);
                }

                rlDayDetails.setLayoutParams(lp);

                llDayDetail.addView(rlDayDetails);

                // The tag carries the MyAgendaView so the click handler can resolve it again from
                // the clicked view.
                rlDayDetails.setTag(s);
                rlDayDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Resolves the tagged item the same way onEventClick does. If no object is
                        // found, the click does nothing.
                        MyAgendaView myAgendaItem = (MyAgendaView) view.getTag();
                        Object myAgendaObj = null;
                        if (myAgendaItem.getTypeMyAgenda() == MyAgendaView.TYPE_AGENDA) {
                            myAgendaObj = getDigiventsContext().getApplicationData().findAppuntamentoInAgenda(myAgendaItem.getIdObject());
                        } else if (myAgendaItem.getTypeMyAgenda() == MyAgendaView.TYPE_BOOKING) {
                            myAgendaObj = getDigiventsContext().getApplicationData().findSessioneCheckin(myAgendaItem.getIdObject());
                        } else if (myAgendaItem.getTypeMyAgenda() == MyAgendaView.TYPE_APPOINTMENT) {
                            myAgendaObj = getDigiventsContext().getApplicationData().findAppointmentMatchTable(myAgendaItem.getIdObject());
                        }

                        if (myAgendaObj != null) {
                            if (myAgendaItem.getTypeMyAgenda() == MyAgendaView.TYPE_BOOKING) {
                                // Bookings open the booking session view, and agenda items open
                                // AgendaActivity with the appointment id.
                                Utility.showBookingSessionView(getContext(), ((SessioneCheckin) myAgendaObj).getId());
                            } else if (myAgendaItem.getTypeMyAgenda() == MyAgendaView.TYPE_AGENDA) {
                                Appuntamento app = (Appuntamento) myAgendaObj;
                                Intent i = new Intent(MyAgendaActivity_v2.this, AgendaActivity.class);
                                i.putExtra("IdAppuntamento", app.getId());
                                startActivity(i);
                            } else if (myAgendaItem.getTypeMyAgenda() == MyAgendaView.TYPE_APPOINTMENT) {

                            }
                        }
                    }
                });
            }

            return viewGroup;
        }
    }
}
