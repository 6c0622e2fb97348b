/*
 * Binds map rows to views through SimpleAdapter and then styles each row from the app's theme.
 * getView lets the superclass inflate or reuse a row. It sets the cell background and fonts only
 * on a freshly inflated row, but reapplies the text colour on every bind. SimpleAdapter calls the
 * setViewImage overrides while binding image slots: empty values hide the ImageView, and URLs or
 * absolute paths go to the shared ImageLoader instance.
 */
package com.raltalix.digivents.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter with the app's fonts, cell background and text colour. Images given as a URL or
 * file path are loaded with ImageLoader; without an image the view is hidden.
 */
public class TypefacedSimpleAdapter extends SimpleAdapter {

	private Context context;
	private Digivents digivents;

	public TypefacedSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		// The application context is cast to Digivents, so this adapter only works inside that
		// application; ThemeSettings reads its values from it.
		this.digivents = (Digivents) context.getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Checked before super.getView, which returns a view either way; a null convertView means
		// the superclass inflates a new row here.
		boolean created = convertView == null;
		View view = super.getView(position, convertView, parent);

		// background and font only when the row is created
		if (created) {
			Drawable gd = ThemeSettings.Cell.getBackgroundDrawable(digivents);
			// setBackgroundDrawable is used below API 23 and setBackground from 23 on, with the
			// same drawable.
			if (Build.VERSION.SDK_INT < 23) {
				view.setBackgroundDrawable(gd);
			} else {
				view.setBackground(gd);
			}
			if (view instanceof ViewGroup) {
				Utility.setAppFont((ViewGroup) view, context);
			}
		}
		// The colour sits outside the created check, so reused rows get the current theme colour
		// on every bind.
		if (view instanceof ViewGroup) {
			Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor(digivents));
		}
		return view;
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		// Null, empty or whitespace-only values clear the image and hide the view; for example " "
		// trims to empty and collapses the slot.
		if (value == null || value.trim().isEmpty()) {
			v.setImageDrawable(null);
			v.setVisibility(View.GONE);
			return;
		}
		// Visibility is restored because a recycled row may still have this view hidden by an
		// earlier empty value.
		v.setVisibility(View.VISIBLE);
		String lower = value.toLowerCase();
		// The scheme test uses the lower-cased copy, but the unchanged value is what gets passed
		// to ImageLoader.
		if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file://")) {
			ImageLoader.getInstance().displayImage(value, v);
		} else if (value.startsWith("/")) {
			ImageLoader.getInstance().displayImage("file://" + value, v);
		} else {
			// resource id or uri
			super.setViewImage(v, value);
		}
	}

	@Override
	public void setViewImage(ImageView v, int value) {
		// The int overload also shows the view again, undoing a GONE left on a reused row by an
		// earlier empty string value.
		v.setVisibility(View.VISIBLE);
		super.setViewImage(v, value);
	}
}
