/*
 * Changes two behaviors of ThresholdHighLowTrendsAlarmFFTCallback12 and inherits the rest. Before
 * progress goes to the parent, any nonzero fft_twf_bytes is replaced with a fixed count. The FFT
 * timestamp request is built from last_timestamp alone rather than a pair of values.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ThresholdHighLowTrendsLastAlarmFFTCallback12 extends ThresholdHighLowTrendsAlarmFFTCallback12 {

    public ThresholdHighLowTrendsLastAlarmFFTCallback12(GattCallback.BluetoothGattStatusUpdate listener, BulkGattCallback.BulkGattProgressUpdate progressListener, ArrayList<TrendRecord> trendRecords, boolean iAlertV1, boolean shouldDownLoadTrendsAtStart, LEPacket mLEPacket) {
        super(listener, progressListener, trendRecords, iAlertV1, shouldDownLoadTrendsAtStart, mLEPacket);

    }

    @Override
    protected void notifyProgressListener() {

        // A zero count is left untouched, so the parent sees zero until bytes arrive. Any nonzero
        // count, however small, becomes 49168 - 8 = 49160.
        if(fft_twf_bytes != 0) {
            fft_twf_bytes = 49168 - 8;
        }
        super.notifyProgressListener();
    }

    @Override
    public byte[] timestampsToByteArrayFFT() {


        // Bytes 0-3 and 4-7 both hold last_timestamp in ByteBuffer's default big-endian order. For
        // example, 0x01020304 gives 01 02 03 04 01 02 03 04.
        byte alarm_fft_day_timestamp_byte_array[] = new byte[8];

        alarm_fft_day_timestamp_byte_array[0] =  ByteBuffer.allocate(4).putInt(last_timestamp).array()[0];
        alarm_fft_day_timestamp_byte_array[1] =  ByteBuffer.allocate(4).putInt(last_timestamp).array()[1];
        alarm_fft_day_timestamp_byte_array[2] =  ByteBuffer.allocate(4).putInt(last_timestamp).array()[2];
        alarm_fft_day_timestamp_byte_array[3] =  ByteBuffer.allocate(4).putInt(last_timestamp).array()[3];

        alarm_fft_day_timestamp_byte_array[4] =  ByteBuffer.allocate(4).putInt(last_timestamp).array()[0];
        alarm_fft_day_timestamp_byte_array[5] =  ByteBuffer.allocate(4).putInt(last_timestamp).array()[1];
        alarm_fft_day_timestamp_byte_array[6] =  ByteBuffer.allocate(4).putInt(last_timestamp).array()[2];
        alarm_fft_day_timestamp_byte_array[7] =  ByteBuffer.allocate(4).putInt(last_timestamp).array()[3];

        return alarm_fft_day_timestamp_byte_array;
    }
}
