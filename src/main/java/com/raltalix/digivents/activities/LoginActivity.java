/*
 * Shows a sign-in screen whose hints, notes, visible rows and button colours depend on the current
 * event id, the client id and config flags, then sends the entered credentials to
 * EvtUserService.login. onCreate builds and themes the views and clears any stored user; onStart
 * either hands over to the web privacy page or, when passwords are off, hides the password row
 * unless the username starts with "admin" or "hostess". The passwordRequired field is shared by
 * onStart's watcher, login and the failure handler. A "clazz" extra on the launch intent decides
 * where a successful login goes, and the overridden startActivity reroutes other starts to that
 * class, so starts that must keep their own target call super.startActivity.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.services.EvtUserService;
import com.raltalix.digivents.exceptions.InternetConnectionException;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.utils.PermissionsUtils;

import java.util.Date;

public class LoginActivity extends DeaActivity
{

	private LinearLayout btnSkip;
	private LinearLayout btnLogin;
	private EditText etUser, etPass;
	private ViewGroup rlPassword;
	private LinearLayout  btnCambiaEvento;
	private LinearLayout btnInformativa;
	
	/**
	 * Set from LOGIN_WITH_PASSWORD in onStart, cleared by every keystroke in the username watcher,
	 * and set true when the server answers "Password required"; login reads it to decide whether
	 * the fixed shared password may be sent instead of the typed one.
	 */
	private boolean passwordRequired;
	/**
	 * Reset to false in onCreate, so the first tap on the eye button reveals the password.
	 */
	private boolean passwordVisible;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.com_raltalix_login);
		
		// Event-specific notes: a plain text note for one event, an HTML note in a WebView for two
		// others.
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 548)
		{
			TextView tvNote = (TextView)findViewById(R.id.tvNote);
			tvNote.setText(R.string.messaggio_informativo_548);	
			tvNote.setVisibility(View.VISIBLE);
		}
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 665
				|| getDigiventsContext().getApplicationData().ID_EVENTO() == 691 )
		{
			String message = "";

			if(getDigiventsContext().getApplicationData().ID_EVENTO() == 665)
			{
				message = "Per accedere segui le istruzioni che trovi sul\u00a0sito di segreteria<br /><a href=\"https://www.event-desk.example/infoapp.aspx\">(https://www.event-desk.example/infoapp.aspx)</a> o che hai ricevuto via e-mail.<br />Se non hai ricevuto correttamente l'e-mail o l\u2019hai smarrita contatta la segreteria organizzativa all\u2019indirizzo\u00a0<a href=\"mailto:desk@event-desk.example\">desk@event-desk.example</a>";
			}
			else
				if(getDigiventsContext().getApplicationData().ID_EVENTO() == 691)
				{
					message = "Please click <a href=\"https://www.client-company.example/en_US/terms_conditions/index.shtml\">here</a> to read Terms of Use for Example Company Web Sites";
					CheckBox cbPrivacyAgree = (CheckBox)findViewById(R.id.cbPrivacyAgree);
					cbPrivacyAgree.setTextColor(ThemeSettings.textColorDefault(getDigiventsContext()));
					cbPrivacyAgree.setVisibility(View.VISIBLE);
				}
			// Wraps the message in a small HTML page whose body colour follows the theme; the
			// relative font url resolves against the asset base URL given to loadDataWithBaseURL
			// below.
			String text = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
					"<html>" +
					"\t<head>" +
					 "       <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
					"\t\t" +
					 "<style>" +
					 "       @font-face {" +
					 "           font-family: 'MyHelvetica';" +
					 "               src: url('Helvetica.ttf');" +
					 "           }" +
					"\t\t\t" +
					"body {" +
					 "               font-size: 13px;" +
					 "               font-family: 'MyHelvetica';" +
					"\t\t\t\t" +
					"color:"+ThemeSettings.textColorHexDefault(getDigiventsContext())+";" +
					"\t\t\t" +
					"}" +
					"\t\t</style>" +
					"\t</head>" +
					"\t<body>" + message +
					"</body></html>";
			
			WebView wvNote = (WebView)findViewById(R.id.wvNote);
			wvNote.resumeTimers();
			wvNote.onResume();
			wvNote.clearCache(true);
			// Taps on links in the note are handed to other apps instead of loading inside the
			// WebView. Each start is guarded by resolveActivity, so nothing launches when no app
			// can handle the intent.
			wvNote.setWebViewClient(new WebViewClient(){
				public boolean shouldOverrideUrlLoading(WebView wv, String url)
				{
					 boolean override = false;
						
					// Lower-casing first makes "TEL:" match too; a scheme matching none of the
					// three branches returns false and the WebView loads it itself.
					if(url.toLowerCase().startsWith("tel:"))
					{
						override = true;
						try{
							  Intent intent = new Intent(Intent.ACTION_DIAL);
							  intent.setData(Uri.parse(url)); 
							  // NEW_TASK is needed because the start goes through the application
							  // context, not the activity.
							  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							  
							  if (intent.resolveActivity(getPackageManager()) != null) 
							  {
								  getApplicationContext().startActivity(intent);
							  }					
						}catch(Throwable t){}
					}
					else
						if(url.toLowerCase().startsWith("mailto:"))
						{
							override = true;
							try{
								
								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("*/*");
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								i.putExtra(Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:","")});
							   
								 if (i.resolveActivity(getPackageManager()) != null) 
								 {
									getApplicationContext().startActivity(i);
								 }						
							}catch(Throwable t){}
						}
						else
						if(url.toLowerCase().startsWith("http"))
						{
							override = true;
							try{
								Uri webpage = Uri.parse(url);
								
								Intent intent = new Intent(Intent.ACTION_VIEW,webpage);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								 if (intent.resolveActivity(getPackageManager()) != null) 
								 {
									getApplicationContext().startActivity(intent);
								 }
							}catch(Throwable t){}
						}
						
					return override;
				}
			});
			wvNote.setDrawingCacheEnabled(false);

			wvNote.getSettings().setDomStorageEnabled(true);
			wvNote.getSettings().setJavaScriptEnabled(true);
			wvNote.getSettings().setAllowFileAccess(true);
			wvNote.getSettings().setPluginState(WebSettings.PluginState.ON);
			wvNote.getSettings().setDefaultTextEncodingName("utf-8");

				
			wvNote.setVisibility(View.VISIBLE);

			// Transparent background so the screen's own background shows behind the note.
			wvNote.setBackgroundColor(0x00000000);
			wvNote.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "utf-8", "");

		}
		
		this.passwordVisible = false;
		// Clearing the stored user on every creation means no earlier user's id, expiry or other
		// data carries into a new attempt.
		getDigiventsContext().getApplicationData().USER(null);
		getDigiventsContext().getApplicationData().ID_USER(null);
		getDigiventsContext().getApplicationData().USER_SCAD_PWD(null);
		getDigiventsContext().getApplicationData().USER_CESS(null);


		btnSkip = (LinearLayout)findViewById(R.id.btnSkip);
		btnLogin = (LinearLayout)findViewById(R.id.btnLogin);
		
		etUser = (EditText)findViewById(R.id.edUsername);
		etPass = (EditText)findViewById(R.id.edPassword);
		
		rlPassword = (ViewGroup) findViewById(R.id.rlPassword);
		btnCambiaEvento = (LinearLayout)findViewById(R.id.btnCambiaEvento);
		btnInformativa = (LinearLayout)findViewById(R.id.btnInformativa);
		final TextAwesome btnShowPassword = (TextAwesome) findViewById(R.id.btnShowPassword);
		// Toggles between plain and masked text by swapping the transformation method, then flips
		// the flag.
		btnShowPassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(!passwordVisible)
					etPass.setTransformationMethod(SingleLineTransformationMethod.getInstance());
				else
					etPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
					
				passwordVisible = !passwordVisible;
			}
		});
		
		// The change-event button appears when the app is not single-event or DIGIVENTS_READY is
		// set; the title and back button below use the same condition.
		if(!getConfigConstants().EVENTO_SINGOLO || getConfigConstants().DIGIVENTS_READY)
			 btnCambiaEvento.setVisibility(View.VISIBLE);

		boolean hideActionBar = getIntent().getBooleanExtra("HIDE_ACTION_BAR", false);
		if(hideActionBar)
			findViewById(R.id.actionbar).setVisibility(View.GONE);
		
		// Skip stays visible only when config allows skipping and the screen was opened with clazz
		// naming SplashActivity; ASSIFIERA hides it in any case.
		if(!getConfigConstants().CAN_SKIP_AUTHENTICATION || !"com.raltalix.digivents.activities.SplashActivity".equals(getIntent().getStringExtra("clazz")))
			btnSkip.setVisibility(View.GONE);				
		
		if(getConfigConstants().ASSIFIERA)
			btnSkip.setVisibility(View.GONE);				
		
	
		// For event 168 the user field takes a code and login reuses it as the password.
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 168)
		{
			rlPassword.setVisibility(View.GONE);
			etUser.setHint(R.string.code);
		}
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 207)
		{
			rlPassword.setVisibility(View.GONE);
			// The row is hidden but prefilled, so login's non-empty check on the password still
			// passes.
			etPass.setText("<PASSWORD>");
		}
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 222)
		{
			etUser.setHint("E-mail BM");
			etPass.setHint("Codice BM");
		}
		
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 453)
		{
			etUser.setHint("E-mail");
			etPass.setHint("Codice Agente");
		}
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 624)
		{
			etUser.setHint("E-mail");
		}
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 353)
		{
			etUser.setHint(R.string.hint_text_username_353);
			etPass.setHint(R.string.hint_text_password_353);		
		}
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 414 || getDigiventsContext().getApplicationData().ID_EVENTO() == 442)
		{
			rlPassword.setVisibility(View.GONE);
			findViewById(R.id.lnk_password_recovery).setVisibility(View.GONE);
		}
		
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 453)
		{
			findViewById(R.id.lnk_password_recovery).setVisibility(View.GONE);
		}
		
		if(!getConfigConstants().EVENTO_SINGOLO || getConfigConstants().DIGIVENTS_READY)
		{
			TextView tvTitoloList = (TextView)findViewById(R.id.tvTitoloList);
			tvTitoloList.setText(getDigiventsContext().getApplicationData().evento().getDenominazione());
		}
		
		 ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
		 Utility.setAppFont(mContainer, this);

		 Drawable gdButtons = ThemeSettings.Buttons.getBackgroundDrawable(getDigiventsContext());
		 Drawable gdEditText = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());

 	 	 // Only event 665 gets a gradient built from a fixed colour; every other button uses the
 	 	 // theme drawable.
 	 	 if (getApplicationData().ID_EVENTO()== 665) {
	 	 	btnLogin.setBackground(ThemeSettings.getGradientDrawable(getDigiventsContext(),Color.parseColor("#b2ce27")));
		 }
		else {
	 	 	btnLogin.setBackground(gdButtons);
		}
		btnSkip.setBackground(gdButtons);
		btnCambiaEvento.setBackground(gdButtons);
		btnInformativa.setBackground(gdButtons);

		etUser.setBackground(gdEditText);
		etPass.setBackground(gdEditText);

		int textColor = ThemeSettings.Buttons.textColor(getDigiventsContext());
		Utility.setViewGroupTextColor(btnLogin, textColor);
		Utility.setViewGroupTextColor(btnSkip, textColor);
		Utility.setViewGroupTextColor(btnCambiaEvento, textColor);
		Utility.setViewGroupTextColor(btnInformativa, textColor);

		textColor = ThemeSettings.Cell.textColor(getDigiventsContext());
		Utility.setTextViewColor(etUser, textColor);
		Utility.setTextViewColor(etPass, textColor);
		btnShowPassword.setTextColor(ThemeSettings.Cell.textColor(getDigiventsContext()));
		
		// Client 249 shows an extra themed message.
		if(getDigiventsContext().getApplicationData().ID_CLIENTE() == 249)
		{
			TextView info = (TextView) findViewById(R.id.tvMessaggioForuman);
			info.setBackground(ThemeSettings.getTextBackgroundDrawable(getDigiventsContext()));
			info.setTextColor(ThemeSettings.textColorDefault(getDigiventsContext()));
			info.setVisibility(View.VISIBLE);
		}
	}
	public void showInformativa(View v)
	{
		// Goes through super.startActivity so the clazz redirection in the override cannot replace
		// the privacy page.
		Intent i = Utility.showInformativaPrivacyWeb(LoginActivity.this,getApplicationData().ID_EVENTO(),null);
		super.startActivity(i);
	}
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Shows the informative only if the storage permission check passes after the request
		// returns; other request codes go to the parent.
		if(requestCode == PermissionsUtils.REQUEST_EXTERNAL_STORAGE)
		{
			 if(PermissionsUtils.checkForPermissionsExternalStorage(this))
				getDigiventsContext().showInformativa();
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	protected void onStart()
	{
		super.onStart();

		// Until the privacy page has been agreed, this screen hands over to it, naming
		// LoginActivity as the class to come back to, and finishes, so the form is never usable
		// first.
		if(getConfigConstants().USE_PRIVACY_WEB && !getDigiventsContext().getPrefHelper().privacyAgreed())
		{
			Intent i = Utility.showInformativaPrivacyWeb(LoginActivity.this,
														 getApplicationData().ID_EVENTO(), LoginActivity.class);

			//pulizia storico
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			super.startActivity(i);
			finish();
		}
		else
		{
			// Runs on every start, so a demand for a password set by an earlier failure is reset
			// to the configured value when the screen comes back.
			passwordRequired = getConfigConstants().LOGIN_WITH_PASSWORD;
			if( !passwordRequired )
			{
				rlPassword.setVisibility(View.GONE);
				findViewById(R.id.lnk_password_recovery).setVisibility(View.GONE);

				etUser.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
					{
					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
					{
						// Any-case prefixes reveal the password row, e.g. "Hostess1" shows it
						// while "host" hides it.
						if(charSequence.toString().toLowerCase().startsWith("admin") || charSequence.toString().toLowerCase().startsWith("hostess"))
							rlPassword.setVisibility(View.VISIBLE);
						else
							rlPassword.setVisibility(View.GONE);
						
						// Any edit drops an earlier server demand for a password, so a changed
						// username is tried again without one.
						passwordRequired = false;
					}

					@Override
					public void afterTextChanged(Editable editable)
					{
					}
				});
			}
		}
	}

	@Override
	protected boolean hideActionBar()
	{
		// Hidden only when the app is neither DIGIVENTS_READY nor single-event.
		return !getConfigConstants().DIGIVENTS_READY && !getConfigConstants().EVENTO_SINGOLO;
	}

	@Override
	protected void onActionBarBuildComplete(ViewGroup actionBar)
	{
		if(actionBar != null)
		{
			actionBar.findViewById(R.id.menu_button).setVisibility(View.GONE);
			// With several events back returns to event selection and closes this screen;
			// otherwise it behaves as an ordinary back press.
			actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(!getConfigConstants().EVENTO_SINGOLO || getConfigConstants().DIGIVENTS_READY)
					{
						OptionsActivity.cambiaEvento(LoginActivity.this);
						finish();
					}
					else
					{
						onBackPressed();
					}

				}
			});
		}
	}

	public void skip(View v)
	{
		// Enters as an anonymous logged session with empty groups and no user, then restarts the
		// app at SplashActivity in a fresh task. Skip is only visible when clazz names
		// SplashActivity, so the override keeps that target while adding the launch extras and
		// "fromLogin".
		getDigiventsContext().getApplicationData().LOGGED = true;
		getDigiventsContext().getApplicationData().GROUPS("", false);
		getDigiventsContext().getApplicationData().USER(null);
		getDigiventsContext().getApplicationData().ID_USER(null);
		getDigiventsContext().getApplicationData().USER_SCAD_PWD(null);
		getDigiventsContext().getApplicationData().USER_CESS(null);

		Intent i = new Intent(getBaseContext(), SplashActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(i);
	}

	public void login(View v)
	{
		// Event 691 blocks login until the terms checkbox is ticked.
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 691)
		{
			CheckBox cbPrivacyAgree = (CheckBox)findViewById(R.id.cbPrivacyAgree);
			if(!cbPrivacyAgree.isChecked())
			{
				Utility.showAlert(this,"Please read and accept Terms of Use");
				return;
			}
		}
		
		String user = etUser.getText().toString().trim();
		String pass = etPass.getText().toString().trim();

		// Event 168 sends the code as password. Otherwise, when passwords are off, no demand is
		// pending and the name is not admin or hostess, the fixed shared password replaces
		// whatever was typed.
		if(getDigiventsContext().getApplicationData().ID_EVENTO() == 168)
		{
			pass = user;
		}
		else
		if(!getConfigConstants().LOGIN_WITH_PASSWORD && !passwordRequired 
			&& !etUser.getText().toString().toLowerCase().startsWith("admin") && !etUser.getText().toString().toLowerCase().startsWith("hostess") )
			pass = "digivents";

		// Both values must be non-empty after trimming, else an alert is shown and no request is
		// made.
		if(!user.isEmpty() && !pass.isEmpty())
		{
			// The dialog is dismissed first in both callbacks.
			final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
			EvtUserService evtUserService = getDigiventsContext().getDomainService(EvtUserService.class);
			evtUserService.login(user, pass, Utility.getDeviceId(getDigiventsContext()), true, new TaskCompleteHandler<EvtUser>()
			{
				public void success(EvtUser evtUser)
				{
					progress.dismiss();

					Intent i = null;
					String clazz = getIntent().getStringExtra("clazz");

					// With clazz set, the user goes on to clazz when passwords are on, when
					// USER_SCAD_PWD is not before now, or when ID_USER is 0; otherwise to
					// CambioPasswordActivity. E.g. passwords off, expiry yesterday, ID_USER 12
					// gives the password change screen.
					if (clazz != null && clazz.trim().length() > 0)
					{
						if (getConfigConstants().LOGIN_WITH_PASSWORD
								|| !getDigiventsContext().getApplicationData().USER_SCAD_PWD().before(new Date())
								|| getDigiventsContext().getApplicationData().ID_USER() == 0)
						{
							try
							{
								i = new Intent(LoginActivity.this, Class.forName(clazz));
								// CLEAR_TASK false tells the override not to replace these flags
								// with NEW_TASK and CLEAR_TASK.
								i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.putExtra("CLEAR_TASK", false);
							} catch (ClassNotFoundException e)
							{ }
						}
						else
						{
							// User and id go along so the password change screen knows whose
							// password to set; event 353 also clears the task.
							i = new Intent(LoginActivity.this, CambioPasswordActivity.class);
							i.putExtra("user", evtUser.getUser());
							i.putExtra("idUser", evtUser.getId());

							if (getDigiventsContext().getApplicationData().ID_EVENTO() == 353)
							{
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							}
						}

						Bundle b = getIntent().getExtras();
						i.putExtras(b);
					}
					else
					{
						// Without clazz the app restarts at SplashActivity in a new task.
						i = new Intent(LoginActivity.this, SplashActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}

					// This goes through the overridden startActivity: with clazz set, the intent
					// already names clazz or CambioPasswordActivity, which it keeps.
					startActivity(i);
					// Finishing keeps back from returning to the login form.
					finish();
				}

				public void failure(Exception e)
				{
					progress.dismiss();

					// Connection errors and unrecognised failures mark the session as not logged;
					// the device-association and password-required answers leave LOGGED as it was.
					// Both texts are compared ignoring case.
					if (e instanceof InternetConnectionException)
					{
						getDigiventsContext().getApplicationData().LOGGED = false;
						Utility.showAlert(LoginActivity.this, e.getMessage());
					}
					else
					if ("User already associated to a device".equalsIgnoreCase(e.getMessage()))
					{
						Utility.showAlert(LoginActivity.this, getString(R.string.user_already_associated_to_a_device));
					}
					else
					if("Password required".equalsIgnoreCase(e.getMessage()))
					{
						// The next login then sends the typed password, since passwordRequired
						// stops the shared one being used.
						passwordRequired = true;
						
						Preferences.instance(LoginActivity.this).allowEditPassword(true);

						rlPassword.setVisibility(View.VISIBLE);
					}
					else
					{
						getDigiventsContext().getApplicationData().LOGGED = false;
						Utility.showAlert(LoginActivity.this, getString(R.string.login_error));
					}
				}
			});
		}
		else
		{
			Utility.showAlert(this, getString(R.string.user_pass_required));
		}
	}

	public void changeEvento(View v)
	{
		OptionsActivity.cambiaEvento(this);
	}
	
	@Override
	public boolean showHeaderImage()
	{
		return true;
	}

	/**
	 * While the launch intent carries a "clazz" extra, every start from this screen is redirected
	 * to that class, unless the target is LoginActivity or CambioPasswordActivity. The launch
	 * extras, "fromLogin" and optional task-clearing flags are added on the way. Calls that must
	 * reach their own target use super.startActivity instead.
	 */
	public void startActivity(Intent intent)
	{
		String clazz = getIntent().getStringExtra("clazz");
		if(clazz != null)
		{
			try
			{
				// The cache is cleared before each redirected start; a failure here is only logged
				// and the start goes ahead.
				IoUtils.clearCache(getDigiventsContext());
			} catch(Exception e) {e.printStackTrace();}
			
			try 
			{			
				// Targets whose class name ends with LoginActivity or CambioPasswordActivity keep
				// their component; every other target is replaced by clazz.
				if(!intent.getComponent().getClassName().endsWith("LoginActivity") && !intent.getComponent().getClassName().endsWith("CambioPasswordActivity"))
					intent.setComponent(new ComponentName(LoginActivity.this, clazz));
			
				 
				// Launch extras overwrite same-named extras already on the intent, so a CLEAR_TASK
				// value among them replaces the false set after login.
				Bundle b = getIntent().getExtras();
				
				if(b != null)
					intent.putExtras(b);
		
				intent.putExtra("fromLogin", true);
				
				boolean clearTask = intent.getBooleanExtra("CLEAR_TASK", false);
				// setFlags replaces all earlier flags, so NO_HISTORY and CLEAR_TOP added after
				// login are dropped in this case.
				if(clearTask)
	 				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				
					
				super.startActivity(intent);
			}	
			catch (Exception e) 
			{
				
			}
		}
		else
			super.startActivity(intent);
	}
	
	public void doPasswordRecovery(View v)
	{
		// Opens the recovery page with its header hidden and navigation locked, through super so
		// clazz redirection does not replace HtmlActivity.
		String url = ApplicationData_V2.DIGIVENTS_API_URL+"/recoverypassword/recovery.request.aspx";

		Intent i = new Intent(LoginActivity.this, HtmlActivity.class);
		i.putExtra("url", url);
		i.putExtra("MOSTRA_HEADER", false);
		i.putExtra("LOCK_NAVIGATION", true);
		
		super.startActivity(i);
	}
}
