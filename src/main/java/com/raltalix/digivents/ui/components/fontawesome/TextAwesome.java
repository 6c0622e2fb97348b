package com.raltalix.digivents.ui.components.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.FontSettings;

/**
 * TextView that shows the icons (fa_* strings) with the FontAwesome font of FontSettings.
 */
public class TextAwesome extends TextView {

    public TextAwesome(Context context) {
        super(context);
        init();
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextAwesome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Typeface tf = getFontAwesome(getContext());
        if (tf != null) {
            setTypeface(tf);
        }
    }

    /**
     * Returns null when the context does not belong to the Digivents application (e.g. layout
     * preview) or the font asset is missing.
     */
    static Typeface getFontAwesome(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof Digivents) {
            return FontSettings.getFontAwesome((Digivents) app);
        }
        return null;
    }
}
