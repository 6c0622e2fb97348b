/*
 * Shows and edits the current event user's profile. The screen has a header with the picture or
 * initials, switches for chat and social push, optional social-handle fields, and a list of custom
 * fields built from locally stored profile-field definitions. onCreate wires the views, hides
 * buttons according to intent extras, config and event id, and then setItems fills the UI. When
 * salva runs, getItems copies the edits back into the shared evtUser, EvtUserService saves it, and
 * close navigates onward. Fields can be prefilled from Facebook or LinkedIn, and the picture can
 * be taken, picked, uploaded or marked for deletion. The flags changesFound, deleteFotoOnExit and
 * lockEvent are shared across these callbacks and decide whether a save, a picture clear or a
 * switch request happens.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.raltalix.digivents.FontSettings;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserExtra;
import com.raltalix.digivents.domain.models.EvtUserProfile;
import com.raltalix.digivents.domain.models.EvtUserProfileField;
import com.raltalix.digivents.domain.models.ParametriEvtUser;
import com.raltalix.digivents.domain.services.EvtUserExtraService;
import com.raltalix.digivents.domain.services.EvtUserService;
import com.raltalix.digivents.gateways.AmazonS3Gateway;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.evt_user_extra.EvtUserExtraFactory;
import com.raltalix.digivents.ui.components.evt_user_extra.UserExtraStringView;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.utils.MediaUtils;
import com.raltalix.digivents.utils.PermissionsUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen that edits the event user's profile and receives photo results from MediaUtils through
 * photoTaken.
 */
