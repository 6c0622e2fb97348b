/*
 * Builds swipeable rows for push messages, each showing the subject, the time it was sent, its
 * read state and a delete action. getView inflates a new SwipeLayout row per position, formats the
 * time relative to today, picks a background color from the read state and from specific client or
 * event ids, and wires the delete button to a confirmation dialog. Confirming starts an
 * asynchronous delete on the push provider and removes the message from the adapter's list
 * straight away.
 */
package com.raltalix.digivents.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.util.Date;
import java.util.List;

/**
 * Adapter per scalettare i messaggi all'interno della lista
 */
public class MessaggiContentAdapter extends ArrayAdapter<PushMessage> {

	private static final String TAG = "TAG_MESSAGE";

	private Digivents digivents;
	private int layout;
	private boolean imageVisible;
	private Handler handler;

	/**
	 * Costruttore
	 * @param context Informazioni sul contesto
	 * @param layout ID del layout
	 * @param objects Oggetti da inserire nella lista
	 * @param handler Handler
	 */
	public MessaggiContentAdapter(Context context, int layout, List<PushMessage> objects, Handler handler) {
		super(context, layout, objects);
		digivents = (Digivents) context.getApplicationContext();
		this.layout = layout;
		this.handler = handler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row layout's root must be a SwipeLayout; since a new row is inflated on every call,
		// the swipe listener and the click handler are attached to each row.
		final View view = inflater.inflate(layout, parent, false);
		final SwipeLayout swipeView = (SwipeLayout) view;

		TextView tvTitolo = (TextView) view.findViewById(R.id.tvTitolo);
		TextView tvTesto = (TextView) view.findViewById(R.id.tvTesto);
String testo;
		swipeView.setShowMode(SwipeLayout.ShowMode.PullOut);
		// The listener only logs; it changes no state.
		swipeView.addSwipeListener(new SwipeLayout.SwipeListener() {
			@Override
			public void onStartOpen(SwipeLayout layout) {
				Log.i(TAG, "on start open");
			}

			@Override
			public void onOpen(SwipeLayout layout) {
				//when the BottomView totally show.
			}

			@Override
			public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
				//when user's hand released.
			}

			@Override
			public void onClose(SwipeLayout layout) {
				//when the BottomView totally close.
			}

			@Override
			public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
				//you are swiping.
				Log.i(TAG, "on swiping");
			}

			@Override public void onStartClose(SwipeLayout layout) {
				//when the BottomView starts closing.
				Log.i(TAG, "the BottomView totally close");
			}
		});
		final PushMessage item = getItem(position);


		tvTitolo.setText(item.getSubject());
		testo = getContext().getResources().getString(R.string.inviato_il);
		// Messages created after Utility.truncDate of the current time show only the time; older
		// ones show date and time, both in the device's formats.
		if(Utility.truncDate(new Date()).before(item.getCreatedAt())) {
			testo+= ": " + DateFormat.getTimeFormat(view.getContext()).format(item.getCreatedAt());

		}
		else
		{
			testo+= ": " + DateFormat.getDateFormat(view.getContext()).format(item.getCreatedAt());
			testo += ", "+DateFormat.getTimeFormat(view.getContext()).format(item.getCreatedAt());
		}
		tvTesto.setText(testo);
		// Unread messages get a bold title.
		if(item.isRead())
			tvTitolo.setTypeface(null,Typeface.NORMAL);
		else
			tvTitolo.setTypeface(null,Typeface.BOLD);
		// The cast needs the theme to supply a GradientDrawable or null; null skips every color
		// change below.
		GradientDrawable gd = (GradientDrawable) ThemeSettings.Cell.getBackgroundDrawable(digivents);
		long idCliente = 0;
		// A failing lookup leaves idCliente at 0, so the fixed-color branch is skipped.
		try {
			idCliente = digivents.getApplicationData().ID_CLIENTE();
		} catch (Exception e) {}
		if (gd != null) {
			// For client 21, a message with no read time gets a fixed color before read state is
			// checked; otherwise read messages use the light fill and unread ones the normal fill.
			if (item.getReadOn() == null && idCliente == 21) {
				gd.setColor(Color.parseColor ("#6ea894"));
			} else if (item.isRead()) {
				gd.setColor(ThemeSettings.Cell.fillColorLight(digivents));
			} else {
				gd.setColor(ThemeSettings.Cell.fillColor(digivents));
			}
		}
		// For event 145 the arrow is shown, and read messages get the normal fill color at low
		// opacity.
		if(digivents.getApplicationData().ID_EVENTO() == 145) {
			view.findViewById(R.id.ivFreccia).setVisibility(View.VISIBLE);

			if(item.isRead()) {
				int color = ThemeSettings.Cell.fillColor(digivents);
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);
				// alpha is 100/4 = 25, hex 19, so a fill of 0xFF3366CC becomes #193366CC, about
				// 10% opaque.
				int alpha = 100/4;
				color = Color.parseColor (String.format ("#%02X%02X%02X%02X", alpha, red, green, blue));
				if (gd != null) {
					if (item.getReadOn() != null) {
						gd.setColor(ThemeSettings.Cell.fillColorLight(digivents));
					}
					gd.setColor(color);
				}
			}
		}
		if (Build.VERSION.SDK_INT < 23) {
			view.setBackgroundDrawable(gd);
		} else {
			view.setBackground(gd);
		}

		if (imageVisible) {
			view.findViewById(R.id.ivImage).setVisibility (View.VISIBLE);
		} else {
			view.findViewById(R.id.ivImage).setVisibility(View.GONE);
		}

		// Event 222 forces white text; the try drops any error, such as ivFreccia not being a
		// TextAwesome.
		if (digivents.getApplicationData().ID_EVENTO() == 222) {
			try {
				tvTitolo.setTextColor(Color.WHITE);
				tvTesto.setTextColor(Color.WHITE);
				TextAwesome ivFreccia = (TextAwesome)view.findViewById(R.id.ivFreccia);
				ivFreccia.setTextColor (Color.WHITE);
			} catch (Exception ex) {}
		}

		view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog cannot be cancelled by back or an outside touch, so one of its two
				// buttons must be pressed.
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setCancelable(false)
						.setTitle(R.string.app_name)
						.setMessage(R.string.delete_message_confirm)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								((Digivents) getContext().getApplicationContext()).getPushProvider().deleteMessageAsync(item.getObjectId());
								// The row is removed from the list at once, without waiting for
								// the asynchronous delete to finish.
								remove(item);
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Declining closes the swipe so the row shows its front again.
								swipeView.close();
							}
						});
				AlertDialog dlg = builder.create();
				dlg.show();
			}
		});
		Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor(digivents));

		// Set after the theme text color so the delete icon ends up white.
		TextAwesome ta = (TextAwesome) view.findViewById(R.id.ta_ic_delete);
		ta.setTextColor(Color.WHITE);
		return view;
	}

}
