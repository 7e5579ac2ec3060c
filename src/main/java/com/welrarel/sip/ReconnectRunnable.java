package com.welrarel.sip;

final class ReconnectRunnable implements Runnable {
	final NetworkReceiver receiver;
	
	ReconnectRunnable(final NetworkReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public final void run() {
		this.receiver.service.connectionManager.startRegistrar();
	}
}
