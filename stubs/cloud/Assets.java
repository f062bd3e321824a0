// Part of the cloud stand-in (see Cloud): hierarchy, assets, asset trains, sensors, registration and transfer.
// The account of a request is its accountid header. The decision tree and the drop-down lists come from
// assets.json beside this file (read from the project's directory, where the build and the tests run).
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Assets {

    private static final String DATA_FILE = "stubs/cloud/assets.json";

    private final JSONObject data;
    private final Map<String, JSONObject> hierarchies = new LinkedHashMap<>();
    /** Assets by id; an asset's as-built twin has the same id and is kept in asBuilt. */
    private final Map<String, JSONObject> assets = new LinkedHashMap<>();
    private final Map<String, JSONObject> asBuilt = new LinkedHashMap<>();
    private final Map<String, JSONObject> trains = new LinkedHashMap<>();
    private final Map<String, JSONObject> sensors = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private int nextId = 1;

    Assets(Cloud cloud) {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
        cloud.on("GET", "/api/v2/assetdecisiontree", request -> Cloud.Reply.data(data.getJSONObject("assetdecisiontree")));
        cloud.on("GET", "/api/v1/account/assets/dropdowns/([^/]+)", request -> Cloud.Reply.data(data.getJSONObject("dropdowns")));
        cloud.on("GET", "/api/v1/account/hierarchy/([^/]+)", request ->
                Cloud.Reply.data(new JSONObject().put("hierarchy", hierarchy(request.group(1)))));
        cloud.on("PUT", "/api/v1/account/hierarchy/([^/]+)", request -> {
            hierarchies.put(request.group(1), request.json().getJSONObject("hierarchy"));
            return Cloud.Reply.data("Hierarchy updated");
        });

        cloud.on("GET", "/api/v2/asset-trains", request -> {
            JSONArray content = new JSONArray();
            for (JSONObject train : trains.values()) {
                if (request.accountId().equals(train.optString("accountID"))) {
                    content.put(train);
                }
            }
            return Cloud.Reply.data(new JSONObject().put("content", content));
        });
        cloud.on("POST", "/api/v2/asset-trains", request -> {
            JSONObject train = request.json();
            String id = "train-" + nextId++;
            train.put("assetTrainId", id).put("accountID", request.accountId());
            // a train not yet placed in the hierarchy is at location 0 / 0 / 0
            for (String level : new String[]{"plant", "area", "zone"}) {
                train.put(level, train.optInt(level, 0));
            }
            trains.put(id, train);
            return Cloud.Reply.data(train);
        });
        cloud.on("PUT", "/api/v2/asset-trains/([^/]+)", request -> {
            JSONObject train = trains.get(request.group(1));
            if (train == null || !request.accountId().equals(train.optString("accountID"))) {
                return Cloud.Reply.error(404, "Asset train not found");
            }
            merge(train, request.json());
            train.put("assetTrainId", request.group(1));
            return Cloud.Reply.data(train);
        });

        cloud.on("GET", "/api/v1/account/assets/list/([^/]+)/-1/-1/-1", request -> {
            JSONArray list = new JSONArray();
            for (Map<String, JSONObject> kind : List.of(assets, asBuilt)) {
                for (JSONObject asset : kind.values()) {
                    if (request.group(1).equals(asset.optString("accountID"))) {
                        list.put(asset);
                    }
                }
            }
            return Cloud.Reply.data(list);
        });
        cloud.on("POST", "/api/v1/account/assets/create", request -> {
            boolean built = "true".equals(request.query.get("asbuilt"));
            String id = built ? request.query.get("assetid") : "asset-" + nextId++;
            if (built && !assets.containsKey(id)) {
                return Cloud.Reply.error(404, "Asset not found");
            }
            JSONObject asset = request.json().put("id", id).put("asBuilt", built).put("accountID", request.accountId());
            (built ? asBuilt : assets).put(id, asset);
            return Cloud.Reply.data(new JSONObject(asset.toString()).put("assetID", id));
        });
        cloud.on("PUT", "/api/v1/account/assets/update/([^/]+)", request -> {
            String id = request.group(1);
            boolean built = "true".equals(request.query.get("asbuilt"));
            JSONObject asset = ownAsset(request, id);
            if (asset == null) {
                return Cloud.Reply.error(404, "Asset not found");
            }
            if (built) {
                asset = asBuilt.computeIfAbsent(id, key -> new JSONObject());
            }
            merge(asset, request.json());
            asset.put("id", id).put("asBuilt", built).put("accountID", request.accountId());
            return Cloud.Reply.data("Asset updated");
        });
        cloud.on("DELETE", "/api/v1/account/([^/]+)/assets/delete/([^/]+)", request -> {
            String id = request.group(2);
            if (ownAsset(request, id) == null) {
                return Cloud.Reply.error(404, "Asset not found");
            }
            if ("true".equals(request.query.get("asbuilt"))) {
                asBuilt.remove(id);
            } else {
                assets.remove(id);
                asBuilt.remove(id);
                images.remove(id);
                for (JSONObject sensor : sensors.values()) {
                    if (id.equals(sensor.optString("assetID"))) {
                        sensor.put("assetID", "");
                    }
                }
            }
            return Cloud.Reply.data("Asset deleted");
        });
        cloud.on("GET", "/api/v1/account/assets/bysensor/([^/]+)", request -> {
            JSONObject sensor = sensorByMac(request.group(1));
            JSONObject asset = sensor == null ? null : ownAsset(request, sensor.optString("assetID"));
            return asset == null ? Cloud.Reply.error(404, "not found") : Cloud.Reply.data(asset);
        });
        cloud.on("GET", "/api/v1/account/([^/]+)/assets/([^/]+)/image", request -> {
            byte[] image = images.get(request.group(2));
            return image == null ? Cloud.Reply.error(404, "No image") : new Cloud.Reply(200, "image/jpeg", image);
        });
        cloud.on("POST", "/api/v1/account/([^/]+)/assets/([^/]+)/image", request -> {
            images.put(request.group(2), filePart(request));
            return Cloud.Reply.data("Image uploaded");
        });
        cloud.on("POST", "/api/v1/account/assets/transfer/from/([^/]+)/to/([^/]+)", request -> {
            String from = request.group(1);
            String to = request.group(2);
            JSONObject body = request.json();
            JSONObject place = body.getJSONObject("hierarchy");
            JSONArray moved = body.getJSONArray("assets");
            for (int i = 0; i < moved.length(); i++) {
                String id = moved.getJSONObject(i).getString("id");
                JSONObject asset = assets.get(id);
                if (asset == null || !from.equals(asset.optString("accountID"))) {
                    return Cloud.Reply.error(404, "Asset " + id + " not found");
                }
                for (JSONObject item : new JSONObject[]{asset, asBuilt.get(id), trains.get(asset.optString("assetTrainId"))}) {
                    if (item != null) {
                        item.put("accountID", to).put("plant", place.getInt("plant")).put("area", place.getInt("area"))
                                .put("zone", place.getInt("zone"));
                    }
                }
                for (JSONObject sensor : sensors.values()) {
                    if (id.equals(sensor.optString("assetID"))) {
                        sensor.put("accountID", to);
                    }
                }
            }
            return Cloud.Reply.data("Assets transferred");
        });

        cloud.on("POST", "/api/v1/account/sensors/create", request -> {
            JSONObject body = request.json();
            JSONObject sensor = sensorByMac(body.getString("macAddress"));
            if (sensor != null && sensor.optBoolean("ownershipClaimed") && !request.accountId().equals(sensor.optString("accountID"))) {
                return Cloud.Reply.error(403, "The sensor is claimed by another account");
            }
            if (sensor == null) {
                sensor = new JSONObject().put("id", "sensor-" + nextId++).put("assetID", "").put("activation", 1)
                        .put("created", Instant.now().toString());
                sensors.put(sensor.getString("id"), sensor);
            }
            merge(sensor, body);
            sensor.put("accountID", request.accountId());
            return Cloud.Reply.data(new JSONObject().put("sensorID", sensor.getString("id")));
        });
        cloud.on("PUT", "/api/v1/account/sensors/update/([^/]+)", request -> {
            JSONObject sensor = sensors.get(request.group(1));
            if (sensor == null || !request.accountId().equals(sensor.optString("accountID"))) {
                return Cloud.Reply.error(404, "Sensor not found");
            }
            merge(sensor, request.json());
            return Cloud.Reply.data("Sensor updated");
        });
        cloud.on("GET", "/api/v1/account/([^/]+)/sensors/list", request -> {
            JSONArray list = new JSONArray();
            for (JSONObject sensor : sensors.values()) {
                if (request.group(1).equals(sensor.optString("accountID"))) {
                    list.put(sensor);
                }
            }
            return Cloud.Reply.data(list);
        });
        cloud.on("GET", "/api/v1/account/sensors/byasset/list/([^/]+)/-1/-1/-1", request -> {
            JSONArray list = new JSONArray();
            for (JSONObject sensor : sensors.values()) {
                JSONObject asset = assets.get(sensor.optString("assetID"));
                if (request.group(1).equals(sensor.optString("accountID")) && asset != null) {
                    list.put(new JSONObject(sensor.toString()).put("type", String.valueOf(sensor.opt("type")))
                            .put("assetName", asset.opt("name")).put("assetNum", asset.opt("number"))
                            .put("plant", asset.opt("plant")).put("area", asset.opt("area")).put("zone", asset.opt("zone"))
                            .put("active", true));
                }
            }
            return Cloud.Reply.data(list);
        });
        cloud.on("GET", "/api/v1/account/([^/]+)/sensors/bymacaddress/([^/]+)", request -> {
            JSONObject sensor = sensorByMac(request.group(2));
            if (sensor == null) {
                return Cloud.Reply.error(404, "Sensor not found");
            }
            return Cloud.Reply.data(new JSONObject().put("id", sensor.get("id")).put("activation", sensor.optInt("activation"))
                    .put("ownershipClaimed", sensor.optBoolean("ownershipClaimed"))
                    .put("ownershipClaimedByThisAccount", request.group(1).equals(sensor.optString("accountID")))
                    .put("professionalAccount", false).put("assetID", sensor.optString("assetID"))
                    .put("mountingType", sensor.opt("mountingType")));
        });
        cloud.on("GET", "/api/v1/account/sensors/([^/]+)", request -> {
            JSONObject sensor = sensors.get(request.group(1));
            return sensor == null || !request.accountId().equals(sensor.optString("accountID"))
                    ? Cloud.Reply.error(404, "Sensor not found") : Cloud.Reply.data(sensor);
        });
        cloud.on("GET", "/api/v1/sensors/([^/]+)/hardwareStatus", request ->
                sensors.containsKey(request.group(1)) ? Cloud.Reply.data(new JSONObject().put("sensorShouldBeReplaced", false))
                        : Cloud.Reply.error(404, "Sensor not found"));

        cloud.on("GET", "/api/v1/eprismdata/assets/serialnumber/list/([^/]+)", request -> {
            JSONArray serials = new JSONArray();
            for (JSONObject asset : assets.values()) {
                String serial = asset.optString("manufacturerNumber");
                if (!serial.isEmpty() && serial.startsWith(request.group(1))) {
                    serials.put(serial);
                }
            }
            return Cloud.Reply.data(serials);
        });
        cloud.on("GET", "/api/v1/eprismdata/assets/serialno/([^/]+)", request -> {
            JSONArray found = new JSONArray();
            for (JSONObject asset : assets.values()) {
                if (request.group(1).equals(asset.optString("manufacturerNumber"))) {
                    found.put(asset);
                }
            }
            return Cloud.Reply.data(found);
        });
        cloud.on("GET", "/api/v1/account/assets/feature/([^/]+)/20/([^/]+)/([^/]+)", request -> {
            for (JSONObject asset : assets.values()) {
                if (request.group(1).equals(asset.optString("manufacturer")) && request.group(2).equals(asset.optString("manufacturerNumber"))) {
                    return Cloud.Reply.data(asset);
                }
            }
            return Cloud.Reply.error(404, "not found");
        });
    }

    /** The account's hierarchy; a new account starts with an empty one. */
    private JSONObject hierarchy(String accountId) throws Exception {
        JSONObject hierarchy = hierarchies.get(accountId);
        if (hierarchy == null) {
            hierarchy = new JSONObject()
                    .put("visibility", new JSONObject().put("plants", true).put("areas", true).put("zones", true))
                    .put("nextChildIndex", 1).put("plants", new JSONArray());
            hierarchies.put(accountId, hierarchy);
        }
        return hierarchy;
    }

    /** The asset with this id if it belongs to the request's account, else null. */
    private JSONObject ownAsset(Cloud.Request request, String id) {
        JSONObject asset = assets.get(id);
        return asset != null && request.accountId().equals(asset.optString("accountID")) ? asset : null;
    }

    /** The sensor with this id (macAddress, assetID, accountID ...), or null; the sync part reads it. */
    JSONObject sensor(String id) {
        return sensors.get(id);
    }

    private JSONObject sensorByMac(String mac) {
        for (JSONObject sensor : sensors.values()) {
            if (mac.equalsIgnoreCase(sensor.optString("macAddress"))) {
                return sensor;
            }
        }
        return null;
    }

    /** Copies every key of changes into target. */
    private static void merge(JSONObject target, JSONObject changes) throws Exception {
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, changes.get(key));
        }
    }

    /** The bytes of the multipart part that carries a file name (the image the app uploads). */
    private static byte[] filePart(Cloud.Request request) {
        String type = request.header("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = request.body;
        List<Integer> starts = new ArrayList<>();
        for (int i = indexOf(body, boundary, 0); i >= 0; i = indexOf(body, boundary, i + boundary.length)) {
            starts.add(i);
        }
        for (int k = 0; k + 1 < starts.size(); k++) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), starts.get(k));
            String headers = new String(body, starts.get(k), headersEnd - starts.get(k), StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(body, headersEnd + 4, starts.get(k + 1) - 2 - (headersEnd + 4));
                return out.toByteArray();
            }
        }
        return new byte[0];
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
