/*
 * Draws a gauge: a grey semicircular track with a coloured arc over it, filled from the left for
 * the set angle, plus a title, units and value labels. The one exception is position 6, which
 * draws a fixed battery picture instead. setClipping stores the angle (capped at 180) and the
 * position, then invalidates. setValue, setUnits and setMaxvalue only store strings that onDraw
 * reads. Sizes come from the display width divided into 70 units, which requires the Context to be
 * an Activity. onMeasure accepts whatever size is offered as exact.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.norreria.iAlert.R;

public class SemiCircleProgressBarView extends View {




    private String value;
    private String maxvalue;
    private String units;
    private Path mClippingPath;
    /**
     * Sweep of the coloured arc in degrees, measured clockwise from the left end of the track.
     * setClipping caps it at 180.
     */
    private float angle;
    /**
     * One grid unit (display width / 70), used as the left offset of the gauge.
     */
    private float mPivotX;
    private float mPivotY;
    /**
     * Thirty grid units, used for both the width and the height of the gauge bounds.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Chooses what onDraw shows: 6 draws the battery, 5 draws runtime mode with a red track, and 1
     * to 4 choose the gauge title.
     */
    private int selectedposition;

    private RectF drawRect ;
    private Context mContext;
    private Typeface mFont;
    private int numberofbricks;

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getMaxvalue() {
        return maxvalue;
    }

    public void setMaxvalue(String maxvalue) {
        this.maxvalue = maxvalue;
    }

    public String getValue() {
        return value;
    }

    /**
     * None of these setters invalidate the view, so new text appears only on the next redraw, such
     * as one started by setClipping.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public SemiCircleProgressBarView(Context context) {
        super(context);
        mContext=context;
        mFont = Typeface.createFromAsset(context.getAssets(),"fonts/BlenderPro-Book.ttf");
        initilizeImage();
    }

    public SemiCircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        mFont = Typeface.createFromAsset(context.getAssets(),"fonts/BlenderPro-Book.ttf");
        initilizeImage();
    }

    /**
     * Because of integer division, a 1080-pixel-wide display gives a grid unit of 15, so
     * imageWidth = imageHeight = 450.
     */
    private void  initilizeImage(){

        mPivotX=getScreenGridUnit();
        mPivotY =0;

        imageWidth =(int)(getScreenGridUnit()*30);
        imageHeight =(int)(getScreenGridUnit()*30);
    }

    /**
     * Values above 180 are clamped, while negative values pass through unchanged. An angle of 200
     * becomes 180, which also turns the arc red through getGaugeColor.
     */
    public void setClipping(float angle, int selected) {

        this.selectedposition=selected;

        if (angle > 180) {
            angle = 180f;
        }

        this.angle = angle;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        String vali = "0", vmax = null, vunits = "";

        int widthd = this.getWidth();
        int heightd = this.getHeight();

         // Applied before save(), so the restore at the end leaves this tenth-scale in place. All
         // the coordinates below are in these scaled units.
         canvas.scale(0.1f, 0.1f);

        RectF oval;
        canvas.save();

        // Integer division happens before the conversion to float. A 1000x400 view gives max(2, 0)
        // = 2, so the total scale is 0.2.
        float scalefactor = Math.max(widthd / heightd, heightd / widthd);

        canvas.scale(scalefactor, scalefactor);

        int cx = Math.min(widthd, heightd) / 2;

        // The battery layout uses fixed coordinates instead of the grid units.
        if (selectedposition == 6) {

            canvas.drawARGB(255, 249, 247, 246);

            canvas.translate(-40,0);

            Paint paint2 = new Paint();
            paint2.setColor(Color.rgb(200, 200, 200));
            paint2.setStrokeWidth(3);
            // The Paint's default style is FILL. The grey rectangle is therefore covered by the
            // white one drawn 5 units inside it, which leaves a grey border, and the third
            // rectangle is the terminal.
            canvas.drawRect(188, 190, 602, 360, paint2);

            paint2.setColor(Color.WHITE);
            paint2.setStrokeWidth(1);
            canvas.drawRect(193, 195, 597, 355, paint2);
            paint2.setColor(Color.rgb(200, 200, 200));
            paint2.setStrokeWidth(5);
            canvas.drawRect(600, 250,620, 290, paint2);


            paint2.setColor(Color.rgb(49, 163, 60));

            numberofbricks=2;

            Log.w("BATTERYVIEW","NUMBEROFBRICKS");
            // The four brick slots are fixed. Case n fills the first n slots from left to right.
            switch (numberofbricks) {
                case 1:

                    canvas.drawRect(206, 203, 292, 347, paint2);

                    break;
                case 2:

                    canvas.drawRect(206, 203, 292, 347, paint2);

                    canvas.drawRect(300, 203, 392, 347, paint2);

                    break;
                case 3:

                    canvas.drawRect(206, 203, 292, 347, paint2);

                    canvas.drawRect(300, 203, 392, 347, paint2);

                    canvas.drawRect(400, 203, 492, 347, paint2);

                    break;
                case 4:

                    canvas.drawRect(206, 203, 292, 347, paint2);

                    canvas.drawRect(300, 203, 392, 347, paint2);

                    canvas.drawRect(400, 203, 492, 347, paint2);

                    canvas.drawRect(500, 203, 584, 347, paint2);

                    break;
            }

            paint2.setColor(Color.WHITE);
            paint2.setStrokeWidth(12);

            // This rectangle is only used to centre the title horizontally.
            drawRect = new RectF(
                    0,
                    0,
                    (float) (mPivotX+65 + imageWidth),
                    (float) (mPivotY + imageHeight+80));

            paint2.setColor(Color.BLACK);
            paint2.setDither(true);
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setStrokeWidth(10);

            Paint text = new Paint();

            text.setStyle(Paint.Style.FILL);
            text.setElegantTextHeight(true);
            text.setStrokeWidth(40);
            text.setTypeface(mFont);
            // Moves the title down and to the right, on top of the earlier shift of -40.
            canvas.translate(30,20);

            text.setColor(Color.argb(255, 158, 158, 158));
            text.setTextSize(60);

            // Centres the title by subtracting half of its measured width from the middle of
            // drawRect. The baseline is at 90.
            canvas.drawText(getContext().getString(R.string.battery), drawRect.centerX()-text.measureText(getContext().getString(R.string.battery))/2, (float) 90, text);

        } else {


            //MAIN SEMICIRCLE BACKGROUND
            oval = new RectF((float) (mPivotX + 80), (float) (mPivotY + 0.3 * heightd),
                    (float) (mPivotX + imageWidth - 50),
                    (float) (mPivotY + imageHeight + heightd * 0.1));

            drawRect = new RectF(
                    0,
                    0,
                    (float) (mPivotX+65 + imageWidth),
                    (float) (mPivotY + imageHeight+80));

            Paint paint = new Paint();
            paint.setDither(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10);

            Paint paint1 = new Paint();
            paint1.setDither(true);
            paint1.setColor(Color.rgb(232, 232, 232));
            paint1.setStyle(Paint.Style.STROKE);
            paint1.setStrokeWidth(92);

            // Outer track, drawn 92 wide in beige. The 90-wide track drawn over it leaves a thin
            // beige rim on each side.
            Path circle2 = new Path();
            circle2.moveTo(oval.centerX(), oval.centerY());
            circle2.addArc(oval, 180, 180);

            paint1.setStrokeWidth(90);

            Path circle1 = new Path();
            circle1.moveTo(oval.centerX(), oval.centerY());
            circle1.addArc(oval, 180, 180);


            //BACKGROUND INDICATE
            Path circle = new Path();
            circle.moveTo(oval.centerX(), oval.centerY());
            // Progress arc, running from the left end clockwise for the stored angle.
            circle.addArc(oval, 180, angle);

            Paint ground = new Paint();
            ground.setDither(true);
            // The arc is green below 180 degrees and red when the gauge is full.
            ground.setColor(getGaugeColor(angle));
            ground.setStyle(Paint.Style.STROKE);
            ground.setTextSize(10);
            ground.setStrokeWidth(90);


            paint1.setStrokeWidth(92);
            paint1.setColor(Color.rgb(195, 195, 165));

            canvas.drawPath(circle2, paint1);

            paint1.setStrokeWidth(90);
            paint1.setColor(Color.rgb(232, 232, 232));

            // In runtime mode the whole track is red.
            if (selectedposition ==5) {
                paint1.setColor(Color.RED);

            }
            canvas.drawPath(circle1, paint1);
            paint1.setColor(Color.rgb(50, 163, 60));


            canvas.drawPath(circle, ground);

            paint1.setStrokeWidth(2);
            paint1.setColor(Color.rgb(200, 200, 200));
            // Draws a short grey tick across the left end of the arc, except in runtime mode.
            if (selectedposition !=5){
                canvas.drawLine((float) (oval.left - 45), oval.centerY(), (float) (oval.left + 45), oval.centerY(), paint1);
            }
            Paint paint3 = new Paint();
            paint3.setColor(Color.BLACK);
            paint3.setStyle(Paint.Style.FILL);
            paint3.setTextSize(50);
            paint3.setElegantTextHeight(true);
            paint3.setStrokeWidth(40);

            // Label positions come from the oval's centre. With a centreX of 300, space is 30, so
            // the left label sits at x = 82, and endPoint is 600, so the right label sits at x =
            // 500.
            float space = oval.centerX() / 10;
            float endPoint = oval.centerX() * 2;
            Log.w("OVAL", String.valueOf(oval.width()));
            String mytitle = null;
            // Picks the title and the label texts. For positions 1 to 4 the units and maximum come
            // from the setters, and the left label stays "0".
            switch (selectedposition){
                case 1:
                    mytitle=getContext().getString(R.string.radial);
                    vunits=getUnits();
                    getValue();
                    vmax=getMaxvalue();
                    break;
                case 2:
                    mytitle=getContext().getString(R.string.horizontal);
                    vunits=getUnits();
                    getValue();
                    vmax=getMaxvalue();
                    break;
                case 3:
                    mytitle=getContext().getString(R.string.axial);
                    vunits=getUnits();
                    getValue();
                    vmax=getMaxvalue();

                    break;
                case 4:
                    mytitle=getContext().getString(R.string.temperature)  ;
                    vunits=getUnits();
                    getValue();
                    vmax=getMaxvalue();
                    break;
                case 5:
                    mytitle=getContext().getString(R.string.runtime);
                    getValue();
                    // Runtime mode shows empty value labels and the units "Hours".
                    vali="";
                    vunits="Hours";
                    vmax=vali;
                    break;
                case 6:
                    mytitle=getContext().getString(R.string.battery);
                    vali=null;
                    vmax=vali;
                    break;
                default:
                    vmax=null;
                    vunits=null;
                    vali=null;
                    break;
            }


            paint3.setColor(Color.rgb(200,200,200));

            // Drawn while the alignment is still LEFT, so the text is centred by subtracting half
            // its measured width.
            canvas.drawText(vunits, oval.centerX()-paint3.measureText(vunits)/2, (float) (oval.centerY() + 50), paint3);

            paint3.setTypeface(mFont);
            // From here on the x coordinate given to drawText is the centre of the text.
            paint3.setTextAlign(Paint.Align.CENTER);
            paint3.setColor(Color.BLACK);
            paint3.setTextSize(40);

            canvas.drawText(vali, (float) (space +52), (float) (oval.centerY() + 50), paint3);
            canvas.drawText(vmax, (float) (endPoint - 100), (float) (oval.centerY() + 50), paint3);
            Log.w("ENDPOINT", String.valueOf(endPoint));
            paint3.setColor(Color.argb(255, 158, 158, 158));
            paint3.setTextSize(60);

            // The title is centred over the arc at a tenth of the view height.
            canvas.drawText(mytitle, (float) (oval.centerX()), (float) (heightd * 0.1), paint3);
            paint3.setTextAlign(Paint.Align.CENTER);
            paint3.setColor(Color.BLACK);

            paint3.setTypeface(mFont);
        }

        // Undoes the scalefactor scaling and any translations made since save().
        canvas.restore();


    }

    /**
     * Any angle below 180 gets green, and 180 or more gets red.
     */
    private int getGaugeColor(float angle) {
        if (angle < 180.00)
            return Color.rgb(49, 163, 60);
        else
            return Color.RED;
    }

    /**
     * The cast requires mContext to be an Activity. The result is whole pixels of the display
     * width, not of the view's width, with any remainder of the division by 70 dropped.
     */
    private float getScreenGridUnit(){
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.i("WidthMetrics",String.valueOf(metrics.widthPixels));
       return  metrics.widthPixels/70;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Log.i("On Meausure","Executed");
        super.onMeasure( MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
