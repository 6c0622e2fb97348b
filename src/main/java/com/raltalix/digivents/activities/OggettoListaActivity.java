/*
 * Shows a list of content objects in one of three modes chosen from the launching intent: saved
 * bookmarks, all objects of one object type sorted by a preferred field, or an explicit
 * comma-separated list of object ids. Each mode produces a list of field maps that
 * Utility.buildObjectList renders into the body layout, and the search box filters that list
 * through the adapter. In bookmark mode, long-pressing rows collects their ids into mBookmarksId,
 * and the delete button removes them from storage and from the adapter. A GoogleApiClient created
 * at the end of onCreate is connected in onStart and disconnected in onStop to report an
 * app-indexing view action.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.FsEntry;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.repositories.EvtUserMinimalRepository;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.synchro.PositionPreserveMap;
import com.raltalix.digivents.ui.adapters.TypefacedDynamicAdapter;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OggettoListaActivity extends DeaActivity {

    /**
     * Body layout into which buildObjectList places the list view.
     */
    private LinearLayout ll;
    /**
     * Set in onCreate from buildObjectList; the search watcher and the delete handler later read
     * its adapter, so both depend on that call having run.
     */
    private ListView lv = null;
    /**
     * Ids of rows marked by long press, waiting for deletion. It is only created in bookmarks(),
     * and the delete bar that leads to its use is only made visible by the bookmark long-click
     * handler.
     */
    private List<String> mBookmarksId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_oggetto_list);

        ll = (LinearLayout)findViewById(R.id.llOggettoListaBody);

        // The note view is shown only for event id 356.
        if (getApplicationData().ID_EVENTO() == 356)
            findViewById(R.id.tv_nota).setVisibility(View.VISIBLE);

        try {

            // Stays 0 in bookmark and id-list modes, and buildObjectList then receives 0; to stays
            // null outside type mode, which the search-hiding check below relies on.
            long idTipoOggetto = 0;
            TipoOggetto to = null;
            List<Map<String, Object>> oggetti;

            // Extras are checked in this order: any "bookmarks" string wins, then a positive
            // IdTipoOggetto, and otherwise the "idList" string is used.
            if (getIntent().getStringExtra("bookmarks") != null) {
                oggetti = bookmarks();
                // Null means bookmarks() already opened another screen; returning here leaves the
                // list empty and also skips creating the client.
                if (oggetti == null) return;
            } else {
                idTipoOggetto = getIntent().getLongExtra("IdTipoOggetto", 0);

                if (idTipoOggetto > 0) {

                    to = getApplicationData().findTipoOggetto(idTipoOggetto);

                    // An unknown type id leaves the screen showing only its layout.
                    if (to == null) return;

                    TextView tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
                    tvTitolo.setText(to.getNomeTipoOggetto());
                    tvTitolo.setTag("@@titolo");

                    oggetti = to.getOggetti ();

                    // applica l'ordinamento preferenziale
                    String sortField = "Id";
                    boolean sortAsc = true;
                    // The first object decides the sort for all of them. Its first key, in key-set
                    // iteration order, that contains "ordineLista" with a true value names the
                    // field as the text before "@@", and the matching "@@tipoOrdinamento" entry
                    // gives the direction. For example, "Nome@@ordineLista"=true with
                    // "Nome@@tipoOrdinamento"="DESC" sorts by Nome descending; with no such key
                    // the sort is by "Id" ascending.
                    if (oggetti.size() > 0) {
                        Map<String, Object> o = oggetti.get(0);
                        for (String key : o.keySet()) {
                            if (key.contains("ordineLista") && (boolean) o.get(key)) {
                                sortField = key.substring(0, key.indexOf("@@"));
                                String sortMode = o.get(sortField + "@@tipoOrdinamento").toString();
                                sortAsc = sortMode.equalsIgnoreCase("ASC");
                                break;
                            }
                        }
                    }

                    // Copied into final locals so the anonymous comparator can capture them.
                    final String sortField1 = sortField;
                    final boolean sortAsc1 = sortAsc;

                    Collections.sort(oggetti, new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                            int ris = 0;
                            // For event id 111, every list is sorted by COGNOME ascending,
                            // ignoring the preferred field.
                            if (getApplicationData().ID_EVENTO() == 111) {
                                ris = lhs.get("COGNOME").toString().compareTo(rhs.get("COGNOME").toString());
                            } else {
                                // Any exception while comparing, such as a missing field, leaves
                                // ris at 0, so the pair counts as equal.
                                try {
                                    Object s1 = lhs.get(sortField1);
                                    Object s2 = rhs.get(sortField1);

                                    // Numbers are compared through BigDecimal of their text, so
                                    // mixed numeric types compare by value: 2 sorts before 10,
                                    // whereas as text "10" would sort before "2". Only the left
                                    // value's type is checked.
                                    if (s1 instanceof Number) {
                                        BigDecimal d1 = new BigDecimal(s1.toString());
                                        BigDecimal d2 = new BigDecimal(s2.toString());
                                        ris = sortAsc1 ? d1.compareTo(d2) : d2.compareTo(d1);
                                    } else {
                                        ris = sortAsc1 ? s1.toString().compareTo(s2.toString()) : s2.toString().compareTo(s1.toString());
                                    }
                                } catch (Throwable r) {
                                }
                            }

                            return ris;
                        }
                    });

                } else {

                    // Id-list mode: "12,7" looks up objects 12 and 7 in that order and drops any
                    // id findOggetto does not find; this list is not re-sorted.
                    String ids = getIntent().getStringExtra("idList");

                    // The title comes from the optional "titolo" extra; without it the layout's
                    // own title stays.
                    if (getIntent().getStringExtra("titolo") != null) {

                        TextView tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
                        tvTitolo.setText(getIntent().getStringExtra("titolo"));
                        tvTitolo.setTag("@@titolo");

                    }

                    oggetti = new ArrayList<Map<String, Object>>();

                    for (String idStr : ids.split(",")) {
                        long id = Long.parseLong(idStr);
                        Map<String, Object> obj = getApplicationData().findOggetto(id);
                        if (obj != null)
                            oggetti.add(obj);
                    }

                }

            }


            // Applies the app font across the whole window before the list is built.
            ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
            Utility.setAppFont(mContainer, this);

            // Builds the list from oggetti inside ll; the handlers below reach the rows only
            // through this ListView's adapter.
            lv = Utility.buildObjectList(this, ll, oggetti, idTipoOggetto, true, false);


            if (getIntent().getStringExtra("bookmarks") != null) {

                // Only bookmark rows can be marked. A long press swaps the row image for a
                // checked-box icon, shows the delete bar and records the row's id.
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {

                        ImageView iv = (ImageView)view.findViewById(R.id.ivDinamicRow);

                        view.findViewById(R.id.rlivDinamicRow).setVisibility(View.VISIBLE);
                        findViewById(R.id.llDelete).setVisibility(View.VISIBLE);
                        iv.setVisibility(View.GONE);

                        // Keeps the row's map on the hidden image view.
                        iv.setTag(parent.getItemAtPosition(position));

                        TextAwesome ta = (TextAwesome) view.findViewById(R.id.ivFaIcon);
                        ta.setText(R.string.fa_check_square_o);
                        ta.setVisibility(View.VISIBLE);

                        Map<String, Object> obj = (Map<String, Object>)parent.getItemAtPosition(position);
                        Object id = obj.get("Id");

                        // Repository bookmark rows carry Id 0, so their file name from "fabipdf"
                        // is recorded instead, and the delete handler then treats it as a
                        // non-numeric id.
                        if (id == null || id.toString().equalsIgnoreCase("0"))
                            id = obj.get("fabipdf");

                        mBookmarksId.add("" + id);

                        // Reapplies the app font to the row whose views just changed.
                        Utility.setAppFont((ViewGroup) view, OggettoListaActivity.this);

                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }

                });
            }

            EditText et = (EditText) findViewById(R.id.etSearch);

            // The search box is hidden for lists of ten items or fewer, and for object type 6585
            // in event 386; a null to skips the second check.
            if (oggetti.size() <= 10) {
                et.setVisibility(View.GONE);
            }

            if (getApplicationData().ID_EVENTO() == 386 && to != null && to.getIdTipoOggetto() == 6585) {
                et.setVisibility(View.GONE);
            }

            et.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // After each edit, filters with the full current text through the adapter's own
                // filter.
                @Override
                public void afterTextChanged(Editable s) {
                    ((TypefacedDynamicAdapter)lv.getAdapter()).getFilter ().filter(s);
                }

            });

            // Deletes every marked bookmark one by one; a failure on one id is printed and the
            // loop goes on with the next.
            findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    findViewById(R.id.llDelete).setVisibility(View.GONE);

                    TypefacedDynamicAdapter ad = (TypefacedDynamicAdapter)lv.getAdapter();

                    for (String id : mBookmarksId) {
                        try {
                            String type = "Repository";
                            long idl=0;
                            // A positive numeric id is deleted as an "Oggetto" bookmark, and
                            // anything else as a "Repository" one: "42" becomes Oggetto,
                            // "guide.pdf" becomes Repository. The id of a participant's profile
                            // row (objType "ViewUserProfile") is deleted as a "ViewProfile" one.
                            try { idl = Long.parseLong(id);} catch (Exception ee) { }
                            if (idl > 0) type = "Oggetto";
                            // A profile row with the same Id overrides the type chosen above.
                            for (int p = 0; p < ad.getCount(); p++)
                                if (id.equals("" + ad.getItem(p).get("Id")) && "ViewUserProfile".equals(ad.getItem(p).get("objType"))) type = "ViewProfile";
                            // Removes the bookmark from storage first, then drops the row from the
                            // adapter by the same id.
                            IoUtils.deleteBookmark(getDigiventsContext(), type, id);

                            ad = (TypefacedDynamicAdapter)lv.getAdapter();
                            ad.deleteItem(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ad = (TypefacedDynamicAdapter)lv.getAdapter();

                    // Setting the adapter again makes the ListView rebuild every row, which clears
                    // the check icons on marked rows; the marks list is emptied afterwards.
                    lv.setAdapter(ad);
                    mBookmarksId.clear();

                }

            });


        } catch (Exception e) {

            // Any failure while building the screen ends here and is reported as a download error
            // toast.
            e.printStackTrace();

            Utility.showToast(this, getString(R.string.download_error));

        }

        // Skipped only by the early returns above, which is why onStart and onStop check for null.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public boolean showHeaderImage() {
        return true;
    }

    /**
     * Turns the stored bookmarks, each a map with "tipo" and "id", into display rows. For event id
     * 679 it opens an HtmlActivity page instead and returns null.
     */
    public List<Map<String, Object>> bookmarks () {

        if (getApplicationData().ID_EVENTO() != 679) {

            mBookmarksId =new ArrayList<String>();

            TextView tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
            tvTitolo.setText(getString(R.string.bookmarks));
            tvTitolo.setTag("@@titolo");

            // Each bookmark is resolved by its "tipo"; ones that cannot be resolved are skipped,
            // except for repository files as noted below.
            List<Map<String, Object>> bookmarks = IoUtils.readBookmarks(getDigiventsContext());
            List<Map<String, Object>> oggetti = new ArrayList<Map<String, Object>>();

            for (Map<String, Object> b : bookmarks) {
                if (b.get("tipo").equals("Oggetto")) {
                    long id = Long.parseLong("" + b.get("id"));
                    Map<String, Object> oggetto = getApplicationData().findOggetto(id);
                    if (oggetto != null)
                        oggetti.add(oggetto);
                } else if (b.get("tipo").equals("ViewProfile")) {
                    // Profile bookmarks load all minimal users and keep the one with this id,
                    // building a single-field row titled with the full name. objType
                    // "ViewUserProfile" lets the delete handler map the row back to the
                    // "ViewProfile" type. Any error while loading skips this bookmark.
                    long id = Long.parseLong("" + b.get("id"));
                    Map<String, Object> filter = new HashMap<String, Object>();
                    filter.put("Id", id);
                    EvtUserMinimal user = null;
                    try {
                        for (EvtUserMinimal u : new EvtUserMinimalRepository(getDigiventsContext()).load()) {
                            if (u.getId() == id) {
                                user = u; break;
                            }
                        }
                        if (user != null) {
                            PositionPreserveMap obj = new PositionPreserveMap();
                            obj.put("titolo", user.getFullName());
                            obj.put("Id", user.getId());
                            obj.put("titolo@@titolo", true);
                            obj.put("titolo@@preview", true);
                            obj.put("titolo@@allineamento", "L");
                            obj.put("titolo@@type", "TESTO");
                            obj.put("objType", "ViewUserProfile");
                            oggetti.add(obj);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // Any other type stores a file name as its id.
                    String pdf = "" + b.get("id");
                    PositionPreserveMap obj = new PositionPreserveMap();
                    // With a repository present, the first FsEntry for the name gives the title,
                    // and the name goes into a hidden "fabipdf" field with Id 0. The row is added
                    // even when no entry is found, and then it holds no fields.
                    if (getApplicationData().getRepository() != null) {
                        List<FsEntry> fs = getApplicationData().findFsEntry(pdf);
                        if (fs != null && fs.size() > 0) {
                            obj.put("titolo", fs.get(0).getDescrizione());
                            obj.put("Id", 0L);
                            obj.put("titolo@@titolo", true);
                            obj.put("titolo@@preview", true);
                            obj.put("titolo@@allineamento", "L");
                            obj.put("titolo@@type", "TESTO");
                            obj.put("fabipdf@@preview", false);
                            obj.put("fabipdf@@invisible", true);
                            obj.put("fabipdf", pdf);
                        }

                        oggetti.add(obj);
                    } else if (getApplicationData().getOggetti() != null) {
                        // Without a repository, the first object that has any field whose text
                        // ends with the name is used; the labeled break stops at that first match.
                        cerca:
                        for (Map<String, Object> o : getApplicationData().getOggetti()) {
                            for (String key : o.keySet()) {
                                if (o.get(key).toString().endsWith(pdf)) {
                                    oggetti.add(o);
                                    break cerca;
                                }
                            }
                        }
                    }
                }
            }

            return oggetti;

        } else {
            // Opens an HtmlActivity with a fixed page and title instead of building a list.
            Intent i = new Intent(this, HtmlActivity.class);
            i.putExtra("url", "http://portal.example/contatti.aspx");
            i.putExtra("titolo", "Scrivi a SINDA");
            startActivity(i);
            return null;
        }
    }

    @Override
    public void onBackPressed() {

        // When the activity was opened with "fromLogin" true, Back starts HomeActivity instead of
        // the default back handling, and this activity is not finished here.
        if (getIntent().getBooleanExtra("fromLogin", false)) {
            Intent i = new Intent(this, HomeActivity.class);
            startActivity(i);
        } else {
            super.onBackPressed();
        }

    }

    private GoogleApiClient client;

    /**
     * Describes this screen as a completed view action for the App Indexing API.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("OggettoLista Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects and starts indexing; onStop ends the same action before disconnecting, so the
        // two calls must stay paired.
        if (client != null) {
            client.connect();
            AppIndex.AppIndexApi.start(client, getIndexApiAction());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (client != null) {
            AppIndex.AppIndexApi.end(client, getIndexApiAction());
            client.disconnect();
        }
    }
}
