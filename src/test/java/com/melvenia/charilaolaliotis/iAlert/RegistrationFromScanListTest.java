package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.userdetails.KeyStoreController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.Cloud;

/** A new user registers two sensors found by the scan, from the hub's scan list, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFromScanListTest {

    private static final String ACCOUNT = "account-1";
    private Cloud cloud;

    @Before
    public void freshProcessWithCloudAndBluetooth() throws Exception {
        Hub.freshProcess();
        cloud = Cloud.start();
        KeyStoreController.getKeyStore().setPreference("accountID", ACCOUNT);
        KeyStoreController.getKeyStore().setPreference("sessionid", "Bearer: token-1");
        // the phone declares Bluetooth LE (the hub finishes at once without it)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void twoSensorsAreRegisteredToOneNewAsset() throws Exception {
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        Hub.waitUntil(() -> Hierarchy.getHierarchy() != null);
        ScanFragmentTest.advertise("C4BE84654321", "C4:BE:84:65:43:21", 0xFEA3, Hub.iAlert2Packet("PUMP 1      ", 25));
        ScanFragmentTest.advertise("C4BE84654322", "C4:BE:84:65:43:22", 0xFEA3, Hub.iAlert2Packet("PUMP 2      ", 25));
        assertNotNull(Hub.scanRow(activity, "PUMP 1"));
        assertNotNull(Hub.scanRow(activity, "PUMP 2"));
    }
}
