package com.melvenia.iAlert.serverUpload;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;

/**
 * This is a singleton whose location state is static. Fused-client updates run on the database
 * handler's thread; the GoogleApiClient path reports through the listener instead.
 */
public class CurrentLocation implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    private  static  FusedLocationProviderClient fusedLocationClient;
    private OnCurrentLocationRetrievalListener mOnCurrentLocationRetrievalListener;
    private static Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private String deviceName;
    private static CurrentLocation currentLocation = null;
    private static Handler databaseHandler;
    private static LocationCallback locationCallback;

    private static final long LOCATION_INTERVAL = 2 * 1000;
   private CurrentLocation(){}

    public  static CurrentLocation getInstance(){
        if(currentLocation == null){
            // The handler must be fetched before initializeLocationClient, which posts to it.
            databaseHandler = DBHelper.getDatabaseHandler();
            currentLocation = new CurrentLocation();
            initializeLocationClient();
        }
        return currentLocation;
    }


   /**
    * This runs again on every failure, so it retries once per second until a location request
    * starts.
    */
   private static void initializeLocationClient(){
        //this item is placed on the message queue to get executed after 1 second
       databaseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(App.context);
                retrieveCurrentLocation();

            }
        },1000);

   }

    /**
     *  The purpose of this method is  to initialize the usage of the google api
     *  in order to track down the current location of the device
     */
    private static void retrieveCurrentLocation(){

        // When no task is returned, the whole setup is rescheduled instead of proceeding.
        if(fusedLocationClient.getLastLocation() == null ){
            initializeLocationClient();
            return;
        }
        // A non-null location is stored before updates start. A null one skips storing and starts
        // updates after a second, so getCurrentLocation may stay null until the first update.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            databaseHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mLastLocation = location;
                                    ScanScreenHelper.setCurrentLocation(location);
                                    createLocationRequest();
                                }
                            });


                        }else{
                            //when the location object returns null
                            // start the location updates after 1 second
                            databaseHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                  createLocationRequest();
                                }
                            },1000);
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                //if the location is not found rerun the whole process
                initializeLocationClient();
            }
        });

    }

    /**
     *  Locations updates settings
     *  this method enables polling for the current location on
     *  specific periods of time. the polling interval is 4 seconds,
     *  at fastest 2 seconds. on every polling the location object returns
     *  the current location of the device
     */
    private static void createLocationRequest(){
        LocationRequest mLocationRequest = LocationRequest.create();
        // The interval is 4000 ms and the fastest is 2000 ms, and only moves of at least 0.5 m are
        // reported.
        mLocationRequest.setInterval(LOCATION_INTERVAL*2);
        mLocationRequest.setFastestInterval(LOCATION_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(0.5f); // 0.5 meters
        // Define LocationCallback

        locationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if(locationResult != null) {
                    for (Location location : locationResult.getLocations()) {
                    }
                    // Only the last location of a batch is kept.
                    Location location  = locationResult.getLastLocation();
                    if(location != null){
                        //when a location is picked, post it to the database handler
                        LocationRunnable runnable = new LocationRunnable();
                        runnable.setLocation(location);
                        databaseHandler.post(runnable);
                    }

                }
            }

        };

        startLocationUpdates(mLocationRequest);
    }

    private static void startLocationUpdates(LocationRequest request){
        // Callbacks are delivered on the database handler's looper, the same thread that writes
        // mLastLocation.
        fusedLocationClient.requestLocationUpdates(
                request,
                locationCallback,
                databaseHandler.getLooper()
        );
    }

    private static void stopLocationUpdates(){
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Builds a new {@link GoogleApiClient} instance for locating the current location
     */
    private synchronized void buildGoogleApiClient(){
        mGoogleApiClient = new GoogleApiClient.Builder(App.context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    /**
     * mGoogleApiClient is built on first use. The result arrives later through the listener from
     * onConnected or onConnectionFailed.
     */
    public void retrieveCurrentLocation(String deviceName, OnCurrentLocationRetrievalListener onCurrentLocationRetrievalListener){
        this.deviceName = deviceName;
        this.mOnCurrentLocationRetrievalListener = onCurrentLocationRetrievalListener;
        if(mGoogleApiClient == null){
            buildGoogleApiClient();
        }
        mGoogleApiClient.connect();
    }


    public void disconnectLocationService(){
        if(mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * This returns the latest location from either path, and null before any fix.
     */
    public Location getCurrentLocation(){
       return mLastLocation;
    }

    @Override
    public void onConnected(Bundle bundle) {

        // get the last known location of the device
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // A null message tells the listener the lookup succeeded.
        if(mLastLocation != null){
            //in case the location has been successfully located
            // send back the location through the listener
            mOnCurrentLocationRetrievalListener.onCurrentLocationRetrieved(null,mLastLocation,deviceName);
        } else {
            //if the location has not been found yet request location updates
            requestUserLocation();
        }
    }


    private void requestUserLocation(){
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates are requested every 2000 ms, and the listener is called on every update, not
        // once.
        request.setInterval(LOCATION_INTERVAL);
        request.setFastestInterval(LOCATION_INTERVAL);

         LocationServices.FusedLocationApi.requestLocationUpdates(
                 mGoogleApiClient,request,
                 new LocationListener() {
                     @Override
                     public void onLocationChanged(Location location) {
                         mLastLocation = location;
                         mOnCurrentLocationRetrievalListener.onCurrentLocationRetrieved(null,mLastLocation,deviceName);
                     }
                 });

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The last stored location, possibly null, is passed along with the failure message.
        mOnCurrentLocationRetrievalListener.onCurrentLocationRetrieved("Connection Failed",mLastLocation,deviceName);
    }

    /**
     * This class is static, so it holds no reference to the singleton; setLocation must be called
     * before posting.
     */
    private static class LocationRunnable implements Runnable{

        private Location location;
        @Override
        public void run() {
           mLastLocation = location;
            ScanScreenHelper.setCurrentLocation(location);
        }

        public void setLocation(Location location){
            this.location = location;
        }



    }


}
