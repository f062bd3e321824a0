/*
 * Parses paged baseline-FFT responses for one device, storing each baseline in the database and
 * handing them to ITTPeripheral's in-memory store when the device is the active one. Each read
 * walks the page object and passes its content array to handleContentJsonArray, which builds one
 * BaselineFFT per element through handleContentJsonObject. The page's last flag is returned in the
 * map under isPageLast and also decides whether the next read clears the device's stored baselines
 * first. setPeripheral must run before the first page so the device name is set and the clearing
 * happens.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.deserialization;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.userdetails.KeyStoreController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Type adapter for deserialization of {@link ITTiAlertGetiAlertData.GetBaselineFFTsResponse}
 * into the Global Objects for use in the App
 */
@SuppressWarnings("all")
public class GetSensorBaselineFFTsAdapter extends TypeAdapter<HashMap<String, Object>> {

    /**
     * Static, so it also keeps the isNextPageFirst check at the start of read and its update at
     * the end from interleaving across threads.
     */
    private static final Object LOCK = new Object();

    private DBHelper dbhelper = DBHelper.getInstance();

    /**
     * Read once at construction, so a later change in the key store is not seen by an existing
     * adapter.
     */
    private String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

    /**
     * Null until setPeripheral runs; it scopes the delete and is compared with the active device
     * name.
     */
    private String deviceName;

    /**
     * True when the next read is the first page of the device's baselines: after setPeripheral
     * and after a last page. Only that read deletes the stored baselines, so the pages after it
     * add to the first.
     */
    private boolean isNextPageFirst = true;

    /**
     * Must be called before a device's first page so that read clears that device's baselines.
     */
    public void setPeripheral(ITTPeripheral peripheral) {
        deviceName = peripheral.getItemTitle();
        isNextPageFirst = true;
    }

    @Override
    public void write(JsonWriter out, HashMap<String, Object> value) throws IOException {
        /*write is not used, deserialization only*/
    }

    @Override
    public HashMap<String, Object> read(JsonReader in) throws IOException {
        synchronized (LOCK) {
            // This runs at the start of the first page's read, before any row from it is inserted.
            if (isNextPageFirst) {
                dbhelper.deleteAllBaselineFFTs(accountID,deviceName);
            }

            final HashMap<String, Object> map = new HashMap<>();
            // Defaults to false, so a page without a boolean "last" counts as not last. For
            // example, pages with last false, false, true: only the first read deletes; after the
            // third, the next read deletes again.
            map.put("isPageLast", false);

            while (in.hasNext()) {
                if (in.peek().equals(JsonToken.BEGIN_OBJECT)) {
                    in.beginObject();
                    while (in.hasNext()) {
                        if (in.peek().equals(JsonToken.NAME)) {
                            String name = in.nextName();
                            // The content array is stored and dispatched while it streams, so its
                            // position relative to "last" in the page makes no difference.
                            if (name.equals("content") && in.peek() == JsonToken.BEGIN_ARRAY) {
                                handleContentJsonArray(in, map);
                            } else if (name.equals("last") && in.peek() == JsonToken.BOOLEAN) {
                                Boolean isPageLast = in.nextBoolean();
                                map.put("isPageLast", isPageLast);
                            } else {
                                in.skipValue();
                            }
                        } else {
                            in.skipValue();
                        }
                    }
                    in.endObject();
                } else {
                    in.skipValue();
                }
            }
            // The cast cannot fail because the key was given a Boolean at the start and only ever
            // replaced by one.
            isNextPageFirst = (Boolean) map.get("isPageLast");
            return map;
        }
    }

