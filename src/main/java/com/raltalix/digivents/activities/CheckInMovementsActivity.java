/*
 * Lets the user choose check-in or check-out from the OptionsActivity list. A tap stores the
 * movement type in Preferences and finishes with RESULT_OK, returning the incoming filter and,
 * when a session is found, the current check-in session name. onCreate reads the "CHECK_IN_FILTER"
 * extra and looks up the session whose id Preferences holds among the application's check-in
 * sessions.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.SessioneCheckin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckInMovementsActivity extends OptionsActivity {

    /**
     * Returned unchanged to the caller in the result intent.
     */
    private String filter;
    /**
     * Stays null when no check-in session matches the stored id.
     */
    private SessioneCheckin checkInSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = getIntent().getStringExtra("CHECK_IN_FILTER");
        long idSession = Preferences.instance(this).checkInSessionId();
        List<SessioneCheckin> sessioni = getApplicationData().getSessioniCheckin();
        for (SessioneCheckin s : sessioni) {
            if (idSession == s.getId()) {
                checkInSession = s;
                break;
            }
        }
    }

    @Override
    protected List<Map<String, Object>> getData() {
        // Each row is a map: "descrizione" and "icon-fa" give the row text and icon resource, and
        // "case" identifies the option in the click listener.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        Map<String, Object> map = new HashMap<String, Object>();

        map.put("descrizione", "CHECK-IN");
        map.put("icon-fa", R.string.fa_sign_in);
        map.put("case", 1);
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("descrizione", "CHECK-OUT");
        map.put("icon-fa", R.string.fa_sign_out);
        map.put("case", 2);
        list.add(map);

        return list;
    }

    @Override
    protected AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
                // Case 1 stores true and case 2 stores false; any other value leaves the
                // preference unchanged but still returns a result.
                int caseValue = (Integer) map.get("case");

                switch (caseValue) {
                    case 1:
                        Preferences.instance(CheckInMovementsActivity.this).isCheckInMovement(true);
                        break;
                    case 2:
                        Preferences.instance(CheckInMovementsActivity.this).isCheckInMovement(false);
                        break;
                }
                Intent intent = new Intent();
                intent.putExtra("CHECK_IN_FILTER", filter);
                // The session name is added only when a session matched and its name is not empty.
                if (checkInSession != null && !checkInSession.getNome().isEmpty()) {
                    intent.putExtra("CHECK_IN_SESSION_NAME", checkInSession.getNome());
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        };
    }
}
