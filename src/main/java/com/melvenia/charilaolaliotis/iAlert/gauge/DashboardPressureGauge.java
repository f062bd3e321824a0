/*
 * Draws a semicircular gauge as a custom view: a border arc, a background arc and a progress arc
 * swept from the left end in proportion to where mValue lies between mStartValue and mMaxValue,
 * with the formatted value, a unit string, min and max labels and a title placed around it. The
 * constructors build the number formatter and fill most fields through configure, then onDraw
 * paints the layers in a fixed order so the text lands over the arcs. Every draw step recomputes
 * its geometry from calculateGaugeCenter and calculateGaugeRadius on the current canvas, so the
 * shape follows the canvas size. Each setter stores one field and calls invalidate to schedule a
 * redraw.
 */
package com.melvenia.charilaolaliotis.iAlert.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;

import java.text.DecimalFormat;

public class DashboardPressureGauge extends View {

    /**
     * The color fields hold color resource IDs, not ARGB values; each draw method resolves them
     * with ContextCompat.getColor, so any value set here must be a valid color resource.
     */
    protected int mGaugeBackgroundColor;
    protected int mGaugeColor;
    protected int mGaugeBorderColor;
    /**
     * Raw pixels. The inner arcs are stroked 4 times this value narrower than mLineWidth, and the
     * end caps drawn by drawHalfCircleBottomborders are twice this value thick.
     */
    protected long mGaugeBorder;
    protected long mGaugeHorizontalMargin;
    protected Float mLineWidth;
    protected Double mMaxValue;
    protected Float mMinMaxLabelTopMargin;
    protected long mMinMaxTextSize;
    protected Float mTitleBottomMargin;
    protected Float mTitleBottomMarginOffset;
    protected String mTitleFontName;
    protected Float mTitleTextSize;
    protected String mValueDescription;
    protected String mValueDescriptionFontName;
    protected int mValueDescriptionTextColor;
    protected Double mValueDescriptionTextSize;
    protected String mValueFontName;
    protected int mValueTextColor;
    protected Float mValueTextSize;
    protected Float mValueTitleTextSize;
    /**
     * The gauge reading. getProgress unboxes it, so it must not be null while the view draws, even
     * though drawValueText tolerates null.
     */
    protected Double mValue = 0.6;
    /**
     * Fraction of the canvas height at which the arc center sits; calculateGaugeRadius also
     * multiplies the radius by it.
     */
    protected Double mMinMaxLabelHeightAsGaugeHeightPercentage;
    protected Double mStartValue;
    protected String mValueTitle;

    /**
     * When non-null this is the number printed in the middle, while the arc still follows mValue,
     * so the text and the arc can show different numbers.
     */
    protected Double mVisibleValue;
    private float scale;
    protected String mMinMaxFontName = "BlenderPro-Book";
    protected Boolean mMinValueHidden;
    /**
     * The chained assignment sets both flags to false. onDraw unboxes them, so passing null to
     * their setters makes drawing throw.
     */
    protected Boolean mMaxValueHidden = mMinValueHidden = false;

    protected DecimalFormat valueFormatter;

    public DashboardPressureGauge(Context context) {
        super(context);

        // Two fixed fraction digits and one to six integer digits, so a value of 0.6 prints as
        // 0.60 in a locale with a dot separator; the same formatter is used for the value, min and
        // max labels.
        valueFormatter = new DecimalFormat();
        valueFormatter.setMaximumFractionDigits(2);
        valueFormatter.setMinimumFractionDigits(2);
        valueFormatter.setMaximumIntegerDigits(6);
        valueFormatter.setMinimumIntegerDigits(1);

        configure();
    }

    public DashboardPressureGauge(Context context, AttributeSet attrs) {
        super(context, attrs);

        valueFormatter = new DecimalFormat();
        valueFormatter.setMaximumFractionDigits(2);
        valueFormatter.setMinimumFractionDigits(2);
        valueFormatter.setMaximumIntegerDigits(6);
        valueFormatter.setMinimumIntegerDigits(1);

        // configure resets mMaxValue to 2.4, so the edit-mode sample values must be assigned after
        // it or they would be overwritten.
        configure();

        if (isInEditMode()) {
            mValue = 120.00;
            mMaxValue = 200.00;
            mValueTitle = "Sample Title";
            invalidate();
        }
    }

