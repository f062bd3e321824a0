/*
 * Checks how the compound command runs its items in sequence on one link. StepCommand replaces
 * each item's Bluetooth work with no-ops, so a test ends an item by calling respond() or
 * failToRead(). It then inspects what the compound did: which item is current, what it handed on,
 * the progress reported, and whether the link was closed. compoundOf wires the compound's close,
 * progress and completion handlers to test fields that start as markers, so a handler that never
 * ran is visible. The last test also puts the compound behind a shadowed GATT to see the
 * disconnection that follows the last item.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.ialert.sensor.model.ITTLEPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The commands that the executor runs one after another on one link: each item ends by closing
 * its connection, which hands the link to the next item; the last one closes the link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ITTBLECompoundCommandTest {

    /** An item that ends when the test says its response has arrived. */
    static class StepCommand extends ITTBLECommand {
        /**
         * Starts as a marker string, so a null afterwards proves the completion callback ran with
         * no error.
         */
        Object error = "not completed";
        /**
         * Counts calls to getInterestedServicesUUIDs; the tests read it as whether the compound
         * started this item (1 once handed the link, 0 when never started).
         */
        int serviceRequests;

        /**
         * Ends the item successfully: records a null error, then closes its connection, which is
         * what makes the compound move on.
         */
        void respond() {
            mStatus = ITTBLECommandStatus.Disconnected;
            runCompletionCallbackWithError(null, "response");
            closeConnection();
        }

        /**
         * Ends the item as a failure: the abort update records the current status as the error and
         * force-closes the link instead of handing it on.
         */
        void failToRead() {
            mStatus = ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", true);
        }

        @Override void discoverServices(BluetoothGatt gatt) { }
        @Override BluetoothGatt getGatt() { return null; }
        @Override void setmGatt(BluetoothGatt gatt) { }
        @Override void handleInterestedCharacteristicsForService(BluetoothGattService service) { }
        @Override void deviceIsReady() { }
        @Override List<UUID> getInterestedServicesUUIDs() {
            serviceRequests++;
            // A fresh random service UUID in a mutable list, so the caller may change the list.
            return new ArrayList<>(Collections.singletonList(UUID.randomUUID()));
        }
        @Override List<UUID> getInterestedCharacteristicUUIDsForService(UUID serviceUUID) { return new ArrayList<>(); }
        @Override List<UUID> getInterestedDescriptorUUIDsForCharacteristic(UUID characteristicUUID) { return new ArrayList<>(); }
        @Override void callStatusBlockWithStatus(ITTBLECommandStatus status) { }
        @Override public boolean mustBeExecutedLast() { return false; }

        @Override
        void commandStatusDidUpdate(ITTBLECommandStatus status, String message, boolean shouldAbort) {
            if (shouldAbort) {
                runCompletionCallbackWithError(mStatus, null);
                forceCloseConnection();
            }
        }

        @Override
        void runCompletionCallbackWithError(Object anError, Object response) {
            error = anError;
        }
    }

    private BluetoothDevice device;
    private ITTLEPacket packet;
    private final List<BluetoothDevice> closedLinks = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    private Object compoundError = "not completed";
    private Object compoundResponse;

    @Before
    public void setUp() {
        // The same address as the packet below, so device and packet refer to one sensor.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        // device type 0 at byte 17: an iAlert2 advertising packet
        packet = ITTLEPacket.generatePacket("AABBCCDDEEFF", "00:11:22:33:AA:BB", new byte[31], null);
    }

    /**
     * Device, packet and a shadow GATT are set on the compound; the first test checks the compound
     * passes the device and packet on to the next item.
     */
    private ITTBLECompoundCommand compoundOf(StepCommand... steps) {
        ITTBLECompoundCommand compound = ITTBLECompoundCommand.compoundCommandWithCommands(new ArrayList<ITTBLECommand>(Arrays.asList(steps)));
        // Each device whose link the compound closes is appended, so an empty list means the link
        // is still open.
        compound.setCloseConnectionDelegate(closedLinks::add);
        // Progress is recorded as the percentage of items finished: with two items, finishing the
        // first reports 50.
        compound.setCommandProgressHandler(progress::add);
        compound.setCommandCompletionHandler((error, response) -> {
            compoundError = error;
            compoundResponse = response;
        });
        compound.setPeripheral(device);
        compound.setPacket(packet);
        compound.setmGatt(ShadowBluetoothGatt.newInstance(device));
        return compound;
    }

    @Test
    public void finishedCommandHandsTheLinkToTheNextAndTheLastClosesIt() {
        StepCommand first = new StepCommand();
        StepCommand second = new StepCommand();
        ITTBLECompoundCommand compound = compoundOf(first, second);

        first.respond();

        assertNull(first.error);
        assertSame(second, compound.getCurrentCommand());
        assertSame(device, second.getPeripheral());
        assertSame(packet, second.getPacket());
        assertEquals(1, second.serviceRequests);
        assertEquals(Collections.singletonList(50), progress);
        assertTrue(closedLinks.isEmpty());
        assertFalse(compound.commandHasCompleted());

        second.respond();

        assertNull(compound.getCurrentCommand());
        assertNull(compoundError);
        // The compound's response is the list of its items in order, with no error.
        assertEquals(Arrays.asList(first, second), compoundResponse);
        assertEquals(Collections.singletonList(device), closedLinks);
        assertTrue(compound.commandHasCompleted());
    }

    @Test
    public void failedCommandClosesTheLinkAndTheNextNeverStarts() {
        StepCommand first = new StepCommand();
        StepCommand second = new StepCommand();
        ITTBLECompoundCommand compound = compoundOf(first, second);

        first.failToRead();

        // The failing item's error is the status it was in, and the compound stays on it, so the
        // second never starts.
        assertEquals(ITTBLECommand.ITTBLECommandStatus.Disconnected, first.error);
        assertSame(first, compound.getCurrentCommand());
        assertEquals(Collections.singletonList(device), closedLinks);
        assertEquals(0, second.serviceRequests);
        assertTrue(compound.commandHasCompleted());
    }

    /**
     * The hub closes the link from the last item's completion handler (after a manual FFT); the phone reports the
     * disconnection later, once the item has ended, so the user is not told that the sensor left too early.
     */
    @Test
    public void linkClosedFromTheLastItemsHandlerIsNotReportedAsAnEarlyDisconnection() throws Exception {
        // Runs before anything else, so the shared sensor manager is not working on the link
        // during the test.
        Hub.sensorManagerOffline();
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        StepCommand first = new StepCommand();
        StepCommand last = new StepCommand() {
            @Override
            void runCompletionCallbackWithError(Object anError, Object response) {
                super.runCompletionCallbackWithError(anError, response);
                // The last item disconnects the GATT from inside its own completion callback,
                // while the compound is still finishing it.
                gatt.disconnect();
            }
        };
        ITTBLECompoundCommand compound = compoundOf(first, last);
        List<ITTBLECommand.ITTBLECommandStatus> statuses = new ArrayList<>();
        compound.setCommandStatusHandler(statuses::add);
        // Replaces the shadow GATT that compoundOf set with this one, whose callback is the
        // compound, so the disconnect reaches the compound's own connection-state handling.
        compound.setmGatt(gatt);
        shadowOf(gatt).notifyConnection("00:11:22:33:AA:BB");
        shadowOf(gatt).setGattCallback(compound);
        // Marked connected, so a disconnection reported while an item still ran would count as
        // early.
        compound.mStatus = ITTBLECommand.ITTBLECommandStatus.Connected;

        first.respond();
        last.respond();
        // Draining the main looper delivers the disconnection after both items have ended.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(compoundError);
        assertFalse(statuses.contains(ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted));
        assertFalse(shadowOf(gatt).isConnected());
    }
}
