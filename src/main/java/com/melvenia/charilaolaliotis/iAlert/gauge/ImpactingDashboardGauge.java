/*
 * Draws a half-circle gauge as an Android View: a border arc, coloured range segments, a
 * triangular score marker, a value text, min/max labels, a title and a description under the arc.
 * The state field decides which of these layers onDraw paints. setState copies range angles,
 * colours and summary-score data from ImpactingRangeManager, which also supplies the unregistered
 * ranges used for Error and NoData. Every drawing helper recomputes its geometry from the canvas
 * through calculateGaugeCenter and calculateGaugeRadius, so the layout follows the canvas size.
 * Most setters call invalidate; setState, setmValue, setmValueDescription and
 * setmValueTextSizeFactor do not, so the caller must trigger a redraw after them.
 */
package com.melvenia.charilaolaliotis.iAlert.gauge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.gauge.models.ImpactingRangeManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

/**
 * The constructors must run configure before the first draw, because the drawing code unboxes
 * mLineWidth, mValueTextSize and the other Float and Double fields without null checks.
 */
public class ImpactingDashboardGauge extends View {

    protected List<Integer> mGaugeBackgroundColor;
    /**
     * Holds a colour resource id, not a colour. It is resolved with ContextCompat.getColor at draw
     * time.
     */
    protected int mGaugeBorderColor;
    /**
     * Used as a multiplier. Range strokes are mLineWidth minus 4 times this value, and the marker
     * and end-cap strokes are twice it. At the default 0, those strokes are hairlines.
     */
    protected long mGaugeBorder;
    /**
     * Stroke width in pixels, read from a dimension resource. It also pads the text boxes and the
     * title position.
     */
    protected Float mLineWidth;
    /**
     * Side length in pixels of the equilateral score marker. It also narrows the value-text boxes.
     */
    protected Float mArrowSideWidth;
    /**
     * Pixels subtracted from the radius candidate in calculateGaugeRadius.
     */
    protected long mGaugeHorizontalMargin;
    protected String mValueDescription; //Value to be displayed in the very bottom
    protected String mValue = ""; //Value to be displayed inside the gauge - could be string
    protected String mMinMaxFontName = "BlenderPro-Book"; // Default font for min max values
    /**
     * Shown through valueFormatter under the left end of the arc. When null, drawMinText draws
     * nothing.
     */
    protected Double mStartValue; //Start value
    /**
     * Shown through valueFormatter under the right end of the arc. When null, drawMaxText draws
     * nothing.
     */
    protected Double mMaxValue; //Max value
    protected Double mVisibleValue; //Value to be displayed
    protected int mGaugeColor;
    protected Boolean mMinValueHidden = false; //Whether the min value should be hidden or not
    protected Boolean mMaxValueHidden = false; //Whether the max value should be hidden or not
    protected Float mValueTextSize; //Value to be displayed size
    /**
     * Multiplies the measured text heights in drawValueTextAtCompleted, both for the height limit
     * and for the laid-out box.
     */
    protected Float mValueTextSizeFactor;
    protected int mValueTextColor; //Value to be displayed color
    protected double summaryScore;
    /**
     * Degrees along the arc from its left end, where 0 is the left end, 90 the top and 180 the
     * right end. A value of exactly 0 suppresses the marker.
     */
    protected double summaryScoreAngle;
    /**
     * A colour int used directly by Paint, unlike the resource-id colour fields. Until
     * setState(Complete) copies it, it stays 0, which as ARGB is fully transparent.
     */
    protected int summaryScoreTriangleColor;
    /**
     * Index into anglesForRanges of the range that holds the summary score.
     */
    protected int summaryScoreTriangleColorIndex;
    protected boolean isUnregistered;
    protected String mValueFontName; //Value font name
    protected String mTitleFontName; //Title font name
    /**
     * Fraction of the canvas height at which the gauge centre sits. It also scales the radius
     * candidate in calculateGaugeRadius.
     */
    protected Double mMinMaxLabelHeightAsGaugeHeightPercentage; // Min Max label height off the diameter of the gauge
    /**
     * Used both as the min/max label text size and as a vertical offset. The arc, marker, end caps
     * and value boxes are all drawn mMinMaxTextSize pixels above the centre point.
     */
    protected long mMinMaxTextSize;
    protected Float mMinMaxLabelTopMargin;
    protected Float mTitleTextSize;
    protected Float mTitleBottomMargin;
    protected String mValueTitle; //Title
    protected State state;
    /**
     * Sweep angles in degrees, drawn one after another from the left end. The last entry is not
     * read; its segment always runs up to 180 degrees in total.
     */
    protected List<Float> anglesForRanges;
    /**
     * Colour ints parallel to anglesForRanges. There must be at least as many entries as there are
     * angles.
     */
    protected List<Integer> originalColors;
    /**
     * Display density. Only scaledToPixel reads it.
     */
    private float scale;
    /**
     * Always shows two fraction digits and one to six integer digits. For example, 12 formats as
     * 12.00 and 0 as 0.00 in a locale that uses a dot as the decimal separator.
     */
    protected DecimalFormat valueFormatter;
    protected Double mValueDescriptionTextSize; //Value to be displayed size
    protected String mValueDescriptionFontName;//Value to be displayed fontname
    protected int mValueDescriptionTextColor; //Value to be displayed color

