// Stand-in for the outside chart library (no registry serves it): a series drawn as the area
// between the low and high values of its points (MultiValueDataPoint).
package com.rentavan.charts;

/**
 * Packs each point as x,high and x,y pairs into two arrays, fills the band between them if shown,
 * then strokes both lines when the scaled width is positive.
 */
public class BandSeries extends CartesianSeries<BandSeriesStyle> {

    public BandSeries() {
        super(new BandSeriesStyle());
        renderer = new BandSeriesRenderer(this);
    }

    /** Fills between the high line and the low line, then draws both lines. */
    static class BandSeriesRenderer extends SeriesRenderer<BandSeries> {

        BandSeriesRenderer(BandSeries series) {
            super(series);
        }

        @Override
        void draw(SChartGLDrawer gl, float[] projectionMatrix, float orthoScale) {
            if (!series.isVisible()) return;
            BandSeriesStyle style = series.getStyle();
            InternalDataPoint[] dataPoints = series.data.dataPoints;
            int count = 2 * dataPoints.length;
            float[] highs = new float[count];
            float[] lows = new float[count];
            for (int i = 0; i < dataPoints.length; i++) {
                highs[2 * i] = lows[2 * i] = (float) dataPoints[i].x;
                highs[2 * i + 1] = (float) dataPoints[i].high;
                lows[2 * i + 1] = (float) dataPoints[i].y;
            }
            int valueIndex = 1 - series.orientation.getAxisIndex();
            if (style.isFillShown()) {
                gl.drawBandSeriesFill(series.getSeriesId(), highs, series, lows, null, count,
                        style.getAreaColorNormal(), style.getAreaColorInverted(),
                        series.orientation.getAxisIndex(), 0, transform);
            }
            float width = style.getLineWidth() * orthoScale;
            if (width > 0) {
                gl.drawLineStrip(series.getSeriesId(), highs, series, null, count, style.getLineColorHigh(),
                        style.getLineColorHigh(), width, baseline, valueIndex, transform);
                gl.drawLineStrip(series.getSeriesId(), lows, series, null, count, style.getLineColorLow(),
                        style.getLineColorLow(), width, baseline, valueIndex, transform);
            }
        }
    }
}
