/*
 * Shows a yes/no extra field as a horizontal row, with its label on the left and a Switch on the
 * right. It reads the stored value through value() and writes it back as "S" or "N" through
 * setValue().
 */
package com.raltalix.digivents.ui.components.evt_user_extra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.EvtUserExtra;
import com.raltalix.digivents.domain.models.ParametriEvtUser;

public class UserExtraBooleanView extends UserExtraStringView {
    /**
     * Mirrors the switch state. It is updated only by the listener.
     */
    private boolean value;
    private Switch swc;

    public UserExtraBooleanView(Context context) {
        super(context);
    }

    public UserExtraBooleanView(Context context, EvtUserExtra extra, ParametriEvtUser par) {
        super(context, extra, par);
    }

    public UserExtraBooleanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the whole row itself instead of calling super.init().
     */
    @Override
    protected void init() {
        // "S" in any letter case means checked; any other value, including "N", means unchecked.
        value = value().equalsIgnoreCase("S");

        float scale = Utility.getDensity(null);
        int fullWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        int fullHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Density-scaled sizes: a 10-unit top margin and 5-unit padding on all sides.
        int marginVertical = Math.round(10 * scale);
        int padding = Math.round(5 * scale);
        LinearLayout.LayoutParams linearParamsMain = new LinearLayout.LayoutParams(fullWidth, fullHeight);
        linearParamsMain.setMargins(0, marginVertical, 0, 0);

        // Zero width with weight 1 lets the label take all remaining width, which pushes the
        // switch to the end of the row.
        LinearLayout.LayoutParams linearParamsTextView = new LinearLayout.LayoutParams(0, fullHeight);
        linearParamsTextView.weight = 1.0f;
        linearParamsTextView.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams linearlayoutSwitch = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearlayoutSwitch.gravity = Gravity.CENTER_VERTICAL;

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(linearParamsMain);
        this.setPadding(padding, padding, padding, padding);

        TextView labelView = new TextView(getContext());
        labelView.setText(label());
        labelView.setLayoutParams(linearParamsTextView);

        swc = new Switch(getContext());
        swc.setChecked(value);
        swc.setLayoutParams(linearlayoutSwitch);
        // Only editable fields get the listener; otherwise toggling the switch changes nothing
        // that is stored.
        if (editable()) {
            swc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    value = b;
                    setValue(b ? "S" : "N");
                }
            });
        }

        addView(labelView);
        addView(swc);

        // Applies the cell theme's background and text color to the row after its children have
        // been added.
        this.setBackground(ThemeSettings.Cell.getBackgroundDrawable((Digivents) getContext().getApplicationContext()));
        Utility.setViewGroupTextColor(this, ThemeSettings.Cell.textColor((Digivents) getContext().getApplicationContext()));

    }
}
