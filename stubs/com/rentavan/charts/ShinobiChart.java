// Stand-in for the outside chart library (no registry serves it): the chart itself, a View that
// holds the axes, the series and the annotations, and draws each series with its renderer on a
// Canvas, scaled into the visible ranges of its axes, with a few labels along each axis.
package com.rentavan.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds an x axis, an ordered list of y axes, the series and the annotations, and paints them all
 * on a Canvas in onDraw. Each setter, add or remove call only records the change and calls
 * redrawChart, which posts an invalidate, so the painting happens later on the UI thread. onDraw
 * fills the three background layers and stops there if there is no x axis or the plot area is
 * empty. Otherwise it reads each axis's visible range and draws that axis with five evenly spaced
 * labels. For each visible series, it then reloads the data, sets the renderer's scale-and-offset
 * transform from that series' axis ranges, runs the layout and hands the renderer a drawer.
 * Annotations come last as horizontal lines across the plot, and a series or annotation whose axis
 * is not on the chart is skipped.
 */
public class ShinobiChart extends View {

    /** Receives the picture that requestSnapshot takes. */
    public interface OnSnapshotDoneListener {
        void onSnapshotDone(Bitmap bitmap);
    }

    private static final int LABEL_STEPS = 4;

    private final ChartStyle style = new ChartStyle();
    private final AnnotationsManager annotationsManager = new AnnotationsManager();
    private final List<CartesianSeries<?>> series = new NonNullArrayList<>();
    private final List<Axis<?, ?>> yAxes = new ArrayList<>();
    private Axis<?, ?> xAxis;
    private OnSnapshotDoneListener snapshotListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShinobiChart(Context context) {
        super(context);
    }

    /** The stand-in takes the key and checks none. */
    public void setLicenseKey(String licenseKey) {
    }

    public ChartStyle getStyle() {
        return style;
    }

    public AnnotationsManager getAnnotationsManager() {
        return annotationsManager;
    }

    public Axis<?, ?> getXAxis() {
        return xAxis;
    }

    public void setXAxis(Axis<?, ?> axis) {
        xAxis = axis;
        axis.chart = this;
        redrawChart();
    }

    public void removeXAxis(Axis<?, ?> axis) {
        if (xAxis == axis) xAxis = null;
        redrawChart();
    }

    /** The first y axis, or null when there is none. */
    public Axis<?, ?> getYAxis() {
        return yAxes.isEmpty() ? null : yAxes.get(0);
    }

    /** Makes axis the first y axis, in place of the one before. */
    public void setYAxis(Axis<?, ?> axis) {
        if (yAxes.isEmpty()) {
            yAxes.add(axis);
        } else {
            yAxes.set(0, axis);
        }
        axis.chart = this;
        redrawChart();
    }

    public void addYAxis(Axis<?, ?> axis) {
        yAxes.add(axis);
        axis.chart = this;
        redrawChart();
    }

    public void removeYAxis(Axis<?, ?> axis) {
        yAxes.remove(axis);
        redrawChart();
    }

    /** A copy of the y axes, the first one first. */
    public List<Axis<?, ?>> getAllYAxes() {
        return new ArrayList<>(yAxes);
    }

    /** Adds a series on the x axis and the first y axis. */
    public void addSeries(CartesianSeries<?> newSeries) {
        addSeries(newSeries, xAxis, getYAxis());
    }

    public void addSeries(CartesianSeries<?> newSeries, Axis<?, ?> seriesXAxis, Axis<?, ?> seriesYAxis) {
        series.add(newSeries);
        newSeries.xAxis = seriesXAxis;
        newSeries.yAxis = seriesYAxis;
        redrawChart();
    }

    public void removeSeries(Series<?> oldSeries) {
        series.remove(oldSeries);
        redrawChart();
    }

    /** A copy of the series, in the order they were added. */
    public List<Series<?>> getSeries() {
        return new ArrayList<>(series);
    }

    List<CartesianSeries<?>> cartesianSeries() {
        return series;
    }

    /** Draws the chart again; callable from any thread. */
    public void redrawChart() {
        postInvalidate();
    }

    public void setOnSnapshotDoneListener(OnSnapshotDoneListener listener) {
        snapshotListener = listener;
    }

