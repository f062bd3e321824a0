package com.melvenia.iAlert.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.norreria.iAlert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The routes screen, inflated with the app theme as RoutesFragment.onCreateView does (the fragment itself waits on
 * AfterDrawerActivity and App): it holds the views the fragment looks up by id, of the types it casts them to, with
 * the list of routes below the header and the add-route row; its search item gives the SearchView that
 * onCreateOptionsMenu casts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RoutesFragmentLayoutTest {

    @Test
    public void layoutHoldsHeaderAddRouteRowAndTheRoutesListBelowThem() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.AppTheme));

        View view = inflater.inflate(R.layout.fragment_route_selection, content, false);
        content.addView(view);

        View header = view.findViewById(R.id.textlist_id);
        View addRoute = view.findViewById(R.id.add_route);
        View sortToggle = view.findViewById(R.id.routeheaderbutton);
        View list = view.findViewById(R.id.list);
        assertTrue(header instanceof TextView);
        assertTrue(addRoute instanceof LinearLayout);
        assertTrue(sortToggle instanceof ToggleButton);
        assertTrue(list instanceof AbsListView);

        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);

        assertTrue(addRoute.getHeight() > 0);
        assertTrue(addRoute.getBottom() <= list.getTop());
        assertEquals(800, list.getBottom());
    }

    @Test
    public void routeListMenuGivesTheSearchViewOfItsSearchItem() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Toolbar toolbar = new Toolbar(new ContextThemeWrapper(activity, R.style.AppTheme));

        toolbar.inflateMenu(R.menu.route_list);

        MenuItem search = toolbar.getMenu().findItem(R.id.action_route_search);
        assertTrue(search.getActionView() instanceof SearchView);
    }
}
