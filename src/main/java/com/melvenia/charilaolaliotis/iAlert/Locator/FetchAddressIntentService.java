/*
 * Runs each request on the IntentService worker thread, one at a time, so the blocking Geocoder
 * calls stay off the main thread. onHandleIntent reads the receiver and the query from the intent
 * extras and asks the geocoder for one match. It then sends to the receiver exactly once, either
 * on its own success path or through deliverFailure. A request with no receiver is dropped without
 * any answer, since there is nowhere to send one.
 */
package com.melvenia.charilaolaliotis.iAlert.Locator;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.maps.model.LatLng;
import com.norreria.iAlert.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up an address with the platform Geocoder, off the main thread: the address at a point
 * (LOCATION_DATA_EXTRA, a LatLng) or the place that a typed address names
 * (LOCATION_NAME_DATA_EXTRA, a String). The answer goes to the ResultReceiver in RECEIVER under
 * RESULT_DATA_KEY: SUCCESS_RESULT with the Address (one found for a point carries that point when
 * the geocoder gave it no position), or FAILURE_RESULT with a message to show.
 */
public class FetchAddressIntentService extends IntentService {

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final String RECEIVER = "com.google.android.gms.location.sample.locationaddress.RECEIVER";
    public static final String RESULT_DATA_KEY = "com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = "com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA";
    public static final String LOCATION_NAME_DATA_EXTRA = "com.google.android.gms.location.sample.locationaddress.LOCATION_NAME_DATA_EXTRA";

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Without a receiver nothing can be reported, so the request is dropped before any
        // geocoding is done.
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        if (receiver == null) {
            return;
        }
        // A point wins over a name when both extras are set. When neither is set, name is null and
        // getFromLocationName throws IllegalArgumentException, which ends in the invalid-location
        // message.
        LatLng latLng = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        String name = intent.getStringExtra(LOCATION_NAME_DATA_EXTRA);

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        try {
            if (latLng != null) {
                // The last argument asks for at most one match, so only addresses.get(0) is ever
                // used.
                addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            } else {
                addresses = geocoder.getFromLocationName(name, 1);
            }
        } catch (IOException e) {
            deliverFailure(receiver, getString(R.string.address_service_not_available));
            return;
        } catch (IllegalArgumentException e) {
            deliverFailure(receiver, getString(R.string.address_invalid_location));
            return;
        }

        // A null list and an empty list both mean no match, for example a point in open sea.
        if (addresses == null || addresses.isEmpty()) {
            deliverFailure(receiver, getString(R.string.address_not_found));
            return;
        }

        Address address = addresses.get(0);
        // An address found for a point without a position of its own is placed at that point.
        if (latLng != null && (!address.hasLatitude() || !address.hasLongitude())) {
            address.setLatitude(latLng.latitude);
            address.setLongitude(latLng.longitude);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable(RESULT_DATA_KEY, address);
        receiver.send(SUCCESS_RESULT, bundle);
    }

    /**
     * The result key holds a String here but an Address on success, so the receiver must check the
     * result code before reading it.
     */
    private void deliverFailure(ResultReceiver receiver, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        receiver.send(FAILURE_RESULT, bundle);
    }
}
