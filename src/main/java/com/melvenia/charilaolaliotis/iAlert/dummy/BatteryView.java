/*
 * Draws a battery icon centred horizontally with its body's vertical centre two-thirds of the way
 * down. The icon has a white body, an outline, a terminal nub on the right and up to
 * numberofbricks charge blocks. All geometry is recomputed from the canvas size on each draw by
 * the calculate helpers. Dimensions, paints and strings are loaded once in initializeVariables.
 * When batteryCalculationIsAvailable is false, the blocks are skipped and a message is shown
 * inside the body, with a second line below it. If that second line is wider than 90% of the view,
 * it is shrunk through an off-screen AutofitTextView.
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

public class BatteryView extends View {

    private Paint paint;

    private float mPadding;

    private float mOuterStrokeWidth;
    private float mSmallRectWidth;
    private float mSmallRectHeight;

    private Paint smallRectPaint;

    private Paint initialPaint;
    private Paint textpaint;
    private Rect stringRect;
    private float textSize;
    private String no_battery_info;
    private String no_battery_available;
    private String battery_title;
    private Typeface typeface;
    private int default_color;

    /**
     * The setter does not request a redraw, so a change shows on the next draw.
     */
    private boolean batteryCalculationIsAvailable = true;
    private String mFontName;


    //Number of bricks
    private int numberofbricks=4;


    public BatteryView(Context context) {
        super(context);
        initializeVariables();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeVariables();
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeVariables();
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeVariables();
    }

    /**
     * Every constructor calls this, so each paint and string exists before onDraw runs.
     */
    private void initializeVariables() {
        mFontName="BlenderPro-Book";
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+mFontName+".ttf");

        mPadding = getContext().getResources().getDimension(R.dimen.bat_padding);
        mOuterStrokeWidth = getContext().getResources().getDimension(R.dimen.bat_outer_stroke);

        mSmallRectHeight = getContext().getResources().getDimension(R.dimen.small_rect_height);
        mSmallRectWidth = getContext().getResources().getDimension(R.dimen.small_rect_width);

        initialPaint = new Paint();
        initialPaint.setColor(Color.WHITE);

        paint = new Paint();
        paint.setColor(Color.rgb(200, 200, 200));
        paint.setStrokeWidth(mOuterStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        smallRectPaint = new Paint();
        smallRectPaint.setStyle(Paint.Style.FILL);

        textpaint = new Paint();
        default_color=ContextCompat.getColor(getContext(),R.color.default_value_desc_color);
        textpaint.setColor(default_color);
        textpaint.setTypeface(typeface);
        textpaint.setStyle(Paint.Style.FILL);

        textSize=getContext().getResources().getDimension(R.dimen.gauge_value_text_size);
        textpaint.setTextSize((float)(textSize*0.9));



        stringRect = new Rect();

        battery_title=getContext().getResources().getString(R.string.battery_title);
        no_battery_available = getContext().getResources().getString(R.string.no_battery_available);
        no_battery_info = getContext().getResources().getString(R.string.no_battery_info_report);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawARGB(255, 249, 247, 246);

        Point startPoint = calculateStart(canvas);
        float rectWidth = (float)calculateRectWidth(canvas);
        float rectHeight = (float)calculateRectHeight(canvas);
        canvas.drawRect(startPoint.x, startPoint.y, startPoint.x+rectWidth, startPoint.y+rectHeight, initialPaint);

        //Fill the battery (The default one dont have any)
        initialPaint.setStyle(Paint.Style.FILL);

        //Draw the battery outlines
        paint.setStyle(Paint.Style.STROKE);
        // The nub drawing below leaves paint at FILL_AND_STROKE, so the style is reset to STROKE
        // each frame before the outline is drawn.
        canvas.drawRect(startPoint.x, startPoint.y, startPoint.x+rectWidth, startPoint.y+rectHeight, paint);

        //Draw small rect
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The nub starts at the body's right edge and is centred vertically, 2 × mSmallRectHeight
        // tall and mSmallRectWidth wide.
        canvas.drawRect(startPoint.x+rectWidth, startPoint.y+rectHeight/2f-mSmallRectHeight, startPoint.x+rectWidth+mSmallRectWidth, startPoint.y+rectHeight/2f+mSmallRectHeight, paint);

        if(batteryCalculationIsAvailable) {
            //Paint the bricks, red when only one is left.
            if (numberofbricks==1){
                smallRectPaint.setColor(Color.RED);
            } else {
                smallRectPaint.setColor(Color.rgb(49,163,60));
            }
            // Brick width is sized for four slots, so counts from 0 to 4 stay inside the body.
            double brickWidth = calculateBrickWidth(canvas);
            float brickHeight = calculateBrickHeight(canvas);

            for (int i = 1; i <= numberofbricks; i++) {
                Point s = calculateBrickStart(canvas, i);
                canvas.drawRect(s.x, s.y, (float) (s.x + brickWidth), s.y + brickHeight, smallRectPaint);
            }
        }

        //Draw title text
        int canvas_width=getWidth();
        float title_width=textpaint.measureText(battery_title);
        // The title baseline is at 63% of the body's top y. On a 1000×600 view the body top is
        // 310, so the baseline is about 195.
        canvas.drawText(battery_title,canvas_width/2-title_width/2, (float) (startPoint.y*0.63),textpaint);

        if(!batteryCalculationIsAvailable){
            float no_battery_available_width =textpaint.measureText(no_battery_available);
            textpaint.getTextBounds(no_battery_available, 0, no_battery_available.length(), stringRect);
            float text_height=stringRect.height();
            // A baseline at bottom − (R − h)/2 puts the text's top at top + (R − h)/2, which
            // centres the text vertically in the body (R is the body height, h the text height).
            canvas.drawText(no_battery_available,canvas_width/2-no_battery_available_width/2, (startPoint.y+rectHeight)-((rectHeight-text_height)/2f),textpaint);

            float no_battery_info_width =textpaint.measureText(no_battery_info);
            // If the text fits within 90% of the width, it is drawn directly with its baseline 1.5
            // text heights below the body.
            if(canvas_width*0.9>=no_battery_info_width) {
                textpaint.getTextBounds(no_battery_info, 0, no_battery_info.length(), stringRect);
                float text_height2 = stringRect.height();
                canvas.drawText(no_battery_info, canvas_width / 2 - no_battery_info_width / 2, (startPoint.y + rectHeight)+(float)(text_height2*1.5), textpaint);

            } else {
                textpaint.getTextBounds(no_battery_info, 0, no_battery_info.length(), stringRect);
                int text_height2 = stringRect.height();

                int allowed_width = (int)(canvas_width*0.9);
                int TOP;
                int BOTTOM = (int)((startPoint.y + rectHeight)+text_height2*1.5);

                // Otherwise a new AutofitTextView is built on every draw. It is measured at
                // exactly 90% of the width and at most one text height tall, so the library
                // shrinks the single line to a size between 10 and 0.9 × textSize.
                AutofitTextView autofitTextView = new AutofitTextView(getContext());
                autofitTextView.setTextColor(default_color);
                autofitTextView.setTypeface(typeface);
                autofitTextView.setSizeToFit();
                autofitTextView.setMaxLines(1);
                autofitTextView.setGravity(Gravity.CENTER);
                autofitTextView.setMaxTextSize((float)(textSize*0.9));
                autofitTextView.setMinTextSize(10);
                autofitTextView.setText(no_battery_info);
                autofitTextView.measure(MeasureSpec.makeMeasureSpec(allowed_width,MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(text_height2, MeasureSpec.AT_MOST));

                // The box ends where the direct-draw baseline would be and rises 1.4 measured
                // heights. Its left edge at 5% of the width centres the 90%-wide box.
                TOP=BOTTOM-(int)(autofitTextView.getMeasuredHeight()*1.4);
                int left = (int)(canvas_width*0.05);

                autofitTextView.layout(left, TOP, left + autofitTextView.getMeasuredWidth(), BOTTOM);
                drawAutofitTextView(canvas, left, TOP, autofitTextView);
            }
        }

    }

    private void drawAutofitTextView(Canvas canvas, float left, float top, AutofitTextView autofitTextView)
    {
        // View.draw paints from its own origin, so the canvas is shifted to the box and restored
        // afterwards. Without the restore, later drawing would be offset.
        canvas.save();
        canvas.translate(left, top);
        autofitTextView.draw(canvas);
        canvas.restore();
    }

    private Point calculateBrickStart(Canvas canvas, int brickNumber) {
        double brickWidth = calculateBrickWidth(canvas);
        Point startPoint = calculateStart(canvas);
        Point brickStart = new Point();
        // The x position adds n paddings and n − 1 brick widths. For a 650 px body with 10 px
        // padding, each brick is 150 px, and brick 4 starts at start + 490 and ends at start +
        // 640.
        int x = (int)(startPoint.x + (brickNumber * mPadding + (brickNumber - 1) * brickWidth));
        int y = (int)(startPoint.y + mPadding);
        brickStart.set(x, y);
        return brickStart;
    }

    private double calculateBrickWidth(Canvas canvas) {
        // Five paddings are removed: one at each end and three between the four bricks.
        return (calculateRectWidth(canvas) - 5f * mPadding) / 4.0;
    }

    private float calculateBrickHeight(Canvas canvas) {
        // The bricks leave one padding at the top and one at the bottom of the body.
        return (float)(calculateRectHeight(canvas) - 2f * mPadding);
    }

    private Point calculateStart(Canvas canvas) {
        Point start = new Point();
        // The body is centred horizontally, and its vertical centre sits at height/1.5. Both
        // coordinates are truncated to int.
        start.set((int)((canvas.getWidth()/2-calculateRectWidth(canvas)/2.0)),
                (int)((canvas.getHeight()/1.5)-calculateRectHeight(canvas)/2.0));
        return start;
    }

    private double calculateRectWidth(Canvas canvas) {
        return canvas.getWidth() * 0.65;
    }

    private double calculateRectHeight(Canvas canvas) {
        return canvas.getHeight() * 0.3;
    }

    public void setBatteryCalculationIsAvailable(boolean batteryCalculationIsAvailable) {
        this.batteryCalculationIsAvailable = batteryCalculationIsAvailable;
    }

    public void setNumberofbricks(int numberofbricks) {
        this.numberofbricks = numberofbricks;
        invalidate();
    }
}
