/*
 * Exercises the SDK's network receiver under Robolectric. One test checks that the activity the
 * app builds is set as the listener of the receiver the SDK singleton hands out, and that this
 * receiver's connected flag follows simulated connectivity. The other registers a fresh receiver
 * on a recording context and checks that repeated broadcasts of an unchanged state never reach the
 * listener. Both tests drive the receiver only through the connectivity helper, which sets the
 * shadow's active network, broadcasts, and drains the main looper.
 */
package com.peldavel.jitsdk;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gardalio.webtic2.MainActivity;
import com.peldavel.jitsdk.network.NetworkChangeReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        // Fetched after TestEnv.setUp, so each test works on the application of the current
        // Robolectric run.
        app = RuntimeEnvironment.getApplication();
    }

    /** A context that listens, as MainActivity does; MainActivity's own callbacks only log. */
    private static final class Listening extends ContextWrapper implements NetworkChangeReceiver.NetworkStateReceiverListener {
        /**
         * Records callbacks in arrival order, so the test can check both which changes were
         * reported and their sequence.
         */
        final List<String> heard = new ArrayList<>();

        Listening(Context base) {
            super(base);
        }

        public void onNetworkAvailable() {
            heard.add("available");
        }

        public void onNetworkUnavailable() {
            heard.add("unavailable");
        }
    }

    /**
     * The shadow's active network is set before the broadcast, so a receiver that queries
     * ConnectivityManager on receipt sees the new state; idling the main looper delivers the
     * broadcast before the helper returns.
     */
    private void connectivity(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainActivityListensToTheSdkReceiverThatFollowsConnectivity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NetworkChangeReceiver receiver = JitSDK.getInstance(activity).getNetworkStateReceiver();
        assertSame(activity.networkStateReceiver, receiver);
        // Read by reflection, with setAccessible bypassing Java access checks, to compare the
        // object held in the receiver's field named listener.
        Field listener = NetworkChangeReceiver.class.getDeclaredField("listener");
        listener.setAccessible(true);
        assertSame(activity, listener.get(receiver));

        connectivity(false);
        assertFalse(receiver.isConnected());
        connectivity(true);
        assertTrue(receiver.isConnected());
    }

    @Test
    public void onlyRealChangesReachTheListener() {
        // Connectivity is already up before the receiver exists, so the first "true" below is not
        // a change.
        connectivity(true);
        Listening context = new Listening(app);
        new NetworkChangeReceiver(context);

        connectivity(true);
        connectivity(false);
        connectivity(false);
        connectivity(true);
        // Trace: true (unchanged, nothing), false (change, "unavailable"), false (unchanged,
        // nothing), true (change, "available").
        assertEquals(Arrays.asList("unavailable", "available"), context.heard);
    }
}
