/*
 * Shows the current route's device summaries in a drag-and-drop list so the user can reorder them,
 * and saves the route when the screen is left. onCreate takes the route from RoutesManager and
 * sorts its last result's summaries with RouteSortingComparator, keyed by that result's unit IDs.
 * It then hands the same list to the adapter. Each completed drag asks the last result and the
 * route to reorder their units. Back navigation and destruction both write the result and route
 * through DBHelper, then null the route so the data is written once.
 */
package com.melvenia.iAlert.routes;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.RouteSortingComparator;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;

import java.util.ArrayList;
import java.util.Collections;

public class RouteStatusSortingActivity extends AppCompatActivity {

    /**
     * Summaries shown in the list; the same list object is sorted here and then passed to the
     * adapter, so the sort order becomes the initial row order.
     */
    private ArrayList<RouteDeviceSummary> listSummaries;

    private Route route;
    private DBHelper dbhelper;

    private DynamicListView list;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        this.setContentView( R.layout.activity_route_status_sorting );

        dbhelper = DBHelper.getInstance();


        route = RoutesManager.getRoute();

        // Without a route the screen shows an empty list, which also keeps sortDeviceSummaries
        // from touching the null route.
        if( route != null ) {
            listSummaries = route.getLastResult().getDeviceSummaries();
        } else {
            listSummaries = new ArrayList<>();
        }

        sortDeviceSummaries();

        list = findViewById( R.id.route_sort_list );
        list.enableDragAndDrop();
        // A drag starts from a touch on the row's reorder icon; the long-click listener below also
        // starts one from anywhere on the row.
        list.setDraggableManager( new TouchViewDraggableManager( R.id.route_reorder_icon ) );

        final RouteStatusSortingArrayAdapter adapter = new RouteStatusSortingArrayAdapter( this, listSummaries );

        ScaleInAnimationAdapter scaleInAnimationAdapter = new ScaleInAnimationAdapter( adapter, 1.0f );
        scaleInAnimationAdapter.setAbsListView(list);
        list.setAdapter( scaleInAnimationAdapter );

        list.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick( final AdapterView<?> parent, final View view, final int position, final long id )
            {
                list.startDragging( position );
                return true;
            }
        } );
        list.setOnItemMovedListener( new OnItemMovedListener() {
            @Override
            public void onItemMoved(int originalPosition, int newPosition) {
                // The moved positions are not passed on; the route and its last result are asked
                // to reorder only when a route exists.
                if( route != null ) {
                    route.getLastResult().reorderRouteResultUnits();
                    route.reorderRouteUnits();
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setHomeButtonEnabled( true );
    }

    private void sortDeviceSummaries () {

        // A non-empty list means onCreate found a route, so route is not null when the comparator
        // is given its unit IDs.
        if( !listSummaries.isEmpty() )
        {
            RouteSortingComparator aSummarySorter = new RouteSortingComparator();

            aSummarySorter.setUnitIDs(route.getLastResult().getUnitIDs());
            Collections.sort(listSummaries, aSummarySorter);
        }
    }



    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // handle click events from the actionbar

        int id = item.getItemId();

        switch( id )
        {
            case android.R.id.home:     // home button
                this.finish();
                return true;

        }

        return super.onOptionsItemSelected( item );
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Saving runs after the default back handling; nulling route afterwards keeps onDestroy
        // from writing the same data again.
        if (route != null) {
            dbhelper.updateRouteResult(route.getRouteID(), route.getLastResult());
            dbhelper.updateRoute(route);
            route = null;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers leaving by other paths, such as the home button's finish(); skipped when
        // onBackPressed has already saved.
        if (route != null) {
            dbhelper.updateRouteResult(route.getRouteID(), route.getLastResult());
            dbhelper.updateRoute(route);
            route = null;
        }

    }
}