    private void configure() {
        // In edit mode the density and the value-text dimension are replaced by 1 and 12f; every
        // other size is still read from dimension resources.
        if (!isInEditMode()) {
            scale = getResources().getDisplayMetrics().density;
            mValueTextSize = getContext().getResources().getDimension(R.dimen.gaugepressure_value_text_size);

        }else{
            scale = 1;
            mValueTextSize = 12f;
        }

        /* Gauge params */
        mMaxValue = 2.4;
        mStartValue = 0.0;
        mValueTitle = getContext().getResources().getString(R.string.gauge_title_horizontal);

        /* Gauge description parms */
        mValueDescription = "ips";
        mValueDescriptionTextColor = R.color.default_value_desc_color;
        mValueTitleTextSize = getContext().getResources().getDimension(R.dimen.gaugepressure_titlevalue_text_size);
        // Derived from mValueTextSize, so this line must follow the branch above that sets it, or
        // unboxing a null Float would throw.
        mValueDescriptionTextSize = mValueTextSize * 0.9;
        mValueDescriptionFontName = "BlenderPro-Book";

        /* Gauge params (configurable) */
        mGaugeBackgroundColor = R.color.gauge_background_color;
        mGaugeBorderColor = R.color.gauge_border_color;
        mGaugeColor = R.color.gauge_green_color;
        mGaugeBorder = 0;
        mLineWidth = getContext().getResources().getDimension(R.dimen.gaugepressure_line_width);
        mGaugeHorizontalMargin = (long) getContext().getResources().getDimension(R.dimen.gauge_hor_marg);

        /* mValue label params */
        mValueTextColor = R.color.default_value_color;
        mValueFontName = "BlenderPro-Book";

        /* Min/Max label params */
        mMinMaxLabelHeightAsGaugeHeightPercentage = 0.88;
        mMinMaxTextSize = (long) getContext().getResources().getDimension(R.dimen.gaugepressure_min_max_text_size);
        mMinMaxLabelTopMargin = getContext().getResources().getDimension(R.dimen.gaugepressure_min_max_top_margin);

        /* "Title" label params */
        mTitleTextSize = getContext().getResources().getDimension(R.dimen.gaugepressure_title_text_size);
        mTitleFontName = "BlenderPro-Book";
        mTitleBottomMargin = getContext().getResources().getDimension(R.dimen.gaugepressure_title_bottom_margin);
        mTitleBottomMarginOffset = getContext().getResources().getDimension(R.dimen.gaugepressure_title_bottom_margin_offset);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The layers are painted in call order, so each later call draws over the earlier ones:
        // the background arc covers the border arc except for the margin left by its narrower
        // stroke, and the labels sit over all the arcs.
        super.onDraw(canvas);

        // draw dashboard background
        drawHalfCircleBorder(canvas);
        drawProgressBackground(canvas);
        drawProgressHalfCircle(canvas);

        // text labels are drawn on top of the gauge
        drawValueText(canvas);
        drawUnitText(canvas);
        if (!mMinValueHidden) {
            drawMinText(canvas);
        }

        if (!mMaxValueHidden) {
            drawMaxText(canvas);
        }
        drawTitle(canvas);
        drawHalfCircleBottomborders(canvas);
    }

    /**
     * The arc oval is centered mMinMaxTextSize above calculateGaugeCenter, with horizontal radius
     * r and vertical radius r plus mMinMaxLabelTopMargin, because the top and bottom edges below
     * each add that margin. The other two arcs use the same rectangle, so the three stay
     * concentric.
     */
    private void drawHalfCircleBorder(Canvas canvas) {
        Paint arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(ContextCompat.getColor(getContext(), mGaugeBorderColor));
        /* should add bottom-border width here! */
        arcPaint.setStrokeWidth(mLineWidth);

        RectF gaugeRect = new RectF();
        /* arc bounds are shifted up by the min/max label size */
        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        gaugeRect.set(
                center.x - radius,
                center.y - radius - mMinMaxLabelTopMargin - mMinMaxTextSize,
                center.x + radius,
                center.y + radius + mMinMaxLabelTopMargin - mMinMaxTextSize);

        // Android measures angles clockwise from three o'clock, so starting at 0 with a sweep of
        // -180 traces the upper half from the right end to the left end.
        canvas.drawArc(gaugeRect, 0, -180, false, arcPaint);

        arcPaint.setColor(Color.RED);
    }

