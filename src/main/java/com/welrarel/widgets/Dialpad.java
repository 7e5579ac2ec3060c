package com.welrarel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * In-call DTMF pad: four rows of three keys (1-9, *, 0, #), each labelled with its digit and word.
 * A key press reports its position and its DTMF event code (0-9, * = 10, # = 11).
 */
public class Dialpad extends LinearLayout implements View.OnClickListener {

	/** Receives the pressed key. */
	public interface OnDialKeyListener {
		void onTrigger(int index, int dtmfCode);
	}

	private static final String[] LABELS = { "1", "2 ABC", "3 DEF", "4 GHI",
			"5 JKL", "6 MNO", "7 PQRS", "8 TUV", "9 WXYZ", "*", "0 +", "#" };
	private static final int[] CODES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 11 };

	private OnDialKeyListener listener;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		for (int row = 0; row < 4; row++) {
			LinearLayout line = new LinearLayout(context);
			line.setOrientation(HORIZONTAL);
			for (int col = 0; col < 3; col++) {
				int index = row * 3 + col;
				Button key = new Button(context);
				key.setText(LABELS[index]);
				key.setTag(Integer.valueOf(index));
				key.setOnClickListener(this);
				line.addView(key, new LinearLayout.LayoutParams(0,
						LayoutParams.WRAP_CONTENT, 1));
			}
			addView(line, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public void setOnDialKeyListener(OnDialKeyListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		int index = ((Integer) v.getTag()).intValue();
		if (listener != null) {
			listener.onTrigger(index, CODES[index]);
		}
	}
}
