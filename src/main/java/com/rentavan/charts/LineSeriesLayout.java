/*
 * Turns a line series' data points into the interleaved x,y vertex buffer its LineSeriesRenderer
 * draws, and for band (stacked) series also a matching lower-edge buffer. calculateLayout handles
 * a whole chain: it sizes every band series' buffers from one PointCursor pass, fills them in a
 * second pass by stacking values down each series' next() links, then builds the owner's line
 * vertices. calculate builds the line vertices for a single series. Line building must run
 * computeExtents before buildLinePoints, because the buffer size depends on the baseline crossings
 * counted there. Arrays and counters are written straight into the renderer's package fields.
 */
package com.rentavan.charts;

import java.util.List;

class LineSeriesLayout extends SeriesLayout {
    /**
     * Whether the last vertex written by writeRangePoint lay at or above its lower edge. It is
     * per-layout state for the band pass and is reset by prepareSeriesBuffers.
     */
    private boolean previousAboveBaseline;
    /**
     * Next free float slot in the renderer's points and baselinePoints during the band pass. It
     * advances by 2 per vertex and is mirrored into renderer.pointCount.
     */
    private int writeIndex;

    LineSeriesLayout(LineSeries owner) {
        super(true, owner);
    }

    /**
     * Lays out the band points of every series in the chain, then the line points of the first
     * series.
     */
    @Override
    public void calculateLayout(List<CartesianSeries<?>> seriesChain) {
        // The first chain entry's own layout does the line steps, and it may be a different object
        // from this. The order matters: the baseline must be set before the offset reads it, and
        // the buffer must be sized before buildLinePoints writes into it.
        LineSeries owner = (LineSeries)seriesChain.get(0);
        LineSeriesLayout layout = (LineSeriesLayout)owner.layout;
        layout.setBaseline(owner);
        // prepareAll must come first: it rewinds writeIndex and the counters that
        // fillPointsInRange appends to.
        prepareAll(seriesChain);
        fillPointsInRange(seriesChain);
        // Passing true adds the renderer's baseline to each value coordinate; for a horizontal
        // series, y 4 with baseline 10 gives screenY 14.
        layout.offsetPointsByBaseline(true);
        layout.resetPointBuffers();
        layout.buildLinePoints();
    }

    @Override
    public void calculate() {
        setBaseline(owner);
        // With false the value coordinate is copied unshifted, so buildLinePoints compares raw
        // values against renderer.baseline.
        offsetPointsByBaseline(false);
        resetPointBuffers();
        buildLinePoints();
    }

    private void setBaseline(CartesianSeries<?> series) {
        LineSeriesRenderer renderer = (LineSeriesRenderer)series.renderer;
        renderer.baseline = (float)series.baselineCalculator.computeBaseline(series);
    }

    /**
     * Only the value coordinate is written (screenX for vertical series, screenY otherwise); the
     * other screen coordinate keeps what it already held.
     */
    private void offsetPointsByBaseline(boolean horizontalAxisSpace) {
        float baseline = horizontalAxisSpace ? ((LineSeriesRenderer)owner.renderer).baseline : 0;
        for(int i = 0; i < owner.data.dataPoints.length; i++) {
            InternalDataPoint point = owner.data.dataPoints[i];
            if (owner.orientation == Series.Orientation.VERTICAL) {
                point.screenX = point.x + baseline;
            } else {
                point.screenY = point.y + baseline;
            }
        }
    }

    private void resetPointBuffers() {
        LineSeriesRenderer renderer = (LineSeriesRenderer) owner.renderer;
        // computeExtents refreshes crossingCount, which the size below depends on.
        computeExtents();
        // Each baseline crossing inserts two extra points.
        int pointCount = owner.data.dataPoints.length + 2 * renderer.crossingCount;
        renderer.selectedPointCount = 0;
        renderer.unselectedPointCount = 0;
        // Two floats per vertex: 5 points with 2 crossings need 9 vertices, so 18 floats. The
        // ensure methods reallocate on any length change, so the array ends up exactly this size.
        renderer.ensurePointsCapacity(2 * pointCount);
        // One marker index per data point, used by the renderer's drawPoints.
        renderer.ensureIndexCapacity(owner.data.dataPoints.length);
    }

