/*
 * Adds a fifth counter, read from bytes 16 to 19, after the base record's four.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import com.melvenia.charilaolaliotis.iAlert.charparser.ParserHelper;

import java.util.Arrays;

public class BatteryRecordV3 extends BatteryRecord {

    long dspWakeTimesCount = -1;

    public BatteryRecordV3(byte[] bytes, Integer runtime) {
        super(bytes, runtime);
        // Any length above 16 triggers the read, and copyOfRange pads a short tail with zeros; the
        // count stays -1 when exactly 16 bytes arrive.
        if (16 < bytes.length) {
            long tick = ParserHelper.parseUnsignedInt(Arrays.copyOfRange(bytes, 16, 20));
            dspWakeTimesCount = tick;
        }
    }
    public long getDspWakeTimesCount() {
        return dspWakeTimesCount;
    }
}
