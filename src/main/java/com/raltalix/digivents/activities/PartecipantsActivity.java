/*
 * Shows the event's participants in a list that filters as the user types and opens a profile on
 * tap. onCreate wires the views and listeners, then calls loadPartecipanti. That method runs
 * EvtUserMinimalService.load behind a progress dialog and calls readPartecipanti whether the
 * download succeeds or fails. readPartecipanti refills the shared partecipanti field from the
 * local repository, leaving out hostess users, and showPartecipanti builds a new adapter from that
 * field using the current search text. The list on screen is always a filtered copy, and
 * partecipanti is changed only by readPartecipanti.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.repositories.EvtUserMinimalRepository;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the event's participants with search by name and company; a tap opens the profile.
 */
public class PartecipantsActivity extends DeaActivity {

	private ListView lvPartecipanti;
	private EditText etSearch;
	private TextView tvNoPartecipanti;
	/**
	 * Full list as read from the repository; showPartecipanti reads it into a new filtered list
	 * each time and never changes it.
	 */
	private List<EvtUserMinimal> partecipanti = new ArrayList<EvtUserMinimal>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_partecipants);

		lvPartecipanti = (ListView) findViewById(R.id.lvPartecipanti);
		etSearch = (EditText) findViewById(R.id.etSearch);
		tvNoPartecipanti = (TextView) findViewById(R.id.tvNoPartecipanti);

		etSearch.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
		Utility.setTextViewColor(etSearch, ThemeSettings.Cell.textColor(getDigiventsContext()));
		Utility.setTextViewColor(tvNoPartecipanti, ThemeSettings.textColorDefault(getDigiventsContext()));

		// Only onTextChanged acts: every keystroke rebuilds the list from the whole current text,
		// not just the changed part.
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showPartecipanti(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		lvPartecipanti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the adapter of the filtered list, so position refers to what
				// is on screen, not to an index in partecipanti.
				EvtUserMinimal u = (EvtUserMinimal) parent.getItemAtPosition(position);
				Intent i = new Intent(PartecipantsActivity.this, ViewProfileActivity.class);
				i.putExtra(ViewProfileActivity.PARAM_USER_ID, u.getId());
				// Opened from this list, the profile is marked as not a new contact.
				i.putExtra(ViewProfileActivity.PARAM_IS_NEW_CONTACT, false);
				startActivity(i);
			}
		});

		loadPartecipanti();
	}

	private void loadPartecipanti() {
		final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));

		// downloads the users (offline the saved copy stays) and then reads the local repository
		EvtUserMinimalService.load(this, new AsyncCallback<Boolean>() {
			@Override
			public void done(Boolean result) {
				progressDialog.dismiss();
				readPartecipanti();
			}

			@Override
			public void error(Exception e) {
				// On a download error the user sees a toast, but the list is still read from the
				// saved copy, so offline the last download is shown.
				progressDialog.dismiss();
				Utility.showToast(PartecipantsActivity.this, getString(R.string.download_error));
				readPartecipanti();
			}
		});
	}

	private void readPartecipanti() {
		// A null result from the repository leaves the list empty, and the empty-state text then
		// appears.
		List<EvtUserMinimal> users = new EvtUserMinimalRepository(getDigiventsContext()).load();
		partecipanti.clear();
		if (users != null) {
			for (EvtUserMinimal u : users) {
				// Hostess users are dropped here, before any filter, so no search can find them.
				if (!u.isHostess())
					partecipanti.add(u);
			}
		}
		// Reapplies the current search text, so text typed while the download ran still filters
		// the fresh data.
		showPartecipanti(etSearch.getText().toString());
	}

	private void showPartecipanti(String filtro) {
		// Matching is a case-insensitive substring test on full name or company, and empty trimmed
		// text keeps everyone. Example: 'ros ' becomes 'ros' and matches full name 'Rossi Anna' or
		// company 'Rosa Srl'. A null name or company simply does not match.
		String f = filtro.trim().toLowerCase();
		List<EvtUserMinimal> lista = new ArrayList<EvtUserMinimal>();
		for (EvtUserMinimal u : partecipanti) {
			if (f.isEmpty()
					|| (u.getFullName() != null && u.getFullName().toLowerCase().contains(f))
					|| (u.getAzienda() != null && u.getAzienda().toLowerCase().contains(f))) {
				lista.add(u);
			}
		}

		lvPartecipanti.setAdapter(new ArrayAdapter<EvtUserMinimal>(this, R.layout.activity_partecipants_row, R.id.tvNome, lista) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = getLayoutInflater().inflate(R.layout.activity_partecipants_row, parent, false);
				EvtUserMinimal u = getItem(position);

				TextView tvNome = (TextView) v.findViewById(R.id.tvNome);
				TextView tvAzienda = (TextView) v.findViewById(R.id.tvAzienda);
				ImageView ivFoto = (ImageView) v.findViewById(R.id.ivFoto);

				tvNome.setText(u.getFullName());
				// The second line joins company and role with ' - ', or shows whichever one
				// exists. Example: company 'Alfa' and role 'CEO' give 'Alfa - CEO'; with neither
				// the text is empty and the line is hidden.
				String azienda = u.getAzienda() != null ? u.getAzienda() : "";
				if (u.getRuolo() != null && !u.getRuolo().isEmpty())
					azienda = azienda.isEmpty() ? u.getRuolo() : azienda + " - " + u.getRuolo();
				tvAzienda.setText(azienda);
				tvAzienda.setVisibility(azienda.isEmpty() ? View.GONE : View.VISIBLE);

				if (u.getPictureUrl() != null && !u.getPictureUrl().isEmpty()) {
					ImageLoader.getInstance().displayImage(u.getPictureUrl(), ivFoto);
				} else {
					// Without a picture url the local default icon is shown.
					ivFoto.setImageResource(R.drawable.icona_default);
				}

				v.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
				Utility.setTextViewColor(tvNome, ThemeSettings.Cell.textColor(getDigiventsContext()));
				Utility.setTextViewColor(tvAzienda, ThemeSettings.Cell.textColor(getDigiventsContext()));
				return v;
			}
		});
		// The empty-state text appears whenever the filter leaves nothing, not only when there are
		// no participants at all.
		tvNoPartecipanti.setVisibility(lista.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean hideHeaderText() {
		return false;
	}

	@Override
	public String getHeaderText() {
		// The title comes from the 'TITLE' extra of the opening intent and is null when the caller
		// did not set it.
		return getIntent().getStringExtra("TITLE");
	}
}
