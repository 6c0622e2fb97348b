/*
 * Builds a networking screen with up to three swipeable pages: chat-enabled participants, recent
 * chats, and exchanged contacts. Which pages exist depends on intent extras, config flags and
 * whether the logged user is the event's help desk user. onCreate sets the chatEnabled and
 * leadRetrievalEnabled flags, styles the tab header, attaches a TabPagerAdapter whose page count
 * follows those flags, and loads the profile fields that decide which user details each row may
 * show. downloadData fetches all data in the background and then binds the list adapters; later,
 * selecting a page reloads that page's data and moves the bold label and underline to its tab.
 * Page views are inflated once, cached in fields and shared by the pager and the adapter setters,
 * and each page's search box filters whatever adapter its list holds.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.digivents.FontSettings;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.services.DigiventsService;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.EvtUserProfile;
import com.raltalix.digivents.domain.models.EvtUserProfileField;
import com.raltalix.digivents.domain.models.ScambioBiglietti;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.domain.services.EvtUserRecentChatsService;
import com.raltalix.digivents.domain.services.ScambioBigliettiService;
import com.raltalix.digivents.repositories.EvtUserMinimalRepository;
import com.raltalix.digivents.repositories.EvtUserRecentChatsRepository;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.ui.dialogs.EditMultilineDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Listens to its own ViewPager so that each page change restyles the tab labels and reloads the
 * data of the page that was selected.
 */
public class NetworkingActivity extends DeaActivity implements ViewPager.OnPageChangeListener {
	
	/**
	 * Tab header labels; clicking them calls doShowPartecipanti, doShowChatRecenti or
	 * doShowMyContacts, and onPageSelected restyles them.
	 */
	private TextView						tvChatRecenti;
	private TextView						tvPartecipanti;
	private TextView 						tvMyContacts;
	/**
	 * Page roots created lazily by the inflate methods; they stay null until first inflated and
	 * are then reused both by TabPagerAdapter and by the adapter setters.
	 */
	private LinearLayout					viewParticipants;
	private LinearLayout					viewRecentsChat;
	private ViewGroup 						viewMyContacts;
	/**
	 * One underline drawable moved between the three labels; onCreate recolours its stroke once,
	 * and it is assigned as the background of whichever label is selected.
	 */
	private LayerDrawable					tabIndicator;
	/**
	 * Turns the participants and recent chats pages on; getCount, instantiateItem, onStart,
	 * downloadData and the adapter setters all read it.
	 */
	private boolean							chatEnabled;
	/**
	 * Turns the contacts page and the export share button on; it is cleared when the logged user
	 * is the help desk user.
	 */
	private boolean							leadRetrievalEnabled;
	/**
	 * Shared by every wait dialog in this screen; each new dialog overwrites the reference, and
	 * the matching callback dismisses whatever dialog the field holds at that moment.
	 */
	private ProgressDialog					progressDialog;
	private EvtUser 						user;
	private ViewPager						viewPager;
	/**
	 * Kept in a field so that onStop can dismiss the export menu.
	 */
	private PopupMenu 						mPopupMenu;
	/**
	 * Networking profile fields keyed by custom field key, read by both list adapters to decide
	 * which user details are visible; the field stays null when the database lookup throws.
	 */
	private Map<String, EvtUserProfileField> evtProfileFields;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both extras default to false, so without them the config constants and the user's chat
		// setting decide the pages.
		boolean isOnlyLeadRetrieval = getIntent().getBooleanExtra("ONLY_LEAD_RETRIEVAL", false);
		boolean isOnlyChat = getIntent().getBooleanExtra("ONLY_CHAT", false);
		// The full logged user may be null; the chat flag and the help desk check test for that
		// before they use it.
		this.user = this.getApplicationData().USER_FULL();
		
		// ONLY_CHAT wins over everything. Example: with no extras, LEAD_RETRIEVAL true, NETWORKING
		// true and a user whose isChat() is false, lead retrieval is on and chat is off, so the
		// pager shows only the contacts page.
		this.leadRetrievalEnabled = ! isOnlyChat && (isOnlyLeadRetrieval || getConfigConstants().LEAD_RETRIEVAL);
		this.chatEnabled = isOnlyChat || (! isOnlyLeadRetrieval && getConfigConstants().NETWORKING && user != null && user.isChat());
		setContentView(R.layout.com_raltalix_networking);
		this.viewPager = (ViewPager)findViewById(R.id.view_pager);
		this.tvChatRecenti = (TextView)findViewById(R.id.tv_chat_recenti);
		this.tvPartecipanti = (TextView)findViewById(R.id.tv_partecipanti);
		this.tvMyContacts = (TextView)findViewById(R.id.tv_my_contacts);
		
		// SPECIFICO EVENTO 591
		if (getApplicationData().ID_EVENTO() == 591) {
			this.tvPartecipanti.setText(R.string.partecipants_591);
		}
		// FINE SPECIFICO EVENTO 591
		
		int width = Math.round(2.5f*Utility.getDensity(this));
		this.tabIndicator = (LayerDrawable)ContextCompat.getDrawable(this, R.drawable.sliding_tab_indicator);
		// The underline layer of the tab indicator is recoloured with the action bar text colour,
		// so the indicator matches the header labels.
		GradientDrawable d = (GradientDrawable)tabIndicator.findDrawableByLayerId(R.id.li_tab_indicator);
		d.setStroke(width, ThemeSettings.ActionBar.textColor(getDigiventsContext()));

		// The initial styling marks participants as selected because the pager opens on page 0,
		// and onPageSelected is not called for that first page.
		this.tvPartecipanti.setTypeface(null, Typeface.BOLD);
		this.tvPartecipanti.setBackground(tabIndicator);
		
		this.tvChatRecenti.setBackground(null);
		this.tvMyContacts.setBackground(null);
		
		// The labels are upper-cased once here; getPageTitle upper-cases its own strings
		// separately.
		this.tvPartecipanti.setText(this.tvPartecipanti.getText().toString().toUpperCase());
		this.tvChatRecenti.setText(this.tvChatRecenti.getText().toString().toUpperCase());
		this.tvMyContacts.setText(this.tvMyContacts.getText().toString().toUpperCase());
		
		Utility.setTextViewTypeface(this.tvPartecipanti);
		Utility.setTextViewTypeface(this.tvChatRecenti);
		Utility.setTextViewTypeface(this.tvMyContacts);

