/*
 * Limits where a touch may start dragging the sliding pane, based on the static
 * AfterDrawerActivity.fragmentID and, for ids 1 and 2, on the active peripheral's sensor type and
 * the page in currentItem. While the pane is open, and for every other screen, the default
 * interception applies. Returning false leaves the touch to the child views, so swipes on content
 * such as graphs are not taken over by the pane.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

public class MySlidingPaneLayout extends SlidingPaneLayout {

    /**
     * Page index set through setCurrentItem, 0 until then; only the fragment 1 and 2 branches read
     * it.
     */
    int currentItem;

    public MySlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPanelSlideListener(PanelSlideListener listener) {
        super.setPanelSlideListener(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Fragment 8: only touches in the left sixth of the full display width can start a drag.
        // On a 1080 px display that is x below 180; x comes from the event relative to this view.
        if(AfterDrawerActivity.fragmentID == 8)
        {
            if (isOpen()) {//is opened
                return super.onInterceptTouchEvent(ev);
            } else {
                int width = getResources().getDisplayMetrics().widthPixels;
                float posX = ev.getX();

                if (posX < width / 6) {
                    return super.onInterceptTouchEvent(ev);

                } else {
                    return false;
                }
            }
        }
        else if (AfterDrawerActivity.fragmentID == 3)
        {
            // Fragment 3: a drag may start from the left fifth, or anywhere below the top fifth.
            // On a 1080x1920 display that is x below 216 or y above 384, so only the top band
            // right of x 216 is blocked.
            if (isOpen()) {//is opened
                return super.onInterceptTouchEvent(ev);
            } else {
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                float posX = ev.getX();
                float posY = ev.getY();

                if (posX < width / 5) {
                    return super.onInterceptTouchEvent(ev);

                } else if (posY > height / 5) {
                    return super.onInterceptTouchEvent(ev);
                }
                else {
                    return false;
                }
            }
        }
       else if (AfterDrawerActivity.fragmentID == 1 && (ScanScreenHelper.getActivePeripheral().getSensorType() == ITTPeripheral.SensorType.iAlert3 || ScanScreenHelper.getActivePeripheral().getSensorType() == ITTPeripheral.SensorType.iAlert3OHS) )
        {//is opened
            // Reached only for fragment 1 with an iAlert3 or iAlert3OHS peripheral. The && calls
            // getActivePeripheral only once the id matches, and other sensor types get the default
            // interception.
            if (isOpen()) {
                return super.onInterceptTouchEvent(ev);
            } else {
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                float posX = ev.getX();
                float posY = ev.getY();

                // The top sixth always allows a drag, page 0 allows it anywhere, and other pages
                // allow it only from the left sixth.
                if (posY < height / 6) {
                    return super.onInterceptTouchEvent(ev);

                }
                else if (currentItem == 0) //Swipe allowed anywhere on the first graph
                {
                    return   super.onInterceptTouchEvent(ev);
                }else if(  posX < width / 6){
                    return   super.onInterceptTouchEvent(ev);
                } else {
                    return false;
                }
            }
        }else if (AfterDrawerActivity.fragmentID == 2 && (ScanScreenHelper.getActivePeripheral().getSensorType() == ITTPeripheral.SensorType.iAlert3 || ScanScreenHelper.getActivePeripheral().getSensorType() == ITTPeripheral.SensorType.iAlert3OHS) )
        {//is opened
            // Fragment 2 with an iAlert3 or iAlert3OHS peripheral: on other pages only the
            // left-sixth edge starts a drag.
            if (isOpen()) {
                return super.onInterceptTouchEvent(ev);
            } else {
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                float posX = ev.getX();
                float posY = ev.getY();

                // On page 0, the top fifth or the area below height/6*4 allows a drag. Integer
                // division runs first, so a 1920 px height gives 320*4 = 1280.
                if (posY < height / 5 && currentItem == 0) {
                    return super.onInterceptTouchEvent(ev);

                }
                else if (posY > height/6 * 4 && currentItem == 0) //Stop swipe when you are in GRAPH 2 or 3
                {
                    return   super.onInterceptTouchEvent(ev);
                }else if(  posX < width / 6){
                    return   super.onInterceptTouchEvent(ev);
                } else {
                    return false;
                }
            }
        }
         else {//Normal behaviour
            // Every other screen, and fragments 1 and 2 with other sensor types, use the default
            // SlidingPaneLayout interception.
            return super.onInterceptTouchEvent(ev);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);

    }

    /**
     * Only changes decisions for later touches, so it should be updated whenever the visible page
     * changes.
     */
    public void setCurrentItem(int page) {
        this.currentItem = page;
    }
}
