package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * ITTiAlertThreshold represents the Vibration related threshold set onto an iAlert device.
 */
public class ITTiAlertThreshold extends ITTiAlertResponseRecord {

    /**
     * The maximum vibration threshold that can be set on an iAlert device, in Inches Per Second.
     */
    private static final Double MAX_VRMS_THRESHOLD_IPS = 1.5;

    /**
     * The minimum vibration threshold that can be set on an iAlert device, in Inches Per Second.
     */
    static final Double MIN_VRMS_THRESHOLD_IPS = 0.1;

    /**
     * The maximum temperature threshold that can be set on an iAlert device, in Celsius.
     */
    private static final Double MAX_TEMP_THRESHOLD_C = 95.0;

    /**
     * The minimum temperature threshold that can be set on an iAlert device, in Celsius.
     */
    static final Double MIN_TEMP_THRESHOLD_C = 20.0;

    /**
     * The length of the {@link ITTiAlertThreshold#recordData} byte array.
     */
    static final int THRESHOLD_DATA_LENGTH = 20;

    /**
     * The Grms X offset within the {@link ITTiAlertThreshold#recordData} byte array.
     */
    static final int GRMS_X_OFFSET = 0;

    /**
     * The Grms Y offset within the {@link ITTiAlertThreshold#recordData} byte array.
     */
    static final int GRMS_Y_OFFSET = 2;

    /**
     * The Grms Z offset within the {@link ITTiAlertThreshold#recordData} byte array.
     */
    static final int GRMS_Z_OFFSET = 4;

    /**
     * The Vrms X offset within the {@link ITTiAlertThreshold#recordData} byte array.
     */
    static final int VRMS_X_OFFSET = 6;

    /**
     * The Vrms Y offset within the {@link ITTiAlertThreshold#recordData} byte array.
     */
    static final int VRMS_Y_OFFSET = 8;

    /**
     * The Vrms Z offset within the {@link ITTiAlertThreshold#recordData} byte array.
     */
    static final int VRMS_Z_OFFSET = 10;

    /**
     * The Kurtosis X offset within the {@link ITTiAlertThreshold#recordData} byte array.
     */
    static final int KURTOSIS_X_OFFSET = 12;

    /**
     * The Kurtosis Y offset within the {@link ITTiAlertThreshold#recordData} byte array.
     */
    static final int KURTOSIS_Y_OFFSET = 14;

    /**
     * The Kurtosis Z offset within the {@link ITTiAlertThreshold#recordData} byte array.
     */
    static final int KURTOSIS_Z_OFFSET = 16;

    /**
     * The temperature offset within the {@link ITTiAlertThreshold#recordData} byte array.
     */
    static final int TEMPERATURE_OFFSET = 18;

    /**
     * Constructor.
     */
    ITTiAlertThreshold() {
        super();
    }

    /**
     * This method is the only way to instantiate {@link ITTiAlertThreshold}.
     * @param recordData The recordData byte array.
     * @param packetInterface An interface for information do decode the sensor units
     * @return The instantiated {@link ITTiAlertThreshold}
     */
    public static ITTiAlertThreshold recordWithData(byte[] recordData, ITTAdvertisingPacketInterface packetInterface) {
        ITTiAlertThreshold result = new ITTiAlertThreshold();
        result.setRecordData(recordData);
        result.setPacketInterface(packetInterface);
        return result;
    }

