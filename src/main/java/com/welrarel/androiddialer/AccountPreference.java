/*
 * Edits the SIP account username and password and offers static helpers that read and write the
 * default SharedPreferences and copy them into SettingsStore. onCreate removes the SIP IP and
 * operator code rows and fills summaries through bindPreference and onPreferenceChange. It also
 * snapshots the stored values into sipAccount and enables Save only when isInputValid passes. Save
 * compares the stored values with the snapshot to set accountChanged, pushes them to SettingsStore
 * and finishes. finish returns that flag in the result extra. Back writes the snapshot values back
 * before leaving. Dual path preferences are looked up and wired only when dualPathSupported is
 * true.
 */
package com.welrarel.androiddialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.welrarel.application.WelrarelApplication;
import com.welrarel.calllog.SettingsStore;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipAccount;
import com.welrarel.utils.ByteUtils;

public class AccountPreference extends PreferenceActivity implements OnPreferenceChangeListener, OnClickListener {

	/**
	 * Extra key under which finish reports accountChanged to the caller.
	 */
	public static String prefChanged = "pref_changed";

	private EditTextPreference userNameField;
	private EditTextPreference passwordField;
	private EditTextPreference operatorCodeField;
	private EditTextPreference sipIpField;
	private Preference advancedPref;

	/**
	 * Snapshot of the stored account taken in onCreate. onBackPressed restores from it, and
	 * onClick compares against it to decide accountChanged.
	 */
	private SipAccount sipAccount;
	private boolean accountChanged = false;

	private PreferenceScreen preferenceScreen;

	// Dual path preferences are only loaded when dualPathSupported is set
	private boolean dualPathSupported = false;

	private CheckBoxPreference dualPathPref;
	private EditTextPreference accessNumField;
	private EditTextPreference pinField;

	private Preference rulesPref;
	private String accessNumValue = "";
	private boolean dualPathEnabled;
	private String pinValue;

	Button saveButton;
	private boolean appFlag;

	SharedPreferences.OnSharedPreferenceChangeListener prefListener = new PreferenceChangeListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preferences are added before setContentView, and the custom layout must hold the list
		// and the save button, since findViewById(R.id.save) follows.
		addPreferencesFromResource(R.xml.account_preference);
		setContentView(R.layout.preference_screen_title);

		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

		appFlag = ((WelrarelApplication) getApplication()).isCreated();

		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		getListView().setBackgroundColor(Color.parseColor("#F5F5F5"));

		preferenceScreen = getPreferenceScreen();

		userNameField = (EditTextPreference) preferenceScreen.findPreference(this.getString(R.string.user_name_key));
		passwordField = (EditTextPreference) preferenceScreen.findPreference(this.getString(R.string.password_key));
		operatorCodeField = (EditTextPreference) preferenceScreen.findPreference(this.getString(R.string.operator_code_key));
		advancedPref = preferenceScreen.findPreference(this.getString(R.string.advance_key));
		advancedPref.setOnPreferenceClickListener(new AccountSettingsClickListener(this));

		registerPrefListener(userNameField);
		registerPrefListener(passwordField);

		// Each bind runs onPreferenceChange once with the stored value, so summaries are correct
		// as soon as the screen opens.
		bindPreference(userNameField);
		bindPreference(passwordField);
		bindPreference(operatorCodeField);

		sipIpField = (EditTextPreference) preferenceScreen.findPreference(this.getString(R.string.sip_ip_key));

		((PreferenceGroup) preferenceScreen.findPreference("account")).removePreference(sipIpField);

		WelrarelDialerActivity.isSupported();
		// The operator code row is hidden the same way, with any exception ignored.
		// operatorCodeField is still needed for its key in onBackPressed.
		if (preferenceScreen != null && operatorCodeField != null) {
			try {
				((PreferenceGroup) preferenceScreen.findPreference("account")).removePreference(operatorCodeField);
			} catch (Exception e) {
			}
		}

