/*
 * Loads three typefaces from the app's assets on first request and keeps them in static fields for
 * the rest of the process.
 */
package com.raltalix.digivents;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public final class FontSettings {
    /**
     * Shared by all callers; the getters are not synchronized, so two threads may both load the
     * same font.
     */
    private static Typeface mFontNormal = null, mFontBold = null, mFontAwesome = null;

    private static AssetManager getAssets(Digivents digivents){
        return digivents.getAssets();
    }

    private static Typeface getFont(Digivents digivents, String fontpath){
        Typeface tf=null;
        // Any load failure, including a missing asset, yields null; the field then stays null, so
        // each later call tries again.
        try {
            tf = Typeface.createFromAsset(getAssets(digivents), fontpath);
        }
        catch (Throwable ignore) {}
        return tf;
    }

    public static Typeface getFontNormal(Digivents digivents){
        if(mFontNormal==null)
            mFontNormal = getFont(digivents, "Helvetica.ttf");
        return mFontNormal;
    }

    public static Typeface getFontBold(Digivents digivents){
        if(mFontBold==null)
            mFontBold = getFont(digivents, "HelveticaBold.ttf");
        return mFontBold;
    }

    public static Typeface getFontAwesome(Digivents digivents){
        if(mFontAwesome==null)
            mFontAwesome = getFont(digivents, "fontawesome-webfont.ttf");
        return mFontAwesome;
    }

}
