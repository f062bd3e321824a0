/*
 * Draws a text gauge with its value above the gauge center and its title block above the arc. It
 * also paints a refresh view in the top right and turns taps on that view into a callback. Drawing
 * and touch share state: drawTitleWithAutoSize measures, lays out and draws the refresh view and
 * stores its left and top. onTouchEvent hit-tests against those stored values and the view's
 * measured size, so a tap can only register after a draw has placed the view.
 * setSpeedTimestampDate supplies the line shown under the title when no subtitle is set.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;

import me.grantland.widget.AutofitTextView;

public class iAlert3DashboardGaugeForTextWithRefresh extends iAlert3DashboardGaugeForText {


    /**
     * Inflated without a parent and never attached, so this class measures, lays out and draws it
     * onto the gauge canvas itself on each title pass.
     */
    private View mRefresh;
    /**
     * Pixel size read from the dimension resource, used only for the timestamp line under the
     * title.
     */
    private Float mSpeedDateTextSize;
    /**
     * Null until setSpeedTimestampDate is called; while it is null and no subtitle is set, neither
     * the title nor the refresh view is drawn.
     */
    private String speedDateText;
    private String inSufficientSignal;
    private String tapReload;


    /**
     * Position of the refresh view from the last draw, in this view's coordinates. Both start at
     * 0, but the measured size is also 0 until the first draw, so no touch can hit before then.
     */
    private int mRefreshLeft;
    private int mRefreshTop;

    private onRefreshClick onRefreshClick;

    public iAlert3DashboardGaugeForTextWithRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same setup as the other constructor: inflate the refresh view, then read the timestamp
        // text size and the two strings from resources.
        mRefresh = LayoutInflater.from(context).inflate(R.layout.refresh_action_view, null);
        mSpeedDateTextSize = getContext().getResources().getDimension(R.dimen.speed_date_text_size);


        inSufficientSignal = getContext().getString(R.string.dashboard_ialert3_screen12_insufficient_signal);
        tapReload = getContext().getString(R.string.dashboard_ialert3_screen12_tap_reload);

    }

    public iAlert3DashboardGaugeForTextWithRefresh(Context context) {
        super(context);
        mRefresh = LayoutInflater.from(context).inflate(R.layout.refresh_action_view, null);
        mSpeedDateTextSize = getContext().getResources().getDimension(R.dimen.speed_date_text_size);


        inSufficientSignal = getContext().getString(R.string.dashboard_ialert3_screen12_insufficient_signal);
        tapReload = getContext().getString(R.string.dashboard_ialert3_screen12_tap_reload);

    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    void drawValueText(Canvas canvas) {

        String valueText;
        // Shows "-" only when both the visible value and the set value are null; otherwise the
        // visible value is preferred.
        if (mValue == null && mVisibleValue == null) {
            valueText = "-";
        } else {
            valueText = valueFormatter.format(mVisibleValue != null ? mVisibleValue : mValue);
        }

        // A new Paint and a typeface loaded from assets/fonts/<name>.ttf are built on every draw.
        Paint mValueTextPaint = new Paint();
        mValueTextPaint.setColor(ContextCompat.getColor(getContext(), mValueTextColor));
        mValueTextPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueFontName + ".ttf"));
        mValueTextPaint.setTextSize(mValueTextSize);

        Rect mValueTextBounds = new Rect();
        mValueTextPaint.getTextBounds(valueText, 0, valueText.length(), mValueTextBounds);

        float radius = calculateGaugeRadius(canvas);

        Point center = calculateGaugeCenter(canvas);
        // Centers the text on the gauge center and puts its baseline half the text height plus 0.4
        // radius above it. For example, center.y 300, text height 40 and radius 200 give 300 - (20
        // + 80) = 200.
        int left = center.x - mValueTextBounds.width() / 2;
        int top = (int) (center.y - ((mValueTextBounds.height() / 2) + radius * 0.4));
        canvas.drawText(valueText, left, top, mValueTextPaint);
    }

    @Override
    void drawTitleWithAutoSize(Canvas canvas) {
        // Without a title nothing below runs, not even the refresh view, whose stored position
        // keeps its earlier value.
        if (mValueTitle == null) {
            return;
        }

        Paint mValueDescriptionTextPaint = new Paint();
        mValueDescriptionTextPaint.setColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
        mValueDescriptionTextPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf"));
        mValueDescriptionTextPaint.setTextSize(mValueDescriptionTextSize.floatValue());

        float titleTextWidth = mValueDescriptionTextPaint.measureText(mValueTitle);

        float radius = calculateGaugeRadius(canvas);

        Point center = calculateGaugeCenter(canvas);
        int originalCenterY = 0;

        Rect mBounds = new Rect();
        int titleW = getWidth();


        mValueDescriptionTextPaint.getTextBounds(mValueTitle, 0, mValueTitle.length(), mBounds);

        // Baseline just above the arc: the radius, half the stroke, the title height and the
        // bottom margin are taken off the center. For example, 400 - 200 - 10 - 30 - 10 = 150 with
        // radius 200, line width 20, title height 30 and margin 10. The refresh view's top is also
        // derived from this value.
        originalCenterY = (int) (center.y - radius - (mLineWidth / 2.0F) - mBounds.height() - mTitleBottomMargin);

        if (subTitle == null) {

            // With no subtitle and no timestamp, the title stays undrawn and the refresh view is
            // skipped.
            if (speedDateText == null) {
                return;
            }


            Paint mValueDateDescriptionTextPaint = new Paint();
            mValueDateDescriptionTextPaint.setColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
            mValueDateDescriptionTextPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf"));
            mValueDateDescriptionTextPaint.setTextSize(mSpeedDateTextSize);


            float speedTitleTextWidth = mValueDateDescriptionTextPaint.measureText(speedDateText);


            Rect mTimestampBounds = new Rect();
            mValueDateDescriptionTextPaint.getTextBounds(speedDateText, 0, speedDateText.length(), mTimestampBounds);

            // The timestamp sits on the baseline above the arc, and the title is drawn 1.4
            // timestamp heights higher so the two lines don't touch.
            canvas.drawText(speedDateText, center.x - (speedTitleTextWidth / 2), originalCenterY, mValueDateDescriptionTextPaint);


            // In this branch the reported title height is the timestamp baseline.
            setTitleHeight(originalCenterY);
            canvas.drawText(mValueTitle, center.x - (titleTextWidth / 2), originalCenterY - (mTimestampBounds.height() * 1.4f), mValueDescriptionTextPaint);


        } else {
            float subTitleWidth = mValueDescriptionTextPaint.measureText(subTitle);

            // Plain Paint is used only when the subtitle fits within 90% of the view width at full
            // description size.
            if (titleW * 0.9 >= subTitleWidth) {
                Rect mSubTitleBounds = new Rect();
                mValueDescriptionTextPaint.getTextBounds(subTitle, 0, subTitle.length(), mSubTitleBounds);


                // Same offset as originalCenterY, written into center.y, which from here on is the
                // subtitle baseline.
                center.y = (int) (center.y - (radius + (mLineWidth / 2.0F) + mBounds.height() + mTitleBottomMargin));
                canvas.drawText(subTitle, center.x - (subTitleWidth / 2), center.y, mValueDescriptionTextPaint);
                canvas.drawText(mValueTitle, center.x - (titleTextWidth / 2), center.y - (mSubTitleBounds.height() * 1.4f), mValueDescriptionTextPaint);


                // Here the reported height is the title's baseline, 1.4 subtitle heights above the
                // subtitle.
                setTitleHeight((int)(center.y - (mSubTitleBounds.height() * 1.4f)));

            } else {
                Rect mSubTitleBounds = new Rect();
                mValueDescriptionTextPaint.getTextBounds(subTitle, 0, subTitle.length(), mSubTitleBounds);

                // The subtitle is too wide, so it is shrunk to fit 90% of the view width
                AutofitTextView autofitTextView = new AutofitTextView(getContext());
                autofitTextView.setTextColor(ContextCompat.getColor(getContext(), mValueDescriptionTextColor));
                autofitTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mValueDescriptionFontName + ".ttf"));
                autofitTextView.setSizeToFit();
                autofitTextView.setMaxLines(1);
                autofitTextView.setGravity(Gravity.CENTER);
                autofitTextView.setMaxTextSize(mValueDescriptionTextSize.floatValue());
                autofitTextView.setMinTextSize(10);
                autofitTextView.setText(subTitle);

                // The view gets exactly 90% of the width and at most the unshrunk subtitle height,
                // so AutofitTextView scales the text down, no lower than 10, to fit one line.
                int maxWidth = (int) (titleW * 0.9);
                autofitTextView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth,
                        View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(mSubTitleBounds.height(), View.MeasureSpec.AT_MOST));


                center.y = (int) (center.y - (radius + (mLineWidth / 2.0F) + mBounds.height() + mTitleBottomMargin));
                // Top of the shrunk subtitle, 1.4 of its measured height above the baseline; with
                // subtitleLeft at 5% of the width, the 90% box is centered.
                int subtitleTop = center.y - (int) (autofitTextView.getMeasuredHeight() * 1.4);

                int subtitleLeft = (int) (titleW * 0.05);

                // layout must follow measure so the view has its bounds before draw.
                autofitTextView.layout(subtitleLeft, subtitleTop, subtitleLeft + autofitTextView.getMeasuredWidth(), center.y);

                setTitleHeight(center.y);


                // The translate in drawAutofitTextView is needed because a View paints from its
                // own (0, 0).
                drawAutofitTextView(canvas, subtitleLeft, subtitleTop, autofitTextView);

                // In this branch the title is lifted by 1.4 title heights, not subtitle heights.
                canvas.drawText(mValueTitle, center.x - (titleTextWidth / 2), center.y - (mBounds.height() * 1.4f), mValueDescriptionTextPaint);
            }
        }


        // Refresh view gets exactly 20% of the width and at most twice the title height; placed at
        // the 80% mark, it fills the right fifth.
        mRefresh.measure(View.MeasureSpec.makeMeasureSpec((int)(titleW * 0.2),
                View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mBounds.height() * 2, View.MeasureSpec.AT_MOST));

        int refreshLeft = (int)(titleW * 0.8);
        // Top is 20% of the title baseline; a baseline of 150 gives 30.
        int refreshTop = (int) (originalCenterY * 0.2);
        mRefresh.layout(refreshLeft, refreshTop, refreshLeft + mRefresh.getMeasuredWidth(), refreshTop + mRefresh.getMeasuredHeight());


        // save and restore keep the translation from affecting later drawing; layout and the
        // stored position update even while the view is hidden.
        canvas.save();
        canvas.translate(refreshLeft, refreshTop);
        if (mRefresh.getVisibility() == View.VISIBLE) {
            mRefresh.draw(canvas);
        }
        canvas.restore();
        mRefreshLeft = refreshLeft;
        mRefreshTop = refreshTop;

    }



    /**
     * Draws a detached view at the given offset; the view must already be measured and laid out.
     */
    private void drawAutofitTextView(Canvas canvas, float left, float top, AutofitTextView autofitTextView) {
        canvas.save();
        canvas.translate(left, top);
        autofitTextView.draw(canvas);
        canvas.restore();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Every ACTION_DOWN is consumed, hit or not, so the rest of the gesture comes to this
        // view; all other actions return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Strict bounds test against the stored position and the measured size from the last
            // draw, ignored while the view is hidden.
            if(mRefresh.getVisibility() == View.VISIBLE && x > mRefreshLeft && x < mRefreshLeft + mRefresh.getMeasuredWidth()){
                if(y > mRefreshTop && y < mRefreshTop + mRefresh.getMeasuredHeight()){
                    if(onRefreshClick != null){
                        onRefreshClick.onClick();
                    }
                }
            }

            return true;
        }
        return false;
    }

    public void hideRefreshView() {
        // INVISIBLE stops both drawing and tap detection of the refresh view.
        mRefresh.setVisibility(View.INVISIBLE);
    }

    public void setOnRefreshClick(iAlert3DashboardGaugeForTextWithRefresh.onRefreshClick onRefreshClick) {
        this.onRefreshClick = onRefreshClick;
    }

    /**
     * A null sensor puts the tap-to-reload text where the date would go. Otherwise the speed
     * timestamp's milliseconds go as a decimal string to CalendarUtils for formatting. The text
     * appears on the next draw.
     */
    public void setSpeedTimestampDate(iAlert3SystemStructure sensor) {
        if (sensor != null) {
            speedDateText = CalendarUtils.ConvertMilliSecondsToFormattedDate(String.valueOf(sensor.getSpeedTimestampDate().getTime()));
        } else {
            speedDateText = tapReload;
        }
    }

    public interface onRefreshClick {
        void onClick();
    }

}
