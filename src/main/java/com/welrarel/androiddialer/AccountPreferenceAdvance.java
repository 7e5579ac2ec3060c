/*
 * Shows a screen of advanced call-audio settings kept in the default SharedPreferences, and copies
 * them into the shared SettingsStore. onCreate reads every stored value into fields before the
 * user edits anything. The preference framework stores each edit as it is made, and
 * onPreferenceChange only refreshes summaries and whether the bandwidth list is enabled. Save
 * pushes the stored values to SettingsStore and closes the screen. Reset writes fixed defaults,
 * pushes them to the store and refreshes the widgets while the screen stays open. Back writes the
 * values read at opening back, and finish reports the changed flag to the caller in a result
 * Intent.
 */
package com.welrarel.androiddialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;

import com.welrarel.calllog.SettingsStore;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.utils.ByteUtils;
import com.welrarel.widgets.SeekBarPreference;

/**
 * Acts as its own listener for both preference changes and the two buttons, and tells the sources
 * apart by comparing references.
 */
public class AccountPreferenceAdvance extends PreferenceActivity implements Preference.OnPreferenceChangeListener, View.OnClickListener {
    /**
     * Result-extra key under which finish reports whether the settings count as changed; it is
     * public and not final, so other code can read it or reassign it.
     */
    public static String prefChangedExtra = "pref_changed";
    private ListPreference echoCancelPref;
    private ListPreference exitBehaviorPref;
    private CheckBoxPreference autoGainPref;
    private CheckBoxPreference noiseSuppressPref;
    private CheckBoxPreference silentModePref;
    private CheckBoxPreference waitingTonePref;
    private SeekBarPreference micGainPref;
    private SeekBarPreference amplifierPref;
    private Button save;
    private Button reset;
    /**
     * This and the other ...Value fields hold what onCreate read. onBackPressed writes them back,
     * and Save compares enableBandwidthValue and bandwidthOptionValue with the values stored now.
     */
    private String audioModeValue;
    private boolean autoGainValue;
    private boolean noiseSuppressValue;
    private boolean silentModeValue;
    private boolean waitingToneValue;
    private String echoCancelValue;
    private ListPreference audioModePref;
    private ListPreference bandwidthPref;
    private CheckBoxPreference enableBandwidthPref;
    private boolean enableBandwidthValue;
    private String bandwidthOptionValue;
    private String exitBehaviorValue;
    private float amplifierValue;
    /**
     * Set by Save and Reset, cleared by Back, and sent to the caller by finish.
     */
    private boolean changed = false;
    /**
     * The 1.0f initializer is replaced in onCreate by getFloatPref, which itself falls back to
     * 1.0f.
     */
    private float micGainValue = 1.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before the findPreference calls below. The layout must
        // also supply the save and reset ids, or findViewById returns null and the setVisibility
        // call throws.
        addPreferencesFromResource(R.xml.account_preference_advance);
        setContentView(R.layout.preference_screen_title);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        this.save = (Button) findViewById(R.id.save);
        this.reset = (Button) findViewById(R.id.reset);
        this.reset.setVisibility(View.VISIBLE);
        this.reset.setOnClickListener(this);
        this.save.setOnClickListener(this);
        getListView().setBackgroundColor(Color.parseColor("#F5F5F5"));
        PreferenceScreen prefSet = getPreferenceScreen();
        // Each lookup is cast to the widget type declared in the XML. A key missing there gives
        // null, and the listener call that follows throws.
        this.echoCancelPref = (ListPreference) prefSet.findPreference(getString(R.string.echo_cancel_key));
        this.echoCancelPref.setOnPreferenceChangeListener(this);
        this.silentModePref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.silent_mode_key));
        this.waitingTonePref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.waiting_tone_key));
        this.micGainPref = (SeekBarPreference) prefSet.findPreference(getString(R.string.mic_gain_key));
        this.amplifierPref = (SeekBarPreference) prefSet.findPreference(getString(R.string.amplifier_key));
        this.audioModePref = (ListPreference) prefSet.findPreference(getString(R.string.audio_mode_key));
        this.audioModePref.setOnPreferenceChangeListener(this);
        // Auto gain and noise suppression get no listener here, so their edits are accepted and
        // stored without passing through onPreferenceChange.
        this.autoGainPref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.auto_gain_key));
        this.noiseSuppressPref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.noise_sup_key));
        this.enableBandwidthPref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.enable_bandwidth_key));
        this.bandwidthPref = (ListPreference) prefSet.findPreference(getString(R.string.bandwidth_option_key));
        this.bandwidthPref.setOnPreferenceChangeListener(this);
        this.exitBehaviorPref = (ListPreference) prefSet.findPreference(getString(R.string.exit_bhv_key));
        this.exitBehaviorPref.setOnPreferenceChangeListener(this);
        // These three checkboxes send their changes through onPreferenceChange.
        initCheckBoxPreference(this.silentModePref);
        initCheckBoxPreference(this.enableBandwidthPref);
        initCheckBoxPreference(this.waitingTonePref);
        // Reads the stored values once, before any user edit. getStringPref returns an empty
        // string for a missing key, and the summary methods below show their fallback label for
        // it.
        this.silentModeValue = getBooleanPref(this, R.string.silent_mode_key);
        this.waitingToneValue = getBooleanPref(this, R.string.waiting_tone_key);
        this.micGainValue = getFloatPref(this, R.string.mic_gain_key);
        this.amplifierValue = getFloatPref(this, R.string.amplifier_key);
        this.audioModeValue = getStringPref(this, R.string.audio_mode_key);
        this.bandwidthOptionValue = getStringPref(this, R.string.bandwidth_option_key);
        this.autoGainValue = getBooleanPref(this, R.string.auto_gain_key);
        this.noiseSuppressValue = getBooleanPref(this, R.string.noise_sup_key);
        this.echoCancelValue = getStringPref(this, R.string.echo_cancel_key);
        this.enableBandwidthValue = getBooleanPref(this, R.string.enable_bandwidth_key);
        this.exitBehaviorValue = getStringPref(this, R.string.exit_bhv_key);
        this.save.setEnabled(true);
        // Summaries come from the values just read; for example, echo code "2" shows "Acoustic
        // Echo Canceler".
        updateEchoCancelSummary(this.echoCancelValue);
        updateAudioModeSummary(this.audioModeValue);
        updateBandwidthSummary(this.bandwidthOptionValue);
        updateExitBehaviorSummary(this.exitBehaviorValue);
        // The bandwidth list can be used only while its enable checkbox is stored as on; a missing
        // key reads as false and leaves the list disabled.
        this.bandwidthPref.setEnabled(getBooleanPref(this, R.string.enable_bandwidth_key));
    }

    // Leaving without saving restores the values read when the screen was opened.
    @Override
    public void onBackPressed() {
        // Cleared because Back writes the opening values back, to SettingsStore too if Reset wrote
        // there, so even after Reset the caller is told nothing changed; super.onBackPressed()
        // ends in finish(), which sends this flag.
        boolean storeReset = this.changed;
        this.changed = false;
        // Each write uses commit, so the stored values match the opening ones before the store
        // update and finish below.
        saveBooleanPref(this.silentModePref.getKey(), this.silentModeValue);
        saveFloatPref(this.micGainPref.getKey(), this.micGainValue);
        saveFloatPref(this.amplifierPref.getKey(), this.amplifierValue);
        saveStringPref(this.audioModePref.getKey(), this.audioModeValue);
        saveBooleanPref(this.autoGainPref.getKey(), this.autoGainValue);
        saveBooleanPref(this.noiseSuppressPref.getKey(), this.noiseSuppressValue);
        saveStringPref(this.echoCancelPref.getKey(), this.echoCancelValue);
        saveBooleanPref(this.enableBandwidthPref.getKey(), this.enableBandwidthValue);
        saveBooleanPref(this.waitingTonePref.getKey(), this.waitingToneValue);
        saveStringPref(this.exitBehaviorPref.getKey(), this.exitBehaviorValue);
        if (storeReset) {
            SettingsStore store = SettingsStore.getExistingInstance();
            store.setSilentMode(this.silentModeValue);
            store.setWaitingTone(this.waitingToneValue);
            // The cast drops the fraction of the float gain, so 1.9f becomes 1.
            store.setMicGain((int) this.micGainValue);
            store.setAmplifyVoice(this.amplifierValue);
            store.setAudioMode(this.audioModeValue);
            store.setAutoGain(this.autoGainValue);
            store.setNoiseSuppression(this.noiseSuppressValue);
            store.setEchoCancel(this.echoCancelValue);
            store.setBandwidthEnabled(this.enableBandwidthValue);
            store.setBandwidth(this.bandwidthOptionValue);
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // A new Intent is built on each call, so the flag is whatever changed holds at the moment
        // of finishing.
        Intent data = new Intent();
        data.putExtra(prefChangedExtra, this.changed);
        // The caller reads prefChangedExtra from the result to decide whether to react.
        setResult(RESULT_OK, data);
        super.finish();
        // Called after super.finish so that the exit animation replaces the default closing
        // transition.
        overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
    }

    /**
     * Registers this activity as the checkbox's change listener.
     */
    private void initCheckBoxPreference(CheckBoxPreference checkBoxPref) {
        checkBoxPref.setOnPreferenceChangeListener(this);
        Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(checkBoxPref.getContext()).getBoolean(checkBoxPref.getKey(), false));
    }

    /**
     * Maps echo codes to labels. Any other code, including the empty string from a missing key,
     * shows "No Echo Canceller", the same as "0". A null argument would throw
     * NullPointerException.
     */
    private void updateEchoCancelSummary(String echoCancel) {
        if (echoCancel.equals("0")) {
            this.echoCancelPref.setSummary("No Echo Canceller");
        } else if (echoCancel.equals("1")) {
            this.echoCancelPref.setSummary("Default");
        } else if (echoCancel.equals("2")) {
            this.echoCancelPref.setSummary("Acoustic Echo Canceler");
        } else {
            this.echoCancelPref.setSummary("No Echo Canceller");
        }
    }

    /**
     * Unknown codes fall back to "Ask me", the same label as code "0", which is the value Reset
     * writes.
     */
    private void updateExitBehaviorSummary(String behaviour) {
        if (behaviour.equals("0")) {
            this.exitBehaviorPref.setSummary("Ask me");
        } else if (behaviour.equals("1")) {
            this.exitBehaviorPref.setSummary("Minimize");
        } else if (behaviour.equals("2")) {
            this.exitBehaviorPref.setSummary("Close");
        } else {
            this.exitBehaviorPref.setSummary("Ask me");
        }
    }

    /**
     * Only "2" shows "Mode 2"; every other string shows "Mode 1".
     */
    private void updateAudioModeSummary(String audioMode) {
        if (audioMode.equals("1")) {
            this.audioModePref.setSummary("Mode 1");
        } else if (audioMode.equals("2")) {
            this.audioModePref.setSummary("Mode 2");
        } else {
            this.audioModePref.setSummary("Mode 1");
        }
    }

    /**
     * Code "0" shows High and "2" shows Low. Anything unrecognised shows "Medium", as "1" does.
     */
    private void updateBandwidthSummary(String bandwidth) {
        if (bandwidth.equals("0")) {
            this.bandwidthPref.setSummary("High");
        } else if (bandwidth.equals("1")) {
            this.bandwidthPref.setSummary("Medium");
        } else if (bandwidth.equals("2")) {
            this.bandwidthPref.setSummary("Low");
        } else {
            this.bandwidthPref.setSummary("Medium");
        }
    }

    /**
     * Runs before the framework stores the new value: returning true lets it be stored, and false
     * keeps the old one. This method writes nothing itself; it only updates summary text or the
     * bandwidth list's enabled state.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        if (preference == this.echoCancelPref) {
            updateEchoCancelSummary((String) newValue);
            result = true;
        } else if (preference == this.exitBehaviorPref) {
            updateExitBehaviorSummary((String) newValue);
            result = true;
        } else if (preference == this.audioModePref) {
            updateAudioModeSummary((String) newValue);
            result = true;
        } else if (preference == this.bandwidthPref) {
            updateBandwidthSummary((String) newValue);
            result = true;
        } else if (preference == this.silentModePref || preference == this.waitingTonePref) {
            result = true;
        } else if (preference == this.enableBandwidthPref) {
            // The stored value is still the old one here, so its inverse is the new state.
            this.bandwidthPref.setEnabled(getBooleanPref(this, R.string.enable_bandwidth_key) ? false : true);
            result = true;
        }
        return result;
    }

    /**
     * Public so that other code can read a setting by resource id; returns "" when the key is
     * absent.
     */
    public static String getStringPref(Context ctx, int prefIdentifier) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String key = ctx.getString(prefIdentifier);
        return pref.getString(key, "");
    }

    /**
     * An absent key reads as false.
     */
    private static boolean getBooleanPref(Context ctx, int prefIdentifier) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String key = ctx.getString(prefIdentifier);
        return pref.getBoolean(key, false);
    }

    /**
     * Like getBooleanPref, but the caller chooses the fallback. Reset uses it only for keys it has
     * just written, so the fallback is not reached there.
     */
    private static boolean getBooleanPrefWithDefault(Context ctx, int prefIdentifier, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String key = ctx.getString(prefIdentifier);
        return pref.getBoolean(key, defaultValue);
    }

    /**
     * Falls back to 1.0f both when the key is missing and when it holds a value that is not a
     * float. In the second case getFloat throws ClassCastException, and the empty catch keeps the
     * starting value.
     */
    public static float getFloatPref(Context ctx, int prefIdentifier) {
        float prefValue = 1.0f;
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            String key = ctx.getString(prefIdentifier);
            prefValue = pref.getFloat(key, 1.0f);
        } catch (ClassCastException cce) {
        }
        return prefValue;
    }

    /**
     * commit writes synchronously and its success flag is ignored. These instance helpers take the
     * raw key string, unlike the ById helpers below.
     */
    private void saveBooleanPref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, value).commit();
    }

    private void saveFloatPref(String key, float value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat(key, value).commit();
    }

    private void saveStringPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).commit();
    }

    /**
     * Public static variant that takes a raw key and any Context.
     */
    public static void putStringPref(Context ctx, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
    }

    private static void saveStringPrefById(Context ctx, int prefIdentifier, String value) {
        String key = ctx.getString(prefIdentifier);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
    }

    private static void saveBooleanPrefById(Context ctx, int prefIdentifier, boolean value) {
        String key = ctx.getString(prefIdentifier);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, value).commit();
    }

    /**
     * Sets a float setting to 1.0f, the same value getFloatPref uses as its default.
     */
    private static void resetFloatPrefById(Context ctx, int prefIdentifier) {
        String key = ctx.getString(prefIdentifier);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putFloat(key, 1.0f).commit();
    }

    @Override
    public void onClick(View v) {
        // The framework has already stored each edit, so Save reads the stored preferences rather
        // than the widgets.
        if (v == this.save) {
            // Only a change to the bandwidth enable flag or option, compared with what onCreate
            // read, sets changed. For example, opening with option "1" and saving with "2" gives
            // true, while changing only echo cancel gives false. This also replaces a true left by
            // an earlier Reset.
            if (this.enableBandwidthValue == getBooleanPref(this, R.string.enable_bandwidth_key) && this.bandwidthOptionValue.equals(getStringPref(this, R.string.bandwidth_option_key))) {
                this.changed = false;
            } else {
                this.changed = true;
            }
            // Exit behaviour is not among the values pushed to the store.
            SettingsStore store = SettingsStore.getExistingInstance();
            store.setSilentMode(getBooleanPref(this, R.string.silent_mode_key));
            store.setWaitingTone(getBooleanPref(this, R.string.waiting_tone_key));
            store.setMicGain((int) getFloatPref(this, R.string.mic_gain_key));
            store.setAmplifyVoice(getFloatPref(this, R.string.amplifier_key));
            store.setAudioMode(getStringPref(this, R.string.audio_mode_key));
            store.setAutoGain(getBooleanPref(this, R.string.auto_gain_key));
            store.setNoiseSuppression(getBooleanPref(this, R.string.noise_sup_key));
            store.setEchoCancel(getStringPref(this, R.string.echo_cancel_key));
            store.setBandwidthEnabled(getBooleanPref(this, R.string.enable_bandwidth_key));
            store.setBandwidth(getStringPref(this, R.string.bandwidth_option_key));
            // finish sends the flag just computed.
            finish();
        } else if (v == this.reset) {
            // Device type 3 gets audio mode "2", and every other type gets "1".
            if (ByteUtils.getDeviceType() == 3) {
                saveStringPrefById(this, R.string.audio_mode_key, "2");
            } else {
                saveStringPrefById(this, R.string.audio_mode_key, "1");
            }
            saveBooleanPrefById(this, R.string.silent_mode_key, true);
            saveBooleanPrefById(this, R.string.waiting_tone_key, false);
            resetFloatPrefById(this, R.string.mic_gain_key);
            resetFloatPrefById(this, R.string.amplifier_key);
            saveBooleanPrefById(this, R.string.auto_gain_key, false);
            saveBooleanPrefById(this, R.string.noise_sup_key, false);
            saveStringPrefById(this, R.string.echo_cancel_key, "0");
            saveBooleanPrefById(this, R.string.enable_bandwidth_key, false);
            saveStringPrefById(this, R.string.exit_bhv_key, "0");
            // Reset leaves the screen open. The flag tells a later Back to rewrite the store, and
            // a later Save recomputes it.
            this.changed = true;
            // Each value is read back from the preferences just written, so the store receives
            // exactly the reset defaults.
            SettingsStore store2 = SettingsStore.getExistingInstance();
            store2.setSilentMode(getBooleanPref(this, R.string.silent_mode_key));
            store2.setWaitingTone(getBooleanPref(this, R.string.waiting_tone_key));
            store2.setMicGain((int) getFloatPref(this, R.string.mic_gain_key));
            store2.setAmplifyVoice(getFloatPref(this, R.string.amplifier_key));
            store2.setAudioMode(getStringPref(this, R.string.audio_mode_key));
            store2.setAutoGain(getBooleanPref(this, R.string.auto_gain_key));
            store2.setNoiseSuppression(getBooleanPref(this, R.string.noise_sup_key));
            store2.setEchoCancel(getStringPref(this, R.string.echo_cancel_key));
            store2.setBandwidthEnabled(getBooleanPref(this, R.string.enable_bandwidth_key));
            store2.setBandwidth(getStringPref(this, R.string.bandwidth_option_key));
            saveStringPrefById(this, R.string.exit_bhv_key, "0");
            // The writes above went straight to SharedPreferences, and the preference widgets
            // already bound to the screen are not refreshed by them, so each widget is updated by
            // hand here.
            updateEchoCancelSummary(store2.getEchoCancel());
            // ListPreference.setValue also stores the value, so this writes again the same code
            // already stored.
            this.echoCancelPref.setValue(getStringPref(this, R.string.echo_cancel_key));
            updateAudioModeSummary(store2.getAudioMode());
            this.audioModePref.setValue(getStringPref(this, R.string.audio_mode_key));
            updateExitBehaviorSummary(getStringPref(this, R.string.exit_bhv_key));
            this.exitBehaviorPref.setValue(getStringPref(this, R.string.exit_bhv_key));
            this.silentModePref.setChecked(getBooleanPrefWithDefault(this, R.string.silent_mode_key, true));
            // The true fallback is not used because the key was just written as false, so the box
            // ends unchecked.
            this.waitingTonePref.setChecked(getBooleanPrefWithDefault(this, R.string.waiting_tone_key, true));
            this.enableBandwidthPref.setChecked(getBooleanPrefWithDefault(this, R.string.enable_bandwidth_key, false));
            // Disabled directly, to match the enable flag just written as false.
            this.bandwidthPref.setEnabled(false);
            this.micGainPref.setProgress(0);
            this.amplifierPref.setProgress(0);
            this.noiseSuppressPref.setChecked(getBooleanPref(this, R.string.noise_sup_key));
            this.autoGainPref.setChecked(getBooleanPref(this, R.string.auto_gain_key));
        }
    }
}
