/*
 * Hosts a WebView that shows either inline HTML passed in the intent or a URL, and sends many
 * kinds of links out of the page to native screens, viewers or external apps. onCreate configures
 * the WebView, attaches CustomWebViewClient and MyWebChromeClient, adds user and device parameters
 * to the URL through buildQueryString and loads it; the client adds the same parameters again to
 * every link it keeps inside the WebView. currentUrl is shared state: onCreate sets it, each
 * intercepted link, finished page, UPO toggle and back press rewrites it, and updateUpoState reads
 * it. File uploads requested by the page pass from onShowFileChooser through the permission
 * callback to openFileInput, and the stored callback is answered in onActivityResult or by the
 * dialog's cancel button. QR scans started from links also come back through onActivityResult,
 * under request code 101.
 */
package com.raltalix.digivents.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class HtmlActivity extends DeaActivity {

	/**
	 * Intent extra key for inline markup; when it is present, onCreate loads it with loadData and
	 * skips the whole URL branch, including the network check.
	 */
	public final static String HTML = "html";
	/**
	 * Intent extra key for the address to load; onPostExecute in the check-in flow reuses it to
	 * start a new instance of this activity on a returned URL.
	 */
	public final static String URL = "url";
	/**
	 * The address the WebView is showing. It stays null when neither extra is given; onCreate,
	 * shouldOverrideUrlLoading, onPageFinished, the UPO button and onBackPressed all rewrite it.
	 */
	private String currentUrl;
	/**
	 * Accepted values are "top", "bottom" (used when the extra is missing) and "none", compared
	 * ignoring case in buildToolbarHtml; any other value enables the toolbar but leaves its layout
	 * rules unchanged.
	 */
	public final static String PARAM_TOOLBAR_POSITION = "TOOLBAR_POSITION";

	private WebView webView;
	/**
	 * Non-null only while the page shows a fullscreen view through onShowCustomView; inCustomView
	 * tests this field, and onBackPressed and onStop use that test.
	 */
	private View mCustomView;
	private FrameLayout customViewContainer;
	/**
	 * Kept so onHideCustomView can tell the WebView that the fullscreen view was closed.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;
	private CustomWebViewClient mWebViewClient;
	/**
	 * At most one wait dialog is tracked: onPageStarted creates one only when this is null, and
	 * onPageFinished dismisses it and sets it back to null.
	 */
	private ProgressDialog progressDialog;
	private MyWebChromeClient mWebChromeClient;

	/**
	 * True only when buildToolbarHtml placed the page toolbar; onConfigurationChanged changes the
	 * toolbar's visibility only in that case.
	 */
	private boolean toolbarHtmlEnabled;
	private TextAwesome historyBackButton;
	private TextAwesome historyNextButton;
	private TextAwesome pageRefreshButton;

    /**
     * Read from the intent in onCreate; when false, updateUpoState does nothing and the extra
     * action bar button is left alone.
     */
    private boolean isModuloSocial;

	/**
	 * Disabled icons are set to GONE, so they leave the layout instead of appearing greyed out.
	 * Null icons are skipped because the buttons are looked up only when the toolbar position is
	 * not "none".
	 */
	private void setIconEnabled(TextAwesome icon, boolean enabled) {
		if (icon != null) {
			icon.setEnabled(enabled);
			if(enabled) {
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
		}
	}

	public void onHistoryBack(View v) {
		if(webView.canGoBack()) {
			webView.goBack();
		}
	}

	public void onHistoryNext(View v) {
		if(webView.canGoForward()) {
			webView.goForward();
		}
	}

    /**
     * Shows the extra action bar button as a toggle for the UPO=1 query parameter. The lowercase
     * match needs "upo=1" right after '?' or '&' and then either the end of the string or '&':
     * "page?a=2&upo=1" matches, "page?upo=10" does not.
     */
    private void updateUpoState() {
        if(isModuloSocial) {
            // Computed once per call and captured by the listener, so the button acts on the state
            // at setup time; onPageFinished and each intercepted link call this method again to
            // refresh it.
            final boolean isUpo = currentUrl != null && currentUrl.toLowerCase().matches(".*[?&]upo=1(&.*)?");
            ViewGroup abarContainer = (ViewGroup) findViewById(R.id.actionbar);
            TextAwesome btnExtra = (TextAwesome) abarContainer.findViewById(R.id.button_extra);
            btnExtra.setVisibility(View.VISIBLE);
            btnExtra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isUpo) {
                        // Removes the parameter: "page?UPO=1&a=2" becomes "page?a=2" through the
                        // "$1" group, and "page?a=2&upo=1" becomes "page?a=2&", which the second
                        // replace trims to "page?a=2".
                        currentUrl = currentUrl.replaceAll("(?i)([?&])UPO=1&?", "$1").replaceAll("[?&]$", "");
                        webView.loadUrl(currentUrl);
                    } else {
                        currentUrl = Utility.checkUrlParameters(currentUrl, "UPO", "1");
                        webView.loadUrl(currentUrl);
                    }
                }
            });
            // The icon shows the mode that is active now: the single-user glyph while UPO=1 is on,
            // the group glyph otherwise.
            if(isUpo) {
                btnExtra.setText(R.string.fa_user);
            } else {
                btnExtra.setText(R.string.fa_users);
            }
        }
    }

	public void onPageRefresh(View v) {
		webView.reload();
	}

	/**
	 * Sets up the screen and the WebView, then decides from the intent whether to load inline
	 * HTML, hand off to another activity (HLS stream or PDF), or load a URL that has been given
	 * its parameters.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_html);
		// webView must be looked up before buildToolbarHtml runs, because that method reads and
		// edits the WebView's RelativeLayout parameters.
		webView = (WebView) findViewById(R.id.web_view);
		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

		// With LOCK_NAVIGATION the drawer stays closed and its menu button is hidden, so the page
		// is the only way to move on.
		if(getIntent().getBooleanExtra("LOCK_NAVIGATION", false)) {
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.relativeLayoutMain);
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			View hamburgerButton = findViewById(R.id.menu_button);
			hamburgerButton.setVisibility(View.GONE);
		}
		buildToolbarHtml();

		// Any exception in the setup below is logged and leaves progressDialog null, so a failure
		// part-way can leave the WebView without a page and without a wait dialog.
		try {
            isModuloSocial = getIntent().getBooleanExtra("isModuloSocial", false);
            currentUrl = getIntent().getStringExtra(URL);
            // For event 665, a social page whose URL contains ID_W=340 starts with the UPO=1
            // parameter already added and the extra button hidden.
            if (isModuloSocial && getApplicationData().ID_EVENTO() == 665 && currentUrl.toUpperCase().contains("ID_W=340")) {
                currentUrl = Utility.checkUrlParameters(currentUrl, "UPO", "1");
                ViewGroup abarContainer = (ViewGroup) findViewById(R.id.actionbar);
                TextAwesome btnExtra = (TextAwesome) abarContainer.findViewById(R.id.button_extra);
                btnExtra.setVisibility(View.GONE);
            }
			// For event 595, a map editor URL carrying that coordinate is replaced by a fixed map
			// URL before anything else checks it.
			if(getDigiventsContext().getApplicationData().ID_EVENTO()==595) {
				if(currentUrl.toLowerCase().startsWith("https://www.google.com/maps/d/edit?hl=es") &&
						currentUrl.contains("41.3807075635778")) {
					currentUrl = "https://www.google.com/maps/d/edit?hl=es&mid=1LaOc1z-r724gd-aqRBFcidkyojZtl6eP&ll=41.3807075635778,2.128110702391041&z=16";
				}
			}
			// Pages on YouTube or Vimeo, or ending in video.html, may rotate freely so video can
			// be watched in landscape.
			if(currentUrl!=null) {
				if(currentUrl.toLowerCase().contains("youtube.com") || currentUrl.toLowerCase().contains("vimeo.com") || currentUrl.toLowerCase().endsWith("video.html")) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
			String html = getIntent().getStringExtra(HTML);
			webView.setBackgroundColor(Color.TRANSPARENT);

			// Force links and redirects to open in the WebView instead of in a browser
			mWebViewClient = new CustomWebViewClient(this);
			// The client returns true for every link in shouldOverrideUrlLoading, so every
			// navigation from the page passes through its routing.
			webView.setWebViewClient(mWebViewClient);

			mWebChromeClient = new MyWebChromeClient();
			webView.setWebChromeClient(mWebChromeClient);

			// Clear webview cache
			webView.clearCache(true);
			// Focus in touch mode lets form fields in the page receive keyboard input.
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			// Rotazione schermo richiesta da JavaScript
			if(getDigiventsContext().getApplicationData().ID_EVENTO()==453) {
				// The JavaScript bridge is added only for event 453; page scripts call
				// AndroidWrapper.rotate() to switch orientation, and onBackPressed undoes
				// landscape for the same event.
				webView.addJavascriptInterface(new AndroidJsWrapperMediolanum(this), "AndroidWrapper");
			}
			// DOM storage is enabled so pages that keep state in localStorage or sessionStorage
			// work.
			webView.setSaveEnabled(true);

			webView.getSettings().setDomStorageEnabled(true);

			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);

			webView.getSettings().setJavaScriptEnabled(true);

			// File URLs may be opened, but scripts on file pages get no access to other file URLs
			// or to other origins.
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			webView.getSettings().setLoadWithOverviewMode(true);
			// The mixed-content setting exists only from API 21, hence the version check.
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}

			// Inline HTML is loaded without a base URL; the background is made transparent again
			// after loading.
			if (html != null) {
				webView.loadData(html, "text/html", "utf-8");
				webView.setBackgroundColor(Color.TRANSPARENT);
			} else {
				// When offline, a toast is shown and onCreate returns before the font setup and
				// the wait dialog at the end, so no dialog appears.
				if(!IoUtils.isNetworkConnected(getDigiventsContext())) {
					String message = getResources().getString(R.string.download_error);
					Utility.showToast(this, message);
					return;
				}

				if(!currentUrl.startsWith("http") && !currentUrl.startsWith("file://")) {
					currentUrl="http://" + currentUrl;
				}

				// HLS playlists go to VideoActivity instead of the WebView; NO_HISTORY keeps the
				// player out of the back stack, and this activity stays underneath with an empty
				// WebView.
				if(currentUrl.endsWith("m3u8")) {
					Intent intent = new Intent(HtmlActivity.this, VideoActivity.class);
					intent.putExtra("urlVideo", currentUrl);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
					return;
				}
				if (getDigiventsContext().getApplicationData().ID_EVENTO() == getConfigConstants().EVT_BBR && !currentUrl.equalsIgnoreCase("http://webmail.customer-one.example")) {
					webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
					webView.getSettings().setLoadWithOverviewMode(true);
				}

				// PDF links never reach the WebView. For events other than EVT_BBR the in-app
				// viewer gets the address with '+' turned into "%20" and "%2F" into '/', so
				// "a+b%2Fc.pdf" becomes "a%20b/c.pdf".
				if(currentUrl.toLowerCase().endsWith("pdf")) {
					if (getDigiventsContext().getApplicationData().ID_EVENTO() != getConfigConstants().EVT_BBR) {
						Intent i = new Intent(getBaseContext(), PdfViewerActivity.class);

						String pdf = currentUrl.replaceAll("\\+", "%20").replaceAll("%2F","/");
						i.putExtra("pdf", pdf);
						i.putExtra("titolo","PDF");
						startActivity(i);
						return;
					} else {
						// For EVT_BBR the PDF is downloaded on a worker thread with the saved
						// AUTH_COOKIE preference and opened in an external app; the wait dialog is
						// dismissed after both success and failure.
						final String pdf = currentUrl.replaceAll("\\+", "%20").replaceAll("%2F","/");
						final ProgressDialog prd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									String cookie = Utility.loadUserPreference(getApplicationContext(), "AUTH_COOKIE");
									File file = null;
									if(pdf.startsWith("http")) {
										 file = IoUtils.saveFileToSdCard(getDigiventsContext(), pdf, cookie);
									} else {
										// A path without an http scheme is treated as relative to
										// ApplicationData_V2.PUBLIC_PAHT_URL.
										file = IoUtils.saveFileToSdCard(getDigiventsContext(),ApplicationData_V2.PUBLIC_PAHT_URL + pdf, cookie);
									}
									final File file2 = file;
									prd.dismiss();

									// Starting the viewer activity is moved back to the UI thread
									// after the download finishes on the worker.
									HtmlActivity.this.runOnUiThread(new Runnable() {
										public void run() {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setDataAndType(Uri.fromFile(file2), Utility.getContentType(file2.getName()));
											startActivity(intent);
										}
									});
								} catch (Exception e) {
									prd.dismiss();
									e.printStackTrace();
								}
							};
						});
						t.start();
						return;
					}
				}

				// The wide viewport lets pages with a viewport meta tag set their own width
				// instead of the WebView's default.
				webView.getSettings().setUseWideViewPort(true);

				if (currentUrl.equalsIgnoreCase("http://www.eventsapp-site.example/repository/customer-two/consumatori/index.html") ||
						currentUrl.equalsIgnoreCase("http://www.sviluppoeconomico.gov.it/index.php?option=com_content&view=article&viewType=1&idarea1=593&idarea2=0&idarea3=0&idarea4=0&andor=AND&sectionid=0&andorcat=AND&partebassaType=0&idareaCalendario1=0&MvediT=1&showMenu=1&showCat=1&showArchiveNewsBotton=0&idmenu=2263&id=2012688")) {
					webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
					webView.getSettings().setLoadWithOverviewMode(true);
				}
				//Costruisco l'url uniformando il passaggio dei parametri
				currentUrl = buildQueryString(currentUrl);
				// For event 222, the PASSWORD value is added as "id": "page" becomes "page?id=..."
				// and "page?a=1" becomes "page?a=1&id=...". This is skipped when "?id=" is already
				// present.
				if(getDigiventsContext().getApplicationData().ID_EVENTO()==222 && !currentUrl.contains("?id=")) {
					if(currentUrl.contains("?")) {
						currentUrl = currentUrl + "&id=" + getDigiventsContext().getApplicationData().PASSWORD();
					} else {
						currentUrl = currentUrl + "?id=" + getDigiventsContext().getApplicationData().PASSWORD();
					}
				}
				// YouTube embeds are loaded with rel and showinfo set and never get the host
				// rewrite in the other branch.
				if(currentUrl.toLowerCase().contains("//www.youtube.com/embed/")) {
					currentUrl = Utility.checkUrlParameters(currentUrl, "rel", "0");
					currentUrl = Utility.checkUrlParameters(currentUrl, "showinfo", "0");
					webView.loadUrl(currentUrl);
				} else {
					if(!currentUrl.contains("getYoutubeVideo")) {
						currentUrl = currentUrl.replaceAll("//export.", "//cms.");
					}

					webView.loadUrl(currentUrl);
				}

				// Runs after the load is started so the UPO button matches the URL that was just
				// decided.
				updateUpoState();
			}

			// The app font is applied over the whole root view, including the action bar and the
			// page toolbar.
			ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
			Utility.setAppFont(mContainer, this);

			// The wait dialog is created here, so onPageStarted, which creates one only when the
			// field is null, does not open a second; onPageFinished dismisses it.
			progressDialog = Utility.showWaitDialog(this, true);
		} catch( Exception e) {
			progressDialog = null;
			e.printStackTrace();
		}
	}

	/**
	 * In landscape the action bar and the page toolbar are hidden to give the page the full
	 * height; going back to portrait shows them again and lets the orientation follow the sensor.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.actionbar_container).setVisibility(View.VISIBLE);
			if (toolbarHtmlEnabled) {
				findViewById(R.id.toolbar_html).setVisibility(View.VISIBLE);
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			findViewById(R.id.actionbar_container).setVisibility(View.GONE);
			if (toolbarHtmlEnabled) {
				findViewById(R.id.toolbar_html).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The header image is shown only when the MOSTRA_HEADER extra is true; when it is missing the
	 * result is false.
	 */
	@Override
	public boolean showHeaderImage() {
		return getIntent().hasExtra("MOSTRA_HEADER") ? getIntent().getBooleanExtra("MOSTRA_HEADER", false) : false;
	}

	/**
	 * Matches the first-party host or any of its subdomains, ignoring case. The dot in the
	 * endsWith checks means a host that only ends with the same letters, without a dot before
	 * them, does not match. A URL with no parsable host returns false.
	 */
	private static boolean isEventsAppHost(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		return host.equals("eventsapp.example") || host.endsWith(".eventsapp.example")
				|| host.equals("eventsapp-cloud.example") || host.endsWith(".eventsapp-cloud.example");
	}

	/**
	 * Adds query parameters for each URL loaded in the WebView, in three exclusive cases: YouTube
	 * embeds get rel=0, showinfo=0 and autoplay=1; first-party hosts or event 661 get user,
	 * device, screen and location values; event 453 gets only uid. Any other URL is returned
	 * unchanged.
	 */
	private String buildQueryString(String url) {
		if(url.toLowerCase().contains("//www.youtube.com/embed/")) {
			url = Utility.checkUrlParameters(url, "rel", "0");
			url = Utility.checkUrlParameters(url, "showinfo", "0");
			url = Utility.checkUrlParameters(url, "autoplay", "1");
		} else if(isEventsAppHost(url) || getApplicationData().ID_EVENTO()==661) {
			url = Utility.checkUrlParameters(url, "DIGIVENTS_LOGGED_USER", getDigiventsContext().getApplicationData().USER());
			url = Utility.checkUrlParameters(url, "DIGIVENTS_LOGGED_USER_ID", String.valueOf(getDigiventsContext().getApplicationData().ID_USER()));
			url = Utility.checkUrlParameters(url, "IdEvento", String.valueOf(getDigiventsContext().getApplicationData().ID_EVENTO()));
			url = Utility.checkUrlParameters(url, "UDID", Utility.getDeviceId(getDigiventsContext()));
			// Width and height come from the display size of this activity and are added as plain
			// pixel numbers.
			url = Utility.checkUrlParameters(url, "DEVICEWIDTH", String.valueOf(Utility.getDisplaySize(this).x));
			url = Utility.checkUrlParameters(url, "DEVICEHEIGHT", String.valueOf(Utility.getDisplaySize(this).y));
			EvtUser usr = getDigiventsContext().getApplicationData().USER_FULL();
			// The user key is added only when a full user record is loaded.
			if(usr != null) {
				url = Utility.checkUrlParameters(url, "DGV_USERKEY", usr.getUserKey());
			}
			////ONE SIGNAL PLAYER ID////////////
			if(!Preferences.instance(this).pushClientDeviceId().isEmpty()) {
				url = Utility.checkUrlParameters(url, "DIGIVENTS_ONESIGNAL_PLAYER_ID", Preferences.instance(this).pushClientDeviceId());
			}
			// DEBUG=1 is added only in debug builds of the app data, and only when the text
			// "DEBUG" appears nowhere in the URL.
			if(getDigiventsContext().getApplicationData().DEBUG && !url.contains("DEBUG")) {
				url = Utility.checkUrlParameters(url, "DEBUG", "1");
			}
			// Location is read only when both location permissions are granted. The last known GPS
			// fix is tried first and then the network fix; no new fix is requested, so the
			// coordinates may be old or missing.
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if(lm!=null) {
				Location loc = null;
				if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (loc == null) {
						loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}
				// Coordinates are left off one specific map page and whenever no fix is known.
				if(!url.toLowerCase().contains("//customer-six.eventsapp.example/sedi.mappa.aspx") && loc!=null) {
					url = Utility.checkUrlParameters(url, "DIGIVENTS_POSITION_LAT", String.valueOf(loc.getLatitude()));
					url = Utility.checkUrlParameters(url, "DIGIVENTS_POSITION_LNG", String.valueOf(loc.getLongitude()));
				}
			}
		} else if(getDigiventsContext().getApplicationData().ID_EVENTO()==453) {
			EvtUser u = getDigiventsContext().getApplicationData().USER_FULL();
			if(u != null) {
				url = Utility.checkUrlParameters(url, "uid", u.getPass());
			}
		}
		return url;
	}

	/**
	 * The share button from DeaActivity is turned off on this screen.
	 */
	@Override
	protected boolean showShareButton() {
		return false;
	}

	/**
	 * Handles results in a fixed order: a cancelled or failed result answers any pending upload
	 * with null so the page's file input is not left waiting; upload results come next; QR scans
	 * use code 101; all other codes, including 104 from the scanner link, go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Controllo se c'è stato un errore
		if (resultCode != Activity.RESULT_OK) {
			if(fileUploadCallback!=null){
				fileUploadCallback.onReceiveValue(null);
				fileUploadCallback = null;
			}
			return;
		}
		if(fileUploadCallback!=null) {
			if(requestCode == REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL) {
				Uri[] dataUris = null;
				try {
					// The camera writes to the file made in createImageFile through EXTRA_OUTPUT,
					// so the returned intent is not read here; if building the Uri fails, null is
					// passed on.
					dataUris = new Uri[]{Uri.fromFile(new File(currentPhotoPath))};
				} catch(Exception e) { }
				fileUploadCallback.onReceiveValue(dataUris);
				fileUploadCallback = null;
				return;
			} else if (requestCode == REQUEST_CODE_FOR_MEDIA) {
				Uri[] dataUris = null;
				try {
					// Video recordings and gallery picks return their Uri in the intent data; if
					// it cannot be read, null is passed to the page.
					dataUris = new Uri[]{ intent.getData() };
				} catch(Exception e) { }
				fileUploadCallback.onReceiveValue(dataUris);
				fileUploadCallback = null;
				return;
			}
		}
		try {
			// QR scan results are routed by event id; each branch reads the scanned text from the
			// "data" extra and an optional "filtro" extra.
			if(requestCode == 101) {//QR CODE
				if (getDigiventsContext().getApplicationData().ID_EVENTO() == 262||
						getDigiventsContext().getApplicationData().ID_EVENTO() == 365) {
					String data = intent.getStringExtra("data");
					final String filtro = intent.getStringExtra("filtro");
					// The scan is accepted when there is no filter, or when the data equals the
					// filter or contains it, ignoring case: filter "abc" accepts "XABCY".
					if(filtro!=null && !data.equalsIgnoreCase(filtro) && !data.toUpperCase().contains(filtro.toUpperCase())) {
						Utility.showAlert(this, "Codice QR non valido!");
					} else {
						// The scan is reported to the server on a background thread; the result of
						// that request is not read.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								String url = "http://customer-five.eventsapp.example/QRRead.ashx?"+
										"IdUser=" + getDigiventsContext().getApplicationData().ID_USER()+
										"&IdEvento=" + getDigiventsContext().getApplicationData().ID_EVENTO()+
										"&QR=" + data +
										"&DIGIVENTS_LOGGED_USER=" + getDigiventsContext().getApplicationData().USER();
								Utility.sendRequestGet(url);
								return null;
							}
						}.execute();
						// Success is reported and the WebView steps back at once, without waiting
						// for the request sent above.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.goBack();
								Utility.showAlert(HtmlActivity.this, "Codice QR letto con successo!");
							}
						});
					}
				} else if (getDigiventsContext().getApplicationData().ID_EVENTO() == 414) {
					// Same filter rule and flow as the branch above, sent to a different host.
					String data = intent.getStringExtra("data");
					final String filtro = intent.getStringExtra("filtro");
					if(filtro!=null && !data.equalsIgnoreCase(filtro) && !data.toUpperCase().contains(filtro.toUpperCase())) {
						Utility.showAlert(this, "Codice QR non valido!");
					} else {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								String url = "http://customer-three.eventsapp.example/QRRead.ashx?"+
										"IdUser=" + getDigiventsContext().getApplicationData().ID_USER()+
										"&IdEvento=" + getDigiventsContext().getApplicationData().ID_EVENTO()+
										"&QR=" + data +
										"&DIGIVENTS_LOGGED_USER=" + getDigiventsContext().getApplicationData().USER();
								Utility.sendRequestGet(url);
								return null;
							}
						}.execute();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.goBack();
								Utility.showAlert(HtmlActivity.this, "Codice QR letto con successo!");
							}
						});
					}
				} else if (getDigiventsContext().getApplicationData().ID_EVENTO() == 437) {
					// Same filter rule and flow again, for a third host.
					String data = intent.getStringExtra("data");
					final String filtro = intent.getStringExtra("filtro");
					if(filtro!=null && !data.equalsIgnoreCase(filtro) && !data.toUpperCase().contains(filtro.toUpperCase())) {
						Utility.showAlert(this, "Codice QR non valido!");
					} else {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								String url = "http://customer-four.eventsapp.example/QRRead.ashx?"+
										"IdUser=" + getDigiventsContext().getApplicationData().ID_USER()+
										"&IdEvento=" + getDigiventsContext().getApplicationData().ID_EVENTO()+
										"&QR=" + data +
										"&DIGIVENTS_LOGGED_USER=" + getDigiventsContext().getApplicationData().USER();
								Utility.sendRequestGet(url);
								return null;
							}
						}.execute();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.goBack();
								Utility.showAlert(HtmlActivity.this, "Codice QR letto con successo!");
							}
						});
					}
				} else if(getDigiventsContext().getApplicationData().ID_EVENTO() == 417) {
					// Event 417 leaves validation to IoUtils.sendGamificationQRCode; both
					// callbacks move back to the UI thread, and only a true result reloads the
					// page.
					final String data = intent.getStringExtra("data");
					final String filtro = intent.getStringExtra("filtro");
					IoUtils.sendGamificationQRCode(getDigiventsContext(), filtro, data, new AsyncCallback<Boolean>() {
						@Override
						public void done(final Boolean result) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(result) {
										Utility.showAlert(HtmlActivity.this, R.string.qr_code_successfully_read);
										webView.reload();
									} else {
										Utility.showAlert(HtmlActivity.this, R.string.invalid_qr_code);
									}
								}
							});
						}
						@Override
						public void error(Exception e) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Utility.showAlert(HtmlActivity.this, R.string.invalid_qr_code);
								}
							});
						}
				});
				} else if (getDigiventsContext().getApplicationData().ID_EVENTO() == 357) {
					// Event 357 check-in: the scanned code and the user id are sent, and the JSON
					// reply decides whether a new page opens.
					String url = "http://webapp.eventsapp.example/357checkin/handler/checkqr.ashx?qrCode=" + intent.getStringExtra("data");
					url = url + "&DIGIVENTS_LOGGED_USER_ID="+getDigiventsContext().getApplicationData().ID_USER();

					// Returns the "url" field only when status is "ok" and a url is present. An
					// "error" field is shown as a toast, a non-200 response is closed, and every
					// other outcome returns an empty string, so nothing is opened.
					new AsyncTask<String, String, String>() {
						@Override
						protected String doInBackground(String... params) {
							try {
								OkHttpClient httpClient = ServiceFactory.getHttpClient();
								Request request = new Request.Builder().url(params[0]).build();
								Response response = httpClient.newCall(request).execute();
								if(response.code() == 200) {
									ResponseBody responseBody = response.body();
									String strJson = responseBody.string();
									JSONObject json = new JSONObject(strJson);
									if (json.has("status") && json.getString("status").equalsIgnoreCase("ok") && json.has("url")) {
										return json.getString("url");
									} else if (json.has("error")) {
										final String error = json.getString("error");
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Utility.showToast(HtmlActivity.this, error);
											}
										});
									}
								} else {
									response.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return "";
						}

						// Opens the returned URL in a new instance of this activity, carrying over
						// the header, back button and toolbar position extras; CLEAR_TOP removes
						// any instances above an existing one.
						@Override
						protected void onPostExecute(String s) {
							if (s != null && !s.isEmpty()) {
								Intent sourceIntent = getIntent();
								Intent i = new Intent(HtmlActivity.this, HtmlActivity.class);
								i.putExtra(URL, s);
								i.putExtra("MOSTRA_HEADER", sourceIntent.getBooleanExtra("MOSTRA_HEADER", false));
								if (sourceIntent.hasExtra("BACK_BUTTON_VISIBLE")) {
									i.putExtra("BACK_BUTTON_VISIBLE", sourceIntent.getStringExtra("BACK_BUTTON_VISIBLE"));
								}
								if (sourceIntent.hasExtra(HtmlActivity.PARAM_TOOLBAR_POSITION)) {
									i.putExtra(HtmlActivity.PARAM_TOOLBAR_POSITION, sourceIntent.getStringExtra(HtmlActivity.PARAM_TOOLBAR_POSITION));
								}
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
						}
					}.execute(url);
				} else {
				//Default da IDBarcode
					String url = intent.getStringExtra("data");
					// Parameters missing from the scanned URL are collected here. When all are
					// missing, "page" becomes
					// "page?DIGIVENTS_LOGGED_USER=u&DIGIVENTS_LOGGED_USER_ID=7&DIGIVENTS_DEVICE_LANGUAGE=...&IdEvento=...&UDID=...".
					String p = "";
					if (!url.contains("DIGIVENTS_LOGGED_USER")) {
						p += "DIGIVENTS_LOGGED_USER=" + getDigiventsContext().getApplicationData().USER();
					}

                    if (!url.contains("DIGIVENTS_LOGGED_USER_ID")) {
                        p += "&DIGIVENTS_LOGGED_USER_ID=" + getDigiventsContext().getApplicationData().ID_USER();
                    }

					if (!url.contains("DIGIVENTS_DEVICE_LANGUAGE")) {
						p += "&DIGIVENTS_DEVICE_LANGUAGE=" + getDigiventsContext().getApplicationData().LINGUA;
					}

					if (!url.contains("IdEvento")) {
						p += "&IdEvento=" + getDigiventsContext().getApplicationData().ID_EVENTO();

					}

					if (!url.contains("UDID")) {
						p += "&UDID=" + Utility.getDeviceId(getDigiventsContext());
					}


					// The parameters are joined with '&' when the URL already has a query and with
					// '?' when it does not.
					if (url.contains("?")) {
						url += "&" + p;
					} else {
						url += "?" + p;
					}
					// Any page still loading is stopped first so it cannot finish over the scanned
					// URL.
					webView.stopLoading();
					webView.loadUrl(url);
				}
			} else {
				// Codes other than 101 are passed to DeaActivity's handling.
				super.onActivityResult(requestCode, resultCode, intent);
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Places the page toolbar from the intent extras; it runs from onCreate and again from
	 * updateUI, so each layout branch removes the opposite rules before adding its own, so a
	 * repeated call cannot leave rules that conflict.
	 */
	private void buildToolbarHtml() {
		LinearLayout toolbarHtml = (LinearLayout) findViewById(R.id.toolbar_html);
		if (toolbarHtml != null) {
			Intent i = getIntent();
			// HIDE_HTML_TOOLBAR takes priority over the position extra and leaves
			// toolbarHtmlEnabled unchanged.
			if (i.getBooleanExtra("HIDE_HTML_TOOLBAR", false)) {
				toolbarHtml.setVisibility(View.GONE);
			} else {
				String position = i.getStringExtra(PARAM_TOOLBAR_POSITION);
				if (position == null) {
					position = "bottom";
				}
				toolbarHtmlEnabled = true;
				if (position.equalsIgnoreCase("none")) {
					toolbarHtml.setVisibility(View.GONE);
					toolbarHtmlEnabled = false;
				} else {
					historyBackButton = (TextAwesome) toolbarHtml.findViewById(R.id.history_back_button);
					historyNextButton = (TextAwesome) toolbarHtml.findViewById(R.id.history_next_button);
					pageRefreshButton = (TextAwesome) toolbarHtml.findViewById(R.id.page_refresh_button);
					// Back and forward start hidden; onPageFinished shows them once the WebView
					// has history. Refresh is not passed through setIconEnabled, so it stays
					// visible.
					setIconEnabled(historyBackButton, false);
					setIconEnabled(historyNextButton, false);
					// The toolbar uses the action bar's text and fill colors so both bars look the
					// same.
					pageRefreshButton.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
					historyBackButton.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
					historyNextButton.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));

					RelativeLayout.LayoutParams layoutParamsToolbar = (RelativeLayout.LayoutParams) toolbarHtml.getLayoutParams();
					RelativeLayout.LayoutParams layoutParamsWebView = (RelativeLayout.LayoutParams) webView.getLayoutParams();

					toolbarHtml.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getDigiventsContext()));
					// Top: the toolbar sits below the action bar and the WebView below the
					// toolbar. Bottom: the toolbar is pinned to the parent's bottom and the
					// WebView fills the space between the two bars.
					if (position.equalsIgnoreCase("top")) {
						// place the toolbar above the webview, and below the top toolbar
						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
							// removeRule exists only from API 17; on older versions addRule with
							// anchor 0 clears the rule instead.
							layoutParamsToolbar.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							layoutParamsWebView.removeRule(RelativeLayout.ABOVE);
						} else {
							layoutParamsToolbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
							layoutParamsWebView.addRule(RelativeLayout.ABOVE, 0);
						}
						layoutParamsToolbar.addRule(RelativeLayout.BELOW, R.id.actionbar_container);
						layoutParamsWebView.addRule(RelativeLayout.BELOW, R.id.toolbar_html);

					} else if (position.equalsIgnoreCase("bottom")) {

						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
							layoutParamsToolbar.removeRule(RelativeLayout.BELOW);
						} else {
							layoutParamsToolbar.addRule(RelativeLayout.BELOW, 0);
						}
						layoutParamsToolbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

						layoutParamsWebView.addRule(RelativeLayout.BELOW, R.id.actionbar_container);
						layoutParamsWebView.addRule(RelativeLayout.ABOVE, R.id.toolbar_html);
					}
				}
			}
		}
	}

	/**
	 * The page toolbar is rebuilt after the base UI refresh so its colors and position follow the
	 * current theme.
	 */
	@Override
	protected void updateUI() {
		// UPDATE THE TOOLBAR
		super.updateUI();
		buildToolbarHtml();
	}

	/**
	 * Back presses are handled in priority order, and only the last case falls through to the
	 * default finish. WebView history is not walked here; the toolbar buttons do that.
	 */
	@Override
	public void onBackPressed() {
		// OPEN_HOME_ON_BACK clears the task and opens the home screen in its place.
		if(getIntent().hasExtra("OPEN_HOME_ON_BACK")) {
			Intent i = new Intent(this, HomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			return;
		}
		// For event 453 a press in landscape only returns to portrait, undoing a rotate() call
		// from the page.
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 453) {
			if(getResources().getConfiguration().orientation!=Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			}
		}
		// An open fullscreen video is closed before anything else.
		if (inCustomView()) {
			hideCustomView();
			return;
		}

		// When reached from login, back goes to the home screen instead of returning to the login
		// screen.
		if(getIntent().getBooleanExtra("fromLogin", false)) {
			Intent i = new Intent(this, HomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			// A social post URL returns to its list: with extra ID_P 42, "page?a=1&ID_P=42"
			// becomes "page?a=1" and is loaded; a missing extra gives 0.
			if (currentUrl.contains("ID_P=")) {
				long idPost = getIntent().getLongExtra("ID_P", 0);
				// Rimuovo l'idPost dall'url
				currentUrl = currentUrl.replace("&ID_P=" + idPost, "");
				currentUrl = currentUrl.replace("?ID_P=" + idPost, "");

				webView.loadUrl(currentUrl);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Resumes the WebView and its JavaScript timers; the timer call applies to every WebView in
	 * the process, so it is paired with pauseTimers in onPause.
	 */
	@Override
	public void onResume() {
		webView.onResume();
		webView.resumeTimers();
		super.onResume();
	}

	@Override
	public void onPause() {
		webView.onPause();
		webView.pauseTimers();
		super.onPause();
	}

	/**
	 * The WebView is detached from its parent and emptied before destroy; each step has its own
	 * try so a failure in one still lets destroy run.
	 */
	@Override
	public void onDestroy() {
		try {
			((ViewGroup) webView.getParent()).removeView(webView);
		} catch(Exception e){}
		try {
			webView.removeAllViews();
		} catch(Exception e) { }
		webView.destroy();

		super.onDestroy();
	}

	/**
	 * Leaving the screen closes any fullscreen view so it does not remain when the user comes
	 * back.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (inCustomView()) {
			hideCustomView();
		}
	}
	///////Upload foto sociale
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp; createTempFile adds a unique
		// suffix before ".jpg".
		String imageFileName = "JPEG_" + timeStamp + "_";
		// Photos go to a "Pictures" folder under the external cache, which is created when
		// missing.
		File storageDir = new File(getExternalCacheDir(), "Pictures");

		if(!storageDir.exists()) {
			storageDir.mkdirs();
		}

		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		// The path is kept in a field because the camera result in onActivityResult carries no Uri
		// for this file.
		currentPhotoPath = image.getAbsolutePath();
		return image;
	}
	//////FILE INPUT
	private void takePhoto() {
		// Opens the camera for a photo saved to a file made by createImageFile; nothing is started
		// when no camera app exists or the file cannot be created.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// The package name is used as the FileProvider authority, so the camera app gets a
				// content Uri it is allowed to write to.
				Uri photoURI = FileProvider.getUriForFile(getBaseContext(),getPackageName(), photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL);
			}
		}
	}
	/**
	 * Video recording is started without an output file, so the result Uri comes back in the
	 * intent and is handled under REQUEST_CODE_FOR_MEDIA.
	 */
	private void takeVideo() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePictureIntent, REQUEST_CODE_FOR_MEDIA);
		}
	}
	private void pickMedia(String accept) {
		Intent i = new Intent();
		i.setType(accept == null || accept.isEmpty() ? "*/*" : accept);
		i.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(i, "Select"), REQUEST_CODE_FOR_MEDIA);
	}
	protected void openFileInput(final ValueCallback<Uri[]> cb, final String acceptType) {
		if(cb!=null) {
			// The callback is stored before the dialog opens so onActivityResult and the cancel
			// button can answer it later.
			fileUploadCallback = cb;
			// La modalita' di acquisizione proposta dipende dal valore di acceptType
			AlertDialog.Builder ab = new AlertDialog.Builder(this).setTitle(R.string.app_name).setCancelable(false);
			if(acceptType.toLowerCase().contains("image")) {
				ab.setMessage(R.string.foto_mode)
						.setPositiveButton(R.string.scatta, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								takePhoto();
							}
						});
			} else if(acceptType.toLowerCase().contains("video")) {
				ab.setMessage(R.string.video_mode)
						.setPositiveButton(R.string.registra, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								takeVideo();
							}
						});
			}

			ab.setNeutralButton(R.string.gallery, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							pickMedia(acceptType);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// Cancel answers the page with null and clears the callback so it is not
					// answered twice.
					if(fileUploadCallback!=null){
						fileUploadCallback.onReceiveValue(null);
						fileUploadCallback = null;
					}
				}
			}).show();
		}
	}
	/**
	 * True while a fullscreen view from the page is shown.
	 */
	public boolean inCustomView() {
		return (mCustomView != null);
	}

	/**
	 * Goes through the chrome client so the same cleanup and orientation reset run as when the
	 * page itself leaves fullscreen.
	 */
	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}
	/**
	 * The file chooser request is kept so it can resume after the asynchronous permission result.
	 */
	WebChromeClient.FileChooserParams mFileChooserParams;
	private ValueCallback<Uri[]> mFilePathCallback;

	/**
	 * Handles page requests for file choosing, fullscreen video, JavaScript alerts, console
	 * logging and the video poster image.
	 */
	class MyWebChromeClient extends WebChromeClient {

		/**
		 * Returning true takes ownership of the callback, so the page waits until
		 * fileUploadCallback is answered.
		 */
		@Override
		public boolean onShowFileChooser(
				WebView webView, ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {
			mFileChooserParams = fileChooserParams;
			mFilePathCallback = filePathCallback;
			if(Build.VERSION.SDK_INT>=23) {
				// Only the camera is checked: the gallery needs no storage permission, which Android 13+ never grants.
				if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					// The permission dialog answers later in onRequestPermissionsResult, which
					// continues with doOpenFileInput.
					HtmlActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_CAMERA_REQUEST_CODE);
				} else {
					doOpenFileInput();
				}
			} else {
				doOpenFileInput();
			}
			return true;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cmsg) {
			// Page console output is written to logcat with its source line and origin.
			Log.d("MyApplication", cmsg.message() + " -- From line "
					+ cmsg.lineNumber() + " of "
					+ cmsg.sourceId());
			return super.onConsoleMessage(cmsg);
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// Only one fullscreen view is kept; a second request is closed at once through its own
			// callback.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			// The WebView is hidden while the fullscreen view is shown in its container, and
			// rotation is allowed for video playback.
			mCustomView = view;
			webView.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.addView(view);
			customViewCallback = callback;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// Returns early when nothing is shown, which keeps repeated hide calls from onStop and
			// onBackPressed harmless.
			if (mCustomView == null)
				return;

			webView.setVisibility(View.VISIBLE);
			customViewContainer.setVisibility(View.GONE);

			// Hide the custom view.
			mCustomView.setVisibility(View.GONE);

			// Remove the custom view from its container.
			customViewContainer.removeView(mCustomView);
			// The WebView is told the view was hidden only after it has been removed from the
			// container.
			customViewCallback.onCustomViewHidden();

			mCustomView = null;
			// Leaving fullscreen locks the screen to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Returning true means the app shows the alert; the page's script stays blocked
				// until confirm() runs from the dialog button.
				Utility.showAlert(view.getContext(), getString(R.string.app_name), message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
			return true;
		}
		@Override
		public Bitmap getDefaultVideoPoster() {
			// Supplies the poster shown for video elements before playback starts.
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icona_default);
			return icon;
		}
	}
	/**
	 * These request codes must differ from 101, used by the QR scan, and 104, used by the scanner
	 * link, so onActivityResult can tell the results apart.
	 */
	private static final int PERMISSION_CAMERA_REQUEST_CODE = 1010;
	private static final int REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL = 1004;
	private static final int REQUEST_CODE_FOR_MEDIA = 1002;
	private String currentPhotoPath = "";
	/**
	 * Set by openFileInput and cleared after being answered; it is a separate field from
	 * mFilePathCallback, which holds the request until permission is settled.
	 */
	private ValueCallback<Uri[]> fileUploadCallback;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void doOpenFileInput() {
		try {
			String acceptType = mFileChooserParams.getAcceptTypes()[0];
			openFileInput(mFilePathCallback, acceptType);
		} catch(Throwable t) { }
	}

	/**
	 * Continues the file chooser only when every requested permission was granted: [GRANTED,
	 * DENIED] gives false and the page receives null.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode==PERMISSION_CAMERA_REQUEST_CODE) {
			boolean perm = true;
			for(int gr : grantResults) {
				if(perm && gr==PackageManager.PERMISSION_GRANTED) {
					perm = true;
				} else {
					perm = false;
				}
			}
			if(perm) {
				doOpenFileInput();
			} else if(mFilePathCallback != null) {
				mFilePathCallback.onReceiveValue(null);
				mFilePathCallback = null;
			}
		}
	}

	/**
	 * Routes each link the page opens: some go to native screens, viewers, the scanner or other
	 * apps, and the rest reload inside the WebView after buildQueryString.
	 */
	class CustomWebViewClient extends WebViewClient {
		private HtmlActivity act;
		/**
		 * The session cookie captured in onPageFinished from auth_type=1 pages, used for EVT_BBR
		 * PDF downloads started from links.
		 */
		private String cookie;

		public CustomWebViewClient(HtmlActivity act) {
			this.act = act;
		}

		/**
		 * Always returns true, so the WebView never follows a link on its own. The branches are
		 * checked in order and the first match wins.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Privacy acceptance is saved and the app moves to the activity named in the "clazz"
			// extra; when the extra is empty or the class cannot be started, it restarts at
			// SplashActivity in a new task.
			if(url.toLowerCase().contains("privacyaccepted.aspx")) {
				Preferences.instance(HtmlActivity.this).privacyAgreed(true);
				String act = getIntent().getStringExtra("clazz");
				if(act!=null && !act.isEmpty()) {
					try {
						Intent i = new Intent(getBaseContext(), Class.forName(act));
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					} catch(Exception e) {
						Intent i = new Intent(getBaseContext(), SplashActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
					}
				} else {
					Intent i = new Intent(getBaseContext(), SplashActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				}
			} else if (url.toLowerCase().endsWith(".apk")) {
				// APK links are downloaded on a worker thread with the saved cookie and handed to
				// an ACTION_VIEW intent for installation.
				final String apk = url;
				final ProgressDialog prd = ProgressDialog.show(HtmlActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							String cookie = Utility.loadUserPreference(getApplicationContext(), "AUTH_COOKIE");
							File file = IoUtils.saveFileToSdCard(getDigiventsContext(),apk, cookie);
							prd.dismiss();
							final File file2 = file;
							HtmlActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(file2), Utility.getContentType(file2.getName()));
									startActivity(intent);
								}
							});
						} catch (Exception e) {
							prd.dismiss();
							e.printStackTrace();
						}
					};
				});
				t.start();
			} else if(url.toLowerCase().contains("//short-links.example/")) {//Apre i link dentro il browser esterno
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            } else if(url.toLowerCase().startsWith("mailto:")) {
                // The address is lowercased and sent as EXTRA_EMAIL through a chooser.
                String email = url.toLowerCase().replace("mailto:", "");
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });

                startActivity(Intent.createChooser(intent, HtmlActivity.this.getString(R.string.email)));
            } else if(url.toLowerCase().startsWith("sms:")) {
                // The number is whatever follows "sms:", passed to Utility.composeMessage with an
                // empty body.
                String number = url.replace("sms:", "");
                Utility.composeMessage(HtmlActivity.this, "", number);
            } else if(view.getUrl()!=null && view.getUrl().toLowerCase().contains("//customer-six.eventsapp.example/sedi.get.aspx") ) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            } else if(url.toLowerCase().contains("://m.eventsapp.example/oggetto.asp?idoggetto=")) {
				// APRE LO SCANNER
				Intent intent = new Intent(act, CaptureActivity.class);
				// Code 104 is not the QR code 101, so onActivityResult passes this result to the
				// superclass.
				startActivityForResult(intent, 104);
			} else {
				// Reads IdOggetto and filtro from the query with case-insensitive names:
				// "IdOggetto=12&filtro=AB" gives 12 and "AB". A parsing failure leaves 0, and the
				// URL falls through to the checks below.
				if(url.toLowerCase().contains("://m.eventsapp.example/oggetto.aspx?idoggetto=") ||
						url.toLowerCase().contains("://m.eventsapp.example/oggetto.asp?idoggetto=")) {
					long idOggetto = 0;
					String filtro = null;
					try {
						URL uri = new URL(url);
						String q = uri.getQuery();
						for(String p : q.split("&")) {
							String[] tmp = p.split("=");
							if(tmp[0].equalsIgnoreCase("IdOggetto")) {
								idOggetto = Long.parseLong(tmp[1]);
							} else if(tmp[0].equalsIgnoreCase("filtro")) {
								filtro = tmp[1];
							}
						}
					} catch(Exception e) {}
					System.out.println("--------PARS---------");
					Log.i("QR__","FILTRO:"+filtro+" IDOGGETTO:"+idOggetto);
					System.out.println("--------PARS---------");
					// The scanner gets the filter from the link or, when the link has none, from
					// the stored object's "Filtro" field; its result returns as code 101.
					if(idOggetto>0) {
						Intent intent = new Intent(HtmlActivity.this, CaptureActivity.class);
						if(filtro==null) {
							Map<String, Object> obj = getDigiventsContext().getApplicationData().findOggetto(idOggetto);
							if (obj != null) {
								intent.putExtra("filtro", "" + obj.get("Filtro"));
							}
						} else {
							intent.putExtra("filtro", filtro);
						}
						startActivityForResult(intent, 101);
						return true;
					}
				}
				// PDF links follow the same split as in onCreate, except the download uses the
				// cookie captured from the page instead of the saved preference.
				if (Utility.isUrlPdf(url)) {
					if (getDigiventsContext().getApplicationData().ID_EVENTO() != getConfigConstants().EVT_BBR) {
						Intent i = new Intent(getBaseContext(), PdfViewerActivity.class);
						i.putExtra("pdf", url);
						i.putExtra("titolo","PDF");
						startActivity(i);
					} else {
						final String pdf = url;
						final ProgressDialog prd = ProgressDialog.show(HtmlActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									File file = null;
									if(pdf.startsWith("http")) {
										file = IoUtils.saveFileToSdCard(getDigiventsContext(), pdf, cookie);
									} else {
										file = IoUtils.saveFileToSdCard(getDigiventsContext(), ApplicationData_V2.PUBLIC_PAHT_URL + pdf, cookie);
									}
									final File file2 = file;
									prd.dismiss();

									HtmlActivity.this.runOnUiThread(new Runnable() {
										public void run() {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setDataAndType(Uri.fromFile(file2), Utility.getContentType(file2.getName()));
											startActivity(intent);
										}
									});
								} catch (Exception e) {
									prd.dismiss();
									e.printStackTrace();
								}
							};
						});
						t.start();
					}
				} else if(url.toLowerCase().startsWith("http://m.eventsapp.example/profilo.asp?idoggetto=")) {
					// A profile link for the logged-in user opens ProfileActivity; others open
					// ViewProfileActivity, except for event 426, where nothing opens.
					String idOggetto = Uri.parse(url).getQueryParameter("idoggetto");
					if(idOggetto != null && !idOggetto.isEmpty()) {
						Intent intent = null;
						if(Long.parseLong(idOggetto) == getDigiventsContext().getApplicationData().ID_USER()) {
							intent = new Intent(HtmlActivity.this, ProfileActivity.class);
						} else if(getDigiventsContext().getApplicationData().ID_EVENTO() != 426) {
							intent = new Intent(HtmlActivity.this, ViewProfileActivity.class);
							intent.putExtra("id", Long.parseLong(idOggetto));
							intent.putExtra("IS_NEW_CONTACT", false);
						}
						if(intent!=null) {
							startActivity(intent);
						}
					}
				} else {
					// Outside social pages, image and video links open native viewers instead of
					// the WebView.
					if(!url.contains("eventsapp.example/social")) {
						if (Utility.isUrlImage(url)) {
							Intent i = new Intent(HtmlActivity.this, ImageViewActivity.class);
							i.putExtra("image", url);
							startActivity(i);
							return true;
						}
						if (Utility.isUrlVideo(url)) {
							Intent intent = new Intent(HtmlActivity.this, VideoActivity.class);
							intent.putExtra("urlVideo", url);
							startActivity(intent);
							return true;
						}
					}
					if (url.toLowerCase().startsWith("market://")) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					} else if (url.toLowerCase().startsWith("intent://") && url.toLowerCase().contains("package=")) {
						String pkg = "package=";
						int pkgPosStart = url.indexOf(pkg) + pkg.length();
						int pkgPosEnd = url.indexOf(";", pkgPosStart);
						pkg = url.substring(pkgPosStart, pkgPosEnd);
						Intent i = getPackageManager().getLaunchIntentForPackage(pkg);
						if (i == null) {//STORE
							String market = "market://details?id=" + pkg;
							i = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
						}
						startActivity(i);
					} else if (url.startsWith("eventsapp" + getDigiventsContext().getApplicationData().ID_EVENTO() + "://")) { //DEEPLINK
						Uri uri = Uri.parse(url);
						String deepLinkHost = "";
						if (uri != null) {
							deepLinkHost = uri.getHost();
						}
						switch (deepLinkHost) {
							case "tipooggetto":
								try {
									long idTo = Long.parseLong(uri.getPath().replace("/", ""));
									TipoOggetto to = getDigiventsContext().getApplicationData().findTipoOggetto(idTo);
									if (to != null) {
										Intent i = createIntentForTO(tracker, HtmlActivity.this, to);
										DeaActivity.avviaActivity(HtmlActivity.this, stat, to, i);
									}
								} catch (Exception e) {
								}
								break;
							case "networking": {
								Intent i = new Intent(HtmlActivity.this, NetworkingActivity.class);
								startActivity(i);
							}
							break;
							case "instagram": {
								// Downloads the image named in the "image" query parameter on a
								// worker thread, then shares it through a chooser using a
								// FileProvider Uri.
								final String imageUrl = uri.getQueryParameter("image");
								Thread t = new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											final File saveFile = IoUtils.downloadFile(getDigiventsContext(), imageUrl, new File(IoUtils.getFileName(getDigiventsContext(), imageUrl)));
											HtmlActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Intent share = new Intent(Intent.ACTION_SEND);
													share.setType("image/*");

													Uri uri = FileProvider.getUriForFile(getDigiventsContext(), getPackageName(), saveFile);
													share.putExtra(Intent.EXTRA_STREAM, uri);

													startActivity(Intent.createChooser(share, ""));
												}
											});
										} catch (Exception e) {
										}
									}
								});
								t.start();
							}
							break;
							case "funzione":
								try {
									long idFun = Long.parseLong(uri.getPath().replace("/", ""));
									Funzione f = getDigiventsContext().getApplicationData().findFunzione(idFun);
									if(f!=null) {
										Intent i = createIntentForToFromFunzione(f);
										startActivity(i);
									}
								} catch(Exception e) {}
								break;
							case "oggetto":
								try {
									long oggId = Long.parseLong(uri.getPath().replace("/", ""));
									if (oggId > 0) {
										Intent i = new Intent(HtmlActivity.this, OggettoActivity.class);
										i.putExtra("IdOggetto", oggId);
										startActivity(i);
									}
								} catch (Exception e) {
								}
								break;
						}
					} else {
						// Every other link gets its parameters added and is loaded here, and
						// currentUrl and the UPO button follow it.
						String s = buildQueryString(url);
						view.loadUrl(s);
						currentUrl = s;
						updateUpoState();
					}
				}
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Cookies are captured only after pages with auth_type=1 in the URL.
			if(url.contains("auth_type=1")) {
				cookie = CookieManager.getInstance().getCookie(url);
			}
			super.onPageFinished(view, url);
			// The toolbar arrows follow the WebView's history after each page.
			setIconEnabled(historyBackButton, view.canGoBack());
			setIconEnabled(historyNextButton, view.canGoForward());

			currentUrl = url;
            updateUpoState();

            // For a social post opened through ID_P, history is cleared once a page without ID_P
            // finishes, so the toolbar cannot step back to the post.
            if(getIntent().getBooleanExtra("isModuloSocial", false) && getIntent().hasExtra("ID_P")) {
                if(!currentUrl.contains("ID_P=")) {
                    webView.clearHistory();
                }
            }

			// Dismissal is guarded because the activity may already be gone when a page finishes.
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch(Exception e) {}
				progressDialog = null;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Redirects and in-page navigations start a new wait dialog only when none is open.
			if(progressDialog==null) {
				progressDialog = Utility.showWaitDialog(act, true);
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The default implementation cancels the load on certificate errors
			super.onReceivedSslError(view, handler, error);
		}
	}
	/**
	 * JavaScript bridge whose rotate() switches between sensor landscape and portrait depending on
	 * the current orientation.
	 */
	private class AndroidJsWrapperMediolanum {
		Context ctx;
		AndroidJsWrapperMediolanum(Context ctx) {
			this.ctx = ctx;
		}
		@JavascriptInterface
		public void rotate() {
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
}
