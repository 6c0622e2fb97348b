/*
 * Startup screen that decides where the app opens and prepares event data before leaving. With no
 * event chosen it goes to an event picker; otherwise a background task logs in, refreshes the
 * event, its parameters and push-provider keys, and falls back to the locally stored event when
 * offline or on error. After a one-time push-permission prompt, init downloads content in the
 * background and then routes to login, a notification target, a deep link, a privacy prompt, the
 * profile form or the home screen. Shared state lives in the ApplicationData_V2 and
 * ConfigConstants reached through the Digivents application object.
 */
package com.raltalix.digivents.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.CacheControl;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.services.EvtUserProfileService;
import com.raltalix.digivents.domain.services.MediolanumWowButtonService;
import com.raltalix.digivents.repositories.EventoRepository;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.StatsManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SplashActivity  extends AppCompatActivity {
	
	private ImageView ivSplash;
	private RelativeLayout progressOverlay;
	private ProgressBar pbProgress;
	
	/**
	 * Stays null unless the event has an analytics code; startHomeActivity passes it to
	 * DeaActivity.createIntentForTO either way.
	 */
	private GoogleAnalyticsTracker tracker;

	
	/**
	 * Every step reads and writes this shared application object, so values set by the background
	 * tasks are seen by later callbacks.
	 */
	private ApplicationData_V2 getApplicationData(){
		return ((Digivents) this.getApplicationContext()).getApplicationData();
	}
	private ConfigConstants getConfigConstants(){
		return ((Digivents) this.getApplicationContext()).getConfigConstants();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_splash);
		
		ivSplash = (ImageView) this.findViewById(R.id.iv_splash);
		progressOverlay = (RelativeLayout) this.findViewById(R.id.progress_overlay);
		pbProgress = (ProgressBar) this.findViewById(R.id.pbWait);

		ivSplash.setImageResource(R.drawable.splash);
		
		startUpDigivents();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utility.getDisplaySize(this);
		Utility.getDensity(this);
	}
	
	/**
	 * An event id of 0 means no event has been chosen yet, so the user is sent to pick one instead
	 * of loading data.
	 */
	private void startUpDigivents(){
		if (getApplicationData().ID_EVENTO() == 0L) {
			choiceEvent();
		}
		else {
			initializeEvent();
		}
	}

	private void choiceEvent() {
		// Either config flag selects the code-entry picker; otherwise the event list is shown.
		// Both intents clear the task, so the splash is not left on the back stack.
		if (getConfigConstants().EVENT_CODE || getConfigConstants().DIGIVENTS_READY) {
			Intent i = new Intent(this, SceltaEventoActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
		else {
			Intent i = new Intent(this, EventiActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
	}
	private void initializeEvent() {
		// Runs network work off the main thread; the result is read from the application data, not
		// from a local variable, so the fallback below and earlier state both count.
		new AsyncTask<Void, Void, Evento>(){

			@Override
			protected Evento doInBackground(Void... arg0) {
				Evento evt = null;
				 EventoRepository evtRep = EventoRepository.instance((Digivents)getApplicationContext());
				// Offline, the whole refresh is skipped and only the stored event can be used.
				if (IoUtils.isNetworkConnected(getApplicationContext())) {
					try {
						IoUtils.login(SplashActivity.this);
						
						// The cache map is stored before readParametriEvento and readEvento run,
						// and those calls receive only the activity.
						Map<CacheControl.Sezione, Date> cacheControl = ContentDownloader.readCache(getApplicationContext(), true, getApplicationData().ID_EVENTO());
						getApplicationData().setCacheControl(cacheControl);
						ContentDownloader.readParametriEvento(SplashActivity.this);
						evt = ContentDownloader.readEvento(SplashActivity.this);
						getApplicationData().setEvento(evt);
						Preferences prefHelper = ((Digivents)getApplicationContext()).getPrefHelper();

						// inizialize push provider
						String oneSignalAppKey = evt.getOneSignalAppKey().trim();
						String oneSignalRESTKey = evt.getOneSignalRESTKey().trim();

						prefHelper.pushProviderAppKey(oneSignalAppKey);
						prefHelper.pushProviderRESTKey(oneSignalRESTKey);

						((Digivents)getApplicationContext()).initPushProvider();
						
						// The repository is cleared and refilled with the single fresh event, so
						// getFirstOrDefault later returns it when offline.
						evtRep.clear();
						evtRep.addItem(evt);
						evtRep.save();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Fallback when no fresh event was read: reuse the first saved one. If the
				// repository is empty too, the application data keeps whatever event it already
				// held, possibly null.
				if (evt == null && evtRep.isEmpty() == false){
					Evento evt1 = evtRep.getFirstOrDefault();
					getApplicationData().setEvento(evt1);
				}
				
				return getApplicationData().evento();
			}
			@Override
			protected void onPostExecute(Evento evento) {
				// Asked only once: both buttons set pushAuthSupplied(true), and each button then
				// continues with init, so startup waits on the user's choice.
				if (Preferences.instance(SplashActivity.this).pushAuthSupplied() == false ) {
					
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(SplashActivity.this);
			        
					dlgBuilder
			        	.setCancelable(false)
			        	.setTitle(getString(R.string.app_name) + " " + getString(R.string.msg_title_allow_push_notifications))
			        	.setMessage(R.string.msg_allow_push_notifications)
				        .setPositiveButton(R.string.authorize, new DialogInterface.OnClickListener() {
				        	
			                public void onClick(DialogInterface dialog, int id) {
			                	Preferences.instance(SplashActivity.this).pushAuthSupplied(true);
			                	Preferences.instance(SplashActivity.this).pushEnabled(true);
			            		init();
							}
			            })
			            .setNegativeButton(R.string.not_authorize, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id) {
			                	Preferences.instance(SplashActivity.this).pushAuthSupplied(true);
			                	Preferences.instance(SplashActivity.this).pushEnabled(false);
			            		init();
							}
			            });	        
			        dlgBuilder.create().show();
				}
				else {
					init();
				}
			}
		}.execute();
	}
	@SuppressLint("StaticFieldLeak")
	private void init( ) {
		// Without a connection and without a built local cache there is nothing to show, so the
		// app shows a message and ends its own process.
		if (!IoUtils.isNetworkConnected((Digivents)getApplicationContext()) && !IoUtils.isLocalCacheBuilded((Digivents)getApplicationContext())) {
			Toast.makeText(this, this.getString(R.string.no_data_no_internet), Toast.LENGTH_LONG).show();
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
		
			// The event's own splash image replaces the bundled one once the event is known.
			if (getApplicationData().evento() != null && getApplicationData().evento().hasSplashscreen()){
				ImageLoader.getInstance().displayImage(getApplicationData().evento().getSplashscreen(), ivSplash);
			}
		
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute() {
				// Only the overlay is made visible; it is not hidden again in onPostExecute
				// because the activity navigates away.
				if (getConfigConstants().SHOW_WAIT) {
					if (pbProgress != null)	{
						progressOverlay.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Full content download runs before any routing decision, so the next screen finds
				// its data in place.
				ContentDownloader.downloadAll(getApplicationContext(), false, false);
				// Extra media check for one event id only; its failures are printed and do not
				// stop startup.
				if (getApplicationData().ID_EVENTO() == 453) {
					try {
						MediolanumWowButtonService ms = MediolanumWowButtonService.instance(SplashActivity.this);
						ms.checkForMediaDownload();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// A null event here means neither the network nor the repository gave one, so the
				// app reports no data and exits.
				if (getApplicationData().evento() != null) {

					// Login is required only when the event needs authentication and there are no
					// groups and no user id yet.
					if (getApplicationData().evento().isAutenticazione() && getApplicationData().GROUPS() == null && getApplicationData().ID_USER() == 0) {
						Intent i;
						// Any of the QR, social or new-user options selects the sign-in screen;
						// otherwise the plain login screen is used.
						if (getConfigConstants().USE_QRCODE_LOGIN || getConfigConstants().USE_SOCIAL_LOGIN || getConfigConstants().ALLOW_NEW_USER) {
							i = new Intent(SplashActivity.this, SigninActivity.class);
						}
						else {
							i = new Intent(SplashActivity.this, LoginActivity.class);
						}
						i.putExtra("HIDE_ACTION_BAR", true);
						i.putExtra("clazz", SplashActivity.class.getName());

						Uri uri = getIntent().getData();
						if (uri != null) {
							i.putExtra("DEEP_LINK_HOST", uri.getHost());
						}

						i.putExtra("MOSTRA_ACTION_BNAR", false);
						startActivity(i);
					}
					else {

						// A TARGET_ACTIVITY extra takes priority over deep links; with neither,
						// the default flow runs.
						String targetActivity = getIntent().getStringExtra("TARGET_ACTIVITY");
						if (targetActivity == null || targetActivity.isEmpty()) {
							Uri uri = getIntent().getData();
							String deepLinkHost = "";
							if (uri != null) {
								deepLinkHost = uri.getHost();
							}
							else if (getIntent().hasExtra("DEEP_LINK_HOST")) {
								deepLinkHost = getIntent().getStringExtra("DEEP_LINK_HOST");
							}

							if (deepLinkHost == null || deepLinkHost.isEmpty()) {
								startDefaultActivity();
							}
							else {
								startActivityFromDeepLink(deepLinkHost);
							}
						}
						else {
							startTargetActivity(targetActivity);
						}
					}
				}
				else {
					Toast.makeText(SplashActivity.this, SplashActivity.this.getString(R.string.no_data_no_internet), Toast.LENGTH_LONG).show();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
			
		}.execute();
		// Runs on the main thread right after the download task is queued, so analytics start
		// while content is still downloading.
		if (getApplicationData().evento() != null) {
			String googleAnalitics = getApplicationData().evento().getGoogleAnalitics();
			if (googleAnalitics != null && googleAnalitics.trim().length() > 0) {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.startNewSession(googleAnalitics, 20, this);
				String track = "App opening";
				// Custom variables 1 to 4 carry device id, the USER value, app version and event
				// id; the event id is sent with scope 3, the others with scope 1.
				tracker.setCustomVar(1, "UDID", Utility.getDeviceId(((Digivents)getApplicationContext())), 1);
				tracker.setCustomVar(2, "iOS Version", getApplicationData().USER(), 1);
				tracker.setCustomVar(3, "App Version", Utility.getAppVersion(this), 1);
				tracker.setCustomVar(4, "Event ID", "" + getApplicationData().evento().getId(), 3);
				tracker.trackPageView(track);
			}
		}
	}

	/**
	 * A missing id extra reads as 0, which falls back to the default flow; an unknown target
	 * string starts nothing.
	 */
	private void startTargetActivity(String targetActivity) {
		Intent i = null;
		switch (targetActivity) {
			case "CHAT":
				long idUser = getIntent().getLongExtra("idUser", 0);
				if (idUser > 0) {
					i = new Intent(this, ChatActivity.class);
					// These flags are replaced by the setFlags call at the end of the method, so
					// the intent that starts always uses NEW_TASK and CLEAR_TASK.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					i.putExtra("idUser", idUser);
					i.putExtra("HIDE_MENU_BUTTON", true);
					i.putExtra("OPEN_HOME_ON_BACK", true);
				}
				else {
					startDefaultActivity();
				}
				break;
			case "MESSAGE":
				long messageId = getIntent().getLongExtra("message_ID", 0);
				if (messageId > 0) {
					i = new Intent(this, MessaggioActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					i.putExtra("message_ID", messageId);
					i.putExtra("HIDE_MENU_BUTTON", true);
					i.putExtra("OPEN_HOME_ON_BACK", true);
				}
				else {
					startDefaultActivity();
				}
				break;
			case "SOCIAL":
				long idTipoOggetto = getIntent().getLongExtra("ID_TO", 0);
				long idWall = getIntent().getLongExtra("ID_W", 0);
				long idPost = getIntent().getLongExtra("ID_P", 0);
				// Missing social extras read as 0; startSocialActivity accepts an object type id
				// of 0 because it only requires a value of 0 or more.
				SplashActivity.startSocialActivity((Digivents)(getApplicationContext()), idTipoOggetto, idWall, idPost, false);
				break;
		}
		if (i != null) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
	}

	private void startActivityFromDeepLink(String deepLinkHost) {
		Intent i = null;
		// Only the "networking" host is mapped; any other host leaves i null, so no activity is
		// started.
		switch (deepLinkHost) {
			case "networking":
				i = new Intent(this, NetworkingActivity.class);
				break;
		}
		if (i != null) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
	}

	private void startDefaultActivity(){
			// Called only after the event was checked non-null. The privacy prompt applies to
			// authenticated events until the user has agreed once.
			if (getApplicationData().evento().isAutenticazione() && !Preferences.instance(this).privacyAgreed()) {
				String testoPrivacy = getConfigConstants().PRIVACY_TEXT;
				// Empty configured text falls back to a bundled resource for one event id, or to
				// placeholder text in DEBUG builds; still empty means no prompt.
				if (testoPrivacy.isEmpty() && getApplicationData().ID_EVENTO() == 454) {
	                testoPrivacy = this.getString(R.string.privacy_policy_saint_gobain);
	            } else if (testoPrivacy.isEmpty() && getApplicationData().DEBUG) {
	                testoPrivacy = "Testo informativa sulla privacy (se previsto).";
				}
				if (!testoPrivacy.isEmpty()) {

					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);

					dlgBuilder
							.setCancelable(false)
							.setTitle(getString(R.string.app_name))
							.setMessage(testoPrivacy)
							.setPositiveButton(R.string.authorize, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int id) {
									Preferences.instance(SplashActivity.this).privacyAgreed(true);
									// Agreement is stored before continuing, so later launches
									// skip the prompt; refusing shows a notice whose button ends
									// the process.
									startHomeActivity();
								}
							})
							.setNegativeButton(R.string.not_authorize, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Utility.showAlert(SplashActivity.this, R.string.privacy_policy_saint_gobain_not_accepted, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											android.os.Process.killProcess(android.os.Process.myPid());
										}
									});
								}
							});
					dlgBuilder.create().show();
				} else {
					// After the privacy step, a profile with required empty fields is opened with
					// navigation locked instead of the home screen.
					EvtUserProfileService ups = ((Digivents) this.getApplicationContext()).getDomainService(EvtUserProfileService.class);
					if (ups.existsRequiredEmptyFields())
					{
						Intent profileIntent = new Intent(this, ProfileActivity.class);
						profileIntent.putExtra("LOCK_NAVIGATION", true);
						profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(profileIntent);
					}
					else {
						startHomeActivity();
					}
				}
			}
			else {
				EvtUserProfileService ups = ((Digivents)this.getApplicationContext()).getDomainService(EvtUserProfileService.class);
				if (ups.existsRequiredEmptyFields())
				{
					Intent profileIntent = new Intent(this, ProfileActivity.class);
					profileIntent.putExtra("LOCK_NAVIGATION", true);
					profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(profileIntent);
				}
				else {
					startHomeActivity();
				}
			}
	}

	protected void startHomeActivity() {
		// Exactly one home function skips the home menu and opens that function directly; zero or
		// several functions show HomeActivity.
		List<Funzione> funzioni = getApplicationData().findFunzioniHome();
		
		if (funzioni.size() == 1) {
			
			Funzione f = funzioni.get(0);
			TipoOggetto too = null;
			Intent i ;
			Statistica stat;
			// A function with exactly one object type opens that type's screen; otherwise the type
			// list for the function is opened by its id.
			if (f.getTipiOggetto() != null && f.getTipiOggetto().size() == 1) {
				
				too = f.getTipiOggetto().get(0);
				
				i = DeaActivity.createIntentForTO(tracker, this, too);
				Long idPerStat = Long.valueOf(0);
				// Statistic id is the first object's "Id"; an empty list, a null entry or a
				// non-Long value throws and leaves it at 0.
				try {
					idPerStat =  (Long) too.getOggetti().get(0).get("Id");
				}
				catch (Exception ex) {
				}
				stat = new Statistica(((Digivents)getApplicationContext()),
							  		  idPerStat, 
							  		  StatsManager.StatsType.FUNZIONE, 
							  		  0, 
							  		  StatsManager.StatsType.HOME);
			}
			else {
				i = new Intent(this, TipoOggettoListaActivity.class);
				i.putExtra("IdFunzione", f.getId());
				stat = new Statistica(((Digivents)getApplicationContext()),
						  		  	  f.getId(), 
						  		  	  StatsManager.StatsType.FUNZIONE, 
						  		  	  0, 
						  		  	  StatsManager.StatsType.HOME);
			}
			
			DeaActivity.avviaActivity(SplashActivity.this, stat, too, i);
		}
		else {
			Intent homeIntent = new Intent(this, HomeActivity.class);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(homeIntent);
		}
	}
	
	/**
	 * Builds an HtmlActivity for a social module from the first object of the given object type. A
	 * negative type id starts nothing.
	 */
	public static void startSocialActivity(Digivents digivents, long idTipoOggetto, long idWall, long idPost, boolean noHistory) {
		if (idTipoOggetto >= 0) {
			Intent i = new Intent(digivents, HtmlActivity.class);
			TipoOggetto to = digivents.getApplicationData().findTipoOggetto(idTipoOggetto);
			String titolo = "";
			if (to.getLabelTipoOggetto() != null) {
				 titolo = to.getLabelTipoOggetto();
			}
			Map<String,Object> obj = to.getOggetti().get(0);
	        // The title starts as the type label and is replaced by the first field k whose
	        // "k@@titolo" entry reads "true" in any case. For {"Nome":"Forum","Nome@@titolo":true}
	        // the title becomes "Forum"; a missing flag concatenates to "null" and never matches.
	        // With several flagged fields, the map's key order decides.
	        for(String k:obj.keySet()){
	        	String v =   obj.get(k+"@@titolo")+"";
	        	if("true".equalsIgnoreCase(v)){	
	        		titolo = obj.get(k)+"";
	        		break;
	        	}		        	
	        }
			i.putExtra("titolo", titolo);
			i.putExtra("isModuloSocial", true);
			i.putExtra("ID_W", idWall);
			i.putExtra("ID_P", idPost);
			i.putExtra("OPEN_HOME_ON_BACK", true);
			
			String param = Utility.getHtmlToolbarPositionFromObjKeySet(obj);
			i.putExtra("TOOLBAR_POSITION", param);
			
			// "Url" is tried before "url". A relative value gets BASE_URL prepended, so
			// "wall.aspx" becomes BASE_URL + "wall.aspx".
			String url = (String)to.getOggetti().get(0).get("Url");
			if (url == null) {
				url = (String)to.getOggetti().get(0).get("url");
			}
			if(!url.startsWith("http")){
				url = ApplicationData_V2.BASE_URL + url;
			}
			// Post and wall ids are added to the URL only when positive; the post-filter parameter
			// is added only when the config flag is on.
			if (idPost > 0) {
	        	url = Utility.checkUrlParameters(url, "ID_P", String.valueOf(idPost));
	        }
	        if (idWall > 0) {
	        	url = Utility.checkUrlParameters(url, "ID_W", String.valueOf(idWall));
	        }
			if (digivents.getConfigConstants().SOCIAL_FILTER_POSTS) {
				url = Utility.checkUrlParameters(url, "UPO", "1");
			}
			i.putExtra("url", url);
			
			// noHistory keeps the page out of the back stack; otherwise MULTIPLE_TASK is added
			// alongside NEW_TASK, which is needed because the start comes from the application
			// context.
			if (noHistory) {
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			else{
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			}
	        digivents.startActivity(i);
		}
	}

}
