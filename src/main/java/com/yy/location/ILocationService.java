/*
 * Starts a location request and reports its outcome through a success or failure callback.
 */
package com.yy.location;

public interface ILocationService {

    interface Callback {
        void onLocationSuccess(LocationInfo info);
        void onLocationFailed(int errorCode);
    }

    void startLocation(Callback callback);
}
