/*
 * Shows one place, passed in through newInstance and stored in the fragment arguments so that it
 * is still there when the fragment is recreated. onCreateView reads the place back and fills five
 * text views. typeName maps the place's Type to a string resource.
 */
package com.melvenia.charilaolaliotis.iAlert.Locator;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norreria.iAlert.R;

/**
 * Details of a place tapped on the locator's map: its name, kind, address, phone and email. The
 * phone and email are links that open the dialler and the mail app.
 */
public class LocationDetailsFragment extends Fragment {

    private static final String ARG_LOCATION = "location";

    public LocationDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this rather than the constructor: a fragment made with new has no arguments, and
     * onCreateView needs the place from them.
     */
    public static LocationDetailsFragment newInstance(Location location) {
        LocationDetailsFragment fragment = new LocationDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOCATION, location);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_location_details, container, false);
        Location location = (Location) getArguments().getSerializable(ARG_LOCATION);

        ((TextView) view.findViewById(R.id.location_details_name)).setText(location.getName());
        ((TextView) view.findViewById(R.id.location_details_type)).setText(typeName(location.getType()));
        ((TextView) view.findViewById(R.id.location_details_address)).setText(location.getAddress());
        ((TextView) view.findViewById(R.id.location_details_phone)).setText(location.getPhone());
        ((TextView) view.findViewById(R.id.location_details_email)).setText(location.getEmail());
        return view;
    }

    /**
     * Returns a string resource id, which setText(int) looks up. SALES and any type not listed
     * above get the sales label.
     */
    private static int typeName(Location.Type type) {
        switch (type) {
            case SERVICE_CENTER:
                return R.string.location_type_service_center;
            case AUTHORIZED_SERVICE_CENTER:
                return R.string.location_type_authorized_service_center;
            case AUTHORIZED_SALES:
                return R.string.location_type_authorized_sales;
            default:
                return R.string.location_type_sales;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
