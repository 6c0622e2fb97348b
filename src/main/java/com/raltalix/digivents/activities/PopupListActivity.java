/*
 * Presents ListItem values taken from the intent and returns the one tapped to the calling
 * activity. The 'title' extra is a string resource id, and 0 hides the title. A missing 'items'
 * extra shows an empty list. A tap puts the chosen ListItem in the 'data' extra of the result with
 * RESULT_OK and finishes; leaving without a tap returns no item.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.domain.models.ListItem;

import java.util.ArrayList;

/**
 * Choice list: shows the ListItems of the "items" extra with the title of the "title" extra (id
 * of a string) and returns the chosen one as the "data" extra with RESULT_OK.
 */
public class PopupListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_popup_list);

		final Digivents digivents = (Digivents) getApplicationContext();

		TextView tvTitolo = (TextView) findViewById(R.id.tvTitolo);
		// 0 is the default when the extra is absent, so it also means no title.
		int title = getIntent().getIntExtra("title", 0);
		if (title != 0) {
			tvTitolo.setText(title);
		} else {
			tvTitolo.setVisibility(View.GONE);
		}
		tvTitolo.setBackgroundColor(ThemeSettings.ActionBar.fillColor(digivents));
		tvTitolo.setTextColor(ThemeSettings.ActionBar.textColor(digivents));

		ArrayList<ListItem> items = getIntent().getParcelableArrayListExtra("items");
		if (items == null)
			items = new ArrayList<ListItem>();

		ListView lvItems = (ListView) findViewById(R.id.lvItems);
		lvItems.setAdapter(new ArrayAdapter<ListItem>(this, R.layout.activity_popup_list_row, R.id.tvValore, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter inflates or reuses the row. Only the text and its theme colour
				// are set here, using getValue rather than the item's toString.
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(R.id.tvValore);
				tv.setText(getItem(position).getValue());
				tv.setTextColor(ThemeSettings.Cell.textColor(digivents));
				return v;
			}
		});
		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListItem item = (ListItem) parent.getItemAtPosition(position);
				Intent data = new Intent();
				// The ListItem goes back as a Parcelable, the same form in which it arrived in
				// 'items'.
				data.putExtra("data", item);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
