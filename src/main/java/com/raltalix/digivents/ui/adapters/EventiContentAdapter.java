/*
 * Shows a list of Evento rows, each with an optional icon loaded from a URL, a title, and a line
 * with the date range and place, and supports filtering by title. The constructor keeps two lists:
 * data, a private copy of every starting event that the filter always searches, and filtered,
 * which getCount, getItem and getView read. The filter's publishResults empties filtered and
 * refills it with the matches, so the visible rows change while data stays whole. Whether rows
 * show an icon at all is decided once, in the constructor, from the starting events.
 */
package com.raltalix.digivents.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.Evento;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EventiContentAdapter extends ArrayAdapter<Evento> {

	private Digivents digivents;
	private int layout;
	/**
	 * True when at least one starting event has a non-blank icon name; then every row shows the
	 * image view, and rows without an icon get the default drawable.
	 */
	private boolean imageVisible;
	/**
	 * Day, full month name in the default locale, and four-digit year.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");

	/**
	 * Copy of all events given to the constructor; every filter pass starts from it, so widening a
	 * search brings hidden rows back.
	 */
	private List<Evento> data;
	/**
	 * When the constructor gets a non-null list, this is that same list object, which ArrayAdapter
	 * also holds; publishResults clears and refills it in place.
	 */
	private List<Evento> filtered;

	public EventiContentAdapter(Context context, int layout, List<Evento> objects) {
		super(context, layout, objects != null ? objects : new ArrayList<Evento>());
		digivents = (Digivents) context.getApplicationContext();
		this.layout = layout;

		if (objects == null)
			objects = new ArrayList<>();

		// Stops at the first event with a non-blank icon; an empty list leaves imageVisible false.
		for (Evento map : objects) {
			if (map.getIconaEvento() != null && map.getIconaEvento().trim().length() > 0) {
				imageVisible = true;
				break;
			}
		}
		data = new ArrayList<>();
		data.addAll(objects);
		filtered = objects;
	}

	@Override
	public int getCount() {
		return filtered.size();
	}

	@Override
	public Evento getItem(int position) {
		return filtered.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Uses the event's own id, so a row keeps its id when filtering changes its position.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// Child views are looked up and cached in a ViewHolder only for new rows; recycled rows
		// take the holder from the tag.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layout, parent, false);
			holder = new ViewHolder();
			view.setTag(holder);
			holder.ivImage = (ImageView) view.findViewById(R.id.ivImage);
			holder.ivFreccia = view.findViewById(R.id.ivFreccia);
			holder.rlivDinamicRow = view.findViewById(R.id.rlivDinamicRow);
			holder.tvTitolo = (TextView) view.findViewById(R.id.tvTitolo);
			holder.tvTesto = (TextView) view.findViewById(R.id.tvTesto);
		} else {
			holder = (ViewHolder) view.getTag();
			// Resets the recycled icon to the wait drawable so the previous row's image is not
			// shown while the new one loads.
			holder.ivImage.setImageResource(R.drawable.wait);
		}
		Evento item = getItem(position);

		try {
			if (item.getIconaEvento() != null && item.getIconaEvento().trim().length() > 0) {
				// Utility.drawableUrl builds the address from the icon name; ImageLoader loads it
				// asynchronously into ivImage, and the listener only logs each stage.
				String url = Utility.drawableUrl(item.getIconaEvento(), 1);
				ImageLoader.getInstance().displayImage(url, holder.ivImage, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						Log.d("IMAGE_LOADER", "started " + imageUri);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						Log.d("IMAGE_LOADER", "failed " + imageUri + "\n" + failReason);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						Log.d("IMAGE_LOADER", "complete " + imageUri);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						Log.d("IMAGE_LOADER", "cancelled " + imageUri);
					}
				});
			} else {
				holder.ivImage.setImageResource(R.drawable.icona_default);
			}
		} catch (Exception e) {
			e.printStackTrace();
			holder.ivImage.setImageResource(R.drawable.icona_default);
		}

		holder.tvTitolo.setText(item.getDenominazioneConLinguaDefault());
		String date = sdf.format(item.getDataEvento());
		// The end date is appended only when it is strictly after the start, so a null or equal
		// end shows the start date alone; the place, if present, goes on a second line.
		if (item.getDataFineEvento() != null && item.getDataFineEvento().after(item.getDataEvento())) {
			date += " - " + sdf.format(item.getDataFineEvento());
		}
		if (item.getEventPlaceDescription() != null) {
			date += "\n" + item.getEventPlaceDescription();
		}
		holder.tvTesto.setText(date);

		GradientDrawable gd = new GradientDrawable();
		// Corner radius is 5 times Utility.getDensity; the cast means the adapter must be built
		// with an Activity context.
		gd.setCornerRadius(5 * Utility.getDensity((Activity) getContext()));
		gd.setColor(ContextCompat.getColor(getContext(), R.color.customerCellColor));
		view.setBackground(gd);
		if (imageVisible) {
			holder.ivImage.setVisibility(View.VISIBLE);
		} else {
			holder.ivImage.setVisibility(View.GONE);
		}
		holder.ivFreccia.setVisibility(View.VISIBLE);

		Utility.setViewGroupTextColor((ViewGroup) view, Color.BLACK);
		return view;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults fr = new FilterResults();
				// A null constraint leaves values null, which publishResults turns into an empty
				// list; an empty constraint returns all of data.
				if (constraint != null) {
					List<Evento> res = new ArrayList<>();
					if (constraint.length() == 0)
						res = data;
					else {
						// Case-insensitive substring match on the default-language title, e.g.
						// "fest" matches "Summer Festival".
						for (Evento e : data)
							if (e.getDenominazioneConLinguaDefault().toLowerCase()
									.contains(constraint.toString().toLowerCase()))
								res.add(e);
					}
					fr.count = res.size();
					fr.values = res;
				}
				return fr;
			}

			@Override
			@SuppressWarnings ("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				List<Evento> res = (List<Evento>) results.values;
				// Both clears empty the same list when the constructor got a non-null list, and
				// the matches are then added back into it.
				filtered.clear();
				clear();
				if (res != null && res.size() > 0)
					filtered.addAll(res);
				notifyDataSetChanged();
			}
		};
	}

	/**
	 * View Holder Pattern
	 */
	class ViewHolder {
		View rlivDinamicRow;
		ImageView ivImage;
		View ivFreccia;
		TextView tvTitolo;
		TextView tvTesto;
	}

}
