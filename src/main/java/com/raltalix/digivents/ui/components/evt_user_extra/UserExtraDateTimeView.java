/*
 * Shows a date extra field as a non-editable text box, plus a calendar icon that opens a date
 * picker when the field is editable. The stored value is a yyyy-MM-dd'T'HH:mm:ss string: init
 * parses it into currentDate, and the picker opens on that date. A picked date is shown in the
 * device's date format and stored back in the same string form. Picked dates always carry midnight
 * as their time.
 */
package com.raltalix.digivents.ui.components.evt_user_extra;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.EvtUserExtra;
import com.raltalix.digivents.domain.models.ParametriEvtUser;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserExtraDateTimeView extends UserExtraStringView {
    /**
     * Null when the stored value does not parse, until the user picks a date.
     */
    private Date currentDate;
    public UserExtraDateTimeView(Context context) {
        super(context);
    }

    public UserExtraDateTimeView(Context context, EvtUserExtra extra, ParametriEvtUser par) {
        super(context, extra, par);
    }

    public UserExtraDateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(){
        //parsifica data
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // Parsed before super.init() so that currentDate is already set when the inherited
            // setup runs. A parse failure is ignored and leaves currentDate null.
            currentDate = sdf.parse(value());
        } catch (ParseException ignored) {}

        super.init();
    }

    @Override
    protected View createEditorView() {
        View view = null;
        int fullWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
        int fullHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(fullWidth, fullHeight);
        layoutParams.setMargins(0, 0, 0, 0);
        RelativeLayout main = new RelativeLayout(getContext());
        main.setClickable(false);

        // Reuses the parent's editor but disables it, so the date can change only through the
        // picker. The cast expects the parent to return an EditText.
        EditText editText = (EditText) super.createEditorView();
        editText.setClickable(false);
        editText.setFocusable(false);
        editText.setEnabled(false);

        // Both dimensions wrap content. The button is pinned to the parent's end, vertically
        // centered, with a density-scaled end margin of 2.
        RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(fullHeight,fullHeight);  // lparam your button relative to the layout
        float curDensity  = Utility.getDensity(null);
        paramsButton.setMarginEnd(Math.round(2 * curDensity));
        paramsButton.addRule(RelativeLayout.ALIGN_PARENT_END);
        paramsButton.addRule(RelativeLayout.CENTER_VERTICAL);
        paramsButton.addRule(RelativeLayout.START_OF);

        int padding = Math.round(6 * curDensity);
        TextAwesome btnCalendar = null;
        // Read-only fields get no button, so they never open the picker.
        if (editable()) {
            btnCalendar = new TextAwesome(getContext());
            btnCalendar.setClickable(true);
            btnCalendar.setText(R.string.fa_calendar);
            btnCalendar.setTextColor(ThemeSettings.Cell.textColor((Digivents) getContext().getApplicationContext()));
            btnCalendar.setGravity(Gravity.CENTER);
            btnCalendar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            btnCalendar.setPadding(padding, padding, padding, padding);
        }

        //aggiunge gli elementi
        main.addView(editText);
        if (btnCalendar != null) {
            main.addView(btnCalendar);
            btnCalendar.setLayoutParams(paramsButton);
            btnCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDateTimePicker();
                }
            });
        }

        main.setLayoutParams(layoutParams);
        view = main;
        return  view;
    }

    /**
     * The picker opens on currentDate, or on today when currentDate is null.
     */
    private void showDateTimePicker(){
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setStartDate(currentDate);
        newFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                // The picker's month is zero-based, like Calendar's. The time is set to 00:00:00.
                c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                currentDate = c.getTime();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // The display goes through the setText override, which shows currentDate in the
                // locale's format; the stored value keeps the sortable string form.
                setText(sdf.format(currentDate));
                setValue(sdf.format(currentDate));
            }
        });

        // The context must be an Activity, or this cast fails.
        newFragment.show(((Activity) getContext()).getFragmentManager(), "datePicker");
    }

    /**
     * Ignores value and shows currentDate in the device's short date format. If formatting throws,
     * the given string is shown unchanged.
     */
    @Override
    public void setText(String value) {
        try {
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(getContext());
            super.setText(sdf.format(currentDate));
        }
        catch (Exception ex)
        {
            super.setText(value);
        }

    }

    /**
     * Holds the start date and the listener in plain fields and builds a DatePickerDialog from
     * them when the dialog is created.
     */
    public static class DatePickerFragment extends DialogFragment {
        private Date startDate;
        private DatePickerDialog.OnDateSetListener listener;

        public void setStartDate(Date date){
            startDate = date;
        }

        public void setOnDateSetListener(DatePickerDialog.OnDateSetListener la){
            listener = la;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // A null start date is replaced by the current date, and that replacement is stored in
            // the field.
            if (startDate == null) startDate = new Date();
            c.setTime(startDate);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), listener, year, month, day);
        }
    }
}
