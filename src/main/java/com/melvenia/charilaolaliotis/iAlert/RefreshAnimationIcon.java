/*
 * A spinner view that draws a faint full ring and, on top of it, an 80-degree arc whose start
 * angle is moved by a repeating ValueAnimator. startAnim cancels any running animation, then
 * starts one that maps 0..1 to 0..360 degrees every 200 ms and calls invalidate on each frame.
 * stopAnim cancels it and leaves the arc where it last was. The ring and the arc share a square
 * whose side is picked during measure.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.norreria.iAlert.R;

public class RefreshAnimationIcon extends View {

    /**
     * mPainta draws the faint full ring and mPaintc draws the moving arc.
     */
    private Paint mPainta, mPaintc;
    private float mWidth = 0f, mHigh = 0f;
    private int circularCount = 3;
    private float mAnimatedValue = 1;
    private int mJumpValue = 0;
    private float mPadding = 0f;
    private float startAngle = 0f;

    /**
     * Replaced with a new RectF on every onDraw.
     */
    RectF rectF = new RectF();
    ValueAnimator valueAnimator = null;
    public RefreshAnimationIcon(Context context) {
        this(context,null);
    }

    public RefreshAnimationIcon(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    public RefreshAnimationIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mHigh = getMeasuredHeight();
        // mWidth becomes the side of the square for the drawing. For example, a measured width of
        // 120 against a height of 80 gives mWidth 80.
        if(getMeasuredWidth() > getHeight())
        {
           mWidth = getMeasuredHeight();
        }
        else
        {
            mWidth = getMeasuredWidth();
        }

        // The ring's 10 px stroke spreads 5 px each side of its radius, so a 5 px inset keeps the
        // ring inside the square.
        mPadding = 5;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With mWidth 80, the ring is centred at (40, 40) with radius 35.
        canvas.drawCircle(mWidth /2, mWidth /2, mWidth /2 - mPadding, mPainta);
        // The bounds 5..75 give the same circle as the ring, so the arc runs along it.
        rectF = new RectF(mPadding, mPadding, mWidth -mPadding, mWidth -mPadding);

        // Android measures angles clockwise from 3 o'clock; useCenter false draws only the curved
        // stroke, with no lines to the centre.
        canvas.drawArc(rectF, startAngle, 80, false, mPaintc);
    }

    private void initPaint(){
        mPaintc = new Paint();
        mPaintc.setAntiAlias(true);
        mPaintc.setStyle(Paint.Style.STROKE);
        mPaintc.setColor(getResources().getColor(R.color.header_list_background));
        mPaintc.setStrokeWidth(12);

        mPainta = new Paint();
        mPainta.setAntiAlias(true);
        mPainta.setStyle(Paint.Style.STROKE);
        mPainta.setColor(getResources().getColor(R.color.header_list_background));
        // Alpha 85 of 255 makes the ring a faint version of the arc's colour.
        mPainta.setAlpha(85);
        mPainta.setStrokeWidth(10);
    }
    public void startAnim(){
        // Stopping first keeps a second animator from running beside the old one.
        stopAnim();
        // 0 to 1 over 200 ms, repeated, gives one full turn of the arc every 200 ms.
        startViewAnim(0f, 1f, 200);
    }
    public void stopAnim(){
        // Does nothing before the first start. startAngle is not reset, so the arc stays at its
        // last angle.
        if (valueAnimator != null){
            clearAnimation();
            mAnimatedValue = 0f;
            mJumpValue = 0;
            valueAnimator.setRepeatCount(0);
            valueAnimator.cancel();
            valueAnimator.end();
        }
    }

    private ValueAnimator startViewAnim(float startF, final float endF, long time) {
        valueAnimator = ValueAnimator.ofFloat(startF, endF);
        valueAnimator.setDuration(time);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // RESTART jumps from 1 back to 0, which is 360 to 0 degrees, the same position, so the
        // turning looks continuous.
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mAnimatedValue = (float) valueAnimator.getAnimatedValue();
                if (mAnimatedValue < 0.2){
                    mAnimatedValue = 0.2f;
                }
                // The angle uses the raw animated value, not the clamped mAnimatedValue; 0.5 gives
                // 180 degrees.
                float ratio = (float) valueAnimator.getAnimatedValue();
                startAngle  = (ratio * 360);
                invalidate();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                mJumpValue ++;
            }
        });
        // Each call makes a new animator that is not yet running, so this always starts it.
        if (!valueAnimator.isRunning()){
            valueAnimator.start();
        }
        return valueAnimator;
    }
}
