package com.rentavan.charts;

class DecayAnimationCurve extends AnimationCurve {

    // Fraction of the initial rate left at t = 1; sets the decay rate.
    private static final float ERROR_OF_CALCULATION = 0.012f;
    /**
     * About 4.42 for 0.012.
     */
    private static final float decayRate = -(float) Math.log(ERROR_OF_CALCULATION);
    /**
     * Dividing by the value at t = 1 makes the curve run from exactly 0 at t = 0 to 1 at t = 1.
     */
    private final float normalizationFactor = evaluateDecay(1);

    // integral of exp(-decayRate * s) ds from 0 to t
    private float evaluateDecay(double t) {
        return ( 1f - (float) Math.pow(Math.E, -decayRate * t))
                /
                ( decayRate );
    }

    @Override
    public float valueAtTime(float normalisedTimeIn) {
        return evaluateDecay(normalisedTimeIn) / normalizationFactor;
    }
}
