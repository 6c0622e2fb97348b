/*
 * Adds, finds and deletes events in the device calendar through the platform calendar content
 * provider. pushAppointmentsToCalender first picks a target calendar with findCalendarId, writes
 * one event row and, when an alarm is asked for, one reminder row linked by the new event's id. A
 * missing permission shows up as SecurityException, which is caught and turned into -1 or ignored;
 * a null insert result or empty query also gives -1. Start and end times are epoch milliseconds,
 * as the provider stores them.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * Events in the device's calendar (CalendarContract). The READ_CALENDAR and WRITE_CALENDAR
 * permissions are needed.
 */
public class CalendarUtils {

    /**
     * Adds the event to the first visible calendar (the primary one, if there is one). Returns the
     * new event's id, or -1.
     */
    public static long pushAppointmentsToCalender(Activity act, String title, String description, String location,
                                                  int status, long startDate, long endDate, boolean allDay,
                                                  boolean hasAlarm, TimeZone timeZone) {
        ContentResolver cr = act.getContentResolver();
        // A negative id means no visible calendar or no permission; nothing is written in that
        // case.
        long calendarId = findCalendarId(cr);
        if (calendarId < 0)
            return -1;

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.STATUS, status);
        values.put(CalendarContract.Events.DTSTART, startDate);
        values.put(CalendarContract.Events.DTEND, endDate);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Events.HAS_ALARM, hasAlarm ? 1 : 0);
        // The provider needs a time zone on every event, so a null argument falls back to the
        // device's default zone.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, (timeZone != null ? timeZone : TimeZone.getDefault()).getID());

        try {
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri == null)
                return -1;
            // The inserted row's URI ends with the new id, e.g. a URI ending in /events/57 gives
            // 57.
            long id = Long.parseLong(uri.getLastPathSegment());
            if (hasAlarm) {
                ContentValues reminder = new ContentValues();
                reminder.put(CalendarContract.Reminders.EVENT_ID, id);
                // The reminder fires 10 minutes before the start as an alert; setting HAS_ALARM
                // alone does not create any reminder row.
                reminder.put(CalendarContract.Reminders.MINUTES, 10);
                reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                cr.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
            }
            return id;
        } catch (SecurityException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static void deleteCalendarEntry(Activity act, long eventId) {
        try {
            // Deletes by id; an id that matches no row, such as -1 from a failed insert, deletes
            // nothing.
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            act.getContentResolver().delete(uri, null, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Id of the first event not deleted that starts at the given instant, or -1.
     */
    public static long findEventInCalendarByStartDate(Activity act, long startDate) {
        Cursor c = null;
        try {
            // Matches the exact millisecond start, so an event moved by even one second is not
            // found; rows flagged deleted but still kept by the provider are skipped.
            c = act.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[]{CalendarContract.Events._ID},
                    CalendarContract.Events.DTSTART + " = ? AND " + CalendarContract.Events.DELETED + " = 0",
                    new String[]{String.valueOf(startDate)}, null);
            if (c != null && c.moveToFirst())
                return c.getLong(0);
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        // Reached when the cursor is null or empty, or when the permission is missing.
        return -1;
    }

    private static long findCalendarId(ContentResolver cr) {
        Cursor c = null;
        try {
            // Only visible calendars are read; column 0 is the id and column 1 the primary flag.
            c = cr.query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY},
                    CalendarContract.Calendars.VISIBLE + " = 1", null, null);
            long first = -1;
            if (c != null) {
                while (c.moveToNext()) {
                    // The first visible calendar is remembered as a fallback while looking for one
                    // flagged primary; e.g. rows (3, not primary), (7, primary) give 7, and rows
                    // (3, not primary), (5, not primary) give 3.
                    if (first < 0)
                        first = c.getLong(0);
                    if (c.getInt(1) == 1)
                        return c.getLong(0);
                }
            }
            // Still -1 here when no visible calendar exists.
            return first;
        } catch (SecurityException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (c != null)
                c.close();
        }
    }
}
