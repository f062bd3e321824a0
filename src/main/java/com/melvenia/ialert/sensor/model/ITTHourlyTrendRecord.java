package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import j$.util.Objects;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Model object used in the {@link ITTiAlertResponseRecord} Parser Factory.
 *
 * Represents data from Hourly Trend Characteristic.
 * <p>Each record is 18 bytes long and holds a timestamp, the temperature and
 * vibration and kurtosis values for each axis:</p>
 * <p>Timestamp: The first 4 bytes hold the record timestamp as an unsigned value.</p>
 * <p>Temperature: The next 2 bytes hold the temperature of the accelerometer as a signed value.</p>
 * <p>Vibration: The next 3 16-Bit values represent the vibration on the X, Y, and Z axis respectively.</p>
 * <p>Kurtosis: The last 3 16-Bit values represent the kurtosis on the X, Y, and Z axis respectively.
 * This represents how peaky the data is around a mean value.</p>
 */
public class ITTHourlyTrendRecord extends ITTiAlertTimestampedRecord{
    /**
     * The axis offsets are relative to VIB_OFFSET or KURTOSIS_OFFSET, and each axis value is 2
     * bytes wide.
     */
    private static final int X_OFFSET = 0;
    private static final int Y_OFFSET = 2;
    private static final int Z_OFFSET = 4;
    /**
     * The temperature follows the 4-byte timestamp, at bytes 4-5. Its value matches Z_OFFSET only
     * by coincidence, since Z_OFFSET is an offset inside an axis group.
     */
    private static final int TEMPERATURE_OFFSET = 4;
    /**
     * The vibration values fill bytes 6-11, with X at 6, Y at 8 and Z at 10.
     */
    private static final int VIB_OFFSET = 6;
    /**
     * The kurtosis values fill bytes 12-17, so Z (12 + 4 = 16) ends on the last byte of the
     * 18-byte record.
     */
    private static final int KURTOSIS_OFFSET = 12;

    /**
     * These fields are overwritten by each getter call and hold only the last computed value.
     */
    double vibrationX = 0;
    double vibrationY = 0;
    double vibrationZ = 0;
    double kurtosisX = 0;
    double kurtosisY = 0;
    double kurtosisZ = 0;

    int temperature = 0;

    private static final float MAX_ALLOWED_VIBRATION_IPS = 3.5f;

    private static final int TIMESTAMP_POSITION = 0;

    ITTHourlyTrendRecord() {
        super();
    }

    /**
     * Splits the raw data into 18 byte chunks and makes a {@link ITTHourlyTrendRecord} from each valid chunk.
     * This method is used by the {@link ITTiAlertResponseRecord} to make records with raw data.
     * @param recordData Raw recordData.
     * @param idleTime Sensor runtime, records with a later timestamp are skipped.
     * @param alertTime Date of the sensor runtime.
     * @param packetInterface Packet interface.
     * @return Returns a list of {@link ITTHourlyTrendRecord}, empty if no chunk is valid
     */
    public static List<ITTHourlyTrendRecord> recordsWithData(byte[] recordData, long idleTime, Date alertTime, ITTAdvertisingPacketInterface packetInterface) {
        List<byte[]> chunkedData = itt_splitIntoChunksOfSize(recordData, recordLength());
        List<ITTHourlyTrendRecord> record = new ArrayList<ITTHourlyTrendRecord>();
        if (!chunkedData.isEmpty()) {
            for (byte[] data : chunkedData) {
                // Chunks that fail validation are dropped silently. The returned list is never
                // null, but it may be empty.
                if (areDataValid(data, idleTime, alertTime, packetInterface)) {
                    record.add(ITTHourlyTrendRecord.recordWithData(data, idleTime, alertTime, packetInterface));
                }
            }
        }
        return record;
    }

    /**
     * This method does no validation, so callers must check areDataValid first.
     */
    public static ITTHourlyTrendRecord recordWithData(byte[] recordData, long idleTime, Date alertTime, ITTAdvertisingPacketInterface packetInterface) {
        ITTHourlyTrendRecord record = new ITTHourlyTrendRecord();
        record.setRecordData(recordData);
        record.setiAlertRuntime(idleTime);
        record.setiAlertRuntimeDate(alertTime);
        record.setPacketInterface(packetInterface);
        return record;
    }

    /**
     * Only records with valid timestamps are accepted
     * @param recordData the data to construct the record from
     * @return false when the record has its timestamp set to 0xFFFFFFFF or 0x00000000
     */
    public static boolean areDataValid(byte[] recordData) {
        if (ITTiAlertResponseRecord.areDataValid(recordData)) {
            long timeStampValue = ParserHelper.parseUnsignedInt(Arrays.copyOfRange(recordData, TIMESTAMP_POSITION, TIMESTAMP_POSITION + 4));
            // The L suffix matters. Without it, 0xFFFFFFFF is the int -1 and would never equal the
            // unsigned value 4294967295.
            boolean timeStampValid = (timeStampValue != (0xFFFFFFFFL)) && (timeStampValue != 0x00000000);
            return timeStampValid;
        }
        return false;
    }

