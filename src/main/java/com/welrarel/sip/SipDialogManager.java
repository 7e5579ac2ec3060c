/*
 * Manages the client-side SIP dialogs of one engine: one each for REGISTER, an outgoing INVITE and
 * MESSAGE, each created when first needed. Registration also schedules a repeating wake-up alarm
 * whose broadcast, handled by RegisterAlarmReceiver, re-sends REGISTER at the dialog's expiry
 * interval. dispatchResponse routes incoming responses to whichever dialog accepts them. Dialog
 * errors and warnings return through the SipCallback methods, which drop the failed dialog and
 * push a new state to the engine.
 */
package com.welrarel.sip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.utils.SipMessage;
import com.welrarel.utils.WakeLockHelper;

public final class SipDialogManager implements SipCallback {
	SipCallSession registerDialog;
	private int cseq;
	private SipCallSession callDialog;
	private SipCallSession messageDialog;
	private short backoffCount;
	/**
	 * Counts register dialogs started; onRegisterFailed uses it to allow a retry after code -12
	 * and resets it once the limit is reached.
	 */
	private short registerRetries;
	private String pendingNumber;
	private BroadcastReceiver registerReceiver;
	SipEngine engine;
	WakeLockHelper wakeLock;
	
	public SipDialogManager(final SipEngine engine) {
		this.backoffCount = 0;
		this.registerRetries = 0;
		this.pendingNumber = "";
		this.registerReceiver = new RegisterAlarmReceiver(this);
		this.engine = engine;
		this.cseq = 0;
		
		if (engine != null) {
			engine.getContext().registerReceiver(this.registerReceiver, new IntentFilter("com.welrarel.ifoneplatinum.sip.register"));
		}
		
		this.wakeLock = new WakeLockHelper(engine.getContext());
	}
	
	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		this.cancelRegisterAlarm();
		