		// The tab bar takes the action bar fill colour, and every text inside it takes the action
		// bar text colour.
		LinearLayout llButtons = (LinearLayout) findViewById(R.id.ll_buttons);
		llButtons.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getDigiventsContext()));
		Utility.setViewGroupTextColor(llButtons, ThemeSettings.ActionBar.textColor(getDigiventsContext()));

		/* USER LOGGED IS THE HELPDESK USER OF THIS EVENT? */
		boolean isUserHelpDesk = false;
		// The help desk user is the "ID EVT USER" value of the first object of the help desk type;
		// the checks before it skip a missing type, a missing or empty object list, or a missing
		// key.
		TipoOggetto to = getApplicationData().findToHelpDesk();
		// NULL SAFE
		if (to != null && to.getOggetti() != null && !to.getOggetti().isEmpty() && ((Map) to.getOggetti().get(0)).containsKey("ID EVT USER")) {
			// The map value is turned into text and then parsed, so it works whether it was stored
			// as a number or as a string.
			long idUser = Long.parseLong(((Map)to.getOggetti().get(0)).get("ID EVT USER").toString());
			if (user != null && user.getId() == idUser) {
				isUserHelpDesk = true;
			}
			else {
				isUserHelpDesk = false;
			}
		}
		// The help desk user always gets chat and never gets lead retrieval, whatever the extras
		// and config said.
		if (isUserHelpDesk) {
			this.leadRetrievalEnabled = false;
			this.chatEnabled = true;
		}

		// Hidden labels keep the header in line with getCount, which counts the same two flags.
		if (!this.leadRetrievalEnabled) {
			this.tvMyContacts.setVisibility(View.GONE);
		}
		if (!this.chatEnabled) {
			this.tvChatRecenti.setVisibility(View.GONE);
			this.tvPartecipanti.setVisibility(View.GONE);
		}
		// The adapter is attached only after the flags are final, because getCount and
		// instantiateItem read them.
		TabPagerAdapter adapter = new TabPagerAdapter() ;
		this.viewPager.addOnPageChangeListener(this);
		this.viewPager.setAdapter(adapter);

		// Only fields of the networking profile are loaded; the map keeps the last field seen for
		// each custom field key.
		Map<String, Object> findParams = new HashMap<String, Object>();
		findParams.put("evtUserProfileName",EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString() );
		try {
			List<EvtUserProfileField> profileFields = getDigiventsContext().getDbHelper().find(EvtUserProfileField.class, findParams);
			evtProfileFields = new HashMap<String, EvtUserProfileField>();
			for ( EvtUserProfileField profileField : profileFields) {
				evtProfileFields.put(profileField.getCustomFieldKey(), profileField);
			}
		} catch (Exception e) {
			// void
		}

		// Starts the first download; the adapters are bound in its onPostExecute.
		downloadData();
	}
	
	/**
	 * Runs the three downloads in one background task and returns true on success or the caught
	 * exception, so onPostExecute can tell the outcomes apart without another field.
	 */
	private void downloadData() {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				progressDialog = Utility.showWaitDialog(NetworkingActivity.this, true);
			}
			@Override
			protected Object doInBackground(Void... params) {
				Object o;
				// The loads run in order: users, then recent chats, then exchanged contacts. An
				// exception in one of them skips the rest and becomes the result.
				try {					
				    // download EvtUserMinimal
				    EvtUserMinimalService.load( NetworkingActivity.this);
				    // download ChatRecenti
                    if (NetworkingActivity.this.chatEnabled) {
				        EvtUserRecentChatsService.load(NetworkingActivity.this );
				    }
				    // download LeadRetrieval
					if (getConfigConstants().LEAD_RETRIEVAL) {
						// This load is gated by the LEAD_RETRIEVAL constant rather than by
						// leadRetrievalEnabled, and the same test gates setMyContactsAdapter in
						// onPostExecute.
						ScambioBigliettiService sbService = NetworkingActivity.this.getDigiventsContext().getDomainService(ScambioBigliettiService.class);
						sbService.load();
					}
					// The value is a Boolean only to mark success; onPostExecute checks just for
					// an Exception.
					o = true;
				} catch (Exception e) {
					o = e;
				}
				return(o);
			}
			@Override
			protected void onPostExecute(Object result) {
				// The adapters are bound even after a failure, reading whatever the repositories
				// and database already hold.
				progressDialog.dismiss();
				if (NetworkingActivity.this.chatEnabled) {
					setUsersAdapter();
				}
				if (NetworkingActivity.this.getConfigConstants().LEAD_RETRIEVAL) {
					setMyContactsAdapter();
				}
				// The error toast is shown when doInBackground failed or the device is
				// offline.
				if (result instanceof Exception || !IoUtils.isNetworkConnected(getDigiventsContext())) {
					Utility.showToast(NetworkingActivity.this, getString(R.string.download_error));
               	}
			}
		}.execute();
	}

    /**
     * Shows the recent chats list, or the empty label when the repository is empty. With more than
     * 10 chats the search box is shown, and for events 588 and 591 the list is sorted by name.
     */
    private void setRecentChatsAdapter() {
        inflateViewRecentsChat();
        ListView lvRecentsChat = (ListView) viewRecentsChat.findViewById(R.id.lv_chat_recenti);
        TextView lblNoRecentsChatAvailable = (TextView) viewRecentsChat.findViewById(R.id.lbl_no_recents_chat_available);
        if (EvtUserRecentChatsRepository			
				.instance(getDigiventsContext()).isEmpty()) {
			lvRecentsChat.setVisibility(View.GONE);
			lblNoRecentsChatAvailable.setVisibility(View.VISIBLE);
			lblNoRecentsChatAvailable.setTextColor(ThemeSettings.textColorDefault(getDigiventsContext()));
        }
        else {
			inflateViewRecentsChat();
			EditText etSearch = (EditText)viewRecentsChat.findViewById(R.id.etSearch);
			// Example: 10 recent chats hide the search box and 11 keep it visible.
			if (EvtUserRecentChatsRepository.instance(getDigiventsContext()).getSize() <= 10) { 
				etSearch.setVisibility(View.GONE);
			}

            List<EvtUserMinimal> recentChats = EvtUserRecentChatsRepository.instance(getDigiventsContext()).getData();
            // SPECIFICO EVENTO 588 591
			if (getApplicationData().ID_EVENTO() == 588 || getApplicationData().ID_EVENTO() == 591) {
                // Orders by accent-stripped surname, then by first name when surnames tie.
                // String.compareTo compares character codes, so "Zeta" sorts before "alfa".
                Collections.sort(recentChats, new Comparator<EvtUserMinimal>() {
                    @Override
                    public int compare(EvtUserMinimal lhs, EvtUserMinimal rhs) {
                        String lhsOrder = Utility.stripAccent(lhs.getCognome()) ;
                        String rhsOrder = Utility.stripAccent(rhs.getCognome()) ;
                        int res = lhsOrder.compareTo(rhsOrder);
                        if (res == 0) {
                            lhsOrder = Utility.stripAccent(lhs.getNome()) ;
                            rhsOrder = Utility.stripAccent(rhs.getNome()) ;
                            res = lhsOrder.compareTo(rhsOrder);
                        }
                        return res;
                    }
                });
            }
            // FINE SPECIFICO EVENTO 588 591
			RecentsUserChatAdapter pa = new RecentsUserChatAdapter(recentChats);
			// The list is shown and the empty label hidden only on this branch; the empty branch
			// above does the opposite.
			lvRecentsChat.setAdapter(pa);
			lvRecentsChat.setVisibility(View.VISIBLE);
			lblNoRecentsChatAvailable.setVisibility(View.GONE);
        }
        // The typeface is applied to the empty label on both branches.
        Utility.setTextViewTypeface(lblNoRecentsChatAvailable);
    }

	/**
	 * Reloads users from the repository, keeps only the chat-enabled ones that are not hostesses
	 * and not the logged user, and then binds a ParticipantsAdapter to the participants list.
	 */
	private void setUsersAdapter() {
		inflateViewParticipants();

		EvtUserMinimalRepository userRepository = new EvtUserMinimalRepository(getDigiventsContext());
		List<EvtUserMinimal> users = userRepository.load();
		// TOLGO DALLA LISTA GLI UTENTI CHE NON HANNO ATTIVO LA CHAT, LE HOSTESS E ME STESSO
		for (int i=users.size()-1; i>=0; i--) {
			// The loop runs from the end so that remove(i) shifts only entries already checked;
			// for example, with 5 users, removing index 3 leaves indexes 0 to 2 still to visit.
			if (!users.get(i).isChat() || users.get(i).getId() == user.getId() || users.get(i).isHostess()) {
				users.remove(i);
			}
		}
		EditText etSearch = (EditText)viewParticipants.findViewById(R.id.etSearch);
		// The search box is hidden for 10 or fewer users; otherwise it is emptied so the new
		// unfiltered list is not paired with stale text.
		if (users.size() <= 10) { 
			etSearch.setVisibility(View.GONE);
		} else {
			etSearch.setText("");
        }
		// SPECIFICO EVENTO 588 591
		if (getApplicationData().ID_EVENTO() == 588 || getApplicationData().ID_EVENTO() == 591) {
            // The same surname-then-first-name order as the recent chats list, applied only for
            // events 588 and 591.
            Collections.sort(users, new Comparator<EvtUserMinimal>() {
                @Override
                public int compare(EvtUserMinimal lhs, EvtUserMinimal rhs) {
                    String lhsOrder = Utility.stripAccent(lhs.getCognome()) ;
                    String rhsOrder = Utility.stripAccent(rhs.getCognome()) ;
                    int res = lhsOrder.compareTo(rhsOrder);
                    if (res == 0) {
                        lhsOrder = Utility.stripAccent(lhs.getNome()) ;
                        rhsOrder = Utility.stripAccent(rhs.getNome()) ;
                        res = lhsOrder.compareTo(rhsOrder);
                    }
                    return res;
                }
            });
        }
        // FINE SPECIFICO EVENTO 588 591

		ParticipantsAdapter pa = new ParticipantsAdapter(users);
		ListView lvParticipants = (ListView)viewParticipants.findViewById(R.id.lv_participants);
		// Each call replaces the adapter, so a filter typed earlier does not carry over to the new
		// list.
		lvParticipants.setAdapter(pa);
	}
	
	/**
	 * Asks the card exchange service for the contact list and binds it in the success callback;
	 * the page view is inflated first so the callback can find its list and search box.
	 */
	private void setMyContactsAdapter() {
		inflateViewMyContacts();
		ScambioBigliettiService sbService = getDigiventsContext().getDomainService(ScambioBigliettiService.class);
        sbService.getEvtUserList(new TaskCompleteHandler<List< EvtUserMinimal>>() {
            @Override
            protected void success(List< EvtUserMinimal> result) {
            	// SPECIFICO EVENTO 588 591
                if (getApplicationData().ID_EVENTO() == 588 || getApplicationData().ID_EVENTO() == 591) {
                    Collections.sort(result, new Comparator<EvtUserMinimal>() {
                        @Override
                        public int compare(EvtUserMinimal lhs, EvtUserMinimal rhs) {
                            String lhsOrder = Utility.stripAccent(lhs.getCognome()) ;
                            String rhsOrder = Utility.stripAccent(rhs.getCognome()) ;
                            int res = lhsOrder.compareTo(rhsOrder);
                            if (res == 0) {
                                lhsOrder = Utility.stripAccent(lhs.getNome()) ;
                                rhsOrder = Utility.stripAccent(rhs.getNome()) ;
                                res = lhsOrder.compareTo(rhsOrder);
                            }
                            return res;
                        }
                    });
                }
                // FINE SPECIFICO EVENTO 588 591
        		EditText etSearch = (EditText)viewMyContacts.findViewById(R.id.etSearch);
        		// The search box is hidden for 10 or fewer contacts; unlike the participants page,
        		// it is not emptied when shown.
        		if (result.size() <= 10) { 
        			etSearch.setVisibility(View.GONE);
        		}
        		// MyContactListAdapter reuses the participants row binding and filter, but with
        		// the swipe-to-delete layout.
        		MyContactListAdapter pa = new MyContactListAdapter(result);
        		ListView lvMyContacts = (ListView)viewMyContacts.findViewById(R.id.lv_my_contacts);
        		lvMyContacts.setAdapter(pa);
            }

            @Override
            protected void failure(Exception e) {
                // A failure is passed to the app's error tracing and notification helper, and the
                // current adapter stays in place.
                Utility.traceAndNotifyError(getDigiventsContext(), e, false);
            }
        });
	}

    /**
     * Rebinds the visible page whenever the activity comes back, for example after a chat, a
     * profile or a new contact. Page 0 is participants when chat is on and contacts otherwise,
     * matching instantiateItem; page 1 is not rebound here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.viewPager.getCurrentItem() == 0) { // PARTECIPANTI
            if (this.chatEnabled) {
                setUsersAdapter();
            }
            else { // ONLY LEAD RETRIEVAL
                setMyContactsAdapter();
            }
        }
        else if (this.viewPager.getCurrentItem() == 2) { // MY CONTACT
            setMyContactsAdapter();
        }
    }

    @Override
    protected void onStop() {
        // The export menu is dismissed so it does not stay open after the activity leaves the
        // screen.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
        super.onStop();
    }

    /**
     * Returns true only when lead retrieval is on and a logged user with a non-empty email exists.
     */
    @Override
	protected boolean showShareButton() {
		EvtUser user = getDigiventsContext().getApplicationData().USER_FULL();
		// If Lead retrieval is enabled, user must be logged and have a non-empty email.
		return(this.leadRetrievalEnabled && (user != null && ! user.getEmail().isEmpty()));
	}
    
    /**
     * Builds the export menu from the shared share menu: it hides the bookmark and share items and
     * renames download to the lead export action. Only the download item is handled.
     */
    @Override
    protected void buildPopupMenu(View view) {
    	if (this.leadRetrievalEnabled) {
		    this.mPopupMenu = new PopupMenu(NetworkingActivity.this, view);
		    this.mPopupMenu.inflate(R.menu.share_button_menu);
		    MenuItem item = this.mPopupMenu.getMenu().findItem(R.id.add_to_bookmarks);
		    if (item != null) {
		    	item.setVisible(false);
		    }
		    item = this.mPopupMenu.getMenu().findItem(R.id.share);
		    if (item != null) {
		    	item.setVisible(false);
		    }
		    item = this.mPopupMenu.getMenu().findItem(R.id.download);
		    if (item != null) {
		    	item.setTitle(getString(R.string.export_leads));
		    }
		    mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		        public boolean onMenuItemClick(MenuItem item) {
		        	boolean menuEvasa = false;
		        	// Download opens a dialog asking for an email address; the logged user's email
		        	// is passed as the fragment tag.
		        	if ( item.getItemId() == R.id.download) {
		        		final EvtUser user = getDigiventsContext().getApplicationData().USER_FULL();
		    		    final String userKey = user.getUserKey();

						EditMultilineDialogFragment fragment = new EditMultilineDialogFragment();
						fragment.setListener(new EditMultilineDialogFragment.DialogListener() {
							@Override
							public boolean onDialogPositiveClick(String value) {
								// An invalid address shows an alert and returns true, while a sent
								// request returns false; the dialog fragment decides what these
								// values mean for closing.
								if (!Utility.isValidEmail(value)) {
									Utility.showAlert(NetworkingActivity.this, R.string.invalid_mail_field_message);
									return(true);
								}
								String authCookie = getDigiventsContext().getPrefHelper().authCookie();
								String lan = getDigiventsContext().getApplicationData().LINGUA;
								// The trimmed copy is used only in the success toast; the request
								// receives the value as typed.
								final String email = value.trim();

								// Sends the auth cookie, the user key, the address and the app
								// language; enqueue runs the call asynchronously and Retrofit
								// delivers the callbacks on the main thread on Android.
								Call<ServiceResponse<Boolean>> call = ServiceFactory.getApiService().exportContacts(authCookie, userKey, value, lan);

								call.enqueue(new retrofit2.Callback<ServiceResponse<Boolean>>() {
									@Override
									public void onResponse(Call<ServiceResponse<Boolean>> call, Response<ServiceResponse<Boolean>> response) {
										// Success needs both result true and status "ok", compared
										// case-insensitively. A missing body shows the sending
										// error, and anything else shows the server's error text.
										if (response.body() == null) {
											Utility.showAlert(NetworkingActivity.this, R.string.leads_sending_error);
										}
										else if (response.body().result && response.body().status.equalsIgnoreCase("ok")) {
											String message = getString(R.string.leads_sent);
											message = message.replace("${email}", email);
											Utility.showToast(NetworkingActivity.this, message);
										}
										else {
											Utility.showAlert(NetworkingActivity.this, response.body().error);
										}
									}

									@Override
									public void onFailure(Call<ServiceResponse<Boolean>> call, Throwable t) {
										// A transport failure shows the same sending error as a
										// missing response body.
										Utility.showAlert(NetworkingActivity.this, R.string.leads_sending_error);
									}
								});
								return(false);
							}
							@Override
							public void onDialogNegativeClick() {
								// void
							}

							@Override
							public String getDialogTitle() {
								return(NetworkingActivity.this.getString(R.string.eads_export_title));
							}
						});
		    		    // Showing the dialog ends this click; menuEvasa reports it as handled.
		    		    fragment.show(NetworkingActivity.this.getFragmentManager(), user.getEmail());
		                menuEvasa = true;
		        	}
		            return(menuEvasa);
		        }
		    });
		    this.mPopupMenu.show();
	    }
    }
    
	/**
	 * This screen hides the header image.
	 */
	@Override
	public boolean showHeaderImage() {
		return(false);
	}
	
	/**
	 * Only chat-message pushes are handled; the action is compared case-insensitively. The
	 * notification that opened the screen is removed before the recent chats are refreshed.
	 */
	@Override
	protected void onPushMessageReceived(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase("com.digivents.action.CHAT_MESSAGE_RECEIVED")) {
			// Cancello la notifica che mi ha portato qui
			if( intent.hasExtra("notificationId")) {
				// The default of 0 is never used, because the extra's presence is checked first.
				Utility.deleteNotification(getDigiventsContext(), intent.getIntExtra("notificationId", 0));
			}
			refreshChatRecenti();
		}
	}
	
	@Override
	protected void onPushMessageOpened(Context context, Intent intent) {
		// An opened chat notification also refreshes the recent chats, so read messages update the
		// list and its badges.
		if (intent.getAction().equalsIgnoreCase("com.digivents.action.CHAT_MESSAGE_OPENED")) {
			refreshChatRecenti();
		}
	}
	
	/**
	 * Reloads the recent chats and rebinds their page in the callback, which runs after the data
	 * has been stored.
	 */
	private void refreshChatRecenti() {
		EvtUserRecentChatsService.load( this, new AsyncCallback< Boolean>() {
			@Override
			public void done(Boolean result) {
				setRecentChatsAdapter();
			}
		});
	}
	
	/**
	 * The boxed id is unboxed, so ChatActivity receives a primitive long under "idUser".
	 */
	private void caseChat(Long idSender) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("idUser", idSender.longValue() );
		startActivity(intent);
	}
	
	/**
	 * Header label clicks only move the pager; onPageSelected does the restyling and loading. The
	 * positions are fixed: 0 is participants, 1 is recent chats, 2 is contacts.
	 */
	public void doShowChatRecenti(View v) {
		this.viewPager.setCurrentItem(1);
	}
	public void doShowPartecipanti(View v) {
		this.viewPager.setCurrentItem(0);
	}
	public void doShowMyContacts(View v) {
		this.viewPager.setCurrentItem(2);
	}
	
	/**
	 * A fresh menu is built on each row click, and its listener is bound to the clicked user's id.
	 */
	private void showMenu(View v, Long idUser) {
		PopupMenu menu = new PopupMenu(NetworkingActivity.this, v);
	    menu.setOnMenuItemClickListener(new OnNetworkingMenuItemClickListener(idUser));
	    menu.inflate(R.menu.com_raltalix_partecipant);
	    menu.show();
	}

	/**
	 * Opens the profile with the user id under "id"; every caller in this screen passes false for
	 * IS_NEW_CONTACT.
	 */
	private void viewUserProfile(long userId, boolean isNewContact) {
		Intent intent = new Intent(this, ViewProfileActivity.class);
	    intent.putExtra("id", userId);
	    intent.putExtra("IS_NEW_CONTACT", isNewContact);
	    startActivity(intent);
	}
	/**
	 * Carries the selected user id into the shared participants menu handler.
	 */
	private class OnNetworkingMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
		private long mSelectedIdUser = 0;
		
		public OnNetworkingMenuItemClickListener( long selectedIdUser) {
			mSelectedIdUser = selectedIdUser;
		}
        @Override
        public boolean onMenuItemClick(MenuItem item) {
        	if (item.getItemId() == R.id.miProfile) {
				viewUserProfile(mSelectedIdUser, false);
			}
        	else if (item.getItemId() == R.id.miChat) {
				Intent intent = new Intent(NetworkingActivity.this, ChatActivity.class);
			    intent.putExtra("idUser", mSelectedIdUser);
			    startActivity(intent);
        	}
        	// Returns true for every item, so the click is consumed even when it matches neither
        	// item.
        	return true;
        }
    }
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// void
	}
	/**
	 * The selected label gets the bold font at 15sp and the others the normal font at 12sp, the
	 * underline moves to the selected label, and then that page's data is reloaded.
	 */
	@Override
	public void onPageSelected(int position) {
		switch (position) {
			case 0:
				this.tvChatRecenti.setTypeface(FontSettings.getFontNormal(getDigiventsContext()), Typeface.NORMAL);
				this.tvChatRecenti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				this.tvPartecipanti.setTypeface(FontSettings.getFontBold(getDigiventsContext()), Typeface.BOLD);
				this.tvPartecipanti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				this.tvMyContacts.setTypeface(FontSettings.getFontNormal(getDigiventsContext()), Typeface.NORMAL);
				this.tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

				this.tvChatRecenti.setBackground(null);
				this.tvPartecipanti.setBackground(this.tabIndicator);
				this.tvMyContacts.setBackground(null);
				
				setUsersAdapter();
				break;

			case 1:
				this.tvChatRecenti.setTypeface(FontSettings.getFontBold(getDigiventsContext()), Typeface.BOLD);
				this.tvPartecipanti.setTypeface(FontSettings.getFontNormal(getDigiventsContext()), Typeface.NORMAL);
				this.tvMyContacts.setTypeface(FontSettings.getFontNormal(getDigiventsContext()), Typeface.NORMAL);
				
				this.tvChatRecenti.setBackground(this.tabIndicator);
				this.tvChatRecenti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				this.tvPartecipanti.setBackground(null);
				this.tvPartecipanti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				this.tvMyContacts.setBackground(null);
				this.tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				
				// The wait dialog is dismissed in both done and error of the load callback below.
				this.progressDialog = Utility.showWaitDialog(NetworkingActivity.this, true);
				refreshChatRecenti();
				EvtUserRecentChatsService.load(NetworkingActivity.this, new AsyncCallback< Boolean>() {
					@Override
					public void done(Boolean isLoaded) {
						progressDialog.dismiss();
						setRecentChatsAdapter();
						// Rebinding uses stored data; when the device is offline the download
						// error toast is also shown.
						if (!IoUtils.isNetworkConnected(getDigiventsContext()) ) {
							Utility.showToast(NetworkingActivity.this, getString(R.string.download_error));
		               	}
					}
					@Override
					public void error(Exception e) {
						progressDialog.dismiss();
					}
				});
				break;
				
			case 2:
				this.tvChatRecenti.setTypeface(FontSettings.getFontNormal(getDigiventsContext()), Typeface.NORMAL);
				this.tvChatRecenti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				this.tvPartecipanti.setTypeface(FontSettings.getFontNormal(getDigiventsContext()), Typeface.NORMAL);
				this.tvPartecipanti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				this.tvMyContacts.setTypeface(FontSettings.getFontBold(getDigiventsContext()), Typeface.BOLD);
				this.tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
								
				this.tvChatRecenti.setBackground(null);
				this.tvPartecipanti.setBackground(null);
				this.tvMyContacts.setBackground(this.tabIndicator);

				// Reloads the exchanged cards and rebinds the contacts list on success; complete()
				// dismisses the dialog whatever the outcome.
				this.progressDialog = Utility.showWaitDialog(NetworkingActivity.this, true);
				ScambioBigliettiService sbService = getDigiventsContext().getDomainService(ScambioBigliettiService.class);
				sbService.load(new TaskCompleteHandler<List<ScambioBiglietti>>() {
					@Override
					public void success(List<ScambioBiglietti> result) {
						setMyContactsAdapter();
						if (!IoUtils.isNetworkConnected(getDigiventsContext()) ) {
							Utility.showToast(NetworkingActivity.this, getString(R.string.download_error));
	               		}
					}
					@Override
					protected void complete() {
						progressDialog.dismiss();
					}
				});
				break;
		}
	}
	@Override
	public void onPageScrollStateChanged(int state) {
		// void
	}
	/**
	 * Maps pager positions to the cached page views. Position 0 holds participants when chat is on
	 * and contacts otherwise, so a contacts-only setup has a single page.
	 */
	private class TabPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			 ViewGroup  view = null;
			 if (position == 0) {
				 if (NetworkingActivity.this.chatEnabled) {
					 inflateViewParticipants();
					 collection.addView(viewParticipants);
					 view = viewParticipants;
				 }
				 else {
					 inflateViewMyContacts();
					 collection.addView(viewMyContacts);
					 view = viewMyContacts;
				 }
			 }
			 else {
				 switch (position) {
					case 1:
						inflateViewRecentsChat();
				        collection.addView(viewRecentsChat);
				        view = viewRecentsChat;
				        break;
				    case 2:
					   inflateViewMyContacts();
				       collection.addView(viewMyContacts);
				       view = viewMyContacts;
				       break;
				 }
			 }
			 return view;
		}
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			// Only detaches the view; the field still holds it, so a later instantiateItem adds
			// the same view back with its listeners and adapter.
			collection.removeView((View) view);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the view objects themselves, so identity is enough.
			return view == object;
		}
		
		@Override
		public int getCount() {
			// Example: chat and lead retrieval give 3 pages, chat only gives 2, lead only gives 1,
			// neither gives 0.
			int pageCount = 0;
			if (NetworkingActivity.this.chatEnabled) {
				pageCount += 2;
			}
			if (NetworkingActivity.this.leadRetrievalEnabled) {
				pageCount += 1;
			}
			return pageCount;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow fixed positions, matching the header labels rather than the actual
			// page count.
			String s;
			switch (position) {
			case 0:
				s = getString(R.string.partecipants_only).toUpperCase();
				break;
			case 1:
				s = getString(R.string.recent_messages).toUpperCase();
				break;
			case 2:
				s = getString(R.string.my_contacts).toUpperCase();
				break;
			default:
				s = "";
				break;
			}
			return (s);
		}
	}
	/**
	 * Keeps the full list in dataSource and the displayed subset in filteredDataSource; getCount
	 * and getItem read only the subset, and the filter rebuilds it from the full list.
	 */
	class ParticipantsAdapter extends ArrayAdapter<EvtUserMinimal> {
        private List<EvtUserMinimal> dataSource = new ArrayList<EvtUserMinimal>();
        private List<EvtUserMinimal> filteredDataSource;

        ParticipantsAdapter(List<EvtUserMinimal> data) {
            super(NetworkingActivity.this, 0, data);
            this.dataSource.addAll(data);
            this.filteredDataSource = new ArrayList<EvtUserMinimal>();
            this.filteredDataSource.addAll(data);
        }
        /**
         * Overridden by MyContactListAdapter so the same binding code fills its swipe layout.
         */
        protected int getLayoutResId() {
            return  R.layout.com_raltalix_simple_tworow_layout;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row tags itself, and a recycled row is fetched back through that tag, which is
            // the same view.
            View v = convertView;
            if (v == null) {
                v = NetworkingActivity.this.getLayoutInflater().inflate(getLayoutResId(), parent, false);
                v.setTag(v);
            }
            else {
            	v = (View)convertView.getTag();
            }
			TextView tvText = (TextView)v.findViewById(R.id.tvSimpleDescrizione);
			TextView tvText2 = (TextView)v.findViewById(R.id.tvSimpleDescrizione2);
			final ImageView ivImage = (ImageView)v.findViewById(R.id.ivSimpleIcon);
			final TextAwesome ivFaIcon = (TextAwesome)v.findViewById(R.id.ivFaIcon);
            // API 23 and later use setBackground; older versions use the older
            // setBackgroundDrawable.
            Drawable gd = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                v.setBackground(gd);
            }
            else {
                v.setBackgroundDrawable(gd);
            }
            Utility.setViewGroupTextColor((ViewGroup)v,ThemeSettings.Cell.textColor(getDigiventsContext()));
			
			EvtUserMinimal item = getItem(position);

			String descrizione2 = "";

			// The profile field lookups are repeated for every row; a missing or invisible field
			// hides that detail.
			EvtUserProfileField fieldUsername = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString());
			EvtUserProfileField fieldLastName = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
			EvtUserProfileField fieldFirstName = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
			EvtUserProfileField fieldCompany = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
			EvtUserProfileField fieldRole = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());

			// Example: with the first name "F" visible and the last name hidden, the title is "F "
			// and is shown trimmed as "F". With both hidden, the username is used if visible, else
			// the title is empty.
			String cognome = (fieldLastName != null && fieldLastName.isVisible()) ? item.getCognome() : "";
			String nome = (fieldFirstName != null && fieldFirstName.isVisible()) ? item.getNome() : "";
			String titolo = nome + " " + cognome;
			if (titolo.trim().isEmpty()) {
				titolo = (fieldUsername != null && fieldUsername.isVisible()) ? item.getUser() : "";
			}
			tvText.setText(titolo.trim());
			String azienda = (fieldCompany != null && fieldCompany.isVisible()) ? item.getAzienda() : "";
			String ruolo = (fieldRole != null && fieldRole.isVisible()) ? item.getRuolo() : "";
			// Company "X" and role "Y" give "X - Y"; with only one of them that one is used, and
			// with neither the second line stays empty.
			if (!azienda.isEmpty() && !ruolo.isEmpty()) {
				descrizione2 = azienda + " - " + ruolo;
			} 
			else if (!azienda.isEmpty() && ruolo.isEmpty()) {
				descrizione2 = azienda;
			} 
			else if (azienda.isEmpty() && !ruolo.isEmpty()) {
				descrizione2 = ruolo;
			}
			// When there is a description but no title, the description moves to the first line
			// and the second line is hidden.
			if  (!descrizione2.isEmpty()) {
				if (titolo.isEmpty()) {
					tvText.setText(descrizione2);
					if (tvText2 != null) {
						tvText2.setVisibility(View.GONE);
					}
				} 
				else {
					if (tvText2 != null && !descrizione2.isEmpty()) {
						tvText2.setText(descrizione2);
						tvText2.setVisibility(View.VISIBLE);
					} 
					else if (tvText2 != null) {
						tvText2.setVisibility(View.GONE);
					}
				}
			} 
			else {
				if (tvText2 != null) {
					tvText2.setVisibility(View.GONE);
				}
			}
			// A failed or cancelled load falls back to the user font icon; a missing URL shows the
			// icon without setting its text.
			String img = item.getPictureUrl();
			if (img != null && !img.isEmpty()) {
				ImageLoader.getInstance().displayImage(img.toString(), ivImage, new ImageLoadingListener() {
			        @Override
			        public void onLoadingStarted(String imageUri, View view) {
			            // void
			        }
			        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						ivImage.setVisibility(View.GONE);
						ivFaIcon.setText(R.string.fa_user);
						ivFaIcon.setVisibility(View.VISIBLE);
			        }
			        @Override
			        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						ivImage.setImageBitmap(loadedImage);
						ivImage.setVisibility(View.VISIBLE);
						ivFaIcon.setVisibility(View.GONE);
			        }
			        @Override
			        public void onLoadingCancelled(String imageUri, View view) {
						ivImage.setVisibility(View.GONE);
						ivFaIcon.setText(R.string.fa_user);
						ivFaIcon.setVisibility(View.VISIBLE);
			        }
			    });
			}
			else {
				ivImage.setVisibility(View.GONE);
				ivFaIcon.setVisibility(View.VISIBLE);
			}
            return v;
        }
        @Override
        public int getCount() {
            return filteredDataSource.size();
        }
        @Override
        public EvtUserMinimal getItem(int position) {
			return (this.filteredDataSource.get(position));
        }
        /**
         * A new Filter is built on each call; Android runs performFiltering on a worker thread and
         * publishResults on the main thread.
         */
        public Filter getFilter() {
            return new Filter() {
                protected FilterResults performFiltering( CharSequence constraint) {
                    FilterResults fr = new FilterResults();
                    // A null constraint returns empty results with null values, which
                    // publishResults turns into an empty list.
                    if (constraint != null) {
                    	List<EvtUserMinimal> res = new ArrayList<EvtUserMinimal>();
                        if (constraint.length() == 0) 
                            res = dataSource;
                        else {
                            // The full name is accent-stripped and lower-cased before matching,
                            // while company, email and role are only lower-cased. For example,
                            // "acme" matches company "ACME Srl".
                            String strContains = Utility.stripAccent( constraint.toString() );
                            strContains = strContains.toLowerCase();
                            for (EvtUserMinimal e : dataSource) {
                            	String strObj = Utility.stripAccent( e.getFullName() );
                                if ( strObj.toLowerCase().contains(strContains) || 
                                		e.getAzienda().toLowerCase().contains(strContains) ||
                                		e.getEmail().toLowerCase().contains(strContains) ||
                                		e.getRuolo().toLowerCase().contains(strContains))
                                	res.add(e);
                            }
                        }
                        fr.count = res.size();
                        fr.values = res;
                    }
                    return(fr);
                }
                // The displayed subset and the ArrayAdapter storage are cleared, and the subset is
                // refilled from the results.
                protected void publishResults( CharSequence constraint, FilterResults results) {
                	List<EvtUserMinimal> res = (List<EvtUserMinimal>) results.values;
                    filteredDataSource.clear();
                    ParticipantsAdapter.this.clear();
                    if (res != null && res.size() > 0) 
                    	filteredDataSource.addAll(res);
                    notifyDataSetChanged();
                }
            };
        }
    }
	/**
	 * Uses an empty list as ArrayAdapter storage and displays the list passed in, not a copy of
	 * it; dataSource keeps the full copy that the filter reads.
	 */
	private class RecentsUserChatAdapter extends ArrayAdapter<EvtUserMinimal> {
        private List<EvtUserMinimal> dataSource = new ArrayList<EvtUserMinimal>();
        private List<EvtUserMinimal> filteredDataSource;
        RecentsUserChatAdapter(List<EvtUserMinimal> data) {
            super(NetworkingActivity.this, 0, new ArrayList<EvtUserMinimal>());
            this.dataSource.addAll(data);
            this.filteredDataSource = data;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = NetworkingActivity.this.getLayoutInflater().inflate(R.layout.com_raltalix_simple_row_layout, parent, false);
                v.setTag(v);
            }
            else {
            	v = (View)convertView.getTag();
            }
			final TextView tvText = (TextView)v.findViewById(R.id.tvSimpleDescrizione);
			TextView tvText2 = (TextView)v.findViewById(R.id.tvSimpleDescrizione2);
			final ImageView ivImage = (ImageView)v.findViewById(R.id.ivSimpleIcon);
			final TextAwesome ivFaIcon = (TextAwesome)v.findViewById(R.id.ivFaIcon);
			final TextAwesome ivFrcciaLista = (TextAwesome) v.findViewById(R.id.ivFrecciaLista);
            v.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
            Utility.setViewGroupTextColor((ViewGroup)v, ThemeSettings.Cell.textColor(getDigiventsContext()));
			EvtUserMinimal item = getItem(position);
			String titolo="";
			String descrizione2 = "";
			EvtUserProfileField fieldUsername = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString());
			EvtUserProfileField fieldLastName = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
			EvtUserProfileField fieldFirstName = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
			EvtUserProfileField fieldCompany = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
			EvtUserProfileField fieldRole = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());

			String cognome = (fieldLastName != null && fieldLastName.isVisible()) ? item.getCognome() : "";
			String nome = (fieldFirstName != null && fieldFirstName.isVisible()) ? item.getNome() : "";
			titolo = nome + " " + cognome;
			if (titolo.trim().isEmpty()) {
				titolo = (fieldUsername != null && fieldUsername.isVisible()) ? item.getUser() : "";
			}
			// Unlike the participants row, this title is set untrimmed, so a first name with a
			// hidden surname keeps its trailing space.
			tvText.setText(titolo);

			String azienda = (fieldCompany != null && fieldCompany.isVisible()) ? item.getAzienda() : "";
			String ruolo = (fieldRole != null && fieldRole.isVisible()) ? item.getRuolo() : "";

			if (!azienda.isEmpty() && !ruolo.isEmpty()) {
				descrizione2 = azienda + " - " + ruolo;
			} else if (!azienda.isEmpty() && ruolo.isEmpty()) {
				descrizione2 = azienda;
			} else if (azienda.isEmpty() && !ruolo.isEmpty()) {
				descrizione2 = ruolo;
			}

			if (tvText2 != null && !descrizione2.isEmpty()) {
				tvText2.setText(descrizione2);
				tvText2.setVisibility(View.VISIBLE);
			} else if (tvText2 != null) {
				tvText2.setVisibility(View.GONE);
			}
			// The photo view is shown by default and switched to the user font icon when there is
			// no URL or the load fails or is cancelled.
			ivFaIcon.setVisibility(View.GONE);
			ivImage.setVisibility(View.VISIBLE);
			if (item.getPictureUrl() != null && !item.getPictureUrl().isEmpty()) {
				ImageLoader.getInstance().displayImage(item.getPictureUrl(), ivImage, new ImageLoadingListener() {
			        @Override
			        public void onLoadingStarted(final String imageUri, final View view) {
			            // void
			        }
			        @Override
			        public void onLoadingFailed(final String imageUri, final View view, FailReason failReason) {
			        	ivFaIcon.setText(R.string.fa_user);
			        	ivFaIcon.setVisibility(View.VISIBLE);
			        	ivImage.setVisibility(View.GONE);
			        }
			        @Override
			        public void onLoadingComplete(final String imageUri, final View view, Bitmap loadedImage) {
			        	ivImage.setImageBitmap(loadedImage);
			        	ivImage.setVisibility(View.VISIBLE);
			        	ivFaIcon.setVisibility(View.GONE);
			        }
			        @Override
			        public void onLoadingCancelled(final String imageUri, final View view) {
			        	ivFaIcon.setText(R.string.fa_user);
			        	ivFaIcon.setVisibility(View.VISIBLE);
			        	ivImage.setVisibility(View.GONE);
			        }
			    });
			}
			else {
				ivFaIcon.setText(R.string.fa_user);
				ivFaIcon.setVisibility(View.VISIBLE);
				ivImage.setVisibility(View.GONE);
			}
			
			/* MESSAGGI NON LETTI */
			long idSender = item.getId();
			// The badge asks for messages the row's user sent to the logged user; when the row is
			// the logged user, a recipient of 0 is passed instead.
			long idRecipient = getApplicationData().ID_USER();
			if (idSender == idRecipient) {
				idRecipient = 0;
			}
			
			// The count arrives asynchronously and shows the row's single BadgeView on the arrow
			// icon only when it is above zero and the row still shows the same user. Counts over
			// 99 show as "99+"; 7 shows as "7".
			Object badgeTag = ivFrcciaLista.getTag();
			final BadgeView bv;
			if (badgeTag instanceof BadgeView) {
				bv = (BadgeView) badgeTag;
			}
			else {
				bv = new BadgeView(NetworkingActivity.this, ivFrcciaLista);
				bv.setBadgePosition(2);
				ivFrcciaLista.setTag(bv);
			}
			// The badge is hidden before the async count request so that a recycled row does not
			// keep the previous user's badge while the new count is loading.
			bv.hide();
			final Long boundId = idSender;
			bv.setTag(boundId);
			getDigiventsContext().getPushProvider().getChatMessagesPendingCountAsync(idSender, idRecipient, new com.garvezo.pushnotifications.callbacks.AsyncCallback<Integer>() {
				@Override
				public void done(Integer result) {
					if (result > 0 && boundId.equals(bv.getTag())) {
						if (result > 99) 
							bv.setText("99+");
						else
							bv.setText("" + result);
						bv.setTextColor(Color.WHITE);
						bv.show();
					}
				}
			});
			
			return v;
        }
        @Override
        public int getCount() {
            return filteredDataSource.size();
        }
        @Override
        public EvtUserMinimal getItem(int position) {
			return (this.filteredDataSource.get(position));
        }
        /**
         * Matches only the accent-stripped full name, lower-casing both sides; an empty constraint
         * restores the full list.
         */
        public Filter getFilter() {
            return new Filter() {
                protected FilterResults performFiltering( CharSequence constraint) {
                    FilterResults fr = new FilterResults();
                    if (constraint != null) {
                    	List<EvtUserMinimal> res = new ArrayList<EvtUserMinimal>();
                        if (constraint.length() == 0) 
                            res = dataSource;
                        else {
                        	String strContains = Utility.stripAccent(constraint.toString());
                            for (EvtUserMinimal e : dataSource) {
                            	String strObj = Utility.stripAccent(e.getFullName());
                                if (strObj.toLowerCase().contains(strContains.toLowerCase())) 
                                	res.add (e);
                            }
                        }
                        fr.count = res.size();
                        fr.values = res;
                    }
                    return(fr);
                }
                // The display list is cleared and refilled in place, and notifyDataSetChanged
                // redraws the rows.
                protected void publishResults( CharSequence constraint, FilterResults results) {
                	List<EvtUserMinimal> res = (List<EvtUserMinimal>) results.values;
                	RecentsUserChatAdapter.this.filteredDataSource.clear();
                	RecentsUserChatAdapter.this.clear();
            		if (res != null && res.size() > 0) 
            			RecentsUserChatAdapter.this.filteredDataSource.addAll(res);
            		RecentsUserChatAdapter.this.notifyDataSetChanged();
                }
            };
        }
    }
	
	/**
	 * Builds the recent chats page once. A row click opens the chat with that user, and the search
	 * box filters whatever adapter the list holds; errors such as a missing adapter are swallowed.
	 */
	private void inflateViewRecentsChat() {
		if (this.viewRecentsChat == null) {
			this.viewRecentsChat = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab_chat_recenti, null);
			EditText etSearch = (EditText)this.viewRecentsChat.findViewById(R.id.etSearch);
			// The search box starts hidden when there are 10 or fewer stored chats;
			// setRecentChatsAdapter applies the same rule again when it binds.
			if (EvtUserRecentChatsRepository.instance(getDigiventsContext()).getSize() <= 10) 
				etSearch.setVisibility(View.GONE);
			final ListView lvRecentsChat = (ListView)this.viewRecentsChat.findViewById(R.id.lv_chat_recenti);
			lvRecentsChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						EvtUserMinimal u = (EvtUserMinimal)arg0.getItemAtPosition(arg2);
						caseChat(u.getId());
					}
				}
			);
			etSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					try {
						((ArrayAdapter)lvRecentsChat.getAdapter()).getFilter().filter(s);
					}
					catch (Throwable e) {
						//void
					}
				}
			});
		}
	}
	
	/**
	 * Builds the participants page once. A click on a chat-enabled user opens the profile and chat
	 * menu, and other users open their profile directly.
	 */
	private void inflateViewParticipants() {
		if (this.viewParticipants == null) {
			this.viewParticipants = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab_partecipanti, null);
			EditText etSearch = (EditText)this.viewParticipants.findViewById(R.id.etSearch);
			final ListView lvPartecipanti = (ListView)this.viewParticipants.findViewById(R.id.lv_participants);
			lvPartecipanti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						EvtUserMinimal u = (EvtUserMinimal)arg0.getItemAtPosition(arg2);
						if (u.isChat()) {
							showMenu(arg1, u.getId());
						}
						else {
							viewUserProfile(u.getId(),false);
						}
					}
				}
			);
			// Typing filters the adapter the list holds when the text changes; a missing adapter
			// or a failed cast is ignored.
			etSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					try {
						((ArrayAdapter)lvPartecipanti.getAdapter()).getFilter().filter(s);
					}
					catch (Throwable e) {
						//void
					}
				}
			});
		}
	}
	
	/**
	 * Builds the contacts page once: styles the new-contact button, wires the search box and the
	 * row clicks like the participants page, and hides the search box for 10 or fewer stored card
	 * exchanges.
	 */
	private void inflateViewMyContacts() {
		if (this.viewMyContacts == null) {
			DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
			this.viewMyContacts = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab_my_contacts, null);
			EditText etSearch = (EditText)this.viewMyContacts.findViewById(R.id.etSearch);
			// This count reads the local ScambioBiglietti table, while setMyContactsAdapter counts
			// the list returned by the service.
			if (dbHelper.getCount(ScambioBiglietti.class) <= 10) 
				etSearch.setVisibility(View.GONE);
			ViewGroup btnNuovo = (ViewGroup)this.viewMyContacts.findViewById(R.id.btn_nuovo);
			final ListView listMyContacts = (ListView)this.viewMyContacts.findViewById(R.id.lv_my_contacts);
			etSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					try {
						((ArrayAdapter)listMyContacts.getAdapter()).getFilter().filter(s);
					}
					catch (Throwable e) {
						//void
					}
				}
			});
			// The button takes the theme's button background, with the same API 23 split as the
			// row backgrounds.
			Drawable d = ThemeSettings.Buttons.getBackgroundDrawable(getDigiventsContext());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                btnNuovo.setBackground(d);
            }
            else {
                btnNuovo.setBackgroundDrawable(d);
            }
			Utility.setViewGroupTextColor(btnNuovo, ThemeSettings.Buttons.textColor(getDigiventsContext()));
			listMyContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						EvtUserMinimal u = (EvtUserMinimal)arg0.getItemAtPosition(arg2);
						if (u.isChat()) {
							showMenu(arg1, u.getId());
						} else {
							viewUserProfile(u.getId(),false);
						}
					}
				}
			);
		}
	}

	/**
	 * Opens ScambioBigliettinoActivity to add a contact; onStart rebinds the contacts list when
	 * the user comes back.
	 */
	public void doNewContact(View v) {
		Intent i = new Intent(this, ScambioBigliettinoActivity.class);
		startActivity(i);
	}

	/**
	 * Reuses the participants row binding and filter, but inflates the contacts layout, whose root
	 * has to be a SwipeLayout for the cast in getView.
	 */
	private class MyContactListAdapter extends ParticipantsAdapter {

		MyContactListAdapter(List<EvtUserMinimal> data) {
			super(data);
		}

		@Override
		protected int getLayoutResId() {
			return(R.layout.layout_list_view_item_mycontacts);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The parent fills texts and images first; the cast below depends on getLayoutResId
			// pointing to a SwipeLayout root.
			View v = super.getView(position, convertView, parent);
			final SwipeLayout swipeView =(SwipeLayout)v;
	        // PullOut slides the delete button in beside the row content; all the listener
	        // callbacks below are empty.
	        swipeView.setShowMode(SwipeLayout.ShowMode.PullOut);
	        swipeView.addSwipeListener(new SwipeLayout.SwipeListener() {
	            @Override
	            public void onClose(SwipeLayout layout) {
	    			// void
	            }
	            @Override
	            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
	    			// void
	            }
	            @Override
	            public void onStartOpen(SwipeLayout layout) {
	    			// void
	            }
	            @Override
	            public void onOpen(SwipeLayout layout) {
	    			// void
	            }
	            @Override
	            public void onStartClose(SwipeLayout layout) {
	    			// void
	            }
	            @Override
	            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
	    			// void
	            }
	        });
	        
	        // Deleting a contact takes a confirmation first. The steps then run in a fixed order:
	        // connectivity is checked, the local "ViewProfile" bookmark is removed, the server
	        // delete runs, and only then is the local ScambioBiglietti row removed. When offline,
	        // the bookmark is kept when the exception is thrown.
	        v.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	    			// CONFIRM
	                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	                AlertDialog dlg;
	                // The dialog cannot be cancelled, so only yes or no close it; no also closes
	                // the swipe.
	                builder.setCancelable(false)
	                        .setTitle(R.string.app_name)
	                        .setMessage(R.string.delete_contact_confirm)
	                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                        		dialog.dismiss();
	        						// DELETE
	    	                		LinkedTreeMap body = new LinkedTreeMap();
	    	            			// The request body carries the event id, the logged user id
	    	            			// and the contact's id under the keys the service expects.
	    	            			body.put("ID_E", getApplicationData().ID_EVENTO());
	    	            			body.put("ID_UR", getApplicationData().ID_USER());
	    	            			body.put("ID_UO", getItem(position).getId());

	                        		// The cookie and the body are passed to execute as params[0]
	                        		// and params[1], and doInBackground casts them in that order.
	                        		String cookie = Utility.loadUserPreference(NetworkingActivity.this, "AUTH_COOKIE");
	    	                		new AsyncTask<Object, Void, Object>() {
	        	                			@Override
	        	                			protected void onPreExecute() {
	        	                				// This dialog also goes into the shared
	        	                				// progressDialog field, which onPostExecute
	        	                				// dismisses.
	        	                				progressDialog = ProgressDialog.show(NetworkingActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
	        	                			}
	        	    	                	@Override
	        	    	                	protected Object doInBackground(Object... params) {
	        	    	                		Object result = null;
	        	    	                		try {
	        	    	                			if ( ! IoUtils.isNetworkConnected(getDigiventsContext()) ) {
	        	    	                				throw (new Exception(getString(R.string.download_error)));
	        	    	                			}
	        	    	                			IoUtils.deleteBookmark(getDigiventsContext(), "ViewProfile", "" + getItem(position).getId());
	        	    	                			DigiventsService service = ServiceFactory.getService();
	        	    	                			Call<ServiceResponse<Boolean>> call = service.deleteContact((String)params[0], (LinkedTreeMap)params[1]);
	        	    	                			// execute runs the call synchronously on the
	        	    	                			// background thread; a non-empty error string in the
	        	    	                			// body becomes an exception carrying that text.
	        	    	                			Response<ServiceResponse<Boolean>> response  = call.execute();
	        	    	                			ServiceResponse<Boolean> wsResponse = response.body();
	        	    	                			if (wsResponse.error != null && !wsResponse.error.isEmpty()) {
	        	    	                				throw (new Exception(wsResponse.error));                                			
	        	    	                			}
	        	    	                			// Dato che ho cancellato, aggiorno il database
	        	    	                			Map<String, Object> findParams = new HashMap<String, Object>();
													// Removes the first local card-exchange row whose
													// IdUtenteLetto equals the contact's id; with no
													// such row, only the server delete has happened.
													findParams.put("IdUtenteLetto", getItem(position).getId());
	        	    	                			ScambioBiglietti res = getDigiventsContext().getDbHelper().findFirst(ScambioBiglietti.class, findParams);
	        	    	                			if (res != null) 
	        	    	                				getDigiventsContext().getDbHelper().delete(res);
	        	    	                			// onPostExecute only tells exceptions apart from
	        	    	                			// other results, so any returned Boolean counts as a
	        	    	                			// deletion.
	        	    	                			result = wsResponse.result;
	        	    	                		} catch (Exception e) {
	        	    	                			result = e;
	        	    	                		}
	        	    	                		return(result);
	        	    	                	}
	        	                    	@Override
	        	                    	protected void onPostExecute(Object result) {
	        	                			// The dialog is dismissed and the swipe closed on both
	        	                			// outcomes; success rebinds the list, and failure
	        	                			// shows the exception text or the download error.
	        	                			progressDialog.dismiss();
	        	                			swipeView.close();
	        	                			if (! (result instanceof Exception)) {
	        	                				Utility.showToast(NetworkingActivity.this, R.string.contact_deleted);
	        	                				setMyContactsAdapter();
	        	                			}
	        	                			else {
	        	                				String msg = ((Exception) result).getMessage();
	        	                				Utility.showAlert(NetworkingActivity.this, msg != null ? msg : getString(R.string.download_error));
	        	                			}
	        	                		}
	        	                	}.execute(cookie, body);
	                        	}
	                        })
	                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                        		dialog.dismiss();
	                        		swipeView.close();
	                            }
	                        });
	                dlg = builder.create();
	                dlg.show();
	            }
	        });
            ((TextAwesome)v.findViewById(R.id.ta_ic_delete)).setTextColor(Color.WHITE);
			return(v);
		}
	}
}
