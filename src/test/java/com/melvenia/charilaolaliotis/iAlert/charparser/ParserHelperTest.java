/*
 * Checks ParserHelper's byte decoders against hand-built characteristic values, and checks that
 * Robolectric loads the app's own string resources.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.norreria.iAlert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserHelperTest {

    @Test
    public void decodesCharacteristicBytes() {
        byte[] value = {0x00, 0x00, 0x01, 0x02, 0x03, 0x04};
        // Bytes 2 to 5 of the six are expected to read big-endian as 0x01020304, so the end index
        // 6 is exclusive and the leading zeros are skipped.
        assertEquals(0x01020304, ParserHelper.bytetoInt(value, 2, 6));
        assertEquals(300, ParserHelper.temperature(new byte[]{0x01, 0x2C}));
        // 0xFFFE taken as a signed 16-bit value is -2.
        assertEquals(-2, ParserHelper.parse2ByteInt(new byte[]{(byte) 0xFF, (byte) 0xFE}));
        // Four 0xFF bytes read unsigned give 2^32 - 1, which only fits in a long.
        assertEquals(4294967295L, ParserHelper.parseLittleEndian32BitUInt(new byte[]{-1, -1, -1, -1}));
        assertEquals(1.5, ParserHelper.decode24Bit(new byte[]{(byte) 0x80, 0x01, 0x00}), 0);
        assertEquals(1.5, ParserHelper.decode16Bit(new byte[]{(byte) 0x80, 0x01}), 0);
        assertEquals(65535, ParserHelper.parseLittleEndian16BitUInt(new byte[]{-1, -1}));
        // Both expectations fit the second byte as the integer part and the first as hundredths,
        // with the sign taken from the integer part: 3 + 0.05 = 3.05 and -1 - 0.25 = -1.25.
        assertEquals(3.05, ParserHelper.parseLittleEndian24BitDoubleWithIntAndDecPart(new byte[]{5, 3, 0}), 0);
        assertEquals(-1.25, ParserHelper.parseLittleEndian16BitDoubleWithIntAndDecPart(new byte[]{25, -1}), 0);
    }

    @Test
    public void readsTheAppsOwnResources() {
        assertEquals("iAlert", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
