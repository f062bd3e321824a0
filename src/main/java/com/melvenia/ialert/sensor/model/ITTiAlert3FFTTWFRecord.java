/*
 * Parses an iAlert vibration record holding three axes of time waveform (TWF) and FFT samples,
 * followed by a timestamp, two status words and, on later revisions, a system structure block.
 * Static factories cut the raw record out of a bulk payload, validate it and build instances. For
 * revisions above 9, one device record is split into a low-band record (ordering 1) and a
 * high-band record (ordering 2); the two share an fftRelationship key and reference each other
 * through ffts. setOrdering fixes the per-axis size and recomputes the instance offsets, so it
 * must run before any getter that reads those offsets. Getters decode lazily and cache their
 * results: raw bytes become g-scaled FFT and TWF lists, FFT options come from the M4 status or the
 * system structure, and velocity FFT is derived from the g FFT and the bin size.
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

//Data Structure for iAlert FFT/TWF records (hardware/software revision <= 9). Axis values are 16 bit ints
//
//0 - 8191 = TWF X axis
//8192 - 16383 = FFT X axis
//16384 - 24575 = TWF Y axis
//24576 - 32767 = FFT Y axis
//32768 - 40959 = TWF Z axis
//40960 - 49151 = FFT Z axis
//49152 = iAlert timestamp (Unsigned 32 bit, little endian)
//49156 = Status flag (Unsigned 16 bit)
//49158 = M4 Status flag (Unsigned 16 bit)
//
//Later revisions split every axis section into a low band part and a high band part (see recordWithData),
//followed by the timestamp, the status flags and the system structure record.

public class ITTiAlert3FFTTWFRecord extends ITTiAlert3TimestampedRecord {

    /**
     * Byte length of each of the six axis sections in the unsplit layout, which gives 8192 / 2 =
     * 4096 16-bit samples per section.
     */
    private static final int recordSizePerAxisInitial = 8192;

    /**
     * Offsets in the unsplit layout: 49152 = 6 × 8192, so the trailing fields begin right after
     * the six sections. areDataValid and the split in recordWithData use these offsets for every
     * revision, because the raw record keeps this shape until it is split.
     */
    private static final int TIMESTAMP_POSITION_INITIAL = 49152;
    private static final int STATUS_POSITION_INITIAL = 49156;
    private static final int M4_STATUS_OFFSET_INITIAL = 49158;

    /**
     * Start of each section in the unsplit layout, each 8192 bytes after the previous one;
     * recordWithData copies from these offsets when splitting.
     */
    private static final int TWF_POSITION_X_INITIAL = 0;
    private static final int FFT_POSITION_X_INITIAL = 8192;
    private static final int TWF_POSITION_Y_INITIAL = 16384;
    private static final int FFT_POSITION_Y_INITIAL = 24576;
    private static final int TWF_POSITION_Z_INITIAL = 32768;
    private static final int FFT_POSITION_Z_INITIAL = 40960;

    private static final int FFT_SPLIT_BAND_POSITION = 3200;
    /**
     * Each 8192-byte section is split into its first 3200 bytes (low part, ordering 1) and the
     * remaining 4992 bytes (high part, ordering 2); 3200 + 4992 = 8192, so every section byte
     * lands in one of the two records.
     */
    private static final int recordSizeForLowFFTPerAxis = 3200;
    private static final int recordSizeForHighFFTPerAxis = 4992;

    /**
     * Values derived from getFftOption and cached on the first non-null result; while no FFT
     * option is available they stay null and are recomputed on each call.
     */
    private Double binRange;
    private Integer startPoint;
    private Integer endPoint;
    private Double startFrequency;
    private Double endFrequency;
    private String fftRelationship;

    /**
     * 0 until setOrdering runs; 1 marks the low-band record and 2 the high-band record of a split
     * pair. It selects the per-axis size, the FFT option, the bandwidth and the timestamp
     * adjustment.
     */
    private int ordering;
    /**
     * Velocity FFT lists, computed on first access from the g FFT lists and the bin size.
     */
    private ArrayList<Float> fftDataX;
    private ArrayList<Float> fftDataY;
    private ArrayList<Float> fftDataZ;

    /**
     * FFT in g, parsed from the record bytes or, for streaming records, computed from the time
     * waveform.
     */
    private ArrayList<Float> gFFTDataX;
    private ArrayList<Float> gFFTDataY;
    private ArrayList<Float> gFFTDataZ;

    /**
     * Time waveform in g: signed 16-bit raw samples scaled by the accelerometer range option.
     */
    private ArrayList<Double> timeDomainDataX;
    private ArrayList<Double> timeDomainDataY;
    private ArrayList<Double> timeDomainDataZ;

    /**
     * Bandwidth, device status and M4 status are decoded from the record on first access and
     * cached.
     */
    private ITTiAlert3Bandwidth bandwidth;

    private ITTiAlert3DeviceStatus deviceStatus;
    private ITTiAlert3M4Status m4Status;

    private ITTFFTOption fftOption;

    /**
     * For a split pair, the related records. The low-band record holds a copy of itself and the
     * live high-band record; the high-band record holds copies of both. Stays null for unsplit
     * records.
     */
    private List<ITTiAlert3FFTTWFRecord> ffts;

    /**
     * Decoded lazily from the record tail. The regular structure exists only above revision 9; the
     * OHS one exists only on OHS devices.
     */
    private ITTiAlert3SystemStructure systemStructure;
    private ITTiAlert3OHSSystemStructure OHSSystemStructure;

    /**
     * Set only by the streaming factories. It switches the offsets to a three-section, TWF-only
     * layout and switches FFT, bandwidth and duration to their streaming rules.
     */
    private boolean fromAccelerationStreaming = false;
    private int samplesPerSecondDuringStreaming;
    private int durationInSecondsDuringStreaming;

    /**
     * Bytes per axis section in this instance's recordData: 3200 or 4992 for split records,
     * derived from the data length for streaming records, and 0 for revision 9 and below, whose
     * getters use the fixed constants instead.
     */
    private int recordSizePerAxis;

    /**
     * Instance offsets computed by setAppropriatePositions from recordSizePerAxis. All stay 0
     * until setOrdering is called; getters on split and streaming records read them.
     */
    private int TIMESTAMP_POSITION;
    private int STATUS_POSITION;
    private int M4_STATUS_OFFSET;

    private int TWF_POSITION_X;
    private int FFT_POSITION_X;
    private int TWF_POSITION_Y;
    private int FFT_POSITION_Y;
    private int TWF_POSITION_Z;
    private int FFT_POSITION_Z;

    private int SYSTEM_STRUCTURE_OFFSET;
    private int OHS_SYSTEM_STRUCTURE_OFFSET;

    /**
     * Package-private; instances come from the static factories, which set data, runtime and
     * packet interface before the record is used.
     */
    ITTiAlert3FFTTWFRecord() {
        // no args
    }

    /**
     * Cuts data into consecutive chunks of recordLength bytes with the inherited splitter and
     * keeps only chunks that pass areDataValid, i.e. chunks of exactly recordLength bytes whose
     * timestamp is neither 0 nor all ones. It builds one record per kept chunk. Above revision 9
     * each result is the low-band record, with its high-band partner reachable through getFfts.
     * Empty input gives an empty list.
     */
    static List<ITTiAlert3FFTTWFRecord> recordsWithData(
            byte[] data,
            long iAlertRuntime,
            Date iAlertRuntimeDate,
            ITTiAlert3AdvertisingPacketInterface packetInterface) {

        List<byte[]> chunks = itt_splitIntoChunksOfSize(
                data,
                ITTiAlert3FFTTWFRecord.recordLength(packetInterface));
        List<ITTiAlert3FFTTWFRecord> records = new ArrayList<>();

        if (!chunks.isEmpty()) {
            for (byte[] chunk : chunks) {
                if (ITTiAlert3FFTTWFRecord.areDataValid(chunk, iAlertRuntime, packetInterface)) {
                    ITTiAlert3FFTTWFRecord record = ITTiAlert3FFTTWFRecord.recordWithData(chunk, iAlertRuntime, iAlertRuntimeDate, packetInterface);
                    records.add(record);
                }
            }
        }

        return records;
    }

    /**
     * Skips bulkDataHeaderLength header bytes and takes the next recordLength bytes as the record.
     * It then either wraps those bytes directly (revision 9 and below) or splits them into a
     * low-band and high-band pair. Bytes after the record are read as an RSSI and stored on
     * packetInterface. Returns the unsplit record or the low-band record.
     */
    public static ITTiAlert3FFTTWFRecord recordWithData(
            byte[] data,
            long iAlertRuntime,
            Date iAlertRuntimeDate,
            ITTiAlert3AdvertisingPacketInterface packetInterface) {

        final int recordNumberBytes = packetInterface.bulkDataHeaderLength();
        ITTiAlert3FFTTWFRecord record;
        // If data ends before header plus record length, copyOfRange pads the missing tail with
        // zero bytes instead of failing, as long as the header offset lies within data.
        byte[] _data  = Arrays.copyOfRange(data, recordNumberBytes, recordNumberBytes + recordLength(packetInterface) );

        // Revision 9 and below keeps the record whole. Ordering stays 0, and getters read at the
        // fixed constant offsets.
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {

            record = new ITTiAlert3FFTTWFRecord();
            record.setRecordData(_data);
            record.setiAlertRuntime(iAlertRuntime);
            record.setiAlertRuntimeDate(iAlertRuntimeDate);
            record.setPacketInterface(packetInterface);

        } else { // Above 9 causes splitting records

            // The low-band buffer holds six 3200-byte parts (19200 bytes) plus the tail copied
            // from 49152; the high-band buffer holds six 4992-byte parts (29952 bytes) plus the
            // same tail. For a 49380-byte record the tail is 228 bytes, which gives buffers of
            // 19428 and 30180 bytes.
            byte[] _data1 = new byte[recordLength(packetInterface) - 29952];
            // The high parts start 3200 bytes into each section (0+3200, 8192+3200 = 11392, and so
            // on up to 40960+3200 = 44160) and are packed back to back at multiples of 4992. Each
            // tail is placed at 6 × the per-axis size (19200 or 29952), which is exactly where
            // setOrdering later computes TIMESTAMP_POSITION.
            byte[] _data2 = new byte[recordLength(packetInterface) - 19200];


            // record 1, low band part of every section

            // TWF X
            System.arraycopy(_data, TWF_POSITION_X_INITIAL, _data1, 0, recordSizeForLowFFTPerAxis);
            // FFT X
            System.arraycopy(_data, FFT_POSITION_X_INITIAL, _data1, 3200, recordSizeForLowFFTPerAxis);

            // TWF Y
            System.arraycopy(_data, TWF_POSITION_Y_INITIAL, _data1, 6400, recordSizeForLowFFTPerAxis);
            // FFT Y
            System.arraycopy(_data, FFT_POSITION_Y_INITIAL, _data1, 9600, recordSizeForLowFFTPerAxis);

            // TWF Z
            System.arraycopy(_data, TWF_POSITION_Z_INITIAL, _data1, 12800, recordSizeForLowFFTPerAxis);

            // FFT Z
            System.arraycopy(_data, FFT_POSITION_Z_INITIAL, _data1, 16000, recordSizeForLowFFTPerAxis);

            // Additional Status data beyond Fft and Twf
            System.arraycopy(_data, TIMESTAMP_POSITION_INITIAL, _data1, 19200, recordLength(packetInterface) - TIMESTAMP_POSITION_INITIAL);


            // record 2, high band part of every section

            // TWF X
            System.arraycopy(_data, 3200, _data2, 0, recordSizeForHighFFTPerAxis);

            // FFT X
            System.arraycopy(_data, 11392, _data2, 4992, recordSizeForHighFFTPerAxis);

            // TWF Y
            System.arraycopy(_data, 19584, _data2, 9984, recordSizeForHighFFTPerAxis);

            // FFT Y
            System.arraycopy(_data, 27776, _data2, 14976, recordSizeForHighFFTPerAxis);

            // TWF Z
            System.arraycopy(_data, 35968, _data2, 19968, recordSizeForHighFFTPerAxis);

            // FFT Z
            System.arraycopy(_data, 44160, _data2, 24960, recordSizeForHighFFTPerAxis);

            // Additional Status data beyond Fft and Twf
            System.arraycopy(_data, TIMESTAMP_POSITION_INITIAL, _data2, 29952, recordLength(packetInterface) - TIMESTAMP_POSITION_INITIAL);


            // Both records share the same runtime, runtime date and packet interface; only their
            // bytes and ordering differ.
            record = new ITTiAlert3FFTTWFRecord();
            record.setRecordData(_data1);
            record.setiAlertRuntime(iAlertRuntime);
            record.setiAlertRuntimeDate(iAlertRuntimeDate);
            record.setPacketInterface(packetInterface);


            ITTiAlert3FFTTWFRecord record2 = new ITTiAlert3FFTTWFRecord();
            record2.setRecordData(_data2);
            record2.setiAlertRuntime(iAlertRuntime);
            record2.setiAlertRuntimeDate(iAlertRuntimeDate);
            record2.setPacketInterface(packetInterface);


            // setOrdering must run before the timestamp is read below, because it sets
            // recordSizePerAxis and TIMESTAMP_POSITION. With ordering 1 the timestamp comes from
            // offset 3200 × 6 = 19200.
            record.setOrdering(1); // Ordering 1
            record2.setOrdering(2); // Ordering 2
            // Built from the low-band timestamp, which carries no ordering offset. Both records
            // therefore get the same key, even though getiAlertTimestamp on the high-band record
            // returns a value one larger.
            String fftRel = packetInterface.getiAlertID() + "-" + record.getiAlertTimestamp();
            record.setFftRelationship(fftRel);
            record2.setFftRelationship(fftRel);

            // recordCopy carries data, runtime, packet interface, ordering and fftRelationship but
            // leaves ffts null, so each copy ends the chain of references. The low-band list holds
            // the live high-band record, whose own list holds only copies.
            ITTiAlert3FFTTWFRecord record3_2 = record.recordCopy();
            ITTiAlert3FFTTWFRecord record4_2 = record2.recordCopy();
            List<ITTiAlert3FFTTWFRecord> ffts3 = new ArrayList<>();
            ffts3.add(record3_2);
            ffts3.add(record2);
            record.setFfts(ffts3);
            List<ITTiAlert3FFTTWFRecord> ffts4 = new ArrayList<>();
            ffts4.add(record3_2);
            ffts4.add(record4_2);
            record2.setFfts(ffts4);

        }

        // Bytes beyond header plus record are taken as a little-endian signed 32-bit RSSI, read
        // from the first 4 of them and written to packetInterface whichever branch ran. With 1 to
        // 3 extra bytes, copyOfRange pads the rest with zeros.
        if (data.length > (recordLength(packetInterface) + recordNumberBytes)) {
            int startOfRssiBytes = recordNumberBytes + recordLength(packetInterface);
            int endOfRssiBytes = startOfRssiBytes + ParserHelper.signedInt32Size();
            byte[] rssiData = Arrays.copyOfRange(data, startOfRssiBytes, endOfRssiBytes);
            //little endian int32 bit value
            int rssi = (int) ParserHelper.parseLittleEndian32BitInt(rssiData);
            packetInterface.setRssi(rssi);
        }


        return record;
    }

    /**
     * Uses data as the record bytes with no header stripping, no length check, no splitting and no
     * RSSI read; both revision branches build the record the same way. Ordering stays 0, so the
     * instance offsets stay 0 until setOrdering is called.
     */
    public static ITTiAlert3FFTTWFRecord recordWithNoHeaderData(
            byte[] data,
            long iAlertRuntime,
            Date iAlertRuntimeDate,
            ITTiAlert3AdvertisingPacketInterface packetInterface) {

        ITTiAlert3FFTTWFRecord record;

        if (packetInterface.getHardwareSoftwareRevision() <= 9) {

            record = new ITTiAlert3FFTTWFRecord();
            record.setRecordData(data);
            record.setiAlertRuntime(iAlertRuntime);
            record.setiAlertRuntimeDate(iAlertRuntimeDate);
            record.setPacketInterface(packetInterface);

        } else {

            record = new ITTiAlert3FFTTWFRecord();
            record.setRecordData(data);
            record.setiAlertRuntime(iAlertRuntime);
            record.setiAlertRuntimeDate(iAlertRuntimeDate);
            record.setPacketInterface(packetInterface);

        }


        return record;
    }

    /**
     * Builds a record from an acceleration stream. It strips the header and derives the per-axis
     * size from what remains after the 4-byte timestamp, two 2-byte status words and the system
     * structure. The streaming flag is set before setOrdering so that the derived size is not
     * replaced by 3200. setOrdering runs before the timestamp is read for fftRelationship.
     */
    public static ITTiAlert3FFTTWFRecord recordWithDataFromStreaming(
            byte[] data,
            long iAlertRuntime,
            Date iAlertRuntimeDate,
            ITTiAlert3AdvertisingPacketInterface packetInterface,
            int samplesPerSecond,
            int durationInSeconds) {
        int dataInput = packetInterface.bulkDataHeaderLength();

        // Everything after the header is treated as the record; streaming payloads have no fixed
        // length check here.
        byte[] _data  = Arrays.copyOfRange(data, dataInput, data.length);
        ITTiAlert3FFTTWFRecord record = new ITTiAlert3FFTTWFRecord();
        record.setFromAccelerationStreaming(true);
        record.setSamplesPerSecondDuringStreaming(samplesPerSecond);
        record.setDurationInSecondsDuringStreaming(durationInSeconds);
        record.setRecordData(_data);
        record.setiAlertRuntime(iAlertRuntime);
        record.setiAlertRuntimeDate(iAlertRuntimeDate);
        record.setPacketInterface(packetInterface);

        // Example: if 3000 bytes remain after subtracting the trailing fields, each axis gets 1000
        // bytes. X then starts at 0, Y at 1000, Z at 2000 and the timestamp at 3000.
        int payloadSize = _data.length - ParserHelper.unsignedInt32Size() - ParserHelper.unsignedInt16Size() * 2 - ITTiAlert3SystemStructure.getSystemStructureDataLength();
        int singleAxisPayloadSize = payloadSize/3;
        record.setRecordSizePerAxis(singleAxisPayloadSize);
        // Besides marking the record, this computes the streaming offsets from the size set just
        // above; the size is kept because the streaming flag is already true.
        record.setOrdering(1);
        String fftRel = packetInterface.getiAlertID() + "-" + record.getiAlertTimestamp();
        record.setFftRelationship(fftRel);
        return record;
    }

    /**
     * Same as recordWithDataFromStreaming, but data carries no header, and no ordering or
     * fftRelationship is set. setAppropriatePositions is not reached here, so every offset stays 0
     * until setOrdering is called.
     */
    public static ITTiAlert3FFTTWFRecord recordWithNoHeaderDataFromStreaming(
            byte[] data,
            long iAlertRuntime,
            Date iAlertRuntimeDate,
            ITTiAlert3AdvertisingPacketInterface packetInterface,
            int samplesPerSecond,
            int durationInSeconds) {

        ITTiAlert3FFTTWFRecord record;

        record = new ITTiAlert3FFTTWFRecord();
        record.setFromAccelerationStreaming(true);
        record.setSamplesPerSecondDuringStreaming(samplesPerSecond);
        record.setDurationInSecondsDuringStreaming(durationInSeconds);
        record.setRecordData(data);
        record.setiAlertRuntime(iAlertRuntime);
        record.setiAlertRuntimeDate(iAlertRuntimeDate);
        record.setPacketInterface(packetInterface);

        int payloadSize = data.length - ParserHelper.unsignedInt32Size() - ParserHelper.unsignedInt16Size() * 2 - ITTiAlert3SystemStructure.getSystemStructureDataLength();
        int singleAxisPayloadSize = payloadSize/3;
        record.setRecordSizePerAxis(singleAxisPayloadSize);

        return record;
    }

    /**
     * After the base response-record checks, reads an unsigned 32-bit timestamp from the first 4
     * bytes and rejects 0 and 4294967295, the value with all 32 bits set.
     */
    public static boolean areDataValid(byte[] data) {
        boolean baseTestsPass = ITTiAlert3ResponseRecord.areDataValid(data);
        if (baseTestsPass) {
            long ts = ParserHelper.parseUnsignedInt(Arrays.copyOfRange(data, 0, 4));
            return ts != 4294967295L && ts != 0;
        }
        return false;
    }

    /**
     * Validation for a full raw record: after the base checks, the length must equal recordLength
     * exactly, and the little-endian timestamp at 49152 must be neither 0 nor all ones. Offset
     * 49152 applies to every revision because this check runs before any split.
     */
    public static boolean areDataValid(byte[] data, long iAlertRuntime, ITTiAlert3AdvertisingPacketInterface packetInterface) {
        boolean baseTestsPass = ITTiAlert3ResponseRecord.areDataValid(data);
        if (baseTestsPass) {
            if (data.length != ITTiAlert3FFTTWFRecord.recordLength(packetInterface)) {
                return false;
            } else {
                long timestamp = ParserHelper.parseLittleEndian32BitUInt(
                        Arrays.copyOfRange(data, TIMESTAMP_POSITION_INITIAL, TIMESTAMP_POSITION_INITIAL + ParserHelper.unsignedInt32Size())
                );
                return (timestamp != 4294967295L && timestamp != 0);
            }
        }
        return false;

    }

    /**
     * The OHS check comes first, so an OHS device gets 49408 bytes whatever its revision. Other
     * devices get 49160 = 6 × 8192 + 4 + 2 + 2 for revision 9 and below, or 49380 above.
     */
    static int recordLength(ITTiAlert3AdvertisingPacketInterface packetInterface) {
        int length;

        if (packetInterface.isIAlert3OHS()) {
            length = 49408;
        } else {
            length = (packetInterface.getHardwareSoftwareRevision() <= 9) ? 49160 : 49380;
        }
        return length;
    }

    /**
     * Reads the unsigned little-endian timestamp at the offset of the active layout. Streaming
     * records use TIMESTAMP_POSITION, which is 0 until setOrdering has run.
     */
    @Override
    public long getiAlertTimestamp() {
        if (fromAccelerationStreaming) {
            return this.getUnsignedInt32ValueWithOffset(TIMESTAMP_POSITION);
        }
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            return getUnsignedInt32ValueWithOffset(ITTiAlert3FFTTWFRecord.TIMESTAMP_POSITION_INITIAL);
        } else {
            int orderOffSet = getOrdering() == 1 ? 0 : 1; // Keeps the timestamps of the two split records distinct
            // Example: a stored timestamp of 1000 reads as 1000 on the low-band record and 1001 on
            // the high-band record. A record left at ordering 0 above revision 9 also gets the
            // added 1.
            return getUnsignedInt32ValueWithOffset(TIMESTAMP_POSITION) + orderOffSet;
        }
    }

    public boolean isFromAccelerationStreaming() {
        return fromAccelerationStreaming;
    }

    void setFromAccelerationStreaming(boolean fromAccelerationStreaming) {
        this.fromAccelerationStreaming = fromAccelerationStreaming;
    }

    public int getSamplesPerSecondDuringStreaming() {
        return samplesPerSecondDuringStreaming;
    }

    void setSamplesPerSecondDuringStreaming(int samplesPerSecondDuringStreaming) {
        this.samplesPerSecondDuringStreaming = samplesPerSecondDuringStreaming;
    }

    public int getDurationInSecondsDuringStreaming() {
        return durationInSecondsDuringStreaming;
    }

    void setDurationInSecondsDuringStreaming(int durationInSecondsDuringStreaming) {
        this.durationInSecondsDuringStreaming = durationInSecondsDuringStreaming;
    }

    public String getFftRelationship() {
        return fftRelationship;
    }

    public void setFftRelationship(String fftRelationship) {
        this.fftRelationship = fftRelationship;
    }

    /**
     * Returns null for revision 9 and below. Otherwise it decodes the structure once from
     * SYSTEM_STRUCTURE_OFFSET, 8 bytes past the timestamp, and caches it; the offset is only
     * meaningful after setOrdering.
     */
    public ITTiAlert3SystemStructure getSystemStructure() {
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            return null;
        }
        if (systemStructure == null) {
            final byte[] systemStructureData = Arrays.copyOfRange(recordData, SYSTEM_STRUCTURE_OFFSET, SYSTEM_STRUCTURE_OFFSET + ITTiAlert3SystemStructure.getSystemStructureDataLength());
            systemStructure = ITTiAlert3SystemStructure.recordWithData(systemStructureData, packetInterface, this.getRecordDate());
        }
        return systemStructure;
    }

    //If OHS device, get the OHS system structure
    public ITTiAlert3OHSSystemStructure getOHSSystemStructure() {
        if (!packetInterface.isIAlert3OHS()) {
            return null;
        }
        // The OHS structure lies right after the regular system structure, at
        // SYSTEM_STRUCTURE_OFFSET plus that structure's length; it is decoded once and cached.
        if (OHSSystemStructure == null) {
            final byte[] systemStructureData = Arrays.copyOfRange(recordData, OHS_SYSTEM_STRUCTURE_OFFSET, OHS_SYSTEM_STRUCTURE_OFFSET + ITTiAlert3OHSSystemStructure.getOHSSystemStructureDataLength());
            OHSSystemStructure = ITTiAlert3OHSSystemStructure.recordWithData(systemStructureData, packetInterface, this.getRecordDate());
        }
        return OHSSystemStructure;
    }

    public List<ITTiAlert3FFTTWFRecord> getFfts() {
        return ffts;
    }

    public void setFfts(List<ITTiAlert3FFTTWFRecord> ffts) {
        this.ffts = ffts;
    }

    /**
     * Chooses the FFT option once and caches it. Streaming records generate one from sample rate
     * and duration. Ordering 1 takes the low option and ordering 2 the high option: from the M4
     * status, cast to the vibration type, on non-OHS devices, or from the system structure
     * settings on OHS devices. Ordering 0 yields null, and a null result is recomputed on the next
     * call.
     */
    public ITTFFTOption getFftOption() {
        if (fftOption == null) {
            if (fromAccelerationStreaming) {
                fftOption = ITTFFTOption.generateFftOptionForAccelerationStreaming(samplesPerSecondDuringStreaming, durationInSecondsDuringStreaming);
            } else if (this.getOrdering() == 1) {
                //If OHS, get information from system structure
                if (!packetInterface.isIAlert3OHS()) {
                    fftOption = ((ITTiAlert3VibrationM4Status) this.getM4Status()).getLowFftOption();
                } else if (this.getSystemStructure() != null) {
                    fftOption = this.getSystemStructure().getFftOptionSettings().getLowFftOption();
                }
            } else if (this.getOrdering() == 2) {
                //If OHS, get information from system structure
                if (!packetInterface.isIAlert3OHS()) {
                    fftOption = ((ITTiAlert3VibrationM4Status) this.getM4Status()).getHighFftOption();
                } else if (this.getSystemStructure() != null) {
                    fftOption = this.getSystemStructure().getFftOptionSettings().getHighFftOption();
                }
            }
        }
        return fftOption;
    }

    /**
     * Hz per bin of the FFT option; above revision 9, getFFTBinSize returns this value for the
     * velocity conversion.
     */
    public Double getBinRange() {
        if (binRange == null) {
            binRange = (getFftOption() != null) ? Double.valueOf(getFftOption().getHzPerBin()) : null;
        }
        return binRange;
    }

    /**
     * The start and end bins and frequencies are all taken from the X-axis values of the FFT
     * option, for every axis.
     */
    public Integer getStartPoint() {
        if (startPoint == null) {
            startPoint = (getFftOption() != null) ? Integer.valueOf(getFftOption().getStartBinForX()) : null;
        }
        return startPoint;
    }

    public Integer getEndPoint() {
        if (endPoint == null) {
            endPoint = (getFftOption() != null) ? Integer.valueOf(getFftOption().getEndBinForX()) : null;
        }
        return endPoint;
    }

    public Double getStartFrequency() {
        if (startFrequency == null) {
            startFrequency = (getFftOption() != null) ? getFftOption().getStartFrequencyForX() : null;
        }
        return startFrequency;
    }

    public Double getEndFrequency() {
        if (endFrequency == null) {
            endFrequency = (getFftOption() != null) ? getFftOption().getEndFrequencyForX() : null;
        }
        return endFrequency;
    }

    public int getOrdering() {
        return ordering;
    }

    /**
     * Also sets recordSizePerAxis to 3200 for ordering 1 or 4992 for ordering 2, unless the record
     * is streaming; any other value keeps the previous size. Every offset is then recomputed from
     * the size now in effect.
     */
    public void setOrdering(int ordering) {
        this.ordering = ordering;
        if (!fromAccelerationStreaming) {
            if (this.getOrdering() == 1) {
                this.setRecordSizePerAxis(ITTiAlert3FFTTWFRecord.recordSizeForLowFFTPerAxis);
            } else if (this.getOrdering() == 2) {
                this.setRecordSizePerAxis(ITTiAlert3FFTTWFRecord.recordSizeForHighFFTPerAxis);
            }
        }
        this.setAppropriatePositions();
    }

    private void setRecordSizePerAxis(int size) {
        recordSizePerAxis = size;
    }

    /**
     * Streaming layout: three TWF sections, then the timestamp, status (+4), M4 status (+6),
     * system structure (+8), and the OHS structure after that. Split layout: TWF and FFT alternate
     * per axis over six sections. With size 3200, for example, FFT X starts at 3200, TWF Z at
     * 12800 and the timestamp at 19200; with size 4992 the timestamp is at 29952.
     */
    private void setAppropriatePositions() {
        if (fromAccelerationStreaming) {
            TWF_POSITION_X = 0;
            TWF_POSITION_Y = recordSizePerAxis;
            TWF_POSITION_Z = recordSizePerAxis * 2;
            TIMESTAMP_POSITION = recordSizePerAxis * 3;
            STATUS_POSITION = recordSizePerAxis * 3 + 4;
            M4_STATUS_OFFSET = recordSizePerAxis * 3 + 6;
            SYSTEM_STRUCTURE_OFFSET = recordSizePerAxis * 3 + 8;
            OHS_SYSTEM_STRUCTURE_OFFSET = recordSizePerAxis * 3 + 8 + ITTiAlert3SystemStructure.getSystemStructureDataLength();
        } else {
            TWF_POSITION_X = 0;
            FFT_POSITION_X = recordSizePerAxis;
            TWF_POSITION_Y = recordSizePerAxis * 2;
            FFT_POSITION_Y = recordSizePerAxis * 3;
            TWF_POSITION_Z = recordSizePerAxis * 4;
            FFT_POSITION_Z = recordSizePerAxis * 5;

			TIMESTAMP_POSITION = recordSizePerAxis * 6;
			STATUS_POSITION = recordSizePerAxis * 6 + 4;
			M4_STATUS_OFFSET = recordSizePerAxis * 6 + 6;
			SYSTEM_STRUCTURE_OFFSET = recordSizePerAxis * 6 + 8;
			OHS_SYSTEM_STRUCTURE_OFFSET = recordSizePerAxis * 6 + 8 + ITTiAlert3SystemStructure.getSystemStructureDataLength();
		}

	}

    /**
     * Streaming records have no bandwidth. Revision 9 and below derives it from the device status
     * low-bandwidth flag; later revisions derive it from the ordering. The result is cached after
     * the first call.
     */
    public ITTiAlert3Bandwidth getBandwidth() {
        if (fromAccelerationStreaming) { return null; }
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            if (bandwidth == null) {
                bandwidth = ITTiAlert3Bandwidth.getBandwidthFromLowBandwidthSettingMode(this.getDeviceStatus().getInLowBandwidthSettingMode());
            }
        } else {
            if (bandwidth == null) {
                bandwidth = ITTiAlert3Bandwidth.getBandwidthFromFFTOrdering(this.getOrdering());
            }
        }
        return bandwidth;
    }

    /**
     * Decodes the unsigned 16-bit status word once, from 49156 on revision 9 and below or from
     * STATUS_POSITION otherwise, and combines it with the revision and device type.
     */
    public ITTiAlert3DeviceStatus getDeviceStatus() {
        if (deviceStatus == null) {
            int deviceStatusRawValue;
            if (packetInterface.getHardwareSoftwareRevision() <= 9) {
                deviceStatusRawValue = this.getUnsignedInt16ValueWithOffset(ITTiAlert3FFTTWFRecord.STATUS_POSITION_INITIAL);
            } else {
                deviceStatusRawValue = this.getUnsignedInt16ValueWithOffset(STATUS_POSITION);
            }
            deviceStatus = new ITTiAlert3DeviceStatus(
                    deviceStatusRawValue, this.getPacketInterface().getHardwareSoftwareRevision(), this.getPacketInterface().getDeviceType()
            );
        }
        return deviceStatus;
    }

    /**
     * Decodes the unsigned 16-bit M4 status once, from 49158 or from M4_STATUS_OFFSET. Its
     * accelerometer range option drives every g scaling below, and on non-OHS split records it
     * also supplies the FFT options.
     */
    public ITTiAlert3M4Status getM4Status() {
        if (m4Status == null) {
            int m4StatusRawValue;
            if (packetInterface.getHardwareSoftwareRevision() <= 9) {
                m4StatusRawValue = this.getUnsignedInt16ValueWithOffset(ITTiAlert3FFTTWFRecord.M4_STATUS_OFFSET_INITIAL);
            } else {
                m4StatusRawValue = this.getUnsignedInt16ValueWithOffset(M4_STATUS_OFFSET);
            }
            m4Status = ITTiAlert3M4Status.generateM4Status(
                    m4StatusRawValue, packetInterface.getDeviceType()
            );
        }
        return m4Status;
    }

    /**
     * Velocity FFT for X, computed once from the g FFT and the bin size through a fresh
     * UnitsManager.
     */
    public ArrayList<Float> getFftDataX() {
        if (fftDataX == null) {
            fftDataX = this.parseVFFTAxisX();
        }
        return fftDataX;
    }

    public ArrayList<Float> getFftDataY() {
        if (fftDataY == null) {
            fftDataY = this.parseVFFTAxisY();
        }
        return fftDataY;
    }

    public ArrayList<Float> getFftDataZ() {
        if (fftDataZ == null) {
            fftDataZ = this.parseVFFTAxisZ();
        }
        return fftDataZ;
    }

    /**
     * The Y and Z converters follow the same pattern. Above revision 9, getFFTBinSize is null when
     * no FFT option is available, and that null is handed to the converter as is.
     */
    private ArrayList<Float> parseVFFTAxisX() {
        UnitsManager unitsManager = this.unitsManager();
        return unitsManager.getVFFTFromGFFTData(getgFFTDataX(), getFFTBinSize());
    }

    private ArrayList<Float> parseVFFTAxisY() {
        UnitsManager unitsManager = this.unitsManager();
        return unitsManager.getVFFTFromGFFTData(getgFFTDataY(), getFFTBinSize());
    }

    private ArrayList<Float> parseVFFTAxisZ() {
        UnitsManager unitsManager = this.unitsManager();
        return unitsManager.getVFFTFromGFFTData(getgFFTDataZ(), getFFTBinSize());
    }

    /**
     * Streaming records compute the g FFT from the X time waveform; other records parse it from
     * the FFT X section. The result is cached once non-null.
     */
    public ArrayList<Float> getgFFTDataX() {
        if (gFFTDataX == null) {
            if (fromAccelerationStreaming) {
                UnitsManager unitsManager = this.unitsManager();
                gFFTDataX = unitsManager.getGFFTFromGTWFStreamingData(getTimeDomainDataX());
            } else {
                gFFTDataX = this.parseGFFTAxisX();
            }
        }
        return gFFTDataX;
    }

    public ArrayList<Float> getgFFTDataY() {
        if (gFFTDataY == null) {
            if (fromAccelerationStreaming) {
                UnitsManager unitsManager = this.unitsManager();
                gFFTDataY = unitsManager.getGFFTFromGTWFStreamingData(getTimeDomainDataY());
            } else {
                gFFTDataY = this.parseGFFTAxisY();
            }
        }
        return gFFTDataY;
    }

    public ArrayList<Float> getgFFTDataZ() {
        if (gFFTDataZ == null) {
            if (fromAccelerationStreaming) {
                UnitsManager unitsManager = this.unitsManager();
                gFFTDataZ = unitsManager.getGFFTFromGTWFStreamingData(getTimeDomainDataZ());
            } else {
                gFFTDataZ = this.parseGFFTAxisZ();
            }
        }
        return gFFTDataZ;
    }

    /**
     * Revision 9 and below reads 8192 bytes from offset 8192, giving 4096 samples. Later revisions
     * read recordSizePerAxis bytes from FFT_POSITION_X, giving 1600 samples on the low-band record
     * and 2496 on the high-band one. The unsigned counts are then scaled to g with the
     * accelerometer range option.
     */
    private ArrayList<Float> parseGFFTAxisX() {
        UnitsManager unitsManager = this.unitsManager();
        byte[] rawData;
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            rawData = Arrays.copyOfRange(recordData, FFT_POSITION_X_INITIAL, FFT_POSITION_X_INITIAL + ITTiAlert3FFTTWFRecord.recordSizePerAxisInitial);
        } else {
            rawData = Arrays.copyOfRange(recordData, FFT_POSITION_X, FFT_POSITION_X + recordSizePerAxis);
        }
        ArrayList<Float> parsedData = this.parseFFTAxisByteValues(rawData);
        return unitsManager.getGFFTFromRawData(parsedData, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    /**
     * Same as the X axis but for the Y section: offset 24576 in the unsplit layout, FFT_POSITION_Y
     * otherwise.
     */
    private ArrayList<Float> parseGFFTAxisY() {
        UnitsManager unitsManager = this.unitsManager();
        byte[] rawData;
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            rawData = Arrays.copyOfRange(recordData, FFT_POSITION_Y_INITIAL, FFT_POSITION_Y_INITIAL + ITTiAlert3FFTTWFRecord.recordSizePerAxisInitial);
        } else {
            rawData = Arrays.copyOfRange(recordData, FFT_POSITION_Y, FFT_POSITION_Y + recordSizePerAxis);
        }
        ArrayList<Float> parsedData = this.parseFFTAxisByteValues(rawData);
        return unitsManager.getGFFTFromRawData(parsedData, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    /**
     * Same as the X axis but for the Z section: offset 40960 in the unsplit layout, FFT_POSITION_Z
     * otherwise.
     */
    private ArrayList<Float> parseGFFTAxisZ() {
        UnitsManager unitsManager = this.unitsManager();
        byte[] rawData;
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            rawData = Arrays.copyOfRange(recordData, FFT_POSITION_Z_INITIAL, FFT_POSITION_Z_INITIAL + ITTiAlert3FFTTWFRecord.recordSizePerAxisInitial);
        } else {
            rawData = Arrays.copyOfRange(recordData, FFT_POSITION_Z, FFT_POSITION_Z + recordSizePerAxis);
        }
        ArrayList<Float> parsedData = this.parseFFTAxisByteValues(rawData);
        return unitsManager.getGFFTFromRawData(parsedData, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    /**
     * Reads each byte pair as an unsigned little-endian 16-bit value, so raw FFT values range from
     * 0 to 65535. An odd trailing byte is read with a zero second byte, because copyOfRange pads.
     * On an exception the error is logged and the values parsed so far are returned.
     */
    private ArrayList<Float> parseFFTAxisByteValues(byte[] fftValues) {
        //split every 2 bytes and parse as 16 bit int
        ArrayList<Float> parsedFFTData = new ArrayList<>();
        int i = 0;
        try {
            while (i < fftValues.length) {
                float value = (float) ParserHelper.parseLittleEndian16BitUInt(Arrays.copyOfRange(fftValues, i, i + 2));
                //Replace values that could not be parsed with zero
                if (Float.isNaN(value)) {
                    value = 0.0F;
                }
                parsedFFTData.add(value);
                i += 2;
            }
        } catch (Exception e) {
            ITTLogger.log(e.toString() + ": FFT parsing error");
        }
        return parsedFFTData;
    }

    /**
     * Time waveform in g for each axis, parsed on first access and cached.
     */
    public ArrayList<Double> getTimeDomainDataX() {
        if (timeDomainDataX == null) {
            timeDomainDataX = this.parseTWFAxisX();
        }
        return timeDomainDataX;
    }

    public ArrayList<Double> getTimeDomainDataY() {
        if (timeDomainDataY == null) {
            timeDomainDataY = this.parseTWFAxisY();
        }
        return timeDomainDataY;
    }

    public ArrayList<Double> getTimeDomainDataZ() {
        if (timeDomainDataZ == null) {
            timeDomainDataZ = this.parseTWFAxisZ();
        }
        return timeDomainDataZ;
    }

    /**
     * Uncached diagnostic view of the Z waveform. The map holds the raw bytes, the signed samples,
     * the TWF scale, and the samples scaled with the streaming conversion, which this method
     * applies to every record type.
     */
    public HashMap<String, Object> getTimeDomainDataZForTesting() {
        HashMap<String, Object> returnMap = new HashMap<>();
        UnitsManager unitsManager = this.unitsManager();
        byte[] rawData;
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            rawData = Arrays.copyOfRange(recordData, TWF_POSITION_Z_INITIAL, TWF_POSITION_Z_INITIAL + ITTiAlert3FFTTWFRecord.recordSizePerAxisInitial);
        } else {
            rawData = Arrays.copyOfRange(recordData, TWF_POSITION_Z, TWF_POSITION_Z + recordSizePerAxis);
        }
        returnMap.put("raw", rawData);
        ArrayList<Double> parsedTWF = this.parseTWFAxisByteValues(rawData);
        returnMap.put("parsed", parsedTWF);

        returnMap.put("twfScale", this.getM4Status().getDigitalAccelerometerRangeOption().getTwfScale());
        ArrayList<Double> parsedData = unitsManager.getGTWFFromRawStreamingData(parsedTWF, this.getM4Status().getDigitalAccelerometerRangeOption());
        returnMap.put("scaled", parsedData);

        return returnMap;
    }

    /**
     * Revision 9 and below uses the bin size of the bandwidth; later revisions use the FFT
     * option's Hz per bin, which can be null.
     */
    public Double getFFTBinSize() {
        if (this.packetInterface.getHardwareSoftwareRevision() <= 9) {
            return (double) this.getBandwidth().getFFTBinSize();
        }
        return this.getBinRange();
    }

    /**
     * Streaming records report their configured duration, and revision 9 and below asks the
     * bandwidth. Later revisions map the FFT option id through a fixed table per band. On the low
     * band, ids 0 to 3 give 0.1953125, 0.390625, 0.78125 and 1.5625 seconds, each double the last.
     * On the high band, ids 0 to 2 give 0.15234375, 0.3046875 and 0.609375. Any other id or
     * ordering, or a missing option, gives null.
     */
    public Double getTWFSampleDurationInSeconds() {
        if (fromAccelerationStreaming) {
            return (double) durationInSecondsDuringStreaming;
        }
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            return this.getBandwidth().getTWFTime();
        }
        if (this.getOrdering() == 1 && getFftOption() != null) {
            if (getFftOption().getFftOptionId() == 0) {
                return  0.1953125;
            } else if (getFftOption().getFftOptionId() == 1) {
                return 0.390625;
            } else if (getFftOption().getFftOptionId() == 2) {
                return 0.78125;
            } else if (getFftOption().getFftOptionId() == 3) {
                return 1.5625;
            }
        } else if (this.getOrdering() == 2 && getFftOption() != null) {
            if (getFftOption().getFftOptionId() == 0) {
                return 0.15234375;
            } else if (getFftOption().getFftOptionId() == 1) {
                return 0.3046875;
            } else if (getFftOption().getFftOptionId() == 2) {
                return 0.609375;
            }
        }

        return null;
    }

    /**
     * Reads the X TWF section (8192 bytes at 0 in the unsplit layout, otherwise recordSizePerAxis
     * bytes at TWF_POSITION_X) as signed 16-bit samples. The samples are then scaled to g with the
     * regular or the streaming conversion, depending on how the record was built.
     */
    private ArrayList<Double> parseTWFAxisX() {
        UnitsManager unitsManager = this.unitsManager();
        byte[] rawData;
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            rawData = Arrays.copyOfRange(recordData, TWF_POSITION_X_INITIAL, TWF_POSITION_X_INITIAL + ITTiAlert3FFTTWFRecord.recordSizePerAxisInitial);
        } else {
            rawData = Arrays.copyOfRange(recordData, TWF_POSITION_X, TWF_POSITION_X + recordSizePerAxis);
        }
        ArrayList<Double> parsedData = this.parseTWFAxisByteValues(rawData);
        if (!fromAccelerationStreaming) {
            return unitsManager.getGTWFFromRawData(parsedData, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
        return unitsManager.getGTWFFromRawStreamingData(parsedData, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    private ArrayList<Double> parseTWFAxisY() {
        UnitsManager unitsManager = this.unitsManager();
        byte[] rawData;
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            rawData = Arrays.copyOfRange(recordData, TWF_POSITION_Y_INITIAL, TWF_POSITION_Y_INITIAL + ITTiAlert3FFTTWFRecord.recordSizePerAxisInitial);
        } else {
            rawData = Arrays.copyOfRange(recordData, TWF_POSITION_Y, TWF_POSITION_Y + recordSizePerAxis);
        }
        ArrayList<Double> parsedData = this.parseTWFAxisByteValues(rawData);
        if (!fromAccelerationStreaming) {
            return unitsManager.getGTWFFromRawData(parsedData, this.getM4Status().getDigitalAccelerometerRangeOption());
        } else {
            return unitsManager.getGTWFFromRawStreamingData(parsedData, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
    }

    private ArrayList<Double> parseTWFAxisZ() {
        UnitsManager unitsManager = this.unitsManager();
        byte[] rawData;
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            rawData = Arrays.copyOfRange(recordData, TWF_POSITION_Z_INITIAL, TWF_POSITION_Z_INITIAL + ITTiAlert3FFTTWFRecord.recordSizePerAxisInitial);
        } else {
            rawData = Arrays.copyOfRange(recordData, TWF_POSITION_Z, TWF_POSITION_Z + recordSizePerAxis);
        }
        ArrayList<Double> parsedData = this.parseTWFAxisByteValues(rawData);
        if (!fromAccelerationStreaming) {
            return unitsManager.getGTWFFromRawData(parsedData, this.getM4Status().getDigitalAccelerometerRangeOption());
        } else {
            return unitsManager.getGTWFFromRawStreamingData(parsedData, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
    }

    /**
     * Like parseFFTAxisByteValues but signed, so samples range from -32768 to 32767. On an
     * exception it logs the error and returns the samples parsed so far.
     */
    private ArrayList<Double> parseTWFAxisByteValues(byte[] twfValues) {
        //split every 2 bytes and parse as 16 bit int
        ArrayList<Double> parsedTWFData = new ArrayList<>();
        int i = 0;
        try {
            while (i < twfValues.length) {
                double value = (double) ParserHelper.parseLittleEndian16BitInt(Arrays.copyOfRange(twfValues, i, i + 2));
                //Replace values that could not be parsed with zero
                if (Double.isNaN(value)) {
                    value = 0.0;
                }
                parsedTWFData.add(value);
                i += 2;
            }
        } catch (Exception e) {
            ITTLogger.log(e.toString() + ": TWF parsing error");
        }
        return parsedTWFData;
    }

    /**
     * A new UnitsManager bound to this packet interface is made on each call, so no instance is
     * shared between conversions.
     */
    private UnitsManager unitsManager() {
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(packetInterface);
        return unitsManager;
    }

    /**
     * Little-endian field readers over recordData. Each copies the bytes at the offset and hands
     * them to ParserHelper. Bytes past the end come back as zeros, and an offset beyond the array
     * length throws.
     */
    private int getUnsignedInt16ValueWithOffset(int offset) {
        byte[] binaryValue = Arrays.copyOfRange(recordData, offset, offset + ParserHelper.unsignedInt16Size() );
        return ParserHelper.parseLittleEndian16BitUInt(binaryValue);
    }

    private int getSignedInt16ValueWithOffset(int offset) {
        byte[] binaryValue = Arrays.copyOfRange(recordData, offset, offset + ParserHelper.signedInt16Size() );
        return ParserHelper.parseLittleEndian16BitInt(binaryValue);
    }

    private long getUnsignedInt32ValueWithOffset(int offset) {
        byte[] binaryValue = Arrays.copyOfRange(recordData, offset, offset + ParserHelper.unsignedInt32Size() );
        return ParserHelper.parseLittleEndian32BitUInt(binaryValue);
    }

    /**
     * Two records are equal when their hash codes match. Computing a hash decodes the timestamp
     * and all six FFT and TWF lists, so a comparison triggers full parsing of both records.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof ITTiAlert3FFTTWFRecord)) return false;

        ITTiAlert3FFTTWFRecord o = (ITTiAlert3FFTTWFRecord) other;
        return (this.hashCode() == o.hashCode());
    }

    /**
     * Hashes the timestamp and the velocity FFT and time waveform lists of all three axes. Because
     * the timestamp includes the ordering offset, the two halves of a split pair hash differently.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                getiAlertTimestamp(),
                getFftDataX(),
                getFftDataY(),
                getFftDataZ(),
                getTimeDomainDataX(),
                getTimeDomainDataY(),
                getTimeDomainDataZ()
        );
    }

    /**
     * Builds a new record over the same recordData reference, runtime and packet interface, then
     * re-applies ordering, which recomputes size and offsets, and the relationship key. ffts, the
     * streaming flag, the streaming parameters and every cached value are not carried over, so the
     * copy decodes afresh and uses the non-streaming layout.
     */
    public ITTiAlert3FFTTWFRecord recordCopy() {
        ITTiAlert3FFTTWFRecord newRecord = new ITTiAlert3FFTTWFRecord();
        newRecord.setRecordData(this.recordData);
        newRecord.setiAlertRuntime(this.iAlertRuntime);
        newRecord.setiAlertRuntimeDate(this.iAlertRuntimeDate);
        newRecord.setPacketInterface(this.packetInterface);
        newRecord.setOrdering(this.ordering);
        newRecord.setFftRelationship(this.fftRelationship);

        return newRecord;
    }

    /**
     * Builds a map of every derived value through an anonymous HashMap subclass whose initializer
     * runs the puts, so a call decodes all axes and structures. System structures, bandwidth and
     * range option map to null when absent.
     */
    public Map<String, Object> toMap() {
        return new HashMap<String, Object>() {
            {
                put("timestamp", getiAlertTimestamp());
                put("binRange", getBinRange());
                put("startPoint", getStartPoint());
                put("endPoint", getEndPoint());
                put("startFrequency", getStartFrequency());
                put("endFrequency", getEndFrequency());
                put("fftRelationship", getFftRelationship());
                put("ordering", getOrdering());
                put("systemStructure", getSystemStructure() != null ? getSystemStructure().toMap() : null);
                put("ohsSystemStructure", getOHSSystemStructure() != null ? getOHSSystemStructure().toMap() : null);
                put("ffts", getFfts());
                put("recordDate", getRecordDateString());
                put("fftDataX", getFftDataX());
                put("fftDataY", getFftDataY());
                put("fftDataZ", getFftDataZ());
                put("gFFTX", getgFFTDataX());
                put("gFFTY", getgFFTDataY());
                put("gFFTZ", getgFFTDataZ());
                put("timeDomainDataX", getTimeDomainDataX());
                put("timeDomainDataY", getTimeDomainDataY());
                put("timeDomainDataZ", getTimeDomainDataZ());
                // Stored as the upper-cased enum constant name, not the enum itself.
                put("bandwidth", getBandwidth() != null ? getBandwidth().name().toUpperCase() : null);
                put("twfSampleDurationInSeconds", getTWFSampleDurationInSeconds());
                put("digitalAccelerometerRangeOption", getM4Status().getDigitalAccelerometerRangeOption() != null ? getM4Status().getDigitalAccelerometerRangeOption().toMap() : null);

                put("deviceStatus", getDeviceStatus().toMap());
                put("m4Status", getM4Status().toMap());
            }
        };
    }

    /**
     * Lists the same fields as toMap apart from the accelerometer range option. Absent system
     * structures print as empty text, and an absent bandwidth prints as null.
     */
    @Override
    public String toString() {
        StringBuilder outputString = new StringBuilder();
        outputString.append("iAlert Vibe FFT/TWF Record:")
                .append("\ntimestamp: ").append(getiAlertTimestamp())
                .append("\nbinRange: ").append(getBinRange())
                .append("\nstartPoint: ").append(getStartPoint())
                .append("\nendPoint: ").append(getEndPoint())
                .append("\nstartFrequency: ").append(getStartFrequency())
                .append("\nendFrequency: ").append(getEndFrequency())
                .append("\nfftRelationship: ").append(getFftRelationship())
                .append("\nordering: ").append(getOrdering())
                .append("\nsystemStructure: ").append(getSystemStructure() != null ? getSystemStructure().toString() : "")
                .append("\nohsSystemStructure: ").append(getOHSSystemStructure() != null ? getOHSSystemStructure().toString() : "")
                .append("\nffts: ").append(getFfts())
                .append("\nrecordDate: ").append(getRecordDateString())
                .append("\nfftDataX: ").append(getFftDataX())
                .append("\nfftDataY: ").append(getFftDataY())
                .append("\nfftDataZ: ").append(getFftDataZ())
                .append("\ngFFTX: ").append(getgFFTDataX())
                .append("\ngFFTY: ").append(getgFFTDataY())
                .append("\ngFFTZ: ").append(getgFFTDataZ())
                .append("\ntimeDomainDataX: ").append(getTimeDomainDataX())
                .append("\ntimeDomainDataY: ").append(getTimeDomainDataY())
                .append("\ntimeDomainDataZ: ").append(getTimeDomainDataZ())
                .append("\nbandwidth: ").append(getBandwidth() != null ? getBandwidth().name().toUpperCase() : null)
                .append("\ntwfSampleDurationInSeconds: ").append(getTWFSampleDurationInSeconds())
                .append("\ndeviceStatus: ").append(getDeviceStatus().toString())
                .append("\nm4Status: ").append(getM4Status().toString())
                .append("\n");
        return outputString.toString();
    }

    public static int getExtraInfoDataLength() {
        return 20;
    }


}
