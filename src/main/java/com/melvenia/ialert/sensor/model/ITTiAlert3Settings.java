/*
 * Decodes a packed settings word into a mounting position, three orientation axes and three flags.
 * setSettings, called by the long constructor or directly, stores the raw word and overwrites
 * every derived field, so the getters, toMap and toString all reflect the most recent word. The
 * no-argument constructor leaves every derived field null and the raw word 0.
 */
package com.melvenia.ialert.sensor.model;

import java.util.HashMap;
import java.util.Map;

public class ITTiAlert3Settings {

    private long settings;

    protected Integer position;
    protected Integer orientationX;
    protected Integer orientationY;
    protected Integer orientationZ;
    protected Boolean locked;
    protected Boolean claimed;
    protected Boolean allowsSDKInteraction;

    ITTiAlert3Settings() { }

    ITTiAlert3Settings(long src) {
        setSettings(src);
    }

    void setSettings(long newSettings) {
        settings = newSettings;

        // Each axis and the position is a 4-bit nibble in the range 0 to 15: for 0x1234, Z is 4, Y
        // is 3, X is 2 and position is 1.
        orientationZ = (int) (settings & 0x0F);
        orientationY = (int) ((settings >>  4) & 0x0F);
        orientationX = (int) ((settings >>  8) & 0x0F);
        position     = (int) ((settings >> 12) & 0x0F);

        // The three flags come from bits 29, 30 and 31; bits 16 to 28 are not read.
        claimed              = ParserHelper.isBitSet(settings, 29);
        locked               = ParserHelper.isBitSet(settings, 30);
        allowsSDKInteraction = ParserHelper.isBitSet(settings, 31);

        // A zero nibble becomes null, so callers see null rather than 0 for an unset value; 0x0010
        // yields Y = 1 and null for X, Z and position.
        if (position == 0) {
            position = null;
        }
        if (orientationX == 0) {
            orientationX = null;
        }
        if (orientationY == 0) {
            orientationY = null;
        }
        if (orientationZ == 0) {
            orientationZ = null;
        }
    }

    long getRawSettings() {
        return settings;
    }

    public Integer getPosition() {
        return position;
    }

    public Integer getOrientationX() {
        return orientationX;
    }

    public Integer getOrientationY() {
        return orientationY;
    }

    public Integer getOrientationZ() {
        return orientationZ;
    }

    public Boolean getLocked() {
        return locked;
    }

    public Boolean getClaimed() {
        return claimed;
    }

    public Boolean getAllowsSDKInteraction() {
        return allowsSDKInteraction;
    }

    public Map<String, Object> toMap() {

        HashMap<String, Object> map = new HashMap<>();

        map.put("settingsRaw", settings);
        map.put("position", position);
        map.put("orientationX", orientationX);
        map.put("orientationY", orientationY);
        map.put("orientationZ", orientationZ);
        map.put("locked", locked);
        map.put("claimed", claimed);
        map.put("allowsSDKInteraction", allowsSDKInteraction);

        return map;
    }

    @Override
    public String toString() {
        return "Settings:\nsettingsRaw: " + settings +
                "\nposition: " + position +
                "\norientationX: " + orientationX +
                "\norientationY: " + orientationY +
                "\norientationZ: " + orientationZ +
                "\nlocked: " + locked +
                "\nclaimed: " + claimed +
                "\nallowsSDKInteraction: " + allowsSDKInteraction + "\n";
    }
}