    /**
     * Writes each data point's screen pair in order. Whenever the value coordinate moves to the
     * other side of renderer.baseline, it first inserts two copies of the interpolated crossing
     * point. It uses the same >= test as computeExtents, so it inserts exactly crossingCount pairs
     * and exactly fills the buffer sized in resetPointBuffers.
     */
    private void buildLinePoints() {
        LineSeriesRenderer renderer = (LineSeriesRenderer)owner.renderer;
        boolean above = true;
        int insertionIndex = 0;
        float pointPrimaryValue;
        float pointSecondaryValue;
        for(int i = 0; i < owner.data.dataPoints.length; i++) {
            InternalDataPoint point = owner.data.dataPoints[i];
            // Primary is the value coordinate compared with the baseline; secondary is the
            // position along the other axis.
            pointPrimaryValue = (float) (owner.orientation == Series.Orientation.VERTICAL ? point.screenX : point.screenY);
            pointSecondaryValue = (float) (owner.orientation == Series.Orientation.VERTICAL ? point.screenY : point.screenX);

            // Should this line segment be disconnected from the predecessor? This is true if the
            // baseline has crossed since the previous point.
            boolean disconnected = false;
            if (i > 0) {
                if (pointPrimaryValue >= renderer.baseline) {
                    // Crossed if we were previously below the line
                    disconnected = above == false;
                    above = true;
                } else {
                    // Crossed if we were previously above the line
                    disconnected = above;
                    above = false;
                }
            } else {
                // The first point only fixes the side; it can never be a crossing.
                above = pointPrimaryValue >= renderer.baseline;
            }
            if (disconnected) {
                // Work out where the baseline intersects the previous segment:
                float prevPrimaryDistance = Math.abs(renderer.points[primaryIndex(insertionIndex - 2)] - renderer.baseline);
                float primaryDistance = Math.abs((float) pointPrimaryValue - renderer.baseline);
                float ratio1;
                if (prevPrimaryDistance == 0 && primaryDistance == 0) {
                    // Special case: cannot get a sensible figure from 0/0, so we say 100%
                    ratio1 = 1;
                } else {
                    // ratio1 is how far along the segment the baseline lies. Previous value 10,
                    // current -30 and baseline 0 give 10 / 40 = 0.25, so secondary values 100 and
                    // 200 give a crossing at 125.
                    ratio1 = prevPrimaryDistance / (primaryDistance + prevPrimaryDistance);
                }

                float linearCoord = (float) renderer.baseline;
                float nonlinear1 = renderer.points[secondaryIndex(insertionIndex - 2)];
                float nonlinear2 = (float) pointSecondaryValue;
                float pointNonLinearValue = nonlinear1 + (nonlinear2 - nonlinear1) * ratio1;

                // The crossing is stored twice, at insertionIndex and insertionIndex + 2, and
                // those four slots are skipped before the current point is written.
                renderer.points[primaryIndex(insertionIndex)] = linearCoord;
                renderer.points[secondaryIndex(insertionIndex)] = pointNonLinearValue;
                renderer.points[primaryIndex(insertionIndex + 2)] = linearCoord;
                renderer.points[secondaryIndex(insertionIndex + 2)] = pointNonLinearValue;

                insertionIndex += 4;
            }
            renderer.points[insertionIndex] = (float) point.screenX;
            renderer.points[insertionIndex + 1] = (float) point.screenY;

            countPoint(renderer, point);

            insertionIndex += 2;
        }
        // pointCount is a float count, two per vertex, not a vertex count.
        renderer.pointCount = insertionIndex;
    }

    /**
     * Tallies the point into the selected or unselected count that the renderer's shouldDrawPoints
     * and shouldDrawSelectedPoints test. hasSelectedPoints is only ever set to true here.
     */
    private static void countPoint(LineSeriesRenderer renderer, InternalDataPoint point) {
        if (point.selected) {
            renderer.hasSelectedPoints = true;
            renderer.selectedPointCount++;
        } else {
            renderer.unselectedPointCount++;
        }
    }

