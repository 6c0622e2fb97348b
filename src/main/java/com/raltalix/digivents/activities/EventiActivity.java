/*
 * Entry screen that lists the available events and lets the user pick one. If an event id is
 * already stored, it jumps straight to SplashActivity. Otherwise it clears the stored id and
 * downloads the event list on a worker thread, posting the result back through a Handler. A single
 * event is chosen automatically; several are shown in a filterable list. Choosing an event, after
 * a password check for some private events, goes through readAndGo. readAndGo stores the event,
 * downloads its parameters and details, and sets up push subscriptions in the background, then
 * starts SplashActivity in a fresh task.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.adapters.EventiContentAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EventiActivity extends Activity {

	private EditText etSearch;

	private Digivents getDigiventsContext() {
		return ((Digivents) getApplicationContext());

	}
	
	private ApplicationData_V2 getApplicationData() {
		return getDigiventsContext().getApplicationData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// se un evento e' gia' selezionato si passa direttamente allo splash
			long idEvento = getApplicationData().ID_EVENTO();
			// A positive id means an event was chosen earlier; 0 is the "none" value written
			// further down. Exceptions here are swallowed, so the list screen is built instead.
			if (idEvento > 0) {
				getApplicationData().ID_EVENTO(idEvento);
				Intent i = new Intent(this, SplashActivity.class);
				i.putExtra("no_main", true);
				// NEW_TASK together with CLEAR_TASK removes this activity from the back stack, so
				// Back from the splash screen does not return here.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				return;
			}
		}
		catch (Exception e) {}

		setContentView(R.layout.com_raltalix_eventi);

		ViewGroup vg = (ViewGroup) findViewById(R.id.llEventi);
		Utility.setViewGroupTextColor(vg, ThemeSettings.textColorDefault(getDigiventsContext()));
		
		TextView tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
        tvTitoloList.setTextColor(getResources().getColor(R.color.customerTextColor));
		
		getApplicationData().ID_EVENTO(0);

		OptionsActivity.caseLogout(this, true);

		etSearch = (EditText)findViewById(R.id.etSearch);

		ViewGroup actionBar = (ViewGroup) findViewById(R.id.actionbar);
		// Every action bar child is hidden first, and then only the title is shown again.
		for (int i = 0; i < actionBar.getChildCount(); i++) {
			actionBar.getChildAt(i).setVisibility(View.GONE);
		}
		actionBar.findViewById(R.id.app_title).setVisibility(View.VISIBLE);
		((TextView)actionBar.findViewById(R.id.app_title)).setText(R.string.app_name);

		((TextView)findViewById(R.id.tvVersion)).setText(buildVersionNumber());

		((ImageView)findViewById(R.id.header_image)).setImageResource(R.drawable.customer_header);

		actionBar.setBackgroundColor(ContextCompat.getColor(this, R.color.customerActionBarColor));
		Utility.setViewGroupTextColor((ViewGroup) findViewById(R.id.actionbar), ContextCompat.getColor(this, R.color.customerActionBarTextColor));
		Drawable background = getDigiventsContext().getBackgroundDrawable();
		if (background != null)
			getWindow().setBackgroundDrawable(background);

		try {
			final ListView lv = (ListView)findViewById(R.id.lvEventi);
			final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_data));

			// The Handler is created here on the main thread, so the Runnable posted from the
			// worker thread touches views on the main thread.
			final Handler h = new Handler();

			etSearch.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void afterTextChanged(Editable s) {
					// Before the download finishes, the list has no adapter, and typing in the
					// search field filters nothing.
					EventiContentAdapter adapter = (EventiContentAdapter)lv.getAdapter();
					if (adapter != null)
						adapter.getFilter().filter(s);
				}
			});


			new Thread(new Runnable() {
				public void run() {
					try {
						final List<Evento> data = getData();
						h.post(new Runnable() {
							public void run() {
								// A null list leaves the screen empty. Exactly one event skips the
								// list and is opened straight away.
								if (data != null) {
									if (data.size() == 1) {
										getApplicationData().ID_EVENTO(data.get(0).getId());
										readAndGo(data.get(0)); 
									}else {
										EventiContentAdapter adapter = new EventiContentAdapter(EventiActivity.this, R.layout.layout_row_eventi, data);
										lv.setAdapter(adapter);
									}
								}
							}
						});
					} catch (Exception e) {
					} finally {
						// This runs in finally, so the dialog is closed whether getData returned
						// or threw.
						progress.dismiss();
					}
				}
			}).start();

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					final Evento e = (Evento)parent.getAdapter().getItem(position);

					// A password is asked for only when all three hold: the event is private, it
					// has a non-blank password, and the ASK_PWD setting is on. Otherwise the event
					// opens directly.
					if (e.isEventoPrivato() && (e.getPassword() != null && e.getPassword().trim().length() > 0) && getDigiventsContext().getConfigConstants().ASK_PWD) { 
						final EditText etPassword = new EditText(EventiActivity.this);
						etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						etPassword.setHint(R.string.insert_password);

						new AlertDialog.Builder(EventiActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.insert_password)
						.setCancelable(true)
						.setView(etPassword)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String pp = etPassword.getText().toString();
								// Blank input is rejected, and the comparison ignores case; for
								// example, a stored "Abc" accepts "aBC". The dialog is dismissed
								// whether or not the password matched.
								if (pp.trim().length() > 0 && pp.equalsIgnoreCase(e.getPassword())) {
									getApplicationData().ID_EVENTO(e.getId());
									readAndGo(e);
								} else
									Utility.showToast(EventiActivity.this, EventiActivity.this.getString(R.string.invalid_password));
								dialog.dismiss();
							}
						})
						.show();
					} else {
						getApplicationData().ID_EVENTO(e.getId());
						readAndGo(e);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String buildVersionNumber() {
		String versione = "";
		PackageManager packageManager = this.getPackageManager();
		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			// The label is "v. " followed by the package versionName, for example "v. 2.1". If the
			// package lookup throws, nothing is appended.
			versione += "v. " + packageInfo.versionName;
		}
		catch (Exception e) {
		}
		return versione;
	}

	private void readAndGo(final Evento e) {
		getApplicationData().ID_EVENTO(getApplicationContext(), e.getId());
		getApplicationData().setEvento(e);
		getApplicationData().ID_EVENTO(EventiActivity.this, e.getId());

		// onPreExecute shows the wait dialog on the main thread, doInBackground does the network
		// work, and onPostExecute closes the dialog and moves on to the splash screen.
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog progress;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progress = Utility.showWaitDialog(EventiActivity.this, true);
			}

			@Override
			protected Void doInBackground(Void... voids) {
				try {
					ContentDownloader.readParametriEvento(EventiActivity.this);

					// The event passed in is replaced by the freshly downloaded one once its
					// parameters have been read.
					getApplicationData().setEvento(
							ContentDownloader.readEvento(EventiActivity.this));


					String playerId = getDigiventsContext().getPrefHelper().pushClientDeviceId();
					List<String> pushChannel = Utility.buildPushChannel(getApplicationContext());
					getDigiventsContext().getPushProvider().getPushParams().setPushChannels(pushChannel);
					// The chat channel is set only for a logged-in user with a positive id; for
					// example, user 42 gets "chat_42".
					if (getApplicationData().ID_USER() > 0)
						getDigiventsContext().getPushProvider().getPushParams().setChatChannel("chat_" + getApplicationData().ID_USER());

					// Channels are subscribed only when a push player id exists and push is
					// enabled in the preferences. In every other case, all channels are
					// unsubscribed.
					if (!playerId.isEmpty() && getDigiventsContext().getPrefHelper().pushEnabled()) 
						getDigiventsContext().getPushProvider().subscribeChannels(playerId, pushChannel);
					else
						getDigiventsContext().getPushProvider().unsubscribeAllChannels();

				} catch (Exception e) {
					// Any failure is only printed, so onPostExecute still opens the splash screen.
					e.printStackTrace();
				}

				return null;
			}

			protected void onPostExecute(Void aVoid) {
				progress.dismiss();
				Intent i = new Intent(EventiActivity.this, SplashActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				EventiActivity.this.startActivity(i);				
			};
		}.execute();
	}
	
	public List<Evento> getData() {

		// When offline, the download is skipped and the cached list from the application data is
		// returned.
		if (IoUtils.isNetworkConnected(getDigiventsContext())) {
			try {
				IoUtils.login(this);
				List<Evento> eventi = ContentDownloader.readEventi(getApplicationContext());
				Collections.sort(eventi, new Comparator<Evento>() {
					public int compare(Evento e1, Evento e2) {
						// The events are sorted in ascending order by getDataEvento, and the
						// sorted list replaces the cached one.
						return e1.getDataEvento().compareTo(e2.getDataEvento()); 
					}
				});
				getApplicationData().setEventi(eventi);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return getApplicationData().getEventi(getApplicationContext());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 101 with RESULT_OK is handled: it opens HtmlActivity with the returned
		// "data" extra as its url.
		if (requestCode == 101) {
			if (resultCode == Activity.RESULT_OK) {
				Intent i = new Intent(this, HtmlActivity.class);
				i.putExtra("url", data.getStringExtra("data"));
				startActivity(i);
			}
		}
	}

}
