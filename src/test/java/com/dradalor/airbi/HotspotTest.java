/*
 * Drives the hotspot login and logout under Robolectric against a stub captive portal, with a
 * Wi-Fi shadow whose disconnect drops the association. A login test starts a procedure and waits
 * until it registers a receiver for network-state broadcasts. It then fakes the association by
 * editing the radio's connection info and broadcasting, and reads the outcome from the listener
 * calls gathered in heard. The portal's static session map shows which udid logged in, and the
 * stored logoff address links login to logout.
 */
package com.dradalor.airbi;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dradalor.airbi.login.DradalorLogoutRunnable;
import com.dradalor.airbi.login.GenericWISPRWifiLoginThread;
import com.dradalor.airbi.login.LoginListener;
import com.dradalor.airbi.login.LoginResultDescriptor;
import com.dradalor.airbi.login.LogoutListener;
import com.dradalor.airbi.login.WiFiNetworkLogin;
import com.dradalor.airbi.storage.WiFiNetworkPreferencesManager;
import com.gardalio.helper.DataManager;
import com.gardalio.webtic2.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.HotspotPortalHandler;
import stubserver.StubServer;
import testsupport.Await;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Backs every WifiManager in these tests with Radio, which lets setUp extract it and gives
 * disconnect() its effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HotspotTest.Radio.class)
public class HotspotTest {

    /** Robolectric's Wi-Fi shadow, plus disconnect(): the association is dropped. */
    @Implements(WifiManager.class)
    public static class Radio extends ShadowWifiManager {
        /**
         * Clearing the connection info is how a disconnect shows: afterwards the tests expect
         * network id -1 and IP address 0 from getConnectionInfo.
         */
        @Implementation
        protected boolean disconnect() {
            setConnectionInfo(null);
            return true;
        }
    }

    private static final String SSID = "WebticWiFi";

