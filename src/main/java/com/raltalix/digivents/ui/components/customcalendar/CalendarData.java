/*
 * Builds the list of day cells a calendar view shows around currentDate and attaches check-in
 * sessions to each day. The month views get a Monday-first grid of 42 cells (6 weeks); the day
 * view gets the 7 days of the week. setDate, setTipoVista and the two navigation methods change
 * state and then call invalidateCalendar, which clears and rebuilds calendarItems. The constructor
 * does not, so items() stays empty until one of them runs. During a rebuild, findSessions lists
 * the sessions that start or end on a day and records per-day copies of multi-day sessions in
 * sessioniExtra; addSessioniExtra then places those copies on their cells.
 */
package com.raltalix.digivents.ui.components.customcalendar;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.SessioneCheckin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarData {

    /**
     * MESE and AGENDA produce the same 42-cell month grid; GIORNO produces a 7-cell
     * Monday-to-Sunday week.
     */
    public enum TipoVista
    {
        MESE,
        GIORNO,
        AGENDA
    }

    private Digivents digivents;
    /**
     * Fixed at construction, so a CalendarData kept past midnight still marks the old day as
     * today.
     */
    private Calendar todayDate; // used for comparison
    /**
     * The anchor date the grid is built around. getCalendarDate hands out this same object, so
     * changing it from outside takes effect without a rebuild.
     */
    private Calendar currentDate;
    private List<CalendarItem> calendarItems; // items
    private List<SessioneCheckin> sessioniExtra; // calcola immediatamente sessioni extra (es: 2018-02-01 to 2018-02-05 --> 2018-02-01, 2018-02-02, ...)
    private TipoVista tipoVista;

    /**
     * Starts in MESE view anchored on now.
     */
    public CalendarData(Digivents application) {

        this.digivents = application;
        this.currentDate = Calendar.getInstance();
        this.todayDate = Calendar.getInstance();
        this.todayDate.setTime(new Date());
        this.calendarItems = new ArrayList<>();
        this.sessioniExtra = new ArrayList<>();
        this.tipoVista = TipoVista.MESE;
    }

    public void setDate(Date value) {

        this.currentDate.setTime(value);
        this.invalidateCalendar();
    }

    public Date getDate() {

        return this.currentDate.getTime();
    }

    public Calendar getCalendarDate() {
        return this.currentDate;
    }

    public int getCurrentMonth() {

        return this.currentDate.get(Calendar.MONTH);
    }

    public int getCurrentYear() {

        return this.currentDate.get(Calendar.YEAR);
    }

    /**
     * Clearing both lists first matters because findSessions appends to sessioniExtra and
     * alreadyAdded searches it. Leftovers from the previous grid would suppress or duplicate
     * copies.
     */
    @SuppressWarnings("ConstantConditions")
    private void invalidateCalendar() {

        this.calendarItems.clear();

        this.sessioniExtra.clear();

        // calcolo matrice 7x6 --> 42 giorni

        Calendar builder = (Calendar) this.currentDate.clone();

        if (this.tipoVista == TipoVista.MESE ||
                this.tipoVista == TipoVista.AGENDA) {

            // 1. inizio dal primo giorno del mese
            builder.set(Calendar.DATE, this.currentDate.getActualMinimum(Calendar.DATE));

            // 2. in base al giorno della settimana, sottraggo i giorni intermedi (da monday a monday)
            int daysToSubstractBeforeDate = 0;
            // Number of days from the Monday of that week to the 1st of the month, i.e. the count
            // of leading cells from the previous month. For example, a 1st on a Sunday needs 6
            // cells.
            switch(builder.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    daysToSubstractBeforeDate = 6;
                    break;
                case Calendar.MONDAY:
                    daysToSubstractBeforeDate = 0; // già ci sono
                    break;
                case Calendar.TUESDAY:
                    daysToSubstractBeforeDate = 1;
                    break;
                case Calendar.WEDNESDAY:
                    daysToSubstractBeforeDate = 2;
                    break;
                case Calendar.THURSDAY:
                    daysToSubstractBeforeDate = 3;
                    break;
                case Calendar.FRIDAY:
                    daysToSubstractBeforeDate = 4;
                    break;
                case Calendar.SATURDAY:
                    daysToSubstractBeforeDate = 5;
                    break;
            }

            //3. inserisco data di partenza
            builder.setTime(this.currentDate.getTime());
            // Sets DATE to 1 - n - 1 and lets the lenient Calendar roll back into the previous
            // month. The loop then increments before creating each cell. Example: a month whose
            // 1st is a Wednesday gives n = 2 and DATE = -2, which resolves to the third-to-last
            // day of the previous month; the loop then emits its last two days, the Monday and
            // Tuesday before the 1st.
            builder.set(Calendar.DATE, this.currentDate.getActualMinimum(Calendar.DATE) - daysToSubstractBeforeDate - 1);

            // 4. aggiungo items
            for (int i = 0; i < daysToSubstractBeforeDate; i++) {
                builder.set(Calendar.DATE, builder.get(Calendar.DATE) + 1);
                CalendarItem item = new CalendarItem(builder.getTime(), false);
                this.calendarItems.add(item);
            }

            // 5. aggiungo giorni intermedi - solo del mese in corso
            int maxDaysDate = this.currentDate.getActualMaximum(Calendar.DATE);

            // Resetting to currentDate keeps the current month and year, so set(DATE, i) walks
            // exactly the days 1 to maxDaysDate of this month. These are the only focused cells in
            // month view.
            builder.setTime(this.currentDate.getTime());

            for (int i = 1; i <= maxDaysDate; i++) {

                builder.set(Calendar.DATE, i);

                CalendarItem item = new CalendarItem(builder.getTime(), true);

                // evento?
                List<SessioneCheckin> sessioni = this.findSessions(builder);
                item.sessions().addAll(sessioni);

                this.calendarItems.add(item);
            }

            // 6. fine mese
            int daysToAdd = 7*6 - this.calendarItems.size();

            // Trailing cells continue from the last day into the next month until there are 42.
            // Example: 2 leading cells plus 31 days gives 33, so 9 trailing cells are added. The
            // most possible is 6 + 31 = 37, so this count never goes negative.
            builder.setTime(this.currentDate.getTime());
            builder.set(Calendar.DATE, maxDaysDate);

            for (int i = 0; i < daysToAdd; i++) {
                builder.set(Calendar.DATE, builder.get(Calendar.DATE) + 1);
                CalendarItem item = new CalendarItem(builder.getTime(), false);
                this.calendarItems.add(item);
            }

            // 7. aggiungo sessioni extra
            this.addSessioniExtra();
        }
        else if (this.tipoVista == TipoVista.GIORNO) {

            // 1. in base al giorno della settimana, sottraggo i giorni intermedi (da monday a monday)
            int daysToSubstractBeforeDate = 0;
            // In week view builder is still an unmodified clone of currentDate, so this offset is
            // measured from currentDate itself rather than from the 1st of the month.
            switch(builder.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    daysToSubstractBeforeDate = 6;
                    break;
                case Calendar.MONDAY:
                    daysToSubstractBeforeDate = 0; // già ci sono
                    break;
                case Calendar.TUESDAY:
                    daysToSubstractBeforeDate = 1;
                    break;
                case Calendar.WEDNESDAY:
                    daysToSubstractBeforeDate = 2;
                    break;
                case Calendar.THURSDAY:
                    daysToSubstractBeforeDate = 3;
                    break;
                case Calendar.FRIDAY:
                    daysToSubstractBeforeDate = 4;
                    break;
                case Calendar.SATURDAY:
                    daysToSubstractBeforeDate = 5;
                    break;
            }

            //2. inserisco data di partenza
            builder.set(Calendar.DATE, this.currentDate.get(Calendar.DATE) - daysToSubstractBeforeDate - 1);

            // Emits Monday to Sunday of the week. Days that spill into another month are not
            // focused and get no direct session lookup, though copies from sessioniExtra can still
            // be attached to them.
            for (int i = 0; i < 7; i++) {
                builder.set(Calendar.DATE, builder.get(Calendar.DATE) + 1);
                CalendarItem item = new CalendarItem(builder.getTime(), builder.get(Calendar.MONTH) == this.currentDate.get(Calendar.MONTH));

                if (item.isFocused()) {
                    List<SessioneCheckin> sessioni = this.findSessions(builder);
                    item.sessions().addAll(sessioni);
                }

                this.calendarItems.add(item);
            }

            // 3. aggiungo sessioni extra
            this.addSessioniExtra();
        }
    }

    /**
     * Returns every session passing isStatoGenerale whose start day or end day (year, month and
     * day; time ignored) equals the given day. It also has side effects on the data: an end before
     * the start is rewritten on the shared session object to start + 1 hour, and a session
     * spanning whole days adds per-day copies to sessioniExtra.
     */
    private List<SessioneCheckin> findSessions(Calendar calendar) {

        Calendar calValidoDal = Calendar.getInstance();
        Calendar calValidoAl = Calendar.getInstance();

        Calendar calDelta = Calendar.getInstance();

        List<SessioneCheckin> sessioni = new ArrayList<>();

        List<SessioneCheckin> sessioniCheckin = digivents.getApplicationData().getSessioniCheckin();

        for (SessioneCheckin sessioneCheckin : sessioniCheckin) {

            // solo sessioni abilitate
            if (!sessioneCheckin.isStatoGenerale()) {
                continue;
            }

            calValidoDal.setTime(sessioneCheckin.getSessione_ValidoDal());
            calValidoAl.setTime(sessioneCheckin.getSessione_ValidoAl());

            if ((calValidoDal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && calValidoDal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && calValidoDal.get(Calendar.DATE) == calendar.get(Calendar.DATE)) ||
                    (calValidoAl.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && calValidoAl.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && calValidoAl.get(Calendar.DATE) == calendar.get(Calendar.DATE))) {
                sessioni.add(sessioneCheckin);

                // controllo se la sessione dura più giorni
                long diff = calValidoAl.getTimeInMillis() - calValidoDal.getTimeInMillis();

                if (diff < 0) {
                    //se sessione è non valida (es: validoAl minore di validoDal), imposto +1h
                    calValidoAl.setTime(calValidoDal.getTime());
                    calValidoAl.add(Calendar.HOUR, 1);

                    sessioneCheckin.setSessione_ValidoAl(calValidoAl.getTime());
                }
                else {
                    // Counts whole 24-hour periods, truncated. Example: start on day 1 at 10:00
                    // and end on day 3 at 12:00 gives 2. Copy i=0 covers day 2, from 00:00:00 to
                    // 23:59:59. At i=1 the end day is reached and the loop breaks, because day 3
                    // already lists the original through its end-date match.
                    long diffDays = diff / (1000) / 60 / 60 / 24;

                    // A session matches both on its start day and on its end day. The id check in
                    // alreadyAdded keeps the copies from being generated a second time within one
                    // rebuild.
                    if (diffDays > 0 && !this.alreadyAdded(sessioneCheckin)) {

                        // durata su più giorni --> aggiungo una copia per ogni giorno successivo

                        for (int i = 0; i < diffDays; i++) {
                            SessioneCheckin extra = sessioneCheckin.clone();

                            calDelta.setTime(calValidoDal.getTime());
                            // Lenient set rolls past month end, so a copy can fall on the first
                            // days of the next month.
                            calDelta.set(Calendar.DATE, calValidoDal.get(Calendar.DATE) + i + 1);
                            calDelta.set(Calendar.HOUR_OF_DAY, 0);
                            calDelta.set(Calendar.MINUTE, 0);
                            calDelta.set(Calendar.SECOND, 0);
                            // the end day already lists the session itself
                            if (calDelta.get(Calendar.YEAR) == calValidoAl.get(Calendar.YEAR) && calDelta.get(Calendar.DAY_OF_YEAR) == calValidoAl.get(Calendar.DAY_OF_YEAR))
                                break;
                            extra.setSessione_ValidoDal(calDelta.getTime());

                            // Adding one day and then taking away 1s gives 23:59:59 of the same day.
                            calDelta.add(Calendar.DATE, 1);
                            calDelta.add(Calendar.SECOND, -1);
                            extra.setSessione_ValidoAl(calDelta.getTime());

                            this.sessioniExtra.add(extra);
                        }
                    }
                }
            }
        }

        return sessioni;
    }

    /**
     * Linear search by id through the copies collected so far in this rebuild.
     */
    private boolean alreadyAdded(SessioneCheckin sessione) {
        for (SessioneCheckin s : this.sessioniExtra) {
            if (s.getId() == sessione.getId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each copy goes onto the cell matching its start day. A copy whose day is outside the current
     * grid matches no cell and is not shown.
     */
    private void addSessioniExtra() {
        for (SessioneCheckin extra : this.sessioniExtra) {

            CalendarItem item = this.findCalendarItemFromDate(extra.getSessione_ValidoDal());
            if (item != null) {
                item.sessions().add(extra);
            }
        }
    }

    /**
     * Matches on month and day of month only, ignoring the year. Within one grid of at most 42
     * consecutive days, no two cells share both. Returns the first match or null.
     */
    private CalendarItem findCalendarItemFromDate(Date date) {

        Calendar calValidoDal = Calendar.getInstance();

        calValidoDal.setTime(date);

        for (CalendarItem item : this.calendarItems) {

            int itemMonth = item.getCalendarDate().get(Calendar.MONTH);
            int itemDate = item.getCalendarDate().get(Calendar.DATE);

            int validoDalMonth = calValidoDal.get(Calendar.MONTH);
            int validoDalDate = calValidoDal.get(Calendar.DATE);

            if (itemMonth == validoDalMonth && itemDate == validoDalDate) {
               return item;
            }
        }

        return null;
    }

    /**
     * month is a 0-based Calendar.MONTH value. Setting the day to 1 before the month keeps the
     * lenient Calendar from rolling over: on the 31st, switching to a 30-day month would otherwise
     * land in the following month.
     */
    private String getMonthName(int month, String format) {

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat month_date = new SimpleDateFormat(format);

        // Only the day (set to 1) and the month are replaced on today's date, so the pattern should print the month alone.
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.MONTH, month);
        return month_date.format(cal.getTime());
    }

    /**
     * day is a Calendar.DAY_OF_WEEK constant and is applied within the current week. The method is
     * static so the adapters can label their header cells without an instance.
     */
    private static String getDayName(int day, String format) {

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat month_date = new SimpleDateFormat(format);

        cal.set(Calendar.DAY_OF_WEEK, day);
        return month_date.format(cal.getTime());
    }

    public String getMonthFullName(int month) {

        return this.getMonthName(month, "MMMM");
    }

    public String getMonthMediumName(int month) {

        return this.getMonthName(month, "MMM");
    }

    /**
     * The "MM" pattern formats the month as a two-digit number, e.g. "03" for month index 2.
     */
    public String getMonthShortName(int month) {

        return this.getMonthName(month, "MM");
    }



    public static String getDayFullName(int day) {

        return getDayName(day, "EEEE");
    }

    public static String getDayShortName(int day) {

        return getDayName(day, "EEE");
    }

    /**
     * Month views use add, which clamps the day: the 31st becomes the last day of a shorter month.
     * The week view shifts by 7 days through a lenient set that rolls across month ends.
     */
    public void goToNextMonth()
    {
        if (this.tipoVista == TipoVista.MESE ||
                this.tipoVista == TipoVista.AGENDA) {
            // MESE
            this.currentDate.add(Calendar.MONTH, 1);
        }
        else if (this.tipoVista == TipoVista.GIORNO) {
            // Settimana
            this.currentDate.set(Calendar.DATE, this.currentDate.get(Calendar.DATE) + 7);
        }

        this.invalidateCalendar();
    }

    public void goToPreviusMonth()
    {
        if (this.tipoVista == TipoVista.MESE ||
                this.tipoVista == TipoVista.AGENDA) {
            // MESE
            this.currentDate.add(Calendar.MONTH, -1);
        }
        else if (this.tipoVista == TipoVista.GIORNO) {
            // Settimana
            this.currentDate.set(Calendar.DATE, this.currentDate.get(Calendar.DATE) - 7);
        }

        this.invalidateCalendar();
    }

    /**
     * Returns the live list. Its contents are replaced in place on every rebuild.
     */
    public List<CalendarItem> items()
    {
        return this.calendarItems;
    }

    /**
     * Rebuilds only when the view type actually changes.
     */
    public void setTipoVista(TipoVista tipoVista) {

        if (this.tipoVista != tipoVista) {
            this.tipoVista = tipoVista;
            this.invalidateCalendar();
        }
    }

    public TipoVista getTipoVista() {
        return this.tipoVista;
    }

    /**
     * At build time only a cell whose date equals currentDate is selected. setSelected can change
     * that, and the first selected cell wins. Returns null when none is selected, e.g. before the
     * first rebuild.
     */
    public CalendarItem getSelectedItem() {

        for (CalendarItem item : this.calendarItems) {

            if (item.isSelected()) {
                return item;
            }
        }

        return null;
    }

    /**
     * Inner class because its constructor reads the outer todayDate and currentDate. Its isToday
     * and isSelected flags are snapshots taken at creation and do not follow later changes to
     * those dates.
     */
    public class CalendarItem
    {
        private Calendar calendar;
        private boolean focused;
        private boolean isToday;
        private boolean isSelected;
        private List<SessioneCheckin> sessions;

        public CalendarItem(Date date, boolean focused) {

            this.calendar = Calendar.getInstance();
            this.calendar.setTime(date);
            this.focused = focused;
            this.isToday = this.calendar.get(Calendar.YEAR) == todayDate.get(Calendar.YEAR) && this.calendar.get(Calendar.MONTH) == todayDate.get(Calendar.MONTH) && this.calendar.get(Calendar.DATE) == todayDate.get(Calendar.DATE);
            this.isSelected = this.calendar.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) && this.calendar.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH) && this.calendar.get(Calendar.DATE) == currentDate.get(Calendar.DATE);
            this.sessions = new ArrayList<>();
        }

        public List<SessioneCheckin> sessions() {

            return this.sessions;
        }

        public String getDayOfMonth()
        {
            return String.valueOf(this.calendar.get(Calendar.DATE));
        }

        public Date getDate()
        {
            return this.calendar.getTime();
        }

        public boolean isFocused()
        {
            return this.focused;
        }

        public boolean isToday()
        {
            return this.isToday;
        }

        public boolean isSelected() { return this.isSelected; }

        public void setSelected(boolean selected) { this.isSelected = selected; }

        /**
         * Returns the cell's own Calendar, which findCalendarItemFromDate reads for matching.
         */
        public Calendar getCalendarDate() {
            return this.calendar;
        }
    }
}
