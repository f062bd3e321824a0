// Stand-in for the outside chart library (no registry serves it): the progress of an animation
// over normalised time from 0 to 1.
package com.rentavan.charts;

abstract class AnimationCurve {

    public abstract float valueAtTime(float normalisedTime);
}
