/*
 * Shows one object, chosen by the IdOggetto intent extra, as a vertical stack of views built from
 * its attributes, followed by booking sessions, linked appointments, an optional map and an
 * optional star rating. onCreate loads the object and its sorted attributes, then runs build on a
 * worker thread behind a progress dialog. build creates a view for each attribute according to its
 * type and attaches those views to ll through posted runnables, so they appear in the order the
 * posts run. Related objects are drawn as rows by getViewOggetto and appointments by
 * findAppuntamenti, both driven from build. The fields latLon, mMapFragment, mMap and wvWeb are
 * shared with the lifecycle methods, which resume, pause or destroy the WebView and finish the map
 * once it is ready.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.Space;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raltalix.digivents.DigiventsDateUtils;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.collections.GroupedCollection;
import com.raltalix.digivents.collections.GroupedCollection.Item;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Oggetto;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.synchro.PositionPreserveMap;
import com.raltalix.digivents.ui.components.RatingView;
import com.raltalix.digivents.ui.components.StatsManager;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on DeaActivity for getApplicationData, getHandler, getDigiventsContext,
 * getConfigConstants, tracker and stat, and overrides its showShareButton and buildPopupMenu hooks
 * for the bookmark menu.
 */
public class OggettoActivity extends DeaActivity {
    private static final String MAP_FRAGMENT_TAG = "map";
    /**
     * Holds the value of the last MAPPA attribute as "lat,lon" text. setUpMap splits it on the
     * comma, so it must already hold that form when the map becomes ready.
     */
    private String latLon;
    ViewGroup customFields;
    /**
     * The full user from getApplicationData, loaded in onCreate before build starts. Every call to
     * replaceUserVars receives it when template text is filled in.
     */
    EvtUser evtUser;
    /**
     * Filled in onCreate from the object map. Stays null when the id matches no object, and in
     * that case build never runs.
     */
    Oggetto oggetto;
    /**
     * Created lazily by the first BOOKING attribute. It groups session maps under their formatted
     * start date and is drawn after the attribute loop. It stays null for objects without
     * bookings, which skips that drawing step.
     */
    private GroupedCollection bookingList;
    /**
     * Rebuilt each time buildPopupMenu runs, so it always reflects the bookmark state at the
     * moment the menu opens.
     */
    PopupMenu popupMenu;
    /**
     * Assigned in onMapReady. While it is null, setUpMapIfNeeded asks the fragment for the map
     * again.
     */
    private GoogleMap mMap;
    /**
     * Set when a MAPPA attribute is found or re-read by its tag. build's last runnable and
     * onResume use it as the signal that a map has to be set up.
     */
    private SupportMapFragment mMapFragment;
    /**
     * Refers to the WebView created by the most recently run MULTILINE or TEMPLATE runnable.
     * onPause, onResume and onDestroy act on this instance only.
     */
    private WebView wvWeb;

    /**
     * Scratch slot for the view one loop pass produces. Because it is reset at the start of each
     * pass, passes that produce nothing (MAPPA, BOOKING) add nothing to ll.
     */
    private View currentView = null;

