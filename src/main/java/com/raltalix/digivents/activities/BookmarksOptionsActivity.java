/*
 * Builds a two-row options menu and opens a screen for the row the user taps. getData gives each
 * row a map with its label text, the id of an icon string resource under "icon-fa", and an integer
 * under "case". The click listener reads "case" back from the tapped row's map to choose the
 * intent, so the case numbers in the two methods must match.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.raltalix.digivents.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarksOptionsActivity extends OptionsActivity{

	@Override
	protected List<Map<String, Object>> getData() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

		Map<String, Object> item = new HashMap<String, Object>();
		item.put("descrizione", getString(R.string.bookmarks));
		item.put("icon-fa", R.string.fa_bookmark_o);
		// Case 1 is the value the click listener maps to the bookmarks list.
		item.put("case", 1);
		result.add(item);

		item = new HashMap<String, Object>();
		item.put("descrizione", getString(R.string.my_agenda_view));
		item.put("icon-fa", R.string.fa_calendar_o);
		item.put("case", 2);
		result.add(item);

		return result;
	}

	@Override
	protected AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Map<String, Object> tmp = (Map<String, Object>) parent.getItemAtPosition(position);
				Intent i = null;
				// Casting to int unboxes the stored Integer, so a row map without a "case" entry
				// would throw NullPointerException here.
				int caz = (int) tmp.get("case");
				switch (caz) {
				case 1:
					i = new Intent(view.getContext(), OggettoListaActivity.class);
					// The extra's value repeats its key.
					i.putExtra("bookmarks", "bookmarks");
					break;
				
				case 2:
					i = new Intent(view.getContext(), MyAgendaActivity_v2.class);
					i.putExtra("titolo", getResources().getString(R.string.my_agenda_view));
					break;

				default:
					break;
				}
				// Any case other than 1 or 2 leaves i null, so the tap does nothing.
				if(null!=i)
					startActivity(i);
			}
		};
	}
}
