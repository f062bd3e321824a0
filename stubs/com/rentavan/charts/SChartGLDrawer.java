// Stand-in for the outside chart library (no registry serves it): draws the renderers' buffers on
// a Canvas; there is no GL. A buffer holds count floats, x,y pairs in data coordinates, which
// transform ({scaleX, offsetX, scaleY, offsetY}) maps to pixels. valueIndex (0 for x, 1 for y)
// picks the coordinate measured against the baseline: parts at or above it take the first colour,
// parts below it the second. Fills are drawn flat, gradients included.
package com.rentavan.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

class SChartGLDrawer {

    private final Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    SChartGLDrawer(Canvas canvas) {
        this.canvas = canvas;
    }

    void drawLineStrip(int seriesId, float[] points, Series<?> series, int[] scratch, int count, int color,
                       int colorBelowBaseline, float lineWidth, float baseline, int valueIndex, double[] transform) {
        float[] pixels = toPixels(points, count, transform);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        for (int i = 0; i + 3 < count; i += 2) {
            boolean above = points[i + valueIndex] + points[i + 2 + valueIndex] >= 2 * baseline;
            paint.setColor(above ? color : colorBelowBaseline);
            canvas.drawLine(pixels[i], pixels[i + 1], pixels[i + 2], pixels[i + 3], paint);
        }
    }

    void drawDataPoints(int seriesId, float[] points, Series<?> series, int[] scratch, int[] pointIndices, int count,
                        int color, int colorBelowBaseline, float radius, float baseline, int valueIndex,
                        double[] transform) {
        float[] pixels = toPixels(points, count, transform);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i + 1 < count; i += 2) {
            paint.setColor(points[i + valueIndex] >= baseline ? color : colorBelowBaseline);
            canvas.drawCircle(pixels[i], pixels[i + 1], radius, paint);
        }
    }

    /** Fills between the line and the baseline. */
    void drawHorizontalFill(int seriesId, float[] points, Series<?> series, int[] scratch, int count, int color,
                            int colorBelowBaseline, int gradientColor, int gradientColorBelowBaseline,
                            boolean gradientSet, boolean gradientBelowBaselineSet, float baseline,
                            float maxDistanceFromBaseline, float minDistanceFromBaseline, int valueIndex,
                            boolean gradient, double[] transform) {
        float[] onBaseline = new float[count];
        System.arraycopy(points, 0, onBaseline, 0, count);
        for (int i = valueIndex; i < count; i += 2) {
            onBaseline[i] = baseline;
        }
        fillBetween(points, onBaseline, count, valueIndex, color, colorBelowBaseline, transform);
    }

    /** Fills between points and baselinePoints; axisIndex is the axis the series runs along. */
    void drawBandSeriesFill(int seriesId, float[] points, Series<?> series, float[] baselinePoints, int[] scratch,
                            int count, int color, int colorBelowBaseline, int axisIndex, int crossingCount,
                            double[] transform) {
        fillBetween(points, baselinePoints, count, 1 - axisIndex, color, colorBelowBaseline, transform);
    }

    /** Fills each step between two x,y strips, in the first colour where top is not below bottom. */
    private void fillBetween(float[] top, float[] bottom, int count, int valueIndex, int color, int colorBelow,
                             double[] transform) {
        float[] topPixels = toPixels(top, count, transform);
        float[] bottomPixels = toPixels(bottom, count, transform);
        Path above = new Path();
        Path below = new Path();
        for (int i = 0; i + 3 < count; i += 2) {
            boolean isAbove = top[i + valueIndex] + top[i + 2 + valueIndex]
                    >= bottom[i + valueIndex] + bottom[i + 2 + valueIndex];
            Path path = isAbove ? above : below;
            path.moveTo(topPixels[i], topPixels[i + 1]);
            path.lineTo(topPixels[i + 2], topPixels[i + 3]);
            path.lineTo(bottomPixels[i + 2], bottomPixels[i + 3]);
            path.lineTo(bottomPixels[i], bottomPixels[i + 1]);
            path.close();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(above, paint);
        paint.setColor(colorBelow);
        canvas.drawPath(below, paint);
    }

    private static float[] toPixels(float[] points, int count, double[] transform) {
        float[] pixels = new float[count];
        for (int i = 0; i + 1 < count; i += 2) {
            pixels[i] = (float) (points[i] * transform[0] + transform[1]);
            pixels[i + 1] = (float) (points[i + 1] * transform[2] + transform[3]);
        }
        return pixels;
    }
}
