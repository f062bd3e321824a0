/*
 * Draws a line or band series from vertex buffers that LineSeriesLayout fills directly through the
 * package fields. Each draw reloads style values from the series' override or default style and
 * scales sizes by orthoScale. It then draws the area fill, the line strip and finally the point
 * markers. Markers go last because, when no point is selected, their positions overwrite the front
 * of points. A colour value of 0 counts as unset.
 */
package com.rentavan.charts;

class LineSeriesRenderer extends SeriesRenderer<LineSeries> {

    private SeriesStyle.FillStyle fillStyle;
    private int fillColor;
    private int areaColorGradient;
    private int areaColorBelowBaseline;
    private int areaColorGradientBelowBaseline;
    private boolean lineShown;
    private float lineWidth;
    private int lineColor;
    private int lineColorBelowBaseline;
    private boolean bandSeries;

    private float selectedPointRadius;
    private float pointRadius;
    private float selectedPointInnerRadius;
    private float pointInnerRadius;
    private int pointColor;
    private int selectedPointColor;
    private int pointInnerColor;
    private int selectedPointInnerColor;
    private int pointColorBelowBaseline;
    private int pointInnerColorBelowBaseline;
    private int selectedPointColorBelowBaseline;
    private int selectedPointInnerColorBelowBaseline;

    /**
     * Absolute gaps between the baseline and the largest and smallest value, never 0. They are set
     * by the layout's computeExtents and passed to drawHorizontalFill.
     */
    float maxDistanceFromBaseline;
    float minDistanceFromBaseline;
    /**
     * Interleaved x,y floats; pointCount counts the floats in use, not vertices.
     */
    float points[];
    /**
     * Lower edge of each band vertex, in the same layout as points; only the band fill reads it.
     */
    float baselinePoints[];
    int pointCount = 0;
    boolean hasSelectedPoints = false;
    /**
     * Written by the layout's countPoint and tested by shouldDrawPoints and
     * shouldDrawSelectedPoints.
     */
    int selectedPointCount;
    int unselectedPointCount;
    /**
     * Number of baseline crossings. It sizes the line buffer and is passed to the band fill.
     */
    int crossingCount;

    /**
     * Passed unchanged to every drawer call.
     */
    private int[] scratchBuffer = new int[4];
    /**
     * One entry per marker, set to 0 before each draw; the layout sizes it to the data point
     * count.
     */
    private int[] pointIndices;
    /**
     * Separate marker buffer used when selected points exist, so the markers do not overwrite
     * points.
     */
    private float[] markerPoints;

    LineSeriesRenderer(LineSeries series) {
        super(series);
    }

    @Override
    void draw(final SChartGLDrawer gl, final float[] projectionMatrix, final float orthoScale) {
        // Hidden series draw nothing and skip applyStyle as well.
        if(!series.isVisible()) return;
        // applyStyle must run first: it sets data and every style field the draw steps read.
        applyStyle(series, orthoScale);
        drawFill(gl, pointCount);
        drawLine(gl, pointCount);
        drawPoints(gl);
    }

    void ensurePointsCapacity(int requiredCapacity) {
        // Reallocates whenever the length differs, so the array is always exactly requiredCapacity
        // long and its contents are lost on any size change. The two methods below follow the same
        // rule.
        if(points == null || points.length != requiredCapacity) {
            points = new float[requiredCapacity];
        }
    }

    void ensureBaselineCapacity(int requiredCapacity) {
        if(baselinePoints == null || baselinePoints.length != requiredCapacity) {
            baselinePoints = new float[requiredCapacity];
        }
    }

    void ensureIndexCapacity(int requiredCapacity) {
        if(pointIndices == null || pointIndices.length != requiredCapacity) {
            pointIndices = new int[requiredCapacity];
        }
    }

    private void drawFill(SChartGLDrawer gl, int count) {
        if(fillStyle == SeriesStyle.FillStyle.NONE) return;
        // Band fills use baselinePoints as the lower edge together with the crossing count. Other
        // fills use the single baseline, plus the distances and gradient colours when fillStyle is
        // GRADIENT.
        if (bandSeries) {
            gl.drawBandSeriesFill(series.getSeriesId(),
                    points, series, baselinePoints, scratchBuffer,
                    count, fillColor, areaColorBelowBaseline, ((LineSeries)series).orientation.getAxisIndex(),
                    crossingCount, transform);
        } else {
            gl.drawHorizontalFill(series.getSeriesId(), points, series, scratchBuffer,
                    count, fillColor, areaColorBelowBaseline, areaColorGradient, areaColorGradientBelowBaseline,
                    isColorSet(areaColorGradient), isColorSet(areaColorGradientBelowBaseline),
                    baseline, maxDistanceFromBaseline, minDistanceFromBaseline,
                    1 - ((LineSeries) series).orientation.getAxisIndex(), fillStyle == SeriesStyle.FillStyle.GRADIENT,
                    transform);
        }
    }

