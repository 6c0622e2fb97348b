/*
 * Binds maps of media attributes to rows that show an icon glyph chosen from the map's keys and
 * the media name, with background and text color taken from ThemeSettings; each row is inflated
 * anew, without reusing convertView.
 */
package com.raltalix.digivents.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.util.List;
import java.util.Map;

public class MediaListContentAdapter extends SimpleAdapter {

	private Digivents digivents;
	private int layout;

	public MediaListContentAdapter(Context context, int layout, List<Map<String, Object>> data, String[] from,
			int[] to) {
		super(context, data, layout, from, to);
		digivents = (Digivents) context.getApplicationContext();
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated for every position, so no state carries over between rows.
		LayoutInflater inflater = (LayoutInflater) digivents.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layout, parent, false);
		Map<String, Object> item = (Map<String, Object>) getItem(position);

		// Each map must hold a Character under "tipo"; a missing value fails when it is unboxed.
		char value = (Character) item.get("tipo");

		TextAwesome iv = (TextAwesome) view.findViewById(R.id.ivMediaIcon);

		// 'd' marks a file: the PDF icon by default, the video icon when "video" is set, and the
		// image icon when "img" is set with no "pdf", which wins over video; any other type shows
		// a folder.
		if (value == 'd') {
			iv.setText(R.string.fa_file_pdf_o);
			if (item.get("video") != null) {
				iv.setText(R.string.fa_file_video_o);
			}
			if (item.get("img") != null && item.get("pdf") == null) {
				iv.setText(R.string.fa_file_image_o);
			}
		} else {
			iv.setText(R.string.fa_folder_o);
		}

		TextView tv = (TextView) view.findViewById(R.id.tvDescrizioneMedia);
		tv.setText((String) item.get("Nome"));

		Drawable gd = ThemeSettings.Cell.getBackgroundDrawable(digivents);
		if (Build.VERSION.SDK_INT < 23) {
			view.setBackgroundDrawable(gd);
		} else {
			view.setBackground(gd);
		}

		Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor(digivents));
		return view;
	}
}
