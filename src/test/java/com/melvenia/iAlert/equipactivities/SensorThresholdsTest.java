/*
 * Opens the iAlert3 alarms page with a system structure of known thresholds and checks the +
 * controls, the alarm-above-warning validation and the write to the sensor. openAlarmsScreen
 * builds the packet, makes it the active peripheral, saves the structure to ObjectBox and keeps
 * both in fields. sensorInRange later serves those structure bytes as a GATT characteristic, and
 * the written bytes are decoded with the same packet. pressNextForManualAlarms moves from the
 * alarms-mode page to the thresholds page, which shownStep finds; every test must open the screen,
 * since leaveScreen destroys the controller it stores.
 */
package com.melvenia.iAlert.equipactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ObjectBox;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.AutoRepeatButton;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTSensorManager;
import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import com.melvenia.ialert.sensor.model.ParserHelper;
import com.norreria.iAlert.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The alarms screen of an iAlert3 as the equipment screen opens it (SensorRegistrationActivity at step 1090 for
 * the active sensor): manual alarms, the thresholds list fed by the system structure the sensor last sent, and
 * the send step that writes the changed structure to the sensor (Robolectric's GATT stands in for the radio).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SensorThresholdsTest {

    private static final String ADDRESS = "AA:BB:CC:00:11:22";

    /**
     * The name differs between test instances, so the structure saved and read back under it
     * belongs to this test.
     */
    private final String sensorName = "T" + System.nanoTime() % 100000000L;
    /**
     * Set only by openAlarmsScreen; leaveScreen destroys it after each test.
     */
    private ActivityController<SensorRegistrationActivity> screen;
    private ITTLEPacket ittlePacket;
    /**
     * The bytes saved as the last structure, also served by the GATT characteristic when the test
     * sends.
     */
    private byte[] sensorStructure;

    @After
    public void leaveScreen() {
        screen.destroy();
    }

    @Test
    public void raisedAlarmIsWrittenToTheSensorAndReadBack() {
        SensorRegistrationActivity activity = openAlarmsScreen();
        View thresholds = pressNextForManualAlarms(activity);
        ListView list = thresholds.findViewById(R.id.threshold_listview_below_step4_message_screen110);
        // Row 1 holds the alarm values; the 0.5 alarm set in openAlarmsScreen shows as 0.50 ips.
        assertEquals("0.50 ips", alarmX(list).getText().toString());

        // One click is one step of 0.01 ips.
        list.getChildAt(1).findViewById(R.id.vrmsx_plus).performClick();
        idle();
        assertEquals("0.51 ips", alarmX(list).getText().toString());

        // Built before send, so its service can be added to the GATT the app opens.
        BluetoothGattCharacteristic structure = sensorInRange();
        thresholds.findViewById(R.id.send_button_screen110).performClick();
        idle();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // Waits until the app has connected to the device, which can happen after the idle.
        Hub.waitUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service is added before the connection is reported, so discovery finds the structure
        // characteristic.
        shadowOf(gatt).addDiscoverableService(structure.getService());
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Waits for step 1120 on the path before reading what was written.
        Hub.waitUntil(() -> activity.registrationSteps.contains(1120));

        // Decoded with the same packet the structure was built with.
        ITTiAlert3SystemStructure written = ITTiAlert3SystemStructure.recordWithData(
                shadowOf(gatt).getLatestWrittenBytes(), (ITTiAlert3AdvertisingPacketInterface) ittlePacket, new Date());
        // within half a step of the + control: one step up, in the sensor's counts
        assertEquals(0.51, written.getThresVibHigh().getX(), 0.005);
        // the structure the sensor answered with is what the app keeps for the next visit
        assertEquals(0.51, ObjectBox.getiAlert3SystemStructure(sensorName).getThresholdHighRecord()
                .getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X), 0.005);
    }

    /** Held past the first repeat and let go after a slight move: the repeat is the only step, no click follows. */
    @Test
    public void heldPlusStepsOnlyByItsRepeat() {
        SensorRegistrationActivity activity = openAlarmsScreen();
        View thresholds = pressNextForManualAlarms(activity);
        ListView list = thresholds.findViewById(R.id.threshold_listview_below_step4_message_screen110);
        View plus = list.getChildAt(1).findViewById(R.id.vrmsx_plus);

        plus.dispatchTouchEvent(Hub.touch(MotionEvent.ACTION_DOWN));
        // Holding for the initial delay lets the first repeat fire while the button is down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoRepeatButton.DEFAULT_INITIAL_DELAY));
        plus.dispatchTouchEvent(Hub.touch(MotionEvent.ACTION_MOVE));
        plus.dispatchTouchEvent(Hub.touch(MotionEvent.ACTION_UP));
        idle();
        // One step from 0.50, so the move and release added no click.
        assertEquals("0.51 ips", alarmX(list).getText().toString());
    }

    /**
     * Alarms must stay above warnings: every axis or temperature whose warning reaches its alarm is listed, the
     * others are not, and nothing is sent.
     */
    @Test
    public void warningsRaisedToTheAlarmsAreListedAndNothingIsSent() {
        SensorRegistrationActivity activity = openAlarmsScreen();
        View thresholds = pressNextForManualAlarms(activity);
        ListView list = thresholds.findViewById(R.id.threshold_listview_below_step4_message_screen110);
        // The live settings of the screen, read after each press to end the loop.
        SensorRegistrationCommands.SensorSettings settings = activity.commands.getSettings();
        for (iAlert3TimestampedRecord.SeriesType type : new iAlert3TimestampedRecord.SeriesType[]{
                iAlert3TimestampedRecord.SeriesType.VRMS_X, iAlert3TimestampedRecord.SeriesType.TEMPERATURE}) {
            int plus = type == iAlert3TimestampedRecord.SeriesType.VRMS_X ? R.id.vrmsx_plus : R.id.temp_plus;
            // Presses the warning + in row 3 until the warning reaches the alarm: X goes from 0.3
            // to 0.5 and temperature from 70 to 80, while Y stays at 0.3 and must not be listed.
            while (settings.getiAlert3ThresholdLowRecord().getValueInDefaultUnit(type)
                    < settings.getiAlert3ThresholdHighRecord().getValueInDefaultUnit(type)) {
                list.getChildAt(3).findViewById(plus).performClick();
                idle();
            }
        }

        thresholds.findViewById(R.id.send_button_screen110).performClick();
        idle();

        // The latest dialog is the validation message the send produced.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The axis labels come from the active peripheral's SensorOpenSpace, so the expected lines
        // use the same labels.
        SensorOpenSpace openSpace = ScanScreenHelper.getActivePeripheral().getSensorOpenSpace();
        String x = openSpace.getXLabel(ITTPeripheral.SensorType.iAlert3);
        String y = openSpace.getYLabel(ITTPeripheral.SensorType.iAlert3);
        String temperature = activity.getString(R.string.gauge_title_temperature);
        assertTrue(message.startsWith(activity.getString(R.string.thresholds_validation_alarms_above_warnings)));
        assertTrue(message.contains(activity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, x, x)));
        assertTrue(message.contains(activity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, temperature, temperature)));
        // Y's warning stays below its alarm, so Y must be absent.
        assertFalse(message.contains(activity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, y, y)));
        // Step 1110 is absent, which shows the flow stopped at the validation.
        assertFalse(activity.registrationSteps.contains(1110));
    }

    private static TextView alarmX(ListView list) {
        return list.getChildAt(1).findViewById(R.id.vrmsx_val);
    }

    /**
     * The sensor manager as the main screen creates it (no network, so nothing is uploaded), Bluetooth on, and
     * the sensor's primary service holding the structure it last sent.
     */
    private BluetoothGattCharacteristic sensorInRange() {
        Hub.sensorManagerOffline();
        // The characteristic is looked up by Hub.SYSTEM_STRUCTURE in a service built from the
        // saved bytes; its service is what the test later adds to the GATT.
        return Hub.iAlert3Service(sensorStructure).getCharacteristic(Hub.SYSTEM_STRUCTURE);
    }

    private SensorRegistrationActivity openAlarmsScreen() {
        byte[] advertising = new byte[20];
        advertising[0] = 8;
        advertising[17] = 8;
        // The packet is cast to ITTiAlert3AdvertisingPacketInterface below, so generatePacket has
        // to return an iAlert3 packet for these bytes.
        ittlePacket = ITTLEPacket.generatePacket(sensorName, ADDRESS, advertising, new byte[27]);
        ittlePacket.setLastDiscovered(System.currentTimeMillis());
        LEPacket packet = LEPacket.generatePacket(ittlePacket);
        HashMap<String, List<ITTPeripheral>> lists = new HashMap<>();
        // Both lists start empty, under the inRange and outOfRange keys.
        lists.put("inRange", new ArrayList<>());
        lists.put("outOfRange", new ArrayList<>());
        ScanScreenHelper.initializeListsWithData(lists, new HashMap<>());
        // The packet is added to the maps before the peripheral list is updated and the peripheral
        // is looked up by name.
        ScanScreenHelper.addPacketToMaps(sensorName, packet);
        ScanScreenHelper.updatePeripheralsList(sensorName, System.currentTimeMillis(), true, packet);
        ScanScreenHelper.setActivePeripheral(ScanScreenHelper.getPeripheral(sensorName));

        Date now = new Date();
        ITTiAlert3AdvertisingPacketInterface iAlert3Packet = (ITTiAlert3AdvertisingPacketInterface) ittlePacket;
        // A blank 220-byte record is made mutable so the setters below can fill it.
        ITTiAlert3MutableSystemStructure settings = ITTiAlert3SystemStructure.recordWithData(new byte[220], iAlert3Packet, now).mutableClone();
        settings.setDeviceSettings(1, 1, 2, 3, false, false, true);
        // Alarms are 0.5 on each axis and 80 for temperature, warnings 0.3 and 70; every test
        // relies on these starting values.
        settings.setThresholds(new ITTAxialValues(0.5, 0.5, 0.5), new ITTAxialValues(0.3, 0.3, 0.3), 80.0, 70.0);
        settings.setBandConfiguration(10, 1000, 0.3, 1000, 5000, 1.0);
        settings.setRunMinInG(0.1);
        settings.setRunningThresholdSensitivityPercentage(50.0);
        // getRecordData gives the bytes the clock is then written into.
        sensorStructure = settings.getRecordData();
        // The current time in whole seconds, little-endian, is written at offset 68 over the
        // record's bytes.
        byte[] clock = ParserHelper.encodeLittleEndian32Bit((int) (now.getTime() / 1000));
        System.arraycopy(clock, 0, sensorStructure, 68, 4);
        // Saved as the structure the sensor last sent, which the thresholds page reads.
        ObjectBox.saveiAlert3SystemStructure(new iAlert3SystemStructure(ITTiAlert3SystemStructure.recordWithData(sensorStructure, iAlert3Packet, now)));

        // setupService runs the service's creation; its binder is handed to the activity's
        // bindService.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), service.onBind(null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SensorRegistrationActivity.class);
        intent.putExtra("device", sensorName);
        intent.putExtra("step", 1090);
        // The controller is kept so leaveScreen can destroy the activity.
        screen = Robolectric.buildActivity(SensorRegistrationActivity.class, intent).setup();
        idle();
        return screen.get();
    }

    /** The alarms mode spinner starts on "manual"; next opens the thresholds. */
    private View pressNextForManualAlarms(SensorRegistrationActivity activity) {
        // The mode spinner is left on manual, so next leads to the thresholds page.
        shownStep(activity, R.id.register_step4_screen109).findViewById(R.id.next_button_screen109).performClick();
        idle();
        return shownStep(activity, R.id.register_step4_screen110);
    }

    /**
     * Several step pages can be in the fragment manager at once; only a visible fragment whose
     * screen view is also visible counts.
     */
    private static View shownStep(SensorRegistrationActivity activity, int screenId) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            if (view != null && fragment.isVisible() && view.findViewById(screenId) != null
                    && view.findViewById(screenId).getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        throw new AssertionError("no step shows " + activity.getResources().getResourceEntryName(screenId));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