		// Built from the same stored values as buildSipAccount, so a later comparison in onClick
		// detects only edits made on this screen.
		sipAccount = new SipAccount(getOperatorCode(this), AccountPreference.getStringPref(this, R.string.user_name_key), AccountPreference.getStringPref(this, R.string.password_key),
				AccountPreference.getStringPref(this, R.string.phone_num_key), "");

		if (dualPathSupported) {
			dualPathPref = (CheckBoxPreference) preferenceScreen.findPreference(this.getString(R.string.dual_path_key));
			accessNumField = (EditTextPreference) preferenceScreen.findPreference(this.getString(R.string.access_num_key));
			pinField = (EditTextPreference) preferenceScreen.findPreference(this.getString(R.string.pin_key));

			rulesPref = preferenceScreen.findPreference(this.getString(R.string.rules_key));
			rulesPref.setOnPreferenceClickListener(new DuopathRulesClickListener(this));

			bindPreference(accessNumField);
			dualPathPref.setOnPreferenceChangeListener(this);
			// The boolean read here is discarded.
			Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(dualPathPref.getContext()).getBoolean(dualPathPref.getKey(), false));
			bindPreference(pinField);

			dualPathEnabled = getBooleanPref(this, R.string.dual_path_key);
			pinValue = getStringPref(this, R.string.pin_key);
			accessNumValue = getStringPref(this, R.string.access_num_key);

