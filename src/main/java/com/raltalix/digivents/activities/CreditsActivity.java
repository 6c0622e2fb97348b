/*
 * Shows credits HTML taken from the application data group tagged "credits" in a WebView, and
 * opens link taps in outside apps through ACTION_VIEW intents. The lifecycle overrides pause,
 * resume, detach and destroy the WebView along with the activity.
 */
package com.raltalix.digivents.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.TipoOggetto;

import java.util.List;
import java.util.Map;

public class CreditsActivity extends DeaActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_credits);

        webView = (WebView)findViewById(R.id.vwHtml);
        List<TipoOggetto> cats = getDigiventsContext().getApplicationData().getGruppi();
        TipoOggetto contatti = null;
        // There is no break, so when several groups carry the tag the last one wins.
        for (TipoOggetto c : cats) {
            if ("credits".equalsIgnoreCase(c.getTag())) {
                contatti = c;
            }
        }

        // Without a credits group the WebView is left unconfigured and empty.
        if (contatti != null) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSupportZoom(false);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.putExtra("no_main", true);
                    startActivity(i);
                    return true;
                }
            });
            webView.setWebChromeClient(new WebChromeClient());
            // Loads the "HTML" entry of the group's first object as HTML with an empty base URL;
            // the string concatenation turns a missing entry into the text "null".
            webView.loadDataWithBaseURL("", "" + ((Map) contatti.getOggetti().get(0)).get("HTML"), "text/html", "utf-8", "");
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        // WebView onResume and onPause exist from API 11; the timers, which the WebView uses for
        // all its instances, are resumed on every level.
        if(android.os.Build.VERSION.SDK_INT >= 11){
            webView.onResume();
        }
        webView.resumeTimers();
        super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onPause() {
        webView.pauseTimers();
        if(android.os.Build.VERSION.SDK_INT >= 11){
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The WebView is detached from its parent and its children are cleared before destroy, and
        // errors in those two steps are ignored.
        try {
            ((ViewGroup) webView.getParent()).removeView(webView);
        } catch (Exception ex) {
        }
        try {
            webView.removeAllViews();
        } catch (Exception ex) {
        }
        webView.destroy();
        super.onDestroy();
    }
}
