/*
 * Wraps a 46-byte weekly trend chunk as a timestamped record and exposes its seven summary
 * statistics as quantile objects. recordsWithData splits a byte buffer into recordLength-sized
 * chunks and keeps those that pass the four-argument areDataValid. It builds each kept chunk
 * through recordWithData, which stores the data, runtime, runtime date and packet interface. Each
 * getter slices six bytes at a fixed offset and wraps them in one of five ITTQuantile subclasses.
 * Their valueWithOffset reads a 16-bit field and, for all but temperature, scales it through a
 * fresh UnitsManager; only the vibration quantiles receive the record's packet interface.
 */
package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import j$.util.Objects;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Each record is 46 bytes: a 4-byte timestamp followed by seven 6-byte quantiles, for 4 + 7 × 6 =
 * 46. The quantiles are vibration X, Y and Z, kurtosis X, Y and Z, and temperature, in that order.
 */
public class ITTWeeklyTrendRecord extends ITTiAlertTimestampedRecord {
    /**
     * The offsets step by QUANTILE_BYTE_SIZE from 4, so quantile k (0 to 6) starts at 4 + 6k.
     * Temperature, at k = 6, starts at 40 and ends at byte 45, the last byte of a 46-byte record.
     */
    private static final int TIMESTAMP_POSITION = 0;
    private static final int VIB_X_OFFSET = 4;
    private static final int VIB_Y_OFFSET = 10;
    private static final int VIB_Z_OFFSET = 16;
    private static final int KURTOSIS_X_OFFSET = 22;
    private static final int KURTOSIS_Y_OFFSET = 28;
    private static final int KURTOSIS_Z_OFFSET = 34;
    private static final int TEMPERATURE_OFFSET = 40;
    private static final int QUANTILE_BYTE_SIZE = 6;
    private static final float MAX_ALLOWED_VIBRATION_IPS = 3.5f;

    @Override
    public long getiAlertTimestamp() {
        // Bytes 0 through 3 are read afresh on every call, and the result is not cached.
        return ParserHelper.parseUnsignedInt(Arrays.copyOfRange(recordData, TIMESTAMP_POSITION, TIMESTAMP_POSITION + 4));
    }

    /**
     * Vibration quantiles carry the packet interface because their UnitsManager scaling uses it.
     * The kurtosis and temperature quantiles are built without one.
     */
    public ITTQuantile getVibrationX() {
        // Example: the X vibration slice is record bytes 4 to 9, so its getMax reads record bytes
        // 6 and 7.
        return ITTVibrationXYQuantile.recordWithData(Arrays.copyOfRange(recordData, VIB_X_OFFSET, VIB_X_OFFSET + QUANTILE_BYTE_SIZE), packetInterface);
    }

    public ITTQuantile getVibrationY() {
        return ITTVibrationXYQuantile.recordWithData(Arrays.copyOfRange(recordData, VIB_Y_OFFSET, VIB_Y_OFFSET + QUANTILE_BYTE_SIZE), packetInterface);
    }

    public ITTQuantile getVibrationZ() {
        // Z has its own quantile class with a different scaling. Its slice is bytes 16 to 21, so
        // its median comes from record bytes 20 and 21.
        return ITTVibrationZQuantile.recordWithData(Arrays.copyOfRange(recordData, VIB_Z_OFFSET, VIB_Z_OFFSET + QUANTILE_BYTE_SIZE), packetInterface);
    }

    public ITTQuantile getKurtosisX() {
        // Each getter slices a new 6-byte copy and builds a new quantile on every call, so nothing
        // is cached.
        return ITTKurtosisXYQuantile.recordWithData(Arrays.copyOfRange(recordData, KURTOSIS_X_OFFSET, KURTOSIS_X_OFFSET + QUANTILE_BYTE_SIZE));
    }

    public ITTQuantile getKurtosisY() {
        return ITTKurtosisXYQuantile.recordWithData(Arrays.copyOfRange(recordData, KURTOSIS_Y_OFFSET, KURTOSIS_Y_OFFSET + QUANTILE_BYTE_SIZE));
    }

    public ITTQuantile getKurtosisZ() {
        // X and Y kurtosis share ITTKurtosisXYQuantile, while Z uses ITTKurtosisZQuantile and its
        // scaleKurtosisZ.
        return ITTKurtosisZQuantile.recordWithData(Arrays.copyOfRange(recordData, KURTOSIS_Z_OFFSET, KURTOSIS_Z_OFFSET + QUANTILE_BYTE_SIZE));
    }

