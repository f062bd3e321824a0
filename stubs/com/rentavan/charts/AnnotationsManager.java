// Stand-in for the outside chart library (no registry serves it): the lines a chart draws over its
// series, each at a value of a y axis.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

public class AnnotationsManager {

    final List<Annotation> annotations = new ArrayList<>();

    /** Adds a line of the given thickness (dp) across the plot area at yValue on yAxis. */
    public Annotation addHorizontalLineAnnotation(Object yValue, float thickness, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        Annotation annotation = new Annotation(InternalData.toDouble(yValue), thickness, yAxis);
        annotations.add(annotation);
        return annotation;
    }

    public void removeAllAnnotations() {
        annotations.clear();
    }

    /** One line drawn over the series. */
    public static class Annotation {
        final double value;
        final float thickness;
        final Axis<?, ?> yAxis;
        private final AnnotationStyle style = new AnnotationStyle();

        Annotation(double value, float thickness, Axis<?, ?> yAxis) {
            this.value = value;
            this.thickness = thickness;
            this.yAxis = yAxis;
        }

        public AnnotationStyle getStyle() {
            return style;
        }
    }

    /** The colour of an annotation line. */
    public static class AnnotationStyle {
        int backgroundColor;

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }
    }
}
