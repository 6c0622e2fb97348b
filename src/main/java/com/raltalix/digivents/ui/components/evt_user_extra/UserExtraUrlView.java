/*
 * A tappable button row for a link-type user extra, showing a link icon and an optional label in
 * the button theme's colours. The target URL is the extra's value when it is non-blank, otherwise
 * the parameter's default value. On tap, a URL containing ".pdf" in any letter case opens
 * PdfViewerActivity with the label as its title. Any other URL opens HtmlActivity. Only the
 * three-argument constructor builds the row; the others leave it empty.
 */
package com.raltalix.digivents.ui.components.evt_user_extra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.PdfViewerActivity;
import com.raltalix.digivents.domain.models.EvtUserExtra;
import com.raltalix.digivents.domain.models.ParametriEvtUser;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

public class UserExtraUrlView extends LinearLayout {
	private EvtUserExtra evtUserExtra;
	private ParametriEvtUser parametriEvtUser;

	public UserExtraUrlView(Context context) {
		super(context);
	}

	public UserExtraUrlView(Context context, EvtUserExtra evtUserExtra, ParametriEvtUser parametriEvtUser) {
		super(context);

		this.evtUserExtra = evtUserExtra;
		this.parametriEvtUser = parametriEvtUser;

		init();
	}

	public UserExtraUrlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserExtraUrlView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private String url() {
		// Whitespace-only values count as blank, e.g. a value of "  " falls back to the default
		// value.
		return this.evtUserExtra.getValue() != null && !this.evtUserExtra.getValue().trim().isEmpty() ?
				this.evtUserExtra.getValue() : this.parametriEvtUser.getDefaultValue();
	}

	private String label() {
		return this.parametriEvtUser.getLabel(((Digivents)this.getContext().getApplicationContext()).getApplicationData().LINGUA);
	}

	private void init() {
		float density = Utility.getDensity((Activity) this.getContext());
		int w = ViewGroup.LayoutParams.MATCH_PARENT;
		int h = ViewGroup.LayoutParams.WRAP_CONTENT;

		// Padding and top margin are both 10 dp converted to pixels with the activity's density.
		int p = Math.round(10 * density);
		int m = Math.round(10 * density);

		Drawable gd = ThemeSettings.Buttons.getBackgroundDrawable((Digivents) this.getContext().getApplicationContext());
		LayoutParams layoutParams = new LayoutParams(w, h);
		layoutParams.setMargins(0, m, 0, 0);

		this.setPadding(p, p, p, p);
		this.setLayoutParams(layoutParams);
		this.setGravity(Gravity.CENTER);
		this.setBackground(gd);

		TextAwesome icon = new TextAwesome(this.getContext());
		icon.setText(R.string.fa_link);
		icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		icon.setClickable(false);
		this.addView(icon);

		// if we have a label
		if (!this.label().isEmpty()) {
			// The icon gets a 5 dp end margin only when a label follows it.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			llp.setMargins(0, 0, Math.round(5 * density), 0);
			icon.setLayoutParams(llp);

			TextView label = new TextView(this.getContext());
			label.setText(this.label());
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// Icon and label are not clickable, so taps reach the row's own listener.
			label.setClickable(false);

			this.addView(label);
		}

		//Apply theme's text color
		Utility.setViewGroupTextColor(this, ThemeSettings.Buttons.textColor((Digivents) this.getContext().getApplicationContext()));

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Matches ".pdf" anywhere in the URL, e.g. a link ending in "/Guide.PDF?v=2" is
				// treated as a PDF.
				if (UserExtraUrlView.this.url().toLowerCase().contains(".pdf")) {
					UserExtraUrlView.this.downloadPDF();
				} else {
					Intent i = new Intent(UserExtraUrlView.this.getContext(), HtmlActivity.class);
					i.putExtra("url", UserExtraUrlView.this.url());
					UserExtraUrlView.this.getContext().startActivity(i);
				}
			}
		});
	}

	/**
	 * Passes the URL under "pdf" and the label under "titolo" to the viewer.
	 */
	private void downloadPDF(){
		Intent i = new Intent(this.getContext(), PdfViewerActivity.class);
		i.putExtra("pdf", this.url());
		i.putExtra("titolo", this.label());
		this.getContext().startActivity(i);
	}
}
