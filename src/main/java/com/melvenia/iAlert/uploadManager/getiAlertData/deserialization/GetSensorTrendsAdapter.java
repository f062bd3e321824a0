/*
 * Parses a Gson JSON response of sensor trend arrays into trend record objects for one peripheral,
 * and stores them when they are new. setPeripheral must be called before read, because read
 * branches on the cached sensor type and reads the peripheral's title and packet. Each top-level
 * object's named arrays go into local lists, and arrays that the sensor type does not use are
 * skipped. The code then checks that the list lengths agree, builds one record per index and saves
 * the batch through DBHelper or ObjectBox. A static lock makes reads run one at a time across all
 * instances, and writing emits nothing.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.deserialization;

import com.ObjectBox;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlertTrendRecordComparator;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral.SensorType;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTrendRecord;
import com.melvenia.userdetails.KeyStoreController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GetSensorTrendsAdapter extends TypeAdapter<HashMap<String, Object>> {

    /**
     * Target device for the next read; its title is the record ID, and it supplies the sensor type
     * and the packet used for lookups.
     */
    private ITTPeripheral peripheral;
    /**
     * Cached from the peripheral in setPeripheral; read dereferences it immediately, so calling
     * read before setPeripheral throws a NullPointerException.
     */
    private ITTPeripheral.SensorType sensorType;

    /**
     * Singleton storage helper, used only for iAlert2 records.
     */
    private DBHelper dbhelper;


    public GetSensorTrendsAdapter() {
        dbhelper = DBHelper.getInstance();
    }

    public void setPeripheral(ITTPeripheral peripheral) {
        this.peripheral = peripheral;
        // Caches the sensor type so that read does not query the peripheral for every field.
        sensorType = peripheral.getSensorType();
    }

    /**
     * Static, so it is shared by every adapter instance: two reads never run at the same time,
     * even on different adapters.
     */
    private static final Object lock = new Object();
    @Override
    public HashMap<String, Object> read(JsonReader reader) throws IOException {

        synchronized (lock) {

            HashMap<String, Object> responseMap = new HashMap<>();
            // Starts as false, so every early return below reports that no new data was retrieved;
            // only a non-empty record batch sets it to true.
            responseMap.put("retrievedNewData", false);

            String field;

            List<Double> timestamps = new ArrayList<>();
            List<Double> temperatures = new ArrayList<>();
            List<Double> vrmsX = new ArrayList<>();
            List<Double> vrmsY = new ArrayList<>();
            List<Double> vrmsZ = new ArrayList<>();
            List<Double> kurtosisX = new ArrayList<>();
            List<Double> kurtosisY = new ArrayList<>();
            List<Double> kurtosisZ = new ArrayList<>();

            List<Double> frmsTimestamps = new ArrayList<>();
            List<Double> frms = new ArrayList<>();
            List<Double> grmsX = new ArrayList<>();
            List<Double> grmsY = new ArrayList<>();
            List<Double> grmsZ = new ArrayList<>();
            List<Double> brms1X = new ArrayList<>();
            List<Double> brms1Y = new ArrayList<>();
            List<Double> brms1Z = new ArrayList<>();
            List<Double> brms2Z = new ArrayList<>();
            List<Double> oilLevel = new ArrayList<>();
            List<Double> oilWaterContent = new ArrayList<>();
            List<Double> oilTemperature = new ArrayList<>();
            List<Double> oilDielectric = new ArrayList<>();

            // Consumes every remaining value at this level, parsing JSON objects and skipping
            // anything else whole.
            while (reader.hasNext()) {

                if (reader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                    reader.beginObject();

                    while (reader.hasNext()) {

                        if (reader.peek().equals(JsonToken.NAME)) {

                            field = reader.nextName();

                            /* Here we consume all the trend arrays that arrive from AWS.
                             * Arrays that do not apply to the current sensor type are skipped.
                             * */
                            if (field.equals("t") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                // "t" holds [timestamp, temperature] pairs and is the only source
                                // of the timestamps that the main records use, for every sensor
                                // type.
                                readArrayWithTimestamps(reader, temperatures, timestamps);

                            } else if (field.equals("x") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                // The x, y and z arrays are read for every sensor type into the
                                // vrms lists; the leading timestamp of each pair is dropped, so
                                // values line up with "t" only by position.
                                readArrayWithoutTimestamps(reader, vrmsX);

                            } else if (field.equals("y") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                readArrayWithoutTimestamps(reader, vrmsY);

                            } else if (field.equals("z") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                readArrayWithoutTimestamps(reader, vrmsZ);

                            } else if (field.equals("kurtosis_x") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                // Kurtosis is kept only for iAlert2; for other types skipValue
                                // consumes the whole array, so the reader stays on the next field
                                // name.
                                if (sensorType.ordinal() == SensorType.iAlert2.ordinal())
                                    readArrayWithoutTimestamps(reader, kurtosisX);
                                else reader.skipValue();

                            } else if (field.equals("kurtosis_y") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                if (sensorType.ordinal() == SensorType.iAlert2.ordinal())
                                    readArrayWithoutTimestamps(reader, kurtosisY);
                                else reader.skipValue();

                            } else if (field.equals("kurtosis_z") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                if (sensorType.ordinal() == SensorType.iAlert2.ordinal())
                                    readArrayWithoutTimestamps(reader, kurtosisZ);
                                else reader.skipValue();

                            } else if (field.equals("frms") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                // FRMS keeps its own timestamp list because it may have fewer
                                // entries than "t"; the two lists are aligned after parsing.
                                if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal()) {

                                    readArrayWithTimestamps(reader, frms, frmsTimestamps);

                                } else reader.skipValue();

                            } else if (field.equals("thresholds") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                //We do not save them from AWS
                                reader.skipValue();

                            } else if (field.equals("grms_x") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                // The grms, brms1 and brms2_z arrays are kept only for iAlert3 and
                                // iAlert3OHS sensors.
                                if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())
                                    readArrayWithoutTimestamps(reader, grmsX);
                                else reader.skipValue();

                            } else if (field.equals("grms_y") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())
                                    readArrayWithoutTimestamps(reader, grmsY);
                                else reader.skipValue();

                            } else if (field.equals("grms_z") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())
                                    readArrayWithoutTimestamps(reader, grmsZ);
                                else reader.skipValue();

                            } else if (field.equals("brms1_x") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())
                                    readArrayWithoutTimestamps(reader, brms1X);
                                else reader.skipValue();

                            } else if (field.equals("brms1_y") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())
                                    readArrayWithoutTimestamps(reader, brms1Y);
                                else reader.skipValue();

                            } else if (field.equals("brms1_z") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())
                                    readArrayWithoutTimestamps(reader, brms1Z);
                                else reader.skipValue();

                            } else if (field.equals("brms2_x") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                //We do not save that from AWS
                                reader.skipValue();

                            } else if (field.equals("brms2_y") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                //We do not save that from AWS
                                reader.skipValue();

                            } else if (field.equals("brms2_z") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                // Only the z axis of brms2 is read; the records later receive null
                                // for its x and y.
                                if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())
                                    readArrayWithoutTimestamps(reader, brms2Z);
                                else reader.skipValue();

                            } else if (field.equals("oil_level") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                // Oil arrays are kept only for iAlert3OHS; the humidity array is
                                // stored as oil water content.
                                if (sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())
                                    readArrayWithoutTimestamps(reader, oilLevel);
                                else reader.skipValue();

                            } else if (field.equals("oil_relative_humidity") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                if (sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())
                                    readArrayWithoutTimestamps(reader, oilWaterContent);
                                else reader.skipValue();

                            } else if (field.equals("oil_temperature") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                if (sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())
                                    readArrayWithoutTimestamps(reader, oilTemperature);
                                else reader.skipValue();

                            } else if (field.equals("oil_dielectric") && reader.peek() == JsonToken.BEGIN_ARRAY) {

                                if (sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())
                                    readArrayWithoutTimestamps(reader, oilDielectric);
                                else reader.skipValue();

                            } else reader.skipValue();

                        } else reader.skipValue();
                    }
                    // Closes the current object so that the outer loop can move on to the next
                    // top-level value.
                    reader.endObject();
                } else reader.skipValue();
            }

            // Falls back to the given default when no account ID is stored; the value is copied
            // onto iAlert3 records and passed to both save paths.
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

            //Let's save the trend records
            List<iAlertTrendRecord> awsRecords = new ArrayList<>();

            //If it's iAlert2
            if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {

                // For iAlert2, all seven value lists must share one length greater than zero,
                // otherwise no records are built; the timestamps list is not part of this check.
                int temperaturesSize = temperatures.size();
                int vrmsXsize = vrmsX.size();
                int vrmsYsize = vrmsY.size();
                int vrmsZsize = vrmsZ.size();
                int kurtosResXsize = kurtosisX.size();
                int kurtosResYsize = kurtosisY.size();
                int kurtosResZsize = kurtosisZ.size();

                if ( temperaturesSize == vrmsXsize
                        && vrmsXsize == vrmsYsize
                        && vrmsYsize == vrmsZsize
                        && vrmsZsize == kurtosResXsize
                        && kurtosResXsize == kurtosResYsize
                        && kurtosResYsize == kurtosResZsize
                        && temperaturesSize > 0) {

                    // One runtime date is shared by every record in this batch.
                    Date recordRuntimeDate = new java.util.Date();

                    TrendRecord trendTemp;

                    // Assumes that the peripheral is an ExampleListItem; any other implementation
                    // throws a ClassCastException here.
                    boolean isV3 = ((ExampleListItem)peripheral).isiAlertV3();

                    for (int i = 0; i < temperaturesSize; i++) {

                        trendTemp = isV3 ? new TrendRecordV3() : new TrendRecord();

                        trendTemp.setVrmsXInIPS(vrmsX.get(i));
                        trendTemp.setVrmsYInIPS(vrmsY.get(i));
                        trendTemp.setVrmsZInIPS(vrmsZ.get(i));
                        // Temperature is truncated to an int, e.g. 23.7 becomes 23.
                        trendTemp.setTemperature(temperatures.get(i).intValue());
                        trendTemp.setKurtosisXInIPS(kurtosisX.get(i));
                        trendTemp.setKurtosisYInIPS(kurtosisY.get(i));
                        trendTemp.setKurtosisZInIPS(kurtosisZ.get(i));
                        trendTemp.setTimestampDate(timestamps.get(i).longValue());
                        trendTemp.setCurrentDate(recordRuntimeDate);
                        awsRecords.add(trendTemp);
                    }
                }
            }

            //If it's iAlert3 or iAlert3OHS
            if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal()) {

                // Sizes are captured before FRMS padding; frmsSize is then incremented by hand so
                // that it tracks the padded list.
                int temperaturesSize = temperatures.size();
                int vrmsXsize = vrmsX.size();
                int vrmsYsize = vrmsY.size();
                int vrmsZsize = vrmsZ.size();
                int grmsXsize = grmsX.size();
                int grmsYsize = grmsY.size();
                int grmsZsize = grmsZ.size();
                int frmsSize = frms.size();
                int brms1Xsize = brms1X.size();
                int brms1Ysize = brms1Y.size();
                int brms1Zsize = brms1Z.size();
                int brms2Zsize = brms2Z.size();
                int oilLevelSize = oilLevel.size();
                int oilTemperatureSize = oilTemperature.size();
                int oilWaterContentSize = oilWaterContent.size();
                int oilDielectricSize = oilDielectric.size();

                if (sensorType.ordinal() == SensorType.iAlert3.ordinal()) {

                    // iAlert3 needs equal lengths for every list except FRMS, which may be
                    // shorter; e.g. 5 temperatures with 3 FRMS values passes, while 5 temperatures
                    // with 4 grms_x values returns without records.
                    if (!( temperaturesSize == vrmsXsize
                            && vrmsXsize == vrmsYsize
                            && vrmsYsize == vrmsZsize
                            && vrmsZsize == grmsXsize
                            && grmsXsize == grmsYsize
                            && grmsYsize == grmsZsize
                            && grmsZsize >= frmsSize //FRMS may have fewer entries than the other arrays
                            && grmsZsize == brms1Xsize
                            && frmsSize <= brms1Xsize
                            && brms1Xsize == brms1Ysize
                            && brms1Ysize == brms1Zsize
                            && brms1Zsize == brms2Zsize))
                        return responseMap;
                }
                else {

                    // iAlert3OHS adds the oil arrays to the same rules, and the oil level must
                    // match the brms2_z length.
                    if (!( temperaturesSize == vrmsXsize
                            && vrmsXsize == vrmsYsize
                            && vrmsYsize == vrmsZsize
                            && vrmsZsize == grmsXsize
                            && grmsXsize == grmsYsize
                            && grmsYsize == grmsZsize
                            && grmsZsize >= frmsSize
                            && grmsZsize == brms1Xsize
                            && frmsSize <= brms1Xsize
                            && brms1Xsize == brms1Ysize
                            && brms1Ysize == brms1Zsize
                            && brms1Zsize == brms2Zsize
                            && brms2Zsize == oilLevelSize))
                        return responseMap;

                    // The remaining oil arrays must all match the oil level length before any
                    // record is built.
                    if (!( oilLevelSize == oilWaterContentSize ))
                        return responseMap;

                    if (!( oilWaterContentSize == oilTemperatureSize && oilTemperatureSize == oilDielectricSize ))
                        return responseMap;
                }

                // With no temperatures there is nothing to build, and retrievedNewData stays
                // false.
                if (temperaturesSize > 0) {

                    //Synchronize the FRMS size with the other array sizes
                    if (temperaturesSize != frmsSize) {

                        // Pads FRMS with nulls wherever its timestamps miss one from "t". Example:
                        // timestamps [10,20,30] with FRMS timestamps [20]: k=0 inserts null at 0,
                        // k=1 matches 20, k=2 appends null, giving frms [null,v,null].
                        Double thisTimestamp;

                        for (int k = 0; k < temperaturesSize; k++) {

                            thisTimestamp = timestamps.get(k);

                            if (k < frmsSize) {

                                // Uses Double.equals, so the timestamps must match exactly as
                                // parsed doubles.
                                if (!thisTimestamp.equals(frmsTimestamps.get(k))) {

                                    // Inserting at k shifts the later FRMS entries right, so the
                                    // unchecked entries move into place for the next k.
                                    frms.add(k, null);

                                    frmsTimestamps.add(k, thisTimestamp);

                                    // Tracks the grown list so that the k < frmsSize test stays
                                    // correct after each insertion.
                                    ++frmsSize;
                                }
                            }
                            else {

                                frms.add(k, null);

                                frmsTimestamps.add(k, thisTimestamp);

                                ++frmsSize;
                            }

                        }
                    }

                    Date recordRuntimeDate = new java.util.Date();

                    iAlert3TrendRecord trendTemp;

                    for (int i = 0; i < temperaturesSize; i++) {

                        // The subclass follows the sensor type, which lets the OHS cast below
                        // succeed.
                        trendTemp = sensorType.ordinal() == SensorType.iAlert3.ordinal() ? new iAlert3TrendRecord() : new iAlert3OHSTrendRecord();

                        // The peripheral title serves as the record's device ID, and the same
                        // title is passed to the save methods.
                        trendTemp.setiAlertID(peripheral.getItemTitle());
                        trendTemp.setAccountID(accountID);
                        // Marks these records as coming from the server rather than from a BLE
                        // connection.
                        trendTemp.setRecordFromBLE(false);
                        trendTemp.setVibrationFromAWS(vrmsX.get(i), vrmsY.get(i), vrmsZ.get(i));

                        Double temperature = temperatures.get(i);
                        trendTemp.setTemperature(temperature);

                        // Can be null where FRMS padding filled a gap.
                        trendTemp.setFrms(frms.get(i));
                        trendTemp.setGrmsFromAWS(grmsX.get(i), grmsY.get(i), grmsZ.get(i));
                        trendTemp.setBrms1FromAWS(brms1X.get(i), brms1Y.get(i), brms1Z.get(i));
                        // brms2 x and y are never read from the response, so they are stored as
                        // null.
                        trendTemp.setBrms2FromAWS(null, null, brms2Z.get(i));

                        if (sensorType.ordinal() == SensorType.iAlert3OHS.ordinal()) {

                            ((iAlert3OHSTrendRecord)trendTemp).setOilLevel(oilLevel.get(i));
                            ((iAlert3OHSTrendRecord)trendTemp).setOilWaterContent(oilWaterContent.get(i));
                            ((iAlert3OHSTrendRecord)trendTemp).setOilTemperature(oilTemperature.get(i));
                            ((iAlert3OHSTrendRecord)trendTemp).setOilDielectric(oilDielectric.get(i));
                        }

                        // The parsed double timestamp is truncated to a long for the record date.
                        trendTemp.setiAlertRecordDate(timestamps.get(i).longValue());
                        trendTemp.setiAlertRuntimeDate(recordRuntimeDate);

                        awsRecords.add(trendTemp);
                    }
                }
            }

            // Non-empty only when a sensor branch passed its checks; the response is marked as new
            // data even if the batch turns out to be stored already and is not saved.
            if (!awsRecords.isEmpty()) {

                responseMap.put("retrievedNewData", true);

                List<iAlertTrendRecord> existingTrendRecords = null;

                // Only iAlert2 loads existing records from DBHelper; the iAlert3 types query
                // ObjectBox inline below.
                if (sensorType.ordinal() == SensorType.iAlert2.ordinal())
                    existingTrendRecords = new ArrayList<iAlertTrendRecord>(dbhelper.getAllTrends(peripheral.getItemTitle(), peripheral.getPacket()));

                // Binary-searches the stored records for the first new record only, using the
                // trend comparator; a negative result means it is absent. Binary search needs the
                // stored list sorted in that comparator's order, and if the first record is found
                // the whole batch is skipped.
                if (Collections.binarySearch((sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal()) ? ObjectBox.getiAlert3TrendRecords(sensorType, peripheral.getItemTitle()) : existingTrendRecords, awsRecords.get(0), new iAlertTrendRecordComparator()) < 0) {

                    //Record doesn't exist in the database, so let's save the trend records from the AWS server
                    saveTrendRecordsFromAWS(peripheral, awsRecords, peripheral.getItemTitle(), accountID);
                }

                // Empties the batch once it has been checked and possibly saved.
                awsRecords.clear();
            }

            // Empties the per-call lists before the response map is returned.
            timestamps.clear();
            temperatures.clear();
            vrmsX.clear();
            vrmsY.clear();
            vrmsZ.clear();
            kurtosisX.clear();
            kurtosisY.clear();
            kurtosisZ.clear();

            frmsTimestamps.clear();
            frms.clear();
            grmsX.clear();
            grmsY.clear();
            grmsZ.clear();
            brms1X.clear();
            brms1Y.clear();
            brms1Z.clear();
            brms2Z.clear();
            oilLevel.clear();
            oilWaterContent.clear();
            oilTemperature.clear();
            oilDielectric.clear();

            return responseMap;
        }
    }

    /**
     * Helper method to read arrays such as "t" and "frms".
     * These arrays contain two-dimensional arrays formatted as [timestamp, value]
     */
    private void readArrayWithTimestamps(JsonReader reader, List<Double> list, List<Double> timestampsList) throws IOException {

        // Expects the field value to be an array of inner arrays; any element that is not an array
        // is skipped whole.
        reader.beginArray();

        while (reader.hasNext()) {

            if (reader.peek().equals(JsonToken.BEGIN_ARRAY)) {

                readDoublesArray(reader, list, timestampsList);

            } else {
                reader.skipValue();
            }
        }
        reader.endArray();
    }

    /**
     * Reads one inner array whose first number is a timestamp and whose remaining numbers are
     * values; e.g. [1600, 23.5] adds 1600 to timestampsList and 23.5 to list. An inner array with
     * several values adds all of them to list, with only one timestamp.
     */
    private void readDoublesArray(JsonReader reader, List<Double> list, List<Double> timestampsList) throws IOException {

        reader.beginArray();

        int count = 0;

        while (reader.hasNext()) {

            if (count == 0) {
                // count only marks that the first element has been taken, and it stays at 1 for
                // the rest of the inner array.
                timestampsList.add(reader.nextDouble());
                ++count;
            }
            else {
                list.add(reader.nextDouble());
            }
        }
        reader.endArray();
    }

    /**
     * Helper method to read arrays such as "x", "y", "z" and "grms_x".
     * These arrays contain two-dimensional arrays whose first element is skipped and the rest are the values
     */
    private void readArrayWithoutTimestamps(JsonReader reader, List<Double> list) throws IOException {

        // Same outer walk as readArrayWithTimestamps, except that the timestamps are discarded
        // instead of collected.
        reader.beginArray();

        while (reader.hasNext()) {

            if (reader.peek().equals(JsonToken.BEGIN_ARRAY))
                readDoublesArrayDataValue(reader, list);
            else reader.skipValue();
        }

        reader.endArray();
    }

    /**
     * Skips the first element of an inner array and adds every following number; e.g. [1600, 0.12]
     * adds only 0.12 to list.
     */
    private void readDoublesArrayDataValue(JsonReader reader, List<Double> list) throws IOException {

        reader.beginArray();

        int count = 0;

        while (reader.hasNext()) {

            if (count == 0) {
                // skipValue discards the first element whatever its type, so a non-numeric
                // timestamp does not break parsing.
                reader.skipValue();
                ++count;
            }
            else list.add(reader.nextDouble());
        }

        reader.endArray();
    }

    /**
     * Dispatches by sensor type: iAlert2 batches go to DBHelper and the iAlert3 types go to
     * ObjectBox. The peripheral argument is not read here.
     */
    private void saveTrendRecordsFromAWS(ITTPeripheral peripheral, List<iAlertTrendRecord> records, String ID, String accountID) {

        if (sensorType.ordinal() == SensorType.iAlert2.ordinal())
            dbhelper.insertTrendRecordsFromAWS(records, ID, accountID);
        if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())
            ObjectBox.saveiAlert3TrendRecordsFromAWS(sensorType, records, ID, accountID);
    }


    /**
     * Emits nothing, so serializing a map through this adapter produces no JSON output.
     */
    @Override
    public void write(JsonWriter out, HashMap<String, Object> value) throws IOException {

    }
}
