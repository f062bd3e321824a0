/*
 * Wraps the raw bytes of one received advertising packet, and optionally its response packet, and
 * reads sensor facts from fixed byte positions. The static generatePacket reads the unsigned
 * device type byte at index 17 and picks the concrete subclass. clone goes back through
 * generatePacket, so a copy built from the same bytes gets the same subclass. Tag, abstract device
 * type and signal status are derived on first use and cached in fields, while the device type
 * byte, revision and peripheral type are reread from the array on each call. Equality and hashing
 * both rest on the byte content of the two arrays.
 */
package com.melvenia.ialert.sensor.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;

public abstract class ITTLEPacket implements ITTLEPacketInterface {

    public enum SensorType {
        iAlert2,
        iAlert3,
        iAlert3Digital,
        OHS,
        PressureSensor,
        Unknown
    }

    public enum ITTDeviceType {
        ITTDeviceTypeITT,
        ITTDeviceTypeTorishima,
        ITTDeviceTypeNSK,
        ITTDeviceTypeWoolong,
        ITTDeviceTypeiAlert3ITT,
        ITTDeviceTypeiAlert3ITTDigitalAccelerometer,
        ITTDeviceTypeiAlert3ITTNoFlux,
        ITTDeviceTypePressureSensor,
        ITTDeviceTypeDesCaseBreather,
        ITTDeviceTypeUnknown,
        ITTDeviceTypeiAlert3OHS
    }

    /**
     * Reference packet of twenty zero bytes; isEqualToAllZerosAdvertisingPacket compares
     * advertising data against its array.
     */
    private static ITTLEPacket packetWithAllZeros;
    static {
        byte bytes[] = new byte[20];
        for (int index = 0; index < 20; index++) {
            bytes[index] = 0;
        }
        // Byte 17 is zero here, so generatePacket builds an ITTAdvertisingPacket, and the array is
        // long enough for generatePacket to read index 17.
        packetWithAllZeros = ITTLEPacket.generatePacket("allZeros", "allZeros", bytes, null);
    }

    /**
     * Fixed byte offsets inside the advertising data: the revision at 0, the nine tag bytes
     * starting at 1, and the device type at 17.
     */
    private static int HardwareSoftwareRevisionPosition = 0;
    private static int DeviceIDPosition = 1;
    private static int DeviceTypePosition = 17;

    /**
     * Maps a raw device type code to the enum; codes not listed, as well as 255, give
     * ITTDeviceTypeUnknown. Example: 9 gives ITTDeviceTypeiAlert3ITTDigitalAccelerometer.
     */
    public static ITTDeviceType getAbstractDeviceType(int deviceType){

        switch (deviceType) {
            case 0:
                return ITTDeviceType.ITTDeviceTypeITT;
            case 3:
                return ITTDeviceType.ITTDeviceTypeTorishima;
            case 4:
                return ITTDeviceType.ITTDeviceTypeNSK;
            case 5:
                return ITTDeviceType.ITTDeviceTypeWoolong;
            case 8:
                return ITTDeviceType.ITTDeviceTypeiAlert3ITT;
            case 9:
                return ITTDeviceType.ITTDeviceTypeiAlert3ITTDigitalAccelerometer;
            case 16:
                return ITTDeviceType.ITTDeviceTypePressureSensor;
            case 25:
                return ITTDeviceType.ITTDeviceTypeiAlert3OHS;
            case 255:
                return ITTDeviceType.ITTDeviceTypeUnknown;
        }

        return ITTDeviceType.ITTDeviceTypeUnknown;
    }

