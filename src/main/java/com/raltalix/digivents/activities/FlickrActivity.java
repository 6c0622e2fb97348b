/*
 * Builds a grid of Flickr photos for one stored object. onCreate looks the object up by the "id"
 * extra, picks one of its string values as the Flickr reference and another as titolo, and feedUrl
 * turns the reference into a public-feed JSON URL. loadFoto downloads and parses that feed on a
 * background thread into task-local lists. Only on the main thread are those lists copied into the
 * shared foto and titoli lists, and FotoAdapter rebuilt. Both lists keep the same order, so a tap
 * can pass one position's URL plus both whole arrays to ImageViewActivity, which pages through the
 * same gallery.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.synchro.IoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gallery of the module's Flickr photos: the "id" extra is the object that holds the Flickr
 * reference (url of a user or of an album, user id or tag). The photos are read from the public
 * feed and a tap opens them in ImageViewActivity.
 */
public class FlickrActivity extends DeaActivity {

	/**
	 * Every URL built by feedUrl starts with this prefix; feedUrl then appends an endpoint name
	 * and its query.
	 */
	public static String FEED_URL = "https://www.flickr.com/services/feeds/";
	/**
	 * Group 1 captures the user path segment and group 2 the numeric set id:
	 * "flickr.com/photos/someone/albums/123" gives "someone" and "123". It is tried before UTENTE,
	 * because UTENTE also matches album links but captures only the user.
	 */
	private static final Pattern ALBUM = Pattern.compile("flickr\\.com/photos/([^/?#]+)/(?:sets|albums)/([0-9]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern UTENTE = Pattern.compile("flickr\\.com/photos/([^/?#]+)", Pattern.CASE_INSENSITIVE);

	private GridView gvFoto;
	private TextView tvNoFoto;
	/**
	 * foto and titoli are filled together in onPostExecute, so index i of one belongs to index i
	 * of the other; FotoAdapter and the click listener rely on this.
	 */
	private final List<String> foto = new ArrayList<String>();
	private final List<String> titoli = new ArrayList<String>();
	/**
	 * Starts as "" so getHeaderText has a value even when no key is flagged as the title.
	 */
	private String titolo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Map<String, Object> oggetto = null;
		long id = getIntent().getLongExtra("id", 0);
		// If the lookup throws, oggetto stays null, no reference is found and only the empty-state
		// text is shown.
		try {
			oggetto = getApplicationData().findOggetto(id);
		} catch (Exception e) {
		}
		String riferimento = null;
		if (oggetto != null) {
			// Keys containing "@@" are skipped as candidate values. For the other keys, a Boolean
			// TRUE stored under key + "@@titolo" makes that key's value titolo. Any String
			// containing "flickr", in any case, becomes riferimento; with several such values, the
			// last one in the map's iteration order wins.
			for (String key : oggetto.keySet()) {
				if (key.contains("@@"))
					continue;
				Object value = oggetto.get(key);
				if (Boolean.TRUE.equals(oggetto.get(key + "@@titolo")) && value != null)
					titolo = value.toString();
				if (value instanceof String && ((String) value).toLowerCase().contains("flickr"))
					riferimento = (String) value;
			}
			// Fallback when no value mentions flickr: the first non-blank String value that
			// differs from titolo is used, such as a bare user id or a tag.
			if (riferimento == null) {
				for (String key : oggetto.keySet()) {
					Object value = oggetto.get(key);
					if (!key.contains("@@") && value instanceof String && !((String) value).trim().isEmpty()
							&& !value.toString().equals(titolo)) {
						riferimento = (String) value;
						break;
					}
				}
			}
		}

		setContentView(R.layout.activity_flickr);

		gvFoto = (GridView) findViewById(R.id.gvFoto);
		tvNoFoto = (TextView) findViewById(R.id.tvNoFoto);
		Utility.setTextViewColor(tvNoFoto, ThemeSettings.textColorDefault(getDigiventsContext()));

		gvFoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(FlickrActivity.this, ImageViewActivity.class);
				i.putExtra("image", foto.get(position));
				i.putExtra("urls", foto.toArray(new String[foto.size()]));
				i.putExtra("titles", titoli.toArray(new String[titoli.size()]));
				startActivity(i);
			}
		});

