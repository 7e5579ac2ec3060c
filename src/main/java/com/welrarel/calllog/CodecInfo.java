/*
 * Plain codec descriptor filled through individual setters; of its six fields, only payload type
 * and channel count can be read back.
 */
package com.welrarel.calllog;

public final class CodecInfo {
	private int payloadType;
	private String codecName;
	private  String description;
	private int sampleRate;
	private int channels;
	private int frameSize;

	/**
	 * The empty body means finalizing an instance does no work.
	 */
	@Override
	protected final void finalize() {
	}

	public void setCodecName(String codecName) {
		this.codecName = codecName;
	}

	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}
	public int getPayloadType() {
		return payloadType;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}
	public int getChannels() {
		return channels;
	}

	public void setFrameSize(int frameSize) {
		this.frameSize = frameSize;
	}
}
