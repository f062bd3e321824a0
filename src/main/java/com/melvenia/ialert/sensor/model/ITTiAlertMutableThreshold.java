package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import java.nio.ByteBuffer;

/**
 * ITTiAlertMutableThreshold is a writable {@link ITTiAlertThreshold}, representing the Vibration related
 * threshold to be set onto an iAlert device.
 */
public class ITTiAlertMutableThreshold extends ITTiAlertThreshold {

    /**
     * Constructor
     */
    ITTiAlertMutableThreshold() {
        super();
    }

    /**
     * This method is the only way to instantiate {@link ITTiAlertMutableThreshold}, if calling constructor is not possible.
     * @param recordData The recordData byte array.
     * @param packetInterface An interface for information do decode the sensor units
     * @return The instantiated {@link ITTiAlertMutableThreshold}
     */
    public static ITTiAlertMutableThreshold recordWithData(byte[] recordData,
        ITTAdvertisingPacketInterface packetInterface) {
        ITTiAlertMutableThreshold result = new ITTiAlertMutableThreshold();
        result.setRecordData(recordData);
        result.setPacketInterface(packetInterface);
        return result;
    }

    /**
     * This method allows instantiating a {@link ITTiAlertMutableThreshold} having the appropriate
     * {@link ITTiAlertThreshold#recordData} byte array, filled with the vibration and temperature data provided,
     * while the kurtosis and acceleration values are set to 65535.
     *
     * The resulting bytes can be retrieved by calling {@link ITTiAlertMutableThreshold#getRecordData()}.
     *
     * @param vibX The vibration threshold on X axis in IPS
     * @param vibY The vibration threshold on Y axis in IPS
     * @param vibZ The vibration threshold on Z axis in IPS
     * @param temp The temperature threshold in Celsius degrees
     * @param packetInterface An interface for information do decode the sensor units
     * @return The instantiated ITTiAlertMutableThreshold
     */
    public static ITTiAlertMutableThreshold recordWithVibrationsAndTemperature(double vibX, double vibY, double vibZ, double temp, ITTAdvertisingPacketInterface packetInterface) {
        // Only the lower bounds are checked, so values above them pass. NaN fails every >=
        // comparison, so it throws here.
        if (!isVibrationThresholdValid(vibX) || !isVibrationThresholdValid(vibY) || !isVibrationThresholdValid(vibZ) || !isTemperatureThresholdValid(temp)) {
            String exc = "The vibration values must not be smaller than: " + MIN_VRMS_THRESHOLD_IPS + " Inches per second " +
                "and the temperature value must not be smaller than: " + MIN_TEMP_THRESHOLD_C + " degrees Celsius";
            throw new IllegalArgumentException(exc);
        }

        // The record is sized to exactly THRESHOLD_DATA_LENGTH, so it passes
        // areThresholdDataValid. Every two-byte slot is filled below.
        byte[] data = new byte[THRESHOLD_DATA_LENGTH];

        // The packet interface has to be attached before the vibration setters run, because they
        // read it to pick the count scaling.
        ITTiAlertMutableThreshold result = ITTiAlertMutableThreshold.recordWithData(data, packetInterface);
        result.setVibrationX(vibX);
        result.setVibrationY(vibY);
        result.setVibrationZ(vibZ);

        // 65535 is written as the bytes FF FF in each kurtosis slot.
        result.setKurtosisXRaw(65535);
        result.setKurtosisYRaw(65535);
        result.setKurtosisZRaw(65535);
        result.setTemperature(temp);

        // The acceleration setters write to offsets 0, 2 and 4, which are the same slots as
        // GRMS_X/Y/Z_OFFSET.
        result.setAccelerationX(65535);
        result.setAccelerationY(65535);
        result.setAccelerationZ(65535);

        return result;
    }

    /**
     *
     * @param threshold candidate threshold to be validated
     * @return True if the threshold is >= than {@link ITTiAlertThreshold#MIN_VRMS_THRESHOLD_IPS}, False otherwise
     */
    private static boolean isVibrationThresholdValid(double threshold) {
        // NaN compares false, so it counts as invalid.
        return threshold >= MIN_VRMS_THRESHOLD_IPS;
    }

