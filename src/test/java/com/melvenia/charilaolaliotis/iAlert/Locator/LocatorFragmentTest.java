/*
 * Drives the locator in a sensor's menu from a stored reading through the runtime location
 * permission flow, the address service the locator starts, and the map it marks. It checks that
 * markers come nearest the phone first and that tapping one opens LocationDetailsFragment.
 * Permission dialogs are answered by popping the platform's request-permissions intent from the
 * activity and feeding a result back. locate sets the simulated GPS fix and the geocoder's answer,
 * then runs the step that opens the locator. It then runs the started FetchAddressIntentService by
 * hand and waits for the markers.
 */
package com.melvenia.charilaolaliotis.iAlert.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.phone.PhoneGeocoder;
import com.melvenia.phone.PlayServices;
import com.norreria.iAlert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The locator of a sensor's menu, on the played phone with its Play services (com.melvenia.phone.PlayServices). */
@RunWith(RobolectricTestRunner.class)
public class LocatorFragmentTest {

    /**
     * The expected marker orders follow distance from the phone's fix: from New York, Chicago is
     * about 1,100 km away, London about 5,600 km and Berlin about 6,400 km; from Berlin, London is
     * about 900 km away, New York about 6,400 km and Chicago about 7,100 km.
     */
    private static final LatLng NEW_YORK = new LatLng(40.7128, -74.006);
    private static final LatLng BERLIN = new LatLng(52.52, 13.405);
    private static final LatLng CHICAGO = new LatLng(41.8781, -87.6298);
    private static final LatLng LONDON = new LatLng(51.5074, -0.1278);

    @Before
    public void freshProcess() {
        Hub.freshProcess();
    }

    @Test
    public void locatorAsksForLocationThenMarksThePlacesNearestThePhoneAndATapShowsThePlace() {
        // Stores a reading for the sensor timestamped one hour before now, so the sensor has a
        // menu that Hub.open can reach by its name.
        Hub.store("A1B2C3D4E5F6", "F6:E5:D4:C3:B2:A1", Hub.iAlert2Packet("PUMP 7      ", 25), null,
                System.currentTimeMillis() - 3_600_000L);
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        Hub.open(activity, "PUMP 7");

        // The user denies the location the hub asks for at its start (and asks again for), then chooses the locator.
        answerPermissionDialog(activity, false);
        // Two denials are answered in turn, because two requests are outstanding by this point.
        answerPermissionDialog(activity, false);
        // Item 5 of the menu is the locator; with location still denied, it asks again with
        // request code 3.
        Hub.choose(activity, 5);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // The user allows it, near New York.
        PlayServices.PlayedMap map = locate(activity, NEW_YORK, () -> answerPermissionDialog(activity, true));
        // Each list is ordered from the nearest marker to the farthest.
        assertEquals(Arrays.asList(NEW_YORK, CHICAGO, LONDON, BERLIN), positions(map));

        // The first marker is the nearest place, so the details screen should show that place's
        // name.
        map.tap(map.markers.get(0));
        Hub.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LocationDetailsFragment);
        TextView name = activity.findViewById(R.id.location_details_name);
        assertEquals("Example Service Center North", name.getText().toString());

        // The phone moves to Berlin; the locator, chosen again, marks the places nearest it first.
        map = locate(activity, BERLIN, () -> Hub.choose(activity, 5));
        assertEquals(Arrays.asList(BERLIN, LONDON, NEW_YORK, CHICAGO), positions(map));
    }

    /** The user answers the permission dialog shown: allows or denies all it asks for. */
    private static void answerPermissionDialog(Activity activity, boolean allow) {
        ShadowActivity.IntentForResult dialog;
        do {
            // Each call pops one started activity, so any other activities started for a result
            // are discarded before the permission request is found.
            dialog = shadowOf(activity).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction()));
        String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every requested name receives the same answer, so the dialog is all-or-nothing.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granting through the application's shadow makes later permission checks pass; the
            // result intent alone only reports the answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // Delivered as the result the system's dialog would return, carrying the names and grant
        // codes under the platform's extras.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        Hub.pause();
    }

    /**
     * Returns the positions in the order the map holds its markers, which is the order the
     * assertions compare against.
     */
    private static List<LatLng> positions(PlayServices.PlayedMap map) {
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : map.markers) {
            positions.add(marker.getPosition());
        }
        return positions;
    }

    /** Puts the phone at point, then runs open and the address service the locator starts; the map once marked. */
    private static PlayServices.PlayedMap locate(AfterDrawerActivity activity, LatLng point, Runnable open) {
        Application app = RuntimeEnvironment.getApplication();
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation makes this fix the location that the LocationManager reports from then
        // on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The geocoder finds an address for the point (with no position of its own: the service places it there).
        PhoneGeocoder.addresses.clear();
        PhoneGeocoder.addresses.add(new Address(Locale.US));

        open.run();
        // A one-element array lets the lambda record the intent it finds.
        Intent[] started = new Intent[1];
        Hub.waitUntil(() -> {
            Intent intent;
            // Drains the started services until the address service appears; any other services
            // popped along the way are dropped.
            while (started[0] == null && (intent = shadowOf(app).getNextStartedService()) != null) {
                if (FetchAddressIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                }
            }
            return started[0] != null;
        });
        // Runs with the locator's own intent, so the service answers the receiver that the
        // fragment placed in it.
        Robolectric.buildIntentService(FetchAddressIntentService.class, started[0]).create().handleIntent();

        LocatorFragment fragment = (LocatorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        PlayServices.MapFragment mapFragment = Shadow.extract(fragment);
        // Waits until the map exists and holds at least one marker, so the caller never reads a
        // map that is only half marked.
        Hub.waitUntil(() -> mapFragment.map != null && !((PlayServices.PlayedMap) Shadow.extract(mapFragment.map)).markers.isEmpty());
        return Shadow.extract(mapFragment.map);
    }
}
