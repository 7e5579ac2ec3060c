package com.welrarel.androiddialer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.welrarel.calllog.SettingsStore;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.widgets.SeekBarPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountPreferenceAdvanceTest {
	private Context context;
	private AccountPreferenceAdvance screen;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		SettingsStore.getInstance(context);
		screen = Robolectric.buildActivity(AccountPreferenceAdvance.class).setup().get();
	}

	/** Moves the gain's slider as the user would. */
	private void slide(int key, int progress) {
		SeekBarPreference gain = (SeekBarPreference) screen.findPreference(context.getString(key));
		View row = gain.getView(null, screen.getListView());
		SeekBar bar = (SeekBar) ((ViewGroup) row).getChildAt(1);
		bar.setProgress(progress);
	}

	private float storedGain(int key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat(context.getString(key), -1f);
	}

	@Test
	public void saveStoresTheSliderGains() {
		slide(R.string.amplifier_key, 15);
		slide(R.string.mic_gain_key, 17);
		screen.findViewById(R.id.save).performClick();
		SettingsStore store = SettingsStore.getExistingInstance();
		assertEquals(2.5f, store.getAmplifyVoice(), 0.001f);
		// the microphone gain is kept as a whole number
		assertEquals(2, store.getMicGain());
	}

	@Test
	public void resetAndBackPutTheGainsBack() {
		slide(R.string.amplifier_key, 15);
		assertEquals(2.5f, storedGain(R.string.amplifier_key), 0.001f);
		screen.findViewById(R.id.reset).performClick();
		assertEquals(1.0f, storedGain(R.string.amplifier_key), 0.001f);
		assertEquals(1.0f, SettingsStore.getExistingInstance().getAmplifyVoice(), 0.001f);

		slide(R.string.amplifier_key, 30);
		assertEquals(4.0f, storedGain(R.string.amplifier_key), 0.001f);
		screen.onBackPressed();
		// Back restores what was stored when the screen opened
		assertEquals(1.0f, storedGain(R.string.amplifier_key), 0.001f);
	}

	@Test
	public void backAfterResetPutsTheStoreBackToo() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.echo_cancel_key), "2").commit();
		screen = Robolectric.buildActivity(AccountPreferenceAdvance.class).setup().get();
		screen.findViewById(R.id.reset).performClick();
		screen.onBackPressed();
		assertEquals("2", SettingsStore.getExistingInstance().getEchoCancel());
	}
}