    /**
     *
     * @param threshold candidate threshold to be validated
     * @return True if the threshold is >= than {@link ITTiAlertThreshold#MIN_TEMP_THRESHOLD_C}, False otherwise
     */
    private static boolean isTemperatureThresholdValid(double threshold) {
        return threshold >= MIN_TEMP_THRESHOLD_C;
    }

    /**
     * Maps the requested threshold to a valid value, i.e. the closest value to the requested one >= than
     * {@link com.melvenia.ialert.sensor.model.ITTiAlertThreshold#MIN_VRMS_THRESHOLD_IPS}
     * @param threshold The requested threshold
     * @return The closest value to the requested one >= than
     * {@link com.melvenia.ialert.sensor.model.ITTiAlertThreshold#MIN_VRMS_THRESHOLD_IPS}
     */
    private static double validVibrationValueFromVibration(double threshold) {
        double valid = threshold;
        // Values below the minimum are raised to it, so 0.05 becomes 0.1. NaN compares false here
        // and is passed on unchanged.
        if (threshold < MIN_VRMS_THRESHOLD_IPS) {
            valid = MIN_VRMS_THRESHOLD_IPS;
        }
        return valid;
    }

    /**
     * Maps the requested threshold to a valid value, i.e. the closest value to the requested one >= than
     * {@link com.melvenia.ialert.sensor.model.ITTiAlertThreshold#MIN_TEMP_THRESHOLD_C}
     * @param threshold The requested threshold
     * @return The closest value to the requested one >= than {@link com.melvenia.ialert.sensor.model.ITTiAlertThreshold#MIN_TEMP_THRESHOLD_C}
     */
    private static double validTemperatureValueFromTemperature(double threshold) {
        double valid = threshold;
        if (threshold < MIN_TEMP_THRESHOLD_C) {
            valid = MIN_TEMP_THRESHOLD_C;
        }
        return valid;
    }

    /**
     * Sets the given threshold to the appropriate {@link ITTiAlertThreshold#recordData}'s bytes array.
     * Unless the given {@link ITTiAlertThreshold#packetInterface} specifies otherwise, the value is expected to be expressed in IPS (inches per second).
     *
     * @param threshold Vibration in IPS
     */
    public void setVibrationX(double threshold) {
        // A new UnitsManager is built on every call from the current packetInterface, so replacing
        // the interface changes how later writes are scaled.
        UnitsManager um = new UnitsManager();
        um.setPacketInterface(packetInterface);

        //Encodes threshold: -->VRMS_counts
        double validThreshold = validVibrationValueFromVibration(threshold);
        // X and Y share one scaling. Z uses its own scaling in setVibrationZ.
        Integer vibXToWrite = um.scaleFromIPS_VRMS_XYToCounts(validThreshold);

        this.setUnsignedShortValue(vibXToWrite, recordData, VRMS_X_OFFSET);
    }

    /**
     * Sets the given threshold to the appropriate {@link ITTiAlertThreshold#recordData}'s bytes array.
     * Unless the given {@link ITTiAlertThreshold#packetInterface} specifies otherwise, the value is expected to be expressed in IPS (inches per second).
     *
     * @param threshold Vibration in IPS
     */
    public void setVibrationY(double threshold) {
        UnitsManager um = new UnitsManager();
        um.setPacketInterface(packetInterface);

        //Encodes threshold: -->VRMS_counts
        double validThreshold = validVibrationValueFromVibration(threshold);
        Integer vibYToWrite = um.scaleFromIPS_VRMS_XYToCounts(validThreshold);

        this.setUnsignedShortValue(vibYToWrite, recordData, VRMS_Y_OFFSET);
    }

    /**
     * Sets the given threshold to the appropriate {@link ITTiAlertThreshold#recordData}'s bytes array.
     * Unless the given {@link ITTiAlertThreshold#packetInterface} specifies otherwise, the value is expected to be expressed in IPS (inches per second).
     *
     * @param threshold Vibration in IPS
     */
    public void setVibrationZ(double threshold) {
        UnitsManager um = new UnitsManager();
        um.setPacketInterface(packetInterface);

        //Encodes threshold: -->VRMS_counts
        double validThreshold = validVibrationValueFromVibration(threshold);
        // Z uses a different conversion from X and Y, so the same IPS value can give a different
        // count.
        Integer vibZToWrite = um.scaleFromIPS_VRMS_ZToCounts(validThreshold);

        this.setUnsignedShortValue(vibZToWrite, recordData, VRMS_Z_OFFSET);
    }

