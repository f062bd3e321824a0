// Stand-in for the outside chart library (no registry serves it): the look of an axis. The chart
// draws a few labels along each axis, its title and, if shown, grid lines; it draws no tick marks,
// so the tick-mark settings are taken and ignored.
package com.rentavan.charts;

import android.graphics.Color;
import android.graphics.Typeface;

public class AxisStyle {

    private final TickStyle tickStyle = new TickStyle();
    private final TitleStyle titleStyle = new TitleStyle();
    private final GridlineStyle gridlineStyle = new GridlineStyle();
    private float lineWidth = 1f;

    public TickStyle getTickStyle() {
        return tickStyle;
    }

    public TitleStyle getTitleStyle() {
        return titleStyle;
    }

    public GridlineStyle getGridlineStyle() {
        return gridlineStyle;
    }

    /** The width of the axis line; 0 draws none. */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    float getLineWidth() {
        return lineWidth;
    }

    /** The look of the labels along the axis. Its line colour also draws the axis and grid lines. */
    public static class TickStyle {
        private Typeface labelTypeface;
        private int labelColor = Color.BLACK;
        private float labelTextSize = 12f;
        private int lineColor = Color.GRAY;

        public void setLabelTypeface(Typeface labelTypeface) {
            this.labelTypeface = labelTypeface;
        }

        public void setLabelColor(int labelColor) {
            this.labelColor = labelColor;
        }

        /** The label size in dp. */
        public void setLabelTextSize(float labelTextSize) {
            this.labelTextSize = labelTextSize;
        }

        public void setLineColor(int lineColor) {
            this.lineColor = lineColor;
        }

        public void setLabelOrientation(TickMark.Orientation orientation) {
        }

        public void setMajorTicksShown(boolean shown) {
        }

        public void setMinorTicksShown(boolean shown) {
        }

        public void setTickGap(float gap) {
        }

        Typeface getLabelTypeface() {
            return labelTypeface;
        }

        int getLabelColor() {
            return labelColor;
        }

        float getLabelTextSize() {
            return labelTextSize;
        }

        int getLineColor() {
            return lineColor;
        }
    }

    /** The look of the axis title, drawn centred along the axis in the label colour. */
    public static class TitleStyle {
        private Typeface typeface;
        private float textSize = 12f;
        private Title.Orientation orientation = Title.Orientation.HORIZONTAL;

        public void setTypeface(Typeface typeface) {
            this.typeface = typeface;
        }

        /** The title size in dp. */
        public void setTextSize(float textSize) {
            this.textSize = textSize;
        }

        public void setOrientation(Title.Orientation orientation) {
            this.orientation = orientation;
        }

        public void setPosition(Title.Position position) {
        }

        public void setMargin(float margin) {
        }

        public void setPadding(float padding) {
        }

        Typeface getTypeface() {
            return typeface;
        }

        float getTextSize() {
            return textSize;
        }

        Title.Orientation getOrientation() {
            return orientation;
        }
    }

    /** Whether grid lines run across the plot area from the labels of the axis. */
    public static class GridlineStyle {
        private boolean gridlinesShown;

        public void setGridlinesShown(boolean gridlinesShown) {
            this.gridlinesShown = gridlinesShown;
        }

        boolean areGridlinesShown() {
            return gridlinesShown;
        }
    }
}
