/*
 * Editable form of the device settings record that keeps its fields and its packed bytes in step.
 * Each change is validated, written to the field, and then the whole set of fields is packed again
 * into a fixed 90-byte MessagePack buffer that replaces recordData. If packing fails, the field
 * gets its old value back and an IllegalArgumentException is thrown. The keys written match those
 * the parent class reads, so a record built here decodes back to the same values. Position ids
 * come from 1, 2, 3, 4 and 9, and the three orientation ids from 1 to 5, with no two equal.
 */
package com.melvenia.ialert.sensor.model;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.MessagePack;

public class ITTDeviceMutableInfoRecord extends ITTDeviceInfoRecord {

    ITTDeviceMutableInfoRecord () {}

    /**
     * Sets the cached fields directly without touching recordData; the factory in this file packs
     * them right after, and the tag is left null.
     */
    ITTDeviceMutableInfoRecord(Integer positionId, Integer orientationTransformationOfXId, Integer orientationTransformationOfYId, Integer orientationTransformationOfZId, Float temperatureOffset, Boolean locked, Boolean claimed, Boolean allowsSDKInteraction) {
        this.positionId = positionId;
        this.orientationTransformationOfXId = orientationTransformationOfXId;
        this.orientationTransformationOfYId = orientationTransformationOfYId;
        this.orientationTransformationOfZId = orientationTransformationOfZId;
        this.temperatureOffset = temperatureOffset;
        this.locked = locked;
        this.claimed = claimed;
        this.allowsSDKInteraction = allowsSDKInteraction;
    }

    /**
     * Mirrors the parent factory: the bytes are decoded lazily through the inherited getters until
     * a setter packs new ones.
     */
    public static ITTDeviceMutableInfoRecord recordWithData(byte[] rawData, ITTAdvertisingPacketInterface packetInterface) {
        ITTDeviceMutableInfoRecord deviceInfoRecord = new ITTDeviceMutableInfoRecord();

        deviceInfoRecord.setRecordData(rawData);
        deviceInfoRecord.setPacketInterface(packetInterface);

        return deviceInfoRecord;
    }

    /**
     * Checks the position and orientation ids before building anything, so invalid input never
     * yields a record; orientation 1, 1, 3 is refused because x and y repeat. Packing happens
     * before the packet interface is set, so a packing failure throws before the interface is
     * attached.
     */
    public static ITTDeviceMutableInfoRecord recordWithDeviceInfoData(int positionId, int orientationTransformationOfXId, int orientationTransformationOfYId, int orientationTransformationOfZId, float temperatureOffset, boolean locked, boolean claimed, boolean allowsSDKInteraction, ITTAdvertisingPacketInterface packetInterface) {
        if (!ITTDeviceMutableInfoRecord.isPositionIdValid(positionId) || !ITTDeviceMutableInfoRecord.areOrientationTransformationIdsValid(orientationTransformationOfXId, orientationTransformationOfYId, orientationTransformationOfZId)) {
            throw new IllegalArgumentException("Invalid position and x, y, z-axis orientation values");
        }

        ITTDeviceMutableInfoRecord deviceInfoRecord = new ITTDeviceMutableInfoRecord(positionId, orientationTransformationOfXId, orientationTransformationOfYId, orientationTransformationOfZId, temperatureOffset, locked, claimed, allowsSDKInteraction);

        try {
            deviceInfoRecord.serializeData();
            deviceInfoRecord.setPacketInterface(packetInterface);
        } catch (IOException e) {
            ITTLogger.log("recordWith...Data() :: Error: " + e.getMessage());
            throw new IllegalArgumentException("Provided values cannot be serialized");
        }

        return deviceInfoRecord;
    }

