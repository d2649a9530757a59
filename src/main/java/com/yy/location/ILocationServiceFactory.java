/*
 * Builds an ILocationService for a given Context.
 */
package com.yy.location;

import android.content.Context;

public interface ILocationServiceFactory {
    ILocationService createLocationService(Context context);
}
