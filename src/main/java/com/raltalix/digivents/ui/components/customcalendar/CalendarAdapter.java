/*
 * Binds a calendar grid for a RecyclerView: positions 0 to 6 are the weekday header, Monday first,
 * and every later position shows one CalendarData item. Each day cell stores its item as the tag
 * of its root view, and the click listener set up in the ViewHolder reads that tag back and passes
 * it to the OnDateChangeListener. Header cells get a null tag, so tapping them sends nothing. The
 * adapter only reads calendarData; it does not change it.
 */
package com.raltalix.digivents.ui.components.customcalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;

import java.util.Calendar;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.ViewHolder> {

    /**
     * Receives the item of the tapped day cell; it is never called for header cells.
     */
    public interface OnDateChangeListener {
        void onDateChanged(CalendarData.CalendarItem date);
    }

    private Context context;
    private CalendarData calendarData;
    private OnDateChangeListener dateChangeListener;

    public CalendarAdapter(Context context, CalendarData calendarData, OnDateChangeListener listener) {
        this.context = context;
        this.calendarData = calendarData;

        // May be null; the click handler checks for it before calling.
        this.dateChangeListener = listener;
    }

    @Override
    public CalendarAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new CalendarAdapter.ViewHolder(inflater.inflate(R.layout.layout_item_calendar, parent, false));
    }

    @Override
    public void onBindViewHolder(CalendarAdapter.ViewHolder holder, int position) {

        // Gravity, colour, background, tag and dot are reset on every bind because holders are
        // recycled. A previous day cell may have left them set.
        holder.day.setGravity(Gravity.CENTER);
        holder.day.setTextColor(Color.parseColor("#3d3d3d"));
        holder.parent.setBackground(null);
        holder.parent.setTag(null);
        // INVISIBLE rather than GONE keeps the dot's space, so every cell has the same layout
        // whether or not it has a dot.
        holder.img.setVisibility(View.INVISIBLE);

        // the first 7 cells are the header of the days of the week
        switch (position) {
            case 0:
                holder.day.setText(CalendarData.getDayShortName(Calendar.MONDAY));
                break;
            case 1:
                holder.day.setText(CalendarData.getDayShortName(Calendar.TUESDAY));
                break;
            case 2:
                holder.day.setText(CalendarData.getDayShortName(Calendar.WEDNESDAY));
                break;
            case 3:
                holder.day.setText(CalendarData.getDayShortName(Calendar.THURSDAY));
                break;
            case 4:
                holder.day.setText(CalendarData.getDayShortName(Calendar.FRIDAY));
                break;
            case 5:
                holder.day.setText(CalendarData.getDayShortName(Calendar.SATURDAY));
                break;
            case 6:
                holder.day.setText(CalendarData.getDayShortName(Calendar.SUNDAY));
                break;
            default:
                // Subtracts the 7 header positions to get the item index.
                holder.setCalendarItem(this.calendarData.items().get(position - 7));
                break;
        }
    }

    @Override
    public int getItemCount() {

        // Seven header cells plus one cell per item, e.g. 35 items give 42 positions, and position
        // 7 shows item 0.
        return this.calendarData.items().size() + 7;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup parent;
        private TextView day;
        private ImageView img;

        ViewHolder(View itemView) {
            super(itemView);
            this.parent = (ViewGroup)itemView;
            this.day = (TextView) itemView.findViewById(R.id.day);
            this.img = (ImageView)itemView.findViewById(R.id.img);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only setCalendarItem sets a tag, and onBindViewHolder clears it first, so a
                    // header cell or a recycled one never reports a stale date.
                    if (v.getTag() != null && dateChangeListener != null) {
                        CalendarAdapter.this.dateChangeListener.onDateChanged((CalendarData.CalendarItem)v.getTag());
                    }
                }
            });
        }

        void setCalendarItem(CalendarData.CalendarItem calendarItem) {

            // The click listener reads this tag to know which date was tapped.
            parent.setTag(calendarItem);

            this.day.setText(calendarItem.getDayOfMonth());

            // Only the text colour changes here; the default colour comes from the reset in
            // onBindViewHolder.
            if (!calendarItem.isFocused()) {
                this.day.setTextColor(Color.LTGRAY);
            }
            // small circle --> if is today
            if (calendarItem.isToday()) {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setStroke(1, Color.parseColor("#007dff"));
                this.parent.setBackground(shape);
                this.day.setTextColor(Color.parseColor("#007dff"));
            }
            // if selected, put a small circle as background
            if (calendarItem.isSelected()) {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(Color.parseColor("#cae3fd"));

                this.parent.setBackground(shape);
                this.day.setTextColor(Color.parseColor("#3d3d3d"));
            }

            // Applied on each bind of a day cell, after the colours have been chosen.
            Utility.setTextViewTypeface(this.day);

            // The dot appears when the day has at least one session.
            if (!calendarItem.sessions().isEmpty()) {

                GradientDrawable gradient = new GradientDrawable();
                gradient.setShape(GradientDrawable.OVAL);
                gradient.setColor(Color.parseColor("#007dff"));
                // Intrinsic size in pixels, so the dot looks smaller on denser screens.
                gradient.setSize(10, 10);

                this.img.setImageDrawable(gradient);
                this.img.setVisibility(View.VISIBLE);
            }
            else {
                // Hides the dot again so this method gives the right result even without the reset
                // done in onBindViewHolder.
                this.img.setVisibility(View.INVISIBLE);
            }
        }
    }
}
