// Part of the cloud stand-in (see Cloud): trends, spectra, diagnostics, baselines and scorecards; the broker's messages.
// What the app uploads (the broker's messages and POST api/v1/mobile/publish/{topic}) is kept per sensor (by its MAC,
// the device name the app puts in each message) and read with the app's own record parsers; the sync and the screens
// get it back through the trends, timeline and FFT/TWF paths, FFTs and waveforms as the app prepares the sensor's own
// for its charts. The diagnosis itself is the cloud's own analysis and is not rebuilt: an output names the FFT it was
// asked for and finds no faults.
package cloud;

import com.melvenia.android.myapplication.shichartfragment.MyFragment.SeriesType;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3FFTTWFRecord;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Function;

final class Sync {

    /** The FFT types as the app names them in its requests (their ids are the timeline's and the ffttwf path's type). */
    private static final String[] FFT_TYPES = {null, "SHORT", "LONG", "ALARM"};
    /** The FFT bytes of a message carrying a TWF and an FFT, the FFT without its 4-byte timestamp. */
    private static final int FFT_SAMPLES_BYTES = 24576;

    private final Cloud cloud;
    /** Per MAC: time (ms) -> temperature, velocity x, y, z (in/s), kurtosis x, y, z. */
    private final Map<String, TreeMap<Long, double[]>> trends = new HashMap<>();
    /** Per MAC: {type, record_ts, timestampdate, fftx, ffty, fftz, twfx, twfy, twfz} and, for an iAlert3, its g spectra and bins. */
    private final Map<String, List<JSONObject>> ffts = new HashMap<>();
    /** Per MAC: the last message of each kind of topic (counters, thresholds, battery, ...). */
    private final Map<String, Map<String, byte[]>> latest = new HashMap<>();
    private final List<JSONObject> outputs = new ArrayList<>();
    private final List<JSONObject> baselines = new ArrayList<>();
    /** Per MAC: the bodies of the scorecard requests. */
    private final Map<String, List<JSONObject>> scorecardRequests = new HashMap<>();
    private long nextKey = 1;

    Sync(Cloud cloud) {
        this.cloud = cloud;
        cloud.on("POST", "/api/v1/mobile/publish/(.+)", request -> {
            received(request.group(1), Base64.getDecoder().decode(request.json().getString("payload")));
            return Cloud.Reply.data("published");
        });
        cloud.on("GET", "/api/v1/account/sensors/trends-normalized/([^/]+)/([^/]+)", this::trendsNormalized);
        cloud.on("GET", "/api/v1/account/sensors/trendTimeline/([^/]+)/([^/]+)", this::trendTimeline);
        cloud.on("GET", "/api/v1/account/sensors/ffttwf/([^/]+)/([^/]+)/(\\d+)", this::ffttwf);
        cloud.on("GET", "/api/v2/sensors/([^/]+)/validate/diagnostics", request ->
                Cloud.Reply.data(new JSONObject().put("diagnostics", true).put("sensorId", request.group(1))));
        cloud.on("POST", "/api/v2/diagnostics/output/request", this::requestDiagnosis);
        cloud.on("GET", "/api/v2/diagnostics/output", request -> page(outputs, request, "created"));
        cloud.on("GET", "/api/v2/baseline-ffts", request -> page(baselines, request, null));
        cloud.on("POST", "/api/v2/baseline-ffts", this::createBaseline);
        cloud.on("DELETE", "/api/v2/baseline-ffts/(\\d+)", request -> {
            for (JSONObject baseline : baselines) {
                if (baseline.getLong("baselineFftKey") == Long.parseLong(request.group(1))) {
                    baselines.remove(baseline);
                    return Cloud.Reply.data("deleted");
                }
            }
            return Cloud.Reply.json(404, new JSONObject().put("message", "Baseline not found").put("reason", "baseline_not_found"));
        });
        cloud.on("POST", "/api/v1/sensors/([^/]+)/scorecards", this::scorecards);
    }

    /** The MAC (device name) of the account's sensor with this id, as the assets part holds it; the id itself if none. */
    private String macOf(String sensorId) {
        JSONObject sensor = cloud.assets.sensor(sensorId);
        return sensor == null ? sensorId : sensor.optString("macAddress");
    }

    private String assetOf(String sensorId) {
        JSONObject sensor = cloud.assets.sensor(sensorId);
        return sensor == null ? null : sensor.optString("assetID", null);
    }

