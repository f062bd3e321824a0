/*
 * Reads a response of one or more JSON objects carrying a sensor's per-axis time-waveform and FFT
 * sample arrays and returns them as a map keyed by field name. setPeripheral must run before read,
 * because the stored sensor type decides which fields are kept. The fft and twf arrays and assetId
 * are read for every type, while the gfft arrays and the numeric and string settings are kept only
 * for the iAlert3 and iAlert3OHS types and skipped for any other. readDoublesArray fills the
 * per-axis lists during the walk. A static lock lets only one read run at a time across all
 * instances.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.deserialization;

import com.ObjectBox;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.iAlert.AWS.AwsSyncManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Type adapter that reads FFT and TWF data of a sensor
 * into a map of named values
 */
@SuppressWarnings("all")
public class GetFFTTWFAdapter extends TypeAdapter<HashMap<String, Object>> {

    /**
     * Static, so a single lock is shared by every instance of the adapter and parses never
     * overlap.
     */
    private static final Object LOCK = new Object();

    private ITTPeripheral peripheral;

    /**
     * Stays null until setPeripheral runs. read dereferences it when building the map even if no
     * type-dependent key appears, so a read before setPeripheral throws NullPointerException.
     */
    private ITTPeripheral.SensorType sensorType;

    /**
     * Fetched when the adapter is constructed and used by the record-saving helper.
     */
    private DBHelper dbhelper = DBHelper.getInstance();

    private int count = 0;

    public void setPeripheral (ITTPeripheral peripheral) {
        this.peripheral = peripheral;
        sensorType = peripheral.getSensorType();
    }

    @Override
    public void write(JsonWriter out, HashMap<String, Object> value) throws IOException {
        /*write is not used, deserialization only*/
    }

