/*
 * Checks that the mutable system structure writes a byte record that the read-only parser turns
 * back into the values given to its setters. A mutable structure is either cloned from a parsed
 * one or started from an advertising packet. Setters stage values, setLastValidSystemStructure
 * supplies the bytes for everything not staged, and getRecordData merges the two. The tests
 * therefore always set the last valid structure before asking for record data, then parse the
 * result with recordWithData to compare.
 */
package com.melvenia.ialert.sensor.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class ITTiAlert3MutableSystemStructureTest {

    private static ITTiAlert3AdvertisingPacketInterface packet() {
        // hardware/software revision 20, device type 25 (iAlert3)
        return new ITTiAlert3AdvPacketDataImpl("AABBCCDDEEFF", 20, 25);
    }

    /**
     * Fills 220 bytes with a pattern, each byte i*7 truncated to 8 bits (index 40 gives 280,
     * stored as 24), so a byte copied from the wrong place is likely to differ.
     */
    private static ITTiAlert3SystemStructure readStructure() {
        byte[] data = new byte[220];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        // an idle command queue
        Arrays.fill(data, 0, 4, (byte) 0);
        return ITTiAlert3SystemStructure.recordWithData(data, packet(), new Date());
    }

    @Test
    public void changedCopyIsWrittenAsBytesThatParseToTheNewValues() {
        ITTiAlert3SystemStructure read = readStructure();

        ITTiAlert3MutableSystemStructure copy = read.mutableClone();
        copy.setTag("PUMP 7-A");
        copy.setNotificationPacketSize(180);
        copy.setBandConfiguration(10, 1000, null, 1000, 5000, null);
        copy.setRunningThreshold(250.0);
        copy.setDeviceSettings(3, 1, 2, 4, true, false, true);
        copy.setLowBandVibrationFftOptionId(2);
        copy.setDoManualVibrationFFTTWF(true);
        // The read structure supplies every byte the setters above did not touch.
        copy.setLastValidSystemStructure(read);

        ITTiAlert3SystemStructure written = ITTiAlert3SystemStructure.recordWithData(copy.getRecordData(), packet(), new Date());

        // The tag comes back padded with spaces to twelve characters: eight given, four added.
        assertEquals("PUMP 7-A    ", written.getTag());
        assertEquals(180, written.getNotificationPacketSize());
        assertEquals(Long.valueOf(10), written.getStartBand1());
        assertEquals(Long.valueOf(1000), written.getStopBand1());
        assertEquals(Long.valueOf(1000), written.getStartBand2());
        assertEquals(Long.valueOf(5000), written.getStopBand2());
        assertEquals(Long.valueOf(250), written.getRunningThreshold());
        assertEquals(Integer.valueOf(3), written.getSettings().getPosition());
        assertEquals(Integer.valueOf(1), written.getSettings().getOrientationX());
        assertEquals(Integer.valueOf(4), written.getSettings().getOrientationZ());
        assertTrue(written.getSettings().getLocked());
        assertFalse(written.getSettings().getClaimed());
        assertEquals(2, written.getLowFftOption().getFftOptionId());
        assertTrue(written.getCommandQueue().getDoManualVibrationFFTTWF());
        // Setting the manual FFT request in the command queue makes the parsed structure report
        // the sensor as busy.
        assertTrue(written.isSensorBusy());
    }

    @Test
    public void bytesNoSetterTouchedComeFromTheLastValidStructure() {
        ITTiAlert3SystemStructure read = readStructure();
        // Built from the packet alone, so it has no bytes of its own until the last valid
        // structure is set.
        ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket(packet());
        structure.setNotificationPacketSize(20);
        structure.setLastValidSystemStructure(read);

        byte[] written = structure.getRecordData();
        byte[] expected = read.getRecordData().clone();
        // The notification packet size is two bytes, low byte first: 20 becomes 20 then 0.
        expected[ITTiAlert3SystemStructure.NOTIFICATION_PACKET_SIZE_OFFSET] = 20;
        expected[ITTiAlert3SystemStructure.NOTIFICATION_PACKET_SIZE_OFFSET + 1] = 0;
        assertArrayEquals(expected, written);
    }

    @Test
    public void rejectedBandConfigurationStagesNothing() {
        ITTiAlert3SystemStructure read = readStructure();
        ITTiAlert3MutableSystemStructure copy = read.mutableClone();
        try {
            // A band 1 start above its stop throws before anything is staged, so the record
            // afterwards equals the last valid one byte for byte.
            copy.setBandConfiguration(1000, 10, null, 1000, 5000, null);
            fail("a band that stops before it starts is refused");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("Band 1 Start should be lower than Band 1 Stop"));
        }
        copy.setLastValidSystemStructure(read);
        assertArrayEquals(read.getRecordData(), copy.getRecordData());
    }

    @Test(expected = IllegalArgumentException.class)
    public void lowerCaseTagIsRefused() {
        // setTag itself throws IllegalArgumentException for a lower-case tag, before any record is
        // built.
        ITTiAlert3MutableSystemStructure.recordWithPacket(packet()).setTag("pump");
    }
}
