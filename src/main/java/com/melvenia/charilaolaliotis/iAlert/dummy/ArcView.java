/*
 * Draws a semicircular gauge: a grey track over the upper half of an oval, a coloured arc over
 * part of that track, and text labels around it. setClipping stores the sweep angle and a position
 * code and then requests a redraw, so onDraw reads both on the next frame. The position code picks
 * the background shade and the labels. For positions 1 to 4 the labels come from setValue,
 * setUnits and setMaxvalue, so those must hold strings before drawing.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.norreria.iAlert.R;

public class ArcView extends View {

    private Typeface mFont;
    private float mPivotY;
    private float mPivotX;
    private int imageWidth,imageHeight;
    /**
     * Sweep of the coloured arc in degrees, measured from the oval's leftmost point. setClipping
     * caps it at 180.
     */
    private float angle;
    private String value,maxvalue,units;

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
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Position code read by onDraw. Cases 1 to 6 get their own labels, and any other value takes
     * the default branch with blank text.
     */
    private int selectedposition;

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcView(Context context) {
        super(context);
    }
    public ArcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The typeface is loaded from the app's asset folder, and onDraw applies it to the min,
        // max, title and value text.
        mFont = Typeface.createFromAsset(context.getAssets(), "fonts/BlenderPro-Book.ttf");

    }
    public ArcView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mFont = Typeface.createFromAsset(context.getAssets(), "fonts/BlenderPro-Book.ttf");

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int widthM,heightM;
        int ten;

        widthM = this.getWidth();
        heightM = this.getHeight();

        // The oval spans 15–85% of the width and 25–95% of the height. For a 1000×400 view that is
        // left 150, right 850, top 100 and bottom 380, which puts centerY at 240.
        double ovalTop = heightM*0.25;
        double ovalBottom = heightM*0.95;
        double ovalLeft = widthM*0.15;
        double ovalRight = widthM*0.85;

        ten = widthM/696;
        Log.w("Arcview Width",String.valueOf(widthM));

        RectF oval = new RectF(
                (float) ovalLeft,
                (float )ovalTop,
                (float) ovalRight,
                (float )ovalBottom
        );

        Paint shadow = new Paint();
        shadow.setDither(true);
        shadow.setColor(Color.BLACK);
        shadow.setStyle(Paint.Style.STROKE);
        shadow.setStrokeWidth(10f);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setColor(Color.rgb(232, 232, 232));
        paint.setStyle(Paint.Style.STROKE);
        // Each stroke is 9% of the view width, for example 90 px on a 1000 px view, so half of it
        // lies outside the oval and half inside.
        paint.setStrokeWidth((float) (0.09*widthM));

        Path path = new Path();
        path.moveTo(oval.centerX(), oval.centerY());
        // Android angles grow clockwise with y pointing down. Starting at 180 and sweeping 180
        // therefore runs from the left end over the top to the right end.
        path.addArc(oval, 180, 180);
        paint.setStrokeWidth((float) ((0.09*widthM)-2));

        Path indicatorPath = new Path();
        indicatorPath.moveTo(oval.centerX(), oval.centerY());
        indicatorPath.addArc(oval, 180, 180);

        Path clipPath = new Path();
        clipPath.moveTo(oval.centerX(), oval.centerY());
        // Sweeping by angle instead of 180 makes this arc partial. For example, an angle of 90
        // stops at the top centre.
        clipPath.addArc(oval, 180, angle);
        Paint dash = new Paint();
        dash.setDither(true);
        dash.setColor(getGaugeColor(this.angle));
        dash.setStyle(Paint.Style.STROKE);
        dash.setTextSize(10f);

        dash.setStrokeWidth((float) (0.09*widthM));


        if (selectedposition == 1 || selectedposition == 4 || selectedposition == 5) {
            canvas.drawARGB(255, 242, 242, 242);
        } else {
            canvas.drawARGB(255, 249, 247, 246);
        }
        // The outer band is drawn 2 px wider in a darker tone first. The track painted over it is
        // narrower, so a 1 px edge stays visible on each side.
        paint.setStrokeWidth((float) ((0.09*widthM)+2));
        paint.setColor(Color.rgb(195, 195, 165));
        canvas.drawPath(path, paint);
        paint.setStrokeWidth((float) (0.09*widthM));

        paint.setColor(Color.rgb(232, 232, 232));

        if(selectedposition == 5) {
            paint.setColor(Color.RED);
        }

        canvas.drawPath(indicatorPath, paint);
        paint.setColor(Color.rgb(50, 163, 60));
        canvas.drawPath(clipPath, dash);

        paint.setStrokeWidth(2);
        paint.setColor(Color.rgb(200, 200, 200));
        // A 90 px horizontal tick crosses the arc's left end at centerY. Position 5 draws no tick.
        if(selectedposition != 5)
        canvas.drawLine(oval.left-45, oval.centerY(), oval.left+45,oval.centerY(), paint);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize((float) (0.1*heightM));
        textPaint.setElegantTextHeight(true);
        textPaint.setStrokeWidth((float) (0.1*heightM-10));
        // These locals shadow the fields of the same names, so the fields are read through their
        // getters.
        String units = "",maxvalue = "",minvalue = "",mesurement = "",value = "";
        // centerX is half the width, so left is 5% and right is 100% of the width. On a 1000 px
        // view, left is 50 and right is 1000.
        float left = oval.centerX()/10;
        float right = oval.centerX()*2;

        Log.w("OVAL", String.valueOf(oval.width()));

        // Cases 1–4 take the texts from the setters and use "0" as the minimum. Case 5 shows a
        // fixed "0" with hour units and no bounds. Case 6 shows only a title, and its units stay
        // "".
        switch (selectedposition) {

            case 1 :
                mesurement = getContext().getString(R.string.radial);
                units = getUnits();
                value = getValue();
                maxvalue = getMaxvalue();
                minvalue = "0";

                break;

            case 2 :
                mesurement = getContext().getString(R.string.horizontal);
                units = getUnits();
                value = getValue();
                maxvalue = getMaxvalue();
                minvalue = "0";

                break;
            case 3 :
                mesurement = getContext().getString(R.string.axial);
                units = getUnits();
                value = getValue();
                maxvalue = getMaxvalue();
                minvalue = "0";

                break;
            case 4 :

                mesurement = getContext().getString(R.string.temperature);
                units = getUnits();
                value = getValue();
                maxvalue = getMaxvalue();
                minvalue = "0";

                break;
            case 5 :

                mesurement = getContext().getString(R.string.runtime);
                units = getContext().getString(R.string.hours);
                maxvalue =  "";
                value = "0";
                minvalue = "";
                break;

            case 6:
                mesurement = getContext().getString(R.string.battery);
                value = "";
                maxvalue = "";
                minvalue = "";
                break;

            default:
                units = "";
                break;

        }
        textPaint.setColor(Color.rgb(200,200,200));
        // The paint is still left-aligned here, so half the measured width is subtracted to centre
        // the units below centerY.
        canvas.drawText(units, oval.centerX()-textPaint.measureText(units)/2,(float) (oval.centerY()+(0.1*heightM)), textPaint);

        textPaint.setTypeface(mFont);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize((float) (0.1*heightM-10));
        // Text is centre-aligned from here on, so x marks the middle of the string. Here it is
        // left plus 10% of the width, for example 50 + 100 = 150, which is exactly the oval's left
        // edge.
        canvas.drawText(minvalue,(float)(left+(0.1*widthM)),(float)(oval.centerY()+(0.1*heightM)),textPaint);
        // The maximum is centred one text-width inside the right edge. On a 1000 px view with a 40
        // px wide label, its centre is at 960.
        canvas.drawText(maxvalue,right-textPaint.measureText(maxvalue),(float)(oval.centerY()+(0.1*heightM)),textPaint);

        Log.w("ENDPOINT",String.valueOf(right));

        textPaint.setColor(Color.argb(255,158,158,158));
        textPaint.setTextSize((float) (0.1*heightM+10));
        canvas.drawText(mesurement,oval.centerX(),(float)(0.15*heightM),textPaint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(mFont);
        canvas.drawText(value, oval.centerX(),oval.centerY(), textPaint);

    }



    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec's size is used whatever its mode, so wrap_content takes all the room the parent
        // offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }



    /**
     * The position is stored even when the factor is capped. A factor of 200 becomes 180, which
     * draws the full arc in red. invalidate schedules onDraw.
     */
    public void setClipping(float factor,int selectedposition) {

        this.selectedposition = selectedposition;

        if(factor > 180f) {
            factor = 180f;
        }

        this.angle = factor;
        invalidate();
    }

    /**
     * Only a full 180° sweep turns red. Any smaller angle, 179.9 included, stays green.
     */
    private int getGaugeColor(float factor){
        // Create color gauge value
        return (factor < 180) ? Color.rgb(49, 163, 60) : Color.RED;
    }
}
