/*
 * Checks TagWriteCallBack's tag rules. isTagValid accepts up to twelve characters from the six-bit
 * set and refuses longer, lowercase, out-of-set, accented or null tags. tagToByteArray packs a tag
 * into nine bytes that SixBitConversion.decode reads back padded to twelve characters with spaces.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvenia.charilaolaliotis.iAlert.dummy.SixBitConversion;

import org.junit.Test;

/**
 * The tag rules that the dashboard and the registration screens check before a tag write, and the
 * value that the iAlert2 and pressure tag writes send.
 */
public class TagWriteCallBackTest {

    @Test
    public void tagsOfUpToTwelveSixBitCharactersAreValid() {
        assertTrue(TagWriteCallBack.isTagValid("PUMP-1 #2"));
        assertTrue(TagWriteCallBack.isTagValid("ABCDEFGHIJKL"));
        // The empty string counts as valid; emptyTagIsTheErasedTag shows that it writes nine zero
        // bytes.
        assertTrue(TagWriteCallBack.isTagValid(""));

        assertFalse(TagWriteCallBack.isTagValid("ABCDEFGHIJKLM"));
        // Lowercase letters are outside the accepted set, so "Pump" fails even though it is short.
        assertFalse(TagWriteCallBack.isTagValid("Pump"));
        assertFalse(TagWriteCallBack.isTagValid("A`B"));
        assertFalse(TagWriteCallBack.isTagValid("MOTOR\u00c9"));
        assertFalse(TagWriteCallBack.isTagValid(null));
    }

    @Test
    public void writtenTagReadsBackPaddedToTwelveCharacters() {
        byte[] value = TagWriteCallBack.tagToByteArray("PUMP 1");

        // Twelve six-bit characters are 72 bits, which is exactly nine bytes. "PUMP 1" has six
        // characters, and decode fills the other six with spaces.
        assertEquals(9, value.length);
        assertEquals("PUMP 1      ", SixBitConversion.decode(value));
    }

    /**
     * An empty tag is written as the nine zero bytes that EraseCallback writes, which read back as
     * the twelve spaces that the scan list shows as no tag.
     */
    @Test
    public void emptyTagIsTheErasedTag() {
        assertArrayEquals(new byte[9], TagWriteCallBack.tagToByteArray(""));
        assertEquals("            ", SixBitConversion.decode(new byte[9]));
    }
}
