/*
 * Holds counters decoded from a byte array, together with a runtime value supplied by the caller.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BatteryRecord {

    Integer runtime;
    Integer connections;
    Integer alarmWakeups;
    Integer ffts;
    Integer dspUpBT;
    byte [] batteryBytes;
    byte [] data;

    public BatteryRecord()
    {}
    /**
     * Reads four big-endian ints from offsets 0, 4, 8 and 12, so bytes needs at least 16 entries
     * or getInt throws BufferUnderflowException; data and batteryBytes both refer to the passed
     * array.
     */
    public BatteryRecord(byte[] bytes, Integer runtime)
    {
        data = bytes;
        this.runtime = runtime;
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.BIG_ENDIAN);

        connections = buffer.getInt();
        alarmWakeups =  buffer.getInt();
        ffts =  buffer.getInt();
        dspUpBT =  buffer.getInt();
        batteryBytes = bytes;
    }

    public Integer getRuntime() {
        return runtime;
    }

    public Integer getConnections() {
        return connections;
    }

    public Integer getAlarmWakeups() {
        return alarmWakeups;
    }

    public Integer getFfts() {
        return ffts;
    }

    public Integer getDspUpBT() {
        return dspUpBT;
    }

    public byte[] getBatteryBytes() {
        return batteryBytes;
    }

    public byte[] getData() {
        return data;
    }

    public Double calculateYearsLeft() {
        // Integer division happens before the cast: runtime 30 and alarmWakeups 2 give 30/12 = 2,
        // plus 2, so 4.0; a null field throws on unboxing.
        return (double) (runtime / 12 + alarmWakeups);
    }
}