    /**
     * The default value is set to 65535.
     * @param kurtosisX The eventual Kurtosis X threshold in milli-Gravities
     */
    private void setKurtosisXRaw(double kurtosisX) {
        // The kurtosis setters write the value raw, with no unit scaling.
        this.setUnsignedShortValue(kurtosisX, recordData, KURTOSIS_X_OFFSET);
    }

    /**
     * The default value is set to 65535.
     * @param kurtosisY The eventual Kurtosis Y threshold in milli-Gravities
     */
    private void setKurtosisYRaw(double kurtosisY) {
        this.setUnsignedShortValue(kurtosisY, recordData, KURTOSIS_Y_OFFSET);
    }

    /**
     * The default value is set to 65535.
     * @param kurtosisZ The eventual Kurtosis Z threshold in milli-Gravities
     */
    private void setKurtosisZRaw(double kurtosisZ) {
        this.setUnsignedShortValue(kurtosisZ, recordData, KURTOSIS_Z_OFFSET);
    }

    /**
     * Sets the acceleration X threshold.
     * @param accelerationX Values as set to 65535 to skip acceleration configuration on iAlert devices
     */
    private void setAccelerationX(double accelerationX) {
        this.setUnsignedShortValue(accelerationX, recordData, 0);
    }

    /**
     * Sets the acceleration Y threshold.
     * @param accelerationY Values as set to 65535 to skip acceleration configuration on iAlert devices
     */
    private void setAccelerationY(double accelerationY) {
        this.setUnsignedShortValue(accelerationY, recordData, 2);
    }

    /**
     * Sets the acceleration Z threshold.
     * @param accelerationZ Values as set to 65535 to skip acceleration configuration on iAlert devices
     */
    private void setAccelerationZ(double accelerationZ) {
        this.setUnsignedShortValue(accelerationZ, recordData, 4);
    }

    /**
     * Sets the given threshold to the appropriate recordData's bytes array.
     * @param temperature Expected to be expressed in Celsius
     */
    public void setTemperature(double temperature) {
        // Values below MIN_TEMP_THRESHOLD_C are raised to it. There is no upper clamp.
        double validTemperature = validTemperatureValueFromTemperature(temperature);
        // The temperature is written as a signed short at TEMPERATURE_OFFSET (18). The fraction is
        // dropped toward zero, so 25.7 is stored as 25.
        this.setSignedShortValue(validTemperature, recordData, 18);
    }

    /**
     * Support method to set the appropriate values into the recordData byte array.
     * @param value The value to write as unsigned short.
     * @param byteArray The recordData byte array.
     * @param offset The offset.
     */
    private void setUnsignedShortValue(double value, byte[] byteArray, int offset) {
        // The value is cut to an int, encoded into four big-endian bytes, and only the low two are
        // kept. For example, 65535 gives 00 00 FF FF, which stores FF FF. 65536 stores 00 00, and
        // -1 stores FF FF.
        byte[] byteArrayShort =
            ByteBuffer.allocate(Integer.SIZE/Byte.SIZE)
                .putInt((int) value)
                .array();
        byteArray[offset] = byteArrayShort[byteArrayShort.length - 2];
        byteArray[offset + 1] = byteArrayShort[byteArrayShort.length - 1];
    }

    /**
     * Support method to set the appropriate values into the recordData byte array.
     * @param value The value to write as signed short.
     * @param byteArray The recordData byte array.
     * @param offset The offset.
     */
    private void setSignedShortValue(double value, byte[] byteArray, int offset) {
        // Here the buffer is two bytes, so length - 2 is index 0 and both bytes are copied
        // big-endian. For example, -5 stores FF FB.
        byte[] byteArrayShort =
            ByteBuffer.allocate(Short.SIZE/Byte.SIZE)
                .putShort((short) value)
                .array();
        byteArray[offset] = byteArrayShort[byteArrayShort.length - 2];
        byteArray[offset + 1] = byteArrayShort[byteArrayShort.length - 1];
    }

    /**
     * {@inheritDoc}
     */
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
        // Going through this class's factory keeps the clone mutable.
        return ITTiAlertMutableThreshold.recordWithData(rData, interfaceClone);
    }
}
