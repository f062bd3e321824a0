/*
 * Writes one tag value to the tag characteristic of a device. getCharacteristicUUID names the tag
 * characteristic, and handleCharacteristic writes the tag into the characteristic it is given.
 * onCharacteristicWrite turns the result into completionHandler(true) plus a disconnect, or into
 * completionHandler(false). The static helpers are shared with the open space chains: isTagValid
 * checks a tag, getAllowedCharactersAsString words the rule for an error message, and
 * tagToByteArray builds the written value, so a tag should pass isTagValid before it is encoded.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.melvenia.charilaolaliotis.iAlert.dummy.SixBitConversion;
import com.melvenia.iAlert.equipactivities.SensorUpdateCallback;

import java.util.UUID;

/**
 * Writes a new tag to the tag characteristic and disconnects once the write succeeds. The tag is
 * sent as twelve 6-bit characters packed into nine bytes, padded with spaces.
 */
public class TagWriteCallBack extends GattCallback {

    public static final String ACTION_GATT_INITIATING = "com.example.bluetooth.le.ACTION_GATT_INITIATING";
    /**
     * Public so that the open space chains write the same characteristic and recognise its write
     * result.
     */
    public static final UUID TAG_UUID = UUID.fromString("8c3bff16-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    /**
     * A tag holds at most this many characters; shorter tags are padded with spaces.
     */
    public static final int TAG_LENGTH = 12;

    // The 6-bit code is the character minus 32, so only ' ' (32) to '_' (95) can be sent
    private static final char FIRST_ALLOWED_CHARACTER = ' ';
    private static final char LAST_ALLOWED_CHARACTER = '_';

    /**
     * Kept as given; the value is built only when handleCharacteristic runs.
     */
    private String tag;

    public TagWriteCallBack(BluetoothGattStatusUpdate delegate, String tag) {
        super(delegate);
        this.tag = tag;
        // Only a SensorUpdateCallback delegate hears that the write is starting, and it hears this
        // from the constructor.
        if (delegate instanceof SensorUpdateCallback)
            mStatusDelegate.onStatusChanged(ACTION_GATT_INITIATING);
    }

    /**
     * True when the tag has at most 12 characters, each of them one that the 6-bit code holds:
     * upper-case letters, digits, space and the signs between them. Lower-case letters are not
     * allowed. An empty tag is valid and clears the tag; null is not valid.
     */
    public static boolean isTagValid(String tag) {
        // The length is a char count, so a 13-character tag fails before any of its characters is
        // checked.
        if (tag == null || tag.length() > TAG_LENGTH) {
            return false;
        }
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            // Example: 'A' (65) and '-' (45) pass; 'a' (97) and a tab (9) fail.
            if (c < FIRST_ALLOWED_CHARACTER || c > LAST_ALLOWED_CHARACTER) {
                return false;
            }
        }
        return true;
    }

    /**
     * The characters other than letters, digits and space that a tag may hold, for the invalid tag
     * message, e.g. "A-Z 0-9 ! \" # ... _".
     */
    public static String getAllowedCharactersAsString() {
        StringBuilder sb = new StringBuilder("A-Z 0-9");
        // Starts after the space, which the list already uses as its separator. From '!' to '_',
        // letters and digits are skipped because A-Z and 0-9 already cover them.
        for (char c = (char) (FIRST_ALLOWED_CHARACTER + 1); c <= LAST_ALLOWED_CHARACTER; c++) {
            if (!Character.isLetterOrDigit(c)) {
                sb.append(' ').append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The value written for a valid tag: it is padded to 12 characters with spaces and packed into
     * nine bytes, so "" gives nine zero bytes, the same value an erase writes.
     */
    public static byte[] tagToByteArray(String tag) {
        // "AB12" becomes "AB12" followed by eight spaces: 12 characters, or 72 bits.
        StringBuilder padded = new StringBuilder(tag);
        while (padded.length() < TAG_LENGTH) {
            padded.append(' ');
        }
        return SixBitConversion.encode(padded.toString());
    }

    @Override
    public UUID getCharacteristicUUID() {
        return TAG_UUID;
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The sending status goes out before the write is requested.
        characteristic.setValue(tagToByteArray(tag));
        mStatusDelegate.onStatusChanged(ACTION_GATT_DEVICE_SENDING_COMMAND);
        mGatt.writeCharacteristic(characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The parent handles the result first; this class then adds the tag outcome.
        super.onCharacteristicWrite(gatt, characteristic, status);

        // A failed write reports false and leaves the connection open, as the other writes do.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A successful write of another characteristic leaves the connection open and reports
            // nothing.
            if (characteristic.getUuid().equals(TAG_UUID)) {
                if (mStatusDelegate instanceof SensorUpdateCallback) {
                    ((SensorUpdateCallback) mStatusDelegate).setComplete(true);
                }
                completionHandler(true);
                mGatt.disconnect();
                setmStatus(ConnectionStatus.Disconnected);
                mStatusDelegate.onStatusChanged(ACTION_GATT_DISCONNECTED);
            }
        } else {
            completionHandler(false);
        }
    }

    /**
     * Empty here; callers override it to receive the Boolean write result.
     */
    @Override
    public void completionHandler(Object result) {
    }
}
