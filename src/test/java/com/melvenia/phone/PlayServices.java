/*
 * Robolectric shadows for the app's map and location code. Each nested class replaces methods of
 * one library class, and they reach each other through Shadow.extract. getMapAsync hands out a new
 * shadowed GoogleMap. Markers added to that map are shadowed Markers whose Pin keeps their
 * MarkerOptions. animateCamera reads the bounds that the CameraUpdateFactory shadow stored in the
 * CameraUpdate's Camera shadow. Tests read PlayedMap's markers and cameraBounds and call its tap
 * methods. Map readiness and client connection are both posted to the main looper, so the app's
 * callbacks fire only once that looper runs its queue; location requests are passed on to the
 * application's LocationManager on its GPS provider.
 */
package com.melvenia.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Google Play services of the phone that Robolectric plays (a program of the phone, not rebuilt here; no served
 * shadow library covers its maps and location), as shadows registered in robolectric.properties for the start and
 * every test: a map fragment hands its map from the main looper; the map keeps its markers, camera and listeners
 * and is tapped as a user taps it; the location client connects from the main looper; the fused location is the
 * phone's GPS location (Robolectric's LocationManager).
 */
public final class PlayServices {

    /**
     * Only holds the nested shadow classes and is never instantiated.
     */
    private PlayServices() {
    }

    /** The map fragment: a plain view for the map's surface, and the map once it is ready. */
    @Implements(SupportMapFragment.class)
    public static class MapFragment {

        /** The map handed to the fragment. */
        public GoogleMap map;

        /**
         * An empty FrameLayout on the inflater's context stands in for the map's surface, so the
         * fragment gets a view tied to its host without building a map view.
         */
        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Implementation
        protected void getMapAsync(final OnMapReadyCallback callback) {
            // Every call makes a fresh map, so a second call replaces this field, and the replaced
            // map's markers and listeners are no longer reachable from it; the callback always
            // receives the map made by that same call.
            map = Shadow.newInstanceOf(GoogleMap.class);
            // Posting means onMapReady runs only when the main looper processes its queue, not
            // inside getMapAsync, so the app's code that follows getMapAsync runs first.
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    /** The map: its markers, the camera's last bounds and the listeners the app set. */
    @Implements(GoogleMap.class)
    public static class PlayedMap {

        /**
         * Markers in the order addMarker made them; only clear() empties the list, and tests read
         * it directly.
         */
        public final List<Marker> markers = new ArrayList<>();
        /**
         * Null until animateCamera runs or a tap on a marker centres the camera.
         */
        public LatLngBounds cameraBounds;
        /**
         * Each listener field holds the last one set; setting null removes it, and the tap and
         * camera code then skip the call.
         */
        private GoogleMap.OnCameraChangeListener cameraChangeListener;
        private GoogleMap.OnMapClickListener mapClickListener;
        private GoogleMap.OnMarkerClickListener markerClickListener;

        @Implementation
        protected void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
            cameraChangeListener = listener;
        }

        /**
         * Padding is accepted and dropped: nothing here measures the map, so it changes neither
         * cameraBounds nor the taps.
         */
        @Implementation
        protected void setPadding(int left, int top, int right, int bottom) {
        }

        @Implementation
        protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
            mapClickListener = listener;
        }

        @Implementation
        protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClickListener = listener;
        }

