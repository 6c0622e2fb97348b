/*
 * A list-valued profile field built on the string field. The inherited EditText is shown read-only
 * inside a RelativeLayout, and when the field is editable a list icon is added at its end. Tapping
 * the icon parses the parameter's default value as a JSON array and gathers each element's
 * "Valore" string. It then opens a ListPickerFragment dialog titled with the field label. The
 * chosen entry is written into the text box with setText, which fires the text watcher the parent
 * attaches in init and so updates the model.
 */
package com.raltalix.digivents.ui.components.evt_user_extra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.EvtUserExtra;
import com.raltalix.digivents.domain.models.ParametriEvtUser;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

public class UserExtraListView extends UserExtraStringView {
	public UserExtraListView(Context context) {
		super(context);
	}

	public UserExtraListView(Context context, EvtUserExtra evtUserExtra, ParametriEvtUser parametriEvtUser) {
		super(context, evtUserExtra, parametriEvtUser);
	}

	public UserExtraListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createEditorView() {
		RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mainLayoutParams.setMargins(0, 0, 0, 0);

		RelativeLayout main = new RelativeLayout(getContext());
		main.setClickable(false);

		// The base method stores this EditText in editorView, so setText, setSingleLine and the
		// text watcher in init act on it rather than on the wrapper returned here.
		EditText editText = (EditText) super.createEditorView();
		// Disabled so the value can only come from the picker; programmatic setText still reaches
		// the text watcher.
		editText.setClickable(false);
		editText.setFocusable(false);
		editText.setEnabled(false);

		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMarginEnd(Math.round(2 * Utility.getDensity(null)));
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonLayoutParams.addRule(RelativeLayout.START_OF);

		TextAwesome btnCalendar = null;
		int padding = Math.round(6 * Utility.getDensity(null));

		// Non-editable fields get no icon, leaving only the disabled text box.
		if (this.editable()) {
			btnCalendar = new TextAwesome(getContext());
			btnCalendar.setClickable(true);
			btnCalendar.setText(R.string.fa_list);
			btnCalendar.setTextColor(ThemeSettings.Cell.textColor((Digivents) getContext().getApplicationContext()));
			btnCalendar.setGravity(Gravity.CENTER);
			btnCalendar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			btnCalendar.setPadding(padding, padding, padding, padding);
			btnCalendar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showListPicker();
				}
			});
		}

		main.addView(editText);
		if (btnCalendar != null) {
			main.addView(btnCalendar);
			btnCalendar.setLayoutParams(buttonLayoutParams);
		}

		main.setLayoutParams(mainLayoutParams);

		return main;
	}

	private void showListPicker() {
		Gson gson = WebApiGateway.gson();
		// The default value must be a JSON array of objects with a "Valore" member, e.g.
		// [{"Valore":"Red"},{"Valore":"Blue"}] gives the items "Red" and "Blue".
		final JsonArray defaultValues = gson.fromJson(this.defaultValue(), JsonArray.class);
		final String[] valuesArray = new String[defaultValues.size()];

		for (int i = 0; i < valuesArray.length; i++) {
			valuesArray[i] = defaultValues.get(i).getAsJsonObject().get("Valore").getAsString();
		}

		ListPickerFragment newFragment = new ListPickerFragment();
		newFragment.setTitle(this.label());
		newFragment.setItems(valuesArray);
		newFragment.setStartItem(this.value());
		newFragment.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The dialog shows valuesArray itself, so the clicked index i maps directly back
				// to its string.
				UserExtraListView.this.setText(valuesArray[i]);
			}
		});

		// The cast requires the view to have been created with an Activity context.
		newFragment.show(((Activity) this.getContext()).getFragmentManager(), "datePicker");
	}

	/**
	 * Dialog settings are held in plain fields, which the setters fill before show and
	 * onCreateDialog reads.
	 */
	public static class ListPickerFragment extends DialogFragment {
		private String title;
		private String[] items;
		private String startItem;
		private DialogInterface.OnClickListener listener;

		/**
		 * Fragments need a public no-argument constructor so the framework can re-create them.
		 */
		public ListPickerFragment(){}

		public void setItems(String[] items) {
			this.items = items;
		}

		public void setStartItem(String item) {
			this.startItem = item;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setOnClickListener(DialogInterface.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

			// With setItems, tapping a row passes its index to the listener and dismisses the
			// dialog.
			builder
					.setTitle(this.title)
					.setItems(items, this.listener);

			return builder.create();
		}
	}
}
