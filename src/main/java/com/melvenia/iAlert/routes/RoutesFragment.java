/*
 * Shows the user's routes in a searchable, sortable list and lets them open, add, edit, delete or
 * report on routes, depending on what their stored role permits. onCreateView reads the role,
 * shows a blocking loading dialog and asks RoutesManager for all routes; the callback stores them
 * back in RoutesManager, sorts them by next date and rebuilds the adapter. Search and the sort
 * toggle then rebuild routeList from RoutesManager's stored routes through sortRoutesWithName. A
 * modal multi-choice action mode handles selection, keeping count and isInActionMode in step with
 * the adapter's selection. Tapping a route makes sure it has a creator account, asking the user to
 * choose one when several exist, and then swaps in a RouteStatus fragment for that route.
 */
package com.melvenia.iAlert.routes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnGetRouteReportCompletionHandler;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.userdetails.KeyStoreController;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * List screen for routes; it also receives list item taps and radio group changes.
 */
public class RoutesFragment extends Fragment implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    public static RoutesFragment newInstance() {
        return new RoutesFragment();
    }

    /**
     * Database helper, used to look up full Route records by id before deleting them or building a
     * report.
     */
    private DBHelper db;
    /**
     * Routes currently shown, in display order; onItemClick and the edit action index into it by
     * adapter position, so it must match the adapter's order.
     */
    public ArrayList<Route> routeList;
    private SimpleDialog dialog;
    /**
     * Last search text, kept so that flipping the sort toggle re-applies the same filter.
     */
    private String queryText;
    private SearchView mSearchView;
    /**
     * True while the selection action mode is open; the add-route button ignores taps during that
     * time.
     */
    public boolean isInActionMode = false;
    /**
     * Sort direction by next date; true means earliest first.
     */
    private boolean isInAsc = true;
    private RadioButton scanradiobutton1, scanradiobutton2, scanradiobutton3;
    private int mode;
    private AfterDrawerActivity activity;
    private ArrayList<String> accounts;
    private ArrayList<String> accountIDs;
    /**
     * Index chosen in the account picker dialog, or -1 when nothing has been picked yet.
     */
    private int position;
    private SegmentedGroup segroup;
    private AbsListView mListView;
    /**
     * Set from the role's "Create Route" permission; it gates adding, editing and deleting.
     */
    private boolean allowedCreate;
    /**
     * Set from the role's "Do Route" permission; it gates opening a route and generating its
     * report.
     */
    private boolean allowedDo;
    private String role;

    public RoutesFragment() {
    }

    /**
     * The host must be an AfterDrawerActivity, because the cast below fails otherwise and its
     * action bar title is used throughout.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AfterDrawerActivity) activity;
    }

    /**
     * Enables the options menu, so onCreateOptionsMenu runs and installs the search view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DBHelper.getInstance();
        setHasOptionsMenu(true);
    }

    /**
     * Builds the search action and wires its listeners so that typing or submitting filters the
     * list through sortRoutesWithName.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.route_list, menu);
        // Retrieve the SearchView and plug it into SearchManager
        final SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);


        final MenuItem searchItem = menu.findItem(R.id.action_route_search);
        searchItem.setVisible(true);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setQueryHint(getResources().getString(R.string.action_search));

        // Opening the search field blanks the action bar title, and closing it puts the routes
        // title back.
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.actionBarTitle.setText("");
            }
        });

        // When the query is closed
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            // Clears the stored query so later toggle re-sorts show every route; returning false
            // keeps SearchView's default close behaviour.
            @Override
            public boolean onClose() {
                queryText = "";
                activity.actionBarTitle.setText(getResources().getString(R.string.routes));
                return false;
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Filters on submit as well, then returns true to mark the submit as handled by this
            // listener.
            @Override
            public boolean onQueryTextSubmit(String query) {
                queryText = query;
                callSearch(query);
                // Clear out the keyboard
                mSearchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {

                            View v = getActivity().getCurrentFocus();

                            if (v != null) {
                                InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }
                }, 1);

                return true;
            }

            // Filters live on every keystroke, so each change re-reads and re-sorts the whole
            // list.
            @Override
            public boolean onQueryTextChange(String newText) {
                queryText = newText;
                callSearch(newText);
                return true;
            }

            public void callSearch(String query) {
                sortRoutesWithName(query);
            }

        });
    }

    /**
     * Adapter for the list; it starts over an empty list and is replaced once the route load
     * finishes.
     */
    RoutesListAdapter rAdapter;

    /**
     * Builds the list screen, applies role permissions, starts the asynchronous route load and
     * installs the selection action mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_route_selection, container, false);

        // Role comes from the key store, defaulting to an empty string; both permission flags
        // below are derived from it.
        role = KeyStoreController.getKeyStore().getString("role", "");

        allowedCreate = RoleActions.canRoleInitiateAction(role, "Create Route");
        allowedDo = RoleActions.canRoleInitiateAction(role, "Do Route");

        routeList = new ArrayList<>();
        TextView tv = (TextView) v.findViewById(R.id.textlist_id);
        Typeface typeFaceBold = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/BlenderPro-Book.ttf");
        tv.setTypeface(typeFaceBold);


        LinearLayout add_route = (LinearLayout) v.findViewById(R.id.add_route);
        // Users who cannot create routes never see the add button.
        if (!allowedCreate)
            add_route.setVisibility(View.GONE);
        else
            add_route.setVisibility(View.VISIBLE);

        // Opens the settings fragment with a null argument, where the edit action passes the
        // selected route's id instead.
        add_route.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isInActionMode) {
                    RoutesSettingsFragment add_settings = RoutesSettingsFragment.newInstance(null);

                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, add_settings, "settings").commit();
                }

            }
        });

        final ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.routeheaderbutton);
        // The toggle starts checked to match isInAsc (true), so the two stay in step when each
        // change flips the flag.
        toggleButton.setChecked(isInAsc);

        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Flips the direction rather than reading isChecked, then re-sorts while keeping
                // the current search text.
                isInAsc = !isInAsc;
                RoutesFragment.this.sortRoutesWithName(queryText);

            }
        });

        // The loading dialog cannot be cancelled by back or outside touches, so the list stays
        // blocked until the routes arrive.
        dialog = new SimpleDialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setMessage(activity.getString(R.string.loading_routes));
        dialog.setTextSize(18);

        rAdapter = new RoutesListAdapter(activity, routeList);

        mListView = (AbsListView) v.findViewById(R.id.list);

        mListView.setClickable(true);
        mListView.setAdapter(rAdapter);
        mListView.setOnItemClickListener(this);

        // Created on the UI thread here, so posting to it brings the API callback back to the UI
        // thread before any view is touched.
        final Handler mHandler = new Handler();
        RoutesManager.getAllRoutesCall(new RoutesManager.OnRoutesAPICallCompletionHandler() {
            @Override
            public void onResponse(final String errorMessage, final ArrayList<Route> result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An error with no result swaps in the migration message, and the dialog
                        // stays open with no way to dismiss it.
                        if (errorMessage != null && result == null) {
                            dialog.setMessage(getString(R.string.routes_are_migrated));
                        } else {
                            // On success the list is saved in RoutesManager so later searches can
                            // filter it, sorted by next date, and shown through a fresh adapter.
                            routeList = result;
                            RoutesManager.setAllRoutes(routeList);

                            sortRoutes();

                            rAdapter = new RoutesListAdapter(activity, routeList);
                            mListView.setAdapter(rAdapter);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });


        // Returning true marks a long press as handled here, so it gets no other default handling.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                return true;
            }
        });

        // Modal multi-choice lets checking items open the contextual action bar handled by the
        // listener below.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Number of items currently checked; it decides the title and which actions
            // onPrepareActionMode shows.
            private int count = 0;
            private ActionMode actionMode = null;

            // Keeps count, the adapter's selection and the Route's own selection flag in step, and
            // calls invalidate so onPrepareActionMode re-runs for the new count.
            @Override
            public void onItemCheckedStateChanged(final ActionMode mode, int position, long id, boolean checked) {
                if (checked) {
                    count++;
                    mode.invalidate();
                    rAdapter.setNewSelection(
                            position, checked);
                } else {
                    count--;
                    mode.invalidate();
                    rAdapter.removeSelection(position);
                }
                Route route = (Route) rAdapter.getItem(position);
                route.setSelection(checked);
                rAdapter.notifyDataSetChanged();
                // Picks the plural or singular title text, for example "3" plus the plural string;
                // at zero the title is left as it was.
                if (count > 1) {
                    mode.setTitle(count + getString(R.string.routes_are_selected));
                } else if (count != 0) {
                    mode.setTitle(count + getString(R.string.route_is_selected));
                }

            }

            // Handles delete, edit and report; delete asks for confirmation first, while edit and
            // report act on the first selected route.
            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.action_delete) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.exit_title)
                            .setMessage(R.string.delete_route)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each checked id is resolved through the database. The
                                    // route's calendar event is removed only when calendar write
                                    // permission is granted, but the route is deleted either way.
                                    List<String> list_result = rAdapter.getCurrentCheckedDevices();
                                    if (!list_result.isEmpty()) {
                                        for (int i = 0; i < list_result.size(); i++) {
                                            Route route = db.getRoute(list_result.get(i));
                                            if (route != null) {
                                                int hasWriteCalendar = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR);
                                                if (hasWriteCalendar == PackageManager.PERMISSION_GRANTED) {
                                                    long eventID = Long.parseLong(route.getCalendarEventID());
                                                    Uri deleteUri = null;
                                                    deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                                                    activity.getContentResolver().delete(deleteUri, null, null);
                                                }
                                                RoutesManager.deleteRoute(route);
                                            }

                                        }

                                    }
                                    // Removes the rows from the adapter whether or not any were
                                    // found in the database, then records this mode so
                                    // closeActionMode can finish it.
                                    rAdapter.deleteSelectedItems();
                                    actionMode = mode;
                                    closeActionMode();

                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    actionMode = mode;
                                    closeActionMode();
                                }
                            })
                            .show();

                    return true;
                } else if (itemId == R.id.action_edit) {
                    List<String> list_result = rAdapter.getCurrentCheckedDevices();
                    Integer[] positions = new Integer[1];
                    rAdapter.getCurrentCheckedPosition().toArray(positions);
                    Route route = routeList.get(positions[0]);
                    RoutesManager.setRoute(route);
                    closeActionMode();
                    RoutesSettingsFragment add_settings = RoutesSettingsFragment.newInstance(list_result.get(0));
                    FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.content_frame, add_settings, "settings").commit();

                    return true;

                } else if (itemId == R.id.action_pdf) {
                    List<String> list_result1 = rAdapter.getCurrentCheckedDevices();
                    Route route1 = db.getRoute(list_result1.get(0));
                    generateRouteReport(route1);
                    closeActionMode();
                    return true;

                } else {
                    return false;
                }
            }

            // Marks action mode as active and disables the sort toggle, so the list order that the
            // position-based selection relies on stays fixed. It also hides actions the role does
            // not allow.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.route_menu_action, menu);
                isInActionMode = true;
                actionMode = mode;
                toggleButton.setEnabled(false);
                if (!RoutesFragment.this.allowedCreate)
                {
                    menu.findItem(R.id.action_edit).setVisible(false);
                    menu.findItem(R.id.action_delete).setVisible(false);
                }
                if (!RoutesFragment.this.allowedDo)
                {
                    menu.findItem(R.id.action_pdf).setVisible(false);
                }

                return true;
            }

            // Runs whenever the mode ends, including after closeActionMode finishes it, and resets
            // all selection state.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                isInActionMode = false;
                toggleButton.setEnabled(true);
                count = 0;
                actionMode = null;
                rAdapter.clearSelection();
            }

            // With fewer than two items checked, edit and report may show. With two or more, only
            // delete can remain. Role checks can still hide each action; for example, a role
            // without "Do Route" never sees the report action.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                MenuItem edit_item = menu.findItem(R.id.action_edit);
                MenuItem pdf_item = menu.findItem(R.id.action_pdf);
                MenuItem delete_item = menu.findItem(R.id.action_delete);

                if (count < 2) {
                    edit_item.setVisible(true);
                    pdf_item.setVisible(true);
                    if (!RoutesFragment.this.allowedCreate)
                    {
                        edit_item.setVisible(false);
                        delete_item.setVisible(false);
                    }
                    if (!RoutesFragment.this.allowedDo)
                    {
                        pdf_item.setVisible(false);
                    }
                } else {
                    edit_item.setVisible(false);
                    pdf_item.setVisible(false);
                    if (!RoutesFragment.this.allowedCreate)
                    {
                        delete_item.setVisible(false);
                    }
                }
                return true;
            }

            // Resets selection state right away and finishes the stored mode, which also triggers
            // onDestroyActionMode.
            public void closeActionMode() {
                isInActionMode = false;
                toggleButton.setEnabled(true);
                count = 0;
                rAdapter.clearSelection();
                if (actionMode != null) {
                    actionMode.finish();
                }
            }

            // Offers a PDF report only for a route with a last completed round; otherwise it just
            // tells the user the route has not been completed before.
            private void generateRouteReport(final Route route) {
                if (route.lastCompletedRound() != null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder
                            .setMessage(R.string.report_route_generated)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            final ProgressDialog reportDialog;
                                            reportDialog = new ProgressDialog(activity);
                                            reportDialog.setIndeterminate(true);
                                            reportDialog.setMessage(activity.getString(R.string.report_request));
                                            reportDialog.show();
                                            // The route's dictionary is turned into JSON on a
                                            // background thread; the report request then starts on
                                            // the UI thread.
                                            new Thread(new Runnable() {
                                                public void run() {

                                                    HashMap dict = route.toJSONDictionary();
                                                    final JSONObject routeData = new JSONObject(dict);
                                                    if (activity != null) {
                                                        activity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                RoutesManager.generateReportFromRouteJson(routeData, new OnGetRouteReportCompletionHandler() {

                                                                    @Override
                                                                    public void onCompletion(String error, String url) {
                                                                        // The progress dialog is dismissed whatever the
                                                                        // outcome. A failure to render the returned URL
                                                                        // replaces the error with the exception's message.
                                                                        reportDialog.dismiss();
                                                                        if (url != null) {

                                                                            try {
                                                                                new PdfRender(getActivity()).showStringAsPdf(url);

                                                                            } catch (IllegalArgumentException exception) {
                                                                                exception.printStackTrace();
                                                                                error = exception.getLocalizedMessage();
                                                                            }
                                                                        }
                                                                        // Any error, from the server or from rendering, is
                                                                        // shown in an alert posted to the main looper.
                                                                        if (error != null) {
                                                                            final String errorMessage = error;
                                                                            Handler refresh = new Handler(Looper.getMainLooper());
                                                                            refresh.post(new Runnable() {
                                                                                public void run() {
                                                                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                                                                                    dialogBuilder
                                                                                            .setMessage(errorMessage)
                                                                                            .setPositiveButton(android.R.string.ok, null).show();
                                                                                }
                                                                            });

                                                                        }
                                                                    }
                                                                });

                                                            }
                                                        });
                                                    }

                                                }
                                            }).start();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    }).setCancelable(true).show();

                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder
                        .setMessage(R.string.route_not_completed_before)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }).setCancelable(true).show();
            }
        });

        // Logs a screen-view event for this list to Firebase Analytics through the application's
        // tracker.
        App application = (App) activity.getApplication();
        Log.i("Analytics", "Setting screen name: Routes");
        FirebaseAnalytics mFirebaseAnalytics = application.getDefaultTracker();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Route List Screen");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "RoutesFragment");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        return v;
    }

    /**
     * Rebuilds routeList from RoutesManager, filtered by the trimmed query when it is not blank,
     * sorts it and refills the adapter. It does nothing until the initial load has stored routes
     * and the adapter exists.
     */
    private void sortRoutesWithName(String query) {
        if (RoutesManager.getAllRoutes() != null && rAdapter != null) {
            // A query such as "  north " is trimmed to "north"; an empty or blank query shows all
            // stored routes.
            if (query != null && !query.trim().isEmpty()) {
                routeList = new ArrayList<>();
                routeList.addAll(RoutesManager.getAllRoutes((query.trim())));
            } else {
                routeList = new ArrayList<>();
                routeList.addAll(RoutesManager.getAllRoutes());
            }
            this.sortRoutes();
            rAdapter.clear();
            rAdapter.addAll(routeList);
            rAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts routeList in place by next date, ascending, then reverses it for descending. For
     * example, dates 5, 2, 9 become 2, 5, 9, or 9, 5, 2 when isInAsc is false.
     */
    private synchronized void sortRoutes() {
        if (!routeList.isEmpty()) {
            Collections.sort(routeList, new Comparator<Route>() {
                @Override
                public int compare(Route route1, Route route2) {

                    // A null route on the left compares as largest and a null on the right as
                    // smallest; two non-null routes compare by nextDate in milliseconds.
                    return route1 == null ? Integer.MAX_VALUE :
                            route2 == null ? Integer.MIN_VALUE : Long.valueOf(route1.nextDate().getTime()).compareTo(route2.nextDate().getTime());
                }
            });
            if (!isInAsc) {
                Collections.reverse(routeList);
            }
        }
    }

    /**
     * Resets the action bar title each time the fragment becomes visible, because searching blanks
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();
        activity.actionBarTitle.setText(getResources().getString(R.string.routes));
    }

    /**
     * Drops the search text so a rebuilt view does not re-apply a stale filter on the next toggle.
     */
    @Override
    public void onDestroyView() {
        queryText = "";
        super.onDestroyView();
    }

    /**
     * Radio button 3 overrides the others, and button 2 takes precedence over button 1.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (scanradiobutton2.isChecked()) {
            mode = 2;
        } else if (scanradiobutton1.isChecked()) {
            mode = 1;
        }
        if (scanradiobutton3.isChecked()) {
            mode = 3;
        }
    }

    /**
     * Opening a route needs the "Do Route" permission. A route with no creator account first goes
     * through account selection; the others start a session directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
        if (allowedDo) {
            final Route route = routeList.get(itemPosition);
            if (route.getCreatorAccountId() == null)
                selectAccountForRoute(route);
            else startRouteSession(route);
        } else
            Toast.makeText(this.activity, activity.getString(R.string.no_role), Toast.LENGTH_LONG).show();
    }

    /**
     * Assigns an account before starting the session: through a picker when several accounts
     * exist, or the stored account id when there is exactly one. With none, the session starts
     * unassigned.
     */
    private void selectAccountForRoute(final Route route) {
        MainActivity.Accounts[] accountList = null;
        // Reset on each call, so a choice from an earlier dialog is not reused.
        position = -1;
        accountList = RoutesManager.getAccounts();
        if (accountList != null && accountList.length > 1) {
            accounts = new ArrayList<String>();
            accountIDs = new ArrayList<String>();
            // Labels are numbered from 1, for example "1- name", "2- name". accountIDs is filled
            // in the same order, so the dialog index maps straight to an id.
            int accountCount = 1;
            for (MainActivity.Accounts accounts1 : accountList) {
                accounts.add(accountCount + "- " + accounts1.name);
                accountIDs.add(accounts1.id);
                accountCount++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, accounts) {
                @Override
                public int getCount() {
                    return super.getCount();
                }
            };
            View title = LayoutInflater.from(activity).inflate(R.layout.route_accounts_title, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, androidx.appcompat.R.style.Theme_AppCompat_Dialog);
            builder.setCustomTitle(title);
            // Cancel still opens the route, just without assigning an account.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startRouteSession(route);
                }
            });
            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    position = which;
                }
            });
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK without a selection leaves position at -1, so no account is assigned but
                    // the session still starts.
                    if (position != -1) {
                        setAccountToRoute(route, accountIDs.get(position));
                    }
                    startRouteSession(route);

                }
            });
            builder.show();
        } else if (accountList != null && accountList.length == 1) {
            setAccountToRoute(route, KeyStoreController.getKeyStore().getString("accountID", ""));
            startRouteSession(route);
        } else {
            startRouteSession(route);
        }
    }

    /**
     * Stamps the route as created now by the stored username, which also becomes its only user,
     * under the given account, then sends it to RoutesManager.createNewRoute.
     */
    private void setAccountToRoute(final Route route, String accountID) {
        route.setCreatedDate(new Date());
        route.setCreatorAccountId(accountID);
        route.setCreatorUserId(KeyStoreController.getKeyStore().getString("username", ""));
        ArrayList<String> users = new ArrayList<String>();
        users.add(KeyStoreController.getKeyStore().getString("username", ""));
        route.setUsers(users);
        RoutesManager.createNewRoute(route, accountID);
    }

    /**
     * Makes the route current in RoutesManager and replaces the content frame with RouteStatus,
     * passing the route id under "routeid".
     */
    private void startRouteSession(final Route route) {
        RoutesManager.setRoute(route);

        RouteStatus fragment = new RouteStatus();
        Bundle bundle = new Bundle();
        bundle.putString("routeid", route.getRouteID());
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
