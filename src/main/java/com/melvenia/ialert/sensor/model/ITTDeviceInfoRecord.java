/*
 * Read-only view of a device settings record whose bytes hold a MessagePack map with one-letter
 * keys. The fields start empty, and each getter decodes the whole map the first time it needs a
 * value, so one successful decode fills every field present in the bytes. A key missing from the
 * map leaves its field null, and the getter for that field then decodes again on each call.
 * Decoding errors are logged and swallowed, and the getter returns whatever is already set or its
 * default. clone and mutableClone build new records from a copy of the bytes rather than from the
 * decoded fields.
 */
package com.melvenia.ialert.sensor.model;

import java.util.List;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.template.Templates;
import org.msgpack.type.Value;

public class ITTDeviceInfoRecord extends ITTiAlertResponseRecord {

    /**
     * Cache of decoded values, where null means not yet decoded or not present in the record data.
     * The fields are package-visible so the mutable subclass can set them directly before packing
     * them back into bytes.
     */
    Integer positionId;
    Integer orientationTransformationOfXId;
    Integer orientationTransformationOfYId;
    Integer orientationTransformationOfZId;
    Float temperatureOffset;
    Boolean locked;
    String tag;
    Boolean claimed;
    Boolean allowsSDKInteraction;

    ITTDeviceInfoRecord() { }

    /**
     * Only stores the bytes and the packet interface; nothing is decoded until a getter asks for a
     * value, so malformed data shows up later as a logged error, not here.
     */
    public static ITTDeviceInfoRecord recordWithData(byte[] rawData, ITTAdvertisingPacketInterface packetInterface) {
        ITTDeviceInfoRecord deviceInfoRecord = new ITTDeviceInfoRecord();

        deviceInfoRecord.setRecordData(rawData);
        deviceInfoRecord.setPacketInterface(packetInterface);

        return deviceInfoRecord;
    }

    public Integer getPositionId() {
        // Decoding is tried only while the field is still null and the superclass judges
        // recordData valid; an exception is logged, and the field is returned as it is, possibly
        // null. The other getters follow the same pattern.
        if (positionId == null && areDataValid(recordData)) {
            try {
                deSerializeData(recordData);
            } catch (Exception e) {
                ITTLogger.log("getPositionId() :: Error: "  + e.getMessage());
            }
        }
        return positionId;
    }

    public Integer getOrientationTransformationOfXId() {
        if (orientationTransformationOfXId == null && areDataValid(recordData)) {
            try {
                deSerializeData(recordData);
            } catch (Exception e) {
                ITTLogger.log("getOrientation..OfXId() :: Error: "  + e.getMessage());
            }
        }
        return orientationTransformationOfXId;
    }

    public Integer getOrientationTransformationOfYId() {
        if (orientationTransformationOfYId == null && areDataValid(recordData)) {
            try {
                deSerializeData(recordData);
            } catch (Exception e) {
                ITTLogger.log("getOrientation..OfYId() :: Error: "  + e.getMessage());
            }
        }
        return orientationTransformationOfYId;
    }

    public Integer getOrientationTransformationOfZId() {
        if (orientationTransformationOfZId == null && areDataValid(recordData)) {
            try {
                deSerializeData(recordData);
            } catch (Exception e) {
                ITTLogger.log("getOrientation..OfZId() :: Error: "  + e.getMessage());
            }
        }
        return orientationTransformationOfZId;
    }

    public Float getTemperatureOffset() {
        if (temperatureOffset == null && areDataValid(recordData)) {
            try {
                deSerializeData(recordData);
            } catch (Exception e) {
                ITTLogger.log("getTemperatureOffset() :: Error: "  + e.getMessage());
            }
        }
        return temperatureOffset;
    }

    public Boolean getLocked() {
        if (locked == null && areDataValid(recordData)) {
            try {
                deSerializeData(recordData);
            } catch (Exception e) {
                ITTLogger.log("getLocked() :: Error: "  + e.getMessage());
            }
        }
        // When the record has no lock flag, or decoding failed, this returns true instead of null;
        // getClaimed and getAllowsSDKInteraction use the same fallback.
        return locked != null ? locked : true;
    }

    public String getTag() {
        if (tag == null && areDataValid(recordData)) {
            try {
                deSerializeData(recordData);
            } catch (Exception e) {
                ITTLogger.log("getTag() :: Error: " + e.getMessage());
            }
        }
        return tag;
    }

    public Boolean getClaimed() {
        if (claimed == null && areDataValid(recordData)) {
            try {
                deSerializeData(recordData);
            } catch (Exception e) {
                ITTLogger.log("getClaimed() :: Error: "  + e.getMessage());
            }
        }
        return claimed != null ? claimed : true;
    }

