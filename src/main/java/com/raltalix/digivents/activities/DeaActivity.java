/*
 * Base activity for the event app's screens. When a subclass calls setContentView, it builds the
 * shared action bar, header image, window background and navigation drawer, and it keeps them
 * current through local broadcasts registered in onCreate and removed in onDestroy. Its main job
 * is turning a menu function (Funzione) or object type (TipoOggetto) into an Intent: the click
 * listener picks a target, createIntentForTO maps the type's tag or base type to a screen (or to a
 * login screen carrying the real target in "clazz"), and avviaActivity records a statistic and
 * starts it. QR reading and check-in are a chain of startActivityForResult calls that meet in
 * onActivityResult, then run performCheckIn and one of two result handlers, whose dialogs can
 * reopen the scanner. startActivity is overridden to enforce account expiry and password change
 * and to remap target classes onto the running package.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.CarriedOutCheckIn;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.ListItem;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.services.CheckInService;
import com.raltalix.digivents.domain.services.MediolanumWowButtonService;
import com.raltalix.digivents.exceptions.InternetConnectionException;
import com.raltalix.digivents.gateways.MediolanumGateway;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.adapters.navigation.NavigationDrawerManager;
import com.raltalix.digivents.ui.components.StatsManager;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses get the shared chrome only through setContentView(int). Layouts without
 * R.id.actionbar, R.id.header_image, R.id.header_text or a DrawerLayout under
 * R.id.relativeLayoutMain skip that part, because each of these lookups is null-checked.
 */
public abstract class DeaActivity extends AppCompatActivity {

	/**
	 * Request codes keep the stages of the check-in flow apart in onActivityResult: 101 returns a
	 * chosen session, 103 a check-in/check-out choice, and 102 the scanned QR text.
	 */
	private static final int MOVEMENT_TYPE_REQUEST_CODE = 103;
	private static final int QRCODE_REQUEST_CODE = 102;
	private static final int SESSIONI_REQUEST_CODE = 101;
	/**
	 * Public because the static createIntentForTO uses it to start the scanner with
	 * startActivityForResult on whatever Activity it was given, for certain web-module URLs.
	 */
	public static final int QRCODE_REQUEST_CODE_GAM_637 = 104;

	/**
	 * Boolean extra read by showHeaderImage, which defaults to true. createIntentForTO copies
	 * TipoOggetto.isMostraHeader into every Intent it returns.
	 */
	public static final String PARAM_NAME_MOSTRA_HEADER = "MOSTRA_HEADER";
	/**
	 * hideActionBar treats the bar as hidden only when this extra is present and false; an absent
	 * extra keeps the bar shown.
	 */
	public static final String PARAM_NAME_MOSTRA_ACTIONBAR = "MOSTRA_ACTION_BNAR";
	/**
	 * Unlike the two keys above, this extra is a String compared with "S", not a boolean; see
	 * showBackButton.
	 */
	public static final String PARAM_BACK_BUTTON_VISIBLE = "BACK_BUTTON_VISIBLE";

	/**
	 * Started in onCreate only when the current event has a non-blank analytics code, otherwise
	 * null. It is stopped and cleared in onDestroy, and createIntentForTO skips page tracking when
	 * it receives null.
	 */
	protected GoogleAnalyticsTracker tracker;