    /**
     * Counts the steps a PointCursor over the whole chain yields. It then gives every band series
     * reached from the last list entry along next(), up to the first non-band series, buffers for
     * that many vertices, so each can hold one vertex per step.
     */
    private static void prepareAll(List<CartesianSeries<?>> seriesChain) {
        int pointCount = 0;
        PointCursor cursor = new PointCursor(seriesChain, false);
        while (cursor.hasNext()) {
            cursor.advance();
            pointCount++;
        }
        LineSeries series = (LineSeries)seriesChain.get(seriesChain.size() - 1);
        while (series.isBandSeries()) {
            LineSeriesLayout layout = (LineSeriesLayout)series.layout;
            layout.prepareSeriesBuffers(series, pointCount);
            series = (LineSeries)series.next();
        }
    }

    /**
     * Sizes the series' renderer arrays and rewinds its counters, this layout's writeIndex and
     * previousAboveBaseline. It must run before the series receives vertices from writeRangePoint.
     */
    private void prepareSeriesBuffers(LineSeries series, int pointCount) {
        LineSeriesRenderer renderer = (LineSeriesRenderer)series.renderer;
        renderer.ensurePointsCapacity(2 * pointCount);
        renderer.ensureBaselineCapacity(2 * pointCount);
        renderer.ensureIndexCapacity(pointCount);
        renderer.crossingCount = 0;
        renderer.pointCount = 0;
        renderer.selectedPointCount = 0;
        renderer.unselectedPointCount = 0;
        writeIndex = 0;
        previousAboveBaseline = false;
    }

    /**
     * Walks the cursor steps in order. At each step, every band series whose data spans step.x
     * gets one vertex, with its baseline recomputed from its own calculator before the write.
     * Series whose x range excludes the step get nothing at that step, so their vertex counts can
     * differ.
     */
    private static void fillPointsInRange(List<CartesianSeries<?>> seriesChain) {
        PointCursor cursor = new PointCursor(seriesChain, false);
        while (cursor.hasNext()) {
            PointCursor.Step step = cursor.advance();
            LineSeries series = (LineSeries)seriesChain.get(seriesChain.size() - 1);
            while (series.isBandSeries()) {
                LineSeries next = (LineSeries)series.next();
                PointCursor.Lookup lookup = step.lookup(series);
                if (isPointInRange(lookup, step.x)) {
                    // valueAtPosition treats lookup.index as the right-hand neighbour when step.x
                    // is not an exact hit, so this point's x may be past step.x.
                    InternalDataPoint point = series.data.dataPoints[lookup.index];
                    LineSeriesRenderer renderer = (LineSeriesRenderer)series.renderer;
                    renderer.baseline = (float)series.baselineCalculator.computeBaseline(series);
                    LineSeriesLayout layout = (LineSeriesLayout)series.layout;
                    layout.writeRangePoint(renderer, point, step, next);
                    countPoint(renderer, point);
                }
                series = next;
            }
        }
    }

