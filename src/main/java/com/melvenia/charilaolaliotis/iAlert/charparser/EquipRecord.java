/*
 * Plain holder pairing a device name with a second string, euipjson; both start null and accept
 * any value.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

public class EquipRecord {
	
	private String devicename;
	private String euipjson;
	public String getDevicename() {
		return devicename;
	}
	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}
	public String getEuipjson() {
		return euipjson;
	}
	public void setEuipjson(String euipjson) {
		this.euipjson = euipjson;
	}
	

}