		if (this.engine != null) {
			try {
				this.engine.getContext().unregisterReceiver(this.registerReceiver);
			}
			catch (Exception ex) {}
		}
	}
	
	/**
	 * One MESSAGE dialog is reused for every recipient; later calls only change its user name
	 * before sending.
	 */
	public final void sendMessage(final String message, final String username, final long messageId) throws Exception {
		if (this.messageDialog == null) {
			this.messageDialog = new SipCallSession(this.engine, "MESSAGE", this, username, this.cseq);
		}
		else {
			this.messageDialog.setUserName(username);
		}
		
		if (this.messageDialog != null) {
			this.messageDialog.sendMessage(message, messageId);
		}
	}
	
	public final void register() throws Exception {
		if (this.registerDialog == null) {
			this.startRegistration();
		}
		
		if (this.registerDialog != null) {
			this.registerDialog.register();
		}
	}
	
	/**
	 * Throws if a register dialog exists. The old alarm is cancelled and a repeating RTC_WAKEUP
	 * alarm is set to fire now and then every expires seconds, for example 60 seconds gives 60000
	 * ms. It uses request code 0 and the same action, which is how cancelRegisterAlarm finds it.
	 */
	private void startRegistration() throws Exception {
		if (this.registerDialog != null) {
			throw new Exception("A SIP Dialog already exists");
		}
		
		this.registerDialog = new SipCallSession(this.engine, "REGISTER", this, this.engine.getMediaSession().getAccount().getUser(), this.cseq);
		
		if (this.registerDialog != null) {
			this.cancelRegisterAlarm();
			final long intervalMs = this.registerDialog.getExpires() * 1000;
			if (this.engine != null) {
				final AlarmManager alarmManager = (AlarmManager)this.engine.getContext().getSystemService(Context.ALARM_SERVICE);
				final Intent intent = new Intent("com.welrarel.ifoneplatinum.sip.register");
				final PendingIntent broadcast = PendingIntent.getBroadcast(this.engine.getContext(), 0, intent, 0);
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), intervalMs, broadcast);
			}
			this.registerRetries++;
		}
	}
	
	/**
	 * Stops the register dialog's timer and unregisters only while the engine is in
	 * STATE_REGISTERED; in other states it only stops the timer.
	 */
	public final void refresh() throws Exception {
		if (this.registerDialog != null) {
			this.registerDialog.cancelTimer();
		}
		
		if (this.registerDialog != null && this.engine.state == DialerState.STATE_REGISTERED) {
			this.registerDialog.unregister();
			return;
		}
	}
	
	public final boolean isInCall() {
		return this.callDialog != null;
	}
	
	public final void startCall(final String pendingNumber) throws Exception {
		if (this.callDialog != null) {
			throw new Exception("A SIP Dialog already exists");
		}
		
		// Outgoing calls use a random CSeq from 30000 to 59999 instead of the shared cseq field.
		final int cseq = (int)(Math.random() * 30000.0) + 30000;
		this.onStateChanged(DialerState.STATE_INVITING, 0);
		this.callDialog = new SipCallSession(this.engine, "INVITE", this, pendingNumber, cseq);
		this.pendingNumber = pendingNumber;
		this.callDialog.startInvite();
	}
	
	public final void hangUp() throws Exception {
		if (this.callDialog == null) {
			throw new Exception("No call in progress");
		}
		
		if (this.engine.state == DialerState.STATE_CONNECTED) {
			this.callDialog.sendBye();
			return;
		}
		if (this.engine.state == DialerState.STATE_INVITING || this.engine.state == DialerState.STATE_RINGING) {
			this.callDialog.terminateCall();
		}
	}
	
	private void onRegisterFailed(final int code) {
		if (this.registerDialog != null) {
			this.registerDialog.clearTransaction();
		}
		this.registerDialog = null;
		// The first start sets registerRetries to 1, so a -12 failure restarts once and raises it
		// to 2; a second -12 failure falls through, resets it to 0 and reports STATE_UNREGISTERED.
		if (code == -12) {
			if (this.registerRetries < 2) {
				try {
					this.startRegistration();
					return;
				}
				catch (Exception ex) {}
			}
			this.registerRetries = 0;
		}
		
		// 403 maps to STATE_FORBIDDEN and any other code to STATE_UNREGISTERED with the code; the
		// register alarm is cancelled in both cases.
		if (code == 403) {
			this.onStateChanged(DialerState.STATE_FORBIDDEN, 0);
		}
		else {
			this.onStateChanged(DialerState.STATE_UNREGISTERED, code);
		}
		
		this.cancelRegisterAlarm();
	}
	
	/**
	 * Does nothing without a call dialog. Otherwise it drops the dialog, reports STATE_CALL_END,
	 * falls back to REGISTERED or UNREGISTERED depending on whether a register dialog exists, and
	 * stops media.
	 */
	public final void onInviteFailed(final int code) {
		if (this.callDialog != null) {
			if (this.callDialog != null) {
				try {
					this.callDialog.clearTransaction();
				}
				catch (Exception ex) {}
				this.callDialog = null;
			}
			
			this.onStateChanged(DialerState.STATE_CALL_END, code);
			
			if (this.registerDialog != null) {
				this.onStateChanged(DialerState.STATE_REGISTERED, 0);
			}
			else {
				this.onStateChanged(DialerState.STATE_UNREGISTERED, 0);
			}
			this.engine.getMediaSession().stopEngine();
		}
	}
	
	/**
	 * Dialogs are tried in the order register, call, message. An exception from one counts as not
	 * handled and the next is tried, so this method throws only when none accepted the response.
	 */
	public final void dispatchResponse(final SipMessage sipMessage) throws Exception {
		boolean handled = false;
		
		if (this.registerDialog != null) {
			try {
				this.registerDialog.handleResponse(sipMessage);
				handled = true;
			}
			catch (Exception ex) {}
		}
		
		if (!handled && this.callDialog != null) {
			try {
				this.callDialog.handleResponse(sipMessage);
				handled = true;
			}
			catch (Exception ex2) {}
		}
		
		if (!handled && this.messageDialog != null) {
			try {
				this.messageDialog.handleResponse(sipMessage);
				handled = true;
			}
			catch (Exception ex3) {}
		}
		
		if (!handled) {
			throw new Exception("Not processed by UAC");
		}
	}
	
	/**
	 * Errors reach the failure handlers with code 0, so a REGISTER error always ends in
	 * STATE_UNREGISTERED; warnings pass their code through. Other methods are ignored.
	 */
	@Override
	public final void onError(final String method, final int code) {
		if (method.equals("REGISTER")) {
			this.onRegisterFailed(0);
		}
		else if (method.equals("INVITE")) {
			this.onInviteFailed(0);
		}
	}
	
	@Override
	public final void onWarning(final String method, final int code) {
		if (method.equals("REGISTER")) {
			this.onRegisterFailed(code);
		}
		else if (method.equals("INVITE")) {
			this.onInviteFailed(code);
		}
	}
	
	private void cancelRegisterAlarm() {
		if (this.engine != null) {
			final Intent intent = new Intent("com.welrarel.ifoneplatinum.sip.register");
			final PendingIntent broadcast = PendingIntent.getBroadcast(this.engine.getContext(), 0, intent, 0);
			((AlarmManager)this.engine.getContext().getSystemService(Context.ALARM_SERVICE)).cancel(broadcast);
		}
	}
	
	@Override
	public final void onStateChanged(final DialerState dialerState, final int code) {
		this.engine.setState(dialerState, code);
	}
}