    private void drawLine(SChartGLDrawer gl, int count) {
        // After applyStyle, a filled series uses the area line colour here, so an area line colour
        // of 0 hides the line even when lineShown is true.
        if (!isColorSet(lineColor)) return;

        if(lineShown) {
            gl.drawLineStrip(series.getSeriesId(), points, series, scratchBuffer,
                    count, lineColor, lineColorBelowBaseline, lineWidth, baseline, 1 - ((LineSeries) series).orientation.getAxisIndex(), transform);
        }
    }

    /**
     * Writes marker positions to the front of points, or of markerPoints when some points are
     * selected, so it must run after drawFill and
     * drawLine have used the line vertices. Unselected markers are drawn first, then selected ones
     * on top, each pass starting again from index 0.
     */
    private void drawPoints(SChartGLDrawer gl) {
        int count;
        // With selected points present, positions go to markerPoints, sized like points, so
        // unselected and selected markers are drawn in two passes with their own styles.
        if (hasSelectedPoints) {
            if (markerPoints == null || markerPoints.length != points.length) {
                markerPoints = new float[points.length];
            }
            if (shouldDrawPoints()) {
                count = 0;
                // count advances by 2 per marker, and count / 2 indexes pointIndices, which has
                // one slot per data point.
                for(int i = 0; i < data.dataPoints.length; i++) {
                    InternalDataPoint mDataPoint = data.dataPoints[i];
                    if (mDataPoint.selected) continue;
                    markerPoints[count] = (float) mDataPoint.screenX;
                    markerPoints[count + 1] = (float) mDataPoint.screenY;
                    pointIndices[count / 2] = 0;
                    count += 2;
                }
                gl.drawDataPoints(series.getSeriesId(), markerPoints, series,  scratchBuffer, pointIndices,
                        count, pointColor, pointColorBelowBaseline, pointRadius, baseline, 1 - ((LineSeries) series).orientation.getAxisIndex(), transform);
                // The inner circle reuses the same positions and is drawn only with a positive
                // inner radius and a non-zero inner colour.
                if(pointInnerRadius > 0 && pointInnerColor != 0) {
                    gl.drawDataPoints(series.getSeriesId(), markerPoints, series,  scratchBuffer, pointIndices,
                            count, pointInnerColor, pointInnerColorBelowBaseline, pointInnerRadius, baseline, 1 - ((LineSeries) series).orientation.getAxisIndex(), transform);
                }
            }
            if (shouldDrawSelectedPoints()) {
                // count restarts at 0, so the selected pass overwrites the unselected positions
                // already drawn.
                count = 0;
                for(int i = 0; i < data.dataPoints.length; i++) {
                    InternalDataPoint mDataPoint = data.dataPoints[i];
                    if (!mDataPoint.selected) continue;
                    markerPoints[count] = (float) mDataPoint.screenX;
                    markerPoints[count + 1] = (float) mDataPoint.screenY;
                    pointIndices[count / 2] = 0;
                    count += 2;
                }
                gl.drawDataPoints(series.getSeriesId(), markerPoints, series,  scratchBuffer, pointIndices,
                        count, selectedPointColor, selectedPointColorBelowBaseline, selectedPointRadius, baseline, 1 - ((LineSeries) series).orientation.getAxisIndex(), transform);
                if(selectedPointInnerRadius > 0 && selectedPointInnerColor != 0) {
                    gl.drawDataPoints(series.getSeriesId(), markerPoints, series,  scratchBuffer, pointIndices,
                            count, selectedPointInnerColor, selectedPointInnerColorBelowBaseline, selectedPointInnerRadius, baseline, 1 - ((LineSeries) series).orientation.getAxisIndex(), transform);
                }
            }
        } else if (shouldDrawPoints()){
            // No selected points: markers are written into points itself. It has room, since it
            // holds at least two floats per data point, but the line vertices in that range are
            // replaced.
            count = 0;
            for(int i = 0; i < data.dataPoints.length; i++) {
                InternalDataPoint mDataPoint = data.dataPoints[i];
                if(mDataPoint.selected) continue;

                points[count] = (float) mDataPoint.screenX;
                points[count + 1] =(float) mDataPoint.screenY;
                pointIndices[count / 2] = 0;
                count += 2;
            }
            gl.drawDataPoints(series.getSeriesId(), points, series,  scratchBuffer, pointIndices,
                    count, pointColor, pointColorBelowBaseline, pointRadius, baseline, 1 - ((LineSeries) series).orientation.getAxisIndex(), transform);
            if(pointInnerRadius > 0 && pointInnerColor != 0) {
                gl.drawDataPoints(series.getSeriesId(), points, series,  scratchBuffer, pointIndices,
                        count, pointInnerColor, pointInnerColorBelowBaseline, pointInnerRadius, baseline, 1 - ((LineSeries) series).orientation.getAxisIndex(), transform);
            }
        }
    }

