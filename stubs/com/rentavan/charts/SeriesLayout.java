// Stand-in for the outside chart library (no registry serves it): lays out the points of one
// series, or of a chain of stacked series, into its renderer's buffers.
package com.rentavan.charts;

import java.util.List;

abstract class SeriesLayout {

    final CartesianSeries<?> owner;

    /** stacks: whether the series can stack on others; the stand-in stacks none. */
    SeriesLayout(boolean stacks, CartesianSeries<?> owner) {
        this.owner = owner;
    }

    /** Lays out a chain of stacked series, the first one lowest. */
    public abstract void calculateLayout(List<CartesianSeries<?>> seriesChain);

    /** Lays out the owner on its own. */
    public abstract void calculate();

    abstract void accumulateVisibleRange(List<CartesianSeries<?>> seriesChain, PointCursor.Step step,
                                         NumberRange range);

    abstract void accumulateRange(List<CartesianSeries<?>> seriesChain, PointCursor.Step step, NumberRange range);
}
