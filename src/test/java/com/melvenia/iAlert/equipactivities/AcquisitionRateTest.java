/*
 * Checks the rate screen of a stored iAlert2 sensor through Robolectric. sensorWithRates fills the
 * shared static state the screen reads: the stored sensor, its system parameters record, the
 * active peripheral and a bound BluetoothLeService. It has to run before open, which builds the
 * activity with the screen type and device extras and then idles the main looper. Each expected
 * text comes from the activity's own string resources through text, both and battery, so the
 * checks follow the resource wording and only the numbers are fixed here.
 */
package com.melvenia.iAlert.equipactivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.record.ITTSystemParamsRecord;
import com.norreria.iAlert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rate screens of an iAlert2 as the equipment screen opens them (AcquisitionRate with
 * acquisitionScreenType 0 or 1 and the device), for a sensor the scan stored and whose system
 * parameters the initial data read stored: the current rate, the bounds of the slider and the
 * battery life the data source words for a chosen rate.
 */
@RunWith(RobolectricTestRunner.class)
public class AcquisitionRateTest {

    /**
     * One key ties the stored sensor, its parameters record, the active peripheral lookup and the
     * device extra together.
     */
    private static final String DEVICE = "A1B2C3D4E5F6";

    @Test
    public void iAlert2RatesShowStoredValueBoundsAndBatteryLife() {
        // Read from the sensor: a trend point every 30 minutes, alarm check every 2 minutes.
        sensorWithRates(30, 2);

        // Acquisition rate: 1 to 60 minutes, now 30. Years = 1950 / (14500 / a + 300 + 185 / 2):
        // 30 min gives 2.226 (2 y 2 m), 75% 1.670 (1 y 8 m); 60 min gives 3.075 (3 y), 75% 2.306 (2 y 3 m).
        AcquisitionRate screen = open(0);
        SeekBar bar = screen.findViewById(R.id.acqrate_seekbar);
        assertEquals(screen.getString(R.string.acquisition_rate), text(screen, R.id.acqrate_text_label));
        // The slider is zero-based, so 1 to 60 minutes maps to progress 0 to 59 and the stored 30
        // minutes to 29.
        assertEquals(59, bar.getMax());
        assertEquals(29, bar.getProgress());
        assertEquals("Every 30 min", text(screen, R.id.acqrate_text1));
        // The battery text takes the 75% life first and the full life second: 1 y 8 m, then 2 y 2
        // m.
        assertEquals(battery(screen, both(screen, 1, 8), both(screen, 2, 2)), text(screen, R.id.acqrate_text2));
        assertEquals(screen.getString(R.string.acquisition_rate_text3), text(screen, R.id.acqrate_text3));
        // setProgress reaches the screen's change listener, so the rate and battery texts are
        // recomputed with no touch event.
        bar.setProgress(bar.getMax());
        assertEquals("Every 60 min", text(screen, R.id.acqrate_text1));
        // At 60 minutes the full life is a whole number of years, so the years-only string is
        // expected there, while the 75% figure keeps years and months.
        assertEquals(battery(screen, both(screen, 2, 3), screen.getString(R.string.acquisition_rate_text21_ialert3, 3)),
                text(screen, R.id.acqrate_text2));
        bar.setProgress(0);
        assertEquals("Every 1 min", text(screen, R.id.acqrate_text1));
        // 1 min: 1950 / 14892.5 = 0.131 years (1 m), 75% 0.098 (1 m)
        String oneMonth = screen.getString(R.string.acquisition_rate_text22_ialert3, 1);
        // Under a year both figures fall to the months-only string, each with 1.
        assertEquals(battery(screen, oneMonth, oneMonth), text(screen, R.id.acqrate_text2));

        // Alarm check rate: 1 to 5 minutes, now 2; acquisition stays 30 minutes.
        // 5 min: 1950 / (483.33 + 300 + 37) = 2.377 (2 y 4 m), 75% 1.783 (1 y 9 m).
        screen = open(1);
        bar = screen.findViewById(R.id.acqrate_seekbar);
        assertEquals(screen.getString(R.string.alarm_check_rate), text(screen, R.id.acqrate_text_label));
        // Here 1 to 5 minutes maps to progress 0 to 4, so the stored 2 minutes sits at 1.
        assertEquals(4, bar.getMax());
        assertEquals(1, bar.getProgress());
        assertEquals("Every 2 min", text(screen, R.id.acqrate_text1));
        // The rates are the same as on the acquisition screen, so the same battery life is shown.
        assertEquals(battery(screen, both(screen, 1, 8), both(screen, 2, 2)), text(screen, R.id.acqrate_text2));
        assertEquals(screen.getString(R.string.alarm_wakeup_rate_text3), text(screen, R.id.acqrate_text3));
        bar.setProgress(bar.getMax());
        assertEquals("Every 5 min", text(screen, R.id.acqrate_text1));
        assertEquals(battery(screen, both(screen, 1, 9), both(screen, 2, 4)), text(screen, R.id.acqrate_text2));
    }

    /** An alarm check rate at the lowest bound, 1 minute: the slider stays at its start and the rate is still worded. */
    @Test
    public void rateAtTheLowestBoundIsShown() {
        sensorWithRates(30, 1);

        AcquisitionRate screen = open(1);
        // At 1 minute the progress is 0, the slider's lowest position.
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.acqrate_seekbar)).getProgress());
        assertEquals("Every 1 min", text(screen, R.id.acqrate_text1));
        assertEquals(screen.getString(R.string.alarm_wakeup_rate_text3), text(screen, R.id.acqrate_text3));
    }

    /** The active sensor of a fresh process, with the rates read from it, and the BLE service bound. */
    private static void sensorWithRates(int acquisitionMinutes, int alarmCheckMinutes) {
        Hub.freshProcess();
        // The tag is passed padded to twelve characters.
        Hub.store(DEVICE, "F6:E5:D4:C3:B2:A1", Hub.iAlert2Packet("PUMP 9      ", 25), null, System.currentTimeMillis());
        // The parameters record is keyed by DEVICE too, the name the screen gets in its device
        // extra.
        DBHelper.getInstance().addITTSystemParamsRecord(DEVICE, ITTSystemParamsRecord.recordWithRates(acquisitionMinutes, alarmCheckMinutes));
        // The lists are rebuilt from the stored data before the lookup, so getPeripheral can find
        // DEVICE.
        ScanScreenHelper.initializeLists();
        ScanScreenHelper.setActivePeripheral(ScanScreenHelper.getPeripheral(DEVICE));
        // Registering this binder makes the activity's bindService reach this service instance.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), service.onBind(null));
    }

    /** As EquipFragment.showAcquisitionRateScreen (0) and showAlarmCheckRateScreen (1) start it. */
    private static AcquisitionRate open(int screenType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcquisitionRate.class)
                .putExtra("acquisitionScreenType", screenType).putExtra("device", DEVICE);
        // setup runs create, start and resume; idling then runs work those steps posted to the
        // main looper before any view is read.
        AcquisitionRate activity = Robolectric.buildActivity(AcquisitionRate.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(AcquisitionRate screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Years and months in one string, from the app's own format resource.
     */
    private static String both(AcquisitionRate screen, int years, int months) {
        return screen.getString(R.string.acquisition_rate_text23_ialert3, years, months);
    }

    private static String battery(AcquisitionRate screen, String quarterLess, String full) {
        return screen.getString(R.string.acquisition_rate_text24_ialert3, quarterLess, full);
    }
}
