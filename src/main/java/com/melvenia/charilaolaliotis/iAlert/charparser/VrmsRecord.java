/*
 * Holds one VRMS sample: a timestamp, a signed temperature, per-axis VRMS and kurtosis counts, and
 * a running flag. parseVRMS builds a record from a raw big-endian byte array, and callers set the
 * device name and packet afterwards through their setters. Each scaled getter creates a new
 * UnitsManager, gives it this record's packet (null until setPacket is called) and converts the
 * stored count. X and Y use one scale and Z uses a separate one.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VrmsRecord {

    private long timestamp;
    private int vrmsX;
    private int vrmsY;
    private int vrmsZ;
    private int kurtosisX;
    private int kurtosisY;
    private int kurtosisZ;
    private boolean isRunning;
    private int temperature;
    private String deviceName;
    private LEPacket packet;

    public int getVrmsX() {
        return vrmsX;
    }

    public void setVrmsX(int vrmsX) {
        this.vrmsX = vrmsX;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getVrmsY() {
        return vrmsY;
    }

    public void setVrmsY(int vrmsY) {
        this.vrmsY = vrmsY;
    }

    public int getVrmsZ() {
        return vrmsZ;
    }

    public void setVrmsZ(int vrmsZ) {
        this.vrmsZ = vrmsZ;
    }

    public int getKurtosisX() {
        return kurtosisX;
    }

    public void setKurtosisX(int kurtosisX) {
        this.kurtosisX = kurtosisX;
    }

    public int getKurtosisY() {
        return kurtosisY;
    }

    public void setKurtosisY(int kurtosisY) {
        this.kurtosisY = kurtosisY;
    }

    public int getKurtosisZ() {
        return kurtosisZ;
    }

    public void setKurtosisZ(int kurtosisZ) {
        this.kurtosisZ = kurtosisZ;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Expects 26 bytes: copyOfRange zero-pads a 24- or 25-byte array, and anything shorter than 24
     * throws. Bytes 6 to 11 are not read.
     */
    public static VrmsRecord parseVRMS(byte[] startbyte) {
        // Read as unsigned into a long, so FF FF FF FF gives 4294967295 rather than the -1 that
        // TrendParser would see.
        Long timestamp = new BigInteger(1, Arrays.copyOfRange(startbyte, 0, 4)).longValue();
        // ByteBuffer is big-endian by default and getShort is signed, so 0xFF 0x38 gives -200 and
        // 0x00 0xC8 gives 200.
        ByteBuffer bb = ByteBuffer.wrap(new byte[]{startbyte[4], startbyte[5]});
        short temperature = bb.getShort();
        // The X, Y and Z VRMS counts and then the kurtosis counts follow at offsets 12 to 23, each
        // an unsigned big-endian 16-bit value from 0 to 65535.
        Integer vrmsX = new BigInteger(1, Arrays.copyOfRange(startbyte, 12, 14)).intValue();
        Integer vrmsY = new BigInteger(1, Arrays.copyOfRange(startbyte, 14, 16)).intValue();
        Integer vrmsZ = new BigInteger(1, Arrays.copyOfRange(startbyte, 16, 18)).intValue();
        Integer kurtosisX = new BigInteger(1, Arrays.copyOfRange(startbyte, 18, 20)).intValue();
        Integer kurtosisY = new BigInteger(1, Arrays.copyOfRange(startbyte, 20, 22)).intValue();
        Integer kurtosisZ = new BigInteger(1, Arrays.copyOfRange(startbyte, 22, 24)).intValue();
        int status = new BigInteger(1, Arrays.copyOfRange(startbyte, 24, 26)).intValue();
        // Only bit 0 of the status word counts: 0x0003 gives running and 0x0002 does not. The
        // other bits are discarded.
        boolean isRunning = (Integer.valueOf(status) & 1) > 0;

        VrmsRecord vrmsRecord = new VrmsRecord();
        vrmsRecord.setTimestamp(timestamp);
        vrmsRecord.setTemperature(temperature);
        vrmsRecord.setVrmsX(vrmsX);
        vrmsRecord.setVrmsY(vrmsY);
        vrmsRecord.setVrmsZ(vrmsZ);
        vrmsRecord.setKurtosisX(kurtosisX);
        vrmsRecord.setKurtosisY(kurtosisY);
        vrmsRecord.setKurtosisZ(kurtosisZ);
        vrmsRecord.setRunning(isRunning);
        return vrmsRecord;
    }

    public void setPacket(LEPacket packet) {
        this.packet = packet;
    }

    /**
     * Each call builds its own UnitsManager, so no scaling state is shared between getters or
     * between records. X and Y both go through the XY dashboard scale.
     */
    public Double getXvrmsInIPS() {
        final UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacket(this.packet);
        return unitsManager.scaleVRMS_XYToIPSForDashboard((double) getVrmsX());
    }

    public Double getYvrmsInIPS() {
        final UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacket(this.packet);
        return unitsManager.scaleVRMS_XYToIPSForDashboard((double) getVrmsY());
    }

    public Double getZvrmsInIPS() {
        final UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacket(this.packet);
        // Z uses its own dashboard scale rather than the XY one.
        return unitsManager.scaleVRMS_ZToIPSForDashboard((double) getVrmsZ());
    }

    /**
     * Kurtosis follows the same split: X and Y go through scaleKurtosisXY, and Z through
     * scaleKurtosisZ.
     */
    public Double getScaledKurtosisX() {
        final UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacket(this.packet);
        return unitsManager.scaleKurtosisXY((double) getKurtosisX());
    }

    public Double getScaledKurtosisY() {
        final UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacket(this.packet);
        return unitsManager.scaleKurtosisXY((double) getKurtosisY());
    }

    public Double getScaledKurtosisZ() {
        final UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacket(this.packet);
        return unitsManager.scaleKurtosisZ((double) getKurtosisZ());
    }
}