    /**
     * The recordData validation helper method.
     * @param recordData The recordData byte array.
     * @return True if recordData valid, False otherwise
     */
    public static boolean areThresholdDataValid(byte[] recordData) {
        boolean result = false;

        if (areDataValid(recordData)) {
            // A threshold record must be exactly 20 bytes. Longer or shorter arrays are rejected.
            if (recordData.length == THRESHOLD_DATA_LENGTH) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Gets the threshold for Gs (TRMS) of the Vibration on X axis.
     * @return The threshold in IPS if the {@link ITTiAlertThreshold#packetInterface} has not been configured
     * otherwise, Counts otherwise.
     */
    public double getVibrationX() {
        UnitsManager um = new UnitsManager();
        um.setPacketInterface(packetInterface);

        // Vrms X occupies bytes 6 and 7. The raw count is converted by the XY scaling, according
        // to the packet interface.
        return um.scaleVRMS_XYToIPS(valueWithOffset(VRMS_X_OFFSET));
    }

    /**
     * Gets the threshold for Gs (TRMS) of the Vibration on Y axis.
     * @return The threshold in IPS if the {@link ITTiAlertThreshold#packetInterface} has not been configured
     * otherwise, Counts otherwise.
     */
    public double getVibrationY() {
        UnitsManager um = new UnitsManager();
        um.setPacketInterface(packetInterface);

        return um.scaleVRMS_XYToIPS(valueWithOffset(VRMS_Y_OFFSET));
    }

    /**
     * Gets the threshold for Gs (TRMS) of the Vibration on Z axis.
     * @return The threshold in IPS if the {@link ITTiAlertThreshold#packetInterface} is not been configured
     * otherwise, Counts otherwise.
     */
    public double getVibrationZ() {
        UnitsManager um = new UnitsManager();
        um.setPacketInterface(packetInterface);

        // Z has its own scaling, distinct from X and Y.
        return um.scaleVRMS_ZToIPS(valueWithOffset(VRMS_Z_OFFSET));
    }

    /**
     * Gets the kurtosis threshold for Gs (RMS) of the Acceleration on X axis, above which device enters an alarm state. Expressed in 65 micro-Gs.
     *
     * @return The X kurtosis threshold in milli-Gravities
     */
    double getKurtosisX() {
        UnitsManager um = new UnitsManager();
        um.setPacketInterface(packetInterface);

        // Kurtosis X and Y share one scaling. Z uses scaleKurtosisZ.
        return um.scaleKurtosisXY(valueWithOffset(KURTOSIS_X_OFFSET));
    }

    /**
     * Gets the kurtosis threshold for Gs (RMS) of the Acceleration on Y axis, above which device enters an alarm state. Expressed in 65 micro-Gs.
     *
     * @return The Y kurtosis threshold in milli-Gravities.
     */
    double getKurtosisY() {
        UnitsManager um = new UnitsManager();
        um.setPacketInterface(packetInterface);

        return um.scaleKurtosisXY(valueWithOffset(KURTOSIS_Y_OFFSET));
    }

    /**
     * Gets the kurtosis threshold for Gs (RMS) of the Acceleration on Z axis, above which device enters an alarm state. Expressed in 250 micro-Gs.
     *
     * @return The Z kurtosis threshold in milli-Gravities
     */
    double getKurtosisZ() {
        UnitsManager um = new UnitsManager();
        um.setPacketInterface(packetInterface);

        return um.scaleKurtosisZ(valueWithOffset(KURTOSIS_Z_OFFSET));
    }

    /**
     * Gets the temperature threshold, above which the device enters an alarm state.
     * @return The temperature threshold, above which the device enters an alarm state, in Celsius.
     * Value is not transformed, regardless of packetInterface and units configured.
     */
    public Integer getTemperature() {
        // Temperature is the only field read as signed, in big-endian order, so FF FB reads as -5.
        // No units conversion is applied.
        byte[] range = Arrays.copyOfRange(recordData, TEMPERATURE_OFFSET, TEMPERATURE_OFFSET + 2);
        return (int) ByteBuffer.wrap(range).getShort();
    }

    /**
     * Parses the {@link ITTiAlertThreshold#recordData} byte array according to the offsets defined in {@link ITTiAlertThreshold}.
     *
     * This method assumes that recordData length is validated elsewhere, as there's no checking of offset + 2 < recordData.length - 1
     * The method described above also assumes that data read within recordData are meant to be unsigned short.
     *
     * @param offset Position at which to read two words.
     * @return The value read from two words at offset position.
     */
    private int valueWithOffset(int offset) {
        // Arrays.copyOfRange pads with zeros when offset + 2 runs past the end, and it throws when
        // offset is beyond the array length.
        byte[] range = Arrays.copyOfRange(recordData, offset, offset + 2);
        return ParserHelper.parseUnsignedShort(range);
    }

    @Override
    public Object clone() {
        byte[] rData = null;
        if (recordData != null) {
            rData = recordData.clone();
        }
        ITTAdvertisingPacketInterface interfaceClone = null;
        if (packetInterface != null) {
            interfaceClone = (ITTAdvertisingPacketInterface) packetInterface.clone();
        }
        return ITTiAlertThreshold.recordWithData(rData, interfaceClone);
    }

    /**
     * Generates a clone as {@link ITTiAlertMutableThreshold}.
     * @return The clone as {@link ITTiAlertMutableThreshold}.
     */
    public ITTiAlertMutableThreshold mutableClone() {
        // The bytes are copied so that the mutable setters never touch this instance's record.
        byte[] rData = null;
        if (recordData != null) {
            rData = recordData.clone();
        }
        ITTAdvertisingPacketInterface interfaceClone = null;
        if (packetInterface != null) {
            interfaceClone = (ITTAdvertisingPacketInterface) packetInterface.clone();
        }
        return ITTiAlertMutableThreshold.recordWithData(rData, interfaceClone);
    }

    @Override
    List<String> encodableProperties() {
        // These names are appended after the parent's list.
        List<String> result = super.encodableProperties();
        result.add("vibrationX");
        result.add("vibrationY");
        result.add("vibrationZ");
        result.add("kurtosisX");
        result.add("kurtosisY");
        result.add("kurtosisZ");
        result.add("temperature");
        return result;
    }
}
