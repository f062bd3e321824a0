/*
 * Answers every Geocoder's reverse lookup from one static list that tests fill, ignoring the point
 * asked about, and always reports the service as present; the resetter empties the list between
 * tests so addresses never carry over.
 */
package com.melvenia.phone;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * The geocoder of the phone that Robolectric plays (registered in robolectric.properties): one lookup service for
 * every Geocoder made on the phone, as on a phone, so that a service making its own Geocoder gets the addresses a
 * test has put on it (Robolectric's own geocoder keeps them per Geocoder). It knows no address until then.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {

    /** The addresses the geocoder answers for a point, nearest first. */
    public static final List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Returns a new list of at most maxResults leading entries, so callers can change it
        // without touching the shared list; a maxResults of zero gives an empty list.
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }

    @Resetter
    public static void reset() {
        addresses.clear();
    }
}
