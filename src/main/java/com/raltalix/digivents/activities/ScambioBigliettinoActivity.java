/*
 * Shows the signed-in user's name, company and personal QR code, and lets the user scan another
 * attendee's code to exchange contact cards. A scan comes back through onActivityResult under
 * request code 101, and the scanned user's id is found one of two ways. If the code starts with
 * GOAPP_CHECKIN, the id is parsed from the code itself; otherwise it is looked up through
 * EvtUserMinimalService. addContact rejects repeats and self-scans, then sendContact posts the
 * exchange on a background task. That task caches the returned user locally, records the contact
 * and opens that user's profile. The progressDialog field is shared by the task's pre- and
 * post-execute steps.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.services.DigiventsService;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.ScambioBiglietti;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.domain.services.ScambioBigliettiService;
import com.raltalix.digivents.repositories.EvtUserMinimalRepository;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class ScambioBigliettinoActivity extends DeaActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scambio_bigliettino);

		ViewGroup layoutMain = (ViewGroup) findViewById(R.id.layout_main);

		TextView lblUtente = (TextView) layoutMain
				.findViewById(R.id.lbl_utente);
		TextView lblAzienda = (TextView) layoutMain
				.findViewById(R.id.lbl_azienda);
		ImageView ivQrCode = (ImageView) layoutMain
				.findViewById(R.id.ivQrCode);

		// The default text colour is applied to the whole layout first. btnNuovo sits inside it,
		// so its button text colour is set afterwards to override this default.
		Utility.setViewGroupTextColor(layoutMain,
				ThemeSettings.textColorDefault(getDigiventsContext()));

		EvtUser u = getDigiventsContext().getApplicationData().USER_FULL();

		lblUtente.setText(u.getFullName());

		// A null or empty company hides the label entirely instead of leaving a blank line.
		if (u.getAzienda() != null && !u.getAzienda().isEmpty())
			lblAzienda.setText(u.getAzienda());
		else
			lblAzienda.setVisibility(View.GONE);

		ivQrCode.setImageBitmap(Utility.generateMyQrCode(this));

		Drawable buttonBackground = ThemeSettings.Buttons
				.getBackgroundDrawable(getDigiventsContext());
		ViewGroup btnNuovo = (ViewGroup) layoutMain
				.findViewById(R.id.btn_nuovo);
		// From Android M onward setBackground is used; older versions fall back to
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			btnNuovo.setBackground(buttonBackground);
		} else {
			btnNuovo.setBackgroundDrawable(buttonBackground);
		}
		Utility.setViewGroupTextColor(btnNuovo,
				ThemeSettings.Buttons.textColor(getDigiventsContext()));
	}

	@Override
	public boolean showHeaderImage() {
		return false;
	}

	public void doAcquireNewContact(View v) {
		Intent intent = new Intent(this, CaptureActivity.class);
		// Request code 101 must match the check in onActivityResult, or the scan result would be
		// passed to the superclass.
		startActivityForResult(intent, 101);

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other request code, or a cancelled scan, is handed to the superclass unchanged.
		if (requestCode == 101 && resultCode == RESULT_OK) {
			String qrData = data.getStringExtra("data");

			if (qrData.startsWith("GOAPP_CHECKIN")) {
				// For example, "GOAPP_CHECKIN_a_b_42" splits into five parts and parts[4] gives id
				// 42. Fewer than five parts or a non-numeric fifth part shows the wrong-QR alert
				// and stops.
				String[] parts = qrData.split("_");
				long idUtenteLetto;
				try {
					idUtenteLetto = Long.parseLong(parts[4]);
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
					Utility.showAlert(this, R.string.qr_sbagliato);
					return;
				}
				addContact(idUtenteLetto, qrData);
			} else {
				// verifico che l'utente esista, cercandolo tramite il QR code
				Map<String, Object> findParams = new HashMap<String, Object>();
				findParams.put("QrCode", qrData);
				EvtUserMinimalService service = getDigiventsContext()
						.getDomainService(EvtUserMinimalService.class);
				service.find(findParams,
						new TaskCompleteHandler<List<EvtUserMinimal>>() {

							@Override
							protected void success(List<EvtUserMinimal> result) {
								// When no user matches the scanned code, nothing happens and the
								// user sees no message.
								if (result == null || result.isEmpty()) {
									return;
								} else {
									// Only the first matching user is used.
									long id = result.get(0).getId();
									addContact(id, qrData);
								}

							}

						});
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	private void addContact(long idUtenteLetto, final String qrData) {
		ScambioBigliettiService sbService = getDigiventsContext()
				.getDomainService(ScambioBigliettiService.class);
		// The duplicate check runs before the self check, so scanning your own code when you are
		// already a contact reports "already added".
		if (sbService.alreadyAddedInContactList(idUtenteLetto))
			Utility.showAlert(this, R.string.contact_already_added);
		else if (idUtenteLetto == getDigiventsContext().getApplicationData()
				.ID_USER()) {
			Utility.showAlert(this, R.string.qr_sbagliato);
		} else {
			// ID_UR is the scanning user and ID_UO the scanned one; the raw QR text is sent as
			// well.
			LinkedTreeMap body = new LinkedTreeMap();
			body.put("ID_E", getDigiventsContext().getApplicationData()
					.ID_EVENTO());
			body.put("ID_UR", getDigiventsContext().getApplicationData()
					.ID_USER());
			body.put("ID_UO", idUtenteLetto);
			body.put("QR", qrData);
			sendContact(body);
		}
	}

	private void sendContact(LinkedTreeMap body) {
		// The cookie is read on the UI thread and passed to the task as params[0], with the body
		// as params[1].
		String cookie = Utility.loadUserPreference(this, "AUTH_COOKIE");

		new AsyncTask<Object, Void, Object>() {

			@Override
			protected void onPreExecute() {

				progressDialog = ProgressDialog.show(
						ScambioBigliettinoActivity.this,
						getString(R.string.app_name),
						getString(R.string.please_wait));
			}

			@Override
			protected Object doInBackground(Object... params) {

				DigiventsService service = ServiceFactory.getService();

				String cookie = (String) params[0];
				LinkedTreeMap body = (LinkedTreeMap) params[1];

				try {
					// Errors are not thrown out of the task. They are returned as the result, so
					// the message reaches onPostExecute on the UI thread.
					if (!IoUtils
							.isNetworkConnected(getDigiventsContext()))
						throw new Exception(
								getString(R.string.download_error));

					Call<ServiceResponse<DigiventsService.MyContactSendResponse>> call = service
							.sendContact(cookie, body);
					Response<ServiceResponse<DigiventsService.MyContactSendResponse>> response = call
							.execute();
					ServiceResponse<DigiventsService.MyContactSendResponse> wsResponse = response
							.body();
					// A non-empty server error becomes the message shown in the alert.
					if (wsResponse.error != null && !wsResponse.error.isEmpty())
						throw new Exception(wsResponse.error);
					else {

						// controllo che l'utente non esista già
						EvtUserMinimalRepository userRep = new EvtUserMinimalRepository(
								getDigiventsContext());
						List<EvtUserMinimal> users = userRep.load();
						EvtUserMinimal u = null;
						// This is a linear search by id. The user is appended and the repository
						// saved only when no match exists, which keeps one cached entry per id.
						for (EvtUserMinimal usr : users) {
							if (usr.getId() == wsResponse.result.evtUser
									.getId()) {
								u = usr;
								break;
							}
						}

						if (u == null) {
							users.add(wsResponse.result.evtUser);
							userRep.setData(users);
							userRep.save();

						}

						ScambioBigliettiService sbService = getDigiventsContext()
								.getDomainService(ScambioBigliettiService.class);
						sbService.add(wsResponse.result.contact);
						// The contact object is returned so onPostExecute can tell success from
						// failure by its type.
						return wsResponse.result.contact;

					}
				} catch (Exception ex) {
					return ex;
				}

			}

			protected void onPostExecute(Object result) {
				progressDialog.dismiss();

				// Any result that is neither an Exception nor a ScambioBiglietti only dismisses
				// the dialog.
				if (result instanceof Exception) {
					Exception ex = (Exception) result;
					Utility.showAlert(ScambioBigliettinoActivity.this,
							ex.getMessage());

				} else if (result instanceof ScambioBiglietti) {
					Intent intent = new Intent(
							ScambioBigliettinoActivity.this,
							ViewProfileActivity.class);
					intent.putExtra("id",
							((ScambioBiglietti) result).getIdUtenteLetto());
					intent.putExtra("IS_NEW_CONTACT", true);
					startActivity(intent);
					// finish removes this screen, so going back from the new profile does not
					// return to the scanner page.
					finish();
				}

			}

		}.execute(cookie, body);

	}

	private ProgressDialog progressDialog;
}
