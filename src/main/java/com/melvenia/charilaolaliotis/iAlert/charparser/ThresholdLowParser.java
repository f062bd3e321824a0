/*
 * Decodes a 20-byte low-threshold characteristic into a ThresholdLowRecord and stores it through
 * the DBHelper singleton obtained in the constructor. parseBytes reads each field as a big-endian
 * two-byte value in the slots grms X/Y/Z, vrms X/Y/Z, kurtosis X/Y/Z and temperature. It sets them
 * on the record, passes the record to updaterthresoldlow and logs the decoded temperature. The
 * device name is kept on the parser and copied onto each record.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import android.content.Context;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;

import java.math.BigInteger;
import java.util.Arrays;

public class ThresholdLowParser implements CharacteristicParser {

    private String devicename;
    private Context mContewxt;
    private DBHelper myhelper ;

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public ThresholdLowParser(Context mcont) {
        mContewxt = mcont;
        myhelper = DBHelper.getInstance();

    }

    @Override
    public void parseBytes(byte[] characteristic, String devicename) {
        setDevicename(devicename);
        ThresholdLowRecord thresholdLowRecord = new ThresholdLowRecord();
        thresholdLowRecord.setDeviceName(getDevicename());


        // BigInteger with signum 1 reads the bytes as an unsigned big-endian magnitude, so
        // 0xFF,0xFF gives 65535 rather than -1.
        int xgrms = new BigInteger(1, Arrays.copyOfRange(characteristic, 0, 2)).intValue();
        int ygrms = new BigInteger(1, Arrays.copyOfRange(characteristic, 2, 4)).intValue();
        int zgrms = new BigInteger(1, Arrays.copyOfRange(characteristic, 4, 6)).intValue();

        int xvrms = new BigInteger(1, Arrays.copyOfRange(characteristic, 6, 8)).intValue();
        int yvrms = new BigInteger(1, Arrays.copyOfRange(characteristic, 8, 10)).intValue();
        int zvrms = new BigInteger(1, Arrays.copyOfRange(characteristic, 10, 12)).intValue();

        ParserHelper.temperature(Arrays.copyOfRange(characteristic, 18, 20));


        int xkurtosis = new BigInteger(1, Arrays.copyOfRange(characteristic, 12, 14)).intValue();
        int ykurtosis = new BigInteger(1, Arrays.copyOfRange(characteristic, 14, 16)).intValue();
        int zkurtosis = new BigInteger(1, Arrays.copyOfRange(characteristic, 16, 18)).intValue();

        thresholdLowRecord.setXvrms(xvrms);
        thresholdLowRecord.setYvrms(yvrms);
        thresholdLowRecord.setZvrms(zvrms);

        thresholdLowRecord.setXgrms(xgrms);
        thresholdLowRecord.setYgrms(ygrms);
        thresholdLowRecord.setZgrms(zgrms);

        // Decodes big-endian by hand; indexing bytes 18 and 19 throws
        // ArrayIndexOutOfBoundsException if the input is shorter than 20 bytes. For example,
        // 0x00,0x50 gives 80.
        thresholdLowRecord.setTemperature(((characteristic[18] & 0xFF) << 8) | (characteristic[19] & 0xFF));

        thresholdLowRecord.setXkurtosis(xkurtosis);
        thresholdLowRecord.setYkurtosis(ykurtosis);
        thresholdLowRecord.setZkurtosis(zkurtosis);

        myhelper.updaterthresoldlow(thresholdLowRecord);
        String temp = String.valueOf(((characteristic[18] & 0xFF) << 8) | (characteristic[19] & 0xFF));
        Log.w("THRESHOLD-TEMPERATURE", temp);
    }
}