    /**
     * Packs every field, nulls included, into a map with the same one-letter keys the parent
     * decodes, so a record round-trips through its getters.
     */
    private byte[] serializeData() throws IOException {
        byte[] finalPackedData = null;
        Map values = new HashMap();

        values.put("p", positionId);
        // The three ids are joined as decimal digits and parsed as one integer: 2, 1, 3 becomes
        // "213" and then 213. Valid ids are single digits, so the parent splits the number back
        // digit by digit.
        values.put("i", Integer.valueOf("" + orientationTransformationOfXId + orientationTransformationOfYId + orientationTransformationOfZId));
        values.put("t", temperatureOffset);
        values.put("l", locked);
        values.put("n", tag);
        values.put("c", claimed);
        values.put("s", allowsSDKInteraction);

        MessagePack msgpack = new MessagePack();
        byte[] packedData = msgpack.write(values);
        // Oversized output is refused with an IOException, which the factory and each setter turn
        // into an IllegalArgumentException, and each setter also restores its field.
        if (packedData.length > 90) {
            throw new IOException("Packed data exceeds 90 bytes");
        }

        // Pad the data with zeros to 90 bytes
        finalPackedData = new byte[90];
        // Shorter output is zero-filled; longer output was refused above.
        for (int i = 0; i < finalPackedData.length; ++i) {
            if (i < packedData.length) {
                finalPackedData[i] = packedData[i];
            } else {
                finalPackedData[i] = 0;
            }
        }

        // Set data
        recordData = finalPackedData;

        // recordData was replaced just above, so later getters decode the new bytes. The stored
        // buffer is always exactly 90 bytes long; a 40-byte packing is followed by 50 zero bytes.
        return finalPackedData;
    }

    private static boolean isPositionIdValid(Integer xId) {
        // Accepts only 1, 2, 3, 4 or 9.
        return xId == 1 || xId == 2  || xId == 3 || xId == 4 || xId == 9;
    }

    private static boolean areOrientationTransformationIdsValid(Integer xId, Integer yId, Integer zId) {
        // All three ids must be in range and pairwise different, so each id from 1 to 5 is used at
        // most once: 3, 1, 2 passes, while 3, 1, 3 fails.
        return (isOrientationTransformationIdValid(xId) && isOrientationTransformationIdValid(yId) && isOrientationTransformationIdValid(zId)) && !(xId.equals(yId) || xId.equals(zId) || yId.equals(zId));
    }

    private static boolean isOrientationTransformationIdValid(Integer xId) {
        return xId == 1 || xId == 2  || xId == 3 || xId == 4 || xId == 5;
    }

    /**
     * Validation runs before any change, so an invalid value throws with both the field and the
     * bytes untouched. The old value is kept so a failed packing can restore it, and serializeData
     * assigns recordData only after its size check, so the bytes also stay as they were. The other
     * setters follow the same pattern.
     */
    public void setPositionId(int positionId) {
        if (!ITTDeviceMutableInfoRecord.isPositionIdValid(positionId)) {
            throw new IllegalArgumentException("Invalid position value");
        }

        int oldPositionId = this.positionId;
        try {
            this.positionId = positionId;
            serializeData();
        } catch (IOException e) {
            ITTLogger.log("setPositionId() :: Error: " + e.getMessage());
            this.positionId = oldPositionId;
            throw new IllegalArgumentException("Provided value cannot be serialized");
        }
    }

    public void setOrientationTransformationOfXId(int orientationTransformationOfXId) {
        // The new x id is checked together with the current y and z ids, so swapping two axes
        // needs one of them moved to a free id first. With 1, 2, 3, setting x to 2 fails, while
        // setting x to 4 passes.
        if (!ITTDeviceMutableInfoRecord.areOrientationTransformationIdsValid(orientationTransformationOfXId, this.orientationTransformationOfYId, this.orientationTransformationOfZId)) {
            throw new IllegalArgumentException("Invalid x-axis orientation value");
        }

        int oldOrientationTransformationOfXId = this.orientationTransformationOfXId;
        try {
            this.orientationTransformationOfXId = orientationTransformationOfXId;
            serializeData();
        } catch (IOException e) {
            ITTLogger.log("setOrientation..OfXId() :: Error: " + e.getMessage());
            this.orientationTransformationOfXId = oldOrientationTransformationOfXId;
            throw new IllegalArgumentException("Provided value cannot be serialized");
        }
    }

