package testsupport;

import android.content.pm.PackageManager;

import com.gardalio.helper.MyStateManager;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.helper.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

import stubserver.AdvPagesHandler;
import stubserver.StubServer;

/**
 * Per-test set-up: starts the stub server, points the SDK at it, and forgets the state that
 * outlives Robolectric's per-test application (the SDK singleton and the deep-link flags).
 */
public final class TestEnv {

    private TestEnv() {
    }

    public static void setUp() throws Exception {
        StubServer.start();
        // Set after start(), so both urls point at the running server.
        Constants.API_URL = StubServer.url("/api/");
        Constants.FILES_URL = StubServer.url("/files/");
        AdvPagesHandler.setHomePage(null, null);
        // The SDK singleton lives in a static field that outlives the per-test application;
        // clearing it keeps a later test from reusing one made with an earlier application.
        Field instance = JitSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These static deep-link flags would otherwise carry over into the next test.
        MyStateManager.showCinema = false;
        MyStateManager.showCinemaId = null;
        MyStateManager.showFilm = false;
        MyStateManager.showSchedaFilm = false;
        MyStateManager.showFilmId = null;
        // No Google Play services here, as on a device without them: the Facebook SDK then gets
        // no advertising id instead of waiting for ever on an AsyncTask thread (each MainActivity
        // would hold two, and the SDK screens' AsyncTask work would starve).
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // No Wi-Fi either (HotspotTest gives it back): the start's hotspot login, which runs even
        // while the location permission is asked for, would otherwise go on into later tests.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
    }
}
