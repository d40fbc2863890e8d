/*
 * Process-wide singleton that listens to every location provider and keeps one recent fix. start
 * registers for updates from all providers with no time or distance threshold. onLocationChanged
 * stores a new fix and stamps its time, and getCurrentLocation hides the fix once five minutes
 * have passed since that stamp. An optional delegate is told whenever the held fix is replaced,
 * and stop unregisters from the system manager.
 */
package ibox.pro.sdk.external;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Date;
import java.util.List;

/**
 * Реализация получения данных геопозиции
 */
class LocationManager implements LocationListener {

    interface LocationChangedListener {
        void onLocationChanged(Location location);
    }

    /**
     * Holds only the latitude, longitude and accuracy copied from the platform Location, so later
     * changes to the platform object do not reach it.
     */
    static class Location {
        @SuppressLint("unused")
        public void setLatitude(double latitude) {
            Latitude = latitude;
        }
        public double getLatitude() {
            return Latitude;
        }
        private double Latitude;

        @SuppressLint("unused")
        public void setLongitude(double longitude) {
            Longitude = longitude;
        }
        public double getLongitude() {
            return Longitude;
        }
        private double Longitude;

        @SuppressLint("unused")
        public void setAccuracy(double accuracy) {
            Accuracy = accuracy;
        }
        public double getAccuracy() {
            return Accuracy;
        }
        private double Accuracy;

        public Location(double latitude, double longitude, double accuracy) {
            Latitude = latitude;
            Longitude = longitude;
            Accuracy = accuracy;
        }
    }

    /**
     * In milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final int EXPIRATION_TIME = 5 * 60 * 1000; //5 min
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile LocationManager instance;
    private LocationChangedListener mLocationChangedListener;
    private Location mLocation;
    /**
     * Starts at the epoch so getCurrentLocation returns null until a first fix arrives.
     */
    private Date mLocationUpdated = new Date(0);
    private android.location.LocationManager manager;

    private LocationManager() {
    }

    static LocationManager getInstance() {
        if (instance == null) {
            synchronized(LocationManager.class) {
                if (instance == null) {
                    instance = new LocationManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Null fixes are ignored and leave the held fix and its time unchanged.
        if (location != null) {
            if (mLocation != null) {
                // A fix as accurate as the held one replaces it, and so does any fix once the
                // held one has expired.
                if (location.getAccuracy() <= mLocation.getAccuracy() || getCurrentLocation() == null) {
                    mLocation = new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                    mLocationUpdated = new Date();
                    if (mLocationChangedListener != null)
                        mLocationChangedListener.onLocationChanged(mLocation);
                }
            } else {
                // The first fix is always taken, whatever its accuracy.
                mLocation = new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                mLocationUpdated = new Date();
                if (mLocationChangedListener != null)
                    mLocationChangedListener.onLocationChanged(mLocation);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Only one delegate is held: a new call replaces the previous one, and passing null stops the
     * notifications.
     */
    @SuppressLint("unused")
    public void setLocationDelegate(LocationChangedListener locationChangedListener) {
        mLocationChangedListener = locationChangedListener;
    }

    @SuppressLint("unused")
    public void start(Context context) {
        // Keeps the system manager so stop can unregister. Each call registers this listener with
        // every provider. Without location permission, requestLocationUpdates throws a
        // SecurityException that reaches the caller.
        manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getAllProviders();
        for (String provider : providers) {
            manager.requestLocationUpdates(provider, 0, 0, this);
        }
    }

    @SuppressLint("unused")
    public void stop() {
        if (manager != null) {
            manager.removeUpdates(this);
        }
    }

    public Location getCurrentLocation() {
        // A fix stamped at time T is returned until T + 300000 ms and null afterwards; it stays
        // stored, so onLocationChanged then accepts any new fix.
        if (mLocationUpdated.getTime() + EXPIRATION_TIME < new Date().getTime())
            return null;
        else
            return mLocation;
    }

}
