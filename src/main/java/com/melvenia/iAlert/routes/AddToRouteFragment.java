/*
 * Lets the user pick which devices belong to the route being edited and saves that choice.
 * onCreate merges the in-range, out-of-range and undetected device lists, finds or appends the
 * edited route in the static allRoutes list, and fills routesForDevices, which maps each device
 * title to the indexes of the routes that contain it and drives each row's route label. Tapping a
 * row toggles the device in oldUnitIDs and toggles the route's index in that map. The sort
 * buttons, the order toggle and the search box all rebuild the adapter through rediscover or
 * rediscoverwithname. newInstance must run before onCreate, because onCreate reads the static
 * routeID and editRouteType that newInstance sets.
 */
package com.melvenia.iAlert.routes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.RouteNameComparator;
import com.melvenia.charilaolaliotis.iAlert.dummy.ScanItemNameComparator;
import com.melvenia.charilaolaliotis.iAlert.dummy.ScanStatusComparator;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.userdetails.KeyStoreController;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment shows the devices and lets the admin select
 * which of them belong to the route being edited.
 **/
public class AddToRouteFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

	public AbsListView mListView; //the view
	public List<ITTPeripheral> listOfPeripheralsForARoute;	//the list of devices for the view
	private RouteArrayAdapter mAdapter;		//the arrayadapter for the view
	private AfterDrawerActivity activity;
	/**
	 * Unit IDs chosen for the edited route, taken from route.getUnitIDs() in onCreate, toggled by
	 * onItemClick and written back to the route by saveRoute.
	 */
	public static ArrayList<String> oldUnitIDs;	//the devices on the route being edited
	/**
	 * The integers stored in routesForDevices are positions in this list, so they stay meaningful
	 * only while its order is unchanged.
	 */
	public static ArrayList<Route> allRoutes; //this is all the current routes
	public DBHelper dbhelper;
	private SearchView mSearchView;
	private Route route;
	/**
	 * Static, so it outlives a single fragment instance; initializeRoutesForDevicesMap resets only
	 * the keys of devices currently listed, and keys for other devices keep their earlier lists.
	 */
	public static HashMap<String, ArrayList<Integer>> routesForDevices = new HashMap<String, ArrayList<Integer>>();
	private FragmentManager fm;
	private RoutesFragment routesFrag;
	/**
	 * Index of the edited route inside allRoutes, set by computeRoutePosition; onItemClick adds or
	 * removes this index in a device's entry.
	 */
	private int routePosition;
	private static String routeID;
	/**
	 * Chooses the save path in saveRoute: 0 creates the route in the cloud, 1 updates it in the
	 * cloud, 2 updates it locally, and any other value only sets the units on the route object.
	 */
	private static int editRouteType;

	private String queryText;
	/**
	 * Sort mode: 1 sorts by scan status, 2 by route label and 3 by item name, which is the default
	 * set in onCreateView.
	 */
	public int mode;
	public SegmentedGroup segroup;
	public RadioButton scanradiobutton1;
	public RadioButton scanradiobutton2;
	public RadioButton scanradiobutton3;
	/**
	 * Flipped by the header toggle; when false, the sorted list is reversed.
	 */
	private Boolean mAsc = true;	// ascending order


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);	//retain the fragment across configuration changes


		allRoutes = RoutesManager.getAllRoutes();	//get all the routes
		dbhelper = DBHelper.getInstance();
		activity = (AfterDrawerActivity) getActivity();
		listOfPeripheralsForARoute = new ArrayList<ITTPeripheral>();

		// Get the in range, out of range and undetected peripherals
		List<ITTPeripheral> deviceListInRange = ScanScreenHelper.getInRangeList();
		List<ITTPeripheral> deviceListOutOfRange = ScanScreenHelper.getOutOfRangeList();
		List<ITTPeripheral> deviceListUndetected = RoutesManager.getUnDetectedList();

		// The combined list keeps this order: in range, then out of range, then undetected.
		listOfPeripheralsForARoute.addAll(deviceListInRange);
		listOfPeripheralsForARoute.addAll(deviceListOutOfRange);
		listOfPeripheralsForARoute.addAll(deviceListUndetected);

		// The order matters: computeRoutePosition needs route and may append it to allRoutes, the
		// map is reset before it is filled, and setRouteLabels reads the filled map.
		route = RoutesManager.getRoute();	//get the current route that is being edited
		oldUnitIDs = route.getUnitIDs();	//get the devices that are already on the route
		computeRoutePosition();	//get route's position in the routes' list
		initializeRoutesForDevicesMap();
		makeRoutesForDevicesMap();

		setRouteLabels();
		mAdapter = new RouteArrayAdapter(activity, listOfPeripheralsForARoute);

		fm = this.getFragmentManager();
		setHasOptionsMenu(true);

	}

	/**
	 * Collects iAlert3OHS peripherals in a first pass and removes them afterwards, so the indexed
	 * loop never runs over a list that is shrinking.
	 */
	private void removeOHSensors(List<ITTPeripheral> list){
		int length = list.size();
		ITTPeripheral ittPeripheral;
		List<ITTPeripheral> ohSendors = new ArrayList<>();
		for(int i=0; i<length; i++){
			ittPeripheral = list.get(i);
			if(ittPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())
				ohSendors.add(ittPeripheral);
		}

		list.removeAll(ohSendors);
	}

	/**
	 * routeID and editRouteType are kept in static fields, not in the arguments, so every instance
	 * shares them; only the alert flag travels in the Bundle, which onResume reads.
	 */
	public static AddToRouteFragment newInstance(String routeID, boolean alert, int editRouteType) {
		AddToRouteFragment.routeID = routeID;
		AddToRouteFragment.editRouteType = editRouteType;

		AddToRouteFragment myFragment = new AddToRouteFragment();
		Bundle b = new Bundle();
		b.putBoolean("alert", alert);
		myFragment.setArguments(b);
		return myFragment;
	}

	//The save button
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.route_next, menu);
		MenuItem menuItem = menu.findItem(R.id.route_next);
		menuItem.setTitle(getResources().getString(R.string.save));

		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				saveRoute();	//saves the route
				// routesFrag is created in onCreateView, so this navigation relies on the view
				// having been built.
				save = true;		//prevents saving again in onPause()
				AfterDrawerActivity.fragmentID = 4;		//fragment id gets updated
				fm.beginTransaction().replace(R.id.content_frame, routesFrag).commit(); //goes back to routes' screen

				return true;
			}
		});

		//Search stuff
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		MenuItem item = menu.findItem(R.id.action_search);
		item.setVisible(true);
		mSearchView = (SearchView) MenuItemCompat.getActionView(item);
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		mSearchView.setQueryHint(getResources().getString(R.string.action_search));
		// Clearing queryText makes reloadItems fall back to the full, unfiltered list.
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				queryText = "";
				return false;
			}
		});

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				queryText = query;
				callSearch(query);
				// The keyboard is hidden 1 ms later, after the submit is handled; the null checks
				// cover a fragment that has detached or a window that has no focused view.
				mSearchView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(getActivity() != null && getActivity().getCurrentFocus()!= null)
						{
							InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				}, 1);

				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				queryText = newText;
				callSearch(newText);
				return true;
			}

			public void callSearch(String query) {
				rediscoverwithname(query);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_add_to_route, container, false);

		// Listeners et al
		ToggleButton headerBtn = (ToggleButton) v.findViewById(R.id.scanheaderbutton);
		// if we set the checked to the same state, it won't reset properly and won't trigger onchecked()
		// this prevents the button from becoming unresponsive
		headerBtn.setOnCheckedChangeListener(null);
		headerBtn.setChecked(mAsc);
		headerBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The direction comes from mAsc rather than isChecked, so it stays in step with
				// the value set silently at the line above.
				mAsc = !mAsc;
				reloadItems();
			}
		});

		mListView = (AbsListView) v.findViewById(R.id.list);
		mListView.setClickable(true);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		scanradiobutton3 = (RadioButton) v.findViewById(R.id.scanradiobutton3);
		scanradiobutton1 = (RadioButton) v.findViewById(R.id.scanradiobutton1);
		scanradiobutton2 = (RadioButton) v.findViewById(R.id.scanradiobutton2);
		routesFrag = new RoutesFragment();

		mode = 3;	//set default mode

		// This check happens before the group listener is attached below, so it does not call
		// reloadItems, and the rows keep the unsorted order built in onCreate.
		scanradiobutton3.setChecked(true); //set default mode

		segroup = (SegmentedGroup) v.findViewById(R.id.routesegment);
		segroup.setOnCheckedChangeListener(this);
		segroup.setTintColor(Color.rgb(141, 157, 178));

		App application = (App) activity.getApplication();

		Log.i("Analytics", "Setting screen name: Routes");

		// Logs a screen view for the edit-route screen through the app's analytics instance.
		FirebaseAnalytics mFirebaseAnalytics = application.getDefaultTracker();
		Bundle screenEvent = new Bundle();
		screenEvent.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Edit Route Screen");
		screenEvent.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AddToRouteFragment");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, screenEvent);

		return v;
	}


	@Override
	public void onStart() {
		// Setup the actionbar toolbar text
		super.onStart();
		activity.actionBarTitle.setText("");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the active screen while editing; both save paths set it back to 4 when they return
		// to the routes screen.
		AfterDrawerActivity.fragmentID = 100;
		Bundle extras = this.getArguments();
		if (extras != null) {
			boolean alert = getArguments().getBoolean("alert");
			//Show a warning dialog if the fragment was created with the alert flag
			if (alert) {
				showWarning();
			}
		}

	}

	@Override
	public void onPause() {
		// Saves the newly created route and goes back one fragment
		if(!save) {
			saveRoute();
			save = true;
			AfterDrawerActivity.fragmentID = 4;
			fm.beginTransaction().replace(R.id.content_frame, routesFrag).commit();
		}
		super.onPause();


	}

	public void onDestroyView(){
		queryText = "";
		super.onDestroyView();

	}

	/**
	 * This is an instance field and starts false for each new fragment; once it is true, onPause
	 * neither saves nor navigates.
	 */
	private boolean save = false;	//prevents saving twice; this is checked in onPause()
	/**
	 * Lets other code save the route and stop onPause from saving it a second time.
	 */
	public void saveRouteData(){
		saveRoute();
		save = true;
	}

	/**
	 * Writes the selection back to the route and reorders its units before any save path runs, so
	 * create and update both send the final unit list.
	 */
	private void saveRoute() {
		route.setUnitIDs(oldUnitIDs);
		route.reorderRouteUnits();
		//creates the route on the cloud
		if (editRouteType == 0) {

			// The account ID is read from the key store, with an empty string as the default when
			// it is missing.
			String accountId = KeyStoreController.getKeyStore().getString("accountID", "");
			RoutesManager.createNewRoute(route, accountId);
		}
		//updates an existing route in the cloud
		else if(editRouteType==1) {

			//Call method to update route on the cloud
			RoutesManager.updateRoute(route);
		}
		//updates the route locally
		else if(editRouteType==2) {
			//No need to contact cloud
			RoutesManager.updateRouteLocally(route);

		}
	}

	//shows the route settings warning dialog
	private void showWarning() {
		// Uses a custom title view and hides it when the title string is empty.
		View title = View.inflate(getActivity(), R.layout.dialog_message_title, null);
		TextView tv1 = (TextView) title.findViewById(R.id.message_textview);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog_Alert);
		builder.setCustomTitle(title);
		String titleText =  getString(R.string.route_settings_title);
		tv1.setText(titleText);
		if(titleText.isEmpty()) {
			title.setVisibility(View.GONE);
		}

		builder.setMessage(getString(R.string.route_settings_message));
		builder.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	//compute routes' position in routes' list
	private void computeRoutePosition() {
		// A linear search by routeID. For a new route that is not in the list, for example with 3
		// routes and no match, the route is appended and routePosition becomes 3.
		routePosition = -1;
		int noOfRoutes = allRoutes.size();
		if(!allRoutes.isEmpty()) {
			for (int i = 0; i < noOfRoutes; i++) {
				Route tempRoute = allRoutes.get(i);
				if (tempRoute.getRouteID().equals(routeID)) {
					routePosition = i;
					break;
				}
			}
		}
		if(routePosition == -1){
			allRoutes.add(route);
			routePosition = allRoutes.size() - 1;
		}

	}

	/**
	 * Gives each listed device an empty list, so makeRoutesForDevicesMap does not add indexes on
	 * top of counts left from an earlier run.
	 */
	private void initializeRoutesForDevicesMap(){
		if(!listOfPeripheralsForARoute.isEmpty()) {
			int noOfDevices = listOfPeripheralsForARoute.size();

			 for(int i=0; i<noOfDevices; i++) {
				 routesForDevices.put(listOfPeripheralsForARoute.get(i).getItemTitle(), new ArrayList<Integer>());
			}
		}
	}
	//The hashmap with key the device and value a list of integers, which integers signify the indexes
	//of the routes on the ArrayList<Route>
	private void makeRoutesForDevicesMap(){
		// Appends route index i to the entry of every unit ID in route i, creating an entry when
		// none exists. For example, a device on routes 0 and 2 ends up with [0, 2], and a unit ID
		// repeated within one route gets that index twice.
		if(!allRoutes.isEmpty()) {
			int noOfRoutes = allRoutes.size();

			for(int i=0;i<noOfRoutes;i++){
				List<String> unitIds = allRoutes.get(i).getUnitIDs();
				for(String unitId:unitIds){
					ArrayList<Integer> temp = routesForDevices.get(unitId);
					if(temp == null) {
						ArrayList<Integer> routesids = new ArrayList<Integer>();
						routesids.add(i);
						routesForDevices.put(unitId,routesids);
					}
					else{
						temp.add(i);
						routesForDevices.put(unitId,temp);
					}
				}
			}

		}
	}


	/**
	 * Labels each device from its route indexes: a missing or empty list gives "", a single index
	 * gives that route's name (a null name becomes ""), and two or more give the multiple-routes
	 * string.
	 */
	private void setRouteLabels(){
		if(!listOfPeripheralsForARoute.isEmpty()) {
			int noOfDevs = listOfPeripheralsForARoute.size();

			for(int i=0; i<noOfDevs; i++) {
				ITTPeripheral peripheral = listOfPeripheralsForARoute.get(i);
				String itemTitle = peripheral.getItemTitle();
				ArrayList<Integer> routesOfThisDevice = routesForDevices.get(itemTitle);
				if(routesOfThisDevice == null || routesOfThisDevice.isEmpty()){
					peripheral.setRouteLabel("");
				}
				else if(routesOfThisDevice.size() == 1){
					String routeName = allRoutes.get(routesOfThisDevice.get(0)).getName();
					if(routeName == null)
						routeName = "";
					peripheral.setRouteLabel(routeName);
				}
				else{
					peripheral.setRouteLabel(getString(R.string.multiple_route));
				}
			}
		}
	}

	//When a device is selected do this
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// selects the device

		String selected = (String) view.getTag();
		// The row's tag is read as the device's unit ID string, which is also its key in
		// routesForDevices.
		ArrayList<Integer> tempList = routesForDevices.get(selected);
		if(tempList == null) tempList = new ArrayList<Integer>();
		// Toggles membership: an absent device is added to the route and gets routePosition in its
		// index list, and a present one loses both.
		if (!oldUnitIDs.contains(selected)) {
			oldUnitIDs.add(selected);
			tempList.add(routePosition);
			routesForDevices.put(selected, tempList);
		} else {
			oldUnitIDs.remove(selected);
			// The cast picks remove(Object), which removes the value. With routePosition 3 and the
			// list [0, 3], the result is [0]; remove(int) would instead try to remove index 3 and
			// throw.
			tempList.remove((Integer)routePosition);
			routesForDevices.put(selected, tempList);
		}
		setRouteLabels();
		mAdapter.notifyDataSetChanged();
		// Sort mode 2 orders rows by route label, and the click has just changed a label, so the
		// list is re-sorted.
		if(mode==2){
			reloadItems();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (scanradiobutton3.isChecked()) {
			mode = 3;

		} 
		else if (scanradiobutton2.isChecked()) {
			mode = 2;
		}
		// Only one radio button can be checked at a time, so this separate if does not override
		// the branches above; if none is checked, mode stays as it was.
		if (scanradiobutton1.isChecked()) {
			mode = 1;
		}
		reloadItems();

	}

	//reloads the items on each filter
	public void reloadItems() {
		// A query counts only if it is non-blank after trimming, and it is passed on trimmed.
		if (queryText != null && !queryText.trim().isEmpty()) {
			rediscoverwithname(queryText.trim());
		} else {
			rediscover(null);
		}

	}

	//Reloads the full device list, or the search results if there is a query
	public void rediscover(String unitname) {
		// A non-null name that is not yet in the map gets an empty route list, so later label and
		// sort lookups find an entry for it.
		if(unitname != null){
			if(!routesForDevices.containsKey(unitname)){
				ArrayList<Integer> uname = new ArrayList<Integer>();
				routesForDevices.put(unitname,uname);
			}
		}
		// With an active search this hands over to the filtered reload, passing queryText
		// untrimmed.
		if (queryText != null && !queryText.trim().equals("")) {
			rediscoverwithname(queryText);
			return;
		}
		List<ITTPeripheral> deviceListInRange = ScanScreenHelper.getInRangeList();
		List<ITTPeripheral> deviceListOutOfRange = ScanScreenHelper.getOutOfRangeList();
		List<ITTPeripheral> deviceListUndetected = RoutesManager.getUnDetectedList();
		List<ITTPeripheral> temp2 = new ArrayList<ITTPeripheral>();
		temp2.addAll(deviceListInRange);
		temp2.addAll(deviceListOutOfRange);
		temp2.addAll(deviceListUndetected);
		// The field is replaced with a new list, so the adapter is refilled below through clear
		// and addAll instead of by sharing this list.
		listOfPeripheralsForARoute = new ArrayList<ITTPeripheral>();
		// The route-label comparator gets the map and the multiple-routes string, so it can order
		// rows by the same labels that setRouteLabels shows.
		if (mode == 2) {
			RouteNameComparator comparator = new RouteNameComparator();
			comparator.setMultiple(getString(R.string.multiple_route));
			comparator.setRoutesForDevices(routesForDevices);
			Collections.sort(temp2, comparator);
		}
		if (mode == 3) {
			Collections.sort(temp2, new ScanItemNameComparator());
		}
		if (mode == 1) {
			Collections.sort(temp2, new ScanStatusComparator());
		}

		// flips list depending on the asc/desc order
		if (!mAsc) {
			Collections.reverse(temp2);
		}

		listOfPeripheralsForARoute.addAll(temp2);
		setRouteLabels();
		mAdapter.clear();
		mAdapter.addAll(listOfPeripheralsForARoute);
		mAdapter.notifyDataSetChanged();

	}

	//Loads the search results
	public void rediscoverwithname(String name) {

		// Does the same as rediscover, except that each source list is filtered by name before
		// merging, sorting and relabelling.
		List<ITTPeripheral> deviceListInRange = ScanScreenHelper.getInRangeList(name);
		List<ITTPeripheral> deviceListOutOfRange = ScanScreenHelper.getOutOfRangeList(name);
		List<ITTPeripheral> deviceListUndetected = RoutesManager.getUnDetectedFilteredList(name);

		List<ITTPeripheral> temp2 = new ArrayList<ITTPeripheral>();
		temp2.addAll(deviceListInRange);
		temp2.addAll(deviceListOutOfRange);
		temp2.addAll(deviceListUndetected);

		listOfPeripheralsForARoute = new ArrayList<ITTPeripheral>();

		if (mode == 2) {
			RouteNameComparator comparator2 = new RouteNameComparator();
			comparator2.setMultiple(getString(R.string.multiple_route));
			comparator2.setRoutesForDevices(routesForDevices);
			Collections.sort(temp2, comparator2);
		}
		if (mode == 3) {
			Collections.sort(temp2, new ScanItemNameComparator());
		}
		if (mode == 1) {
			Collections.sort(temp2, new ScanStatusComparator());
		}

		// flips list depending on the asc/desc order
		if (!mAsc) {
			Collections.reverse(temp2);
		}

		listOfPeripheralsForARoute.addAll(temp2);
		setRouteLabels();
		mAdapter.clear();
		mAdapter.addAll(listOfPeripheralsForARoute);

		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

	}

}
