package com.rentavan.charts;

/**
 * An animation that does nothing.
 */
final class NoOpAnimation implements Animation {

    /**
     * Any dt, including zero or negative, has no effect.
     */
    @Override
    public void advance(long dt) {
        // Nothing to do.
    }

    @Override
    public void reset() {
        // Nothing to do.
    }

}