    /**
     * Appends one band vertex at writeIndex: (step.x, stacked value of this layout's owner) to
     * points, and a matching lower edge to baselinePoints. It then counts a crossing when the top
     * edge has moved to the other side of the lower edge since the previous vertex.
     */
    private void writeRangePoint(LineSeriesRenderer renderer, InternalDataPoint point, PointCursor.Step step, LineSeries next) {
        float selfPrimaryValue = (float)step.x;
        float selfSecondaryValue;
        float nextSecondaryValue;
        if (point.x == step.x) {
            // Exact hit on a data point: store its stacked value on the point itself.
            point.screenY = valueAtPosition(owner, step);
            selfSecondaryValue = (float)point.screenY;
            // For a horizontal series, valueAtPosition adds point.y to the stacked base, so
            // subtracting y leaves the value of the series beneath: base 6 and y 4 give screenY 10
            // and a lower edge of 6.
            nextSecondaryValue = (float)(point.screenY - point.y);
        } else {
            selfSecondaryValue = (float)valueAtPosition(owner, step);
            if (next != null) {
                nextSecondaryValue = (float)valueAtPosition(owner.next(), step);
            } else {
                // With no series beneath, the lower edge is the baseline itself.
                nextSecondaryValue = renderer.baseline;
            }
        }
        renderer.points[writeIndex] = selfPrimaryValue;
        renderer.points[writeIndex + 1] = selfSecondaryValue;
        // A vertical series stores its own pair as its lower edge; a horizontal one stores the
        // value of the series beneath.
        if (owner.orientation == Series.Orientation.VERTICAL) {
            renderer.baselinePoints[writeIndex] = selfPrimaryValue;
            renderer.baselinePoints[writeIndex + 1] = selfSecondaryValue;
        } else {
            renderer.baselinePoints[writeIndex] = selfPrimaryValue;
            renderer.baselinePoints[writeIndex + 1] = nextSecondaryValue;
        }
        if (writeIndex > 0) {
            if (renderer.points[primaryIndex(writeIndex)] >= renderer.baselinePoints[primaryIndex(writeIndex)]) {
                if (!previousAboveBaseline) {
                    previousAboveBaseline = true;
                    renderer.crossingCount++;
                }
            } else {
                if (previousAboveBaseline) {
                    previousAboveBaseline = false;
                    renderer.crossingCount++;
                }
            }
        } else {
            // The first vertex only fixes the side and never counts as a crossing.
            previousAboveBaseline = renderer.points[primaryIndex(writeIndex)] >= renderer.baselinePoints[primaryIndex(writeIndex)];
        }
        writeIndex += 2;
        renderer.pointCount = writeIndex;
    }

    /**
     * Finds the smallest and largest value coordinate and counts baseline crossings with the same
     * rules buildLinePoints uses. The distances are absolute gaps from the baseline: values 5 to
     * 20 with baseline 10 give max 10 and min 5. A zero gap becomes 0.01. With no data points,
     * both distances come out near Float.MAX_VALUE because the start values are never replaced.
     */
    private void computeExtents() {
        LineSeriesRenderer renderer = (LineSeriesRenderer)owner.renderer;
        renderer.crossingCount = 0;
        boolean above = true;
        float max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
        for (int i=0; i<owner.data.dataPoints.length; i++) {
            InternalDataPoint point = owner.data.dataPoints[i];
            float pointValue = (float) (owner.orientation == Series.Orientation.VERTICAL ? point.screenX : point.screenY);
            if (pointValue > max) {
                max = pointValue;
            }
            if (pointValue < min) {
                min = pointValue;
            }
            if (i > 0) {
                if (pointValue >= renderer.baseline && above == false) {
                    above = true;
                    ++renderer.crossingCount;
                } else if (pointValue < renderer.baseline && above == true) {
                    above = false;
                    ++renderer.crossingCount;
                }
            } else {
                above = pointValue >= renderer.baseline;
            }
        }
        renderer.maxDistanceFromBaseline = Math.abs(max - renderer.baseline);
        if (renderer.maxDistanceFromBaseline == 0f) {
            renderer.maxDistanceFromBaseline = 0.01f; // never leave a zero distance
        }
        renderer.minDistanceFromBaseline = Math.abs(renderer.baseline - min);
        if (renderer.minDistanceFromBaseline == 0f) {
            renderer.minDistanceFromBaseline = 0.01f; // never leave a zero distance
        }
    }

    /**
     * Calculates the interpolated value for the series at a particular position in the non-series
     * axis.
     */
    private static double interpolate(InternalDataPoint left, InternalDataPoint right, double pointPosition, Series.Orientation orientation) {
        if (orientation == Series.Orientation.HORIZONTAL) {
            // Linear interpolation: left (0, 10), right (4, 30) and position 1 give 10 + 20 * 1 /
            // 4 = 15. Equal x on both neighbours makes the double division give infinity or NaN
            // rather than throw.
            return left.y + (right.y - left.y) * (pointPosition - left.x) / (right.x - left.x);
        }
        else {
            // Vertical series interpolate x along y instead.
            return left.x + (right.x - left.x) * (pointPosition - left.y) / (right.y - left.y);
        }
    }

