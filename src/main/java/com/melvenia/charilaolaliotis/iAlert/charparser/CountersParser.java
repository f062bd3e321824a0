/*
 * Decodes a counters value into three per-axis readings, a temperature and a timestamp, then saves
 * them for the given mac. It saves through the DBHelper instance, which it fetches on every call,
 * so either constructor works. The value needs at least 8 bytes.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import android.content.Context;
import android.util.Log;

import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CountersParser implements CharacteristicParser {

    private DBHelper myhelper;
    private Context nContext;


    public CountersParser(Context nContext) {
        this.nContext = nContext;
    }

    public CountersParser() {

    }


    @Override
    public void parseBytes(byte[] value, String mac) {

        //Retrieve database
        Context context = App.context;
        myhelper = DBHelper.getInstance();


        Log.w("CounterParser", value.toString() + "/" + mac);
        //Xrms
        int xrms = value[0] << 8 | value[1] & 0xff;
        Log.w("CounterParser-First int", String.valueOf(xrms));
        //Yrms
        int yrms = value[2] << 8 | value[3] & 0xff;
        Log.w("CounterParser-Second ", String.valueOf(yrms));
        //Zrms
        int zrms = value[4] << 8 | value[5] & 0xff;
        Log.w("CounterParser-Third", String.valueOf(zrms));
        // temperature
        int temperature = value[6] << 8 | value[7] & 0xff;
        Log.w("CounterParser-Fourth", String.valueOf(temperature));

        //time stamp
        byte[] thetimestamp = Arrays.copyOfRange(value, 8, 21);
        ByteBuffer buffer = ByteBuffer.wrap(thetimestamp);
        int newstamp = buffer.getInt();

        Log.w("New timestams", String.valueOf(newstamp));

        // The argument order puts the timestamp before the temperature.
        myhelper.updateCounterStamp(mac, xrms, yrms, zrms, newstamp, temperature);
    }


    /**
     * Folds unsigned bytes in base ten, so {1, 2, 3} gives 123; null gives 0.
     */
    private int unsignedIntFromByteArray(byte[] value) {
        int result = 0;

        if (value == null) {
            return 0;
        }

        for (int i = 0; i < value.length; i++) {
            int unsignedByte = value[i] & 0xff;
            result = result * 10 + unsignedByte;
        }
        return result;
    }
}