public class ProfileActivity extends DeaActivity
		implements MediaUtils.OnPhotoTakenListener{

	/**
	 * Created only when profile completion is allowed, so it stays null otherwise;
	 * onActivityResult checks for that null before offering results to Facebook.
	 */
	private CallbackManager callbackManager;
	/**
	 * Built at construction with this activity as the listener. Its results come back through
	 * onActivityResult and then photoTaken.
	 */
	private MediaUtils mediaUtils = MediaUtils.create(this);
	/**
	 * Holds the value returned by the last takePhoto or pickPicture call.
	 * onRequestPermissionsResult uses it to repeat that same action once the camera permission
	 * answer arrives.
	 */
	private int mediaUtilsRequestedCode;

	/**
	 * Either the stored user from application data or a fresh one. Throughout the class, getId() >
	 * 0 means an existing user and anything else means a new registration.
	 */
	private EvtUser evtUser;
	
	private ImageView ivProfilePicture;
	private TextView tvProfileName;
	private TextAwesome btnChangePicture;
	private TextAwesome btnDeletePicture;
	
	private RelativeLayout rlChat;
	private Switch swChat;
	private Switch swPushSocial;
	private RelativeLayout rlPushSocial;
	private RelativeLayout rlCompleteWith;
	private TextAwesome btnFacebook;
	private TextAwesome btnLinkedin;
	private LinearLayout llUserFields;
	private TextView tvRequiredField;
	private LinearLayout btnConferma;
	private LinearLayout btnCambioPwd;
	private LinearLayout btnLogout;
	
	/**
	 * salva reads this flag to choose between saving and simply closing. It is set by the text
	 * watchers, by getItems for changed fields, by a new photo and by a picture deletion.
	 */
	private boolean changesFound;
	/**
	 * Picture deletion is deferred. The header shows initials at once, but the URL is cleared only
	 * in getItems, so leaving without saving keeps the picture.
	 */
	private boolean deleteFotoOnExit;
	
	/**
	 * Intent extra key. When the extra is true, the logout, password-change and confirm buttons
	 * are all hidden.
	 */
	public static final String PARAM_HIDE_BUTTONS = "HIDE_LOGOUT_BUTTON";
	/**
	 * Shared by both switches. While one request is running, further checked-change events from
	 * either switch are ignored, including the revert done after an error.
	 */
	private boolean lockEvent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.com_raltalix_profile);
		
		// When the caller passes LOCK_NAVIGATION, the drawer is locked closed and its menu button
		// removed, so the user can leave only through the buttons.
		boolean lockNavigation = getIntent()
				.getBooleanExtra("LOCK_NAVIGATION", false);
		if (lockNavigation) {
			// lock navigation drawer and hide the drawer indicator
			DrawerLayout relativeLayoutMain = 
					(DrawerLayout)findViewById(R.id.relativeLayoutMain);
			relativeLayoutMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			findViewById(R.id.menu_button).setVisibility(View.GONE);
		}
		
		ivProfilePicture = (ImageView)findViewById(R.id.ivProfilePicture);
		tvProfileName = (TextView)findViewById(R.id.tvProfileName);
		btnChangePicture = (TextAwesome)findViewById(R.id.btnChangePicture);
		btnDeletePicture = (TextAwesome)findViewById(R.id.btnDeletePicture);
		
		rlChat = (RelativeLayout)findViewById(R.id.rlChat);
		swChat = (Switch)findViewById(R.id.swChat);
		
		this.swPushSocial = (Switch)findViewById(R.id.swPushSocial);
		this.rlPushSocial = (RelativeLayout)findViewById(R.id.rlPushSocial);
		
		rlCompleteWith = (RelativeLayout)findViewById(R.id.rlCompleteWith);
		btnFacebook = (TextAwesome)findViewById(R.id.btnFacebook);
		btnLinkedin = (TextAwesome)findViewById(R.id.btnLinkedin);
		
		llUserFields = (LinearLayout)findViewById(R.id.llUserFields);
		tvRequiredField = (TextView)findViewById(R.id.tvRequiredField);
		this.btnConferma = (LinearLayout)findViewById(R.id.btnConferma);
		this.btnCambioPwd = (LinearLayout)findViewById(R.id.btnCambioPwd);
		this.btnLogout = (LinearLayout)findViewById(R.id.btnLogout);
		
		// Only for event id 591 is the social-handle block shown. Each of its fields gets a
		// CustomTextWatcher so that typing marks the profile as changed.
		if (getApplicationData().ID_EVENTO() == 591){
			ViewGroup llCampiAcciona = 
					(ViewGroup)findViewById(R.id.llCampiAcciona);
			llCampiAcciona.setVisibility(View.VISIBLE);
			Utility.setViewGroupTextColor(llCampiAcciona, 
					ThemeSettings.textColorDefault(getDigiventsContext()));

			Drawable background = ThemeSettings.Cell
					.getBackgroundDrawable(getDigiventsContext());
			EditText etInstagram = (EditText)findViewById(R.id.etInstagram);
			etInstagram.setBackground(background);				
			etInstagram.addTextChangedListener(new CustomTextWatcher());
			EditText etTwitter = (EditText)findViewById(R.id.etTwitter);
			etTwitter.setBackground(background);		
			etTwitter.addTextChangedListener(new CustomTextWatcher());
			EditText etLinkedIn = (EditText)findViewById(R.id.etLinkedIn);
			etLinkedIn.setBackground(background);		
			etLinkedIn.addTextChangedListener(new CustomTextWatcher());
			EditText etFacebook = (EditText)findViewById(R.id.etFacebook);
			etFacebook.setBackground(background);		
			etFacebook.addTextChangedListener(new CustomTextWatcher());
		}
		
		// When no user is stored, a blank one tied to the current event is created, which turns
		// the screen into a registration form.
		this.evtUser = getApplicationData().USER_FULL();
		//new user
		if (evtUser == null) {
			evtUser = new EvtUser();
			evtUser.setIdEvento(this.getApplicationData().ID_EVENTO());
			if (this.getApplicationData().ID_EVENTO() == 608){
				TextView tvMsgExtra = (TextView)findViewById(R.id.tvMsgExtra);
				tvMsgExtra.setText("Scegli la tue credenziali per registrarti come nuovo utente");
				tvMsgExtra.setTextColor(ThemeSettings.textColorDefault
						(getDigiventsContext()));
				tvMsgExtra.setVisibility(View.VISIBLE);
			}
			
		}
		
		boolean hideButtons = getIntent().getBooleanExtra(PARAM_HIDE_BUTTONS, false);
		// Logout and password change are offered only for a stored user (id > 0). Password change
		// also needs both the config flag and the preference allowing it.
		if (!hideButtons){
			if (this.evtUser.getId() > 0){
				if (getConfigConstants().CAMBIO_PWD
						&& this.getDigiventsContext().getPrefHelper().allowEditPassword()) {
					btnCambioPwd.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							OptionsActivity.cambioPassword(ProfileActivity.this);
						}
					});
				} else {
					btnCambioPwd.setVisibility(View.GONE);
				}
				btnLogout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Resources r = getResources();
						String message = r.getString(R.string.logout_confirm_message);
						new AlertDialog.Builder(ProfileActivity.this)
						    .setTitle(R.string.app_name)
						    .setMessage(message)
						    .setCancelable(true)
						    .setPositiveButton(android.R.string.yes, 
						    		new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) { 
									OptionsActivity.caseLogout(ProfileActivity.this, false);
						        }
						     })
						    .setNegativeButton(android.R.string.no, null)
						    .show();
					}
				});
			} else {
				btnLogout.setVisibility(View.GONE);
				btnCambioPwd.setVisibility(View.GONE);
			}
			
			// Confirm is wired whenever buttons are not hidden, for new and existing users alike.
			btnConferma.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					save(v);
				}
			});
		} else {
			btnLogout.setVisibility(View.GONE);
			btnCambioPwd.setVisibility(View.GONE);
			btnConferma.setVisibility(View.GONE);
		}
		
		// These event-specific hides come after the general button logic, so they override it.
		if (getApplicationData().ID_EVENTO() == 453){
			btnCambioPwd.setVisibility(View.GONE);
			btnConferma.setVisibility(View.GONE);
		}
		
		if (getApplicationData().ID_EVENTO() == 442){
			btnConferma.setVisibility(View.GONE);
		}
		
		if (getApplicationData().ID_EVENTO() == 454){
			btnCambioPwd.setVisibility(View.GONE);
		}

		// nascondo l'opzione cambio password dove non presente il login con password
		if (!this.getConfigConstants().LOGIN_WITH_PASSWORD
				&& !this.getDigiventsContext().getPrefHelper().allowEditPassword()) {
			btnCambioPwd.setVisibility(View.GONE);
		}
		
		// setItems must run after evtUser is resolved, because every builder it calls reads
		// evtUser.
		setItems();
		setStyles();
		
		// Reset after setItems: setText on the watched social fields fires CustomTextWatcher and
		// would set changesFound, and this discards those programmatic changes.
		this.changesFound = false;
		deleteFotoOnExit = false;
		
	}
	
	/**
	 * Fills every section from evtUser. The custom fields load asynchronously, so they may appear
	 * after this method returns.
	 */
	private void setItems() {
		buildProfileHeader();
		setCompleteProfileWith();
		setBtnChangePicture();
		setSwChat();
		setSwPushSocial();
		addUserCustomFields();
		
		// Copied unconditionally, even when the social block is hidden, so getItems can read them
		// back the same way.
		EditText etInstagram = (EditText)findViewById(R.id.etInstagram);
		etInstagram.setText(this.evtUser.getInstagram());
		EditText etTwitter = (EditText)findViewById(R.id.etTwitter);
		etTwitter.setText(this.evtUser.getTwitter());
		EditText etLinkedIn = (EditText)findViewById(R.id.etLinkedIn);
		etLinkedIn.setText(this.evtUser.getLinkedin());
		EditText etFacebook = (EditText)findViewById(R.id.etFacebook);
		etFacebook.setText(this.evtUser.getFacebook());
		
		// For example, a label "Required" shows as "(*) Required".
		this.tvRequiredField.setText("(*) " + this.getString(R.string.required_field_label));
		
	}
	
	/**
	 * Applies the theme's text colours, typefaces and button backgrounds; it changes nothing about
	 * behaviour.
	 */
	private void setStyles() {
		TextView tvTitoloList = (TextView)findViewById(R.id.tvTitoloList);
		tvTitoloList.setTextColor(ThemeSettings.textColorDefault(getDigiventsContext()));
		Utility.setTextViewTypeface(tvTitoloList);
		
		TextView tvSwChat = (TextView)findViewById(R.id.tvSwChat);
		tvSwChat.setTextColor(ThemeSettings.textColorDefault(getDigiventsContext()));
		Utility.setTextViewTypeface(tvSwChat);
		TextView tvSwPushSocial = (TextView)findViewById(R.id.tvSwPushSocial);
		tvSwPushSocial.setTextColor(ThemeSettings.textColorDefault(getDigiventsContext()));
		Utility.setTextViewTypeface(tvSwPushSocial);
		
		// The three buttons are given the same Drawable instance.
		Drawable gd = ThemeSettings.Buttons.getBackgroundDrawable(getDigiventsContext());
		btnConferma.setBackground(gd);
		btnCambioPwd.setBackground(gd);
		this.btnLogout.setBackground(gd);
		Utility.setViewGroupTextColor(btnConferma, ThemeSettings.Buttons.textColor(this.getDigiventsContext()));
		Utility.setViewGroupTextColor(btnCambioPwd, ThemeSettings.Buttons.textColor(this.getDigiventsContext()));
		Utility.setViewGroupTextColor(btnLogout, ThemeSettings.Buttons.textColor(this.getDigiventsContext()));
		
		tvRequiredField.setTextColor(ThemeSettings.textColorDefault(this.getDigiventsContext()));
		
	}
	
	/**
	 * Finds the custom-field view whose tagged EvtUserExtra has the given key. Keys are compared
	 * case-insensitively, and only UserExtraStringView children are considered. Returns null when
	 * nothing matches, which makes the social import's setText throw inside its try block, so that
	 * field is skipped.
	 */
	private UserExtraStringView getEditText(String customFieldKey) {
		int fieldsCount = this.llUserFields.getChildCount();
		for (int i = 0; i < fieldsCount; i++) {
			View v = this.llUserFields.getChildAt(i);
			if (v instanceof UserExtraStringView) {
				EvtUserExtra evtUserExtra = (EvtUserExtra) v.getTag();
				if (evtUserExtra.getProfileField().getCustomFieldKey()
						.equalsIgnoreCase(customFieldKey)) {
					return (UserExtraStringView)v;
				}
			}
		}
		return null;
	}
	
	/**
	 * Sets up Facebook login and the LinkedIn button when the config allows profile completion;
	 * otherwise the whole block is hidden.
	 */
	private void setCompleteProfileWith() {
		if (getConfigConstants().ALLOW_PROFILE_COMPLETION) {
			
			// The SDK is initialised before the CallbackManager is created and registered, because
			// the LoginManager callbacks depend on it.
			FacebookSdk.sdkInitialize(getApplicationContext());
	        callbackManager = CallbackManager.Factory.create();
		
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			    @Override
				public void onSuccess(LoginResult loginResult) {
					handleFacebook();
				}
			    @Override
				public void onCancel() {
					// A cancelled login still imports data when a token already exists from an
					// earlier login.
					if (AccessToken.getCurrentAccessToken() != null) {
						handleFacebook();
					}
					
				}
			    @Override
				public void onError(FacebookException exception) {
			    	Log.e("fb", exception.toString());
			    	
			    	Utility.showAlert(ProfileActivity.this, exception.getMessage());
				}
			});
	
			btnFacebook.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					completaConFacebook(v);
				}
			});
			btnLinkedin.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					completaConLinkedin(v);
				}
			});
		} else {
			rlCompleteWith.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The change button opens the photo dialog; the delete button is hidden when there is no
	 * picture URL or when editing is disabled.
	 */
	private void setBtnChangePicture() {
		if (getConfigConstants().ALLOW_EDIT_PROFILE_PICTURE) {
			btnChangePicture.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					foto(v);
				}
			});
			if (this.evtUser.getPictureUrl().isEmpty())
				this.btnDeletePicture.setVisibility(View.GONE);
		} else {
			btnChangePicture.setVisibility(View.GONE);
			this.btnDeletePicture.setVisibility(View.GONE);
		}
		// Attached in both branches. A hidden button gets no clicks, so this only matters once
		// photoTaken makes it visible again.
		btnDeletePicture.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				deleteFoto(v);
			}
		});
	}
	
	/**
	 * The chat switch is shown only when push is enabled, the user is stored and networking is on;
	 * otherwise its row is hidden.
	 */
	private void setSwChat() {
		if (getDigiventsContext().getPrefHelper().pushEnabled()
				&& this.evtUser.getId() > 0
				&& getConfigConstants().NETWORKING){
			swChat.setChecked(evtUser.isChat());
			swChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// The lock stops a second request while one is in flight and also absorbs the
					// setChecked revert in error().
					if (!lockEvent){
						lockEvent = true;
						
						final ProgressDialog progressDialog = ProgressDialog.show(ProfileActivity.this, 
								getString(R.string.app_name), getString(R.string.please_wait));
						
						EvtUserService evtUserService = getDigiventsContext().getDomainService(EvtUserService.class);
						// The new state is sent to the server, and the Boolean it reports is
						// stored into evtUser and application data. The switch position itself is
						// not re-synchronised with that result.
						evtUserService.enableChat(b, new AsyncCallback<Boolean>() {
							@Override
							public void done(Boolean result) {
								progressDialog.dismiss();
								if (result) {
									Utility.showToast(ProfileActivity.this, getString(R.string.chat_enabled));
								} else {
									Utility.showToast(ProfileActivity.this, getString(R.string.chat_disabled));
								}
								evtUser.setChat(result);
								getApplicationData().USER_FULL(evtUser);
								lockEvent = false;
							}
							@Override
							public void error(Exception ex) {
								progressDialog.dismiss();
								Utility.showAlert(ProfileActivity.this, ex.getMessage());
								// The revert happens before the lock is released, so the listener
								// fires with lockEvent still true and sends no request.
								swChat.setChecked(!b);
								lockEvent = false;
							}
						});
						
					}
				}
			});
		} else {
			rlChat.setVisibility(View.GONE);
		}
	}

	/**
	 * The social push switch needs push enabled, a stored user and a social module. Its state is
	 * kept in Preferences, not in evtUser.
	 */
	private void setSwPushSocial() {
		if (getDigiventsContext().getPrefHelper().pushEnabled()
				&& this.evtUser.getId() > 0
				&& getApplicationData().existsModuloSocial()){
			this.swPushSocial.setChecked(Preferences.instance(this).pushSocial());
			this.swPushSocial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if (!lockEvent){
						lockEvent = true;
						
						// doInBackground returns either the Boolean that was applied or the
						// Exception it caught, which is why the result type is Object and
						// onPostExecute branches on instanceof.
						AsyncTask<Boolean, Void, Object> task = new AsyncTask<Boolean, Void, Object>(){

							private ProgressDialog progressDialog;
							
							@Override
							protected void onPreExecute() {
								progressDialog = ProgressDialog.show(ProfileActivity.this, 
										getString(R.string.app_name), getString(R.string.please_wait));
							}
							
							@Override
							protected Object doInBackground(Boolean... params) {
								try {
									if (params[0]) {
										// The channel name is per user; for example, user id 42
										// gives "SOCIAL_42".
										getDigiventsContext().getPushProvider().subscribeChannel("SOCIAL_" + evtUser.getId());
									} else {
										getDigiventsContext().getPushProvider().unsubscribeChannel("SOCIAL_" + evtUser.getId());
									}
									return params[0];
								} catch (Exception e){
									return e;
								}
							}

							@Override
							protected void onPostExecute(Object o) {
								progressDialog.dismiss();
								if (o instanceof Exception){
									Utility.showAlert(ProfileActivity.this, ((Exception)o).getMessage());
									// Flips the switch back using its current state while the lock
									// is still held, so no new task starts.
									swPushSocial.setChecked(!swPushSocial.isChecked());
								} else {
									// The preference is written only on success, so a failed call
									// leaves the stored choice as it was.
									Preferences.instance(ProfileActivity.this).pushSocial((boolean)o);
									if ((boolean)o){
										Utility.showToast(ProfileActivity.this, getString(R.string.push_social_enabled));
									} else {
										Utility.showToast(ProfileActivity.this, getString(R.string.push_social_disabled));
									}
								}
								lockEvent = false;
							}
						};
						
						task.execute(b);
						
					}
				}
			});
		} else {
			this.rlPushSocial.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A dialog is shown while EvtUserExtraService.load runs. The profile fields are then read from
	 * the local database and one view is added per visible field.
	 */
	private void addUserCustomFields() {
		final ProgressDialog progress = ProgressDialog.show(
				ProfileActivity.this, this.getString(R.string.app_name),
				this.getString(R.string.please_wait));
		
		EvtUserExtraService userExtraViewService = getDigiventsContext()
				.getDomainService(EvtUserExtraService.class);

		userExtraViewService.load(new TaskCompleteHandler<List<EvtUserExtra>>() {
			@Override
			protected void complete() {
				
				progress.dismiss();
				
				try {
					DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
					
					//load user profile fields
					Map<String, Object> findParams = new HashMap<String, Object>();
					// Only fields belonging to the current user's profile name are fetched.
					findParams.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_MYUSER.toString());
					List<EvtUserProfileField> profileFields = 
							dbHelper.find(EvtUserProfileField.class, findParams);
					// Sorts ascending by order; for example, orders 3, 1, 2 become 1, 2, 3.
					// Integer.compare exists only from KITKAT, so older releases use the
					// hand-written three-way comparison.
					Collections.sort(profileFields, new Comparator<EvtUserProfileField>() {
						@Override
						public int compare(EvtUserProfileField ls, EvtUserProfileField rs) {
							return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
									Integer.compare(ls.getOrder(), rs.getOrder())
									:
									(ls.getOrder() < rs.getOrder() ? -1 
									: (ls.getOrder() == rs.getOrder() ? 0 : 1));
						}
					});

					EvtUserProfileField profileField;
					ParametriEvtUser parametro;
					EvtUserExtra evtUserExtra;
					View v;
					int requiredFieldsCount = 0;
					for(Iterator<EvtUserProfileField> iter = profileFields.iterator(); iter.hasNext();) {
						profileField = iter.next();
						
						// load parametro user
						findParams.clear();
						findParams.put("Id", profileField.getIdParametro());
						parametro =  dbHelper.findFirst(ParametriEvtUser.class, findParams);
						// A profile field whose parameter is missing locally is silently skipped.
						if (parametro == null)
							continue;
						
						// Settings are copied from the profile field first, so the username and
						// password overrides below take precedence.
						parametro.copySettingsFromProfileField(profileField);

						// For event id 617, users whose tag is not "TESSERATO" do not see the
						// residence, place and birth-date fields.
						if (getApplicationData().ID_EVENTO() == 617
								&& !evtUser.getTag().equalsIgnoreCase("TESSERATO")
								&& (parametro.getKey().equalsIgnoreCase("RESIDENZA")
								|| parametro.getKey().equalsIgnoreCase("LUOGO")
								|| parametro.getKey().equalsIgnoreCase("DATA_DI_NASCITA")))
							continue;
						
						// load evtUserExtra
						findParams.clear();
						// Looks up the stored value for this user and parameter. A new user has no
						// id yet, so this normally finds nothing and an empty EvtUserExtra is
						// used.
						findParams.put("IdEvtUser", evtUser.getId());
						findParams.put("IdParametro", profileField.getIdParametro());
						evtUserExtra = 
								dbHelper.findFirst(EvtUserExtra.class, findParams);
						if (evtUserExtra == null)
							evtUserExtra = new EvtUserExtra();
	
						evtUserExtra.setParametro(parametro);
						evtUserExtra.setProfileField(profileField);
						// Built-in fields show values from evtUser itself rather than from stored
						// extras. The username is read-only for existing users and becomes
						// required and editable for new ones.
						if (profileField.isUsername()) {
							// profilo modificabile solo nel caso USER = GUEST 
							if (evtUser.getId() > 0){
								parametro.setCanEdit(false);
								evtUserExtra.setValue(evtUser.getUser());
							} else {
								//caso nuovo evt_user visualizzo il campo username 
								//analogamente al campo email ed email user
								parametro.setCanEdit(true);
								parametro.setCanShow(true);
								parametro.setRequired(true);
							}
						} else if (profileField.isFirstName()) {
							evtUserExtra.setValue(evtUser.getNome());
						} else if (profileField.isLastName()) {
							evtUserExtra.setValue(evtUser.getCognome());
						} else if (profileField.isCompany()) {
							evtUserExtra.setValue(evtUser.getAzienda());
						} else if (profileField.isRole()) {
							evtUserExtra.setValue(evtUser.getRuolo());
						} else if (profileField.isEmail()) {
							evtUserExtra.setValue(evtUser.getEmail());
						} else if (profileField.isPassword()) {
							// Existing users never see the password field. New users must set one,
							// just as they must set the username.
							if (evtUser.getId() > 0){
								//utente esistente: nascondo il campo password
								parametro.setCanShow(false);
							} else {
								//caso nuovo evt_user visualizzo il campo password
								//analogamente al campo email ed email user
								parametro.setCanEdit(true);
								parametro.setCanShow(true);
								parametro.setRequired(true);
							}
						}
						
						// Counted before the view is built, so a field whose view creation fails
						// still counts toward showing the required note.
						if (parametro.isRequired()){
							requiredFieldsCount++;
						}

						try {
							// create field view
							v = EvtUserExtraFactory.createView(
									ProfileActivity.this, parametro, evtUserExtra);
							if (v != null){
									// The tag is what getItems and getEditText read back; a child
									// added without it would break them.
									v.setTag(evtUserExtra);
									llUserFields.addView(v);
							}
						} catch (Exception e) {
							continue;
						}
					}

					// The container is hidden when no field produced a view.
					int count = llUserFields.getChildCount();
					if (count > 0){
						llUserFields.setVisibility(View.VISIBLE);
					} else {
						llUserFields.setVisibility(View.GONE);
					}

					if (requiredFieldsCount > 0)
						tvRequiredField.setVisibility(View.VISIBLE);
					else
						tvRequiredField.setVisibility(View.GONE);
					
				} catch (Exception e) {
					// Any database or parsing error leaves whatever fields were already added and
					// is only printed.
					e.printStackTrace();
				}

			}

		});

	}

	/**
	 * Returns false here, so buildProfileHeader's event-icon branch is taken only if a subclass
	 * overrides this to return true.
	 */
	@Override
	public boolean showHeaderImage() {
		return false;
	}
	
	/**
	 * Draws the header. The event icon or default icon is used when there is no user picture and
	 * no name; otherwise the remote picture is shown, falling back to initials or the launcher
	 * icon.
	 */
	private void buildProfileHeader() {
		Resources resources = getResources();
		Evento evento = getApplicationData().evento();
		
		float density = resources.getDisplayMetrics().density;
		// Uses the width declared in the layout for both the width and the height of the round
		// drawable.
		int imageSize = this.ivProfilePicture.getLayoutParams().width;
		
		TypedValue outValue = new TypedValue();
		resources.getValue(R.dimen.navigation_drawer_profile_border, outValue, true);
		// The border dimension is read as a float in dp and converted to pixels. For example, 2.0
		// at density 1.5 rounds to 3 px.
		final int thickness = Math.round(outValue.getFloat() * density);

		final LinearLayout leftDrawerHeader = 
				(LinearLayout)findViewById(R.id.llProfileHeader);
		
		Drawable bg = ThemeSettings.ActionBar.getBackgroundDrawable(getDigiventsContext());
		
		// The older path uses the deprecated setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			leftDrawerHeader.setBackground(bg);
		} else {
			leftDrawerHeader.setBackgroundDrawable(bg);
		}
		
		btnChangePicture.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
		btnDeletePicture.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
		
		// The event's name and icon stand in when the user has neither a picture nor a non-blank
		// full name.
		if (this.evtUser == null 
				|| ( this.evtUser.getPictureUrl().isEmpty() && this.evtUser.getFullName().trim().isEmpty()) ) {
			try {
				TextDrawable drawable;
				if (evento.getIconaEvento() != null && !evento.getIconaEvento().isEmpty() && showHeaderImage()){
					String urlIconaEvento = Utility.drawableUrl(evento.getIconaEvento(), 1);
			        // Loads asynchronously; failure and cancel leave the view as it is.
			        ImageLoader.getInstance().loadImage(urlIconaEvento, new ImageLoadingListener(){

						@Override
						public void onLoadingStarted(String imageUri, View view) { }

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				
							TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(
									FontSettings.getFontNormal(getDigiventsContext()))
									.beginConfig()
									.width(imageSize)
									.height(imageSize)
									.textColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()))
									.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), 0)
							        .endConfig()
							        .round();
							TextDrawable drawable = mDrawableBuilder.build(loadedImage);
							ivProfilePicture.setImageDrawable(drawable);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) { }
			        	
			        });
				} else {
					Bitmap icon = BitmapFactory.decodeResource(resources, R.drawable.icona_default);
					TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(
							FontSettings.getFontNormal(getDigiventsContext()))
							.beginConfig()
							.width(imageSize)
							.height(imageSize)
							.textColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()))
							.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), 0)
					        .endConfig()
					        .round();
					drawable = mDrawableBuilder.build(icon);
					ivProfilePicture.setImageDrawable(drawable);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			tvProfileName.setText(evento.getDenominazione());

		} else {

			// Initials come from the first letters of nome and cognome. For example, "abc" and
			// "def" give "AD" after upper-casing.
			String userText = "";

			if (evtUser.getNome() != null && !evtUser.getNome().isEmpty())
				userText += String.valueOf(evtUser.getNome().charAt(0));

			if (evtUser.getCognome() != null && !evtUser.getCognome().isEmpty())
				userText += String.valueOf(evtUser.getCognome().charAt(0));

			// The email's first letter is used only when both names gave nothing, and the
			// username's first letter only after that; for example, an email starting with "q"
			// gives "Q".
			if ((userText.isEmpty() && !evtUser.getEmail().isEmpty()))
				userText += evtUser.getEmail().charAt(0);

			if ((userText.isEmpty() && !evtUser.getUser().isEmpty()))
				userText += evtUser.getUser().charAt(0);

			final String userTextFinal = userText.toUpperCase();
			
			// A picture pending deletion is not shown even though its URL is still set, so the
			// initials appear immediately after deleteFoto.
			if(!this.evtUser.getPictureUrl().isEmpty() && !deleteFotoOnExit){
				//caso user with picture profile
				ivProfilePicture.post(new Runnable() {
		            @Override
		            public void run() {
				        ImageLoader.getInstance().loadImage(evtUser.getPictureUrl(), new ImageLoadingListener(){

							@Override
							public void onLoadingStarted(String imageUri, View view) {}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								TextDrawable drawable;
								if (!userTextFinal.isEmpty()) {
									drawable = TextDrawable.builder(FontSettings.getFontNormal(getDigiventsContext())).beginConfig()
											.width(imageSize)
											.height(imageSize)
											.textColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()))
											.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), 
											ThemeSettings.ActionBar.fillColor(getDigiventsContext()))
									        .endConfig()
									        .round().build(userTextFinal, 0);
							        ivProfilePicture.setImageDrawable(drawable);
								} else {
									Bitmap bmp = BitmapFactory.decodeResource(getResources(), 
											R.drawable.ic_launcher);
									drawable = TextDrawable.builder(FontSettings.getFontNormal(getDigiventsContext()))
											.beginConfig()
											.width(imageSize)
											.height(imageSize)
											.textColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()))
											.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), 0)
									        .endConfig()
									        .round().build(bmp);
							        ivProfilePicture.setImageDrawable(drawable);
								}
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(
										FontSettings.getFontNormal(getDigiventsContext()))
										.beginConfig()
										.width(imageSize)
										.height(imageSize)
										.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), 0)
								        .endConfig()
								        .round();
								TextDrawable drawable = mDrawableBuilder.build(loadedImage);
								// Cleared first so the ImageView treats the new drawable as a
								// change.
								ivProfilePicture.setImageDrawable(null);
						        ivProfilePicture.setImageDrawable(drawable);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) { }
				        	
				        });
		            }
		        });
			}
			else {
				TextDrawable drawable;
				// No picture, or one marked for deletion: draws the initials or the launcher icon
				// right away.
				if (!userTextFinal.isEmpty()) {
					TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(
							FontSettings.getFontNormal(getDigiventsContext()))
							.beginConfig()
							.width(imageSize)
							.height(imageSize)
							.textColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()))
							.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), 
							ThemeSettings.ActionBar.fillColor(getDigiventsContext()))
					        .endConfig()
					        .round();
					drawable = mDrawableBuilder.build(userTextFinal, 0);
				} else {
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), 
							R.drawable.ic_launcher);
					drawable = TextDrawable.builder(FontSettings.getFontNormal(getDigiventsContext()))
							.beginConfig()
							.width(imageSize)
							.height(imageSize)
							.textColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()))
							.withBorder(thickness, ThemeSettings.ActionBar.textColor(getDigiventsContext()), 0)
					        .endConfig()
					        .round().build(bmp);
				}
		        ivProfilePicture.setImageDrawable(drawable);
			}

			// The full name is shown even when the picture falls back to initials.
			tvProfileName.setText(evtUser.getFullName());
		}
		
		tvProfileName.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
		Utility.setTextViewTypeface(tvProfileName);
		
	}
	
	/**
	 * Starts a Facebook login with these read permissions. The result flows through
	 * onActivityResult to the callback registered in setCompleteProfileWith, which calls
	 * handleFacebook.
	 */
	private void completaConFacebook(View v){
		List<String> permission = Arrays.asList("public_profile", "email", "user_about_me",
				"user_work_history", "user_website");
		LoginManager.getInstance().logInWithReadPermissions(this, permission);
		
	}

	/**
	 * Fetches the user's Graph profile off the main thread and copies email, names, first
	 * employer, position and picture into the matching field views.
	 */
	private void handleFacebook() {

		new AsyncTask<Void, Void, JSONObject>(){
			private ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progress = Utility.showWaitDialog(ProfileActivity.this, true);
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				// Uses the token left by the login just completed; the null callback means the
				// response is read synchronously below.
				GraphRequest request = GraphRequest.newMeRequest(
						AccessToken.getCurrentAccessToken(), null);

				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,email,first_name,last_name,bio,website,picture,work");
				request.setParameters(parameters);
				
				// A blocking network call, which is why it runs in doInBackground rather than on
				// the main thread.
				GraphResponse response = request.executeAndWait();
				
				return response.getJSONObject();
			}
			
			@Override
			protected void onPostExecute(JSONObject object) {
				// Each field is copied in its own try block, so a missing key, a missing view or a
				// null response skips only that field.
				try {
					UserExtraStringView etEmail = ProfileActivity.this
							.getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_EMAIL.toString());
					etEmail.setText(object.getString("email"));
				} catch (Exception e) {}
				try {
					UserExtraStringView etFirstName = ProfileActivity.this
							.getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
					etFirstName.setText(object.getString("first_name"));
				} catch (Exception e) {}
				try {
					UserExtraStringView etLastName = ProfileActivity.this
							.getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
					etLastName.setText(object.getString("last_name"));
				} catch (Exception e) {}
				try {
					UserExtraStringView etCompany = ProfileActivity.this
							.getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
					// Only the first work entry is used, for both company and role.
					etCompany.setText(object.getJSONArray("work")
							.getJSONObject(0)
							.getJSONObject("employer")
							.getString("name"));
				} catch (Exception e) {}
				try {
					UserExtraStringView etRole = ProfileActivity.this
							.getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());
					etRole.setText(object.getJSONArray("work")
							.getJSONObject(0)
							.getJSONObject("position")
							.getString("name"));
				} catch (Exception e) {}
				try {
					// The picture URL is stored on evtUser and displayed at once; no upload
					// happens for it.
					String url = object.getJSONObject("picture").getJSONObject("data").getString("url");
					evtUser.setPictureUrl(url);
					ImageLoader.getInstance().displayImage(url, ivProfilePicture);
				} catch (Exception e) {}
				
				// The dialog is dismissed after every field attempt, because each attempt catches
				// its own failure.
				progress.dismiss();
			}
		}.execute();
		
	}
	
	/**
	 * Starts a LinkedIn session with basic-profile and email scopes. On success it requests the
	 * profile and copies email, names and picture URL into the field views.
	 */
	private void completaConLinkedin(View v){
		Scope scope = Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS);
		
		LISessionManager.getInstance(this).init(this, scope, new AuthListener() {
		    @Override
		    public void onAuthSuccess() {
		    	// The response keys read below (emailAddress, firstName, lastName, pictureUrl) are
		    	// the camel-case forms of the fields requested here.
		    	String url = "https://api.linkedin.com/v1/people/~:(first-name,last-name,picture-url,email-address,public-profile-url)?format=json";
		        APIHelper apiHelper = APIHelper.getInstance(ProfileActivity.this);
		        apiHelper.getRequest(ProfileActivity.this, url, new ApiListener() {
		            @Override
		            public void onApiSuccess(ApiResponse apiResponse) {
						JSONObject object = apiResponse.getResponseDataAsJson();	    	
						try {
							UserExtraStringView etEmail = ProfileActivity.this
									.getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_EMAIL.toString());
							etEmail.setText(object.getString("emailAddress"));
						} catch (Exception e) {}
						try {
							UserExtraStringView etFirstName = ProfileActivity.this
									.getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
							etFirstName.setText(object.getString("firstName"));
						} catch (Exception e) {}
						try {
							UserExtraStringView etLastName = ProfileActivity.this
									.getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
							etLastName.setText(object.getString("lastName"));
						} catch (Exception e) {}
						
						try {
							ImageLoader.getInstance().displayImage(object.getString("pictureUrl"), ivProfilePicture);
							evtUser.setPictureUrl(object.getString("pictureUrl"));
						} catch (Exception e) {
						}
		            }
		            @Override
		            public void onApiError(LIApiError apiError) {
		            	// API and auth errors are only logged; the user gets no alert.
		            	Log.d("LI", apiError.toString());
		            }
		        });
		    }
		    @Override
		    public void onAuthError(LIAuthError error) {
		    	Log.d("LI", error.toString());
		    }
		}, true);
	}
	
	/**
	 * Click entry point for the confirm button; delegates to salva.
	 */
	public void save(View v) {
		this.salva();
	}
	
	/**
	 * Leaves the profile. With no target class and fromQr set, it restarts at HomeActivity in a
	 * cleared task. With a class name it opens that class and passes on all extras. Otherwise it
	 * opens HomeActivity.
	 */
	private void close(){
		String clazz = getIntent().getStringExtra("clazz");
		if (clazz == null && getIntent().getBooleanExtra("fromQr", false)){
			Intent i = new Intent(this, HomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			super.startActivity(i);
		} else {
			try {
				if (clazz != null && clazz.trim().length() > 0){
					// The class name comes from the "clazz" extra. An unknown name throws, and the
					// catch falls back to onBackPressed.
					Intent i = new Intent(this, Class.forName(clazz));
					Bundle b = getIntent().getExtras();
					// All extras, including clazz itself, are forwarded to the next activity.
					i.putExtras(b);
					super.startActivity(i);
				} else {
					Intent i = new Intent(this, HomeActivity.class);
					super.startActivity(i);
		        }
			} catch (Throwable e) {
				// Any failure while navigating falls back to a normal back press.
				onBackPressed();
			}
		}
	}
	
	/**
	 * Validates through getItems, then closes without a network call when nothing changed.
	 * Otherwise it saves only when online and closes on success.
	 */
	protected void salva() {
		
		// When validation fails, getItems has already shown its alert, so nothing more is done
		// here.
		if (this.getItems()){
		
			if (!changesFound) {
				close();
			} else if (IoUtils.isNetworkConnected(getDigiventsContext())) {

				final ProgressDialog progressDialog = ProgressDialog.show(this, getString(
								R.string.app_name), getString(R.string.please_wait));
				
				EvtUserService evtUserService = getDigiventsContext().getDomainService(EvtUserService.class);
				evtUserService.save(evtUser, new TaskCompleteHandler<EvtUser>() {
					@Override
					protected void success(EvtUser result) {
						progressDialog.dismiss();
						close();
					}
					
					@Override
					protected void failure(Exception e) {
						progressDialog.dismiss();
						Utility.showAlert(ProfileActivity.this, R.string.save_failure);
					}
				});
			} else {
				// Offline with changes pending: an error is shown and the screen stays open so
				// nothing is lost.
				Utility.showAlert(this, R.string.download_error);
			}
		}
	}
	
	/**
	 * Copies the edited field views back into evtUser and returns false at the first
	 * required-but-empty field or invalid changed email. Fields processed before the failing one
	 * have already been written into evtUser.
	 */
	private boolean getItems() {
		
		// Cleared first, so a repeated save after a failed validation does not add the same extras
		// twice.
		this.evtUser.extraDati().clear();
		
		int fieldsCount = this.llUserFields.getChildCount();
		for (int i = 0; i < fieldsCount; i++) {
			View v = this.llUserFields.getChildAt(i);
			EvtUserExtra evtUserExtra = (EvtUserExtra)v.getTag();
			// Url-type and read-only parameters are neither validated nor copied.
			if (evtUserExtra.getParametro().getTipo() != ParametriEvtUser.TipoParametro.Url
					&& evtUserExtra.getParametro().isCanEdit()) {
				// Null or empty both count as missing; for example, a required field with value ""
				// triggers the alert and stops the save.
				if (evtUserExtra.getParametro().isRequired()
						&& (evtUserExtra.getValue() == null 
							|| evtUserExtra.getValue().isEmpty())) {
					Utility.showAlert(this, evtUserExtra.getParametro().getLabel(this.getApplicationData().LINGUA), 
							this.getString(R.string.required_field_message), new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialogInterface, int i) {
				            dialogInterface.dismiss();
				        }
				    });
					return false;
				}
				// Only changed fields are copied, and any one of them forces a save even if
				// nothing else was edited.
				if (evtUserExtra.isChanged()) {
					this.changesFound = true;
					EvtUserProfileField profileField = evtUserExtra.getProfileField();
					if (profileField.isUsername()) {
						this.evtUser.setUser(evtUserExtra.getValue());
					} else if (profileField.isFirstName()) {
						this.evtUser.setNome(evtUserExtra.getValue());
					} else if (profileField.isLastName()) {
						this.evtUser.setCognome(evtUserExtra.getValue());
					} else if (profileField.isCompany()) {
						this.evtUser.setAzienda(evtUserExtra.getValue());
					} else if (profileField.isRole()) {
						this.evtUser.setRuolo(evtUserExtra.getValue());
					} else if (profileField.isEmail()) {
						if (!Utility.isValidEmail(evtUserExtra.getValue())) {
							Utility.showAlert(this, evtUserExtra.getParametro().getLabel(this.getApplicationData().LINGUA), 
									this.getString(R.string.invalid_mail_field_message), new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialogInterface, int i) {
						            dialogInterface.dismiss();
						        }
						    });
							return false;
						}
						this.evtUser.setEmail(evtUserExtra.getValue());
					} else if(profileField.isPassword()) {
						this.evtUser.setPass(evtUserExtra.getValue());
					} else {
						// Fields that are not built-in user columns go into extraDati and are
						// saved with the user.
						this.evtUser.extraDati().add(evtUserExtra);
					}
				}
			}
		}
		
		// The social handles are copied on every save, whether or not they changed.
		EditText etInstagram = (EditText)findViewById(R.id.etInstagram);
		this.evtUser.setInstagram(etInstagram.getText().toString());
		EditText etTwitter = (EditText)findViewById(R.id.etTwitter);
		this.evtUser.setTwitter(etTwitter.getText().toString());
		EditText etLinkedIn = (EditText)findViewById(R.id.etLinkedIn);
		this.evtUser.setLinkedin(etLinkedIn.getText().toString());
		EditText etFacebook = (EditText)findViewById(R.id.etFacebook);
		this.evtUser.setFacebook(etFacebook.getText().toString());
		
		// clear the picture url if the picture was deleted during editing
		if (deleteFotoOnExit)
			this.evtUser.setPictureUrl("");
		
		return true;
	}
	
	/**
	 * Click entry point for the change-picture button; it asks where the photo should come from.
	 */
	public void foto(View v) {
		fotoQuestion();
	}
	
	/**
	 * After confirmation, hides the delete button, marks the picture for clearing and the profile
	 * as changed, and redraws the header with initials.
	 */
	public void deleteFoto(View v){
		// the picture url is cleared on save, see getItems()
		Utility.showInputDialog(this, R.string.remove_profile_picture_confirm,
				null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						btnDeletePicture.setVisibility(View.GONE);
						deleteFotoOnExit = true;
						changesFound = true;
						buildProfileHeader();
					}
				}, null);
	}

	/**
	 * Handles the camera permission request by repeating whichever MediaUtils action was recorded;
	 * other request codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
		// 4: camera permission request; 2: take photo; 8: pick from gallery
		if (requestCode == PermissionsUtils.REQUEST_CAMERA) {
			// mediaUtilsRequestedCode was set by fotoQuestion, so this retries the exact action
			// the user chose; any other recorded value does nothing.
			switch (this.mediaUtilsRequestedCode) {
			case MediaUtils.ACTION_TAKE_PHOTO:
				this.mediaUtils.takePhoto(this);
				break;
			case MediaUtils.ACTION_PICK_PICTURE:
				this.mediaUtils.pickPicture(this);
				break;
			default:
				break;
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Offers take-photo, gallery or cancel. Take-photo and gallery record their return value for
	 * the permission retry.
	 */
	private void fotoQuestion() {
		new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage(R.string.foto_mode)
				.setPositiveButton(R.string.scatta, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mediaUtilsRequestedCode = mediaUtils.takePhoto(ProfileActivity.this);
					}
		        }).setNeutralButton(R.string.gallery, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mediaUtilsRequestedCode = mediaUtils.pickPicture(ProfileActivity.this);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();

	}
	
	/**
	 * Dispatches results to the Facebook callback manager, the media utils (successful
	 * results only) and finally to the LinkedIn session manager.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// MediaUtils sees only RESULT_OK results. The first handler that claims the request stops
		// the chain. LinkedIn and the superclass see a result only when neither Facebook nor
		// MediaUtils took it.
			
		if (callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data)){
			//do nothing
		} 
		//Call the MediaUtils.onActivityResult to check if you can handle the current request.
		else if (resultCode == RESULT_OK && this.mediaUtils.onActivityResult(requestCode, data)){
			//do nothing
		} else {
			LISessionManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shows the chosen file right away as a round drawable without a border and marks the profile
	 * as changed, so salva will save.
	 */
	private void updateProfilePicture(final File f) {

		Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
		
		// Measuring with zero specs (unspecified) gives the view a width even before it has been
		// laid out.
		ivProfilePicture.measure(0, 0);
		int width = ivProfilePicture.getMeasuredWidth();
		
		TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(
				FontSettings.getFontNormal(getDigiventsContext()))
				.beginConfig()
				.width(width)
				.height(width)
				.withBorder(0, 0, 0)
		        .endConfig()
		        .round();
		TextDrawable drawable = mDrawableBuilder.build(bmp);
        ivProfilePicture.setImageDrawable(drawable);

	    this.changesFound = true;
	}

	/**
	 * Uploads the photo under a per-user name. On success it refreshes the image loader caches and
	 * stores the returned URL on evtUser; on error it only shows a toast.
	 */
	private void uploadProfilePicture(final File f) {
		
		// For example, user id 42 gives "Foto/UserProfiles/42_picture_profile.jpg".
		String tgtFileName = getApplicationData().ID_USER() + "_picture_profile.jpg";
		File tgtFilePath = new File("Foto/UserProfiles/" + tgtFileName);
		final ProgressDialog progressDialog = ProgressDialog.show(this, getString(
						R.string.app_name), getString(R.string.please_wait));
        AmazonS3Gateway.upload(this, f, tgtFilePath, new AsyncCallback<String>() {

			@Override
			public void done(String result) {
				//add file to cache
				ImageLoader il = ImageLoader.getInstance();
				DiskCache dc = il.getDiskCache();
				try {
					// The local file is written into the disk cache under the returned URL, so the
					// header can show the new picture without downloading it again.
					File cf = dc.get(result);
					if (cf != null){
						dc.save(result, BitmapFactory.decodeFile(f.getAbsolutePath()));
					} else {
						dc.save(result, BitmapFactory.decodeFile(f.getAbsolutePath()));
					}
				} catch (Exception e) {
					try {
						dc.save(result, null);
					} catch (Exception e1) {
						dc.clear();
					}
				}
				MemoryCache mc = ImageLoader.getInstance().getMemoryCache();
				// Removes the first in-memory entry whose key contains the URL, so the old bitmap
				// is not reused; the loop stops after one removal.
				for (String key : mc.keys()) {
					if (key.contains(result)){
						mc.remove(key);
						break;
					}
				}
				// The new URL reaches the server only when salva later saves evtUser.
				evtUser.setPictureUrl(result);
				progressDialog.dismiss();
			}

			@Override
			public void error(Exception ex) {
				progressDialog.dismiss();
				Utility.showToast(ProfileActivity.this, getString(R.string.download_error));
			}
       	
        });
		
	}

	/**
	 * Called by MediaUtils with the resulting file path. A missing file is ignored. Otherwise the
	 * picture is shown, uploaded and made deletable, and any pending deletion is cancelled.
	 */
	@Override
	public void photoTaken(String photoPath) {
		final File f = new File(photoPath);
        	
		if (f.exists()) {
			updateProfilePicture(f);
			uploadProfilePicture(f);
			btnDeletePicture.setVisibility(View.VISIBLE);
			// A new photo overrides an earlier delete, so getItems will not clear the URL that the
			// upload sets.
			deleteFotoOnExit = false;
		}
	}
	
	/**
	 * Attached to the social-handle fields; any text change, including programmatic setText, marks
	 * the profile as changed.
	 */
	private class CustomTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			changesFound = true;
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
		
	}
	
}
