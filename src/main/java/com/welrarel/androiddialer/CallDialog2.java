/*
 * Runs the full-screen screen for one SIP call, incoming or outgoing, from ringing through hang-up
 * to writing a call-log row. onCreate starts and binds SipService, reads the "incomming-call" and
 * "dial-number" extras, and plays a looping waiting tone for outgoing calls; for incoming calls,
 * initializeUI rings or vibrates. The service reports progress through onDialerStateChanged and
 * onSipMessage, while the slide pad, buttons and dialpad route user actions into acceptCall,
 * endCall and DTMF sends. The active flag limits endCall's teardown and logging to one run, and
 * startDelayedFinish hands the close to a single CallEndThread.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welrarel.auth.AuthResponse;
import com.welrarel.calllog.CallLogDatabase;
import com.welrarel.calllog.CallLogItem;
import com.welrarel.calllog.ContactInfo;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.sip.SipService;
import com.welrarel.utils.ByteUtils;
import com.welrarel.utils.DialerStateReceivers;
import com.welrarel.utils.Methods;
import com.welrarel.utils.ScreenWakeLock;
import com.welrarel.widgets.Dialpad;
import com.welrarel.widgets.Dialpad.OnDialKeyListener;
import com.welrarel.widgets.WelrarelPadView;
import com.welrarel.widgets.WelrarelPadView.OnTriggerListener;

import java.io.IOException;

public class CallDialog2 extends Activity implements OnClickListener,
		OnCheckedChangeListener, OnDialKeyListener, OnTriggerListener {
	/**
	 * Not assigned anywhere in this class, so it stays null until set from outside; acceptCall
	 * then closes the screen instead of connecting, and the mute and Bluetooth toggles do nothing.
	 */
	SipService sipService = null;
	/**
	 * Substring that onSipMessage looks for; a match during a connected call posts
	 * CallLimitRunnable.
	 */
	private final String callLimitMessage = "CALL LIMIT EXCEED";
	private Dialpad dtmfPad;
	public ImageButton hangupButton;
	public Chronometer elapsedTimer;
	public Chronometer elapsedTimerView;
	private ToggleButton dtmfToggle;
	private ContactInfo callerInfo;
	private CallDialog2 activity;
	Vibrator vibrator;
	/**
	 * True until the first endCall clears it, so restoring audio, hanging up and inserting the log
	 * row happen once even if endCall is reached from both the hang-up button and STATE_CALL_END.
	 */
	private boolean active = true;
	private Handler uiHandler;
	private MediaPlayer waitingTonePlayer;
	private MediaPlayer ringtonePlayer;
	private DialerStateReceivers stateReceivers;
	private ServiceConnection serviceConnection = new DialogServiceConnection(this);;
	/**
	 * Wall-clock millis written as the log row's date; set in onCreate for incoming calls and set
	 * again by acceptCall when one is answered.
	 */
	private long callStartTime;
	private ScreenWakeLock screenWakeLock;
	private CallLogDatabase callLogStore;
	private AudioManager audioManager;
	private ToggleButton speakerButton;
	private ToggleButton muteButton, bluetoothButton;
	/**
	 * Set on answer or on STATE_CONNECTED; it gates DTMF, the in-call volume keys, the limit and
	 * timeout handlers, and whether an incoming call is logged as missed.
	 */
	boolean callConnected = false;
	private Thread ringThread;
	private Thread vibrateThread;
	/**
	 * True only while elapsedTimer counts, which is the only case in which endCall reports a
	 * nonzero duration.
	 */
	private boolean timerRunning;
	private String dialNumber;
	boolean incoming;
	/**
	 * -1 means acceptCall did not silence the ringer, so endCall leaves the ringer mode as it is.
	 */
	private int previousRingerMode = -1;
	/**
	 * This field and savedRingerMode are captured when the speaker is turned on and written back
	 * when it is turned off.
	 */
	private int savedAudioMode;
	private int savedRingerMode;
	private boolean savedSpeakerOn;
	/**
	 * Set only by the decline target of the slide pad.
	 */
	private boolean callDeclined;
	TextView statusText;
	private boolean finishScheduled = false;
	Thread finishThread;
	WelrarelPadView incomingPadView;
	/**
	 * Registered for PHONE_STATE in onCreate; unregistered and stopped in onDestroy.
	 */
	private CallDialogPhoneReceiver phoneStateReceiver = new CallDialogPhoneReceiver(
			this);

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags let an incoming call screen appear over the lock screen and dismiss the
		// keyguard.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.call_dialog_layout2);

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		callLogStore = new CallLogDatabase(this);

		screenWakeLock = new ScreenWakeLock(this);
		stateReceivers = new DialerStateReceivers(this);
		stateReceivers.register();
		uiHandler = new Handler();
		Intent serviceIntent = new Intent(CallDialog2.this, SipService.class);
		// startService runs first because bindService is called with flags 0, which does not
		// create the service by itself.
		startService(serviceIntent);
		bindService(serviceIntent, serviceConnection, 0);
		this.activity = this;

		this.incomingPadView = (WelrarelPadView) this
				.findViewById(R.id.incomming_pad_view);
		incomingPadView.setOnTriggerListener(this);
		incomingPadView.setPointsMultiplier(8);
		dtmfToggle = (ToggleButton) findViewById(R.id.dtmf_btn);

		dtmfToggle.setOnCheckedChangeListener(this);
		dtmfPad = (Dialpad) findViewById(R.id.dtmf_pad);
		dtmfPad.setOnDialKeyListener(this);

		this.hangupButton = (ImageButton) findViewById(R.id.clearCallButton);
		hangupButton.setOnClickListener(this);
		// A missing extra is read as an outgoing call.
		incoming = getIntent().getBooleanExtra("incomming-call", false);

		setIncomingLayout(incoming);
		if (incoming) {
			// The log date comes from the moment the screen opens; if the call is answered,
			// acceptCall replaces it.
			this.callStartTime = System.currentTimeMillis();
		} else {
			// The looping tone plays only when the preference is on and keeps playing until
			// stopWaitingTone runs on STATE_CONNECTED, STATE_RTP or call end.
			boolean waitingTone = AccountPreference.getBooleanPref(this,
					R.string.waiting_tone_key);
			if (waitingTone) {
				AssetFileDescriptor afd = null;
				try {
					afd = getAssets().openFd("waitingtone.mp3");
				} catch (IOException e) {
				}
				// If openFd throws, afd stays null and the call goes on without a tone.
				if (afd != null) {
					ByteUtils.prepareAudio(audioManager);
					waitingTonePlayer = new MediaPlayer();
					try {
						waitingTonePlayer.setDataSource(
								afd.getFileDescriptor(), afd.getStartOffset(),
								afd.getLength());
						waitingTonePlayer.setLooping(true);
						waitingTonePlayer.prepare();
						waitingTonePlayer.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The player keeps its own copy of the descriptor once setDataSource returns.
					try {
						afd.close();
					} catch (IOException e) {
					}
				}
			}
		}

		dialNumber = getIntent().getStringExtra("dial-number");
		// Without a number there is nothing to show or call, so the close is scheduled at once;
		// callerInfo stays null and initializeUI leaves the caller views empty.
		if (dialNumber != null) {

			callerInfo = Methods.lookupContactDetails(dialNumber, this, true);

		} else {
			startDelayedFinish();
		}

		incomingPadView.setOnTriggerListener(this);
		incomingPadView.setPointsMultiplier(8);
		this.hangupButton = (ImageButton) findViewById(R.id.clearCallButton);
		this.statusText = (TextView) findViewById(R.id.call_status);
		this.elapsedTimer = (Chronometer) findViewById(R.id.ellapsedTime);

		// Both fields point to the same Chronometer view: endCall stops it through elapsedTimer
		// and shows it through elapsedTimerView.
		elapsedTimerView = (Chronometer) activity.findViewById(R.id.ellapsedTime);
		this.speakerButton = (ToggleButton) findViewById(R.id.spk_btn);
		speakerButton.setOnClickListener(this);

		this.muteButton = (ToggleButton) findViewById(R.id.mute_btn);
		this.bluetoothButton = (ToggleButton) findViewById(R.id.bt_btn);
		bluetoothButton.setOnClickListener(this);
		muteButton.setOnClickListener(this);

		vibrator = (Vibrator) this.activity
				.getSystemService(Context.VIBRATOR_SERVICE);

		// System call-state broadcasts go to CallDialogPhoneReceiver for as long as this screen
		// exists.
		registerReceiver(phoneStateReceiver, new IntentFilter(
				"android.intent.action.PHONE_STATE"));

		// Runs last because it reads callerInfo, dialNumber, incoming, audioManager and the wake
		// lock, all of which are set above.
		initializeUI();
	}

	/**
	 * If stop throws, for example because the player never started after a failed prepare, the
	 * catch still resets and releases the player; later calls on the released player throw and end
	 * silently in the catches.
	 */
	private void stopWaitingTone() {
		if (waitingTonePlayer != null) {
			try {
				waitingTonePlayer.stop();
				waitingTonePlayer.reset();
				waitingTonePlayer.release();
			} catch (Exception e) {
				try {
					waitingTonePlayer.reset();
					waitingTonePlayer.release();
				} catch (Exception ex) {
				}
			}
		}
	}



	/**
	 * Does nothing when callerInfo is null. Otherwise it fills in the caller's number, name and
	 * photo plus the app name, and for an incoming call starts the ring hint thread, starts
	 * ringtone or vibration according to the ringer mode, and wakes the screen.
	 */
	private void initializeUI() {
		if (callerInfo != null) {
			TextView dialerNumber = (TextView) this
					.findViewById(R.id.caller_number);
			dialerNumber.setText(callerInfo.getNumber());

			TextView dialerName = (TextView) this
					.findViewById(R.id.caller_name);
			dialerName.setText(callerInfo.getDisplayName());

			ImageView imageView = (ImageView) findViewById(R.id.contact_img);
			imageView.setImageBitmap(callerInfo.getPhoto());
			// Reuses the variable for a different view, which shows the app name.
			dialerName = (TextView) this.findViewById(R.id.dialer_name);
			dialerName.setText(Methods.getAppName(this));

			if (incoming) {
				if (dialNumber != null) {
					Methods.showCallNotification(sipService, "Incoming call", dialNumber);
				}
				// Any earlier ring thread is interrupted first so that only one runs.
				if (this.ringThread != null) {
					this.ringThread.interrupt();
					ringThread = null;
				}
				ringThread = new CallPingThread(this);
				if (ringThread != null) {
					ringThread.start();
				}
				this.audioManager.setMode(AudioManager.MODE_NORMAL);
				if (ringtonePlayer != null) {
					ringtonePlayer.stop();
				}
				// Vibrate mode only vibrates, normal mode plays the looping default ringtone and
				// also vibrates, and silent mode does neither.
				switch (audioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_VIBRATE:
					if (vibrateThread != null) {
						vibrateThread.interrupt();
					}
					vibrateThread = new VibrateThread(this);
					vibrateThread.start();
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					ringtonePlayer = MediaPlayer.create(this,
							Settings.System.DEFAULT_RINGTONE_URI);
					// MediaPlayer.create returns null when the default ringtone is unset or
					// unreadable; the call then only vibrates.
					if (ringtonePlayer != null) {
						ringtonePlayer.setLooping(true);
						try {
							ringtonePlayer.prepare();
						} catch (IllegalStateException e1) {
						} catch (IOException e1) {
						}
						ringtonePlayer.start();
					}
					if (vibrateThread != null) {
						vibrateThread.interrupt();
					}
					vibrateThread = new VibrateThread(this);
					vibrateThread.start();
					break;
				case AudioManager.RINGER_MODE_SILENT:
				default:
					break;
				}

				if (this.screenWakeLock != null) {
					try {
						// A failure to wake the screen is ignored so that ringing still goes
						// ahead.
						screenWakeLock.wakeScreen();
					} catch (Exception e) {

					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Incoming calls show the slide pad and hide the bottom button bar; outgoing or answered calls
	 * get the reverse. onTrigger calls this with false on answer.
	 */
	private void setIncomingLayout(boolean incoming) {
		if (incoming) {

			incomingPadView.setVisibility(View.VISIBLE);

			LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom);
			bottomLayout.setVisibility(View.GONE);
		} else {
			incomingPadView.setVisibility(View.GONE);
			LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom);
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * While an incoming call rings, volume and power keys only silence the ringtone and vibration,
	 * and the event is consumed. Once connected, volume keys step the Bluetooth stream when the
	 * Bluetooth toggle is checked and the voice-call stream otherwise, showing the volume UI.
	 * Every other key and state gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (incoming && !callConnected) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_POWER) {
				stopRingtone();
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else if (callConnected) {
			// stream 6 is the Bluetooth SCO stream
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && callConnected) {
				if (bluetoothButton.isChecked()) {
					audioManager.adjustStreamVolume(6,
							AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				} else {
					audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
							AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				}
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && callConnected) {
				if (bluetoothButton.isChecked()) {
					audioManager.adjustStreamVolume(6,
							AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				} else {
					audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
							AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				}
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Back only closes an open DTMF pad and brings back the two button rows; it never calls super,
	 * so it cannot leave the call screen.
	 */
	@Override
	public void onBackPressed() {
		if (dtmfToggle.isChecked()) {
			dtmfToggle.setChecked(false);
			((Dialpad) findViewById(R.id.dtmf_pad)).setVisibility(View.GONE);
			LinearLayout firstRow = (LinearLayout) findViewById(R.id.bt1_layout);
			firstRow.setVisibility(View.VISIBLE);
			LinearLayout secondRow = (LinearLayout) findViewById(R.id.bt2_layout);
			secondRow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops vibration, then stops, resets and releases the ringtone player; the field keeps its
	 * reference, so repeated calls fail inside the try and are absorbed by the catches.
	 */
	private void stopRingtone() {
		if (vibrateThread != null) {
			vibrateThread.interrupt();
		}

		try {
			if (ringtonePlayer != null) {
				if (ringtonePlayer.isPlaying()) {
					ringtonePlayer.stop();
				}
				ringtonePlayer.reset();
				ringtonePlayer.release();
			}
		} catch (Exception e) {
			try {
				ringtonePlayer.reset();
				ringtonePlayer.release();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Answers an incoming call from the slide pad. It marks the call active for the wake lock and
	 * may silence the ringer. The timer is zeroed but left stopped. The toggles are matched to the
	 * current audio routing. Finally the service is asked to connect; if there is no service, the
	 * close is scheduled.
	 */
	final void acceptCall() {
		screenWakeLock.setCallActive(true);
		this.callStartTime = System.currentTimeMillis();
		callConnected = true;

		boolean silent = AccountPreference.getBooleanPref(this,
				R.string.silent_mode_key);
		if (silent) {
			// The old mode is saved so endCall can put it back.
			previousRingerMode = audioManager.getRingerMode();
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
		// The timer only starts when onDialerStateChanged receives STATE_CONNECTED, so the logged
		// duration counts from there.
		elapsedTimer.setBase(SystemClock.elapsedRealtime());
		elapsedTimer.stop();
		timerRunning = false;
		if (incoming) {
			statusText.setText("Connected");
		} else {
			statusText.setText("Call in progress..");
		}
		muteButton.setChecked(false);
		speakerButton.setChecked(this.activity.audioManager.isSpeakerphoneOn());
		// If A2DP audio is active, call audio moves to Bluetooth SCO and the toggle is checked to
		// match.
		if (this.activity.audioManager.isBluetoothA2dpOn()) {
			bluetoothButton.setChecked(true);
			this.activity.audioManager.setBluetoothScoOn(true);
			this.activity.audioManager.startBluetoothSco();
		}
		if (sipService != null) {
			sipService.sendCommand(incoming, dialNumber);
		} else {
			startDelayedFinish();
		}
	}

	/**
	 * Returns the call duration in milliseconds: 0 if the timer was not running and 0 on every
	 * call after the first. Passing true for finishActivity is the STATE_CALL_END path, which
	 * skips hangUp and schedules the close instead.
	 */
	public final long endCall(boolean finishActivity, int code) {
		long duration = 0;
		bluetoothButton.setEnabled(false);
		muteButton.setEnabled(false);
		speakerButton.setEnabled(false);
		dtmfToggle.setEnabled(false);
		hangupButton.setEnabled(false);
		// For example, code 48 shows "482:Hanging up", since the shown number is code times ten
		// plus two.
		if (code != 0) {
			statusText
					.setText(Integer.toString((code * 10) + 2)
							+ ":Hanging up");
		} else {
			statusText.setText("Hanging up");
		}
		hangupButton.setBackgroundColor(Color.parseColor("#aa424242"));
		if (active) {
			active = false;
			screenWakeLock.setCallActive(false);
			this.activity.audioManager.setSpeakerphoneOn(false);
			muteButton.setChecked(false);
			boolean silent = AccountPreference.getBooleanPref(this,
					R.string.silent_mode_key);
			if (silent && previousRingerMode != -1) {
				audioManager.setRingerMode(previousRingerMode);
			}
			// With finishActivity false and a bound service, the hang-up is sent; in every other
			// case the close is scheduled here.
			if (this.sipService != null && !finishActivity) {
				this.sipService.hangUp();
			} else {
				startDelayedFinish();
			}
			try {
				if (vibrator != null) {
					// A 50 ms haptic tick marks the hang-up; vibrator errors are ignored.
					vibrator.vibrate(50);
				}
			} catch (Exception e) {
			}

			if (timerRunning) {
				elapsedTimer.stop();
				timerRunning = false;
				// For example, a base of 1,000,000 and a current elapsedRealtime of 1,065,000 give
				// 65000 ms.
				duration = SystemClock.elapsedRealtime() - elapsedTimer.getBase();
			}
			
			this.elapsedTimerView.setVisibility(View.VISIBLE);
			String callDuration = Long.toString(duration);

			CallLogItem logItem = Methods.lookupContact(this, dialNumber);
			logItem.setDuration(callDuration);
			// Log type rules: every outgoing call is stored as TYPE_OUTGOING. A declined incoming
			// call is stored as TYPE_INCOMING with duration 0. An incoming call that was never
			// answered is stored as TYPE_MISSED with duration 0.
			if (!incoming) {
				logItem.setType(CallLogItem.TYPE_OUTGOING);
			} else {
				if (callDeclined) {
					logItem.setType(CallLogItem.TYPE_INCOMING);
					logItem.setDuration("0");
				} else {
					if (!callConnected) {
						logItem.setType(CallLogItem.TYPE_MISSED);
						Methods.showCallNotification(this.sipService, "Missed Call", dialNumber);
						logItem.setDuration("0");
					} else {
						logItem.setType(CallLogItem.TYPE_INCOMING);
					}
				}
			}
			logItem.setDate(Long.toString(this.callStartTime));
			try {
				// No row is written when the dialed number equals the value returned by
				// AuthResponse.getPassword(); a null value never blocks logging. Insert errors are
				// swallowed.
				String myNumber = AuthResponse.getInstance().getPassword();
				
				if (myNumber == null || !dialNumber.equals(myNumber)) {
					this.callLogStore.insertCall(logItem);
				}
			} catch (Exception e) {
			}
			// Cleared so that events arriving later treat the call as not connected.
			callConnected = false;
			bluetoothButton.setChecked(false);
		}
		return duration;
	}

	@Override
	public void onClick(View v) {

		// The speaker branch acts only when the real speaker state and the toggle disagree.
		// Turning the speaker on saves the audio and ringer modes first. Turning it off restores
		// them and turns SCO back on if the Bluetooth toggle is checked.
		if (v == this.speakerButton) {
			synchronized (speakerButton) {
				this.savedSpeakerOn = this.activity.audioManager
						.isSpeakerphoneOn();
				if (this.savedSpeakerOn && !speakerButton.isChecked()) {
					this.activity.audioManager.setSpeakerphoneOn(false);
					this.activity.audioManager.setMode(this.savedAudioMode);
					this.activity.audioManager.setRingerMode(savedRingerMode);
					if (bluetoothButton.isChecked()) {
						this.activity.audioManager.setBluetoothScoOn(true);
						this.activity.audioManager.startBluetoothSco();
					}
				} else if (!this.savedSpeakerOn && speakerButton.isChecked()) {
					this.savedAudioMode = this.activity.audioManager.getMode();
					this.savedRingerMode = this.activity.audioManager
							.getRingerMode();
					this.activity.audioManager.setSpeakerphoneOn(true);
				}
			}
		} else if (v == this.muteButton) {
			// Mute is forwarded to the service; without a service the toggle changes but nothing
			// is muted.
			synchronized (muteButton) {
				if (this.sipService != null) {
					if (muteButton.isChecked()) {
						if (this.sipService != null) {
							this.sipService.setMute(true);
						} else {
							muteButton.setChecked(false);
						}
					} else {
						if (this.sipService != null) {
							this.sipService.setMute(false);
						} else {
							muteButton.setChecked(true);
						}
					}
				}
			}
		} else if (v == this.hangupButton) {
			// endCall(false, 0) sends the hang-up but does not schedule the close in that branch,
			// so it is scheduled here; finishScheduled keeps this to one close.
			this.endCall(false, 0);
			this.startDelayedFinish();
		} else if (v == this.bluetoothButton) {
			// SCO is switched only when a service is bound; otherwise the toggle changes and
			// routing stays as it was.
			synchronized (bluetoothButton) {
				if (this.sipService != null) {
					if (bluetoothButton.isChecked()) {
						this.activity.audioManager.setBluetoothScoOn(true);
						this.activity.audioManager.startBluetoothSco();
					} else {
						this.activity.audioManager.setBluetoothScoOn(false);
						this.activity.audioManager.stopBluetoothSco();
					}
				}
			}
		}
	}

	/**
	 * Schedules the close at most once per activity, because finishScheduled is never cleared here.
	 */
	private void startDelayedFinish() {
		if (!finishScheduled) {
			// The Handler binds to the looper of the calling thread, here the UI thread, so
			// CallEndThread can post back to it.
			Handler mHandler = new Handler();
			finishScheduled = true;
			if (finishThread != null) {
				finishThread.interrupt();
			}
			finishThread = new CallEndThread(this, mHandler);
			finishThread.start();
		}
	}

	/**
	 * Called by CallEndThread after finish(): stops the ring hint and releases the ringtone and
	 * waiting-tone players of the ended call.
	 */
	final void releaseCall() {
		if (ringThread != null) {
			ringThread.interrupt();
		}
		stopWaitingTone();
		stopRingtone();
	}

	@Override
	protected void onPause() {
		screenWakeLock.pause();
		super.onPause();
	}

	/**
	 * Releases the wake lock, stops the ring hint and both players, and unregisters both
	 * receivers. Unbind errors are ignored, for example when the bind never succeeded.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		screenWakeLock.release();
		if (ringThread != null) {
			ringThread.interrupt();
		}
		try {
			unbindService(this.serviceConnection);
		} catch (Exception e) {
		}
		unregisterReceiver(this.phoneStateReceiver);
		this.phoneStateReceiver.stopListening(this);
		stopWaitingTone();
		stopRingtone();
		this.stateReceivers.unregister();
	}

	/**
	 * Every slide outcome silences ringing first. Answer switches to the in-call layout and calls
	 * acceptCall. Decline marks the call as declined, so it is logged as TYPE_INCOMING with
	 * duration 0; it then sends the hang-up and closes right away. The pad is reset in every case.
	 */
	@Override
	public void onTrigger(View v, int target) {
		if (ringThread != null) {
			ringThread.interrupt();
		}
		stopRingtone();
		if (target == WelrarelPadView.TARGET_ANSWER) {
			setIncomingLayout(false);
			acceptCall();
		} else if (target == WelrarelPadView.TARGET_DECLINE) {
			callDeclined = true;
			endCall(false, 0);
			finish();
		}
		incomingPadView.reset(true);
	}

	/**
	 * STATE_CALL_END logs the call through endCall(true, code), without sending a hang-up, then
	 * resets the audio mode and schedules the close. STATE_CONNECTED stops the tone and starts the
	 * timer from zero. STATE_RTP only stops the tone. Other states are ignored.
	 */
	public final void onDialerStateChanged(DialerState state, int code) {
		if (state == DialerState.STATE_CALL_END) {
			// A call that was connected and not yet torn down shows the "Registered" notification;
			// any other end shows "Missed call" with the number.
			if (callConnected && active) {
				Methods.showCallNotification(this.sipService, "Registered", "");
			} else {
				if (dialNumber != null) {
					Methods.showCallNotification(this.sipService, "Missed call",
							dialNumber);
				}
			}
			endCall(true, code);
			stopWaitingTone();
			this.audioManager.setMode(AudioManager.MODE_NORMAL);
			this.startDelayedFinish();
		} else if (state == DialerState.STATE_CONNECTED) {
			stopWaitingTone();
			this.statusText.setText("Connected");
			this.callConnected = true;
			if (dialNumber != null) {
				Methods.showCallNotification(this.sipService, "Connected",
						dialNumber);
			}
			elapsedTimer.setBase(SystemClock.elapsedRealtime());
			elapsedTimer.start();
			timerRunning = true;
		} else if (state == DialerState.STATE_RTP) {
			stopWaitingTone();
		}
	}

	/**
	 * The limit check is a substring match, while "NVC" must match exactly. Both handlers act only
	 * on a connected call and are posted to uiHandler, so they run on the thread that created it
	 * in onCreate.
	 */
	public final void onSipMessage(String message) {
		if (message.contains(callLimitMessage)) {
			if (this.callConnected) {
				this.uiHandler.post(new CallLimitRunnable(this));
			}
		} else if (message.equals("NVC")) {
			if (this.callConnected) {
				this.uiHandler.post(new CallTimeoutRunnable(this));
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (id == R.id.dtmf_btn) {
			if (isChecked) {
				LinearLayout firstRow = (LinearLayout) findViewById(R.id.bt1_layout);
				firstRow.setVisibility(View.GONE);
				LinearLayout secondRow = (LinearLayout) findViewById(R.id.bt2_layout);
				secondRow.setVisibility(View.GONE);
				((Dialpad) findViewById(R.id.dtmf_pad))
						.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onTrigger(int index, int dtmfCode) {
		// DTMF is sent only on a connected call. The event code is narrowed to a byte.
		if (callConnected) {
			// Any exception from sendDtmf is swallowed, so a failed tone leaves the call as it is.
			try {
				if (this.sipService != null) {
					sipService.sendDtmf((byte) dtmfCode);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onGrabbed(View v, int handle) {
	}

	@Override
	public void onReleased(View v, int handle) {
		incomingPadView.ping();
	}

	@Override
	public void onFinishFinalAnimation() {
	}

	@Override
	public void onGrabbedStateChange(View v, int handle) {
	}

	/**
	 * Every close of this screen passes through here. It interrupts a pending close thread and
	 * brings WelrarelDialerActivity to the front, clearing activities above it. It turns SCO off
	 * if the Bluetooth toggle is checked and returns the engine to STATE_REGISTERED before the
	 * real finish.
	 */
	@Override
	public void finish() {
		if (this.finishThread != null) {
			this.finishThread.interrupt();
		}
		startActivity(new Intent(this, WelrarelDialerActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
		if (bluetoothButton.isChecked()) {
			this.activity.audioManager.setBluetoothScoOn(false);
			this.activity.audioManager.stopBluetoothSco();
		}

		if (this.sipService != null) {
			this.sipService.setEngineState(DialerState.STATE_REGISTERED);
		}
		super.finish();
	}

}
