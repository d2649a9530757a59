/*
 * Routes location requests through an injected permission handler and a lazily built
 * LocationHandler, both held in static fields. Every public method needs a factory from
 * setLocationFactory first, because getLocationHandler returns null until one exists; until then,
 * calls do nothing or return null or false. Without a permission handler, location() and
 * wemeetLocation() do nothing. After a grant, location() either reuses the cached fix or starts a
 * fresh one on a background task, and a denial clears the cache.
 */
package com.yy.location;

import android.annotation.SuppressLint;
import android.os.Build;

import androidx.annotation.Nullable;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.location.inner.LocationHandler;

/**
 *
 * 定位帮助类
 *
 */
public class LocationHelper {

    private static final String TAG = "LocationHelper";

    /**
     * Reuse window for a previous fix: 30 minutes.
     */
    private static final long LOCATION_TIME_INTERVAL = 30 * 60 * 1000;
    /**
     * Time of the last fresh start, where 0 means none yet. It is set before the background start
     * runs, so a call within the window uses the cache even if that start has not finished. Only
     * location() reads or writes it.
     */
    private static long mLastLocationTime = 0;

    /**
     * Built once by getLocationHandler() from the factory and stays null while no factory is set.
     */
    @Nullable
    private static LocationHandler mLocationHandler;

    private static ILocationServiceFactory sLocationFactory;
    /**
     * Volatile so a handler set on one thread is seen by location(), wemeetLocation() and
     * checkLocationPermission() on others, which read it without locking.
     */
    private static volatile IPermissionHandler sPermissionHandler;

    public interface IPermissionCallBack {
        void onGrented();
        void onDenied();
    }

    public interface IPermissionHandler {
        void requestPermission(IPermissionCallBack callBack);
        boolean checkPermission();
    }

    public static void setLocationFactory(ILocationServiceFactory newLocationFactory) {
        sLocationFactory = newLocationFactory;
    }

    public static void setPermissionHandler(IPermissionHandler permissionHandler) {
        sPermissionHandler = permissionHandler;
    }

    /**
     * 定位
     */
    public static void location() {
        if (sPermissionHandler != null) {
            sPermissionHandler.requestPermission(new IPermissionCallBack() {
                @Override
                public void onGrented() {
                    long curTime = System.currentTimeMillis();
                    if (MLog.isLogLevelBlowInfo()) {
                        MLog.info(TAG, "location permission is valid mLastLocationTime: %s, curTime: %s", mLastLocationTime, curTime);
                    }
                    // For a start at 1,000,000 ms, a call at 2,500,000 ms is 25 minutes later,
                    // under 1,800,000 ms, so it calls notifyCacheLocation. A call at 2,900,000 ms
                    // starts a new fix. The > 0 test makes the first grant always start fresh.
                    if (mLastLocationTime > 0 && (curTime - mLastLocationTime) < LOCATION_TIME_INTERVAL) {
                        if (getLocationHandler() != null) {
                            getLocationHandler().notifyCacheLocation();
                        }
                    } else {
                        // Stamped before the task is queued, so grants arriving after this line
                        // take the cache branch instead of queuing another start.
                        mLastLocationTime = curTime;
                        // initAndStart runs on the task executor, not on the thread that delivered
                        // the permission callback.
                        YYTaskExecutor.execute(new Runnable() {
                            @Override
                            @SuppressLint("MissingPermission")
                            public void run() {
                                if (getLocationHandler() != null) {
                                    getLocationHandler().initAndStart();
                                }
                            }
                        });
                    }
                }
                @Override
                public void onDenied() {
                    if (MLog.isLogLevelBlowInfo()) {
                        MLog.info(TAG, "location permission is not valid");
                    }
                    if (getLocationHandler() != null) {
                        getLocationHandler().clearCache();
                    }
                }
            });
        }
    }

    /**
     * 定位
     */
    public static void wemeetLocation() {
        // Same permission flow as location() but without the 30-minute reuse. Each grant starts a
        // new fix and leaves mLastLocationTime untouched, and a denial clears the cache without
        // logging.
        if (sPermissionHandler != null) {
            sPermissionHandler.requestPermission(new IPermissionCallBack() {
                @Override
                public void onGrented() {
                    YYTaskExecutor.execute(new Runnable() {
                        @Override
                        @SuppressLint("MissingPermission")
                        public void run() {
                            if (getLocationHandler() != null) {
                                getLocationHandler().initAndStart();
                            }
                        }
                    });
                }

                @Override
                public void onDenied() {
                    if (getLocationHandler() != null) {
                        getLocationHandler().clearCache();
                    }
                }
            });
        }
    }

    /**
     * 检测定位权限和定位开关
     *
     * @return true代表定位权限和开关都已打开，否则反之
     */
    public static boolean checkLocationPermission() {
        if (sPermissionHandler != null) {
            boolean isLocationValid = sPermissionHandler.checkPermission();
            // 6.0及以上且没有定位权限时清除缓存
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationValid) {
                if (getLocationHandler() != null) {
                    getLocationHandler().clearCache();
                }
            }
            return isLocationValid;
        } else {
            // With no permission handler, the result needs both the system check to pass and the
            // handler to report no failure. With no factory, locationFailed stays true, so the
            // result is false.
            boolean systemLocationSwitchValid = LocationUtils.checkLocationPermission(RuntimeContext.sApplicationContext);
            boolean locationFailed = true;
            if (getLocationHandler() != null) {
                locationFailed = getLocationHandler().isLocationFailed();
            }
            return systemLocationSwitchValid && !locationFailed;
        }
    }

    @Nullable
    public static LocationInfo getLocationInfo(boolean lastCache) {
        // lastCache is passed through unchanged. The result is null when no factory has been set.
        if (getLocationHandler() != null) {
            return getLocationHandler().getLocationInfo(lastCache);
        }
        return null;
    }

    public static void addLocationListener(ILocationChangedListener listener) {
        // Listeners added before a factory is set are dropped, not queued for later.
        if (getLocationHandler() != null) {
            getLocationHandler().addLocationListener(listener);
        }
    }

    public static void removeLocationListener(ILocationChangedListener listener) {
        if (getLocationHandler() != null) {
            getLocationHandler().removeLocationListener(listener);
        }
    }

    public static void setAbnormalCallback(LocationAbnormalCallback callback) {
        if (getLocationHandler() != null) {
            getLocationHandler().setAbnormalCallback(callback);
        }
    }

    @Nullable
    private static synchronized LocationHandler getLocationHandler() {
        // Synchronized so concurrent first calls build only one handler. Once built, it is kept
        // even if setLocationFactory later installs a different factory.
        if (mLocationHandler == null && sLocationFactory != null) {
            mLocationHandler = new LocationHandler(RuntimeContext.sApplicationContext, sLocationFactory);
        }
        return mLocationHandler;
    }
}