	/**
	 * Each button's tag must hold its Funzione. The application object gets first refusal through
	 * handleFunzioneClick; only when that returns false does this code pick an Intent, clear a
	 * pending module badge and launch through avviaActivity.
	 */
	public View.OnClickListener getFunzioniClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Funzione f = (Funzione) v.getTag();
				if (!getDigiventsContext().handleFunzioneClick(DeaActivity.this, (Funzione) v.getTag())) {
					Intent i = null;
					// Position of the function in the application's list, used only for the
					// event-453 case below; -1 when the function is absent.
					int idxOfFun = getIndexOfFunzione(f);
					// For event 453, the fifth function (index 4) runs handleMediolanumWowButton
					// instead of building an Intent. i stays null, so avviaActivity below starts
					// nothing.
					if (
							getApplicationData().ID_EVENTO() == 453 &&
									idxOfFun == 4) {
						handleMediolanumWowButton();
					} else if (f.getTipiOggetto().size() == 0) {
						if (getApplicationData().ID_EVENTO() != 222 && getApplicationData().ID_EVENTO() != 453) {
							Utility.showToast(DeaActivity.this, getString(R.string.no_feature_in_button));
						}

					} else
						i = createIntentForToFromFunzione(f);

					// The object type is passed on only when there is exactly one, so
					// avviaActivity can apply that type's login requirement. With several types,
					// the list screen decides later.
					TipoOggetto too = null;
					if (f.getTipiOggetto() != null && f.getTipiOggetto().size() == 1)
						too = f.getTipiOggetto().get(0);

					// Module ids that a push marked for a badge. If any of this function's object
					// types is among them, the stored badge count is reset to 0 and the button's
					// badge view is hidden; only the first match matters, hence the break.
					String moduleIds = getDigiventsContext().getPrefHelper().moduleToBadge();
					int k;
					for (k = 0; k < f.getTipiOggetto().size(); k++) {
						if (NavigationDrawerManager.containsModuleId(moduleIds, String.valueOf(f.getTipiOggetto().get(k).getId()))) {
							getDigiventsContext().getPrefHelper().moduleToBadgeCount(0);
							View badge = v.findViewById(R.id.tv_badge);
							if (badge != null) {
								badge.setVisibility(View.GONE);
							}
							break;
						}
					}

					// A local statistic, separate from the stat field that
					// createIntentForToFromFunzione sets. It records the click with the function
					// id, and avviaActivity files it only when an Intent exists.
					Statistica stat = new Statistica(
							getDigiventsContext(),
							f.getId(),
							StatsManager.StatsType.FUNZIONE,
							0,
							StatsManager.StatsType.UNKNOWN);

					avviaActivity(DeaActivity.this, stat, too, i);
				}
			}
		};
	}

	/**
	 * A single object type goes through createIntentForTO. Several types open either the tabbed
	 * agenda (TABBED_AGENDA on and the first type's base type is Agenda) or the list of the
	 * function's types. Index 0 is always read, so an empty type list throws; the click listener
	 * checks size first.
	 */
	public Intent createIntentForToFromFunzione(Funzione f) {
		Intent i;
		if (f.getTipiOggetto().size() == 1) {
			//caso: 1 tipo oggetto
			TipoOggetto to = f.getTipiOggetto().get(0);
			i = createIntentForTO(tracker, DeaActivity.this, to);

			// The statistic id is the first object's "Id" when it is a Long. Any failure (no
			// objects, missing key, another type) leaves 0.
			Long idPerStat = (long) 0;
			try {
				idPerStat = (Long) to.getOggetti().get(0).get("Id");
			} catch (Exception e) {
				//non faccio niente
			}

			// Side effect: sets the protected stat field with source HOME. The field is not part
			// of the returned value.
			stat = new Statistica(
					getDigiventsContext(),
					idPerStat,
					StatsManager.StatsType.FUNZIONE,
					0,
					StatsManager.StatsType.HOME);
		} else {
			if(getConfigConstants().TABBED_AGENDA && "Agenda".equalsIgnoreCase(f.getTipiOggetto().get(0).getTipoBaseTipoOggetto())) {
				i = new Intent(DeaActivity.this, AgendaActivity.class);
				i.putExtra("titolo", getString(R.string.agenda));
			} else {
				i = new Intent(DeaActivity.this, TipoOggettoListaActivity.class);
				i.putExtra("IdFunzione", f.getId());
			}

			stat = new Statistica(
					getDigiventsContext(),
					f.getId(),
					StatsManager.StatsType.FUNZIONE,
					0,
					StatsManager.StatsType.HOME);

		}
		return i;
	}

	/**
	 * Does nothing when i is null. When the object type requires login and no full user is loaded,
	 * it opens SigninActivity instead, passing the intended class name in "clazz". It also copies
	 * the String, Long, Integer and Double extras of i; extras of other types, such as booleans,
	 * are not copied. Start failures are caught, so a missing activity does not crash the caller.
	 */
	public static void avviaActivity(Activity act, Statistica stat, TipoOggetto to, Intent i) {
		if (i != null) {
			if (stat != null)
				StatsManager.getInstance().addStats(stat);

			if (to != null) {

				if (to.isRichiedeLogin() && ((Digivents) act.getApplicationContext()).getApplicationData().USER_FULL() == null) {
					try {
						Intent intent = new Intent(act, SigninActivity.class);
						if (i.getComponent() != null)
							intent.putExtra("clazz", i.getComponent().getClassName());
						Bundle b = i.getExtras();
						if (b != null) {
							// Example: an Intent with titolo="Agenda" and IdFunzione=5L carries
							// both over to the sign-in Intent, while a boolean MOSTRA_HEADER extra
							// is dropped.
							for (String key : b.keySet()) {
								Object kk = b.get(key);
								if (kk instanceof String) {
									intent.putExtra(key, b.getString(key));
								} else if (kk instanceof Long) {
									intent.putExtra(key, b.getLong(key));
								} else if (kk instanceof Integer) {
									intent.putExtra(key, b.getInt(key));
								} else if (kk instanceof Double) {
									intent.putExtra(key, b.getDouble(key));
								}
							}
						}
						act.startActivity(intent);
					} catch (Exception e) {
					}
				} else {
					try {
						act.startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					act.startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Checks tags first, then base types (getTipoBaseTipoOggetto); the first matching branch wins,
	 * so branch order matters. Returns null when no event is loaded, when a branch shows a dialog
	 * or toast instead, or when a branch only performs an action (Twitter, event switch, check-in
	 * sessions, QR reader). Without a loaded profile, many branches route to LoginActivity when QR
	 * login, social login and new-user registration are all disabled, otherwise to SigninActivity,
	 * with the real target in "clazz".
	 */
	public static Intent createIntentForTO(GoogleAnalyticsTracker tracker, Activity act, TipoOggetto to) {
		final Context activityContext = act;
		Intent i = null;
		Digivents digivents = (Digivents) act.getApplicationContext();

		if (digivents.getApplicationData().evento() == null) {
			return null;
		}

		// Records a page view named "android_<eventId>_<type name>" with four custom variables,
		// but only when the caller supplied a tracker.
		if (tracker != null) {
			String track = "android_" + digivents.getApplicationData().evento().getId() + "_" + to.getNomeTipoOggetto();
			tracker.setCustomVar(1, "UDID", Utility.getDeviceId(digivents), 1);
			tracker.setCustomVar(2, "iOS Version", digivents.getApplicationData().USER(), 1);
			tracker.setCustomVar(3, "App Version", Utility.getAppVersion(act), 1);
			tracker.setCustomVar(4, "Event ID", digivents.getApplicationData().evento().getId() + "", 3);
			tracker.trackPageView(track);
		}
		// Beacon check-in is recognised by tag, by exact label, or by a label containing "beacon"
		// together with "checkin", "check-in" or "check_in", ignoring case. Example: the label
		// "Beacon Check_In Desk" matches the last pattern.
		if ("CHECKIN_BEACON".equalsIgnoreCase(to.getTag()) ||
				"Check-In".equalsIgnoreCase(to.getLabelTipoOggetto()) ||
				"Check-In Beacon".equalsIgnoreCase(to.getLabelTipoOggetto()) ||
				(to.getLabelTipoOggetto() != null &&
						to.getLabelTipoOggetto().toLowerCase().contains("checkin") &&
						to.getLabelTipoOggetto().toLowerCase().contains("beacon")) ||
				(to.getLabelTipoOggetto() != null &&
						to.getLabelTipoOggetto().toLowerCase().contains("check-in") &&
						to.getLabelTipoOggetto().toLowerCase().contains("beacon")) ||
				(to.getLabelTipoOggetto() != null &&
						to.getLabelTipoOggetto().toLowerCase().contains("check_in") &&
						to.getLabelTipoOggetto().toLowerCase().contains("beacon"))) {
			// Requires an enabled Bluetooth adapter and BLE support; otherwise an alert is shown
			// and null is returned. getDefaultAdapter returns null on devices without Bluetooth.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null ||
					!adapter.isEnabled() ||
					!act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				i = null;
				new AlertDialog.Builder(act)
						.setTitle(R.string.app_name)
						.setMessage(R.string.beacon_nobluethoot)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			} else {
				i = new Intent(act, BeaconSessionListActivity.class);
			}
		} else if ("NETWORKING".equalsIgnoreCase(to.getTag())) {

			// Networking needs NETWORKING or LEAD_RETRIEVAL enabled. Without a user it routes to
			// login with NetworkingActivity in "clazz". When NETWORKING is on and the user has
			// chat disabled, an alert's OK opens the profile and i stays null.
			i = null;
			EvtUser evtUser = digivents.getApplicationData().USER_FULL();
			if (digivents.getConfigConstants().NETWORKING == false &&
					digivents.getConfigConstants().LEAD_RETRIEVAL == false) {
				i = null;
				Utility.showAlert(act, R.string.networking_not_available);
			} else if (evtUser == null) {
				if (digivents.getConfigConstants().USE_QRCODE_LOGIN == false &&
						digivents.getConfigConstants().USE_SOCIAL_LOGIN == false &&
						digivents.getConfigConstants().ALLOW_NEW_USER == false) {

					i = new Intent(act, LoginActivity.class);
				} else {
					i = new Intent(act, SigninActivity.class);
				}
				i.putExtra("clazz", NetworkingActivity.class.getName());
			} else if (digivents.getConfigConstants().NETWORKING == true &&
					evtUser.isChat() == false) {
				Utility.showAlert(act, R.string.please_enable_chat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Intent intent = new Intent(activityContext, ProfileActivity.class);
						intent.putExtra("clazz", NetworkingActivity.class.getName());
						activityContext.startActivity(intent);
					}
				});
			} else {
				i = new Intent(act, NetworkingActivity.class);
			}
			// ONLY_CHAT is added to whichever screen was chosen, including the login screens.
			if (i != null) {
				i.putExtra("ONLY_CHAT", true);
			}
		} else if ("LEAD_RETRIEVAL".equalsIgnoreCase(to.getTag())) {
			// Same pattern as networking, but gated only by LEAD_RETRIEVAL, with no chat check,
			// and tagged ONLY_LEAD_RETRIEVAL.
			EvtUser evtUser = digivents.getApplicationData().USER_FULL();
			if (digivents.getConfigConstants().LEAD_RETRIEVAL == false) {
				i = null;
				Utility.showAlert(act, R.string.lead_retrieval_not_available);
			} else if (digivents.getConfigConstants().LEAD_RETRIEVAL == true &&
					evtUser == null) {
				if (digivents.getConfigConstants().USE_QRCODE_LOGIN == false &&
						digivents.getConfigConstants().USE_SOCIAL_LOGIN == false &&
						digivents.getConfigConstants().ALLOW_NEW_USER == false) {

					i = new Intent(act, LoginActivity.class);
				} else {
					i = new Intent(act, SigninActivity.class);
				}
				i.putExtra("clazz", NetworkingActivity.class.getName());
			} else {
				i = new Intent(act, NetworkingActivity.class);
			}
			if (i != null) {
				i.putExtra("ONLY_LEAD_RETRIEVAL", true);
			}
		} else if ("USER_PROFILE".equalsIgnoreCase(to.getTag())) {
			// Profile always yields an Intent. Event 361 also asks the opened screen, login
			// included, to hide its logout button.
			if (digivents.getApplicationData().USER_FULL() == null) {
				if (digivents.getConfigConstants().USE_QRCODE_LOGIN == false &&
						digivents.getConfigConstants().USE_SOCIAL_LOGIN == false &&
						digivents.getConfigConstants().ALLOW_NEW_USER == false) {
					i = new Intent(act, LoginActivity.class);
				} else {
					i = new Intent(act, SigninActivity.class);
				}
				i.putExtra("clazz", ProfileActivity.class.getName());
			} else {
				i = new Intent(act, ProfileActivity.class);
			}
			if (digivents.getApplicationData().ID_EVENTO()==361){
				i.putExtra("HIDE_LOGOUT_BUTTON",true);
			}
		} else if ("SESSION_CALENDAR".equalsIgnoreCase(to.getTag())) {
			i = new Intent(act, SessionCalendarActivity.class);
			i.putExtra("TITLE", to.getLabelTipoOggetto());
		} else if ("MY_AGENDA".equalsIgnoreCase(to.getTag())) {
			// MY_AGENDA and USER_QRCODE follow the same login-or-target pattern and add no extra
			// data.
			if (digivents.getApplicationData().USER_FULL() == null) {
				if (digivents.getConfigConstants().USE_QRCODE_LOGIN == false &&
						digivents.getConfigConstants().USE_SOCIAL_LOGIN == false &&
						digivents.getConfigConstants().ALLOW_NEW_USER == false) {
					i = new Intent(act, LoginActivity.class);
				} else {
					i = new Intent(act, SigninActivity.class);
				}
				i.putExtra("clazz", MyAgendaActivity_v2.class.getName());
			} else {
				i = new Intent(act, MyAgendaActivity_v2.class);
			}
		} else if ("USER_QRCODE".equalsIgnoreCase(to.getTag())) {
			if (digivents.getApplicationData().USER_FULL() == null) {
				if (digivents.getConfigConstants().USE_QRCODE_LOGIN == false &&
						digivents.getConfigConstants().USE_SOCIAL_LOGIN == false &&
						digivents.getConfigConstants().ALLOW_NEW_USER == false) {
					i = new Intent(act, LoginActivity.class);
				} else {
					i = new Intent(act, SigninActivity.class);
				}
				i.putExtra("clazz", MyQrActivity.class.getName());
			} else {
				i = new Intent(act, MyQrActivity.class);
			}
		} else if ("USER_LIST".equalsIgnoreCase(to.getTag())) {
			i = new Intent(act, PartecipantsActivity.class);
			i.putExtra("TITLE", to.getLabelTipoOggetto());
		} else if ("PHOTO_GALLERY".equalsIgnoreCase(to.getTag())) {
			i = new Intent(act, DgvGalleryActivity.class);
			i.putExtra("ID_TO", to.getIdTipoOggetto());
		} else if ("HELP_DESK".equalsIgnoreCase(to.getTag())) {

			// Help desk needs a first object with "ID EVT USER", otherwise i stays null. If that
			// id is the current user, networking opens; otherwise a chat with that user opens,
			// through login first when ID_USER is 0 or less. Example: ID_USER 0 and helper id 42
			// give a login Intent with clazz ChatActivity and idUser 42.
			if (to.getOggetti() != null && !to.getOggetti().isEmpty() &&
					to.getOggetti().get(0).containsKey("ID EVT USER")) {
				long idUser = Long.parseLong(to.getOggetti().get(0).get("ID EVT USER").toString());
				if (digivents.getApplicationData().ID_USER() != idUser) {
					if (digivents.getApplicationData().ID_USER() <= 0) {
						if (digivents.getConfigConstants().USE_QRCODE_LOGIN == false &&
								digivents.getConfigConstants().USE_SOCIAL_LOGIN == false &&
								digivents.getConfigConstants().ALLOW_NEW_USER == false) {
							i = new Intent(act, LoginActivity.class);
						} else {
							i = new Intent(act, SigninActivity.class);
						}
						i.putExtra("clazz", "com.raltalix.digivents.activities.ChatActivity");
					} else {
						i = new Intent(act, ChatActivity.class);
					}

					i.putExtra("idUser", idUser);
					i.putExtra("CHAT_TITLE", to.getLabelTipoOggetto());
				} else {
					i = new Intent(act, NetworkingActivity.class);
				}
			}
		} else if ("Flickr".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
			i = new Intent(act, FlickrActivity.class);
			// Flickr expects a first object whose "Id" is a Long.
			Long id = (Long) to.getOggetti().get(0).get("Id");
			i.putExtra("id", id);
		} else if ("Twitter".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
			// i moduli Twitter non aprono nessuna schermata
		} else if ("Lista".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
				|| "List".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
				|| "GRUPPO".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
				|| "GROUP".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
				) {
			// For list or group base types: several objects open the list with IdFunzione 0 and
			// the type name as title. A single object passes its "idList" string, and no objects
			// leave i null.
			List<Map<String, Object>> oggetti = to.getOggetti();
			if (oggetti.size() > 1) {
				i = new Intent(act, TipoOggettoListaActivity.class);
				i.putExtra("IdFunzione", (long) 0);
				i.putExtra("titolo", to.getNomeTipoOggetto());
			} else if (!oggetti.isEmpty()) {
				String ids = (String) oggetti.get(0).get("idList");
				i = new Intent(act, TipoOggettoListaActivity.class);
				i.putExtra("idList", ids);
				i.putExtra("titolo", to.getNomeTipoOggetto());
			}
		} else if ("FLASH_LIGHT".equalsIgnoreCase(to.getTag())) {
			i = new Intent(act, FlashActivity.class);
			i.putExtra("IdTipoOggetto", to.getId());
		} else if ("MAGAZINE".equalsIgnoreCase(to.getTag())) {
			i = new Intent(act, com.raltalix.digivents.fabi.activities.FabiNewsActivity.class);
		} else if ("SEDI".equalsIgnoreCase(to.getTag())) {
			i = new Intent(act, com.raltalix.digivents.fabi.activities.ListaSediActivity.class);
		} else if ("BOOKMARKS".equalsIgnoreCase(to.getTag())) {
			i = new Intent(act, BookmarksOptionsActivity.class);
		} else if ("MESSAGES".equalsIgnoreCase(to.getTag())) {
			i = new Intent(act, MessaggiActivity.class);
			i.putExtra("IdTipoOggetto", to.getId());
		} else if ("USER_REPOSITORY".equalsIgnoreCase(to.getTag())) {
			i = new Intent(act, RepositoryUtenteActivity.class);
			String titolo = "";
			if (to.getLabelTipoOggetto() != null)
				titolo = to.getLabelTipoOggetto();
			i.putExtra("titolo", titolo);
		} else if ("Agenda".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
			// Agenda opens only when the application data holds appointments for this type. A null
			// or empty result replaces the Intent with a toast.
			i = new Intent(act, AgendaActivity.class);
			i.putExtra("IdTipoOggetto", to.getIdTipoOggetto());
			i.putExtra("titolo", to.getNomeTipoOggetto());

			List<Appuntamento> apps = digivents.getApplicationData().findAgenda(to.getIdTipoOggetto());
			if (apps == null || apps.size() == 0) {
				i = null;
				Utility.showToast(act, act.getString(R.string.no_feature_in_button));
			}
		} else if ("Repository".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
			i = new Intent(act, MediaActivity.class);
			i.putExtra(MediaActivity.TITOLO, to.getNomeTipoOggetto());
			i.putExtra(MediaActivity.ID_PARENT, (long) 0);
		}
		else if ("Cambio Evento".equalsIgnoreCase(to.getTipoBaseTipoOggetto()) ||
				"Switch Event".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
			// Event switching and check-in session choice run as side effects on the current
			// DeaActivity and return null. From any other Activity they do nothing.
			if (act instanceof DeaActivity) {
				((DeaActivity) act).cambioEvento(to.getOggetti().get(0));
			}
		}
		else if ("Check-In session".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
			if (act instanceof DeaActivity) {
				((DeaActivity) act).sessioniCheckin();
			}
		} else if ("QR Code Reader".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
			// Clearing the direct-open flag makes qrCodeReader ask for the check-in/check-out
			// direction on sessions that allow check-out. onActivityResult sets the flag again
			// after that choice. qrCodeReaderTo remembers the type so result dialogs can reopen
			// the scanner.
			digivents.getPrefHelper().qrCodeReaderDirectOpen(false);

			if (act instanceof DeaActivity) {
				((DeaActivity) act).qrCodeReaderTo = to;
				((DeaActivity) act).qrCodeReader(to);
			}
		}else if(to.getTipoBaseTipoOggetto().equalsIgnoreCase("SOCIAL") && to.getOggetti().size() == 0 ) {
            // Social wall with no objects: a logged-in user goes straight to HtmlActivity, others
            // to login with HtmlActivity in "clazz". The URL is the fixed wall page under
            // BASE_URL, with UPO=1 appended when SOCIAL_FILTER_POSTS is set.
            if (digivents.getApplicationData().USER_FULL() != null) {
                i = new Intent(act, HtmlActivity.class);
            } else {
                if (digivents.getConfigConstants().USE_QRCODE_LOGIN == false &&
                        digivents.getConfigConstants().USE_SOCIAL_LOGIN == false &&
                        digivents.getConfigConstants().ALLOW_NEW_USER == false) {
                    i = new Intent(act, LoginActivity.class);
                } else {
                    i = new Intent(act, SigninActivity.class);
                }
                i.putExtra("clazz", HtmlActivity.class.getName());
            }
            String titolo = "";
            if (to.getLabelTipoOggetto() != null)
                titolo = to.getLabelTipoOggetto();
            if (to.getOggetti().size() > 0) {
                Map<String, Object> obj = to.getOggetti().get(0);
                for (String k : obj.keySet()) {
                    String v = obj.get(k + "@@titolo") + "";
                    if ("true".equalsIgnoreCase(v)) {
                        titolo = obj.get(k) + "";
                        break;
                    }
                }
                String param = Utility.getHtmlToolbarPositionFromObjKeySet(obj);
                i.putExtra("TOOLBAR_POSITION", param);
                param = Utility.getBackButtonVisibleFromObjKeySet(obj);
                i.putExtra("BACK_BUTTON_VISIBLE", param);
            }
            i.putExtra("titolo", titolo);
            i.putExtra("isModuloSocial", true);
            String url = ApplicationData_V2.BASE_URL + "social/wall.aspx";
            if (digivents.getConfigConstants().SOCIAL_FILTER_POSTS) {
                url += "?UPO=1";
            }
            i.putExtra("url", url);

        }
        else if (to.getTipoBaseTipoOggetto().equalsIgnoreCase("SOCIAL") && to.getOggetti().size() == 1) {
            // Social wall with exactly one object: same routing, but the URL comes from "Url" or
            // else "url", and relative paths get BASE_URL prepended. UPO=1 is joined with ? or &
            // depending on whether a query exists. Example: "social/wall.aspx?x=1" becomes
            // BASE_URL + "social/wall.aspx?x=1&UPO=1".
            if (digivents.getApplicationData().USER_FULL() != null) {
                i = new Intent(act, HtmlActivity.class);
            } else {
                if (digivents.getConfigConstants().USE_QRCODE_LOGIN == false &&
                        digivents.getConfigConstants().USE_SOCIAL_LOGIN == false &&
                        digivents.getConfigConstants().ALLOW_NEW_USER == false) {
                    i = new Intent(act, LoginActivity.class);
                } else {
                    i = new Intent(act, SigninActivity.class);
                }
                i.putExtra("clazz", HtmlActivity.class.getName());
            }
            String titolo = "";
            if (to.getLabelTipoOggetto() != null)
                titolo = to.getLabelTipoOggetto();
            Map<String, Object> obj = to.getOggetti().get(0);
            // Title rule: a key K whose companion "K@@titolo" reads true, as a boolean or a
            // string, supplies the title. The first such key in iteration order wins; otherwise
            // the label stays.
            for (String k : obj.keySet()) {
                String v = obj.get(k + "@@titolo") + "";
                if ("true".equalsIgnoreCase(v)) {
                    titolo = obj.get(k) + "";
                    break;
                }
            }
            i.putExtra("titolo", titolo);
            i.putExtra("isModuloSocial", true);
            String param = Utility.getHtmlToolbarPositionFromObjKeySet(obj);
            i.putExtra("TOOLBAR_POSITION", param);
            param = Utility.getBackButtonVisibleFromObjKeySet(obj);
            i.putExtra("BACK_BUTTON_VISIBLE", param);

            String url = (String) to.getOggetti().get(0).get("Url");
            if (url == null) url = (String) to.getOggetti().get(0).get("url");
            if (!url.startsWith("http")) {
                url = ApplicationData_V2.BASE_URL + url;
            }
            if (digivents.getConfigConstants().SOCIAL_FILTER_POSTS) {
                if (!url.contains("?")) {
                    url += "?UPO=1";
                } else {
                    url += "&UPO=1";
                }
            }
            i.putExtra("url", url);
        } else if (to.getOggetti().size() == 1) {
			// Any other type with exactly one object: an "idList" key takes precedence over the
			// base type and opens that list directly.
			if (to.getOggetti().get(0).containsKey("idList")) {
				String ids = (String) to.getOggetti().get(0).get("idList");
				i = new Intent(act, TipoOggettoListaActivity.class);
				i.putExtra("idList", ids);
				i.putExtra("titolo", to.getNomeTipoOggetto());
			}
			else if ("Modulo web".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
					|| "Web module".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
				// Utility.handleComplexUrl may handle the URL itself. When it returns true, this
				// returns i, which is still null on this path.
				String url = (String) to.getOggetti().get(0).get("Url");
				if (Utility.handleComplexUrl((Digivents) act.getApplicationContext(), url, to)) {
					return i;
				}

				// With no URL, a web archive key ("Archivio Web" or "Web Archive") supplies one
				// and marks it as a zip. The archive is then read from the local path
				// IoUtils.getWebArchivePath gives for the object's Id, not from that URL.
				boolean zip = false;
				if (url == null || url.isEmpty()) {
					if (to.getOggetti().get(0).containsKey("Archivio Web")) {
						url = (String) to.getOggetti().get(0).get("Archivio Web");
						zip = true;
					} else if (to.getOggetti().get(0).containsKey("Web Archive")) {
						url = (String) to.getOggetti().get(0).get("Web Archive");
						zip = true;
					}

				}

				if (url != null && !url.isEmpty()) {
					// gli url di tipo oggetto.asp aprono il lettore QR
					if (url.toLowerCase().contains("://m.events-host.example/oggetto.asp?idoggetto=")) {
						Intent intent = new Intent(act, CaptureActivity.class);
						act.startActivityForResult(intent, QRCODE_REQUEST_CODE_GAM_637);
					} else if (url.equalsIgnoreCase("https://m.events-host.example/361/MostraLaTuaImpronta")) {
						i = new Intent(act, OverlayAlleanzaActivity.class);
					} else if (url.equalsIgnoreCase("filerepository://")) {
						i = new Intent(act, RepositoryUtenteActivity.class);
						String titolo = "";
						if (to.getLabelTipoOggetto() != null)
							titolo = to.getLabelTipoOggetto();
						Map<String, Object> obj = to.getOggetti().get(0);
						for (String k : obj.keySet()) {
							String v = obj.get(k + "@@titolo") + "";
							if ("true".equalsIgnoreCase(v)) {
								titolo = obj.get(k) + "";
								break;
							}
						}
						i.putExtra("titolo", titolo);
					} else {
						// With modulWebSpeciale false, login routing depends only on
						// isRichiedeLogin, and HIDE_HTML_TOOLBAR is put as false.
						boolean modulWebSpeciale = false;
						if (to.isRichiedeLogin() || modulWebSpeciale) {
							if (digivents.getApplicationData().USER_FULL() != null) {
								i = new Intent(act, HtmlActivity.class);
							} else {
								if (digivents.getConfigConstants().USE_QRCODE_LOGIN == false &&
										digivents.getConfigConstants().USE_SOCIAL_LOGIN == false &&
										digivents.getConfigConstants().ALLOW_NEW_USER == false) {
									i = new Intent(act, LoginActivity.class);
								} else {
									i = new Intent(act, SigninActivity.class);
								}
								i.putExtra("clazz", HtmlActivity.class.getName());
							}
						} else {
							i = new Intent(act, HtmlActivity.class);
						}

						String titolo = "";
						if (to.getLabelTipoOggetto() != null)
							titolo = to.getLabelTipoOggetto();
						Map<String, Object> obj = to.getOggetti().get(0);
						for (String k : obj.keySet()) {
							String v = obj.get(k + "@@titolo") + "";
							if ("true".equalsIgnoreCase(v)) {
								titolo = obj.get(k) + "";
								break;
							}
						}
						i.putExtra("titolo", titolo);
						String param = Utility.getHtmlToolbarPositionFromObjKeySet(obj);
						i.putExtra("TOOLBAR_POSITION", param);
						param = Utility.getBackButtonVisibleFromObjKeySet(obj);
						i.putExtra("BACK_BUTTON_VISIBLE", param);

						boolean hideToolBar = modulWebSpeciale;
						i.putExtra("HIDE_HTML_TOOLBAR", hideToolBar);

						// zip discriminante
						if (url.isEmpty()) {
							for (String key : to.getOggetti().get(0).keySet()) {
								String val = "" + to.getOggetti().get(0).get(key);
								if (val.toLowerCase().startsWith("http")) {
									zip = val.toLowerCase().endsWith("zip");
									url = val;
								}
							}
						}
						if (zip) {
							String path = IoUtils.getWebArchivePath(digivents, (Long) to.getOggetti().get(0).get("Id"));
							i.putExtra("url", "file://" + path);
						} else {
							if (url.startsWith("fb://")) {
								Intent facebookAppIntent;
								try {
									act.getPackageManager().getPackageInfo("com.facebook.katana", 0);
									facebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									//avvio l'app di facebook che esiste
									i = facebookAppIntent;
								} catch (Exception e) {
								}
							} else if (url.startsWith("twitter://")) {
								Intent twitterAppIntent;
								twitterAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								i = twitterAppIntent;
							} else if (url.contains("whatsapp")) {
								Intent waIntent = new Intent();
								waIntent.setAction(Intent.ACTION_SEND);
								waIntent.putExtra(Intent.EXTRA_TEXT, "??");
								waIntent.setType("text/plain");
								waIntent.setPackage("com.whatsapp");
								i = waIntent;
							} else {
								i.putExtra("url", url);
							}
						}
					}

					// For event 453, one specific object id adds allowOrientation to the chosen
					// Intent.
					if (digivents.getApplicationData().ID_EVENTO() == 453 && "15744".equals(to.getOggetti().get(0).get("Id").toString())) {
						i.putExtra("allowOrientation", true);
					}
				}
			} else if ("Link Repository".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
				// The folder path is the first non-null of "Link Cartella", "Folder Link" and
				// "Link Carpeta", else an empty string.
				i = new Intent(act, MediaActivity.class);
				i.putExtra("_MEDIA_PATH_", to.getOggetti().get(0).get("Link Cartella")!=null?(String) to.getOggetti().get(0).get("Link Cartella"):
						to.getOggetti().get(0).get("Folder Link")!=null?(String) to.getOggetti().get(0).get("Folder Link"):
								to.getOggetti().get(0).get("Link Carpeta")!=null?(String) to.getOggetti().get(0).get("Link Carpeta"):"");
			} else {
				// Generic single object. It keeps keys with non-blank values, excluding "@@"
				// metadata keys and the name, id, image, title and order fields. Keys whose value
				// ends in ".pdf" are always kept. One kept key opens its value directly; otherwise
				// the object detail screen opens.
				Map<String, Object> oggetto = to.getOggetti().get(0);
				List<String> keys = new ArrayList<String>();
				String titoloPagina = "";
				for (String key : oggetto.keySet()) {
					Boolean titolo = (Boolean) oggetto.get(key + "@@titolo");

					try {
						if (!key.contains("@@")
								&& !key.equalsIgnoreCase("nomre")
								&& !key.equalsIgnoreCase("nombre")
								&& !key.equalsIgnoreCase("nome")
								&& !key.equalsIgnoreCase("name")
								&& !key.equalsIgnoreCase("id")
								&& !key.equalsIgnoreCase("IdTipoOggetto")
								&& !key.equalsIgnoreCase("Img")
								&& !key.equalsIgnoreCase("title")
								&& !key.equalsIgnoreCase("Ordine")
								|| oggetto.get(key) != null &&
								oggetto.get(key).toString().endsWith(".pdf")) {
							Object value = oggetto.get(key);
							if (value != null &&
									value.toString().trim().length() > 0)
								keys.add(key);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}

					// The page title comes from a key whose "@@titolo" companion is Boolean true.
					// Later matches overwrite earlier ones, since there is no break.
					if (titolo!=null && titolo) {
						titoloPagina = "" + oggetto.get(key);
					}
				}

				// Example: an object with Id, Nome and Pdf "x/guide.pdf" keeps only Pdf, so the
				// PDF viewer opens directly. Adding a non-empty Descrizione makes two keys, and
				// the detail screen opens instead.
				boolean aperturaDiretta = keys.size() == 1 ? true : false;
				if (aperturaDiretta) {
					String value = oggetto.get(keys.get(0)).toString();
					// For a direct opening, the value decides: ending in "pdf" opens the PDF
					// viewer, starting with "http" the web view, and anything else the object
					// detail.
					if (value.toLowerCase().endsWith("pdf")) {
						i = new Intent(act, PdfViewerActivity.class);
						i.putExtra("pdf", value);
						i.putExtra("id", (Long) oggetto.get("Id"));
						i.putExtra("titolo", titoloPagina);
					} else if (value.startsWith("http")) {
						i = new Intent(act, HtmlActivity.class);
						i.putExtra("titolo", titoloPagina);
						String param = Utility.getHtmlToolbarPositionFromObjKeySet(oggetto);
						i.putExtra("TOOLBAR_POSITION", param);
						param = Utility.getBackButtonVisibleFromObjKeySet(oggetto);
						i.putExtra("BACK_BUTTON_VISIBLE", param);

						i.putExtra("url", value);
					} else {
						i = new Intent(act, OggettoActivity.class);
						i.putExtra("IdOggetto", (Long) to.getOggetti().get(0).get("Id"));
					}
				} else {
					i = new Intent(act, OggettoActivity.class);
					i.putExtra("IdOggetto", (Long) to.getOggetti().get(0).get("Id"));
				}

			}
		} else {
			// Types with zero or several objects not caught by an earlier branch open the object
			// list for the type.
			i = new Intent(act, OggettoListaActivity.class);
			i.putExtra("IdTipoOggetto", to.getIdTipoOggetto());
		}
		// Every returned Intent carries the type's header flag, which showHeaderImage reads in the
		// opened screen.
		if (i != null && to != null)
			i.putExtra(PARAM_NAME_MOSTRA_HEADER, to.isMostraHeader());

		return i;
	}

	/**
	 * Linear search by id in the application's function list; returns -1 when not found.
	 */
	private int getIndexOfFunzione(Funzione funzione) {
		for (int i = 0; i < getDigiventsContext().getApplicationData().getFunzioni().size(); i++) {
			if (funzione.getId() == getDigiventsContext().getApplicationData().getFunzioni().get(i).getId())
				return i;
		}
		return -1;
	}

	protected Statistica stat = null;

	/**
	 * Local action that shows a message dialog. The broadcast Intent itself is reused to open
	 * MessaggioActivity, so its extras, including "subject", reach that screen.
	 */
	public static final String ACTION_SHOW_MESSAGE_DIALOG = "com.digivents.SHOW_DIALOG";

	/**
	 * Created while the activity is constructed on the main thread, so posted work runs on the UI
	 * thread.
	 */
	protected Handler handler = new Handler();
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Set only by createFbCallbackManager. When present, onActivityResult forwards every result to
	 * it.
	 */
	private CallbackManager fbCallbackManager;

	/**
	 * Static, so a positive value set anywhere applies to every screen's background and takes
	 * precedence over the event's remote background.
	 */
	public static int BACKGROUND_RES_ID = 0;
	/**
	 * Each receiver below is registered with LocalBroadcastManager in onCreate and unregistered in
	 * onDestroy, so it fires only while this activity exists.
	 */
	private BroadcastReceiver showDialogReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			new AlertDialog.Builder(DeaActivity.this)
					.setTitle(R.string.app_name)
					.setMessage(intent.getStringExtra("subject"))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Setting the explicit class and clearing the action turn the received
							// broadcast into a start Intent for MessaggioActivity with the same
							// extras.
							intent.setClass(DeaActivity.this, MessaggioActivity.class);
							intent.setAction(null);
							DeaActivity.this.startActivity(intent);
						}
					}).show();

		}
	};

	/**
	 * Chat and push arrivals share one handler, as do the two "opened" actions;
	 * onPushMessageOpened tells them apart by action.
	 */
	private BroadcastReceiver mChatReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			onPushMessageReceived(context, intent);
		}
	};

	private BroadcastReceiver mMessageReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			onPushMessageReceived(context, intent);
		}
	};

	private BroadcastReceiver mChatOpened = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			onPushMessageOpened(context, intent);
		}
	};

	private BroadcastReceiver mMessageOpened = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			onPushMessageOpened(context, intent);
		}
	};


	/**
	 * Lets any component force a rebuild of the drawer, action bar and header through the
	 * "UPDATE_UI" action.
	 */
	private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			updateUI();
		}
	};

	/**
	 * Re-applies colours, texts and listeners on the existing views. Called on the UPDATE_UI
	 * broadcast and after a push marks modules for a badge.
	 */
	protected void updateUI() {
		if(mDrawerManager != null) {
			mDrawerManager.refresh();
		}
		buildActionBar();
		buildHeader();
	}


	private TextToSpeech tts;
	private NavigationDrawerManager mDrawerManager;
	/**
	 * Assigned in buildActionBar. Its tag holds the BadgeView that updateBadgeCount creates on
	 * first use, so one badge is reused across updates.
	 */
	private TextAwesome mMenuButton;
	/**
	 * Object type of the last QR reader opened from a menu. When non-null, every check-in result
	 * dialog reopens the scanner on OK.
	 */
	private TipoOggetto qrCodeReaderTo;

	/**
	 * Starts analytics, records the files directory in application data and registers the local
	 * receivers. The drawer manager is cleared here and created only in setContentView, which
	 * subclasses call afterwards.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		qrCodeReaderTo = null;

		if(getDigiventsContext().getApplicationData().evento() != null){
			String analytics = getDigiventsContext().getApplicationData().evento().getGoogleAnalitics();
			if (analytics != null && analytics.trim().length() > 0) {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.startNewSession(analytics, 20, DeaActivity.this);
			}
		} else {
			tracker =  null;
		}

		mDrawerManager = null;
		getDigiventsContext().getApplicationData().FILES_DIR = getFilesDir().toString();

		LocalBroadcastManager.getInstance(this).registerReceiver(showDialogReceiver, new IntentFilter(ACTION_SHOW_MESSAGE_DIALOG));
		LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateUIReceiver, new IntentFilter("com.digivents.action.UPDATE_UI"));

		LocalBroadcastManager.getInstance(this).registerReceiver(mChatReceived, new IntentFilter("com.digivents.action.CHAT_MESSAGE_RECEIVED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceived, new IntentFilter("com.digivents.action.PUSH_MESSAGE_RECEIVED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mChatOpened, new IntentFilter("com.digivents.action.CHAT_MESSAGE_OPENED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageOpened, new IntentFilter("com.digivents.action.PUSH_MESSAGE_OPENED"));
	}

	/**
	 * The drawer manager is created for any layout but built only when R.id.relativeLayoutMain is
	 * a DrawerLayout; then the action bar, header and background follow. Other setContentView
	 * overloads are not overridden and do none of this.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		View v = findViewById(R.id.relativeLayoutMain);
		mDrawerManager = new NavigationDrawerManager(this);

		if (v != null && v instanceof DrawerLayout) {
				mDrawerManager.build((DrawerLayout) v);
		}

		buildActionBar();
		buildHeader();
		fillBackground();
	}


	/**
	 * Within a visible bar, the back, menu, title and extra buttons are looked up without null
	 * checks, so a layout with R.id.actionbar must contain them. The profile button is searched in
	 * the whole window.
	 */
	private void buildActionBar() {
		final RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.actionbar);
		if (actionBar != null) {

			if (hideActionBar() == false) {
				final TextAwesome backButton = (TextAwesome) actionBar.findViewById(R.id.back_button);
				mMenuButton = (TextAwesome) actionBar.findViewById(R.id.menu_button);
				final TextView appTitle = (TextView) actionBar.findViewById(R.id.app_title);
				final TextAwesome buttonExtra = (TextAwesome) actionBar.findViewById(R.id.button_extra);
				final TextAwesome buttonProfile = (TextAwesome) findViewById(R.id.button_profile);

				actionBar.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getDigiventsContext()));
				backButton.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
				mMenuButton.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
				appTitle.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
				Utility.setTextViewTypeface(appTitle);
				buttonExtra.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
				buttonProfile.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));

				// Subclasses control these buttons by overriding showBackButton and
				// showShareButton. The profile button is coloured, but its visibility is left to
				// the layout.
				if (showBackButton() == false) {
					backButton.setVisibility(View.GONE);
				}

				if (showShareButton() == false) {
					buttonExtra.setVisibility(View.GONE);
				}

                // A non-blank configured top-bar title overrides the layout's title text.
                if (getConfigConstants().APP_TOPBAR_TITLE != null && !getConfigConstants().APP_TOPBAR_TITLE.trim().isEmpty()) {
                    appTitle.setText(getConfigConstants().APP_TOPBAR_TITLE);
                }

				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

				mMenuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// setContentView creates the drawer manager before buildActionBar runs, so
						// it is set by the time the menu is tapped.
						mDrawerManager.show();
					}
				});

				buttonExtra.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buildPopupMenu(v);
					}
				});

				// Subclass hook for adding buttons once the bar is styled; not called when the bar
				// is hidden.
				onActionBarBuildComplete(actionBar);
			} else {
				actionBar.setVisibility(View.GONE);
			}
		}
	}

	protected void onActionBarBuildComplete(ViewGroup actionBar) {}

	protected void buildPopupMenu(View view) {
		//non fare nulla
	}

	/**
	 * Priority: the static BACKGROUND_RES_ID when positive, else the event's inner or general
	 * background loaded off the UI thread, else the bundled default. Example: with
	 * BACKGROUND_RES_ID 0 and an event URL, the window keeps its theme background until the task
	 * ends; a failed download then sets a null drawable.
	 */
	private void fillBackground() {

		if(BACKGROUND_RES_ID > 0) {
			getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, BACKGROUND_RES_ID));
        } else {
			String backgroundUrl = getEventBackgroundUrl();
			if(backgroundUrl != null && backgroundUrl.isEmpty() == false) {
				new AsyncTask<String, Drawable, Drawable>() {
					@Override
					protected Drawable doInBackground(String... params) {
						Drawable drawable = null;
						try {
							drawable = Utility.createDrawable(getDigiventsContext(), params[0], 2);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return drawable;
					}

					@Override
					protected void onPostExecute(Drawable drawable) {
						try {
							getWindow().setBackgroundDrawable(drawable);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}.execute(backgroundUrl);
			} else {
				Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.background_default, null);
				getWindow().setBackgroundDrawable(d);
			}
		}

	}
	/**
	 * The header text shows only when a subclass overrides hideHeaderText to return false and
	 * getHeaderText returns non-empty text.
	 */
	private void buildHeader() {
		final ImageView headerImage = (ImageView)findViewById(R.id.header_image);
		TextView headerText = (TextView)findViewById(R.id.header_text);

		if(headerImage != null) {
			String headerImageUrl = getHeaderImageUrl();
			if (showHeaderImage() == false|| headerImageUrl == null || headerImageUrl.isEmpty()) {
				headerImage.setVisibility(View.GONE);
			} else {
				// Relative header paths are resolved against BASE_URL.
				if (headerImageUrl.startsWith("http") == false) {
					headerImageUrl = ApplicationData_V2.BASE_URL + headerImageUrl;
				}
				ImageLoader.getInstance().displayImage(headerImageUrl, headerImage, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String s, View view) {}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {}

					@Override
					public void onLoadingComplete(String s, View view, Bitmap bitmap) {
						if (bitmap != null) {
							headerImage.setImageBitmap(bitmap);

							// Height is width × bitmapHeight / bitmapWidth, keeping the aspect
							// ratio. Example: a 1080-pixel-wide display and a 600×200 bitmap give
							// 1080×360.
							double w = Utility.getDisplaySize(DeaActivity.this).x;
							headerImage.getLayoutParams().width = (int) w;
							headerImage.getLayoutParams().height = (int) ((w * bitmap.getHeight()) / bitmap.getWidth());
							// Outside HomeActivity the header acts as a home button. With exactly
							// one home function, tapping opens it directly, with no tracker or
							// statistic; with zero or several, it starts HomeActivity and clears
							// the task.
							if (DeaActivity.this instanceof HomeActivity == false) {
								headerImage.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										List<Funzione> funzioni = getApplicationData().findFunzioniHome();
										Intent i;
										if (funzioni.size() == 1) {
											Funzione f = funzioni.get(0);
											TipoOggetto too = null;
											if (f.getTipiOggetto() != null && f.getTipiOggetto().size() == 1) {
												too = f.getTipiOggetto().get(0);
												i = DeaActivity.createIntentForTO(null, DeaActivity.this, too);
											} else {
												i = new Intent(DeaActivity.this, TipoOggettoListaActivity.class);
												i.putExtra("IdFunzione", f.getId());
											}
											DeaActivity.avviaActivity(DeaActivity.this, null, too, i);
											return;
										} else {
											i = new Intent(DeaActivity.this, HomeActivity.class);
										}

										i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(i);
									}
								});
							}
						} else {
							headerImage.setVisibility(View.GONE);
						}
					}

					@Override
					public void onLoadingCancelled(String s, View view) {}
				});
			}

		}

		if(headerText != null) {
			String text = getHeaderText();
			if (hideHeaderText() == true || text == null || text.isEmpty()) {
				headerText.setVisibility(View.GONE);
			} else {
				// The caption sits on the dark action-bar colour and uses the bar's text colour
				// and typeface.
				headerText.setBackgroundColor(ThemeSettings.ActionBar.fillColorDark(getDigiventsContext()));
				Utility.setTextViewColor(headerText, ThemeSettings.ActionBar.textColor(getDigiventsContext()));
				Utility.setTextViewTypeface(headerText);
				headerText.setText(text);
				headerText.setVisibility(View.VISIBLE);
			}
		}
	}

	protected boolean hideActionBar() {
		Intent i = getIntent();
		return (i.hasExtra(PARAM_NAME_MOSTRA_ACTIONBAR) && i.getBooleanExtra(PARAM_NAME_MOSTRA_ACTIONBAR, false) == false);
	}
	/**
	 * Defaults to true when the launching Intent lacks the extra.
	 */
	public boolean showHeaderImage() {
		return getIntent().getBooleanExtra(PARAM_NAME_MOSTRA_HEADER, true);
	}
	
	/**
	 * Header text is hidden by default; subclasses override this and getHeaderText to show a
	 * caption.
	 */
	public boolean hideHeaderText() {
		return true;
	}

	/**
	 * Once the extra is present, only "S" (any case) keeps the button; "N" or any other string
	 * hides it.
	 */
	protected boolean showBackButton() {
		Intent i = getIntent();
		boolean isShowBackButton = true;
		if (i.hasExtra("BACK_BUTTON_VISIBLE")) {
			isShowBackButton = i.getStringExtra("BACK_BUTTON_VISIBLE").equalsIgnoreCase("S") ? true : false;
		}

		return isShowBackButton;
	}

	protected boolean showShareButton() {
		return false;
	}

	/**
	 * Prefers the event's inner-page background and falls back to the general one. Without an
	 * event it returns "", which fillBackground treats as no URL.
	 */
	protected String getEventBackgroundUrl () {
		String url = "";
		if(getApplicationData().evento() != null){
			url = getApplicationData().evento().getSfondoInterne();
			if(url == null || url.isEmpty()){
				url = getApplicationData().evento().getSfondo();
			}
		}
		return url;
	}

	/**
	 * Source order: header2 if non-blank, otherwise header1 on HomeActivity or the inner-page
	 * header elsewhere. Returns "" without an event, which hides the header image.
	 */
	public String getHeaderImageUrl() {
		String headTop = "";
		if(getDigiventsContext().getApplicationData().evento() != null) {
			headTop = getDigiventsContext().getApplicationData().evento().getHeader2();

			if (headTop == null || headTop.trim().length() == 0) {
				if (DeaActivity.this instanceof HomeActivity) {
					headTop = getDigiventsContext().getApplicationData().evento().getHeader1();
				} else {
					headTop = getDigiventsContext().getApplicationData().evento().getHeaderInterne();
				}
			}
		}
		return headTop;
	}

	public String getHeaderText() {
		return "";
	}

	/**
	 * Unregisters every receiver added in onCreate and stops the analytics session before calling
	 * super.
	 */
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateUIReceiver);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mChatReceived);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceived);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mChatOpened);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageOpened);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(showDialogReceiver);
		if(tracker!= null ){
			tracker.stopSession();
			tracker = null;
		}
		super.onDestroy();
	}

	/**
	 * Empty body, so permission results reaching this activity are not passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	// true se tutti i permessi richiesti sono stati concessi
	private boolean isPermissionGranted(int[] grantResults){
		// An empty array yields true. Example: {GRANTED, DENIED} gives false.
		boolean perm = true;
		for(int gr: grantResults) {
			perm = perm && gr == PackageManager.PERMISSION_GRANTED;
		}
		return perm;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Each time the screen becomes visible, it sends pending statistics, refreshes the drawer and
	 * asks for the unread count. Any failure while sending statistics is caught and printed.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		getDigiventsContext().getApplicationData().FILES_DIR = getFilesDir().toString();

		try {
			StatsManager.getInstance().send(this);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if(mDrawerManager != null) {
			mDrawerManager.refresh();
		}

		updateBadgeCount();
	}

	/**
	 * Runs only when the menu button exists and is visible. The push provider's pending total
	 * drives a badge on that button: created on the first positive count, capped at "99+" above
	 * 99, hidden at zero. Example: 7 shows "7", and 150 shows "99+".
	 */
	private void updateBadgeCount() {
		if(mMenuButton != null && mMenuButton.getVisibility() == View.VISIBLE) {
			getDigiventsContext().getPushProvider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
				@Override
				public void done(MessagesCount result) {
					formatBadgeView(result.total);

					if (mDrawerManager != null) {
						mDrawerManager.refresh();
					}
				}

				private void formatBadgeView(long count) {
					BadgeView bv = (BadgeView) mMenuButton.getTag();
					if (count > 0) {
						if (bv == null) {
							bv = new BadgeView(DeaActivity.this, mMenuButton);
							bv.setTextColor(Color.WHITE);
							mMenuButton.setTag(bv);
						}
						if (count > 99) {
							bv.setText("99+");
						} else {
							bv.setText(count + "");
						}

						bv.show(true);
						bv.setVisibility(View.VISIBLE);
					} else {
						if (bv != null) {
							bv.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	/**
	 * A push naming modules to badge stores those ids, which the function click listener reads,
	 * and rebuilds the chrome. Any other push only refreshes the unread count.
	 */
	protected void onPushMessageReceived(Context context, Intent intent) {
		if(intent.hasExtra("MODULE_TO_BADGE")) {
			String moduleIds = intent.getStringExtra("MODULE_TO_BADGE");
			getDigiventsContext().getPrefHelper().moduleToBadge(moduleIds);
			updateUI();
		} else {
			updateBadgeCount();
		}

	}

	/**
	 * An opened chat goes straight to a chat with idUser (0 when missing). An opened push message
	 * is fetched and shown, falling back to the message list when the fetch fails. NEW_TASK lets
	 * these starts work from a non-Activity context.
	 */
	protected void onPushMessageOpened(Context context, Intent intent) {
		if(intent.getAction().equalsIgnoreCase("com.digivents.action.CHAT_MESSAGE_OPENED")) {
			Intent i = new Intent(context, ChatActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			long idUser = intent.getLongExtra("idUser", 0);
			i.putExtra("idUser", idUser);
			context.startActivity(i);

		} else if(intent.getAction().equalsIgnoreCase("com.digivents.action.PUSH_MESSAGE_OPENED")) {
			long messageId = intent.getLongExtra("messageId", 0);
			final Context contextFinal = context;

			getDigiventsContext().getPushProvider().getPushMessageAsync(messageId, new AsyncCallback<PushMessage>() {
				@Override
				public void done(PushMessage pushMessage) {
					String text = MessaggioActivity.readAndFormatMessage(contextFinal, pushMessage);

					Intent i = new Intent(contextFinal, MessaggioActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("subject", pushMessage.getSubject());
					i.putExtra("body", text);
					i.putExtra("id", pushMessage.getObjectId());
					contextFinal.startActivity(i);

				}

				@Override
				public void error(Exception e) {
					Intent i = new Intent(contextFinal, MessaggiActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
					contextFinal.startActivity(i);
				}
			});
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Maps an error text to the string resource named "_" plus its first three characters; for
	 * example, "004 session not found" looks up R.string._004. When no such resource exists, the
	 * original text is returned. err needs at least three characters.
	 */
	public static String getStringByErrorMessage(Context ctx, String err) {
		try{
			Integer.parseInt(err.substring(0, 3));
		}catch (Exception e){

		}
		int res = ctx.getResources().getIdentifier("_" + err.substring(0, 3), "string", ctx.getPackageName());
		return res > 0 ? ctx.getString(res) : err;
	}


	/**
	 * Facebook results are forwarded first. A chosen session (101) stores its id. A direction
	 * choice (103) opens the scanner with the filter and session name and sets direct-open so the
	 * choice is not asked again. A scan (102) is handled as a vote code, a plain link or a
	 * check-in.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (fbCallbackManager != null)
			fbCallbackManager.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SESSIONI_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// Session ids travel as strings in ListItem and are parsed back to long;
			// sessioniCheckin built them from SessioneCheckin ids.
			ListItem p = (ListItem) data.getParcelableExtra("data");
			getDigiventsContext().getPrefHelper().checkInSessionId(Long.parseLong(p.getId()));
		} else if (requestCode == MOVEMENT_TYPE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			String filtro = data.getStringExtra("CHECK_IN_FILTER");
			String sessionName = data.getStringExtra("CHECK_IN_SESSION_NAME");

			Intent intent = new Intent(this, CaptureActivity.class);
			intent.putExtra("filtro", filtro);
			if(sessionName != null && sessionName.isEmpty() == false) {
				intent.putExtra("sessione", getString(R.string.session)+": "+sessionName);
			}

			getDigiventsContext().getPrefHelper().qrCodeReaderDirectOpen(true);
			startActivityForResult(intent, QRCODE_REQUEST_CODE);
		} else if (requestCode == QRCODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// The scanned text arrives in "data" and the filter in "filtro".
			final String res = data.getStringExtra("data");
			String filtro = data.getStringExtra("filtro");
			if (res != null && !res.toLowerCase().isEmpty()) {
				// Codes starting with "VOTE_" (any case) go to the event's QRRead endpoint with
				// the user id, or the device id when not logged in. The JSON reply either opens a
				// URL or confirms the vote.
				if (res.toUpperCase().startsWith("VOTE_")) {
					if (!IoUtils.isNetworkConnected(this)) {
						Utility.showAlert(this, R.string.download_error);
					} else {
						new AsyncTask<String, Void, LinkedTreeMap>() {
							private ProgressDialog dialog;
							private Gson gson;

							@Override
							protected void onPreExecute() {
								dialog = ProgressDialog.show(DeaActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
								GsonBuilder b = new GsonBuilder();
								b.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								gson = b.create();
							}

							@Override
							protected LinkedTreeMap doInBackground(String... strings) {
								LinkedTreeMap map = null;
								try {
									long idEvento = getApplicationData().ID_EVENTO();
									long idUtente = getApplicationData().ID_USER();
									String uniqueId = null;
									if(idUtente > 0) {
										uniqueId = String.valueOf(idUtente);
									} else {
										uniqueId = Utility.getDeviceId(getDigiventsContext());
									}

									// The QR text is URL-encoded as UTF-8, so characters such as &
									// or spaces cannot break the query.
									String url = ApplicationData_V2.DIGIVENTS_API_URL + "/" + idEvento + "/QRRead.ashx?IdEvento="+idEvento+"&IdUser="+uniqueId+"&QR="+URLEncoder.encode(strings[0], "UTF-8");
									String result = Utility.sendRequestGet(url);
									map = gson.fromJson(result, LinkedTreeMap.class);
									// A null parse, such as from an empty body, and any exception
									// both become an "error" entry, so onPostExecute always
									// receives a map.
									if (map == null) {
										map = new LinkedTreeMap();
										map.put("error", getString(R.string.download_error));
									}
								} catch (Exception e) {
									map = new LinkedTreeMap();
									map.put("error", e.getMessage());
								}
								return map;
							}

							@Override
							protected void onPostExecute(LinkedTreeMap result) {
								dialog.dismiss();

								// An error takes precedence over a result, and a blank error
								// message shows nothing.
								if (result.containsKey("error") && result.get("error") != null) {
									String error = (String) result.get("error");
									if (error != null && !error.isEmpty()) {
										Utility.showAlert(DeaActivity.this, error);
									}
								} else if (result.containsKey("result")) {
									// The result map is read for "URL", opened in HtmlActivity, or
									// else "VOTE", confirmed in an alert; URL wins when both
									// exist.
									LinkedTreeMap map = (LinkedTreeMap) result.get("result");
									if (map != null) {
										if (map.containsKey("URL")) {
											String url = map.get("URL").toString();
											if (url != null) {
												Intent i = new Intent(DeaActivity.this, HtmlActivity.class);
												i.putExtra("url", url);
												startActivity(i);
											}
										} else if (map.containsKey("VOTE")) {
											String vote = map.get("VOTE").toString();
											if (vote != null) {
												Utility.showAlert(DeaActivity.this, "Hai votato: " + vote);
											}
										}
									}
								}
							}
						}.execute(res);
					}
				} else if(filtro != null && filtro.equalsIgnoreCase("http")) {
					// With the "http" filter, the scan is accepted only as a link and opened in an
					// external viewer.
					if (res.toLowerCase().startsWith("http")) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(res));
						startActivity(i);
					} else {
						Utility.showAlert(this, "QR Code non valido!");
					}
				} else {
					// Every other non-empty scan is treated as a check-in code.
					performCheckIn(res);
				}
			}
		}
	}

	/**
	 * Registers the scanned code as a movement in the stored check-in session. It uses
	 * CheckInService when USE_NEW_CHECKIN is set, otherwise the legacy checkin.ashx endpoint. Both
	 * paths end in a dialog whose OK reopens the scanner when qrCodeReaderTo is set, allowing one
	 * scan after another.
	 */
	private void performCheckIn(String qrCode) {
		if(getConfigConstants().USE_NEW_CHECKIN) {
			// On the new path, codes of one character or fewer are ignored without any message.
			if (qrCode.length() > 1) {
				long idSessione = getDigiventsContext().getPrefHelper().checkInSessionId();
				// The stored direction (check-in when true, check-out when false) is captured
				// before the call so the failure title matches it.
				final boolean isCheckInMovement = getDigiventsContext().getPrefHelper().isCheckInMovement();
				CheckInService checkInService = getDigiventsContext().getDomainService(CheckInService.class);

				final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
				checkInService.setMovement(idSessione, 0, qrCode, CarriedOutCheckIn.Source.QRCODE, isCheckInMovement, new TaskCompleteHandler<JsonElement>() {
					@Override
					protected void success(JsonElement result) {
						handleCheckInMovementResultV2(result);
					}

					@Override
					protected void failure(Exception e) {
						// Known server texts become localized strings, and connection problems
						// keep their own message. Anything else is reported to the backend logging
						// endpoint before the generic message is shown.
						String message = getString(R.string._010);
						String title;
						if (isCheckInMovement) {
							title = getString(R.string.beacon_checkinko);
						} else {
							title = getString(R.string.beacon_checkoutko);
						}

						if (e instanceof WebApiGateway.WebApiError) {
							message = ((WebApiGateway.WebApiError) e).getErrorMessage();
							if ("user not found".equalsIgnoreCase(message)) {
								message = getString(R.string._003);
							} else if ("session not found".equalsIgnoreCase(message)) {
								message = getString(R.string._004);
							} else if ("unauthorized user for the session".equalsIgnoreCase(message)) {
								message = getString(R.string._005);
							} else if ("movement already registered".equalsIgnoreCase(message)) {
								message = getString(R.string._006);
							}
						} else if (e instanceof InternetConnectionException) {
							message = e.getMessage();
						} else {
							//notifica l'errore al backend
							{
								String errorMessage = "Nuovo Check-In - ";
								StringBuilder sb = new StringBuilder();

								// Logs the cause's class, message and stack when a cause exists,
								// otherwise the exception's own. Each frame becomes "\tin
								// Class.method, riga N" on its own line.
								if (e.getCause() == null) {
									errorMessage += e.getClass().getName() + ": " + e.getMessage() + "\r\n";
									for (StackTraceElement element : e.getStackTrace()) {
										sb.append("\tin " + element.getClassName() + "." + element.getMethodName() + ", riga " + element.getLineNumber() + "\r\n");
									}
								} else {
									errorMessage += e.getCause().getClass().getName() + ": " + e.getCause().getMessage() + "\r\n";
									for (StackTraceElement element : e.getCause().getStackTrace()) {
										sb.append("\tin " + element.getClassName() + "." + element.getMethodName() + ", riga " + element.getLineNumber() + "\r\n");
									}
								}

								final LinkedTreeMap<String, Object> data = new LinkedTreeMap<>();
								data.put("Message", errorMessage);
								data.put("StackTrace", sb.toString());
								data.put("Timestamp", new Date());

								Thread t = new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Evento evt = getDigiventsContext().getApplicationData().evento();
											if (evt != null) {
												String authKey = WebApiGateway.getBasicAuthKey(evt.getDigiventsAppKey(), evt.getDigiventsClientKey());
												WebApiGateway.post(getDigiventsContext(), authKey, "Logging/logException", data, new TypeToken<JsonElement>() {});
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});

								// The loop spins until the logging thread ends, so the alert below
								// appears only after the report has been sent or has failed.
								t.start();
								while (t.isAlive()) {
								}
							}
						}

						Utility.showAlert(DeaActivity.this, title, message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								if(qrCodeReaderTo != null) {
									qrCodeReader(qrCodeReaderTo);
								}
							}
						});

					}

					@Override
					protected void complete() {
						progress.dismiss();
					}
				});

			}

		} else {
			// Legacy path: the event id, the encoded QR text and the session id are sent as query
			// parameters. A null or empty reply, or one that is not JSON, ends in the generic
			// error dialog.
			new AsyncTask<Object, Void, String>() {
				private ProgressDialog progress;

				@Override
				protected void onPreExecute() {
					progress = Utility.showWaitDialog(DeaActivity.this, true);
				}

				@Override
				protected String doInBackground(Object... params) {
					String s = null;
					try {
						String url = ApplicationData_V2.BASE_URL;
						url += "/api/checkin/checkin.ashx?m=setMovimentoQrCode";
						url += "&IdEvento=" + params[0];
						url += "&qr=" + URLEncoder.encode("" + params[1], "UTF-8");
						url += "&idSessione=" + params[2];
						byte[] buff = IoUtils.readRemoteFile(getDigiventsContext(), url);
						s = new String(buff);
					} catch (Exception e) {
					}
					return s;
				}

				@Override
				protected void onPostExecute(String result) {
					progress.dismiss();

					if (result != null && !result.isEmpty()) {
						try {
							JSONObject obj = new JSONObject(result);
							handleCheckInMovementResultV1(obj);
						} catch (JSONException e) {
							Utility.showAlert(DeaActivity.this, R.string._010, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									if(qrCodeReaderTo != null) {
										qrCodeReader(qrCodeReaderTo);
									}
								}
							});
						}
					} else {
						Utility.showAlert(DeaActivity.this, R.string._010, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								if(qrCodeReaderTo != null) {
									qrCodeReader(qrCodeReaderTo);
								}
							}
						});
					}
				}
			}.execute("" + getDigiventsContext().getApplicationData().ID_EVENTO(), qrCode, getDigiventsContext().getPrefHelper().checkInSessionId());
		}
	}

	/**
	 * Reads the legacy reply {error, result:{EvtUser, CheckInSessione}}. The literal string "null"
	 * counts as no error, and known error texts become localized messages. On success the message
	 * lists user and session and appends a post-message for the current language, with user
	 * variables replaced and HTML reduced to text. Any missing key shows the generic error.
	 */
	private void handleCheckInMovementResultV1(JSONObject obj) {
		try {
			String error = obj.getString("error");
			if ("null".equalsIgnoreCase(error)) {
				error = "";
			}

			if ("user not found".equalsIgnoreCase(error)) {
				error = getString(R.string._003);
			} else if ("session not found".equalsIgnoreCase(error)) {
				error = getString(R.string._004);
			} else if ("unauthorized user for the session".equalsIgnoreCase(error)) {
				error = getString(R.string._005);
			} else if ("movement already registered".equalsIgnoreCase(error)) {
				error = getString(R.string._006);
			}

			String title;
			String message;
			if (!error.isEmpty()) {
				title = getString(R.string.beacon_nocheckin);
				message = error;
			} else {
				Gson gson = new Gson();
				EvtUser u = gson.fromJson((obj.getJSONObject("result").getString("EvtUser")), EvtUser.class);
				JSONObject s = obj.getJSONObject("result").getJSONObject("CheckInSessione");

				title = getString(R.string.beacon_checkinok);
				message = getString(R.string.user) + ": " + u.getFullName() + "\n";
				message += getString(R.string.session) + ": " + s.getString("Nome");

				boolean isCheckInMovement = getDigiventsContext().getPrefHelper().isCheckInMovement();
				// Example: with LINGUA "en" and entries for it and en, the "en" Valore is used.
				// With only an "it" entry, that first entry is used as the default.
				if (isCheckInMovement && s.has("CheckinPostMessage")) {

					String _extra = "";
					JSONArray sms = s.getJSONArray("CheckinPostMessage");
					for (int i = 0; i < sms.length(); i++) {
						JSONObject sms_item = sms.getJSONObject(i);
						if (sms_item.has("Culture") &&
								sms_item.getString("Culture").equalsIgnoreCase(getDigiventsContext().getApplicationData().LINGUA)) {
							String extra = Utility.replaceUserVars(DeaActivity.this, u, sms_item.getString("Valore"));
							_extra = extra;
							break;
						}
					}

					if (_extra.isEmpty() && sms.length() > 0) {
						String val_from_default = 	sms.getJSONObject(0).getString("Valore");
						String extra = Utility.replaceUserVars(DeaActivity.this, u, val_from_default);
						_extra = extra;
					}

					if (!_extra.isEmpty()) {
						message += "\n\n" + Html.fromHtml(_extra).toString();
					}
				}else if (!isCheckInMovement && s.has("CheckoutPostMessage")) {

					String _extra = "";
					JSONArray sms = s.getJSONArray("CheckoutPostMessage");
					for (int i = 0; i < sms.length(); i++) {
						JSONObject sms_item = sms.getJSONObject(i);
						if (sms_item.has("Culture") &&
								sms_item.getString("Culture").equalsIgnoreCase(getDigiventsContext().getApplicationData().LINGUA)) {
							String extra = Utility.replaceUserVars(DeaActivity.this, u, sms_item.getString("Valore"));
							_extra = extra;
							break;
						}
					}

					if (_extra.isEmpty() && sms.length() > 0) {
						String val_from_default = 	sms.getJSONObject(0).getString("Valore");
						String extra = Utility.replaceUserVars(DeaActivity.this, u, val_from_default);
						_extra = extra;
					}

					if (!_extra.isEmpty()) {
						message += "\n\n" + Html.fromHtml(_extra).toString();
					}

				}
			}

			Utility.showAlert(DeaActivity.this, title, message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if(qrCodeReaderTo != null) {
						qrCodeReader(qrCodeReaderTo);
					}
				}
			});

		} catch (JSONException e) {
			Utility.showAlert(DeaActivity.this, R.string._010, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if(qrCodeReaderTo != null) {
						qrCodeReader(qrCodeReaderTo);
					}
				}
			});
		}
	}

	/**
	 * A non-object reply is a generic error. EvtUser is optional. The session may be under
	 * "Session" or "Sessione"; with neither, nothing is shown at all. The title follows the stored
	 * direction, and the post-message list may arrive as a JSON array or as a string holding one.
	 */
	private void handleCheckInMovementResultV2(JsonElement data) {

		if(!data.isJsonObject()) {
			Utility.showAlert(DeaActivity.this, R.string._010, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (qrCodeReaderTo != null) {
						qrCodeReader(qrCodeReaderTo);
					}
				}
			});

			return;
		}

		JsonObject jsonData = data.getAsJsonObject();

		EvtUser u = null;
		if(jsonData.has("EvtUser")) {
			u = WebApiGateway.gson().fromJson((jsonData.get("EvtUser").toString()), EvtUser.class);
		}

		JsonObject s;
		if (jsonData.has("Session")) {
			s = jsonData.get("Session").getAsJsonObject();
		} else if(jsonData.has("Sessione")) {
			s = jsonData.get("Sessione").getAsJsonObject();
		} else {
			return;
		}


		String title;
		String message;

		if(u!= null) {
			message = getString(R.string.user) + ": " + u.getFullName() + "\n";
		} else {
			message = "";
		}
		// The session object must hold a string "Nome".
		message +=  getString(R.string.session) + ": " + s.get("Nome").getAsString();

		boolean isCheckInMovement = getDigiventsContext().getPrefHelper().isCheckInMovement();
		if(isCheckInMovement) {
			title = getString(R.string.beacon_checkinok);
			if (s.has("CheckinPostMessage")) {
				String _extra = "";

				JsonArray sms;
				if(s.get("CheckinPostMessage").isJsonArray()) {
					sms = s.get("CheckinPostMessage").getAsJsonArray();
				} else {
					sms = WebApiGateway.gson().fromJson(s.get("CheckinPostMessage").getAsString(), JsonArray.class);
				}

				for (int i = 0; i < sms.size(); i++) {
					JsonObject sms_item = sms.get(i).getAsJsonObject();
					if (sms_item.has("Culture") &&
							sms_item.get("Culture").getAsString().equalsIgnoreCase(getDigiventsContext().getApplicationData().LINGUA)) {
						String extra = Utility.replaceUserVars(DeaActivity.this, u, sms_item.get("Valore").getAsString());
						_extra = extra;
						break;
					}
				}

				if (_extra.isEmpty() && sms.size() > 0) {
					String val_from_default = sms.get(0).getAsJsonObject().get("Valore").getAsString();
					String extra = Utility.replaceUserVars(DeaActivity.this, u, val_from_default);
					_extra = extra;
				}

				if (!_extra.isEmpty()) {
					message += "\n\n" + Html.fromHtml(_extra).toString();
				}
			}
		}else{
			title = getString(R.string.beacon_checkoutok);
			if (s.has("CheckoutPostMessage")) {

				String _extra = "";

				JsonArray sms;
				if(s.get("CheckoutPostMessage").isJsonArray()) {
					sms = s.get("CheckoutPostMessage").getAsJsonArray();
				} else {
					sms = WebApiGateway.gson().fromJson(s.get("CheckoutPostMessage").getAsString(), JsonArray.class);
				}


				for (int i = 0; i < sms.size(); i++) {
					JsonObject sms_item = sms.get(i).getAsJsonObject();
					if (sms_item.has("Culture") &&
							sms_item.get("Culture").getAsString().equalsIgnoreCase(getDigiventsContext().getApplicationData().LINGUA)) {
						String extra = Utility.replaceUserVars(DeaActivity.this, u, sms_item.get("Valore").getAsString());
						_extra = extra;
						break;
					}
				}

				if (_extra.isEmpty() && sms.size() > 0) {
					String val_from_default = 	sms.get(0).getAsJsonObject().get("Valore").getAsString();
					String extra = Utility.replaceUserVars(DeaActivity.this, u, val_from_default);
					_extra = extra;
				}

				if (!_extra.isEmpty()) {
					message += "\n\n" + Html.fromHtml(_extra).toString();
				}

			}
		}


		Utility.showAlert(DeaActivity.this, title, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if(qrCodeReaderTo != null) {
					qrCodeReader(qrCodeReaderTo);
				}
			}
		});
	}

	/**
	 * Every start from these screens passes three checks. An account past its USER_CESS date is
	 * logged out. An expired password (password login or editing enabled, user id set) opens
	 * CambioPasswordActivity. In both cases the requested Intent is dropped. Otherwise explicit
	 * targets are remapped and home-like screens clear the back stack.
	 */
	@Override
	public void startActivity(Intent intent) {
		if (getDigiventsContext().getApplicationData().USER_CESS().before(new Date())) {
		    OptionsActivity.caseLogout(this, false);

		} else if ((getConfigConstants().LOGIN_WITH_PASSWORD || getDigiventsContext().getPrefHelper().allowEditPassword()) && getDigiventsContext().getApplicationData().USER_SCAD_PWD().before(new Date()) && getDigiventsContext().getApplicationData().ID_USER() != 0) {
			Intent i = new Intent(this, CambioPasswordActivity.class);
			i.putExtra("user", getDigiventsContext().getApplicationData().USER());
			i.putExtra("idUser", getDigiventsContext().getApplicationData().ID_USER());
			if (getDigiventsContext().getApplicationData().ID_EVENTO() == 353) {
				// Event 353 starts the password screen in a fresh task; other events only clear
				// the activities above it.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			super.startActivity(i);
		} else {

			// The "no_main" extra skips remapping and stack flags for Intents that must start
			// exactly as given.
			if (intent.getBooleanExtra("no_main", false) == false &&
					intent.getComponent() != null ) {
				// rimappa la classe di destinazione sul package dell'app
				try {
					// Removes "com.raltalix.digivents" from the class name and prefixes the
					// running package. For example, …digivents.activities.HomeActivity becomes
					// <package>.activities.HomeActivity. If no such class exists, the original
					// component is kept.
					String act = intent.getComponent().getClassName().replaceAll("com.raltalix.digivents","");
					Class clazz = Class.forName(getPackageName() + act);
					intent.setComponent(new ComponentName(this, clazz));
				} catch (Exception e) {}


				String className  = intent.getComponent().getClassName();
				// HomeActivity gets CLEAR_TASK plus CLEAR_TOP, and the event chooser screens get
				// CLEAR_TOP only. Matching is by substring, so any class whose name contains these
				// words is treated the same way.
				if (className.contains("HomeActivity")||
						className.contains("SceltaEventoActivity")||
						className.contains("EventiActivity")){
					if (className.contains("HomeActivity")){
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

					}
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				super.startActivity(intent);
			} else {
				super.startActivity(intent);
			}
		}
	}

	/**
	 * Switches to the event in "Id Evento" or "Id Event"; without a valid id, it opens the event
	 * list in a new task. The new id is written to application data before anything loads, and the
	 * old id is restored on cancel, wrong password or download failure. On success, SplashActivity
	 * restarts in a new task.
	 */
	protected void cambioEvento(Map<String, Object> obj) {

		long idEvento = 0;

		try {
			if (obj.containsKey("Id Evento")) {
				// A non-Long value throws ClassCastException, which is caught, so the id stays 0
				// and the event list opens.
				idEvento = (Long) obj.get("Id Evento");
			} else if (obj.containsKey("Id Event")) {
				idEvento = (Long) obj.get("Id Event");
			}
		} catch (Exception e) {
		}


		if (idEvento <= 0) {
			Intent i = new Intent(this, EventiActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		} else {

			String password = "";

			if (obj.containsKey("Richiedi password se presente")) {
				password = (String) obj.get("Richiedi password se presente");
			} else if (obj.containsKey("Request password if present")) {
				password = (String) obj.get("Request password if present");
			}

			final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_data));

			final long idEventoOld = getDigiventsContext().getApplicationData().ID_EVENTO();
			getDigiventsContext().getApplicationData().ID_EVENTO(idEvento);

			// Only "S" asks for a password, and only when the downloaded event actually has one;
			// the comparison ignores case and rejects empty input.
			if ("S".equalsIgnoreCase(password)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// readEvento runs on this worker thread, and the password dialog is
							// posted back with runOnUiThread.
							final Evento e = ContentDownloader.readEvento(DeaActivity.this);
							if (e.getPassword() != null && e.getPassword().trim().length() > 0) {
								progress.dismiss();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										final EditText etPassword = new EditText(DeaActivity.this);
										etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
										etPassword.setHint(R.string.insert_password);
										new AlertDialog.Builder(DeaActivity.this)
												.setTitle(R.string.app_name)
												.setMessage(R.string.insert_password)
												.setCancelable(true)
												.setView(etPassword)
												.setOnCancelListener(new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface dialog) {
														getDigiventsContext().getApplicationData().ID_EVENTO(idEventoOld);
													}
												})
												.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														String pp = etPassword.getText().toString();
														if (pp.trim().length() > 0 && pp.equalsIgnoreCase(e.getPassword())) {
															Intent i = new Intent(DeaActivity.this, SplashActivity.class);
															i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
															startActivity(i);
														} else {
															getDigiventsContext().getApplicationData().ID_EVENTO(idEventoOld);
															Utility.showToast(DeaActivity.this, getString(R.string.invalid_password));
														}

														dialog.dismiss();
													}
												})

												.show();
									}
								});
							} else {
								progress.dismiss();

								Intent i = new Intent(DeaActivity.this, SplashActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);
							}


						} catch (Exception ex) {
							ex.printStackTrace();
							getDigiventsContext().getApplicationData().ID_EVENTO(idEventoOld);
							progress.dismiss();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Utility.showAlert(DeaActivity.this, R.string.download_error);
								}
							});
						}
					}
				}).start();

			} else {

				Intent i = new Intent(this, SplashActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}

		}
	}

	/**
	 * Lists the event's check-in sessions in a popup picker. The chosen ListItem returns under
	 * "data" with request code 101, and onActivityResult stores its id as the current session.
	 */
	protected void sessioniCheckin() {
		final ArrayList<ListItem> items = new ArrayList<ListItem>();

		for (SessioneCheckin s : getDigiventsContext().getApplicationData().getSessioniCheckin()) {
			ListItem i = new ListItem();
			i.setId("" + s.getId());
			i.setValue(s.getNome());
			items.add(i);
		}
		Intent intent = new Intent(this, PopupListActivity.class);
		intent.putParcelableArrayListExtra("items", items);
		// The title is passed as a resource id (an int), not as text.
		intent.putExtra("title", R.string.scelta_sessione);
		startActivityForResult(intent, SESSIONI_REQUEST_CODE);
	}


	/**
	 * The filter comes from "Filtro", else "Filter". Check-in filters (prefix "GOAPP_CHECKIN_USR")
	 * need a stored session: sessions that allow check-out ask for the direction first unless
	 * direct-open is set, and other sessions force check-in. Any other filter opens the scanner
	 * straight away.
	 */
	protected void qrCodeReader(TipoOggetto to) {
		String filtro = "null";
		try {
			Map<String, Object> obj = to.getOggetti().get(0);
			filtro = obj.get("Filtro") + "";
			// Concatenating with "" turns a missing value into the text "null", so the fallback
			// compares against that string rather than null.
			if (filtro == null || filtro.equalsIgnoreCase("null")) {
				filtro = obj.get("Filter") + "";
			}
		} catch (Exception e) {
		}

		List<SessioneCheckin> sessioni = getDigiventsContext().getApplicationData().getSessioniCheckin();
		long idSess = getDigiventsContext().getPrefHelper().checkInSessionId();

		if (filtro.startsWith("GOAPP_CHECKIN_USR")) {
			if (idSess != 0) {
				SessioneCheckin session = null;
				for (SessioneCheckin s : sessioni) {
					if (idSess == s.getId()) {
						session = s;
						break;
					}
				}

				boolean qrCodeReaderDirectOpen = getDigiventsContext().getPrefHelper().qrCodeReaderDirectOpen();
				if (session != null && session.isCanCheckOut() == true && qrCodeReaderDirectOpen == false) {
					Intent intent = new Intent(this, CheckInMovementsActivity.class);
					intent.putExtra("CHECK_IN_FILTER", filtro);

					startActivityForResult(intent, MOVEMENT_TYPE_REQUEST_CODE);
				} else {
					// a session without check-out only checks in
					if (session != null && !session.isCanCheckOut())
						getDigiventsContext().getPrefHelper().isCheckInMovement(true);
					Intent intent = new Intent(this, CaptureActivity.class);
					intent.putExtra("filtro", filtro);
					if(session != null && session.getNome() != null && !session.getNome().isEmpty()) {
						intent.putExtra("sessione", getString(R.string.session)+": "+session.getNome());
					}

					startActivityForResult(intent, QRCODE_REQUEST_CODE);
				}
			} else {
				// Without a stored session id (0), no scan starts; only an alert is shown.
				Utility.showAlert(this, R.string.no_session);
			}
		} else {
			Intent intent = new Intent(this, CaptureActivity.class);
			intent.putExtra("filtro", filtro);

			startActivityForResult(intent, QRCODE_REQUEST_CODE);
		}
	}

	/**
	 * Active only once current epoch seconds pass the stored timestamp, and only for users whose
	 * GROUPS does not contain "60573"; otherwise nothing happens. The media is downloaded first
	 * when no path is stored or the file is missing, then shown.
	 */
	private void handleMediolanumWowButton() {

		long enableTs = getDigiventsContext().getPrefHelper().mediolanumWowTimestamp();
		// The GMT calendar affects only field values; getTimeInMillis is epoch milliseconds either
		// way, divided by 1000 to match the stored seconds.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		boolean enableButton = cal.getTimeInMillis()/1000 > enableTs && getDigiventsContext().getApplicationData().GROUPS() != null && getDigiventsContext().getApplicationData().GROUPS().contains("60573") == false;

		if(enableButton) {
			String filePath = getDigiventsContext().getPrefHelper().mediolanumMediaFile();
			if (filePath.isEmpty() || new File(filePath).exists() == false) {
				final ProgressDialog progress = Utility.showWaitDialog(this, true);

				new MediolanumWowButtonService(DeaActivity.this).checkForMediaDownloadAsync(new com.raltalix.digivents.synchro.AsyncCallback<Boolean>() {
					@Override
					public void done(Boolean result) {
						progress.dismiss();
						String filePath = getDigiventsContext().getPrefHelper().mediolanumMediaFile();
						showMediolanumWowMedia(filePath);
					}

					@Override
					public void error(Exception e) {
						progress.dismiss();
						Utility.showAlert(DeaActivity.this, e.getMessage());
					}
				});
			} else {
				showMediolanumWowMedia(filePath);
			}
		}
	}

	/**
	 * Chooses a viewer by file kind: image, video without controls, or PDF. Other kinds open
	 * nothing, but the view is still traced with the pass of a logged-in user.
	 */
	private void showMediolanumWowMedia(String filePath) {
		if(Utility.isUrlImage(filePath)) {
			Intent intent = new Intent(DeaActivity.this, ImageViewActivity.class);
			intent.putExtra("image", filePath);
			startActivity(intent);
		} else if(Utility.isUrlVideo(filePath)) {
			Intent intent = new Intent(DeaActivity.this, VideoActivity.class);
			intent.putExtra("urlVideo", filePath);
			intent.putExtra("SHOW_MEDIA_CONTROLLER", false);
			startActivity(intent);
		} else if(Utility.isUrlPdf(filePath)) {
			Intent intent = new Intent(DeaActivity.this, PdfViewerActivity.class);
			intent.putExtra("pdf", filePath);
			intent.putExtra("titolo", "PDF");
			startActivity(intent);
		}

		EvtUser user = getDigiventsContext().getApplicationData().USER_FULL();
		if(user!= null) {
			MediolanumGateway.traceWowButtonAsync(getDigiventsContext(), getDigiventsContext().getApplicationData().ID_EVENTO(), user.getPass());
		}

	}


	/**
	 * Screens using Facebook login call this so onActivityResult can forward results. Each call
	 * replaces the previous manager.
	 */
	public CallbackManager createFbCallbackManager(){
		fbCallbackManager = CallbackManager.Factory.create();
		return fbCallbackManager;
	}

	/**
	 * The application object must be Digivents. The helpers below read shared state through it.
	 */
	public Digivents getDigiventsContext() {
		return (Digivents) getApplicationContext();
	}

	public ApplicationData_V2 getApplicationData() {
		return getDigiventsContext().getApplicationData();
	}

	public ConfigConstants getConfigConstants() {
		return getDigiventsContext().getConfigConstants();
	}
}
