/*
 * Receives each location fix that is pushed to registered listeners.
 */
package com.yy.location;

public interface ILocationChangedListener {
    void onLocationChanged(LocationInfo info);
}
