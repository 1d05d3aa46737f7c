/*
 * Tests the content list adapter with three rows (a promo, an audio file and an image) under a
 * parallax header. The header takes adapter position 0, so list index i sits at position i + 1;
 * getItem and getItemFromUrl are both checked against that shift. The button test builds and binds
 * a fresh holder on each read. Each read therefore reflects the Download currently attached to the
 * row's Content.
 */
package com.peldavel.jitsdk.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.Content;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The content screen's rows: adapter positions count the parallax header; the download button. */
@RunWith(RobolectricTestRunner.class)
public class ContentAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The promo has no URL; the test expects its row to show no download button.
     */
    private final Content promo = new Content(Content.ContentType.promo, null, "ESTATE10");
    private final Content audio = new Content(Content.ContentType.audio, "http://localhost:8089/files/a.wav", "A");
    private final Content image = new Content(Content.ContentType.image, "http://localhost:8089/files/b.png", "B");
    private ContentAdapter adapter;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        // Arrays.asList alone is fixed-size; the ArrayList copy gives the adapter a list that
        // supports add and remove.
        adapter = new ContentAdapter(context, new ArrayList<>(Arrays.asList(promo, audio, image)));
        // Setting the header is what moves every content row down one position.
        adapter.setParallaxHeader(new View(context), new RecyclerView(context));
    }

    @Test
    public void positionsCountTheHeaderRowAndAnAddressFindsItsRow() {
        // Position 0 is the header, so no content is expected there.
        assertNull(adapter.getItem(0));
        assertSame(promo, adapter.getItem(1));
        assertSame(image, adapter.getItem(3));
        // Position 4 is one past the last row (three contents plus the header); the test expects
        // null here, not an exception.
        assertNull(adapter.getItem(4));

        ContentAdapter.ContentPos row = adapter.getItemFromUrl(image.Url);
        assertSame(image, row.getContent());
        // The image is third in the list, so with the header in front its position is 3.
        assertEquals(3, row.getPosition());
        assertNull(adapter.getItemFromUrl("http://localhost:8089/files/c.wav"));
    }

    @Test
    public void theDownloadButtonShowsTheRowsDownloadState() {
        // Position 1 is the promo row, whose button is expected to be gone.
        assertEquals(View.GONE, button(1).getVisibility());
        assertEquals(context.getString(R.string.jitsdk_download), button(2).getText());
        audio.download = download(Status.DOWNLOADING, 40);
        // While a download runs, the button shows the progress value with a percent sign: progress
        // 40 gives "40%".
        assertEquals("40%", button(2).getText());
        audio.download = download(Status.COMPLETED, 100);
        // Once the status is COMPLETED, the label switches from download to delete.
        assertEquals(context.getString(R.string.jitsdk_delete), button(2).getText());
    }

    /**
     * Creates a holder of the row's own view type and binds it directly, with no RecyclerView
     * layout pass. The FrameLayout only serves as the parent for inflation.
     */
    private TextView button(int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.jitsdk_row_download);
    }

    /**
     * Minimal Download stub in which only the status and progress vary; the other getters return
     * fixed values that match the audio row's URL.
     */
    private static Download download(Status status, int progress) {
        return new Download() {
            public int getId() {
                return 1;
            }

            public String getUrl() {
                return "http://localhost:8089/files/a.wav";
            }

            public String getFile() {
                return "/tmp/a.wav";
            }

            public Uri getFileUri() {
                return Uri.parse("file:///tmp/a.wav");
            }

            public int getGroup() {
                return 0;
            }

            public Status getStatus() {
                return status;
            }

            public int getProgress() {
                return progress;
            }
        };
    }
}
