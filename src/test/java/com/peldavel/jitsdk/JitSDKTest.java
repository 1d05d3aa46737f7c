/*
 * Robolectric tests of the JitSDK singleton's sign-in variants, token refresh, authenticated
 * calls, error handling, saved-token restore, barcode usage counter and time formatting. Each call
 * goes through post or get, which hand the SDK a listener that fills a Reply and then wait until a
 * callback has fired, so every test reads finished results. Some tests point Constants.API_URL at
 * other stub paths or at a closed port, to get empty bodies, non-JSON bodies or connection
 * failures. Calling TestEnv.setUp again and then JitSDK.getInstance stands for a restart, which
 * checks what the SDK reloads from shared preferences.
 */
package com.peldavel.jitsdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import stubserver.SdkApiHandler;
import stubserver.StubServer;
import testsupport.Await;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JitSDKTest {

    /**
     * Account used for every sign-in; VALID is a token the calls accept, and EXPIRED one they
     * refuse with 401.
     */
    private static final String MARIO = "mario.rossi@example.com";
    private static final String VALID = "valid-token-mario";
    private static final String EXPIRED = "expired-token-mario";

    private Application app;
    private JitSDK sdk;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        app = RuntimeEnvironment.getApplication();
        // Fetched after TestEnv.setUp, so every test works on the instance obtained in that
        // environment.
        sdk = JitSDK.getInstance(app);
    }

    /** An answer: ok is set last, once the listener has been called. */
    private static final class Reply<T> {
        volatile T response;
        volatile Boolean ok;
    }

    /**
     * post serves calls answered through ApiListener, and get those answered through
     * ApiListenerDic; both block until one of the two callbacks has run.
     */
    private static Reply<ApiResponse> post(Consumer<ApiListener> call) {
        Reply<ApiResponse> r = new Reply<>();
        call.accept(new ApiListener() {
            public void OnSuccess(ApiResponse a) { r.response = a; r.ok = true; }
            public void OnFailure(ApiResponse a) { r.response = a; r.ok = false; }
        });
        Await.until(() -> r.ok != null);
        return r;
    }

    private static Reply<ApiResponseDic> get(Consumer<ApiListenerDic> call) {
        Reply<ApiResponseDic> r = new Reply<>();
        call.accept(new ApiListenerDic() {
            public void OnSuccess(ApiResponseDic a) { r.response = a; r.ok = true; }
            public void OnFailure(ApiResponseDic a) { r.response = a; r.ok = false; }
        });
        Await.until(() -> r.ok != null);
        return r;
    }

    private SharedPreferences appPrefs() {
        // The file name is app_name with spaces removed, so "My App" would give "MyApp".
        return app.getSharedPreferences(app.getString(R.string.app_name).replace(" ", ""), Context.MODE_PRIVATE);
    }

    /**
     * kind 0 is e-mail and password, 1 and 2 add a Google or Facebook token to the e-mail, 3 is
     * Google alone, and any other value is Facebook alone.
     */
    private Reply<ApiResponse> signIn(int kind, String secret, boolean save) {
        return post(l -> {
            switch (kind) {
                case 0: sdk.SigninWebtic(MARIO, secret, 1, null, null, null, null, null, save, l); break;
                case 1: sdk.SigninWebticGoogle(MARIO, secret, 1, null, null, null, null, null, save, l); break;
                case 2: sdk.SigninWebticFacebook(MARIO, secret, 1, null, null, null, null, null, save, l); break;
                case 3: sdk.SigninGoogle(secret, 1, null, null, null, null, save, l); break;
                default: sdk.SigninFacebook(secret, 1, null, null, null, null, save, l);
            }
        });
    }

    @Test
    public void eachSignInStoresTheTokenAndAWrongSecretFailsWithTheServerMessage() {
        String[] secrets = {"password1", "google-token-mario", "facebook-token-mario", "google-token-mario", "facebook-token-mario"};
        String[] messages = {"Email o password non corretti", "Accesso con Google non riuscito",
                "Accesso con Facebook non riuscito", "Accesso con Google non riuscito", "Accesso con Facebook non riuscito"};
        for (int kind = 0; kind < 5; kind++) {
            // Clearing the preferences and the logged-in state puts each kind at a logged-out
            // start, so the saved-token check cannot see a token left by an earlier kind.
            appPrefs().edit().clear().commit();
            sdk.setIsLogged(false);
            sdk.setUserJwt(null);

            Reply<ApiResponse> bad = signIn(kind, "sbagliato", true);
            assertFalse(bad.ok);
            // Each kind fails with its own server message, kept in Message.
            assertEquals(messages[kind], bad.response.Message);
            assertFalse(sdk.getIsLogged());

            // Kinds 0, 2 and 4 save the token and kinds 1 and 3 don't; an unsaved token leaves no
            // "JitSDK.userToken" key after the clear.
            boolean save = kind % 2 == 0;
            Reply<ApiResponse> good = signIn(kind, secrets[kind], save);
            assertTrue(good.ok);
            assertTrue(sdk.getIsLogged());
            assertEquals(good.response.Result, sdk.getUserJwt());
            assertEquals(save ? good.response.Result : null, appPrefs().getString("JitSDK.userToken", null));
        }
    }

    @Test
    public void refreshTokenReplacesTheTokenAndAFailureLogsOut() {
        sdk.setUserJwt(EXPIRED);
        // With save true, the refreshed token replaces the expired one both in memory and in
        // preferences, and the server then accepts it.
        Reply<ApiResponse> ok = post(l -> sdk.RefreshToken(EXPIRED, true, l));
        assertTrue(ok.ok);
        assertNotEquals(EXPIRED, sdk.getUserJwt());
        assertEquals(ok.response.Result, sdk.getUserJwt());
        assertEquals(sdk.getUserJwt(), appPrefs().getString("JitSDK.userToken", null));
        assertTrue(get(l -> sdk.GetProperties(sdk.getUserJwt(), l)).ok);

        // An unknown token fails with 401, and the failure logs out: the in-memory token becomes
        // null and the saved key is removed.
        Reply<ApiResponse> ko = post(l -> sdk.RefreshToken("sconosciuto", true, l));
        assertFalse(ko.ok);
        assertEquals(401.0, ko.response.ErrorCode, 0);
        assertFalse(sdk.getIsLogged());
        assertNull(sdk.getUserJwt());
        assertFalse(appPrefs().contains("JitSDK.userToken"));
    }

    @Test
    public void userCallsReachTheListenerAndAMissingOrExpiredTokenGets401() {
        // The random suffix means the stored push token cannot match a value left by an earlier
        // run.
        String push = "push-" + UUID.randomUUID();
        assertTrue(post(l -> sdk.UpdatePushToken(push, VALID, l)).ok);
        assertEquals(push, SdkApiHandler.getPushToken(MARIO));

        Map<?, ?> props = (Map<?, ?>) get(l -> sdk.GetProperties(VALID, l)).response.Result.get("Result");
        // Numbers from the parsed JSON arrive as Double, which is why ids compare to 12.0, 103.0
        // and 101.0.
        assertTrue(((List<?>) props.get("Tags")).stream().anyMatch(t -> ((Map<?, ?>) t).get("TagId").equals(12.0)));

        List<?> notification = (List<?>) get(l -> sdk.GetNotificationsContent("501", VALID, l)).response.Result.get("Result");
        assertEquals(103.0, ((Map<?, ?>) notification.get(0)).get("AppId"));

        assertTrue(post(l -> sdk.SetNotificationOpened(new ArrayList<>(Arrays.asList(501)), VALID, l)).ok);
        assertTrue(SdkApiHandler.getOpenedNotifications().contains(501));

        Map<?, ?> tag = (Map<?, ?>) get(l -> sdk.GetAppContent("8001234567890123", VALID, l)).response.Result.get("Result");
        assertEquals("ESTATE10", tag.get("PromoCode"));
        assertEquals(101.0, ((Map<?, ?>) ((List<?>) tag.get("Apps")).get(0)).get("AppId"));

        // A null token and an expired one both give 401 on every authenticated call.
        for (String jwt : new String[]{null, EXPIRED}) {
            assertEquals(401.0, post(l -> sdk.UpdatePushToken("x", jwt, l)).response.ErrorCode, 0);
            assertEquals(401.0, post(l -> sdk.SetNotificationOpened(new ArrayList<>(), jwt, l)).response.ErrorCode, 0);
            assertEquals(401.0, get(l -> sdk.GetProperties(jwt, l)).response.ErrorCode, 0);
            assertEquals(401.0, get(l -> sdk.GetNotificationsContent("501", jwt, l)).response.ErrorCode, 0);
            assertEquals(401.0, get(l -> sdk.GetAppContent("QRMOSTRA2019", jwt, l)).response.ErrorCode, 0);
        }
    }

    @Test
    public void aNonZeroErrorCodeFailsWithTheCodeAndTheServerMessage() {
        // A non-zero ErrorCode from the server triggers OnFailure even though the HTTP call
        // succeeded.
        Reply<ApiResponseDic> notYet = get(l -> sdk.GetAppContent("8009876543210987", VALID, l));
        assertFalse(notYet.ok);
        assertEquals(3.0, notYet.response.ErrorCode, 0);
        assertEquals("TAG non ancora attivo", notYet.response.Message);
        Reply<ApiResponseDic> closed = get(l -> sdk.GetAppContent("8005555555555555", VALID, l));
        assertFalse(closed.ok);
        assertEquals(5.0, closed.response.ErrorCode, 0);
        // For the private tag, the server's message is read from the Result map, not from Message.
        assertEquals("Questo TAG è privato", closed.response.Result.get("Message"));
    }

    @Test
    public void anEmptyResultFailsAPostButNotAGet() {
        // An empty result counts as a failure with code 0 for the sign-in POST, but the GET
        // succeeds and returns "" as its Result.
        Constants.API_URL = StubServer.url("/api/empty/");
        Reply<ApiResponse> signIn = signIn(0, "password1", true);
        assertFalse(signIn.ok);
        assertEquals(0.0, signIn.response.ErrorCode, 0);
        assertFalse(sdk.getIsLogged());
        Reply<ApiResponseDic> content = get(l -> sdk.GetAppContent("QRMOSTRA2019", VALID, l));
        assertTrue(content.ok);
        assertEquals("", content.response.Result.get("Result"));
    }

    @Test
    public void aBodyThatIsNotJsonOrANetworkErrorFailsWithCodeZeroAndNothingElse() throws Exception {
        int closedPort;
        // Binding to port 0 picks a free port; once the socket is closed nothing listens there, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A non-JSON body and a refused connection end the same way: code 0, with no Result and no
        // Message.
        for (String url : new String[]{StubServer.url("/api/html/"), "http://localhost:" + closedPort + "/api/"}) {
            Constants.API_URL = url;
            Reply<ApiResponse> signIn = signIn(0, "password1", true);
            assertFalse(signIn.ok);
            assertEquals(0.0, signIn.response.ErrorCode, 0);
            assertNull(signIn.response.Result);
            assertNull(signIn.response.Message);
            assertFalse(sdk.getIsLogged());
            Reply<ApiResponseDic> content = get(l -> sdk.GetAppContent("QRMOSTRA2019", VALID, l));
            assertFalse(content.ok);
            assertEquals(0.0, content.response.ErrorCode, 0);
            assertNull(content.response.Result);
        }
    }

    @Test
    public void aSavedTokenIsRestoredWhenTheSdkStarts() throws Exception {
        assertFalse(sdk.getIsLogged());
        // The token is saved before the restart, so the new instance should come up logged in with
        // it.
        appPrefs().edit().putString("JitSDK.userToken", VALID).commit();
        TestEnv.setUp();
        JitSDK restarted = JitSDK.getInstance(app);
        assertTrue(restarted.getIsLogged());
        assertEquals(VALID, restarted.getUserJwt());
    }

    @Test
    public void eachBarcodeLookupCountsOnceUpToTheLimitOf100() throws Exception {
        sdk.setBarcodeUsage();
        // Starts from no recorded usage, so the first lookup counts 1.
        assertEquals(1, (int) sdk.checkBarcodeUsage());
        // Presetting the counter to 98 makes the next lookup count 99, still under the limit, and
        // the one after it 100.
        app.getSharedPreferences("JitSDK", Context.MODE_PRIVATE).edit().putInt("JitSDK.barcodeUsage", 98).commit();
        sdk.setBarcodeUsage();
        assertTrue(sdk.checkBarcodeUsage() < sdk.getBarcodeLimit());
        sdk.setBarcodeUsage();
        TestEnv.setUp();
        JitSDK restarted = JitSDK.getInstance(app);
        // After the restart, both the limit and the count are read back as 100.
        assertEquals(100, (int) restarted.getBarcodeLimit());
        assertEquals(100, (int) restarted.checkBarcodeUsage());
    }

    @Test
    public void timeStringShowsHoursOnlyFromAnHourOn() {
        // Milliseconds are shown as m:ss below one hour and as h:mm:ss from 3,600,000 on;
        // 3,725,000 ms is 3,725 s, that is 1 h 2 min 5 s, giving "1:02:05", and 59,999 ms rounds
        // down to "0:59".
        assertEquals("0:00", sdk.getTimeString(0));
        assertEquals("0:59", sdk.getTimeString(59999));
        assertEquals("1:05", sdk.getTimeString(65000));
        assertEquals("59:59", sdk.getTimeString(3599000));
        assertEquals("1:00:00", sdk.getTimeString(3600000));
        assertEquals("1:02:05", sdk.getTimeString(3725000));
    }
}
