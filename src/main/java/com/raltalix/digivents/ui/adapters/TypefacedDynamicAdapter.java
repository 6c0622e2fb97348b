/*
 * Keeps two lists: original holds every row and items holds the rows on screen. The Filter builds
 * a new list from original on its worker thread and swaps it into items on the main thread.
 * deleteItem removes rows from both lists, locking original because a filter may be reading it at
 * the time. getView inflates a fresh row on every call and picks either a group header or a
 * content row, which gets its title and image from the helpers.
 */
package com.raltalix.digivents.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.TipoOggetto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Object rows (com_raltalix_dynamic_row_layout) with the app's fonts and colours: title from the
 * "@@titolo" attributes (or "titolo", or the type's label), first "IMMAGINE" image, group row
 * for "gruppo". Filterable on the attributes' text; deleteItem removes a row by Id (or by
 * "fabipdf" file).
 */
public class TypefacedDynamicAdapter extends BaseAdapter implements Filterable {

	private Context context;
	private Digivents digivents;
	/**
	 * Copied from the caller's list, so later changes to that list do not show here; it is read on
	 * the filter thread, so every access synchronizes on it.
	 */
	private List<Map<String, Object>> original;
	/**
	 * Replaced as a whole by publishResults, so after filtering it is a different list from
	 * original.
	 */
	private List<Map<String, Object>> items;
	private Filter filter;

