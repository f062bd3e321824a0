/*
 * Reads a JSON response holding arrays of asset objects and replaces the current account's stored
 * assets with what it finds. read walks the top-level values and passes each array to
 * handleJsonArray, which passes each object to handleJsonObject. That method collects the known
 * fields into a small JsonObject and queues a row in pendingAssets, but only when a string id was
 * found. Only after the whole stream is consumed does read delete the account's assets and insert
 * the queued rows.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.deserialization;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset;
import com.melvenia.userdetails.KeyStoreController;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Type adapter that reads a JSON list of {@link Asset}s
 * and stores each asset in the local database
 */
@SuppressWarnings("all")
public class AssetAdapter extends TypeAdapter<ArrayList<Asset>> {
    /**
     * These four fields are set at the start of each read and cleared at its end, so they hold
     * values only while a read is running.
     */
    private DBHelper dbhelper;
    private String accountID;
    private Gson gson;
    /**
     * Each entry is {assetId, asBuilt, JSON string, accountID, assetTrainId}, in the order
     * addAsset takes them in read's insert loop.
     */
    private ArrayList<Object[]> pendingAssets;
    @Override
    public void write(JsonWriter out, ArrayList<Asset> value) throws IOException {
        /*write is not used, deserialization only*/
    }

    @Override
    public ArrayList<Asset> read(JsonReader in) throws IOException {

        dbhelper = DBHelper.getInstance();
        // Falls back to the given default when the key store has no accountID. The same value
        // scopes the delete below and is copied into every queued row.
        accountID = KeyStoreController.getKeyStore().getString("accountID","");
        // One Gson instance serializes every asset object of this read.
        gson = new Gson();
        pendingAssets = new ArrayList<>();
        final ArrayList<Asset> assetList = new ArrayList<>();
        while(in.hasNext()) {
            // Only arrays at the top level are searched for assets; any other top-level value is
            // skipped whole.
            if (in.peek().equals(JsonToken.BEGIN_ARRAY)) {
                handleJsonArray(in, assetList);
            } else
                in.skipValue();
        }

        // The delete runs only after the whole response has been parsed, so it takes effect even
        // when the response holds no assets, but not when parsing throws.
        dbhelper.deleteAssets(accountID);
        for (Object[] row : pendingAssets) {
            // The casts depend on the element positions written in handleJsonObject, so the two
            // places must change together.
            dbhelper.addAsset((String) row[0], (Boolean) row[1], (String) row[2], (String) row[3], (String) row[4]);
        }

        // A later read sets all four fields again at its start.
        dbhelper = null;
        accountID = null;
        gson = null;
        pendingAssets = null;

        return assetList;
    }

    private void handleJsonArray(JsonReader in,
                                 ArrayList<Asset> assetList) throws IOException {
        in.beginArray();
        while (in.hasNext()) {
            // Elements that are not objects, such as strings or nested arrays, are skipped and
            // queue nothing.
            if (in.peek().equals(JsonToken.BEGIN_OBJECT)) {
                handleJsonObject(in, assetList);
            } else
                in.skipValue();
        }
        in.endArray();
    }

    private void handleJsonObject(JsonReader in,
                                  ArrayList<Asset> assetList) throws IOException {

        String assetId = null;
        String assetTrainId = null;
        boolean asBuilt = false;
        // Collects a filtered copy of the asset, which becomes the JSON string stored with the
        // row.
        JsonObject json = new JsonObject();
        String jsonMgs;
        in.beginObject();
        while (in.hasNext()) {
            if (in.peek().equals(JsonToken.NAME)) {
                String name = in.nextName();
                // A known key is taken only with the expected token type. For example, "id": 7
                // fails this test and falls through to the generic branch, which copies 7 into
                // json but leaves assetId null, so no row is queued for that object.
                if (name.equals("id") && in.peek() == JsonToken.STRING) {
                    assetId = in.nextString();
                    json.addProperty(name,assetId);
                } else if (name.equals("asBuilt") && in.peek() == JsonToken.BOOLEAN) {
                    asBuilt = in.nextBoolean();
                    json.addProperty(name,asBuilt);
                } else if(name.equals("assetTrainId") && in.peek() == JsonToken.STRING) {
                    assetTrainId = in.nextString();
                    json.addProperty(name,assetTrainId);
                } else if (name.equals("created") || name.equals("updated") || name.equals("active") || name.equals("expiration")) {
                    in.skipValue();
                } else {
                    // Only scalar values are copied; nulls, nested objects and arrays are left out
                    // of the stored JSON.
                    JsonToken token = in.peek();
                    if(token == JsonToken.NULL) {
                        in.skipValue();
                    } else if(token == JsonToken.NUMBER) {
                        // nextString on a NUMBER token yields the literal text, which parseNaively
                        // narrows, e.g. "42" to Integer and "3000000000" to Long.
                        Number numberValue = parseNaively(in.nextString());
                        json.addProperty(name,numberValue);
                    } else if(token == JsonToken.STRING) {
                        String stringValue = in.nextString();
                        json.addProperty(name,stringValue);
                    } else if(token == JsonToken.BOOLEAN) {
                        Boolean booleanValue = in.nextBoolean();
                        json.addProperty(name,booleanValue);
                    } else {
                        in.skipValue();
                    }
                }
            } else {
                in.skipValue();
            }
        }
        jsonMgs = gson.toJson(json);
        // asBuilt stays false and assetTrainId stays null when the object lacks them or holds
        // another type.
        if (assetId != null) {
            pendingAssets.add(new Object[]{assetId, asBuilt, jsonMgs, accountID, assetTrainId});
        }
        in.endObject();
    }

    /**
     * Tries Integer, Long, BigInteger, Double and BigDecimal in that order and returns the first
     * that parses. For example, "99999999999999999999" overflows Long but fits BigInteger, and
     * "2.5" fails all three integer parsers before Double accepts it. Returns null only if every
     * parser rejects the text.
     */
    private static Number parseNaively(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            try {
                return Long.parseLong(number);
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
                try {
                    return new BigInteger(number);
                } catch (NumberFormatException e2) {
                    e2.printStackTrace();
                    try {
                        return Double.parseDouble(number);
                    } catch (NumberFormatException e3) {
                        e3.printStackTrace();
                        try {
                            return new BigDecimal(number);
                        } catch (NumberFormatException e4) {
                            e4.printStackTrace();
                            return null;
                        }
                    }
                }
            }
        }
    }
}