    public void setOrientationTransformationOfYId(int orientationTransformationOfYId) {
        // Same check as for x, with the y id replaced and x and z kept.
        if (!ITTDeviceMutableInfoRecord.areOrientationTransformationIdsValid(this.orientationTransformationOfXId, orientationTransformationOfYId, this.orientationTransformationOfZId)) {
            throw new IllegalArgumentException("Invalid y-axis orientation value");
        }

        int oldOrientationTransformationOfYId = this.orientationTransformationOfYId;
        try {
            this.orientationTransformationOfYId = orientationTransformationOfYId;
            serializeData();
        } catch (IOException e) {
            ITTLogger.log("setOrientation..OfYId() :: Error: " + e.getMessage());
            this.orientationTransformationOfYId = oldOrientationTransformationOfYId;
            throw new IllegalArgumentException("Provided value cannot be serialized");
        }
    }

    public void setOrientationTransformationOfZId(int orientationTransformationOfZId) {
        // Same check as for x, with the z id replaced and x and y kept.
        if (!ITTDeviceMutableInfoRecord.areOrientationTransformationIdsValid(this.orientationTransformationOfXId, this.orientationTransformationOfYId, orientationTransformationOfZId)) {
            throw new IllegalArgumentException("Invalid z-axis orientation value");
        }

        int oldOrientationTransformationOfZId = this.orientationTransformationOfZId;
        try {
            this.orientationTransformationOfZId = orientationTransformationOfZId;
            serializeData();
        } catch (IOException e) {
            ITTLogger.log("setOrientation..OfZId() :: Error: " + e.getMessage());
            this.orientationTransformationOfZId = oldOrientationTransformationOfZId;
            throw new IllegalArgumentException("Provided value cannot be serialized");
        }
    }

    /**
     * No range check applies to the offset; only a packing failure rejects it.
     */
    public void setTemperatureOffset(float temperatureOffset) {
        float oldTemperatureOffsetId = this.temperatureOffset;
        try {
            this.temperatureOffset = temperatureOffset;
            serializeData();
        } catch (IOException e) {
            ITTLogger.log("setTemperatureOffset() :: Error: " + e.getMessage());
            this.temperatureOffset = oldTemperatureOffsetId;
            throw new IllegalArgumentException("Provided value cannot be serialized");
        }
    }

    public void setLocked(boolean locked) {
        boolean oldLockedId = this.locked;
        try {
            this.locked = locked;
            serializeData();
        } catch (IOException e) {
            ITTLogger.log("setLocked() :: Error: " + e.getMessage());
            this.locked = oldLockedId;
            throw new IllegalArgumentException("Provided value cannot be serialized");
        }
    }

    /**
     * The tag has no length check here, so a long tag is refused only when the packed map goes
     * past 90 bytes, and then the old tag is restored.
     */
    public void setTag(String tag) {
        String oldTag = this.tag;
        try {
            this.tag = tag;
            serializeData();
        } catch (IOException e) {
            ITTLogger.log("setTag() :: Error: " + e.getMessage());
            this.tag = oldTag;
            throw new IllegalArgumentException("Provided value cannot be serialized");
        }
    }

    public void setClaimed(boolean claimed) {
        boolean oldClaimedId = this.claimed;
        try {
            this.claimed = claimed;
            serializeData();
        } catch (IOException e) {
            ITTLogger.log("setClaimed() :: Error: " + e.getMessage());
            this.claimed = oldClaimedId;
            throw new IllegalArgumentException("Provided value cannot be serialized");
        }
    }

    public void setAllowsSDKInteraction(boolean allowsSDKInteraction) {
        boolean oldAllowsSDKInteractionId = this.allowsSDKInteraction;
        try {
            this.allowsSDKInteraction = allowsSDKInteraction;
            serializeData();
        } catch (IOException e) {
            ITTLogger.log("setAllowsSDKInteraction :: Error: " + e.getMessage());
            this.allowsSDKInteraction = oldAllowsSDKInteractionId;
            throw new IllegalArgumentException("Provided value cannot be serialized");
        }
    }

    /**
     * Overrides the parent clone so the copy stays mutable; like the parent, it copies the bytes
     * and the packet interface, and the fields decode again on demand.
     */
    public Object clone() {
        try {
            return ITTDeviceMutableInfoRecord.recordWithData(recordData != null ? recordData.clone() : null, packetInterface != null ? (ITTAdvertisingPacketInterface)packetInterface.clone() : null);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same unchecked-cast rethrow as in the parent class, declared here again because that
        // helper is private there.
        throw (T) thrown;
    }
}
