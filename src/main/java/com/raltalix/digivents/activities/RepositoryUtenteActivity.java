/*
 * Lists the user's repository documents and opens a tapped one in PdfViewerActivity. Each onStart
 * asks RepositoryUtenteService to load the list while a progress dialog is shown. The success
 * callback turns each item into a map keyed "Nome", "tipo", "pdf" and "obj" for
 * MediaListContentAdapter, and only "Nome" is bound to the row text. A tap passes the row's "pdf"
 * path and "Nome" title as the "pdf" and "titolo" extras that PdfViewerActivity reads.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.RepositoryUtente;
import com.raltalix.digivents.domain.services.RepositoryUtenteService;
import com.raltalix.digivents.ui.adapters.MediaListContentAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepositoryUtenteActivity extends DeaActivity {

	private ListView lvItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_repository_utente);

		TextView tvTitolo = (TextView) findViewById(R.id.tvTitolo);
		// The screen title comes from the caller's "titolo" extra.
		tvTitolo.setText(getIntent().getStringExtra("titolo"));
		lvItems = (ListView) findViewById(R.id.lvItems);

		Utility.setTextViewColor(tvTitolo, ThemeSettings.textColorDefault(getDigiventsContext()));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Loading here rather than in onCreate refreshes the list each time the screen comes back
		// to the foreground, for example after the PDF viewer is closed.
		loadRepositoryUtente();
	}

	private void loadRepositoryUtente() {
		final ProgressDialog progressDialog = ProgressDialog.show(RepositoryUtenteActivity.this,
				getString(R.string.app_name), getString(R.string.please_wait));

		RepositoryUtenteService gService = getDigiventsContext().getDomainService(RepositoryUtenteService.class);
		gService.load(new TaskCompleteHandler<List<RepositoryUtente>>() {
            @Override
            public void success(List<RepositoryUtente> result) {
                List<RepositoryUtente> lstValue = result;
                // A null result is treated as an empty list, so the adapter simply gets no rows.
                if(lstValue == null)
                    lstValue = new ArrayList<RepositoryUtente>();
                List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
                for(RepositoryUtente t : lstValue) {
                    // A row whose label or path lookup throws is skipped, so one bad item does not
                    // drop the rest.
                    try {
                        HashMap<String, Object> _v = new HashMap<String, Object>();
                        _v.put("Nome", t.getLabel());
                        _v.put("tipo", 'd');
                        // The full path is built for the current event id. PdfViewerActivity later
                        // opens this string as a local file if it exists, or otherwise treats it
                        // as a server path.
                        _v.put("pdf", t.getFullPath(getApplicationData().ID_EVENTO()));
                        _v.put("obj", t);
                        data.add(_v);
                    } catch (Exception ex) {
                    }
                }
                String[] from_ = { "Nome"};
                int[] to_ = { R.id.tvDescrizioneMedia };
                MediaListContentAdapter ca = new MediaListContentAdapter(RepositoryUtenteActivity.this,
                        R.layout.com_raltalix_documenti_row_layout, data, from_, to_);

                lvItems.setAdapter(ca);

                lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
                        if (item.containsKey("pdf")) {
                            // devo mostrare un pdf
                            Intent i = new Intent(RepositoryUtenteActivity.this, PdfViewerActivity.class);
                            String pdfUrl = item.get("pdf").toString();
                            i.putExtra("pdf", pdfUrl);
                            if (item.containsKey("Nome"))
                                i.putExtra("titolo", item.get("Nome").toString());
                            startActivity(i);
                        }
                    }
                });
            }

            @Override
            protected void complete() {
                progressDialog.dismiss();
            }
        });
	}

}
