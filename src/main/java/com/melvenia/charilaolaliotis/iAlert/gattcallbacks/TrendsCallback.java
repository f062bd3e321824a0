/*
 * Handles bulk reads of the trends characteristic by supplying its UUID, the command "1" and the
 * expected byte count. When the data arrives, handleBulkData picks the V3 or plain parser by
 * device name. It then marks the connection disconnected, notifies the status delegate, and passes
 * the records to completionHandler, in that order. Both static parsers cut the buffer into 18-byte
 * records, keep those that pass record and timestamp validity, and store the runtime in a static
 * field shared by all instances. shouldDownloadAlarmFFTWithTrends checks the newer trends against
 * high thresholds.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.record.Record;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecordV3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public abstract class TrendsCallback extends BulkGattCallback {

    /**
     * Shared by every instance. It is overwritten by each parse whose buffer length is a multiple
     * of 18, and read back through getRuntime.
     */
    private static int runtime;
    public static final UUID TRENDS = UUID.fromString("8c3bff21-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    public TrendsCallback(GattCallback.BluetoothGattStatusUpdate listener, BulkGattCallback.BulkGattProgressUpdate progressListener) {
        super(listener, progressListener);
    }

    @Override
    public UUID getCharacteristicUUID() {
        return TrendsCallback.TRENDS;
    }

    @Override
    public void handleBulkData(byte[] data) {
        ArrayList<TrendRecord> trendRecords;

        if(ScanScreenHelper.isiAlertV3(this.devicename)){
            trendRecords = TrendsCallback.parseTrendsV3(data, this.mIAlertRuntime.intValue());

        }else{
            trendRecords = TrendsCallback.parseTrends(data, this.mIAlertRuntime.intValue());

        }

        // The delegate hears of the disconnect before completionHandler receives the parsed
        // records.
        setmStatus(GattCallback.ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");

        completionHandler(trendRecords);
    }

    @Override
    public String getCommand() {
        return "1";
    }

    @Override
    public Integer getBulkDataSize() {
        // 512 * 54 = 27648 bytes, exactly 1536 records of 18 bytes, so a complete transfer passes
        // the parsers' length check.
        return 512 * 54;
    }

    public static int getRuntime() {
        return runtime;
    }


    public static ArrayList<TrendRecord> parseTrends(byte[] data, int runtime) {
        ArrayList<TrendRecord> trendRecords = new ArrayList<TrendRecord>();

        // A trailing partial record rejects the whole buffer: 37 bytes gives 37 % 18 = 1, so an
        // empty list comes back and runtime is left unchanged. An empty array passes the check,
        // updates runtime and yields an empty list.
        if ((data.length % 18) > 0)
            return trendRecords;

        TrendsCallback.runtime = runtime;
        // One Date is created per call and passed to every record built from this buffer.
        Date date = new Date();

        for (int i = 0; i < data.length; i+=18) {
            byte[] dataslice = Arrays.copyOfRange(data, i, i + 18);
            // A slice is kept only if both Record.isRecordValid and the record's own timestamp
            // check succeed.
            if (Record.isRecordValid(dataslice)) {
                TrendRecord trendRecord = new TrendRecord(dataslice, runtime, date);
                if (trendRecord.isTimestampValid())
                    trendRecords.add(trendRecord);
            }
        }

        return trendRecords;
    }

    /**
     *
     * Parse v3 trends
     * */

    public static ArrayList<TrendRecord> parseTrendsV3(byte[] data, int runtime) {
        ArrayList<TrendRecord> trendRecords = new ArrayList<>();
        if ((data.length % 18) > 0)
            return trendRecords;

        TrendsCallback.runtime = runtime;
        Date date = new Date();

        for (int i = 0; i < data.length; i+=18) {
            byte[] dataslice = Arrays.copyOfRange(data, i, i + 18);
            if (Record.isRecordValid(dataslice)) {
                TrendRecord trendRecord = new TrendRecordV3(dataslice, runtime, date);
                if (trendRecord.isTimestampValid())
                    trendRecords.add(trendRecord);
            }
        }

        return trendRecords;
    }

    /**
     * Returns true as soon as one qualifying record exceeds any high threshold on X, Y or Z vrms
     * or temperature. A record qualifies only if its timestamp is strictly greater than the stored
     * alarm FFT timestamp plus 576. With a stored 1000 the cutoff is 1576, so a record at 1576 is
     * ignored and one at 1577 is tested.
     */
    public static boolean shouldDownloadAlarmFFTWithTrends(final ArrayList<TrendRecord> trendRecordsAFTER, final ThresholdHighRecord thresholdHighRecord, String deviceName) {
        int previusReadCyclesTimestamp = (int) DBHelper.getInstance().getLastAlarmFFTTimeStamp(deviceName);
        final int pres_FFT = 576;
        previusReadCyclesTimestamp += pres_FFT;

        ArrayList<TrendRecord> trendRecordsNew = new ArrayList<>();

        if(trendRecordsAFTER != null && trendRecordsAFTER.isEmpty() == false)
            for (TrendRecord trendRecord:trendRecordsAFTER){
                if(trendRecord.getTimestamp() > previusReadCyclesTimestamp){
                    trendRecordsNew.add(trendRecord);
                }
            }

        // A null or empty trend list, no qualifying records, or a null threshold record all give
        // false.
        if(trendRecordsNew.isEmpty() == false && thresholdHighRecord != null){
            for (TrendRecord trendRecord:trendRecordsNew){
                // Readings are compared through intValue(), using a strict greater-than against
                // each threshold.
                if(trendRecord.getVrmsX().intValue() > thresholdHighRecord.getXvrms() || trendRecord.getVrmsY().intValue() > thresholdHighRecord.getYvrms() || trendRecord.getVrmsZ().intValue() > thresholdHighRecord.getZvrms() || trendRecord.getTemperature().intValue() > thresholdHighRecord.getTemperature()){
                    return true;
                }
            }

        }

        return false;
    }
}
