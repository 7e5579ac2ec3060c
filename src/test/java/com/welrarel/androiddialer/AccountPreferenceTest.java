package com.welrarel.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.welrarel.calllog.SettingsStore;
import com.welrarel.ifoneplatinum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountPreferenceTest {
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SettingsStore.getInstance(context);
	}

	private AccountPreference open(String user, String password) {
		prefs.edit().putString(context.getString(R.string.user_name_key), user)
				.putString(context.getString(R.string.password_key), password)
				.putString(context.getString(R.string.operator_code_key), "33133").commit();
		return Robolectric.buildActivity(AccountPreference.class).setup().get();
	}

	/** Types a value into a field the way its edit dialog stores it. */
	private void enter(AccountPreference screen, int key, String value) {
		EditTextPreference field = (EditTextPreference) screen.findPreference(context.getString(key));
		if (field.getOnPreferenceChangeListener().onPreferenceChange(field, value)) {
			field.setText(value);
		}
	}

	private boolean accountChanged(AccountPreference screen) {
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getResultIntent().getBooleanExtra(AccountPreference.prefChanged, false);
	}

	@Test
	public void saveIsEnabledOnlyWhileTheAccountIsComplete() {
		AccountPreference screen = open("", "");
		assertFalse(screen.saveButton.isEnabled());
		enter(screen, R.string.user_name_key, "alice");
		assertFalse(screen.saveButton.isEnabled());
		enter(screen, R.string.password_key, "secret");
		assertTrue(screen.saveButton.isEnabled());
		enter(screen, R.string.user_name_key, "");
		assertFalse(screen.saveButton.isEnabled());
	}

	@Test
	public void saveReportsWhetherTheAccountChanged() {
		AccountPreference screen = open("alice", "secret");
		screen.saveButton.performClick();
		assertFalse(accountChanged(screen));

		screen = open("alice", "secret");
		enter(screen, R.string.password_key, "other");
		screen.saveButton.performClick();
		assertTrue(accountChanged(screen));
		assertEquals("other", SettingsStore.getExistingInstance().getPassword());
	}

	@Test
	public void backDiscardsTheEdits() {
		AccountPreference screen = open("alice", "secret");
		enter(screen, R.string.user_name_key, "bob");
		enter(screen, R.string.password_key, "other");
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals("alice", prefs.getString(context.getString(R.string.user_name_key), null));
		assertEquals("secret", prefs.getString(context.getString(R.string.password_key), null));
		assertEquals("33133", prefs.getString(context.getString(R.string.operator_code_key), null));
	}
}
