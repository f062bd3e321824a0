/*
 * Shows a map, reverse-geocodes a point and plots the nearby locations that LocatorParser returns
 * for that address. A point comes from the device's last known location once the Play services
 * client connects, from a one-shot high-accuracy fix when none is cached, or from a tap on the
 * map. FetchAddressIntentService turns the point into an Address and sends it back to
 * AddressResultReceiver. handleAddress then passes it to LocatorParser and draws the results as
 * markers. Calls must run in order: onCreate makes the receiver and requests the map, onMapReady
 * builds and connects the client, and onConnected starts the first lookup. mCurrentLocations links
 * each drawn marker to its Location so marker taps can notify the listener.
 */
package com.melvenia.charilaolaliotis.iAlert.Locator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class LocatorFragment extends SupportMapFragment implements OnMapReadyCallback,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Assigned only in newInstance and cleared in onDetach, so marker taps after detach notify
	 * nobody.
	 */
	private OnFragmentInteractionListener mListener;
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	// here are added variables for the location result receiver
	protected Address mAddressOutput;
	/**
	 * Created in onCreate before getMapAsync, so it already exists when processLocation first puts
	 * it in an intent.
	 */
	private AddressResultReceiver mResultReceiver;
	/**
	 * Created only for map taps, so it is still null when the first lookup comes from onConnected;
	 * every use checks for null.
	 */
	private ProgressDialog mProgressDialog;
	private TextView mInstructionsLabel;
	private TextView mServiceLabel;
	private TextView mAuthServiceLabel;
	private TextView mAuthSalesLabel;
	private TextView mSalesLabel;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * In milliseconds; used as both the normal and the fastest interval of the one-shot request.
	 */
	private static final long LOCATION_INTERVAL = 1000;
	private android.location.Location mLastLocation;
	private GoogleMap gMap;
	private AfterDrawerActivity activity;
	/**
	 * Passed to LocatorParser on each lookup; false unless setTorishimaSensor is called.
	 */
	private boolean isTorishimaSensor;

	/**
	 * Filled in handleAddress with the markers gMap returned, and cleared together with
	 * gMap.clear() so no stale marker stays mapped; a marker not in the map yields null on lookup.
	 */
	private HashMap<Marker, Location> mCurrentLocations;

	/**
	 * The listener is kept in a field, not in the arguments Bundle, so a fragment the system
	 * rebuilds through the no-argument constructor has none.
	 */
	public static LocatorFragment newInstance(OnFragmentInteractionListener listener) {
		LocatorFragment fragment = new LocatorFragment();

		fragment.mListener = listener;

		return fragment;
	}

	public LocatorFragment() {
		mCurrentLocations = new HashMap<Marker, Location>();
		isTorishimaSensor = false;
	}

	public void setTorishimaSensor(boolean torishimaSensor) {
		this.isTorishimaSensor = torishimaSensor;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A Handler made here is bound to the calling thread's looper, so onReceiveResult runs on
		// that thread, where the dialog and toasts are touched.
		mResultReceiver = new AddressResultReceiver(new Handler());

		// The rest of the setup, including the location client, waits for onMapReady.
		getMapAsync(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =  super.onCreateView(inflater, container, savedInstanceState);

		// wrap the map view in the locator layout so the overlays can be shown on top of it
		RelativeLayout rl = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.fragment_locator,  null);

		// Added last, so it is drawn above the inflated overlays until the two bringToFront calls
		// below lift the label and legend above the map again.
		rl.addView(v, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

		rl.findViewById(R.id.locator_top).bringToFront();
		rl.findViewById(R.id.locator_legend).bringToFront();

		mInstructionsLabel = (TextView)rl.findViewById(R.id.locator_top);
		mServiceLabel = (TextView)rl.findViewById(R.id.service_center_text);
		mAuthServiceLabel = (TextView)rl.findViewById(R.id.authorized_service_center_text);
		mAuthSalesLabel = (TextView)rl.findViewById(R.id.authorized_sales_text);
		mSalesLabel = (TextView)rl.findViewById(R.id.itt_sales_text);

		updateTypeface();

		return rl;
	}

	/**
	 * Needs an attached activity for its assets; it runs from onCreateView, after the labels are
	 * looked up.
	 */
	private void updateTypeface() {
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/BlenderPro-Book.ttf");

		mInstructionsLabel.setTypeface(tf);
		mServiceLabel.setTypeface(tf);
		mAuthServiceLabel.setTypeface(tf);
		mAuthSalesLabel.setTypeface(tf);
		mSalesLabel.setTypeface(tf);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.locator_menu, menu);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// This cast activity is the Context for the progress dialog, the address service
			// intent and the marker icons.
			this.activity = (AfterDrawerActivity)activity;
		} catch (ClassCastException ex) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	public void onDestroy() {
		// The client exists only once onMapReady has run, so a fragment destroyed before the map
		// loads has nothing to disconnect.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}

		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}


	@Override
	public void onMapReady(GoogleMap googleMap) {
		gMap = googleMap;

		gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
			}
		});

		// Padding is in pixels, 100 on each side, and keeps the map controls clear of the edges.
		gMap.setPadding(100, 100, 100, 100);

		// The client is built and connected only after the map exists, so results from onConnected
		// always have a map to draw on.
		buildGoogleApiClient();
		mGoogleApiClient.connect();

		gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {
				mProgressDialog = new ProgressDialog(activity);
				mProgressDialog.setTitle(R.string.determining_location);
				mProgressDialog.show();

				processLocation(latLng);
			}
		});

		gMap.setOnMarkerClickListener(new  GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				if (mListener != null) {
					mListener.onMarkerClick(mCurrentLocations.get(marker));
				}
				// Returning false keeps the map's default marker behaviour, showing the info
				// window and centring on the marker.
				return false;
			}
		});
	}

	/**
	 * The extra keys must match the ones the address service reads; its answer comes back through
	 * mResultReceiver.onReceiveResult.
	 */
	private void processLocation(LatLng latlng) {
		Intent intent = new Intent(activity, FetchAddressIntentService.class);

		intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", mResultReceiver);
		intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", latlng);

		activity.startService(intent);
	}

	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// This is null when no fix is cached, for example right after boot; that case falls back
		// to a live request.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
				mGoogleApiClient);

		if (mLastLocation != null) {
			processLocation(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
		} else {
			requestUserLocation();
		}
	}

	private void requestUserLocation() {
		LocationRequest locationRequest = LocationRequest.create();

		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(LOCATION_INTERVAL);
		locationRequest.setFastestInterval(LOCATION_INTERVAL);

		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, locationRequest, new LocationListener() {

					@Override
					public void onLocationChanged(android.location.Location location) {
						// only the first fix is needed, stop listening afterwards
						LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

						LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());

						processLocation(ll);
					}
				});
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.w("Locator", "Connected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.w("Locator", "Connected");
	}

	class AddressResultReceiver extends ResultReceiver {
		public AddressResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Show a toast message if an error message was returned.
			String errorMessage = resultData.getString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");

			if (errorMessage != null) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				if (getActivity() != null) {
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
				}

				return;
			} else {
				mAddressOutput = resultData.getParcelable(
												"com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");
			}

			// Only code 0 goes on to the location search; any other code stops after storing the
			// address.
			if (resultCode == 0) {
				if (mProgressDialog != null) {
					mProgressDialog.setTitle(R.string.searching_locations);
				}

				handleAddress(mAddressOutput);
			}
		}
	}

	/**
	 * Hands the address and the sensor flag to LocatorParser; the callback dismisses the dialog,
	 * reports failure, or replaces all markers and fits the camera to them.
	 */
	private void handleAddress(Address address) {
		new LocatorParser(address, new LocatorParser.LocatorCompletionHandler() {
			@Override
			public void onLocationsReceived(ArrayList<Location> locations, Object error) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (error != null) {
					// App.context is used because the fragment may already be detached when the
					// answer arrives.
					Toast.makeText(App.context, "Locations Service is currently not available", Toast.LENGTH_LONG).show();
					return;
				}

				if (gMap == null) {
					return;
				}

				// An empty result keeps the current markers and camera as they are.
				if (locations.size() > 0) {
					gMap.clear();
					mCurrentLocations.clear();

					// fall back to the application context when the fragment is detached
					Display display;

					if (getActivity() == null) {
						display = ((WindowManager) App.context.getSystemService(App.context.WINDOW_SERVICE)).getDefaultDisplay();
					} else {
						display = getActivity().getWindowManager().getDefaultDisplay();
					}

					for (Location loc : locations) {
						MarkerOptions marker = new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromBitmap(loc.getIcon(activity))).position(loc.getLatLng());

						mCurrentLocations.put(gMap.addMarker(marker), loc);
					}

					LatLngBounds.Builder builder = new LatLngBounds.Builder();

					for (Marker m : mCurrentLocations.keySet()) {
						builder.include(m.getPosition());
					}

					// build() needs at least one point; the size check above ensures at least one
					// marker was added.
					LatLngBounds bounds = builder.build();

					Point sizeP = new Point();
					display.getSize(sizeP);

					// Fits the bounds into the full display size, not the map view's, with 100 px
					// margin; e.g. on a 1080×1920 display the markers land inside a 880×1720 area.
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, sizeP.x, sizeP.y, 100);

					gMap.animateCamera(cu);
				}
			}
		}, isTorishimaSensor);
	}

	public interface OnFragmentInteractionListener {
		void onMarkerClick(Location location);
	}
}
