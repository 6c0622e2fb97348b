/*
 * Shows one event user's profile and lets the viewer act on it. onCreate loads the networking
 * profile's field settings from the local database and sorts them by order. It keeps references to
 * the standard fields, then finds the user by id in the repository or fetches it through a service
 * behind a wait dialog. fillUserItems then builds the header, the picture and a row of icon links:
 * mail, chat with an unread badge, notes, bookmark star, website and social links. It also calls
 * addUserCustomFields to list extra values. The notes icon keeps its badge in its view tag, which
 * saveMyContact updates after the server accepts an edited note.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.services.DigiventsService;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserExtra;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.EvtUserProfile;
import com.raltalix.digivents.domain.models.EvtUserProfileField;
import com.raltalix.digivents.domain.models.ParametriEvtUser;
import com.raltalix.digivents.domain.models.ScambioBiglietti;
import com.raltalix.digivents.domain.services.EvtUserExtraService;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.repositories.EvtUserMinimalRepository;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.ui.dialogs.EditMultilineDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Expects the profile user's id as a long extra under PARAM_USER_ID. PARAM_IS_NEW_CONTACT can be
 * set to open the notes dialog straight away. Both fillUserItems and addUserCustomFields read the
 * field references set in onCreate, so those must be assigned before either runs.
 */
public class ViewProfileActivity extends DeaActivity {
    /**
     * Read with getLongExtra and a default of 0, so a missing extra looks up id 0 in the cache and
     * then in the service.
     */
    public static final String PARAM_USER_ID = "id";
    /**
     * Boolean extra, default false; when true, fillUserItems ends by opening the notes dialog for
     * the shown user.
     */
    public static final String PARAM_IS_NEW_CONTACT = "IS_NEW_CONTACT";
    /**
     * Fields of the networking profile, sorted ascending by getOrder; addUserCustomFields walks
     * them in that order. This stays null if the lookup in onCreate throws.
     */
    private List<EvtUserProfileField> profileFields;
    /**
     * Each of these six references stays null when the profile has no field with that flag, and
     * fillUserItems then treats the matching value as hidden.
     */
    private EvtUserProfileField fieldCompany;
    private EvtUserProfileField fieldEmail;
    private EvtUserProfileField fieldRole;
    private EvtUserProfileField fieldFirstName;
    private EvtUserProfileField fieldLastName;
    private EvtUserProfileField fieldUsername;
    /**
     * Set either from the local repository or from the findById callback, before fillUserItems
     * runs.
     */
    private EvtUserMinimal user;
    private ImageView ivImage;
    private LinearLayout llLinks;
    private HorizontalScrollView svLinks;