    public ImpactingDashboardGauge(final Context context) {
        super(context);
        valueFormatter = new DecimalFormat();
        valueFormatter.setMaximumFractionDigits(2);
        valueFormatter.setMinimumFractionDigits(2);
        valueFormatter.setMaximumIntegerDigits(6);
        valueFormatter.setMinimumIntegerDigits(1);
        // configure reads the registration status and several resources, and it fills every field
        // that onDraw unboxes.
        configure();
    }

    public ImpactingDashboardGauge(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        valueFormatter = new DecimalFormat();
        valueFormatter.setMaximumFractionDigits(2);
        valueFormatter.setMinimumFractionDigits(2);
        valueFormatter.setMaximumIntegerDigits(6);
        valueFormatter.setMinimumIntegerDigits(1);
        configure();
        // In the layout editor, the gauge gets a sample max value and title so the preview has
        // something to show.
        if (isInEditMode()) {
            mValue = "";
            mMaxValue = 200d;
            mValueTitle = "Sample Title";
            invalidate();
        }
    }

    /**
     * onDraw maps the states as follows. Initial shows only the frame, labels and title.
     * InProgress adds the centred value text. UnRegistered, Error and NoData add the ranges and a
     * value text in mValueTextColor. Complete adds the ranges, the marker and the value text in
     * the marker colour.
     */
    public static enum State {
        Initial,
        UnRegistered,
        NoData,
        InProgress,
        Complete,
        Error
    }

    /**
     * Sets the defaults for sizes, fonts and colours. It also picks the range data once, from the
     * registration status held by ImpactingRangeManager.
     */
    private void configure() {
        // In edit mode, the density and value text size are fixed numbers rather than values from
        // the display metrics and dimension resources.
        if (!isInEditMode()) {
            scale = getResources().getDisplayMetrics().density;

            mValueTextSize = getContext().getResources().getDimension(R.dimen.gauge_value_text_size);
            mValueTextSizeFactor = 1.4f;
        } else {
            scale = 1;
            mValueTextSize = 12f;
            mValueTextSizeFactor = 1.4f;
        }

        mMaxValue = 12d;
        mStartValue = 0d;
        mValueTitle = getContext().getResources().getString(R.string.gauge_title_horizontal);
        mValueDescription = "";
        // These colour fields store resource ids, which are resolved only when drawing.
        mValueDescriptionTextColor = R.color.default_value_desc_color;
        // Derived once from the value size. Here 0.90 × 12 = 10.8 in edit mode, and later
        // setmValueTextSize calls do not update it. drawTitle uses this size for the title.
        mValueDescriptionTextSize = 0.90d * mValueTextSize.floatValue();
        mValueDescriptionFontName =  "BlenderPro-Book";

        state = State.Initial;
        // Unregistered users also start in the UnRegistered state, so the very first draw already
        // shows the unregistered ranges and the value text.
        isUnregistered = ImpactingRangeManager.isIsUnregistered();
        if (!isUnregistered) {
            anglesForRanges = ImpactingRangeManager.getAnglesForRanges();
            originalColors = ImpactingRangeManager.getOriginalColors();
            mValueTextColor = R.color.default_value_color;
        } else {
            state = State.UnRegistered;
            anglesForRanges = ImpactingRangeManager.getAnglesForUnregisteredRanges();
            originalColors = ImpactingRangeManager.getOriginalColorsForUnregistered();
            mValueTextColor = R.color.opaque_blue;
        }

        mGaugeBackgroundColor = new ArrayList<>();
        mGaugeBorderColor = R.color.gauge_border_color;
        mGaugeColor = R.color.gauge_green_color;
        mGaugeBorder = 0;
        mLineWidth = getContext().getResources().getDimension(R.dimen.gauge_line_width);
        mArrowSideWidth = getContext().getResources().getDimension(R.dimen.impacting_arrow_side_width);
        mGaugeHorizontalMargin = (long) getContext().getResources().getDimension(R.dimen.gauge_hor_marg);
        mValueFontName = "BlenderPro-Book";
        mMinMaxLabelHeightAsGaugeHeightPercentage = 0.90d;
        mMinMaxTextSize = (long) getContext().getResources().getDimension(R.dimen.gauge_min_max_text_size);
        mMinMaxLabelTopMargin = getContext().getResources().getDimension(R.dimen.gauge_min_max_top_margin);
        mTitleTextSize = getContext().getResources().getDimension(R.dimen.gauge_title_text_size);
        mTitleFontName = "BlenderPro-Book";
        mTitleBottomMargin = getContext().getResources().getDimension(R.dimen.gauge_title_bottom_margin);
    }

    /**
     * Only Complete, Error and NoData refresh data; the other states keep the current lists and
     * text colour. Complete does not reset mValueTextColor, so the min/max labels keep a colour
     * set earlier by Error or NoData.
     */
    public void setState(State state) {
        this.state = state;

        // Complete re-reads the registered ranges and the summary score, whose angle and colour
        // the marker and value text need.
        if (state == State.Complete) {
            anglesForRanges = ImpactingRangeManager.getAnglesForRanges();
            originalColors = ImpactingRangeManager.getOriginalColors();
            summaryScore = ImpactingRangeManager.getSummaryScore();
            summaryScoreAngle = ImpactingRangeManager.getSummaryScoreAngle();
            summaryScoreTriangleColor = ImpactingRangeManager.getSummaryScoreTriangleColor();
            summaryScoreTriangleColorIndex = ImpactingRangeManager.getSummaryScoreTriangleColorIndex();
        } else if (state == State.Error) {
            anglesForRanges = ImpactingRangeManager.getAnglesForUnregisteredRanges();
            originalColors = ImpactingRangeManager.getOriginalColorsForUnregistered();
            mValueTextColor = R.color.gauge_red;
        } else if (state == State.NoData) {
            anglesForRanges = ImpactingRangeManager.getAnglesForUnregisteredRanges();
            originalColors = ImpactingRangeManager.getOriginalColorsForUnregistered();
            mValueTextColor = R.color.back_border;
        }
    }


