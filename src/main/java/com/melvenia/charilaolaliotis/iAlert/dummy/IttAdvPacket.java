/*
 * Wraps the raw advertising bytes of a device and decodes fields by fixed offset: bytes 1–9 hold
 * the id, 10–11 the status word, 12–14 the per-axis vibration values and 15 the battery level.
 * Setting the bytes through setAccbytes also decodes the status, so getLastDevStatus returns null
 * until bytes are set. The byte-reading getters need at least 16 bytes.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import org.apache.commons.codec.binary.BinaryCodec;
import java.util.Arrays;

public class IttAdvPacket {
    private IttDeviceStatus lastDevStatus;

    public IttDeviceStatus getLastDevStatus() {
        return lastDevStatus;
    }

    /**
     * Repeats the status decode that setAccbytes does, and needs accbytes to be set first.
     */
    public void setLastDevStatus() {

        IttDeviceStatus devStatus=new IttDeviceStatus();


        byte[] statusBytes= Arrays.copyOfRange(this.getAccbytes(),10,12);
        // Big-endian: byte 10 is the high byte and byte 11 the low byte, so 0x01, 0x02 gives 258.
        int devStatusInt=((unsignedToBytes(statusBytes[0]) << 8) | unsignedToBytes(statusBytes[1]));
        devStatus.setStatusNum(devStatusInt);
        this.lastDevStatus=devStatus;
    }

    private String deviceName;
    private byte[] accbytes;
    private int vrmsx;
    private int vrmsy;
    private int vrmsz;
    private int batterlylevel;
    private short tempetature;

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return (this.deviceName == null ? "" : this.deviceName);
    }
    public int getVrmsx(){
        // The top five bits are a mantissa and the low three bits an exponent, shifted left by
        // twice the exponent. Example: 0x2B is 43, 43 >> 3 = 5 and the exponent is 3, so the
        // result is 5 << 6 = 320.
        return unsignedToBytes(accbytes[12])>>3<<((unsignedToBytes(accbytes[12]) & 0x07)*2);
    }
    public int getVrmsy(){

        return unsignedToBytes(accbytes[13])>>3<<((unsignedToBytes(accbytes[13]) & 0x07)*2);
    }
    public int getVrmsz(){
        return unsignedToBytes(accbytes[14])>>3<<((unsignedToBytes(accbytes[14]) & 0x07)*2);
    }

    public int getBatterlylevel() {

        return unsignedToBytes(accbytes[15]);
    }
    public byte[] getAccbytes() {
        return accbytes;
    }

    public void setAccbytes(byte[] accbytes) {
        this.accbytes = accbytes;

        IttDeviceStatus devStatus=new IttDeviceStatus();


        byte[] statusBytes= Arrays.copyOfRange(this.getAccbytes(),10,12);
        int devStatusInt=((unsignedToBytes(statusBytes[0]) << 8) | unsignedToBytes(statusBytes[1]));
        devStatus.setStatusNum(devStatusInt);
        this.lastDevStatus=devStatus;
    }



    public short getTempetature() {
        return this.tempetature;
    }

    public void setTempetature(short tempetature) {
        this.tempetature = tempetature;
    }

    public String getIttAdvPacketId() {
        // Bytes 1–9 are written out as a bit string, which is reversed before it is split and
        // decoded by SixBitConversion.
        String idSixBitcodePad = BinaryCodec.toAsciiString(Arrays.copyOfRange(this.getAccbytes(), 1, 10));
        String idString = SixBitConversion.sixBitdecode(SixBitConversion.splitInput(new StringBuilder(idSixBitcodePad).reverse().toString()));
        return idString;
    }

    public static int unsignedToBytes(byte b) {
        // Masking turns a signed byte into 0–255, so -1 becomes 255.
        return b & 0xFF;
    }
}
