/*
 * Custom view that draws a battery gauge. It paints a white background, then a gray-outlined body
 * with a small terminal on its right, green or red bricks inside the body, and a centered title.
 * When no battery calculation is available, it draws a message in the body and an info line below
 * it instead of the bricks. Every constructor calls `initializeVariables`, which loads the font,
 * dimensions, colors and strings used by `onDraw`. The geometry helpers recompute positions from
 * the canvas size on each call. The brick-count and title-height setters request a redraw, while
 * `setBatteryCalculationIsAvailable` takes effect on the next draw.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;

import me.grantland.widget.AutofitTextView;

public class ReportBatteryView extends View {

    private Paint paint;
    private float mPadding;
    private float mSmallRectWidth;

    private float mSmallRectHeight;

    private Paint smallRectPaint;

    private String mFontName;
    private Typeface typeface;

    private int default_color;

    private Paint textpaint;
    private Rect stringRect;
    private String battery_title;
    private String no_battery_available;

    private String no_battery_info;
    private float textSize;

    private float mOuterStrokeWidth;

    /**
     * When true, bricks are drawn. When false, the two "no battery" texts are drawn in their
     * place.
     */
    private boolean batteryCalculationIsAvailable=true;
    /**
     * Number of bricks drawn. A value of 1 paints red and any other value paints green. Brick
     * width is divided for four slots, so only 0 to 4 bricks fit inside the body.
     */
    private int numberofbricks = 4;

    /**
     * When 0, the title baseline sits at half the body's top y. Any other value is used directly
     * as the baseline y.
     */
    protected int titleHeight = 0;

    public ReportBatteryView(Context context) {
        super(context);
        initializeVariables();
    }

    public ReportBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeVariables();
    }

    public ReportBatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeVariables();
    }

    public ReportBatteryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeVariables();
    }

    /**
     * Creates every Paint, so it must run before `onDraw`. `getDimension` returns pixel values, so
     * all padding and sizes below are in pixels.
     */
    private void initializeVariables() {
        mFontName = "BlenderPro-Book";
        typeface = Typeface.createFromAsset(this.getContext().getAssets(),
                "fonts/" + mFontName + ".ttf");

        mPadding = getContext().getResources().getDimension(R.dimen.bat_padding);
        mOuterStrokeWidth = getContext().getResources().getDimension(R.dimen.bat_outer_stroke);

        mSmallRectHeight = getContext().getResources().getDimension(R.dimen.small_rect_height);
        mSmallRectWidth = getContext().getResources().getDimension(R.dimen.small_rect_width);

        this.paint = new Paint();

        this.smallRectPaint = new Paint();
        this.smallRectPaint.setStyle(Paint.Style.FILL);

        textpaint = new Paint();
        default_color = ContextCompat.getColor(getContext(), R.color.default_value_desc_color);
        textpaint.setColor(default_color);
        textpaint.setTypeface(typeface);
        textpaint.setStyle(Paint.Style.FILL);
        textSize = getContext().getResources().getDimension(R.dimen.report_gauge_title_size);
        textpaint.setTextSize(textSize);
        stringRect = new Rect();

        battery_title = getContext().getResources().getString(R.string.battery_title);
        no_battery_available = getContext().getResources().getString(R.string.no_battery_available);
        no_battery_info = getContext().getResources().getString(R.string.no_battery_info_report);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fills the whole canvas with opaque white before anything else is drawn.
        canvas.drawARGB(255, 255, 255, 255);

        paint.setColor(Color.WHITE);

        // Example: on a 1000 x 500 canvas, the body is 650 x 150. It starts at x = 500 - 325 = 175
        // and at y = (int)(500 / 1.82 - 75) = 199.
        Point startingPoint = calculateStart(canvas);
        float rectWidth = (float) calculateRectWidth(canvas);
        float rectHeight = (float) calculateRectHeight(canvas);

        canvas.drawRect(startingPoint.x, startingPoint.y, startingPoint.x + rectWidth, startingPoint.y + rectHeight, paint);
        paint.setColor(Color.rgb(200, 200, 200));
        paint.setStrokeWidth(mOuterStrokeWidth);

        paint.setStyle(Paint.Style.STROKE);
        // A second pass over the same rectangle with a stroke style draws the gray outline over
        // the white fill.
        canvas.drawRect(startingPoint.x, startingPoint.y, startingPoint.x + rectWidth, startingPoint.y + rectHeight, paint);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The terminal extends `mSmallRectWidth` past the body's right edge, is centered on the
        // body's vertical middle and is 2 * `mSmallRectHeight` tall.
        canvas.drawRect(startingPoint.x + rectWidth, startingPoint.y + rectHeight / 2.0f - mSmallRectHeight,
                startingPoint.x + rectWidth + mSmallRectWidth, startingPoint.y + rectHeight / 2.0f + mSmallRectHeight, paint);

        if (batteryCalculationIsAvailable) {

            if (numberofbricks == 1) {
                smallRectPaint.setColor(Color.RED);
            } else
                smallRectPaint.setColor(Color.rgb(49, 163, 60));
            // Example: with a body width of 650 and padding of 10, each brick is (650 - 50) / 4 =
            // 150 wide. Brick 1 starts at 175 + 10 = 185, and brick 4 starts at 175 + 40 + 450 =
            // 665 and ends at 815, one padding short of the body's right edge at 825.
            double brickWidth = calculateBrickWidth(canvas);
            float respectiveHeight = calculateBrickHeight(canvas);

            // The counter starts at 1 because `calculateBrickStart` uses it as the number of
            // paddings to the left. A count of 0 or less draws no bricks.
            for (int i = 1; i <= numberofbricks; i++) {
                Point respectiveBrick = calculateBrickStart(canvas, i);
                canvas.drawRect(respectiveBrick.x, respectiveBrick.y,
                        (float) (respectiveBrick.x + brickWidth), respectiveBrick.y + respectiveHeight, smallRectPaint);
            }
        }

        int w = getWidth();
        float textWidth;
        textWidth = this.textpaint.measureText(battery_title);
        if (titleHeight == 0)
            canvas.drawText(battery_title, w / 2 - (textWidth / 2.0f), (float) (startingPoint.y * 0.5), textpaint);
        else
            canvas.drawText(battery_title, w / 2 - (textWidth / 2.0f), titleHeight, textpaint);

        if (!batteryCalculationIsAvailable) {
            textWidth = this.textpaint.measureText(no_battery_available);
            this.textpaint.getTextBounds(no_battery_available, 0, no_battery_available.length(), stringRect);
            // The baseline is set so that the text's bound height sits centered in the body
            // height: body bottom minus half of the leftover space.
            canvas.drawText(no_battery_available, w / 2 - (textWidth / 2.0f), (startingPoint.y + rectHeight - ((rectHeight - stringRect.height()) / 2.0f)), textpaint);

            textWidth = this.textpaint.measureText(no_battery_info);
            // The info line is drawn in a single line only if it fits within 90% of the view
            // width.
            if ((0.9 * w) >= textWidth) {
                this.textpaint.getTextBounds(no_battery_info, 0, no_battery_info.length(), stringRect);
                canvas.drawText(no_battery_info, w / 2 - (textWidth / 2.0f),
                        (startingPoint.y + rectHeight + (float) (stringRect.height() * 1.5)), textpaint);
            } else {
                // Text too wide for one line: let an autofit view wrap and shrink it
                this.textpaint.getTextBounds(no_battery_info, 0, no_battery_info.length(), stringRect);
                // The text view is built on each draw and is never attached to a window, so it has
                // to be measured and laid out by hand before drawing.
                AutofitTextView noBatteryInfoView = new AutofitTextView(getContext());
                noBatteryInfoView.setTextColor(default_color);
                noBatteryInfoView.setTypeface(typeface);
                noBatteryInfoView.setSizeToFit();
                noBatteryInfoView.setMaxLines(2);
                noBatteryInfoView.setGravity(Gravity.CENTER);
                noBatteryInfoView.setMaxTextSize(textSize);
                noBatteryInfoView.setMinTextSize(10);
                noBatteryInfoView.setText(no_battery_info);

                // The width is fixed at 90% of the view, and the height is capped at 2.2 text
                // heights, which leaves room for the two lines allowed above.
                noBatteryInfoView.measure(View.MeasureSpec.makeMeasureSpec((int)(0.9 * w), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec((int) (2.2 * stringRect.height()), View.MeasureSpec.AT_MOST));
                // Example: with a text height of 20 and a measured height of 44, the bottom is the
                // body bottom plus 66, and the top is that minus (int) 61.6 = 61.
                int viewBottom = (int) (startingPoint.y + rectHeight + (1.5 * 2.2 * stringRect.height()));
                int viewTop = viewBottom - (int) (1.4 * noBatteryInfoView.getMeasuredHeight());
                // A left offset of 5% centers the 90%-wide box horizontally.
                int viewLeft = (int) (0.05 * w);
                int viewRight = viewLeft + noBatteryInfoView.getMeasuredWidth();
                noBatteryInfoView.layout(viewLeft, viewTop, viewRight, viewBottom);
                drawAutofitTextView(canvas, viewLeft, viewTop, noBatteryInfoView);
            }
        }
    }

    /**
     * Translating moves the view's own (0,0) origin to left and top. The restore keeps that shift
     * from affecting later draws on the same canvas.
     */
    private void drawAutofitTextView(Canvas canvas, float left, float top, AutofitTextView textView){
        canvas.save();
        canvas.translate(left, top);
        textView.draw(canvas);
        canvas.restore();
    }

    private Point calculateBrickStart(Canvas canvas,int i){
        double respectiveWidth = calculateBrickWidth(canvas);
        Point rectStart = calculateStart(canvas);

        Point respectiveBrickPoint = new Point();
        // The x position adds i paddings plus the widths of the i - 1 bricks before this one. The
        // y position is one padding below the body top.
        respectiveBrickPoint.set((int)(rectStart.x + (mPadding*i + (respectiveWidth*(i-1)))), (int) (rectStart.y + mPadding));
        return respectiveBrickPoint;
    }

    private double calculateBrickWidth(Canvas canvas) {
        double rectWidth = calculateRectWidth(canvas);
        // four bricks separated and surrounded by five paddings
        return (rectWidth - 5 * mPadding) / 4.0;
    }

    private float calculateBrickHeight(Canvas canvas) {
        double maxHeight = calculateRectHeight(canvas);
        // padding above and below the bricks
        maxHeight -= 2 * mPadding;
        return (float) maxHeight;
    }

    private Point calculateStart(Canvas canvas) {
        Point retPoint = new Point();
        // Centers horizontally. The vertical center sits at height / 1.82, about 55% of the way
        // down, which leaves more room above the body for the title.
        retPoint.set((int)(canvas.getWidth() / 2 - calculateRectWidth(canvas) / 2.0),
                (int)(canvas.getHeight() / 1.82 - calculateRectHeight(canvas) / 2.0));

        return retPoint;
    }

    private double calculateRectWidth(Canvas canvas) {
        return 0.65 * canvas.getWidth();
    }

    private double calculateRectHeight(Canvas canvas) {
        return 0.3 * canvas.getHeight();
    }

    /**
     * Does not call `invalidate`, so the change shows on the next redraw.
     */
    public void setBatteryCalculationIsAvailable(boolean calculationIsAvailable){
        batteryCalculationIsAvailable = calculationIsAvailable;
    }

    public void setNumberofbricks(int bricks){
        numberofbricks = bricks;
        invalidate();
    }

    public void setTitleHeight(int titleHeight) {
        this.titleHeight = titleHeight;
        invalidate();
    }
}