    @Override
    public HashMap<String, Object> read(JsonReader in) throws IOException {
        // The lock spans the whole parse and the map building.
        synchronized (LOCK) {

            final HashMap<String, Object> map = new HashMap<>();

            // Each list starts empty and stays empty when its key is missing or not an array, so
            // these six keys always map to a list.
            final ArrayList<Double> fftx = new ArrayList<>();
            final ArrayList<Double> ffty = new ArrayList<>();
            final ArrayList<Double> fftz = new ArrayList<>();
            final ArrayList<Double> twfx = new ArrayList<>();
            final ArrayList<Double> twfy = new ArrayList<>();
            final ArrayList<Double> twfz = new ArrayList<>();
            final ArrayList<Double> gfftx = new ArrayList<>();
            final ArrayList<Double> gffty = new ArrayList<>();
            final ArrayList<Double> gfftz = new ArrayList<>();


            // The object-typed settings stay null when absent, while sample_duration_in_seconds is
            // a primitive and defaults to 0.0.
            String assetId = null;
            Double start_point = null;
            Double end_point = null;
            Double fft_start = null;
            Double fft_end_Hz = null;
            Double ordering = null;
            Double runSpeed = null;
            Double Hz_per_bin = null;
            double sample_duration_in_seconds = 0.0;
            String fft_relationship = null;

            // Several top-level objects are merged into one result: arrays append to the same
            // lists and scalars keep the last value seen. For example, two objects each with a
            // three-element twfx give a six-element twfx list.
            while (in.hasNext()) {
                if (in.peek().equals(JsonToken.BEGIN_OBJECT)) {
                    in.beginObject();
                    while (in.hasNext()) {
                        if (in.peek().equals(JsonToken.NAME)) {
                            String name = in.nextName();
                            // A key counts only with the expected token type; "twfx": null drops
                            // to the final skip and leaves the list empty.
                            if (name.equals("twfx") && in.peek() == JsonToken.BEGIN_ARRAY) {
                                readDoublesArray(in, twfx);
                            } else if (name.equals("twfy") && in.peek() == JsonToken.BEGIN_ARRAY) {
                                readDoublesArray(in, twfy);
                            } else if (name.equals("twfz") && in.peek() == JsonToken.BEGIN_ARRAY) {
                                readDoublesArray(in, twfz);
                            } else if (name.equals("fftx") && in.peek() == JsonToken.BEGIN_ARRAY) {
                                readDoublesArray(in, fftx);
                            } else if (name.equals("ffty") && in.peek() == JsonToken.BEGIN_ARRAY) {
                                readDoublesArray(in, ffty);
                            } else if (name.equals("fftz") && in.peek() == JsonToken.BEGIN_ARRAY) {
                                readDoublesArray(in, fftz);
                            } else if (name.equals("gfftx") && in.peek() == JsonToken.BEGIN_ARRAY) {
                                // Comparing ordinals picks out exactly the iAlert3 and iAlert3OHS
                                // constants. For any other type, such as iAlert2, the whole array
                                // is consumed by skipValue so the reader stays aligned for the
                                // next name.
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    readDoublesArray(in, gfftx);
                                } else {
                                    in.skipValue();
                                }
                            } else if (name.equals("gffty") && in.peek() == JsonToken.BEGIN_ARRAY) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    readDoublesArray(in, gffty);
                                } else {
                                    in.skipValue();
                                }
                            } else if (name.equals("gfftz") && in.peek() == JsonToken.BEGIN_ARRAY) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    readDoublesArray(in, gfftz);
                                } else {
                                    in.skipValue();
                                }
                            } else if (name.equals("assetId") && in.peek() == JsonToken.STRING) {
                                // assetId is taken for every sensor type; a later object's assetId
                                // replaces an earlier one.
                                assetId = in.nextString();

                            } else if (name.equals("fft_relationship") && in.peek() == JsonToken.STRING) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    // Unlike the numeric settings, this one expects a STRING
                                    // token; a number here falls to the final skip.
                                    fft_relationship = in.nextString();
                                } else {
                                    in.skipValue();
                                }
                            } else if (name.equals("Hz_per_bin") && in.peek() == JsonToken.NUMBER) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    // nextDouble accepts integer literals too, so a value such as
                                    // 3 is stored as 3.0.
                                    Hz_per_bin = in.nextDouble();
                                } else {
                                    in.skipValue();
                                }
                            } else if (name.equals("start_point") && in.peek() == JsonToken.NUMBER) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    start_point = in.nextDouble();
                                } else {
                                    in.skipValue();
                                }
                            } else if (name.equals("end_point") && in.peek() == JsonToken.NUMBER) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    end_point = in.nextDouble();
                                } else {
                                    in.skipValue();
                                }
                            } else if (name.equals("fft_start") && in.peek() == JsonToken.NUMBER) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    fft_start = in.nextDouble();
                                } else {
                                    in.skipValue();
                                }
                            } else if (name.equals("fft_end_Hz") && in.peek() == JsonToken.NUMBER) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    fft_end_Hz = in.nextDouble();
                                } else {
                                    in.skipValue();
                                }
                            } else if (name.equals("ordering") && in.peek() == JsonToken.NUMBER) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    ordering = in.nextDouble();
                                } else {
                                    in.skipValue();
                                }
                            } else if (name.equals("sample_duration_in_seconds") && in.peek() == JsonToken.NUMBER) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    // The 0.0 default is overwritten only for the two iAlert3
                                    // types and only when the value is a number.
                                    sample_duration_in_seconds = in.nextDouble();
                                } else {
                                    in.skipValue();
                                }
                            } else if (name.equals("runSpeed") && in.peek() == JsonToken.NUMBER) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    runSpeed = in.nextDouble();
                                } else {
                                    in.skipValue();
                                }
                            } else {
                                // Unknown keys, and known keys whose token type differs from the
                                // expected one, are skipped whole including any nested structure.
                                in.skipValue();
                            }
                        } else {
                            in.skipValue();
                        }
                    }
                    // endObject is reached only after every name/value pair has been consumed,
                    // since each branch above consumes its value.
                    in.endObject();
                } else {
                    // Top-level values that are not objects are skipped and contribute nothing.
                    in.skipValue();
                }
            }

            // assetId may be null when no object supplied it as a string.
            map.put("assetId", assetId);
            map.put("fftx", fftx);
            map.put("ffty", ffty);
            map.put("fftz", fftz);
            map.put("twfx", twfx);
            map.put("twfy", twfy);
            map.put("twfz", twfz);
            // For other sensor types these keys are absent from the map, whereas for the iAlert3
            // types they are present even when the response lacked them, holding empty lists, null
            // or 0.0.
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                map.put("gfftx", gfftx);
                map.put("gffty", gffty);
                map.put("gfftz", gfftz);
                map.put("fft_relationship", fft_relationship);
                map.put("Hz_per_bin", Hz_per_bin);
                map.put("start_point", start_point);
                map.put("end_point", end_point);
                map.put("fft_start", fft_start);
                map.put("fft_end_Hz", fft_end_Hz);
                map.put("ordering", ordering);
                // Autoboxed to a Double, so this key is never null for the iAlert3 types.
                map.put("sample_duration_in_seconds", sample_duration_in_seconds);
                map.put("runSpeed", runSpeed);
            }

            return map;
        }
    }

    /**
     * Appends rather than replaces, which is what lets repeated keys across objects accumulate.
     * Every element must be a number or a numeric string; a null or nested element makes
     * nextDouble throw and aborts the whole read.
     */
    private void readDoublesArray(JsonReader in, List<Double> uploadElement) throws IOException {

        in.beginArray();

        while (in.hasNext()) {
            uploadElement.add(in.nextDouble());
        }

        in.endArray();

    }

    /**
     * The sensor type set by setPeripheral picks the storage path. For iAlert2 the FFT is inserted
     * once for each of the short, long and alarm flags that is set, so one response can land in
     * several tables. For the two iAlert3 types a single combined record goes to ObjectBox with
     * its alarm flag.
     */
    private void saveFFTTWFRecordsFromAWS(ITTPeripheral peripheral,AwsSyncManager.FFTTWFResponse fftttwfResponse, String accountID,String deviceName){
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            // The casts expect the response to carry these record classes for an iAlert2 sensor;
            // any other class throws ClassCastException.
            FFTRecord fftrecord = (FFTRecord) fftttwfResponse.getFftRecord();
            TWFRecord twfrecord = (TWFRecord) fftttwfResponse.getTwfRecord();
            if (fftttwfResponse.isShortFFTTWF()) {
                dbhelper.insertShortFFTFromAWS(fftrecord, accountID, deviceName);
            }
            if (fftttwfResponse.isLongFFTTWF()) {
                dbhelper.insertLongFFTFromAWS(fftrecord, accountID, deviceName);
            }
            if (fftttwfResponse.isAlarmFFTTWF()) {
                dbhelper.insertAlarmFFTFromAWS(fftrecord, accountID, deviceName);
            }
            // The TWF insert is unconditional for iAlert2, even when none of the three FFT flags
            // is set.
            dbhelper.insertTWFFromAWS(twfrecord, accountID, deviceName);

        }
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            // Only getFftRecord is read on this path, and its value is cast to the iAlert3
            // combined record type.
            iAlert3FFTTWFRecord fftttw = (iAlert3FFTTWFRecord) fftttwfResponse.getFftRecord();
            boolean isAlarm = fftttwfResponse.isAlarmFFTTWF();
            ObjectBox.saveiAlert3FFTRecordFromAWS(fftttw,isAlarm,deviceName);
        }
    }

    /**
     * Closes the current ObjectBox store before initializing it again with the application
     * context, so the two calls must keep this order.
     */
    private void restore () {
        ObjectBox.getBoxStore().close();
        ObjectBox.init(App.context);
    }
}