		// With no reference only the empty-state text appears; with a reference but no network, a
		// download-error toast is shown too. Neither case makes a request.
		if (riferimento == null || !IoUtils.isNetworkConnected(this)) {
			if (riferimento != null)
				Utility.showToast(this, getString(R.string.download_error));
			tvNoFoto.setVisibility(View.VISIBLE);
		} else {
			loadFoto(feedUrl(riferimento.trim()));
		}
	}

	private static String feedUrl(String riferimento) {
		String url;
		try {
			Matcher m = ALBUM.matcher(riferimento);
			if (m.find()) {
				url = FEED_URL + "photoset.gne?set=" + m.group(2) + "&nsid=" + URLEncoder.encode(m.group(1), "UTF-8");
			} else {
				m = UTENTE.matcher(riferimento);
				if (m.find()) {
					url = FEED_URL + "photos_public.gne?id=" + URLEncoder.encode(m.group(1), "UTF-8");
				} else if (riferimento.contains("@N")) {
					url = FEED_URL + "photos_public.gne?id=" + URLEncoder.encode(riferimento, "UTF-8");
				} else {
					url = FEED_URL + "photos_public.gne?tags=" + URLEncoder.encode(riferimento, "UTF-8");
				}
			}
		} catch (Exception e) {
			// If building the URL throws, the unfiltered photos_public.gne endpoint is used
			// instead.
			url = FEED_URL + "photos_public.gne";
		}
		// format=json with nojsoncallback=1 asks Flickr for plain JSON instead of a JSONP wrapper,
		// which is what JSONObject parses in loadFoto.
		return url + "&format=json&nojsoncallback=1";
	}

	/**
	 * Parsed items are collected in the task-local f and t on the worker thread and only reach
	 * foto and titoli in onPostExecute on the UI thread, so the adapter never reads a list being
	 * changed by another thread.
	 */
	private void loadFoto(String url) {
		new AsyncTask<String, Void, Boolean>() {
			private android.app.ProgressDialog progress;
			private final List<String> f = new ArrayList<String>();
			private final List<String> t = new ArrayList<String>();

			@Override
			protected void onPreExecute() {
				progress = Utility.showWaitDialog(FlickrActivity.this, true);
			}

			@Override
			protected Boolean doInBackground(String... params) {
				try {
					// the Flickr feed sometimes contains escaped apostrophes, not valid in JSON
					String json = Utility.sendRequestGet(params[0]).replace("\\'", "'");
					// The root must hold an "items" array. Each item needs media.m: getString
					// throws when it is missing and stops the loop. A missing title just gives ""
					// through optString.
					JSONArray items = new JSONObject(json).getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						String m = item.getJSONObject("media").getString("m");
						// _m is the thumbnail, _b the large version
						f.add(m.replace("_m.", "_b."));
						t.add(item.optString("title"));
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				// Items parsed before a failure are still shown, because f and t are copied
				// whether or not ok is true; the toast only adds the error message.
				progress.dismiss();
				if (!ok)
					Utility.showToast(FlickrActivity.this, getString(R.string.download_error));
				foto.clear();
				foto.addAll(f);
				titoli.clear();
				titoli.addAll(t);
				gvFoto.setAdapter(new FotoAdapter());
				tvNoFoto.setVisibility(foto.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}.execute(url);
	}

	/**
	 * Reads the activity's foto list directly; an item's id is its position.
	 */
	private class FotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return foto.size();
		}

		@Override
		public Object getItem(int position) {
			return foto.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			// Only ImageViews are ever created here, so a recycled view of that type can be reused
			// as is.
			if (convertView instanceof ImageView) {
				iv = (ImageView) convertView;
			} else {
				// Square cell side: the grid's column width once measured, otherwise a third of
				// the display width, e.g. 1080 px gives 360 px.
				int size = gvFoto.getColumnWidth() > 0 ? gvFoto.getColumnWidth() : Utility.getDisplaySize(FlickrActivity.this).x / 3;
				iv = new ImageView(FlickrActivity.this);
				iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// the grid uses the medium thumbnail (_m)
			ImageLoader.getInstance().displayImage(foto.get(position).replace("_b.", "_m."), iv);
			return iv;
		}
	}

	@Override
	public boolean hideHeaderText() {
		return false;
	}

	/**
	 * Shows titolo as found in onCreate, which stays "" when no key was flagged.
	 */
	@Override
	public String getHeaderText() {
		return titolo;
	}
}
