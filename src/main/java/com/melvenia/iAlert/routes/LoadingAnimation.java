/*
 * Adds no behaviour of its own. Each constructor passes straight to RefreshAnimationIcon, so the
 * view can be built in code or inflated from XML under this name.
 */
package com.melvenia.iAlert.routes;

import android.content.Context;
import android.util.AttributeSet;

import com.melvenia.charilaolaliotis.iAlert.RefreshAnimationIcon;

/**
 * The rotating arc of RefreshAnimationIcon under the name the route status rows use for the view
 * with id loading, shown while a device of the route is being read.
 */
public class LoadingAnimation extends RefreshAnimationIcon {

    public LoadingAnimation(Context context) {
        super(context);
    }

    /**
     * The constructor used when the view is inflated from a layout file.
     */
    public LoadingAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
