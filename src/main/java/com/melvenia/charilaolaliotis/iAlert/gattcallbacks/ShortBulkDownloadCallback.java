/*
 * Downloads a 49156-byte bulk block and splits it into a 24580-byte time waveform part and a
 * 24576-byte spectrum part. The spectrum part is given the waveform's 4-byte header. If the
 * spectrum check passes, it builds version-specific records. It then disconnects and passes a map
 * of the records with valid timestamps to completionHandler.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecordV3;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public abstract class ShortBulkDownloadCallback extends BulkGattCallback {

    public ShortBulkDownloadCallback(BluetoothGattStatusUpdate delegate, BulkGattProgressUpdate progressListener) {
        super(delegate, progressListener);
    }

    /**
     * The bulk base class receives this command string along with the size from getBulkDataSize.
     */
    @Override
    public String getCommand() {
        return "249";
    }

    @Override
    public void handleBulkData(byte[] data) {

        // The waveform slice keeps the header, so it is 24580 bytes. The spectrum slice covers
        // bytes 24580 to 49156, which is 24576 bytes. Adding the 4 header bytes makes it 24580,
        // the same length as the waveform slice.
        byte[] headerSlice = Arrays.copyOfRange(data, 0, 4);
        byte[] twfSlice = Arrays.copyOfRange(data, 0, 24580);
        byte[] fftSlice = Arrays.copyOfRange(data, 24580, 49156);
        // FFT data gets the same 4 byte header as the TWF data
        byte[] twfCompleteSlice = concat(headerSlice,fftSlice);

        HashMap<String,Object> records = new HashMap<>();
        // Only the header-prefixed spectrum is validated. When it fails, no records are built and
        // an empty map still goes to completionHandler.
        if (FFTRecord.isRecordValid(twfCompleteSlice)) {
            // The same Date is passed to both records, so both are built against one reference
            // time.
            Date deviceNow = new Date();
            TWFRecord twfRecord;
            if (ScanScreenHelper.isiAlertV3(devicename)) {
                twfRecord = new TWFRecordV3(twfSlice, mIAlertRuntime, deviceNow);
            } else {
                twfRecord = new TWFRecord(twfSlice, mIAlertRuntime, deviceNow);
            }
            FFTRecord fftRecord;
            if (ScanScreenHelper.isiAlertV3(devicename)) {
                fftRecord = new FFTRecordV3(twfCompleteSlice, mIAlertRuntime, deviceNow);
            } else {
                fftRecord = new FFTRecord(twfCompleteSlice, mIAlertRuntime, deviceNow);
            }

            // Each record is kept only if its timestamp is valid. The map may therefore hold none,
            // one or both of the keys "FFT" and "TWF".
            if(fftRecord.isTimestampValid())
                records.put("FFT",fftRecord);

            if(twfRecord.isTimestampValid())
                records.put("TWF",twfRecord);
        }
        // The link is closed and the disconnected status is reported before the records are handed
        // on.
        mGatt.disconnect();
        setmStatus(ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        completionHandler(records);
    }



    @Override
    public Integer getBulkDataSize() {
        return 49156;
    }


    /**
     * Returns a new array holding all of a followed by all of b. For example, 4 + 24576 bytes
     * gives 24580.
     */
    public byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c= new byte[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

}
