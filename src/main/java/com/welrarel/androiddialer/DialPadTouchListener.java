/*
 * Touch handler that lets the number field take caret moves and focus from touches while the dial
 * pad, not the soft keyboard, does the typing.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Places the caret in the number field where it is touched without bringing up the system
 * keyboard; the dial pad is the keyboard.
 */
final class DialPadTouchListener implements View.OnTouchListener {
	final DialPad dialPad;
	final Activity activity;

	DialPadTouchListener(final DialPad dialPad, final Activity activity) {
		this.dialPad = dialPad;
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		final EditText field = dialPad.numberField;
		// Saved so the field gets its real input type back right after the touch is passed on.
		final int inputType = field.getInputType();

		// With no input type the field takes the touch (caret, focus) but shows no keyboard.
		field.setInputType(InputType.TYPE_NULL);
		field.onTouchEvent(event);
		field.setInputType(inputType);

		// Returning true consumes the touch, so the view's default touch handling does not run as
		// well.
		return true;
	}
}
