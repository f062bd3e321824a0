/*
 * Runs a LocatorParser search for the point 52° N, 13° E twice, once with isTorishimaSensor false
 * and once with it true. It checks that each list is non-empty, is sorted by distance from the
 * point and shares no place name with the other list. search builds the parser, whose completion
 * handler fills the found, error and done fields, and pumps the main looper until done is set.
 * assertNearestFirst recomputes each place's distance with
 * android.location.Location.distanceBetween.
 */
package com.melvenia.charilaolaliotis.iAlert.Locator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.os.Looper;

import com.melvenia.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LocatorParserTest {

    private ArrayList<Location> found;
    private Object error;
    private boolean done;

    @Test
    public void placesOfTheSensorsNetworkComeNearestFirst() throws InterruptedException {
        App.context = RuntimeEnvironment.getApplication();
        Address address = new Address(Locale.US);
        address.setLatitude(52.0);
        address.setLongitude(13.0);

        // The two searches must run one after the other, because both share the found, error and
        // done fields.
        ArrayList<Location> others = search(address, false);
        ArrayList<Location> torishima = search(address, true);

        assertFalse(others.isEmpty());
        assertFalse(torishima.isEmpty());
        assertNearestFirst(address, others);
        assertNearestFirst(address, torishima);
        Set<String> names = new HashSet<>();
        for (Location location : others) {
            names.add(location.getName());
        }
        for (Location location : torishima) {
            assertFalse(names.contains(location.getName()));
        }
    }

    private ArrayList<Location> search(Address address, boolean isTorishimaSensor) throws InterruptedException {
        // Resetting done here keeps the second search from passing on the first search's answer.
        done = false;
        new LocatorParser(address, new LocatorParser.LocatorCompletionHandler() {
            @Override
            public void onLocationsReceived(ArrayList<Location> locations, Object err) {
                found = locations;
                error = err;
                done = true;
            }
        }, isTorishimaSensor);
        // The search runs on its own thread and answers on the main looper.
        for (int i = 0; i < 500 && !done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done);
        assertNull(error);
        assertNotNull(found);
        return found;
    }

    private static void assertNearestFirst(Address address, ArrayList<Location> locations) {
        // Starts at -1 so that the first distance, which is always at least 0, passes; equal
        // distances also pass.
        float previous = -1f;
        for (Location location : locations) {
            float[] distance = new float[1];
            android.location.Location.distanceBetween(address.getLatitude(), address.getLongitude(),
                    location.getLatLng().latitude, location.getLatLng().longitude, distance);
            assertTrue(distance[0] >= previous);
            previous = distance[0];
        }
    }
}