    /**
     * Factory keyed on the unsigned byte at index 17 of packetData, so packetData must be at least
     * 18 bytes long. Types 0, 3, 4 and 5 ignore responseData; 8 and 9 share the vibration
     * subclass; 16 builds the pressure subclass and 25 the OHS subclass. Any other value returns
     * null, which callers must handle.
     */
    public static ITTLEPacket generatePacket(String iAlertID, String iAlertAddress, byte[] packetData, byte[] responseData) {
        ITTLEPacket packet = null;

        int deviceType = convertByteToInt(packetData[DeviceTypePosition]);

        switch (deviceType) {
            case 0:
            case 3:
            case 4:
            case 5:
                packet = new ITTAdvertisingPacket(iAlertID, iAlertAddress, packetData);
                break;
            case 9:
            case 8:
                packet = new ITTiAlert3VibrationAdvertisingPacket(iAlertID, iAlertAddress, packetData, responseData);
                // Bootloader mode is inferred only from the response length matching the
                // bootloader response size; a null response or any other length leaves the flag
                // unset, which isInBootloaderMode reads as false.
                if (responseData != null && responseData.length == ITTiAlert3AdvertisingPacket.BootloaderResponsePacketDataLengthInBytes()) {
                    packet.setInBootloaderMode(true);
                }
                break;
            case 16:
                packet = new ITTPressureAdvertisingPacket(iAlertID, iAlertAddress, packetData);
                break;
            case 25:
                packet = new ITTiAlert3OHSAdvertisingPacket(iAlertID, iAlertAddress, packetData, responseData);
                if (responseData != null && responseData.length == ITTiAlert3AdvertisingPacket.BootloaderResponsePacketDataLengthInBytes()) {
                    packet.setInBootloaderMode(true);
                }
                break;
        }
        return packet;
    }

    /**
     * Stores the arrays by reference, so later changes to the caller's arrays show through the
     * packet, while a tag that is already cached is not refreshed.
     */
    ITTLEPacket(String iAlertID, String iAlertAddress, byte[] packetData, byte[] responseData)
    {
        this.iAlertID = iAlertID;
        this.iAlertAddress = iAlertAddress;
        this.advertisingPacketData = packetData;
        this.responsePacketData = responseData;
    }

    String iAlertID;
    String iAlertAddress;
    byte[] advertisingPacketData;
    byte[] responsePacketData;
    long lastDiscovered;

    // used for some kind of connection strength
    Integer rssi;
    /**
     * Cached result of getRssiSignalStatus; null until first computed.
     */
    ITTLEPacketInterface.RSSISignalStatus rssiSignalStatus;

    long storedForUpload;
    String tag;
    /**
     * Null means never set, and isInBootloaderMode treats that as false.
     */
    Boolean isInBootloaderMode;
    /**
     * Cache for getAbstractDeviceType(), filled on first call.
     */
    ITTDeviceType ittDeviceType;

    public String getiAlertID() {
        return iAlertID;
    }

    public String getiAlertAddress() {
        return iAlertAddress;
    }

    public byte[] getAdvertisingPacketData() {
        return advertisingPacketData;
    }

    public byte[] getResponsePacketData() {
        return responsePacketData;
    }

    /**
     * Without an RSSI, returns the advertising bytes followed by the response bytes;
     * responsePacketData must be non-null here because its length is read. With an RSSI set, the
     * longer layout with an extra trailing block is returned instead.
     */
    public byte[] getAdvertisingAndResponsePacketData() {
        if (getRssi() == null) {
            byte[] bytes = new byte[advertisingPacketData.length + responsePacketData.length];
            System.arraycopy(advertisingPacketData, 0, bytes, 0, advertisingPacketData.length);
            System.arraycopy(responsePacketData, 0, bytes, advertisingPacketData.length, responsePacketData.length);
            return bytes;
        }

        return getAdvertisingAndResponseAndExtraInfoPacketData();
    }

    /**
     * Lays out the advertising bytes, then the response bytes, then a block as long as the
     * advertising data. Example: 20 advertising and 11 response bytes give 51 bytes, with the
     * little-endian RSSI bytes written at offset 31 and the rest of that block left zero.
     */
    private byte[] getAdvertisingAndResponseAndExtraInfoPacketData() {
        byte[] bytes = new byte[advertisingPacketData.length + responsePacketData.length + advertisingPacketData.length];
        System.arraycopy(advertisingPacketData, 0, bytes, 0, advertisingPacketData.length);
        System.arraycopy(responsePacketData, 0, bytes, advertisingPacketData.length, responsePacketData.length);

        byte[] remaining = new byte[advertisingPacketData.length];

        //Set Custom RSSI Value
        if (getRssi() != null) {
            byte[] rssiBytes = ParserHelper.encodeLittleEndian32Bit(getRssi());
            System.arraycopy(rssiBytes, 0, remaining, 0, rssiBytes.length);

            // Copies the whole trailing block, so the bytes after the RSSI stay zero.
            System.arraycopy(remaining, 0, bytes, advertisingPacketData.length + responsePacketData.length, remaining.length);
        }

        return bytes;
    }