    private void handleContentJsonArray(JsonReader in,
                                        HashMap<String, Object> map) throws IOException {
        // Local to one content array, so each page's baselines are handed over on their own.
        final ArrayList<ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> baselineFFTList = new ArrayList<>();

        in.beginArray();
        while (in.hasNext()) {
            if (in.peek().equals(JsonToken.BEGIN_OBJECT)) {
                handleContentJsonObject(in, map, baselineFFTList);
            } else
                in.skipValue();
        }
        in.endArray();
        String activePeripheralDevicaName = ITTPeripheral.getActivePeripheralDeviceName();
        // A null active name takes the else branch like any other mismatch.
        if(activePeripheralDevicaName != null && activePeripheralDevicaName.equals(deviceName)){
            HashMap<Long,ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> map1 = new HashMap<>();
            for(ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baselineFFT : baselineFFTList){
                // Keyed by fftRecordTs, so two baselines with the same timestamp leave only the
                // later one in the map.
                map1.put(baselineFFT.getFftRecordTs(),baselineFFT);
            }
            ITTPeripheral.addAllBaselines(activePeripheralDevicaName,map1);
        }else{
            // Baselines of an inactive device are not kept in memory; their database rows were
            // already written per element.
            for(ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baselineFFT : baselineFFTList){
                baselineFFT.clear();
            }
        }
        baselineFFTList.clear();
    }

    private void handleContentJsonObject(JsonReader in,
                                         HashMap<String, Object> map,
                                         ArrayList<ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> baselineFFTList) throws IOException {
        // A new object per element; any field the element lacks keeps its default.
        ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baselineFFT = new ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT();
        in.beginObject();
        while (in.hasNext()) {
            if (in.peek().equals(JsonToken.NAME)) {
                String name = in.nextName();
                // A key is taken only with the expected token type; e.g. baselineFftKey sent as a
                // string is skipped and left unset.
                if (name.equals("baselineFftKey") && in.peek() == JsonToken.NUMBER) {
                    baselineFFT.baselineFftKey = in.nextLong();

                } else if (name.equals("fftType") && in.peek() == JsonToken.BEGIN_OBJECT) {
                    iAlertFFTRecord.FFTType fftType = new iAlertFFTRecord.FFTType();
                    in.beginObject();
                    while (in.hasNext()) {
                        if (in.peek().equals(JsonToken.NAME)) {
                            String name1 = in.nextName();
                            if (name1.equals("id") && in.peek() == JsonToken.NUMBER) {
                                fftType.id = in.nextInt();
                            } else if (name1.equals("name") && in.peek() == JsonToken.STRING) {
                                fftType.name = in.nextString();
                            } else if (name1.equals("description") && in.peek() == JsonToken.STRING) {
                                fftType.description = in.nextString();
                            } else {
                                in.skipValue();
                            }
                        } else {
                            in.skipValue();
                        }
                    }
                    in.endObject();
                    baselineFFT.fftType = fftType;
                } else if (name.equals("fftRecordTs") && in.peek() == JsonToken.NUMBER) {
                    baselineFFT.fftRecordTs = in.nextLong();
                } else if (name.equals("sensor") && in.peek() == JsonToken.BEGIN_OBJECT) {
                    // A raw map that gets only macAddress, sensorId and assetId, each only when
                    // present as a string.
                    HashMap sensor = new HashMap<>();
                    in.beginObject();
                    while (in.hasNext()) {
                        if (in.peek().equals(JsonToken.NAME)) {
                            String name1 = in.nextName();
                            if (name1.equals("macAddress") && in.peek() == JsonToken.STRING) {
                                sensor.put("macAddress", in.nextString());
                            } else if (name1.equals("sensorId") && in.peek() == JsonToken.STRING) {
                                sensor.put("sensorId", in.nextString());
                            } else if (name1.equals("assetId") && in.peek() == JsonToken.STRING) {
                                sensor.put("assetId", in.nextString());
                            } else {
                                in.skipValue();
                            }
                        } else {
                            in.skipValue();
                        }
                    }
                    in.endObject();
                    baselineFFT.sensor = sensor;
                } else {
                    in.skipValue();
                }
            } else {
                in.skipValue();
            }
        }
        // Runs before the baselineid check below, and nothing in the parsing above assigns
        // baselineid.
        baselineFFT.setOtherProperties();
        // Added to the list whether or not baselineid is set, so the in-memory handling can see
        // baselines that the database insert skips.
        baselineFFTList.add(baselineFFT);
        if (baselineFFT.baselineid != null) {
            // Inserts happen per element while parsing, so an exception later in the array leaves
            // earlier rows stored after the first-page delete.
            dbhelper.insertBaselineFFT(baselineFFT, accountID);
        }
        in.endObject();
    }
}
