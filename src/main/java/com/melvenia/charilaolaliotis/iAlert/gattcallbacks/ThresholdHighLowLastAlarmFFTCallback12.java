/*
 * Narrows the inherited alarm download to the single newest alarm timestamp. The read, decision
 * and stream flow run unchanged. The FFT and TWF commands carry last_timestamp as both bounds, and
 * progress is estimated for one FFT and TWF pair.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ThresholdHighLowLastAlarmFFTCallback12 extends ThresholdHighLowAlarmFFTCallback12 {

    public ThresholdHighLowLastAlarmFFTCallback12(BluetoothGattStatusUpdate statusListener, BulkGattProgressUpdate progressListener, ArrayList<TrendRecord> trendsToCheck, boolean isPfizer, boolean shouldCheck, LEPacket packet) {
        super(statusListener, progressListener, trendsToCheck, isPfizer, shouldCheck, packet);
    }

    @Override
    protected void notifyProgressListener() {
        // Any nonzero expected size, including the initial 393280, is forced to 49160 before each
        // report, making the divisor 49192; zero is left alone, so the no-download case keeps a
        // divisor of 32.
        if (fft_twf_bytes != 0) {
            fft_twf_bytes = 49160;
        }
        super.notifyProgressListener();
    }

    @Override
    public byte[] timestampsToByteArray() {
        // last_timestamp big-endian twice, e.g. 500 gives 00 00 01 F4 00 00 01 F4.
        return new byte[]{
                ByteBuffer.allocate(4).putInt(this.last_timestamp).array()[0],
                ByteBuffer.allocate(4).putInt(this.last_timestamp).array()[1],
                ByteBuffer.allocate(4).putInt(this.last_timestamp).array()[2],
                ByteBuffer.allocate(4).putInt(this.last_timestamp).array()[3],
                ByteBuffer.allocate(4).putInt(this.last_timestamp).array()[0],
                ByteBuffer.allocate(4).putInt(this.last_timestamp).array()[1],
                ByteBuffer.allocate(4).putInt(this.last_timestamp).array()[2],
                ByteBuffer.allocate(4).putInt(this.last_timestamp).array()[3]
        };
    }

}
