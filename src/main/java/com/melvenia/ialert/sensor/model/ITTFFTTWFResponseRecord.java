package com.melvenia.ialert.sensor.model;

import j$.util.Objects;

import java.util.Arrays;
import java.util.Date;

/**
 * Model object used in the {@link ITTiAlertResponseRecord} Parser Factory.
 *
 * Represents data from ITTFinDATA Characteristic.
 * <p>This record is composed of two values, TWF Data and FFT Data, which are discussed below.</p>
 * <h3>TWF Data</h3>
 * The first 24580 bytes represent TWF data. With this we return a {@link ITTTWFRecord}
 * which contains time domain values collected on the x, y, and z axis respectively on the
 * accelerometer. It has its own {@link ITTTWFRecord#recordWithData(byte[], long, Date, ITTAdvertisingPacketInterface)}
 * method to get data from.
 * <h3>FFT Data</h3>
 * <p>The remaining 24576 bytes, prefixed with the first 4 bytes of the record, represent FFT data.
 * With this we return a {@link ITTFFTRecord} which contains the
 * Fast Fourier Transform data collected on the x, y, and z axis respectively by the accelerometer.
 * It has its own {@link ITTFFTRecord#recordWithData(byte[], long, Date, ITTAdvertisingPacketInterface)}
 * method to get data from.</p>
 * Further information on both properties are written in the various classes.
 */
public class ITTFFTTWFResponseRecord extends ITTiAlertTimestampedRecord {

    private static final int RECORD_LENGTH = 24580;

    /**
     * Total length of a combined record: 24580 bytes of TWF data followed by 24576 bytes of FFT
     * data (24580 + 24576 = 49156).
     */
    private static final int MANUAL_FFT_RECORD_LENGTH = 49156;

    private ITTTWFRecord twfRecord;

    private ITTFFTRecord fftRecord;

    private static final int TWF_POSITION = 0;

    private static final int FFT_POSITION = 1;

    ITTFFTTWFResponseRecord () {
        super();
    }

    /**
     * Constructor for making a {@link ITTFFTTWFResponseRecord}. This method is used by the {@link ITTiAlertResponseRecord}
     * to make records with raw data.
     * <p>This record is composed of two values, TWF Data and FFT Data.</p>
     * <p>The same runtime values are applied to both the FFT and the TWF record.</p>
     * @param recordData Raw recordData.
     * @param idleTime Sensor runtime.
     * @param alertTime Date of the sensor runtime.
     * @param packetInterface Packet interface.
     * @return Returns a new {@link ITTFFTTWFResponseRecord} or null if data are invalid
     */
    public static ITTFFTTWFResponseRecord recordWithData(byte[] recordData, long idleTime, Date alertTime, ITTAdvertisingPacketInterface packetInterface) {
        // Null is returned rather than a partly filled record when validation fails.
        if (areDataValid(recordData, idleTime)) {
            ITTFFTTWFResponseRecord record = new ITTFFTTWFResponseRecord();
            record.setRecordData(recordData);
            record.setiAlertRuntime(idleTime);
            record.setiAlertRuntimeDate(alertTime);
            record.setPacketInterface(packetInterface);
            return record;
        } else {
            return null;
        }
    }

    public static boolean areDataValid(byte[] recordData, long idleTime) {
        if (ITTiAlertResponseRecord.areDataValid(recordData)) {
            // Only an exact length is accepted. Arrays.copyOfRange pads with zeros past the end,
            // so a shorter array would still give full-size slices.
            if (recordData.length != MANUAL_FFT_RECORD_LENGTH) {
                return false;
            }
            // Both halves must pass, and each is checked against the same idle time.
            boolean fftValid = ITTFFTRecord.areDataValid(fftfDataFromData(recordData), idleTime);
            boolean twfValid = ITTTWFRecord.areDataValid(twfDataFromData(recordData), idleTime);
            return fftValid && twfValid;
        }
        return false;
    }

    private static byte[] twfDataFromData(byte[] recordData) {
        return Arrays.copyOfRange(recordData, 0, RECORD_LENGTH);
    }

    private static byte[] fftfDataFromData(byte[] recordData) {
        // The FFT slice gets the first 4 bytes of the whole record, so both sub-records start with
        // the same 4-byte prefix.
        byte[] fftf = Arrays.copyOfRange(recordData, 0, 4);
        byte[] data = Arrays.copyOfRange(recordData, RECORD_LENGTH, MANUAL_FFT_RECORD_LENGTH);
        // The result is 4 + 24576 = 24580 bytes, the same size as the TWF slice.
        return concat(fftf, data);
    }

    private static byte[] concat (byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c= new byte[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getiAlertTimestamp() {
        // The combined timestamp is taken from the TWF half only, which builds the TWF record on
        // first use.
        return this.getTwfRecord().getiAlertTimestamp();
    }

    /**
     * Fast Fourier Transform (FFT) data is used to transform Time Domain data into the Frequency Domain.
     *
     * @return Returns {@link ITTFFTRecord}
     */
    public ITTFFTRecord getFftRecord () {
        // Built lazily from recordData and the runtime values, then cached for later calls.
        if (fftRecord == null) {
            fftRecord = ITTFFTRecord.recordWithData(fftfDataFromData(recordData), iAlertRuntime, iAlertRuntimeDate, packetInterface);
        }
        return fftRecord;
    }

    /**
     * Time Waveform Data allows values to be monitored and displayed as waveforms in the Time Domain.
     *
     * @return Returns {@link ITTTWFRecord}
     */
    public ITTTWFRecord getTwfRecord() {
        if (twfRecord == null) {
            twfRecord = ITTTWFRecord.recordWithData(twfDataFromData(recordData), iAlertRuntime, iAlertRuntimeDate, packetInterface);
        }
        return twfRecord;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if(!(that instanceof ITTFFTTWFResponseRecord)) return false;
        ITTFFTTWFResponseRecord other = (ITTFFTTWFResponseRecord) that;
        return this.getiAlertTimestamp() == other.getiAlertTimestamp()
                && Objects.equals(this.getFftRecord(), other.getFftRecord())
                && Objects.equals(this.getTwfRecord(), other.getTwfRecord());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashing builds both sub-records if they have not been built yet.
        return Objects.hash(this.getiAlertTimestamp(), this.getFftRecord(), this.getTwfRecord());
    }

    /**
     * Constant value of data length for composed record. In bytes.
     * @return MANUAL_FFT_RECORD_LENGTH
     */
    public static int recordLength() {return MANUAL_FFT_RECORD_LENGTH;}
}
