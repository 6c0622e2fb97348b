/*
 * Builds a labelled single-line text field for one user-extra value: a vertical LinearLayout
 * holding a label TextView above the editor from createEditorView. The label is the parameter's
 * text in the app language, with "*" appended when the field is required, and the initial text is
 * the extra's value. When the parameter allows editing, each text change is written into the
 * EvtUserExtra and flags it as changed. Subclasses may wrap the editor, but they must call the
 * base createEditorView, because it stores the EditText that the setters and the watcher cast and
 * use. Only the three-argument constructor runs init; the others leave the model fields null.
 */
package com.raltalix.digivents.ui.components.evt_user_extra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.EvtUserExtra;
import com.raltalix.digivents.domain.models.ParametriEvtUser;

public class UserExtraStringView extends LinearLayout {
	/**
	 * Static, so it is shared by all instances; each init overwrites it before createEditorView
	 * reads it for padding.
	 */
	private static float density = 1;

	private EvtUserExtra evtUserExtra;
	private View editorView;
	private TextView textView;
	private boolean isChanged;
	private ParametriEvtUser parametriEvtUser;

	public UserExtraStringView(Context context) {
		super(context);
	}

	public UserExtraStringView(Context context, EvtUserExtra evtUserExtra, ParametriEvtUser parametriEvtUser) {
		super(context);

		this.evtUserExtra = evtUserExtra;
		this.parametriEvtUser = parametriEvtUser;
		this.isChanged = false;

		init();
	}

	public UserExtraStringView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserExtraStringView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	protected String label() {
		// LINGUA, taken from the application data, picks the language of the label.
		String label = this.parametriEvtUser.getLabel(((Digivents)this.getContext().getApplicationContext()).getApplicationData().LINGUA);

		if (this.required()) {
			label += "*";
		}

		return label;
	}

	protected String value() {
		return this.evtUserExtra.getValue();
	}

	protected String defaultValue() {
		return this.parametriEvtUser.getDefaultValue();
	}

	protected long id() {
		return this.evtUserExtra.getId();
	}

	protected boolean editable() {
		return this.parametriEvtUser.isCanEdit();
	}

	protected boolean required() {
		return this.parametriEvtUser.isRequired();
	}

	protected void init() {
		// Must run before createEditorView, which uses density. The cast requires an Activity
		// context.
		density = Utility.getDensity((Activity) this.getContext());

		final int w = LayoutParams.MATCH_PARENT;
		final int h = LayoutParams.WRAP_CONTENT;

		// In pixels, e.g. at density 2 the view gets a 20 px top margin and the label a 10 px
		// bottom margin.
		final int mTop = Math.round(10 * density);
		final int mBottom = Math.round(5 * density);

		final Drawable gd = ThemeSettings.Cell.getBackgroundDrawable((Digivents) getContext().getApplicationContext());

		LayoutParams thisLayoutParams = new LayoutParams(w, h);
		thisLayoutParams.setMargins(0, mTop, 0, 0);

		LayoutParams labelLayoutParams = new LayoutParams(w, h);
		labelLayoutParams.setMargins(0, 0, 0, mBottom);

		this.setOrientation(VERTICAL);
		this.setLayoutParams(thisLayoutParams);

		this.textView = new TextView(getContext());
		this.textView.setText(this.label());
		this.textView.setLayoutParams(labelLayoutParams);

		// Must come before setText and setSingleLine, since it assigns editorView.
		View v = this.createEditorView();

		// Applies to whatever the override returns, e.g. the list subclass's wrapper rather than
		// its EditText.
		v.setBackground(gd);

		// Runs before the watcher is attached, so loading the stored value does not mark the extra
		// as changed.
		this.setText(this.value());
		this.setSingleLine(true);

		if (this.parametriEvtUser.isCanEdit()) {
			((EditText) this.editorView).addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Fires on every keystroke and on any later programmatic setText.
					UserExtraStringView.this.setValue(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}

		Utility.setTextViewColor(this.textView, ThemeSettings.textColorDefault((Digivents) this.getContext().getApplicationContext()));
		Utility.setTextViewTypeface(this.textView);

		this.addView(this.textView);
		this.addView(v);
	}

	protected View createEditorView() {
		final int p = Math.round(10 * density);

		LayoutParams editorLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		EditText editor = new EditText(this.getContext());
		// Non-editable fields show the value but cannot be typed in.
		editor.setEnabled(this.editable());
		editor.setPadding(p, p, p, p);
		editor.setLayoutParams(editorLayoutParams);
		editor.setBackgroundColor(Color.TRANSPARENT);

		// Password profile fields mask their text.
		if (this.evtUserExtra.getProfileField().isPassword()){
			editor.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

		Utility.setTextViewColor(editor, ThemeSettings.Cell.textColor((Digivents) this.getContext().getApplicationContext()));
		Utility.setTextViewTypeface(editor);

		this.editorView = editor;

		return editor;
	}

	public void setText(String value) {
		((EditText) this.editorView).setText(value);
	}

	protected void setValue(String value) {
		this.evtUserExtra.setValue(value);
		// Marked changed even when the new value equals the old one.
		this.evtUserExtra.setIsChanged(true);
	}

	protected void setSingleLine(boolean value) {
		((EditText) this.editorView).setSingleLine(value);
	}
}