        @Implementation
        protected void clear() {
            // Only the markers go; the listeners and cameraBounds are kept.
            markers.clear();
        }

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            // Created through Shadow so that its Pin shadow exists and the extract on the next
            // line finds it; the Pin then answers getPosition from these options.
            Marker marker = Shadow.newInstanceOf(Marker.class);
            ((Pin) Shadow.extract(marker)).options = options;
            markers.add(marker);
            return marker;
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
            // The update must come from CameraUpdateFactory.newLatLngBounds, which is Factory
            // below; only that fills the Camera shadow's bounds.
            cameraBounds = ((Camera) Shadow.extract(update)).bounds;
            if (cameraChangeListener != null) {
                // The listener gets the centre of the bounds at a fixed zoom of 10; for example,
                // bounds from (0,0) to (2,4) give a centre of (1,2).
                cameraChangeListener.onCameraChange(CameraPosition.fromLatLngZoom(cameraBounds.getCenter(), 10));
            }
        }

        /** A user's tap on a marker: its listener first; unless it consumes the tap, the camera centres on it. */
        public void tap(Marker marker) {
            // A listener that returns true consumes the tap, so the camera stays where it was.
            if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
                return;
            }
            // The camera shrinks to the marker's single point. Unlike animateCamera, this tells no
            // camera-change listener.
            cameraBounds = new LatLngBounds(marker.getPosition(), marker.getPosition());
        }

        /** A user's tap on the map away from the markers. */
        public void tap(LatLng point) {
            // Without a listener the tap has no effect at all.
            if (mapClickListener != null) {
                mapClickListener.onMapClick(point);
            }
        }
    }

    /** A marker on the map, as its options placed it. */
    @Implements(Marker.class)
    public static class Pin {

        /**
         * The Marker this shadow serves, which the identity-based hashCode and equals below use.
         */
        @RealObject
        private Marker marker;
        /**
         * Set by PlayedMap.addMarker; getPosition needs it, so a Marker not made by addMarker has
         * null options.
         */
        public MarkerOptions options;

        @Implementation
        protected LatLng getPosition() {
            return options.getPosition();
        }

        @Implementation
        public int hashCode() {
            // Hash and equality are both by identity and agree with each other, so a marker can be
            // a key in a map or set and equals only itself.
            return System.identityHashCode(marker);
        }

        @Implementation
        public boolean equals(Object other) {
            // Only the very same Marker object is equal, so two markers with identical options
            // remain distinct.
            return other == marker;
        }
    }

    /**
     * fromBitmap builds the descriptor directly around the wrapped bitmap, so the app can make
     * icons from bitmaps in tests.
     */
    @Implements(BitmapDescriptorFactory.class)
    public static class Icons {

        @Implementation
        protected static BitmapDescriptor fromBitmap(Bitmap image) {
            return new BitmapDescriptor(ObjectWrapper.wrap(image));
        }
    }

    /** A camera move to bounds, as CameraUpdateFactory makes it. */
    @Implements(CameraUpdate.class)
    public static class Camera {

        /**
         * Written only by Factory.newLatLngBounds and read by PlayedMap.animateCamera; stays null
         * for any other CameraUpdate.
         */
        LatLngBounds bounds;

        @Implements(CameraUpdateFactory.class)
        public static class Factory {

            @Implementation
            protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
                // Only the bounds are kept; width, height and padding are ignored, so they never
                // reach cameraBounds.
                CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
                ((Camera) Shadow.extract(update)).bounds = bounds;
                return update;
            }
        }
    }

    /** The client builder: the client it builds tells the callbacks added here once it is connected. */
    @Implements(GoogleApiClient.Builder.class)
    public static class ClientBuilder {

        /**
         * Returned from addConnectionCallbacks so that chained builder calls keep going on the
         * real builder.
         */
        @RealObject
        private GoogleApiClient.Builder builder;
        /**
         * Callbacks in the order they were added. build() passes this same list, not a copy, so
         * callbacks added after build() also reach the built client.
         */
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
            callbacks.add(listener);
            return builder;
        }

        @Implementation
        protected GoogleApiClient build() {
            // Each build() makes a new Client, and every such client shares the list. Nothing else
            // set on the builder reaches the client.
            return new Client(callbacks);
        }
    }

    /** A client of Play services on the phone: connect() succeeds from the main looper. */
    static final class Client extends GoogleApiClient {

        /**
         * The builder's list itself; connect() walks it when the posted task runs.
         */
        private final List<ConnectionCallbacks> callbacks;
        private boolean connecting;
        private boolean connected;

        Client(List<ConnectionCallbacks> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void connect() {
            // isConnecting() is true at once and stays true until the posted task runs or
            // disconnect() clears it.
            connecting = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                // A disconnect() before the task runs clears the flag, so the task then does
                // nothing and no callback fires. Two connect() calls post two tasks, but the
                // second finds the flag cleared, so the callbacks run once.
                if (connecting) {
                    connecting = false;
                    connected = true;
                    for (ConnectionCallbacks callback : callbacks) {
                        // Every callback gets a null connection hint.
                        callback.onConnected(null);
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            // Nothing is told of the disconnection: no callback is called.
            connecting = false;
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        // Not called by the app: a phone's client would do them; the played one refuses.

        @Override
        public ConnectionResult blockingConnect() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void reconnect() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            throw new UnsupportedOperationException();
        }
    }

    /** LocationServices.FusedLocationApi (its class in play-services-location): the phone's GPS location. */
    @Implements(className = "com.google.android.gms.internal.location.zzau")
    public static class FusedLocation {

        /**
         * Each Play listener mapped to the Android listener registered for it, so that
         * removeLocationUpdates can unregister the same adapter object.
         */
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        /**
         * Looked up on every call from the current application, so each test reaches its own
         * application's LocationManager.
         */
        private static LocationManager locationManager() {
            return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        }

        @Implementation
        protected android.location.Location getLastLocation(GoogleApiClient client) {
            // The client is not used; the result is whatever last location the GPS provider holds,
            // or null when it has none.
            return locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                               final LocationListener listener) {
            // A new adapter object on every request, which forwards each Android location to the
            // Play listener.
            android.location.LocationListener forward = listener::onLocationChanged;
            listeners.put(listener, forward);
            // The request's interval becomes the minimum time between updates, and a minimum
            // distance of 0 lets every update through. Updates are delivered on the main looper.
            // Nothing else in the request is used.
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, forward,
                    Looper.getMainLooper());
            // Success is reported at once, whether or not the client is connected.
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            // A listener that was never registered finds no adapter, so nothing is removed, yet
            // the call still reports success.
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) {
                locationManager().removeUpdates(forward);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }
}
