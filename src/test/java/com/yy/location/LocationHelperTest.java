/*
 * Robolectric tests of LocationHelper's fix caching, permission handling and failure reporting.
 * setUp installs a fake factory whose service counts starts, records the calling thread, and at
 * once answers with sFix or, when sError is non-zero, fails with that code. The test itself is the
 * permission handler and grants whenever sGranted is set. Fixes arrive through a listener into
 * mFixes, so the tests wait on that queue rather than on the call that started the request.
 */
package com.yy.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import com.yy.base.env.RuntimeContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
// So that LocationHelper reads the clock that the tests advance.
@Config(instrumentedPackages = "com.yy.location")
public class LocationHelperTest implements LocationHelper.IPermissionHandler {

    /**
     * Number of startLocation calls since setUp reset it to zero.
     */
    private static final AtomicInteger sStarts = new AtomicInteger();
    /**
     * Count of tests set up so far. Each setUp advances the clock by that many hours (1, then 2,
     * then 3), so any cached fix is always older than 30 minutes.
     */
    private static int sTests;
    private static volatile LocationInfo sFix;
    private static volatile int sError;
    private static volatile boolean sGranted;
    /**
     * Thread that ran the latest startLocation, compared with the test thread to show that starts
     * run elsewhere.
     */
    private static volatile Thread sStartThread;

    /**
     * Per-instance queue fed by the listener that setUp registers.
     */
    private final BlockingQueue<LocationInfo> mFixes = new LinkedBlockingQueue<>();

    @Override
    public void requestPermission(LocationHelper.IPermissionCallBack callBack) {
        if (sGranted) {
            callBack.onGrented();
        } else {
            callBack.onDenied();
        }
    }

    @Override
    public boolean checkPermission() {
        return sGranted;
    }

    @Before
    public void setUp() {
        // Each test starts hours past the last one, out of the 30-minute window.
        ShadowSystemClock.advanceBy(Duration.ofHours(++sTests));
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        // The factory returns a service lambda that answers synchronously, on whatever thread
        // called startLocation.
        LocationHelper.setLocationFactory(context -> callback -> {
            sStarts.incrementAndGet();
            sStartThread = Thread.currentThread();
            if (sError != 0) {
                callback.onLocationFailed(sError);
            } else {
                callback.onLocationSuccess(sFix);
            }
        });
        LocationHelper.setPermissionHandler(this);
        LocationHelper.addLocationListener(mFixes::add);
        sStarts.set(0);
        sFix = new LocationInfo(31.2, 121.5);
        sError = 0;
        sGranted = true;
    }

    private LocationInfo awaitFix() throws InterruptedException {
        // Returns null after five seconds without a fix, so a missing callback fails the assertion
        // instead of hanging the test.
        return mFixes.poll(5, TimeUnit.SECONDS);
    }

    private LocationInfo freshFix() throws InterruptedException {
        // wemeetLocation forces a new start on each call, as wemeetLocationStartsEveryTime checks.
        LocationHelper.wemeetLocation();
        return awaitFix();
    }

    @Test
    public void locateStartsOnTheExecutorAndCachesTheFix() throws Exception {
        LocationHelper.location();
        assertSame(sFix, awaitFix());
        assertEquals(1, sStarts.get());
        // The start ran on a thread other than the test thread.
        assertNotSame(Thread.currentThread(), sStartThread);
        assertSame(sFix, LocationHelper.getLocationInfo(false));
    }

    @Test
    public void locateWithin30MinutesReusesTheFix() throws Exception {
        LocationHelper.location();
        LocationInfo first = awaitFix();
        // 29 minutes keeps the fix inside the 30-minute window, so location() delivers the cached
        // fix again without a second start.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(29));
        LocationHelper.location();
        assertSame(first, awaitFix());
        assertEquals(1, sStarts.get());
    }

    @Test
    public void refusedPermissionClearsTheFixAndStartsNothing() throws Exception {
        freshFix();
        sGranted = false;
        LocationHelper.location();
        // A denied request from location() drops the cached fix, even for getLocationInfo(true).
        assertNull(LocationHelper.getLocationInfo(true));
        sGranted = true;
        freshFix();
        sGranted = false;
        LocationHelper.wemeetLocation();
        assertNull(LocationHelper.getLocationInfo(true));
        // Only the two freshFix calls reached the service; neither denied request started
        // anything.
        assertEquals(2, sStarts.get());
    }

    @Test
    public void wemeetLocationStartsEveryTime() throws Exception {
        freshFix();
        sFix = new LocationInfo(40.0, 116.4);
        // The second forced start delivers the new fix, not the cached one.
        assertSame(sFix, freshFix());
        assertEquals(2, sStarts.get());
    }

    @Test
    public void checkAsksTheHandlerOrTheSystemSwitch() throws Exception {
        freshFix();
        assertTrue(LocationHelper.checkLocationPermission());
        sGranted = false;
        assertFalse(LocationHelper.checkLocationPermission());
        // A failed permission check also drops the cached fix.
        assertNull(LocationHelper.getLocationInfo(true));

        // With no handler, the check falls back to the system location switch, which is toggled
        // here through the shadow LocationManager.
        LocationHelper.setPermissionHandler(null);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        assertTrue(LocationHelper.checkLocationPermission());
        shadowOf(manager).setLocationEnabled(false);
        assertFalse(LocationHelper.checkLocationPermission());
    }

    @Test
    public void failureReportsTheErrorAndKeepsTheLastGoodFix() throws Exception {
        LocationInfo good = freshFix();
        BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
        LocationHelper.setAbnormalCallback(errors::add);
        sError = 7;
        LocationHelper.wemeetLocation();
        assertEquals(7, (int) errors.poll(5, TimeUnit.SECONDS));
        // After a failure, only lastCache=true still returns the earlier good fix.
        assertNull(LocationHelper.getLocationInfo(false));
        assertSame(good, LocationHelper.getLocationInfo(true));
        // With no handler and the location switch at its default, the check is expected to report
        // false.
        LocationHelper.setPermissionHandler(null);
        assertFalse(LocationHelper.checkLocationPermission());
    }

    @Test
    public void removedListenerGetsNothingMore() throws Exception {
        BlockingQueue<LocationInfo> removed = new LinkedBlockingQueue<>();
        ILocationChangedListener listener = removed::add;
        LocationHelper.addLocationListener(listener);
        LocationHelper.removeLocationListener(listener);
        freshFix();
        // One second with nothing delivered shows that the removed listener was not called.
        assertNull(removed.poll(1, TimeUnit.SECONDS));
    }
}
