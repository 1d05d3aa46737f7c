/*
 * Tests the SDK's home screens as hosted in MainActivity's tab, against a stub server. It covers
 * sign-in from the credentials the app keeps in its state manager, the home grid's tiles,
 * my-contents lists both online and from the cached JSON, opening from a push notification, the
 * privacy form and logout. openTab stores credentials in MyStateManager, builds the activity,
 * switches to tab 5 and waits for the grid; pushGrid and home() instead build fragments with
 * matching arguments and push them on the SDK's navigation stack. Offline mode is simulated by
 * clearing the shadow's active network, and offline(false) restores it from the saved NetworkInfo.
 * Some tests also point Constants.API_URL at an unreachable port.
 */
package com.peldavel.jitsdk.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.MainActivity;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.PrivacyListener;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.adapter.ContentAdapter;
import com.peldavel.jitsdk.adapter.HomeGridAdapter;
import com.peldavel.jitsdk.adapter.MyContentsAppAdapter;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.Content;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.SdkApiHandler;
import stubserver.StubServer;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The YorCode tab's home screens, my contents, privacy and logout, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class YorCodeTabTest extends YorCodeScreens {

    /**
     * The user the stub server knows, used both as the tab's credential and in the fragment
     * arguments.
     */
    private static final String MARIO = "mario.rossi@example.com";

    /**
     * Saved by offline(true) so that offline(false) can put back the same network.
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
    }

    //////// the jobs ////////

    @Test
    public void homeGridSignsInWithTheTabsCredentialsShowsItsTilesAndUploadsThePushToken() {
        // Null Google and Facebook tokens make this a password sign-in.
        RecyclerView grid = openTab(MARIO, "password1", null, null);

        assertTrue(JitSDK.getInstance(activity).getIsLogged());
        // tiles() lists "type=enabled" for each tile in grid order; with no NFC feature set, the
        // nfc tile is expected last and disabled.
        assertEquals("qrcode=true barcode=true contents=true nfc=false", tiles(grid));
        click(row(grid, 0));
        await(() -> top() instanceof JitBarcodeFragment);
        // The push token stored in the Firebase preferences. The test waits until the stub server
        // has received it for this user and the SDK has cleared its own pending copy.
        String pushToken = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE).getString("token", null);
        await(() -> pushToken.equals(SdkApiHandler.getPushToken(MARIO)));
        await(() -> JitSDK.getInstance(activity).getFirebaseToken() == null);
    }

    @Test
    public void offlineTheGridOffersOnlyMyContentsWhoseLoadingViewShowsTheErrorAndRetries() {
        // A token saved by an earlier run lets the SDK count as signed in without reaching the
        // server.
        signedInEarlier("valid-token-mario");
        offline(true);
        // Port 1 on the local host has nothing listening, so every API call fails.
        Constants.API_URL = "http://localhost:1/api/";
        RecyclerView grid = openTab(MARIO, "password1", null, null);

        // The offline notice shows and logout is hidden.
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.home_assente).getVisibility());
        assertEquals(View.GONE, top().getView().findViewById(R.id.home_logout).getVisibility());
        // Offline, the contents tile moves first and is the only one enabled.
        assertEquals("contents=true qrcode=false barcode=false nfc=false", tiles(grid));
        click(row(grid, 0));
        await(() -> top() instanceof JitMyContentsGridFragment && top().getView() != null
                && top().getView().findViewById(R.id.jitsdk_loading_retry).getVisibility() == View.VISIBLE);
        // The loading view shows the general error message and a retry button.
        assertEquals(activity.getString(R.string.ErrorGeneral), text(R.id.jitsdk_loading_message));

        offline(false);
        // Restores the stub server's base URL, so the retry can succeed.
        Constants.API_URL = StubServer.url("/api/");
        click(top().getView().findViewById(R.id.jitsdk_loading_retry));
        await(() -> top().getView().findViewById(R.id.mycontents_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPushNotificationOpensItsContentAndIsMarkedOpened() {
        state().setWebticUser(MARIO);
        state().setWebticPassword("password1");
        // Started with the notification_user_id extra, which the test expects to open that
        // notification's content directly and to report it to the stub server as opened.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notification_user_id", "501")).setup().get();

        await(() -> top() instanceof JitContentFragment && top().getView() != null);
        assertEquals("[Buono sconto, Regolamento]", titles(top()).toString());
        await(() -> SdkApiHandler.getOpenedNotifications().contains(501));
    }

    @Test
    public void myContentsListTheTypesThenOneTypeThenTheAppOfATag() {
        RecyclerView grid = openTab(MARIO, "password1", null, null);
        click(row(grid, 2));
        await(() -> top() instanceof JitMyContentsGridFragment && top().getView() != null
                && top().getView().findViewById(R.id.mycontents_container).getVisibility() == View.VISIBLE);
        RecyclerView types = top().getView().findViewById(R.id.mycontents_recyclerview);
        // Seven type tiles, all enabled; tile 0 is audio and tile 5 is app.
        assertEquals("audio=true video=true image=true book=true ticketo=true app=true allapp=true", tiles(types));

        click(row(types, 0));
        await(() -> top() instanceof JitContentFragment && top().getView() != null);
        assertTrue(titles(top()).contains("Audioguida"));
        // Every row after the header must hold an audio item.
        for (int i = 1; i < adapter(top()).getItemCount(); i++)
            assertEquals(Content.ContentType.audio, adapter(top()).getItem(i).Type);

        click(top().getView().findViewById(R.id.content_back));
        await(() -> top() instanceof JitMyContentsGridFragment && top().getView() != null);
        click(row((RecyclerView) top().getView().findViewById(R.id.mycontents_recyclerview), 5));
        await(() -> top() instanceof JitMyContentsAppFragment && top().getView() != null);
        RecyclerView apps = top().getView().findViewById(R.id.mycontentsapp_recyclerview);
        MyContentsAppAdapter appAdapter = (MyContentsAppAdapter) apps.getAdapter();
        // The row is found by the name of its first app, not by a fixed position. The raw Map
        // casts are unchecked.
        int mostra = -1;
        for (int i = 0; i < appAdapter.getItemCount(); i++)
            if ("Mostra di pittura".equals(((List<Map>) appAdapter.getItem(i).get("Apps")).get(0).get("AppName")))
                mostra = i;
        View cover = row(apps, mostra).findViewById(R.id.jitsdk_app_cover);
        await(() -> ((ImageView) cover).getDrawable() != null);
        // The "new" badge shows before the app is first opened.
        assertEquals(View.VISIBLE, row(apps, mostra).findViewById(R.id.jitsdk_app_new).getVisibility());
        click(row(apps, mostra));
        await(() -> top() instanceof JitContentFragment && top().getView() != null);
        assertEquals("[Audioguida, Sala uno, Sala due]", titles(top()).toString());

        // once opened, the app is no longer new
        click(top().getView().findViewById(R.id.content_back));
        // An effectively final copy, so the lambda below can capture it.
        int opened = mostra;
        await(() -> top() instanceof JitMyContentsAppFragment && top().getView() != null
                && row(apps, opened).findViewById(R.id.jitsdk_app_new).getVisibility() == View.GONE);
    }

    @Test
    public void offlineMyContentsComeFromTheCacheFileWithoutTheItemsOutsideTheirDates() throws Exception {
        signedInEarlier("valid-token-mario");
        // Common prefix of each file entry; each of the three entries below appends its id, title
        // and visibility dates.
        String file = "{\"Type\":\"audio\",\"Url\":\"" + StubServer.url("/files/x.wav") + "\",\"Filename\":\"x.wav\",\"Order\":1,";
        try (FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "MyContentsJSON.json"))) {
            // Three files: one visible now, one whose VisibleTill has passed, and one whose
            // VisibleFrom lies far ahead. The test expects only the first to be listed.
            out.write("{\"Result\":{\"AppsFromNotification\":[],\"Ticketos\":[],\"Tags\":[{\"TagId\":7,\"Apps\":[{\"AppId\":900,\"AppName\":\"Prova\",\"Files\":["
                    + file + "\"FileId\":1,\"Title\":\"In corso\",\"VisibleFrom\":\"2001-01-01T00:00:00Z\",\"VisibleTill\":\"2098-01-01T00:00:00Z\"},"
                    + file + "\"FileId\":2,\"Title\":\"Scaduto\",\"VisibleTill\":\"2001-01-01T00:00:00Z\"},"
                    + file + "\"FileId\":3,\"Title\":\"Futuro\",\"VisibleFrom\":\"2098-01-01T00:00:00Z\"}]}]}]}}");
        }
        // With no network, the grid is expected to read MyContentsJSON.json from the files
        // directory instead of asking the server.
        offline(true);
        RecyclerView grid = openTab(MARIO, "password1", null, null);
        click(row(grid, 0));
        await(() -> top() instanceof JitMyContentsGridFragment && top().getView() != null
                && top().getView().findViewById(R.id.mycontents_container).getVisibility() == View.VISIBLE);
        click(row((RecyclerView) top().getView().findViewById(R.id.mycontents_recyclerview), 0));
        await(() -> top() instanceof JitContentFragment && top().getView() != null);
        assertEquals("[In corso]", titles(top()).toString());

        // The same cache through the list screen that JitHomeFragment opens
        nav().push(home());
        await(() -> top() instanceof JitHomeFragment && top().getView() != null);
        click(top().getView().findViewById(R.id.home_contenuti));
        await(() -> top() instanceof JitMyContentsFragment && top().getView() != null
                && top().getView().findViewById(R.id.mycontents_container).getVisibility() == View.VISIBLE);
        click(top().getView().findViewById(R.id.mycontents_audio));
        await(() -> top() instanceof JitContentFragment && top().getView() != null);
        assertEquals("[In corso]", titles(top()).toString());
    }

    @Test
    public void jitHomeFragmentSignsInAndOpensMyContentsWhenACallerPushesIt() {
        openTab(MARIO, "password1", null, null);
        // Clearing the flag forces the pushed home screen to sign in again by itself.
        JitSDK.getInstance(activity).setIsLogged(false);
        nav().push(home());

        await(() -> top() instanceof JitHomeFragment && top().getView() != null
                && top().getView().findViewById(R.id.home_buttons).getVisibility() == View.VISIBLE);
        assertTrue(JitSDK.getInstance(activity).getIsLogged());
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.home_qrcode).getVisibility());
        // This screen hides its nfc button, since the shadow reports no NFC feature.
        assertEquals(View.GONE, top().getView().findViewById(R.id.home_nfc).getVisibility());
        click(top().getView().findViewById(R.id.home_contenuti));
        await(() -> top() instanceof JitMyContentsFragment && top().getView() != null
                && top().getView().findViewById(R.id.mycontents_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void privacyFormRegistersThroughTheSignInAndTellsItsListener() {
        openTab(MARIO, "password1", null, null);
        Listener listener = new Listener();
        // Pushed with password credentials and the recording listener; a successful registration
        // is expected to hand a token to the listener.
        nav().push(JitPrivacyFragment.newInstance("1", true, MARIO, "password1", null, null, null, listener));
        await(() -> top() instanceof JitPrivacyFragment && top().getView() != null);
        Fragment privacy = top();

        DatePickerDialog picker = datePicker(privacy);
        // DatePicker months are zero-based, so month index 4 shows as "05" in the field.
        picker.updateDate(1980, 4, 7);
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        assertEquals("07/05/1980", text(R.id.privacy_eta));
        // to another tab and back: the form's kept view is made again and the date stays
        activity.mTabHost.setCurrentTab(0);
        activity.mTabHost.setCurrentTab(5);
        await(() -> top() == privacy && privacy.getView() != null);
        picker = datePicker(privacy);
        // The picker reopens on the year chosen before.
        assertEquals(1980, picker.getDatePicker().getYear());
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        click(privacy.getView().findViewById(R.id.privacy_sesso_view));
        // Picks the second entry of the list, expected to fill the field with "Donna".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Donna", text(R.id.privacy_sesso));
        click(privacy.getView().findViewById(R.id.privacy_info));
        // The info button shows its text in a dialog fragment tagged "dialog".
        await(() -> privacy.getFragmentManager().findFragmentByTag("dialog") != null);
        assertEquals(activity.getString(R.string.jitsdk_privacy_popup_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Terms ticked, one consent accepted and the other declined.
        consents(privacy, true, R.id.privacy_indmer_check_accept, R.id.privacy_prom_check_naccept);
        click(privacy.getView().findViewById(R.id.privacy_btn));
        await(() -> listener.jwt != null);
        assertFalse(listener.failed);
        // After success the form leaves and the grid is back on top.
        await(() -> top() instanceof JitHomeGridFragment);
    }

    @Test
    public void logoutFromEitherHomeScreenClearsTheSdkSession() {
        openTab(MARIO, "password1", null, null);
        // logOut asserts that a saved token exists before the logout and is gone after it.
        logOut();

        nav().push(home());
        // The pushed JitHomeFragment signs in again, so there is a fresh token to clear before the
        // second logout.
        await(() -> top() instanceof JitHomeFragment && JitSDK.getInstance(activity).getIsLogged());
        logOut();
    }

    //////// the rules ////////

    @Test
    public void tilesFollowTheHomeButtonsOrElseTheNfcHardware() {
        openTab(MARIO, "password1", null, null);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // With NFC hardware and no explicit buttons, all four tiles are enabled, in the order
        // qrcode, barcode, nfc, contents.
        assertEquals("qrcode=true barcode=true nfc=true contents=true", tiles(pushGrid(null, "password1", null)));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        // Without NFC, the nfc tile moves to the end and is disabled.
        assertEquals("qrcode=true barcode=true contents=true nfc=false", tiles(pushGrid(null, "password1", null)));
        // With an explicit button list, the listed tiles come first, enabled and in the given
        // order; the rest follow, disabled.
        assertEquals("nfc=true contents=true qrcode=false barcode=false",
                tiles(pushGrid(new ArrayList<>(Arrays.asList("contents", "nfc")), "password1", null)));
    }

    @Test
    public void withoutACredentialSetBothHomeScreensShowTheirContentAtOnce() {
        // No credentials have been put in the state manager for this test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.mTabHost.setCurrentTab(5);
        await(() -> top() instanceof JitHomeGridFragment && top().getView() != null);
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.home_content).getVisibility());
        assertEquals(View.GONE, top().getView().findViewById(R.id.home_loading).getVisibility());

        JitHomeFragment home = JitHomeFragment.newInstance(0);
        // Only the company id is set; no credentials are passed.
        home.getArguments().putString("companyId", "1");
        nav().push(home);
        await(() -> top() == home && home.getView() != null);
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.home_content).getVisibility());
        assertEquals(View.GONE, home.getView().findViewById(R.id.home_loading).getVisibility());
    }

    @Test
    public void theTabsFacebookOrGoogleTokenSignsInBeforeThePassword() {
        // The password is wrong, so a successful sign-in shows that the Facebook token was used
        // before it.
        openTab(MARIO, "wrong-password", null, "facebook-token-mario");
        assertTrue(JitSDK.getInstance(activity).getIsLogged());

        JitSDK.getInstance(activity).setIsLogged(false);
        // The same check for the Google token, passed through the grid's arguments.
        pushGrid(null, "wrong-password", "google-token-mario");
        assertTrue(JitSDK.getInstance(activity).getIsLogged());
    }

    @Test
    public void privacyFormAsksForEveryConsentChoiceThenUsesTheMatchingSignIn() {
        openTab(MARIO, "password1", null, null);
        Listener listener = new Listener();
        nav().push(JitPrivacyFragment.newInstance("1", false, null, null, "facebook-token-mario", null, null, listener));
        await(() -> top() instanceof JitPrivacyFragment && top().getView() != null);
        Fragment privacy = top();

        // Each round lacks one required choice. Round 0 has terms unticked and nothing chosen,
        // giving the terms error. Round 1 has terms ticked with only the promo consent chosen,
        // giving the other consent's error. Round 2 chooses only that other consent, giving the
        // promo error.
        int[][] missing = {{}, {R.id.privacy_prom_check_accept}, {R.id.privacy_indmer_check_naccept}};
        int[] messages = {R.string.ErrorRegTerms, R.string.ErrorRegIndMerc, R.string.ErrorRegProm};
        for (int i = 0; i < 3; i++) {
            consents(privacy, i > 0, missing[i]);
            click(privacy.getView().findViewById(R.id.privacy_btn));
            int message = messages[i];
            await(() -> sdkDialog() != null && activity.getString(message).equals(message(sdkDialog())));
            action(sdkDialog(), com.rey.material.app.Dialog.ACTION_NEGATIVE);
        }
        // No failed attempt may report a token to the listener.
        assertNull(listener.jwt);

        // With terms ticked and both choices made, the test expects sign-in through the Facebook
        // token the form was given, reported to the listener.
        consents(privacy, true, R.id.privacy_indmer_check_naccept, R.id.privacy_prom_check_accept);
        click(privacy.getView().findViewById(R.id.privacy_btn));
        await(() -> listener.jwt != null);
    }

    //////// helpers ////////

    /** Taps the privacy form's birth date; returns the date picker it opens. */
    private static DatePickerDialog datePicker(Fragment privacy) {
        click(privacy.getView().findViewById(R.id.privacy_eta_view));
        // The picker is a DialogFragment under the tag "fragment_date_picker".
        await(() -> privacy.getFragmentManager().findFragmentByTag("fragment_date_picker") != null);
        return (DatePickerDialog) ((DialogFragment) privacy.getFragmentManager().findFragmentByTag("fragment_date_picker")).getDialog();
    }

    /** The privacy screen's caller: told the outcome. */
    static class Listener implements PrivacyListener {
        /**
         * Volatile, so writes from whichever thread runs the callback are seen by the polling
         * waits.
         */
        volatile String jwt;
        volatile boolean failed;

        @Override
        public void OnSuccess(String jwt) {
            this.jwt = jwt;
        }

        @Override
        public void OnFailure() {
            failed = true;
        }
    }

    private MyStateManager state() {
        return ((DataManager) RuntimeEnvironment.getApplication()).getStateManager();
    }

    /** MainActivity's YorCode tab, with the credentials the app hands it; returns the home grid. */
    private RecyclerView openTab(String user, String password, String google, String facebook) {
        state().setWebticUser(user);
        state().setWebticPassword(password);
        state().setWebticGoogle(google);
        state().setWebticFacebook(facebook);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.mTabHost.setCurrentTab(5);
        return grid();
    }

    private RecyclerView grid() {
        await(() -> top() instanceof JitHomeGridFragment && top().getView() != null
                && top().getView().findViewById(R.id.home_buttons).getVisibility() == View.VISIBLE);
        return top().getView().findViewById(R.id.home_recyclerview);
    }

    /** A home grid as the tab makes it, with these buttons and credentials, pushed on the tab's stack. */
    private RecyclerView pushGrid(ArrayList<String> buttons, String password, String google) {
        // Mirrors the arguments the tab gives its grid; a null button list leaves the tile choice
        // to the NFC hardware check.
        JitHomeGridFragment home = JitHomeGridFragment.newInstance(0);
        home.getArguments().putString("companyId", "1");
        home.getArguments().putString("webticUser", MARIO);
        home.getArguments().putString("webticPassword", password);
        home.getArguments().putString("webticGoogle", google);
        home.getArguments().putStringArrayList("homeButtons", buttons);
        nav().push(home);
        await(() -> top() == home);
        return grid();
    }

    private JitHomeFragment home() {
        JitHomeFragment home = JitHomeFragment.newInstance(0);
        home.getArguments().putString("companyId", "1");
        home.getArguments().putString("webticUser", MARIO);
        home.getArguments().putString("webticPassword", "password1");
        return home;
    }

    /** Logs out through the home screen on top, confirming the dialog; the session is gone. */
    private void logOut() {
        // The preferences file is named after the app name with its spaces removed.
        String prefs = activity.getString(R.string.app_name).replace(" ", "");
        assertNotNull(activity.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("JitSDK.userToken", null));
        click(top().getView().findViewById(R.id.home_logout));
        com.rey.material.app.Dialog confirm = sdkDialog();
        assertEquals(activity.getString(R.string.LogoutSure), message(confirm));
        action(confirm, com.rey.material.app.Dialog.ACTION_POSITIVE);

        assertFalse(JitSDK.getInstance(activity).getIsLogged());
        assertNull(JitSDK.getInstance(activity).getUserJwt());
        assertNull(activity.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("JitSDK.userToken", null));
    }

    /** The token a sign-in on an earlier run left in the app's preferences. */
    private void signedInEarlier(String token) {
        // Written straight into the "Webtic" preferences, where the tests expect the SDK to find
        // it at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("Webtic", Context.MODE_PRIVATE)
                .edit().putString("JitSDK.userToken", token).commit();
    }

    private void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (off)
            network = cm.getActiveNetworkInfo();
        // Going offline saves the current network and clears it; going online restores the saved
        // one, so offline(false) needs an earlier offline(true).
        shadowOf(cm).setActiveNetworkInfo(off ? null : network);
    }

    /** Ticks the terms box or not, and picks the given choices only. */
    private static void consents(Fragment privacy, boolean terms, int... choices) {
        // Both radio groups are cleared first, so only the given ids end up checked; each id's
        // parent is its RadioGroup.
        View form = privacy.getView();
        ((CompoundButton) form.findViewById(R.id.privacy_terms_check)).setChecked(terms);
        ((RadioGroup) form.findViewById(R.id.privacy_indmer_check_accept).getParent()).clearCheck();
        ((RadioGroup) form.findViewById(R.id.privacy_prom_check_accept).getParent()).clearCheck();
        for (int id : choices)
            ((RadioGroup) form.findViewById(id).getParent()).check(id);
    }

    /** "type=enabled" for each tile, in the grid's order. */
    private static String tiles(RecyclerView grid) {
        // Reads the adapter's items rather than views, so tiles that are off-screen are counted
        // too.
        HomeGridAdapter adapter = (HomeGridAdapter) grid.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++)
            sb.append(i > 0 ? " " : "").append(adapter.getItem(i).get("type")).append('=').append(adapter.getItem(i).get("enabled"));
        return sb.toString();
    }

    private static ContentAdapter adapter(Fragment content) {
        return (ContentAdapter) ((RecyclerView) content.getView().findViewById(R.id.content_recyclerview)).getAdapter();
    }

    private static List<String> titles(Fragment content) {
        List<String> titles = new ArrayList<>();
        // Starts at 1 to skip the header row.
        for (int i = 1; i < adapter(content).getItemCount(); i++)
            titles.add(adapter(content).getItem(i).Title);
        return titles;
    }
}
