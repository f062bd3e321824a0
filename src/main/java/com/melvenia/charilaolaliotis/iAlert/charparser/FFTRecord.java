/*
 * Holds one decoded transfer: integer sample arrays for three axes, an int timestamp and three
 * float lists. Setters store the given references and getters return them, so a change made
 * through either side shows in the record.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import java.util.ArrayList;

public class FFTRecord {
	
	/**
	 * Arrays and lists stay null, and the timestamp zero, until their setters run.
	 */
	private int[] datax;
	private int[] datay;
	private int[] dataz;
	private int timestamp;
	private ArrayList<Float> datatx;
	private ArrayList<Float> dataty;
	private ArrayList<Float> datatz;
	
	
	public int[] getDatax() {
		return datax;
	}
	public void setDatax(int[] datax) {
		this.datax = datax;
	}
	
	public int[] getDatay() {
		return datay;
	}
	public void setDatay(int[] datay) {
		this.datay = datay;
	}
	
	public int getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	
	public int[] getDataz() {
		return dataz;
	}
	public void setDataz(int[] dataz) {
		this.dataz = dataz;
	}
	
	public ArrayList<Float> getDatatx() {
		return datatx;
	}
	public void setDatatx(ArrayList<Float> datatx) {
		this.datatx = datatx;
	}
	
	public ArrayList<Float> getDataty() {
		return dataty;
	}
	public void setDataty(ArrayList<Float> dataty) {
		this.dataty = dataty;
	}
	
	public ArrayList<Float> getDatatz() {
		return datatz;
	}
	public void setDatatz(ArrayList<Float> datatz) {
		this.datatz = datatz;
	}
	
	}
