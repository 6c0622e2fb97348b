/*
 * Derives UI colors and rounded background drawables from the color strings of the current event.
 * When there is no event, or a string is missing or fails to parse, it falls back to fixed greys.
 * The nested classes group these values by screen area, and Buttons and Chat reuse the ActionBar
 * colors. A color of 0, fully transparent black, is treated as "no color": getGradientDrawable
 * returns null for it, and the dark and light variants pass it through unchanged. All drawables
 * share a corner radius that is read once and cached in a static field.
 */
package com.raltalix.digivents;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.raltalix.digivents.domain.models.Evento;

public final class ThemeSettings {

    /**
     * -1 marks "not read yet"; after the first read the value is kept for the life of the process.
     */
    private static float _cornerRadius = -1;

    /**
     * The event is fetched again on every call, so colors follow whichever event is current.
     */
    private static Evento evento(Digivents context) { return context.getApplicationData().evento(); }

    private static int parseColor(String stringColor, int defaultColor)
    {
        int result = defaultColor;
        try {
            if (stringColor != null && !stringColor.isEmpty()) {
                // Color.parseColor throws on text it does not recognize, for example "#12"; the
                // catch below keeps the default in that case.
                result = Color.parseColor(stringColor);
            }
        }catch (Exception e) {}
        return result;
    }

    public static Drawable getGradientDrawable(Digivents context, int color)
    {
        Drawable gradientDrawable = null;
        // Color 0 gives a null drawable, so callers must accept null.
        if (color != 0) {
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(cornerRadius(context));
            gd.setColor(color);
            gradientDrawable = gd;
        }
        return gradientDrawable;
    }

    /**
     * Scales red, green and blue by 0.7 and keeps alpha; for example (200,100,50) becomes
     * (140,70,35).
     */
    private static int darkColorOf(int color)
    {
        int res = color;
        if (res!=0) {
            float f = 0.7f;
            int alpha2 = Color.alpha(res);
            int red2 = Color.red(res);
            int green2 = Color.green(res);
            int blue2 = Color.blue(res);
            red2 = Math.round((float) red2 * f);
            green2 = Math.round((float) green2 * f);
            blue2 = Math.round((float) blue2 * f);
            res = Color.argb(alpha2, red2, green2, blue2);
        }
        return res;
    }

    private static int lightColorOf(int color)
    {
        int res = color;
        if (res!=0) {
            // Brightening white would push every component to 281, so white is darkened directly.
            if (res == Color.WHITE) {
                res = darkColorOf(res);
            } else {
                // brighten by 10%, falling back to darkening if any component would overflow
                float f = 1.1f;
                int alpha2 = Color.alpha(res);
                int red2 = Color.red(res);
                int green2 = Color.green(res);
                int blue2 = Color.blue(res);
                red2 = Math.round((float) red2 * f);
                green2 = Math.round((float) green2 * f);
                blue2 = Math.round((float) blue2 * f);
                // Any component of 233 or more overflows after the 1.1 scale; for example
                // (100,200,240) gives blue 264, so the result is the darkened (70,140,168).
                if (red2 <= 255 && green2 <= 255 && blue2 <= 255) {
                    res = Color.argb(alpha2, red2, green2, blue2);
                } else {
                    res = darkColorOf(res);
                }
            }
        }
        return res;
    }

    public static float cornerRadius(Digivents context) {
        if (_cornerRadius == -1) {
            // getDimension returns the size already converted to pixels for the current display.
            _cornerRadius = context.getResources().getDimension(R.dimen.corner_radius);
        }
        return _cornerRadius;
    }

    public static int textColorDefault(Digivents context)
    {
        String stringColor = textColorHexDefault(context);
        int result = parseColor(stringColor,Color.BLACK);
        return result;
    }

    public static String textColorHexDefault(Digivents context)
    {
        // The event's font color is returned without checking it, so textColorDefault may still
        // fall back to black if it does not parse.
        String stringColor = "#000000";
        if (evento(context) != null && evento(context).getFontColor() != null && !evento(context).getFontColor().isEmpty()) {
            stringColor = evento(context).getFontColor();
        }
        return stringColor;
    }

    public static int textFillColor(Digivents context)
    {
        // Stays 0 when there is no event or its text background color is missing or invalid, which
        // makes getTextBackgroundDrawable return null.
        int result = 0;
        if (evento(context) != null)
        {
            String stringColor = evento(context).getBgTextColor();
            result = parseColor(stringColor, 0);
        }
        return result;
    }

    public static Drawable getTextBackgroundDrawable(Digivents context)
    {
        return getGradientDrawable(context,textFillColor(context));
    }
    public static class ActionBar {


        public static int fillColor(Digivents context)
        {
            // LTGRAY is only used when there is no event; an event with a missing or invalid
            // top-bar color gives 0, so the background drawable is null.
            int result = Color.LTGRAY;
            if (evento(context)!= null){
                String stringColor = evento(context).getTopBar();
                result = parseColor(stringColor, 0);
            }
            return result;
        }


