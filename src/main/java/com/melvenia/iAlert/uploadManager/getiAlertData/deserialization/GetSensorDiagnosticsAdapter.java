/*
 * Gson type adapter that only reads diagnostics page replies. read walks the top-level objects,
 * passes a "content" array to handleContentJsonArray, records a boolean "last" and skips
 * everything else. Each content object becomes a DiagnosticsOutput, which is enriched, inserted
 * into the local database under the stored accountID and collected. The newest report date is then
 * stored for the sensor set by setPeripheral, and the outputs are passed to ITTPeripheral when a
 * peripheral is active.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.deserialization;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsOutput;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.userdetails.KeyStoreController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Type adapter that reads one page of diagnostics outputs of a sensor, stores each output and the
 * latest report date of the page for the sensor, and hands them to ITTPeripheral. The returned map's
 * "isPageLast" tells whether more pages follow.
 */
@SuppressWarnings("all")
public class GetSensorDiagnosticsAdapter extends TypeAdapter<HashMap<String, Object>> {

    /**
     * The lock is static, so reads are serialized across all instances of this adapter.
     */
    private static final Object LOCK = new Object();

    /**
     * Taken from the DBHelper singleton when the adapter is built, and shared with every other
     * user of that instance.
     */
    private DBHelper dbhelper = DBHelper.getInstance();

    private String sensorID;

    /**
     * The stored latest date is keyed by this sensor, so this must be called before reading.
     */
    public void setPeripheral(ITTPeripheral peripheral) {
        sensorID = peripheral.getSensorID();
    }

    @Override
    public void write(JsonWriter out, HashMap<String, Object> value) throws IOException {
        /*write is not used, deserialization only*/
    }

    @Override
    public HashMap<String, Object> read(JsonReader in) throws IOException {
        synchronized (LOCK) {
            final HashMap<String, Object> map = new HashMap<>();
            // Defaults to false, so a response without a boolean "last" reports that this is not
            // the last page.
            map.put("isPageLast", false);

            // Values that are not objects are skipped whole, so only object members are examined.
            while (in.hasNext()) {
                if (in.peek().equals(JsonToken.BEGIN_OBJECT)) {
                    in.beginObject();
                    while (in.hasNext()) {
                        if (in.peek().equals(JsonToken.NAME)) {
                            String name = in.nextName();
                            // The token is checked before reading, so a "content" that is null or
                            // not an array goes to skipValue instead of throwing.
                            if (name.equals("content") && in.peek() == JsonToken.BEGIN_ARRAY) {
                                handleContentJsonArray(in);
                            } else if (name.equals("last") && in.peek() == JsonToken.BOOLEAN) {
                                // If "last" appears more than once, the later value overwrites the
                                // earlier one in the map.
                                map.put("isPageLast", in.nextBoolean());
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
            return map;
        }
    }

    /**
     * Each output is stored as the diagnostics screens store it: the raw JSON is attached only
     * while setOtherProperties derives fields from it. The newest report date of the page becomes
     * the sensor's starting point for the next request.
     */
    private void handleContentJsonArray(JsonReader in) throws IOException {
        // Read once per page and shared by every inserted row and by the latest-date row. The
        // default passed is the empty string.
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        final Gson gson = new Gson();
        final ArrayList<DiagnosticsOutput> diagnosticsOutputs = new ArrayList<>();

        in.beginArray();
        while (in.hasNext()) {
            if (in.peek().equals(JsonToken.BEGIN_OBJECT)) {
                // Parsing into a JsonObject first lets one tree feed both Gson binding and
                // setOtherProperties. The BEGIN_OBJECT check above makes getAsJsonObject safe.
                JsonObject element = JsonParser.parseReader(in).getAsJsonObject();
                DiagnosticsOutput diagnosticsOutput = gson.fromJson(element, DiagnosticsOutput.class);
                diagnosticsOutput.setDiagnosticsOutputData(element);
                diagnosticsOutput.setOtherProperties();
                // Cleared before the gson.toJson below. Gson's default leaves null fields out of
                // its output.
                diagnosticsOutput.setDiagnosticsOutputData(null);
                dbhelper.insertDiagnosticsOutputEnhanced(diagnosticsOutput, accountID, gson.toJson(diagnosticsOutput));
                diagnosticsOutputs.add(diagnosticsOutput);
            } else {
                in.skipValue();
            }
        }
        in.endArray();

        // An empty page stores no date and passes nothing on, so the sensor keeps its previous
        // starting point.
        if (!diagnosticsOutputs.isEmpty()) {
            DiagnosticsOutput latest = DiagnosticsOutput.getLatestDiagnosticsOutput(diagnosticsOutputs);
            dbhelper.addLatestDiagnosticsDate(accountID, sensorID, latest.getReportGeneratedDate());
            // Checks only that some active sensor ID exists. It is not compared with sensorID.
            if (ITTPeripheral.getActivePeripheralSensorID() != null) {
                ITTPeripheral.addAllDiagnostics(diagnosticsOutputs);
            }
        }
    }
}
