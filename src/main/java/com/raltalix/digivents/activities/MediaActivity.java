/*
 * Lists one level of the repository tree of FsEntry objects. loadRepository takes the tree held by
 * getApplicationData(), or downloads it in the background when that is null and stores it there
 * for later screens. showEntries picks the level to show: the root, or the folder matching the
 * MEDIA_PATH extra. It turns each entry into a row map with "Nome", "obj", "tipo" and, for files,
 * "url" plus at most one of "pdf", "video" or "img". apri reads those same keys on a tap to choose
 * the next screen, so the two methods must agree on the key names.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.FsEntry;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.adapters.MediaListContentAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event's document repository. Shows the root (ID_PARENT = 0) or the folder given by the
 * "_MEDIA_PATH_" extra; a tap on a folder opens it in a new MediaActivity, a tap on a file opens
 * it in the fitting viewer.
 */
public class MediaActivity extends DeaActivity {

	public static final String TITOLO = "TITOLO";
	public static final String ID_PARENT = "ID_PARENT";
	/**
	 * Holds a folder's physical path; findCartella matches it after both sides pass through
	 * normalizza.
	 */
	public static final String MEDIA_PATH = "_MEDIA_PATH_";

	private ListView lvItems;
	private TextView tvTitolo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_media);

		tvTitolo = (TextView) findViewById(R.id.tvTitolo);
		lvItems = (ListView) findViewById(R.id.lvItems);

		// When this extra is missing or empty, showEntries may later fill the title from the
		// folder's description.
		String titolo = getIntent().getStringExtra(TITOLO);
		tvTitolo.setText(titolo != null ? titolo : "");
		Utility.setTextViewColor(tvTitolo, ThemeSettings.textColorDefault(getDigiventsContext()));

		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
				apri(item);
			}
		});

		loadRepository();
	}

	private void loadRepository() {
		// Any non-null list, even an empty one, is shown without downloading again; only null
		// triggers a download.
		List<FsEntry> repository = getApplicationData().getRepository();
		if (repository != null) {
			showEntries(repository);
			return;
		}

		// repository not downloaded yet (or cache emptied): reads it from the server
		new AsyncTask<Void, Void, List<FsEntry>>() {
			private android.app.ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				progress = Utility.showWaitDialog(MediaActivity.this, true);
			}

			@Override
			protected List<FsEntry> doInBackground(Void... params) {
				try {
					List<FsEntry> entries = ContentDownloader.readRepository(getDigiventsContext());
					// Stored on the worker thread before returning, so MediaActivity instances
					// opened for subfolders find the tree and skip the download.
					getApplicationData().setRepository(entries);
					return entries;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<FsEntry> result) {
				progress.dismiss();
				// On failure an empty list is still shown, so the screen always gets an adapter.
				if (result == null) {
					Utility.showToast(MediaActivity.this, getString(R.string.download_error));
					result = new ArrayList<FsEntry>();
				}
				showEntries(result);
			}
		}.execute();
	}

	private void showEntries(List<FsEntry> radice) {
		List<FsEntry> entries = radice;

		String path = getIntent().getStringExtra(MEDIA_PATH);
		// A missing or blank path means the root. A path matching no folder gives an empty list,
		// not the root.
		if (path != null && !path.trim().isEmpty()) {
			FsEntry cartella = findCartella(radice, normalizza(path));
			entries = cartella != null && cartella.getEntries() != null ? cartella.getEntries() : new ArrayList<FsEntry>();
			// The folder description becomes the title only when the intent supplied none.
			if (cartella != null && tvTitolo.getText().length() == 0 && cartella.getDescrizione() != null)
				tvTitolo.setText(cartella.getDescrizione());
		}

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (FsEntry fs : entries) {
			HashMap<String, Object> _v = new HashMap<String, Object>();
			_v.put("Nome", fs.getDescrizione() != null ? fs.getDescrizione() : nomeFile(fs));
			_v.put("obj", fs);
			// 'c' marks a folder and 'd' a document. The file kind is tested in the order pdf,
			// video, image, so a URL matching more than one test gets only the first key.
			if (isCartella(fs)) {
				_v.put("tipo", 'c');
			} else {
				String url = getUrl(fs);
				_v.put("tipo", 'd');
				_v.put("url", url);
				if (Utility.isUrlPdf(url))
					_v.put("pdf", url);
				else if (Utility.isUrlVideo(url))
					_v.put("video", url);
				else if (Utility.isUrlImage(url))
					_v.put("img", url);
			}
			data.add(_v);
		}

		String[] from_ = {"Nome"};
		int[] to_ = {R.id.tvDescrizioneMedia};
		MediaListContentAdapter ca = new MediaListContentAdapter(MediaActivity.this,
				R.layout.com_raltalix_documenti_row_layout, data, from_, to_);
		lvItems.setAdapter(ca);
	}

	private void apri(Map<String, Object> item) {
		FsEntry fs = (FsEntry) item.get("obj");
		String nome = (String) item.get("Nome");
		Intent i;
		// A folder opens a new MediaActivity on its physical path, which reuses the stored tree. A
		// document of none of the three known kinds is opened through ACTION_VIEW on its URL, and
		// only when the network is connected.
		if ((Character) item.get("tipo") == 'c') {
			i = new Intent(this, MediaActivity.class);
			i.putExtra(TITOLO, nome);
			i.putExtra(MEDIA_PATH, fs.getPathFisico());
		} else if (item.containsKey("pdf")) {
			i = new Intent(this, PdfViewerActivity.class);
			i.putExtra("pdf", (String) item.get("pdf"));
			i.putExtra("titolo", nome);
		} else if (item.containsKey("video")) {
			i = new Intent(this, VideoActivity.class);
			i.putExtra("urlVideo", (String) item.get("video"));
		} else if (item.containsKey("img")) {
			i = new Intent(this, ImageViewActivity.class);
			i.putExtra("image", (String) item.get("img"));
		} else {
			if (!IoUtils.isNetworkConnected(this)) {
				Utility.showToast(this, getString(R.string.download_error));
				return;
			}
			i = new Intent(Intent.ACTION_VIEW, Uri.parse((String) item.get("url")));
			i.putExtra("no_main", true);
		}
		// Wrapped so that no app being able to handle the intent, as can happen with ACTION_VIEW,
		// only logs instead of crashing.
		try {
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An entry is a folder if it has children, or if its file name is empty or has no dot:
	 * "Reports" counts as a folder even when empty, while "report.pdf" without children is a file.
	 */
	private static boolean isCartella(FsEntry fs) {
		if (fs.getEntries() != null && !fs.getEntries().isEmpty())
			return true;
		String nome = nomeFile(fs);
		return nome.isEmpty() || !nome.contains(".");
	}

	/**
	 * Prefers pathCompleto and falls back to pathFisico, then keeps the text after the last slash:
	 * "\docs\a.pdf" normalizes to "docs/a.pdf" and gives "a.pdf". A null path gives "".
	 */
	private static String nomeFile(FsEntry fs) {
		String p = fs.getPathCompleto();
		if (p == null || p.isEmpty())
			p = fs.getPathFisico();
		if (p == null)
			return "";
		p = normalizza(p);
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/**
	 * Paths starting with http (any case) are used as they are. Otherwise the leading slashes are
	 * removed and the rest is appended to BASE_URL: "/files/a.pdf" becomes BASE_URL +
	 * "files/a.pdf".
	 */
	private static String getUrl(FsEntry fs) {
		String p = fs.getPathCompleto();
		if (p == null || p.isEmpty())
			p = fs.getPathFisico();
		if (p == null)
			return "";
		if (p.toLowerCase().startsWith("http"))
			return p;
		while (p.startsWith("/"))
			p = p.substring(1);
		return ApplicationData_V2.BASE_URL + p;
	}

	/**
	 * Searches the tree for the folder whose physical path equals path (or ends with it).
	 */
	private static FsEntry findCartella(List<FsEntry> entries, String path) {
		if (entries == null)
			return null;
		for (FsEntry fs : entries) {
			if (fs.getPathFisico() != null) {
				String pf = normalizza(fs.getPathFisico());
				// Case-insensitive match on the whole path, or on a suffix that starts right after
				// a slash: path "b/c" matches "a/b/c" but not "ab/c". The search is depth-first,
				// children are searched even when the parent has no path, and the first match in
				// tree order wins.
				if (pf.equalsIgnoreCase(path) || pf.toLowerCase().endsWith("/" + path.toLowerCase()))
					return fs;
			}
			FsEntry found = findCartella(fs.getEntries(), path);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Trims, turns backslashes into slashes and strips the slashes at both ends, so " \a\b\ "
	 * becomes "a/b"; this lets paths from different sources be compared.
	 */
	private static String normalizza(String path) {
		String p = path.trim().replace('\\', '/');
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		while (p.startsWith("/"))
			p = p.substring(1);
		return p;
	}
}
