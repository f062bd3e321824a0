package com.melvenia.iAlert.equipactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.norreria.iAlert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sensor registration screen's layout, inflated with the app theme as SensorRegistrationActivity.onCreate does,
 * holds the step pager and, below it, the dot indicator that setUpIndicator fills with six dots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SensorRegistrationLayoutTest {

    @Test
    public void layoutHoldsThePagerAboveTheDotIndicator() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ContextThemeWrapper themed = new ContextThemeWrapper(activity, R.style.AppTheme);

        View view = LayoutInflater.from(themed).inflate(R.layout.activity_sensor_registration, content, false);
        content.addView(view);

        View pager = view.findViewById(R.id.pager);
        View indicator = view.findViewById(R.id.pager_indicator);
        assertTrue(pager instanceof ViewPager);
        assertTrue(indicator instanceof LinearLayout);

        // The same dots and margins as setUpIndicator: six dots, the first one selected.
        Drawable selected = themed.getDrawable(R.drawable.selecteditem_dot);
        Drawable nonSelected = themed.getDrawable(R.drawable.nonselecteditem_dot);
        assertNotNull(selected);
        assertNotNull(nonSelected);
        for (int i = 0; i < 6; i++) {
            ImageView dot = new ImageView(themed);
            dot.setImageDrawable(i == 0 ? selected : nonSelected);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 0, 10, 0);
            ((LinearLayout) indicator).addView(dot, params);
        }

        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);

        assertTrue(pager.getHeight() > 0);
        assertTrue(pager.getBottom() <= indicator.getTop());
        assertEquals(800, indicator.getBottom());
        View firstDot = ((LinearLayout) indicator).getChildAt(0);
        assertTrue(firstDot.getWidth() > 0 && firstDot.getHeight() > 0);
    }
}
