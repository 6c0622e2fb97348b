/*
 * Lets a user enter an event by QR code, Facebook or a registration form, or hands over to
 * LoginActivity for user and password. onCreate decides once, from the config constants, which of
 * these entries are shown. Every path ends in EvtUserService: the QR code and the registration
 * call login, while Facebook saves a user built from the Graph profile. A successful result goes
 * to proceed and any failure goes to showError. proceed picks the next screen from the 'clazz'
 * extra, the password expiry and the user id, copies this intent's extras, and finishes this
 * activity.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.services.EvtUserService;
import com.raltalix.digivents.exceptions.InternetConnectionException;
import com.raltalix.digivents.synchro.IoUtils;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Date;

/**
 * Access to the event when the event provides login with a QR code, social login or the
 * registration of new users. After access it opens the class of the "clazz" extra with all the
 * extras received, as LoginActivity does; without "clazz" it starts again from SplashActivity.
 */
public class SigninActivity extends DeaActivity {

	/**
	 * Request code that onActivityResult uses to recognise the scanner's answer.
	 */
	private static final int QRCODE_LOGIN_REQUEST_CODE = 110;

	private LinearLayout btnQrCode;
	private LinearLayout btnFacebook;
	private LinearLayout btnLogin;
	private LinearLayout llRegistrazione;
	private LinearLayout btnRegistrati;
	private EditText etNome, etCognome, etEmail, etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_signin);

		btnQrCode = (LinearLayout) findViewById(R.id.btnQrCode);
		btnFacebook = (LinearLayout) findViewById(R.id.btnFacebook);
		btnLogin = (LinearLayout) findViewById(R.id.btnLogin);
		llRegistrazione = (LinearLayout) findViewById(R.id.llRegistrazione);
		btnRegistrati = (LinearLayout) findViewById(R.id.btnRegistrati);
		etNome = (EditText) findViewById(R.id.etNome);
		etCognome = (EditText) findViewById(R.id.etCognome);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etPassword = (EditText) findViewById(R.id.edPassword);

		// Without a loaded event the title keeps the text from the layout.
		if (getApplicationData().evento() != null) {
			TextView tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
			tvTitoloList.setText(getApplicationData().evento().getDenominazione());
			tvTitoloList.setTextColor(ThemeSettings.textColorDefault(getDigiventsContext()));
		}

		btnQrCode.setVisibility(getConfigConstants().USE_QRCODE_LOGIN ? View.VISIBLE : View.GONE);
		btnFacebook.setVisibility(getConfigConstants().USE_SOCIAL_LOGIN ? View.VISIBLE : View.GONE);
		llRegistrazione.setVisibility(getConfigConstants().ALLOW_NEW_USER ? View.VISIBLE : View.GONE);
		// without a password the registration uses the default password, as the login does
		if (!getConfigConstants().LOGIN_WITH_PASSWORD)
			etPassword.setVisibility(View.GONE);

		// The SDK is initialised and the callback registered only when social login is on, which
		// is also the only case in which the Facebook button is visible.
		if (getConfigConstants().USE_SOCIAL_LOGIN) {
			FacebookSdk.sdkInitialize(getApplicationContext());
			// the CallbackManager receives the results from DeaActivity.onActivityResult
			CallbackManager callbackManager = createFbCallbackManager();
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					handleFacebook();
				}

				@Override
				public void onCancel() {
					// A cancel still counts as access when a Facebook token already exists.
					if (AccessToken.getCurrentAccessToken() != null) {
						handleFacebook();
					}
				}

				@Override
				public void onError(FacebookException exception) {
					Utility.showAlert(SigninActivity.this, exception.getMessage());
				}
			});
		}

		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
		Utility.setAppFont(mContainer, this);

		int textColor = ThemeSettings.Buttons.textColor(getDigiventsContext());
		// All four buttons get the same button theme, hidden ones included.
		for (LinearLayout b : new LinearLayout[]{btnQrCode, btnFacebook, btnLogin, btnRegistrati}) {
			b.setBackground(ThemeSettings.Buttons.getBackgroundDrawable(getDigiventsContext()));
			Utility.setViewGroupTextColor(b, textColor);
		}

		textColor = ThemeSettings.Cell.textColor(getDigiventsContext());
		for (EditText et : new EditText[]{etNome, etCognome, etEmail, etPassword}) {
			Drawable gdEditText = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
			et.setBackground(gdEditText);
			Utility.setTextViewColor(et, textColor);
		}
		Utility.setTextViewColor((TextView) findViewById(R.id.tvRegistrazione), ThemeSettings.textColorDefault(getDigiventsContext()));
	}

	@Override
	protected boolean hideActionBar() {
		// The action bar is hidden when the base class hides it or when the caller asks for it
		// with the 'HIDE_ACTION_BAR' extra.
		return super.hideActionBar() || getIntent().getBooleanExtra("HIDE_ACTION_BAR", false);
	}

	@Override
	protected void onActionBarBuildComplete(ViewGroup actionBar) {
		if (actionBar != null) {
			// Hides the menu button of the action bar once it has been built.
			actionBar.findViewById(R.id.menu_button).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean showHeaderImage() {
		return true;
	}

	public void loginQrCode(View v) {
		Intent intent = new Intent(this, CaptureActivity.class);
		// The scanner's answer comes back in onActivityResult under QRCODE_LOGIN_REQUEST_CODE,
		// with the text in the 'data' extra.
		startActivityForResult(intent, QRCODE_LOGIN_REQUEST_CODE);
	}

	public void loginFacebook(View v) {
		// The outcome reaches the callback registered in onCreate through the CallbackManager.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
	}

	/**
	 * Login with user and password: goes to LoginActivity with the same extras, "clazz" included.
	 */
	public void loginUtente(View v) {
		Intent i = new Intent(this, LoginActivity.class);
		Bundle b = getIntent().getExtras();
		if (b != null)
			i.putExtras(b);
		startActivity(i);
		// finish removes this screen, so going back from the login does not return here.
		finish();
	}

	public void registrati(View v) {
		String nome = etNome.getText().toString().trim();
		String cognome = etCognome.getText().toString().trim();
		final String email = etEmail.getText().toString().trim();
		String pass = etPassword.getText().toString().trim();
		// With password login off, the hidden field is ignored and the fixed default password is
		// used, so the check below only really tests name, surname and email.
		if (!getConfigConstants().LOGIN_WITH_PASSWORD)
			pass = "digivents";

		if (nome.isEmpty() || cognome.isEmpty() || email.isEmpty() || pass.isEmpty()) {
			Utility.showAlert(this, getString(R.string.signin_campi_obbligatori));
			return;
		}
		// The email must match Android's EMAIL_ADDRESS pattern; it also becomes the user name.
		if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			Utility.showAlert(this, getString(R.string.signin_email_non_valida));
			return;
		}

		EvtUser evtUser = new EvtUser();
		evtUser.setIdEvento(getApplicationData().ID_EVENTO());
		evtUser.setUser(email);
		evtUser.setEmail(email);
		evtUser.setPass(pass);
		evtUser.setNome(nome);
		evtUser.setCognome(cognome);
		evtUser.setCreatoInApp(true);

		// A final copy for the callback, since pass is reassigned above and cannot be captured.
		final String password = pass;
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
		final EvtUserService evtUserService = getDigiventsContext().getDomainService(EvtUserService.class);
		evtUserService.save(evtUser, new TaskCompleteHandler<EvtUser>() {
			@Override
			public void success(EvtUser result) {
				progress.dismiss();
				// A successful call that returns a null user is treated as a failed registration.
				if (result == null) {
					Utility.showAlert(SigninActivity.this, getString(R.string.signin_registrazione_error));
				} else {
					// the created user enters through the login, which sets groups, expiries and push
					login(email, password);
				}
			}

			@Override
			public void failure(Exception e) {
				progress.dismiss();
				showError(e);
			}
		});
	}

	private void login(String user, String pass) {
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
		EvtUserService evtUserService = getDigiventsContext().getDomainService(EvtUserService.class);
		// The device id is sent with the credentials; a failure, including a device conflict,
		// comes back through failure and is shown by showError.
		evtUserService.login(user, pass, Utility.getDeviceId(getDigiventsContext()), true, new TaskCompleteHandler<EvtUser>() {
			@Override
			public void success(EvtUser evtUser) {
				progress.dismiss();
				// proceed receives the user returned by the login, whose user name and id the
				// password-change path passes on.
				proceed(evtUser);
			}

			@Override
			public void failure(Exception e) {
				progress.dismiss();
				showError(e);
			}
		});
	}

	private void showError(Exception e) {
		// There are three cases. Connection errors and generic errors mark the app as not logged
		// in and show a message. The 'User already associated to a device' message, matched
		// ignoring case, shows its own text and leaves LOGGED as it is.
		if (e instanceof InternetConnectionException) {
			getDigiventsContext().getApplicationData().LOGGED = false;
			Utility.showAlert(this, e.getMessage());
		} else if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("User already associated to a device")) {
			Utility.showAlert(this, getString(R.string.user_already_associated_to_a_device));
		} else {
			getDigiventsContext().getApplicationData().LOGGED = false;
			Utility.showAlert(this, getString(R.string.login_error));
		}
	}

	/**
	 * Reads the Facebook profile and saves the event's user with that data.
	 */
	private void handleFacebook() {
		new AsyncTask<Void, Void, JSONObject>() {
			private ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				progress = Utility.showWaitDialog(SigninActivity.this, true);
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				// executeAndWait blocks, which is why the request runs in doInBackground; the
				// fields parameter asks only for id, email, names and picture.
				GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), null);
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,email,first_name,last_name,picture");
				request.setParameters(parameters);
				GraphResponse response = request.executeAndWait();
				return response.getJSONObject();
			}

			@Override
			protected void onPostExecute(JSONObject object) {
				progress.dismiss();
				// Without an email no user can be built, because the email is both the user name
				// and the address; a failed request that yields a null object also ends here.
				if (object == null || object.optString("email").isEmpty()) {
					Utility.showAlert(SigninActivity.this, getString(R.string.login_error));
					return;
				}

				EvtUser evtUser = new EvtUser();
				evtUser.setIdEvento(getApplicationData().ID_EVENTO());
				evtUser.setUser(object.optString("email"));
				evtUser.setEmail(object.optString("email"));
				evtUser.setNome(object.optString("first_name"));
				evtUser.setCognome(object.optString("last_name"));
				// The Facebook id is stored on the user, and no password is set on this path.
				evtUser.setFacebook(object.optString("id"));
				// The picture is optional: if any level of picture.data.url is missing, the
				// exception is swallowed and the user is saved without a picture url.
				try {
					evtUser.setPictureUrl(object.getJSONObject("picture").getJSONObject("data").getString("url"));
				} catch (Exception e) {}
				evtUser.setCreatoInApp(true);

				final ProgressDialog progressSave = ProgressDialog.show(SigninActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
				EvtUserService evtUserService = getDigiventsContext().getDomainService(EvtUserService.class);
				evtUserService.save(evtUser, new TaskCompleteHandler<EvtUser>() {
					@Override
					public void success(EvtUser result) {
						progressSave.dismiss();
						if (result == null) {
							Utility.showAlert(SigninActivity.this, getString(R.string.login_error));
						} else {
							// Unlike registration, the saved user goes straight to proceed without
							// calling login.
							proceed(result);
						}
					}

					@Override
					public void failure(Exception e) {
						progressSave.dismiss();
						showError(e);
					}
				});
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs first, since Facebook login results also pass through it; this method handles
		// only the scanner's request code.
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled scan or a missing intent does nothing at all.
		if (requestCode == QRCODE_LOGIN_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			String code = data.getStringExtra("data");
			if (code == null || code.trim().isEmpty()) {
				Utility.showAlert(this, getString(R.string.signin_qrcode_non_valido));
			} else {
				code = code.trim();
				// the code read counts as the user; without a password the default one is used
				login(code, getConfigConstants().LOGIN_WITH_PASSWORD ? code : "digivents");
			}
		}
	}

	/**
	 * Same path as LoginActivity after a successful login.
	 */
	private void proceed(EvtUser evtUser) {
		Intent i = null;
		String clazz = getIntent().getStringExtra("clazz");

		if (clazz != null && clazz.trim().length() > 0) {
			// Goes to clazz when passwords are in use, when the expiry is not in the past, or when
			// no user id is stored; USER_SCAD_PWD reads as a far-future date when unknown.
			// Example: with no password login, an expiry of yesterday and ID_USER 42, the user
			// goes to CambioPasswordActivity instead.
			if (getConfigConstants().LOGIN_WITH_PASSWORD
					|| !getDigiventsContext().getApplicationData().USER_SCAD_PWD().before(new Date())
					|| getDigiventsContext().getApplicationData().ID_USER() == 0) {
				try {
					i = new Intent(SigninActivity.this, Class.forName(clazz));
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} catch (ClassNotFoundException e) {
					i = new Intent(SigninActivity.this, SplashActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
			} else {
				i = new Intent(SigninActivity.this, CambioPasswordActivity.class);
				i.putExtra("user", evtUser.getUser());
				i.putExtra("idUser", evtUser.getId());
				// For this one event id the password screen also starts a new task, clearing the
				// old one.
				if (getDigiventsContext().getApplicationData().ID_EVENTO() == 353) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
			}

			try {
				// The cache is cleared before the next screen opens; a failure is only logged and
				// does not stop navigation.
				IoUtils.clearCache(getDigiventsContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Extras are copied before 'CLEAR_TASK' and 'fromLogin' are set, so these two always
			// override same-named extras from the caller.
			Bundle b = getIntent().getExtras();
			if (b != null)
				i.putExtras(b);
			i.putExtra("CLEAR_TASK", false);
			i.putExtra("fromLogin", true);
		} else {
			// Without clazz the app restarts from SplashActivity, clearing the task.
			i = new Intent(SigninActivity.this, SplashActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		startActivity(i);
		finish();
	}
}
