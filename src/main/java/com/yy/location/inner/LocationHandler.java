/*
 * Wraps a location service that is built lazily from a factory, and keeps the last fix it
 * produced. Each initAndStart call issues a new request. On success it stores the fix, clears the
 * failure flag and pushes the fix to every listener. On failure it sets the flag and passes the
 * error code to the abnormal callback, but keeps the stored fix. Fields that callbacks touch are
 * volatile, so other threads see their updates.
 */
package com.yy.location.inner;

import android.Manifest;
import android.content.Context;

import androidx.annotation.RequiresPermission;

import com.yy.location.ILocationChangedListener;
import com.yy.location.ILocationService;
import com.yy.location.ILocationServiceFactory;
import com.yy.location.LocationAbnormalCallback;
import com.yy.location.LocationInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationHandler {

    private final Context mContext;
    private final ILocationServiceFactory mFactory;
    /**
     * Copy-on-write, so listeners can be added or removed while notifyCacheLocation iterates,
     * without a ConcurrentModificationException.
     */
    private final List<ILocationChangedListener> mListeners = new CopyOnWriteArrayList<>();
    private ILocationService mService;
    private volatile LocationInfo mLocationInfo;
    private volatile boolean mLocationFailed;
    private volatile LocationAbnormalCallback mAbnormalCallback;

    public LocationHandler(Context context, ILocationServiceFactory factory) {
        mContext = context;
        mFactory = factory;
    }

    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public synchronized void initAndStart() {
        // The service is built once and reused; synchronized keeps two concurrent calls from
        // building two services.
        if (mService == null) {
            mService = mFactory.createLocationService(mContext);
        }
        mService.startLocation(new ILocationService.Callback() {
            @Override
            public void onLocationSuccess(LocationInfo info) {
                mLocationInfo = info;
                mLocationFailed = false;
                notifyCacheLocation();
            }

            @Override
            public void onLocationFailed(int errorCode) {
                mLocationFailed = true;
                LocationAbnormalCallback callback = mAbnormalCallback;
                if (callback != null) {
                    callback.onLocationAbnormal(errorCode);
                }
            }
        });
    }

    public void notifyCacheLocation() {
        // The fix is read once into a local, so a concurrent clearCache cannot hand null to
        // listeners partway through the loop.
        LocationInfo info = mLocationInfo;
        if (info != null) {
            for (ILocationChangedListener listener : mListeners) {
                listener.onLocationChanged(info);
            }
        }
    }

    /**
     * Leaves the failure flag as it is; the next success fills the cache again.
     */
    public void clearCache() {
        mLocationInfo = null;
    }

    public boolean isLocationFailed() {
        return mLocationFailed;
    }

    public LocationInfo getLocationInfo(boolean lastCache) {
        // Example: after a success and then a failure, getLocationInfo(false) returns null, while
        // getLocationInfo(true) still returns the earlier fix.
        return lastCache || !mLocationFailed ? mLocationInfo : null;
    }

    public void addLocationListener(ILocationChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeLocationListener(ILocationChangedListener listener) {
        mListeners.remove(listener);
    }

    public void setAbnormalCallback(LocationAbnormalCallback callback) {
        mAbnormalCallback = callback;
    }
}