    /**
     * Runs on the worker thread started by onCreate. It walks the attributes once, builds a view
     * per attribute by type, and queues each view for ll. After the loop it sorts and draws the
     * booking groups, then posts one last runnable for the map, the appointments and the rating.
     * Views are created on this thread, but every attachment to ll goes through getHandler().post
     * or runOnUiThread.
     */
    private void build(final LinearLayout ll) {
        // For objects whose IdTipoOggetto is 3282, the Foto attribute is drawn first,
        // right-aligned, at one third of the display width. IdTipoOggetto is turned into text and
        // parsed, so a non-numeric value throws out of build; onCreate catches and prints it.
        if(3282L == Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())){
            final ImageView iv = new ImageView(this);
            iv.setAdjustViewBounds(true);
            final String image = oggetto.attrValueByName("Foto").toString();
            double w = Utility.getDisplaySize(this).x;
            try{
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.RIGHT;
                iv.setLayoutParams(lp);
                // Keeps the drawable's aspect ratio. On a 1080 px wide display with a 400x300
                // drawable, the view is 360 px wide and 360*300/400 = 270 px tall.
                Drawable drw = Utility.createDrawable(getDigiventsContext(),image,2);
                iv.getLayoutParams().width = (int) (w / 3);
                iv.getLayoutParams().height = (int) ((w / 3) * drw.getMinimumHeight() / drw.getMinimumWidth());
                iv.setScaleType(ScaleType.FIT_XY);
                iv.setImageDrawable(drw);
            }catch(Throwable e){
                // Any Throwable here, errors included, leaves iv without an image. The empty view
                // is still added to ll below, and System.gc is requested after the trace is
                // printed.
                e.printStackTrace();
                System.gc();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ll.addView(iv);
                }
            });
        }
        // One horizontal row shared by every attribute flagged titolo. The first title attribute
        // queues it on ll; later titles only append their TextView to it, and titleAdded tracks
        // this.
        final LinearLayout llTitle = new LinearLayout(this);
        // Five density-independent pixels expressed in device pixels. Density 2.0 gives 10 and
        // density 2.625 gives round(13.125) = 13. build uses this as its standard margin.
        int m5px = Math.round(5*Utility.getDensity(this));
        LayoutParams lpTilte = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        lpTilte.setMargins(m5px, 0, m5px, 0);
        llTitle.setLayoutParams(lpTilte);
        llTitle.setOrientation(LinearLayout.HORIZONTAL);
        llTitle.setGravity(Gravity.LEFT);
        boolean titleAdded = false;
        for(final Oggetto.Attributo attr:oggetto.attributi()){
            // Skips attributes whose name contains "@@" or "Id", matched case-sensitively, so
            // IdEvento is skipped but Video is not. IdOggettoRelazionato is exempt from the name
            // test. Every attribute flagged invisible is skipped, IdOggettoRelazionato included,
            // because the invisible test is OR-ed outside the name test.
            if(!attr.name.equalsIgnoreCase("IdOggettoRelazionato")&&(attr.name.contains("@@") || attr.name.contains("Id") || attr.name.contains("IdTipoOggetto")) || attr.invisible){
                continue;
            }
            // Photo attributes of type 3282 objects are skipped here because the block at the top
            // of build already drew the Foto value.
            if(3282L == Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString()) && attr.name.toLowerCase().contains("foto")){
                continue;
            }
            // attenzione al riuso di currentView l'ho usato per alleggerire un po' di codice!!!!!!
            currentView = null;
            // Related objects. The value is a list of object ids. Ids that findOggetto cannot
            // resolve are dropped silently, and each resolved map becomes one row from
            // getViewOggetto inside a vertical container with 5 dp side margins.
            if(attr.name.equalsIgnoreCase("IdOggettoRelazionato")){
                final List<Long> list = (List<Long>)attr.value;
                List<Map<String,Object>> oggetti = new ArrayList<Map<String,Object>>();
                for(final long idRel:list){
                    Map<String,Object> oggetto = getApplicationData().findOggetto(idRel);
                    if(null != oggetto){
                        oggetti.add(oggetto);
                    }
                }
                LinearLayout linearLayout = new LinearLayout(this);
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                lp.setMargins(m5px, 0, m5px, 0);
                linearLayout.setLayoutParams(lp);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // The current object's type id is handed to every row's click handler. If the
                // stored value is not a Long, the cast throws, the exception is swallowed and 0 is
                // passed instead.
                Long idStat = (long) 0;
                try{
                    idStat = (Long) oggetto.attrValueByName("IdTipoOggetto");
                }catch(Exception e){
                    // non fare nulla...
                }
                for(Map<String,Object> obj: oggetti){
                    final long idTipoOggettoS = idStat;
                    View row = getViewOggetto(obj);
                    // The row's tag is the value under the first key equal to "ID", ignoring case.
                    // The click handler casts it back to Long, so that value is expected to be a
                    // Long. Rows whose map has no such key get no click listener.
                    for(String key: obj.keySet()){
                        if(key.equalsIgnoreCase("ID")){
                            row.setTag(obj.get(key));
                            row.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    long id = (Long)view.getTag();
                                    Utility.listViewOggettiItemClick(OggettoActivity.this, id, idTipoOggettoS);
                                }
                            });
                            break;
                        }
                    }
                    // Rows keep the order of the id list. An empty list, or one where no id
                    // resolves, still yields an empty container that is added to ll.
                    linearLayout.addView(row);
                }
                currentView = linearLayout;
            }else if(attr.type.equals("IMMAGINE")){
                final ImageView iv = new ImageView(this);
                iv.setAdjustViewBounds(true);
                final String image = attr.value.toString();
                Drawable drw = null;
                double w = Utility.getDisplaySize(this).x;
                try{
                    if(attr.fullWidth){
                        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
                        lp.setMargins(0, m5px, 0, m5px);
                        iv.setLayoutParams(lp);
                        drw = Utility.createDrawable(getDigiventsContext(),image);
                        // Full-width height keeps the ratio: a 1080 px display and a 400x300
                        // drawable give a height of 1080*300/400 = 810 px, stretched with FIT_XY.
                        iv.getLayoutParams().width = (int) w;
                        iv.getLayoutParams().height = (int) (w * drw.getMinimumHeight() / drw.getMinimumWidth());
                        iv.setScaleType(ScaleType.FIT_XY);
                    }else if(!attr.allineamento.isEmpty()){
                        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                        lp.bottomMargin = m5px;
                        // C, L and R map to FIT_CENTER, FIT_START and FIT_END. Left and right
                        // alignment also add a 5 dp margin on that side, so the image does not
                        // touch the screen edge.
                        if("C".equalsIgnoreCase(attr.allineamento)){
                            iv.setScaleType(ScaleType.FIT_CENTER);
                        }else if("L".equalsIgnoreCase(attr.allineamento)){
                            iv.setScaleType(ScaleType.FIT_START);
                            lp.leftMargin = m5px;
                        }else if("R".equalsIgnoreCase(attr.allineamento)){
                            iv.setScaleType(ScaleType.FIT_END);
                            lp.rightMargin = m5px;
                        }
                        iv.setLayoutParams(lp);
                        // The 120 dp cap is 240 px at density 2.0. adjustViewBounds, set earlier,
                        // lets the view shrink its width to keep the image's ratio within that
                        // height.
                        iv.setMaxHeight(Math.round(120*Utility.getDensity(this)));
                        drw = Utility.createDrawable(getDigiventsContext(),image,2);
                    }else{
                        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                        lp.setMargins(m5px, m5px, m5px, m5px);
                        iv.setLayoutParams(lp);
                        drw = Utility.createDrawable(getDigiventsContext(),image,2);
                        iv.getLayoutParams().width = (int) (w / 3);
                        iv.getLayoutParams().height = (int) ((w / 3) * drw.getMinimumHeight() / drw.getMinimumWidth());
                        iv.setScaleType(ScaleType.FIT_XY);
                    }
                    iv.setImageDrawable(drw);
                }catch(Throwable e){
                    e.printStackTrace();
                    System.gc();
                }
                // Zoomable images are wrapped in a FrameLayout with a zoom icon over the top-left
                // corner. Tapping the image opens ImageViewActivity with the same image reference.
                // The image gets FrameLayout params here because its parent becomes the
                // FrameLayout, not ll.
                if(attr.zoom){
                    final FrameLayout llZoom = new FrameLayout(this);
                    LayoutParams llZoomp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                    llZoomp.gravity = Gravity.CENTER;
                    llZoom.setLayoutParams(llZoomp);
                    // The image and the icon are attached through separate posts. The image is
                    // queued first, so the icon is drawn above it in the FrameLayout.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            llZoom.addView(iv);
                        }
                    });
                    if(attr.fullWidth){
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
                        lp.setMargins(m5px, m5px, m5px, m5px);
                        iv.setLayoutParams(lp);
                    }else{
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
                        // Non-full-width zoomable images get 40 dp side margins, 80 px each at
                        // density 2.0. They keep FIT_XY only if the thumbnail layout chose it; any
                        // other scale type becomes FIT_CENTER.
                        lp.leftMargin = (int) (40 * Utility.getDensity(OggettoActivity.this));
                        lp.rightMargin = (int) (40 * Utility.getDensity(OggettoActivity.this));
                        lp.bottomMargin = m5px;
                        lp.topMargin = m5px;
                        iv.setLayoutParams(lp);
                        if (iv.getScaleType() != ScaleType.FIT_XY) {
                            iv.setScaleType(ScaleType.FIT_CENTER);
                        }
                    }
                    if (attr.fullWidth) {
                        // Full-width zoomable images are sized 10 px narrower than the display.
                        // With 1080 px and a 400x300 drawable this gives 1070 px wide and
                        // 1070*300/400 = 802 px tall.
                        w = Utility.getDisplaySize(this).x - 10;
                        iv.getLayoutParams().width = (int) w;
                        iv.getLayoutParams().height = (int) (w * drw.getMinimumHeight() / drw.getMinimumWidth());
                        iv.setScaleType(ScaleType.FIT_XY);
                    }
                    // image is the same reference passed to createDrawable above, so the
                    // full-screen viewer receives it unchanged.
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(OggettoActivity.this,ImageViewActivity.class);
                            i.putExtra("image",image);
                            i.putExtra("SHOW_BACKGROUND_APP",true);
                            startActivity(i);
                        }
                    });
                    final ImageView ivzoom = new ImageView(this);
                    ivzoom.setImageResource(R.drawable.zoom);
                    // Alpha 178 on the 0 to 255 scale leaves the icon about 70% opaque, so the
                    // image shows through it.
                    ivzoom.setAlpha(178);
                    FrameLayout.LayoutParams flzoom = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                    flzoom.gravity = Gravity.LEFT|Gravity.TOP;
                    ivzoom.setLayoutParams(flzoom);
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            llZoom.addView(ivzoom);
                        }
                    });
                    currentView = llZoom;
                }else{
                    currentView = iv;
                }
            }else if(attr.type.equals("MAPPA")){
                // A MAPPA attribute with a null value is skipped. A non-null value produces no
                // inline view: it sets latLon and makes sure a SupportMapFragment is registered
                // under the map tag. currentView stays null, so the loop only prints a line for
                // this pass.
                if(attr.value == null){
                    continue;
                }
                latLon = attr.value.toString();
                // An existing fragment registered under the tag is reused, so only one map
                // fragment is added. With several MAPPA attributes, the last value is the one
                // setUpMap marks.
                mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                if (mMapFragment == null) {
                    // The lite-mode map is added into R.id.llOggetti, the same container as ll.
                    // Its height and margins are set only later, in onMapReady.
                    mMapFragment = SupportMapFragment.newInstance(new GoogleMapOptions()
                            .liteMode(true)
                            .mapToolbarEnabled(false)
                            .zoomGesturesEnabled(true)
                            .zoomControlsEnabled(true)
                            .maxZoomPreference(100f));
                    FragmentTransaction fragmentTransaction =
                            getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.llOggetti, mMapFragment, MAP_FRAGMENT_TAG);
                    fragmentTransaction.commit();
                }
            }else if(attr.type.equals("MULTILINE") || attr.type.equals("TEMPLATE")){
                /*
                 * Nel caso di attributo multiline allora crea una vista android.webkit.WebView
                 * Permette di interpretare del codice html.
                 */
                final LinearLayout llwv = new LinearLayout(this);
                // The HTML container gets the theme's text background unless the object's type is
                // 3282. The WebView is created and filled inside the posted runnable, not on this
                // worker thread.
                if(3282L != Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())){
                    GradientDrawable gd = (GradientDrawable) ThemeSettings.getTextBackgroundDrawable(getDigiventsContext());
                    if(android.os.Build.VERSION.SDK_INT < 23) {
                        llwv.setBackgroundDrawable(gd);
                    } else {
                        llwv.setBackground(gd);
                    }
                }
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        wvWeb = new WebView(OggettoActivity.this);
                        // The new WebView is resumed and its cache cleared before loading. WebView
                        // keeps one cache per app, so clearCache(true) also empties what other
                        // WebViews have stored.
                        wvWeb.resumeTimers();
                        wvWeb.onResume();
                        wvWeb.clearCache(true);
                        wvWeb.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView wv, final String url) {
                                boolean handled = false;
                                if(url.toLowerCase().startsWith("skype:")){
                                    try{
                                        Intent sky = new Intent(Intent.ACTION_VIEW);
                                        sky.setData(Uri.parse(url));
                                        startActivity(sky);
                                    }catch(Throwable e){

                                    }
                                    handled = true;
                                }else if(url.toLowerCase().startsWith("sms:")){
                                    // Strips the scheme, so sms:12345 becomes the number 12345,
                                    // which is passed to composeMessage with an empty body.
                                    String number = url.replace("sms:", "");
                                    Utility.composeMessage(OggettoActivity.this, "", number);
                                    handled = true;
                                }else if(url.toLowerCase().startsWith("tel:")){
                                    // ACTION_DIAL only pre-fills the dialer, so the user still
                                    // places the call.
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                    handled = true;
                                }else if(url.toLowerCase().startsWith("mailto:")){
                                    try{
                                        // The address goes into EXTRA_EMAIL of an ACTION_SEND. The
                                        // intent starts only when some activity resolves it, and
                                        // errors are swallowed, but the URL still counts as
                                        // handled.
                                        Intent i = new Intent(Intent.ACTION_SEND);
                                        i.setType("*/*");
                                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                                url.replace("mailto:","")
                                        });
                                        if (i.resolveActivity(getPackageManager()) != null) {
                                            startActivity(i);
                                        }
                                    }catch(Throwable e){

                                    }
                                    handled = true;
                                }else if(url.toLowerCase().contains(".pdf")){
                                    // PDF links open PdfViewerActivity titled with the type's
                                    // label, or with an empty title when the type is unknown,
                                    // together with the object's Id.
                                    TipoOggetto to = getApplicationData().findTipoOggetto((Long)oggetto.attrValueByName("IdTipoOggetto"));
                                    Intent i = new Intent(getBaseContext(),PdfViewerActivity.class);
                                    i.putExtra("pdf", url);
                                    if(to != null){
                                        i.putExtra("titolo", to.getLabelTipoOggetto());
                                    }else{
                                        i.putExtra("titolo", "");
                                    }
                                    i.putExtra("id", (Long)oggetto.attrValueByName("Id"));
                                    startActivity(i);
                                    handled = true;
                                }else if(url.toLowerCase().startsWith("http")){
                                    try{
                                        Uri webpage = Uri.parse(url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (intent.resolveActivity(getPackageManager()) != null) {
                                            startActivity(intent);
                                        }
                                    }catch(Throwable e){

                                    }
                                    handled = true;
                                }else if(Utility.handleDigiventsDeepLink(OggettoActivity.this,tracker,stat,url)){
                                    handled = true;
                                }
                                return handled;
                            }

                        });
                        wvWeb.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public boolean onConsoleMessage(ConsoleMessage cm){
                                Log.e("WEB-CONSOLE", cm.message() + "\n\t" + "on "+ cm.sourceId() +":"+ cm.lineNumber());
                                return true;
                            }
                        });
                        if(attr.value != null){
                            String text = attr.value.toString();
                            // Text is passed through replaceUserVars when the attribute is a
                            // template or contains both [[ and ]]. Plain text attributes follow
                            // the same rule further down.
                            if(attr.isTemplate || (text.contains("[[") && text.contains("]]"))){
                                text = Utility.replaceUserVars(getApplicationContext(),evtUser, text);
                            }
                            text =  "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                                    "<html>" +
                                    "\t<head>" +
                                    "       <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
                                    "\t\t<style>" +
                                    "       @font-face {" +
                                    "           font-family: 'MyHelvetica';" +
                                    "               src: url('Helvetica.ttf');" +
                                    "           }" +
                                    "\t\t\tbody {" +
                                    "               font-family: 'MyHelvetica';\t\t\t\tcolor:" +
                                    ThemeSettings.textColorHexDefault(getDigiventsContext()) +
                                    ";" +
                                    "\t\t\t}" +
                                    "\t\t</style>" +
                                    "\t</head>" +
                                    "\t<body>" + text +
                                    "\t</body>" +
                                    "</html>";
                            wvWeb.setDrawingCacheEnabled(false);
                            wvWeb.getSettings().setDomStorageEnabled(true);
                            // JavaScript and DOM storage are enabled for the content, while file
                            // access from the page and from file URLs is switched off. The
                            // transparent background lets the container's themed background show
                            // through.
                            wvWeb.getSettings().setJavaScriptEnabled(true);
                            wvWeb.getSettings().setAllowFileAccess(false);
                            wvWeb.getSettings().setAllowFileAccessFromFileURLs(false);
                            wvWeb.getSettings().setAllowUniversalAccessFromFileURLs(false);
                            wvWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
                            wvWeb.getSettings().setDefaultTextEncodingName("utf-8");
                            wvWeb.setVisibility(View.VISIBLE);
                            wvWeb.setBackgroundColor(Color.TRANSPARENT);
                            // The page is loaded before the WebView is attached to llwv. The
                            // container's text color is applied after the WebView is added.
                            wvWeb.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "utf-8", "");
                            llwv.addView(wvWeb);
                            Utility.setViewGroupTextColor(llwv, ThemeSettings.textColorDefault(getDigiventsContext()));
                        }
                    }
                });
                if(attr.name == null){
                    continue;
                }
                currentView = llwv;
            }else if(attr.type.equals("VIDEO")){
                // Video attributes show a right-aligned "view video" label with an icon, on the
                // cell background unless the type is 3282. Tapping opens VideoViewActivity with
                // the value, cast to String, as pathVideo.
                final LinearLayout llwv = new LinearLayout(this);
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                lp.setMargins(m5px, m5px, m5px, m5px);
                lp.gravity = Gravity.RIGHT;
                llwv.setGravity(Gravity.RIGHT);
                llwv.setLayoutParams(lp);
                if(3282L != Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())) {
                    Drawable gd = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
                    if (android.os.Build.VERSION.SDK_INT < 23) {
                        llwv.setBackgroundDrawable(gd);
                    } else {
                        llwv.setBackground(gd);
                    }
                }
                TextView tv = new TextView(this);
                tv.setText(R.string.view_video);
                tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
                tv.setHeight((int)(35*Utility.getDensity(this)));
                tv.setCompoundDrawablePadding(1);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.video_icon), null);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getBaseContext(),VideoViewActivity.class);
                        i.putExtra("pathVideo", (String)attr.value);
                        startActivity(i);
                    }
                });
                llwv.addView(tv);
                Utility.setViewGroupTextColor(llwv, ThemeSettings.Cell.textColor(getDigiventsContext()));
                currentView = llwv;
            }else if(attr.type.equals("BOOKING")){
                // Each BOOKING attribute holds a session id. Only sessions where isBooking is true
                // and a start date is present are kept. They are grouped under their formatted
                // start date, so sessions on the same day share one group. A missing session or an
                // unparsable id throws, the error is printed, and the attribute is skipped.
                if(null == bookingList){
                    bookingList = new GroupedCollection();
                }
                try{
                    long idSessione = Long.parseLong(attr.value.toString());
                    // aggiungiamo la sessione al booking list
                    SessioneCheckin sc = getApplicationData().findSessioneCheckin(idSessione);
                    if(sc.isBooking()){
                        if(sc.getSessione_ValidoDal() != null){
                            // Passing true to formatDate decides the text used as the group key.
                            // Two sessions whose formatted text is equal end up in one group.
                            String date = DigiventsDateUtils.formatDate(OggettoActivity.this,sc.getSessione_ValidoDal(),true);
                            Item item = bookingList.findItem(date);
                            if(item == null){
                                item = bookingList.addItem(date);
                            }
                            Map<String,Object> ls = new HashMap<String, Object>();
                            ls.put("idSessione", attr.value);
                            ls.put("descrizione", sc.getNome());
                            if(sc.getSessione_ValidoDal() != null){
                                ls.put("start_date", sc.getSessione_ValidoDal());
                            }else{
                                ls.put("start_date", null);
                            }
                            // The end date is kept only when it is strictly after the start. A
                            // 10:00–09:00 or a 10:00–10:00 session stores null and is shown with
                            // its start time only.
                            if(sc.getSessione_ValidoAl() != null && sc.getSessione_ValidoAl().after(sc.getSessione_ValidoDal())){
                                ls.put("end_date", sc.getSessione_ValidoAl());
                            }else{
                                ls.put("end_date", null);
                            }
                            item.addItem(ls);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else{
                // Every other type (plain text, DATA, DOCUMENTO, URL and others) becomes a
                // TextView. Width starts as WRAP_CONTENT for titles and MATCH_PARENT otherwise,
                // then allineamento overrides it: C wraps and centers, L, R and J fill the width,
                // and J is drawn left-aligned. A C alignment on any text attribute also centers
                // the shared title row.
                final TextView tv = new TextView(this);
                int layout_width = LayoutParams.WRAP_CONTENT;
                int layout_height = LayoutParams.WRAP_CONTENT;
                if(attr.titolo){
                    layout_width = LayoutParams.WRAP_CONTENT;
                }else{
                    layout_width = LayoutParams.MATCH_PARENT;
                }
                if("C".equalsIgnoreCase(attr.allineamento)){
                    llTitle.setGravity(Gravity.CENTER);
                    layout_width = LayoutParams.WRAP_CONTENT;
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                }else if("L".equalsIgnoreCase(attr.allineamento)){
                    layout_width = LayoutParams.MATCH_PARENT;
                    tv.setGravity(Gravity.LEFT);
                } else if("R".equalsIgnoreCase(attr.allineamento)){
                    layout_width = LayoutParams.MATCH_PARENT;
                    tv.setGravity(Gravity.RIGHT);
                } else if("J".equalsIgnoreCase(attr.allineamento)) {
                    layout_width = LayoutParams.MATCH_PARENT;
                    tv.setGravity(Gravity.LEFT);
                }
                // Documents always fill the width, with the label right-aligned and vertically
                // centered next to the document icon.
                if("DOCUMENTO".equalsIgnoreCase(attr.type)){
                    layout_width = LayoutParams.MATCH_PARENT;
                    tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
                }
                LayoutParams lp = new LayoutParams(layout_width,layout_height);
                lp.setMargins(m5px,m5px,m5px,m5px);
                tv.setLayoutParams(lp);
                // Null values are skipped only after the layout params are prepared; no view is
                // produced for them.
                if(attr.value == null){
                    continue;
                }
                String text = attr.value.toString();
                if(attr.isTemplate || (text.contains("[[") && text.contains("]]"))){
                    text = Utility.replaceUserVars(getApplicationContext(),evtUser, text);
                }
                // buildLable decides whether the bold "label: " prefix is added further down.
                // Documents switch it off because their label already is their whole text.
                boolean buildLable = false;
                if(!attr.label.isEmpty()){
                    buildLable = true;
                }
                if("DATA".equalsIgnoreCase(attr.type)){
                    // DATA values are cast to java.util.Date and formatted with the device's date
                    // format, which replaces any template result.
                    text = DateFormat.getDateFormat(this).format((Date)attr.value);
                }else if("DOCUMENTO".equalsIgnoreCase(attr.type)){
                    // A document shows only its label, which defaults to the view_document string
                    // and is written back onto the attribute. The value is kept as the PDF
                    // reference for the click handler. text is nulled so the styling and link
                    // handling below are skipped.
                    if(!buildLable){
                        attr.label = getString(R.string.view_document);
                    }
                    buildLable = false;
                    String pdf = text;
                    text = null;
                    tv.setText(attr.label);
                    Drawable drw = getResources().getDrawable(R.drawable.documento);
                    tv.setHeight((int)(35*Utility.getDensity(this)));
                    tv.setCompoundDrawablePadding(1);
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drw, null);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TipoOggetto to = getApplicationData().findTipoOggetto((Long)oggetto.attrValueByName("IdTipoOggetto"));
                            Intent i = new Intent(getBaseContext(),PdfViewerActivity.class);
                            i.putExtra("pdf", pdf);
                            if(to != null){
                                i.putExtra("titolo", to.getLabelTipoOggetto());
                            }else{
                                i.putExtra("titolo", "");
                            }
                            i.putExtra("id", (Long)oggetto.attrValueByName("Id"));
                            startActivity(i);
                        }
                    });
                }
                // urlText captures the final text for the click handlers and for Linkify. It is
                // null for documents.
                final String urlText = text;
                if(text != null){
                    if(attr.titolo){
                        tv.setTextAppearance(this, R.style.FontTextTitolo);
                        tv.setTag(attr.name + "@@titolo");
                    }else{
                        tv.setTextAppearance(this, R.style.FontText);
                    }
                    tv.setText(text);
                    // Attributes whose lowercased name contains web or link, or whose type is URL,
                    // open HtmlActivity with the URL plus toolbar-position and back-button
                    // settings read from the object. Unless ID_EVENTO() is 355, the visible text
                    // is blanked to a single space and the width wraps.
                    if(attr.name.toLowerCase().contains("web") || attr.name.toLowerCase().contains("link") || "URL".equalsIgnoreCase(attr.type)){
                        if(getApplicationData().ID_EVENTO() != 355L){
                            tv.setText(" ");
                            tv.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                        }
                        tv.setClickable(true);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(OggettoActivity.this, HtmlActivity.class);
                                i.putExtra("url", urlText);
                                String param = Utility.getHtmlToolbarPositionFromObjKeySet(oggetto);
                                i.putExtra("TOOLBAR_POSITION",param);
                                param = Utility.getBackButtonVisibleFromObjKeySet(oggetto);
                                i.putExtra("BACK_BUTTON_VISIBLE",param);
                                startActivity(i);
                            }
                        });
                    }
                }
                if(buildLable){
                    // Prefixes the current text with the label and bolds the label plus ": ".
                    // Label Tel with text 123 gives "Tel: 123", bold from index 0 to 5.
                    SpannableString textConLabel = new SpannableString(attr.label + ": " + tv.getText());
                    textConLabel.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, attr.label.length()+2, 0);
                    tv.setText(textConLabel);
                }
                // Title attributes get 20 sp text and join the shared llTitle row. currentView
                // points at llTitle so the add-once check after the if chain can recognise it.
                if(attr.titolo){
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    lp.width = LayoutParams.WRAP_CONTENT;
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            llTitle.addView(tv);
                            Utility.setViewGroupTextColor(llTitle, ThemeSettings.textColorDefault(getDigiventsContext()));
                        }
                    });
                    currentView = llTitle;
                }else{
                    // Non-title text sits in a full-width wrapper with the cell background, except
                    // for type 3282, and the cell text color. The TextView's gravity follows
                    // allineamento: C centers, R right-aligns, and L, J or anything else
                    // left-aligns, always vertically centered.
                    final LinearLayout lltv = new LinearLayout(this);
                    LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                    llp.gravity = Gravity.CENTER_HORIZONTAL;
                    lltv.setLayoutParams(llp);
                    llp.setMargins(m5px,m5px,m5px,m5px);
                    if(3282L != Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())) {
                        Drawable gd = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
                        if (android.os.Build.VERSION.SDK_INT < 23) {
                            lltv.setBackgroundDrawable(gd);
                        } else {
                            lltv.setBackground(gd);
                        }
                    }

                    int gravity = Gravity.LEFT;
                    if("C".equalsIgnoreCase(attr.allineamento)){
                        gravity = Gravity.CENTER;
                    }else if("L".equalsIgnoreCase(attr.allineamento)){
                        gravity = Gravity.LEFT;
                    } else if("R".equalsIgnoreCase(attr.allineamento)){
                        gravity = Gravity.RIGHT;
                    }else if("J".equalsIgnoreCase(attr.allineamento)) {
                        gravity = Gravity.LEFT;
                    }
                    ((LinearLayout.LayoutParams)tv.getLayoutParams()).gravity = gravity|Gravity.CENTER_VERTICAL;
                    ((LinearLayout.LayoutParams)tv.getLayoutParams()).width = LayoutParams.MATCH_PARENT;
                    // Link-like rows show the label, or show_web_site when the label is empty,
                    // next to a 35 dp sitoweb icon, right-aligned. The whole wrapper is the tap
                    // target: URLs ending in .pdf open PdfViewerActivity titled with the label,
                    // and all others open HtmlActivity.
                    if((getApplicationData().ID_EVENTO() != 355L) && attr.name.toLowerCase().contains("web") || attr.name.toLowerCase().contains("link") || "URL".equalsIgnoreCase(attr.type)){
                        ImageView iv = new ImageView(this);
                        iv.setImageResource(R.drawable.sitoweb);
                        int ivsize = (int)(35*Utility.getDensity(this));
                        LayoutParams ivlp = new LayoutParams(ivsize,ivsize);
                        ivlp.setMargins(m5px,m5px,m5px,m5px);
                        iv.setLayoutParams(ivlp);
                        tv.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                        if(!attr.label.isEmpty()){
                            tv.setText(attr.label);
                        }else{
                            tv.setText(getString(R.string.show_web_site));
                        }
                        lltv.setGravity(Gravity.RIGHT);
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                lltv.setOrientation(LinearLayout.HORIZONTAL);
                                lltv.addView(tv);
                                lltv.addView(iv);
                                Utility.setViewGroupTextColor(lltv, ThemeSettings.Cell.textColor(getDigiventsContext()));
                            }
                        });
                        final String lbl = attr.label;
                        lltv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(urlText.toLowerCase().endsWith(".pdf")){
                                    Intent i = new Intent(getBaseContext(),PdfViewerActivity.class);
                                    i.putExtra("pdf", urlText);
                                    i.putExtra("titolo", lbl);
                                    i.putExtra("id", (Long)oggetto.attrValueByName("Id"));
                                    startActivity(i);
                                }else{
                                    Intent i = new Intent(OggettoActivity.this, HtmlActivity.class);
                                    i.putExtra("url", urlText);
                                    String param = Utility.getHtmlToolbarPositionFromObjKeySet(oggetto);
                                    i.putExtra("TOOLBAR_POSITION",param);
                                    param = Utility.getBackButtonVisibleFromObjKeySet(oggetto);
                                    i.putExtra("BACK_BUTTON_VISIBLE",param);
                                    startActivity(i);
                                }
                            }
                        });
                    }else{
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                lltv.addView(tv);
                                Utility.setViewGroupTextColor(lltv, ThemeSettings.Cell.textColor(getDigiventsContext()));
                            }
                        });
                    }
                    currentView = lltv;
                }
                // Posted after the text and the bold label are set, so Linkify runs on the final
                // text. Links are therefore searched in the final text, label included.
                if(urlText != null){
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(Linkify.addLinks(tv, Linkify.ALL)){
                                tv.setAutoLinkMask(Linkify.WEB_URLS);
                            }
                        }
                    });
                }
            }
            // The worker pauses 100 ms after each attribute that reaches this point; attributes
            // left by continue do not pause. An object with 20 such attributes spends at least 2
            // seconds in the loop before the booking list is drawn.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The shared title row is queued only once, the first time a title attribute produces
            // it. Every other view is queued each time it is produced.
            if(currentView != null){
                if(currentView == llTitle){
                    if(!titleAdded){
                        final View vvv = currentView;
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ll.addView(vvv);
                            }
                        });
                        titleAdded = true;
                    }
                }else{
                    final View vvv = currentView;
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ll.addView(vvv);
                        }
                    });
                }
            }else {
                System.out.println("v is null");
            }
        }
        // Groups are sorted by the start date of their first session, so they follow calendar
        // order.
        if(null != bookingList && bookingList.itemsCount() > 0){
            // The comparator casts start_date to Date without a null check. This holds because a
            // group is only created for a session whose start date is non-null, so each group's
            // first session has one.
            Collections.sort(bookingList.items(), new Comparator<Item>() {
                @Override
                public int compare(GroupedCollection.Item lhs, GroupedCollection.Item rhs) {
                    return ((Date) lhs.items().get(0).get("start_date")).compareTo((Date) rhs.items().get(0).get("start_date"));
                }
            });
            // Draws one group view per date from com_raltalix_myagenda_row_layout, on the cell
            // background with 5 dp margins. Each session gets a darker row, and a 5 dp Space
            // follows every session row.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater inflater = LayoutInflater.from(OggettoActivity.this);
                    Drawable bkGroup = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
                    Drawable bkSession = ThemeSettings.Cell.getBackgroundDrawableDark(getDigiventsContext());
                    int w = LayoutParams.MATCH_PARENT;
                    int h = LayoutParams.WRAP_CONTENT;
                    int m = Math.round(5 * Utility.getDensity(OggettoActivity.this));
                    LayoutParams lp = new LayoutParams(w, h);
                    lp.setMargins(m, m, m, m);
                    for (Item item : bookingList.items()) {
                        LinearLayout llDateGroup = (LinearLayout) inflater.inflate(R.layout.com_raltalix_myagenda_row_layout, null);
                        TextView tvGroupDate = (TextView) llDateGroup.findViewById(R.id.tvMyAgendaRowData);
                        LinearLayout llSessions = (LinearLayout) llDateGroup.findViewById(R.id.llMyAgendaRowSessions);
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            llDateGroup.setBackground(bkGroup);
                        } else {
                            llDateGroup.setBackgroundDrawable(bkGroup);
                        }
                        llDateGroup.setLayoutParams(lp);
                        // The group header shows the formatted date key in lower case.
                        tvGroupDate.setText(item.getGroupField().toLowerCase());
                        tvGroupDate.setTag("IS_CELL_TEXT");
                        List<Map<String, Object>> sessions = item.items();
                        for (Map<String, Object> session : sessions) {
                            RelativeLayout llSession = (RelativeLayout) inflater.inflate(R.layout.com_raltalix_oggetto_myagenda, null);
                            LinearLayout llMain = (LinearLayout) llSession.findViewById(R.id.ll_main);
                            LinearLayout llDates = (LinearLayout) llSession.findViewById(R.id.ll_dates);
                            TextView tvSessioneValidoDal = (TextView) llSession.findViewById(R.id.tvSessioneValidoDal);
                            TextView tvSessioneValidoAl = (TextView) llSession.findViewById(R.id.tvSessioneValidoAl);
                            TextView tvNomeSessione = (TextView) llSession.findViewById(R.id.tvNomeSessione);
                            TextAwesome tvIcon = (TextAwesome) llSession.findViewById(R.id.myagenda_icon_details);
                            // The main container is emptied and refilled with the name first and
                            // the dates row second, whatever order the layout declares.
                            llMain.removeAllViews();
                            llMain.addView(tvNomeSessione);
                            llMain.addView(llDates);
                            tvSessioneValidoDal.setTag("IS_CELL_TEXT");
                            tvSessioneValidoAl.setTag("IS_CELL_TEXT");
                            tvNomeSessione.setTag("IS_CELL_TEXT");
                            tvIcon.setTag("IS_CELL_TEXT");
                            if (android.os.Build.VERSION.SDK_INT >= 23) {
                                llSession.setBackground(bkSession);
                            } else {
                                llSession.setBackgroundDrawable(bkSession);
                            }
                            // Start and end use formatTime with false, while the appointment list
                            // in findAppuntamenti passes true.
                            tvSessioneValidoDal.setText(DigiventsDateUtils.formatTime(getDigiventsContext(),(Date)session.get("start_date"),false));
                            tvSessioneValidoDal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            // The end time is shown with a leading " - " only when it is after the
                            // start; otherwise that view is removed from layout with GONE. An
                            // empty or blank description hides the name in the same way.
                            if (null != session.get("end_date") && ((Date) session.get("end_date")).after((Date) session.get("start_date"))) {
                                tvSessioneValidoAl.setText(" - " + DigiventsDateUtils.formatTime(getDigiventsContext(),(Date)session.get("end_date"),false));
                                tvSessioneValidoAl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                tvSessioneValidoAl.setVisibility(View.GONE);
                            }
                            if (null != session.get("descrizione") && session.get("descrizione").toString().trim().length() > 0) {
                                tvNomeSessione.setText(session.get("descrizione").toString());
                                tvNomeSessione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                tvNomeSessione.setVisibility(View.GONE);
                            }
                            llSession.setTag(session.get("idSessione"));
                            llSession.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tag holds the raw attribute value. It is turned back
                                    // into text and parsed, so showBookingSessionView receives the
                                    // numeric session id.
                                    String idSessione = v.getTag().toString();
                                    Utility.showBookingSessionView(OggettoActivity.this, Long.parseLong(idSessione));
                                }
                            });
                            llSessions.addView(llSession);
                            // Divider
                            Space sp = new Space(OggettoActivity.this);
                            sp.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, m));
                            llSessions.addView(sp);
                        }
                        ll.addView(llDateGroup);
                        Utility.setViewGroupTextColor(llDateGroup, ThemeSettings.Cell.textColor(getDigiventsContext()));
                    }
                }
            });
        }
        // Posted after every attribute view and after the booking list, so the map setup, the
        // appointments and the rating are queued behind them. Appointment errors are printed
        // without stopping the rating step.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if(null != mMapFragment)
                    setUpMapIfNeeded();
                // The id is read again from the intent, defaulting to 0 when the extra is missing,
                // and is also used for the RatingView.
                long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
                try {
                    findAppuntamenti(ll, idOggetto);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // aggiunta voto in stelline (rating)
                try{
                    TipoOggetto to = getApplicationData().findTipoOggetto((Long) oggetto.attrValueByName("IdTipoOggetto"));
                    // The rating view is added only when the object's type reports isRating. An
                    // unknown type dereferences null here, and the exception is caught and
                    // printed.
                    if(to.isRating()){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RatingView rv = new RatingView(OggettoActivity.this, idOggetto, StatsManager.StatsType.MODULO);
                                ll.addView(rv);
                            }
                        });
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    public View getViewOggetto(Map<String,Object> oggetto){
        // The type is looked up from IdTipoOggetto and dereferenced in several branches below.
        TipoOggetto to = getApplicationData().findTipoOggetto((Long)oggetto.get("IdTipoOggetto"));
        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.com_raltalix_dynamic_row_layout, null, false);
        TextAwesome ivFrecciaLista = (TextAwesome) view.findViewById(R.id.ivFrecciaLista);
        ImageView ivDinamicRow = (ImageView) view.findViewById(R.id.ivDinamicRow);
        LinearLayout llDynamicRow = (LinearLayout) view.findViewById(R.id.llDynamicRow);
        LinearLayout llDynamicRowSubtitle = (LinearLayout) view.findViewById(R.id.llDynamicRowSubtitle);
        LinearLayout llDynamicRowTitle = (LinearLayout) view.findViewById(R.id.llDynamicRowTitle);
        RelativeLayout rlDynamicRow = (RelativeLayout) view.findViewById(R.id.rlivDinamicRow);
        // Resets the inflated row: the title and subtitle containers are emptied and re-added as
        // the only children of llDynamicRow, and the image slot starts hidden with the wait
        // placeholder.
        llDynamicRow.removeAllViews();
        llDynamicRowTitle.removeAllViews();
        llDynamicRowSubtitle.removeAllViews();
        llDynamicRow.addView(llDynamicRowTitle);
        llDynamicRow.addView(llDynamicRowSubtitle);
        ivDinamicRow.setImageResource(R.drawable.wait);
        ivDinamicRow.setVisibility(View.GONE);
        rlDynamicRow.setVisibility(View.GONE);

        // tmp receives the fields that have a key@@titolo companion first, then every remaining
        // key, so the loops below reach title fields first.
        Map<String,Object> tmp = new PositionPreserveMap<String, Object>();
        for(String key:oggetto.keySet()){
            if(oggetto.containsKey(key + "@@titolo")){
                tmp.put(key,oggetto.get(key));
            }
        }
        // When no field is marked as title, a synthetic Titolo text field with the type's label is
        // added: left-aligned, shown in preview and flagged as title. This gives every row a
        // title.
        if( tmp.isEmpty()){
            tmp.put("Titolo", to.getLabelTipoOggetto());
            tmp.put("Titolo" + "@@type", "TESTO");
            tmp.put("Titolo@@preview", true);
            tmp.put("Titolo@@titolo", true);
            tmp.put("Titolo@@allineamento", "L");
        }
        for(String key:oggetto.keySet()){
            if(!tmp.containsKey(key)){
                tmp.put(key, oggetto.get(key));
            }
        }

        // From here on the method works on the reordered copy. Writes below, such as filling a
        // missing title value, change the copy, not the caller's map.
        oggetto = tmp;

        // A map with a single key is drawn as a group label. The label is the gruppo value when
        // present; otherwise it is the label, or the description when the label is null, of the
        // type of the object found by Id. Lookup failures leave the text empty.
        if(oggetto.keySet().size() == 1){   // gruppo
            TextView tv = new TextView(view.getContext());
            if(oggetto.get("gruppo") == null) {
                try{
                    Long idOggetto = (Long) oggetto.get( "Id");
                    Map<String,Object> obj = getApplicationData().findOggetto(idOggetto);
                    if(null != obj) {
                        TipoOggetto to2 = getApplicationData().findTipoOggetto((Long) obj.get("IdTipoOggetto"));
                        String text = to2.getLabel();
                        if (text == null) {
                            text = to2.getDescrizione();
                        }
                        tv.setText(text);
                    }
                }catch(Exception e){
                    // nada niente
                }
            } else {
                tv.setText("" + oggetto.get("gruppo"));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT;
            lp.rightMargin = (int)(5*Utility.getDensity(this));
            tv.setLayoutParams(lp);
            tv.setTextAppearance(view.getContext(), R.style.FontTextLista);
            tv.setTextColor(ThemeSettings.Cell.textColor(getDigiventsContext()));
            // When ID_EVENTO() is 222, the text and the arrow are drawn white instead of in the
            // cell text color.
            if(getApplicationData().ID_EVENTO() == 222L){
                int color = (Color.WHITE);
                try{
                    tv.setTextColor(color);
                    ivFrecciaLista.setTextColor(color);
                }catch(Exception e){
                }
            }

            llDynamicRowTitle.addView(tv);
        } else if(!"BOOKING_SESSION".equalsIgnoreCase(to.getTag())){
            boolean imageAlreadySet = false;
            // Visits every plain field except Id. A field with a key@@invisible companion is
            // skipped unless it also has key@@preview.
            for(String key:oggetto.keySet()){
                if(!key.equals( "Id") &&
                        !key.contains("@@") &&
                        !(oggetto.keySet().contains( key + "@@invisible") && !oggetto.keySet().contains( key + "@@preview"))){
                    // A non-null gruppo value turns the whole row into a centered, transparent
                    // header with that text and no arrow or image, and returns at once without the
                    // common styling at the end.
                    String group = (String) oggetto.get("gruppo");
                    if(group != null){  // header
                        TextView tv = new TextView(view.getContext());
                        tv.setTextAppearance(view.getContext(), R.style.FontTextTitolo);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        lp.topMargin = (int)(5*Utility.getDensity(this));
                        tv.setGravity(Gravity.CENTER);
                        lp.gravity = Gravity.CENTER;
                        tv.setLayoutParams(lp);
                        tv.setText(group);
                        llDynamicRow.addView(tv);
                        llDynamicRow.setGravity(Gravity.CENTER);
                        llDynamicRow.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                        view.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
                        view.findViewById(R.id.rlivDinamicRow).setVisibility(View.GONE);
                        view.setBackgroundColor(view.getResources().getColor(android.R.color.transparent));
                        view.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                        Utility.setViewGroupTextColor(view, ThemeSettings.Cell.textColor(getDigiventsContext()));
                        return view;
                    }else{
                        // Ordinary rows give llDynamicRow vertically centered RelativeLayout
                        // params when the inflated layout supplied none.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)(llDynamicRow.getLayoutParams());
                        if(lp == null){
                            lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
                            llDynamicRow.setGravity(Gravity.CENTER_VERTICAL);
                            lp.addRule(RelativeLayout.CENTER_VERTICAL);
                            llDynamicRow.setLayoutParams(lp);
                        }
                    }
                    String type = (String) oggetto.get(key + "@@type");
                    // The image slot is shown when any value in the map equals IMMAGINE, which is
                    // how key@@type entries mark image fields. Only the first image field is
                    // loaded into it.
                    if(oggetto.values().contains("IMMAGINE")){
                        view.findViewById(R.id.rlivDinamicRow).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.rlivDinamicRow).setVisibility(View.GONE);
                    }
                    if("IMMAGINE".equalsIgnoreCase(type) && !imageAlreadySet){
                        imageAlreadySet = true;
                        try{
                            // drawableUrl with 1 produces the URL to load. An empty result leaves
                            // the slot hidden, and any exception moves on to the next field. The
                            // listener sets the delivered bitmap on the UI thread; on failure it
                            // makes the view visible, so the wait placeholder stays shown.
                            String url = Utility.drawableUrl(oggetto.get(key).toString(), 1);
                            if(!url.isEmpty()){
                                ivDinamicRow.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(url, ivDinamicRow, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                    }
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((ImageView)view).setImageBitmap(loadedImage);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }
                                });
                            }
                        }catch(Exception e){
                            continue;
                        }
                    }else if(oggetto.containsKey(key + "@@titolo")){
                        // detrmina la prima colonna
                        String text = "";
                        TipoOggetto to2 = getApplicationData().findTipoOggetto((Long)oggetto.get("IdTipoOggetto"));
                        if("HELP_DESK".equals(to2.getTag())){
                            text = to2.getLabel();
                        }else{
                            if(oggetto.get(key) == null){
                                String texto2 = to2.getLabel();
                                if(texto2 == null){
                                    texto2 = to2.getDescrizione();
                                }
                                oggetto.put(key, texto2);
                            }
                            text = oggetto.get(key).toString();
                        }
                        TextView tv = new TextView(view.getContext());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.CENTER_VERTICAL;
                        lp.rightMargin = (int)(5*Utility.getDensity(this));
                        tv.setLayoutParams(lp);
                        tv.setText(text + " ");
                        if(llDynamicRowTitle.getChildCount() > 0){
                            TextView tv2 = (TextView)llDynamicRowTitle.getChildAt(0);
                            tv2.setText(tv2.getText() + " " + tv.getText());
                        }else{
                            // The FontTextLista style is skipped when ID_EVENTO() is 304. The text
                            // color set after this applies in both cases.
                            if(getApplicationData().ID_EVENTO() != 304L) {
                                tv.setTextAppearance(view.getContext(), R.style.FontTextLista);
                            }
                            llDynamicRowTitle.addView(tv);
                        }
                        tv.setTextColor(ThemeSettings.Cell.textColor(getDigiventsContext()));
                        if(getApplicationData().ID_EVENTO() == 222L){
                            int color = (Color.WHITE);
                            try{
                                tv.setTextColor(color);
                                ivFrecciaLista.setTextColor(color);
                            }catch(Exception e){
                            }
                        }

                    }
                }
            }
        }else{
            // Rows for types tagged BOOKING_SESSION show only the type's label, with the same
            // append rule as title fields.
            String text = "";
            text  =  to.getLabel();
            TextView tv = new TextView(view.getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.rightMargin = (int)(5*Utility.getDensity(this));
            tv.setLayoutParams(lp);
            tv.setText(text + " ");
            if(llDynamicRowTitle.getChildCount() > 0){
                TextView tv2 = (TextView)llDynamicRowTitle.getChildAt(0);
                tv2.setText(tv2.getText() + " " + tv.getText());
            }else{
                if(getApplicationData().ID_EVENTO() != 304L){
                    tv.setTextAppearance(view.getContext(), R.style.FontTextLista);
                }
                llDynamicRowTitle.addView(tv);
            }
        }
        // Common styling for every row that did not return as a header: cell background, cell text
        // color, full width and a 5 dp top margin.
        Drawable gd = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
        if(Build.VERSION.SDK_INT >= 23) {
            view.setBackground(gd);
        } else {
            view.setBackgroundDrawable(gd);
        }
        Utility.setViewGroupTextColor(view, ThemeSettings.Cell.textColor(getDigiventsContext()));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Math.round(5 * Utility.getDensity(this)), 0, 0);
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * Adds a block listing the appointments findAppuntamentiRelatore returns for idOggetto,
     * grouped by day, to parent. It returns without adding anything for a null or empty list.
     * build's last runnable calls it with ll.
     */
    private void findAppuntamenti(ViewGroup parent, long idOggetto) {
        List<Appuntamento> agende = getApplicationData().findAppuntamentiRelatore(idOggetto);
        if(agende == null || agende.size() == 0){
            return;
        }
        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateFormat(this);
        GroupedCollection appuntamenti = new GroupedCollection();
        for(Appuntamento app: agende){
            // Groups are keyed by the start date in the device date format, so appointments on the
            // same day share one group whatever their times.
            String formattedDate = df.format(app.getDataOra().getTime());
            Item item = appuntamenti.findItem(formattedDate);
            if(null == item){
                item = appuntamenti.addItem(formattedDate);
            }
            Map<String,Object> ls = new HashMap<String, Object>();
            ls.put("idSessione", app.getId());
            ls.put("descrizione", app.getTitolo());
            ls.put("start_date", app.getDataOra());
            ls.put("end_date", app.getDataOraFine());
            item.addItem(ls);
        }
        // Here start_date holds a Calendar, unlike the booking maps, which hold Date, hence the
        // different cast. Each group is ordered by the first appointment added to it, in the order
        // findAppuntamentiRelatore returned them.
        Collections.sort(appuntamenti.items(), new Comparator<Item>() {
            @Override
            public int compare(GroupedCollection.Item lhs, GroupedCollection.Item rhs) {
                return ((Calendar) lhs.items().get(0).get("start_date")).compareTo((Calendar) rhs.items().get(0).get("start_date"));
            }
        });
        LayoutInflater inflater = LayoutInflater.from(this);
        Drawable bgGroup = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
        Drawable bgSession = ThemeSettings.Cell.getBackgroundDrawableDark(getDigiventsContext());
        int w = LayoutParams.MATCH_PARENT;
        int h = LayoutParams.WRAP_CONTENT;
        int m = Math.round(5 * Utility.getDensity(OggettoActivity.this));
        // m is 5 dp and m2 is 20 dp. At density 2.0 the block gets 10 px side margins and 40 px
        // above and below, each day group a 10 px bottom margin, and the session list 10 px
        // margins all round.
        int m2 = Math.round(20 * Utility.getDensity(OggettoActivity.this));
        LayoutParams lp3 = new LayoutParams(w,h);
        lp3.setMargins(0, 0, 0, m);
        LayoutParams lp2 = new LayoutParams(w,h);
        lp2.setMargins(m, m2, m, m2);
        ViewGroup viewGroupAgende = (ViewGroup) inflater.inflate(R.layout.layout_appuntamenti_associati, null);
        viewGroupAgende.setLayoutParams(lp2);
        Utility.setViewGroupTextColor(viewGroupAgende, ThemeSettings.textColorDefault(getDigiventsContext()));
        LayoutParams lp = new LayoutParams(w,h);
        lp.setMargins(m, m, m, m);
        for(Item item:appuntamenti.items()){
            LinearLayout llDateGroup = (LinearLayout) inflater.inflate(R.layout.com_raltalix_myagenda_row_layout, null);
            TextView tvGroupDate = (TextView) llDateGroup.findViewById(R.id.tvMyAgendaRowData);
            LinearLayout llSessions = (LinearLayout) llDateGroup.findViewById(R.id.llMyAgendaRowSessions);
            if(android.os.Build.VERSION.SDK_INT >= 23){
                llDateGroup.setBackground(bgGroup);
            }else{
                llDateGroup.setBackgroundDrawable(bgGroup);
            }
            tvGroupDate.setText(item.getGroupField());
            List<Map<String,Object>> sessions = item.items();
            for(Map<String,Object> session:sessions){
                RelativeLayout llSession = (RelativeLayout) inflater.inflate(R.layout.com_raltalix_oggetto_myagenda, null);
                TextView tvSessioneValidoDal = (TextView) llSession.findViewById(R.id.tvSessioneValidoDal);
                TextView tvSessioneValidoAl = (TextView) llSession.findViewById(R.id.tvSessioneValidoAl);
                TextView tvNomeSessione = (TextView) llSession.findViewById(R.id.tvNomeSessione);
                if(android.os.Build.VERSION.SDK_INT >= 23){
                    llSession.setBackground(bgSession);
                }else{
                    llSession.setBackgroundDrawable(bgSession);
                }
                Calendar startDate = (Calendar) session.get("start_date");
                Calendar endDate = (Calendar) session.get("end_date");
                tvSessioneValidoDal.setText(DigiventsDateUtils.formatTime(OggettoActivity.this,startDate.getTime(),true));
                tvSessioneValidoDal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // The null test on the map value runs before endDate.after, so a missing end hides
                // the end view instead of failing.
                if(null != session.get("end_date") && endDate.after(startDate)){
                    tvSessioneValidoAl.setText(" - " + DigiventsDateUtils.formatTime(OggettoActivity.this,endDate.getTime(),true));
                    tvSessioneValidoAl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }else{
                    tvSessioneValidoAl.setVisibility(View.GONE);
                }
                if(null != session.get("descrizione") && session.get("descrizione").toString().trim().length()>0){
                    tvNomeSessione.setText(session.get("descrizione").toString());
                    tvNomeSessione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }else{
                    tvNomeSessione.setVisibility(View.GONE);
                }
                // Tapping an appointment opens AgendaActivity with IdAppuntamento set to the id
                // stored in the tag, which the click handler casts to Long.
                llSession.setTag(session.get("idSessione"));
                llSession.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long id = (Long)v.getTag();
                        Intent i = new Intent(OggettoActivity.this,AgendaActivity.class);
                        i.putExtra("IdAppuntamento",id);
                        startActivity(i);
                    }
                });
                LayoutParams llSessionLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                llSessionLp.setMargins(0, Math.round(5 * Utility.getDensity(OggettoActivity.this)), 0, 0);
                llSession.setLayoutParams(llSessionLp);
                llSessions.addView(llSession);
                llSessions.setLayoutParams(lp);
            }
            llDateGroup.setLayoutParams(lp3);
            Utility.setViewGroupTextColor(llDateGroup, ThemeSettings.Cell.textColor(getDigiventsContext()));
            viewGroupAgende.addView(llDateGroup);
        }
        parent.addView(viewGroupAgende);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_oggetto);
        final LinearLayout ll = (LinearLayout) findViewById(R.id.llOggetti);
        long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
        evtUser = getApplicationData().USER_FULL();
        if(null == oggetto){
            final Map<String,Object> mapObject = getApplicationData().findOggetto(idOggetto);
            if(null != mapObject){
                oggetto = new Oggetto();
                for(String key: mapObject.keySet()){
                    if(!key.contains("@@")){
                        oggetto.addFieldFromMap(key, mapObject);
                    }
                }
                oggetto.sortAttributi();
            }
        }
        // If the id matches no object, nothing is built and only the empty layout is shown.
        if(oggetto != null){
            long idTipoOggetto = (Long) oggetto.attrValueByName("IdTipoOggetto");
            TipoOggetto to = getApplicationData().findTipoOggetto(idTipoOggetto);
            // Types tagged USER_CUSTOM_FIELD show the type label in the otherwise hidden title
            // view.
            if(null != to && "USER_CUSTOM_FIELD".equalsIgnoreCase(to.getTag())){
                final TextView tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
                tvTitoloList.setText(to.getLabelTipoOggetto());
                tvTitoloList.setVisibility(View.VISIBLE);
            }
            // The progress dialog covers build on a separate thread. Any Throwable from build is
            // printed and the dialog still closes. Views that build posted may still be waiting to
            // be attached when it closes.
            final ProgressDialog pd = ProgressDialog.show(OggettoActivity.this,getString(R.string.app_name),getString(R.string.download_data));
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        build(ll);
                    }catch(Throwable t){
                        t.printStackTrace();
                    }
                    if(null != pd) {
                        pd.dismiss();
                    }
                }
            });
            t.start();
        }
    }

    @Override
    protected boolean showShareButton() {
        return getConfigConstants().BOOKMARKS;
    }

    @Override
    protected void buildPopupMenu(View v) {
        boolean share = false;
        boolean download = false;
        popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.share_button_menu);
        // sottomenu di aggiunta e rimozione dai preferiti
        long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
        List<Map<String,Object>> bookmarks = IoUtils.readBookmarks(getDigiventsContext());
        boolean oggettoTrovato = false;
        for(Map<String,Object> item:bookmarks){
            // Bookmarks store the type as "Oggetto" and the id as text, so idOggetto is compared
            // as its decimal string; 42 matches "42".
            if(item.get("tipo").equals("Oggetto") && item.get("id").equals(idOggetto + "")){
                oggettoTrovato = true;
                break;
            }
        }
        MenuItem mi = popupMenu.getMenu().findItem(R.id.share);
        if(null != mi){
            mi.setVisible(share);
        }
        mi = popupMenu.getMenu().findItem(R.id.download);
        if(null != mi){
            mi.setVisible(download);
        }
        mi = popupMenu.getMenu().findItem(R.id.add_to_bookmarks);
        if(null != mi){
            mi.setVisible(!oggettoTrovato);
        }
        mi = popupMenu.getMenu().findItem(R.id.remove_from_bookmarks);
        if(null != mi){
            mi.setVisible(oggettoTrovato);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                if(item.getItemId() == R.id.add_to_bookmarks){
                    OggettoActivity.this.addToBookmark();
                }else if(item.getItemId() == R.id.remove_from_bookmarks){
                    OggettoActivity.this.removeFromBookmarks();
                }else{
                    result = false;
                }
                return result;
            }
        });
        popupMenu.show();
    }

    /**
     * Saves a bookmark with type Oggetto and the id as text. An id of 0 or less, including the
     * default when the extra is missing, saves nothing. Write errors are printed and otherwise
     * ignored.
     */
    private void addToBookmark(){
        long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
        if(idOggetto > 0){
            try{
                IoUtils.saveBookmark(getDigiventsContext(), "Oggetto", idOggetto + "");
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the bookmark stored by addToBookmark, with the same id check and the same error
     * handling.
     */
    private void removeFromBookmarks(){
        long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
        if(idOggetto > 0){
            try{
                IoUtils.deleteBookmark(getDigiventsContext(), "Oggetto", idOggetto + "");
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        if (wvWeb != null) {
            wvWeb.pauseTimers();
            if(Build.VERSION.SDK_INT >= 11){
                wvWeb.onPause();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (wvWeb != null) {
            try {
                ((ViewGroup) wvWeb.getParent()).removeView(wvWeb);
            } catch (Exception e) {

            }
            try {
                wvWeb.removeAllViews();
            } catch (Exception e) {
            }
            wvWeb.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (wvWeb != null) {
            if(Build.VERSION.SDK_INT >= 11){
                wvWeb.onResume();
            }
            wvWeb.resumeTimers();
        }
        super.onResume();
        if(null != mMapFragment){
            setUpMapIfNeeded();
        }
    }

    /**
     * Obtains the map from the {@link SupportMapFragment}, if it has not been obtained yet,
     * sizes the fragment view and calls {@link #setUpMap()} once the map is ready.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
            // The fragment is looked up again by its tag instead of reusing the field, so the one
            // registered in the fragment manager is used.
            if (null != mMapFragment) {
                mMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mMap = googleMap;
                        // The map view's height is 65% of the display width, 702 px on a 1080 px
                        // display, with 5 dp margins on the left, top and right. The cast requires
                        // the fragment's view to sit in a LinearLayout such as llOggetti.
                        mMapFragment.getView().getLayoutParams().height = (int) (Utility.getDisplaySize(OggettoActivity.this).x * 0.65);
                        ((LinearLayout.LayoutParams)(mMapFragment.getView().getLayoutParams())).leftMargin = Math.round(5 * Utility.getDensity(OggettoActivity.this));
                        ((LinearLayout.LayoutParams)(mMapFragment.getView().getLayoutParams())).topMargin = Math.round(5 * Utility.getDensity(OggettoActivity.this));
                        ((LinearLayout.LayoutParams)(mMapFragment.getView().getLayoutParams())).rightMargin = Math.round(5 * Utility.getDensity(OggettoActivity.this));
                        mMapFragment.getView().requestLayout();
                        try {
                            MapsInitializer.initialize(OggettoActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        setUpMap();
                    }
                });
            }
        }
    }

    /**
     * Adds a marker at {@link #latLon}, moves the camera onto it and starts navigation
     * when the marker is tapped.
     * <p/>
     * This should only be called when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
        // latLon must be "lat,lon" with a dot as decimal separator: "45.46,9.19" puts the marker
        // at 45.46, 9.19, and the camera zooms to level 15. Fewer than two parts, or non-numeric
        // text, throws.
        double lat = Double.parseDouble(latLon.split(",")[0]);
        double lon = Double.parseDouble(latLon.split(",")[1]);
        final MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
        mMap.addMarker(marker);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon),15));
        final String pos = marker.getPosition().latitude + "," +  marker.getPosition().longitude;
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Tapping the marker starts a navigation intent to its position. Returning false
                // keeps the map's default marker-click behaviour as well.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+pos));
                startActivity(i);
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When the activity was opened with fromLogin, back starts HomeActivity instead of the
        // default back handling, and this activity is not finished here.
        if(getIntent().getBooleanExtra("fromLogin", false)){
            startActivity(new Intent(this,HomeActivity.class));
        }else{
            super.onBackPressed();
        }
    }
}