    public Boolean getAllowsSDKInteraction() {
        if (allowsSDKInteraction == null && areDataValid(recordData)) {
            try {
                deSerializeData(recordData);
            } catch (Exception e) {
                ITTLogger.log("getAllowsSDKInteraction :: Error: "  + e.getMessage());
            }
        }
        return allowsSDKInteraction != null ? allowsSDKInteraction : true;
    }

    @SuppressWarnings("unchecked")
    private void deSerializeData(byte[] dataToBeDeserialized) throws Exception {
        MessagePack msgpack = new MessagePack();
        // Reads the whole payload as a map from string keys to untyped values. Each field below is
        // taken only when its key holds a value of the expected type, so a value of the wrong type
        // leaves the earlier field value in place.
        Map map = msgpack.read(dataToBeDeserialized, Templates.tMap(Templates.TString, Templates.TValue));

        // Position
        if (map.get("p") != null && ((Value)map.get("p")).isIntegerValue()) {
            positionId = ((Value)map.get("p")).asIntegerValue().getInt();
        }

        // Orientation transformation ids, one digit per axis
        if (map.get("i") != null && ((Value)map.get("i")).isIntegerValue()) {
            // The ids are stored as one integer whose decimal digits give x, y and z in order: 213
            // gives x 2, y 1 and z 3. A shorter number fills only the leading axes, so 21 sets x
            // and y and leaves z unchanged.
            String orientationTransformationOfAxisIdsString = String.valueOf(((Value)map.get("i")).asIntegerValue().getInt());
            int numberOfIds = orientationTransformationOfAxisIdsString.length();

            if (numberOfIds > 0) {
                orientationTransformationOfXId = Integer.valueOf(orientationTransformationOfAxisIdsString.substring(0, 1));
                if (numberOfIds > 1) {
                    orientationTransformationOfYId = Integer.valueOf(orientationTransformationOfAxisIdsString.substring(1, 2));
                    if (numberOfIds > 2) {
                        orientationTransformationOfZId = Integer.valueOf(orientationTransformationOfAxisIdsString.substring(2, 3));
                    }
                }
            }
        }

        // Temperature Offset
        if (map.get("t") != null && ((Value)map.get("t")).isIntegerValue()) {
            // An integer offset is widened to float, and the next check takes a float-typed offset
            // as it is; at most one of the two checks can match a given value.
            temperatureOffset = (float)((Value)map.get("t")).asIntegerValue().getInt();
        }

        // Temperature Offset
        if (map.get("t") != null && ((Value)map.get("t")).isFloatValue()) {
            temperatureOffset = ((Value)map.get("t")).asFloatValue().getFloat();
        }

        // Lock status
        if (map.get("l") != null && ((Value)map.get("l")).isBooleanValue()) {
            locked = ((Value)map.get("l")).asBooleanValue().getBoolean();
        }

        // Tag String
        if (map.get("n") != null && ((Value)map.get("n")).isRawValue()) {
            // Unlike the other fields, the tag is reset to null when its key is missing or not a
            // raw string, so a decode never keeps a tag from before.
            tag = ((Value)map.get("n")).asRawValue().getString();
        } else {
            tag = null;
        }

        // Claimed
        if (map.get("c") != null && ((Value)map.get("c")).isBooleanValue()) {
            claimed = ((Value)map.get("c")).asBooleanValue().getBoolean();
        }

        // Allows SDK Interaction
        if (map.get("s") != null && ((Value)map.get("s")).isBooleanValue()) {
            allowsSDKInteraction = ((Value)map.get("s")).asBooleanValue().getBoolean();
        }
    }

    public Object clone() {
        try {
            // The copy gets a cloned byte array and a cloned packet interface and decodes its own
            // fields again from those bytes on demand. Any throwable from cloning is rethrown
            // unchanged.
            return ITTDeviceInfoRecord.recordWithData(recordData != null ? recordData.clone() : null, packetInterface != null ? (ITTAdvertisingPacketInterface)packetInterface.clone() : null);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns a mutable record over a copy of the same bytes, so changes made through its setters
     * leave this record's data untouched.
     */
    public ITTDeviceMutableInfoRecord mutableClone() {
        try {
            return ITTDeviceMutableInfoRecord.recordWithData(recordData != null ? recordData.clone() : null, packetInterface != null ? (ITTAdvertisingPacketInterface)packetInterface.clone() : null);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Adds this class's nine field names, matching the fields declared here, to the list built by
     * the superclass.
     */
    List<String> encodableProperties() {
        List<String> properties = super.encodableProperties();

        properties.add("positionId");
        properties.add("orientationTransformationOfXId");
        properties.add("orientationTransformationOfYId");
        properties.add("orientationTransformationOfZId");
        properties.add("temperatureOffset");
        properties.add("locked");
        properties.add("tag");
        properties.add("claimed");
        properties.add("allowsSDKInteraction");

        return properties;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable propagates unchanged even when it is a
        // checked one. The return type only lets callers write throw sneakyThrow(...), so the
        // compiler sees that branch end.
        throw (T) thrown;
    }
}
