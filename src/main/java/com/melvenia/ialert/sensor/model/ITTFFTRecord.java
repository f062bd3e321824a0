package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import j$.util.Objects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Class for representation FFT Record
 */
public class ITTFFTRecord extends ITTiAlertTimestampedRecord {

    /**
     * Layout is a 4-byte timestamp followed by X, Y and Z, each 2048 big-endian floats of 4 bytes:
     * 4 + 3 × 2048 × 4 = 24580.
     */
    private static final int BinsCount							= 2048;
    private static final int FFTBytesSize						= 24580;
    private static final int FFTDataLength						= BinsCount * 6 + 4;
    private static final int TIMESTAMP_POSITION                 = 0;

    private ArrayList<Float> fftDataX;
    private ArrayList<Float> fftDataY;
    private ArrayList<Float> fftDataZ;

    ITTFFTRecord() {
        super();
    }

    /**
     * Builds FFT Records array from "UInt8[]" representation.
     *
     * @param dataValue FFT Record data in "UInt8[]" format
     * @param runtime start up time on Tracker since last battery removal or installation
     * @param timestamp sensor's timestamp on tracker until it wakes
     * @param packet current #ITTAdvertisingPacket to be used for parsing
     * @return Array of FFT Records built from represented data
     */
    public static List<ITTFFTRecord> recordsWithData(byte[] dataValue, long runtime, Date timestamp, ITTAdvertisingPacketInterface packet) {
        // Every chunk shares the same runtime and timestamp. Chunks failing areDataValid are
        // dropped silently, so the result may be shorter than the chunk list, or empty.
        List<byte[]> dataChunkArray = itt_splitIntoChunksOfSize(dataValue, recordLength());
        List<ITTFFTRecord> result = new ArrayList<>();

        if (!dataChunkArray.isEmpty()) {
            for (byte[] data : dataChunkArray) {
                if (ITTFFTRecord.areDataValid(data, runtime)) {
                    ITTFFTRecord record = recordWithData(data, runtime, timestamp, packet);
                    result.add(record);
                }
            }
        }

        return result;
    }

    /**
     * Builds FFT Record from "UInt8[]" representation.
     *
     * @param dataValue FFT Record data in "UInt8[]" format
     * @param sensorRuntimeTime start up time on Tracker since last battery removal or installation
     * @param iAlertTimestamp sensor's timestamp on tracker until it wakes
     * @param packet current #ITTAdvertisingPacket to be used for parsing
     * @return #ITTFFTRecord built from represented data
     */
    public static ITTFFTRecord recordWithData(byte[] dataValue, long sensorRuntimeTime, Date iAlertTimestamp, ITTAdvertisingPacketInterface packet) {
        ITTFFTRecord fftRecord = new ITTFFTRecord();
        fftRecord.setRecordData(dataValue);
        fftRecord.setiAlertRuntime(sensorRuntimeTime);
        fftRecord.setiAlertRuntimeDate(iAlertTimestamp);
        fftRecord.setPacketInterface(packet);

        return fftRecord;
    }

    /**
     * Helper class function to check if fft data have a valid timestamp.
     *
     * @param dataValue FFT Record data in "UInt8[]" format
     * @return true - when timestamp is neither 0 nor UInt32 max, false otherwise
     */
    public static boolean areDataValid(byte[] dataValue) {
        boolean areDataValid = ITTiAlertResponseRecord.areDataValid(dataValue);
        if (areDataValid) {
            // Timestamp 0 and 4294967295, the UInt32 maximum, are both rejected.
            long timestamp = ParserHelper.parseUnsignedInt(Arrays.copyOfRange(dataValue, TIMESTAMP_POSITION, 4));
            return ((timestamp != 4294967295L) && (timestamp != 0));
        }

        return false;
    }

    /**
     * Helper class function to check if fft data are valid.
     *
     * @param dataValue FFT Record data in "UInt8[]" format
     * @param currentSensorRuntimeTime start up time on Tracker since last battery removal or installation
     * @return true - when length and timestamp are valid, false otherwise
     */
    public static boolean areDataValid(byte[] dataValue, long currentSensorRuntimeTime) {
        boolean areDataValid = ITTiAlertResponseRecord.areDataValid(dataValue);
        if (areDataValid) {
            // A chunk must be exactly 24580 bytes, so a short trailing chunk is rejected.
            if (dataValue.length != recordLength()) {
                return false;
            }

            long timestamp = ParserHelper.parseUnsignedInt(Arrays.copyOfRange(dataValue, TIMESTAMP_POSITION, 4));
            // Also rejects timestamps later than the current runtime.
            return ((timestamp != 4294967295L) && (timestamp != 0) && (timestamp <= currentSensorRuntimeTime));
        }

        return false;
    }