    /**
     * Returns the "value" (in series value space) for a lookup, interpolating values as necessary
     * if the corresponding value falls between known values, and adding the value of the next
     * series in the chain, or the baseline if there is none.
     */
    private static double valueAtPosition(CartesianSeries<?> series, PointCursor.Step step) {
        // Recurses down next() first, so the bottom series starts from its baseline and each
        // series above adds its own value. Baseline 0, a lower value of 3 and an upper value of 5
        // give 8 for the upper series. A series whose x range excludes step.x adds nothing but
        // still returns the sum beneath it.
        CartesianSeries<?> baseSeries = series.next();
        double baseValue;
        if (baseSeries == null) {
            baseValue = series.baselineCalculator.computeBaseline(series);
        } else {
            baseValue = valueAtPosition(baseSeries, step);
        }
        PointCursor.Lookup lookup = step.lookup(series);
        if (isPointInRange(lookup, step.x)) {
            InternalDataPoint point = series.data.dataPoints[lookup.index];
            double seriesPosition, seriesValue;
            seriesPosition = series.orientation == Series.Orientation.HORIZONTAL ? point.x : point.y;
            seriesValue = series.orientation == Series.Orientation.HORIZONTAL ? point.y : point.x;
            if (seriesPosition == step.x) {
                // Direct hit; this point is an exact match
                baseValue += seriesValue;
            } else {
                // The known points are to the left and right of the target position
                InternalDataPoint left = series.data.dataPoints[lookup.index - 1];
                // The non-exact case reads index - 1, so it relies on lookup.index pointing at the
                // right neighbour of step.x.
                InternalDataPoint right = series.data.dataPoints[lookup.index];
                baseValue += interpolate(left, right, step.x, series.orientation);
            }
        }
        return baseValue;
    }

    @Override
    void accumulateVisibleRange(List<CartesianSeries<?>> seriesChain, PointCursor.Step step, NumberRange range) {
        // Walks from the last list entry along next() and widens the range by each visible series'
        // stacked value at this step. Hidden series are left out of the range, yet valueAtPosition
        // still stacks the series above on top of them.
        CartesianSeries<?> series = seriesChain.get(seriesChain.size() - 1);
        do {
            if (!series.hidden) {
                PointCursor.Lookup lookup = step.lookup(series);
                if (isPointInRange(lookup, step.x)) {
                    range.extendToInclude(valueAtPosition(series, step));
                }
            }
            series = series.next();
        } while (series != null);
    }

    @Override
    void accumulateRange(List<CartesianSeries<?>> seriesChain, PointCursor.Step step, NumberRange range) {
        // Same walk as accumulateVisibleRange, but hidden series are included.
        CartesianSeries<?> series = seriesChain.get(seriesChain.size() - 1);
        do {
            PointCursor.Lookup lookup = step.lookup(series);
            if (isPointInRange(lookup, step.x)) {
                range.extendToInclude(valueAtPosition(series, step));
            }
            series = series.next();
        } while (series != null);
    }

    private int primaryIndex(int i) {
        // Vertices are stored as x,y pairs. For a horizontal series the value coordinate is y, at
        // offset 1; for a vertical one it is x, at offset 0. secondaryIndex picks the other slot.
        return owner.orientation == Series.Orientation.HORIZONTAL ? i + 1 : i;
    }

    private int secondaryIndex(int i) {
        return owner.orientation == Series.Orientation.HORIZONTAL ? i : i + 1;
    }

    private static boolean isPointInRange(PointCursor.Lookup lookup, double pointValue) {
        if (!lookup.isValid()) {
            return false;
        }
        // Inclusive test against the first and last data point's x, so it assumes the data is
        // ordered by x. An invalid lookup is never in range.
        return lookup.series.data.dataPoints[0].x <= pointValue &&
                lookup.series.data.dataPoints[lookup.series.data.size() - 1].x >= pointValue;
    }
}
