/*
 * Drives the SDK screens inside the app's MainActivity under Robolectric, against a stub server.
 * The tests open the tab's home grid, pick a scanner tile, feed it a decoded code and follow the
 * screen that results, mostly the content list. The shared base class supplies waits that advance
 * the main looper's clock, so network replies and posted work can land, along with lookup of the
 * tab's top fragment and taps. The media player shadow is captured as soon as it is created, so
 * tests can assert playback state. The "JitSDK" preferences hold the barcode usage count that the
 * quota tests seed and read.
 */
package com.peldavel.jitsdk.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdf.viewer.DocumentActivity;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.MainActivity;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.VideoplayerActivity;
import com.peldavel.jitsdk.adapter.ContentAdapter;
import com.peldavel.jitsdk.helper.Content;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.stfalcon.frescoimageviewer.ImageViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import devliving.online.mvbarcodereader.BarcodeCaptureFragment;
import stubserver.StubServer;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scanners from the YorCode tab's home grid and the content screen they open. */
@RunWith(RobolectricTestRunner.class)
public class ScannerContentTest extends YorCodeScreens {

    /**
     * A sixteen-character code. The tests expect the stub server to resolve it to the concert's
     * content, and barcodes of other lengths to be turned down before any lookup.
     */
    private static final String CONCERTO = "8001234567890123";

