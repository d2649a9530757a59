/*
 * Receives the error code when a location request fails.
 */
package com.yy.location;

public interface LocationAbnormalCallback {
    void onLocationAbnormal(int errorCode);
}
