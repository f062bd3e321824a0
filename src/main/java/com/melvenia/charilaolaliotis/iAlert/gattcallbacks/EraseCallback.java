/*
 * Runs a three-write erase sequence on the device. After the base class has read the counters,
 * handleCharacteristic writes nine zero bytes to the tag characteristic. That write's success
 * triggers ninety zero bytes to the open-space characteristic, and the success of that write
 * schedules a one-byte command on the erase characteristic 100 ms later. Each step starts from
 * onCharacteristicWrite, so the write completions fix the order. A failed write at any step, or
 * success of the last step, reports through completionHandler and disconnects.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class EraseCallback extends GattCallback {


    /**
     * The three characteristics of the main service that this sequence writes; ERASE is also the
     * UUID returned by getCharacteristicUUID.
     */
    public static UUID ERASE = UUID.fromString("8c3bff06-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    public static UUID TAG_UUID = UUID.fromString("8c3bff16-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    public static UUID OPENSPACE = UUID.fromString("8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase());


    BluetoothGattCharacteristic eraseCharacteristic;
    BluetoothGattCharacteristic openSpaceCharacteristic;
    BluetoothGattCharacteristic tagCharacteristic;


    public EraseCallback(BluetoothGattStatusUpdate mStatusReporter) {
        super(mStatusReporter);
    }

    @Override
    public UUID getCharacteristicUUID() {
        return ERASE;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        BluetoothGattService s = gatt.getService(IALERT_SERVICE_UUID);
        // Discovery failure has already been reported by the base class
        if (s == null) {
            return;
        }

        // Cached here because onCharacteristicWrite and handleCharacteristic write through these
        // fields, not through the service.
        eraseCharacteristic = s.getCharacteristic(ERASE);
        tagCharacteristic = s.getCharacteristic(TAG_UUID);
        openSpaceCharacteristic = s.getCharacteristic(OPENSPACE);

    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The argument, which is the erase characteristic, is not used; the sequence starts with
        // the tag write instead.
        byte[] commandData = new byte[]{
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00

        };
        tagCharacteristic.setValue(commandData);
        mGatt.writeCharacteristic(tagCharacteristic);
    }

    @Override
    public void completionHandler(Object data) {

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Status 0 is GATT_SUCCESS; any other status ends the sequence with
        // completionHandler(false).
        if(status == 0){
            if(characteristic.getUuid().equals(TAG_UUID)){
                byte[] data = new byte[90];

                for(int i = 0;i < 90;i++){
                    data[i] = (byte)0x00;
                }
                openSpaceCharacteristic.setValue(data);
                mGatt.writeCharacteristic(openSpaceCharacteristic);
            }else if(characteristic.getUuid().equals(OPENSPACE)){
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Parsed to a single byte holding the low eight bits of the number.
                        byte[] data = intToByteArray("245");
                        eraseCharacteristic.setValue(data);
                        mGatt.writeCharacteristic(eraseCharacteristic);
                    }
                },100);
            }else if(characteristic.getUuid().equals(ERASE)){
                completionHandler(true);
                disconnect();
            }
        }else{
            completionHandler(false);
            disconnect();
        }
    }

    /**
     * Marking the status Disconnected also restarts scanning in the base class before the delegate
     * is told.
     */
    private void disconnect() {
        mGatt.disconnect();
        setmStatus(ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged(ACTION_GATT_DISCONNECTED);
    }
}
