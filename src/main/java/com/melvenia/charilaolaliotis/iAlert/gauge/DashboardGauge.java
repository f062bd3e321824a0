/*
 * Draws a semicircular gauge: an outline arc, a background track and a progress arc whose sweep
 * shows where the value lies between a start value and a max value. It also draws the formatted
 * value, a unit label, min and max labels under the arc ends, a title (shrunk with an
 * AutofitTextView when too wide) and small end caps. Every draw helper recomputes its geometry
 * from calculateGaugeCenter and calculateGaugeRadius on each onDraw, so the layout follows the
 * canvas size. Setters store a field and usually call invalidate to schedule a redraw. The title
 * pass records its baseline in titleHeight for getTitleHeight.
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
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;

import java.text.DecimalFormat;

import me.grantland.widget.AutofitTextView;

public class DashboardGauge extends View {

    ////Gauge////
    //Border et al
    protected int mGaugeColor;
    protected Float mLineWidth;
    /**
     * Outline thickness in pixels; the track and progress strokes are 4 * mGaugeBorder thinner
     * than mLineWidth, which leaves 2 * mGaugeBorder of outline showing on each side.
     */
    protected long mGaugeBorder;
    protected int mGaugeBorderColor;
    /**
     * Pixel inset subtracted from the available half-width or height before the radius is scaled.
     */
    protected long mGaugeHorizontalMargin;
    protected int mGaugeBackgroundColor;
    /**
     * When true, progress fills from the right end of the arc toward the left instead of from the
     * left end.
     */
    protected boolean isCountersGauge = false;
    //Values
    protected Double mValue = 0.6;
    protected Double mMaxValue;
    /**
     * Lower bound of the range; getProgress measures both the value and the max from here, and
     * drawMinText shows it as the left label.
     */
    protected Double mStartValue;
    protected DecimalFormat valueFormatter;
    /**
     * Display-only override for the center text; progress is still computed from mValue, so the
     * number shown and the arc can differ.
     */
    protected Double mVisibleValue;
    //Text on gauge's center
    protected int mValueTextColor;
    protected String mValueFontName;
    protected Float mValueTextSize;
    //Text description
    protected String mValueDescription;
    protected int mValueDescriptionTextColor;
    protected Double mValueDescriptionTextSize;
    protected String mValueDescriptionFontName;
    /**
     * Optional second line drawn under the unit label, centered on its own width.
     */
    protected String mValueDescriptionType;
    protected Float mValueDescriptionTextSizeScale = 1.0f;
    //Max & Min values
    protected Double mMinMaxLabelHeightAsGaugeHeightPercentage;
    /**
     * Used as both the min/max label text size and the upward shift of the arc's ends, so the arc
     * ends at center.y minus this value.
     */
    protected long mMinMaxTextSize;
    protected Float mMinMaxLabelTopMargin;
    protected String mMinMaxFontName = "BlenderPro-Book";
    protected Boolean mMinValueHidden = false;
    protected Boolean mMaxValueHidden = false;
    /**
     * Stores a y coordinate from the last title draw, not a height; it stays 0 until a title has
     * been drawn.
     */
    protected int titleHeight;
    //Title
    protected Float mTitleTextSize;
    protected String mValueTitle;
    protected String mValueSubTitle;
    protected String mTitleFontName;
    protected Float mTitleBottomMargin;
    /**
     * Optional floor for getProgress, so a value at the start still shows a short arc; for
     * example, 0.05 gives a 9 degree sweep.
     */
    protected Double zeroValueProgress;
    private float scale;

    public DashboardGauge(Context context) {
        super(context);

        mMinMaxFontName = "BlenderPro-Book";

        // Always shows exactly two decimals, with one to six integer digits; for example, 0.6
        // shows as 0.60, and values with more than six integer digits lose their leading digits.
        valueFormatter = new DecimalFormat();
        valueFormatter.setMaximumFractionDigits(2);
        valueFormatter.setMinimumFractionDigits(2);
        valueFormatter.setMaximumIntegerDigits(6);
        valueFormatter.setMinimumIntegerDigits(1);

        configure();
    }

    public DashboardGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinMaxFontName = "BlenderPro-Book";

        valueFormatter = new DecimalFormat();
        valueFormatter.setMaximumFractionDigits(2);
        valueFormatter.setMinimumFractionDigits(2);
        valueFormatter.setMaximumIntegerDigits(6);
        valueFormatter.setMinimumIntegerDigits(1);

        configure();

        //Sample values for the layout preview
        if (isInEditMode()) {
            mValue = 120d;
            mMaxValue = 200d;
            mValueTitle = "Sample Title";
            invalidate();
        }
    }

    /**
     * Loads default sizes from dimension resources and sets defaults for the range, title and
     * fonts; both constructors call it, and each draw depends on the fields it fills.
     */
    private void configure() {
        // The edit-mode branch skips the display density and the value dimension and uses a fixed
        // scale of 1 and a text size of 12.
        if (!this.isInEditMode()) {
            this.scale = getResources().getDisplayMetrics().density;
            mValueTextSize = getContext().getResources().getDimension(R.dimen.gauge_value_text_size);

        } else {
            this.scale = 1;
            mValueTextSize = 12f;
        }
        mMaxValue = 2.4d;
        mStartValue = 0d;
        mValueTitle = getContext().getResources().getString(R.string.gauge_title_horizontal);
        mValueDescription = "ips";
        mValueDescriptionTextColor = R.color.default_value_desc_color;
        // Computed once here from the value size; a later setmValueTextSize does not change it, so
        // the description size must be set on its own.
        mValueDescriptionTextSize = this.mValueTextSize * 0.9d;
        mValueDescriptionFontName = "BlenderPro-Book";


        // Color fields hold color resource ids, not ARGB values; each draw resolves them through
        // ContextCompat.getColor, so setters must be passed R.color ids.
        mGaugeBackgroundColor = R.color.gauge_background_color;
        mGaugeBorderColor = R.color.gauge_border_color;
        mGaugeColor = R.color.gauge_green_color;
        mGaugeBorder = 0L;
        mLineWidth = getContext().getResources().getDimension(R.dimen.gauge_line_width);
        mGaugeHorizontalMargin = (long) getContext().getResources().getDimension(R.dimen.gauge_hor_marg);


        mValueTextColor = R.color.default_value_color;
        mValueFontName = "BlenderPro-Book";


        mMinMaxLabelHeightAsGaugeHeightPercentage = 0.9d;
        mMinMaxTextSize = (long) getContext().getResources().getDimension(R.dimen.gauge_min_max_text_size);
        mMinMaxLabelTopMargin = getContext().getResources().getDimension(R.dimen.gauge_min_max_top_margin);


        mTitleTextSize = getContext().getResources().getDimension(R.dimen.gauge_title_text_size);
        mTitleFontName = "BlenderPro-Book";
        mTitleBottomMargin = getContext().getResources().getDimension(R.dimen.gauge_title_bottom_margin);


    }


    private Double scaledToPixel(double value) {

        return value * scale + 0.5d;
    }

    /**
     * Draws in layers: outline arc, then the track over it, then progress on top, then text. The
     * end caps come last so they cover the stroke ends.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        drawHalfCircleBorder(canvas);
        drawProgressBackground(canvas);

        drawProgressHalfCircle(canvas);

        drawValueText(canvas);
        drawUnitText(canvas);
        if (!mMinValueHidden)
            drawMinText(canvas);
        if (!mMaxValueHidden)
            drawMaxText(canvas);

        drawTitleWithAutoSize(canvas);


        drawHalfCircleBottomborders(canvas);
    }

    /**
     * Draws the outline as the upper half of an ellipse. Its box is 2r wide and 2r plus twice the
     * label margin tall, shifted up by mMinMaxTextSize, so both ends lie at center.y minus
     * mMinMaxTextSize.
     */
    private void drawHalfCircleBorder(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ContextCompat.getColor(getContext(), mGaugeBorderColor));
        paint.setStrokeWidth(mLineWidth);

        RectF rectF = new RectF();

        float min = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        rectF.set(
                (float) (center.x - min),
                (float) (center.y - min - mMinMaxLabelTopMargin - this.mMinMaxTextSize),
                (float) (center.x + min),
                (float) (center.y + min + mMinMaxLabelTopMargin + (-this.mMinMaxTextSize))
        );


        // A start of 0 degrees (the right end) with a sweep of -180 runs counterclockwise over the
        // top to the left end.
        float start = 0f;
        float nextTick = -180.f;
        canvas.drawArc(rectF, start, nextTick, false, paint);
        paint.setColor(Color.RED);
    }

    /**
     * Draws the same arc and box as the outline, with a narrower stroke in the background color.
     * When mGaugeBorder is 0 it covers the outline completely.
     */
    private void drawProgressBackground(Canvas canvas) {
        Paint progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(ContextCompat.getColor(getContext(), mGaugeBackgroundColor));
        progressPaint.setStrokeWidth(mLineWidth - (4 * mGaugeBorder));
        progressPaint.setAntiAlias(true);
        RectF rectF = new RectF();

        float min = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        rectF.set(
                (float) (center.x - min),
                (float) (center.y - min - mMinMaxLabelTopMargin - mMinMaxTextSize),
                (float) (center.x + min),
                (float) (center.y + min + mMinMaxLabelTopMargin + (-mMinMaxTextSize))
        );

        float start = 0f;
        float nextTick = -180.f;
        canvas.drawArc(rectF, start, nextTick, false, progressPaint);
        progressPaint.setColor(Color.RED);
    }

    /**
     * Draws the filled part of the track using the same box and stroke width as the background. A
     * progress of 0 draws nothing, not even a zero-length arc.
     */
    private void drawProgressHalfCircle(Canvas canvas) {
        double progress = getProgress();
        if (progress == 0)
            return;


        Paint progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(ContextCompat.getColor(getContext(), mGaugeColor));
        progressPaint.setStrokeWidth(mLineWidth - (4 * mGaugeBorder));
        progressPaint.setAntiAlias(true);
        RectF rectF = new RectF();

        float min = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        rectF.set(
                (float) (center.x - min),
                (float) (center.y - min - mMinMaxLabelTopMargin - mMinMaxTextSize),
                (float) (center.x + min),
                (float) (center.y + min + mMinMaxLabelTopMargin + (-mMinMaxTextSize))
        );

        //progress
        double progressEndAngle = getProgressEndAngle();


        // Android angles run clockwise from 3 o'clock. Normally the arc starts at 180 (the left
        // end) and sweeps clockwise over the top. In counters mode, with a 45 degree sweep, it
        // starts at 315 and ends at 360, the right end.
        float start = isCountersGauge ? (180 - (float) progressEndAngle) + 180 : 180;
        float nextTick = (float) progressEndAngle;
        canvas.drawArc(rectF, start, nextTick, false, progressPaint);

    }

    /**
     * Maps progress in the range 0 to 1 onto the half circle; for example, 0.25 becomes a 45
     * degree sweep and 1 becomes the full 180.
     */
    protected double getProgressEndAngle() {
        double circlesPercent = 0;

        double progress = this.getProgress();
        circlesPercent = 180 * progress;


        return circlesPercent;
    }

    /**
     * Returns the fraction of the range from mStartValue to mMaxValue covered by mValue, kept
     * between 0 and 1. For example, with a start of 0 and a max of 2.4, a value of 0.6 gives 0.25.
     */
    public double getProgress() {
        if (this.mValue == null || this.mMaxValue == null)
            return 0d;


        Double valueLeft = mValue - mStartValue;
        Double valueRight = mMaxValue - mStartValue;
        // A zero-width range returns 0 before the division is reached.
        if (valueRight == 0)
            return 0d;
        // Because of the absolute value, a value the same distance below the start gives the same
        // progress: with a start of 0 and a max of 2.4, a value of -0.6 also gives 0.25. A value
        // of 3.0 gives 1.25, which the next step caps at 1.
        Double progress = Math.abs(valueLeft / valueRight);
        if (progress > 1d)
            progress = 1d;

        // The floor is applied after the cap, so it also lifts values that are exactly at the
        // start.
        if (zeroValueProgress != null)
            if (progress < zeroValueProgress)
                progress = zeroValueProgress;

        return progress;
    }


    /**
     * Centers the formatted value horizontally on the gauge. The baseline sits 0.4 radius plus
     * half the text height above the center; for example, r = 200 with 40 px text puts it 100 px
     * above center.
     */
    private void drawValueText(Canvas canvas) {

        String text = "";
        // When both values are null the text stays empty, and an empty string is still measured
        // and drawn.
        if (mValue != null || mVisibleValue != null) {
            text = valueFormatter.format(mVisibleValue != null ? mVisibleValue : mValue);

        }

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), mValueTextColor));
        paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueFontName + ".ttf"));
        paint.setTextSize((float) mValueTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float min = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        // The center Point is a new object on each call, so changing it here does not affect the
        // other helpers.
        center.x -= bounds.width() / 2;
        center.y = (int) (center.y - (min * 0.4 + bounds.height() / 2));
        canvas.drawText(text, center.x, center.y, paint);

    }

    /**
     * Draws the unit label below the value text. Its baseline is 0.4r above the center, pushed
     * down by its own height; for example, r = 200 with 20 px text gives 60 px above center.
     * Nothing is drawn when mValueDescription is null.
     */
    private void drawUnitText(Canvas canvas) {
        String text = "";
        if (mValueDescription == null)
            return;
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
        paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf"));
        // The drawn size is the description size times its scale factor, which is 1 by default.
        paint.setTextSize(mValueDescriptionTextSizeScale * mValueDescriptionTextSize.floatValue());

        float textWidth = paint.measureText(mValueDescription);
        float min = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);

        Rect typeBounds = null;

        Rect bounds = new Rect();
        text = mValueDescription;
        paint.getTextBounds(text, 0, text.length(), bounds);


        if (mValueDescriptionType == null) {
            center.y = (int) (center.y - (min * 0.4 - bounds.height()));
            canvas.drawText(mValueDescription, center.x - textWidth / 2, center.y, paint);

        } else {

            float typeTextWidth = paint.measureText(mValueDescriptionType);
            typeBounds = new Rect();
            text = mValueDescriptionType;
            paint.getTextBounds(text, 0, text.length(), typeBounds);
            center.y = (int) (center.y - (min * 0.4 - bounds.height()));
            canvas.drawText(mValueDescription, center.x - textWidth / 2, center.y, paint);
            // The type line sits 1.2 times the unit label's height below it, so the spacing
            // follows the unit text and not the type text.
            canvas.drawText(mValueDescriptionType, center.x - typeTextWidth / 2, center.y + bounds.height() * 1.2f, paint);

        }

    }

    /**
     * Centers the start-value label under the left end of the arc, at x = center.x - r - width /
     * 2. Its baseline is mMinMaxLabelTopMargin below the center, which is below the arc end
     * because the arc is lifted by the text size.
     */
    private void drawMinText(Canvas canvas) {

        if (mStartValue == null)
            return;

        String text = valueFormatter.format(mStartValue);

        float min = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), mValueTextColor));

        // Fonts are loaded from assets/fonts/<name>.ttf on every draw, so each font name field
        // must match an asset file name without its extension.
        paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mMinMaxFontName + ".ttf"));
        paint.setTextSize(mMinMaxTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        center.x = (int) (center.x - (min + (bounds.width() / 2)));
        center.y = (int) (center.y + mMinMaxLabelTopMargin);
        canvas.drawText(text, center.x, center.y, paint);


    }

    /**
     * Mirrors drawMinText for the right end: the label is centered at x = center.x + r and uses
     * the same baseline.
     */
    private void drawMaxText(Canvas canvas) {

        if (mMaxValue == null)
            return;

        String text = valueFormatter.format(mMaxValue);


        float min = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), mValueTextColor));
        paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mMinMaxFontName + ".ttf"));
        paint.setTextSize(mMinMaxTextSize);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        center.x = (int) (center.x + (min - (bounds.width() / 2)));
        center.y = (int) (center.y + mMinMaxLabelTopMargin);
        canvas.drawText(text, center.x, center.y, paint);


    }

    private void drawTitle(Canvas canvas) {
        if (mValueTitle == null)
            return;
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
        paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf"));
        paint.setTextSize(mValueDescriptionTextSize.floatValue());

        float textWidth = paint.measureText(mValueTitle);
        float min = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        center.x = (int) (center.x - textWidth / 2f);
        Rect bounds = new Rect();


        String text = mValueTitle;
        paint.getTextBounds(text, 0, text.length(), bounds);
        center.y = (int) (center.y - (min + (mLineWidth / 2f) + bounds.height() + mTitleBottomMargin));


        canvas.drawText(mValueTitle, center.x, center.y, paint);
        setTitleHeight(center.y);

    }

    /**
     * Draws the title above the arc using the description color, font and size (mTitleFontName and
     * mTitleTextSize are not used here). A title that fits within 90% of the view width is drawn
     * directly; a wider one is handed to an AutofitTextView to shrink.
     */
    private void drawTitleWithAutoSize(Canvas canvas) {
        if (mValueTitle == null)
            return;
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
        paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf"));
        paint.setTextSize(mValueDescriptionTextSize.floatValue());

        float textWidth = paint.measureText(mValueTitle);
        float min = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        Rect bounds = new Rect();


        double screenWidth = getWidth() * 0.9d;

        if (screenWidth >= textWidth) {

            String text = mValueTitle;
            paint.getTextBounds(text, 0, text.length(), bounds);
            if (mValueSubTitle == null) {
                // The baseline is r + lineWidth / 2 + title height + mTitleBottomMargin above the
                // center, which clears the top of the stroke.
                center.y = (int) (center.y - (min + (mLineWidth / 2f) + bounds.height() + mTitleBottomMargin));

                canvas.drawText(mValueTitle, center.x - textWidth / 2f, center.y, paint);
                setTitleHeight(center.y);
            } else {

                float subTitleWidth = paint.measureText(mValueSubTitle);
                Rect subTitleBounds = new Rect();
                text = mValueSubTitle;
                paint.getTextBounds(text, 0, text.length(), subTitleBounds);
                int heightVertical = subTitleBounds.height();
                // The subtitle takes the baseline computed for a single title, and the title moves
                // up by 1.4 times the subtitle's height.
                center.y = (int) (center.y - (min + (mLineWidth / 2f) + bounds.height() + mTitleBottomMargin));

                canvas.drawText(mValueSubTitle, center.x - subTitleWidth / 2f, center.y, paint);

                canvas.drawText(mValueTitle, center.x - textWidth / 2f, center.y - heightVertical * 1.4f, paint);
                setTitleHeight((int) (center.y - heightVertical * 1.4f));

            }
        } else {


            String text = mValueTitle;
            paint.getTextBounds(text, 0, text.length(), bounds);

            // The title is too wide for the gauge, so let an AutofitTextView shrink it
            AutofitTextView autofitTextView = new AutofitTextView(getContext());

            autofitTextView.setTextColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
            autofitTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf"));
            autofitTextView.setSizeToFit();
            autofitTextView.setMaxLines(1);
            autofitTextView.setGravity(Gravity.CENTER);
            autofitTextView.setMaxTextSize(mValueDescriptionTextSize.floatValue());
            autofitTextView.setMinTextSize(10);

            autofitTextView.setText(mValueTitle);
            // The width is fixed at 90% of the view and the height is capped at the unshrunk
            // title's height, so the autofit logic lowers the text size until one line fits, down
            // to 10.
            autofitTextView.measure(
                    MeasureSpec.makeMeasureSpec((int) screenWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) bounds.height(), MeasureSpec.AT_MOST)
            );
            if (mValueSubTitle == null) {

                center.y = (int) (center.y - (min + (mLineWidth / 2f) + bounds.height() + mTitleBottomMargin));

                // The text box ends at the title baseline and is 1.4 times its measured height
                // tall. Starting at 5% of the width centers the 90% box.
                int top = center.y - (int) (autofitTextView.getMeasuredHeight() * 1.4d);
                int left = (int) (getWidth() * 0.05);
                autofitTextView.layout(left, top, left + autofitTextView.getMeasuredWidth(), center.y);
                setTitleHeight(center.y);

                drawAutofitTextView(canvas, left, top, autofitTextView);

            } else {

                float subTitleWidth = paint.measureText(mValueSubTitle);
                Rect subTitleBounds = new Rect();
                text = mValueSubTitle;
                paint.getTextBounds(text, 0, text.length(), subTitleBounds);
                int heightVertical = subTitleBounds.height();

                center.y = (int) (center.y - (min + (mLineWidth / 2f) + bounds.height() + mTitleBottomMargin));
                canvas.drawText(mValueSubTitle, center.x - subTitleWidth / 2f, center.y, paint);


                // With a subtitle, the shrunk title's box ends 1.4 subtitle-heights above the
                // subtitle baseline and is 1.5 subtitle-heights tall.
                int bottom = (int) (center.y - heightVertical * 1.4f);
                int top = bottom - (int) (heightVertical * 1.50d);
                int left = (int) (getWidth() * 0.05);

                autofitTextView.layout(left, top, left + autofitTextView.getMeasuredWidth(), bottom);
                setTitleHeight(bottom);
                drawAutofitTextView(canvas, left, top, autofitTextView);

            }

        }


    }

    /**
     * View.draw paints at the view's own origin, so the canvas is moved to the box's top-left
     * corner first. Restoring afterwards keeps the shift from reaching the end caps drawn next.
     */
    private void drawAutofitTextView(Canvas canvas, float xCoord, float yCoord, AutofitTextView autofitTextView) {
        canvas.save();
        canvas.translate(xCoord, yCoord);
        autofitTextView.draw(canvas);
        canvas.restore();
    }

    public int getTitleHeight() {
        return titleHeight;
    }

    public void setTitleHeight(int titleHeight) {
        this.titleHeight = titleHeight;
    }

    /**
     * Draws two short horizontal strokes, 2 * mGaugeBorder thick, across the stroke ends at
     * center.y - mMinMaxTextSize. This closes the outline at both arc ends. Each stroke spans the
     * line width, from r + lineWidth / 2 to r - lineWidth / 2 from the center.
     */
    private void drawHalfCircleBottomborders(Canvas canvas) {

        Paint paint = new Paint();
        paint.setStrokeWidth(mGaugeBorder * 2L);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ContextCompat.getColor(getContext(), mGaugeBorderColor));

        Point left = calculateGaugeCenter(canvas);
        left.y -= mMinMaxTextSize;
        left.x -= (calculateGaugeRadius(canvas) + mLineWidth / 2f);

        Point right = calculateGaugeCenter(canvas);
        right.x = left.x;

        right.x += mLineWidth;
        right.y -= mMinMaxTextSize;

        Path path = new Path();
        path.moveTo(left.x, left.y);
        path.lineTo(right.x, right.y);

        // The Path gets a second moveTo, so both caps are separate segments drawn in one drawPath
        // call.
        left = calculateGaugeCenter(canvas);
        left.y -= mMinMaxTextSize;
        left.x += (calculateGaugeRadius(canvas) + mLineWidth / 2f);

        right = calculateGaugeCenter(canvas);
        right.x = left.x;

        right.x -= mLineWidth;
        right.y -= mMinMaxTextSize;


        path.moveTo(left.x, left.y);
        path.lineTo(right.x, right.y);


        canvas.drawPath(path, paint);


    }

    /////////CALCULATIONS

    private float calculateGaugeRadius(Canvas canvas) {

        // The raw radius is the smaller of the height and half the width, minus half the stroke
        // and the margin, times the percentage; the width is halved with integer division. For
        // example, with w=600, h=300, stroke 20, margin 10 and 0.9: (300-10-10)*0.9 = 252.
        double result = (Math.min(canvas.getHeight(), canvas.getWidth() / 2) - mLineWidth / 2f - mGaugeHorizontalMargin) * mMinMaxLabelHeightAsGaugeHeightPercentage;

        // Estimates whether the arc plus the title space fits. In the example, with the center y
        // at 270, title size 30 and title margin 10, the total is 30+252+36+10+10 = 338, which is
        // not less than 300, so the fallback is used.
        double drawStart = (canvas.getHeight() - calculateGaugeCenter(canvas).y + result + mTitleTextSize * 1.2 + mLineWidth / 2f + mTitleBottomMargin);

        double resul2;
        if (drawStart < canvas.getHeight()) {
            resul2 = result;

        } else {
            // The fallback shrinks the radius to whatever is left above the center after the title
            // space: in the example, 300 - (30+36+10+10) = 214.
            resul2 = canvas.getHeight() - (canvas.getHeight() - calculateGaugeCenter(canvas).y + mTitleTextSize * 1.2 + mLineWidth / 2f + mTitleBottomMargin);

        }
        return (float) resul2;
    }

    /**
     * Returns a new Point on each call: x is half the canvas width and y is the percentage of the
     * canvas height (0.9 of 300 gives 270).
     */
    private Point calculateGaugeCenter(Canvas canvas) {
        Point startPoint = new Point();
        startPoint.x = (canvas.getWidth() / 2);
        startPoint.y = (int) (canvas.getHeight() * mMinMaxLabelHeightAsGaugeHeightPercentage);
        return startPoint;
    }




    /////Widget////

    public void setCountersGauge(boolean countersGauge) {
        isCountersGauge = countersGauge;
    }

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
     * Takes a raw pixel value, unlike the setters below that take a dimension resource id.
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
     * Takes a dimension resource id and stores the resolved pixel size.
     */
    public void setmLineWidth(int mLineWidth) {
        this.mLineWidth = getContext().getResources().getDimension(mLineWidth);
        invalidate();
    }

    public void setmMaxValue(Double mMaxValue) {
        this.mMaxValue = mMaxValue;
        invalidate();
    }

    public void setmMinMaxLabelTopMargin(int mMinMaxLabelTopMargin) {
        this.mMinMaxLabelTopMargin = getContext().getResources().getDimension(mMinMaxLabelTopMargin);
        invalidate();
    }

    /**
     * Raw pixels; this moves both the label size and the height of the arc ends.
     */
    public void setmMinMaxTextSize(long mMinMaxTextSize) {
        this.mMinMaxTextSize = mMinMaxTextSize;
        invalidate();
    }

    public void setmTitleBottomMargin(int mTitleBottomMargin) {
        this.mTitleBottomMargin = getContext().getResources().getDimension(mTitleBottomMargin);
        invalidate();
    }

    public void setmTitleTextSize(int mTitleTextSize) {
        this.mTitleTextSize = getContext().getResources().getDimension(mTitleTextSize);
        invalidate();
    }

    public void setmValueDescriptionTextSize(int mValueDescriptionTextSize) {
        this.mValueDescriptionTextSize = (double) getContext().getResources().getDimension(mValueDescriptionTextSize);
        invalidate();
    }

    public void setmValueDescriptionTextSizeScale(Float mValueDescriptionTextSizeScale) {
        this.mValueDescriptionTextSizeScale = mValueDescriptionTextSizeScale;
        invalidate();
    }

    public void setmValueTextSize(int mValueTextSize) {
        this.mValueTextSize = getContext().getResources().getDimension(mValueTextSize);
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
     * Changes both the center height and the radius scale at once.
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
     * Does not call invalidate; the new floor applies on the next redraw.
     */
    public void setZeroValueProgress(Double zeroValueProgress) {
        this.zeroValueProgress = zeroValueProgress;
    }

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

    public void setmValueDescriptionType(String mValueDescriptionType) {
        this.mValueDescriptionType = mValueDescriptionType;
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

    public void setmValueTitle(String mValueTitle) {
        this.mValueTitle = mValueTitle;
        invalidate();
    }

    public void setmValueSubTitle(String mValueSubTitle) {
        this.mValueSubTitle = mValueSubTitle;
        invalidate();
    }

    /**
     * Passing null makes the center text show mValue again.
     */
    public void setmVisibleValue(Double mVisibleValue) {
        this.mVisibleValue = mVisibleValue;
        invalidate();
    }

    /**
     * Replacing the formatter changes the center, min and max labels together.
     */
    public void setValueFormatter(DecimalFormat valueFormatter) {
        this.valueFormatter = valueFormatter;
        invalidate();
    }

    public DecimalFormat getValueFormatter() {
        return valueFormatter;
    }
}
