/*
 * Process-wide settings store backed by the private SharedPreferences file "voillopref" and
 * reached through getInstance. Each settings getter rereads its key, caches the value in the
 * matching field and returns it. Every setter except setWaitingTone commits synchronously before
 * updating its field, so the fields only mirror the last read or write and the preferences hold
 * the real values. toSipAccount builds a SipAccount from the stored codec, username, password and
 * phone number.
 */
package com.welrarel.calllog;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrarel.sip.SipAccount;

public final class SettingsStore {
	private Context context;
	private int outboundCodec;
	private String username;
	private String password;
	private String phoneNumber;
	private SharedPreferences prefs;
	private String bandwidth;
	private int micGain;
	private boolean autoGain;
	private boolean noiseSuppression;
	private float amplifyVoice;
	private String echoCancel;
	private boolean silentMode;
	private String audioMode;
	private String accountName;

	private boolean waitingTone;
	private boolean bandwidthEnabled;
	// single instance of this class
	private static SettingsStore instance = null;
	
	public static String VALUE_ZERO = "0";
	public static String VALUE_ONE = "1";
	public static String VALUE_TWO = "2";

	/**
	 * These defaults only seed the fields, and getters replace them with stored values or their
	 * own defaults; for example, getEchoCancel and getAudioMode return "" for an unset key, not
	 * "0" and "1".
	 */
	private SettingsStore(Context context) {
		this.outboundCodec = -1;
		this.username = "";
		this.password = "";
		this.phoneNumber = "";
		this.accountName = "";
		this.prefs = null;
		this.silentMode = false;
		this.echoCancel = "0";
		this.amplifyVoice = 1f;
		this.autoGain = false;
		this.noiseSuppression = false;
		this.audioMode = "1";
		this.micGain = 1;
		this.context = context;
		// context must be non-null, because the preferences handle is fetched from it here.
		this.prefs = this.context.getSharedPreferences("voillopref",
				Context.MODE_PRIVATE);
	}

	/**
	 * Kept in memory only: unlike the other setters, it writes no preference key.
	 */
	public  void setWaitingTone(boolean waitingTone) {
		this.waitingTone =waitingTone;
	}

	public  boolean getBandwidthEnabled() {
		this.bandwidthEnabled = prefs.getBoolean("EB", false);
		return this.bandwidthEnabled;
	}

	public  void setBandwidthEnabled(boolean bandwidthEnabled) {
		this.prefs.edit().putBoolean("EB", bandwidthEnabled).commit();
		this.bandwidthEnabled =bandwidthEnabled;
	}
	public  String getBandwidth() {
		this.bandwidth = prefs.getString("BW", "");
		return this.bandwidth;
	}
	public  void setBandwidth(String bandwidth) {
		this.prefs.edit().putString("BW", bandwidth).commit();
		this.bandwidth = bandwidth;
	}
	
	public  String getAudioMode() {
		this.audioMode = prefs.getString("AM", "");
		return this.audioMode;
	}
	public  void setAudioMode(String audioMode) {
		this.prefs.edit().putString("AM", audioMode).commit();
		this.audioMode = audioMode;
	}
	/**
	 * The first call creates the instance with cnt; later calls return that instance and ignore
	 * their argument.
	 */
	public static SettingsStore getInstance(Context cnt) {
		if (instance == null) {
			instance = new SettingsStore(cnt);

		}
		return instance;
	}
	/**
	 * Returns null until getInstance has run once.
	 */
	public static SettingsStore getExistingInstance() {
		return instance;
	}
	/**
	 * Stored as an int under OC. -1, which is also the missing-key default, maps to "", and any
	 * other value maps to its decimal text; for example, 8 gives "8".
	 */
	public String getOutboundCodec() {
		this.outboundCodec = this.prefs.getInt("OC", -1);
		return this.outboundCodec == -1 ? "" : Integer
				.toString(this.outboundCodec);
	}
	/**
	 * Null or empty text stores 0, not -1, so getOutboundCodec then returns "0" rather than "".
	 * Non-numeric text throws NumberFormatException before anything is written.
	 */
	public void setOutboundCodec(String codec) {
		if (codec == null || codec.length() == 0)
			this.outboundCodec = 0;
		else
			this.outboundCodec = Integer.parseInt(codec);

		this.prefs.edit().putInt("OC", outboundCodec).commit();
	}
	
	public String getUsername() {
		this.username = this.prefs.getString("UN", "");
		return this.username;
	}
	public void setUsername(String username) {
		this.prefs.edit().putString("UN", username).commit();
		this.username = username;
	}
	
	public String getPassword() {
		this.password = this.prefs.getString("PW", "");
		return this.password;
	}
	public void setPassword(String password) {
		this.prefs.edit().putString("PW", password).commit();
		this.password = password;
	}
	public String getPhoneNumber() {
		this.phoneNumber = this.prefs.getString("PN", "");
		return this.phoneNumber;
	}
	public void setPhoneNumber(String phone) {
		this.prefs.edit().putString("PN", phone).commit();
		this.phoneNumber = phone;
	}
	public String getAccountName() {
		this.accountName = this.prefs.getString("AN", "");
		return this.accountName;
	}
	public void setSilentMode(boolean mode) {
		this.prefs.edit().putBoolean("SM", mode).commit();
		this.silentMode = mode;
	}
	public String getEchoCancel() {
		this.echoCancel = this.prefs.getString("EC", "");
		return this.echoCancel;
	}
	public void setEchoCancel(String echoCancel) {
		this.prefs.edit().putString("EC", echoCancel).commit();
		this.echoCancel = echoCancel;
	}
	public boolean getAutoGain() {
		this.autoGain = this.prefs.getBoolean("AG", false);
		return this.autoGain;
	}
	public void setAutoGain(boolean autoGain) {
		this.prefs.edit().putBoolean("AG", autoGain).commit();
		this.autoGain = autoGain;
	}
	public boolean getNoiseSuppression() {
		this.noiseSuppression = this.prefs.getBoolean("NS", false);
		return this.noiseSuppression;
	}
	public void setNoiseSuppression(boolean noiseSuppression) {
		this.prefs.edit().putBoolean("NS", noiseSuppression).commit();
		this.noiseSuppression = noiseSuppression;
	}
	public int getMicGain() {
		// Defaults to 1 when MG is absent, which matches the constructor's value.
		this.micGain = this.prefs.getInt("MG", 1);
		return this.micGain;
	}
	public void setMicGain(int micGain) {
		this.prefs.edit().putInt("MG", micGain).commit();
		this.micGain = micGain;
	}
	
	public void setAmplifyVoice(float amp) {
		this.prefs.edit().putFloat("AMPLIFY_VOICE", amp).commit();
		this.amplifyVoice = amp;
	}
	public float getAmplifyVoice() {
		this.amplifyVoice = this.prefs.getFloat("AMPLIFY_VOICE", 1.0f);
		return this.amplifyVoice;
	}
	
	/**
	 * Each value is reread from preferences, and the fifth argument is always an empty string; an
	 * unset codec arrives as "".
	 */
	public SipAccount toSipAccount() {
		return new SipAccount(this.getOutboundCodec(), this.getUsername(), this.getPassword(), this.getPhoneNumber(), "");
	}
}