    /**
     * Set from the create listener, so it stays null until some screen creates a MediaPlayer; the
     * offline test relies on this.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        // Every data source reports a duration of 65000 ms, which the audio panel is expected to
        // show as "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Registered per test, so the player field of each new test instance starts null and later
        // holds that test's player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    //////// the jobs ////////

    @Test
    public void aScannedQrCodeOpensItsContentInPlaceOfTheScanner() {
        BarcodeCaptureFragment camera = openScanner(0);
        // Earlier screen_view events are counted first, so the check below expects exactly one new
        // event for this scan.
        int scans = screenViews("barcodescanner/QRMOSTRA2019");

        camera.onBarcodeDetected(new Barcode(Barcode.QR_CODE, "QRMOSTRA2019"));
        await(() -> top() instanceof JitContentFragment && top().getView() != null);
        assertEquals("[Audioguida, Sala uno, Sala due]", titles().toString());
        // Two entries, the home grid and the content screen: the content replaced the scanner
        // instead of stacking on top of it.
        assertEquals(2, nav().getSize());
        assertEquals(scans + 1, screenViews("barcodescanner/QRMOSTRA2019"));
    }

    @Test
    public void theZxingScannerLooksTheCodeUpThroughItsResultHandler() {
        // With the device manufacturer set like this, the test expects the barcode tile to open
        // the zxing-based scanner fragment instead of the camera one.
        ShadowBuild.setManufacturer("HUAWEI");
        RecyclerView grid = openTab();
        click(row(grid, 1));
        await(() -> top() instanceof JitBarcodeZxingFragment && top().getView() != null);

        ((JitBarcodeZxingFragment) top()).handleResult(new Result(CONCERTO, null, null, BarcodeFormat.CODE_128));
        await(() -> top() instanceof JitContentFragment && top().getView() != null);
        assertEquals("Brano d'apertura", titles().get(1));
        assertEquals(2, nav().getSize());
    }

    @Test
    public void theContentScreenListsTheTagsFilesInOrderUnderItsHeaderAndPromo() {
        RecyclerView list = openContent();

        // Position 0 is the header and titles() starts at 1, so the promo comes first, followed by
        // the tag's files in order.
        assertEquals("[ESTATE10, Brano d'apertura, Video del concerto, Locandina, Libretto di sala, Bis finale]", titles().toString());
        assertEquals(Content.ContentType.promo, adapter().getItem(1).Type);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.jitsdk_row_download).getVisibility());
        // The cover and the banner come from the SDK's file server (Constants.FILES_URL)
        View cover = row(list, 0).findViewById(R.id.content_header_imageview);
        View banner = top().getView().findViewById(R.id.content_adv);
        // Images load asynchronously, so the test waits until both drawables are set instead of
        // asserting immediately.
        await(() -> ((ImageView) cover).getDrawable() != null && ((ImageView) banner).getDrawable() != null);
    }

    @Test
    public void audioPlaysInTheSlidingPanelWithItsControls() {
        RecyclerView list = openContent();
        SlidingUpPanelLayout panel = top().getView().findViewById(R.id.content_sliding_layout);
        // The panel stays hidden until an audio row is tapped.
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());

        // Row 2 is the first audio file, after the header and the promo.
        click(row(list, 2));
        await(() -> player != null && player.getState() == ShadowMediaPlayer.State.STARTED);
        // The panel slides into place as it is drawn; nothing draws here, so its scroll is run
        await(() -> {
            panel.computeScroll();
            return panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
        });
        assertEquals("Brano d'apertura", text(R.id.audio_panel_small_title));
        assertEquals("0:00", text(R.id.seekBar_current));
        // The 65000 ms duration from setUp, shown as minutes and seconds.
        assertEquals("1:05", text(R.id.seekBar_total));

        // The small play button toggles playback, so the started player moves to PAUSED.
        click(top().getView().findViewById(R.id.audio_panel_small_play));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // Next from the first audio skips the video, image and book rows and lands on the other
        // audio row, "Bis finale".
        click(top().getView().findViewById(R.id.audio_panel_small_next));
        await(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals("Bis finale", text(R.id.audio_panel_large_title));
        // Prev returns to the first audio, and the test expects playback to start again.
        click(top().getView().findViewById(R.id.audio_panel_large_prev));
        await(() -> "Brano d'apertura".equals(text(R.id.audio_panel_small_title)) && player.getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void videoImageAndBookOpenTheirViewers() {
        RecyclerView list = openContent();

        click(row(list, 3));
        // started() discards other activities the app launches and returns the first intent aimed
        // at this class.
        Intent video = started(VideoplayerActivity.class);
        assertEquals(StubServer.url("/files/concerto_video.mp4"), video.getStringExtra("videourl"));

        click(row(list, 4));
        assertEquals(StubServer.url("/files/concerto_locandina.png"), ImageViewer.getLastShown().getShownUrl());

        click(row(list, 5));
        Intent book = started(DocumentActivity.class);
        // The book opens from a copy in the cache directory, so the test checks both the Uri and
        // that the copy is not empty.
        assertEquals(Uri.fromFile(new File(activity.getCacheDir(), "concerto_libretto.pdf")), book.getData());
        assertTrue(new File(activity.getCacheDir(), "concerto_libretto.pdf").length() > 0);
    }

    @Test
    public void aDownloadAsksForStorageThenCompletesAndIsDeletedAfterTheConfirmDialog() {
        RecyclerView list = openContent();
        click(row(list, 2).findViewById(R.id.jitsdk_row_download));
        // The first tap without storage permission only requests the permission; nothing is
        // downloaded yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The second tap, after the grant, starts the download; the test waits for the button to
        // show the delete label, which marks completion.
        click(row(list, 2).findViewById(R.id.jitsdk_row_download));
        File file = new File(JitSDK.savePath + "concerto_brano1.wav");
        await(() -> activity.getString(R.string.jitsdk_delete).equals(buttonText(list, 2)));
        assertTrue(file.length() > 0);

        // A third tap on a completed row asks for confirmation; the positive action deletes the
        // file and restores the download label.
        click(row(list, 2).findViewById(R.id.jitsdk_row_download));
        com.rey.material.app.Dialog confirm = sdkDialog();
        assertEquals(activity.getString(R.string.DeleteContentSure), message(confirm));
        action(confirm, com.rey.material.app.Dialog.ACTION_POSITIVE);
        await(() -> activity.getString(R.string.jitsdk_download).equals(buttonText(list, 2)));
        assertTrue(!file.exists());
    }

    @Test
    public void offlineOnlyTheRowsWhoseDownloadCompletedOpenFromTheirFile() {
        RecyclerView list = openContent();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 6 is the last audio; downloading it first gives one row with a completed file before
        // the network goes away.
        click(row(list, 6).findViewById(R.id.jitsdk_row_download));
        await(() -> activity.getString(R.string.jitsdk_delete).equals(buttonText(list, 6)));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports having no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Kept so the test can show that tapping the image row offline opens no new viewer.
        ImageViewer shown = ImageViewer.getLastShown();
        click(row(list, 4));
        click(row(list, 2));
        assertSame(shown, ImageViewer.getLastShown());
        // Neither the image row nor the audio row without a download opened anything offline, so
        // no MediaPlayer was ever created.
        assertEquals(null, player);

        click(row(list, 6));
        await(() -> player != null && player.getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals("Bis finale", text(R.id.audio_panel_small_title));
        // The player's source is the downloaded file, not the server URL.
        assertEquals(DataSource.toDataSource(activity, Uri.parse(adapter().getItem(6).download.getFile())), player.getDataSource());
    }

    //////// the rules ////////

    @Test
    public void scansOfOtherFormatsAreIgnoredAndRememberedAndBarcodesNeedSixteenCharacters() {
        BarcodeCaptureFragment camera = openScanner(1);

        // EAN-13 is not an accepted format, so the scan is ignored and the prompt text stays the
        // same.
        camera.onBarcodeDetected(new Barcode(Barcode.EAN_13, CONCERTO));
        assertEquals(activity.getString(R.string.FrameBarcode), text(R.id.barcode_text));
        // The same value is now ignored even as CODE_128, because the scan turned down before is
        // remembered.
        camera.onBarcodeDetected(new Barcode(Barcode.CODE_128, CONCERTO));
        assertEquals(activity.getString(R.string.FrameBarcode), text(R.id.barcode_text));

        // A six-character CODE_128 value fails the length rule and shows an error dialog, while
        // the scanner stays on top.
        camera.onBarcodeDetected(new Barcode(Barcode.CODE_128, "800123"));
        await(() -> sdkDialog() != null);
        assertEquals(activity.getString(R.string.ErrorBarcodeLenght), message(sdkDialog()));
        assertTrue(top() instanceof JitBarcodeFragment);
    }

    @Test
    public void theBarcodeQuotaCountsEachLookupAndStopsAtTheLimit() {
        // Seeded with 98, so one successful lookup raises the count to 99.
        usage().edit().putInt("JitSDK.barcodeUsage", 98).commit();
        BarcodeCaptureFragment camera = openScanner(0);
        camera.onBarcodeDetected(new Barcode(Barcode.QR_CODE, "QRMOSTRA2019"));
        await(() -> top() instanceof JitContentFragment);
        assertEquals(99, usage().getInt("JitSDK.barcodeUsage", 0));

        // At 100 the next lookup is refused with the limit dialog instead of opening content.
        usage().edit().putInt("JitSDK.barcodeUsage", 100).commit();
        nav().pop();
        await(() -> top() instanceof JitHomeGridFragment && top().getView() != null);
        camera = openScanner(0);
        camera.onBarcodeDetected(new Barcode(Barcode.QR_CODE, "QRMOSTRA2019"));
        await(() -> sdkDialog() != null);
        assertEquals(activity.getString(R.string.ErrorBarcodeLimit), message(sdkDialog()));
        // Dismissing the dialog is expected to close the scanner too, leaving only the home grid
        // on the stack.
        action(sdkDialog(), com.rey.material.app.Dialog.ACTION_NEGATIVE);
        await(() -> top() instanceof JitHomeGridFragment);
        assertEquals(1, nav().getSize());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheLookupRetried() {
        BarcodeCaptureFragment camera = openScanner(0);
        // The stub server is expected to reject this token; the test expects the SDK to fetch a
        // new one and repeat the lookup.
        JitSDK.getInstance(activity).setUserJwt("expired-token-mario");

        camera.onBarcodeDetected(new Barcode(Barcode.QR_CODE, "QRMOSTRA2019"));
        await(() -> top() instanceof JitContentFragment && top().getView() != null);
        assertNotSame("expired-token-mario", JitSDK.getInstance(activity).getUserJwt());
        assertTrue(JitSDK.getInstance(activity).getUserJwt().startsWith("jit."));
        assertEquals("Audioguida", titles().get(0));
    }

    @Test
    public void codesTheServerTurnsDownShowItsMessageAndScanningGoesOn() {
        BarcodeCaptureFragment camera = openScanner(0);
        // Each case pairs a code with the message the stub server returns for it. Every case must
        // show its dialog, and dismissing it brings back the QR prompt.
        String[][] cases = {{"https://tag.example/NONESISTE", "TAG non riconosciuto"}, {"8009876543210987", "TAG non ancora attivo"}, {"8005555555555555", "Questo TAG è privato"}};
        for (String[] c : cases) {
            camera.onBarcodeDetected(new Barcode(Barcode.QR_CODE, c[0]));
            await(() -> sdkDialog() != null);
            assertEquals(c[1], message(sdkDialog()));
            action(sdkDialog(), com.rey.material.app.Dialog.ACTION_NEGATIVE);
            assertEquals(activity.getString(R.string.FrameQrcode), text(R.id.barcode_text));
        }
        assertTrue(top() instanceof JitBarcodeFragment);

        // a code turned down is not looked up (nor counted) again, also one that the lookup encodes
        int used = usage().getInt("JitSDK.barcodeUsage", 0);
        // The same URL again is expected to show no dialog and leave the usage counter unchanged.
        camera.onBarcodeDetected(new Barcode(Barcode.QR_CODE, "https://tag.example/NONESISTE"));
        assertEquals(used, usage().getInt("JitSDK.barcodeUsage", 0));
    }

    @Test
    public void aBookWhoseDownloadFailsIsNotOpened() {
        RecyclerView list = openContent();
        // Points the book row at a file the stub server does not serve, so its download fails.
        adapter().getItem(5).Url = StubServer.url("/files/concerto_mancante.pdf");
        click(row(list, 5));
        // The wait ends when the adapter's loading position is back to 0.
        await(() -> adapter().getLoadingPos() == 0);
        // Drains every intent started so far and checks that none targets the document viewer.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().equals(DocumentActivity.class.getName()));
    }

    //////// helpers ////////

    /** The YorCode tab with Mario signed in; returns its home grid. */
    private RecyclerView openTab() {
        // Only the first call signs in and builds the activity; later calls, such as after popping
        // back to the grid, reuse it.
        if (activity == null) {
            MyStateManager state = ((DataManager) RuntimeEnvironment.getApplication()).getStateManager();
            state.setWebticUser("mario.rossi@example.com");
            state.setWebticPassword("password1");
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Tab index 5 is the one whose fragment top() finds under the tag "tab6".
            activity.mTabHost.setCurrentTab(5);
        }
        // Waits for the button area to become visible, not just for the fragment to exist.
        await(() -> top() instanceof JitHomeGridFragment && top().getView() != null
                && top().getView().findViewById(R.id.home_buttons).getVisibility() == View.VISIBLE);
        return top().getView().findViewById(R.id.home_recyclerview);
    }