    public ITTQuantile getTemperature() {
        // Temperature takes bytes 40 to 45 and needs no packet interface because its values are
        // read without scaling.
        return ITTTemperatureQuantile.recordWithData(Arrays.copyOfRange(recordData, TEMPERATURE_OFFSET, TEMPERATURE_OFFSET + QUANTILE_BYTE_SIZE));
    }

    /**
     * Builds one record from a chunk without validating it. Callers that need the checks in
     * areDataValid must run them first, as recordsWithData does.
     */
    public static ITTWeeklyTrendRecord recordWithData(byte[] data, long iAlertRuntime, Date iAlertRuntimeDate, ITTAdvertisingPacketInterface packetInterface) {
        ITTWeeklyTrendRecord iTTWeeklyTrendRecord = new ITTWeeklyTrendRecord();
        iTTWeeklyTrendRecord.setRecordData(data);
        iTTWeeklyTrendRecord.setiAlertRuntime(iAlertRuntime);
        iTTWeeklyTrendRecord.setiAlertRuntimeDate(iAlertRuntimeDate);
        iTTWeeklyTrendRecord.setPacketInterface(packetInterface);
        return iTTWeeklyTrendRecord;
    }

    /**
     * recordsWithData does not call this form. It uses the four-argument overload, which adds the
     * upper bound on the timestamp.
     */
    public static boolean areDataValid(byte[] data) {
        boolean determinedValid = false;
        if (ITTiAlertResponseRecord.areDataValid(data)) {
            long timestamp = ParserHelper.parseUnsignedInt(Arrays.copyOfRange(data, TIMESTAMP_POSITION, TIMESTAMP_POSITION + 4));
            // The values 0 and 0xFFFFFFFF are rejected. Unlike the TWF record, neither overload
            // here checks the chunk length.
            if (timestamp != 0xFFFFFFFFL && timestamp != 0L) {
                determinedValid = true;
            }
        }
        return determinedValid;
    }

    /**
     * Worked example: with processRuntime 1000, a timestamp of 1000 passes and 1001 fails. A
     * timestamp of 0 also fails, even though it is below the runtime.
     */
    public static boolean areDataValid(byte[] data, long processRuntime, Date processRuntimeDate, ITTAdvertisingPacketInterface packetInterface) {
        boolean determinedValid = false;
        if (ITTiAlertResponseRecord.areDataValid(data)) {
                long timestamp = ParserHelper.parseUnsignedInt(Arrays.copyOfRange(data, TIMESTAMP_POSITION, TIMESTAMP_POSITION + 4));
                if (timestamp != 0xFFFFFFFFL && timestamp != 0L) {
                    determinedValid = true;
                }
                // The timestamp must also not be later than the given runtime.
                determinedValid = determinedValid && timestamp <= processRuntime;
        }
        return determinedValid;
    }

    public static List<ITTWeeklyTrendRecord> recordsWithData(byte[] data, long iAlertRuntime, Date iAlertRuntimeDate, ITTAdvertisingPacketInterface packetInterface) {
        List<ITTWeeklyTrendRecord> weeklyRecords = new ArrayList<>();
        // The chunk size comes from recordLength, so a change to the record layout must be matched
        // there.
        List<byte[]> weeklyRecordDataList = ITTiAlertTimestampedRecord.itt_splitIntoChunksOfSize(data, recordLength());
        if (!weeklyRecordDataList.isEmpty()) {
            for (byte[] recordData : weeklyRecordDataList) {
                // Chunks failing validation are dropped without notice, and an empty input yields
                // an empty list.
                if (ITTWeeklyTrendRecord.areDataValid(recordData, iAlertRuntime, iAlertRuntimeDate, packetInterface)) {
                    ITTWeeklyTrendRecord weeklyTrendRecord = ITTWeeklyTrendRecord.recordWithData(recordData, iAlertRuntime, iAlertRuntimeDate, packetInterface);
                    weeklyRecords.add(weeklyTrendRecord);
                }
            }
        }
        return weeklyRecords;
    }

    /**
     * Package-private, so code outside this package obtains records only through recordWithData or
     * recordsWithData.
     */
    ITTWeeklyTrendRecord() {
    }

