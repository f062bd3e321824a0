// Part of the cloud stand-in (see Cloud): trends, spectra, diagnostics, baselines and scorecards; the broker's messages.
// What the app uploads (the broker's messages and POST api/v1/mobile/publish/{topic}) is kept per sensor (by its MAC,
// the device name the app puts in each message) and read with the app's own record parsers; the sync and the screens
// get it back through the trends, timeline and FFT/TWF paths. The diagnosis itself is the cloud's own analysis and is
// not rebuilt: an output names the FFT it was asked for and finds no faults.
package cloud;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;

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

final class Sync {

    /** The FFT types as the app names them in its requests (their ids are the timeline's and the ffttwf path's type). */
    private static final String[] FFT_TYPES = {null, "SHORT", "LONG", "ALARM"};
    /** The FFT bytes of a message carrying a TWF and an FFT, the FFT without its 4-byte timestamp. */
    private static final int FFT_SAMPLES_BYTES = 24576;

    private final Cloud cloud;
    /** Per MAC: time (ms) -> temperature, velocity x, y, z (in/s), kurtosis x, y, z. */
    private final Map<String, TreeMap<Long, double[]>> trends = new HashMap<>();
    /** Per MAC: {type, record_ts, timestampdate, fftx, ffty, fftz, twfx, twfy, twfz}. */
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

    /** A message that the app published: topic "ialert/<kind>/<device>/<type>", the fields IoTMessage writes. */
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
        // codes: 0 runtime, 1 time the message was made, 3 the sensor's bytes, 5 the sensor (its device name), 10 hw/sw revision
        String mac = new String(fields.get(5), StandardCharsets.UTF_8);
        byte[] bytes = fields.get(3);
        int runtime = ByteBuffer.wrap(fields.get(0)).getInt();
        Date made = new Date(ByteBuffer.wrap(fields.get(1)).getLong());
        int revision = ByteBuffer.wrap(fields.get(10)).getInt();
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
                    storeFft(mac, kind.equals("fft_short") ? 1 : 2, new FFTRecord(fft, runtime, made),
                            new TWFRecord(Arrays.copyOf(bytes, twfLength), runtime, made));
                    break;
                case "fft_alarm":
                    storeFft(mac, 3, new FFTRecord(bytes, runtime, made), null);
                    break;
                case "twf":
                    TWFRecord twf = new TWFRecord(bytes, runtime, made);
                    for (JSONObject entry : ffts.getOrDefault(mac, new ArrayList<>())) {
                        if (entry.getInt("type") == 3 && entry.getLong("record_ts") == twf.getTimestamp()) {
                            putTwf(entry, twf.getDatatX(), twf.getDatatY(), twf.getDatatZ());
                        }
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

    private void storeFft(String mac, int type, FFTRecord fft, TWFRecord twf) throws Exception {
        List<JSONObject> list = ffts.computeIfAbsent(mac, key -> new ArrayList<>());
        list.removeIf(entry -> entry.optInt("type") == type && entry.optLong("record_ts") == fft.getTimestamp());
        JSONObject entry = new JSONObject().put("type", type).put("record_ts", fft.getTimestamp())
                .put("timestampdate", fft.getTimestampDate().getTime())
                .put("fftx", new JSONArray(fft.getDatatX())).put("ffty", new JSONArray(fft.getDatatY()))
                .put("fftz", new JSONArray(fft.getDatatZ()));
        putTwf(entry, twf == null ? new ArrayList<>() : twf.getDatatX(), twf == null ? new ArrayList<>() : twf.getDatatY(),
                twf == null ? new ArrayList<>() : twf.getDatatZ());
        list.add(entry);
    }

    private static void putTwf(JSONObject entry, List<?> x, List<?> y, List<?> z) throws Exception {
        entry.put("twfx", new JSONArray(x)).put("twfy", new JSONArray(y)).put("twfz", new JSONArray(z));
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