    /** A message that the app published: topic "ialert/<kind>/<device>/<type>" (ialert3/...), the fields IoTMessage writes. */
    void received(String topic, byte[] data) {
        String[] parts = topic.split("/");
        String kind = parts.length > 1 ? parts[1] : topic;
        Map<Integer, byte[]> fields = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (buffer.remaining() >= 8) {
            int code = buffer.getInt();
            byte[] value = new byte[buffer.getInt()];
            buffer.get(value);
            fields.put(code, value);
        }
        // codes: 0 runtime, 1 time the message was made, 3 the sensor's bytes, 5 the sensor (its device name), 10 hw/sw
        // revision, 11 device type
        String mac = new String(fields.get(5), StandardCharsets.UTF_8);
        byte[] bytes = fields.get(3);
        int runtime = ByteBuffer.wrap(fields.get(0)).getInt();
        Date made = new Date(ByteBuffer.wrap(fields.get(1)).getLong());
        int revision = ByteBuffer.wrap(fields.get(10)).getInt();
        byte[] advertisement = new byte[20];
        advertisement[0] = (byte) revision;
        advertisement[17] = (byte) ByteBuffer.wrap(fields.get(11)).getInt();
        boolean v3 = kind.startsWith("fft_") && new AdvertisingPacket(mac, mac, advertisement).isiAlertV3();
        latest.computeIfAbsent(mac, key -> new HashMap<>()).put(kind, bytes);
        try {
            switch (kind) {
                case "trends_hourly":
                case "trends_hourly_alarm":
                    storeTrends(mac, bytes, runtime, made, revision);
                    break;
                case "fft_short":
                case "fft_long":
                    int twfLength = bytes.length - FFT_SAMPLES_BYTES;
                    byte[] fft = new byte[4 + FFT_SAMPLES_BYTES];
                    System.arraycopy(bytes, 0, fft, 0, 4);
                    System.arraycopy(bytes, twfLength, fft, 4, FFT_SAMPLES_BYTES);
                    storeFft(mac, kind.equals("fft_short") ? 1 : 2, v3 ? new FFTRecordV3(fft, runtime, made) : new FFTRecord(fft, runtime, made),
                            new TWFRecord(Arrays.copyOf(bytes, twfLength), runtime, made), v3);
                    break;
                case "fft_alarm":
                    storeFft(mac, 3, v3 ? new FFTRecordV3(bytes, runtime, made) : new FFTRecord(bytes, runtime, made), null, v3);
                    break;
                case "twf":
                    TWFRecord twf = new TWFRecord(bytes, runtime, made);
                    for (JSONObject entry : ffts.getOrDefault(mac, new ArrayList<>())) {
                        if (entry.getInt("type") == 3 && entry.getLong("record_ts") == twf.getTimestamp()) {
                            putTwf(entry, twf);
                        }
                    }
                    break;
                case "v_fft_twf_manual":
                case "v_fft_twf_alarm":
                    // The low band record, with the high band one as its companion (firmware after revision 9)
                    iAlert3FFTTWFRecord record = new iAlert3FFTTWFRecord(ITTiAlert3FFTTWFRecord.recordWithData(bytes, runtime, made,
                            (ITTiAlert3AdvertisingPacketInterface) ITTLEPacket.generatePacket(mac, mac, advertisement, null)));
                    List<iAlert3FFTTWFRecord> bands = record.getCompanionFfts();
                    bands.add(0, record);
                    for (iAlert3FFTTWFRecord band : bands) {
                        storeFft(mac, kind.endsWith("alarm") ? 3 : 1, band);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            throw new IllegalStateException("message on " + topic, e);
        }
    }

    /** The sensor's trend bytes read as the app reads them from the sensor, scaled to in/s as its trends chart scales them. */
    private void storeTrends(String mac, byte[] bytes, int runtime, Date made, int revision) {
        byte[] advertisement = new byte[20];
        advertisement[0] = (byte) revision;
        AdvertisingPacket packet = new AdvertisingPacket(mac, mac, advertisement);
        UnitsManager units = new UnitsManager();
        units.setPacket(packet);
        List<TrendRecord> records = packet.isiAlertV3() ? TrendsCallback.parseTrendsV3(bytes, runtime) : TrendsCallback.parseTrends(bytes, runtime);
        TreeMap<Long, double[]> stored = trends.computeIfAbsent(mac, key -> new TreeMap<>());
        for (TrendRecord record : records) {
            record.setCurrentDate(made);
            stored.put(record.getTimestampDate().getTime(), new double[]{record.getTemperature(),
                    units.scaleVRMS_XYToIPS(record.getVrmsX()), units.scaleVRMS_XYToIPS(record.getVrmsY()),
                    units.scaleVRMS_ZToIPS(record.getVrmsZ()), units.scaleKurtosisXY(record.getKurtosisX()),
                    units.scaleKurtosisXY(record.getKurtosisY()), units.scaleKurtosisZ(record.getKurtosisZ())});
        }
    }

    /**
     * An iAlert2 FFT as FFTFragment1 draws the sensor's own: corrected to in/s (FFTRecord.getData: the transfer table,
     * axis scale and velocity step), the bins it plots (10 to 1000, 5 to 1100 for a V3); the waveform as FFTFragment2.
     */
    private void storeFft(String mac, int type, FFTRecord fft, TWFRecord twf, boolean v3) throws Exception {
        JSONObject entry = new JSONObject().put("type", type).put("record_ts", fft.getTimestamp())
                .put("timestampdate", fft.getTimestampDate().getTime());
        putAxes(entry, "fft", "FFT_TYPE_", fft::getData, v3 ? 5 : 10, v3 ? 1100 : 1000);
        putTwf(entry, twf);
        add(mac, entry);
    }

    /** The waveform in g as FFTFragment2 corrects the sensor's own (UnitsManager.performTWFCorrection); none yet if null. */
    private static void putTwf(JSONObject entry, TWFRecord twf) throws Exception {
        UnitsManager units = new UnitsManager();
        putAxes(entry, "twf", "TWF_TYPE_", type -> twf == null ? new ArrayList<>() : units.performTWFCorrection(twf.getData(type), type), 0, -1);
    }

    /**
     * One band of an iAlert3 FFT as the app's record reads the sensor's bytes: its velocity and g spectra over the bins
     * it keeps (the charts' getCombinedData), its waveform in g, and the bins, band and relationship to the other band.
     */
    private void storeFft(String mac, int type, iAlert3FFTTWFRecord fft) throws Exception {
        JSONObject entry = new JSONObject().put("type", type).put("record_ts", fft.getTimestamp())
                .put("timestampdate", fft.getRecordDate().getTime());
        putAxes(entry, "fft", "FFT_TYPE_", fft::getData, fft.getStartPoint(), fft.getEndPoint());
        putAxes(entry, "gfft", "GFFT_TYPE_", fft::getData, fft.getStartPoint(), fft.getEndPoint());
        putAxes(entry, "twf", "TWF_TYPE_", fft::getData, 0, -1);
        entry.put("fft_relationship", fft.getFftRelationship()).put("ordering", fft.getOrdering()).put("Hz_per_bin", fft.getFFTBinSize())
                .put("start_point", fft.getStartPoint()).put("end_point", fft.getEndPoint()).put("fft_start", fft.getStartFrequency())
                .put("fft_end_Hz", fft.getEndFrequency()).put("sample_duration_in_seconds", fft.getTWFSampleDurationInSeconds())
                .putOpt("runSpeed", fft.getRunSpeedInRPM());
        add(mac, entry);
    }

    /** name + x, y, z: the series of kind + X, Y, Z from index first to last (all of it if last < 0). */
    private static void putAxes(JSONObject entry, String name, String kind, Function<SeriesType, List<?>> series, int first, int last)
            throws Exception {
        for (String axis : new String[]{"X", "Y", "Z"}) {
            List<?> data = series.apply(SeriesType.valueOf(kind + axis));
            entry.put(name + axis.toLowerCase(Locale.US), new JSONArray(last < 0 ? data : data.subList(first, last + 1)));
        }
    }

    /** Keeps the entry in place of one of the same type and record. */
    private void add(String mac, JSONObject entry) {
        List<JSONObject> list = ffts.computeIfAbsent(mac, key -> new ArrayList<>());
        list.removeIf(kept -> kept.optInt("type") == entry.optInt("type") && kept.optLong("record_ts") == entry.optLong("record_ts"));
        list.add(entry);
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC, as the app sends its dates. */
    private static long time(String text) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text).getTime();
    }

    private Cloud.Reply trendsNormalized(Cloud.Request request) throws Exception {
        String[] names = {"t", "x", "y", "z", "kurtosis_x", "kurtosis_y", "kurtosis_z"};
        JSONObject data = new JSONObject();
        for (String name : names) {
            data.put(name, new JSONArray());
        }
        TreeMap<Long, double[]> stored = trends.getOrDefault(macOf(request.group(2)), new TreeMap<>());
        for (Map.Entry<Long, double[]> reading : stored.subMap(time(request.query.get("startdate")), true,
                time(request.query.get("enddate")), true).entrySet()) {
            for (int i = 0; i < names.length; i++) {
                data.getJSONArray(names[i]).put(new JSONArray().put(reading.getKey()).put(reading.getValue()[i]));
            }
        }
        return Cloud.Reply.data(data);
    }

    private Cloud.Reply trendTimeline(Cloud.Request request) throws Exception {
        long start = time(request.query.get("startdate") + " " + request.query.get("starttime"));
        long end = time(request.query.get("enddate") + " " + request.query.get("endtime"));
        JSONArray regular = new JSONArray(), alarm = new JSONArray();
        for (JSONObject entry : ffts.getOrDefault(macOf(request.group(2)), new ArrayList<>())) {
            long at = entry.getLong("timestampdate");
            if (start <= at && at <= end) {
                (entry.getInt("type") == 3 ? alarm : regular).put(new JSONArray().put(at).put(0)
                        .put(entry.getLong("record_ts")).put(entry.getInt("type")));
            }
        }
        return Cloud.Reply.data(new JSONObject().put("fft", regular).put("fftAlarm", alarm));
    }

    private Cloud.Reply ffttwf(Cloud.Request request) throws Exception {
        JSONObject entry = fft(macOf(request.group(2)), Integer.parseInt(request.group(3)), Long.parseLong(request.query.get("record_ts")));
        return entry == null ? Cloud.Reply.error(404, "FFT not found")
                : Cloud.Reply.data(new JSONObject(entry.toString()).putOpt("assetId", assetOf(request.group(2))));
    }

    private JSONObject fft(String mac, int type, long recordTs) throws Exception {
        for (JSONObject entry : ffts.getOrDefault(mac, new ArrayList<>())) {
            if (entry.getInt("type") == type && entry.getLong("record_ts") == recordTs) {
                return entry;
            }
        }
        return null;
    }

    private static int typeId(JSONObject fftType) throws Exception {
        return Arrays.asList(FFT_TYPES).indexOf(fftType.getString("name"));
    }

    /** Records the request and answers its output; an FFT the cloud hasn't got is 404 fft_not_found until it comes with its samples. */
    private Cloud.Reply requestDiagnosis(Cloud.Request request) throws Exception {
        JSONObject body = request.json();
        String sensorId;
        long recordTs;
        int type;
        if (body.has("fftKey")) {
            JSONObject key = body.getJSONObject("fftKey");
            sensorId = key.getString("fftSensorId");
            recordTs = key.getLong("fftRecordTs");
            type = typeId(key.getJSONObject("fftType"));
            if (fft(macOf(sensorId), type, recordTs) == null) {
                return Cloud.Reply.json(404, new JSONObject().put("message", "FFT not found").put("reason", "fft_not_found"));
            }
        } else {
            JSONObject main = body.getJSONArray("dataFfts").getJSONObject(0);
            sensorId = main.getJSONObject("sensor").getString("sensorId");
            recordTs = main.getLong("recordTs");
            type = typeId(main.getJSONObject("fftType"));
            JSONObject entry = new JSONObject().put("type", type).put("record_ts", recordTs)
                    .put("timestampdate", System.currentTimeMillis());
            String[][] names = {{"fftx", "fftDataX"}, {"ffty", "fftDataY"}, {"fftz", "fftDataZ"},
                    {"twfx", "timeDomainDataX"}, {"twfy", "timeDomainDataY"}, {"twfz", "timeDomainDataZ"}};
            for (String[] name : names) {
                entry.put(name[0], new JSONArray(main.getString(name[1])));
            }
            ffts.computeIfAbsent(macOf(sensorId), key -> new ArrayList<>()).add(entry);
        }
        SimpleDateFormat created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        created.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject output = new JSONObject().put("key", nextKey++).put("created", created.format(new Date()))
                .put("accountId", request.accountId()).put("sensorId", sensorId)
                .put("faults", new JSONArray()).put("recommendations", new JSONArray())
                .put("outputAssetSensors", new JSONArray().put(new JSONObject().put("fftSensorId", sensorId)
                        .put("fftRecordTs", recordTs).put("fftType", new JSONObject().put("id", type).put("name", FFT_TYPES[type]))));
        outputs.add(output);
        return Cloud.Reply.data(output);
    }

    private Cloud.Reply createBaseline(Cloud.Request request) throws Exception {
        JSONObject body = request.json();
        String sensorId = body.getString("fftSensorId");
        int type = typeId(body.getJSONObject("fftType"));
        for (JSONObject baseline : baselines) {
            if (baseline.getString("sensorId").equals(sensorId) && baseline.getLong("fftRecordTs") == body.getLong("fftRecordTs")
                    && baseline.getJSONObject("fftType").getInt("id") == type) {
                return Cloud.Reply.json(409, new JSONObject().put("message", "Baseline exists")
                        .put("reason", "baseline_already_exists").put("data", baseline));
            }
        }
        JSONObject baseline = new JSONObject().put("baselineFftKey", nextKey++).put("accountId", request.accountId())
                .put("sensorId", sensorId).put("fftRecordTs", body.getLong("fftRecordTs"))
                .put("fftType", new JSONObject().put("id", type).put("name", FFT_TYPES[type]))
                .put("sensor", new JSONObject().put("sensorId", sensorId).put("macAddress", macOf(sensorId))
                        .putOpt("assetId", assetOf(sensorId)));
        baselines.add(baseline);
        return Cloud.Reply.data(baseline);
    }

    /** Those of the asked account (and sensor, and created after minCreatedDatetime), in pages of size: {content, last}. */
    private static Cloud.Reply page(List<JSONObject> all, Cloud.Request request, String created) throws Exception {
        String after = request.query.get("minCreatedDatetime");
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject item : all) {
            if (Objects.equals(item.optString("accountId", null), request.query.get("accountId"))
                    && (request.query.get("sensorId") == null || item.getString("sensorId").equals(request.query.get("sensorId")))
                    && (after == null || item.getString(created).compareTo(after) >= 0)) {
                chosen.add(item);
            }
        }
        int size = Integer.parseInt(request.query.getOrDefault("size", "20"));
        int first = Integer.parseInt(request.query.getOrDefault("page", "0")) * size;
        JSONArray content = new JSONArray();
        for (int i = first; i < Math.min(chosen.size(), first + size); i++) {
            content.put(chosen.get(i));
        }
        return Cloud.Reply.data(new JSONObject().put("content", content).put("last", first + size >= chosen.size()));
    }

