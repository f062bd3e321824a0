/*
 * Decodes one high-threshold characteristic value for a device into a ThresholdHighRecord and
 * hands it to the DBHelper singleton fetched at construction, which the parser reuses for every
 * call. The value is read as ten big-endian 16-bit fields: grms X, Y and Z at bytes 0 to 5, vrms
 * X, Y and Z at 6 to 11, kurtosis X, Y and Z at 12 to 17, and temperature at 18 to 19.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import android.content.Context;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;

import java.math.BigInteger;
import java.util.Arrays;

public class ThresoldHighParser implements CharacteristicParser {
    private DBHelper myhelper;
    private Context mContewxt;

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    private String devicename;


    public ThresoldHighParser(Context mContewxt) {
        this.mContewxt = mContewxt;
        myhelper = DBHelper.getInstance();

    }

    /**
     * Needs at least 20 bytes, because bytes 18 and 19 are indexed directly and a shorter array
     * throws ArrayIndexOutOfBoundsException. The devicename argument also replaces the stored
     * devicename.
     */
    @Override
    public void parseBytes(byte[] startbyte, String devicename) {
        this.devicename = devicename;
        ThresholdHighRecord mythresoldHigh = new ThresholdHighRecord();
        mythresoldHigh.setDeviceName(devicename);
        // BigInteger with signum 1 reads the two bytes as an unsigned big-endian value, so 0x01
        // 0x90 gives 400 and 0xFF 0xFF gives 65535, never a negative count.
        int xgrms = new BigInteger(1, Arrays.copyOfRange(startbyte, 0, 2)).intValue();
        int ygrms = new BigInteger(1, Arrays.copyOfRange(startbyte, 2, 4)).intValue();
        int zgrms = new BigInteger(1, Arrays.copyOfRange(startbyte, 4, 6)).intValue();
        int xvrms = new BigInteger(1, Arrays.copyOfRange(startbyte, 6, 8)).intValue();
        int yvrms = new BigInteger(1, Arrays.copyOfRange(startbyte, 8, 10)).intValue();
        int zvrms = new BigInteger(1, Arrays.copyOfRange(startbyte, 10, 12)).intValue();
        ParserHelper.temperature(Arrays.copyOfRange(startbyte, 18, 20));
        int xkurtosis = new BigInteger(1, Arrays.copyOfRange(startbyte, 12, 14)).intValue();
        int ykurtosis = new BigInteger(1, Arrays.copyOfRange(startbyte, 14, 16)).intValue();
        int zkurtosis = new BigInteger(1, Arrays.copyOfRange(startbyte, 16, 18)).intValue();
        Log.w("THRESHOLD-HIGH XGRMS", String.valueOf(xgrms) + ":" + xgrms);
        Log.w("THRESHOLD-HIGH yGRMS", String.valueOf(ygrms));
        Log.w("THRESHOLD- HIGH-ZGRMS", String.valueOf(zgrms));
        Log.w("THRESHOLD- HIGH XVRMS", String.valueOf(xvrms));
        Log.w("THRESHOLD-HIGHyVRMS", String.valueOf(yvrms));
        Log.w("THRESHOLD-HIGH ZVRMS", String.valueOf(zvrms));
        mythresoldHigh.setXvrms(xvrms);
        mythresoldHigh.setYvrms(yvrms);
        mythresoldHigh.setZvrms(zvrms);
        mythresoldHigh.setXgrms(xgrms);
        mythresoldHigh.setYgrms(ygrms);
        mythresoldHigh.setZgrms(zgrms);
        // Temperature alone is signed: byte 18 is sign-extended before the shift, so 0xFF 0xF6
        // gives -256 | 0xF6 = -10, while the mask keeps byte 19 unsigned.
        mythresoldHigh.setTemperature(((startbyte[18] << 8) | (startbyte[19] & 0xFF)));
        mythresoldHigh.setXkurtosis(xkurtosis);
        mythresoldHigh.setYkurtosis(ykurtosis);
        mythresoldHigh.setZkurtosis(zkurtosis);
        //add the thresold Record to the database
        myhelper.updaterthresoldHigh(mythresoldHigh);
        Log.w("THRESHOLD-TEMPERATURE", String.valueOf((startbyte[18] << 8) | (startbyte[19] & 0xFF)));
    }
}