    public long getLastDiscovered() {
        return lastDiscovered;
    }

    public void setLastDiscovered(long lastDiscovered) {
        this.lastDiscovered = lastDiscovered;
    }

    @Override
    public Integer getRssi() {
        return rssi;
    }

    @Override
    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    /**
     * Maps the status to a bar count from 5 down to 0; Unknown, meaning no RSSI was set, falls to
     * the default branch and returns null.
     */
    @Override
    public Integer getSignalBarsFromRssiSignalStatus() {
        RSSISignalStatus status = getRssiSignalStatus();
        switch (status) {
            case Amazing:
                return 5;
            case Very_Good:
                return 4;
            case Okay:
                return 3;
            case Compromised:
                return 2;
            case Unstable:
                return 1;
            case ConnectionLost:
                return 0;

            default:
                return null;
        }
    }

    /**
     * Computed once and kept in rssiSignalStatus; setRssi does not clear it, so the status
     * reflects the RSSI present at the first call. Thresholds are strict: -75 is not above -70 but
     * is above -80, giving Very_Good, and exactly -100 gives ConnectionLost.
     */
    private RSSISignalStatus getRssiSignalStatus() {
        if (rssiSignalStatus == null) {
            if (rssi != null) {
                if (rssi > -70) {
                    rssiSignalStatus = RSSISignalStatus.Amazing;
                } else if (rssi > -80) {
                    rssiSignalStatus = RSSISignalStatus.Very_Good;
                } else if (rssi > -87) {
                    rssiSignalStatus = RSSISignalStatus.Okay;
                } else if (rssi > -93) {
                    rssiSignalStatus = RSSISignalStatus.Compromised;
                } else if (rssi > -100) {
                    rssiSignalStatus = RSSISignalStatus.Unstable;
                } else {
                    rssiSignalStatus = RSSISignalStatus.ConnectionLost;
                }
            } else {
                rssiSignalStatus = RSSISignalStatus.Unknown;
            }
        }

        return rssiSignalStatus;
    }

    public long getStoredForUpload() {
        return storedForUpload;
    }

    public void setStoredForUpload(long storedForUpload) {
        this.storedForUpload = storedForUpload;
    }

    /**
     * On first use, decodes the nine bytes at indexes 1 through 9 with
     * ITTStringUtils.decode6BitString, then caches the text.
     */
    public String getTag() {
        if (tag == null) {
            tag = ITTStringUtils.decode6BitString(Arrays.copyOfRange(advertisingPacketData, DeviceIDPosition, DeviceIDPosition + 9));
        }
        return tag;
    }

    /**
     * Byte 0 is read unsigned, so 0xFF gives 255.
     */
    public int getHardwareSoftwareRevision() {
        return convertByteToInt(advertisingPacketData[HardwareSoftwareRevisionPosition]);
    }

    @Override
    public int getDeviceType() {
        return convertByteToInt(advertisingPacketData[DeviceTypePosition]);
    }

    /**
     * True only for raw device types 8, 9 and 25, found through the cached abstract type.
     */
    public boolean isIAlert3() {
        // these are valid iAlert3 devices
        return (
                getAbstractDeviceType().ordinal() == ITTDeviceType.ITTDeviceTypeiAlert3ITT.ordinal() ||
                getAbstractDeviceType().ordinal() == ITTDeviceType.ITTDeviceTypeiAlert3ITTDigitalAccelerometer.ordinal() ||
                getAbstractDeviceType().ordinal() == ITTDeviceType.ITTDeviceTypeiAlert3OHS.ordinal()
        );
    }

    /**
     * Maps the device type byte the first time and returns the cached value after that.
     */
    public ITTDeviceType getAbstractDeviceType() {
        if (ittDeviceType == null) {
            ittDeviceType = getAbstractDeviceType(getDeviceType());
        }

        return ittDeviceType;
    }

    /**
     * Unlike getAbstractDeviceType, this is not cached; codes 0, 3, 4 and 5 all report iAlert2,
     * and unlisted codes report Unknown.
     */
    @Override
    public SensorType getPeripheralType() {
        int deviceType = getDeviceType();
        switch (deviceType) {
            case 0:
                return SensorType.iAlert2;
            case 3:
                return SensorType.iAlert2;
            case 4:
                return SensorType.iAlert2;
            case 5:
                return SensorType.iAlert2;
            case 8:
                return SensorType.iAlert3;
            case 9:
                return SensorType.iAlert3Digital;
            case 16:
                return SensorType.PressureSensor;
            case 25:
                return SensorType.OHS;
            default:
                return SensorType.Unknown;
        }
    }

