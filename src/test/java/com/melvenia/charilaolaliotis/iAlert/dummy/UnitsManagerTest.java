/*
 * Checks UnitsManager's conversions under its static unit settings, which every instance reads.
 * The @After method puts them back to English and Hz so that one test's setting does not reach the
 * next.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unit settings the trend and spectrum charts convert their values with. */
@RunWith(RobolectricTestRunner.class)
public class UnitsManagerTest {

    @After
    public void defaults() {
        UnitsManager.setUnitsType(UnitsManager.UnitsType.ENGLISH);
        UnitsManager.setFftUnit(UnitsManager.FFTUnit.Hz);
    }

    /**
     * Readings come in ips and degrees Celsius. English shows Fahrenheit (a temperature offset takes
     * only the 1.8 factor) and reads entered Fahrenheit back as whole Celsius; metric shows mm/s and
     * reads entered mm/s back as ips.
     */
    @Test
    public void unitsTypeSwitchesTemperatureAndVelocity() {
        UnitsManager units = new UnitsManager();

        UnitsManager.setUnitsType(UnitsManager.UnitsType.ENGLISH);
        // 20 °C × 1.8 + 32 = 68 °F and -20 × 1.8 + 32 = -4 °F, while the offset 5 becomes 9
        // without the 32.
        assertEquals(68.0, units.convertToDefaultTemperature(20.0), 1e-9);
        assertEquals(-4.0, units.convertToDefaultTemperature(-20.0), 1e-9);
        assertEquals(9f, units.convertOffsetToDefaultTemperature(5f), 1e-6);
        // 51 °F is (51 − 32) / 1.8 ≈ 10.56 °C, and the int cast keeps 10.
        assertEquals(10, (int) units.convertDefaultTemperatureToCelsius(51));
        assertEquals(1.5, units.convertToDefaultVelocity(1.5), 0);

        UnitsManager.setUnitsType(UnitsManager.UnitsType.METRIC);
        assertEquals(20.0, units.convertToDefaultTemperature(20.0), 0);
        assertEquals(5f, units.convertOffsetToDefaultTemperature(5f), 0);
        // 1.5 ips × 25.4 = 38.1 mm/s, and 38.1 / 25.4 gives 1.5 back.
        assertEquals(38.1, units.convertToDefaultVelocity(1.5), 1e-9);
        assertEquals(1.5, units.convertDefaultVelocityToIPS(38.1), 1e-9);
    }

    /** The spectrum's frequency axis in Hz, or in cycles per minute. */
    @Test
    public void fftUnitScalesFrequencies() {
        UnitsManager units = new UnitsManager();

        assertEquals(25.0, units.convertHertzToDefaultFrequency(25.0), 0);
        UnitsManager.setFftUnit(UnitsManager.FFTUnit.CPM);
        // 25 Hz × 60 = 1500 cycles per minute.
        assertEquals(1500.0, units.convertHertzToDefaultFrequency(25.0), 1e-9);
        assertEquals("CPM", units.defaultFrequencySymbol());
    }
}
