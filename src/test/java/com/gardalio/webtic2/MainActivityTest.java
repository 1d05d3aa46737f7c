/*
 * Exercises the main activity under Robolectric against the stub servers. The tests cover tab
 * start screens, deep links and launch extras, start-up adv pages, the web and trailer screens,
 * back and up navigation per tab, location permission, push messages and the start-up dialogs. The
 * main looper only runs when the helpers idle it. Screens are read from the current tab's
 * container fragment, and started activities are read past the location permission request made at
 * start. Static state that outlives an activity, such as the store version code and the rating
 * singleton, is reset where a test depends on it.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyFirebaseMessagingService;
import com.gardalio.helper.MyStateManager;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.firebase.messaging.RemoteMessage;
import com.peldavel.jitsdk.fragments.JitHomeGridFragment;
import com.sanojpunchihewa.updatemanager.UpdateManager;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import hotchemi.android.rate.AppRate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.AdvPagesHandler;
import testsupport.Await;
import testsupport.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
    }

    @After
    public void tearDown() {
        UpdateManager.setStoreVersionCode(0);
    }

    /**
     * setup() takes the activity through create, start, resume and visible. idle(0) then runs
     * main-looper tasks already due, such as fragment transactions posted during start.
     */
    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(0);
        return activity;
    }

    /**
     * Advances the main looper's clock by the given time and runs each task that falls due, so
     * idle(300) runs work posted with a delay of up to 300 ms.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MyStateManager state(MainActivity activity) {
        return ((DataManager) activity.getApplication()).getStateManager();
    }

    private static BaseContainerFragment tab(MainActivity activity) {
        // Each tab's container fragment carries its tab's tag, so the current tab's tag finds it.
        return (BaseContainerFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.mTabHost.getCurrentTabTag());
    }

    /** The screen the current tab shows. */
    private static Fragment screen(MainActivity activity) {
        // Screens live in the container's child fragment manager, so this is the top of the
        // current tab's own stack.
        return tab(activity).getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    private static String url(Fragment web) {
        // Valid only for a WebFragment. The result is the address its browser last loaded.
        return shadowOf(((WebFragment) web).browser).getLastLoadedUrl();
    }

    /** The next activity started, past the location permission request. */
    private static Intent started(MainActivity activity) {
        // Robolectric records a permission request as a started activity with the
        // request-permissions action. Such requests are skipped, and null means nothing else was
        // started.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    private static AlertDialog dialog() {
        // Only the most recent alert dialog; earlier ones stay in the shadow's list of shown
        // dialogs.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startShowsSixTabsAndEachTabsFirstScreen() {
        MainActivity activity = start(null);
        assertEquals(6, activity.mTabHost.getTabWidget().getTabCount());
        assertEquals("https://webtic.example/film", url(screen(activity)));

        // The expected first screen of tabs 0 to 5 and, for web screens, the first address. null
        // means no address is checked.
        Class<?>[] first = {WebFragment.class, CinemaListFragment.class, WebFragment.class, LoginFragment.class,
                PromoFragment.class, JitHomeGridFragment.class};
        String[] urls = {"https://webtic.example/film", null, "https://webtic.example/", null, "https://webtic.example/promo", null};
        // Tab 0 is current after start, so counting down from 5 switches tab at every step and
        // ends back on tab 0.
        for (int i = 5; i >= 0; i--) {
            activity.mTabHost.setCurrentTab(i);
            idle(0);
            assertEquals(first[i], screen(activity).getClass());
            if (urls[i] != null)
                assertEquals(urls[i], url(screen(activity)));
        }
        activity.mTabHost.setCurrentTab(1);
        idle(0);
        // The cinema tab's list has six rows once the tab is shown.
        assertEquals(6, ((ListView) activity.findViewById(R.id.cinema_list)).getAdapter().getCount());
    }

    @Test
    public void deepLinksSelectTheTabAndOpenTheItem() {
        // Each row holds a link, the expected tab and the expected address. Cinema links open tab
        // 1, and film or schedafilm links open tab 0. An underscore in the name comes back as an
        // encoded space: Il_sorpasso becomes Il%20sorpasso.
        String[][] links = {
                {"webtic://cinema/Cinema_Mole", "1", "https://webtic.example/cinema/Cinema%20Mole"},
                {"webtic://film/Il_sorpasso", "0", "https://webtic.example/film/Il%20sorpasso"},
                {"webtic://schedafilm/Il_sorpasso", "0", "https://webtic.example/schedafilm/Il%20sorpasso"}};
        for (String[] link : links) {
            // A fresh activity for each link, since a link is read from the starting intent.
            MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
            assertEquals(Integer.parseInt(link[1]), activity.mTabHost.getCurrentTab());
            assertEquals(link[2], url(screen(activity)));
        }
    }

    @Test
    public void launchUrlExtraOpensThatAddress() {
        // With an empty home adv page nothing else opens, so the only started activity is the web
        // activity for launchUrl.
        AdvPagesHandler.setHomePage("", "");
        MainActivity activity = start(new Intent().putExtra("launchUrl", "https://webtic.example/offerta"));
        Intent opened = started(activity);
        assertEquals(FinestWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://webtic.example/offerta", opened.getStringExtra(FinestWebViewActivity.EXTRA_URL));
    }

    /** What the start's adv pages opened, once they arrived. */
    private static Intent advPage(MainActivity activity) {
        // The adv pages arrive after start. Only once they are in the state manager can the
        // activity they opened be read, and null means none opened.
        Await.until(() -> state(activity).getMobileAdvPages() != null);
        return started(activity);
    }

    @Test
    public void startOpensTheHomeAdvPage() {
        Intent opened = advPage(start(null));
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        // The page's HTML travels as an extra, not as an address.
        assertTrue(opened.getStringExtra("html").contains("\n<h1>Promozione della settimana</h1>\n"));
    }

    @Test
    public void aHomeAdvPageAddressOpensWebOrTrailerAndAnEmptyPageNothing() {
        // With an empty first argument the address decides. A web address opens WebActivity with
        // url and no html, a YouTube watch link opens TrailerActivity with the video id and type
        // youtube, and an empty one opens nothing.
        AdvPagesHandler.setHomePage("", "https://webtic.example/promo/film");
        Intent opened = advPage(start(null));
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://webtic.example/promo/film", opened.getStringExtra("url"));
        assertNull(opened.getStringExtra("html"));

        AdvPagesHandler.setHomePage("", "https://www.youtube.com/watch?v=Xy7ab12CdEf");
        opened = advPage(start(null));
        assertEquals(TrailerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Xy7ab12CdEf", opened.getStringExtra("url"));
        assertEquals("youtube", opened.getStringExtra("type"));

        AdvPagesHandler.setHomePage("", "");
        MainActivity activity = start(null);
        assertNull(advPage(activity));
        // Opening nothing must not finish the main activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void getYouTubeIdReadsWatchShortAndEmbedLinksOnly() {
        // The id is read after v= anywhere in a watch query, from a youtu.be link with the spaces
        // around it trimmed, and from an embed path before its query. Another host with the same
        // path gives null, as does null.
        assertEquals("Xy7ab12CdEf", DataManager.getYouTubeId("https://www.youtube.com/watch?v=Xy7ab12CdEf"));
        assertEquals("Xy7ab12CdEf", DataManager.getYouTubeId("https://m.youtube.com/watch?feature=share&v=Xy7ab12CdEf&t=3"));
        assertEquals("Xy7ab12CdEf", DataManager.getYouTubeId(" youtu.be/Xy7ab12CdEf "));
        assertEquals("Xy7ab12CdEf", DataManager.getYouTubeId("https://www.youtube.com/embed/Xy7ab12CdEf?autoplay=1"));
        assertNull(DataManager.getYouTubeId("https://webtic.example/watch?v=Xy7ab12CdEf"));
        assertNull(DataManager.getYouTubeId(null));
    }

    @Test
    public void webActivityShowsHtmlOrUrlWithoutHeader() {
        // HTML loads through loadDataWithBaseURL and must reach the browser unchanged, with the
        // percent sign and the hash included.
        WebActivity html = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("html", "<p>uno 50%</p>\n<p>#due</p>")).setup().get();
        WebFragment web = (WebFragment) html.getSupportFragmentManager().findFragmentById(R.id.web_container);
        assertEquals("<p>uno 50%</p>\n<p>#due</p>", shadowOf(web.browser).getLastLoadDataWithBaseURL().data);
        // Neither the html form nor the url form shows the header.
        assertEquals(View.GONE, html.findViewById(R.id.header).getVisibility());

        WebActivity url = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "https://webtic.example/promo/film")).setup().get();
        web = (WebFragment) url.getSupportFragmentManager().findFragmentById(R.id.web_container);
        assertEquals("https://webtic.example/promo/film", shadowOf(web.browser).getLastLoadedUrl());
        assertEquals(View.GONE, url.findViewById(R.id.header).getVisibility());
    }

    @Test
    public void trailerActivityPlaysPathOrYouTubeIdAndFinishesWithoutUrl() {
        // A url without a type is a file path played in the VideoView. With type youtube it is a
        // video id for the YouTube player, and the VideoView is hidden. No url at all finishes the
        // activity.
        TrailerActivity path = Robolectric.buildActivity(TrailerActivity.class,
                new Intent().putExtra("url", "/sdcard/trailer.mp4")).setup().get();
        VideoView video = (VideoView) path.findViewById(R.id.videoview);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals("/sdcard/trailer.mp4", shadowOf(video).getVideoPath());

        TrailerActivity youtube = Robolectric.buildActivity(TrailerActivity.class,
                new Intent().putExtra("url", "Xy7ab12CdEf").putExtra("type", "youtube")).setup().get();
        assertEquals("Xy7ab12CdEf", ((YouTubePlayerView) youtube.findViewById(R.id.youtubeview)).getLoadedVideoId());
        assertEquals(View.GONE, youtube.findViewById(R.id.videoview).getVisibility());

        assertTrue(Robolectric.buildActivity(TrailerActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void backPopsTheTabThenAsksToExit() {
        MainActivity activity = start(null);
        activity.mTabHost.setCurrentTab(1);
        idle(0);
        // Here list position p opens the ticket page of cinema c0 followed by p+1, so position 2
        // loads the c03 page.
        shadowOf((ListView) activity.findViewById(R.id.cinema_list)).performItemClick(2);
        idle(0);
        assertEquals("https://webtic.example/biglietti/c03", url(screen(activity)));

        // Back pops the tab's own stack first.
        activity.onBackPressed();
        idle(0);
        assertEquals(CinemaListFragment.class, screen(activity).getClass());

        // At a tab's root, back asks in a dialog: the neutral button keeps the activity, and the
        // negative one finishes it.
        activity.onBackPressed();
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upArrowActsAsBackExceptOnAcquistaAndBorsellino() {
        MainActivity activity = start(null);
        activity.mTabHost.setCurrentTab(1);
        idle(0);
        shadowOf((ListView) activity.findViewById(R.id.cinema_list)).performItemClick(0);
        idle(0);
        TextView title = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitle);
        assertEquals("Cinema Aurora", title.getText().toString());

        // On a screen titled Acquista or Borsellino, up doesn't pop, so the web screen stays.
        for (int text : new int[] {R.string.Acquista, R.string.Borsellino}) {
            title.setText(text);
            activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            idle(0);
            assertEquals(WebFragment.class, screen(activity).getClass());
        }
        title.setText("Cinema Aurora");
        // With any other title, up acts as back and reports the item as handled.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        idle(0);
        assertEquals(CinemaListFragment.class, screen(activity).getClass());
    }

    @Test
    public void eachTabKeepsItsOwnBackStack() {
        MainActivity activity = start(null);
        activity.mTabHost.setCurrentTab(1);
        idle(0);
        shadowOf((ListView) activity.findViewById(R.id.cinema_list)).performItemClick(3);
        idle(0);

        // Tab 0 is at its root, so back there asks to exit instead of popping tab 1's stack. Tab 1
        // keeps its ticket page until back is pressed on that tab.
        activity.mTabHost.setCurrentTab(0);
        idle(0);
        activity.onBackPressed();
        idle(0);
        assertTrue(dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("https://webtic.example/film", url(screen(activity)));

        activity.mTabHost.setCurrentTab(1);
        idle(0);
        assertEquals("https://webtic.example/biglietti/c04", url(screen(activity)));
        activity.onBackPressed();
        idle(0);
        assertEquals(CinemaListFragment.class, screen(activity).getClass());
    }

    /** Answers the start's location permission request as the system does, granting or denying both. */
    private static void answerLocationRequest(MainActivity activity, int answer) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())
                || !Arrays.asList(request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (answer == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        int[] answers = new int[names.length];
        Arrays.fill(answers, answer);
        activity.onRequestPermissionsResult(request.requestCode, names, answers);
    }

    @Test
    public void locationIsAskedForAndOneFixIsTheCurrentLocationOnlyOnceGranted() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled, and one fix is prepared with 10 m accuracy.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.07);
        fix.setLongitude(7.69);
        fix.setAccuracy(10);

        // With permission denied, the fix sets no current coordinate; with it granted, the fix
        // becomes the current coordinate.
        MainActivity denied = start(null);
        answerLocationRequest(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(manager).simulateLocation(fix);
        idle(0);
        assertNull(state(denied).getCoordCur());

        MainActivity activity = start(null);
        answerLocationRequest(activity, PackageManager.PERMISSION_GRANTED);
        shadowOf(manager).simulateLocation(fix);
        idle(0);
        assertEquals(45.07, state(activity).getCoordCur().getLatitude(), 1e-9);
    }

    private static RemoteMessage message(String notificationUserId) {
        // Push data carries the user notification id and a tag code; null stands for a message
        // without an id.
        Bundle data = new Bundle();
        data.putString("notification_user_id", notificationUserId);
        data.putString("tagcode", "TAG9");
        return new RemoteMessage(data);
    }

    @Test
    public void pushAtStartOrFromThePushServiceStoredAndYorCodeTabShown() {
        // Start extras are stored at once. The switch to tab 5, with the id as the screen's
        // argument, comes only after a delay, hence idle(300).
        MainActivity activity = start(new Intent().putExtra("notification_user_id", "7").putExtra("tagcode", "TAG7"));
        assertEquals("7", state(activity).getUserNotification());
        assertEquals("TAG7", state(activity).getUserNotificationBarcode());
        idle(300);
        assertEquals(5, activity.mTabHost.getCurrentTab());
        assertEquals("7", screen(activity).getArguments().getString("userNotification"));

        activity.mTabHost.setCurrentTab(1);
        idle(0);
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A message without a user id leaves tab 1 current.
        push.onMessageReceived(message(null));
        idle(300);
        assertEquals(1, activity.mTabHost.getCurrentTab());
        push.onMessageReceived(message("8"));
        // The stored id updates once the main looper runs, and the tab switch follows after the
        // same delay.
        idle(0);
        assertEquals("8", state(activity).getUserNotification());
        idle(300);
        assertEquals(5, activity.mTabHost.getCurrentTab());
        assertEquals("8", screen(activity).getArguments().getString("userNotification"));
    }

    @Test
    public void startRequestsInterstitialOnceAndShowsUpdateDialog() {
        // A store version code of 2 makes an update available. tearDown sets it back to 0 because
        // the value is static.
        UpdateManager.setStoreVersionCode(2);
        MainActivity activity = start(null);
        assertTrue(state(activity).getInterstitialLoaded());
        // The update dialog comes from a delayed task, so the looper is advanced 200 ms before it
        // is checked.
        idle(200);
        assertEquals(activity.getString(R.string.AggiornamentoDisponibile), shadowOf(dialog()).getTitle().toString());
    }

    private static List<AlertDialog> dialogsTitled(String title) {
        // Searches every alert dialog shown so far, not just the latest, since several dialogs can
        // show at start.
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog shown : ShadowAlertDialog.getShownDialogs())
            if (shown instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())))
                found.add((AlertDialog) shown);
        return found;
    }

    @Test
    public void ratingDialogShowsAtFirstStartAndNotAgainAfterLater() throws Exception {
        // The rating library keeps its first caller's context for the process: forget an earlier test's
        Field rating = AppRate.class.getDeclaredField("singleton");
        rating.setAccessible(true);
        rating.set(null, null);
        MainActivity activity = start(null);
        String title = activity.getString(hotchemi.android.rate.R.string.rate_dialog_title);
        // Exactly one rating dialog at the first start; its neutral button is the later choice.
        assertEquals(1, dialogsTitled(title).size());
        dialogsTitled(title).get(0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);

        // A second start must show no new rating dialog, so the count stays at 1.
        start(null);
        assertEquals(1, dialogsTitled(title).size());
    }

    private static int barColour(MainActivity activity) throws Exception {
        // The action bar container keeps its background in a private field; reflection reads it as
        // a ColorDrawable to get the bar colour.
        View container = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        Field background = container.getClass().getDeclaredField("mBackground");
        background.setAccessible(true);
        return ((ColorDrawable) background.get(container)).getColor();
    }

    @Test
    public void theYorCodeTabSetsItsOwnActionBarAndTicketsGetsItsOwnBack() throws Exception {
        MainActivity activity = start(null);
        ActionBar bar = activity.getSupportActionBar();
        // Going from tab 3 to 5 and back checks that each tab sets its own bar when switched to.
        activity.mTabHost.setCurrentTab(3);
        idle(0);
        activity.mTabHost.setCurrentTab(5);
        idle(0);
        // The YorCode tab sets its own title and colour and hides the up arrow.
        assertEquals("YorCode", ((TextView) bar.getCustomView().findViewById(R.id.actionBarTitle)).getText().toString());
        assertEquals(Color.parseColor("#0e4071"), barColour(activity));
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        activity.mTabHost.setCurrentTab(3);
        idle(0);
        // Back on tab 3, the custom view has its home control again and the bar is black.
        assertNotNull(bar.getCustomView().findViewById(R.id.actionBarHome));
        assertEquals(Color.BLACK, barColour(activity));
    }

    @Test
    public void hideTabsShowTabsAndShowHome() {
        MainActivity activity = start(null);
        // hideTabs hides both the tab widget and the action bar. showTabs brings both back once
        // the looper advances 1000 ms, and showHome finishes the activity.
        activity.hideTabs();
        assertEquals(View.GONE, activity.mTabHost.getTabWidget().getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.showTabs();
        idle(1000);
        assertEquals(View.VISIBLE, activity.mTabHost.getTabWidget().getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        activity.showHome();
        assertTrue(activity.isFinishing());
    }
}
