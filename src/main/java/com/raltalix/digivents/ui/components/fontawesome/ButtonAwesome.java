package com.raltalix.digivents.ui.components.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button che mostra le icone (stringhe fa_*) con il font FontAwesome di FontSettings.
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
        // le icone non vanno in maiuscolo
        setAllCaps(false);
    }
}
