/*
 * Builds a horizontal row of star glyphs for rating one item identified by type and id. On
 * construction it reads the locally stored rates, keyed as type + ":" + id, to preselect an
 * earlier choice. It then creates one clickable TextAwesome star per MAX_RATING step. A click
 * fills the stars up to the tapped one, saves the value locally and queues a Valutazione with
 * StatsManager. If the local save fails, the error is only logged and the value is still queued.
 */
package com.raltalix.digivents.ui.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.domain.models.Valutazione;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.util.Map;

/**
 * Stars (MAX_RATING, five if not given) to rate a content (id, type). The chosen rating is saved locally
 * (IoUtils.saveRates, read again on opening) and queued to StatsManager, which sends it to the server.
 */
public class RatingView extends LinearLayout {

    private final long id;
    private final StatsManager.StatsType type;
    private TextAwesome[] stars;
    /**
     * Number of filled stars, 0 for none; it starts from the stored value when there is one.
     */
    private int rate = 0;

    public RatingView(Context context, long id, StatsManager.StatsType type) {
        super(context);
        this.id = id;
        this.type = type;
        init();
    }

    private Digivents getDigiventsContext() {
        return (Digivents) getContext().getApplicationContext();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);

        float density = getResources().getDisplayMetrics().density;
        // 6dp converted to pixels, for example 9 px at density 1.5, used above and below the row
        // and on both sides of each star.
        int padding = Math.round(6 * density);
        setPadding(0, padding, 0, padding);

        // rating already given earlier
        Map<String, Integer> rates = IoUtils.readRates(getDigiventsContext());
        // The key joins the type's string form and the id, for example <type>:42; a missing key
        // leaves rate at 0.
        Integer saved = rates.get(type + ":" + id);
        if (saved != null) {
            rate = saved;
        }

        int color = ThemeSettings.textColorDefault(getDigiventsContext());
        // MAX_RATING is cast to int, and that value is the number of stars created.
        stars = new TextAwesome[(int) getDigiventsContext().getConfigConstants().MAX_RATING];
        for (int i = 0; i < stars.length; i++) {
            // Captured per star, so the star at index i sets a rating of i+1.
            final int value = i + 1;
            TextAwesome star = new TextAwesome(getContext());
            star.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            star.setTextColor(color);
            star.setGravity(Gravity.CENTER);
            star.setPadding(padding, 0, padding, 0);
            star.setClickable(true);
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rate(value);
                }
            });
            stars[i] = star;
            addView(star);
        }
        showRate();
    }

    private void showRate() {
        for (int i = 0; i < stars.length; i++) {
            // Stars with an index below rate are filled and the rest outlined: rate 3 out of 5
            // fills indexes 0 to 2.
            stars[i].setText(i < rate ? R.string.fa_star : R.string.fa_star_o);
        }
    }

    private void rate(int value) {
        rate = value;
        showRate();
        try {
            // The local save is tried before queueing; an exception is printed and does not
            // prevent the StatsManager call.
            IoUtils.saveRates(getDigiventsContext(), type, id, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatsManager.getInstance().addRate(new Valutazione(getDigiventsContext(), type, id, value));
    }
}
