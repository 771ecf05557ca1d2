package com.dravira.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Clears IME_FLAG_NO_ENTER_ACTION so that a multi-line field shows its IME
 * action button instead of a newline key.
 * 
 * Useful if you initially make an edittext without singleline="true" then
 * decide that you wanted it to become a singleline enter button.
 */
public class ActionEditText extends EditText {

	public ActionEditText(Context context) {
		super(context);
	}

	public ActionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo info) {
		InputConnection connection = super.onCreateInputConnection(info);
		// The flag is cleared after super has filled in the EditorInfo, since super would
		// otherwise set it again for a multi-line field; the returned connection is left
		// untouched.
		info.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		return connection;
	}

}
