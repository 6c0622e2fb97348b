/*
 * Builds and runs the options screen, a list of rows whose content depends on the current event id
 * and on configuration flags, plus a push-notification switch. getData builds each row as a map
 * with the keys "descrizione", "icon" or "icon-fa", and "case". OptionsAdapter draws these rows,
 * and the listener from getOnItemClickListener dispatches a tap on the row's "case" value, so the
 * numbers in the two must stay in step. The static helpers cambiaEvento, caseLogout and
 * cambioPassword work through the Digivents application context, so other screens can reuse them.
 * They reset the shared application data, update push subscriptions and restart the app at a fresh
 * task.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.FsEntry;
import com.raltalix.digivents.repositories.EvtUserMinimalRepository;
import com.raltalix.digivents.repositories.EvtUserRecentChatsRepository;
import com.raltalix.digivents.repositories.EvtUserRepository;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.synchro.ObjectContentHandler;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionsActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or they return null.
        setContentView(R.layout.com_raltalix_options);

        // Any failure while building the list, including a bad colour string in the adapter
        // constructor, is caught and printed. The screen then shows with an empty list, and the
        // font is still applied below.
        try {
            ListView lv = (ListView) findViewById(R.id.lvOptions);
            TextView tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);


            // For event 679 the title gets the fixed text "Social". For every other event the
            // TextView is only tagged "@@titolo" and its text is left as the layout defines it.
            if (getApplicationData().ID_EVENTO() != 679L) {
                tvTitoloList.setTag("@@titolo");
            } else {
                tvTitoloList.setText("Social");
            }

            List<Map<String, Object>> data = getData();

            OptionsAdapter adapter = new OptionsAdapter(data, R.layout.com_raltalix_simple_row_layout);
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(getOnItemClickListener());

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Applies the app font to the whole view tree, outside the try, so it also happens when
        // building the list failed.
        ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
        Utility.setAppFont(mContainer, this);

    }

    /**
     * Picks one of two listeners once, when the screen is created. Both read the tapped row's
     * "case" value, but the same number means different things: in the first listener case 2 opens
     * a social page, in the second it starts the document download.
     */
    protected AdapterView.OnItemClickListener getOnItemClickListener() {
        // Event 679 only shows links to social pages
        return (getApplicationData().ID_EVENTO() == 679L) ?
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rows are the maps built by getData, so the cast holds. The int cast
                        // unboxes "case", which every row sets.
                        Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
                        int option = (int) map.get("case");
                        Intent intent = new Intent(OptionsActivity.this, HtmlActivity.class);
                        // The chosen URL goes to HtmlActivity as the "url" extra, and that
                        // activity is started after the switch.
                        switch (option) {
                            case 1:
                                intent.putExtra("url", "https://www.facebook.com/Example-News-000000000000/");
                                break;

                            case 2:
                                intent.putExtra("url", "https://twitter.com/Example_News");
                                break;

                        }
                        startActivity(intent);

                    }
                } :

                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
                        int option = (int) map.get("case");
                        switch (option) {
                            case 2:
                                caseDownloadAll();
                                break;

                            case 3:
                                aggiorna();
                                break;

                            case 4:
                                caseLogout(OptionsActivity.this, false);
                                break;

                            case 5:
                                cambioPassword(OptionsActivity.this);
                                break;

                            case 6:
                                caseCambiaEvento();
                                break;

                            case 7:
                                caseProfile();
                                break;

                            case 8:
                                caseAccedi();
                                break;

                            case 9:
                                // Clears the stored event id to 0 and drops the event before
                                // logging out with leavingEvent true, so push channels are fully
                                // unsubscribed and the app restarts at the splash screen.
                                getDigiventsContext().getApplicationData().ID_EVENTO(OptionsActivity.this, 0L);
                                getDigiventsContext().getApplicationData().setEvento(null);
                                caseLogout(OptionsActivity.this, true);
                                break;

                            case 10:
                                Intent i = new Intent(OptionsActivity.this, MyQrActivity.class);
                                startActivity(i);
                                break;

                            default:
                                break;
                        }
                    }
                };
    }

    /**
     * Returns rows in display order. Event 679 gets only its two social rows and returns early.
     * Event 94 gets a fixed pair of rows. All other events get a row for each condition below that
     * holds, so the list may be empty.
     */
    protected List<Map<String, Object>> getData() {
        List<Map<String, Object>> data
                = new ArrayList<>();
        Map<String, Object> m;

        if (getApplicationData().ID_EVENTO() == 679L) {
            m = new HashMap<>();
            m.put("descrizione", "Facebook");
            // "icon" holds a drawable resource id, which the adapter shows in the ImageView. Rows
            // that use "icon-fa" instead show a font-icon string resource.
            m.put("icon", R.drawable.toolbox_facebook);
            m.put("case", 1);
            data.add(m);
            m = new HashMap<>();
            m.put("descrizione", "Twitter");
            m.put("icon", R.drawable.toolbox_twitter);
            m.put("case", 2);
            data.add(m);
            return data;
        }

        // Event 94 has its own two rows: download all (case 2) and password change (case 5).
        if (getDigiventsContext().getApplicationData().ID_EVENTO() == 94L) {
            m = new HashMap<>();
            m.put("descrizione", getString(R.string.download_all));
            m.put("icon", R.drawable.toolbox_downloadall_idl);
            m.put("case", 2);
            data.add(m);

            m = new HashMap<>();
            m.put("descrizione", "Cambio Password");
            m.put("icon", R.drawable.toolbox_cambio_password);
            m.put("case", 5);
            data.add(m);

        } else {

            // The download row needs the config flag and is never shown for event 228.
            if (getConfigConstants().CAN_DOWNLOAD_ALL_DOCUMENTS
                    && getDigiventsContext().getApplicationData().ID_EVENTO() != 228L) {
                m = new HashMap<>();
                m.put("descrizione", getString(R.string.download_all));
                m.put("icon-fa", R.string.fa_download);
                m.put("case", 2);
                data.add(m);
            }

            if (getConfigConstants().ANAGINA) {
                m = new HashMap<>();
                m.put("descrizione", "Cambia Agenzia");
                m.put("icon", R.drawable.ic_launcher);
                m.put("case", 9);
                data.add(m);
            }

            // The account rows are considered only if the event or the config allows any kind of
            // login, or a full user is already loaded.
            if (getDigiventsContext().getApplicationData().evento().isAutenticazione()
                    || getConfigConstants().USE_QRCODE_LOGIN
                    || getConfigConstants().USE_SOCIAL_LOGIN
                    || getConfigConstants().CAN_USER_LOGIN
                    || getConfigConstants().ALLOW_NEW_USER
                    || getDigiventsContext().getApplicationData().USER_FULL() != null
                    ) {
                // Either the logged flag or a non-null group set counts as signed in. The logout
                // label uses the full user's name when available, else the plain user string, for
                // example "Logout" plus the name.
                if (getDigiventsContext().getApplicationData().LOGGED || getDigiventsContext().getApplicationData().GROUPS() != null) {
                    String user = getDigiventsContext().getApplicationData().USER();
                    EvtUser u = getDigiventsContext().getApplicationData().USER_FULL();
                    if (u != null)
                        user = u.getFullName();
                    m = new HashMap<>();
                    m.put("descrizione", getString(R.string.logout) + " " + user);
                    m.put("icon-fa", R.string.fa_sign_out);
                    m.put("case", 4);
                    data.add(m);

                    // The password-change row needs password editing allowed by preference or by
                    // config, and the CAMBIO_PWD flag. Events 235, 222, 453 and 414 never show it.
                    if ((Preferences.instance(this).allowEditPassword() || getConfigConstants().LOGIN_WITH_PASSWORD)
                            && getConfigConstants().CAMBIO_PWD
                            && getDigiventsContext().getApplicationData().ID_EVENTO() != 235L
                            && getDigiventsContext().getApplicationData().ID_EVENTO() != 222L
                            && getDigiventsContext().getApplicationData().ID_EVENTO() != 453L
                            && getDigiventsContext().getApplicationData().ID_EVENTO() != 414L
                            ) {

                        m = new HashMap<>();
                        m.put("descrizione", getString(R.string.cambio_password));

                        m.put("icon-fa", R.string.fa_key);
                        m.put("case", 5);
                        data.add(m);
                    }
                }
            }

            // This condition matches the one checked in cambiaEvento, so the row only appears when
            // tapping it can actually change the event.
            if (!getConfigConstants().EVENTO_SINGOLO || getConfigConstants().DIGIVENTS_READY) {
                m = new HashMap<>();
                m.put("descrizione", getString(R.string.cambio_evento));
                m.put("icon-fa", R.string.fa_external_link);
                m.put("case", 6);
                data.add(m);
            }
        }
        return data;
    }

    /**
     * Static so other screens can open the password change. It passes the current user name and
     * user id as the "user" and "idUser" extras.
     */
    public static void cambioPassword(Context ctx) {
        Digivents dc = (Digivents) ctx.getApplicationContext();
        Intent intent = new Intent(ctx, CambioPasswordActivity.class);
        intent.putExtra("user", dc.getApplicationData().USER());
        intent.putExtra("idUser", dc.getApplicationData().ID_USER());
        ctx.startActivity(intent);
    }

    /**
     * Clears the local cache and then downloads all content again on a worker thread while a
     * progress dialog is shown. The dialog is dismissed whether or not the download throws,
     * because the exception is caught first.
     */
    private void aggiorna() {
        final ProgressDialog pd = ProgressDialog.show(OptionsActivity.this, getString(R.string.app_name), getString(R.string.download_data));
        Thread mThread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    IoUtils.clearCache(getDigiventsContext());
                    ContentDownloader.downloadAll(getApplicationContext(), false, true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                pd.dismiss();


            }
        });
        mThread.start();

    }

    /**
     * Fetches the event's repository listing as FsEntry objects and saves each entry whose path
     * contains ".pdf" in any letter case. All of this runs off the UI thread behind a progress
     * dialog.
     */
    private void downloadAll() {
        final ProgressDialog pd = ProgressDialog.show(OptionsActivity.this, getString(R.string.app_name), getString(R.string.download_data));
        Thread mThread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    String url;

                    // The request URL combines the base URL, the current event id and the current
                    // language, for example "Export.ashx?IdEvento=12&Tipo=Repository&Lingua="
                    // followed by the language code.
                    url = ApplicationData_V2.BASE_URL
                            + "Export.ashx?IdEvento=" + getDigiventsContext().getApplicationData().ID_EVENTO() + "&Tipo=Repository&Lingua=" + getDigiventsContext().getApplicationData().LINGUA;

                    // If the read returns null, the loop throws a NullPointerException. It is
                    // caught below, so the dialog is still dismissed.
                    List<FsEntry> entries = (List) ContentDownloader.readObjectData(getDigiventsContext(), new ObjectContentHandler(getDigiventsContext(), FsEntry.class), url, false);

                    for (FsEntry e : entries) {
                        System.out.println("" + e.getPathCompleto());
                        if (e.getPathCompleto() != null && e.getPathCompleto().toLowerCase().contains(".pdf")) {
                            url = ApplicationData_V2.BASE_URL + e.getPathCompleto();
                            // Drops whatever follows the first ".pdf", ignoring case. For example
                            // "Docs/guida.PDF?v=2" becomes BASE_URL + "Docs/guida.PDF".
                            url = url.substring(0, url.toLowerCase().indexOf(".pdf") + 4);
                            IoUtils.saveFileNoCrypt(getDigiventsContext(), url);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                pd.dismiss();


            }
        });
        mThread.start();

    }

    /**
     * Every event except EVT_BBR downloads straight away. EVT_BBR first asks for a password in a
     * dialog.
     */
    private void caseDownloadAll() {
        if (getDigiventsContext().getApplicationData().ID_EVENTO() != getConfigConstants().EVT_BBR)
            downloadAll();
        else {
            final EditText etPassword = new EditText(this);
            etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            etPassword.setHint(R.string.insert_password);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("Inserire la password")
                    .setCancelable(true)
                    .setView(etPassword)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            String pp = etPassword.getText().toString();
                            // The entered text is compared with a fixed string, ignoring case. A
                            // blank entry or a mismatch only shows a toast, and no download
                            // starts.
                            if (pp.trim().length() > 0 && pp.equalsIgnoreCase("monzapdf")) {
                                downloadAll();
                                dialog.dismiss();
                            } else {
                                Utility.showToast(OptionsActivity.this, getString(R.string.invalid_password));
                            }
                        }
                    })
                    .show();
        }
    }

    private void caseCambiaEvento() {
        cambiaEvento(this);
    }

    /**
     * Convenience overload that always asks for confirmation first.
     */
    public static void cambiaEvento(final Context ctx) {
        cambiaEvento(ctx, false);
    }

    /**
     * Does nothing unless the app allows several events or is DIGIVENTS_READY. With silent true
     * the switch happens at once. Otherwise a yes/no dialog, named after the current event, must
     * be confirmed first.
     */
    public static void cambiaEvento(final Context ctx, final boolean silent) {
        final Digivents dc = (Digivents) ctx.getApplicationContext();

        if (!dc.getConfigConstants().EVENTO_SINGOLO || dc.getConfigConstants().DIGIVENTS_READY) {
            if (silent) {
                cambiaEventoInternal(dc);
            } else {
                String msg = dc.getString(R.string.messaggio_cambio_evento) + " "
                        + dc.getApplicationData().evento().getDenominazione()
                        + "?";
                // Client 256 gets a fixed Spanish confirmation text in place of the localized
                // message.
                if (dc.getApplicationData().ID_CLIENTE() == 256)
                    msg = "¿Quiere cambiar de evento? Si está inscrito y cambia de evento se cerrará la sesión de su usuario. Sus datos no serán guardados y tendrá que identificarse nuevamente. Recuerde conservar su usuario y contraseña facilitada por email.";

                new AlertDialog.Builder(ctx)
                        .setTitle(R.string.app_name).setMessage(msg)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        cambiaEventoInternal(dc);
                                    }

                                }
                        )
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    /**
     * Order matters here. The user is logged out and push channels are dropped first. Then the
     * cache is cleared and the app's change-event hook runs. After that the event id becomes 0,
     * every cached event structure is nulled and the user repositories are emptied, before the
     * event chooser starts.
     */
    private static void cambiaEventoInternal(Digivents dc) {

        // Because dc is the application context and never an EventiActivity, caseLogout also
        // launches SplashActivity here. This method then launches its own target with the same
        // clear-task flags.
        caseLogout(dc, true);
        IoUtils.clearCache(dc);

        dc.onChangeEventAction();

        dc.getApplicationData().ID_EVENTO(dc, 0L);
        dc.getApplicationData().setEvento(null);
        dc.getApplicationData().setFunzioni(null);
        dc.getApplicationData().setGruppi(null);
        dc.getApplicationData().setRepository(null);
        dc.getApplicationData().setAgende(null);
        new EvtUserMinimalRepository(dc).clear();
        EvtUserRecentChatsRepository.instance(dc).clear();
        EvtUserRepository.instance(dc).clear();
        dc.getApplicationData().BEACON(false);
        dc.getApplicationData().BEACONLOGOUT();
        dc.getApplicationData().setSessioniCheckin(null);

        Intent i;
        // DIGIVENTS_READY builds use SceltaEventoActivity as the chooser, and all other builds use
        // EventiActivity.
        if (dc.getConfigConstants().DIGIVENTS_READY)
            i = new Intent(dc, SceltaEventoActivity.class);
        else
            i = new Intent(dc, EventiActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context
        // rather than an activity. CLEAR_TASK drops the old event's screens.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        dc.startActivity(i);
    }

    /**
     * Clears every stored credential and user field, runs the app's logout hook, and updates push
     * subscriptions. It then restarts at SplashActivity, unless ctx is an EventiActivity.
     */
    public static void caseLogout(Context ctx, boolean leavingEvent) {
        final Digivents dc = (Digivents) ctx.getApplicationContext();

        dc.getApplicationData().LOGGED = false;
        // GROUPS is cleared for both values of its flag, so neither stored group set survives the
        // logout.
        dc.getApplicationData().GROUPS(null, true);
        dc.getApplicationData().GROUPS(null, false);
        dc.getApplicationData().USER(null);
        dc.getApplicationData().ID_USER(null);
        dc.getApplicationData().USER_CESS(null);
        dc.getApplicationData().USER_SCAD_PWD(null);
        dc.getApplicationData().PASSWORD(null);

        dc.getApplicationData().BEACONLOGOUT();

        dc.getApplicationData().USER_FULL(null);

        dc.onLogoutAction();

        // When staying in the event, the channel list is rebuilt for the now anonymous state. It
        // is subscribed again only if a device id exists and push is enabled, otherwise everything
        // is unsubscribed. When leaving the event, every channel is dropped.
        if (!leavingEvent) {
            List<String> channels = Utility.buildPushChannel(ctx);
            String playerId = Preferences.instance(dc).pushClientDeviceId();
            dc.getPushProvider().getPushParams().setPushChannels(channels);
            if (!playerId.isEmpty() && dc.getPrefHelper().pushEnabled())
                dc.getPushProvider().subscribeChannels(playerId, channels);
            else
                dc.getPushProvider().unsubscribeAllChannels();
        } else {
            dc.getPushProvider().unsubscribeAllChannels();
        }

        // The CLEAR_TASK and NEW_TASK flags let this work from a non-activity context and remove
        // the logged-in screens.
        if (ctx != null && !(ctx instanceof com.raltalix.digivents.activities.EventiActivity)) {

            Intent intent = new Intent(ctx, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    private void caseProfile() {
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);

    }

    private void caseAccedi() {
        Intent intent = new Intent(this, SigninActivity.class);
        // Passes this class's name as "clazz" so the sign-in screen knows which screen started it.
        intent.putExtra("clazz", "com.raltalix.digivents.activities.OptionsActivity");
        startActivity(intent);
    }

    /**
     * The switch state is set from the saved preference before the listener is attached, so this
     * initial setChecked does not trigger a subscribe. The listener is attached again on every
     * onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Switch swPush = (Switch) findViewById(R.id.swPush);

        // The switch is only ever set to checked here. When push is off, it keeps whatever state
        // it already has.
        if (getDigiventsContext().getPrefHelper().pushEnabled())
            swPush.setChecked(true);

        swPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning the switch on saves the preference and rebuilds the channel list. For a
                // signed-in user (id above 0) it sets a chat channel named "SOCIAL_<id>" and/or
                // "chat_<id>", for example "chat_42". It subscribes only if the device id is
                // non-empty. Turning it off saves false and drops all channels.
                if (isChecked) {
                    getDigiventsContext().getPrefHelper().pushEnabled(true);
                    String playerId = getDigiventsContext().getPrefHelper().pushClientDeviceId();
                    List<String> pushChannel = Utility.buildPushChannel(getApplicationContext());
                    getDigiventsContext().getPushProvider().getPushParams().setPushChannels(pushChannel);

                    if (getApplicationData().ID_USER() > 0L) {
                        if (getDigiventsContext().getPrefHelper().pushSocial())
                            getDigiventsContext().getPushProvider().getPushParams().setChatChannel("SOCIAL_" + getApplicationData().ID_USER());
                        if (getApplicationData().USER_FULL() != null && getApplicationData().USER_FULL().isChat())
                            getDigiventsContext().getPushProvider().getPushParams().setChatChannel("chat_" + getApplicationData().ID_USER());
                    }


                    if (!playerId.isEmpty() && getDigiventsContext().getPrefHelper().pushEnabled())
                        getDigiventsContext().getPushProvider().subscribeChannels(playerId, pushChannel);
                } else {

                    getDigiventsContext().getPrefHelper().pushEnabled(false);
                    getDigiventsContext().getPushProvider().unsubscribeAllChannels();
                }
            }
        });
    }

    /**
     * Holds a row's views after the first inflation, so recycled rows skip the findViewById calls.
     */
    static class ViewHolder {
        TextView tvText;
        ImageView ivImage;
        TextAwesome tvFreccia;
        TextAwesome ivFaIcon;
    }

    /**
     * Draws the option maps from getData using the given row layout and a single text colour for
     * every cell.
     */
    class OptionsAdapter extends ArrayAdapter<Map<String, Object>> {
        private int mLayout = 0;
        private int mCellFontColor;

        OptionsAdapter(List<Map<String, Object>> data, int layout) {
            super(OptionsActivity.this, 0, data);
            mLayout = layout;
            // The event's cell font colour is used, or its general font colour when the cell
            // colour is empty. Color.parseColor throws IllegalArgumentException for a string it
            // cannot parse, such as one missing "#" (for example "FF0000").
            String cellFontColorHex = getDigiventsContext().getApplicationData().evento().getCellFontColor();

            if (cellFontColorHex.isEmpty())
                cellFontColorHex = getDigiventsContext().getApplicationData().evento().getFontColor();
            mCellFontColor = Color.parseColor(cellFontColorHex);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;


            // Only newly inflated rows get the holder, the themed background and the app font.
            // Recycled rows already have them.
            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(mLayout, parent, false);


                holder = new ViewHolder();
                holder.tvText = (TextView) v.findViewById(R.id.tvSimpleDescrizione);
                holder.ivImage = (ImageView) v.findViewById(R.id.ivSimpleIcon);
                holder.tvFreccia = (TextAwesome) v.findViewById(R.id.ivFrecciaLista);
                holder.ivFaIcon = (TextAwesome) v.findViewById(R.id.ivFaIcon);
                v.setTag(holder);

                Drawable gd = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());

                // setBackground is used from Android M on, and the deprecated
                // setBackgroundDrawable on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    v.setBackground(gd);
                else
                    v.setBackgroundDrawable(gd);

                ViewGroup mContainer = (ViewGroup) v.getRootView();
                Utility.setAppFont(mContainer, v.getContext());
            } else {
                holder = (ViewHolder) v.getTag();
            }
            // The arrow is hidden on every row, recycled or not, because options have no
            // drill-down.
            holder.tvFreccia.setVisibility(View.GONE);

            Map<String, Object> item = getItem(position);
            // Appending "" turns a missing description into the text "null" rather than throwing.
            holder.tvText.setText(item.get("descrizione") + "");

            Object img = item.get("icon");

            Integer iconFa = (Integer) item.get("icon-fa");


            // A font icon ("icon-fa") takes precedence over "icon". Both views are shown or hidden
            // explicitly each time, because recycled rows may still carry the other kind of icon.
            if (iconFa != null) {
                holder.ivFaIcon.setText(iconFa);
                holder.ivFaIcon.setVisibility(View.VISIBLE);
                holder.ivImage.setVisibility(View.GONE);

            } else {
                holder.ivFaIcon.setVisibility(View.GONE);
                holder.ivImage.setVisibility(View.VISIBLE);
                // A String icon is loaded as an image URI through Universal Image Loader. An
                // Integer icon is treated as a drawable resource id. Any other value, or a missing
                // one, hides the image.
                if (img instanceof String) {
                    ImageLoader.getInstance().displayImage(img.toString(), holder.ivImage);
                    holder.ivImage.setVisibility(View.VISIBLE);
                } else if (img instanceof Integer) {
                    holder.ivImage.setImageResource((int) img);
                    holder.ivImage.setVisibility(View.VISIBLE);
                } else
                    holder.ivImage.setVisibility(View.GONE);

                // Event 222 forces white text, but only on rows without a font icon.
                if ((getDigiventsContext().getApplicationData().ID_EVENTO() == 222L)) {
                    try {
                        holder.tvText.setTextColor(Color.WHITE);
                        holder.tvFreccia.setTextColor(Color.WHITE);
                    } catch (Exception e) {
                    }
                }
            }
            // The cell font colour resolved in the constructor is applied to the row's text last,
            // on every call.
            Utility.setViewGroupTextColor((ViewGroup) v, mCellFontColor);
            return v;
        }

    }
}