    /**
     * Alarm and warning state is left to each concrete subclass.
     */
    public abstract boolean isInAlarm();
    public abstract boolean isInAlarmLastWeek();
    public abstract boolean isInAlarmLastMonth();
    public abstract boolean isInAlarmLast48Hrs();
    public abstract boolean isInWarning();

    public Boolean isInBootloaderMode() {
        return (isInBootloaderMode != null && isInBootloaderMode);
    }

    public void setInBootloaderMode(Boolean inBootloaderMode) {
        isInBootloaderMode = inBootloaderMode;
    }

    /**
     * Takes the slice between indexes 11 and 18 with ITTStringUtils.subarray and returns true when
     * it equals seven 0xFF bytes, writing a log line each time it does.
     */
    public Boolean isRadioMisconfigured() {
        byte[] invalidBytes = new byte[] {-1, -1, -1, -1, -1, -1, -1};
        int start = 11;
        int end = 18;
        byte[] actualBytes = ITTStringUtils.subarray(advertisingPacketData, start, end);
        Boolean isRadioConfigured = Arrays.equals(invalidBytes, actualBytes);
        if (isRadioConfigured) {
            ITTLogger.log("ITTLEPacket: did receive misconfigured packet");
        }
        return isRadioConfigured;
    }

    /**
     * Gives descriptive text for six of the enum values; device types 3, 4 and 5, the breather
     * type and ITTDeviceTypeUnknown all get "Unknown".
     */
    private String deviceTypeDescriptionForType(ITTDeviceType deviceType) {
        if (deviceType.ordinal() == ITTDeviceType.ITTDeviceTypeITT.ordinal()) {
            return "i-ALERT\u00AE 2 Condition Monitor";
        } else if (deviceType.ordinal() == ITTDeviceType.ITTDeviceTypeiAlert3ITT.ordinal()) {
            return "i-ALERT\u00AE 3 Condition Monitor";
        } else if (deviceType.ordinal() == ITTDeviceType.ITTDeviceTypeiAlert3ITTDigitalAccelerometer.ordinal()) {
            return "i-ALERT\u00AE 3 Digital Accelerometer Condition Monitor";
        } else if (deviceType.ordinal() == ITTDeviceType.ITTDeviceTypeiAlert3ITTNoFlux.ordinal()) {
            return "i-ALERT\u00AE 3 No Flux Condition Monitor";
        } else if (deviceType.ordinal() == ITTDeviceType.ITTDeviceTypePressureSensor.ordinal()) {
            return "i-ALERT\u00AE Pressure Sensor";
        } else if (deviceType.ordinal() == ITTDeviceType.ITTDeviceTypeiAlert3OHS.ordinal()) {
            return "i-ALERT\u00AE 3 Oil Health Sensor";
        } else {
            return "Unknown";
        }
    }

    /**
     * Builds a raw map with three string entries: the decoded tag, the revision in lowercase hex
     * and the device description.
     */
    public HashMap toDictionary() {
        HashMap dictionary = new HashMap();

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        DecimalFormat decimalFormat = new DecimalFormat("##0.00", symbols);
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumIntegerDigits(3);
        decimalFormat.setMinimumIntegerDigits(1);

        dictionary.put("deviceID", getTag());
        // The revision lies between 0 and 255, so the short cast keeps its value; 26 is written as
        // "1a".
        dictionary.put("hardwareSoftwareRevision", String.format("%x", (short)getHardwareSoftwareRevision()));
        dictionary.put("Device Type", deviceTypeDescriptionForType(getAbstractDeviceType()));

        return dictionary;
    }

    /**
     * Compares the advertising bytes, and the response bytes only when this packet has a response;
     * if this packet has none, the other packet's response is ignored. packet must be non-null.
     */
    public boolean isEqualToAdvertisingPacket(ITTLEPacket packet){
        boolean isAdvertisingEqual = true;

        if (this.responsePacketData == null) {
            isAdvertisingEqual = (Arrays.equals(advertisingPacketData, packet.advertisingPacketData));
        } else {
            isAdvertisingEqual = Arrays.equals(advertisingPacketData, packet.advertisingPacketData) && Arrays.equals(this.responsePacketData, packet.responsePacketData);
        }

        return isAdvertisingEqual;
    }