    /**
     * A plain stand-in of the impacting-range scores: four ranges over 0-100 and, for each axis the app sent, a score that
     * falls from 100 as its velocity rises to 1 in/s; the summary is the lowest of them.
     */
    private Cloud.Reply scorecards(Cloud.Request request) throws Exception {
        scorecardRequests.computeIfAbsent(request.group(1), key -> new ArrayList<>()).add(request.json());
        String[][] ranges = {{"0", "25", "#E53935", "Poor"}, {"25", "50", "#FB8C00", "Fair"}, {"50", "75", "#FDD835", "Good"},
                {"75", "100", "#43A047", "Very good"}};
        JSONArray rangeList = new JSONArray();
        for (String[] range : ranges) {
            rangeList.put(new JSONObject().put("minimumValue", Double.parseDouble(range[0]))
                    .put("maximumValue", Double.parseDouble(range[1])).put("color", range[2]).put("localizedLiteral", range[3]));
        }
        JSONArray scores = new JSONArray();
        double summary = 100;
        for (String axis : new String[]{"X", "Y", "Z"}) {
            double score = Math.max(0, 100 * (1 - Double.parseDouble(request.query.get("vrms" + axis))));
            summary = Math.min(summary, score);
            scores.put(new JSONObject().put("score", score).put("localizedTitle", "Velocity " + axis).put("localizedText", ""));
        }
        scores.put(new JSONObject().put("isSummary", true).put("score", summary).put("localizedText", "Lowest axis score"));
        return Cloud.Reply.data(new JSONObject().put("ranges", rangeList).put("isoRanges", new JSONArray())
                .put("scoresDateTime", request.query.get("date")).put("scoresDescriptionTitle", "Scores")
                .put("scoresDescriptionText", "From the velocity of each axis").put("scores", scores));
    }
}
