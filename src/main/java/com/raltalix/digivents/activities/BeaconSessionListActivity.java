/*
 * Lists the active beacon check-in sessions and routes the user to a session's login-status
 * screen. onStart reads the sessions each time the activity becomes visible: with none it shows a
 * message, with exactly one it goes straight on, and with more it fills the list. Tapping a row
 * follows the same routing as the single-session case. A user whose id is zero or less is first
 * sent to LoginActivity, which receives the status screen's class name under "clazz"; in both
 * cases the session id goes along as "idSessione". BeaconSessionAdapter draws each row with the
 * session name and an icon that shows whether that session is logged.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.SessioneCheckin;

import java.util.List;

public class BeaconSessionListActivity extends DeaActivity {
    private ListView lvList;
    private TextView tvTitolo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_list);
        lvList = (ListView)findViewById(R.id.lvList);
        tvTitolo = (TextView)findViewById(R.id.tvTitoloList);

        lvList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SessioneCheckin s = (SessioneCheckin)parent.getItemAtPosition(position);

                Intent i;
                // ID_USER() of zero or less is treated as not logged in.
                if (getDigiventsContext().getApplicationData().ID_USER()<=0)
                {
                    i = new Intent(BeaconSessionListActivity.this, LoginActivity.class);
                    i.putExtra("clazz", BeaconLoginStatusActivity.class.getName());
                }
                else
                    i = new Intent(BeaconSessionListActivity.this, BeaconLoginStatusActivity.class);


                i.putExtra("idSessione", s.getId());
                BeaconSessionListActivity.this.startActivity(i);
            }
        });


        ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
        Utility.setAppFont(mContainer, this);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reading the sessions here rather than in onCreate refreshes the list and its logged
        // icons each time the user comes back to this screen.
        List<SessioneCheckin> sess = getDigiventsContext().getApplicationData().getSessioniAttiveCheckinBeacon();
        if (sess.isEmpty())
        {
           tvTitolo.setText(R.string.no_sessions_available);
        }
        else if (sess.size()==1)
        {
            SessioneCheckin s = sess.get(0);

            Intent i;
            if (getDigiventsContext().getApplicationData().ID_USER()<=0)
            {
                i = new Intent(BeaconSessionListActivity.this, LoginActivity.class);
                i.putExtra("clazz", BeaconLoginStatusActivity.class.getName());
            }
            else
                i = new Intent(BeaconSessionListActivity.this, BeaconLoginStatusActivity.class);


            i.putExtra("idSessione", s.getId());
            BeaconSessionListActivity.this.startActivity(i);
        }
        else
        {
            tvTitolo.setText(R.string.session_list);

            BeaconSessionAdapter adapter = new BeaconSessionAdapter(sess);
            lvList.setAdapter(adapter);
        }
    }

    /**
     * Rows come from getView, which inflates its own layout; that is why the constructor passes 0
     * as the resource id.
     */
    private class BeaconSessionAdapter extends ArrayAdapter<SessioneCheckin>
    {

        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            BeaconSessionListActivity.ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so only a new row is
            // inflated and looked up.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.com_raltalix_session_row_layout, null);
                holder = new BeaconSessionListActivity.ViewHolder();
                holder.tvNome = (TextView)v.findViewById(R.id.tvNome);
                holder.ivImage = (ImageView)v.findViewById(R.id.ivImage);

                v.setTag(holder);
            } else {
                holder = (BeaconSessionListActivity.ViewHolder) v.getTag();
            }

            SessioneCheckin s = getItem(position);
            // The icon is red when the session is not logged and green when it is; a null item
            // hides both views.
            if (s!=null) {
                holder.tvNome.setText(s.getNome());
                if (!getDigiventsContext().getApplicationData().isBeaconLogged(s.getId()))
                    holder.ivImage.setImageResource(R.drawable.red);
                else
                    holder.ivImage.setImageResource(R.drawable.verde);

                holder.tvNome.setVisibility(View.VISIBLE);
                holder.ivImage.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.tvNome.setVisibility(View.GONE);
                holder.ivImage.setVisibility(View.GONE);
            }

            Drawable gd = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
            // setBackground is used from API level M upward; older versions take the
            // setBackgroundDrawable path.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                v.setBackground(gd);
            } else {
                v.setBackgroundDrawable(gd);
            }
            // Applies the theme's cell text colour to every TextView in the row.
            Utility.setViewGroupTextColor((ViewGroup)v, ThemeSettings.Cell.textColor(getDigiventsContext()));


            return v;
        }

        private BeaconSessionAdapter(List<SessioneCheckin> data) {
            super(BeaconSessionListActivity.this, 0, data);
        }
    }

    /**
     * Holds a row's views so that recycled rows skip findViewById.
     */
    private static class ViewHolder
    {
        TextView tvNome;
        ImageView ivImage;
    }
}
