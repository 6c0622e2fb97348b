/*
 * Builds and runs the home screen, a grid of function buttons in rows of two or three cells. The
 * grid can carry a news banner, changes for particular events, and badges filled from stored
 * preferences and from pending-message counts that arrive asynchronously. onCreate inflates the
 * layout, prepares a beacon manager when the event lists beacons, and builds the grid. It then
 * sends the user to password change or logout once the stored dates have passed. onStart starts
 * beacon scanning, redirects when no event is loaded, asks for the event password, and checks for
 * a newer build before downloadContents fetches content on a background thread. A download that
 * changes the user's groups rebuilds the grid through updateUI.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvezo.pushnotifications.dto.MessagesCount;
import com.raltalix.digivents.FontSettings;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.receivers.BackgroundBeaconDetected;
import com.raltalix.digivents.application.services.BeaconsManager;
import com.raltalix.digivents.domain.models.Beacon;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EventoVersioneApp;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.services.EventoVersioneAppService;
import com.raltalix.digivents.domain.services.MediolanumWowButtonService;
import com.raltalix.digivents.fabi.dto.News;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.adapters.navigation.NavigationDrawerManager;
import com.raltalix.digivents.ui.dialogs.InputPasswordDialogFragment;
import com.raltalix.digivents.utils.PermissionsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the listener for InputPasswordDialogFragment, so the dialog's positive and
 * negative buttons end up in onDialogPositiveClick and onDialogNegativeClick.
 */
public class HomeActivity extends DeaActivity implements InputPasswordDialogFragment.DialogListener {

	private RelativeLayout rlNews;
	private ImageView ivNews;
	private TextView tvTitolo;
	private TextView tvTesto;

	/**
	 * Static, so it outlives single activity instances in the same process. It becomes false once
	 * the update alert has been shown, which keeps the alert from reappearing on later onStart
	 * calls.
	 */
	private static boolean showAlertForNewVersion = true;

	/**
	 * Stays null when the event defines no beacons, and every use below checks for null first.
	 */
	private BeaconsManager beaconManager;