	public TypefacedDynamicAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.digivents = (Digivents) context.getApplicationContext();
		this.original = new ArrayList<Map<String, Object>>(data);
		this.items = new ArrayList<Map<String, Object>>(data);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when rows are filtered or deleted.
		return position;
	}

	/**
	 * Removes the rows whose Id (or, for file bookmarks, "fabipdf") is id.
	 */
	public void deleteItem(String id) {
		// Locked because a running filter may be iterating original on its worker thread.
		synchronized (original) {
			removeById(original, id);
		}
		// Also removed from the rows on screen, so the row disappears at once without filtering
		// again.
		removeById(items, id);
		notifyDataSetChanged();
	}

	private static void removeById(List<Map<String, Object>> list, String id) {
		// Walks backwards so that removing index i does not shift the rows still to check, and
		// every matching row is removed, not just the first. For example, an Id stored as the Long
		// 42 matches "42" through String.valueOf.
		for (int i = list.size() - 1; i >= 0; i--) {
			Map<String, Object> row = list.get(i);
			// fabipdf is compared as an object, so it matches only when it is stored as a String
			// equal to id.
			if (id.equals(String.valueOf(row.get("Id"))) || id.equals(row.get("fabipdf"))) {
				list.remove(i);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// every row is created again: the bookmarks selection changes the rows' views
		ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.com_raltalix_dynamic_row_layout, parent, false);
		Map<String, Object> row = getItem(position);

		TextView ivFrecciaLista = (TextView) view.findViewById(R.id.ivFrecciaLista);
		ImageView ivDinamicRow = (ImageView) view.findViewById(R.id.ivDinamicRow);
		View rlDynamicRow = view.findViewById(R.id.rlivDinamicRow);
		View ivFaIcon = view.findViewById(R.id.ivFaIcon);
		LinearLayout llDynamicRowTitle = (LinearLayout) view.findViewById(R.id.llDynamicRowTitle);
		LinearLayout llDynamicRowSubtitle = (LinearLayout) view.findViewById(R.id.llDynamicRowSubtitle);
		llDynamicRowTitle.removeAllViews();
		llDynamicRowSubtitle.removeAllViews();
		// The icon view may be absent from the layout, hence the null check.
		if (ivFaIcon != null) {
			ivFaIcon.setVisibility(View.GONE);
		}
		// Image views start hidden, so a row without an image leaves no empty space.
		ivDinamicRow.setVisibility(View.GONE);
		rlDynamicRow.setVisibility(View.GONE);

		TextView tv = new TextView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		// Five density units turned into pixels: at a density of 2.0 the margin is 10 px.
		lp.rightMargin = Math.round(5 * Utility.getDensity(context));
		tv.setLayoutParams(lp);
		tv.setTextAppearance(context, R.style.FontTextLista);
		llDynamicRowTitle.addView(tv);

		// A row with a gruppo value is a section header: its text is centred, it has no arrow and
		// a transparent background, and no title or image lookup is done.
		Object gruppo = row.get("gruppo");
		if (gruppo != null) {
			// group header
			tv.setText(gruppo.toString());
			tv.setGravity(Gravity.CENTER);
			llDynamicRowTitle.setGravity(Gravity.CENTER);
			ivFrecciaLista.setVisibility(View.GONE);
			view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		} else {
			tv.setText(title(row));

			String image = image(row);
			if (image != null) {
				rlDynamicRow.setVisibility(View.VISIBLE);
				ivDinamicRow.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(image, ivDinamicRow);
			}

			Drawable gd = ThemeSettings.Cell.getBackgroundDrawable(digivents);
			// From API 23 the drawable goes through setBackground, below it through
			// setBackgroundDrawable; the drawable is the same in both cases.
			if (Build.VERSION.SDK_INT >= 23) {
				view.setBackground(gd);
			} else {
				view.setBackgroundDrawable(gd);
			}
		}

		// Font and colour are applied last to the whole row, so they also reach the TextView added
		// above.
		Utility.setAppFont(view, context);
		Utility.setViewGroupTextColor(view, ThemeSettings.Cell.textColor(digivents));
		return view;
	}

	/**
	 * The values of the "@@titolo" attributes in order; else "titolo"; else the type label.
	 */
	private String title(Map<String, Object> row) {
		StringBuilder sb = new StringBuilder();
		// Follows the map's iteration order, which for a LinkedHashMap is the XML order. For
		// example, Nome "Anna" and Cognome "Rossi", both flagged, give "Anna Rossi".
		for (String key : row.keySet()) {
			// A @@titolo key exists only when its flag was true, so its presence alone marks a
			// part of the title; null values are skipped.
			if (!key.contains("@@") && row.containsKey(key + "@@titolo") && row.get(key) != null) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(row.get(key).toString());
			}
		}
		if (sb.length() == 0 && row.get("titolo") != null) {
			sb.append(row.get("titolo").toString());
		}
		// Only a Long IdTipoOggetto is looked up; a value left as text is skipped and the title
		// stays empty.
		if (sb.length() == 0 && row.get("IdTipoOggetto") instanceof Long) {
			TipoOggetto to = digivents.getApplicationData().findTipoOggetto((Long) row.get("IdTipoOggetto"));
			if (to != null) {
				String label = to.getLabelTipoOggetto() != null ? to.getLabelTipoOggetto() : to.getDescrizione();
				if (label != null) {
					sb.append(label);
				}
			}
		}
		// May be empty when none of the three sources gives any text.
		return sb.toString();
	}

	/**
	 * URL of the first "IMMAGINE" attribute with a value, or null.
	 */
	private String image(Map<String, Object> row) {
		for (String key : row.keySet()) {
			// A missing type becomes the text "null" through String.valueOf, which never equals
			// IMMAGINE.
			if (!key.contains("@@") && "IMMAGINE".equalsIgnoreCase(String.valueOf(row.get(key + "@@type")))) {
				Object value = row.get(key);
				if (value != null && !value.toString().isEmpty()) {
					try {
						// When no non-empty URL comes back, or the call throws, the loop goes on
						// to the next image attribute.
						String url = Utility.drawableUrl(value.toString(), 1);
						if (url != null && !url.isEmpty()) {
							return url;
						}
					} catch (Exception e) {
						// image that cannot be resolved: row without image
					}
				}
			}
		}
		return null;
	}

	@Override
	public Filter getFilter() {
		// Created once and reused by every caller.
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					List<Map<String, Object>> filtered = new ArrayList<Map<String, Object>>();
					// Folded the same way as the values in rowContains, so matching ignores case:
					// the query "ROMA" finds "Roma".
					String query = constraint == null ? "" : Utility.stripAccent(constraint.toString()).trim().toLowerCase();
					synchronized (original) {
						for (Map<String, Object> row : original) {
							// An empty or null query keeps every row of original, which brings
							// back the full list.
							if (query.isEmpty() || rowContains(row, query)) {
								filtered.add(row);
							}
						}
					}
					results.values = filtered;
					results.count = filtered.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Runs on the main thread; the result list replaces items instead of being
					// copied into it.
					items = (List<Map<String, Object>>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}

	/**
	 * True when the text of any attribute (metadata keys and Id excluded) contains query.
	 */
	private static boolean rowContains(Map<String, Object> row, String query) {
		for (String key : row.keySet()) {
			// Only values are searched, never key names, and the row Id is left out, so typing a
			// number does not match rows by their id.
			if (key.contains("@@") || key.equals("Id")) {
				continue;
			}
			Object value = row.get(key);
			// Values are compared through toString, so Long and Date values match their text
			// forms.
			if (value != null && Utility.stripAccent(value.toString()).toLowerCase().contains(query)) {
				return true;
			}
		}
		return false;
	}
}
