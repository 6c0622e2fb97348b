/*
 * Multi-line variant of UserExtraStringView: it takes the parent's editor, adds the multi-line
 * input flag, aligns text to the top-left and sets a minimum height of three lines. It also
 * overrides setSingleLine so that any request from the parent becomes false.
 */
package com.raltalix.digivents.ui.components.evt_user_extra;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.raltalix.digivents.domain.models.EvtUserExtra;
import com.raltalix.digivents.domain.models.ParametriEvtUser;

/**
 * Text field on several lines (TipoParametro.TextArea).
 */
public class UserExtraTextView extends UserExtraStringView {

	private static final int MIN_LINES = 3;

	public UserExtraTextView(Context context) {
		super(context);
	}

	public UserExtraTextView(Context context, EvtUserExtra extra, ParametriEvtUser par) {
		super(context, extra, par);
	}

	public UserExtraTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createEditorView() {
		EditText editor = (EditText) super.createEditorView();
		// OR-ing keeps the class and flags the parent already set and only adds the multi-line
		// flag.
		editor.setInputType(editor.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editor.setGravity(Gravity.TOP | Gravity.START);
		editor.setMinLines(MIN_LINES);
		return editor;
	}

	/**
	 * The parent's init asks for a single line; a text area always stays multi-line.
	 */
	@Override
	protected void setSingleLine(boolean value) {
		super.setSingleLine(false);
	}
}
