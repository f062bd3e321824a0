package com.rentavan.charts;

/**
 * An animation curve whose value is always 1.
 */
class ConstantAnimationCurve extends AnimationCurve {

    @Override
    public float valueAtTime(float normalisedTime) {
        // The time is ignored; every input, including 0, yields 1.
        return 1;
    }

}
