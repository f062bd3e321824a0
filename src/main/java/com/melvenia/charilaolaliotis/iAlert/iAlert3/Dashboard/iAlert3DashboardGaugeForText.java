/*
 * Draws a text-only gauge readout. onDraw paints three things: a formatted value, a unit line with
 * an optional second type line, and a title with an optional subtitle. Each is placed against a
 * centre and radius that are recomputed from the canvas on every pass. calculateGaugeCenter puts
 * the centre at mid-width and at a fraction of the height. calculateGaugeRadius sizes the radius
 * from that centre so the title block above the arc still fits. configure sets the fields from
 * resources, and the setters then change them and call invalidate so the next pass uses the new
 * values.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.Dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;

import java.text.DecimalFormat;

import me.grantland.widget.AutofitTextView;

public class iAlert3DashboardGaugeForText extends View
{
    protected int mGaugeBackgroundColor;
    protected int mGaugeColor;
    protected int mGaugeBorderColor;

    /**
     * Holds a colour resource ID, not an ARGB value; drawValueText resolves it with
     * ContextCompat.getColor at draw time.
     */
    protected int mValueTextColor;
    protected String mValueFontName;
    /**
     * Pixel size; configure reads it from a dimension resource, or uses 12 in edit mode.
     */
    protected Float mValueTextSize;

    protected int mValueDescriptionTextColor;
    protected String mValueDescription;
    protected String mValueDescriptionType;
    /**
     * Derived once in configure as 0.9 times the value text size, so a later setmValueTextSize
     * does not rescale it; the title and subtitle are drawn at this size too.
     */
    protected Double mValueDescriptionTextSize;
    protected String mValueDescriptionFontName;

    /**
     * Shown until setmValue supplies another value; the default formatter renders it as 0.60.
     */
    protected Double mValue = 0.6;
    /**
     * When non-null, drawValueText shows this instead of mValue.
     */
    protected Double mVisibleValue;

    protected long mGaugeBorder;
    protected long mGaugeHorizontalMargin;
    /**
     * Pixel width of the arc line; the radius and title calculations keep half of it as clearance.
     */
    protected Float mLineWidth;

    protected Double mMaxValue;
    protected Double mStartValue;
    /**
     * This fraction places the centre's y at that share of the canvas height and also scales the
     * radius; configure sets 0.9.
     */
    protected Double mMinMaxLabelHeightAsGaugeHeightPercentage;
    protected long mMinMaxTextSize;
    protected Float mMinMaxLabelTopMargin;
    protected Boolean mMinValueHidden = false;
    protected Boolean mMaxValueHidden = false;
    protected String mMinMaxFontName = "BlenderPro-Book";

    protected String mValueTitle;
    protected Float mTitleTextSize;
    protected Float mTitleBottomMargin;
    protected String mTitleFontName;
    protected boolean isCountersGauge = false;
    protected String subTitle;
    /**
     * Baseline y written by drawTitleWithAutoSize on each pass that draws a title; it stays 0
     * until then.
     */
    protected int titleHeight;

    private float scale;
    /**
     * The constructors set it to one to six integer digits and exactly two decimals, with grouping
     * and separators from the default locale; an integer part longer than six digits keeps only
     * its lowest six.
     */
    protected DecimalFormat valueFormatter = new DecimalFormat();

    public iAlert3DashboardGaugeForText(Context context)
    {
        super(context);
        // With these limits, 3.14159 formats as 3.14 and 7 as 7.00.
        valueFormatter.setMaximumFractionDigits(2);
        valueFormatter.setMinimumFractionDigits(2);
        valueFormatter.setMaximumIntegerDigits(6);
        valueFormatter.setMinimumIntegerDigits(1);
        configure();
    }

    public iAlert3DashboardGaugeForText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        valueFormatter.setMaximumFractionDigits(2);
        valueFormatter.setMinimumFractionDigits(2);
        valueFormatter.setMaximumIntegerDigits(6);
        valueFormatter.setMinimumIntegerDigits(1);
        configure();
        // Layout editor previews get sample values so the value and title render without live
        // data; the value shows as 120.00.
        if(isInEditMode())
        {
            mValue = (double)120;
            mMaxValue = (double)200;
            mValueTitle = "Sample Title";
            invalidate();
        }
    }

    private void configure()
    {
        // In edit mode, density is taken as 1 and the value text size is fixed at 12 pixels
        // instead of being read from resources.
        if (!isInEditMode())
        {
            scale = getResources().getDisplayMetrics().density;
            mValueTextSize = getContext().getResources().getDimension(R.dimen.gauge_value_text_size);
        }
        else
        {
            scale = 1.0f;
            mValueTextSize = 12.0f;
        }

        mMaxValue = 2.4;
        mStartValue = 0.0;
        mValueTitle = getContext().getResources().getString(R.string.gauge_title_horizontal);
        mValueDescription = "ips";
        // Colour fields are assigned R.color IDs here; the drawing methods pass the value and
        // description colours to ContextCompat.getColor, so their setters must also receive colour
        // resource IDs.
        mValueDescriptionTextColor = R.color.default_value_desc_color;
        mValueDescriptionTextSize = mValueTextSize.floatValue() * 0.9;
        mValueDescriptionFontName = "BlenderPro-Book";
        mGaugeBackgroundColor = R.color.gauge_background_color;
        mGaugeBorderColor = R.color.gauge_border_color;
        mGaugeColor = R.color.gauge_green_color;
        mGaugeBorder = 0;
        mLineWidth = getContext().getResources().getDimension(R.dimen.gauge_line_width);
        // Dimension resources come back in pixels for the current density; the margin is truncated
        // to a whole pixel.
        mGaugeHorizontalMargin = (long)getContext().getResources().getDimension(R.dimen.gauge_hor_marg);
        mValueTextColor = R.color.default_value_color;
        mValueFontName = "BlenderPro-Book";
        mMinMaxLabelHeightAsGaugeHeightPercentage = 0.9;
        mMinMaxTextSize =(long)getContext().getResources().getDimension(R.dimen.gauge_min_max_text_size);
        mMinMaxLabelTopMargin = getContext().getResources().getDimension(R.dimen.gauge_min_max_top_margin);
        mTitleTextSize = getContext().getResources().getDimension(R.dimen.gauge_title_text_size);
        mTitleFontName = "BlenderPro-Book";
        mTitleBottomMargin = getContext().getResources().getDimension(R.dimen.gauge_title_bottom_margin);
    }

    @Override
    public void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);

        // Each helper builds its own Paint and Typeface and recomputes centre and radius from the
        // canvas, so the three calls share no drawing state.
        drawValueText(canvas);

        drawUnitText(canvas);

        drawTitleWithAutoSize(canvas);
    }


    void drawValueText(Canvas canvas)
    {
        String value;
        // A dash appears only when both values are null; otherwise mVisibleValue takes precedence
        // over mValue.
        if(mValue == null && mVisibleValue == null)
            value = "-";
        else
            value = valueFormatter.format(mVisibleValue != null ? mVisibleValue : mValue);

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), mValueTextColor));
        // The font name must match a .ttf file under assets/fonts; createFromAsset fails if that
        // file is absent.
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueFontName + ".ttf");
        paint.setTypeface(myTypeface);
        paint.setTextSize(mValueTextSize); // in Pixels
        Rect bounds = new Rect();
        paint.getTextBounds(value, 0, value.length(), bounds);
        float gaugeRadius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        // Centres the text horizontally using its bounds width. The baseline then sits 0.4 radius
        // plus half the text height above the centre: for example, centre y 180, radius 129 and
        // text height 40 give 180 - (51.6 + 20) = 108.
        center.x -= bounds.width() / 2;
        center.y = (int)(center.y - (gaugeRadius * 0.4 + bounds.height() / 2));

        canvas.drawText(value, center.x, center.y, paint);
    }


    void drawUnitText(Canvas canvas)
    {

        // Without a description, neither the unit line nor the type line is drawn.
        if(mValueDescription == null)
            return;

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf");
        paint.setTypeface(myTypeface);
        paint.setTextSize(mValueDescriptionTextSize.floatValue()); // in Pixels
        // Advance width from measureText centres the line horizontally, while the bounds height
        // sets its vertical offset.
        float textWidth = paint.measureText(mValueDescription);
        float gaugeRadius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        Rect bounds = new Rect();
        paint.getTextBounds(mValueDescription, 0, mValueDescription.length(), bounds);

        if(mValueDescriptionType == null)
        {
            // The baseline sits 0.4 radius above the centre, moved down by the description's own
            // height, which places it below the value baseline; radius 129 and height 16 give 180
            // - 51.6 + 16 = 144.
            center.y = (int) (center.y - (gaugeRadius * 0.4 - bounds.height()));
            canvas.drawText(mValueDescription, center.x - textWidth / 2, center.y, paint);
        }
        else
        {
            float textType = paint.measureText(mValueDescriptionType);
            Rect boundsType = new Rect();
            paint.getTextBounds(mValueDescriptionType, 0, mValueDescriptionType.length(), boundsType);
            center.y = (int) (center.y - (gaugeRadius * 0.4 - bounds.height()));
            canvas.drawText(mValueDescription, center.x - textWidth / 2, center.y, paint);
            // The type line is spaced by the description's height
            canvas.drawText(mValueDescriptionType, center.x - textType / 2, center.y + bounds.height() * 1.2f, paint);
        }
    }

    void drawTitleWithAutoSize(Canvas canvas)
    {
        if(mValueTitle == null)
            return;

        Paint paint = new Paint();
        // The title uses the description colour, font and size rather than the title font fields;
        // mTitleTextSize only enters the radius calculation.
        paint.setColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf");
        paint.setTypeface(myTypeface);
        paint.setTextSize(mValueDescriptionTextSize.floatValue()); // in Pixels
        float textWidth = paint.measureText(mValueTitle);
        float gaugeRadius = calculateGaugeRadius(canvas);
        Point center = calculateGaugeCenter(canvas);
        Rect bounds = new Rect();
        // The subtitle width limit is 90 percent of this width.
        int mWidth = getWidth();
        paint.getTextBounds(mValueTitle, 0, mValueTitle.length(), bounds);
        if(subTitle == null)
        {
            center.y = (int) (center.y - (gaugeRadius + mLineWidth  / 2 + bounds.height() + mTitleBottomMargin));
            canvas.drawText(mValueTitle, center.x - textWidth / 2, center.y, paint);
            // Records the title baseline for callers of getTitleHeight.
            setTitleHeight(center.y);
        }
        else
        {
            float subtitleTextWidth = paint.measureText(subTitle);
            // A subtitle that fits within 90 percent of the width is drawn directly at the title
            // position, and the title moves up by 1.4 subtitle heights.
            if(mWidth * 0.9 >= subtitleTextWidth)
            {
                Rect boundsType = new Rect();
                paint.getTextBounds(subTitle, 0, subTitle.length(), boundsType);
                center.y = (int) (center.y - (gaugeRadius + mLineWidth / 2 + bounds.height() + mTitleBottomMargin));
                canvas.drawText(subTitle, center.x - subtitleTextWidth / 2, center.y, paint);
                canvas.drawText(mValueTitle, center.x - textWidth / 2, center.y - boundsType.height() * 1.4f, paint);
                // Records the title's baseline, which is the higher of the two lines.
                setTitleHeight((int) (center.y - boundsType.height() * 1.4f));
            }
            else
            {
                //------ | Autofit TextView | ------\\
                Rect boundsType = new Rect();
                paint.getTextBounds(subTitle, 0, subTitle.length(), boundsType);

                // A wider subtitle is handed to an off-screen AutofitTextView, which shrinks the
                // text to fit on one line at a size between the description size and 10.
                AutofitTextView autofitTextView = new AutofitTextView(getContext());
                autofitTextView.setTextColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
                autofitTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf"));
                autofitTextView.setSizeToFit();
                autofitTextView.setMaxLines(1);
                autofitTextView.setGravity(Gravity.CENTER);
                autofitTextView.setMaxTextSize(mValueDescriptionTextSize.floatValue());
                autofitTextView.setMinTextSize(10);
                autofitTextView.setText(subTitle);

                // Measure the TextView
                autofitTextView.measure(View.MeasureSpec.makeMeasureSpec((int) (mWidth * 0.9), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(boundsType.height(), View.MeasureSpec.AT_MOST));

                // The box measured just above is exactly 90 percent of the width and at most the
                // subtitle's text height tall. Its top sits 1.4 measured heights above this y, and
                // a left edge at 5 percent of the width centres it.
                center.y = (int) (center.y - (gaugeRadius + mLineWidth / 2 + bounds.height() + mTitleBottomMargin));
                int top = center.y - (int) (autofitTextView.getMeasuredHeight() * 1.4);
                int left =  (int)(mWidth * 0.05);

                // Layout the TextView so it can be drawn
                int right = left + autofitTextView.getMeasuredWidth();
                int bottom = center.y;
                // The view is never attached to a window, so this layout call is what gives it
                // bounds before draw.
                autofitTextView.layout(left, top, right, bottom);
                // In this branch the recorded height is the subtitle's baseline, not the title's
                // as in the other two branches.
                setTitleHeight(center.y);
                drawAutofitTextView(canvas, left, top, autofitTextView);

                // The title is raised by 1.4 of its own text height rather than the subtitle's
                // height.
                canvas.drawText(mValueTitle, center.x - textWidth / 2, center.y - bounds.height() * 1.4f, paint);
            }
        }
    }

    /**
     * Translates to (x, y) so the view paints in its own coordinates from its top-left corner;
     * save and restore keep that translation from shifting later drawing on the same canvas.
     */
    private void drawAutofitTextView(Canvas canvas, float x, float y, AutofitTextView autofitTextView)
    {
        canvas.save();
        canvas.translate(x, y);
        autofitTextView.draw(canvas);
        canvas.restore();
    }

    /**
     * Returns the baseline y from the latest title draw, in canvas pixels from the top; a null
     * title leaves the previous value in place.
     */
    public int getTitleHeight()
    {
        return titleHeight;
    }

    public void setTitleHeight(int titleHeight)
    {
        this.titleHeight = titleHeight;
    }

    float calculateGaugeRadius(Canvas canvas)
    {
        double radius =  ((Math.min(canvas.getHeight(), canvas.getWidth()/2) - mLineWidth  / 2 - mGaugeHorizontalMargin) * mMinMaxLabelHeightAsGaugeHeightPercentage);
        // If the title block above the arc would not fit, the radius shrinks to centre y minus 1.2
        // title sizes, half the line width and the bottom margin. With title size 30 and bottom
        // margin 10, 20 + 157.5 + 36 + 5 + 10 = 228.5 is not under 200, so the radius becomes 180
        // - 51 = 129.
        if((canvas.getHeight() - calculateGaugeCenter(canvas).y + radius + mTitleTextSize * 1.2 + mLineWidth  / 2 + mTitleBottomMargin) < canvas.getHeight())
            return (float)radius;
        else
        {
            radius = canvas.getHeight() - (canvas.getHeight() - calculateGaugeCenter(canvas).y + mTitleTextSize * 1.2 + mLineWidth  / 2 + mTitleBottomMargin);
            return (float)radius;
        }
    }

    Point calculateGaugeCenter(Canvas canvas)
    {
        Point center = new Point();
        center.x = canvas.getWidth() / 2;
        // Truncated to an int; a canvas 200 pixels high at 0.9 gives y 180.
        center.y = (int) (canvas.getHeight() * mMinMaxLabelHeightAsGaugeHeightPercentage);
        return center;
    }

    public void setCountersGauge(boolean countersGauge)
    {
        isCountersGauge = countersGauge;
    }

    public void setmGaugeBackgroundColor(int mGaugeBackgroundColor)
    {
        this.mGaugeBackgroundColor = mGaugeBackgroundColor;
        invalidate();
    }

    public void setmGaugeColor(int mGaugeColor)
    {
        this.mGaugeColor = mGaugeColor;
        invalidate();
    }

    public void setmGaugeBorderColor(int mGaugeBorderColor)
    {
        this.mGaugeBorderColor = mGaugeBorderColor;
        invalidate();
    }

    /**
     * Expects a colour resource ID; the title and subtitle use this colour too.
     */
    public void setmValueDescriptionTextColor(int mValueDescriptionTextColor)
    {
        this.mValueDescriptionTextColor = mValueDescriptionTextColor;
        invalidate();
    }

    /**
     * Expects a colour resource ID, not an ARGB value.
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
     * Takes a dimension resource ID and stores its pixel value; the other setters that take
     * resourceId follow the same pattern.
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
        // Replaces the default derived in configure; the title and subtitle follow this size as
        // well.
        this.mValueDescriptionTextSize = (double)getContext().getResources().getDimension(resourceId);
        invalidate();
    }

    /**
     * Does not rescale mValueDescriptionTextSize, which configure derived from the earlier value.
     */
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
     * Moves the centre and rescales the radius together; it must be non-null, because both
     * calculations unbox it.
     */
    public void setmMinMaxLabelHeightAsGaugeHeightPercentage(Double mMinMaxLabelHeightAsGaugeHeightPercentage) {
        this.mMinMaxLabelHeightAsGaugeHeightPercentage = mMinMaxLabelHeightAsGaugeHeightPercentage;
        invalidate();
    }

    public void setmMinValueHidden(Boolean mMinValueHidden) {
        this.mMinValueHidden = mMinValueHidden;
        invalidate();
    }

    public void setmStartValue(Double mStartValue) {
        this.mStartValue = mStartValue;
        invalidate();
    }

    public void setmTitleFontName(String mTitleFontName) {
        this.mTitleFontName = mTitleFontName;
        invalidate();
    }

    /**
     * A null here still shows a number while mVisibleValue is set.
     */
    public void setmValue(Double mValue)
    {
        this.mValue = mValue;
        invalidate();
    }

    public void setSubTitle(String subTitle)
    {
        this.subTitle = subTitle;
        invalidate();
    }

    public void setmValueDescription(String mValueDescription)
    {
        this.mValueDescription = mValueDescription;
        invalidate();
    }

    public void setmValueDescriptionType(String mValueDescriptionType)
    {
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

    /**
     * Passing null falls back to showing mValue.
     */
    public void setmVisibleValue(Double mVisibleValue) {
        this.mVisibleValue = mVisibleValue;
        invalidate();
    }

    /**
     * The replacement is used as given; the constructors' digit limits apply only to the default
     * formatter.
     */
    public void setValueFormatter(DecimalFormat valueFormatter)
    {
        this.valueFormatter = valueFormatter;
        invalidate();
    }

    /**
     * Returns the live instance, so changes made to it take effect at the next draw.
     */
    public DecimalFormat getValueFormatter()
    {
        return valueFormatter;
    }
}
