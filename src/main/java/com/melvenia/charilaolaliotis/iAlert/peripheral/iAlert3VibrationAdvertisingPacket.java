/*
 * Wraps an ITTiAlert3VibrationAdvertisingPacket held in the inherited ittlePacket field and
 * exposes its vibration values: two axial RMS readings plus low, high and flux FFT options and
 * their ids. Each getter reads the value from the wrapped packet the first time and caches it in a
 * field. Equality depends only on the wrapped packets.
 */
package com.melvenia.charilaolaliotis.iAlert.peripheral;

import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTFFTOption;
import com.melvenia.ialert.sensor.model.ITTiAlert3VibrationAdvertisingPacket;

public class iAlert3VibrationAdvertisingPacket extends iAlert3AdvertisingPacket {
    /**
     * Cache fields start as null. Once a getter stores a non-null value, later changes in the
     * wrapped packet are not seen.
     */
    private ITTAxialValues brms1;
    private ITTAxialValues brms2;
    protected ITTFFTOption fluxFftOption;
    protected Integer fluxFftOptionId;
    protected ITTFFTOption highFftOption;
    protected Integer highFftOptionId;
    /**
     * Public long key for this object; it is not used by equals.
     */
    public long id;
    protected ITTFFTOption lowFftOption;
    protected Integer lowFftOptionId;

    public iAlert3VibrationAdvertisingPacket() {
        super();
    }

    /**
     * The wrapped packet is handed to the superclass, and the getters later cast it back from
     * ittlePacket.
     */
    public iAlert3VibrationAdvertisingPacket(ITTiAlert3VibrationAdvertisingPacket packet) {
        super(packet);
    }

    @Override
    public ITTAxialValues getBrms1() {
        if (brms1 == null) {
            // Lazy fetch: if the wrapped packet returns null, nothing is cached and the next call
            // asks again.
            brms1 = ((ITTiAlert3VibrationAdvertisingPacket) ittlePacket).getBrms1();
        }
        return brms1;
    }

    @Override
    public ITTAxialValues getBrms2() {
        if (brms2 == null) {
            brms2 = ((ITTiAlert3VibrationAdvertisingPacket) ittlePacket).getBrms2();
        }
        return brms2;
    }

    /**
     * The id and the option object are cached separately, so each can be fetched without the
     * other.
     */
    public Integer getLowFftOptionId() {
        if (lowFftOptionId == null) {
            lowFftOptionId = ((ITTiAlert3VibrationAdvertisingPacket) ittlePacket).getLowFftOptionId();
        }
        return lowFftOptionId;
    }

    public ITTFFTOption getLowFftOption() {
        if (lowFftOption == null) {
            lowFftOption = ((ITTiAlert3VibrationAdvertisingPacket) ittlePacket).getLowFftOption();
        }
        return lowFftOption;
    }

    public Integer getHighFftOptionId() {
        if (highFftOptionId == null) {
            highFftOptionId = ((ITTiAlert3VibrationAdvertisingPacket) ittlePacket).getHighFftOptionId();
        }
        return highFftOptionId;
    }

    public ITTFFTOption getHighFftOption() {
        if (highFftOption == null) {
            highFftOption = ((ITTiAlert3VibrationAdvertisingPacket) ittlePacket).getHighFftOption();
        }
        return highFftOption;
    }

    public Integer getFluxFftOptionId() {
        if (fluxFftOptionId == null) {
            fluxFftOptionId = ((ITTiAlert3VibrationAdvertisingPacket) ittlePacket).getFluxFftOptionId();
        }
        return fluxFftOptionId;
    }

    public ITTFFTOption getFluxFftOption() {
        if (fluxFftOption == null) {
            fluxFftOption = ((ITTiAlert3VibrationAdvertisingPacket) ittlePacket).getFluxFftOption();
        }
        return fluxFftOption;
    }

    @Override
    public boolean equals(Object obj) {
        // A packet always equals itself, even before any cast.
        if (this == obj) {
            return true;
        }

        // Any other type, including null, is unequal, because instanceof is false for null.
        if (!(obj instanceof iAlert3VibrationAdvertisingPacket)) {
            return false;
        }

        // Two wrappers are equal when their wrapped packets are equal, so cached fields and id
        // play no part.
        return ((ITTiAlert3VibrationAdvertisingPacket) ittlePacket)
                .equals((ITTiAlert3VibrationAdvertisingPacket) ((iAlert3VibrationAdvertisingPacket) obj).ittlePacket);
    }
}