    /**
     * Must equal TEMPERATURE_OFFSET + QUANTILE_BYTE_SIZE, otherwise chunks would straddle two
     * records.
     */
    static int recordLength() {
        return 46;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ITTWeeklyTrendRecord)) {
            return false;
        }
        ITTWeeklyTrendRecord r = (ITTWeeklyTrendRecord) o;
        // Equality is decided by comparing hashCode results, which are built from the timestamp
        // and all seven quantiles.
        return !(this.hashCode() != r.hashCode());
    }

    @Override
    public int hashCode() {
        // Each call reparses the timestamp and builds seven new quantile objects. Since equals
        // calls this on both records, one comparison allocates fourteen quantiles.
        return Objects.hash(getiAlertTimestamp(), getVibrationX(), getVibrationY(), getVibrationZ(), getKurtosisX(), getKurtosisY(), getKurtosisZ(), getTemperature());
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw rethrow(...), so the compiler sees
        // that branch end.
        throw (T) thrown;
    }


    /**
     * X and Y vibration share one scaling, scaleVRMS_XYToIPS, while Z uses its own.
     */
    public static class ITTVibrationXYQuantile extends ITTQuantile {

        /**
         * The packet interface is stored on the quantile, so valueWithOffset hands it to
         * UnitsManager at read time rather than at construction.
         */
        public static ITTVibrationXYQuantile recordWithData(byte[] data, ITTAdvertisingPacketInterface packetInterface) {
            ITTVibrationXYQuantile iTTVibrationXYQuantile = new ITTVibrationXYQuantile();
            iTTVibrationXYQuantile.setRecordData(data);
            iTTVibrationXYQuantile.setPacketInterface(packetInterface);
            return iTTVibrationXYQuantile;
        }

        ITTVibrationXYQuantile() {
        }

        static ITTVibrationXYQuantile zeroQuantile(ITTAdvertisingPacketInterface packetInterface) {
            // Six zero bytes make min, max and median all read a raw zero before scaling.
            return ITTVibrationXYQuantile.recordWithData(new byte[6], packetInterface);
        }

        @Override
        double valueWithOffset(int offset) {
            // The raw value is an unsigned 16-bit sample that is converted to IPS through the
            // packet interface.
            double value = ParserHelper.parseUnsignedShort(Arrays.copyOfRange(recordData, offset, offset + 2));
            // A new UnitsManager is created for each read, so getMin, getMax and getMedian each
            // build their own, and each scaling uses the packetInterface current at that moment.
            UnitsManager units = new UnitsManager();
            units.setPacketInterface(packetInterface);
            value = units.scaleVRMS_XYToIPS(value);
            return value;
        }

        @Override
        public Object clone() {
            try {
                // Copies the byte array and clones the packet interface, so the copy does not
                // share those two objects with the original. A null array or interface stays null.
                return ITTVibrationXYQuantile.recordWithData((recordData == null ? null : recordData.clone()), (packetInterface != null ? (((ITTAdvertisingPacketInterface) packetInterface.clone())) : null));
            } catch (Throwable throwable) {
                // Any throwable from packetInterface.clone, checked or not, passes through rethrow
                // and leaves clone unwrapped.
                throw rethrow(throwable);
            }
        }

    }

    /**
     * Same layout and construction as the XY vibration quantile. Only valueWithOffset differs,
     * using scaleVRMS_ZToIPS.
     */
    public static class ITTVibrationZQuantile extends ITTQuantile {


        public static ITTVibrationZQuantile recordWithData(byte[] data, ITTAdvertisingPacketInterface packetInterface) {
            ITTVibrationZQuantile iTTVibrationZQuantile = new ITTVibrationZQuantile();
            iTTVibrationZQuantile.setRecordData(data);
            iTTVibrationZQuantile.setPacketInterface(packetInterface);
            return iTTVibrationZQuantile;
        }

        ITTVibrationZQuantile() {
        }

        static ITTVibrationZQuantile zeroQuantile(ITTAdvertisingPacketInterface packetInterface) {
            return ITTVibrationZQuantile.recordWithData(new byte[6], packetInterface);
        }

        @Override
        double valueWithOffset(int offset) {
            double value = ParserHelper.parseUnsignedShort(Arrays.copyOfRange(recordData, offset, offset + 2));
            UnitsManager units = new UnitsManager();
            units.setPacketInterface(packetInterface);
            value = units.scaleVRMS_ZToIPS(value);
            return value;
        }

        @Override
        public Object clone() {
            try {
                return ITTVibrationZQuantile.recordWithData((recordData == null ? null : recordData.clone()), (packetInterface != null ? (((ITTAdvertisingPacketInterface) packetInterface.clone())) : null));
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        }

    }

    public static class ITTKurtosisXYQuantile extends ITTQuantile {

        /**
         * Takes no packet interface, which is why the kurtosis getters pass only the sliced bytes.
         */
        public static ITTKurtosisXYQuantile recordWithData(byte[] data) {
            ITTKurtosisXYQuantile iTTKurtosisXYQuantile = new ITTKurtosisXYQuantile();
            iTTKurtosisXYQuantile.setRecordData(data);
            return iTTKurtosisXYQuantile;
        }

        ITTKurtosisXYQuantile() {
        }

        static ITTKurtosisXYQuantile zeroQuantile() {
            return ITTKurtosisXYQuantile.recordWithData(new byte[6]);
        }

        @Override
        double valueWithOffset(int offset) {
            double value = ParserHelper.parseUnsignedShort(Arrays.copyOfRange(recordData, offset, offset + 2));
            UnitsManager units = new UnitsManager();
            units.setPacketInterface(packetInterface);
            // Kurtosis instances made by recordWithData have no packet interface set by this class
            // before scaling.
            value = units.scaleKurtosisXY(value);
            return value;
        }

        @Override
        public Object clone() {
            // Copies only the byte array, matching recordWithData, which sets no packet interface.
            return ITTKurtosisXYQuantile.recordWithData((recordData == null ? null : recordData.clone()));
        }

    }

    public static class ITTKurtosisZQuantile extends ITTQuantile {

        public static ITTKurtosisZQuantile recordWithData(byte[] data) {
            ITTKurtosisZQuantile iTTKurtosisZQuantile = new ITTKurtosisZQuantile();
            iTTKurtosisZQuantile.setRecordData(data);
            return iTTKurtosisZQuantile;
        }

        ITTKurtosisZQuantile() {
        }

        static ITTKurtosisZQuantile zeroQuantile() {
            return ITTKurtosisZQuantile.recordWithData(new byte[6]);
        }

        @Override
        double valueWithOffset(int offset) {
            double value = ParserHelper.parseUnsignedShort(Arrays.copyOfRange(recordData, offset, offset + 2));
            UnitsManager units = new UnitsManager();
            units.setPacketInterface(packetInterface);
            value = units.scaleKurtosisZ(value);
            return value;
        }

        @Override
        public Object clone() {
            return ITTKurtosisZQuantile.recordWithData((recordData == null ? null : recordData.clone()));
        }

    }

    /**
     * Unlike the other quantiles, this one reads signed values and creates no UnitsManager.
     */
    public static class ITTTemperatureQuantile extends ITTQuantile {

        public static ITTTemperatureQuantile recordWithData(byte[] data) {
            ITTTemperatureQuantile iTTTemperatureQuantile = new ITTTemperatureQuantile();
            iTTTemperatureQuantile.setRecordData(data);
            return iTTTemperatureQuantile;
        }

        ITTTemperatureQuantile() {
        }

        /**
         * Six zero bytes give exactly 0.0 for min, max and median, because this class applies no
         * scaling.
         */
        static ITTTemperatureQuantile zeroQuantile() {
            return ITTTemperatureQuantile.recordWithData(new byte[6]);
        }

        @Override
        double valueWithOffset(int offset) {
            // Temperature is read as a signed big-endian short with no scaling, so bytes FF 38
            // give -200.
            return (double) ByteBuffer.wrap(Arrays.copyOfRange(recordData, offset, offset + 2)).getShort();
        }

        @Override
        public Object clone() {
            return ITTTemperatureQuantile.recordWithData((recordData == null ? null : recordData.clone()));
        }

    }

    /**
     * The six bytes hold three 16-bit values: min at offset 0, max at offset 2 and median at
     * offset 4.
     */
    public static abstract class ITTQuantile extends ITTiAlertResponseRecord {

        ITTQuantile() {
        }

        /**
         * Example with a temperature slice of 00 0A 00 64 00 32: getMin returns 10, getMax returns
         * 100 and getMedian returns 50.
         */
        public double getMax() {
            return valueWithOffset(2);
        }

        public double getMin() {
            return valueWithOffset(0);
        }

        public double getMedian() {
            return valueWithOffset(4);
        }

        /**
         * Receives an offset of 0, 2 or 4 within the six-byte slice. Each subclass decides
         * signedness and scaling.
         */
        abstract double valueWithOffset(int offset);

        @Override
        List<String> encodableProperties() {
            // These names are added to the parent's encoded properties and match the getMax,
            // getMin and getMedian getters.
            List<String> properties = super.encodableProperties();
            properties.add("max");
            properties.add("min");
            properties.add("median");
            return properties;
        }


    }
}