    private void applyStyle(LineSeries series, double dpRatio) {
        // The override style, when present, replaces the default for every value read below.
        final LineSeriesStyle style = (LineSeriesStyle)(series.hasOverrideStyle ? series.overrideStyle : series.defaultStyle);

        bandSeries = series.isBandSeries();
        // drawPoints reads data, so this assignment must happen before it.
        this.data = series.data;

        lineShown = style.isLineShown();
        fillStyle = style.getFillStyle();
        fillColor = style.getAreaColor();
        areaColorGradient = style.getAreaColorGradient();
        lineColor = style.getLineColor();
        lineWidth = style.getLineWidth();

        areaColorBelowBaseline = style.getAreaColorBelowBaseline();
        areaColorGradientBelowBaseline = style.getAreaColorGradientBelowBaseline();

        lineColorBelowBaseline = style.getLineColorBelowBaseline();

        int areaLineColor = style.getAreaLineColor();
        float areaLineWidth = style.getAreaLineWidth();
        int areaLineColorBelowBaseline = style.getAreaLineColorBelowBaseline();


        PointStyle pointStyle = style.getPointStyle();
        PointStyle selectedPointStyle = style.getSelectedPointStyle();

        pointRadius = pointStyle.getRadius();
        pointInnerRadius = pointStyle.getInnerRadius();
        pointColor = pointStyle.getColor();
        pointInnerColor = pointStyle.getInnerColor();
        pointColorBelowBaseline = pointStyle.getColorBelowBaseline();
        pointInnerColorBelowBaseline = pointStyle.getInnerColorBelowBaseline();

        selectedPointRadius = selectedPointStyle.getRadius();
        selectedPointInnerRadius = selectedPointStyle.getInnerRadius();
        selectedPointColor = selectedPointStyle.getColor();
        selectedPointInnerColor = selectedPointStyle.getInnerColor();
        selectedPointColorBelowBaseline = selectedPointStyle.getColorBelowBaseline();
        selectedPointInnerColorBelowBaseline = selectedPointStyle.getInnerColorBelowBaseline();

        // A filled series with a set area colour draws its edge with the area line colour, width
        // and below-baseline colour instead of the line style's.
        if(fillStyle != SeriesStyle.FillStyle.NONE && isColorSet(fillColor)) {
            lineColor = areaLineColor;
            lineColorBelowBaseline = areaLineColorBelowBaseline;
            lineWidth = areaLineWidth;
        }
        // A set below-baseline area colour alone is enough to switch the below-baseline line
        // colour.
        if (fillStyle != SeriesStyle.FillStyle.NONE && isColorSet(areaColorBelowBaseline)) {
            lineColorBelowBaseline = areaLineColorBelowBaseline;
        }

        // Scale sizes for the output density.
        lineWidth *= dpRatio;
        // At orthoScale 1.5, a lineWidth of 2 becomes 3 and a pointRadius of 4 becomes 6. Scaling
        // on every draw does not compound, because each value is reloaded from the style first.
        pointRadius *= dpRatio;
        pointInnerRadius *= dpRatio;
        selectedPointRadius *= dpRatio;
        selectedPointInnerRadius *= dpRatio;
    }

    private boolean shouldDrawPoints(){
        // Re-reads the style the same way applyStyle does, and also needs at least one unselected
        // point counted by the layout.
        return ((LineSeriesStyle)(((LineSeries)series).hasOverrideStyle ? ((LineSeries)series).overrideStyle :
                ((LineSeries)series).defaultStyle)).getPointStyle().arePointsShown()
                && unselectedPointCount > 0;
    }

    private boolean shouldDrawSelectedPoints(){
        // Selected counterpart: the selected style's markers must be shown and selectedPointCount
        // must be above 0.
        return ((LineSeriesStyle)(((LineSeries)series).hasOverrideStyle ? ((LineSeries)series).overrideStyle :
                ((LineSeries)series).defaultStyle)).getSelectedPointStyle().arePointsShown()
                && selectedPointCount > 0;

    }

    private boolean isColorSet(int color) {
        // A colour int of 0 is treated as unset by every caller.
        return color != 0;
    }
}
