/*
 * Holds the application Context in a static field that other code sets and reads.
 */
package com.yy.base.env;

import android.content.Context;

public class RuntimeContext {

    public static Context sApplicationContext;
}
