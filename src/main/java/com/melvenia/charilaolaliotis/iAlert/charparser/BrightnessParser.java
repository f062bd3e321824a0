/*
 * Logs the length and first three raw bytes of a brightness value, and stores nothing; the value
 * needs at least three bytes.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import android.util.Log;

public class BrightnessParser implements CharacteristicParser {

    static String TAG = "PARSER";

    @Override
    public void parseBytes(byte[] value, String mac) {

        Log.w("", "tHE BYTE SIZE IS:" + value.length);

        Log.w(TAG, "bYTE TO HEX:" + value[0]);
        Log.w(TAG, "bYTE TO HEX:" + value[1]);
        Log.w(TAG, "bYTE TO HEX:" + value[2]);

    }

}
