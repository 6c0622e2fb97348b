/*
 * Shows whether the current user is checked in to one check-in session, picked by the "idSessione"
 * intent extra, and lets a detected beacon trigger a check-in or check-out. USE_NEW_CHECKIN
 * chooses between two paths. The new path asks CheckInService for the last movement in onStart and
 * posts movements through setMovement, and both feed handleMovementResponse, which sets
 * checkInDone and redraws the status bullet. The legacy path reads a locally stored beacon-login
 * flag, redraws through a global-layout listener and posts a check-in with an AsyncTask HTTP call.
 * checkInDone is the shared state that decides the dialog text, the button label and whether the
 * next movement is an entry or an exit.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.services.BeaconsManager;
import com.raltalix.digivents.domain.models.CarriedOutCheckIn;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.services.CheckInService;
import com.raltalix.digivents.exceptions.InternetConnectionException;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.CustomCircledImageView;
import com.raltalix.digivents.utils.PermissionsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconLoginStatusActivity extends DeaActivity {

    /**
     * evtUser is the full user record from application data; sessione stays null when no known
     * session matches the intent extra, and onStart then leaves the screen.
     */
    private EvtUser evtUser;
    private SessioneCheckin sessione;

    private CustomCircledImageView ivStatus;

    private TextView tvUsername;
    private TextView tvStatus;
    private TextView tvCheckin;
    private TextView tvTag;
    private TextView tvAdvise;
    private LinearLayout llBtnModifica;

    /**
     * True while the user counts as checked in. In the new path that means an entry without an
     * exit; in the legacy path it is the stored beacon-login flag.
     */
    private boolean checkInDone;
    /**
     * Keeps the missing-photo dialog to at most one showing per activity instance, because
     * showUserPicture can run on every layout pass through the status listener.
     */
    private boolean photoAlertShown = false;

    private BeaconsManager beaconMan;

    /**
     * Kept in a field so that repeated onStart calls register it only once; it is never removed,
     * so it redraws the status on every layout pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener statusLayoutListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_beaconloginstatus);

        ivStatus = (CustomCircledImageView) findViewById(R.id.ivStatus);

        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvCheckin = (TextView) findViewById(R.id.tvCheckin);
        tvUsername = (TextView) findViewById(R.id.tvUsername);
        tvTag = (TextView) findViewById(R.id.tvTagBeaconLoginStatus);
        tvAdvise = (TextView) findViewById(R.id.tv_advise);

        llBtnModifica = (LinearLayout) findViewById(R.id.ll_btn_modifica);

        evtUser = this.getApplicationData().USER_FULL();
        // Resolves the session from the intent extra; a null result is handled in onStart, not
        // here.
        sessione = findSession();

        tvUsername.setText(getString(R.string.user_beacon, evtUser.getUser()));
        tvCheckin.setText(sessione != null ? sessione.getNome() : "");

        if (evtUser == null || evtUser.getTag() == null || evtUser.getTag().trim().isEmpty())
            tvTag.setVisibility(View.GONE);
        else {
            tvTag.setText(evtUser.getTag());
            tvTag.setVisibility(View.VISIBLE);
        }

        // First value comes from the locally stored flag; onStart re-reads it on the legacy path
        // and the server response replaces it on the new path.
        checkInDone = sessione != null && this.getApplicationData().isBeaconLogged(sessione.getId());

        // The scan filter holds the UUID, major and minor of every active beacon check-in session,
        // not only the session shown on this screen.
        List<SessioneCheckin> sessioniCheckIn = this.getApplicationData().getSessioniAttiveCheckinBeacon();
        BeaconsManager.BeaconList list = new BeaconsManager.BeaconList();
        for (SessioneCheckin sc : sessioniCheckIn)
            list.add(sc.getBeaconsUuid(), sc.getBeaconsMajor(), sc.getBeaconsMinor(), 0);

        beaconMan = new BeaconsManager(this, list);

        // Scanning is stopped before the dialog opens, so one detection yields one prompt; it
        // restarts only when startService is called again from onStart, handleMovementResponse or
        // the permission result.
        beaconMan.setOnBeaconDetected(new BeaconsManager.OnBeaconDetected() {
            @Override
            public void beaconDetected(BeaconsManager.BeaconList beacons) {
                beaconMan.stopService();
                onBeaconDetected();
            }
        });

        ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
        Utility.setAppFont(mContainer, BeaconLoginStatusActivity.this);
        // The white status colour is set after the font pass over the whole view tree.
        tvStatus.setTextColor(Color.WHITE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without a matching session there is nothing to show, so the user goes straight back
        // home.
        if (sessione == null)
            this.goToHome();
        else {

            // On the new path the server's last movement decides the status and whether scanning
            // starts.
            if (this.getConfigConstants().USE_NEW_CHECKIN)
                this.handleMonitorWithV2();
            else {

                // Re-read on every start, since a check-in may have been stored while the activity
                // was stopped.
                checkInDone = this.getApplicationData().isBeaconLogged(sessione.getId());

                // invoco lo scansionamento solo se il check-in non è stato ancora effettuato
                if (!checkInDone)
                    beaconMan.startService(false);

                // The listener is created once and redraws from the current checkInDone, so the
                // legacy path stays consistent after later layouts as well.
                if (statusLayoutListener == null) {
                    statusLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (checkInDone) {
                                setCheckInDone();
                            } else {
                                setCheckInNotYetDone();
                            }
                        }
                    };
                    // Hooking the image view's layout pass makes the first redraw happen only once
                    // the views have been measured.
                    ivStatus.getViewTreeObserver().addOnGlobalLayoutListener(statusLayoutListener);
                }
            }
        }
    }

    /**
     * Shows a blocking progress dialog and asks for the last movement of this user in this
     * session. Success goes to handleMovementResponse. A connection failure shows an alert whose
     * button returns home. Any other failure shows a mapped message and leaves the user here.
     * complete() dismisses the progress on both outcomes.
     */
    private void handleMonitorWithV2() {
        CheckInService checkInService = this.getDigiventsContext().getDomainService(CheckInService.class);
        final ProgressDialog progress = ProgressDialog.show(BeaconLoginStatusActivity.this, getString(R.string.app_name), getString(R.string.please_wait));

        checkInService.getLastMovement(this.sessione.getId(), evtUser.getId(), new TaskCompleteHandler<CarriedOutCheckIn>() {
            @Override
            protected void success(CarriedOutCheckIn result) {
                handleMovementResponse(result);
            }

            @Override
            protected void failure(Exception e) {
                if (e instanceof InternetConnectionException) {
                    Utility.showAlert(BeaconLoginStatusActivity.this, getString(R.string.app_name), e.getMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // chiudo il popup e torno alla home
                            dialogInterface.dismiss();
                            goToHome();
                        }
                    });
                } else {
                    // Generic fallback, used when the error is neither a connection error nor a
                    // web API error.
                    String message = getString(R.string._010);

                    if (e instanceof WebApiGateway.WebApiError) {
                        message = ((WebApiGateway.WebApiError) e).getErrorMessage();

                        // Known server error texts are matched ignoring case and replaced by
                        // localized strings; any other API text is shown as it came.
                        if ("user not found".equalsIgnoreCase(message))
                            message = getString(R.string._003);
                        else if ("session not found".equalsIgnoreCase(message))
                            message = getString(R.string._004);
                        else if ("unauthorized user for the session".equalsIgnoreCase(message))
                            message = getString(R.string._005);
                        else if ("movement already registered".equalsIgnoreCase(message))
                            message = getString(R.string._006);
                    }

                    Utility.showAlert(BeaconLoginStatusActivity.this, message);
                }
            }

            @Override
            protected void complete() {
                progress.dismiss();
            }
        });
    }

    /**
     * Sorts the movement into three states. A null dataIn, or dataIn equal to the year-one
     * sentinel, means no entry yet. An entry with a null or sentinel dataOut means checked in.
     * Both set means checked out, so checkInDone is false and the next detection offers a new
     * check-in. Example: dataIn set and dataOut equal to the sentinel gives checkInDone true and
     * the check-in-done style.
     */
    private void handleMovementResponse(CarriedOutCheckIn result) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            // The sentinel is parsed with the same formatter so it can be compared with the dates
            // as Date objects; a ParseException can only come from this constant and leaves the
            // state unchanged.
            Date dataCmp = formatter.parse("0001-01-01T00:00:00");

            // A null movement is treated the same as no check-in.
            if (result == null || result.getDataIn() == null || result.getDataIn().equals(dataCmp)) {
                // il checkin non c'è stato
                checkInDone = false;
                setCheckInNotYetDone();
                beaconMan.startService(false);
            } else if (result.getDataOut() == null || result.getDataOut().equals(dataCmp)) {
                // c'è il checkin ma non c'è il checkout
                checkInDone = true;
                setCheckInDone();

                // If the session does not allow check-out, scanning is not restarted, so no
                // further beacon prompt appears on this screen.
                if (sessione.isCanCheckOut())
                    beaconMan.startService(false);
            } else {

                // il checkin e il checkout ci sono
                checkInDone = false;
                setCheckOutDone();
                beaconMan.startService(false);
            }
        } catch (ParseException ex) {

        }
    }

    /**
     * Builds the confirmation prompt from checkInDone: the entry text includes the event name,
     * user and session, and the exit text includes user and session. Cancel only closes the
     * dialog, and scanning stays stopped until it is restarted.
     */
    private void onBeaconDetected() {

        String message;
        if (!checkInDone)
            message = getString(R.string.beacon_checkin, this.getApplicationData().evento().getDenominazione(), this.getApplicationData().USER(), sessione.getNome());
        else
            message = getString(R.string.beacon_checkout, this.getApplicationData().USER(), sessione.getNome());

        // The positive button label follows the same state, so it reads check-out while the user
        // is checked in.
        final int butt = checkInDone ? R.string.checkout : R.string.checkin;

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(butt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        performCheckIn();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Sends the movement the prompt confirmed. The new path posts an entry when checkInDone is
     * false and an exit otherwise. The legacy path only ever records a check-in.
     */
    private void performCheckIn() {

        if (this.getConfigConstants().USE_NEW_CHECKIN) {

            boolean isCheckIn = false;

            if (!checkInDone) {
                isCheckIn = true;
            }

            CheckInService checkInService = this.getDigiventsContext().getDomainService(CheckInService.class);
            final ProgressDialog progress = ProgressDialog.show(BeaconLoginStatusActivity.this, getString(R.string.app_name), getString(R.string.please_wait));

            // A final copy for the failure callback, because success changes checkInDone through
            // handleMovementResponse before the message is built.
            final boolean isCheckInAction = isCheckIn;
            checkInService.setMovement(sessione.getId(), evtUser.getId(), "", CarriedOutCheckIn.Source.BEACON, isCheckIn, new TaskCompleteHandler<JsonElement>() {
                @Override
                protected void success(JsonElement result) {
                    // The response must hold a "Movement" object. Passing it to
                    // handleMovementResponse updates checkInDone first, so the check below is true
                    // after an entry and false after an exit.
                    String strMov = result.getAsJsonObject().get("Movement").getAsJsonObject().toString();
                    CarriedOutCheckIn mov = WebApiGateway.gson().fromJson(strMov, CarriedOutCheckIn.class);

                    handleMovementResponse(mov);

                    JsonObject jsonData = result.getAsJsonObject();

                    String message = getString(R.string.user) + ": " + evtUser.getFullName();

                    JsonObject session;
                    // The session may come under "Session" or "Sessione". With neither, the method
                    // returns with no alert, but the status has already been redrawn.
                    if (jsonData.has("Session"))
                        session = jsonData.get("Session").getAsJsonObject();
                    else if (jsonData.has("Sessione"))
                        session = jsonData.get("Sessione").getAsJsonObject();
                    else
                        return;

                    message += "\n" + getString(R.string.session) + ": " + session.get("Nome").getAsString();
                    String title;

                    // checkInDone here is the state after the movement, so true selects the
                    // check-in-ok title.
                    if (checkInDone) {
                        title = getString(R.string.beacon_checkinok);
                        // CheckinPostMessage may be a JSON array or a string holding one, so both
                        // forms are turned into a JsonArray before the search.
                        if (session.has("CheckinPostMessage")) {
                            String extraMsg = "";
                            JsonArray checkInPostMessage;

                            if (session.get("CheckinPostMessage").isJsonArray())
                                checkInPostMessage = session.get("CheckinPostMessage").getAsJsonArray();
                            else
                                checkInPostMessage = WebApiGateway.gson().fromJson(session.get("CheckinPostMessage").getAsString(), JsonArray.class);
                            // Takes the first entry whose Culture equals the app language ignoring
                            // case. Example: language "it" with entries Culture "en" then "IT"
                            // picks the second. If none matches, the first entry's Valore is used.
                            for (int i = 0; i < checkInPostMessage.size(); i++) {
                                JsonObject postMessage = checkInPostMessage.get(i).getAsJsonObject();
                                if (postMessage.has("Culture") && postMessage.get("Culture").getAsString().equalsIgnoreCase(getApplicationData().LINGUA)) {
                                    extraMsg = Utility.replaceUserVars(getApplicationContext(), evtUser, postMessage.get("Valore").getAsString());
                                    break;
                                }
                            }

                            if (extraMsg.isEmpty() && checkInPostMessage.size() > 0) {
                                String msg = checkInPostMessage.get(0).getAsJsonObject().get("Valore").getAsString();
                                extraMsg = Utility.replaceUserVars(getApplicationContext(), evtUser, msg);
                            }

                            if (!extraMsg.isEmpty()) {
                                // The user variables are replaced first, then
                                // Html.fromHtml(...).toString() strips markup, because the alert
                                // shows plain text.
                                message += "\n\n" + Html.fromHtml(extraMsg).toString();
                            }
                        }
                    } else {
                        // Mirrors the check-in branch, using CheckoutPostMessage and the
                        // check-out-ok title.
                        title = getString(R.string.beacon_checkoutok);
                        if (session.has("CheckoutPostMessage")) {
                            String extraMsg = "";
                            JsonArray checkOutPostMessage;

                            if (session.get("CheckoutPostMessage").isJsonArray())
                                checkOutPostMessage = session.get("CheckoutPostMessage").getAsJsonArray();
                            else
                                checkOutPostMessage = WebApiGateway.gson().fromJson(session.get("CheckoutPostMessage").getAsString(), JsonArray.class);
                            for (int i = 0; i < checkOutPostMessage.size(); i++) {
                                JsonObject postMessage = checkOutPostMessage.get(i).getAsJsonObject();
                                if (postMessage.has("Culture") && postMessage.get("Culture").getAsString().equalsIgnoreCase(getApplicationData().LINGUA)) {
                                    extraMsg = Utility.replaceUserVars(getApplicationContext(), evtUser, postMessage.get("Valore").getAsString());
                                    break;
                                }
                            }

                            if (extraMsg.isEmpty() && checkOutPostMessage.size() > 0) {
                                String msg = checkOutPostMessage.get(0).getAsJsonObject().get("Valore").getAsString();
                                extraMsg = Utility.replaceUserVars(getApplicationContext(), evtUser, msg);
                            }

                            if (!extraMsg.isEmpty()) {
                                message += "\n\n" + Html.fromHtml(extraMsg).toString();
                            }
                        }
                    }

                    Utility.showAlert(BeaconLoginStatusActivity.this, title, message, null);
                }

                @Override
                protected void failure(Exception e) {
                    // The title follows the requested action, not the current state. The error
                    // mapping is the same as on load, plus "movement not found". A connection
                    // error shows its own message. Unlike the load failure, the user stays on this
                    // screen.
                    String message = getString(R.string._010);
                    String title;

                    if (isCheckInAction)
                        title = getString(R.string.beacon_checkinko);
                    else
                        title = getString(R.string.beacon_checkoutko);

                    if (e instanceof WebApiGateway.WebApiError) {
                        message = ((WebApiGateway.WebApiError) e).getErrorMessage();

                        if ("user not found".equalsIgnoreCase(message))
                            message = getString(R.string._003);
                        else if ("session not found".equalsIgnoreCase(message))
                            message = getString(R.string._004);
                        else if ("unauthorized user for the session".equalsIgnoreCase(message))
                            message = getString(R.string._005);
                        else if ("movement already registered".equalsIgnoreCase(message))
                            message = getString(R.string._006);
                        else if ("movement not found".equalsIgnoreCase(message))
                            message = getString(R.string._007);
                    } else if (e instanceof InternetConnectionException) {
                        message = e.getMessage();
                    }

                    Utility.showAlert(BeaconLoginStatusActivity.this, title, message, null);
                }

                @Override
                protected void complete() {
                    progress.dismiss();
                }
            });
        } else {

            // Legacy path: a GET request to the checkin handler, with event, user and session ids
            // as query parameters, runs off the UI thread. Any exception yields a null response,
            // which onPostExecute reports as no check-in.
            new AsyncTask<Void, Void, String>() {

                private ProgressDialog progress;

                @Override
                protected void onPreExecute() {
                    progress = Utility.showWaitDialog(BeaconLoginStatusActivity.this, true);
                }

                @Override
                protected String doInBackground(Void... voids) {
                    String response;

                    try {
                        String url = ApplicationData_V2.BASE_URL + "api/checkin/checkin.ashx?m=setMovimentoBeacon";
                        url += "&IdEvento=" + getApplicationData().ID_EVENTO();
                        url += "&idUser=" + getApplicationData().ID_USER();
                        url += "&idSessione=" + sessione.getId();

                        byte[] buff = IoUtils.readRemoteFile(getDigiventsContext(), url);

                        // The bytes are decoded with the platform default charset.
                        response = new String(buff);
                    } catch (Exception ex) {
                        response = null;
                        ex.printStackTrace();
                    }

                    return response;
                }

                @Override
                protected void onPostExecute(String s) {
                    progress.dismiss();

                    // A null or empty body counts as a failed check-in.
                    if (s == null || s.length() == 0) {
                        Utility.showAlert(BeaconLoginStatusActivity.this, R.string.no_checkin);
                    } else {
                        // Success is detected by a plain substring match on "status": "ok" with
                        // exactly one space after the colon; a body formatted any other way falls
                        // to the error branch.
                        if (s.contains("\"status\": \"ok\"")) {
                            // The login is stored locally first, and checkInDone is then read back
                            // from that store, so the flag and the persisted state agree.
                            getApplicationData().BEACONLOGIN(sessione.getId());

                            checkInDone = getApplicationData().isBeaconLogged(sessione.getId());

                            setCheckInDone();

                            String message = getString(R.string.user) + ": " + evtUser.getFullName();
                            try {
                                JSONObject objRes = new JSONObject(s);
                                // Session details sit under "result". The post message is chosen
                                // by language as in the new path, but it is appended without
                                // stripping HTML.
                                if (objRes.has("result")) {
                                    JSONObject session = objRes.getJSONObject("result");
                                    message += "\n" + getString(R.string.session) + ": " + session.getString("Nome");

                                    if (session.has("CheckinPostMessage")) {
                                        String extraMsg = "";
                                        JSONArray checkInPostMessage = session.getJSONArray("CheckinPostMessage");
                                        for (int i = 0; i < checkInPostMessage.length(); i++) {
                                            JSONObject postMessage = checkInPostMessage.getJSONObject(i);
                                            if (postMessage.has("Culture") && postMessage.getString("Culture").equalsIgnoreCase(getApplicationData().LINGUA)) {
                                                extraMsg = Utility.replaceUserVars(getApplicationContext(), evtUser, postMessage.getString("Valore"));
                                                break;
                                            }
                                        }

                                        if (extraMsg.isEmpty() && checkInPostMessage.length() > 0) {
                                            extraMsg = Utility.replaceUserVars(getApplicationContext(), evtUser, checkInPostMessage.getJSONObject(0).getString("Valore"));
                                        }

                                        if (!extraMsg.isEmpty()) {
                                            message += "\n\n" + extraMsg;
                                        }
                                    }
                                }
                            } catch (JSONException ex) {
                                // il checkin è stato fatto correttamente ma la risposta non è un JSON valido
                                // per cui si mostra solo il messaggio base
                            }

                            Utility.showAlert(BeaconLoginStatusActivity.this, message);
                        } else {
                            try {
                                JSONObject obj = new JSONObject(s);
                                // Error bodies are parsed for "error", which HomeActivity maps to
                                // a message; a body that is not JSON or has no "error" falls back
                                // to no check-in.
                                String message = HomeActivity.getStringByErrorMessage(BeaconLoginStatusActivity.this, obj.getString("error"));
                                Utility.showAlert(BeaconLoginStatusActivity.this, message);
                            } catch (Exception ex) {
                                Utility.showAlert(BeaconLoginStatusActivity.this, R.string.no_checkin);
                            }
                        }
                    }
                }
            }.execute();

        }
    }

    /**
     * After the beacon permission request, scanning restarts only if the permission check now
     * passes; other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionsUtils.REQUEST_BEACON) {
            if (PermissionsUtils.checkForPermissionsBeacon(BeaconLoginStatusActivity.this)) {
                beaconMan.startService(false);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads "idSessione", defaulting to 0, and returns the first session with that id from all
     * check-in sessions, or null if none matches.
     */
    private SessioneCheckin findSession() {
        long idSessione = getIntent().getLongExtra("idSessione", 0);

        for (SessioneCheckin checkin : getApplicationData().getSessioniCheckin())
            if (checkin.getId() == idSessione)
                return checkin;

        return null;
    }

    /**
     * Check-out style. Photo-required sessions show the user's picture with a coloured border.
     * Other sessions clear the bitmap and fill the bullet with the same colour under the
     * check-out-ok text. The edit button is hidden in both cases.
     */
    private void setCheckOutDone() {

        tvUsername.setVisibility(View.VISIBLE);

        if (sessione.isBeaconsRequiredUserPhoto()) {
            tvStatus.setVisibility(View.GONE);
            llBtnModifica.setVisibility(View.GONE);

            showUserPicture(Color.parseColor("#194fa2"));
        } else {
            ivStatus.setBitmap(null);
            ivStatus.setBorderWidth(0);
            ivStatus.setFillColor(Color.parseColor("#194fa2"));

            tvStatus.setText(R.string.beacon_checkoutok);
            tvStatus.setVisibility(View.VISIBLE);
            llBtnModifica.setVisibility(View.GONE);
        }
    }

    /**
     * Same structure as setCheckOutDone, with its own colour and the check-in-ok text.
     */
    private void setCheckInDone() {
        tvUsername.setVisibility(View.VISIBLE);

        if (sessione.isBeaconsRequiredUserPhoto()) {
            tvStatus.setVisibility(View.GONE);
            llBtnModifica.setVisibility(View.GONE);

            showUserPicture(Color.parseColor("#a5c23a"));
        } else {
            ivStatus.setBitmap(null);
            ivStatus.setBorderWidth(0);
            ivStatus.setFillColor(Color.parseColor("#a5c23a"));

            tvStatus.setText(R.string.beacon_checkinok);
            tvStatus.setVisibility(View.VISIBLE);
            llBtnModifica.setVisibility(View.GONE);
        }
    }

    /**
     * Not-yet-checked-in style with a red bullet. In photo-required sessions the edit button
     * appears only while no check-in with a photo has been counted.
     */
    private void setCheckInNotYetDone() {
        if (sessione.isBeaconsRequiredUserPhoto()) {
            tvStatus.setVisibility(View.GONE);
            int count = this.getApplicationData().countCheckInPerformedWithPhoto();
            if (count == 0) {
                llBtnModifica.setVisibility(View.VISIBLE);
                setButtonStyle();
            } else {
                llBtnModifica.setVisibility(View.GONE);
            }

            showUserPicture(Color.RED);

        } else {
            // The status text is shown but not set here, so it keeps whatever text the view
            // already holds.
            tvStatus.setVisibility(View.VISIBLE);
            llBtnModifica.setVisibility(View.GONE);

            ivStatus.setBitmap(null);
            ivStatus.setBorderWidth(0);
            ivStatus.setFillColor(Color.RED);
        }
    }

    /**
     * Styles the advice label, then hides the edit button and returns early when the session needs
     * no photo or the user is already checked in.
     */
    private void setButtonStyle() {

        tvAdvise.setTextColor(ThemeSettings.Buttons.textColorDefault());
        tvAdvise.setBackgroundColor(ThemeSettings.Buttons.fillColorDefault(0x7F));

        if (!sessione.isBeaconsRequiredUserPhoto() || checkInDone) {
            llBtnModifica.setVisibility(View.GONE);
            return;
        }

        Drawable gd = ThemeSettings.Buttons.getBackgroundDrawableDefault(getDigiventsContext());

        // setBackground needs API 16 or higher; older devices use the older setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            llBtnModifica.setBackground(gd);
        else
            llBtnModifica.setBackgroundDrawable(gd);
        Utility.setViewGroupTextColor(llBtnModifica, Color.DKGRAY);
    }

    /**
     * With a picture URL, the image is loaded asynchronously and, on completion, drawn in the
     * bullet with a border in the given colour; failures and cancellations leave the bullet
     * unchanged. The URL must not be null, since isEmpty is called on it.
     */
    private void showUserPicture(final int bulletFillColor) {
        String pictureUrl = getApplicationData().USER_FULL().getCheckInPictureUrl();

        if (!pictureUrl.isEmpty()) {

            ImageLoader il = ImageLoader.getInstance();
            il.loadImage(pictureUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The 30 dp border is converted to pixels; for example, density 2.0 gives
                    // Math.round(60.0) = 60 px.
                    int borderWidth = Math.round(30 * Utility.getDensity(BeaconLoginStatusActivity.this));

                    ivStatus.setBitmap(loadedImage);
                    ivStatus.setBorderColor(bulletFillColor);
                    ivStatus.setBorderWidth(borderWidth);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else if (!photoAlertShown) {
            String msgAlert = getString(R.string.alert_checkin_beacon_foto);
            new AlertDialog.Builder(BeaconLoginStatusActivity.this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setMessage(msgAlert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            takePhotoAction(null);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    goToHome();
                }
            }).show();

            // Set right after show(), before the user answers, so later layout passes do not stack
            // more dialogs.
            photoAlertShown = true;
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK removes this activity along with the rest of the task, so no
     * explicit finish is needed.
     */
    private void goToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Public with a View parameter, so it can serve as a click handler as well as being called
     * from the photo dialog with null. The saved file name is derived from the user id.
     */
    public void takePhotoAction(View v) {

        String fileName = getApplicationData().ID_USER() + "_checkin_picture.jpg";

        Intent i = new Intent(this, CameraCircleActivity.class);
        i.putExtra(CameraCircleActivity.SAVE_FILE_NAME, fileName);
        startActivityForResult(i, 1);
    }

    /**
     * Stops scanning whenever the activity leaves the screen; onStart restarts it when the state
     * requires.
     */
    @Override
    protected void onStop() {
        beaconMan.stopService();

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The superclass finishes this activity, and home is then opened on a cleared task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goToHome();
    }
}
