/*
 * Clears an error shown on a TextInputLayout once the user edits the field into an acceptable
 * value. Any non-empty text is acceptable, or, when email checking is on, text matching Android's
 * email-address pattern. The watcher never sets an error; it only removes one that other code
 * enabled.
 */
package com.quavaren.wallaby.util;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

public class ErrorTextWatcher implements TextWatcher
{
	private final TextInputLayout _textInputLayout;
	private final boolean _checkEmailAddress;

	public static void watch(EditText editText, boolean checkEmailAddress)
	{
		editText.addTextChangedListener(new ErrorTextWatcher(editText, checkEmailAddress));
	}

	public ErrorTextWatcher(EditText editText, boolean checkEmailAddress)
	{
		// May be null when the field has no enclosing layout. afterTextChanged checks for null, so
		// such a field is simply ignored.
		_textInputLayout = TextInputLayoutHelper.getTextInputLayout(editText);
		_checkEmailAddress = checkEmailAddress;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Does nothing unless an error is currently enabled, so plain typing on a field without an
		// error costs nothing.
		if (_textInputLayout != null && _textInputLayout.isErrorEnabled())
		{
			if (s.length() > 0 && (!_checkEmailAddress || Patterns.EMAIL_ADDRESS.matcher(s).matches()))
			{
				_textInputLayout.setError(null);
				_textInputLayout.setErrorEnabled(false);
			}
		}
	}
}
