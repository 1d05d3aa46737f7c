/*
 * Robolectric tests that drive the app's fourth main tab through login by e-mail and password,
 * Google and Facebook, then through the three-tab tickets screen: favourites, cinemas by province,
 * nearest cinemas, a cinema's web page and logout. Each test first calls startOnTickets, which
 * builds MainActivity, sets the logged flag on the application's state manager and waits for the
 * start-up work before the test acts. The helpers find the screen currently shown inside the
 * "tab4" container fragment, so class checks on screen() show which page the app has moved to. The
 * activity's started intents are consumed through started(), which skips permission requests.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;

import testsupport.Await;
import testsupport.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    /**
     * E-mail typed in the login fields and expected back as the webtic user in the state manager.
     */
    private static final String EMAIL = "mario.rossi@example.com";

    /**
     * Both fields are reassigned by each startOnTickets call, so after a second call they refer to
     * the new activity.
     */
    private MainActivity activity;
    private MyStateManager state;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of any activity being built.
        TestEnv.setUp();
    }

    /** MainActivity on the Tickets tab. */
    private void startOnTickets(boolean logged) {
        // setup() takes the activity through create, start and resume, so the tab host and its
        // views exist before the tab switch.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        state = ((DataManager) activity.getApplication()).getStateManager();
        // Set before switching tabs: the tests expect the Tickets tab to show LoginFragment when
        // this is false and TicketsFragment when it is true.
        state.setIsLogged(logged);
        // Index 3 is the fourth tab, whose container fragment screen() looks up by the tag "tab4".
        activity.mTabHost.setCurrentTab(3);
        // Lets the tab switch and its fragment transactions run before the wait below.
        idle();
        // The start's adv page opens first
        Await.until(() -> state.getMobileAdvPages() != null);
        // Consumes the first non-permission intent started during launch, so that later started()
        // calls in the helpers see only intents caused by the test's own clicks.
        started();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted UI work and fragment commits take
        // effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen() {
        BaseContainerFragment tab = (BaseContainerFragment) activity.getSupportFragmentManager().findFragmentByTag("tab4");
        // Returns whatever fragment currently fills the tab's container: login, tickets or a
        // cinema's web page.
        return tab.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    private FragmentTabHost ticketTabs() {
        // Only meaningful while screen() is the tickets screen, which holds the nested tab host.
        return (FragmentTabHost) screen().getView().findViewById(android.R.id.tabhost);
    }

    /** The tickets screen's tab i, chosen. */
    private View ticketTab(int i) {
        ticketTabs().setCurrentTab(i);
        idle();
        // The lookup comes after idle() so that the fragment for the newly chosen tab has been
        // created and has a view.
        return screen().getChildFragmentManager().findFragmentByTag(ticketTabs().getCurrentTabTag()).getView();
    }

    private String names(View tab) {
        ListView list = (ListView) tab.findViewById(R.id.cinema_list);
        StringBuilder names = new StringBuilder();
        // Each item must be a Cinema; two items give "A;B;" and an empty list gives "".
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(((Cinema) list.getAdapter().getItem(i)).name).append(';');
        return names.toString();
    }

    private void type(String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
    }

    private void awaitToast(int text) {
        // The expected text is resolved once and the latest toast is polled until it matches, for
        // toasts shown after asynchronous work.
        String expected = activity.getString(text);
        Await.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent started() {
        Intent intent;
        // Permission-request intents are skipped; the loop returns null once no other started
        // intent is left.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** Taps Facebook and answers as the Facebook login screen does: a token with "email", an error, or cancel. */
    private void facebookAnswers(String token, String error) throws Exception {
        // The click must launch FacebookActivity; the SDK's request is read from the launch intent
        // so the reply can be built for that same request.
        activity.findViewById(R.id.login_facebook).performClick();
        Intent login = started();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // LoginClient.Result is built through its factory methods by reflection, with
        // setAccessible, because the test cannot reach them directly.
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Object answer = null;
        if (token != null) {
            Method create = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            create.setAccessible(true);
            // The token is granted only the "email" permission, with user id "10001" and the app
            // id of the initialised SDK.
            answer = create.invoke(null, request, new AccessToken(token, FacebookSdk.getApplicationId(), "10001",
                    Collections.singleton("email"), null, AccessTokenSource.WEB_VIEW, null, null, null));
        }
        else if (error != null) {
            Method create = result.getDeclaredMethod("createErrorResult", request.getClass(), String.class, String.class);
            create.setAccessible(true);
            // The error string is passed for both string arguments of the error result.
            answer = create.invoke(null, request, error, error);
        }
        // With neither token nor error, the activity receives RESULT_CANCELED with no data, as
        // when the user backs out.
        shadowOf(activity).receiveResult(login, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                answer == null ? null : new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) answer));
    }

    private Intent googleSignIn() {
        activity.findViewById(R.id.login_google).performClick();
        // Returns the sign-in intent the Google button starts; the tests answer it with
        // receiveResult.
        return started();
    }

    @Test
    public void loginWithGoodCredentialsShowsTicketsOnTheCinemaTab() {
        startOnTickets(false);
        assertEquals(LoginFragment.class, screen().getClass());
        type(EMAIL, "password1");
        activity.findViewById(R.id.login_accedi).performClick();
        Await.until(() -> screen() instanceof TicketsFragment);

        assertTrue(state.getIsLogged());
        assertEquals(EMAIL, state.getWebticUser());
        // The tickets screen has three tabs, and a fresh login lands on the second one (index 1).
        assertEquals(3, ticketTabs().getTabWidget().getTabCount());
        assertEquals(1, ticketTabs().getCurrentTab());
    }

    @Test
    public void emptyFieldOrRefusedCredentialsShowAMessageAndNoLogin() {
        startOnTickets(false);
        type(EMAIL, "");
        activity.findViewById(R.id.login_accedi).performClick();
        assertEquals(activity.getString(R.string.LoginCampiVuoti), ShadowToast.getTextOfLatestToast());
        // An e-mail of one space counts as empty, the same as an empty password.
        type(" ", "password1");
        activity.findViewById(R.id.login_accedi).performClick();
        assertEquals(activity.getString(R.string.LoginCampiVuoti), ShadowToast.getTextOfLatestToast());

        type(EMAIL, "sbagliata");
        activity.findViewById(R.id.login_accedi).performClick();
        awaitToast(R.string.LoginNonRiuscito);
        assertFalse(state.getIsLogged());
        assertEquals(LoginFragment.class, screen().getClass());
    }

    @Test
    public void googleLoginSignsInThroughTheSdk() {
        startOnTickets(false);
        // The activity reads the token and e-mail from the "idToken" and "email" extras of the
        // result.
        shadowOf(activity).receiveResult(googleSignIn(), Activity.RESULT_OK,
                new Intent().putExtra("idToken", "google-token-mario").putExtra("email", EMAIL));
        Await.until(() -> screen() instanceof TicketsFragment);
        assertEquals(EMAIL, state.getWebticUser());
        assertEquals("google-token-mario", state.getWebticGoogle());
    }

    @Test
    public void facebookLoginSignsInThroughTheSdk() throws Exception {
        startOnTickets(false);
        // The Facebook token carries no e-mail, so the typed e-mail is the one sent with it, as
        // the failing case at the end of the next test shows.
        type(EMAIL, "");
        facebookAnswers("facebook-token-mario", null);
        Await.until(() -> screen() instanceof TicketsFragment);
        assertEquals(EMAIL, state.getWebticUser());
        assertEquals("facebook-token-mario", state.getWebticFacebook());
    }

    @Test
    public void socialLoginCancelErrorOrRefusalShowsAMessage() throws Exception {
        startOnTickets(false);
        // A cancelled Google sign-in shows LoginNonRiuscito, whereas a cancelled Facebook login
        // shows LoginAnnullato.
        shadowOf(activity).receiveResult(googleSignIn(), Activity.RESULT_CANCELED, null);
        awaitToast(R.string.LoginNonRiuscito);

        facebookAnswers(null, null);
        awaitToast(R.string.LoginAnnullato);
        facebookAnswers(null, "access_denied");
        awaitToast(R.string.LoginNonRiuscito);

        // Facebook gives no e-mail: with none typed the server can't match the token
        ShadowToast.reset();
        facebookAnswers("facebook-token-mario", null);
        awaitToast(R.string.LoginNonRiuscito);
        assertFalse(state.getIsLogged());
        assertEquals(LoginFragment.class, screen().getClass());
    }

    @Test
    public void listsShowAllCinemasByProvinceAndNearestFirstAfterAFix() {
        // Permission and an enabled GPS provider must exist before the activity starts, so that
        // the nearest tab can receive a fix later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startOnTickets(true);

        ExpandableListView provinces = (ExpandableListView) ticketTab(1).findViewById(R.id.cinema_expandable);
        // Three provinces with two cinemas each: six cinemas in all.
        assertEquals(3, provinces.getExpandableListAdapter().getGroupCount());
        String[] names = {"Milano", "Roma", "Torino"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], provinces.getExpandableListAdapter().getGroup(i));
            assertEquals(2, provinces.getExpandableListAdapter().getChildrenCount(i));
        }

        TextView empty = (TextView) ticketTab(2).findViewById(R.id.cinema_empty);
        // Until a location fix arrives, the nearest tab shows its NessunaPosizione empty view.
        assertEquals(activity.getString(R.string.NessunaPosizione), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());

        Location torino = new Location(LocationManager.GPS_PROVIDER);
        torino.setLatitude(45.07);
        torino.setLongitude(7.69);
        shadowOf(manager).simulateLocation(torino);
        // Moving to tab 0 and then reselecting tab 2 makes the nearest tab show its list again
        // after the fix.
        ticketTab(0);
        // Expected order is by distance from the Turin fix: both Torino cinemas first, Cinema
        // Castelli last.
        assertEquals("Cinema Mole;Multisala Lingotto;Cinema Aurora;Cinema Brianza;Multisala Colosseo;Cinema Castelli;",
                names(ticketTab(2)));
    }

    @Test
    public void longPressMakesAFavouriteShownInPreferitiAfterARestart() {
        startOnTickets(true);
        ExpandableListView provinces = (ExpandableListView) ticketTab(1).findViewById(R.id.cinema_expandable);
        // Flat positions count group rows: with all groups expanded, Milano is 0 with cinemas 1–2,
        // Roma is 3 with 4–5, Torino is 6 with 7–8, so 1 is Cinema Aurora (c01).
        provinces.getOnItemLongClickListener().onItemLongClick(provinces, null, 1, 0);
        assertEquals(activity.getString(R.string.PreferitoAggiunto), ShadowToast.getTextOfLatestToast());
        assertEquals("Cinema Aurora;", names(ticketTab(0)));

        // After the restart with a favourite saved, the tickets screen opens on Preferiti (tab 0)
        // instead of tab 1.
        startOnTickets(true);
        assertEquals(0, ticketTabs().getCurrentTab());
        assertEquals("Cinema Aurora;", names(ticketTab(0)));
    }

    @Test
    public void longPressAgainOrInPreferitiRemovesTheFavourite() {
        startOnTickets(true);
        ExpandableListView provinces = (ExpandableListView) ticketTab(1).findViewById(R.id.cinema_expandable);
        // Long-pressing a group row is not handled and adds no favourite.
        assertFalse(provinces.getOnItemLongClickListener().onItemLongClick(provinces, null, 0, 0));
        provinces.getOnItemLongClickListener().onItemLongClick(provinces, null, 4, 0);
        provinces.getOnItemLongClickListener().onItemLongClick(provinces, null, 1, 0);
        // Favourites keep the order they were added in: c03 from position 4, then c01 from
        // position 1.
        assertEquals("[c03, c01]", state.getPreferiti(activity).toString());
        // Long-pressing c03 again removes it, leaving only Cinema Aurora.
        provinces.getOnItemLongClickListener().onItemLongClick(provinces, null, 4, 0);
        assertEquals(activity.getString(R.string.PreferitoRimosso), ShadowToast.getTextOfLatestToast());

        View preferiti = ticketTab(0);
        assertEquals("Cinema Aurora;", names(preferiti));
        ListView list = (ListView) preferiti.findViewById(R.id.cinema_list);
        // A long press in the Preferiti list also removes the cinema; the list empties and its
        // empty view shows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("", names(preferiti));
        assertEquals(View.VISIBLE, preferiti.findViewById(R.id.cinema_empty).getVisibility());
        assertTrue(state.getPreferiti(activity).isEmpty());
    }

    @Test
    public void tappingACinemaOpensItsPageAndBackReturns() {
        startOnTickets(true);
        ExpandableListView provinces = (ExpandableListView) ticketTab(1).findViewById(R.id.cinema_expandable);
        // Position 8 is Torino's second cinema, c06, whose page opens in a WebFragment.
        provinces.performItemClick(null, 8, 0);
        idle();
        assertEquals("https://webtic.example/biglietti/c06",
                shadowOf(((WebFragment) screen()).browser).getLastLoadedUrl());

        // Back pops the web page and returns to the tickets screen on the tab it came from.
        activity.onBackPressed();
        idle();
        assertEquals(TicketsFragment.class, screen().getClass());
        assertEquals(1, ticketTabs().getCurrentTab());
    }

    @Test
    public void logoutAsksThenSiShowsTheLoginAndNoStays() {
        startOnTickets(true);
        activity.findViewById(R.id.logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button keeps the user logged in; the negative button below logs out.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(TicketsFragment.class, screen().getClass());
        assertTrue(state.getIsLogged());

        activity.findViewById(R.id.logout).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(LoginFragment.class, screen().getClass());
        assertFalse(state.getIsLogged());
        // Logging out also clears the stored webtic user.
        assertNull(state.getWebticUser());
    }
}
