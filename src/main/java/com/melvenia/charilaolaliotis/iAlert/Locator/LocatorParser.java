/*
 * Turns the bundled list of places into a short list ordered by distance from one address. Making
 * a LocatorParser is the whole call: its constructor starts a background thread that runs
 * readLocations and then nearest. The thread posts the outcome to the main looper so that the
 * handler can touch views. The handler is called once, with either a list and a null error, or a
 * null list and the IOException or JSONException that ended the work.
 */
package com.melvenia.charilaolaliotis.iAlert.Locator;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.melvenia.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Finds the sales and service places nearest to an address. The places are read from the app's
 * asset locator/locations.json ({"locations": [{"name", "type", "address", "phone", "email",
 * "latitude", "longitude", "torishima"}]}); Torishima sensors get the places marked torishima,
 * other sensors the rest. The search runs on its own thread as soon as the parser is made, and the
 * handler is called on the main thread with the places nearest first, or with the error that
 * stopped the search.
 */
public class LocatorParser {

    /**
     * Path inside the app's assets; it is opened through App.context.
     */
    static final String LOCATIONS_ASSET = "locator/locations.json";
    /**
     * At most this many places are returned.
     */
    static final int MAX_LOCATIONS = 10;

    public interface LocatorCompletionHandler {
        /**
         * In each call exactly one of locations and error is non-null.
         */
        void onLocationsReceived(ArrayList<Location> locations, Object error);
    }

    public LocatorParser(final Address address, final LocatorCompletionHandler handler, final boolean isTorishimaSensor) {
        // Made on the caller's thread but bound to the main looper, so the result is delivered on
        // the main thread whichever thread builds the parser.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Location> locations = null;
                Object error = null;
                try {
                    locations = nearest(readLocations(isTorishimaSensor), address);
                } catch (IOException | JSONException e) {
                    error = e;
                }

                // Copied into final locals because the anonymous Runnable can only capture
                // effectively final variables.
                final ArrayList<Location> result = locations;
                final Object resultError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onLocationsReceived(result, resultError);
                    }
                });
            }
        }).start();
    }

    private static ArrayList<Location> readLocations(boolean torishima) throws IOException, JSONException {
        InputStream in = App.context.getAssets().open(LOCATIONS_ASSET);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The whole file is gathered as bytes before it is decoded, so a UTF-8 character split
            // across two 4096-byte reads is still decoded whole.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closed in finally so that a failed read does not leave the asset stream open.
            in.close();
        }

        JSONArray array = new JSONObject(out.toString("UTF-8")).getJSONArray("locations");
        ArrayList<Location> locations = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // An entry without "torishima" counts as false, so it is offered only for sensors that
            // are not Torishima.
            if (item.optBoolean("torishima", false) != torishima) {
                continue;
            }
            Location.Type type = Location.Type.fromKey(item.getString("type"));
            if (type == null) {
                // One unknown type fails the whole read rather than skipping that entry.
                throw new JSONException("Unknown location type " + item.getString("type"));
            }
            // Name and coordinates are required and throw JSONException when missing; address,
            // phone and email default to an empty string.
            locations.add(new Location(item.getString("name"), type, item.optString("address", ""),
                    item.optString("phone", ""), item.optString("email", ""),
                    item.getDouble("latitude"), item.getDouble("longitude")));
        }
        return locations;
    }

    private static ArrayList<Location> nearest(ArrayList<Location> locations, Address address) {
        // Distances are measured from this latitude and longitude of the given address.
        final double latitude = address.getLatitude();
        final double longitude = address.getLongitude();

        // Sorts the freshly read list in place, nearest first, by the distance in metres from
        // distanceBetween.
        Collections.sort(locations, new Comparator<Location>() {
            @Override
            public int compare(Location a, Location b) {
                return Float.compare(distance(a, latitude, longitude), distance(b, latitude, longitude));
            }
        });
        // Copying the sub-list detaches the result from the sorted list. With 15 matching places
        // it keeps the first 10, with 3 it keeps all 3, and with none it returns an empty list.
        return new ArrayList<>(locations.subList(0, Math.min(MAX_LOCATIONS, locations.size())));
    }

    private static float distance(Location location, double latitude, double longitude) {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0].
        android.location.Location.distanceBetween(latitude, longitude,
                location.getLatLng().latitude, location.getLatLng().longitude, result);
        return result[0];
    }
}