	/**
	 * Called from both onCreate and updateUI, so it must be repeatable. Clearing layout_general
	 * before adding rows keeps a rebuild from duplicating the grid.
	 */
	private void buildHome() {
		if (getApplicationData().ID_EVENTO() == 679) {
			rlNews = (RelativeLayout) findViewById(R.id.rlNews);
			ivNews = (ImageView) findViewById(R.id.ivNews);
			tvTitolo = (TextView) findViewById(R.id.tvNewsTitle);
			tvTesto = (TextView) findViewById(R.id.tvNewsText);
			// Only the first news item is shown. With no news, the banner still becomes visible
			// with its colours set, but its image and texts are left as they were.
			if (getApplicationData().NEWS != null
					&& getApplicationData().NEWS.size() > 0) {
				News n = getApplicationData().NEWS.get(0);
				ImageLoader.getInstance().displayImage(n.getImmagine(),
						ivNews);
				tvTitolo.setText(Html.fromHtml(n.getTitolo()).toString());
				tvTesto.setText(Html.fromHtml(n.getSottotitolo()).toString());
			}
			tvTesto.setTextColor(Color.WHITE);
			tvTitolo.setTextColor(Color.WHITE);
			rlNews.setBackgroundColor(ThemeSettings.ActionBar
					.fillColor(getDigiventsContext()));
			rlNews.setVisibility(View.VISIBLE);
		}
		LinearLayout lHome = (LinearLayout) findViewById(R.id.layout_general);
		lHome.removeAllViews();

		int margin = 50;

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout layoutRowButton = null;
		RelativeLayout layoutButton = null;
		RelativeLayout[] cellsLayout = new RelativeLayout[3];

		List<Funzione> funzioni = getApplicationData().findFunzioniHome();
		getDigiventsContext().checkFunzioniBeforeRender(funzioni);

		if (getApplicationData().ID_EVENTO() == 453) {
			// AGGIUNGERE TASTI FANTOCCIO PER AVERE SEMPRE 3x3
			int nTastiMancanti = 9 - funzioni.size();

			for (int idx = 0; idx < nTastiMancanti; idx++) {
				Funzione f = new Funzione();
				funzioni.add(f);
			}
		}

		int idxFun = 0;
		// Fewer than five functions use two columns. For example, 4 functions give rows of 2 and
		// 2, while 5 functions give rows of 3 and 2.
		boolean hide3thCol = funzioni.size() < 5;
		int maxCol = hide3thCol ? 2 : 3;
		ImageView imageButton;
		TextView textButton;

		// The badge settings are read once per build and used for every button below.
		Preferences p = Preferences.instance(this);
		String moduleIds = p.moduleToBadge();
		int moduleBadgeCount = p.moduleToBadgeCount();
		long moduleBadgeUser = p.moduleToBadgeUser();

		int textColor = ThemeSettings.textColorDefault(getDigiventsContext());

		if (getApplicationData().ID_EVENTO() == 426) {
			textColor = 0xFFFFFFFF;
		}

		// Always adds at least one row. With an empty list the inner loop adds no buttons, one
		// empty row is added, and the check at the end of the loop stops because 0 >= 0.
		while (true) {
			layoutRowButton = (LinearLayout) inflater.inflate(
					R.layout.layout_row_button_home, null);
			cellsLayout[0] = (RelativeLayout) layoutRowButton
					.findViewById(R.id.layout_cell_1);
			cellsLayout[1] = (RelativeLayout) layoutRowButton
					.findViewById(R.id.layout_cell_2);
			cellsLayout[2] = (RelativeLayout) layoutRowButton
					.findViewById(R.id.layout_cell_3);

			if (hide3thCol) {
				cellsLayout[2].setVisibility(LinearLayout.GONE);
			}

			int idxCol = 0;
			// Fills at most maxCol cells, so 7 functions with three columns give rows of 3, 3 and
			// 1. Cells left over in the last row stay empty.
			while (idxFun < funzioni.size() && idxCol < maxCol) {
				Funzione f = funzioni.get(idxFun);
				layoutButton = (RelativeLayout) inflater.inflate(
						R.layout.layout_button_home, null);
				imageButton = (ImageView) layoutButton
						.findViewById(R.id.image_button);
				textButton = (TextView) layoutButton
						.findViewById(R.id.text_button);
				// Final because the asynchronous count callbacks below capture it, so each
				// callback updates the badge of the button it was created for.
				final TextView tvBadge = (TextView) layoutButton.findViewById(R.id.tv_badge);
				// One shared listener serves every button. The Funzione stored with setTag further
				// down is what identifies the tapped function.
				layoutButton.setOnClickListener(getFunzioniClickListener());

				Drawable d = null;
				String fName = f.getNome();

				if (getApplicationData().ID_EVENTO() == 453) {
					// CONTROLLARE GROUP E MOSTRARE LUCCHETTO SU ICONA
					String groups = getApplicationData().GROUPS();

					// The fifth button (index 4) shows the lock image and an empty label when the
					// user has no groups or the groups string contains the given id.
					if (idxFun == 4
							&& (groups == null || groups.contains("60573"))) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							d = getDrawable(R.drawable.btn_lock);
						} else {
							d = ContextCompat.getDrawable(this,
									R.drawable.btn_lock);
						}

						fName = "";
					} else {
						if (f.getImmagine() != null
								&& !f.getImmagine().isEmpty()) {
							// A failure while creating the image is ignored, which leaves d null
							// so the lock image below is used instead.
							try {
								d = Utility.createDrawable(
										getDigiventsContext(),
										f.getImmagine(), 1);
							} catch (Exception e) {
							}
						}
					}

					// Any button of this event without a usable image falls back to the lock
					// image, including the blank padding entries.
					if (d == null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							d = getDrawable(R.drawable.btn_lock);
						} else {
							d = ContextCompat.getDrawable(this,
									R.drawable.btn_lock);
						}
					}

					imageButton.setImageDrawable(d);
				} else {
					if (f.getImmagine() == null || f.getImmagine().isEmpty()) {
						int resId = R.drawable.ic_launcher;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							d = getDrawable(resId);
						} else {
							d = ContextCompat.getDrawable(this, resId);
						}

						imageButton.setImageDrawable(d);
					} else {
						// Values starting with "http" are loaded as they are. Any other value is
						// treated as a path and appended to the API base URL.
						if (f.getImmagine().startsWith("http")) {
							ImageLoader.getInstance().displayImage(
									f.getImmagine(), imageButton);
						} else {
							String imgUrl;
							imgUrl = ApplicationData_V2.DIGIVENTS_API_URL
									+ f.getImmagine();

							ImageLoader.getInstance().displayImage(imgUrl,
									imageButton);

						}
					}
				}

				textButton.setText(fName);

				if (getApplicationData().ID_EVENTO() == 624) {
					textButton.setTypeface(
							FontSettings.getFontBold(getDigiventsContext()),
							Typeface.BOLD);
				}

				// The stored module badge applies only when it was recorded for a user id other
				// than the current one. It is shown on the first object type whose id is one of the
				// ids in the stored module string.
				if (moduleBadgeUser != this.getApplicationData().ID_USER()) {
					for (int k = 0; k < f.getTipiOggetto().size(); k++) {
						if (NavigationDrawerManager.containsModuleId(moduleIds, String.valueOf(f.getTipiOggetto()
								.get(k).getId()))) {
							// A count of zero leaves the badge hidden and lets the loop go on
							// checking the other object types.
							if (moduleBadgeCount > 0) {
								String value = String.valueOf(p
										.moduleToBadgeCount());
								tvBadge.setText(value);
								tvBadge.setVisibility(View.VISIBLE);
								break;
							}
						}
					}
				}

				// Only the first object type's tag is checked. For MESSAGES the badge shows the
				// pending messages count.
				if ((f.getTipiOggetto() != null)
						&& (!f.getTipiOggetto().isEmpty())
						&& ("MESSAGES".equalsIgnoreCase(f.getTipiOggetto()
								.get(0).getTag()))) {

					getDigiventsContext()
							.getPushProvider()
							.getMessagesPendingCountAsync(
									new com.garvezo.pushnotifications.callbacks.AsyncCallback<MessagesCount>() {

										@Override
										public void done(MessagesCount result) {
											String value = String
													.valueOf(result.messages);
											// A zero count hides the badge, and this also hides a
											// module badge set just above.
											if (result.messages > 0) {
												tvBadge.setText(value);
												tvBadge.setVisibility(View.VISIBLE);
											} else {
												tvBadge.setVisibility(View.GONE);
											}
										}
									});
				}

                // For NETWORKING the same asynchronous request is made, but the badge shows the
                // chats count instead.
                if ((f.getTipiOggetto() != null)
                        && (!f.getTipiOggetto().isEmpty())
                        && ("NETWORKING".equalsIgnoreCase(f.getTipiOggetto()
                        .get(0).getTag()))) {

                    getDigiventsContext()
                            .getPushProvider()
                            .getMessagesPendingCountAsync(
                                    new com.garvezo.pushnotifications.callbacks.AsyncCallback<MessagesCount>() {

                                        @Override
                                        public void done(MessagesCount result) {
                                            String value = String
                                                    .valueOf(result.chats);
                                            if (result.chats > 0) {
                                                tvBadge.setText(value);
                                                tvBadge.setVisibility(View.VISIBLE);
                                            } else {
                                                tvBadge.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                }

				Utility.setTextViewColor(textButton, textColor);
				Utility.setTextViewTypeface(textButton);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				lp.setMargins(0, 0, 0, 0);
				layoutButton.setLayoutParams(lp);
				layoutButton.setTag(f);
				// idxCol is always below maxCol, which is at most 3, so the index stays inside
				// cellsLayout.
				cellsLayout[idxCol].addView(layoutButton);
				++idxCol;
				++idxFun;
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are given in pixels, so each row gets 50 px above and below.
			lp.setMargins(0, margin, 0, margin);
			layoutRowButton.setLayoutParams(lp);
			layoutRowButton.setOrientation(LinearLayout.HORIZONTAL);
			lHome.addView(layoutRowButton);
			// The row just built is added before this check, so a partly filled last row is still
			// shown.
			if (idxFun >= funzioni.size()) {
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_home);

		if (getApplicationData().ID_EVENTO() == 356) {
			ImageView ivLogo = (ImageView) findViewById(R.id.iv_logo_reglom_356);
			ivLogo.setVisibility(View.VISIBLE);
		}

		// Paired with stopBackgroundWatcher in onDestroy.
		getDigiventsContext().startBackgroundWatcher();

		beaconManager = null;

		List<Beacon> beacons = this.getApplicationData().getBeacons();
		if (beacons != null && !beacons.isEmpty()) {
			// Each beacon is registered by uuid, major, minor and proximity. Detections are passed
			// to the BackgroundBeaconDetected instance, which gets the application context so it
			// does not keep a reference to this activity.
			BeaconsManager.BeaconList list = new BeaconsManager.BeaconList();
			for (Beacon b : beacons) {
				list.add(b.getUuid(), b.getMajor(), b.getMinor(),
						b.getProximity());
			}
			// The service is not started here. onStart and onRequestPermissionsResult start it.
			beaconManager = new BeaconsManager(this, list);
			beaconManager
					.setOnBeaconDetected(new BeaconsManager.OnBeaconDetected() {
						@Override
						public void beaconDetected(BeaconsManager.BeaconList beacons) {
							BackgroundBeaconDetected
									.instance(getApplicationContext())
									.beaconDetected(beacons);
						}
					});

		} else if (beaconManager != null) {
			beaconManager.stopService();
		}

		buildHome();

		// The password expiry date is checked only when login uses a password or password editing
		// is allowed. An expired password opens CambioPasswordActivity with the user name and id.
		if ((getConfigConstants().LOGIN_WITH_PASSWORD || Preferences
				.instance(this).allowEditPassword())
				&& getApplicationData().USER_SCAD_PWD().before(new Date())) {
			Intent intent = new Intent(this, CambioPasswordActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("user", getApplicationData().USER());
			intent.putExtra("idUser", getApplicationData().ID_USER());
			startActivity(intent);
		} else if (getApplicationData().USER_CESS().before(new Date())) {
			OptionsActivity.caseLogout(this, false);
		} else {
			// In debug builds, the sent flags of the stored beacon messages are cleared so those
			// messages can be sent again.
			if (getApplicationData().DEBUG) {
				this.doReSendMessage();
			}
		}
	}

	@Override
	protected void updateUI() {
		super.updateUI();

		// Rebuilds the grid after the base refresh. downloadContents triggers this when the user's
		// groups have changed.
		buildHome();
	}

	@Override
	protected boolean showBackButton() {
		return false;
	}

	@Override
	protected String getEventBackgroundUrl() {
		// Falls back to the base implementation while no event is loaded.
		return getApplicationData().evento() != null ? getApplicationData()
				.evento().getSfondo() : super.getEventBackgroundUrl();
	}

	@Override
	public String getHeaderImageUrl() {
		return getApplicationData().evento() != null ? getApplicationData()
				.evento().getHeader1() : super.getHeaderImageUrl();
	}

	/**
	 * Opens the first news item as an object with the fixed id 1. The objects list in the
	 * application data is replaced by this single item, so NEWS must hold at least one item or
	 * get(0) throws.
	 */
	public void news(View w) {
		Intent i = new Intent(this, OggettoActivity.class);

		long idOggetto = 1;

		i.putExtra("IdOggetto", idOggetto);

		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		items.add(this.getApplicationData().NEWS.get(0).toObject(idOggetto));

		getApplicationData().setOggetti(items);

		this.startActivity(i);
	}

	@Override
	protected void onStart() {
		// Runs every time the activity becomes visible, so the event check, the password prompt
		// and the update check repeat each time.
		super.onStart();
		if (beaconManager != null) {
			beaconManager.startService(true);
		}

		if (this.getApplicationData().evento() == null) {
			Intent i;
			// With no event loaded, the user is sent to one of two event screens depending on the
			// config flags. The task is cleared, so the home screen does not stay beneath it.
			if (!this.getConfigConstants().EVENT_CODE
					&& !this.getConfigConstants().DIGIVENTS_READY) {
				i = new Intent(this, EventiActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(i);
			} else {
				i = new Intent(this, SceltaEventoActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(i);
			}
		} else {
			Evento evt = this.getApplicationData().evento();
			// The event password is compared without regard to case against the one stored in
			// preferences. On a mismatch the dialog is shown, and onDialogPositiveClick stores a
			// correct answer.
			if (evt.getPassword() != null && !evt.getPassword().isEmpty()
					&& !evt.getPassword().equalsIgnoreCase(
							Preferences.instance(this).eventPassword())) {
				// inserisci password
				DialogFragment newFragment = new InputPasswordDialogFragment();
				newFragment.show(this.getFragmentManager(), "Accesso");
			}

			// Every path of the update check ends in downloadContents, except the paths that kill
			// the process. When the alert is shown, the download waits until its negative button
			// is pressed for an optional update.
			if (this.getConfigConstants().CHECK_UPDATE) {
				final EventoVersioneAppService versioneAppService = getDigiventsContext()
						.getDomainService(EventoVersioneAppService.class);
				versioneAppService
						.checkForUpdates(new TaskCompleteHandler<EventoVersioneApp>() {
							@Override
							public void success(final EventoVersioneApp result) {
								boolean newVersionAvailable = false;
								if (result != null) {
									try {

										PackageManager manager = getApplicationContext()
												.getPackageManager();
										PackageInfo info = manager
												.getPackageInfo(
														getApplicationContext()
																.getPackageName(),
														0);
										// The server build is compared with the installed
										// versionCode. For example, server 42 against installed 41
										// means a new version is available, while 41 against 41
										// does not.
										if (result.getBuild() > info.versionCode) {
											newVersionAvailable = true;
										}
										// The result is stored on every check, even when it is
										// false.
										Preferences.instance(HomeActivity.this)
                                                .updateAvailable(newVersionAvailable);

										if (newVersionAvailable
												&& showAlertForNewVersion) {
											// For a required update the negative button is
											// labelled kill_app and ends the process. Otherwise it
											// reads cancel and continues with the download.
											int negativeStringId = android.R.string.cancel;
											if (result.isRequired()) {
												negativeStringId = R.string.kill_app;
											}
											AlertDialog d = new AlertDialog.Builder(
													HomeActivity.this)
													.setTitle(R.string.app_name)
													.setCancelable(false)
													.setMessage(
															R.string.vuoi_aggiornare_app)
													.setPositiveButton(
															android.R.string.ok,
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// Accepting opens the download page and then ends
																	// the process.
																	dialog.dismiss();
																	versioneAppService
																			.openDownloadPage();
																	Process.killProcess(Process
																			.myPid());
																}
															})
													.setNegativeButton(
															negativeStringId,
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();
																	if (result
																			.isRequired()) {
																		Process.killProcess(Process
																				.myPid());
																	} else {
																		downloadContents();
																	}
																}
															}).show();
											showAlertForNewVersion = false;
										} else {
											downloadContents();
										}
									} catch (PackageManager.NameNotFoundException e) {
										// If the installed package cannot be read, a required
										// update still ends the process and an optional one goes
										// straight to the download.
										if (result.isRequired()) {
											Process.killProcess(Process
													.myPid());
										} else {
											downloadContents();
										}
									}
								} else {
									downloadContents();
								}
							}
						});
			} else {
				downloadContents();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The beacon service starts here only for the beacon request code, when the permissions
		// are now granted and a manager exists. Every other result goes to the base class.
		if (beaconManager != null
				&& requestCode == PermissionsUtils.REQUEST_BEACON
				&& PermissionsUtils.checkForPermissionsBeacon(this)) {
			beaconManager.startService(true);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * Does nothing for event 79 or when offline. The groups value is captured before the download
	 * and compared afterwards. When a previously non-null value has changed, the grid is rebuilt
	 * on the UI thread, because views can only be touched there. Exceptions are printed and
	 * otherwise ignored.
	 */
	private void downloadContents() {
		if (!(getApplicationData().ID_EVENTO() == 79)
				&& IoUtils.isNetworkConnected(getDigiventsContext())) {
			new Thread(new Runnable() {
				public void run() {
					try {
						final String groups = getApplicationData().GROUPS();
						ContentDownloader.downloadAll(getApplicationContext(),
								false, true);
						if (getApplicationData().ID_EVENTO() == 453) {
							MediolanumWowButtonService
									.instance(HomeActivity.this)
									.updateWowTimestamp();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (groups != null
										&& !groups
												.equalsIgnoreCase(getApplicationData()
														.GROUPS())) {
									updateUI();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	public void onDestroy() {

		// Stops the watcher and the beacon service before the base teardown runs.
		getDigiventsContext().stopBackgroundWatcher();
		if (beaconManager != null) {
			beaconManager.stopService();
		}

		super.onDestroy();
	}

	@Override
	public boolean onDialogPositiveClick(String value) {
		boolean ret = false;
		String evtPwd = getApplicationData().evento().getPassword();
		if (evtPwd.equalsIgnoreCase(value)) {
			Preferences.instance(getBaseContext()).eventPassword(value);
			ret = true;
		} else {
			Utility.showAlert(this, R.string.invalid_password);
		}
		return ret;
	}

	@Override
	public void onDialogNegativeClick() {
		// Cancelling the password prompt ends the process, so the event cannot be used without the
		// password.
		Process.killProcess(Process.myPid());
	}

	public void doMonitorBeacon(View v) {
		Intent i = new Intent(this, MonitorBeaconActivity.class);
		startActivity(i);
	}

	/**
	 * Splits the stored comma-separated beacon list and sets each beacon's sent flag to false.
	 * When nothing is stored, it does nothing.
	 */
	public void doReSendMessage() {
		Preferences p = Preferences.instance(this);
		String beacons = p.beacons();
		if (beacons != null) {
			String[] arBeacons = beacons.split(",");
			for (String b : arBeacons) {
				p.beaconMessageSent(b, false);
			}
		}
	}
}
