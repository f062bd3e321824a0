/*
 * Mutable holder for one counters reading: three per-axis RMS values, a timestamp and a
 * temperature. All are plain ints that default to zero and are set without validation.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

public class CounterRecord {

	private int xrms;
	private int yrms;
	private int zrms;
	private int timestamp;
	private int temperature;

	public int getXrms() {
		return xrms;
	}

	public void setXrms(int xrms) {
		this.xrms = xrms;
	}

	public int getYrms() {
		return yrms;
	}

	public void setYrms(int yrms) {
		this.yrms = yrms;
	}

	public int getZrms() {
		return zrms;
	}

	public void setZrms(int zrms) {
		this.zrms = zrms;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}
	
}