        public static int textColor(Digivents context) {
            // DKGRAY is used both when there is no event and when the icon color does not parse.
            int result = Color.DKGRAY;
            if (evento(context) != null) {
                String stringColor = evento(context).getTopBarIconColor();
                result = parseColor(stringColor, Color.DKGRAY);
            }
            return result;
        }

        public static int fillColorDark(Digivents context)
        {
            return darkColorOf(fillColor(context));
        }

        public static int fillColorLight(Digivents context)
        {
            return lightColorOf(fillColor(context));
        }

        public static Drawable getBackgroundDrawable(Digivents context) {
            return getGradientDrawable(context, fillColor(context));
        }
    }

    public static class Cell {

        public static int fillColor(Digivents context)
        {
            int result = Color.LTGRAY;
            if (evento(context)!= null) {
                String stringColor = evento(context).getBgCellColor();
                result = parseColor(stringColor, 0);
            }
            if (result != 0)
            {
                // Any non-zero cell color, including the LTGRAY used when there is no event, is
                // forced to alpha 180, so cells are partly see-through; the dark and light
                // variants keep that alpha.
                result = Color.argb(180,Color.red(result),Color.green(result),Color.blue(result));

            }
            return result;
        }

        public static int fillColorDark(Digivents context)
        {
            return darkColorOf(fillColor(context));
        }
        public static int fillColorLight(Digivents context)
        {
            return lightColorOf(fillColor(context));
        }

        public static int textColor(Digivents context) {
            int result = Color.DKGRAY;
            if (evento(context) != null) {
                String stringColor = evento(context).getCellFontColor();
                // The cell font color falls back to the general event font color when it is blank.
                if (stringColor==null || stringColor.isEmpty()){
                    stringColor = evento(context).getFontColor();
                }
                result = parseColor(stringColor, Color.DKGRAY);
            }
            return result;
        }

        public static int textColorAlpha(Digivents context) {
            int result = Color.DKGRAY;
            if (evento(context) != null) {
                String stringColor = evento(context).getCellFontColor();
                if (stringColor==null || stringColor.isEmpty()){
                    stringColor = evento(context).getFontColor();
                }
                result = parseColor(stringColor, Color.DKGRAY);
                // Same color as textColor but with alpha fixed at 180.
                result = Color.argb(180,Color.red(result),Color.green(result),Color.blue(result));
            }
            return result;
        }

        public static String textColorHex(Digivents context) {
            String result;
            if (evento(context)!=null){
                // Returns the raw event string without parsing it, so the result can be empty or
                // null when both colors are unset.
                result = evento(context).getCellFontColor();
                if (result==null || result.isEmpty()){
                    result = evento(context).getFontColor();
                }
            } else {
                // With no event, the alpha byte is masked off and the result is the six-digit hex
                // of DKGRAY, "#444444".
                result = String.format("#%06X", 0xFFFFFF & Color.DKGRAY);
            }

            return result;
        }

        public static Drawable getBackgroundDrawable(Digivents context) {
            return getGradientDrawable(context, fillColor(context));
        }

        public static Drawable getBackgroundDrawableDark(Digivents context) {
            return getGradientDrawable(context, fillColorDark(context));
        }
    }

    public static class Buttons {
        public static int fillColorDefault(int alpha)
        {
            // Any alpha of 255 or more gives opaque LTGRAY; lower values keep LTGRAY's RGB with
            // the given alpha.
            int result = alpha < 255
                    ? Color.argb(alpha, Color.red(Color.LTGRAY), Color.green(Color.LTGRAY), Color.blue(Color.LTGRAY))
                    : Color.LTGRAY;
            return result;
        }

        public static int fillColorDefault()
        {
            return fillColorDefault(255);
        }

        public static int fillColor(Digivents context)
        {
            int result = ActionBar.fillColor(context);
            return result;
        }

        public static int textColorDefault()
        {
            return Color.DKGRAY;
        }
        public static int textColor(Digivents context)
        {
            int result = ActionBar.textColor(context);
            return result;
        }

        public static Drawable getBackgroundDrawableDefault(Digivents context)
        {
            return getGradientDrawable(context,fillColorDefault());
        }

        public static Drawable getBackgroundDrawable(Digivents context)
        {
            return getGradientDrawable(context,fillColor(context));
        }
    }


    public static class Chat {

        public static int background()
        {
            // Chat colors are fixed values and do not depend on the event.
            return Color.parseColor("#f7f7f7");
        }

        public static int sentItemsFillColor()
        {
            return Color.parseColor("#cefaff");
        };
        public static int receivedItemsFillColor()
        {
            return Color.parseColor("#efefef");
        };
        public static int textColor()
        {
            return  Color.rgb(102, 116, 134);
        };

        public static Drawable getEditTextBackgroundDrawable(Digivents context)
        {
            return getGradientDrawable(context,Color.WHITE);
        }

        public static Drawable getLayoutSendBackgroundDrawable(Digivents context)
        {

            // Uses the action bar fill, so it can be null when the event's top-bar color is
            // missing or invalid.
            return getGradientDrawable(context,ActionBar.fillColor(context));
        }


    }
}
