/*
 * Parses a fixed-layout flux record held in recordData: an 8192-byte time-waveform block, an
 * 8192-byte FFT block, then a 32-bit timestamp, two 16-bit status words and, on later revisions,
 * system-structure blocks. The static factories split a bulk byte array into record-sized chunks,
 * drop chunks that fail validation, and wrap each chunk with its runtime and packet interface.
 * Getters decode fields only when first asked and cache the result, so every getter needs
 * recordData and the packet interface to be set first. Hardware/software revision 9 or lower,
 * later revisions and the OHS variant take FFT settings and bandwidth from different sources.
 */
package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import j$.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ITTiAlert3FluxFFTTWFRecord extends ITTiAlert3TimestampedRecord {
    /**
     * Byte offsets into recordData, each built on the one before. The waveform runs 0–8191, the
     * FFT 8192–16383, the timestamp 16384–16387, the device status 16388–16389, the M4 status
     * 16390–16391, and the system structure starts at 16392.
     */
    private static final int TWF_POSITION = 0;
    private static final int FFT_POSITION = 8192;
    private static final int TIMESTAMP_POSITION = FFT_POSITION * 2;
    private static final int STATUS_POSITION = TIMESTAMP_POSITION + 4;
    private static final int M4_STATUS_OFFSET = STATUS_POSITION + 2;
    private static final int SYSTEM_STRUCTURE_OFFSET = M4_STATUS_OFFSET + 2;
    /**
     * The OHS structure directly follows the regular system structure, so its offset moves if that
     * structure's length changes.
     */
    private static final int OHS_SYSTEM_STRUCTURE_OFFSET = SYSTEM_STRUCTURE_OFFSET + ITTiAlert3SystemStructure.getSystemStructureDataLength();
    private static final int recordSizePerAxis = FFT_POSITION;
    private ITTiAlert3FluxBandwidth bandwidth;
    private ITTFFTOption fftOption;
    private Double binRange;
    private Integer startPoint;
    private Integer endPoint;
    private Double startFrequency;
    private Double endFrequency;
    private ArrayList<Float> FluxFFTData;
    private ArrayList<Double> FluxTWFData;
    private ITTiAlert3DeviceStatus deviceStatus;
    private ITTiAlert3M4Status m4Status;
    private ITTiAlert3SystemStructure systemStructure;
    private ITTiAlert3OHSSystemStructure OHSSystemStructure;

    /**
     * Package-private, so outside code gets instances only through the static factories.
     */
    ITTiAlert3FluxFFTTWFRecord() { }

    /**
     * Splits data into chunks of recordLength bytes and keeps only chunks that pass the
     * three-argument areDataValid; invalid chunks are skipped without logging. For example, 3 ×
     * 16392 bytes from a revision-9 device gives three chunks, and a chunk with a zero timestamp
     * is left out of the result. Empty input gives an empty list.
     */
    static List<ITTiAlert3FluxFFTTWFRecord> recordsWithData(byte[] data, long iAlertRuntime, Date runtimeDate, ITTiAlert3AdvertisingPacketInterface packetInterface) {
        ArrayList<ITTiAlert3FluxFFTTWFRecord> records = new ArrayList<>();
        List<byte[]> splitData = itt_splitIntoChunksOfSize(data, recordLength(packetInterface));

        if (!splitData.isEmpty()) {
            for (byte[] recordDataChunk : splitData) {
                boolean dataAreValid = areDataValid(recordDataChunk, iAlertRuntime, packetInterface);
                if (dataAreValid) {
                    ITTiAlert3FluxFFTTWFRecord record = recordWithNoHeaderData(recordDataChunk, iAlertRuntime, runtimeDate, packetInterface);
                    records.add(record);
                }
            }
        }

        return records;
    }

    /**
     * Drops the first bulkDataHeaderLength bytes before storing the rest. recordWithNoHeaderData
     * is the variant for data that is already header-free, which is what recordsWithData passes
     * in.
     */
    public static ITTiAlert3FluxFFTTWFRecord recordWithData(byte[] data, long iAlertRuntime, Date runtimeDate, ITTiAlert3AdvertisingPacketInterface packetInterface) {
        int numHeaderBytes = packetInterface.bulkDataHeaderLength();
        byte[] dataAfterHeader = Arrays.copyOfRange(data, numHeaderBytes, data.length);

        ITTiAlert3FluxFFTTWFRecord record = new ITTiAlert3FluxFFTTWFRecord();
        record.setRecordData(dataAfterHeader);
        record.setiAlertRuntime(iAlertRuntime);
        record.setiAlertRuntimeDate(runtimeDate);
        record.setPacketInterface(packetInterface);
        return record;
    }

    public static ITTiAlert3FluxFFTTWFRecord recordWithNoHeaderData(byte[] data, long iAlertRuntime, Date runtimeDate, ITTiAlert3AdvertisingPacketInterface packetInterface) {
        ITTiAlert3FluxFFTTWFRecord fluxFFTTWFRecord = new ITTiAlert3FluxFFTTWFRecord();
        fluxFFTTWFRecord.setRecordData(data);
        fluxFFTTWFRecord.setiAlertRuntime(iAlertRuntime);
        fluxFFTTWFRecord.setiAlertRuntimeDate(runtimeDate);
        fluxFFTTWFRecord.setPacketInterface(packetInterface);
        return fluxFFTTWFRecord;
    }

    /**
     * Applies the base response check, then reads the first four bytes (the start of the waveform
     * block) as an unsigned int and rejects zero and 4294967295, the all-ones 32-bit value. Unlike
     * the three-argument overload, it does not check the length.
     */
    public static boolean areDataValid(byte[] data) {
        boolean basicDataAreValid = ITTiAlert3ResponseRecord.areDataValid(data);
        boolean dataAreValid = false;
        if (basicDataAreValid) {
            byte[] timestampBytes = Arrays.copyOfRange(data, TWF_POSITION, 4);
            long timestamp = ParserHelper.parseUnsignedInt(timestampBytes);
            if ((timestamp != 4294967295L) && (timestamp != 0L)) {
                dataAreValid = true;
            }
        }
        return dataAreValid;
    }

    /**
     * A chunk is valid only if it passes the base check, is exactly recordLength bytes long, and
     * has a little-endian timestamp at byte 16384 that is neither zero nor all ones.
     */
    public static boolean areDataValid(byte[] data, long iAlertRuntime, ITTiAlert3AdvertisingPacketInterface packetInterface) {
        boolean basicDataAreValid = ITTiAlert3ResponseRecord.areDataValid(data);
        boolean dataAreValid = false;
        if (basicDataAreValid) {
            int recordLength = recordLength(packetInterface);
            // The exact-length check also guards the later timestamp read: a short trailing chunk
            // from the split is rejected here before any offset is read.
            if (data.length == recordLength) {
                byte[] timestampBytes = Arrays.copyOfRange(data, TIMESTAMP_POSITION, ParserHelper.unsignedInt32Size() + TIMESTAMP_POSITION);
                long timestamp = ParserHelper.parseLittleEndian32BitUInt(timestampBytes);
                if ((timestamp != 4294967295L) && (timestamp != 0L)) {
                    dataAreValid = true;
                }
            }
        }
        return dataAreValid;
    }

    /**
     * Record sizes in bytes: OHS devices always use 16640. Other devices use 16392 up to revision
     * 9, where the record ends right after the M4 status word, and 16612 above that, which leaves
     * room for the system structure.
     */
    static int recordLength(ITTiAlert3AdvertisingPacketInterface packetInterface) {
        int appPayloadSize;
        if (packetInterface.isIAlert3OHS()) {
            appPayloadSize = 16640;
        } else {
            appPayloadSize = packetInterface.getHardwareSoftwareRevision() <= 9 ? 16392 : 16612;
        }
        return appPayloadSize;
    }

    @Override
    public long getiAlertTimestamp() {
        return getUnsignedInt32ValueWithOffset(TIMESTAMP_POSITION);
    }

    //region all properties
    public ITTiAlert3DeviceStatus getDeviceStatus() {
        // Decoded once from the 16-bit word at 16388 and cached; the interpretation depends on the
        // revision and device type.
        if (this.deviceStatus == null) {
            int statusBits = getUnsignedInt16ValueWithOffset(STATUS_POSITION);
            this.deviceStatus = new ITTiAlert3DeviceStatus(statusBits, getPacketInterface().getHardwareSoftwareRevision(), getPacketInterface().getDeviceType());
        }

        return this.deviceStatus;
    }

    public ITTiAlert3M4Status getM4Status() {
        if (this.m4Status == null) {
            int m4StatusBits = getUnsignedInt16ValueWithOffset(M4_STATUS_OFFSET);
            // Uses this.packetInterface directly, where other getters use getPacketInterface().
            this.m4Status = ITTiAlert3M4Status.generateM4Status(m4StatusBits, this.packetInterface.getDeviceType());
        }

        return this.m4Status;
    }

    public ITTiAlert3SystemStructure getSystemStructure() {
        // Revision 9 or lower has no system-structure bytes in the record, so this returns null
        // and the fields that depend on it stay null.
        if (getPacketInterface().getHardwareSoftwareRevision() <= 9) {
            return null;
        }

        if (this.systemStructure == null) {
            // The copy spans getSystemStructureDataLength bytes from offset 16392; the parsed
            // structure receives the record date.
            byte[] systemStructureBytes = Arrays.copyOfRange(recordData, SYSTEM_STRUCTURE_OFFSET, SYSTEM_STRUCTURE_OFFSET + ITTiAlert3SystemStructure.getSystemStructureDataLength());
            this.systemStructure = ITTiAlert3SystemStructure.recordWithData(systemStructureBytes, getPacketInterface(), getRecordDate());
        }

        return this.systemStructure;
    }

    public ITTiAlert3OHSSystemStructure getOHSSystemStructure() {
        // Returns null for non-OHS devices, even though their records may be long enough to hold
        // these bytes.
        if (!getPacketInterface().isIAlert3OHS()) {
            return null;
        }

        if (this.OHSSystemStructure == null) {
            byte[] systemStructureBytes = Arrays.copyOfRange(recordData, OHS_SYSTEM_STRUCTURE_OFFSET, OHS_SYSTEM_STRUCTURE_OFFSET + ITTiAlert3OHSSystemStructure.getOHSSystemStructureDataLength());
            this.OHSSystemStructure = ITTiAlert3OHSSystemStructure.recordWithData(systemStructureBytes, getPacketInterface(), getRecordDate());
        }

        return this.OHSSystemStructure;
    }

    public ITTFFTOption getFftOption() {
        // Non-OHS devices read the flux FFT option from the M4 status, which must be an
        // ITTiAlert3VibrationM4Status or the cast throws. OHS devices read it from the regular
        // system structure's FFT settings. A null result is not cached, so the lookup runs again
        // on every call.
        if (this.fftOption == null) {
            if (!getPacketInterface().isIAlert3OHS()) {
                this.fftOption = ((ITTiAlert3VibrationM4Status) getM4Status()).getFluxFftOption();
            }
            else if (this.getSystemStructure() != null) {
                this.fftOption = this.getSystemStructure().getFftOptionSettings().getFluxFftOption();
            }
        }

        return this.fftOption;
    }

    /**
     * This getter and the four that follow cache their value only once it is non-null, so they
     * keep returning null while no FFT option is available.
     */
    public Double getBinRange() {
        if(this.binRange == null) {
            this.binRange = getFftOption() != null ? getFftOption().getHzPerBin() : null;
        }

        return this.binRange;
    }

    public Integer getStartPoint() {
        if(this.startPoint == null) {
            this.startPoint = getFftOption() != null ? getFftOption().getStartBinForX() : null;
        }

        return this.startPoint;
    }

    public Integer getEndPoint() {
        if(this.endPoint == null) {
            this.endPoint = getFftOption() != null ? getFftOption().getEndBinForX() : null;
        }

        return this.endPoint;
    }

    public Double getStartFrequency() {
        if(this.startFrequency == null) {
            this.startFrequency = getFftOption() != null ? getFftOption().getStartFrequencyForX() : null;
        }

        return this.startFrequency;
    }

    public Double getEndFrequency() {
        if(this.endFrequency == null) {
            this.endFrequency = getFftOption() != null ? getFftOption().getEndFrequencyForX() : null;
        }

        return this.endFrequency;
    }

    /**
     * Only devices up to revision 9 derive a bandwidth, taken from the low-bandwidth flag in the
     * device status; later revisions get null.
     */
    public ITTiAlert3FluxBandwidth getBandwidth() {
        if (getPacketInterface().getHardwareSoftwareRevision() <= 9) {
            if (this.bandwidth == null) {
                this.bandwidth = ITTiAlert3FluxBandwidth.getBandwidthFromLowBandwidthSettingMode(getDeviceStatus().getInLowBandwidthSettingMode());
            }

            return this.bandwidth;
        }

        return null;
    }

    public ArrayList<Float> getFluxFFTData() {
        if (this.FluxFFTData == null) {
            this.FluxFFTData = parseFluxFFT();
        }
        return FluxFFTData;
    }

    private ArrayList<Float> parseFluxFFT() {
        // Decodes bytes 8192–16383 as 4096 raw FFT values. UnitsManager then scales them according
        // to the M4 status's low-sensitivity flag.
        ArrayList<Float> rawValues = parseFluxFFTByteValues(Arrays.copyOfRange(this.recordData, FFT_POSITION, TIMESTAMP_POSITION));
        return unitsManager().getFluxFFTFromRawData(rawValues, getM4Status().getFluxLowSensitivity());
    }

    /**
     * Reads consecutive 2-byte little-endian unsigned values, so each raw value lies between 0 and
     * 65535. If an exception occurs, it is logged and the values parsed so far are returned, so
     * the list can be shorter than expected.
     */
    private ArrayList<Float> parseFluxFFTByteValues(byte[] fluxFFTData) {
        ArrayList<Float> fluxFFTValues = new ArrayList<>();

        try {
            int position = 0;
            while (position < fluxFFTData.length) {
                byte[] fluxFFTBytes = Arrays.copyOfRange(fluxFFTData, position, position + 2);
                float fluxFFTValue = (float)ParserHelper.parseLittleEndian16BitUInt(fluxFFTBytes);
                fluxFFTValue = Float.isNaN(fluxFFTValue) ? 0.0f : fluxFFTValue;
                fluxFFTValues.add(fluxFFTValue);
                position += 2;
            }
        } catch (Exception e) {
            ITTLogger.log(e + ": Flux FFT parsing error");
        }
        return fluxFFTValues;
    }

    public ArrayList<Double> getFluxTWFData() {
        if (this.FluxTWFData == null) {
            this.FluxTWFData = parseFluxTWF();
        }
        return FluxTWFData;
    }

    private ArrayList<Double> parseFluxTWF() {
        // Decodes bytes 0–8191 as 4096 signed samples, which are then scaled with the same
        // low-sensitivity flag as the FFT.
        ArrayList<Double> rawValues = parseFluxTWFByteValues(Arrays.copyOfRange(this.recordData, TWF_POSITION, FFT_POSITION));
        return unitsManager().getFluxTWFFromRawData(rawValues, getM4Status().getFluxLowSensitivity());
    }

    /**
     * Same loop as the FFT parser, but with signed 16-bit values in the range −32768 to 32767,
     * widened to double.
     */
    private ArrayList<Double> parseFluxTWFByteValues(byte[] fluxTWFData) {
        ArrayList<Double> fluxTWFValues = new ArrayList<>();

        try {
            int position = 0;
            while (position < fluxTWFData.length) {
                byte[] fluxTWFBytes = Arrays.copyOfRange(fluxTWFData, position, position + 2);
                double fluxTWFValue = (double)ParserHelper.parseLittleEndian16BitInt(fluxTWFBytes);
                fluxTWFValue = Double.isNaN(fluxTWFValue) ? 0.0f : fluxTWFValue;
                fluxTWFValues.add(fluxTWFValue);
                position += 2;
            }
        } catch (Exception e) {
            ITTLogger.log(e + ": TWF parsing error");
        }
        return fluxTWFValues;
    }

    /**
     * Revision 9 or lower takes the bin size from the bandwidth enum; later revisions use the FFT
     * option's Hz per bin. Either path can be null if the underlying source is missing.
     */
    public Double getFFTBinSize() {
        if (getPacketInterface().getHardwareSoftwareRevision() <= 9) {
            return getBandwidth().getFluxFFTBinSize();
        }

        return getBinRange();
    }

    /**
     * Later revisions map the FFT option id to a waveform duration: 0 → 0.25 s, 1 → 0.5 s, 2 → 1.0
     * s, 3 → 2.0 s. Any other id, or a missing option, gives null. For example, an option with id
     * 2 reports a 1-second waveform.
     */
    public Double getTWFSampleDurationInSeconds() {
        if (getPacketInterface().getHardwareSoftwareRevision() <= 9) {
            return getBandwidth().getFluxTWFTime();
        }

        if (getFftOption() != null) {
            if (getFftOption().getFftOptionId() == 0) {
                return 0.25;
            } else if (getFftOption().getFftOptionId() == 1) {
                return 0.5;
            } else if (getFftOption().getFftOptionId() == 2) {
                return 1.0;
            } else if (getFftOption().getFftOptionId() == 3) {
                return 2.0;
            }
        }

        return null;
    }

    /**
     * Builds a new UnitsManager on each call, bound to this record's packet interface, which the
     * scaling methods use.
     */
    private UnitsManager unitsManager() {
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(this.packetInterface);

        return unitsManager;
    }
    //endregion

    //region value conversion methods
    private int getUnsignedInt16ValueWithOffset(int offset) {
        // All multi-byte fields are little-endian. Arrays.copyOfRange pads with zeros past the end
        // of recordData and throws only if the offset itself is past the end.
        byte[] dataBytes = Arrays.copyOfRange(this.recordData, offset, offset + ParserHelper.unsignedInt16Size());
        return ParserHelper.parseLittleEndian16BitUInt(dataBytes);
    }

    private int getSignedInt16ValueWithOffset(int offset) {
        byte[] dataBytes = Arrays.copyOfRange(this.recordData, offset, offset + ParserHelper.signedInt16Size());
        return ParserHelper.parseLittleEndian16BitInt(dataBytes);
    }

    private long getUnsignedInt32ValueWithOffset(int offset) {
        byte[] dataBytes = Arrays.copyOfRange(this.recordData, offset, offset + ParserHelper.unsignedInt32Size());
        return ParserHelper.parseLittleEndian32BitUInt(dataBytes);
    }

    //endregion

    //region Object overrides
    @Override
    public boolean equals(Object another) {
        // Compares the records' hash codes, as computed by hashCode below.
        if (this == another) return true;
        if ((another == null) || !(another instanceof ITTiAlert3FluxFFTTWFRecord)) return false;
        ITTiAlert3FluxFFTTWFRecord that = (ITTiAlert3FluxFFTTWFRecord)another;
        return this.hashCode() == that.hashCode();
    }

    @Override
    public int hashCode() {
        // Combines the timestamp with both decoded series, so the first call triggers parsing of
        // the FFT and the waveform.
        return Objects.hash(getiAlertTimestamp(),
                getFluxFFTData(), getFluxTWFData());
    }

    public Map<String, Object> toMap() {
        // Builds an anonymous HashMap subclass whose initializer block calls every getter, so
        // building the map parses the FFT and waveform and fills all caches. Entries that don't
        // apply to the device's revision or variant are stored as null.
        return new HashMap<String, Object>() {{
            put("timestamp", getiAlertTimestamp());
            put("binRange", getBinRange());
            put("startPoint", getStartPoint());
            put("endPoint", getEndPoint());
            put("startFrequency", getStartFrequency());
            put("endFrequency", getEndFrequency());
            put("systemStructure", (getSystemStructure() != null ? getSystemStructure().toMap() : null));
            put("ohsSystemStructure", (getOHSSystemStructure() != null ? getOHSSystemStructure().toMap() : null));
            put("recordDate", getRecordDateString());
            put("fluxFFTData", getFluxFFTData());
            put("fluxTWFData", getFluxTWFData());
            put("fluxBandwidth", (getBandwidth() != null) ? getBandwidth().name().toUpperCase() : null);
            put("fluxTWFSampleDurationInSeconds", getTWFSampleDurationInSeconds());
            // getM4Status is called here without a null check, and so are getDeviceStatus and
            // getM4Status in the next two entries.
            put("digitalAccelerometerRangeOption", (getM4Status().getDigitalAccelerometerRangeOption() != null) ? getM4Status().getDigitalAccelerometerRangeOption().toMap() : null);
            put("deviceStatus", getDeviceStatus().toMap());
            put("m4Status", getM4Status().toMap());
        }};
    }

    @Override
    public String toString() {
        // Produces the same fields as toMap except the accelerometer range option. Missing system
        // structures appear as empty text, and a missing bandwidth appears as "null".
        StringBuilder builder = new StringBuilder("iAlert Flux FFT/TWF Record:");
        builder.append("\ntimestamp: ").append(getiAlertTimestamp());
        builder.append("\nbinRange: ").append(getBinRange());
        builder.append("\nstartPoint: ").append(getStartPoint());
        builder.append("\nendPoint: ").append(getEndPoint());
        builder.append("\nstartFrequency: ").append(getStartFrequency());
        builder.append("\nendFrequency: ").append(getEndFrequency());
        builder.append("\nsystemStructure: ").append(getSystemStructure() != null ? getSystemStructure().toString() : "");
        builder.append("\nohsSystemStructure: ").append(getOHSSystemStructure() != null ? getOHSSystemStructure().toString() : "");
        builder.append("\nrecordDate: ").append(getRecordDateString());
        builder.append("\nfluxFFTData: ").append(getFluxFFTData());
        builder.append("\nfluxTWFData: ").append(getFluxTWFData());
        builder.append("\nfluxBandwidth: ").append((getBandwidth() != null) ? getBandwidth().name().toUpperCase() : null);
        builder.append("\nfluxTWFSampleDurationInSeconds: ").append(getTWFSampleDurationInSeconds());
        builder.append("\ndeviceStatus: ").append(getDeviceStatus().toString());
        builder.append("\nm4Status: ").append(getM4Status().toString());
        builder.append("\n");
        return builder.toString();
    }
    //endregion
}