			registerPrefListener(dualPathPref);
			registerPrefListener(accessNumField);
		}

		if (dualPathSupported) {
			// Access number, PIN and rules stay disabled while dual path is unchecked.
			if (dualPathEnabled == false) {
				accessNumField.setEnabled(false);
				pinField.setEnabled(false);
				rulesPref.setEnabled(false);
			}
		}

		// Evaluated once here from stored values. Nothing shown in this class re-evaluates it
		// after edits.
		saveButton.setEnabled(isInputValid());
	}

	@Override
	public void onBackPressed() {
		// Cleared so that finish, which super.onBackPressed reaches, reports no change after a
		// back press.
		accountChanged = false;
		savePref(userNameField.getKey(), sipAccount.getUser());
		savePref(passwordField.getKey(), sipAccount.getPassword());
		// The operator code key receives the string form of the snapshot's getExpires value.
		savePref(operatorCodeField.getKey(), String.valueOf(sipAccount.getExpires()));
		super.onBackPressed();
	}

	/**
	 * SettingsStore is updated first. If that call throws, the preference is not written either,
	 * and the exception is dropped silently.
	 */
	public static void saveOperatorCode(Context context, String value) {
		try {
			SettingsStore.getExistingInstance().setOutboundCodec(value);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.operator_code_key), value).commit();
		} catch (Exception e) {

		}
	}

	public static String getOperatorCode(Context context) {
		// Returns "" when no code is stored. Callers compare with equals, so they never receive
		// null from this method.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.operator_code_key), "");
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra(prefChanged, accountChanged);
		setResult(RESULT_OK, data);

		super.finish();
		overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
	}

	private void bindPreference(Preference sp) {
		sp.setOnPreferenceChangeListener(this);

		// Trigger the listener immediately with the preference's
		// current value.
		this.onPreferenceChange(sp, PreferenceManager.getDefaultSharedPreferences(sp.getContext()).getString(sp.getKey(), ""));
	}

	private void registerPrefListener(Preference p) {
		SharedPreferences prefs = p.getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	protected void onDestroy() {
		// The fields share one SharedPreferences, so one call undoes each registerPrefListener.
		userNameField.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
		super.onDestroy();
	}

	/**
	 * Returns false only when p or text is null. Empty text shows the default summary resource
	 * instead, for example "" for the username shows R.string.user_name_sum. The title is set
	 * again to its own value.
	 */
	private boolean setPreferenceSummary(Preference p, int defaultTextRsrc, String text) {
		boolean processed = false;

		if (p != null && text != null) {
			if (text.length() == 0) {
				try {
					p.setTitle(p.getTitle());
				} catch (Exception e) {
					p.setTitle(p.getTitle());
				}

				p.setSummary(getString(defaultTextRsrc));
				processed = true;

			} else {
				try {
					p.setTitle(p.getTitle());
				} catch (Exception e) {
					p.setTitle(p.getTitle());
				}

				p.setSummary(text);
				processed = true;
			}
		}

		return processed;
	}

	final boolean isInputValid() {
		String user_name = AccountPreference.getStringPref(this, R.string.user_name_key);
		String password = AccountPreference.getStringPref(this, R.string.password_key);
		String domain = AccountPreference.getStringPref(this, R.string.operator_code_key);
		// All three stored strings must be non-empty. getStringPref returns "" for unset keys, so
		// a missing password alone makes this false.
		boolean pass1 = (user_name != null) && (password != null) && (domain != null) && !user_name.isEmpty() && !password.isEmpty() && !domain.isEmpty();

		boolean pass2 = true;
		if (dualPathSupported) {
			boolean duopath = AccountPreference.getBooleanPref(this, R.string.dual_path_key);
			String access_num = AccountPreference.getStringPref(this, R.string.access_num_key);
			// When dual path is on, an access number is also required. With dual path off, that
			// number is ignored.
			if (duopath == true && (access_num == null || access_num.isEmpty())) {
				pass2 = false;
			}
		}
		return pass1 && pass2;
	}

	@Override
	public boolean onPreferenceChange(Preference p, Object newValue) {
		boolean processed = true;

		if (p == userNameField) {
			processed = setPreferenceSummary(userNameField, R.string.user_name_sum, newValue.toString());

		} else if (p == operatorCodeField) {
			processed = setPreferenceSummary(operatorCodeField, R.string.operator_code_sum, newValue.toString());

		} else if (p == passwordField) {
			// The password is masked in the summary so it is not shown in plain text
			if (newValue.toString().length() == 0) {
				processed = setPreferenceSummary(passwordField, R.string.password_sum, "");
			} else {
				processed = setPreferenceSummary(passwordField, R.string.password_sum, "********");
			}

		} else if (dualPathSupported && p == dualPathPref) {
			// The callback runs before the checkbox value changes, so isChecked() false means it
			// is being checked now, which enables the dependent fields.
			if (dualPathPref.isChecked() == false) {
				accessNumField.setEnabled(true);
				pinField.setEnabled(true);
				rulesPref.setEnabled(true);
			} else {
				accessNumField.setEnabled(false);
				pinField.setEnabled(false);
				rulesPref.setEnabled(false);
			}

		} else if (dualPathSupported && p == accessNumField) {
			// newValue is cast to CharSequence, which holds for EditTextPreference values.
			accessNumField.setSummary((CharSequence) newValue);

		} else if (dualPathSupported && p == pinField) {
			pinField.setSummary((CharSequence) newValue);

		} else {
			// Any preference not matched above is rejected, so its new value is not stored.
			processed = false;
		}
		return processed;
	}

	public static String getStringPref(Context c, int resString) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(c.getString(resString), "");
	}

	public static boolean getBooleanPref(Context c, int resString) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(c.getString(resString), false);
	}

	public static float getFloatPref(Context c, int resString) {
		// Unset floats read as 1.0f, which is the same value resetFloatPref writes.
		return PreferenceManager.getDefaultSharedPreferences(c).getFloat(c.getString(resString), 1.0f);
	}

	private static void resetFloatPref(Context c, int resString) {
		PreferenceManager.getDefaultSharedPreferences(c).edit().putFloat(c.getString(resString), 1.0f).commit();
	}

	private void savePref(String key, String value) {
		// commit writes synchronously, so the value is stored before super.onBackPressed
		// continues.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).commit();
	}

	private static void saveStringPref(Context c, int resString, String value) {
		String key = c.getString(resString);
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString(key, value).commit();
	}

	private static void saveBooleanPref(Context c, int resString, boolean value) {
		String key = c.getString(resString);
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(key, value).commit();
	}

	/**
	 * Reads the current stored values, so calling it after edits gives the post-edit account for
	 * comparison with the snapshot.
	 */
	public static SipAccount buildSipAccount(Context c) {
		return new SipAccount(getOperatorCode(c), AccountPreference.getStringPref(c, R.string.user_name_key), AccountPreference.getStringPref(c, R.string.password_key), AccountPreference.getStringPref(c,
				R.string.phone_num_key), "");
	}

	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			SipAccount newAccount = buildSipAccount(this);
			// Any difference in user, password or getExpires sets accountChanged. For example, the
			// same user with a new password counts as changed.
			if (newAccount.getUser().equals(sipAccount.getUser()) && newAccount.getPassword().equals(sipAccount.getPassword()) && newAccount.getExpires() == sipAccount.getExpires()) {
				accountChanged = false;
			} else {
				accountChanged = true;
			}
			// The stored account values are copied into the existing SettingsStore instance before
			// applyConfig, which copies all settings through getInstance(context).
			SettingsStore settings = SettingsStore.getExistingInstance();
			settings.setUsername(getStringPref(this, R.string.user_name_key));
			settings.setPassword(getStringPref(this, R.string.password_key));
			settings.setOutboundCodec(getStringPref(this, R.string.operator_code_key));
			applyConfig(this);
			finish();
		}
	}

	private static void applyConfig(Context context) {
		SettingsStore settings = SettingsStore.getInstance(context);
		settings.setOutboundCodec(getOperatorCode(context));
		settings.setUsername(AccountPreference.getStringPref(context, R.string.user_name_key));
		settings.setPassword(AccountPreference.getStringPref(context, R.string.password_key));
		settings.setSilentMode(AccountPreference.getBooleanPref(context, R.string.silent_mode_key));
		// The float gain is cast to int, which truncates, for example 2.7f becomes 2.
		settings.setMicGain((int) AccountPreferenceAdvance.getFloatPref(context, R.string.mic_gain_key));
		settings.setAmplifyVoice(AccountPreferenceAdvance.getFloatPref(context, R.string.amplifier_key));
		settings.setAudioMode(AccountPreference.getStringPref(context, R.string.audio_mode_key));
		settings.setAutoGain(AccountPreference.getBooleanPref(context, R.string.auto_gain_key));
		settings.setNoiseSuppression(AccountPreference.getBooleanPref(context, R.string.noise_sup_key));
		settings.setEchoCancel(AccountPreference.getStringPref(context, R.string.echo_cancel_key));
		settings.setBandwidthEnabled(AccountPreference.getBooleanPref(context, R.string.enable_bandwidth_key));
		settings.setBandwidth(AccountPreference.getStringPref(context, R.string.bandwidth_option_key));
	}

	public static void setDefaults(Context context) {
		// getCpuType returning 3 selects audio mode "2". Any other result selects "1".
		if (ByteUtils.getCpuType() == 3) {
			saveStringPref(context, R.string.audio_mode_key, "2");
		} else {
			saveStringPref(context, R.string.audio_mode_key, "1");
		}
		saveBooleanPref(context, R.string.silent_mode_key, true);
		saveBooleanPref(context, R.string.waiting_tone_key, false);
		resetFloatPref(context, R.string.mic_gain_key);
		resetFloatPref(context, R.string.amplifier_key);
		saveBooleanPref(context, R.string.auto_gain_key, false);
		saveBooleanPref(context, R.string.noise_sup_key, false);
		saveStringPref(context, R.string.echo_cancel_key, "0");
		saveBooleanPref(context, R.string.enable_bandwidth_key, false);
		saveStringPref(context, R.string.exit_bhv_key, "0");
		// applyConfig runs after every default is committed, so SettingsStore receives the new
		// defaults together with the stored account values.
		applyConfig(context);
	}
}
