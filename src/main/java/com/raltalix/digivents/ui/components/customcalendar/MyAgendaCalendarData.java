/*
 * Builds the day cells of a Monday-first calendar from a list of agenda entries and keeps them in
 * calendarItems. In month and agenda mode, invalidateCalendar lays out 42 cells: the leading days
 * of the previous month, every day of the current month, then trailing days of the next month. In
 * day mode it lays out the seven days of the week that holds currentDate. Each focused cell gets,
 * from findSessions, the entries that start or end on its day; findSessions also cuts entries
 * lasting a whole day or more into day-long pieces, which addSessioniExtra then places. setDate,
 * the navigation methods and setTipoVista rebuild everything; the constructor does not, so items()
 * is empty until one of them runs.
 */
package com.raltalix.digivents.ui.components.customcalendar;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.SessioneCheckin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyAgendaCalendarData {
    /**
     * MESE and AGENDA produce the same six-week grid; GIORNO produces a single Monday-to-Sunday
     * week.
     */
    public enum TipoVista {MESE, GIORNO, AGENDA}
    private Digivents digivents;
    /**
     * Entries searched for every day cell; when null, no cell gets any entry. findSessions may
     * rewrite an entry's end date in place.
     */
    private List<MyAgendaView> myAgenda;
    private Calendar currentDate;
    /**
     * Taken once at construction, so CalendarItem.isToday keeps pointing at that day even after
     * midnight passes.
     */
    private Calendar todayDate;
    private List<CalendarItem> calendarItems;
    /**
     * Day-long clones cut from multi-day entries during a rebuild; cleared at the start of every
     * rebuild.
     */
    private List<MyAgendaView> myAgendaExtra;//sessioni extra date
    /**
     * Starts as AGENDA, so calling setTipoVista(AGENDA) right after construction does not build
     * the cells.
     */
    private TipoVista tipoVista;

    public MyAgendaCalendarData(Digivents dg,
                                List<MyAgendaView> agenda) {
        digivents = dg;
        myAgenda = agenda;
        currentDate = Calendar.getInstance();
        todayDate = Calendar.getInstance();
        todayDate.setTime(new Date());
        calendarItems = new ArrayList<>();
        myAgendaExtra = new ArrayList<>();

        tipoVista = TipoVista.AGENDA;
    }

    public void setDate(Date value)
    {
        // Rebuilds even when the new date equals the current one.
        currentDate.setTime(value);
        invalidateCalendar();
    }

    public Date getDate()
    {
        return currentDate.getTime();
    }

    /**
     * Returns the live Calendar, not a copy; changes made through it show in items() only after
     * the next rebuild.
     */
    public Calendar getCalendarDate(){
        return currentDate;
    }

    public int getCurrentMonth() {
        return currentDate.get(Calendar.MONTH);
    }

    public int getCurrentYear() {
        return currentDate.get(Calendar.YEAR);
    }

    /**
     * Order matters: the cells are built first, and findSessions fills myAgendaExtra while doing
     * so. addSessioniExtra must run only after all cells exist, because a piece can belong to a
     * later cell than the one whose search produced it.
     */
    private void invalidateCalendar() {
        calendarItems.clear();
        myAgendaExtra.clear();
        // Works on a clone so the layout steps can move calend freely without changing
        // currentDate.
        Calendar calend = (Calendar) currentDate.clone();


        //calcola i giorni del calendario
        if (tipoVista == TipoVista.MESE || tipoVista == TipoVista.AGENDA) {

            //calcola l'offset dei primi giorni
            calend.set(Calendar.DAY_OF_MONTH, currentDate.getActualMinimum(Calendar.DAY_OF_MONTH));
            int firstDayOfWeek = calend.get(Calendar.DAY_OF_WEEK);
            // Number of leading cells needed before the 1st in a Monday-first grid. Sunday maps to
            // 6 because it is the last column.
            int offset = 0;
            //il primo giorno del mese cade di martedi: offset è 1
            switch (firstDayOfWeek) {
                case Calendar.SUNDAY: {
                    offset = 6;
                    break;
                }
                case Calendar.MONDAY: {
                    offset = 0;
                    break;
                }
                case Calendar.TUESDAY: {
                    offset = 1;
                    break;
                }
                case Calendar.WEDNESDAY: {
                    offset = 2;
                    break;
                }
                case Calendar.THURSDAY: {
                    offset = 3;
                    break;
                }
                case Calendar.FRIDAY: {
                    offset = 4;
                    break;
                }
                case Calendar.SATURDAY: {
                    offset = 5;
                    break;
                }
            }
            calend.setTime(currentDate.getTime());
            // Relies on the lenient Calendar rolling back into the previous month. Example: the
            // 1st is a Wednesday, so offset is 2 and the day is set to -2, which is the
            // third-to-last day of the previous month, say the 29th of a 31-day month. The loop
            // then adds the 30th and the 31st as unfocused cells.
            calend.set(Calendar.DAY_OF_MONTH, currentDate.getActualMinimum(Calendar.DAY_OF_MONTH) - offset - 1);
            for (int i=0; i < offset; i++) {
                calend.set(Calendar.DAY_OF_MONTH, (calend.get(Calendar.DAY_OF_MONTH) + 1));
                calendarItems.add(new CalendarItem(calend.getTime(), false));
            }

            //aggiunge i giorni del mese corrente
            int maxday = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
            calend.setTime(currentDate.getTime());
            // Only these cells are focused, and only they are searched for entries.
            for (int i=1; i<=maxday; i++) {
                calend.set(Calendar.DAY_OF_MONTH, i);
                CalendarItem ci = new CalendarItem(calend.getTime(), true);

                List<MyAgendaView> filteredResult = findSessions(calend);
                ci.sessions().addAll(filteredResult);

                calendarItems.add(ci);
            }

            //adiciona gli ultimi onde uguale a 6 settimane
            offset = 42 - calendarItems.size();
            calend.setTime(currentDate.getTime());
            calend.set(Calendar.DAY_OF_MONTH, maxday);
            for(int i=0; i<offset; i++)
            {
                calend.set(Calendar.DAY_OF_MONTH, (calend.get(Calendar.DAY_OF_MONTH) + 1));
                calendarItems.add(new CalendarItem(calend.getTime(), false));
            }

            //aggiungi le sessioni extra date, ma che durano più di un giorno
            addSessioniExtra();
        }
        //calcola i giorni della settimana
        else if (tipoVista == TipoVista.GIORNO) {
            //calcola l'offset dei primi giorni
            int firstDayOfWeek = calend.get(Calendar.DAY_OF_WEEK);
            int offset = 0; //offset per arrivare almeno a lunedi (1 calendario android domenica 2 lunedi ...
            //il giorno cade di martedi: offset è 1
            switch (firstDayOfWeek) {
                case Calendar.SUNDAY: {
                    offset = 6;
                    break;
                }
                case Calendar.MONDAY: {
                    offset = 0;
                    break;
                }
                case Calendar.TUESDAY: {
                    offset = 1;
                    break;
                }
                case Calendar.WEDNESDAY: {
                    offset = 2;
                    break;
                }
                case Calendar.THURSDAY: {
                    offset = 3;
                    break;
                }
                case Calendar.FRIDAY: {
                    offset = 4;
                    break;
                }
                case Calendar.SATURDAY: {
                    offset = 5;
                    break;
                }
            }
            // Example: currentDate is Thursday the 15th, so offset is 3 and the day is set to 11.
            // The first increment gives Monday the 12th, and the loop ends on Sunday the 18th,
            // crossing into a neighbouring month if needed.
            calend.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH)-offset - 1);
            for (int i=0; i < 7; i++) {
                calend.set(Calendar.DAY_OF_MONTH, (calend.get(Calendar.DAY_OF_MONTH) + 1));
                // Days of the week that fall in another month than currentDate are unfocused and
                // get no entries.
                CalendarItem ci = new CalendarItem(calend.getTime(), (calend.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)));
                if (ci.isFocused())
                {
                    List<MyAgendaView> filteredResult = findSessions(calend);
                    ci.sessions().addAll(filteredResult);
                }
                this.calendarItems.add(ci);
            }

            //aggiungi le sessioni extra date, ma che durano più di un giorno
            addSessioniExtra();
        }
    }

    /**
     * Returns the entries whose start day or end day equals calDate's year, month and day. As side
     * effects, it repairs entries that end before they start and adds day-long pieces of multi-day
     * entries to myAgendaExtra.
     */
    private List<MyAgendaView> findSessions(Calendar calDate){
        // Reused for every entry in the loop to avoid creating new calendars.
        Calendar calValidoDal = Calendar.getInstance();
        Calendar calValidoAl = Calendar.getInstance();
        Calendar calDelta = Calendar.getInstance();
        List<MyAgendaView> filteredResult = new ArrayList<>();
        if (myAgenda != null) {
            for (MyAgendaView item : myAgenda) {
                boolean dataOk = true;
                //2: sessione checkin, visibile solo se attiva
                if (item.getTypeMyAgenda() == MyAgendaView.TYPE_BOOKING) {
                    SessioneCheckin sessioneCheckin = digivents.getApplicationData().findSessioneCheckin(item.getIdObject());
                    if (sessioneCheckin == null || !sessioneCheckin.isStatoGenerale()) {
                        dataOk = false;
                    }
                }
                if (dataOk) {
                    calValidoDal.setTime(item.getStartDate());
                    calValidoAl.setTime(item.getEndDate());


                    // An entry spanning several days matches both on its start day and on its end
                    // day, so it appears in both cells.
                    if ((calValidoDal.get(Calendar.YEAR) == calDate.get(Calendar.YEAR)
                            && calValidoDal.get(Calendar.MONTH) == calDate.get(Calendar.MONTH)
                            && calValidoDal.get(Calendar.DAY_OF_MONTH) == calDate.get(Calendar.DAY_OF_MONTH)
                    ) || (calValidoAl.get(Calendar.YEAR) == calDate.get(Calendar.YEAR)
                            && calValidoAl.get(Calendar.MONTH) == calDate.get(Calendar.MONTH)
                            && calValidoAl.get(Calendar.DAY_OF_MONTH) == calDate.get(Calendar.DAY_OF_MONTH))
                    )
                    {
                        filteredResult.add(item);
                        long startTime = calValidoDal.getTimeInMillis();
                        long endTime = calValidoAl.getTimeInMillis();
                        long diff = endTime - startTime;

                        // The entry has already been added above. Its own end date is overwritten
                        // with start plus one hour, so later lookups and the shown entry use the
                        // corrected end.
                        if (diff < 0)//sessione terminata prima dell'inizio (forse end e start sono stati invertiti
                        {
                            calValidoAl.setTime(calValidoDal.getTime());
                            calValidoAl.add(Calendar.HOUR, 1);
                            item.setEndDate(calValidoAl.getTime());
                        } else {

                            // Counts whole 24-hour periods, truncated. Example: a session running
                            // from 10:00 on day 1 to 11:00 on day 3 lasts 49 hours, which gives 2
                            // periods; only day 2 gets a piece, as day 3 is the end day.
                            long diffMin = diff / 1000 / 60;
                            long diffOre = diffMin / 60;
                            long diffGiorni = diffOre / 24;
                            if (diffGiorni > 0) {//si tratta di una sessione su più giorni: va divisa in ciscuna giornata
                                // Because an entry matches on both its start and end day, without
                                // this check it would be cut a second time when its end day is
                                // searched. The check compares only getIdObject().
                                if (!alreadyAdded(item)) {
                                    //divide in una sessione per giorno
                                    for (int a = 0; a < diffGiorni; a++) {
                                        //aggiorna giorno inzio e di fine
                                        MyAgendaView splitted = item.clone();

                                        // Each piece starts at 00:00:00 of the (a + 1)-th day
                                        // after the start day. The lenient set carries the day
                                        // over month ends.
                                        calDelta.setTime(calValidoDal.getTime());
                                        calDelta.set(Calendar.DAY_OF_MONTH, calValidoDal.get(Calendar.DAY_OF_MONTH) + 1 + a);//sessione inizi sempre da 0:0:0 del giorno dopo
                                        calDelta.set(Calendar.HOUR_OF_DAY, 0);
                                        calDelta.set(Calendar.MINUTE, 0);
                                        calDelta.set(Calendar.SECOND, 0);
                                        // Stops at the end day, because that cell already receives
                                        // the whole entry through the end-date match. Example:
                                        // 23:00 on day 1 to 22:00 on day 4 is 71 hours, which
                                        // gives 2 periods, so pieces are made for days 2 and 3.
                                        if (calDelta.get(Calendar.YEAR) == calValidoAl.get(Calendar.YEAR)
                                                && calDelta.get(Calendar.DAY_OF_YEAR) == calValidoAl.get(Calendar.DAY_OF_YEAR)) {
                                            break;
                                        }

                                        splitted.setStartDate(calDelta.getTime());
                                        // Adding one day and then subtracting one second makes the
                                        // piece end at 23:59:59 of its own day.
                                        calDelta.add(Calendar.DATE, 1);
                                        calDelta.add(Calendar.SECOND, -1);
                                        splitted.setEndDate(calDelta.getTime());
                                        myAgendaExtra.add(splitted);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        return filteredResult;
    }

    private boolean alreadyAdded(MyAgendaView sessione){
        boolean trovata = false;
        for(MyAgendaView item : myAgendaExtra)
        {
            // Only the id is compared, so two different entries with the same id also count as
            // already cut.
            if (item.getIdObject() == sessione.getIdObject()) {
                trovata = true; break;
            }
        }
        return  trovata;
    }

    private void addSessioniExtra(){

        // A piece whose start day has no cell, for instance outside the shown week in day mode, is
        // silently dropped.
        for(MyAgendaView item : myAgendaExtra)
        {
            CalendarItem calItem = findCalendarItemFromDate(item.getStartDate());
            if (calItem != null)
            {
                calItem.sessions().add(item);
            }
        }

    }

    /**
     * Matches on month and day only, not year. That is enough to identify a cell uniquely, because
     * a 42-day or 7-day layout never holds the same month and day twice. Returns the first match,
     * or null.
     */
    private CalendarItem findCalendarItemFromDate(Date sdf)
    {
        CalendarItem calItem = null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(sdf);
        for(CalendarItem item : calendarItems)
        {
            if (item.getCalendarDate().get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                    && item.getCalendarDate().get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH))
            {
                calItem = item;
                break;
            }
        }
        return  calItem;
    }

    private String getMonthName(int month, String format)
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat month_date = new SimpleDateFormat(format);
        // The day is set to 1 before the month so that, on the 31st, asking for a shorter month
        // does not roll over into the following one. The year is the current one.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        return month_date.format(cal.getTime());
    }

    /**
     * day is a Calendar.SUNDAY..SATURDAY constant. The calendar moves to that weekday within the
     * current week, and the name is formatted in the default locale.
     */
    private static String getDayName(int day, String format)
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat month_date = new SimpleDateFormat(format);
        cal.set(Calendar.DAY_OF_WEEK, day);
        return month_date.format(cal.getTime());
    }

    //Nome mesi
    public String getMonthFullName(int month){
        return getMonthName(month, "MMMM");
    }
    public String getMonthMediumName(int month){
        return getMonthName(month, "MMM");
    }
    public String getMonthShortName(int month){
        // "MM" yields the two-digit month number, e.g. "03" for month 2, since Calendar months are
        // zero-based.
        return getMonthName(month, "MM");
    }

    //Nomi Giorni
    public static String getDayFullName(int day){
        return getDayName(day, "EEEE");
    }
    public static String getDayShortName(int day){
        return getDayName(day, "EEE");
    }

    /**
     * Calendar.add clamps the day when the target month is shorter, e.g. 31 January becomes the
     * last day of February. In week mode, the lenient set moves exactly 7 days.
     */
    public void goToNextMonth(){
        if (tipoVista == TipoVista.MESE || tipoVista == TipoVista.AGENDA)
        {
            currentDate.add(Calendar.MONTH, 1);
        }
        else if (tipoVista == TipoVista.GIORNO)
        {
            currentDate.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH) + 7);
        }
        invalidateCalendar();
    }

    public void goToPreviusMonth(){
        if (tipoVista == TipoVista.MESE || tipoVista == TipoVista.AGENDA)
        {
            currentDate.add(Calendar.MONTH, -1);
        }
        else if (tipoVista == TipoVista.GIORNO)
        {
            currentDate.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH) - 7);
        }
        invalidateCalendar();
    }

    public List<CalendarItem> items(){
        return this.calendarItems;
    }

    public void setTipoVista(TipoVista tipo){
        // Rebuilds only on a real change of mode.
        if (tipoVista != tipo)
        {
            tipoVista = tipo;
            invalidateCalendar();
        }
    }

    public TipoVista getTipoVista(){
        return  tipoVista;
    }

    /**
     * Returns the first cell flagged as selected, or null when none is, e.g. before the first
     * build.
     */
    public CalendarItem getSelectedItem()
    {
        CalendarItem selected = null;
        for(CalendarItem item : calendarItems)
        {
            if (item.isSelected()) {
                selected = item;
                break;
            }
        }
        return selected;
    }

    /**
     * Inner class that reads the outer todayDate and currentDate when constructed. isToday is
     * fixed from then on, and isSelected changes only through setSelected.
     */
    public class CalendarItem {
        private Calendar calendar;
        private boolean focused;
        private boolean isToday;
        private boolean isSelected;
        private List<MyAgendaView> sessions;
        public CalendarItem(Date date, boolean focused){
            calendar = Calendar.getInstance();
            calendar.setTime(date);
            this.focused = focused;

            this.isToday = calendar.get(Calendar.YEAR) == todayDate.get(Calendar.YEAR) &&
                    calendar.get(Calendar.MONTH) == todayDate.get(Calendar.MONTH) &&
                    calendar.get(Calendar.DAY_OF_MONTH) == todayDate.get(Calendar.DAY_OF_MONTH);

            // Initially true only for the cell whose date equals currentDate.
            this.isSelected = calendar.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) &&
                    calendar.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH) &&
                    calendar.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH);

            this.sessions = new ArrayList<>();
        }

        public List<MyAgendaView> sessions(){
            return sessions;
        }

        public String getDayOfMonth(){
            return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        }

        public Date getDate()
        {
            return calendar.getTime();
        }

        public boolean isFocused(){
            return this.focused;
        }

        public boolean isToday(){
            return this.isToday;
        }

        public boolean isSelected(){
            return this.isSelected;
        }
        public void setSelected(boolean value){
            this.isSelected = value;
        }

        public Calendar getCalendarDate(){
            return calendar;
        }
    }
}
