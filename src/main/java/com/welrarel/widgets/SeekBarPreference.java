package com.welrarel.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A gain setting: a preference row with a SeekBar below it. The value is stored as a float under
 * the preference's key; progress 0 is the default gain 1.0 and each step adds 0.1, up to 5.0.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private static final int MAX_PROGRESS = 40;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(MAX_PROGRESS);
		layout.addView(bar);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar bar = (SeekBar) ((ViewGroup) view).getChildAt(1);
		// The listener is set after the stored value is shown, so binding writes nothing.
		bar.setOnSeekBarChangeListener(null);
		bar.setProgress(Math.round((getPersistedFloat(1.0f) - 1.0f) * 10));
		bar.setOnSeekBarChangeListener(this);
	}

	/**
	 * Stores the gain for the given progress and redraws the row.
	 */
	public void setProgress(int progress) {
		persistFloat(1.0f + progress / 10f);
		notifyChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		float value = 1.0f + progress / 10f;
		if (callChangeListener(Float.valueOf(value))) {
			persistFloat(value);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