    /**
     * Only a packet with no response whose advertising bytes equal the twenty-zero reference
     * passes; advertising data of any other length never matches.
     */
    public boolean isEqualToAllZerosAdvertisingPacket(){
        boolean isEqualToAllZeros = true;

        if (this.responsePacketData == null) {
            isEqualToAllZeros = Arrays.equals(advertisingPacketData, ITTLEPacket.packetWithAllZeros.getAdvertisingPacketData());
        } else {
            isEqualToAllZeros = false;  // can not be all zeros if there is a response packet
        }

        return isEqualToAllZeros;
    }

    /**
     * Two packets count as equal exactly when their hashCode values match, so equality follows the
     * byte content through hashCode.
     */
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        } else if (!(otherObject instanceof ITTLEPacket)) {
            return false;
        } else {
            ITTLEPacket other = (ITTLEPacket) otherObject;
            if (hashCode() == other.hashCode()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Uses the hash of the advertising bytes alone, or its product with the response hash when a
     * response exists; the product wraps on int overflow.
     */
    public int hashCode() {
        int hashCode = 0;
        if (this.responsePacketData == null) {
            hashCode = Arrays.hashCode(advertisingPacketData);
        } else {
            hashCode = Arrays.hashCode(advertisingPacketData) * Arrays.hashCode(responsePacketData);
        }

        return hashCode;
    }

    /**
     * Returns null when there is no advertising data. Otherwise it rebuilds the packet through
     * generatePacket from copied arrays, so the copy gets its subclass and bootloader flag from
     * the bytes again. It then copies lastDiscovered, rssi and storedForUpload; the cached tag,
     * type and signal status are recomputed on demand.
     */
    public Object clone() {
        if (advertisingPacketData == null) return null;

        ITTLEPacket packetClone;
        if (this.responsePacketData == null) {
            packetClone = generatePacket(iAlertID, iAlertAddress, advertisingPacketData.clone(), null);
        } else {
            packetClone = generatePacket(iAlertID, iAlertAddress, advertisingPacketData.clone(), responsePacketData.clone());
        }
        packetClone.setLastDiscovered(getLastDiscovered());
        packetClone.setRssi(getRssi());
        packetClone.setStoredForUpload(getStoredForUpload());
        return packetClone;
    }

    public String toString() {
        return "Advertising Packet:\nTag:" + getTag() + "\nSWRev:" + getHardwareSoftwareRevision() + "\n";
    }

    int getShortFromPositionWithinAdvertisingPacket(int position) {
        return getShortFromPositionWithinBytes(position, advertisingPacketData);
    }

    int getShortFromPositionWithinResponsePacket(int position) {
        return getShortFromPositionWithinBytes(position, responsePacketData);
    }

    /**
     * Returns 0 for a null array or a position past its end. When position is the last index,
     * Arrays.copyOfRange pads the missing second byte with zero before
     * ParserHelper.parseUnsignedShort reads the pair.
     */
    int getShortFromPositionWithinBytes(int position, byte[] bytes) {
        if (bytes == null || bytes.length <= position) return 0;

        return ParserHelper.parseUnsignedShort(Arrays.copyOfRange(bytes, position, position + 2));
    }

    /**
     * Masks to the low eight bits so a signed byte reads unsigned: -1 gives 255 and -128 gives
     * 128.
     */
    static int convertByteToInt(byte dByte1){
        int dInt1 = (int)(dByte1 & 0xff); // parse unsigned
        return dInt1;
    }

    /**
     * Splits the value into its low three bits and the rest, and shifts the rest left by twice the
     * low bits. Example: 27 is 11011 in binary, so 27 >> 3 is 3 and 27 & 7 is 3, giving 3 << 6 =
     * 192.
     */
    static double decodeVrms(int VrmsValue){
        int result;
        result = VrmsValue >> 3;
        result = result << (((VrmsValue) & 7) * 2);

        return result;
    }

    /**
     * Tests one bit, counted from 0 at the least significant end; isBitSet(5, 2) is true because 5
     * is 101 in binary.
     */
    static boolean isBitSet(int number, int bitPosition) {
        return (number & (1 << bitPosition)) != 0;
    }
}
