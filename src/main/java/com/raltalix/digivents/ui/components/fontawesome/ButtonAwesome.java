package com.raltalix.digivents.ui.components.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that shows the icons (fa_* strings) with the FontAwesome font of FontSettings.
 */
public class ButtonAwesome extends Button {

    public ButtonAwesome(Context context) {
        super(context);
        init();
    }

    public ButtonAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ButtonAwesome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Typeface tf = TextAwesome.getFontAwesome(getContext());
        if (tf != null) {
            setTypeface(tf);
        }
        // icons are not to be upper-cased
        setAllCaps(false);
    }
}