    private void drawProgressBackground(Canvas canvas) {
        Paint arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(ContextCompat.getColor(getContext(), mGaugeBackgroundColor));
        // With mGaugeBorder at its default of 0 this stroke is as wide as the border arc and hides
        // it completely; with a line width of 20 and a border of 2 it is 12 wide, leaving 4 pixels
        // of border color visible on each side.
        arcPaint.setStrokeWidth(mLineWidth - 4 * mGaugeBorder);
        arcPaint.setAntiAlias(true);

        RectF gaugeRect = new RectF();

        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        gaugeRect.set(
                center.x - radius,
                center.y - radius - mMinMaxLabelTopMargin - mMinMaxTextSize,
                center.x + radius,
                center.y + radius + mMinMaxLabelTopMargin - mMinMaxTextSize);

        canvas.drawArc(gaugeRect, 0, -180, false, arcPaint);
        arcPaint.setColor(Color.RED);
    }

    private void drawProgressHalfCircle(Canvas canvas) {
        // A zero progress would give a zero sweep, so nothing is drawn and the background arc
        // shows alone.
        if (getProgress() == 0) {
            return;
        }

        Paint arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(ContextCompat.getColor(getContext(), mGaugeColor));
        arcPaint.setStrokeWidth(mLineWidth - 4 * mGaugeBorder);
        arcPaint.setAntiAlias(true);

        RectF gaugeRect = new RectF();
        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        gaugeRect.set(
                center.x - radius,
                center.y - radius - mMinMaxLabelTopMargin - mMinMaxTextSize,
                center.x + radius,
                center.y + radius + mMinMaxLabelTopMargin - mMinMaxTextSize);

        // The sweep starts at 180 degrees (the left end) and runs clockwise over the top; with the
        // defaults (value 0.6, start 0, max 2.4) progress is 0.25 and the sweep is 45 degrees.
        canvas.drawArc(gaugeRect, 180, (float) (getProgressEndAngle() * 1f), false, arcPaint);

    }

    /**
     * get progress 0-1 - 0 means mValue == mStartValue, 1 means mValue at or beyond mMaxValue
     */
    public double getProgress() {
        // Both subtractions unbox the Double fields, so a null mValue, mStartValue or mMaxValue
        // throws NullPointerException here.
        Double progress = mValue - mStartValue;
        Double valueRange = mMaxValue - mStartValue;
        // An empty range, such as start and max both 2.4, would divide by zero, so it is reported
        // as no progress.
        if (valueRange == 0) {
            return 0;
        }
        // The absolute value makes readings below the start count as progress too: with start 0
        // and max 2.4, a value of -0.6 also yields 0.25.
        progress = Math.abs(progress / valueRange);
        if (progress.doubleValue() > 1) {
            progress = 1d;
        }

        return progress;
    }

    /**
     * get angle how long progress must be drawn
     */
    protected double getProgressEndAngle() {
        return getProgress() * 180;
    }

