/*
 * Shows appointments one day at a time. onCreate gathers them from one of three sources chosen by
 * the intent: a single appointment by id, every appointment of an object type keyed "dd MMM" in
 * tabbed mode, or the agenda for a type keyed by the locale's short date. It groups them into a
 * map from day label to list, sorts each day by time and orders the labels by each day's first
 * appointment. currentDateIdx selects the day, moved by the back and next arrows or, in tabbed
 * mode, by a row of day buttons. populate redraws the header, arrows, search box and list for that
 * index. Tapping an appointment with enough detail text opens a message screen.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.FontSettings;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.ui.adapters.AgendaListContentAdapter;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgendaActivity extends DeaActivity {
    /**
     * Request code whose permission result is consumed without any action in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_READ_WRITE_CALENDAR = 0x1;

    private ListView lvAgenda;
    /**
     * Day label to appointments of that day; a list exists only once an appointment has been
     * added, so no list is empty.
     */
    private Map<String, List<Appuntamento>> appuntamenti;
    /**
     * Day labels in display order; currentDateIdx indexes this list.
     */
    private List<String> appDates;
    private int currentDateIdx;
    private EditText etSearch;
    private View.OnClickListener onDateClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_agenda);

        etSearch=(EditText)findViewById(R.id.etSearch);

        TextView tvTitolo = (TextView)findViewById(R.id.tvTitolo);
        String title = getIntent().getStringExtra("titolo");
        if (title!=null) {
            tvTitolo.setText(title);
            tvTitolo.setGravity(Gravity.CENTER_HORIZONTAL);
            tvTitolo.setVisibility(View.VISIBLE);
        }
        else
            tvTitolo.setVisibility(View.GONE);

        final boolean tabs = getConfigConstants().TABBED_AGENDA;


        appuntamenti=new HashMap<>();

        if (getIntent().hasExtra("IdAppuntamento"))
        {
            SimpleDateFormat dtFrmt = (SimpleDateFormat)DateFormat.getDateFormat(this);
            // Defaults to 0 when the extra is absent; an appointment that is not found leaves the
            // map empty and nothing is shown.
            long id = getIntent().getLongExtra("IdAppuntamento", 0);
            Appuntamento a = getDigiventsContext().getApplicationData().findAppuntamentoInAgenda(id);
            if (a!=null)
            {
                String date = dtFrmt.format(a.getDataOra().getTime());
                if (!appuntamenti.containsKey(date)) {
                    appuntamenti.put(date, new ArrayList<Appuntamento>());
                }
                appuntamenti.get(date).add(a);
            }
        }
        else
        {
            long IdTipoOggetto = getIntent().getLongExtra("IdTipoOggetto", 0);

            if (tabs) {
                List<Appuntamento> appList = getApplicationData().findAllAppuntamenti(IdTipoOggetto);
                for (Appuntamento app : appList) {
                    // The label has no year, so appointments with the same day and month in
                    // different years share one tab.
                    String date = new SimpleDateFormat("dd MMM").format(app.getDataOra().getTime());
                    if (!appuntamenti.containsKey(date)) {
                        appuntamenti.put(date, new ArrayList<Appuntamento>());
                    }

                    appuntamenti.get(date).add(app);
                }
            } else if (getIntent().hasExtra("IdTipoOggetto")) {
                SimpleDateFormat dtFrmt = (SimpleDateFormat) DateFormat.getDateFormat(this);

                List<Appuntamento> appList = getDigiventsContext().getApplicationData().findAgenda(IdTipoOggetto);
                for (Appuntamento app : appList) {
                    String date = dtFrmt.format(app.getDataOra().getTime());
                    if (!appuntamenti.containsKey(date)) {
                        appuntamenti.put(date, new ArrayList<Appuntamento>());
                    }

                    appuntamenti.get(date).add(app);
                }
            }
        }

        appDates = new ArrayList<String>();
        // HashMap keys come in no set order, which is why appDates is sorted below.
        for(String s : appuntamenti.keySet())
        {
            appDates.add(s);
            // Within a day, appointments are listed by ascending time.
            Collections.sort(appuntamenti.get(s), new Comparator<Appuntamento>() {
                @Override
                public int compare(Appuntamento lhs, Appuntamento rhs) {
                    return lhs.getDataOra().getTime().compareTo(rhs.getDataOra().getTime());
                }
            });
        }

        // Day keys are sorted by the date of their first appointment.
        Collections.sort(appDates, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // get(0) is safe because every list has at least one appointment, and after the
                // sort above it holds the day's earliest.
                return appuntamenti.get(lhs).get(0).getDataOra().compareTo(appuntamenti.get(rhs).get(0).getDataOra());
            }
        });
        currentDateIdx = 0;

        TextAwesome b = (TextAwesome)findViewById(R.id.btnBackAgenda);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is moved first and undone if it leaves the valid range. Example: at 0
                // it becomes -1, goes back to 0, and nothing is redrawn.
                currentDateIdx--;
                if (currentDateIdx<0)
                    currentDateIdx++;
                else
                    populate();
            }
        });




        b = (TextAwesome)findViewById(R.id.btnNextAgenda);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with three days at index 2, it becomes 3, which equals size, so it
                // returns to 2 without redrawing.
                currentDateIdx++;
                if (currentDateIdx>=appDates.size())
                    currentDateIdx--;
                else
                    populate();
            }
        });

        ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
        Utility.setAppFont(mContainer, this);


        // Tabbed mode replaces the arrow bar with a scrollable row of day buttons.
        if (tabs) {
            findViewById(R.id.rlAgendaBackAndNext).setVisibility(View.GONE);
            buildNewDateNavigator();
        }
        // populate reads appDates.get(currentDateIdx), so it runs only when there is at least one
        // day.
        if (!appuntamenti.isEmpty())
            populate();


        etSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // lvAgenda is null until the first populate, so typing before then does nothing.
                if (lvAgenda!=null)
                {
                    try {
                        ((AgendaListContentAdapter) lvAgenda.getAdapter()).getFilter().filter(s);
                    }
                    catch(Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    /**
     * Adds one button per day label, in appDates order, and highlights the first as selected.
     */
    private void buildNewDateNavigator(){
        LinearLayout llDates = (LinearLayout)findViewById(R.id.ll_dates);
        View hsv = findViewById(R.id.hsv_dates);
        hsv.setVisibility(View.VISIBLE);
        onDateClickListener = new OnDateClickListener();
        // Sizes are given in dp and converted with the screen density. Example: at density 2, the
        // margin is 10 px, the height 90 px and the width round(189.0) = 189 px.
        int marginInPx = Math.round(5 * Utility.getDensity(this));
        int heightInPx = Math.round(45 * Utility.getDensity(this));
        int widthInPx = Math.round(heightInPx * (float)2.1);
        // One LayoutParams object is shared by every button, so all buttons have the same size and
        // margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthInPx, heightInPx);
        lp.setMarginEnd(marginInPx);
        for (int idx=0; idx<appDates.size(); idx++) {
            Button dynamicButton = new Button(this);
            // Configure your dynamic button here.
            dynamicButton.setText(appDates.get(idx).toLowerCase());
            dynamicButton.setTextSize(16);
            // The tag holds the button's index into appDates, which OnDateClickListener reads
            // back.
            dynamicButton.setTag(idx);
            dynamicButton.setTypeface(FontSettings.getFontBold(getDigiventsContext()), Typeface.BOLD);
            dynamicButton.setLayoutParams(lp);

            dynamicButton.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
            dynamicButton.setTextColor(ThemeSettings.Cell.textColor(getDigiventsContext()));

            dynamicButton.setOnClickListener(onDateClickListener);

            llDates.addView(dynamicButton);
        }

        // With several days the first is drawn with the dark selected background; a single day
        // loses its background and takes the fill colour, so it reads as a plain label.
        if (llDates.getChildCount() > 1) {
            Button firstButton = (Button)llDates.getChildAt(0);
            firstButton.setBackground(ThemeSettings.Cell.getBackgroundDrawableDark(getDigiventsContext()));
        }else if(llDates.getChildCount() == 1){
            Button firstButton = (Button)llDates.getChildAt(0);
            firstButton.setBackground(null);
            firstButton.setTextColor(ThemeSettings.Cell.fillColor(getDigiventsContext()));
        }
    }

    /**
     * Clears every button's highlight, selects the clicked day by its tag, redraws the list and
     * then darkens the clicked button.
     */
    private class OnDateClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            LinearLayout llDates = (LinearLayout)findViewById(R.id.ll_dates);
            for (int idx=0; idx<llDates.getChildCount(); idx++) {
                Button someButton = (Button)llDates.getChildAt(idx);
                someButton.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
            }
            currentDateIdx = (Integer)v.getTag();
            populate();
            Button newSelectedButton = (Button)v;
            newSelectedButton.setBackground(ThemeSettings.Cell.getBackgroundDrawableDark(getDigiventsContext()));
        }
    }


    /**
     * Rebuilds the view for appDates[currentDateIdx]. The list gets a new adapter and click
     * handler each time, and any exception is only printed.
     */
    private void populate(){
        try {
            TextView tv = (TextView)findViewById(R.id.tvDataAgenda);
            tv.setText(appDates.get(currentDateIdx));

            // Each arrow is hidden at its end of the range, so a single day hides both.
            if (currentDateIdx == 0)
                findViewById(R.id.btnBackAgenda).setVisibility(View.GONE);
            else
                findViewById(R.id.btnBackAgenda).setVisibility(View.VISIBLE);

            if (currentDateIdx == appDates.size()-1)
                findViewById(R.id.btnNextAgenda).setVisibility(View.GONE);
            else
                findViewById(R.id.btnNextAgenda).setVisibility(View.VISIBLE);

            List<Appuntamento> appuntamentiDiOggi = appuntamenti.get(appDates.get(currentDateIdx));

            // Clearing the text fires the TextWatcher against the previous adapter before the new
            // one is set; the box is shown only for more than 10 appointments.
            etSearch.setText("");
            if (appuntamentiDiOggi.size() > 10)
                etSearch.setVisibility(View.VISIBLE);
            else
                etSearch.setVisibility(View.GONE);

            lvAgenda = (ListView) findViewById(R.id.lvAgenda);

            ListAdapter ca = new AgendaListContentAdapter(getDigiventsContext(), R.layout.com_raltalix_agenda_row_layout,appuntamentiDiOggi, this, new Handler());
            lvAgenda.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                    Appuntamento app = (Appuntamento)parent.getItemAtPosition(position);
                    itemSelected(app);
                }

            });
            lvAgenda.setAdapter(ca);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // The calendar request is handled here with no action; other codes go to the
            // superclass.
            case REQUEST_PERMISSION_READ_WRITE_CALENDAR:
            {
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void itemSelected(Appuntamento app)
    {
        String body = null;

        // Detail counts only when its text without HTML tags is longer than 5 characters after
        // trimming. Example: "<p>ok</p>" gives "ok", length 2, so nothing opens. The raw HTML,
        // trimmed, is what gets sent.
        if (app.getDettaglio() != null && Html.fromHtml(app.getDettaglio()).toString().trim().length() > 5)
            body = app.getDettaglio().trim();

        if (body!=null)
        {
            Intent i = new Intent(this, MessaggioActivity.class);
            // Falls back to the appointment's text when it has no title.
            i.putExtra("subject", app.getTitolo()==null?app.getTesto():app.getTitolo());
            i.putExtra("body", body);
            try {
                TipoOggetto to = getDigiventsContext().getApplicationData().findTipoOggetto(app.getIdTipoOggetto());
                // The id is added only for rating types; if the type lookup throws, the extra is
                // left out and the screen still opens.
                if (to.isRating())
                    i.putExtra("idAppuntamento", app.getId());
            }
            catch(Exception ex)
            {

            }
            startActivity(i);
        }

    }
}