    /** Draws the chart into a bitmap on the UI thread and hands it to the snapshot listener. */
    public void requestSnapshot() {
        post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                        Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap));
                if (snapshotListener != null) snapshotListener.onSnapshotDone(bitmap);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        canvas.drawColor(style.getBackgroundColor());
        float border = 4 * density;
        float margin = 40 * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.getCanvasBackgroundColor());
        canvas.drawRect(border, border, getWidth() - border, getHeight() - border, paint);
        RectF plot = new RectF(margin, 2 * border, getWidth() - margin, getHeight() - margin);
        paint.setColor(style.getPlotAreaBackgroundColor());
        canvas.drawRect(plot, paint);
        if (xAxis == null || plot.width() <= 0 || plot.height() <= 0) return;

        Map<Axis<?, ?>, NumberRange> ranges = new HashMap<>();
        ranges.put(xAxis, xAxis.getVisibleRange());
        drawAxis(canvas, xAxis, ranges.get(xAxis), plot, true, density);
        for (Axis<?, ?> yAxis : yAxes) {
            ranges.put(yAxis, yAxis.getVisibleRange());
            drawAxis(canvas, yAxis, ranges.get(yAxis), plot, false, density);
        }

        canvas.save();
        canvas.clipRect(plot);
        SChartGLDrawer drawer = new SChartGLDrawer(canvas);
        for (CartesianSeries<?> each : series) {
            if (each.isHidden()) continue;
            each.reloadData();
            NumberRange xRange = ranges.get(each.xAxis);
            NumberRange yRange = ranges.get(each.yAxis);
            if (xRange == null || yRange == null) continue;
            double[] transform = each.renderer.transform;
            transform[0] = plot.width() / span(xRange);
            transform[1] = plot.left - xRange.getMinimum() * transform[0];
            transform[2] = -plot.height() / span(yRange);
            transform[3] = plot.bottom - yRange.getMinimum() * transform[2];
            if (each.layout != null) each.layout.calculate();
            each.renderer.draw(drawer, null, density);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (AnnotationsManager.Annotation annotation : annotationsManager.annotations) {
            NumberRange yRange = ranges.get(annotation.yAxis);
            if (yRange == null) continue;
            float y = (float) (plot.bottom - (annotation.value - yRange.getMinimum()) / span(yRange) * plot.height());
            paint.setColor(annotation.getStyle().backgroundColor);
            paint.setStrokeWidth(annotation.thickness * density);
            canvas.drawLine(plot.left, y, plot.right, y, paint);
        }
        canvas.restore();
    }

    /** Draws the labels, grid lines, line and title of one axis along the plot area. */
    private void drawAxis(Canvas canvas, Axis<?, ?> axis, NumberRange range, RectF plot, boolean horizontal,
                          float density) {
        AxisStyle axisStyle = axis.getStyle();
        AxisStyle.TickStyle tickStyle = axisStyle.getTickStyle();
        boolean reverse = axis.getPosition() == Axis.Position.REVERSE;
        float textSize = tickStyle.getLabelTextSize() * density;
        paint.setTypeface(tickStyle.getLabelTypeface());
        paint.setTextSize(textSize);
        paint.setStrokeWidth(density);
        for (int i = 0; i <= LABEL_STEPS; i++) {
            String label = axis.formatLabel(range.getMinimum() + range.getSpan() * i / LABEL_STEPS);
            float x = horizontal ? plot.left + plot.width() * i / LABEL_STEPS : reverse ? plot.right : plot.left;
            float y = horizontal ? plot.bottom : plot.bottom - plot.height() * i / LABEL_STEPS;
            if (axisStyle.getGridlineStyle().areGridlinesShown()) {
                paint.setColor(tickStyle.getLineColor());
                if (horizontal) {
                    canvas.drawLine(x, plot.top, x, plot.bottom, paint);
                } else {
                    canvas.drawLine(plot.left, y, plot.right, y, paint);
                }
            }
            paint.setColor(tickStyle.getLabelColor());
            paint.setStyle(Paint.Style.FILL);
            if (horizontal) {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, x, y + textSize + 2 * density, paint);
            } else {
                paint.setTextAlign(reverse ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(label, reverse ? x + 2 * density : x - 2 * density, y + textSize / 3, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
        }
        if (axisStyle.getLineWidth() > 0) {
            paint.setColor(tickStyle.getLineColor());
            paint.setStrokeWidth(axisStyle.getLineWidth() * density);
            if (horizontal) {
                canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
            } else {
                float x = reverse ? plot.right : plot.left;
                canvas.drawLine(x, plot.top, x, plot.bottom, paint);
            }
        }
        if (axis.getTitle() == null) return;
        AxisStyle.TitleStyle titleStyle = axisStyle.getTitleStyle();
        float titleSize = titleStyle.getTextSize() * density;
        paint.setTypeface(titleStyle.getTypeface());
        paint.setTextSize(titleSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(tickStyle.getLabelColor());
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        if (horizontal) {
            canvas.translate(plot.centerX(), getHeight() - 2 * titleSize);
        } else {
            canvas.translate(reverse ? getWidth() - titleSize : titleSize, plot.centerY());
        }
        if (titleStyle.getOrientation() == Title.Orientation.VERTICAL) canvas.rotate(reverse ? 90 : -90);
        canvas.drawText(axis.getTitle(), 0, titleSize / 3, paint);
        canvas.restore();
    }

    /** The span of a range, or 1 for a range of one value, so that it can be scaled. */
    private static double span(NumberRange range) {
        double span = range.getSpan();
        return span > 0 ? span : 1;
    }
}