    /** The scanner behind the grid's QR code (0) or barcode (1) tile; returns its camera. */
    private BarcodeCaptureFragment openScanner(int tile) {
        click(row(openTab(), tile));
        await(() -> top() instanceof JitBarcodeFragment && top().getView() != null);
        // The camera is a child fragment of the scanner screen, held in the R.id.scanner
        // container.
        return (BarcodeCaptureFragment) top().getChildFragmentManager().findFragmentById(R.id.scanner);
    }

    /** The content screen of the concert's barcode; returns its list. */
    private RecyclerView openContent() {
        // Tile 1 is the barcode scanner, fed the sixteen-character concert code.
        openScanner(1).onBarcodeDetected(new Barcode(Barcode.CODE_128, CONCERTO));
        await(() -> top() instanceof JitContentFragment && top().getView() != null);
        return top().getView().findViewById(R.id.content_recyclerview);
    }

    /** The next activity of this class the screens started (the app starts others too). */
    private Intent started(Class<?> activityClass) {
        // A one-element array lets the lambda store its result. Each poll consumes started
        // intents, so those for other classes are discarded.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(activity).getNextStartedActivity())
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activityClass.getName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * These preferences hold "JitSDK.barcodeUsage", which the quota tests seed and read.
     */
    private android.content.SharedPreferences usage() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("JitSDK", Context.MODE_PRIVATE);
    }

    /**
     * Counts screen_view events logged for one screen name in the analytics shadow's event list.
     */
    private static int screenViews(String screen) {
        int n = 0;
        for (Pair<String, android.os.Bundle> event : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents())
            if (event.first.equals("screen_view") && screen.equals(event.second.getString("screen_name")))
                n++;
        return n;
    }

    private ContentAdapter adapter() {
        return (ContentAdapter) ((RecyclerView) top().getView().findViewById(R.id.content_recyclerview)).getAdapter();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Starts at 1 to skip the header, so index 0 of the result is the first content row.
        for (int i = 1; i < adapter().getItemCount(); i++)
            titles.add(adapter().getItem(i).Title);
        return titles;
    }

    private static String buttonText(RecyclerView list, int position) {
        // Goes through row(), which scrolls so that the holder exists before its button is read.
        return ((TextView) row(list, position).findViewById(R.id.jitsdk_row_download)).getText().toString();
    }
}
