/*
 * Extends the initial data exchange of InitialDataCallBack with a branch on the sensor's running
 * state. VRMS notification chunks accumulate in mVRMSBuffer until an empty value marks the end,
 * and the parsed VrmsRecord is then stored in result. A sensor that is not running has its trends
 * collected through startTrends, with progress reported against getBulkDataSize, and that path
 * ends in trendsCompletionHandler. A running sensor instead gets the FFT command written to
 * GENERIC_W, and the callback for that write calls completionHandler and disconnects.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.charparser.VrmsRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.routes.RouteDeviceProgressUpdate;

import java.util.ArrayList;
import java.util.UUID;

public class RouteNewFFTAndTrendsCallback extends InitialDataCallBack {

    protected final static UUID GENERIC_W =
            UUID.fromString("8c3bff06-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    /**
     * May be null, in which case notifyProgressListener reports nothing.
     */
    protected BulkGattCallback.BulkGattProgressUpdate mProgressListener;

    /**
     * Cached in onServicesDiscovered. onCharacteristicWrite compares against this instance to
     * recognise the FFT request write.
     */
    protected BluetoothGattCharacteristic requestShortFFTCharacteristic;

    public RouteNewFFTAndTrendsCallback(BluetoothGattStatusUpdate statusDelegate,
                                        BulkGattCallback.BulkGattProgressUpdate progressListener,
                                        LEPacket result) {

        super(statusDelegate, result);

        mProgressListener = progressListener;
    }


    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        requestShortFFTCharacteristic = mGatt.getService(IALERT_SERVICE_UUID).getCharacteristic(GENERIC_W);
    }

    @Override
    protected void handleVRMS(byte[] value) {
        // A non-empty value is another chunk. An empty value signals the end of the VRMS stream
        // and triggers parsing.
        if (value.length > 0) {
            mVRMSBuffer.write(value, 0, value.length);

            Log.w(TAG, "VRMS DATA:" + bytesToHex(value));
        } else {
            Log.w(TAG, "Did get VRMS");

            mGatt.setCharacteristicNotification(vrmsCharacteristic, false);
            VrmsRecord vr = VrmsRecord.parseVRMS(mVRMSBuffer.toByteArray());

            result.setVrms(vr);
            result.setRunning(vr.isRunning());

            mStatus = ConnectionStatus.WaitingToClose;
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DID_GET_VRMS");

            if (!result.isRunning()) {
                // Initiate reading trends
                startTrends();
            } else {
                // Initiate FFT without trends
                requestFFT(requestShortFFTCharacteristic);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Initial procedure is finished at this point
        if (characteristic.equals(requestShortFFTCharacteristic)) {
            // Only the FFT request write ends the session: result is passed on success and null on
            // failure, then the connection is dropped either way. Other writes are handled only by
            // super.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mStatus = ConnectionStatus.WaitingToClose;
                completionHandler(result);
            } else {
                completionHandler(null);
            }
            mGatt.disconnect();
        }
    }

    /**
     * Callback to receive progress updates while bulk transfer
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // Progress is reported only for trends notifications, after super has handled them.
        if (characteristic.equals(trendsCharacteristic)) {
            notifyProgressListener();
        }
    }

    @Override
    protected void handleTrends(byte[] value) {
        if (value.length > 0) {
            mTrendsBuffer.write(value, 0, value.length);
        } else {
            // An empty chunk ends the trends stream. The connection is dropped before parsing, and
            // this path finishes with trendsCompletionHandler rather than an FFT request.
            mGatt.disconnect();

            Log.w(TAG, "Did get Trends");

            mGatt.setCharacteristicNotification(trendsCharacteristic, false);
            ArrayList<TrendRecord> trends = TrendsCallback.parseTrends(mTrendsBuffer.toByteArray(), mIAlertRuntime);
            result.setTrends(trends);
            // Raw bytes are kept only for whole multiples of 18: 36 bytes are stored and 40 are
            // not. The parsed list is set either way.
            if (mTrendsBuffer.toByteArray().length % 18 == 0) {
                result.setTrendsBytes(mTrendsBuffer.toByteArray());
            }
            trendsCompletionHandler(result);
        }
    }

    public void requestFFT(BluetoothGattCharacteristic characteristic) {
        // Nothing is sent and no completion is reported if the characteristic is not GENERIC_W.
        if (characteristic.getUuid().equals(GENERIC_W)) {
            mStatus = ConnectionStatus.Sending;
            final byte[] value = intToByteArray(getFFTCommand());
            characteristic.setValue(value);

            mGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Same command string as RequestShortFFTCallback; subclasses may override this to send another
     * one.
     */
    protected String getFFTCommand() {
        return "248";
    }

    protected void notifyProgressListener() {
        if (mProgressListener != null && getBulkDataSize() != null) {
            // Example: with 13824 buffered bytes, 13824 / 27648 = 0.5 gives 50 here, and 500 for
            // the smooth value below, which has ten times the resolution.
            int percentage = (int) (((mTrendsBuffer.size() * 1.0) / getBulkDataSize()) * 100);
            mProgressListener.onProgressUpdate(percentage);

            if (mProgressListener instanceof RouteDeviceProgressUpdate) {
                int smoothPercentage = (int) (((mTrendsBuffer.size() * 1.0) / getBulkDataSize()) * 1000);
                ((RouteDeviceProgressUpdate) mProgressListener).
                        onSmoothProgressUpdate(smoothPercentage);
            }
        }
    }

    /**
     * Expected trends payload in bytes and the denominator for progress. It is a whole multiple of
     * 18 (1536 × 18), which fits the length check in handleTrends.
     */
    public Integer getBulkDataSize() {
        return 27648;
    }
}
