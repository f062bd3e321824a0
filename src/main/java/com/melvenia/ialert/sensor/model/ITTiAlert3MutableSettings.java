package com.melvenia.ialert.sensor.model;

/**
 * Settings whose fields may be left null. Nulls are filled from lastValidSettings, or else from
 * fixed defaults, only when getRawSettings packs them.
 */
public class ITTiAlert3MutableSettings extends ITTiAlert3Settings {

    /**
     * Used to fill in nulls when creating the rawSettings.
     * If it is not set, defaults are used
     */
    private ITTiAlert3Settings lastValidSettings;

    /**
     * Packs the fields into one value. allowsSDKInteraction goes in bit 31, locked in bit 30,
     * claimed in bit 29, position from bit 12, and orientations X, Y and Z in four bits each at
     * bits 8, 4 and 0. Filled-in values are written back to this object's fields, so a later
     * change to lastValidSettings does not reach a field that has already been packed.
     */
    @Override
    long getRawSettings() {
        long rawSettings;

        if (lastValidSettings != null) {
            lastValidSettings.getRawSettings();
        }

        // fill in any empty values
        if (position == null) {
            if (lastValidSettings != null && lastValidSettings.position != null) {
                position = lastValidSettings.position;
            } else {
                position = 1; // default
            }
        }
        if (orientationX == null) {
            if (lastValidSettings != null && lastValidSettings.orientationX != null) {
                orientationX = lastValidSettings.orientationX;
            } else {
                orientationX = 1; // default
            }
        }
        if (orientationY == null) {
            if (lastValidSettings != null && lastValidSettings.orientationY != null) {
                orientationY = lastValidSettings.orientationY;
            } else {
                orientationY = 3; // default
            }
        }
        if (orientationZ == null) {
            if (lastValidSettings != null && lastValidSettings.orientationZ != null) {
                orientationZ = lastValidSettings.orientationZ;
            } else {
                orientationZ = 2; // default
            }
        }
        if (claimed == null) {
            if (lastValidSettings != null && lastValidSettings.claimed != null) {
                claimed = lastValidSettings.claimed;
            } else {
                claimed = false; // default
            }
        }
        if (locked == null) {
            if (lastValidSettings != null && lastValidSettings.locked != null) {
                locked = lastValidSettings.locked;
            } else {
                locked = false; // default
            }
        }
        if (allowsSDKInteraction == null) {
            if (lastValidSettings != null && lastValidSettings.allowsSDKInteraction != null) {
                allowsSDKInteraction = lastValidSettings.allowsSDKInteraction;
            } else {
                allowsSDKInteraction = true; // default
            }
        }

        // Orientations must fit in 0–15 or they spill into the next field. With every field at its
        // default except allowsSDKInteraction false, the result is 0x1000 | 0x100 | 0x30 | 2 =
        // 0x1132.
        rawSettings =
                (allowsSDKInteraction ? 1L : 0L) << 31 | (locked ? 1 : 0) << 30 | (claimed ? 1 : 0) << 29 | position << 12 |
                orientationX << 8 | orientationY << 4 | orientationZ;

        return rawSettings;
    }

    /**
     * Read only for fields that are still null when getRawSettings runs. When this is null, the
     * fixed defaults are used.
     */
    void setLastValidSettings(ITTiAlert3Settings aLastValidSettings) {
        lastValidSettings = aLastValidSettings;
    }

    /**
     * Set the position number to the ITTiAlert3Settings. If null, the default or last settings will be used.
     *
     * @param aPosition the position number to set
     */
    public void setPosition(Integer aPosition) {
        position = aPosition;
    }

    /**
     * Set X orientation to the ITTiAlert3Settings. If null, the default or last settings will be used.
     *
     * @param aX X orientation number to set
     */
    public void setOrientationX(Integer aX) {
        orientationX = aX;
    }

    /**
     * Set Y orientation to the ITTiAlert3Settings. If null, the default or last settings will be used.
     *
     * @param aY Y orientation number to set
     */
    public void setOrientationY(Integer aY) {
        orientationY = aY;
    }

    /**
     * Set Z orientation to the ITTiAlert3Settings. If null, the default or last settings will be used.
     *
     * @param aZ Z orientation number to set
     */
    public void setOrientationZ(Integer aZ) {
        orientationZ = aZ;
    }

    /**
     * Set locked to the ITTiAlert3Settings. If null, the default or last settings will be used.
     *
     * @param aIsLocked locked value to set
     */
    public void setLocked(Boolean aIsLocked) {
        locked = aIsLocked;
    }

    /**
     * Set claimed value to the ITTiAlert3Settings. If null, the default or last settings will be used.
     *
     * @param aIsClaimed claimed value to set
     */
    public void setClaimed(Boolean aIsClaimed) {
        claimed = aIsClaimed;
    }

    /**
     * Set allows SDK interaction value to the ITTiAlert3Settings. If null, the default or last settings will be used.
     *
     * @param aAllowsSDKInteraction value to set
     */
    public void setAllowsSDKInteraction(Boolean aAllowsSDKInteraction) {
        allowsSDKInteraction = aAllowsSDKInteraction;
    }
}
