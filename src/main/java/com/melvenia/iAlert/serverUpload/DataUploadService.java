/*
 * Sends sensor data (trend lists, alarm trends, reports, counters, FFT and time-waveform records)
 * to the server, and keeps a JSON copy in DBHelper whenever the network is unreachable or a send
 * fails. Each upload method checks isNetworkReachable, then wraps the data through
 * constructTrendDataJsonStructure and constructJsonObjectStructure into an envelope. When offline,
 * the envelope is inserted locally. When online, it is passed to
 * ITTiAlertGetiAlertData.sendIAlertData, whose callback stores it on error and deletes the stored
 * copy on success. uploadPreviousSavedData and handleNotUploadedData replay saved data. The
 * advertisingPacket and mLocation fields are set by uploadCountersData and read later by the
 * counters envelope builder.
 */
package com.melvenia.iAlert.serverUpload;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.CountersRecord;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.Record;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnIAlertDataUploadHandler;
import com.melvenia.userdetails.KeyStoreController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUploadService {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static DataUploadService instance;
    /**
     * Last advertising packet given to uploadCountersData. It stays set between calls and decides
     * which counters branch constructTrendDataJsonStructure takes when no result object is passed.
     */
    private AdvertisingPacket advertisingPacket;
    /**
     * Last location given to uploadCountersData. When it is non-null, both counters branches
     * append its latitude and longitude.
     */
    private Location mLocation;

    /**
     * Private so the only way to get an instance is getInstance.
     */
    private DataUploadService() {

    }

    public static DataUploadService getInstance() {
        if (instance == null) {
            instance = new DataUploadService();
        }
        return instance;
    }

    /**
     * Returns true only when an active network exists and its state is CONNECTED. No active
     * network, or any other state such as connecting, gives false.
     */
    public static boolean isNetworkReachable() {
        ConnectivityManager conMgr = (ConnectivityManager)App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        if (netInfo == null)
            return false;
        else if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        else
            return false;
    }

    /**
     * Shared database helper used for device lookups, stored records and the queue of unsent JSON
     * envelopes.
     */
    private DBHelper myhelper = DBHelper.getInstance();

    /**
     * For each stored iAlert2 device, it re-sends the saved trends through uploadData, then the
     * long FFTs, short FFTs, alarm FFTs and time waveforms. Each FFT or TWF record goes through
     * its own uploadFFTData call, so each one is sent or stored on its own.
     */
    public synchronized void uploadPreviousSavedData() {
        List<String> iAlerts = myhelper.getAllDevices(ITTPeripheral.SensorType.iAlert2);
        if(iAlerts != null && !iAlerts.isEmpty()) {
            for (int i = 0; i < iAlerts.size(); i++) {
                final String iAlertName = iAlerts.get(i);
                // Get Trends
                InitialDataCallBack initialDataCallBack = new InitialDataCallBack(null,null);
                // The inner result class needs an outer InitialDataCallBack instance. Here it is
                // built with nulls and used only as a container for the lists.
                InitialDataCallBack.InitialDataCallBackResult initialDataCallBackResult = initialDataCallBack.new InitialDataCallBackResult();

                List<TrendRecord> trends = myhelper.getAllTrendsUpload(iAlertName);
                ArrayList<TrendRecord> alarmTrends = new ArrayList<TrendRecord>();
                ArrayList<ReportRecord> reportRecords = new ArrayList<ReportRecord>();

                // Only the trends list holds data. uploadData skips empty lists, so this produces
                // at most one TRENDS envelope per device.
                initialDataCallBackResult.setTrends(new ArrayList<TrendRecord>(trends));
                initialDataCallBackResult.setAlarmTrends(alarmTrends);
                initialDataCallBackResult.setReports(reportRecords);
                uploadData(initialDataCallBackResult, iAlertName);

                // A fresh map per device, so no record of a previous device is sent again
                HashMap<String, Record> map = new HashMap<>();
                ArrayList<FFTRecord> longFFT = myhelper.getAllLongFFTs(iAlertName);
                ArrayList<FFTRecord> shortFFT = myhelper.getAllShortFFTs(iAlertName);
                ArrayList<FFTRecord> alarmFFT = myhelper.getAllAlarmFFTs(iAlertName);
                ArrayList<TWFRecord> twf = myhelper.getAllTWFs(iAlertName);
                // The map has no "TWF" key yet, so each call here sends only the FFT record just
                // put, typed LONG_FFT. Each put replaces the previous FFT.
                if (!longFFT.isEmpty()) {
                    for (int j = 0; j < longFFT.size(); j++) {
                        map.put("FFT", longFFT.get(j));
                        uploadFFTData(map, "LONG_FFT", iAlertName);
                    }
                }

                if (!shortFFT.isEmpty()) {
                    for (int j = 0; j < shortFFT.size(); j++) {
                        map.put("FFT", shortFFT.get(j));
                        uploadFFTData(map, "FFT", iAlertName);
                    }
                }

                if (!alarmFFT.isEmpty()) {
                    // uploadAlarmFFTData acts only on a map with exactly two entries, so the empty
                    // "twf" list is required even though no waveforms are paired here.
                    HashMap<String, ArrayList> alarmMap = new HashMap<String, ArrayList>();
                    alarmMap.put("fft", alarmFFT);
                    alarmMap.put("twf", new ArrayList<TWFRecord>());
                    uploadAlarmFFTData(alarmMap, "FFT", iAlertName);
                }

                if (!twf.isEmpty()) {
                    // Drops the last FFT left in the map, so that record is not sent again with
                    // every waveform. The "" type is ignored on this path because uploadFFTData
                    // always types a TWF as TIME_DOMAIN.
                    map.remove("FFT");
                    for (int j = 0; j < twf.size(); j++) {
                        map.put("TWF", twf.get(j));
                        uploadFFTData(map, "", iAlertName);
                    }
                }
            }
        }
    }

    /**
     * Uploads or stores one device's saved reports as a single REPORT envelope. The empty trend
     * lists make uploadData skip those types.
     */
    public synchronized void uploadPreviousSavedReportData(final String iAlertName) {
        // Only the reports are uploaded
        InitialDataCallBack initialDataCallBack = new InitialDataCallBack(null, null);
        InitialDataCallBack.InitialDataCallBackResult initialDataCallBackResult = initialDataCallBack.new InitialDataCallBackResult();
        ArrayList<TrendRecord> trends = new ArrayList<TrendRecord>();
        ArrayList<TrendRecord> alarmTrends = new ArrayList<TrendRecord>();
        initialDataCallBackResult.setTrends(trends);
        initialDataCallBackResult.setAlarmTrends(alarmTrends);
        initialDataCallBackResult.setReports(new ArrayList<ReportRecord>(myhelper.getAllReports(iAlertName)));
        uploadData(initialDataCallBackResult, iAlertName);
    }

    /**
     * Returns without doing anything if the result or name is null. The getters must return
     * non-null lists, because isEmpty is called on them directly. Each non-empty list becomes one
     * envelope. For example, 3 trends, no alarm trends and 1 report give a TRENDS and a REPORT
     * envelope.
     */
    public synchronized void uploadData(final InitialDataCallBack.InitialDataCallBackResult initialDataCallBackResult, final String iAlertName) {
        if (initialDataCallBackResult == null || iAlertName == null) {
            return;
        }

        if(!isNetworkReachable()) {
            ArrayList<TrendRecord> trends = initialDataCallBackResult.getTrends();
            ArrayList<TrendRecord> alarmTrends = initialDataCallBackResult.getAlarmTrends();
            ArrayList<ReportRecord> reportRecords = initialDataCallBackResult.getReports();

            if (!trends.isEmpty()) {
                JSONObject trendJson = constructTrendDataJsonStructure(trends, "TRENDS", iAlertName);
                // Skips the insert when an equal envelope is already stored, so repeated offline
                // calls do not queue duplicates.
                if (!myhelper.checkIfRecordsExistAsJson(trendJson)) {
                    myhelper.insertRecordsAsJson(trendJson, iAlertName);
                }
            }
            if (!alarmTrends.isEmpty()) {
                JSONObject trendJson = constructTrendDataJsonStructure(alarmTrends, "ALARM_TRENDS", iAlertName);
                if (!myhelper.checkIfRecordsExistAsJson(trendJson)) {
                    myhelper.insertRecordsAsJson(trendJson, iAlertName);
                }
            }
            if (!reportRecords.isEmpty()) {
                JSONObject trendJson = constructTrendDataJsonStructure(reportRecords, "REPORT", iAlertName);
                if (!myhelper.checkIfRecordsExistAsJson(trendJson)) {
                    myhelper.insertRecordsAsJson(trendJson, iAlertName);
                }
            }
        }
        else {
            ArrayList<TrendRecord> trends = initialDataCallBackResult.getTrends();
            ArrayList<TrendRecord> alarmTrends = initialDataCallBackResult.getAlarmTrends();
            ArrayList<ReportRecord> reportRecords = initialDataCallBackResult.getReports();

            // create the tuples
            ArrayList<JSONObject> dataToUpload = new ArrayList<>();
            if (!trends.isEmpty()) {
                dataToUpload.add(constructTrendDataJsonStructure(trends, "TRENDS", iAlertName));
            }
            if (!alarmTrends.isEmpty()) {
                dataToUpload.add(constructTrendDataJsonStructure(alarmTrends, "ALARM_TRENDS", iAlertName));
            }
            if (!reportRecords.isEmpty()) {
                dataToUpload.add(constructTrendDataJsonStructure(reportRecords, "REPORT", iAlertName));
            }

            // Each send completes asynchronously. The callback captures its own envelope, so each
            // outcome updates only the stored copy of that envelope.
            for (final JSONObject temp : dataToUpload) {
                ITTiAlertGetiAlertData.sendIAlertData(temp, new OnIAlertDataUploadHandler() {
                    @Override
                    public void onCompletion(String err, String _response) {
                        if (err != null) {
                            // A failed send is kept for a later retry by handleNotUploadedData,
                            // unless an equal copy is already stored.
                            if (!myhelper.checkIfRecordsExistAsJson(temp)) {
                                myhelper.insertRecordsAsJson(temp, iAlertName);
                            }
                            Log.d("ERROR", err);
                        } else {
                            // A successful send removes a matching copy that was stored earlier.
                            if (myhelper.checkIfRecordsExistAsJson(temp)) {
                                Log.d("Rows deleted", String.valueOf(myhelper.deleteRecordsAsJson(temp)));
                            }
                            Log.d("ERROR", "OK");
                        }
                    }
                });
            }
        }
    }

    /**
     * Same store-or-send logic as uploadData, but for a single TRENDS list. An empty list does
     * nothing, online or offline.
     */
    public synchronized void uploadTrendsOnly(ArrayList<TrendRecord> trends, final String iAlertName) {

        if (trends == null || iAlertName == null) {
            return;
        }

        if(!isNetworkReachable()) {
            if (!trends.isEmpty()) {
                JSONObject trendJson = constructTrendDataJsonStructure(trends, "TRENDS", iAlertName);
                if (!myhelper.checkIfRecordsExistAsJson(trendJson)) {
                    myhelper.insertRecordsAsJson(trendJson, iAlertName);
                }
            }
        }
        else {
            if (!trends.isEmpty()) {
                final JSONObject trendsJson = constructTrendDataJsonStructure(trends, "TRENDS", iAlertName);
                ITTiAlertGetiAlertData.sendIAlertData(trendsJson, new OnIAlertDataUploadHandler() {
                    @Override
                    public void onCompletion(String err, String _response) {
                        if (err != null) {
                            if (!myhelper.checkIfRecordsExistAsJson(trendsJson)) {
                                myhelper.insertRecordsAsJson(trendsJson, iAlertName);
                            }
                            Log.d("ERROR", err);
                        } else {
                            if (myhelper.checkIfRecordsExistAsJson(trendsJson)) {
                                Log.d("Rows deleted", String.valueOf(myhelper.deleteRecordsAsJson(trendsJson)));
                            }
                            Log.d("ERROR", "OK");
                        }
                    }
                });
            }
        }
    }

    /**
     * Proceeds when either the result or the packet is given. With a result, its counters,
     * thresholds and battery values are sent. With a null result but a packet, the envelope is
     * built from counters and thresholds already stored for the device.
     */
    public synchronized void uploadCountersData(final InitialDataCallBack.InitialDataCallBackResult initialDataCallBackResult, AdvertisingPacket ap, Location mLoc, final String iAlertName) {
        if ((initialDataCallBackResult == null && ap == null) || iAlertName == null) {
            return;
        }

        if(!isNetworkReachable()) {
            // Stored in fields before building because constructTrendDataJsonStructure reads the
            // packet and location from these fields, not from parameters. They also stay set for
            // later counters calls.
            advertisingPacket = ap;
            mLocation = mLoc;
            JSONObject counterJson = constructTrendDataJsonStructure(initialDataCallBackResult, "COUNTERS", iAlertName);
            if (!myhelper.checkIfRecordsExistAsJson(counterJson)) {
                myhelper.insertRecordsAsJson(counterJson, iAlertName);
            }
        }
        else {
            advertisingPacket = ap;
            mLocation = mLoc;
            final JSONObject countersJson = constructTrendDataJsonStructure(initialDataCallBackResult, "COUNTERS", iAlertName);
            ITTiAlertGetiAlertData.sendIAlertData(countersJson, new OnIAlertDataUploadHandler() {
                @Override
                public void onCompletion(String err, String _response) {
                    if (err != null) {
                        if (!myhelper.checkIfRecordsExistAsJson(countersJson)) {
                            myhelper.insertRecordsAsJson(countersJson, iAlertName);
                        }
                        Log.d("ERROR", err);
                    } else {
                        if (myhelper.checkIfRecordsExistAsJson(countersJson)) {
                            Log.d("Rows deleted", String.valueOf(myhelper.deleteRecordsAsJson(countersJson)));
                        }
                        Log.d("ERROR", "OK");
                    }
                }
            });
        }
    }

    /**
     * Reads the "FFT" and "TWF" entries; either may be missing or null, and each non-null one
     * becomes its own envelope. The FFT envelope takes the given type, while a waveform is always
     * typed TIME_DOMAIN. The casts throw ClassCastException if the entries hold other record
     * types.
     */
    public synchronized void uploadFFTData(HashMap<String, Record> fftTwf, String record, final String iAlertName) {
        if (fftTwf == null || iAlertName == null) {
            return;
        }

        if(!isNetworkReachable()) {
            FFTRecord fftRecord = (FFTRecord) fftTwf.get("FFT");
            TWFRecord twfRecord = (TWFRecord) fftTwf.get("TWF");
            if(fftRecord != null) {
                JSONObject fftJson = constructTrendDataJsonStructure(fftRecord, record, iAlertName);
                if (!myhelper.checkIfRecordsExistAsJson(fftJson)) {
                    myhelper.insertRecordsAsJson(fftJson, iAlertName);
                }
            }
            if(twfRecord != null) {
                JSONObject twfJson = constructTrendDataJsonStructure(twfRecord, "TIME_DOMAIN", iAlertName);
                if (!myhelper.checkIfRecordsExistAsJson(twfJson)) {
                    myhelper.insertRecordsAsJson(twfJson, iAlertName);
                }
            }
        }
        else {
            FFTRecord fftRecord = (FFTRecord) fftTwf.get("FFT");
            TWFRecord twfRecord = (TWFRecord) fftTwf.get("TWF");

            // create the tuples
            ArrayList<JSONObject> dataToUpload = new ArrayList<>();
            if(fftRecord != null) {
                dataToUpload.add(constructTrendDataJsonStructure(fftRecord, record, iAlertName));
            }
            if(twfRecord != null) {
                dataToUpload.add(constructTrendDataJsonStructure(twfRecord, "TIME_DOMAIN", iAlertName));
            }

            for (final JSONObject temp : dataToUpload) {
                ITTiAlertGetiAlertData.sendIAlertData(temp, new OnIAlertDataUploadHandler() {
                    @Override
                    public void onCompletion(String err, String _response) {
                        if (err != null) {
                            if (!myhelper.checkIfRecordsExistAsJson(temp)) {
                                myhelper.insertRecordsAsJson(temp, iAlertName);
                            }
                            Log.d("ERROR", err);
                        } else {
                            if (myhelper.checkIfRecordsExistAsJson(temp)) {
                                Log.d("Rows deleted", String.valueOf(myhelper.deleteRecordsAsJson(temp)));
                            }
                            Log.d("ERROR", "OK");
                        }
                    }
                });
            }
        }
    }

    /**
     * Splits parallel FFT and TWF lists into one uploadFFTData call per index. For example, 3 FFTs
     * and 1 TWF give calls (F0,T0), (F1,null), (F2,null). 1 FFT and 3 TWFs give (F0,T0),
     * (null,T1), (null,T2).
     */
    public synchronized void uploadAlarmFFTData(HashMap<String, ArrayList> fftTwf, String record, final String iAlertName) {
        if (fftTwf == null || iAlertName == null) {
            return;
        }

        // A map without exactly two entries, such as one missing its "twf" list, uploads nothing.
        if (fftTwf != null && fftTwf.size() == 2) {

            // One map is reused for every call. Both keys are set on each iteration, so a record
            // from the previous index is never sent again.
            HashMap<String, Record> map = new HashMap<>();

            ArrayList<FFTRecord> fftRecords = fftTwf.get("fft");
            ArrayList<TWFRecord> twfRecords = fftTwf.get("twf");

            int fftSize = 0, twfSize = 0;
            if(fftRecords != null && !fftRecords.isEmpty()) {
                fftSize = fftRecords.size();
            }
            if(twfRecords != null && !twfRecords.isEmpty()) {
                twfSize = twfRecords.size();
            }

            if(fftSize > 0) {// fft data, paired with twf where available
                for (int i = 0; i < fftSize; i++) {
                    map.put("FFT", fftRecords.get(i));
                    if(i < twfSize) {
                        map.put("TWF", twfRecords.get(i));
                    }
                    else {
                        // The explicit null clears the waveform of the previous index once the TWF
                        // list runs out.
                        map.put("TWF", null);
                    }
                    uploadFFTData(map, record, iAlertName);
                }
                // more twfs
                if(fftSize < twfSize) {
                    for (int i = fftSize; i < twfSize; i++) {
                        map.put("FFT", null);
                        map.put("TWF", twfRecords.get(i));
                        uploadFFTData(map, record, iAlertName);
                    }
                }
            }
            else if(twfSize > 0) { // only twf data
                for (int i = 0; i < twfSize; i++) {
                    map.put("FFT", null);
                    map.put("TWF", twfRecords.get(i));
                    uploadFFTData(map, record, iAlertName);
                }
            }

        }
    }

    /**
     * When online, it re-sends every stored envelope. A success deletes the stored copy. A failure
     * is only logged, so the envelope stays queued for the next call. When offline or with an
     * empty queue, nothing happens.
     */
    public void handleNotUploadedData() {
        ArrayList<JSONObject> dataToUpload = myhelper.getAllRecordsAsJson();
        if(!dataToUpload.isEmpty() && isNetworkReachable()) {
            for (final JSONObject jObject : dataToUpload) {
                ITTiAlertGetiAlertData.sendIAlertData(jObject, new OnIAlertDataUploadHandler() {
                    @Override
                    public void onCompletion(String err, String _response) {
                        if(err != null) {
                            Log.d("ERROR",err);
                        }
                        else {
                            Log.d("Rows deleted",String.valueOf(myhelper.deleteRecordsAsJson(jObject)));
                            Log.d("ERROR", "OK");
                        }
                    }
                });
            }
        }

    }


    /****** Helpers ******/

    public synchronized JSONObject constructTrendDataJsonStructure(Object data, String file, String iAlertName) {
        // Builds the upload envelope by checking the runtime type of data: a trend or report list,
        // an FFTRecord, a TWFRecord, a counters result, or null with a stored advertising packet.
        // An empty list, a list of other types, or null with no packet all return an empty
        // JSONObject.
        JSONObject jData = new JSONObject();
        // Case: list of TrendRecord or ReportRecord
        if(data instanceof ArrayList) {
            // The list type is decided by its first element only. An empty list matches neither
            // branch and leaves jData empty.
            if(((ArrayList) data).size() != 0 && ((ArrayList) data).get(0) instanceof TrendRecord) {
                ArrayList<TrendRecord> trendRecords = (ArrayList<TrendRecord>) data;
                JSONArray tArray = new JSONArray();
                for(int j=0; j < trendRecords.size(); j++) {
                    TrendRecord trendRecord = trendRecords.get(j);
                    // Each trend's map becomes one JSON object. FILE holds the whole array
                    // serialized as a string, not as nested JSON.
                    tArray.put(new JSONObject((Map) trendRecord.getMap()));
                }
                constructJsonObjectStructure(jData, tArray.toString(), file, iAlertName);
            }
            else {
                if(((ArrayList) data).size() != 0 && ((ArrayList) data).get(0) instanceof ReportRecord) {
                    constructJsonObjectStructure(jData, ReportRecord.toJSONArray((ArrayList<ReportRecord>)data).toString(), file, iAlertName);
                }
            }
        }
        // Case: FFTRecord
        else if(data instanceof FFTRecord) {
            FFTRecord fftRecord = (FFTRecord) data;
            constructJsonObjectStructure(jData, fftRecord.toJSON().toString(), file, iAlertName);
        }
        // Case: TWFRecord
        else if(data instanceof TWFRecord) {
            TWFRecord twfRecord = (TWFRecord) data;
            constructJsonObjectStructure(jData, twfRecord.toJSON().toString(), file, iAlertName);
        }
        // Case: InitialDataCallBackResult
        else if(data instanceof InitialDataCallBack.InitialDataCallBackResult) {
            InitialDataCallBack.InitialDataCallBackResult initialDataCallBackResult = (InitialDataCallBack.InitialDataCallBackResult) data;
            // The counters payload is a text of "#"-separated "key;value" pairs, not JSON. The
            // device tag is placed first as IALERT_NAME, and threshold, battery, location and
            // packet parts are appended in this order.
            String jsonString = initialDataCallBackResult.getCounters().toJsonString();
            jsonString = "IALERT_NAME;" + myhelper.getTag(iAlertName) + jsonString;
            jsonString += initialDataCallBackResult.getThresholdHigh().toJsonString();
            jsonString += initialDataCallBackResult.getThresholdLow().toJsonString();
            jsonString += "#BATTERY_CONNECTIONS;" + initialDataCallBackResult.getBatteryRecord().getConnections()+
                    "#BATTERY_ALARM_WAKEUPS;" + initialDataCallBackResult.getBatteryRecord().getAlarmWakeups()+
                    "#BATTERY_FFTS;" + initialDataCallBackResult.getBatteryRecord().getFfts() +
                    "#BATTERY_DSP_UP_BT;" + initialDataCallBackResult.getBatteryRecord().getDspUpBT();

            // Latitude and longitude are added only after uploadCountersData has set a location.
            if(mLocation != null) {
                jsonString += "#LAT;"+mLocation.getLatitude()+"#LONGITUDE;"+mLocation.getLongitude();
            }

            // The running threshold is included only for firmware above 3. Version 4 adds it;
            // version 3 does not.
            if (myhelper.getFirmwareVersion(iAlertName) > 3) {
                jsonString += "#RUNNING_THRESHOLD;" + myhelper.getRunningThreshold(iAlertName);
            }
            jsonString += "#TEMPERATURE_OFFSET;"+initialDataCallBackResult.getOpenSpace().temperatureOffset;

            if(advertisingPacket != null) {
                jsonString += advertisingPacket.toJsonString();
            }
            else {
                // Without a packet, a single "#" is appended in its place.
                jsonString += "#";
            }

            constructJsonObjectStructure(jData, jsonString, file, iAlertName);
        }
        // Case: AdvertisingPacketData
        else if(data == null && advertisingPacket != null){

            String jsonString;

            CountersRecord countersRecord = myhelper.getCounters(iAlertName);
            if(countersRecord != null) {
               jsonString = countersRecord.toJsonString();
               jsonString = "IALERT_NAME;" + myhelper.getTag(iAlertName) + jsonString;
            }
            else {
                jsonString = "IALERT_NAME;" + myhelper.getTag(iAlertName) + "#IALERTID;" + iAlertName;
            }

            // The threshold objects are used without a null check. Only those that
            // existsInDatabase reports as stored are appended.
            ThresholdHighRecord thresholdHigh = myhelper.getThresolHigh(iAlertName, null);
            if(thresholdHigh.existsInDatabase()) {
                jsonString += thresholdHigh.toJsonString();
            }
            ThresholdLowRecord thresholdLow = myhelper.getThresoldLow(iAlertName, null);
            if(thresholdLow.existsInDatabase()) {
                jsonString += thresholdLow.toJsonString();
            }
            if(mLocation != null) {
                jsonString += "#LAT;"+mLocation.getLatitude()+"#LONGITUDE;"+mLocation.getLongitude();
            }

            jsonString += advertisingPacket.toJsonString();

            constructJsonObjectStructure(jData, jsonString, file, iAlertName);
        }


        return jData;
    }

    /**
     * Fills the envelope fields. TIMESTAMP_STRING is the current epoch milliseconds as text, so
     * two envelopes built from the same data at different moments differ in that field. USERID
     * falls back to "" when none is stored. A JSONException is only printed, which leaves the
     * fields put before it in place.
     */
    public void constructJsonObjectStructure(JSONObject jData, String fileString, String file, String iAlertName) {
        try {
            jData.put("TIMESTAMP_STRING", System.currentTimeMillis() + "");
            jData.put("USERID", KeyStoreController.getKeyStore().getString("userid",""));
            jData.put("SERIAL_NUMBER", myhelper.getSerialNumber(iAlertName));
            jData.put("FILE", fileString);
            jData.put("TYPE", file);
            jData.put("IALERTID", iAlertName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
