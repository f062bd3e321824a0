/*
 * Contract for decoding one raw characteristic value from the device with this mac.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

public interface CharacteristicParser {

    abstract void parseBytes(byte[] value, String mac);

}
