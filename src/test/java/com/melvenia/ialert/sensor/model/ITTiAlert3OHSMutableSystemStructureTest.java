/*
 * Checks that oil temperature, humidity and dielectric thresholds set on the mutable oil structure
 * survive a write and a parse unchanged, including a negative, fractions and a missing warning
 * threshold. It runs under Robolectric because the unit conversion reads preferences through
 * App.context, which must be set before any structure is made.
 */
package com.melvenia.ialert.sensor.model;

import static org.junit.Assert.assertEquals;

import com.melvenia.App;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ITTiAlert3OHSMutableSystemStructureTest {

    @Test
    public void oilThresholdsWrittenAsCountsReadBackInTheirUnits() {
        // UnitsManager reads the unit preferences through the application context.
        App.context = RuntimeEnvironment.getApplication();
        ITTiAlert3AdvertisingPacketInterface packet = new ITTiAlert3AdvPacketDataImpl("AABBCCDDEEFF", 20, 25);

        ITTiAlert3OHSMutableSystemStructure structure = ITTiAlert3OHSMutableSystemStructure.recordWithPacket(packet);
        // Alarm value first, then warning, as the getters compared below show.
        structure.setOilTemperatureThresholds(85.5, -12.25);
        structure.setRHThresholds(85.0, 72.5);
        structure.setOilDielectricThresholds(3.2, null);
        // A 28-byte structure parsed with the same packet supplies any bytes the setters did not
        // stage.
        structure.setLastValidSystemStructure(ITTiAlert3OHSSystemStructure.recordWithData(new byte[28], packet, new Date()));

        ITTiAlert3OHSSystemStructure written = ITTiAlert3OHSSystemStructure.recordWithData(structure.getRecordData(), packet, new Date());

        // A tolerance of 1e-9 means each value must come back through the conversion essentially
        // unchanged.
        assertEquals(85.5, written.getOilTemperatureAlarmThreshold(), 1e-9);
        assertEquals(-12.25, written.getOilTemperatureWarningThreshold(), 1e-9);
        assertEquals(85.0, written.getRHAlarmThreshold(), 1e-9);
        assertEquals(72.5, written.getRHWarningThreshold(), 1e-9);
        assertEquals(3.2, written.getOilDielectricAlarmThreshold(), 1e-9);
        // A null warning threshold given to the setter reads back as null.
        assertEquals(null, written.getOilDielectricWarningThreshold());
    }
}
