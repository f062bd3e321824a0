/*
 * Runs FetchAddressIntentService once, synchronously through Robolectric, for a point where no
 * address is found. It checks what the service's ResultReceiver gets back: the failure code, and
 * the address_not_found string under the result key. The fields start at -1 and null, so a service
 * that never answers fails both assertions.
 */
package com.melvenia.charilaolaliotis.iAlert.Locator;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.maps.model.LatLng;
import com.norreria.iAlert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FetchAddressIntentServiceTest {

    private int code = -1;
    private Bundle data;

    @Test
    public void aPointWithoutAddressIsReportedAsAFailureWithItsMessage() {
        // LocatorFragment's receiver reads the same key as a message first, as an Address after.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FetchAddressIntentService.class);
        // Because the ResultReceiver has a null handler, onReceiveResult runs directly on the
        // sending thread, so both fields are set by the time handleIntent returns.
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code = resultCode;
                data = resultData;
            }
        });
        // The point travels as a LatLng extra under the key the service reads for its input.
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", new LatLng(10.0, 20.0));

        // Calling create() and then handleIntent() runs the service's work on the test thread
        // instead of on a worker thread.
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().handleIntent();

        assertEquals(FetchAddressIntentService.FAILURE_RESULT, code);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.address_not_found),
                data.getString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY"));
    }
}
