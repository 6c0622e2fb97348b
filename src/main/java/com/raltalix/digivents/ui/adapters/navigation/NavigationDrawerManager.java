/*
 * Builds and runs the app's left side drawer. It has a header with the signed-in user's avatar and
 * name, or the event's icon and title when nobody is signed in, followed by a main list of content
 * functions, an options list of fixed actions and a version line. An activity creates the manager
 * and then calls build with its DrawerLayout; build looks up the drawer views, reads the current
 * user and event from the application data and renders everything, and refresh clears both lists
 * and renders again from fresh data. Each list is filled by an inner adapter that inflates one row
 * per NavigationButtonData and passes a finger-up touch to a click listener. Main-list clicks go
 * to DeaActivity, while options clicks switch on an integer tag to start an activity, show a
 * dialog or run a background download.
 */
package com.raltalix.digivents.ui.adapters.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.FontSettings;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.CreditsActivity;
import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.activities.DebugActivity;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.LoginActivity;
import com.raltalix.digivents.activities.MessaggiActivity;
import com.raltalix.digivents.activities.MyAgendaActivity_v2;
import com.raltalix.digivents.activities.MyQrActivity;
import com.raltalix.digivents.activities.NetworkingActivity;
import com.raltalix.digivents.activities.OggettoListaActivity;
import com.raltalix.digivents.activities.OptionsActivity;
import com.raltalix.digivents.activities.PdfViewerActivity;
import com.raltalix.digivents.activities.ProfileActivity;
import com.raltalix.digivents.activities.SigninActivity;
import com.raltalix.digivents.activities.TipoOggettoListaActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.services.EventoVersioneAppService;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerManager {

	/**
	 * Sent through LocalBroadcastManager only after a data reload started from the drawer
	 * succeeds, so listeners in the same process can redraw; a failed reload shows a toast instead
	 * and sends nothing.
	 */
	public static final String	ACTION_UPDATE_UI		= "com.digivents.action.UPDATE_UI";

	// NON MODIFICARE I numeri!! svuota dati 111119, login 111117, home 111111,
	// messaggi 111112, networking 111113, profilo 111114, qrcode 111115
	private static final int TAG_HOME_BUTTON = 111111;
	/**
	 * Each tag is stored on its option row's NavigationButtonData and read back with
	 * Integer.parseInt in the options click handler, so every value must stay a distinct int that
	 * matches one case of that switch.
	 */
	private static final int TAG_MESSAGES_BUTTON = 111112;
	private static final int TAG_NETWORKING_BUTTON = 111113;
	private static final int TAG_PROFILE_BUTTON = 111114;
	private static final int TAG_QR_CODE_BUTTON = 111115;
	private static final int TAG_MY_AGENDA_BUTTON = 111116;
	private static final int TAG_LOGIN_BUTTON = 111117;
	private static final int TAG_BOOKMARKS_BUTTON = 111118;
	private static final int TAG_UPDATE_DATA_BUTTON = 111119;
	private static final int TAG_OPTIONS_BUTTON = 111120;
	private static final int TAG_CREDITS_BUTTON = 111121;
	private static final int TAG_UPDATE_APP_BUTTON = 111122;
	private static final int TAG_LOGOUT_BUTTON = 111123;
	private static final int TAG_DEBUG_BUTTON = 111124;

	/**
	 * Serves as the context for inflating rows, starting intents and showing dialogs, and its
	 * runtime class decides which option row is marked current.
	 */
	private Activity mActivityParent;
	private Resources mResources;

	/**
	 * Stays null until build receives a non-null layout; refresh, show, hide and both click
	 * handlers check it before touching the drawer.
	 */
	private DrawerLayout mDrawerLayout;
	private RelativeLayout mLeftDrawer;
	private ImageView mLeftDrawerUserPicture;
	private TextView mLeftDrawerUserName;
	/**
	 * Containers that the two adapters append rows to; refresh empties them before each rebuild,
	 * because the adapters only add views.
	 */
	private LinearLayout mDrawerMenuMain;
	private LinearLayout mDrawerMenuOptions;
	private TextView mLeftDrawerVersion;
	private LinearLayout mLeftDrawerHeader;

	/**
	 * The header treats a null user or an id of zero or less as signed out, but the options list
	 * checks only for null.
	 */
	private EvtUser mEvtUser;
	private Evento mEvento;
	/**
	 * Both adapters use the same row layout; they differ only in the container they fill and the
	 * click listener attached after filling.
	 */
	private NavigationDrawerAdapter mDrawerMenuMainAdapter;
	private NavigationDrawerAdapter mDrawerMenuOptionsAdapter;

	/**
	 * These two tags go through the same parse-and-switch path as the tags above, so they must
	 * also stay distinct from them.
	 */
	private final static int TAG_CHANGE_EVENT_BUTTON = 111125;
	private final static int TAG_PRIVACY_POLICY_BUTTON = 111126;

	/**
	 * Receives the tapped row view together with the data object that produced it.
	 */
	public interface OnDrawerItemClickListener {
		void onItemClick(View view, NavigationButtonData data);
	}

	/**
	 * Adds inflated rows straight into a LinearLayout instead of backing a list view, so every
	 * call to setAdapter appends a full new set of rows.
	 */
	private class NavigationDrawerAdapter {

		private int mLayout;
		private LayoutInflater mInflater;
		private List<NavigationButtonData> mData = null;
		private NavigationDrawerManager.OnDrawerItemClickListener mItemClickListener;

		public NavigationDrawerAdapter(Context ctx, int layout) {
			mLayout = layout;
			mInflater = LayoutInflater.from(ctx);
		}

		/**
		 * A null list leaves the container untouched. Otherwise each item inflates its own view,
		 * gets a round red badge when its count is positive, gets a touch handler and is appended
		 * in list order.
		 */
		public void setAdapter(View parent, List<NavigationButtonData> data) {

			if (data == null) {
				return;
			}

			mData = data;
			for (int i = 0; i < mData.size(); i++) {

				View v = mData.get(i).getView(mInflater, mResources, mLayout);

				if (mData.get(i).getBadgeNumber() > 0) {

					ImageView badge = (ImageView) v.findViewById(R.id.left_drawer_badge_item);

					// The badge drawable takes its size from the badge ImageView's layout params
					// and draws bold white text inside a red-bordered circle.
					TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal(getDigiventsContext())).beginConfig()
							.width(badge.getLayoutParams().width).height(badge.getLayoutParams().height).textColor(0xFFFFFFFF).bold()
							.withBorder(1, 0xFFFF0000, 0xFFFF0000).endConfig().round();

					String text = String.valueOf(mData.get(i).getBadgeNumber());
					// Counts above 99 are capped in the label, so 7 shows as "7" and 150 shows as
					// "99+".
					if (mData.get(i).getBadgeNumber() > 99) {
						text = "99+";
					}

					TextDrawable drawable = mDrawableBuilder.build(text, Color.TRANSPARENT);

					badge.setImageDrawable(drawable);
					badge.setVisibility(View.VISIBLE);

				}
				// A press greys the row. Lifting the finger fires the listener and clears the
				// colour, and any other action, such as a move or cancel, clears the colour and
				// returns false. The cast below requires each row's view tag to be its
				// NavigationButtonData.
				v.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {

						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.parseColor("#EEEEEE"));
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							// The listener is read when the touch happens rather than when the row
							// is built, so assigning it after setAdapter, as both builders do,
							// still works.
							if (mItemClickListener != null) {
								NavigationButtonData data = (NavigationButtonData) v.getTag();
								mItemClickListener.onItemClick(v, data);
							}
							v.setBackgroundColor(Color.TRANSPARENT);
							return true;
						} else {
							v.setBackgroundColor(Color.TRANSPARENT);
							return false;
						}
						return true;
					}
				});

				((LinearLayout) parent).addView(v);
			}
		}

		public void setOnItemClickListener(NavigationDrawerManager.OnDrawerItemClickListener listener) {
			mItemClickListener = listener;
		}

	}

	/**
	 * Only prepares the adapters; no drawer views are looked up until build runs.
	 */
	public NavigationDrawerManager(Activity parent) {
		mActivityParent = parent;
		mResources = parent.getResources();
		mDrawerMenuMainAdapter = new NavigationDrawerAdapter(mActivityParent, R.layout.left_drawer_item);
		mDrawerMenuOptionsAdapter = new NavigationDrawerAdapter(mActivityParent, R.layout.left_drawer_item);
	}

	/**
	 * Assumes the application object is a Digivents instance; every config and data lookup in this
	 * class goes through it.
	 */
	private Digivents getDigiventsContext() {
		return (Digivents) mActivityParent.getApplicationContext();
	}

	private ConfigConstants getConfigConstants() {
		return getDigiventsContext().getConfigConstants();
	}

	/**
	 * Splits the list on runs of non-digits and compares whole tokens. With "12,305;7", the id
	 * "305" matches but "30" does not. moduleIds must be non-null, and a leading separator yields
	 * an empty first token that only an empty id would match.
	 */
	public static boolean containsModuleId(String moduleIds, String id) {
		for (String s : moduleIds.split("\\D+")) {
			if (s.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing without a current event. Otherwise it draws the header for the signed-out or
	 * signed-in case, then fills the options list, then the main list unless that is suppressed,
	 * and finally sets the version line.
	 */
	private void buildNavigationDrawer() {

		if (mEvento == null) {
			return;
		}

		final float density = mResources.getDisplayMetrics().density;
		// The avatar drawables are sized from this layout width, so the picture view needs a fixed
		// pixel width in its layout.
		final int imageSize = mLeftDrawerUserPicture.getLayoutParams().width;

		TypedValue value = new TypedValue();
		mResources.getValue(R.dimen.navigation_drawer_profile_border, value, true);
		// The dimension value is scaled by screen density and rounded; for example, 1.5 at density
		// 2.0 gives a 3 px border.
		final int thickness = Math.round(value.getFloat() * density);

		mLeftDrawerHeader.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getDigiventsContext()));
		mLeftDrawerUserName.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));

		// Signed-out header: shows the event icon and an event title, and its tap leads to
		// sign-in.
		if (mEvtUser == null || mEvtUser.getId() <= 0) {

			String eventoNome = mEvento.getDenominazione();

			try {
				// With an icon set, the image loads asynchronously and is drawn only on success; a
				// failed or cancelled load leaves the previous picture in place.
				if (mEvento.getIconaEvento() != null && !mEvento.getIconaEvento().isEmpty()) {

					String urlIconaEvento = Utility.drawableUrl(mEvento.getIconaEvento(), 1);
					ImageLoader.getInstance().loadImage(urlIconaEvento, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String uri, View view) {
						}

						@Override
						public void onLoadingFailed(String uri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {

							TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal(getDigiventsContext())).beginConfig()
									.width(imageSize).height(imageSize).textColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()))
									.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), Color.TRANSPARENT).endConfig().round();

							TextDrawable drawable = mDrawableBuilder.build(loadedImage);
							mLeftDrawerUserPicture.setImageDrawable(drawable);

						}

						@Override
						public void onLoadingCancelled(String uri, View view) {
						}
					});

				} else {

					// Without an event icon, the bundled default icon is drawn at once in the same
					// round, bordered style.
					Bitmap bmp = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.icona_default);

					TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal(getDigiventsContext())).beginConfig()
							.width(imageSize).height(imageSize).textColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()))
							.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), Color.TRANSPARENT).endConfig().round();

					TextDrawable drawable = mDrawableBuilder.build(bmp);
					mLeftDrawerUserPicture.setImageDrawable(drawable);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// A non-blank configured top bar title takes precedence over the event's own name.
			if (getConfigConstants().APP_TOPBAR_TITLE != null && !getConfigConstants().APP_TOPBAR_TITLE.trim().isEmpty()) {
				eventoNome = getConfigConstants().APP_TOPBAR_TITLE;
			} else {
				eventoNome = mEvento.getDenominazione();
			}

			mLeftDrawerUserName.setText(eventoNome);

			// This tap opens the sign-in screen without closing the drawer, unlike the signed-in
			// branch below.
			if (getConfigConstants().SIDE_MENU_SHOW_PROFILE) {
				mLeftDrawerUserPicture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(mActivityParent, SigninActivity.class);
						mActivityParent.startActivity(i);
					}
				});
			} else {
				mLeftDrawerUserPicture.setOnClickListener(null);
			}

		} else {

			// Initials come from the first letters of nome and cognome. For example, nome "x…" and
			// cognome "y…" give "XY". Only when both are missing does the first letter of the
			// email, then of the user name, serve as a fallback; the email and user name must be
			// non-null for these checks.
			String userText = "";
			final String userTextFinal;

			if (mEvtUser.getNome() != null && !mEvtUser.getNome().isEmpty()) {
				userText += mEvtUser.getNome().charAt(0);
			}
			if (mEvtUser.getCognome() != null && !mEvtUser.getCognome().isEmpty()) {
				userText += mEvtUser.getCognome().charAt(0);
			}
			if (userText.isEmpty() && !mEvtUser.getEmail().isEmpty()) {
				userText += mEvtUser.getEmail().charAt(0);
			}
			if (userText.isEmpty() && !mEvtUser.getUser().isEmpty()) {
				userText += mEvtUser.getUser().charAt(0);
			}

			userTextFinal = userText.toUpperCase();

			// A non-empty picture URL loads asynchronously. On failure it falls back to the
			// initials, or to the default icon if there are none; an empty URL uses the same
			// fallback at once.
			if (!mEvtUser.getPictureUrl().isEmpty()) {

				ImageLoader.getInstance().loadImage(mEvtUser.getPictureUrl(), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String uri, View view) {
					}

					@Override
					public void onLoadingFailed(String uri, View view, FailReason failReason) {

						TextDrawable drawable;

						// The initials are drawn on the dark action bar fill so they stay
						// readable; the default icon uses a transparent fill instead.
						if (!userTextFinal.isEmpty()) {

							TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal(getDigiventsContext())).beginConfig()
									.width(imageSize).height(imageSize).textColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()))
									.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), ThemeSettings.ActionBar.fillColorDark(getDigiventsContext())).endConfig().round();

							drawable = mDrawableBuilder.build(userTextFinal, Color.TRANSPARENT);

						} else {

							Bitmap bmp = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.icona_default);

							TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal(getDigiventsContext())).beginConfig()
									.width(imageSize).height(imageSize).textColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()))
									.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), Color.TRANSPARENT).endConfig().round();

							drawable = mDrawableBuilder.build(bmp);
						}

						mLeftDrawerUserPicture.setImageDrawable(drawable);
					}

					@Override
					public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {

						// No text colour is set here because only the loaded photo is drawn,
						// inside the themed round border.
						TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal(getDigiventsContext())).beginConfig()
								.width(imageSize).height(imageSize)
								.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), Color.TRANSPARENT).endConfig().round();

						TextDrawable drawable = mDrawableBuilder.build(loadedImage);
						mLeftDrawerUserPicture.setImageDrawable(drawable);

					}

					@Override
					public void onLoadingCancelled(String uri, View view) {
					}
				});

			} else {

				TextDrawable drawable;

				if (!userTextFinal.isEmpty()) {

					TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal(getDigiventsContext())).beginConfig()
							.width(imageSize).height(imageSize).textColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()))
							.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), ThemeSettings.ActionBar.fillColorDark(getDigiventsContext())).endConfig().round();

					drawable = mDrawableBuilder.build(userTextFinal, Color.TRANSPARENT);
				} else {

					Bitmap bmp = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.icona_default);

					TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal(getDigiventsContext())).beginConfig()
							.width(imageSize).height(imageSize).textColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()))
							.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), Color.TRANSPARENT).endConfig().round();

					drawable = mDrawableBuilder.build(bmp);

				}

				mLeftDrawerUserPicture.setImageDrawable(drawable);
			}

			// The header shows the full name, while the avatar shows only the initials worked out
			// above.
			mLeftDrawerUserName.setText(mEvtUser.getFullName());

			// Closes the drawer first so it is not left open behind the profile screen when the
			// user comes back.
			if (getConfigConstants().SIDE_MENU_SHOW_PROFILE) {
				mLeftDrawerUserPicture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						hide();

						Intent i = new Intent(mActivityParent, ProfileActivity.class);

						mActivityParent.startActivity(i);
					}
				});
			} else {
				mLeftDrawerUserPicture.setOnClickListener(null);
			}

		}

		// Applied after either branch has set the text, so both the event title and the user name
		// get the app font.
		Utility.setTextViewTypeface(mLeftDrawerUserName);

		// The options list is always built. The main list is skipped for event id 442 or when the
		// config hides the home buttons.
		buildNavigationOptions();

		if (getDigiventsContext().getApplicationData().ID_EVENTO() != 442 && !getConfigConstants().SIDEMENU_HIDE_HOME_BUTTONS) {
			buildNavigationMain();
		}

		buildVersionNumber();
	}

	/**
	 * Turns the side-menu functions from the application data into rows tagged with their
	 * Funzione. A row gets a badge when any of its object types is listed in the stored badge
	 * module ids and the stored count is positive.
	 */
	private void buildNavigationMain() {

		List<NavigationButtonData> buttons = new ArrayList<NavigationButtonData>();

		NavigationButtonData button = null;

		Preferences p = Preferences.instance(mActivityParent);
		String moduleIds = p.moduleToBadge();
		int moduleBadgeCount = p.moduleToBadgeCount();

		List<Funzione> list = getDigiventsContext().getApplicationData().findFunzioniSideMenu();
		getDigiventsContext().checkFunzioniBeforeRender(list);

		// The last function holding only the networking module is left out of the side menu
		for (int i = list.size() - 1; i >= 0; i--) {

			List<TipoOggetto> tipiOggetto = list.get(i).getTipiOggetto();

			// These three checks together mean the function has exactly one object type.
			if (tipiOggetto != null && !tipiOggetto.isEmpty() && tipiOggetto.size() <= 1) {

				if ("NETWORKING".equalsIgnoreCase(tipiOggetto.get(0).getTag())) {

					list.remove(i);
					break;
				}
			}
		}

		for (int i = 0; i < list.size(); i++) {

			// Icon 0 means the row has no icon glyph; the Funzione tag is what the click handler
			// below hands on to DeaActivity.
			button = new NavigationButtonData(mActivityParent).setIcon(0).setText(list.get(i).getNome()).setTag(list.get(i));

			for (int k = 0; k < list.get(i).getTipiOggetto().size(); k++) {

				// For example, with stored ids "3,8" and count 5, a function whose types include
				// id 8 shows a badge of 5; the loop stops at the first match, so the badge is set
				// once. getTipiOggetto must be non-null for every remaining function.
				if (containsModuleId(moduleIds, String.valueOf(list.get(i).getTipiOggetto().get(k).getId())) && moduleBadgeCount > 0) {
					button.setBadgeNumber(p.moduleToBadgeCount());
					break;
				}

			}

			buttons.add(button);
		}

		// For event id 453 with more than four rows, the row at index 4 is dropped when GROUPS is
		// null or contains "60573".
		if (getDigiventsContext().getApplicationData().ID_EVENTO() == 453) {
			if (buttons.size() > 4) {

				String groups = getDigiventsContext().getApplicationData().GROUPS();

				if (groups == null || groups.contains("60573")) {
					buttons.remove(4);
				}

			}
		}

		mDrawerMenuMainAdapter.setAdapter(mDrawerMenuMain, buttons);

		mDrawerMenuMainAdapter.setOnItemClickListener(new NavigationDrawerManager.OnDrawerItemClickListener() {
			public void onItemClick(View view, NavigationButtonData data) {

				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(Gravity.START);
				}

				// The Funzione is swapped into the view tag because DeaActivity's listener reads
				// it from there. The row's own data is put back afterwards so the adapter's cast
				// works on the next touch.
				view.setTag(data.getTag());

				// When the parent is not a DeaActivity, a tap on a main row only closes the
				// drawer.
				if (mActivityParent instanceof DeaActivity) {
					View.OnClickListener listenter = ((DeaActivity) mActivityParent).getFunzioniClickListener();
					listenter.onClick(view);
				}
				view.setTag(data);
			}

		});

	}

	/**
	 * Rows are added in a fixed order: home, change event, messages, then either the signed-in
	 * group or login, then bookmarks, refresh data, app update, options, credits, privacy, logout
	 * and debug. Each row except home and refresh data depends on config, event or client ids, or
	 * sign-in.
	 */
	private void buildNavigationOptions() {

		List<NavigationButtonData> buttons = new ArrayList<NavigationButtonData>();

		NavigationButtonData buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_home).setText(mResources.getString(R.string.left_drawer_home_item_text)).setTag(TAG_HOME_BUTTON)
				.setIsCurrent(mActivityParent instanceof HomeActivity);
		buttons.add(buttonData);

		// Event switching is offered unless the app is set to a single event, and a
		// DIGIVENTS_READY build always offers it.
		if (!getConfigConstants().EVENTO_SINGOLO || getConfigConstants().DIGIVENTS_READY) {

			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_external_link).setText(mResources.getString(R.string.cambio_evento))
					.setTag(TAG_CHANGE_EVENT_BUTTON);
			buttons.add(buttonData);
		}

		if (getConfigConstants().SIDE_MENU_SHOW_MESSAGE) {

			// The label is overridden for event ids 597 and 622 and for client id 256; the client
			// check runs last, so it wins when both apply.
			buttonData = new MessagesButtonData(mActivityParent).setIcon(R.string.fa_envelope).setText(mResources.getString(R.string.messaggi)).setTag(TAG_MESSAGES_BUTTON)
					.setIsCurrent(mActivityParent instanceof MessaggiActivity);

			if (getDigiventsContext().getApplicationData().ID_EVENTO() == 597 || getDigiventsContext().getApplicationData().ID_EVENTO() == 622) {
				buttonData.setText("Notifications");
			}

			if (getDigiventsContext().getApplicationData().ID_CLIENTE() == 256) {
				buttonData.setText("Notificaciones");
			}

			buttons.add(buttonData);
		}

		if (mEvtUser != null) {
			// The networking row appears when networking is on and the user may chat, or whenever
			// lead retrieval is on; for the listed event ids it is labelled as chat.
			if ((getConfigConstants().NETWORKING && mEvtUser.isChat()) || getConfigConstants().LEAD_RETRIEVAL) {
				buttonData = new NetworkingButtonData(mActivityParent).setIcon(R.string.fa_users).setText(mResources.getString(R.string.left_drawer_networking_item_text))
						.setTag(TAG_NETWORKING_BUTTON).setIsCurrent(mActivityParent instanceof NetworkingActivity);

				if (getDigiventsContext().getApplicationData().ID_EVENTO() == 464 || getDigiventsContext().getApplicationData().ID_EVENTO() == 472 || getDigiventsContext().getApplicationData().ID_EVENTO() == 483
						|| getDigiventsContext().getApplicationData().ID_EVENTO() == 454 || getDigiventsContext().getApplicationData().ID_EVENTO() == 591
						|| getDigiventsContext().getApplicationData().ID_EVENTO() == 735) {
					buttonData.setText(mResources.getString(R.string.chat));
				}

				buttons.add(buttonData);
			}

			if (getConfigConstants().SIDE_MENU_SHOW_PROFILE) {
				buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_user).setText(mResources.getString(R.string.left_drawer_profile_item_text))
						.setTag(TAG_PROFILE_BUTTON).setIsCurrent(mActivityParent instanceof ProfileActivity);
				buttons.add(buttonData);
			}

			if (getConfigConstants().SIDE_MENU_SHOW_MYQRCODE) {
				buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_qrcode).setText(mResources.getString(R.string.left_drawer_qrcode_item_text))
						.setTag(TAG_QR_CODE_BUTTON).setIsCurrent(mActivityParent instanceof MyQrActivity);
				buttons.add(buttonData);
			}

			if (getConfigConstants().SIDE_MENU_SHOW_MYAGENDA) {
				buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_calendar_o).setText(mResources.getString(R.string.my_agenda_view)).setTag(TAG_MY_AGENDA_BUTTON)
						.setIsCurrent(mActivityParent instanceof MyAgendaActivity_v2);
				buttons.add(buttonData);
			}

		} else {
			if (getConfigConstants().SIDE_MENU_SHOW_PROFILE) {
				buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_user).setText(mResources.getString(R.string.login)).setTag(TAG_LOGIN_BUTTON)
						.setIsCurrent(mActivityParent instanceof LoginActivity || mActivityParent instanceof SigninActivity);
				buttons.add(buttonData);
			}
		}

		if (getConfigConstants().BOOKMARKS) {

			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_star).setText(mResources.getString(R.string.bookmarks)).setTag(TAG_BOOKMARKS_BUTTON)
					.setIsCurrent((mActivityParent instanceof OggettoListaActivity) && mActivityParent.getIntent().hasExtra("bookmarks"));
			buttons.add(buttonData);
		}

		// Refreshing data is always offered, whatever the config or sign-in state.
		buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_refresh).setText(mResources.getString(R.string.aggiorna_dati)).setTag(TAG_UPDATE_DATA_BUTTON);
		buttons.add(buttonData);

		if (getConfigConstants().CHECK_UPDATE && Preferences.instance(mActivityParent).updateAvailable()) {
			// A fixed badge of 1 marks a pending app update.
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_download).setText(mResources.getString(R.string.left_drawer_update_app_text)).setTag(TAG_UPDATE_APP_BUTTON)
					.setBadgeNumber(1);
			buttons.add(buttonData);
		}

		// Options are hidden only for event id 356, and a DIGIVENTS_READY build shows them anyway.
		if (getDigiventsContext().getApplicationData().ID_EVENTO() != 356 || getConfigConstants().DIGIVENTS_READY) {
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_gear).setText(mResources.getString(R.string.options)).setTag(TAG_OPTIONS_BUTTON)
					.setIsCurrent(mActivityParent instanceof OptionsActivity);
			buttons.add(buttonData);
		}

		if (getConfigConstants().CREDITS) {
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_info_circle).setText(mResources.getString(R.string.left_drawer_credits_text))
					.setTag(TAG_CREDITS_BUTTON).setIsCurrent(mActivityParent instanceof CreditsActivity);
			buttons.add(buttonData);
		}

		if (getDigiventsContext().getApplicationData().ID_CLIENTE() == 256) {
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_file_pdf_o).setText(mResources.getString(R.string.privacy_policy)).setTag(TAG_PRIVACY_POLICY_BUTTON);
			buttons.add(buttonData);
		}

		if (mEvtUser != null) {
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_sign_out).setText(mResources.getString(R.string.logout)).setTag(TAG_LOGOUT_BUTTON);
			buttons.add(buttonData);
		}

		if (getDigiventsContext().getApplicationData().DEBUG) {
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_bug).setText("DEBUG").setTag(TAG_DEBUG_BUTTON);
			buttons.add(buttonData);
		}

		mDrawerMenuOptionsAdapter.setAdapter(mDrawerMenuOptions, buttons);

		// Closes the drawer and, when the row is not the current screen, switches on its integer
		// tag. Cases that start something themselves leave the intent null; the others build an
		// intent that is started at the end.
		mDrawerMenuOptionsAdapter.setOnItemClickListener(new NavigationDrawerManager.OnDrawerItemClickListener() {
			public void onItemClick(View view, NavigationButtonData data) {

				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(Gravity.START);
				}

				// Tapping the row for the screen already shown only closes the drawer.
				if (!data.isCurrent()) {

					int tag = Integer.parseInt(data.getTag().toString());

					Intent i = null;

					switch (tag) {
					case TAG_HOME_BUTTON:

						Digivents digivents = (Digivents) mActivityParent.getApplicationContext();
						List<Funzione> funzioni = digivents.getApplicationData().findFunzioniHome();

						// With exactly one home function, home jumps straight into it: to its
						// single object type through DeaActivity, or to its type list by function
						// id. The early return skips the task flags and the final startActivity.
						if (funzioni.size() == 1) {

							Funzione f = funzioni.get(0);
							TipoOggetto too = null;

							if (f.getTipiOggetto() != null && f.getTipiOggetto().size() == 1) {
								too = f.getTipiOggetto().get(0);
								i = DeaActivity.createIntentForTO(null, mActivityParent, too);
							} else {
								i = new Intent(mActivityParent, TipoOggettoListaActivity.class);
								i.putExtra("IdFunzione", f.getId());
							}

							DeaActivity.avviaActivity(mActivityParent, null, too, i);
							return;
						} else {
							// With zero or several home functions, the home screen is opened as a
							// fresh task, which clears the activities stacked above it.
							i = new Intent(mActivityParent, HomeActivity.class);
						}

						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						break;

					case TAG_MESSAGES_BUTTON:

						i = new Intent(mActivityParent, MessaggiActivity.class);

						break;

					case TAG_NETWORKING_BUTTON:

						i = new Intent(mActivityParent, NetworkingActivity.class);

						break;

					case TAG_PROFILE_BUTTON:

						i = new Intent(mActivityParent, ProfileActivity.class);

						break;

					case TAG_QR_CODE_BUTTON:

						i = new Intent(mActivityParent, MyQrActivity.class);

						break;

					case TAG_MY_AGENDA_BUTTON:

						// The returned value is not used here; the agenda screen only receives its
						// title as an extra.
						getDigiventsContext().getApplicationData().getMyAgendaView();

						String titolo = mResources.getString(R.string.my_agenda_view);
						i = new Intent(mActivityParent, MyAgendaActivity_v2.class);
						i.putExtra("titolo", titolo);

						break;

					case TAG_BOOKMARKS_BUTTON:

						i = new Intent(mActivityParent, OggettoListaActivity.class);
						i.putExtra("bookmarks", "bookmarks");

						break;

					case TAG_LOGIN_BUTTON:

						// Any of QR login, social login or new-user sign-up sends the user to the
						// sign-in screen; otherwise the plain login screen opens.
						if (getConfigConstants().USE_QRCODE_LOGIN || getConfigConstants().USE_SOCIAL_LOGIN || getConfigConstants().ALLOW_NEW_USER) {
							i = new Intent(mActivityParent, SigninActivity.class);
						} else {
							i = new Intent(mActivityParent, LoginActivity.class);
						}

						break;

					case TAG_UPDATE_DATA_BUTTON:

						// Offline, only an error toast is shown. Online, a progress dialog stays
						// up while the cache is cleared and all content is downloaded again on a
						// worker thread.
						if (IoUtils.isNetworkConnected(getDigiventsContext())) {

							final ProgressDialog pd = ProgressDialog.show(mActivityParent, mResources.getString(R.string.app_name), mResources.getString(R.string.download_data));
							// Captured on the UI thread so the worker thread does not need to
							// reach the activity for the application context.
							final Digivents context = getDigiventsContext();

							new Thread(new Runnable() {

								public void run() {

									// The cache is cleared before the full download. A failure is
									// printed, the UI refresh still runs, and an error is shown
									// instead of the broadcast.
									boolean ok = true;
									try {
										IoUtils.clearCache(context);
										ContentDownloader.downloadAll(mActivityParent.getApplicationContext(), false, true);
									} catch (Exception e) {
										e.printStackTrace();
										ok = false;
									}
									final boolean downloaded = ok;

									// UI work is posted back to the main thread. It rebuilds the
									// drawer with the new data, broadcasts or reports the result,
									// and dismisses the dialog last, so it closes on both success
									// and failure.
									mActivityParent.runOnUiThread(new Runnable() {

										public void run() {

											mEvento = getDigiventsContext().getApplicationData().evento();
											refresh();

											if (downloaded) {
												LocalBroadcastManager.getInstance(mActivityParent).sendBroadcast(new Intent(ACTION_UPDATE_UI));
											} else {
												Utility.showToast(mActivityParent, mResources.getString(R.string.download_error));
											}

											pd.dismiss();
										}
									});
								}
							}).start();

						} else {
							String message = mResources.getString(R.string.download_error);
							Utility.showToast(mActivityParent, message);
						}
						break;

					case TAG_OPTIONS_BUTTON:

						i = new Intent(mActivityParent, OptionsActivity.class);

						break;

					case TAG_CREDITS_BUTTON:

						i = new Intent(mActivityParent, CreditsActivity.class);

						break;

					case TAG_UPDATE_APP_BUTTON:

						// The download page is opened only when the device reports a network
						// connection; offline, an alert is shown instead of a toast.
						if (IoUtils.isNetworkConnected(getDigiventsContext())) {

							Digivents digiContext = (Digivents) mActivityParent.getApplicationContext();
							EventoVersioneAppService versioneAppService = digiContext.getDomainService(EventoVersioneAppService.class);

							versioneAppService.openDownloadPage();

						} else {
							String message = mResources.getString(R.string.download_error);
							Utility.showAlert(mActivityParent, message);
						}
						break;

					case TAG_LOGOUT_BUTTON:

						String message = mActivityParent.getString(R.string.logout_confirm_message);

						// Logout runs only from the positive button; the negative button and a
						// cancelled dialog leave the session as it is.
						new AlertDialog.Builder(mActivityParent).setTitle(R.string.app_name).setMessage(message).setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								OptionsActivity.caseLogout(mActivityParent, false);
							}
						}).setNegativeButton(android.R.string.no, null).show();

						break;

					case TAG_CHANGE_EVENT_BUTTON:

						OptionsActivity.cambiaEvento(mActivityParent);
						break;

					case TAG_DEBUG_BUTTON:

						i = new Intent(mActivityParent, DebugActivity.class);

						break;

					case TAG_PRIVACY_POLICY_BUTTON:

						i = new Intent(mActivityParent, PdfViewerActivity.class);

						// The PDF path is joined to the API base URL. The extras lock navigation
						// inside the viewer and turn off sharing.
						i.putExtra("pdf", ApplicationData_V2.DIGIVENTS_API_URL + "/public/727/c256_privacy.pdf");
						i.putExtra("titolo", mActivityParent.getString(R.string.privacy_policy));

						i.putExtra("LOCK_NAVIGATION", true);
						i.putExtra("ALLOW_SHARE", false);
						break;

					default:
						break;
					}

					// Null for the cases that handled themselves above and for unknown tags, so
					// nothing is started twice.
					if (i != null) {
						mActivityParent.startActivity(i);
					}
				}
			}
		});
	}

	/**
	 * Shows the event code and the package version name, so code "EV1" and version "2.3" give "EV1
	 * - v. 2.3". If the package lookup fails, the text stays "EV1 - ".
	 */
	private void buildVersionNumber() {

		String versione = "";

		if (mEvento != null) {
			versione = mEvento.getCodice();
			versione += " - ";
		}

		PackageManager packageManager = mActivityParent.getPackageManager();

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(mActivityParent.getPackageName(), 0);
			versione += "v. " + packageInfo.versionName;
		} catch (Exception err) {

		}

		mLeftDrawerVersion.setText(versione);

		int color = Color.parseColor("#555555");
		mLeftDrawerVersion.setTextColor(color);
	}

	/**
	 * A null layout does nothing. If the layout has no left drawer view, the fields stay null and
	 * nothing is rendered. build does not clear the lists itself, so later redraws should go
	 * through refresh.
	 */
	public void build(DrawerLayout drawerLayout) {

		if (drawerLayout == null) {
			return;
		}

		mDrawerLayout = drawerLayout;

		mLeftDrawer = (RelativeLayout) mDrawerLayout.findViewById(R.id.left_drawer);
		if (mLeftDrawer != null) {

			mLeftDrawerHeader = (LinearLayout) mLeftDrawer.findViewById(R.id.left_drawer_header);
			// The picture and name are looked up inside the header, so they must be children of
			// the header view.
			mLeftDrawerUserPicture = (ImageView) mLeftDrawerHeader.findViewById(R.id.left_drawer_user_picture);
			mLeftDrawerUserName = (TextView) mLeftDrawerHeader.findViewById(R.id.left_drawer_user_name);
			mDrawerMenuMain = (LinearLayout) mLeftDrawer.findViewById(R.id.left_drawer_menu_main);
			mDrawerMenuOptions = (LinearLayout) mLeftDrawer.findViewById(R.id.left_drawer_menu_options);
			mLeftDrawerVersion = (TextView) mLeftDrawer.findViewById(R.id.left_drawer_version);

			mEvtUser = getDigiventsContext().getApplicationData().USER_FULL();
			mEvento = getDigiventsContext().getApplicationData().evento();

			buildNavigationDrawer();
		}
	}

	/**
	 * Does nothing before build has stored a layout. Otherwise it empties both lists first,
	 * because the adapters only append, then reloads the user and event and renders everything
	 * again, header included.
	 */
	public void refresh() {

		if (mDrawerLayout == null) {
			return;
		}

		mDrawerMenuMain.removeAllViews();
		mDrawerMenuOptions.removeAllViews();

		mEvtUser = getDigiventsContext().getApplicationData().USER_FULL();
		mEvento = getDigiventsContext().getApplicationData().evento();

		buildNavigationDrawer();

	}

	public void show() {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(Gravity.START);
			// Raised above sibling views so the open drawer is not covered by other content in the
			// layout.
			mDrawerLayout.bringToFront();
		}
	}

	/**
	 * Safe to call before build; it does nothing until a layout has been stored.
	 */
	public void hide() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(Gravity.START);
		}
	}
}