    private LinearLayout llUserExtras;
    /**
     * Kept so the asynchronous unread-count callback can attach its badge to the chat icon.
     */
    private View icChat;
    /**
     * Kept so onPostExecute in saveMyContact can show or hide the note badge; its tag holds that
     * BadgeView or null.
     */
    private View icNotes;
    private TextView tvTitolo;
    private TextView tvAziendaRuolo;
    /**
     * Shared between onPreExecute and onPostExecute of the save task, which run at different
     * times.
     */
    private ProgressDialog progressDialog;
    /**
     * Mirrors whether a "ViewProfile" bookmark exists for the shown user; set in fillUserItems and
     * flipped by toggleUserFromBookmarks only after the file write succeeds.
     */
    private boolean addedToBookmarks;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.com_raltalix_viewprofile);

        ivImage = (ImageView) findViewById(R.id.ivImage);
        llLinks = (LinearLayout) findViewById(R.id.llLinks);
        llUserExtras = (LinearLayout) findViewById(R.id.llUserExtras);
        svLinks = (HorizontalScrollView) findViewById(R.id.svLinks);
        tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        tvAziendaRuolo = (TextView) findViewById(R.id.tvAziendaRuolo);


        // Filters fields by the networking profile name, so field settings of other profiles are
        // not used here.
        Map<String, Object> findParams = new HashMap<>();
        findParams.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());
        try {
            profileFields = getDigiventsContext().getDbHelper().find(EvtUserProfileField.class, findParams);
            Collections.sort(profileFields, new Comparator<EvtUserProfileField>() {
                @Override
                public int compare(EvtUserProfileField ls, EvtUserProfileField rs) {
                    // Integer.compare exists only from API 19, so older devices use the
                    // hand-written three-way test. For example, orders 3 and 5 give -1 on both
                    // paths, so the field with order 3 comes first.
                    return Build.VERSION.SDK_INT >= 19?Integer.compare(ls.getOrder(), rs.getOrder()):ls.getOrder()<rs.getOrder()?-1:ls.getOrder()==rs.getOrder()?0:1;
                }
            });
            // The else-if chain files each field under its first matching flag only. If two fields
            // share a flag, the later one in sort order overwrites the earlier.
            for (EvtUserProfileField pf : profileFields) {
                if (pf.isCompany()) {
                    fieldCompany = pf;
                } else if (pf.isEmail()) {
                    fieldEmail = pf;
                } else if (pf.isRole()) {
                    fieldRole = pf;
                } else if (pf.isFirstName()) {
                    fieldFirstName = pf;
                } else if (pf.isLastName()) {
                    fieldLastName = pf;
                } else if (pf.isUsername()) {
                    fieldUsername = pf;
                }
            }
        } catch (Exception ignored) {
        }

        long idUtente = getIntent().getLongExtra(PARAM_USER_ID, 0);
        EvtUserMinimalRepository userRep = new EvtUserMinimalRepository(getDigiventsContext());
        List<EvtUserMinimal> users = userRep.load();
        // Linear scan of the cached users that stops at the first id match.
        for (EvtUserMinimal usr : users) {
            if (usr.getId() == idUtente) {
                user = usr;
                break;
            }
        }

        // If the user is not cached, it is fetched remotely. This local dialog shadows the
        // progressDialog field and is dismissed in both outcomes; a failed fetch closes the
        // activity instead of showing an empty screen.
        if (user == null) {
            final ProgressDialog progressDialog = Utility.showWaitDialog(this, true);
            EvtUserMinimalService evtUserService = getDigiventsContext().getDomainService(EvtUserMinimalService.class);
            evtUserService.findById(idUtente, new TaskCompleteHandler<EvtUserMinimal>() {
                @Override
                protected void success(EvtUserMinimal result) {
                    progressDialog.dismiss();
                    user = result;
                    fillUserItems();
                }

                @Override
                protected void failure(Exception e) {
                    progressDialog.dismiss();
                    finish();
                }
            });
        } else {
            fillUserItems();
        }
    }

    /**
     * Builds every view that depends on the user. All of it is skipped when user is null, but the
     * theme and the new-contact check still run afterwards.
     */
    private void fillUserItems() {
        final EvtUserMinimal u = user;
        // Logged-in user's full record, used only to require that both sides allow chat.
        final EvtUser cu = getApplicationData().USER_FULL();

        if (u != null) {
            String cognome = "";
            if ((fieldLastName != null) && (fieldLastName.isVisible()))
                cognome = user.getCognome();
            String nome = "";
            if ((fieldFirstName != null) && (fieldFirstName.isVisible()))
                nome = user.getNome();
            // Only visible name parts are used. If both are hidden or blank, the title is a single
            // space, which trims to empty and falls back to the username if that field is visible,
            // or to an empty title.
            String titolo = nome + " " + cognome;
            if (titolo.trim().isEmpty()) {
                titolo = "";
                if ((fieldUsername != null) && (fieldUsername.isVisible()))
                    titolo = user.getUser();
            }
            tvTitolo.setText(titolo);
            String azienda = "";
            if ((fieldCompany != null) && (fieldCompany.isVisible()))
                azienda = user.getAzienda();
            String ruolo = "";
            if ((fieldRole != null) && (fieldRole.isVisible()))
                ruolo = user.getRuolo();

            String descrizione = "";

            // Company "X" and role "Y" give "X - Y"; when only one is visible and non-empty, it is
            // used alone; when neither is, the second header line is hidden.
            if (!azienda.isEmpty() && !ruolo.isEmpty()) {
                descrizione = azienda + " - " + ruolo;
            } else if (!azienda.isEmpty() && ruolo.isEmpty()) {
                descrizione = azienda;
            } else if (azienda.isEmpty() && !ruolo.isEmpty()) {
                descrizione = ruolo;
            }
            if (descrizione.length() > 0) {
                tvAziendaRuolo.setText(descrizione);
                tvAziendaRuolo.setVisibility(View.VISIBLE);
            } else {
                tvAziendaRuolo.setVisibility(View.GONE);
            }

            // The mail icon needs a non-empty address and a visible email field; a null fieldEmail
            // hides it.
            boolean emailIsVisible = (!user.getEmail().isEmpty()) && (fieldEmail != null) && (fieldEmail.isVisible());

            if (user.getPictureUrl() != null && user.getPictureUrl().trim().length() > 0) {
                Point size = Utility.getDisplaySize(this);
                // Picture width is a quarter of the display width, for example 1080 px gives 270
                // px. The height wraps, and FIT_CENTER keeps the aspect ratio.
                int iw = Math.round((float) size.x / 4);
                ivImage.getLayoutParams().width = iw;
                ivImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageLoader.getInstance().displayImage(user.getPictureUrl(), this.ivImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    // A failed or cancelled load swaps the image view for the placeholder icon
                    // view, the same fallback used when there is no URL.
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ViewProfileActivity.this.ivImage.setVisibility(View.GONE);
                        findViewById(R.id.ivFaImage).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        ViewProfileActivity.this.ivImage.setVisibility(View.GONE);
                        findViewById(R.id.ivFaImage).setVisibility(View.VISIBLE);
                    }
                });
            } else {
                ivImage.setVisibility(View.GONE);
                findViewById(R.id.ivFaImage).setVisibility(View.VISIBLE);
            }

            // Clears earlier icons so that a repeat call does not duplicate them.
            llLinks.removeAllViews();
            int s = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Right margin of 10 dp converted to pixels; at density 2.0 that is 20 px. The same
            // LayoutParams instance is shared by every icon in the row.
            final int m = Math.round(10 * Utility.getDensity(this));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
            lp.setMargins(0, 0, m, 0);

            if (emailIsVisible) {
                TextAwesome v = new TextAwesome(this);
                v.setLayoutParams(lp);
                v.setClickable(true);
                v.setText(R.string.fa_envelope_o);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMail();

                    }
                });
                llLinks.addView(v);
            }

            // The chat icon appears only when both the shown user and the logged-in user have chat
            // enabled.
            if (user.isChat() && cu != null && cu.isChat()) {
                TextAwesome v = new TextAwesome(this);
                v.setText(R.string.fa_comments_o);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                v.setLayoutParams(lp);
                v.setClickable(true);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chat();
                    }
                });
                icChat = v;
                llLinks.addView(v);

                long idSender = user.getId();
                long idRecipient = getDigiventsContext().getApplicationData().ID_USER();
                // When the shown user is the logged-in user, the recipient id passed to the
                // pending-count query is 0 instead of the own id.
                if (idSender == idRecipient)
                    idRecipient = 0;
                getDigiventsContext().getPushProvider().getChatMessagesPendingCountAsync(idSender, idRecipient, new AsyncCallback<Integer>() {
                    @Override
                    public void done(Integer result) {
                        // Badge only for a positive count; counts above 99 show "99+", so 150
                        // shows "99+" and 7 shows "7". The badge is stored in the chat icon's tag.
                        if (result > 0) {
                            BadgeView bv = new BadgeView(ViewProfileActivity.this, icChat);
                            if (result > 99)
                                bv.setText("99+");
                            else
                                bv.setText("" + result);
                            bv.setTextColor(Color.WHITE);
                            bv.show();
                            icChat.setTag(bv);
                        }

                    }
                });
            }

            // Notes, bookmark, website and social icons are built only for other users. For the
            // logged-in user's own profile, the else branch hides the whole link row, including
            // any mail or chat icon already added.
            final long idEvtUser = u.getId();
            if (getDigiventsContext().getApplicationData().ID_USER() != idEvtUser) {
                DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
                Map<String, Object> findParams = new HashMap();
                findParams.put("IdUtenteLetto", user.getId());
                try {
                    // The notes icon exists only when a local exchange record with this user as
                    // IdUtenteLetto is found. A non-empty note adds a blank badge that simply
                    // marks that a note exists.
                    final ScambioBiglietti mc = dbHelper.findFirst(ScambioBiglietti.class, findParams);
                    if (mc != null) {
                        TextAwesome v = new TextAwesome(this);
                        v.setLayoutParams(lp);
                        v.setClickable(true);
                        v.setText(R.string.fa_pencil_square_o);
                        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openMyContactNotes(user.getId());
                            }
                        });
                        icNotes = v;
                        llLinks.addView(v);
                        if (!mc.getNota().isEmpty()) {
                            BadgeView bv = new BadgeView(this, v);
                            bv.setTextColor(Color.WHITE);
                            bv.setText(" ");
                            bv.show();
                            v.setTag(bv);
                        }
                    }
                } catch (Exception ignored) {
                }

                // Each bookmark is a map whose "tipo" and "id" are compared as strings, so the
                // long id is turned into its decimal text before comparison.
                List<Map<String, Object>> bookmarks = IoUtils.readBookmarks(getDigiventsContext());
                addedToBookmarks = false;
                for (Map<String, Object> item : bookmarks) {
                    if (item.get("tipo").equals("ViewProfile") && item.get("id").equals("" + u.getId())) {
                        addedToBookmarks = true;
                        break;
                    }
                }

                // The star's glyph reflects the current bookmark state, and clicking it toggles
                // that state.
                TextAwesome v = new TextAwesome(this);
                v.setLayoutParams(lp);
                v.setClickable(true);
                if (addedToBookmarks)
                    v.setText(R.string.fa_star);
                else
                    v.setText(R.string.fa_star_o);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleUserFromBookmarks((TextAwesome)view, idEvtUser);
                    }
                });
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                llLinks.addView(v);

                // The website and social icons below all pass their raw value to openUrl, which
                // adds a scheme when the value has none.
                if (!u.getUrl().isEmpty()) {
                    v = new TextAwesome(this);
                    v.setLayoutParams(lp);
                    v.setClickable(true);
                    v.setText(R.string.fa_globe);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getUrl());
                        }
                    });
                    llLinks.addView(v);
                }
                // Twitter, Facebook, LinkedIn, Google+, YouTube and Instagram each get an icon
                // only when their value is non-null and not blank.
                if (u.getTwitter() != null && u.getTwitter().trim().length() > 0) {
                    TextAwesome v1 = new TextAwesome(this);
                    v1.setLayoutParams(lp);
                    v1.setClickable(true);
                    v1.setText(R.string.fa_twitter_square);
                    v1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getTwitter());
                        }
                    });
                    llLinks.addView(v1);
                }

                if (u.getFacebook() != null && u.getFacebook().trim().length() > 0) {
                    TextAwesome v1 = new TextAwesome(this);
                    v1.setLayoutParams(lp);
                    v1.setClickable(true);
                    v1.setText(R.string.fa_facebook_square);
                    v1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getFacebook());
                        }
                    });
                    llLinks.addView(v1);
                }

                if (u.getLinkedin() != null && u.getLinkedin().trim().length() > 0) {
                    TextAwesome v1 = new TextAwesome(this);
                    v1.setLayoutParams(lp);
                    v1.setClickable(true);
                    v1.setText(R.string.fa_linkedin_square);
                    v1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getLinkedin());
                        }
                    });
                    llLinks.addView(v1);
                }

                if (u.getGooglePlus() != null && u.getGooglePlus().trim().length() > 0) {
                    TextAwesome v1 = new TextAwesome(this);
                    v1.setLayoutParams(lp);
                    v1.setClickable(true);
                    v1.setText(R.string.fa_google_plus_square);
                    v1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getGooglePlus());
                        }
                    });
                    llLinks.addView(v1);
                }

                if (u.getYoutube() != null && u.getYoutube().trim().length() > 0) {
                    TextAwesome v1 = new TextAwesome(this);
                    v1.setLayoutParams(lp);
                    v1.setClickable(true);
                    v1.setText(R.string.fa_youtube_square);
                    v1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getYoutube());
                        }
                    });
                    llLinks.addView(v1);
                }

                if (u.getInstagram() != null && u.getInstagram().trim().length() > 0) {
                    TextAwesome v1 = new TextAwesome(this);
                    v1.setLayoutParams(lp);
                    v1.setClickable(true);
                    v1.setText(R.string.fa_instagram);
                    v1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getInstagram());
                        }
                    });
                    llLinks.addView(v1);
                }

                // Hides the row when none of the conditions above added an icon.
                if (llLinks.getChildCount() == 0)
                    llLinks.setVisibility(View.GONE);
            } else {
                llLinks.setVisibility(View.GONE);
            }

            // Extra values are listed for every user, including the logged-in user's own profile.
            addUserCustomFields(u.getId());
        }

        // Runs after the icons are created, because the font and cell text color are applied only
        // to views already in the hierarchy.
        setThemeSettings();

        // For a new contact the notes dialog opens at once; openMyContactNotes does nothing when
        // no exchange record exists yet.
        if (getIntent().getBooleanExtra(PARAM_IS_NEW_CONTACT, false))
            openMyContactNotes(user.getId());
    }

    /**
     * Shows a progress dialog while the extras service runs. On success, for each visible profile
     * field in sort order, it reads the parameter definition and the stored value from the local
     * database and adds one text line "label: value". Failure only dismisses the dialog.
     */
    private void addUserCustomFields(long idUtente) {
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
        Map<String, Object> findParams = new HashMap<>();
        findParams.put("IdEvtUser", idUtente);
        EvtUserExtraService userExtraViewService = getDigiventsContext().getDomainService(EvtUserExtraService.class);
        userExtraViewService.find(findParams, new TaskCompleteHandler<List<EvtUserExtra>>() {
            @Override
            protected void success(List<EvtUserExtra> result) {
                progress.dismiss();
                llUserExtras.removeAllViews();
                try {
                    DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
                    EvtUserExtra evtUserExtra;
                    Map<String, Object> findParams = new HashMap<>();
                    for (EvtUserProfileField pf : profileFields) {
                        if (pf.isVisible()) {
                            findParams.clear();
                            findParams.put("Id", pf.getIdParametro());
                            ParametriEvtUser parametro = dbHelper.findFirst(ParametriEvtUser.class, findParams);
                            // A field is listed when its parameter exists and is non-standard, or
                            // is email, role or company. While the current event id is 591, every
                            // other standard parameter is left out; for any other event id, all
                            // standard parameters are shown too.
                            if (parametro != null && (!parametro.isStandard() || pf.isEmail() || getApplicationData().ID_EVENTO() != 591L || pf.isRole() || pf.isCompany())) {
                                parametro.copySettingsFromProfileField(pf);
                                findParams.clear();
                                findParams.put("IdEvtUser", user.getId());
                                findParams.put("IdParametro", pf.getIdParametro());
                                evtUserExtra = dbHelper.findFirst(EvtUserExtra.class, findParams);
                                // A missing stored value gets a blank record. Email, company and
                                // role always take their value from the user record rather than
                                // the extras table.
                                if (evtUserExtra == null) {
                                    evtUserExtra = new EvtUserExtra();
                                }
                                if (pf.isEmail()) {
                                    evtUserExtra.setValue(user.getEmail());
                                } else if (pf.isCompany()) {
                                    evtUserExtra.setValue(user.getAzienda());
                                } else if (pf.isRole()) {
                                    evtUserExtra.setValue(user.getRuolo());
                                }
                                // Fields whose value is empty add no line.
                                if (!evtUserExtra.getValue().isEmpty()) {
                                    evtUserExtra.setParametro(parametro);
                                    evtUserExtra.setProfileField(pf);

                                    TextView tv = new TextView(ViewProfileActivity.this);
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    tv.setLayoutParams(lp);
                                    // The label uses the current app language from
                                    // getApplicationData().LINGUA.
                                    String text = parametro.getLabel(getApplicationData().LINGUA) + ": ";
                                    // DateTime values stored as "yyyy-MM-dd'T'HH:mm:ss" are shown
                                    // in the device's short date format, without the time. A value
                                    // that fails to parse is shown as stored.
                                    if (parametro.getTipo() == ParametriEvtUser.TipoParametro.DateTime && !evtUserExtra.getValue().isEmpty()) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        try {
                                            Date dt = sdf.parse(evtUserExtra.getValue());
                                            text += " " + DateFormat.getDateFormat(ViewProfileActivity.this).format(dt);
                                        } catch (ParseException e) {
                                            text += " " + evtUserExtra.getValue();
                                        }
                                    } else {
                                        text += " " + evtUserExtra.getValue();
                                    }
                                    tv.setText(text);
                                    llUserExtras.addView(tv);
                                }
                            }
                        }
                    }
                    // Colored after all rows are added, so every extra line gets the theme's
                    // default text color.
                    Utility.setViewGroupTextColor(llUserExtras, ThemeSettings.textColorDefault(getDigiventsContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void failure(Exception e) {
                progress.dismiss();
            }
        });
    }

    /**
     * Writes or removes the bookmark file entry first and updates the star glyph and the flag only
     * afterwards. An IOException therefore leaves both as they were, and the on-screen state stays
     * consistent with the file.
     */
    private void toggleUserFromBookmarks(final TextAwesome sender, final long idEvtUser) {
        try {
            if (addedToBookmarks) {
                IoUtils.deleteBookmark(getDigiventsContext(), "ViewProfile", "" + idEvtUser);
                sender.setText(R.string.fa_star_o);
                addedToBookmarks = false;
            } else {
                IoUtils.saveBookmark(getDigiventsContext(), "ViewProfile", "" + idEvtUser);
                sender.setText(R.string.fa_star);
                addedToBookmarks = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the app font to the whole window, then the cell colors to the link strip and its
     * icons.
     */
    private void setThemeSettings() {
        final ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
        Utility.setAppFont(mContainer, this);

        svLinks.setBackgroundColor(ThemeSettings.Cell.fillColor(getDigiventsContext()));
        Utility.setViewGroupTextColor(llLinks, ThemeSettings.Cell.textColor(getDigiventsContext()));
    }

    /**
     * The message/rfc822 type limits the chooser to mail apps, and the shown user's address is
     * prefilled as the recipient. When no app can handle it, nothing happens.
     */
    private void sendMail() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{user.getEmail()});
        String name = getResources().getString(R.string.email);
        Intent intent = Intent.createChooser(i, name);
        intent.putExtra("no_main", true);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exc) {
        }
    }

    private void openUrl(String url) {
        if (!url.contains("://")) {
            url = "http://".concat(url);
        }

        // The chooser is titled with the view_profile string. Any launch failure is only printed
        // to the log.
        String name = getResources().getString(R.string.view_profile);
        Uri webpage = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, webpage);
        Intent intent = Intent.createChooser(i, name);
        intent.putExtra("no_main", true);
        try {
            startActivity(intent);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Opens the note editor only when a local exchange record for this user exists. A confirmed
     * edit stores the new text on that record and sends it with saveMyContact; the current note is
     * passed as the tag argument of show.
     */
    private void openMyContactNotes(long idUtente) {
        DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
        Map<String, Object> findParams = new HashMap();
        findParams.put("IdUtenteLetto", idUtente);
        try {
            final ScambioBiglietti mc = dbHelper.findFirst(ScambioBiglietti.class, findParams);
            if (mc != null) {
                EditMultilineDialogFragment fragment = new EditMultilineDialogFragment();
                fragment.setListener(new EditMultilineDialogFragment.DialogListener() {
                    @Override
                    public boolean onDialogPositiveClick(String value) {
                        mc.setNota(value);
                        saveMyContact(mc);
                        return false;
                    }

                    @Override
                    public void onDialogNegativeClick() {
                    }

                    @Override
                    public String getDialogTitle() {
                        // The dialog title is the note_for string followed by the user's full
                        // name.
                        return getString(R.string.note_for) + " " + user.getFullName();
                    }
                });
                fragment.show(getFragmentManager(), mc.getNota());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the note to the server with the event id, the logged-in user's id, the other user's id
     * and the note. The auth cookie comes from user preferences. The local record is updated only
     * after the server reports no error.
     */
    private void saveMyContact(final ScambioBiglietti scambioBiglietti) {
        final String cookie = Utility.loadUserPreference(this, "AUTH_COOKIE");
        LinkedTreeMap body = new LinkedTreeMap();
        body.put("ID_E", getDigiventsContext().getApplicationData().ID_EVENTO());
        body.put("ID_UR", getDigiventsContext().getApplicationData().ID_USER());
        body.put("ID_UO", scambioBiglietti.getIdUtenteLetto());
        body.put("NOTE", scambioBiglietti.getNota());

        // Cookie and body go in as params[0] and params[1], in that order, because doInBackground
        // casts them by position.
        new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(ViewProfileActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
            }

            @Override
            protected Object doInBackground(Object... params) {
                Object result;
                DigiventsService service = ServiceFactory.getService();
                String cookie = (String) params[0];
                LinkedTreeMap mc = (LinkedTreeMap) params[1];
                try {
                    // With no network, the download_error message is thrown and ends up in the
                    // alert.
                    if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
                        throw new Exception(getString(R.string.download_error));
                    }
                    Call<ServiceResponse<DigiventsService.MyContactSendResponse>> call = service.sendContact(cookie, mc);
                    Response<ServiceResponse<DigiventsService.MyContactSendResponse>> response = call.execute();
                    ServiceResponse<DigiventsService.MyContactSendResponse> wsResponse = response.body();
                    // A null or empty error string counts as success; only then is the local
                    // exchange record updated, so a rejected note is never stored locally.
                    if (wsResponse.error == null || wsResponse.error.isEmpty()) {
                        getDigiventsContext().getDbHelper().update(scambioBiglietti);
                        result = wsResponse.result.contact;
                    } else {
                        throw new Exception(wsResponse.error);
                    }
                } catch (Exception e) {
                    // Exceptions are returned instead of thrown, so onPostExecute can tell failure
                    // from success with instanceof and show the message.
                    result = e;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                progressDialog.dismiss();
                if (result instanceof Exception) {
                    Utility.showAlert(ViewProfileActivity.this, ((Exception) result).getMessage());
                } else if (result instanceof ScambioBiglietti) {
                    if (icNotes != null) {
                        BadgeView bv = (BadgeView) icNotes.getTag();
                        // An empty saved note hides and drops the existing badge. A non-empty note
                        // reuses the badge in the tag or creates one if none exists, then stores
                        // it back in the tag.
                        if (((ScambioBiglietti) result).getNota().isEmpty()) {
                            if (bv != null) {
                                bv.setVisibility(View.GONE);
                                icNotes.setTag(null);
                            }
                        } else {
                            if (bv == null)
                                bv = new BadgeView(ViewProfileActivity.this, icNotes);
                            bv.setTextColor(Color.WHITE);
                            bv.setText(" ");
                            bv.show();
                            icNotes.setTag(bv);
                        }
                    }
                    Utility.showToast(ViewProfileActivity.this, getString(R.string.contact_updated));
                }
            }
        }.execute(cookie, body);
    }

    /**
     * Opens the chat screen for the shown user, passing the id as the "idUser" extra.
     */
    private void chat() {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("idUser", user.getId());
        startActivity(intent);
    }

}
