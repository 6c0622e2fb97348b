/*
 * Parses and formats dates in the loaded event's time zone, and falls back to the device zone when
 * applicationData has no event. Every method casts ctx.getApplicationContext() to Digivents, so it
 * needs that application class. A parse failure does not throw; it returns new
 * Date(Long.MIN_VALUE), which callers can test for.
 */
package com.raltalix.digivents;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DigiventsDateUtils {
    public static Date parseDateString(Context ctx, String date, String pattern, String timeZone) {
        Digivents dc = (Digivents) ctx.getApplicationContext();
        Date result;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            // The given zone is applied only while an event is loaded; otherwise parsing uses the
            // device's default zone.
            if (dc.getApplicationData().evento() != null) {
                sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
            }

            result = sdf.parse(date);
        }
        catch(ParseException err) {
            result = new Date(Long.MIN_VALUE);
        }

        return result;
    }

    public static Date parseDateString(Context ctx, String date, String pattern) {
        Digivents dc = (Digivents) ctx.getApplicationContext();
        Date result;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            if (dc.getApplicationData().evento() != null) {
                String evtTz = dc.getApplicationData().evento().getTimeZoneIANADefault();
                sdf.setTimeZone(TimeZone.getTimeZone(evtTz));
            }

            result = sdf.parse(date);
        }
        catch(ParseException err) {
            result = new Date(Long.MIN_VALUE);
        }

        return result;
    }

    public static String formatTime(Context ctx, Date date, boolean forceToDeviceTimeZone) {
        Digivents dc = (Digivents) ctx.getApplicationContext();
        // Uses the device's locale time format, which follows its 12- or 24-hour setting.
        SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getTimeFormat(ctx);

        String trgtTzId = TimeZone.getDefault().getID();

        // Uses the event zone unless forced to the device zone or no event is loaded. An unknown
        // zone id makes TimeZone.getTimeZone return GMT.
        if (!forceToDeviceTimeZone && dc.getApplicationData().evento() != null)
            trgtTzId = dc.getApplicationData().evento().getTimeZoneIANADefault();

        TimeZone trgtTz = TimeZone.getTimeZone(trgtTzId);

        sdf.setTimeZone(trgtTz);

        return sdf.format(date);
    }

    public static String formatDate(Context ctx, Date date, boolean forceToDeviceTimeZone) {
        Digivents dc = (Digivents) ctx.getApplicationContext();
        SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateFormat(ctx);

        String trgtTzId = TimeZone.getDefault().getID();

        if (!forceToDeviceTimeZone && dc.getApplicationData().evento() != null)
            trgtTzId = dc.getApplicationData().evento().getTimeZoneIANADefault();

        TimeZone trgtTz = TimeZone.getTimeZone(trgtTzId);

        sdf.setTimeZone(trgtTz);
        return sdf.format(date);
    }

    public static String formatDateTime(Context ctx, Date date, boolean forceToDeviceTimeZone) {
        // Both parts use the same flag, so date and time are always shown in one zone, joined by a
        // single space.
        return formatDate(ctx, date, forceToDeviceTimeZone) + " " + formatTime(ctx, date, forceToDeviceTimeZone);
    }

    public static boolean isDeviceInEventTimeZone(Context ctx) {
        Digivents dc = (Digivents) ctx.getApplicationContext();
        TimeZone locTz = TimeZone.getDefault();
        TimeZone evtTz = null;

        if (dc.getApplicationData().evento() != null) {
            String evtTzId = dc.getApplicationData().evento().getTimeZoneIANADefault();
            evtTz = TimeZone.getTimeZone(evtTzId);
        }

        if (evtTz == null)
            return false;

        // Compares long standard-time names in the default locale, ignoring case, rather than ids
        // or offsets. Two different ids that share a name count as a match, and with no event the
        // result is false.
        String locTzDisplayName = locTz.getDisplayName();
        String evtTzDisplayName = evtTz.getDisplayName();

        return evtTzDisplayName.equalsIgnoreCase(locTzDisplayName);
    }

    public static String getEvtTimeZoneDisplayName(Context ctx, Date date) {
        Digivents dc = (Digivents) ctx.getApplicationContext();
        TimeZone tz = TimeZone.getDefault();

        if (dc.getApplicationData().evento() != null) {
            String evtTzId = dc.getApplicationData().evento().getTimeZoneIANADefault();
            tz = TimeZone.getTimeZone(evtTzId);
        }

        // The short name is picked as daylight or standard by whether date falls in daylight time
        // in that zone.
        return tz.getDisplayName(tz.inDaylightTime(date), TimeZone.SHORT);
    }
}
