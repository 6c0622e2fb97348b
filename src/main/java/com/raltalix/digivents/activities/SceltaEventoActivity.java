/*
 * Entry screen where an event is chosen by code. When an event id is already stored, it jumps
 * straight to SplashActivity and clears the task. Otherwise it shows the app version and offers a
 * password-gated long press on the header that opens the event list. A code is built from digit
 * buttons or typed into the field. entra logs in and downloads the event in the background. On
 * success it clears push keys, saves the event id and restarts at SplashActivity.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

public class SceltaEventoActivity extends DeaActivity {

	private EditText etEventCode;
	/**
	 * Holds digits entered via the buttons, separately from whatever is typed directly into
	 * etEventCode.
	 */
	private String eventCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com_raltalix_scelta_evento);
		etEventCode = (EditText) findViewById(R.id.etIdEvento);
		eventCode = "";
		// Only an id greater than zero counts as a stored event; zero or less shows the chooser.
		long idEvento = Preferences.instance(this).eventId();
		if (idEvento > 0) {
			getApplicationData().ID_EVENTO(idEvento);
			Intent i = new Intent(this, SplashActivity.class);
			i.putExtra("no_main", true);
			// NEW_TASK with CLEAR_TASK removes this activity from the back stack.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		} else {
			// una pressione lunga sull'intestazione apre, previa password, l'elenco eventi
			findViewById(R.id.imgHeadTop).setOnLongClickListener(
					new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {

							final EditText etPassword = new EditText(
									SceltaEventoActivity.this);
							etPassword.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
							etPassword.setHint(R.string.insert_password2);
							new AlertDialog.Builder(SceltaEventoActivity.this)
									.setTitle(R.string.app_name)
									.setMessage(R.string.insert_password2)
									.setCancelable(true)
									.setView(etPassword)
									.setPositiveButton(
											"Ok",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The entry is compared case-insensitively with a
													// fixed string. A match opens EventiActivity in a
													// fresh task; anything else shows a toast. The
													// dialog is dismissed in both cases.
													if (etPassword
															.getText()
															.toString()
															.equalsIgnoreCase("<ADMIN_PASSWORD>")) {

														Intent i = new Intent(
																SceltaEventoActivity.this,
																EventiActivity.class);
														i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
																| Intent.FLAG_ACTIVITY_CLEAR_TASK);
														startActivity(i);
													} else {
														Utility.showToast(
																SceltaEventoActivity.this,
																getString(R.string.invalid_password));
													}
													dialog.dismiss();
												}
											}).show();

							// Returning false reports the long press as not consumed.
							return false;
						}
					});

			try {
				PackageManager packageManager = getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(
						getPackageName(), 0);
				// For example, versionName "1.2" is shown as "v. 1.2". If the package lookup
				// fails, the label keeps its layout text.
				String version = "v. " + packageInfo.versionName;

				TextView txtVersione = (TextView) findViewById(R.id.text_versione);
				txtVersione.setText(version);
			} catch (PackageManager.NameNotFoundException e) {
				
			}

		}

	}

	@Override
	protected void onActionBarBuildComplete(ViewGroup actionBar) {
		super.onActionBarBuildComplete(actionBar);
		if (actionBar != null && !hideActionBar()) {
			int fillColor = getDigiventsContext()
					.getActionBarCustomFillColor();
			// A colour of -1 means no custom colour is set, so the default is kept.
			if (fillColor != -1) {
				actionBar.setBackgroundColor(fillColor);
			}
			int textColor = getDigiventsContext()
					.getActionBarCustomTextColor();
			if (textColor != -1) {
				Utility.setViewGroupTextColor(actionBar, textColor);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void doEntraClick(View v) {
		// The typed field text is used here, while doEntraClick_V2 uses the digits gathered from
		// the buttons.
		String code = etEventCode.getText().toString();
		entra(code);
	}

	public void doNumberClick(View v) {
		// Each button's tag is appended, so pressing buttons tagged "1" then "2" gives "12".
		eventCode += v.getTag().toString();
		etEventCode.setText(eventCode);
	}

	public void doResetClick(View v) {
		eventCode = "";
		etEventCode.setText(eventCode);
	}

	public void doEntraClick_V2(View v) {
		entra(eventCode);
	}

	private void entra(String code) {

		new AsyncTask<String, Void, Evento>() {

			ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progress = Utility.showWaitDialog(SceltaEventoActivity.this,
						true);
			}

			@Override
			protected Evento doInBackground(String... params) {
				Evento evento = null;
				try {
					// Login runs before reading the event. Any Throwable here is printed and
					// leaves evento null, which leads to the wrong-code alert.
					IoUtils.login(SceltaEventoActivity.this);
					Evento e = ContentDownloader.readEvento(
							getApplicationContext(), params[0]);

					if (e != null) {
						// The id is stored through the application context before the event
						// parameters are read. The event is set only after both calls succeed, and
						// it is read back from application data.
						getApplicationData().ID_EVENTO(
								getApplicationContext(), e.getId());
						ContentDownloader
								.readParametriEvento(SceltaEventoActivity.this);
						getApplicationData().setEvento(e);
						evento = getApplicationData().evento();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}

				return evento;
			}

			@Override
			protected void onPostExecute(Evento evt) {
				super.onPostExecute(evt);
				progress.dismiss();
				if (evt != null) {
					try {
						getApplicationData().ID_EVENTO(evt.getId());

						// Both push keys and the two stored key preferences are reset to empty
						// strings before the new event id is saved. An exception anywhere in this
						// block shows the wrong-code alert instead of navigating.
						Preferences.instance(SceltaEventoActivity.this)
								.pushProviderAppKey("");
						Preferences.instance(SceltaEventoActivity.this)
								.pushProviderRESTKey("");

						Utility.saveUserPreference(SceltaEventoActivity.this,
								"PARSE_APP_KEY", "");
						Utility.saveUserPreference(SceltaEventoActivity.this,
								"PARSE_CLIENT_KEY", "");

						getApplicationData().setEvento(evt);
						Preferences.instance(SceltaEventoActivity.this).eventId(
								evt.getId());

						Intent i = new Intent(SceltaEventoActivity.this,
								SplashActivity.class);
						// The task is cleared again, so the splash starts clean with the new event
						// id already saved.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
					} catch (Exception e) {
						Utility.showAlert(SceltaEventoActivity.this,
								R.string.codice_evento_errato);
					}
				} else {
					Utility.showAlert(SceltaEventoActivity.this,
							R.string.codice_evento_errato);
				}
			}

		}.execute(code);
	}
}
