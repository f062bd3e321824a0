/*
 * Draws a battery icon: a white body with a grey outline, a terminal on its right side, and a row
 * of filled bricks inside. The size and position of every shape are worked out again from the
 * canvas size on each draw. The padding, stroke and terminal sizes are read once from dimension
 * resources when the view is built. setNumberofbricks changes how many bricks are filled and asks
 * for a redraw, and a single brick is drawn red instead of green.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.norreria.iAlert.R;

public class ScanScreenBatteryView extends View {


    private Paint paint;
    /**
     * Pixel sizes read from resources by initializeVariables. mSmallRectHeight is used as the
     * terminal's half-height, because the terminal spans the body's vertical centre plus and minus
     * this value.
     */
    private float mPadding, mOuterStrokeWidth, mSmallRectHeight, mSmallRectWidth;


    public ScanScreenBatteryView(Context context) {
        super(context);
        initializeVariables();
    }


    public ScanScreenBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeVariables();
    }

    public ScanScreenBatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeVariables();
    }

    public ScanScreenBatteryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeVariables();
    }

    /**
     * Every constructor calls this, so the sizes and the Paint exist before the first onDraw.
     */
    private void initializeVariables() {
        mPadding= getContext().getResources().getDimension(R.dimen.bat_padding);
        mOuterStrokeWidth= getContext().getResources().getDimension(R.dimen.bat_outer_stroke);
        mSmallRectHeight= getContext().getResources().getDimension(R.dimen.small_rect_height);
        mSmallRectWidth= getContext().getResources().getDimension(R.dimen.small_rect_width);

        paint = new Paint();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paints the whole canvas white before any shape is drawn, so nothing from an earlier
        // frame shows through.
        canvas.drawARGB(255, 255, 255, 255);
        paint.setColor(Color.WHITE);

        Point rectangleStart = calculateStart(canvas);

        float rectangleRefWidth = (float) calculateRectWidth(canvas);
        float rectangleRefHeight = (float) calculateRectHeight(canvas);

        // Draws the body with the default FILL style. The same rectangle is drawn again below with
        // STROKE, which gives a white inside with a grey border.
        canvas.drawRect(rectangleStart.x, rectangleStart.y, rectangleStart.x + rectangleRefWidth, rectangleStart.y + rectangleRefHeight, paint);

        paint.setColor(Color.rgb(200, 200, 200));
        paint.setStrokeWidth(mOuterStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(rectangleStart.x, rectangleStart.y, rectangleStart.x + rectangleRefWidth, rectangleStart.y + rectangleRefHeight, paint);

        // The terminal keeps the grey colour and the outline stroke width, but it is drawn filled.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Battery terminal on the right side
        canvas.drawRect(rectangleStart.x + rectangleRefWidth, rectangleStart.y + rectangleRefHeight / 2 - mSmallRectHeight, rectangleStart.x + rectangleRefWidth + mSmallRectWidth, rectangleStart.y + rectangleRefHeight / 2 + mSmallRectHeight, paint);

        // A single remaining brick is drawn red, and any other count is drawn green.
        if (numberofbricks==1)
        paint.setColor(Color.RED);
        else
        paint.setColor(Color.rgb(49,163,60));
        paint.setStyle(Paint.Style.FILL);

        double brickWidth = calculateBrickWidth(canvas);
        float brickHeight = calculateBrickHeight(canvas);

        // Bricks are numbered from 1. Their width is sized for four slots, so counts from 0 to 4
        // fit inside the body, and 0 leaves it empty.
        for (int selectedBrick = 1; selectedBrick <= numberofbricks; selectedBrick++) {

            Point brickStart = calculateBrickStart(canvas, selectedBrick);

            canvas.drawRect(brickStart.x, brickStart.y, (float) (brickStart.x + brickWidth), brickStart.y + brickHeight, paint);

        }
    }

    private Point calculateStart(Canvas canvas) {

        Point rectangleStart = new Point();
        // Centres the body horizontally, and vertically around height/1.9, which is a little above
        // the middle. For example, on a 1000x500 canvas the body is 600x400, x = 500 - 300 = 200,
        // and y = (int)(263.16 - 200) = 63.
        rectangleStart.set((int) (canvas.getWidth() / 2 - calculateRectWidth(canvas) / 2), (int) ((canvas.getHeight()/ 1.9) - calculateRectHeight(canvas) / 2));

        return rectangleStart;
    }

    private double calculateRectWidth(Canvas canvas) {

        // The body takes 60% of the canvas width.
        return (canvas.getWidth()*0.6);
    }

    private double calculateRectHeight(Canvas canvas) {

        // The body takes 80% of the canvas height.
        return (canvas.getHeight()*0.8);
    }

    private Point calculateBrickStart(Canvas canvas, int selectedBrick) {

        double brickWidth = calculateBrickWidth(canvas);

        Point rectangleStart = calculateStart(canvas);
        Point brickStart = new Point();
        // Brick n starts n paddings plus (n-1) brick widths from the body's left edge. With
        // padding 10 and a body width of 600, each brick is 137.5 wide, so brick 2 starts at x =
        // 200 + 20 + 137.5, which is 357 after truncation.
        brickStart.set((int) (rectangleStart.x + ((selectedBrick * mPadding) + (selectedBrick - 1) * brickWidth)), (int) (rectangleStart.y + mPadding));

        return brickStart;
    }

    private double calculateBrickWidth(Canvas canvas) {
        // Four equal bricks with five gaps: one gap before each brick and one after the last.
        return (calculateRectWidth(canvas) - 5 * mPadding) / 4;
    }

    private float calculateBrickHeight(Canvas canvas) {
        // Leaves one padding above and one below the bricks.
        return ((float) (calculateRectHeight(canvas) - (2* mPadding)));
    }

    /**
     * The default of 4 draws a full battery.
     */
    private int numberofbricks = 4;
    public void setNumberofbricks(int numberofbricks) {
        this.numberofbricks = numberofbricks;
        // invalidate schedules onDraw, so the new count shows on the next frame.
        invalidate();
    }
}