    /**
     * Gets FFT Timestamp from parsedValue at 0 offset.
     *
     * @return UInt32 value
     */
    @Override
    public long getiAlertTimestamp() {
        return ParserHelper.parseUnsignedInt(Arrays.copyOfRange(recordData, TIMESTAMP_POSITION, 4));
    }

    /**
     * Gets Array of parsed fft values by axis X.
     *
     * @return fftDataX
     */
    public ArrayList<Float> getFftDataX() {
        // Parsed and unit-converted once, then cached. Later changes to the data or packet are not
        // reflected, and callers get the cached list itself.
        if (fftDataX == null) {
            fftDataX = parseFFTAxisX();
        }
        return fftDataX;
    }

    /**
     * Gets Array of parsed fft values by axis Y.
     *
     * @return fftDataY
     */
    public ArrayList<Float> getFftDataY() {
        if (fftDataY == null) {
            fftDataY = parseFFTAxisY();
        }
        return fftDataY;
    }

    /**
     * Gets Array of parsed fft values by axis Z.
     *
     * @return fftDataZ
     */
    public ArrayList<Float> getFftDataZ() {
        if (fftDataZ == null) {
            fftDataZ = parseFFTAxisZ();
        }
        return fftDataZ;
    }

    private ArrayList<Float> parseFFTAxisX() {
        // X takes bytes 4–8195, Y 8196–16387 and Z 16388–24579.
        byte[] valueForX = Arrays.copyOfRange(recordData, 4, (BinsCount * 4 + 4));
        ArrayList<Float> parsedValues = parseFFTAxisValues(valueForX);
        return new UnitsManager().getFFTxFromRaw(parsedValues, packetInterface);
    }

    private ArrayList<Float> parseFFTAxisY() {
        byte[] valueForY = Arrays.copyOfRange(recordData, BinsCount * 4 + 4, BinsCount * 4 * 2 + 4);
        ArrayList<Float> parsedValues = parseFFTAxisValues(valueForY);
        return new UnitsManager().getFFTyFromRaw(parsedValues, packetInterface);
    }

    private ArrayList<Float> parseFFTAxisZ() {
        byte[] valueForZ = Arrays.copyOfRange(recordData, BinsCount * 4 * 2 + 4, BinsCount * 4 * 3 + 4);
        ArrayList<Float> parsedValues = parseFFTAxisValues(valueForZ);
        return new UnitsManager().getFFTzFromRaw(parsedValues, packetInterface);
    }

    private ArrayList<Float> parseFFTAxisValues(byte[] value) {
        ArrayList<Float> result = new ArrayList<>();
        int j = 0;

        try {
            // Only whole 4-byte groups are read, so a trailing 1–3 bytes would be ignored.
            while (j < value.length - 3) {
                byte[] data = Arrays.copyOfRange(value, j, j + 4);
                float unsignedValue = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getFloat();
                // NaN is mapped to 0 so downstream maths and hashing never see it.
                if (Float.isNaN(unsignedValue)) {
                    unsignedValue = 0;
                }
                result.add(unsignedValue);
                j += 4;
            }
        } catch (Exception exception) {
            // On error, the values parsed before the failure are still returned.
            ITTLogger.log(exception.toString() + ": FFT parsing error");
            return result;
        }

        return result;
    }

    // ITTiAlertTimestampedRecord

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ITTFFTRecord)) return false;

        ITTFFTRecord current = (ITTFFTRecord) other;
        // Equality rests only on hashCode, which uses the timestamp and the three converted axis
        // lists.
        if (this.hashCode() != current.hashCode()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Forces parsing of all three axes on first use, and depends on the packet used for unit
        // conversion.
        return Objects.hash(getiAlertTimestamp(), getFftDataX(), getFftDataY(), getFftDataZ());
    }

    /**
     * Gets length of FFT Record.
     *
     * @return record length
     */
    public static int recordLength() {
        return FFTBytesSize;
    }

}
