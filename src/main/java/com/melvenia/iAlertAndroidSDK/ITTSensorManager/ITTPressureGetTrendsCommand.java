/*
 * Requests pressure trend records for a time range and parses the bulk data that comes back.
 * getCommand encodes the range as eight bytes. getExpectedBulkDataSize estimates from that range
 * how many bytes to expect and grows the estimate as data arrives. handleBulkData turns the
 * received bytes into trend records. Only bytes that produced at least one record are passed on by
 * notifyIoTDelegateWithData. getCommand writes its default bounds back into the timestamp fields,
 * so the size estimate uses the real range only after it has run or after both setters were
 * called.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTPressureSensorAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTPressureTrendRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ITTPressureGetTrendsCommand extends ITTPressureBulkCommand {

    /**
     * Bounds of the requested range. They stay null until set, and getCommand replaces null with 0
     * and 4294967295, the largest unsigned 32-bit value.
     */
    Long fromPressureTimestamp;
    Long toPressureTimestamp;
    /**
     * Records parsed by handleBulkData. The list is empty when the bulk data is shorter than one
     * record and null before any bulk data is handled.
     */
    List<ITTPressureTrendRecord> sensorResponse;
    /**
     * The bytes that produced a non-empty sensorResponse. While this is null,
     * notifyIoTDelegateWithData forwards nothing.
     */
    private byte[] finalData;
    /**
     * 73,728 bytes, the upper bound for the expected bulk size.
     */
    private final static int max_trends_bytes = 72 * 1024;

    public ITTPressureGetTrendsCommand() {
        super();
    }

    public void setFromPressureTimestamp(Long fromPressureTimestamp) {
        if (fromPressureTimestamp < 0) {
            throw new IllegalArgumentException("The specified timestamp cannot be negative");
        }
        this.fromPressureTimestamp = fromPressureTimestamp;
    }

    public void setToPressureTimestamp(Long toPressureTimestamp) {
        if (toPressureTimestamp < 0) {
            throw new IllegalArgumentException("The specified timestamp cannot be negative");
        }
        this.toPressureTimestamp = toPressureTimestamp;
    }



    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> list = new ArrayList<UUID>();
        list.add(ITTUUID.itt_PressureSensorDataService());
        return list;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_PressureSensorDataService())) {
            List<UUID> list = new ArrayList<UUID>();
            list.add(ITTUUID.itt_PressureSensorTrends());
            return list;
        }
        return null;
    }

    @Override
    byte[] getCommand() {
        if (fromPressureTimestamp == null) fromPressureTimestamp = Long.valueOf(0);
        if (toPressureTimestamp == null) toPressureTimestamp = Long.valueOf(4294967295L);
        // Each timestamp is packed as a little-endian long, and only its first four bytes (the low
        // 32 bits) are kept. For example, 7200 becomes 20 1C 00 00. The payload is the from value
        // followed by the to value, eight bytes in all.
        byte[] fromArray = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(fromPressureTimestamp).array();
        byte fromByte1 = fromArray[0];
        byte fromByte2 = fromArray[1];
        byte fromByte3 = fromArray[2];
        byte fromByte4 = fromArray[3];
        byte[] toArray = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(toPressureTimestamp).array();
        byte toByte1 = toArray[0];
        byte toByte2 = toArray[1];
        byte toByte3 = toArray[2];
        byte toByte4 = toArray[3];

        return new byte[] { fromByte1, fromByte2, fromByte3, fromByte4, toByte1, toByte2, toByte3, toByte4 };
    }

    @Override
    Object handleBulkData(byte[] bulkData) {
        int recordLength= ITTPressureTrendRecord.recordLength();
        if (bulkData.length >= recordLength) {
            // Passes everything except the final recordLength bytes. For example, three records'
            // worth of data hands only the first two records' worth to recordsWithData.
            byte[] toParse = Arrays.copyOfRange(bulkData, 0, bulkData.length - recordLength);
            sensorResponse = ITTPressureTrendRecord.recordsWithData(toParse, pressureTimestamp, currentDate, (ITTPressureSensorAdvertisingPacketInterface) this.packet);
            if (!sensorResponse.isEmpty())
                finalData = toParse;
        } else {
            sensorResponse = new ArrayList<>();
        }
        return sensorResponse;
    }

    @Override
    void  notifyIoTDelegateWithData(byte[] data) {
       if (finalData!=null){
           super.notifyIoTDelegateWithData(finalData);
       }
    }

    @Override
    Integer  getExpectedBulkDataSize() {
        int recordLength= ITTPressureTrendRecord.recordLength();
        // To get data we need to determine the max amount of data that we can get:
        // one record per 720 seconds of the requested range, capped at max_trends_bytes

        double percent = 0;
        int expectedBulkDataSize = max_trends_bytes;
        if (fromPressureTimestamp != null && toPressureTimestamp != null) {
            // The range in seconds is divided by 720 using long integer division. For example, 0
            // to 7200 gives 10 records, which is 10 × recordLength bytes, and a range under 720
            // seconds gives 0. A reversed range gives a negative product, which the next line
            // makes positive before capping.
            expectedBulkDataSize = (int) Math.floor(((this.toPressureTimestamp.longValue() - this.fromPressureTimestamp.longValue()) / 720l)) * recordLength;
            expectedBulkDataSize = Math.min(expectedBulkDataSize < 0 ? -expectedBulkDataSize : expectedBulkDataSize, max_trends_bytes);
        }

        // percent is the share of the estimate still missing. With an estimate of 1000 and 950
        // bytes received it is 0.05, and the estimate becomes 1000 - 50 + 95 = 1045. With 1200
        // received it is -0.2, and the estimate becomes 1000 + 200 + 120 = 1320. Below 90%
        // received, the estimate is left unchanged.
        if(expectedBulkDataSize != 0){
            double real = mBulkDataBuffer.size();
            double target = expectedBulkDataSize;
            percent = ((target - real)*1.0) / (expectedBulkDataSize * (1.0));
            // Once the received data is close to or beyond the estimate,
            // extend the estimate to 110% of the received size
            if(0 <= percent && percent <=0.1){
                percent = -(percent);
                expectedBulkDataSize += (int)(expectedBulkDataSize * percent) + (int) (mBulkDataBuffer.size()*0.1);
            }else if (percent<0){
                percent = Math.abs(percent);
                expectedBulkDataSize += (int)(expectedBulkDataSize * (percent)) + (int) (mBulkDataBuffer.size()*0.1);
            }
        }else{
            // A zero estimate, from a range under 720 seconds, becomes 1. This keeps the returned
            // size above zero and keeps the log percentage from dividing by zero.
            expectedBulkDataSize = 1;
        }
        if (!disableLogs)
            Log.d("Pressure bulk data", String.valueOf((int)((mBulkDataBuffer.size()*((double)1))/expectedBulkDataSize * 100)));
        return expectedBulkDataSize;
    }

    public List<ITTPressureTrendRecord> getSensorResponse() {
        return sensorResponse;
    }

}
