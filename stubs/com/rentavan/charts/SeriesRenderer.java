// Stand-in for the outside chart library (no registry serves it): draws one series through an
// SChartGLDrawer.
package com.rentavan.charts;

abstract class SeriesRenderer<T extends CartesianSeries<?>> {

    final T series;
    InternalData data;
    float baseline;
    /**
     * Maps data coordinates to pixels as {scaleX, offsetX, scaleY, offsetY}; the chart sets it
     * before each draw.
     */
    final double[] transform = new double[4];

    SeriesRenderer(T series) {
        this.series = series;
    }

    /**
     * Draws the series. The stand-in has no GL projection, so projectionMatrix is null, and
     * orthoScale is the screen density that sizes lines and markers.
     */
    abstract void draw(SChartGLDrawer gl, float[] projectionMatrix, float orthoScale);
}