    private void drawValueText(Canvas canvas) {
        String value;
        // mVisibleValue takes priority over mValue; only when both are null is an empty string
        // drawn.
        if (mValue == null && mVisibleValue == null) {
            value = "";
        } else {
            value = valueFormatter.format(mVisibleValue != null ? mVisibleValue : mValue);
        }

        Paint valuePaint = new Paint();
        valuePaint.setColor(ContextCompat.getColor(getContext(), mValueTextColor));
        valuePaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueFontName + ".ttf"));
        valuePaint.setTextSize(mValueTextSize);

        Rect valueRect = new Rect();
        valuePaint.getTextBounds(value, 0, value.length(), valueRect);

        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        // Subtracting half the measured text width centers the string horizontally on the gauge;
        // the division is integer because Rect.width returns an int.
        center.x = (center.x - valueRect.width() / 2);
        // The baseline is raised 0.4 of the radius plus half the text height above the center,
        // placing the number inside the arc; for a radius of 150 and a text height of 30 it lands
        // 75 pixels above center.
        center.y = (int) (center.y - (radius * 0.4 + valueRect.height() / 2));

        canvas.drawText(value, center.x, center.y, valuePaint);
    }

    private void drawUnitText(Canvas canvas) {

        if (mValueDescription == null) {
            return;
        }

        Paint titlePaint = new Paint();
        titlePaint.setColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
        titlePaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf"));
        // The unit text uses the value text size, not mValueDescriptionTextSize, so it matches the
        // size of the number above it.
        titlePaint.setTextSize(mValueTextSize);
        float textTotalWidth = titlePaint.measureText(mValueDescription);

        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        center.x = (int) (center.x - (textTotalWidth / 2));
        Rect titleRect = new Rect();
        titlePaint.getTextBounds(mValueDescription, 0, mValueDescription.length(), titleRect);
        // The baseline sits 0.4 of the radius above center and then drops by the unit text height,
        // so the unit lies just under the value text, whose baseline is higher by half the value
        // height.
        center.y = (int) (center.y - (radius * 0.4 - titleRect.height()));
        canvas.drawText(mValueDescription, center.x, center.y, titlePaint);
    }

    private void drawMinText(Canvas canvas) {
        if (mStartValue == null) {
            return;
        }

        String min = valueFormatter.format(mStartValue);
        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);

        Paint minPaint = new Paint();
        minPaint.setColor(ContextCompat.getColor(getContext(), mValueTextColor));
        minPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mMinMaxFontName + ".ttf"));
        minPaint.setTextSize(mMinMaxTextSize);
        Rect minRect = new Rect();
        minPaint.getTextBounds(min, 0, min.length(), minRect);
        // x puts the label's middle under the arc's left end at center minus radius; for a radius
        // of 150 and a text width of 40 it starts 170 pixels left of center.
        center.x = (int) (center.x - (radius + minRect.width() / 2));
        // The label baseline is mMinMaxLabelTopMargin below the computed center, which itself lies
        // mMinMaxTextSize below the arc ends, so the labels clear the stroke.
        center.y = (int) (center.y + mMinMaxLabelTopMargin);

        canvas.drawText(min, center.x, center.y, minPaint);
    }

    private void drawMaxText(Canvas canvas) {
        if (mMaxValue == null) {
            return;
        }

        String max = valueFormatter.format(mMaxValue);
        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);

        Paint maxPaint = new Paint();
        maxPaint.setColor(ContextCompat.getColor(getContext(), mValueTextColor));
        maxPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mMinMaxFontName + ".ttf"));
        maxPaint.setTextSize(mMinMaxTextSize);
        Rect maxRect = new Rect();
        maxPaint.getTextBounds(max, 0, max.length(), maxRect);
        // Mirror of the min label: the text is centered under the right end of the arc at center
        // plus radius.
        center.x = (int) (center.x + (radius - (maxRect.width() / 2)));
        center.y = (int) (center.y + mMinMaxLabelTopMargin);

        canvas.drawText(max, center.x, center.y, maxPaint);
    }

    private void drawTitle(Canvas canvas) {

        if (mValueTitle == null) {
            return;
        }

        Paint titlePaint = new Paint();
        // The title takes its color and font from the value-description fields; only its size
        // comes from mValueTitleTextSize.
        titlePaint.setColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
        titlePaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf"));
        titlePaint.setTextSize(mValueTitleTextSize);
        float textTotalWidth = titlePaint.measureText(mValueTitle);

        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        center.x = (int) (center.x - (textTotalWidth / 2));

        Rect titleRect = new Rect();
        titlePaint.getTextBounds(mValueTitle, 0, mValueTitle.length(), titleRect);

        // The baseline is lifted above center by the radius, half the stroke, the title height and
        // the bottom margin, less the offset, so the title clears the top of the arc.
        center.y = (int) (center.y - (radius + (mLineWidth / 2) + titleRect.height() + mTitleBottomMargin - mTitleBottomMarginOffset));

        canvas.drawText(mValueTitle, center.x, center.y, titlePaint);
    }


    /**
     * Draws two short horizontal strokes, each mLineWidth long, at the height of the arc ends: the
     * left one runs from half a stroke outside the left end to half a stroke inside it, and the
     * right one mirrors it. A stroke width of 0, the default, is drawn by Android as a one-pixel
     * hairline.
     */
    private void drawHalfCircleBottomborders(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(2 * mGaugeBorder);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ContextCompat.getColor(getContext(), mGaugeBorderColor));
        Point center = calculateGaugeCenter(canvas);
        center.y = (int) (center.y - mMinMaxTextSize);
        center.x = (int) (center.x - (calculateGaugeRadius(canvas) + (mLineWidth / 2)));

        Point destination = calculateGaugeCenter(canvas);
        destination.x = center.x;
        destination.x = (int) (destination.x + mLineWidth);
        destination.y = (int) (destination.y - mMinMaxTextSize);

        Path path = new Path();
        path.moveTo(center.x, center.y);
        path.lineTo(destination.x, destination.y);

        // A fresh Point is fetched because the previous one was changed for the left cap;
        // calculateGaugeCenter allocates a new Point on each call.
        center = calculateGaugeCenter(canvas);
        center.y = (int) (center.y - mMinMaxTextSize);
        center.x = (int) (center.x + (calculateGaugeRadius(canvas) + (mLineWidth / 2)));

        destination = calculateGaugeCenter(canvas);
        destination.x = center.x;
        destination.x = (int) (destination.x - mLineWidth);
        destination.y = (int) (destination.y - mMinMaxTextSize);

        path.moveTo(center.x, center.y);
        path.lineTo(destination.x, destination.y);

        canvas.drawPath(path, paint);
    }

    private float calculateGaugeRadius( Canvas canvas) {
        /* radius fits in half the canvas width (or its height), minus half the line width and the margin,
         * scaled by mMinMaxLabelHeightAsGaugeHeightPercentage; it is reduced if the title would not fit */
        double maxRadiusNormal =  ( Math.min(canvas.getHeight(), canvas.getWidth() / 2) - (mLineWidth / 2) - mGaugeHorizontalMargin) * mMinMaxLabelHeightAsGaugeHeightPercentage;
        // Since the center y is height times the percentage, this test reduces to whether the
        // radius plus 2.3 title heights, half the stroke and the title margin fits above the
        // center; with a title of 16 and a margin of 8 that is 158.4 plus 54.8, which is 213.2,
        // below 264, so 158.4 is kept.
        if (canvas.getHeight() - calculateGaugeCenter(canvas).y + maxRadiusNormal + mTitleTextSize * 2.3 + mLineWidth / 2 + mTitleBottomMargin < canvas.getHeight()) {
           return (float) maxRadiusNormal;
        } else {
            // Otherwise the radius is center y minus the same title allowance: on a canvas 800
            // wide and 200 tall the center y is 176 and the radius shrinks from 158.4 to 176 minus
            // 54.8, which is 121.2.
            return (float) (canvas.getHeight() - (canvas.getHeight() - calculateGaugeCenter(canvas).y + mTitleTextSize * 2.3 + mLineWidth / 2 + mTitleBottomMargin));
        }

    }
    /**
     * Helper function which returns center of arc.
     * x is the horizontal middle of the canvas, y lies at mMinMaxLabelHeightAsGaugeHeightPercentage of its height
     */
    private Point calculateGaugeCenter(Canvas canvas) {
        // A new Point is returned each time, so the draw methods may shift its coordinates in
        // place without affecting other callers.
        Point point = new Point();
        /* x in center of canvas */
        point.x = canvas.getWidth() / 2;
        /* y is determinated from useful min-max label height from general canvas height */
        point.y = (int)(canvas.getHeight() * mMinMaxLabelHeightAsGaugeHeightPercentage);
        return point;
    }

    /**
     * Expects a color resource ID, like the other color setters below; it is resolved only when
     * drawing.
     */
    public void setmGaugeBackgroundColor(int mGaugeBackgroundColor) {
        this.mGaugeBackgroundColor = mGaugeBackgroundColor;
        invalidate();
    }

    public void setmGaugeColor(int mGaugeColor) {
        this.mGaugeColor = mGaugeColor;
        invalidate();
    }

    public void setmGaugeBorderColor(int mGaugeBorderColor) {
        this.mGaugeBorderColor = mGaugeBorderColor;
        invalidate();
    }

    public void setmValueDescriptionTextColor(int mValueDescriptionTextColor) {
        this.mValueDescriptionTextColor = mValueDescriptionTextColor;
        invalidate();
    }

    public void setmValueTextColor(int mValueTextColor) {
        this.mValueTextColor = mValueTextColor;
        invalidate();
    }

    /**
     * Takes raw pixels, unlike the size setters that take a dimension resource ID and convert it
     * with getDimension.
     */
    public void setmGaugeBorder(long mGaugeBorder) {
        this.mGaugeBorder = mGaugeBorder;
        invalidate();
    }

    public void setmGaugeHorizontalMargin(long mGaugeHorizontalMargin) {
        this.mGaugeHorizontalMargin = mGaugeHorizontalMargin;
        invalidate();
    }

    /**
     * The argument is a dimension resource ID; getDimension returns its size in pixels for the
     * current display.
     */
    public void setmLineWidth(int resourceId) {
        this.mLineWidth = getContext().getResources().getDimension(resourceId);
        invalidate();
    }

    public void setmMaxValue(Double mMaxValue) {
        this.mMaxValue = mMaxValue;
        invalidate();
    }

    public void setmMinMaxLabelTopMargin(int resourceId) {
        this.mMinMaxLabelTopMargin = getContext().getResources().getDimension(resourceId);
        invalidate();
    }

    public void setmMinMaxTextSize(long mMinMaxTextSize) {
        this.mMinMaxTextSize = mMinMaxTextSize;
        invalidate();
    }

    public void setmTitleBottomMargin(int resourceId) {
        this.mTitleBottomMargin = getContext().getResources().getDimension(resourceId);
        invalidate();
    }

    public void setmTitleTextSize(int resourceId) {
        this.mTitleTextSize = getContext().getResources().getDimension(resourceId);
        invalidate();
    }

    public void setmValueDescriptionTextSize(int resourceId) {
        this.mValueDescriptionTextSize = (double)getContext().getResources().getDimension(resourceId);
        invalidate();
    }

    public void setmValueTextSize(int resourceId) {
        this.mValueTextSize = getContext().getResources().getDimension(resourceId);
        invalidate();
    }

    public void setmMaxValueHidden(Boolean mMaxValueHidden) {
        this.mMaxValueHidden = mMaxValueHidden;
        invalidate();
    }

    public void setmMinMaxFontName(String mMinMaxFontName) {
        this.mMinMaxFontName = mMinMaxFontName;
        invalidate();
    }

    /**
     * Changing this moves the center down or up and rescales the radius at the same time, since
     * calculateGaugeRadius uses it both as the center ratio and as a multiplier.
     */
    public void setmMinMaxLabelHeightAsGaugeHeightPercentage(Double mMinMaxLabelHeightAsGaugeHeightPercentage) {
        this.mMinMaxLabelHeightAsGaugeHeightPercentage = mMinMaxLabelHeightAsGaugeHeightPercentage;
        invalidate();
    }

    public void setmMinValueHidden(Boolean mMinValueHidden) {
        this.mMinValueHidden = mMinValueHidden;
        invalidate();
    }

    /**
     * null hides the min label, but getProgress unboxes this field, so it must stay non-null for
     * the arc to draw.
     */
    public void setmStartValue(Double mStartValue) {
        this.mStartValue = mStartValue;
        invalidate();
    }

    public void setmTitleFontName(String mTitleFontName) {
        this.mTitleFontName = mTitleFontName;
        invalidate();
    }

    public void setmValue(Double mValue) {
        this.mValue = mValue;
        invalidate();
    }

    public void setmValueDescription(String mValueDescription) {
        this.mValueDescription = mValueDescription;
        invalidate();
    }

    public void setmValueDescriptionFontName(String mValueDescriptionFontName) {
        this.mValueDescriptionFontName = mValueDescriptionFontName;
        invalidate();
    }

    public void setmValueFontName(String mValueFontName) {
        this.mValueFontName = mValueFontName;
        invalidate();
    }

    public void setmValueTitle(String title) {
        this.mValueTitle = title;
        invalidate();
    }

    /**
     * Changes only the printed number; the arc keeps following mValue. Passing null makes the text
     * fall back to mValue.
     */
    public void setmVisibleValue(Double mVisibleValue) {
        this.mVisibleValue = mVisibleValue;
        invalidate();
    }

    /**
     * The formatter is shared by the value, min and max labels, so replacing it changes all three
     * on the next draw.
     */
    public void setValueFormatter(DecimalFormat valueFormatter) {
        this.valueFormatter = valueFormatter;
        invalidate();
    }

    public DecimalFormat getValueFormatter() {
        return valueFormatter;
    }
}