    /**
     * Layers are painted in order, so later ones cover earlier ones. Ranges cover the border arc,
     * the marker covers the ranges, and the end caps are drawn last over the arc ends.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawHalfCircleBorder(canvas);
        if (state != State.Initial && state != State.InProgress) {
            drawImpactingRanges(canvas);

            if (state == State.Complete) {
                drawImpactingTriangle(canvas);
            }
        }

        if (state == State.UnRegistered || state == State.Error || state == State.NoData) {
            drawValueTextForUnregisteredOrError(canvas);

        } else {
            if (state != State.Initial) {
                drawValueTextAtCompleted(canvas);
            }
        }

        drawTextBelowArc(canvas);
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
     * Paints the upper half of an oval whose vertical centre is centre.y − mMinMaxTextSize. The
     * oval is 2·radius wide and 2·(radius + mMinMaxLabelTopMargin) tall, so the top of the arc
     * rises above a true circle.
     */
    private void drawHalfCircleBorder(Canvas canvas) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ContextCompat.getColor(getContext(), mGaugeBorderColor));
        paint.setStrokeWidth(mLineWidth);

        RectF rectF = new RectF();
        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        rectF.set(center.x - radius,
                center.y - radius - mMinMaxLabelTopMargin - mMinMaxTextSize,
                center.x + radius,
                center.y + radius + mMinMaxLabelTopMargin + (-mMinMaxTextSize));

        // Android arc angles run clockwise from three o'clock. A start of 0 with a sweep of −180
        // therefore traces from the right end over the top to the left end.
        canvas.drawArc(rectF, 0, -180, false, paint);
        paint.setColor(Color.RED);
    }

    /**
     * Draws each range as a segment of the same oval as the border, so the segments sit exactly on
     * it.
     */
    private void drawImpactingRanges(Canvas canvas) {

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mLineWidth - 4 * mGaugeBorder);
        paint.setAntiAlias(true);

        RectF rectF = new RectF();
        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);

        rectF.set(center.x - radius,
                center.y - radius - mMinMaxLabelTopMargin - mMinMaxTextSize,
                center.x + radius,
                center.y + radius + mMinMaxLabelTopMargin + (-mMinMaxTextSize));

        List<Float> angles = anglesForRanges;
        List<Integer> colors = originalColors;
        // If either list is empty, no ranges are drawn.
        if (!angles.isEmpty() && !colors.isEmpty()) {
            int numberOfAngles = angles.size();
            float totalAngle = 0;
            for (int index=0; index<numberOfAngles; ++index) {
                //get color of each range
                if (state == State.Complete) {
                    // The local colors is the same list as originalColors, so both branches paint
                    // each range in its own colour.
                    if (index != summaryScoreTriangleColorIndex) {
                        paint.setColor(colors.get(index));
                    } else {
                        paint.setColor(originalColors.get(index));
                    }
                } else {
                    paint.setColor(colors.get(index));
                }

                float currentAngle = angles.get(index);
                // The last segment ignores its own angle and sweeps to 180 degrees. For example,
                // angles 60, 60, 50 give segments 180–240, 240–300 and 300–360, so rounding in the
                // angles never leaves a gap or an overshoot.
                if (index != (numberOfAngles - 1)) {
                    canvas.drawArc(rectF, 180f + totalAngle, currentAngle, false, paint);
                } else {
                    canvas.drawArc(rectF, 180f + totalAngle, 180f - totalAngle, false, paint);
                }

                totalAngle += currentAngle;
            }
        }
    }

    /**
     * Places an equilateral triangle with its tip on the arc and its base pointing toward the
     * centre. point1 is the tip, and point3 and point2 are the base corners, each mArrowSideWidth
     * away.
     */
    private void drawImpactingTriangle(Canvas canvas) {

        if (summaryScoreAngle == 0) {
            return;
        }

        //Find the gauge center, shifted up by the min/max text size
        Point center = calculateGaugeCenter(canvas);
        // Moves the centre up to match the vertical centre of the drawn arc, where the arc's left
        // and right ends lie.
        center.y = (int)(center.y - mMinMaxTextSize);

        // The tip lies on a circle at the inner edge of the stroke, as measured at the arc's ends.
        float radius = calculateGaugeRadius(canvas) - (mLineWidth / 2);

        Point point1 = new Point();
        Point point2 = new Point();
        Point point3 = new Point();

        // From the top to the right end, the angle is taken from the right end instead. For
        // example, 135 becomes 45, and cos(45) is added to centre.x.
        if (summaryScoreAngle >= 90) {
            //new angle
            double newAngle = 180.0f - summaryScoreAngle;

            // Both branches compute the same point3. At newAngle 60 each gives point1 + (0, side),
            // straight below the tip.
            if (newAngle <= 60) {
                point1.x = center.x + (int)(radius * Math.cos(Math.toRadians(newAngle)));
                point1.y = center.y - (int)(radius * Math.sin(Math.toRadians(newAngle)));

                point3.x = point1.x - (int)(mArrowSideWidth * Math.sin(Math.toRadians(90 - newAngle - 30)));
                point3.y = point1.y + (int)(mArrowSideWidth * Math.cos(Math.toRadians(90 - newAngle - 30)));
            } else {
                point1.x = center.x + (int)(radius * Math.cos(Math.toRadians(newAngle)));
                point1.y = center.y - (int)(radius * Math.sin(Math.toRadians(newAngle)));

                point3.x = point1.x + (int)(mArrowSideWidth * Math.sin(Math.toRadians(newAngle - 60)));
                point3.y = point1.y + (int)(mArrowSideWidth * Math.cos(Math.toRadians(newAngle - 60)));
            }

            // point2 is the third corner, 60 degrees from point3 around the tip. The int casts
            // truncate, so the corners can be off by a pixel.
            point2.x = point3.x - (int)(mArrowSideWidth * Math.cos(Math.toRadians(180 - (newAngle + 30) - 60)));
            point2.y = point3.y - (int)(mArrowSideWidth * Math.sin(Math.toRadians(180 - (newAngle + 30) - 60)));

        } else {
            // On the left quarter, the angle is measured from the left end. At 90, point3 = point1
            // + (0.5·side, 0.87·side) and point2 = point3 − (side, 0), which forms a triangle
            // pointing straight up.
            point1.x = center.x - (int)(radius * Math.cos(Math.toRadians(summaryScoreAngle)));
            point1.y = center.y - (int)(radius * Math.sin(Math.toRadians(summaryScoreAngle)));

            point3.x = point1.x + (int)(mArrowSideWidth * Math.sin(Math.toRadians(90 - summaryScoreAngle + 30)));
            point3.y = point1.y + (int)(mArrowSideWidth * Math.cos(Math.toRadians(90 - summaryScoreAngle + 30)));

            point2.x = point3.x - (int)(mArrowSideWidth * Math.cos(Math.toRadians(60 - (summaryScoreAngle - 30))));
            point2.y = point3.y + (int)(mArrowSideWidth * Math.sin(Math.toRadians(60 - (summaryScoreAngle - 30))));
        }

        Paint paint = new Paint();
        // Outlines the filled triangle with the same stroke width as the end caps.
        paint.setStrokeWidth(mGaugeBorder * 2);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(summaryScoreTriangleColor);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(point1.x, point1.y);
        path.lineTo(point3.x, point3.y);
        path.lineTo(point2.x, point2.y);
        path.close();

        //Draw it
        canvas.drawPath(path, paint);
    }

    /**
     * Draws mValue, with null treated as empty, in mValueTextColor. The text is bottom-aligned
     * just above the line joining the arc's ends.
     */
    private void drawValueTextForUnregisteredOrError(Canvas canvas) {

        String regUnreg = mValue;
        if (regUnreg == null) {
            regUnreg = "";
        }

        Paint paint = new Paint();
        int textcolor = ContextCompat.getColor(getContext(), mValueTextColor);
        paint.setColor(textcolor);
        // Loads the font from assets/fonts/<name>.ttf on every draw.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueFontName + ".ttf");
        paint.setTypeface(typeface);
        paint.setTextSize(mValueTextSize);
        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        Rect bounds = new Rect();
        float valueWidth = paint.measureText(regUnreg);

        // The text counts as too wide when half its width exceeds the inner radius. For example,
        // with radius 200, line width 20 and text width 400, 200 > 180, so a box 360 wide starting
        // at centre.x − 180 is used and autofit may shrink the text down to size 10.
        if (radius - 1.0 * mLineWidth.floatValue() < valueWidth / 2) {

            center.x = (int) (center.x - (radius - 1.0 * mLineWidth.floatValue()));

            paint.getTextBounds(regUnreg, 0, regUnreg.length(), bounds);

            AutofitTextView target = new AutofitTextView( getContext() );
            target.setTextColor(textcolor);
            target.setTypeface(typeface);
            target.setSizeToFit();
            target.setMaxLines( 1 );
            target.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM );
            target.setMaxTextSize( mValueTextSize.floatValue() );
            target.setMinTextSize( 10 );
            target.setText( regUnreg );
            // The height limit is 1.4 times the unshrunk text's bounds height, so autofit must
            // shrink the text to fit the width rather than wrap it.
            target.measure( View.MeasureSpec.makeMeasureSpec( (int)((radius - 1.0 * mLineWidth.floatValue()) * 2), View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( (int)(bounds.height() * 1.4), View.MeasureSpec.AT_MOST ) );

            // The box ends at the line joining the arc's ends. It is 1.4 times the measured
            // height, and with bottom gravity the text sits at its bottom.
            int topLayout = center.y - (int)mMinMaxTextSize - (int)(target.getMeasuredHeight() * 1.4 );
            int bottomLayout = center.y - (int)mMinMaxTextSize;
            int rightLayout = center.x + target.getMeasuredWidth();
            target.layout( center.x, topLayout, rightLayout, bottomLayout );
            drawAutofitTextView(canvas, center.x, topLayout, target);

        } else {

            // Narrow text gets a box exactly as wide as the text, centred on the gauge.
            center.x = (int) (center.x - valueWidth / 2);

            paint.getTextBounds(regUnreg, 0, regUnreg.length(), bounds);

            AutofitTextView target = new AutofitTextView( getContext() );
            target.setTextColor(textcolor);
            target.setTypeface(typeface);
            target.setSizeToFit();
            target.setMaxLines( 1 );
            target.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM );
            target.setMaxTextSize( mValueTextSize.floatValue() );
            target.setMinTextSize( 10 );
            target.setText( regUnreg );
            target.measure( View.MeasureSpec.makeMeasureSpec( (int) valueWidth, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( (int) (bounds.height() * 1.4), View.MeasureSpec.AT_MOST ) );

            int topLayout = center.y - (int)mMinMaxTextSize - (int)(target.getMeasuredHeight() * 1.4 );
            int bottomLayout = center.y - (int)mMinMaxTextSize;
            int rightLayout = center.x + target.getMeasuredWidth();
            target.layout( center.x, topLayout, rightLayout, bottomLayout );
            drawAutofitTextView(canvas, center.x, topLayout, target);
        }
    }

    /**
     * View.draw paints in the view's own coordinates, so the canvas is moved to the view's place
     * first. save/restore keep that shift from affecting later drawing.
     */
    private void drawAutofitTextView(Canvas canvas, float left, float top, TextView target)
    {
        canvas.save();
        canvas.translate( left, top );
        target.draw(canvas);
        canvas.restore();
    }

    private Bitmap loadBitmapFromView(View v) {
        // Returns a blank bitmap the size of the view's last measure; the view is not drawn into
        // it. Bitmap.createBitmap throws if that width or height is 0.
        Bitmap b = Bitmap.createBitmap( v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        return b;
    }

    private void drawValueText(Canvas canvas) {
        String value = mValue;
        // The value is replaced by an empty string only when both mValue and mVisibleValue are
        // null.
        if (value == null) {
            if (mVisibleValue == null)
                value = "";
        }

        Paint paint = new Paint();
        paint.setColor(summaryScoreTriangleColor);
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueFontName + ".ttf");
        paint.setTypeface(typeface);
        paint.setTextSize(mValueTextSize);
        float valueWidth = paint.measureText(value);
        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        Rect bounds = new Rect();

        // The width threshold also subtracts two marker sides, so text stays clear of the marker.
        if (radius - 0.5 * mLineWidth.floatValue() - 2 * mArrowSideWidth.floatValue() < valueWidth / 2) {

            center.x = (int) (center.x - (radius - 0.5 * mLineWidth.floatValue() - 2 * mArrowSideWidth.floatValue()));

            paint.getTextBounds(value, 0, value.length(), bounds);

            AutofitTextView target = new AutofitTextView( getContext() );
            target.setTextColor(summaryScoreTriangleColor);
            target.setTypeface(typeface);
            target.setSizeToFit();
            target.setMaxLines( 1 );
            target.setGravity( Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL );
            target.setMaxTextSize( mValueTextSize.floatValue() );
            target.setMinTextSize( 10 );
            target.setText( value );
            target.measure( View.MeasureSpec.makeMeasureSpec( (int)((radius - 0.5 * mLineWidth.floatValue() - 2 * mArrowSideWidth.floatValue()) * 2), View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( bounds.height(), View.MeasureSpec.AT_MOST ) );

            // The box top lies 0.4 radius plus 1.3 text heights above the centre.
            int top = (int)(center.y - radius * 0.4 - bounds.height() * 1.3);
            int right = center.x + target.getMeasuredWidth();
            int bottom = (int)(target.getMeasuredHeight() * 1.4) + top;
            target.layout( center.x, top, right, bottom );
            drawAutofitTextView(canvas, center.x, top, target);

        } else {

            center.x = (int) (center.x - valueWidth / 2);

            paint.getTextBounds(value, 0, value.length(), bounds);
            // Without a box, the baseline sits 0.4 radius plus half a text height above the
            // centre.
            center.y = (int) (center.y - (radius * 0.4 + (bounds.height() / 2)));

            canvas.drawText(value, center.x, center.y, paint);
        }
    }

    /**
     * Always lays the value text out in a fixed box centred between the arc ends, whatever the
     * text length, using the summary marker colour.
     */
    private void drawValueTextAtCompleted(Canvas canvas) {
        String value = mValue;
        if (value == null) {
            value = "";
        }

        Paint paint = new Paint();
        paint.setColor(summaryScoreTriangleColor);
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueFontName + ".ttf");
        paint.setTypeface(typeface);
        paint.setTextSize(mValueTextSize);
        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        Rect bounds = new Rect();

        // Left edge of the box. Its half-width is the radius minus 0.8 line widths and one marker
        // side.
        center.x = (int) (center.x - (radius - 0.8 * mLineWidth.floatValue() - 1.0 * mArrowSideWidth.floatValue()));

        paint.getTextBounds(value, 0, value.length(), bounds);

        AppCompatTextView target = new AppCompatTextView( getContext() );
        // Uniform autosizing picks the largest size from 10 to 30 sp, in 1 sp steps, that fits the
        // measured box. mValueTextSize here only sizes the Paint used for the bounds.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(target, 10, 30, 1, TypedValue.COMPLEX_UNIT_SP);
        target.setTextColor(summaryScoreTriangleColor);
        target.setTypeface(typeface);
        target.setMaxLines( 1 );
        target.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM );
        target.setText(value);
        // The height limit is the text bounds height times mValueTextSizeFactor, with 1.4 as the
        // default.
        target.measure( View.MeasureSpec.makeMeasureSpec( (int)((radius - 0.8 * mLineWidth.floatValue() - 1.0 * mArrowSideWidth.floatValue()) * 2), View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( (int)(bounds.height() * mValueTextSizeFactor), View.MeasureSpec.AT_MOST ) );

        // The bottom is the line joining the arc's ends. The top is the measured height times the
        // same factor above it.
        int topLayout = center.y - (int)mMinMaxTextSize - (int)(target.getMeasuredHeight() * mValueTextSizeFactor );
        int bottomLayout = center.y - (int)mMinMaxTextSize;
        int rightLayout = center.x + target.getMeasuredWidth();
        target.layout( center.x, topLayout, rightLayout, bottomLayout );
        drawAutofitTextView(canvas, center.x, topLayout, target);
    }

    /**
     * Puts mValueDescription under the arc, in a box that spans the arc's outer width. A null
     * description draws nothing; an empty one is still laid out.
     */
    private void drawTextBelowArc(Canvas canvas) {
        if (mValueDescription == null)
            return;

        Paint paint = new Paint();
        int textcolor = ContextCompat.getColor(getContext(), mValueDescriptionTextColor);
        paint.setColor(textcolor);
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf");
        paint.setTypeface(typeface);
        // This Paint size is only used to measure the text and decide between one and two lines.
        // The drawn size comes from autosizing between 12 and 16 sp.
        paint.setTextSize(0.98f * mMinMaxTextSize);
        float valueWidth = paint.measureText(mValueDescription);
        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        Rect bounds = new Rect();

        // Text no wider than the box, measured at that Paint size, gets a single line.
        if (radius + 0.9 * mLineWidth.floatValue() >= valueWidth / 2) {

            center.x = (int) (center.x - (radius + 0.9 * mLineWidth.floatValue()));

            paint.getTextBounds(mValueDescription, 0, mValueDescription.length(), bounds);

            AppCompatTextView target = new AppCompatTextView( getContext() );
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(target, 12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            target.setTextColor(textcolor);
            target.setTypeface(typeface);
            target.setMaxLines( 1 );
            target.setGravity( Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL );
            target.setText(mValueDescription);
            target.measure( View.MeasureSpec.makeMeasureSpec( (int)((radius + 0.9 * mLineWidth.floatValue()) * 2), View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( (int)(bounds.height() * 2.6), View.MeasureSpec.AT_MOST ) );

            // The box starts mMinMaxLabelTopMargin below the centre, minus one label size.
            int topLayout = (int)(center.y + mMinMaxLabelTopMargin - 1.0 * mMinMaxTextSize);
            int bottomLayout = topLayout + target.getMeasuredHeight();
            int rightLayout = center.x + target.getMeasuredWidth();
            target.layout( center.x, topLayout, rightLayout, bottomLayout );
            drawAutofitTextView(canvas, center.x, topLayout, target );
        } else {
            center.x = (int) (center.x - (radius + 0.9 * mLineWidth.floatValue()));

            paint.getTextBounds(mValueDescription, 0, mValueDescription.length(), bounds);

            AppCompatTextView target = new AppCompatTextView( getContext() );
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(target, 12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            target.setTextColor(textcolor);
            target.setTypeface(typeface);
            // Wider text may wrap to two lines. The 2.6 text-height limit leaves room for them.
            target.setMaxLines( 2 );
            target.setGravity( Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL );
            target.setText(mValueDescription);
            target.measure( View.MeasureSpec.makeMeasureSpec( (int)((radius + 0.9 * mLineWidth.floatValue()) * 2), View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( (int)(bounds.height() * 2.6), View.MeasureSpec.AT_MOST ) );

            int topLayout = (int)(center.y + mMinMaxLabelTopMargin - 1.0 * mMinMaxTextSize);
            int bottomLayout = topLayout + target.getMeasuredHeight();

            int height = canvas.getHeight();
            // If the box would reach the bottom of the canvas, it is moved up so its bottom sits
            // at 98% of the height. For example, with height 500, top 460 and measured height 60,
            // the bottom of 520 becomes 490 and the top 430.
            if (bottomLayout < height) {
                int rightLayout = center.x + target.getMeasuredWidth();
                target.layout( center.x, topLayout, rightLayout, bottomLayout );
                drawAutofitTextView( canvas, center.x, topLayout, target );
            } else {
                bottomLayout = (int)(height * 0.98);
                topLayout = bottomLayout - target.getMeasuredHeight();
                int rightLayout = center.x + target.getMeasuredWidth();
                target.layout( center.x, topLayout, rightLayout, bottomLayout );
                drawAutofitTextView( canvas, center.x, topLayout, target );
            }
        }
    }

    /**
     * Cuts text into pieces of length size, with a shorter last piece; for example, "abcdefg" with
     * size 3 gives abc, def, g. Empty text gives an empty list, and a size of 0 throws
     * ArithmeticException in the capacity division.
     */
    private List<String> splitEqually(String text, int size) {
        // Give the list the right capacity to start with.
        List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

        for (int start = 0; start < text.length(); start += size) {
            ret.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return ret;
    }

    /**
     * Converts dp to pixels and adds 0.5 so that a later int cast rounds to the nearest value. For
     * example, 10 at density 2 gives 20.5, which casts to 20.
     */
    private Double scaledToPixel(double scale) {
        return (scale * this.scale) + 0.5;
    }

    private void drawMinText(Canvas canvas) {

        if (mStartValue == null) {
            return;
        }

        String text = valueFormatter.format(mStartValue);
        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), mValueTextColor));
        paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mMinMaxFontName + ".ttf"));
        paint.setTextSize(mMinMaxTextSize);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Centres the label under the arc's left end. bounds.width() / 2 is an int division.
        center.x = (int) (center.x - (radius + bounds.width() / 2));
        // The arc ends lie at centre.y − mMinMaxTextSize, so a label of that size with its
        // baseline at centre.y + mMinMaxLabelTopMargin sits under them, about a top margin lower.
        center.y = (int) (center.y + mMinMaxLabelTopMargin);

        canvas.drawText(text, center.x, center.y, paint);
    }

    private void drawMaxText(Canvas canvas) {
        if (mMaxValue == null) {
            return;
        }

        String maxText = valueFormatter.format(mMaxValue);

        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), mValueTextColor));

        paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mMinMaxFontName + ".ttf"));
        paint.setTextSize(mMinMaxTextSize);

        Rect bounds = new Rect();
        paint.getTextBounds(maxText, 0, maxText.length(), bounds);

        // Centres the label under the arc's right end, mirroring drawMinText.
        center.x = (int) (center.x + (radius - bounds.width() / 2));
        center.y = (int) (center.y + mMinMaxLabelTopMargin);

        canvas.drawText(maxText, center.x, center.y, paint);
    }

    /**
     * Styles the title with the description colour, font and text size fields, and centres it
     * horizontally above the arc.
     */
    private void drawTitle(Canvas canvas) {

        if (mValueTitle == null) {
            return;
        }

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
        paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf"));
        paint.setTextSize(mValueDescriptionTextSize.floatValue());

        float valueWidth = paint.measureText(mValueTitle);

        float radius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);

        center.x = (int) (center.x - valueWidth / 2);

        Rect bounds = new Rect();
        paint.getTextBounds(mValueTitle, 0, mValueTitle.length(), bounds);

        // Lifts the baseline by the radius, half the stroke, the text height and the bottom margin
        // above the gauge centre.
        center.y = (int) (center.y - (radius + mLineWidth / 2 + bounds.height() + mTitleBottomMargin));

        canvas.drawText(mValueTitle, center.x, center.y, paint);

    }

    /**
     * Draws short horizontal caps across the stroke at both arc ends. These close off the arc and
     * the range segments.
     */
    private void drawHalfCircleBottomborders(Canvas canvas) {

        Paint paint = new Paint();
        paint.setStrokeWidth(mGaugeBorder * 2);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ContextCompat.getColor(getContext(), mGaugeBorderColor));

        Point point1 = calculateGaugeCenter(canvas);
        // Each cap lies on the line joining the arc's ends and runs from the outer edge of the
        // stroke inward by one mLineWidth. The left cap runs from centre.x − radius − lineWidth/2
        // to centre.x − radius + lineWidth/2.
        point1.y = (int)(point1.y - mMinMaxTextSize);
        point1.x = (int)(point1.x - (calculateGaugeRadius(canvas) + mLineWidth / 2));

        Point point2 = calculateGaugeCenter(canvas);
        point2.x = point1.x;
        point2.x = (int)(point2.x + mLineWidth);
        point2.y = (int)(point2.y - mMinMaxTextSize);

        //Left border
        Path path = new Path();
        path.moveTo(point1.x, point1.y);
        path.lineTo(point2.x, point2.y);

        Point point3 = calculateGaugeCenter(canvas);
        point3.y = (int)(point3.y - mMinMaxTextSize);
        // The right cap mirrors the left one, from the outer edge at centre.x + radius +
        // lineWidth/2 inward by one mLineWidth.
        point3.x = (int)(point3.x + (calculateGaugeRadius(canvas) + mLineWidth / 2));

        Point point4 = calculateGaugeCenter(canvas);
        point4.x = point3.x;
        point4.x = (int)(point4.x - mLineWidth);
        point4.y = (int)(point4.y - mMinMaxTextSize);

        //Right border
        path.moveTo(point3.x, point3.y);
        path.lineTo(point4.x, point4.y);

        canvas.drawPath(path, paint);
    }

    /**
     * First tries the largest radius that fits half the width, scaled by the height fraction. If
     * that radius plus the space below the centre and the title allowance would overflow the
     * canvas, it uses whatever height is left. There is no lower bound, so a very small canvas can
     * give a zero or negative radius.
     */
    private float calculateGaugeRadius(Canvas canvas) {
        // Uses the smaller of the height and half the width, since the half circle needs a full
        // radius on each side. width / 2 is an int division.
        double maxHeightRadius = Math.min(canvas.getHeight(), canvas.getWidth() / 2) - mLineWidth / 2 - mGaugeHorizontalMargin;
        double deltaY = canvas.getHeight() - calculateGaugeCenter(canvas).y;
        // For example, with width 600, height 400, line width 20, margin 16, fraction 0.9, title
        // size 30 and title margin 10: the base is 400 and 300 less 26, which is 274. The
        // candidate is 246.6, the centre y is 360, and 40 + 246.6 + 36 + 20 = 342.6 < 400, so the
        // radius is 246.6.
        double currentHeight = deltaY + (maxHeightRadius * mMinMaxLabelHeightAsGaugeHeightPercentage);
        currentHeight += 1.2 * mTitleTextSize.floatValue();
        currentHeight += mLineWidth / 2 + mTitleBottomMargin;
        if (currentHeight < canvas.getHeight()) {
            return (float) (maxHeightRadius * mMinMaxLabelHeightAsGaugeHeightPercentage);
        } else {
            // With height 300 instead, 332.6 ≥ 300, so the radius becomes 300 − (30 + 36 + 10 +
            // 10) = 214.
            double availableHeight = canvas.getHeight() - calculateGaugeCenter(canvas).y;
            availableHeight += 1.2 * mTitleTextSize.floatValue();
            availableHeight += mLineWidth / 2 + mTitleBottomMargin;
            return (float) (canvas.getHeight() - availableHeight);
        }
    }

    /**
     * Returns a new Point on every call, so each caller can move its copy freely.
     */
    private Point calculateGaugeCenter(Canvas canvas) {
        Point center = new Point();
        // The centre sits at half the width and at the height-fraction point of the height, both
        // truncated to ints.
        center.x = canvas.getWidth() / 2;
        center.y = (int) (canvas.getHeight() * mMinMaxLabelHeightAsGaugeHeightPercentage);
        return center;
    }

    /**
     * Setters.
     */
    public void setmGaugeBackgroundColor(List<Integer> mGaugeBackgroundColor) {
        this.mGaugeBackgroundColor = mGaugeBackgroundColor;
        invalidate();
    }

    public void setmGaugeColor(int mGaugeColor) {
        this.mGaugeColor = mGaugeColor;
        invalidate();
    }

    /**
     * Expects a colour resource id, because drawing resolves it through ContextCompat.getColor.
     */
    public void setmGaugeBorderColor(int mGaugeBorderColor) {
        this.mGaugeBorderColor = mGaugeBorderColor;
        invalidate();
    }

    /**
     * Expects a colour resource id. The description and the title both use it.
     */
    public void setmValueDescriptionTextColor(int mValueDescriptionTextColor) {
        this.mValueDescriptionTextColor = mValueDescriptionTextColor;
        invalidate();
    }

    /**
     * Expects a colour resource id. It is used for the min/max labels and for the unregistered or
     * error value text.
     */
    public void setmValueTextColor(int mValueTextColor) {
        this.mValueTextColor = mValueTextColor;
        invalidate();
    }

    public void setmGaugeBorder(long mGaugeBorder) {
        this.mGaugeBorder = mGaugeBorder;
        invalidate();
    }

    public void setmGaugeHorizontalMargin(long mGaugeHorizontalMargin) {
        this.mGaugeHorizontalMargin = mGaugeHorizontalMargin;
        invalidate();
    }

    /**
     * Takes a dimension resource id, not a pixel value. The same holds for the other setters here
     * that take a resource.
     */
    public void setmLineWidth(final int resource) {
        this.mLineWidth = getContext().getResources().getDimension(resource);
        invalidate();
    }

    /**
     * Passing null hides the max label.
     */
    public void setmMaxValue(Double mMaxValue) {
        this.mMaxValue = mMaxValue;
        invalidate();
    }

    public void setmMinMaxLabelTopMargin(final int resource) {
        this.mMinMaxLabelTopMargin = getContext().getResources().getDimension(resource);
        invalidate();
    }

    public void setmMinMaxTextSize(long mMinMaxTextSize) {
        this.mMinMaxTextSize = mMinMaxTextSize;
        invalidate();
    }

    public void setmTitleBottomMargin(final int resource) {
        this.mTitleBottomMargin = getContext().getResources().getDimension(resource);
        invalidate();
    }

    public void setmTitleTextSize(final int resource) {
        this.mTitleTextSize = getContext().getResources().getDimension(resource);
        invalidate();
    }

    /**
     * Only the title uses this size, and it arrives in pixels from the dimension resource.
     */
    public void setmValueDescriptionTextSize(final int resource) {
        this.mValueDescriptionTextSize = (double) (getContext().getResources().getDimension(resource));
        invalidate();
    }

    public void setmValueTextSize(final int resource) {
        this.mValueTextSize = getContext().getResources().getDimension(resource);
        invalidate();
    }

    /**
     * Does not invalidate, so the new factor shows only at the next redraw.
     */
    public void setmValueTextSizeFactor(Float mValueTextSizeFactor) {
        this.mValueTextSizeFactor = mValueTextSizeFactor;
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
     * Moves the centre and rescales the radius. It must not be null, because the drawing code
     * unboxes it.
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
     * Passing null hides the min label.
     */
    public void setmStartValue(Double mStartValue) {
        this.mStartValue = mStartValue;
        invalidate();
    }

    public void setmTitleFontName(String mTitleFontName) {
        this.mTitleFontName = mTitleFontName;
        invalidate();
    }

    /**
     * Does not invalidate. Call invalidate or setState and then redraw to show the new text.
     */
    public void setmValue(String text) {
        this.mValue = text;
    }

    /**
     * Does not invalidate. A null description makes drawTextBelowArc skip drawing.
     */
    public void setmValueDescription(String text) {
        this.mValueDescription = text;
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

    public void setmVisibleValue(Double mVisibleValue) {
        this.mVisibleValue = mVisibleValue;
        invalidate();
    }

    /**
     * The formatter is used for the min and max labels, which are drawn on the next redraw.
     */
    public void setValueFormatter(DecimalFormat valueFormatter) {
        this.valueFormatter = valueFormatter;
        invalidate();
    }

    public DecimalFormat getValueFormatter() {
        return this.valueFormatter;
    }

}
