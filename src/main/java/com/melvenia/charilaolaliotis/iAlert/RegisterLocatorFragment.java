/*
 * Map for choosing where a new plant is. A map tap or a typed address is sent to
 * FetchAddressIntentService along with an AddressResultReceiver. The address found comes back on
 * the main thread, and showAddress replaces any marker with a new one and moves the camera to it.
 * If the map is not ready yet, the address waits in mPendingAddress. Tapping the marker passes its
 * title and snippet on through two listener interfaces, and the fused location client fills
 * mLastLocation once, at creation, for callers to read.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.melvenia.charilaolaliotis.iAlert.Locator.FetchAddressIntentService;

/**
 * Map on which the place of a new plant is picked. A tapped point, a typed address or the device's
 * last location is looked up and gets one marker titled with its town and the address line.
 * Tapping the marker hands its title, address line and position to the parent fragment when that
 * implements OnRegistrationNewPlantMapListener, and the title and address line to the listener.
 */
public class RegisterLocatorFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * Zoom level for the camera when it moves to an address that was found.
     */
    private static final float ADDRESS_ZOOM = 15f;

    /**
     * Set only by newInstance, so a fragment made with the public constructor has none; onDetach
     * clears it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Shared by every lookup this fragment starts; all their results reach onReceiveResult.
     */
    private AddressResultReceiver mResultReceiver;
    private GoogleMap gMap;
    private Location mLastLocation;
    /**
     * An address found before the map was ready; it is shown once the map is.
     */
    private Address mPendingAddress;

    public static RegisterLocatorFragment newInstance(OnFragmentInteractionListener listener) {
        RegisterLocatorFragment fragment = new RegisterLocatorFragment();
        fragment.mListener = listener;
        return fragment;
    }

    public RegisterLocatorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is made here in onCreate, on the main thread, so results from the service
        // are delivered on the main thread, where the map can be touched.
        mResultReceiver = new AddressResultReceiver(new Handler());
        // getMapAsync returns at once and the map arrives later in onMapReady; until then gMap is
        // null.
        getMapAsync(this);
        // Runs once per fragment creation; mLastLocation is not refreshed later.
        requestLastLocation();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that marker taps after detaching do not call back into the old listener.
        mListener = null;
    }

    /**
     * The device's last known location, or null until the location client has given one.
     */
    public Location getLastLocation() {
        return mLastLocation;
    }

    /**
     * Needs the fragment attached, since getActivity starts the service; the answer comes back
     * through mResultReceiver.
     */
    public void processLocation(LatLng latLng) {
        Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);
        intent.putExtra(FetchAddressIntentService.RECEIVER, mResultReceiver);
        intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, latLng);
        getActivity().startService(intent);
    }

    /**
     * The typed text is geocoded as a place name; when nothing matches, the service's not-found
     * message is shown as a toast.
     */
    public void processAddress(String address) {
        Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);
        intent.putExtra(FetchAddressIntentService.RECEIVER, mResultReceiver);
        intent.putExtra(FetchAddressIntentService.LOCATION_NAME_DATA_EXTRA, address);
        getActivity().startService(intent);
    }

    private void requestLastLocation() {
        // The registration screen adds this map only once fine location is granted.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // getLastLocation can succeed with null when the device has no recent fix, so a null
        // result keeps the previous value.
        LocationServices.getFusedLocationProviderClient(requireContext()).getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            mLastLocation = location;
                        }
                    }
                });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;

        gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                processLocation(latLng);
            }
        });

        gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The title holds the town and the snippet the first address line, both set in
                // showAddress; they go out as type and location.
                String type = marker.getTitle();
                String location = marker.getSnippet();

                if (mListener != null) {
                    mListener.onMarkerClick(type, location);
                }
                Fragment parent = getParentFragment();
                if (parent instanceof OnRegistrationNewPlantMapListener) {
                    ((OnRegistrationNewPlantMapListener) parent).onMapMarkerClick(type, location);
                    ((OnRegistrationNewPlantMapListener) parent).onMapMarkerClick(marker.getPosition());
                }
                // false keeps the map's own behaviour: the info window opens on the marker.
                return false;
            }
        });

        // Shows an address that arrived while the map was still loading.
        if (mPendingAddress != null) {
            showAddress(mPendingAddress);
            mPendingAddress = null;
        }
    }

    private void showAddress(Address address) {
        if (gMap == null) {
            // Only the latest address is kept; an earlier pending one is replaced.
            mPendingAddress = address;
            return;
        }
        LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
        // Falls back to the country name when there is no locality, for example for a point
        // outside any town.
        String town = address.getLocality() != null ? address.getLocality() : address.getCountryName();
        // getMaxAddressLineIndex is -1 when the address has no lines, which gives an empty
        // snippet.
        String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";

        // Clearing first keeps a single marker on the map, so each new address replaces the last.
        gMap.clear();
        gMap.addMarker(new MarkerOptions().position(position).title(town).snippet(line));
        gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, ADDRESS_ZOOM));
    }

    class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // On success the result key holds an Address and on failure a message String, so the
            // result code decides how the key is read.
            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                showAddress((Address) resultData.getParcelable(FetchAddressIntentService.RESULT_DATA_KEY));
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onMarkerClick(String type, String location);
    }

    public interface OnRegistrationNewPlantMapListener {
        void onMapMarkerClick(String type, String location);

        void onMapMarkerClick(LatLng plantLocation);
    }
}
