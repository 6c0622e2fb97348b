/*
 * Shows the stored push messages in a list and opens one when tapped. onStart reloads them through
 * PushMessageService.load every time the screen becomes visible, and the callback rebuilds
 * MessaggiContentAdapter from a fresh copy of the result. The tap handler formats the message with
 * MessaggioActivity.readAndFormatMessage before starting MessaggioActivity with the subject, the
 * formatted body and the object id as extras. The header shows the label of the TipoOggetto named
 * by the "IdTipoOggetto" extra when there is one.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.services.PushMessageService;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.ui.adapters.MessaggiContentAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the push messages received, the most recent first. A swipe on the row shows the delete
 * button (handled by MessaggiContentAdapter), a tap opens the message in MessaggioActivity.
 */
public class MessaggiActivity extends DeaActivity {

	private ListView lvMessaggi;
	private TextView tvNoMessaggi;
	private String titolo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra gives 0 and skips the lookup; titolo then stays null and getHeaderText
		// falls back to the generic string.
		long idTipoOggetto = getIntent().getLongExtra("IdTipoOggetto", 0);
		TipoOggetto to = idTipoOggetto > 0 ? getApplicationData().findTipoOggetto(idTipoOggetto) : null;
		titolo = to != null ? to.getLabelTipoOggetto() : null;

		setContentView(R.layout.activity_messaggi);

		lvMessaggi = (ListView) findViewById(R.id.lvMessaggi);
		tvNoMessaggi = (TextView) findViewById(R.id.tvNoMessaggi);
		Utility.setTextViewColor(tvNoMessaggi, ThemeSettings.textColorDefault(getDigiventsContext()));

		lvMessaggi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PushMessage pm = (PushMessage) parent.getItemAtPosition(position);
				// readAndFormatMessage also marks the message as read
				String text = MessaggioActivity.readAndFormatMessage(MessaggiActivity.this, pm);

				Intent i = new Intent(MessaggiActivity.this, MessaggioActivity.class);
				// A null subject is sent as "", so MessaggioActivity always gets a string.
				i.putExtra("subject", pm.getSubject() != null ? pm.getSubject() : "");
				i.putExtra("body", text);
				i.putExtra("id", pm.getObjectId());
				startActivity(i);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// reloads on every return to the screen, so the read messages change state
		loadMessaggi();
	}

	private void loadMessaggi() {
		// The dialog is opened before the load starts and closed in both callback paths.
		final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));

		PushMessageService.load(this, new AsyncCallback<List<PushMessage>>() {
			@Override
			public void done(List<PushMessage> result) {
				progressDialog.dismiss();
				// Copying into a new list turns a null result into an empty list, which shows the
				// empty-state text.
				List<PushMessage> messaggi = new ArrayList<PushMessage>();
				if (result != null)
					messaggi.addAll(result);

				MessaggiContentAdapter adapter = new MessaggiContentAdapter(MessaggiActivity.this,
						R.layout.com_raltalix_messaggi_row_layout, messaggi, getHandler());
				lvMessaggi.setAdapter(adapter);
				tvNoMessaggi.setVisibility(messaggi.isEmpty() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void error(Exception e) {
				// On error the adapter is left unchanged, so on a reload the previously shown
				// messages stay visible under the toast.
				progressDialog.dismiss();
				Utility.showToast(MessaggiActivity.this, getString(R.string.download_error));
			}
		});
	}

	@Override
	public boolean hideHeaderText() {
		return false;
	}

	@Override
	public String getHeaderText() {
		// An empty or missing label falls back to the generic messages string.
		return titolo != null && !titolo.isEmpty() ? titolo : getString(R.string.messaggi);
	}
}