    private Application app;
    private WifiManager wm;
    private Radio radio;
    /**
     * Listener calls may come from the procedure's own thread while the test thread polls the
     * list, so it is copy-on-write. Entries are strings in call order, such as started then error
     * with code and message.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final LoginListener listener = new LoginListener() {
        public void onProcedureStarted() {
            heard.add("started");
        }

        public void onLoginSuccess(short code, int netId) {
            heard.add("success " + netId);
        }

        public void onLoginError(short code, String msg) {
            heard.add("error " + code + " " + msg);
        }
    };

    private final LogoutListener logoutListener = new LogoutListener() {
        public void onLogoutSuccess() {
            heard.add("logout success");
        }

        public void onLogoutError() {
            heard.add("logout error");
        }
    };

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        // The stub portal's sessions live in a static map shared by all tests, so one test's login
        // would otherwise show up in the next.
        HotspotPortalHandler.SESSIONS.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The extracted shadow is a Radio only because of the @Config shadow; it answers enabled
        // state and saved profiles.
        radio = Shadow.extract(wm);
    }

    @Test
    public void mainActivityLogsInToTheHotspotOffTheMainThread() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        associate();
        String udid = ((DataManager) app).getStateManager().GetUdid(app);
        // A stored logoff address is the sign that the background login finished; only then is the
        // portal checked for a session holding this device's udid.
        Await.until(() -> WiFiNetworkPreferencesManager.getStoredLastLogoutUrl(app) != null);
        assertTrue(HotspotPortalHandler.SESSIONS.containsValue(udid));
        assertEquals(StubServer.url("/portal/logoff"), WiFiNetworkPreferencesManager.getStoredLastLogoutUrl(app));
    }

    @Test
    public void refusedUdidIsTriedThreeTimesThenTheProfileIsDisabledAndTheErrorReported() throws Exception {
        long start = System.currentTimeMillis();
        ABEngine.getInstance(app).startABWiFiService("refused-1", listener);
        associate();
        // The id the association got: it must still be enabled while the attempts run, and
        // disabled once the failure is reported.
        int netId = wm.getConnectionInfo().getNetworkId();
        assertTrue(radio.isNetworkEnabled(netId));
        // Two entries: started, then one error after every attempt. Three attempts with a 2 s
        // pause each make at least 6000 ms since start.
        Await.until(() -> heard.size() == 2);
        // each failed attempt is followed by a 2 s pause
        assertTrue(System.currentTimeMillis() - start >= 6000);
        assertEquals("[started, error " + WiFiNetworkLogin.LOGIN_FAILURE + " LOGIN_FAILURE]", heard.toString());
        assertFalse(radio.isNetworkEnabled(netId));
        // After the failure the radio is disconnected, which Radio shows as network id -1.
        assertEquals(-1, wm.getConnectionInfo().getNetworkId());
    }

    @Test
    public void emptyUdidOrUnreachablePortalEndsInTheirErrors() throws Exception {
        // the first saved profile gets id 0; no association ran, so it stays enabled
        int home = addProfile("Home", false, 1);
        // Enables Home without disabling others, so the checks below show that the empty-udid
        // failure adds no profile and leaves an unrelated one enabled.
        wm.enableNetwork(home, false);
        // No associate() call follows, yet both entries arrive: an empty udid fails without
        // waiting for an association.
        ABEngine.getInstance(app).startABWiFiService("", listener);
        Await.until(() -> heard.size() == 2);
        assertEquals("[started, error " + WiFiNetworkLogin.ILLEGAL_CREDENTIALS + " ILLEGAL_CREDENTIALS]", heard.toString());
        assertEquals(1, wm.getConfiguredNetworks().size());
        assertTrue(radio.isNetworkEnabled(home));

        heard.clear();
        setConnection(SSID, "10.0.0.2");
        int closedPort;
        // Binding port 0 picks a free port. Closing the socket at the end of the try leaves that
        // port with nothing listening, so the probe's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // the engine's login as ABEngine runs it, with a probe address where nothing listens
        new Thread(new GenericWISPRWifiLoginThread(SSID, app, 3, listener, "udid-1",
                "http://localhost:" + closedPort + "/portal/probe")).start();
        Await.until(() -> heard.size() == 2);
        assertEquals("[started, error " + WiFiNetworkLogin.HTTP_CONNECTION_FAILED + " HTTP_CONNECTION_FAILED]", heard.toString());
    }

    @Test
    public void aLoginWithNoResultIsReportedAsUnknownAndItsProfileDisabled() throws Exception {
        // An open hotspot profile, enabled and made the current connection by the next three
        // lines, so the procedure has a network id to disable.
        int netId = addProfile(SSID, true, 1);
        wm.enableNetwork(netId, true);
        setConnection(SSID, "10.0.0.2");
        shadowOf(wm.getConnectionInfo()).setNetworkId(netId);
        // The subclass stubs both steps: the credentials pass and the login returns no result. The
        // instance initializer starts the procedure inside the constructor, and no Await follows,
        // so both entries must be heard by the time it returns.
        new WiFiNetworkLogin(SSID, app, 3, listener) {
            protected boolean verifyUserCredential() {
                return true;
            }

            protected LoginResultDescriptor loginProcedure() {
                return null;
            }

            { startWiFiLoginProcedure(); }
        };
        assertEquals("[started, error " + WiFiNetworkLogin.UNKNOWN_ERROR + " UNKNOWN_ERROR]", heard.toString());
        assertFalse(radio.isNetworkEnabled(netId));
    }

    @Test
    public void loginAddsAnOpenProfileAboveTheHighestPriorityThenReusesIt() throws Exception {
        // The hotspot is saved only as a secured profile with priority 7, and Other has priority
        // 3. The login must add its own open profile rather than use the secured one.
        addProfile(SSID, false, 7);
        addProfile("Other", true, 3);
        ABEngine.getInstance(app).startABWiFiService("udid-2", listener);
        associate();
        Await.until(() -> heard.size() == 2);
        int added = wm.getConnectionInfo().getNetworkId();
        WifiConfiguration profile = radio.getWifiConfiguration(added);
        assertEquals("\"" + SSID + "\"", profile.SSID);
        assertTrue(profile.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The highest existing priority, 7, plus 1 gives 8.
        assertEquals(8, profile.priority);
        assertEquals("[started, success " + added + "]", heard.toString());

        heard.clear();
        // Drops the association so the second run must associate again. It must reuse the profile
        // added above, which leaves three saved profiles: the two from addProfile and that one.
        radio.setConnectionInfo(null);
        ABEngine.getInstance(app).startABWiFiService("udid-2", listener);
        associate();
        Await.until(() -> heard.size() == 2);
        assertEquals("[started, success " + added + "]", heard.toString());
        assertEquals(3, wm.getConfiguredNetworks().size());
    }

    @Test
    public void associationCountsOnlyTheHotspotWithAnAddressAndIsRetried() throws Exception {
        ABEngine.getInstance(app).startABWiFiService("udid-3", listener);
        awaitReceiver(true);
        // Twelve broadcasts before any hotspot association. The first six carry the connection
        // info as setUp left it, and the last six another network that has an address. None may
        // count, so heard stays at started.
        for (int i = 0; i < 12; i++) {
            if (i == 6) {
                setConnection("Other", "10.0.0.2");
            }
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            // Delivers each broadcast to the registered receiver before the next one is sent.
            ShadowLooper.idleMainLooper();
        }
        // The receiver going away and coming back is the retry: the procedure stops listening and
        // starts a new wait, which the real association below then meets.
        awaitReceiver(false);
        awaitReceiver(true);
        assertEquals("[started]", heard.toString());
        associate();
        Await.until(() -> heard.size() == 2);
        assertTrue(heard.get(1).startsWith("success"));
    }

    @Test
    public void logoutRequestsTheStoredLogoffAddressAndDisconnects() throws Exception {
        // A session as the portal holds it after a login from the loopback address, so the logoff
        // has one to remove.
        HotspotPortalHandler.SESSIONS.put("127.0.0.1", "udid-4");
        WiFiNetworkPreferencesManager.storeLastLogoutUrl(app, StubServer.url("/portal/logoff"));
        setConnection(SSID, "10.0.0.2");
        // Runs on the test thread, so its listener call and the disconnect are done before the
        // assertions.
        new DradalorLogoutRunnable(null, app, 1, logoutListener).run();
        assertEquals("[logout success]", heard.toString());
        assertTrue(HotspotPortalHandler.SESSIONS.isEmpty());
        assertEquals(0, wm.getConnectionInfo().getIpAddress());
    }

    @Test
    public void logoutWithoutAnAnsweringBodyReportsAnErrorAndDisconnects() throws Exception {
        // Covers no stored address and an address where the stub portal answers without a body;
        // each must still disconnect and report one error.
        for (String stored : new String[] {null, StubServer.url("/portal/none")}) {
            WiFiNetworkPreferencesManager.storeLastLogoutUrl(app, stored);
            setConnection(SSID, "10.0.0.2");
            new DradalorLogoutRunnable(null, app, 1, logoutListener).run();
            assertEquals(0, wm.getConnectionInfo().getIpAddress());
        }
        assertEquals("[logout error, logout error]", heard.toString());
    }

    /** Waits until the procedure listens for the association, then the radio reports it. */
    private void associate() throws Exception {
        // Waiting for the receiver first keeps the broadcast below from going out before the
        // procedure listens, when it would be missed.
        awaitReceiver(true);
        setConnection(SSID, "10.0.0.2");
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // The receiver being unregistered marks that the procedure took the association.
        awaitReceiver(false);
    }

    /**
     * Polls until a receiver matching the network-state action is registered (true) or gone
     * (false).
     */
    private void awaitReceiver(boolean registered) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        Await.until(() -> shadowOf(app).hasReceiverForIntent(intent) == registered);
    }

    private void setConnection(String ssid, String ip) throws Exception {
        // Edits the WifiInfo the radio returns, so the procedure reads this SSID and address from
        // getConnectionInfo.
        WifiInfo info = wm.getConnectionInfo();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
    }

    private int addProfile(String ssid, boolean open, int priority) {
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration holds a plain SSID inside double quotes, and the profile the login
        // adds is checked in the same form.
        conf.SSID = "\"" + ssid + "\"";
        // Open means no key management; otherwise the profile uses a WPA pre-shared key.
        conf.allowedKeyManagement.set(open ? WifiConfiguration.KeyMgmt.NONE : WifiConfiguration.KeyMgmt.WPA_PSK);
        conf.priority = priority;
        return wm.addNetwork(conf);
    }
}