    /**
     * Only records with valid timestamps and not greater than
     * the idle time value are accepted
     * @param recordData the data to construct the record from
     * @param timeStampValue the timestamp value as reference for validation
     * @return false when the record has its timestamp set to 0xFFFFFFFF or 0x00000000 or is greater than the idle time value
     */
    public static boolean areDataValid(byte[] recordData, long timeStampValue, Date alertTime, ITTAdvertisingPacketInterface packetInterface) {
        if (ITTiAlertResponseRecord.areDataValid(recordData)) {
            long timeStampValueArg = ParserHelper.parseUnsignedInt(Arrays.copyOfRange(recordData, TIMESTAMP_POSITION, TIMESTAMP_POSITION + 4));
            boolean timeStampValid = (timeStampValueArg != (0xFFFFFFFFL)) && (timeStampValueArg != 0x00000000);
            // A timestamp equal to the reference is accepted. recordsWithData passes idleTime as
            // the reference.
            boolean lessThanIdleTime = timeStampValueArg <= timeStampValue;
            return timeStampValid && lessThanIdleTime;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getiAlertTimestamp() {
        // The first 4 bytes are parsed on every call. Nothing is cached.
        long timestamp = ParserHelper.parseUnsignedInt(Arrays.copyOfRange(this.recordData,TIMESTAMP_POSITION,TIMESTAMP_POSITION + 4));
        return timestamp;
    }

    /**
     * Vibration plotted against time on the X Axis.
     *
     * @return Returns vibration on X axis as a {@code double}
     */
    public double getVibrationX () {
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(this.packetInterface);
        // A new UnitsManager is created per call, and the scaling depends on the packet interface
        // set here.
        vibrationX = unitsManager.scaleVRMS_XYToIPS(valueWithOffset(VIB_OFFSET + X_OFFSET));
        return vibrationX;
    }

    /**
     * Vibration plotted against time on the Y Axis.
     *
     * @return Returns vibration on Y axis as a {@code double}
     */
    public double getVibrationY () {
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(this.packetInterface);
        vibrationY = unitsManager.scaleVRMS_XYToIPS(valueWithOffset(VIB_OFFSET + Y_OFFSET));
        return vibrationY;
    }

    /**
     * Vibration plotted against time on the Z Axis.
     *
     * @return Returns vibration on Z axis as a {@code double}
     */
    public double getVibrationZ () {
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(this.packetInterface);
        // Z uses its own scale, while X and Y share scaleVRMS_XYToIPS.
        vibrationZ = unitsManager.scaleVRMS_ZToIPS(valueWithOffset(VIB_OFFSET + Z_OFFSET));
        return vibrationZ;
    }

    /**
     * Kurtosis is a statistical term that is a measurement of the peakedness of a distribution of data.
     *
     * @return Returns Kurtosis on X axis as a {@code double}
     */
    public double getKurtosisX () {
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(this.packetInterface);
        kurtosisX = unitsManager.scaleKurtosisXY(valueWithOffset(KURTOSIS_OFFSET + X_OFFSET));
        return kurtosisX;

    }

    /**
     * Kurtosis is a statistical term that is a measurement of the peakedness of a distribution of data.
     *
     * @return Returns Kurtosis on Y axis as a {@code double}
     */
    public double getKurtosisY () {
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(this.packetInterface);
        kurtosisY = unitsManager.scaleKurtosisXY(valueWithOffset(KURTOSIS_OFFSET + Y_OFFSET));
        return kurtosisY;
    }

    /**
     * Kurtosis is a statistical term that is a measurement of the peakedness of a distribution of data.
     *
     * @return Returns Kurtosis on Z axis as a {@code double}
     */
    public double getKurtosisZ () {
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(this.packetInterface);
        // Z uses scaleKurtosisZ, while X and Y share scaleKurtosisXY.
        kurtosisZ = unitsManager.scaleKurtosisZ(valueWithOffset(KURTOSIS_OFFSET + Z_OFFSET));
        return kurtosisZ;
    }

    /**
     * Temperature is read from the two bytes following the timestamp (Big Endian order). Signed, integer value.
     *
     * @return Returns temperature measure by accelerometer as an {@code Integer}
     */
    public Integer getTemperature() {
        ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOfRange(recordData, TEMPERATURE_OFFSET, TEMPERATURE_OFFSET + 2));
        // ByteBuffer defaults to big-endian, and getShort is signed (-32768..32767). For example,
        // bytes 0xFF 0xF6 give -10.
        temperature = (int) buffer.getShort();
        return temperature;
    }

    private int valueWithOffset(int offset) {
        // Reads the two bytes at offset and offset + 1, so the offset must be at most 16 for an
        // 18-byte record.
        return ParserHelper.parseUnsignedShort(Arrays.copyOfRange(this.recordData, offset, offset + 2));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if(!(that instanceof ITTHourlyTrendRecord)) return false;
        ITTHourlyTrendRecord other = (ITTHourlyTrendRecord) that;
        return this.getiAlertTimestamp() == other.getiAlertTimestamp()
                && Double.compare(this.getVibrationX(), other.getVibrationX()) == 0
                && Double.compare(this.getVibrationY(), other.getVibrationY()) == 0
                && Double.compare(this.getVibrationZ(), other.getVibrationZ()) == 0
                && Double.compare(this.getKurtosisX(), other.getKurtosisX()) == 0
                && Double.compare(this.getKurtosisY(), other.getKurtosisY()) == 0
                && Double.compare(this.getKurtosisZ(), other.getKurtosisZ()) == 0
                && this.getTemperature().equals(other.getTemperature());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Every getter runs here, which recomputes the scaled values and overwrites the cached
        // fields.
        return Objects.hash(this.getiAlertTimestamp(), this.getVibrationX(), this.getVibrationY(), this.getVibrationZ(), this.getKurtosisX(), this.getKurtosisY(), this.getKurtosisZ(), this.getTemperature());
    }

    /**
     * Constant value of data length for records. In bytes.
     * @return record length
     */
    static int recordLength () {return 18;}
}
