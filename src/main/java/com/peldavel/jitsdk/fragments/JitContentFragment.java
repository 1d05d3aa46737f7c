/*
 * Shows one app's content rows (audio, video, book, image, ticketo and promo), plays audio in a
 * sliding-up player, and manages offline downloads of those rows. newInstance packs the arguments,
 * and onCreateView unpacks them into list plus the listAudio and listImages subsets, either from a
 * passed content list or through parseContent over a server result map. Row taps reach selectRow,
 * which stops the shared MediaPlayer and then plays, opens or shows the item by type. The player
 * callbacks, the 10 ms mRunnable poll and the prev/next actions keep both panels' seek bars,
 * labels and buttons in step. fetchListener is attached in onResume and detached in onPause, and
 * it copies Fetch download states onto the matching rows.
 */
package com.peldavel.jitsdk.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.viewer.DocumentActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.VideoplayerActivity;
import com.peldavel.jitsdk.adapter.ContentAdapter;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.AspectRatioImageView;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.Content;
import com.peldavel.jitsdk.helper.FragNavController;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.ProgressView;
import com.snatik.storage.Storage;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.Func;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * The fragment itself is registered in selectRow as the MediaPlayer's prepared, completion and
 * buffering listener, so the playback flow runs through onPrepared and onCompletion below.
 */
public class JitContentFragment extends Fragment implements  MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = JitContentFragment.class.getSimpleName();
    /**
     * Taken from the JitSDK singleton in onCreate; it stays null when the SDK has none, and the
     * pops guarded by a null check are then skipped.
     */
    private FragNavController mFragmentNavigation;
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Selects the parseContent branch in which "Result" is a list of apps rather than a map
     * holding "Apps" and "TagId".
     */
    private boolean isNotification = false;
    /**
     * Lets the fragment run without a result map, with rows coming only from the passed content
     * list.
     */
    private boolean isMyContents = false;
    private SlidingUpPanelLayout slidingPanel;
    private ConstraintLayout panelSmall, panelLarge;
    private TextView artistSmall, artistLarge, titleSmall, titleLarge, seekCurSmall, seekTotSmall, seekCurLarge, seekTotLarge;
    private SeekBar seekLarge, seekSmall, seekVolume;
    private ConstraintLayout seekLargeView, seekSmallView, seekVolumeView;
    private ImageButton playSmall, playLarge, nextSmall, nextLarge, prevSmall, prevLarge, closeLarge;
    private ProgressView progressSmall, progressLarge;
    private SimpleDraweeView footerAdv;
    /**
     * Server response map whose "Result" entry is read as a Map with "Apps" or as a List of apps,
     * depending on isNotification.
     */
    private HashMap<String, Object> result = null;
    /**
     * Only used together with isNotification, to ask the server for the app's promo code before
     * parsing.
     */
    private String barcode = null;
    /**
     * The last panel transition recorded by onPanelStateChanged and read by onPanelSlide to decide
     * how to crossfade the two panels.
     */
    private SlidingUpPanelLayout.PanelState oldState, curState;
    private static final int RC_HANDLE_STORAGE_PERM = 5;
    /**
     * Created once and kept across view recreation, like rootView, so a second onCreateView reuses
     * the same adapter over the refilled list.
     */
    private ContentAdapter contentAdapter = null;
    /**
     * All rows handed to the adapter, including promo rows; listAudio and listImages hold subsets
     * in the same order.
     */
    private List<Content> list = new ArrayList<>();
    /**
     * Audio rows in play order; prev/next and the enabled state of those buttons are worked out
     * from a row's index here, matched by Url.
     */
    private List<Content> listAudio = new ArrayList<>();
    /**
     * Rows passed to the image viewer, so swiping in the viewer moves through this list only.
     */
    private List<Content> listImages = new ArrayList<>();
    /**
     * Both ids are passed to each Content built from a server file map; tagId is reset to 0 for
     * notification content.
     */
    private int tagId = 0;
    private int appId = 0;
    private Fetch fetch;
    /**
     * Group paused in onPause and resumed in onResume; the value is the hash of a fixed string, so
     * it is the same in every instance.
     */
    private static final int GROUP_ID = "listGroup".hashCode();
    /**
     * Created with the fragment, on the looper of the thread that constructs it; it schedules
     * mRunnable's repeats.
     */
    private Handler mHandler = new Handler();
    /**
     * Created lazily by the first audio row, reset rather than dropped between tracks and when the
     * view goes, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Polls the player every 10 ms and copies its position to both seek bars and time labels. It
     * reposts itself only while the player is playing, so after a pause or stop it ends and must
     * be started again by onPrepared or audioPlayAction. The bars' maximum is set to the duration
     * in milliseconds so progress uses the same unit as seekTo; a three-minute track gives a
     * maximum of 180000.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int totalDuration = mediaPlayer.getDuration();
                int currentDuration = mediaPlayer.getCurrentPosition();
                seekCurSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(currentDuration));
                seekCurLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(currentDuration));
                seekSmall.setProgress(currentDuration);
                seekLarge.setProgress(currentDuration);
                seekSmall.setMax(totalDuration);
                seekLarge.setMax(totalDuration);
                mHandler.postDelayed(this, 10);
            }
        }
    };

    /**
     * A public no-argument constructor lets the framework recreate the fragment from its saved
     * arguments; newInstance is the way to pass data in.
     */
    public JitContentFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment JitContentFragment.
     */
    public static JitContentFragment newInstance(HashMap<String, Object> result, boolean isNotification, String barcode, boolean isMyContents, List<Content> list) {
        JitContentFragment fragment = new JitContentFragment();
        Bundle args = new Bundle();
        if (result != null) {
            args.putSerializable("content", result);
        }
        args.putBoolean("isPush", isNotification);
        if (barcode != null)
            args.putString("barcode", barcode);
        args.putBoolean("isMyContents", isMyContents);
        if (list != null)
            args.putSerializable("listContent", (Serializable) list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Navigation comes from the SDK rather than from the host activity, so this fragment can
        // pop itself without knowing its container.
        super.onCreate(savedInstanceState);
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null)
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
    }

    /**
     * Binds the views, unpacks the arguments into the row lists, and then picks one of three ways
     * to fill the adapter: a server lookup by barcode for notifications, a bare header for a
     * passed list, or parseContent over the result map. The player wiring follows, and the panel
     * starts hidden until an audio row is chosen. Missing input pops the fragment and returns the
     * view without any of that wiring.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(false);
        // Rebuilds the host's menu after setHasOptionsMenu(false), so items from a previous screen
        // do not linger, and then locks the activity to portrait.
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The view is inflated only once; when the fragment returns from the back stack the same
        // views are found and rewired below.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_content, container, false);
        }
        // Obtains the Fetch instance built from the SDK's shared configuration; onDestroy closes
        // it.
        fetch = Fetch.Impl.getInstance(JitSDK.getInstance(getActivity()).getFetchConfiguration());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.content_recyclerview);
        slidingPanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.content_sliding_layout);
        panelSmall = (ConstraintLayout) rootView.findViewById(R.id.audio_panel_small);
        panelLarge = (ConstraintLayout) rootView.findViewById(R.id.audio_panel_large);
        artistSmall = (TextView) rootView.findViewById(R.id.audio_panel_small_artist);
        artistLarge = (TextView) rootView.findViewById(R.id.audio_panel_large_artist);
        titleSmall = (TextView) rootView.findViewById(R.id.audio_panel_small_title);
        titleLarge = (TextView) rootView.findViewById(R.id.audio_panel_large_title);
        seekCurSmall = (TextView) rootView.findViewById(R.id.seekBar_current);
        seekTotSmall = (TextView) rootView.findViewById(R.id.seekBar_total);
        seekCurLarge = (TextView) rootView.findViewById(R.id.seekBar_large_current);
        seekTotLarge = (TextView) rootView.findViewById(R.id.seekBar_large_total);
        seekLarge = (SeekBar) rootView.findViewById(R.id.seekBar_large);
        seekLargeView = (ConstraintLayout) rootView.findViewById(R.id.audio_panel_slide_view1);
        seekSmall = (SeekBar) rootView.findViewById(R.id.seekBar);
        seekSmallView = (ConstraintLayout) rootView.findViewById(R.id.audio_panel_slide_view3);
        seekVolume = (SeekBar) rootView.findViewById(R.id.seekBar_volume);
        seekVolumeView = (ConstraintLayout) rootView.findViewById(R.id.audio_panel_slide_view2);
        playSmall = (ImageButton) rootView.findViewById(R.id.audio_panel_small_play);
        progressSmall = (ProgressView) rootView.findViewById(R.id.audio_panel_small_progress);
        playLarge = (ImageButton) rootView.findViewById(R.id.audio_panel_large_play);
        progressLarge = (ProgressView) rootView.findViewById(R.id.audio_panel_large_progress);
        nextSmall = (ImageButton) rootView.findViewById(R.id.audio_panel_small_next);
        nextLarge = (ImageButton) rootView.findViewById(R.id.audio_panel_large_next);
        prevSmall = (ImageButton) rootView.findViewById(R.id.audio_panel_small_prev);
        prevLarge = (ImageButton) rootView.findViewById(R.id.audio_panel_large_prev);
        closeLarge = (ImageButton) rootView.findViewById(R.id.audio_panel_close);
        // Both play buttons start with the tinted play icon; onPrepared and audioPlayAction swap
        // it for the pause icon.
        playSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.play_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        playLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.play_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        playSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioPlayAction();
            }
        });
        playLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioPlayAction();
            }
        });
        nextSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.next_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        nextLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.next_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        nextSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioNextAction();
            }
        });
        nextLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioNextAction();
            }
        });
        prevSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.prev_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        prevLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.prev_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        prevSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioPrevAction();
            }
        });
        prevLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioPrevAction();
            }
        });
        closeLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAction();
            }
        });
        // The footer banner opens the first app's CallToAction link in a Custom Tab tinted with
        // the primary color.
        footerAdv = (SimpleDraweeView) rootView.findViewById(R.id.content_adv);
        footerAdv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (result != null && result.containsKey("Result") && result.get("Result") != null) {
                    Map app = null;
                    // "Result" may be a map with an "Apps" list or a bare list of apps, depending
                    // on where the result came from; the first app is used in both cases. A cast
                    // failure is swallowed and leaves app null, so the tap does nothing.
                    try {
                        if (result.get("Result") instanceof Map && ((Map) result.get("Result")).containsKey("Apps")) {
                            List arApps = (List) ((Map) result.get("Result")).get("Apps");
                            if (arApps != null && arApps.size() > 0)
                                app = (Map) arApps.get(0);
                        } else if (result.get("Result") instanceof List) {
                            List arApps = (List) result.get("Result");
                            if (arApps != null && arApps.size() > 0)
                                app = (Map) arApps.get(0);
                        }
                    } catch (Exception ae) {
                    }
                    // The link must be present, non-empty and a URL that URLUtil accepts;
                    // otherwise the tap is ignored.
                    if (app != null && app.containsKey("CallToAction") && app.get("CallToAction") != null && !app.get("CallToAction").toString().isEmpty() && URLUtil.isValidUrl(app.get("CallToAction").toString())) {
                        CustomTabsIntent.Builder customTabBuilder = new CustomTabsIntent.Builder();
                        customTabBuilder.setToolbarColor(getActivity().getResources().getColor(R.color.jitsdk_colorPrimary));
                        CustomTabsIntent customTabsIntent = customTabBuilder.build();
                        customTabsIntent.launchUrl(getActivity(), Uri.parse(app.get("CallToAction").toString()));
                    }
                }
            }
        });
        // The logo and the back button both leave the screen through logoAction.
        rootView.findViewById(R.id.content_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });
        rootView.findViewById(R.id.content_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });

        // Cleared because onCreateView can run again on the kept rootView and adapter; without
        // this, a second pass would append the rows a second time.
        list.clear();
        listAudio.clear();
        listImages.clear();
        if (getArguments() != null) {
            if (getArguments().containsKey("content"))
                result = (HashMap<String, Object>) getArguments().getSerializable("content");
            if (getArguments().containsKey("isPush"))
                isNotification = getArguments().getBoolean("isPush");
            if (getArguments().containsKey("isMyContents"))
                isMyContents = getArguments().getBoolean("isMyContents");
            if (getArguments().containsKey("barcode"))
                barcode = getArguments().getString("barcode");
            // Passed-list path: duplicates are removed through a HashSet, which relies on
            // Content's equals and hashCode, and the rest are sorted by title ignoring case. A
            // null list pops the fragment at once.
            if (getArguments().containsKey("listContent")) {
                List<Content> listTotal = (List<Content>) getArguments().getSerializable("listContent");
                if (listTotal == null) {
                    if (mFragmentNavigation != null)
                        mFragmentNavigation.pop();
                    return rootView;
                }
                Set<Content> hs = new HashSet<>();
                for (Content cnt : listTotal)
                    hs.add(cnt);
                ArrayList arDist = new ArrayList<>();
                arDist.addAll(hs);
                Collections.sort(arDist, new Comparator<Content>() {
                    @Override
                    public int compare(Content o1, Content o2) {
                        // Both titles are lowercased before compareToIgnoreCase, so "abc" and
                        // "ABD" order as "abc", "abd". A row with a null Title would throw here.
                        return o1.Title.toLowerCase().compareToIgnoreCase(o2.Title.toLowerCase());
                    }
                });
                list.addAll(arDist);
                // The type of the alphabetically first row decides which subset receives every
                // row, so a mixed list is routed as a whole to audio, to images, or to neither.
                if (list.get(0).Type == Content.ContentType.audio) {
                    listAudio.addAll(arDist);
                }
                else if (list.get(0).Type == Content.ContentType.image || list.get(0).Type == Content.ContentType.ticketo) {
                    listImages.addAll(arDist);
                }
                //Download
                fetch.getDownloads(new Func<List<Download>>() {
                    @Override
                    public void call(@NotNull List<Download> downloads) {
                        if (list != null && list.size() > 0) {
                            for (int i = 0; i < downloads.size(); i++) {
                                String strFile = downloads.get(i).getFile().substring(downloads.get(i).getFile().lastIndexOf("/") + 1);
                                if (Constants.DEBUG) {
                                    Log.d(TAG, "getDownload: " + downloads.get(i).getFile() + " - " + strFile);
                                }
                                for (int j = 0; j < list.size(); j++) {
                                    if (list.get(j).Filename.equals(strFile)) {
                                        list.get(j).download = downloads.get(i);
                                        break;
                                    }
                                }
                            }
                            if (contentAdapter != null)
                                contentAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        // Without a result map only a passed list can fill the screen, so anything else pops the
        // fragment and skips the rest of the setup.
        if (!isMyContents && result == null) {
            if (mFragmentNavigation != null)
                mFragmentNavigation.pop();
            return rootView;
        }

        // Setup the adapter
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Fixed size tells the RecyclerView that content changes do not change its own size, which
        // saves a layout pass on updates.
        recyclerView.setHasFixedSize(true);

        if (contentAdapter == null)
            contentAdapter = new ContentAdapter(getActivity(), list);
        // Row taps are allowed offline only for rows whose download has completed; selectRow
        // repeats that check for callers that bypass this listener.
        contentAdapter.setRecyclerViewActionClickListener(new ContentAdapter.OnItemActionClickListener() {
            @Override
            public void onClick(View view) {
                // Converts the tapped child view into its adapter position, which is the index
                // getItem and selectRow expect.
                int rowPosition = recyclerView.getChildAdapterPosition(view);
                Content cnt = contentAdapter.getItem(rowPosition);
                Boolean isOnline = true;
                if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null && !JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
                    isOnline = false;
                }
                if (isOnline || (cnt.download != null && cnt.download.getStatus() == Status.COMPLETED))
                    selectRow(rowPosition);
            }
        });
        // The download button deletes a completed download after confirmation, or enqueues a new
        // one when the row has none or is in a state other than completed, downloading, added or
        // queued. While a download is in progress the tap does nothing. Without storage
        // permission, the permission flow starts instead of either action.
        contentAdapter.setRecyclerViewDownloadClickListener(new ContentAdapter.OnItemActionClickListener() {
            @Override
            public void onClick(View view) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    final int rowPosition = recyclerView.findContainingViewHolder(view).getAdapterPosition();
                    final Content cnt = contentAdapter.getItem(rowPosition);
                    if (cnt.download != null && cnt.download.getStatus() == Status.COMPLETED) { //Delete file
                        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                super.onPositiveActionClicked(fragment);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Removes the download and its file through Fetch;
                                            // fetchListener's onDeleted then stores the new state
                                            // on the row and redraws it.
                                            fetch.delete(cnt.download.getId());
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onNegativeActionClicked(DialogFragment fragment) {
                                super.onNegativeActionClicked(fragment);
                            }

                        };
                        builder.message(getString(R.string.DeleteContentSure))
                                .title(getString(R.string.Confirm))
                                .positiveAction(getString(R.string.Confirm))
                                .negativeAction(getString(R.string.Cancel));
                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(getFragmentManager(), null);
                    } else if (cnt.download == null || (cnt.download.getStatus() != Status.COMPLETED && cnt.download.getStatus() != Status.DOWNLOADING && cnt.download.getStatus() != Status.ADDED && cnt.download.getStatus() != Status.QUEUED)) { //Download file
                        // Enqueueing requires a connection; offline taps are ignored with no
                        // message.
                        Boolean isOnline = true;
                        if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null && !JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
                            isOnline = false;
                        }
                        if (isOnline) {
                            // The target is the SDK's save path plus the row's Filename, the same
                            // name getDownloads uses to match files back to rows after a restart.
                            String filePath = JitSDK.savePath + cnt.Filename;
                            Request request = new Request(cnt.Url, filePath);
                            request.setPriority(Priority.HIGH);
                            request.setNetworkType(NetworkType.ALL);
                            // The user's JWT goes with the request as a Bearer token; the book and
                            // audio streams below send the same header.
                            request.addHeader("Authorization", "Bearer " + JitSDK.getInstance(getActivity()).getUserJwt());
                            fetch.enqueue(request, new Func<Request>() {
                                @Override
                                public void call(@NotNull Request updatedRequest) {
                                    if (Constants.DEBUG) {
                                        Log.d(TAG, "REQUEST ENQUEUED");
                                    }
                                }
                            }, new Func<com.tonyodev.fetch2.Error>() {
                                @Override
                                public void call(@NotNull com.tonyodev.fetch2.Error error) {
                                    if (Constants.DEBUG) {
                                        Log.d(TAG, "REQUEST ENQUEUE ERRRR: " + error);
                                    }
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                                        super.onPositiveActionClicked(fragment);
                                                    }

                                                    @Override
                                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                                        super.onNegativeActionClicked(fragment);
                                                    }
                                                };
                                                builder.message(getString(R.string.ErrorStrange))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok));
                                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                                fragment.show(getFragmentManager(), null);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                } else {
                    requestStoragePermission();
                }
            }
        });
        // For a notification with a barcode, the app content is fetched in the background first; a
        // non-empty PromoCode adds a promo row before parseContent appends the files, so the promo
        // appears at the top. A failed lookup still parses the existing result, just without the
        // promo row.
        if (isNotification && barcode != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    JitSDK.getInstance(getActivity()).GetAppContent(barcode, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                        @Override
                        public void OnSuccess(ApiResponseDic response) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (response.Result.containsKey("Result") && response.Result.get("Result") != null) {
                                            // This local map shadows the result field; it holds
                                            // the lookup response only and does not replace the
                                            // content that parseContent reads.
                                            Map result = (Map) response.Result.get("Result");
                                            if (result.containsKey("PromoCode") && result.get("PromoCode") != null && !result.get("PromoCode").toString().isEmpty()) {
                                                Content cnt = new Content(Content.ContentType.promo, null, result.get("PromoCode").toString());
                                                list.add(cnt);
                                            }
                                        }
                                        parseContent();
                                    }
                                });
                            }
                        }

                        @Override
                        public void OnFailure(ApiResponseDic response) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseContent();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else if (isMyContents && result == null) {
            View view = getLayoutInflater().inflate(R.layout.fragment_content_header, recyclerView, false);
            AspectRatioImageView imageView = (AspectRatioImageView) view.findViewById(R.id.content_header_imageview);
            imageView.setVisibility(View.GONE);
            contentAdapter.setParallaxHeader(view, recyclerView);
            contentAdapter.setOnParallaxScroll(new ParallaxRecyclerAdapter.OnParallaxScroll() {
                @Override
                public void onParallaxScroll(float percentage, float offset, View parallax) {
                }
            });
            recyclerView.setAdapter(contentAdapter);
        } else if (result != null) {
            parseContent();
        }
        /////////PLAYER/////////
        seekSmallView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        seekSmall.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags seek the player; the progress set by mRunnable reports fromUser
                // as false, so the poll never seeks back into the track. The other bar and both
                // time labels are updated by hand to stay in step.
                if (mediaPlayer != null && b) {
                    mediaPlayer.seekTo(i);
                    seekLarge.setProgress(i);
                    seekCurSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(i));
                    seekCurLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(i));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekLargeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        seekLarge.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (mediaPlayer != null && b) {
                    mediaPlayer.seekTo(i);
                    seekSmall.setProgress(i);
                    seekCurSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(i));
                    seekCurLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(i));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekVolumeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        try {
            // The volume bar mirrors STREAM_MUSIC, with the stream's maximum as the bar's range.
            // Setting the volume with flags 0 shows no system volume UI. A failure here leaves the
            // volume bar unbound.
            final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            seekVolume.setMax(maxVolume);
            seekVolume.setProgress(curVolume);
            seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } catch (Exception e) {
        }
        // Crossfades the two panels while dragging: slideOffset runs from 0 when collapsed to 1
        // when expanded, so at 0.3 the small panel has alpha 0.7 and the large one 0.3.
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                if (oldState == SlidingUpPanelLayout.PanelState.COLLAPSED && curState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    panelSmall.setAlpha(1 - slideOffset);
                    panelLarge.setAlpha(slideOffset);
                } else if (oldState == SlidingUpPanelLayout.PanelState.EXPANDED && curState == SlidingUpPanelLayout.PanelState.DRAGGING || curState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    panelSmall.setAlpha(1 - slideOffset);
                    panelLarge.setAlpha(slideOffset);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, final SlidingUpPanelLayout.PanelState newState) {
                oldState = previousState;
                curState = newState;
                try {
                    if (curState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        panelSmall.setAlpha(1f);
                        panelLarge.setAlpha(0f);
                    } else if (curState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        panelSmall.setAlpha(0f);
                        panelLarge.setAlpha(1f);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ConstraintLayout.LayoutParams advItem = (ConstraintLayout.LayoutParams) footerAdv.getLayoutParams();
                                if (newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
                                    advItem.setMargins(0, 0, 0, 0);
                                } else {
                                    // getDimension returns pixels; dividing by density gives dp,
                                    // which getPixelFromDp turns back into pixels. At density 2, a
                                    // 120 px panel gives 60 dp.
                                    advItem.setMargins(0, 0, 0, JitSDK.getInstance(getActivity()).getPixelFromDp(getActivity().getResources().getDimension(R.dimen.audio_panel_height) / getActivity().getResources().getDisplayMetrics().density));
                                }
                                footerAdv.setLayoutParams(advItem);
                                recyclerView.getLayoutManager().scrollToPosition(contentAdapter.getSelectedPos());
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
        // Tapping the faded area above an expanded panel collapses it to the small bar.
        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        // The player stays hidden until selectRow opens an audio row.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        /////////PLAYER/////////
        JitSDK.getInstance(getActivity()).trackAnalytics("content");
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Lets outside callers redraw the rows, for example after download states change elsewhere; it
     * does nothing before the adapter exists.
     */
    public void reloadAdapter() {
        if (contentAdapter != null)
            contentAdapter.notifyDataSetChanged();
    }

    /**
     * Loads a bitmap from a URL on a background thread into the given view, hiding the view while
     * loading. On any failure the bitmap is null, so the view is cleared and shown empty. Being
     * static, it holds no reference to the fragment.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        AspectRatioImageView bmImage;

        public DownloadImageTask(AspectRatioImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected void onPreExecute() {
            bmImage.setVisibility(View.GONE);
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                // try-with-resources closes the connection's stream even when decoding throws.
                try (InputStream in = new URL(urldisplay).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
            bmImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds AppId to the JSON list of shown app ids in internal storage, starting the list when
     * the file is missing.
     */
    private void fixShown(Double AppId) {
        // The list is kept in the app's internal files directory, under a fixed file name.
        Storage storage = new Storage(getActivity());
        String filename = storage.getInternalFilesDirectory() + File.separator + "ShownJSON.json";
        try {
            String jsonShown = storage.readTextFile(filename);
            if (jsonShown == null) {
                // A missing file counts as an empty list, so the first app id starts it.
                jsonShown = "[]";
            }
            if (jsonShown != null) {
                // Gson reads JSON numbers as Double, and AppId is a Double too, so contains
                // compares like with like; an id of 42 is stored and found as 42.0.
                ArrayList arShown = new Gson().fromJson(jsonShown, new TypeToken<ArrayList<Double>>() {
                }.getType());
                if (Constants.DEBUG) {
                    Log.d(TAG, "SHOWN: found saved " + arShown.size());
                }
                // Written only when the id is new, so opening the same app again leaves the file
                // untouched.
                if (!arShown.contains(AppId)) {
                    arShown.add(AppId);
                    storage.createFile(filename, new JSONArray(arShown).toString());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the rows from the first app in the result. Notification results hold a list of apps;
     * other results hold a map with "TagId", an "Apps" list and an optional "PromoCode". Both
     * paths record AppId, store it through fixShown, report unread notifications as opened, add
     * the files sorted by "Order", and load the cover header and footer banner. Saved downloads
     * are matched to rows after either path, and the adapter is attached last.
     */
    private void parseContent() {
        if (isNotification) {
            //////NOTIFICATION///////
            if (Constants.DEBUG) {
                Log.d(TAG, "ISNOTIFICATION: result: " + result.get("Result"));
            }
            if (result.containsKey("Result") && result.get("Result") != null) {
                try {
                    // Notification content carries no tag, so rows built from it get tag id 0.
                    tagId = 0;
                    List listResponse = (List) result.get("Result");
                    if (listResponse != null && listResponse.size() > 0) {
                        Map app = (Map) listResponse.get(0);
                        if (app != null) {
                            if (app.containsKey("AppId") && app.get("AppId") != null) {
                                // Gson gives JSON numbers as Double, hence the cast before taking
                                // the int value.
                                Double AppId = (Double) app.get("AppId");
                                appId = AppId.intValue();
                                //! fixShown
                                fixShown(AppId);
                                //Notification status
                                if (app.containsKey("IsNotificationRead") && app.get("IsNotificationRead").toString().equals("false") && app.containsKey("NotificationUserIds") && app.get("NotificationUserIds") != null) {
                                    ArrayList listInt = (ArrayList) app.get("NotificationUserIds");
                                    ArrayList<Integer> listInt2 = new ArrayList<Integer>();
                                    for (int k = 0; k < listInt.size(); k++) {
                                        listInt2.add((((Double) listInt.get(k)).intValue()));
                                    }
                                    if (getActivity() != null)
                                        JitSDK.getInstance(getActivity()).SetNotificationOpened(listInt2, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListener() {
                                            @Override
                                            public void OnSuccess(ApiResponse response) {
                                                if (Constants.DEBUG) {
                                                    Log.d(TAG, "NotificationOpened SUCCESS");
                                                }
                                            }

                                            @Override
                                            public void OnFailure(ApiResponse response) {
                                                if (Constants.DEBUG) {
                                                    Log.d(TAG, "NotificationOpened ERROR");
                                                }
                                            }
                                        });
                                }
                            }
                            if (app.containsKey("Files") && app.get("Files") != null) {
                                List arFiles = (List) app.get("Files");
                                // Sorted by the numeric value of "Order", so "2" comes before
                                // "10"; the sort reorders the list held inside the result map
                                // itself. A file map without "Order" makes the sort throw, which
                                // the outer catch logs, leaving no file rows.
                                Collections.sort(arFiles, new Comparator<Object>() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        Map m1 = (Map) o1;
                                        Map m2 = (Map) o2;
                                        return (Double.valueOf(Double.parseDouble(m1.get("Order").toString())).compareTo(Double.valueOf(Double.parseDouble(m2.get("Order").toString()))));
                                    }
                                });
                                for (int i = 0; i < arFiles.size(); i++) {
                                    try {
                                        if (arFiles.get(i) instanceof Map) {
                                            Map file = (Map) arFiles.get(i);
                                            // Each file has its own try, so one bad entry is
                                            // logged and skipped while the others still become
                                            // rows; rows with no title are left out.
                                            Content cnt = new Content(file, tagId, appId);
                                            if (cnt.Title != null) {
                                                list.add(cnt);
                                                // Only image rows enter listImages on this path, so
                                                // ticketo rows are not part of the viewer's swipe
                                                // list.
                                                if (cnt.Type == Content.ContentType.image) {
                                                    listImages.add(cnt);
                                                }
                                                else if (cnt.Type == Content.ContentType.audio) {
                                                    listAudio.add(cnt);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        if (Constants.DEBUG) {
                                            Log.e(TAG, ex.getLocalizedMessage());
                                        }
                                    }
                                }
                            }
                            // A new header is inflated on each parse and handed to the adapter as
                            // its parallax header.
                            View view = getLayoutInflater().inflate(R.layout.fragment_content_header, recyclerView, false);
                            AspectRatioImageView imageView = (AspectRatioImageView) view.findViewById(R.id.content_header_imageview);
                            // Cover and banner file names are appended to the files base URL; the
                            // FULL_FETCH level lets Fresco go to the network, not only its caches.
                            if (app.containsKey("CoverFilename") && !app.get("CoverFilename").toString().equals("")) {
                                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(Constants.FILES_URL + app.get("CoverFilename").toString()))
                                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                        .setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH)
                                        .build();
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setOldController(imageView.getController())
                                        .setImageRequest(request)
                                        .build();
                                imageView.setController(controller);
                            }
                            contentAdapter.setParallaxHeader(view, recyclerView);
                            contentAdapter.setOnParallaxScroll(new ParallaxRecyclerAdapter.OnParallaxScroll() {
                                @Override
                                public void onParallaxScroll(float percentage, float offset, View parallax) {
                                }
                            });
                            if (app.containsKey("AdvFilename") && !app.get("AdvFilename").toString().equals("")) { //ADV on LAYOUT
                                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(Constants.FILES_URL + app.get("AdvFilename").toString()))
                                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                        .setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH)
                                        .build();
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setOldController(footerAdv.getController())
                                        .setImageRequest(request)
                                        .build();
                                footerAdv.setController(controller);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (Constants.DEBUG) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            }
        } else {
            // The non-notification result must be a map holding "Apps"; a null "Result" or one
            // without "Apps" parses nothing, leaving the rows empty.
            if (result.containsKey("Result") && result.get("Result") != null && ((Map) result.get("Result")).containsKey("Apps")) {
                try {
                    Map resultItem = (Map) result.get("Result");
                    if (resultItem.containsKey("TagId") && resultItem.get("TagId") != null) {
                        tagId = ((Double) resultItem.get("TagId")).intValue();
                    }
                    List listResponse = (List) resultItem.get("Apps");
                    if (listResponse != null && listResponse.size() > 0) {
                        Map app = (Map) listResponse.get(0);
                        if (app != null) {
                            if (app.containsKey("AppId") && app.get("AppId") != null) {
                                Double AppId = (Double) app.get("AppId");
                                appId = AppId.intValue();
                                //! fixShown
                                fixShown(AppId);
                                //Notification status
                                if (app.containsKey("IsNotificationRead") && app.get("IsNotificationRead").toString().equals("false") && app.containsKey("NotificationUserIds") && app.get("NotificationUserIds") != null) {
                                    ArrayList listInt = (ArrayList) app.get("NotificationUserIds");
                                    ArrayList<Integer> listInt2 = new ArrayList<Integer>();
                                    for (int k = 0; k < listInt.size(); k++) {
                                        listInt2.add((((Double) listInt.get(k)).intValue()));
                                    }
                                    if (getActivity() != null)
                                        JitSDK.getInstance(getActivity()).SetNotificationOpened(listInt2, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListener() {
                                            @Override
                                            public void OnSuccess(ApiResponse response) {
                                                if (Constants.DEBUG) {
                                                    Log.d(TAG, "NotificationOpened SUCCESS");
                                                }
                                            }

                                            @Override
                                            public void OnFailure(ApiResponse response) {
                                                if (Constants.DEBUG) {
                                                    Log.d(TAG, "NotificationOpened ERROR");
                                                }
                                            }
                                        });
                                }
                            }
                            // The promo row comes from the result map rather than the app and is
                            // added before the files, so it sits above them.
                            if (resultItem.containsKey("PromoCode") && resultItem.get("PromoCode") != null && !resultItem.get("PromoCode").toString().isEmpty()) {
                                Content promo = new Content(Content.ContentType.promo, null, resultItem.get("PromoCode").toString());
                                list.add(promo);
                            }
                            if (app.containsKey("Files") && app.get("Files") != null) {
                                List arFiles = (List) app.get("Files");
                                Collections.sort(arFiles, new Comparator<Object>() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        Map m1 = (Map) o1;
                                        Map m2 = (Map) o2;
                                        return (Double.valueOf(Double.parseDouble(m1.get("Order").toString())).compareTo(Double.valueOf(Double.parseDouble(m2.get("Order").toString()))));
                                    }
                                });
                                for (int i = 0; i < arFiles.size(); i++) {
                                    try {
                                        if (arFiles.get(i) instanceof Map) {
                                            Map file = (Map) arFiles.get(i);
                                            Content cnt = new Content(file, tagId, appId);
                                            if (cnt.Title != null) {
                                                list.add(cnt);
                                                if (cnt.Type == Content.ContentType.image) {
                                                    listImages.add(cnt);
                                                }
                                                else if (cnt.Type == Content.ContentType.audio) {
                                                    listAudio.add(cnt);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        if (Constants.DEBUG) {
                                            Log.e(TAG, ex.getLocalizedMessage());
                                        }
                                    }
                                }
                            }
                            View view = getLayoutInflater().inflate(R.layout.fragment_content_header, recyclerView, false);
                            AspectRatioImageView imageView = (AspectRatioImageView) view.findViewById(R.id.content_header_imageview);
                            if (app.containsKey("CoverFilename") && !app.get("CoverFilename").toString().equals("")) {
                                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(Constants.FILES_URL + app.get("CoverFilename").toString()))
                                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                        .setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH)
                                        .build();
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setOldController(imageView.getController())
                                        .setImageRequest(request)
                                        .build();
                                imageView.setController(controller);
                            }
                            contentAdapter.setParallaxHeader(view, recyclerView);
                            contentAdapter.setOnParallaxScroll(new ParallaxRecyclerAdapter.OnParallaxScroll() {
                                @Override
                                public void onParallaxScroll(float percentage, float offset, View parallax) {

                                }
                            });
                            if (app.containsKey("AdvFilename") && !app.get("AdvFilename").toString().equals("")) { //ADV on LAYOUT
                                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(Constants.FILES_URL + app.get("AdvFilename").toString()))
                                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                        .setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH)
                                        .build();
                                // Sizes the banner to the screen's width once the image is known:
                                // height equals image height times screen width over image width.
                                // A 600 by 100 image on a 1080 px wide screen gets 180 px.
                                BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                                    @Override
                                    public void onFinalImageSet(String id, @Nullable final ImageInfo imageInfo, @Nullable Animatable anim) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                                                    // Scale the banner height to the screen width
                                                    Point size = new Point();
                                                    display.getSize(size);
                                                    int height = imageInfo.getHeight() * size.x / imageInfo.getWidth();
                                                    footerAdv.getLayoutParams().height = height;
                                                    footerAdv.requestLayout();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onFailure(String id, Throwable throwable) {
                                        if (Constants.DEBUG) {
                                            Log.e(TAG, "ADVFILENAME: " + throwable.getLocalizedMessage());
                                        }
                                    }
                                };
                                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setOldController(footerAdv.getController()).setImageRequest(request).setControllerListener(listener).build();
                                footerAdv.setController(controller);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (Constants.DEBUG) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            }
        }
        //Download
        fetch.getDownloads(new Func<List<Download>>() {
            @Override
            public void call(@NotNull List<Download> downloads) {
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < downloads.size(); i++) {
                        String strFile = downloads.get(i).getFile().substring(downloads.get(i).getFile().lastIndexOf("/") + 1);
                        for (int j = 0; j < list.size(); j++) {
                            if (list.get(j) != null && list.get(j).Filename != null && list.get(j).Filename.equals(strFile)) {
                                list.get(j).download = downloads.get(i);
                                break;
                            }
                        }
                    }
                    contentAdapter.notifyDataSetChanged();
                }
            }
        });
        // Setup the adapter
        recyclerView.setAdapter(contentAdapter);
    }

    /**
     * Handles a row at the given adapter position. Promo rows do nothing, and offline taps need a
     * completed download. Any playing track is stopped first. Video opens the player activity,
     * audio plays in the panel, books are fetched by ContentDownload before opening, and image and
     * ticketo rows open the swipeable viewer.
     */
    private void selectRow(int position) {
        Content cnt = contentAdapter.getItem(position);
        if (cnt != null) {
            if (Constants.DEBUG) {
                Log.d(TAG, "ROW url: " + cnt.Url + " - Title: " + cnt.Title);
            }
            if (cnt.Type == Content.ContentType.promo) {
                return;
            }
            Boolean isOnline = true;
            if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null && !JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
                isOnline = false;
            }
            if (!isOnline && (cnt.download == null || cnt.download.getStatus() != Status.COMPLETED))
                return;
            JitSDK.getInstance(getActivity()).trackAnalytics("content/" + cnt.Title);
            // Selection moves before the loading check, so tapping a book that is still being
            // fetched reselects it without starting a second fetch.
            contentAdapter.setSelectedPosition(position);
            if (contentAdapter.getLoadingPos() == position) {
                return;
            }
            // The panel belongs to audio only, so any other type hides it.
            if (cnt.Type != Content.ContentType.audio) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
            // reset returns the player to its idle state, which setDataSource requires before a
            // new track; this also stops the current track when a video or image is opened.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.reset();
            }
            if (cnt.Type == Content.ContentType.video) {
                // A completed download plays from its local file; otherwise the video streams from
                // its URL.
                Intent intent = new Intent(getActivity(), VideoplayerActivity.class);
                if (cnt.download != null && cnt.download.getStatus() == Status.COMPLETED)
                    intent.putExtra("videourl", cnt.download.getFile());
                else
                    intent.putExtra("videourl", cnt.Url);
                getActivity().startActivity(intent);
            } else if (cnt.Type == Content.ContentType.audio) {
                try {
                    if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                    // The first audio row creates the player and registers this fragment for its
                    // callbacks; later rows reuse it.
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnBufferingUpdateListener(this);
                        mediaPlayer.setOnCompletionListener(this);
                        mediaPlayer.setOnPreparedListener(this);
                    }
                    // Finds the row in listAudio by Url, defaulting to 0 when it is absent, to
                    // decide which neighbours exist.
                    int indexRow = 0;
                    for (int k = 0; k < listAudio.size(); k++) {
                        if (listAudio.get(k).Url.equals(cnt.Url)) {
                            indexRow = k;
                            break;
                        }
                    }
                    // Prev and next are dimmed to alpha 0.4 and disabled at the ends. With three
                    // tracks, index 0 disables prev, index 2 disables next, and index 1 enables
                    // both.
                    if (indexRow == 0) {
                        prevSmall.setAlpha(0.4f);
                        prevSmall.setEnabled(false);
                        prevLarge.setAlpha(0.4f);
                        prevLarge.setEnabled(false);
                    } else if (indexRow > 0 && indexRow < listAudio.size() && listAudio.size() > 1) {
                        prevSmall.setAlpha(1.0f);
                        prevSmall.setEnabled(true);
                        prevLarge.setAlpha(1.0f);
                        prevLarge.setEnabled(true);
                    }
                    if (listAudio.size() == 1 || indexRow == listAudio.size() - 1) {
                        nextSmall.setAlpha(0.4f);
                        nextSmall.setEnabled(false);
                        nextLarge.setAlpha(0.4f);
                        nextLarge.setEnabled(false);
                    } else if (listAudio.size() > 1 && indexRow < listAudio.size()) {
                        nextSmall.setAlpha(1.0f);
                        nextSmall.setEnabled(true);
                        nextLarge.setAlpha(1.0f);
                        nextLarge.setEnabled(true);
                    }
                    // Labels and bars read zero until onPrepared fills in the duration.
                    seekCurSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(0));
                    seekCurLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(0));
                    seekTotSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(0));
                    seekTotLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(0));
                    seekSmall.setProgress(0);
                    seekLarge.setProgress(0);
                    // Audio rows show no artist, so the titles get their own top margins instead,
                    // converted from dimensions in the same way as the panel height.
                    artistSmall.setVisibility(View.GONE);
                    artistLarge.setVisibility(View.GONE);
                    titleSmall.setText(cnt.Title);
                    titleLarge.setText(cnt.Title);
                    ConstraintLayout.LayoutParams paramsSmall = (ConstraintLayout.LayoutParams) titleSmall.getLayoutParams();
                    int marginTopSmall = JitSDK.getInstance(getActivity()).getPixelFromDp(getActivity().getResources().getDimension(R.dimen.margin_verysmall) / getActivity().getResources().getDisplayMetrics().density);
                    paramsSmall.setMargins(paramsSmall.leftMargin, marginTopSmall, paramsSmall.rightMargin, paramsSmall.bottomMargin);
                    titleSmall.setLayoutParams(paramsSmall);
                    ConstraintLayout.LayoutParams paramsLarge = (ConstraintLayout.LayoutParams) titleLarge.getLayoutParams();
                    int marginTopLarge = JitSDK.getInstance(getActivity()).getPixelFromDp(getActivity().getResources().getDimension(R.dimen.margin_mid) / getActivity().getResources().getDisplayMetrics().density);
                    paramsLarge.setMargins(paramsLarge.leftMargin, marginTopLarge, paramsLarge.rightMargin, paramsLarge.bottomMargin);
                    titleLarge.setLayoutParams(paramsLarge);
                    // The spinners stand in for the play buttons until onPrepared swaps them back.
                    progressSmall.setVisibility(View.VISIBLE);
                    playSmall.setVisibility(View.INVISIBLE);
                    progressLarge.setVisibility(View.VISIBLE);
                    playLarge.setVisibility(View.INVISIBLE);
                    // The Bearer header goes with both the local path and the remote URL as the
                    // data source.
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + JitSDK.getInstance(getActivity()).getUserJwt());
                    if (cnt.download != null && cnt.download.getStatus() == Status.COMPLETED)
                        mediaPlayer.setDataSource(getActivity(), Uri.parse(cnt.download.getFile()), headers);
                    else
                        mediaPlayer.setDataSource(getActivity(), Uri.parse(cnt.Url), headers);
                    // Prepares off the main thread; onPrepared starts playback once it is ready.
                    mediaPlayer.prepareAsync();
                } catch (NullPointerException ne) {
                    if (ne.getMessage() != null)
                        Log.e(TAG, ne.getMessage());
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                } catch (Exception ae) {
                    if (ae.getMessage() != null)
                        Log.e(TAG, ae.getMessage());
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }
            } else if (cnt.Type == Content.ContentType.book) {
                contentAdapter.setLoadingPosition(position);
                new ContentDownload().execute(cnt.Url, position);
            } else if (cnt.Type == Content.ContentType.image || cnt.Type == Content.ContentType.ticketo) {
                int indexRow = 0;
                for (int k = 0; k < listImages.size(); k++) {
                    if (listImages.get(k).Url.equals(cnt.Url)) {
                        indexRow = k;
                        break;
                    }
                }
                try {
                    new ImageViewer.Builder<>(getActivity(), listImages)
                            .setFormatter(new ImageViewer.Formatter<Content>() {
                                @Override
                                public String format(Content customImage) {
                                    return customImage.Url;
                                }
                            })
                            .setStartPosition(indexRow)
                            .hideStatusBar(false)
                            .allowZooming(true)
                            .allowSwipeToDismiss(true)
                            .show();
                } catch (Exception ae) {
                }
            }
        }
    }

    /**
     * Toggles playback and swaps both buttons' icon. Resuming calls mRunnable again because its
     * polling stops on its own once the player pauses.
     */
    public void audioPlayAction() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.play_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
            playLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.play_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        } else {
            mediaPlayer.start();
            mRunnable.run();
            playSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.pause_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
            playLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.pause_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        }
    }

    /**
     * Plays the audio track after the selected one. The next track is found in listAudio and then
     * located in list by Url; list index k is selected as adapter position k + 1, matching a
     * leading header row. On the last track the player rewinds and pauses instead, which is also
     * where onCompletion ends. Offline, it does nothing unless the current row is downloaded.
     */
    public void audioNextAction() {
        Content cnt = contentAdapter.getItem(contentAdapter.getSelectedPos());
        if (cnt != null && cnt.Type == Content.ContentType.audio) {
            Boolean isOnline = true;
            if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null && !JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
                isOnline = false;
            }
            if (!isOnline && (cnt.download == null || cnt.download.getStatus() != Status.COMPLETED))
                return;
            int indexRow = 0;
            for (int k = 0; k < listAudio.size(); k++) {
                if (listAudio.get(k).Url.equals(cnt.Url)) {
                    indexRow = k;
                    break;
                }
            }
            if (indexRow < listAudio.size() - 1) {
                Content cnt1 = listAudio.get(indexRow + 1);
                for (int k = 0; k < list.size(); k++) {
                    if (cnt1.Url.equals(list.get(k).Url)) {
                        contentAdapter.setSelectedPosition(k + 1);
                        selectRow(k + 1);
                        break;
                    }
                }
            } else {
                mediaPlayer.seekTo(0);
                mediaPlayer.pause();
                playSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.play_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
                playLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.play_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
            }
        }
    }

    /**
     * Mirror of audioNextAction, moving one track back; on the first track it does nothing.
     */
    public void audioPrevAction() {
        Content cnt = contentAdapter.getItem(contentAdapter.getSelectedPos());
        if (cnt != null && cnt.Type == Content.ContentType.audio) {
            Boolean isOnline = true;
            if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null && !JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
                isOnline = false;
            }
            if (!isOnline && (cnt.download == null || cnt.download.getStatus() != Status.COMPLETED))
                return;
            int indexRow = 0;
            for (int k = 0; k < listAudio.size(); k++) {
                if (listAudio.get(k).Url.equals(cnt.Url)) {
                    indexRow = k;
                    break;
                }
            }
            if (indexRow > 0) {
                Content cnt1 = listAudio.get(indexRow - 1);
                for (int k = 0; k < list.size(); k++) {
                    if (cnt1.Url.equals(list.get(k).Url)) {
                        contentAdapter.setSelectedPosition(k + 1);
                        selectRow(k + 1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs when prepareAsync finishes. The bars get a maximum of 100, which the immediate
     * mRunnable call replaces with the real duration. start must come before mRunnable, since the
     * poll only reposts while the player is playing. A failure hides the panel.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        if (Constants.DEBUG) {
            Log.d(TAG, "onPrepared");
        }
        try {
            int totalDuration = mediaPlayer.getDuration();
            seekCurSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(0));
            seekCurLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(0));
            seekTotSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(totalDuration));
            seekTotLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(totalDuration));
            seekSmall.setProgress(0);
            seekLarge.setProgress(0);
            seekSmall.setMax(100);
            seekLarge.setMax(100);
            mediaPlayer.start();
            mRunnable.run();
            progressSmall.setVisibility(View.GONE);
            playSmall.setVisibility(View.VISIBLE);
            progressLarge.setVisibility(View.GONE);
            playLarge.setVisibility(View.VISIBLE);
            playSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.pause_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
            playLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.pause_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        } catch (Exception ae) {
            if (ae.getMessage() != null)
                Log.e(TAG, ae.getMessage());
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    /**
     * Advances to the next track; after the last one audioNextAction rewinds and pauses.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (Constants.DEBUG) {
            Log.d(TAG, "onCompletion");
        }
        audioNextAction();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        if (Constants.DEBUG) {
            Log.d(TAG, "onBufferingUpdate: " + i);
        }
    }

    /**
     * The close button only collapses an expanded panel; playback continues.
     */
    public void closeAction() {
        try {
            if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        } catch (Exception ae) {
        }
    }

    public void logoAction() {
        try {
            // A missing navigation object makes this throw, and the catch turns the tap into a
            // no-op.
            mFragmentNavigation.pop();
        } catch (Exception ae) {
        }
    }

    /**
     * Fetches a book into the cache directory under the name derived from its URL, then opens it
     * in the document viewer if its row is still selected. A file already in the cache is used
     * without a request. The task returns true only when the received byte count equals the
     * reported length.
     */
    private class ContentDownload extends AsyncTask<Object, Long, Boolean> {
        private File mediaFile;
        private String url;
        private Integer position;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            Boolean returnValue = false;
            url = (String) args[0];
            position = (Integer) args[1];
            // The cache name comes from the URL, so the same URL maps to the same cached file on
            // every tap.
            mediaFile = new File(getActivity().getCacheDir(), JitSDK.getInstance(getActivity()).getFileNameFromURL(url));
            if (mediaFile.exists()) {
                return true;
            }
            String authKey = JitSDK.getInstance(getActivity()).getUserJwt();
            // A missing token is sent as an empty Bearer value rather than leaving the header out.
            if (authKey == null) {
                authKey = "";
            }
            OkHttpClient client = new OkHttpClient();
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + authKey)
                    .get()
                    .build();
            Call call = client.newCall(request);

            try {
                Response response = call.execute();
                // Only 200 and 201 are read; any other status returns false and writes no file.
                if (response.code() == 200 || response.code() == 201) {
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        Headers responseHeaders = response.headers();
                        for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                            if (Constants.DEBUG) {
                                Log.d(TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                            }
                        }
                        input = response.body().byteStream();
                        byte[] buffer = new byte[4096];
                        long total = 0;
                        // OkHttp reports -1 when the length is unknown; total then never equals
                        // it, so such a download counts as failed and its file is removed.
                        long fileSize = response.body().contentLength();
                        int count;
                        output = new FileOutputStream(mediaFile);
                        // Progress is published per 4096-byte chunk; onProgressUpdate adds nothing
                        // beyond the default.
                        publishProgress(0l, fileSize);
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                            total += count;
                            publishProgress(total, fileSize);
                            // Stopping early leaves returnValue false, so the finally block
                            // deletes the partial file.
                            if (isCancelled()) {
                                return returnValue;
                            }
                        }
                        output.flush();
                        output.close();
                        //Check file size
                        if (total == fileSize)
                            returnValue = true;
                    } catch (IOException ignored) {
                    } finally {
                        if (input != null) {
                            input.close();
                        }
                        if (output != null) {
                            output.close();
                        }
                        // A failed, cut short or cancelled download leaves no partial file,
                        // which a later tap would take for the whole book.
                        if (!returnValue) {
                            mediaFile.delete();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return returnValue;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Boolean isDownloaded) {
            super.onPostExecute(isDownloaded);
            // If another row was selected meanwhile, nothing opens and this early return also
            // skips the loading-position reset below.
            if (contentAdapter.getSelectedPos() != position) {
                return;
            }
            // A failed download opens nothing.
            if (isDownloaded) {
                try {
                    // The cached file is opened in the bundled PDF viewer activity through a file
                    // URI.
                    Intent intent = new Intent(getActivity(), DocumentActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.fromFile(mediaFile));
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the loading marker after 300 ms, and only if it still points at
                        // this book.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (contentAdapter != null && contentAdapter.getLoadingPos() == position) {
                                    contentAdapter.setLoadingPosition(0);
                                }
                            }
                        }, 300);
                    }
                });
            }
        }
    }

    /**
     * Stops playback with the view, because the panel's views go with it; the player object itself
     * is released only in onDestroy. The keep-screen-on flag is also cleared on the host window.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * Handles the requesting of the storage permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestStoragePermission() {
        if (Constants.DEBUG) {
            Log.w("JITCONTENT", "Write Storage is not granted. Requesting permission");
        }
        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // When no rationale is needed the request goes out at once; otherwise a persistent
        // Snackbar explains the need and sends the request when OK is pressed.
        if (!shouldShowRequestPermissionRationale(permissions[0])) {
            try {
                requestPermissions(permissions, RC_HANDLE_STORAGE_PERM);
            } catch (Exception ae) {
            }
            return;
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                requestPermissions(permissions, RC_HANDLE_STORAGE_PERM);
                            } catch (Exception ae) {
                            }
                        }
                    };
                    Snackbar.make(rootView, R.string.permission_storage_rationale, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.Ok, listener)
                            .show();
                }
            });
        }
    }

    /**
     * The storage result is not acted on; after granting, the user taps the download button again.
     * Other request codes go to the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_HANDLE_STORAGE_PERM:
                break;
            default:
                if (Constants.DEBUG) {
                    Log.d("JITCONTENT", "Got unexpected permission result: " + requestCode);
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Paused and detached here, re-attached in onResume, so row updates from Fetch arrive only
     * while the fragment is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        fetch.pauseGroup(GROUP_ID);
        fetch.removeListener(fetchListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        fetch.resumeGroup(GROUP_ID);
        fetch.addListener(fetchListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the shared Fetch instance made from JitSDK's configuration when this fragment is
        // destroyed, and releases the player's decoder with the screen.
        fetch.close();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Each status callback that updates rows finds the row by download URL, stores the new
     * Download on it and redraws that row alone. Errors there are swallowed, for example when no
     * adapter exists yet. onAdded, onPaused and onResumed only log.
     */
    private final FetchListener fetchListener = new AbstractFetchListener() {
        @Override
        public void onAdded(final Download download) {
            if (Constants.DEBUG) {
                Log.d(TAG, "FETCH onAdded file: " + download.getFileUri() + " - url; " + download.getUrl());
            }
        }

        @Override
        public void onQueued(@NotNull final Download download, final boolean waitingOnNetwork) {
            if (Constants.DEBUG) {
                Log.d(TAG, "FETCH onQueued file: " + download.getFileUri() + " - url; " + download.getUrl());
            }
            try {
                ContentAdapter.ContentPos cpos = contentAdapter.getItemFromUrl(download.getUrl());
                if (cpos != null) {
                    cpos.getContent().download = download;
                    contentAdapter.notifyItemChanged(cpos.getPosition());
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCompleted(@NotNull final Download download) {
            if (Constants.DEBUG) {
                Log.d(TAG, "FETCH onCompleted file: " + download.getFile() + " - url; " + download.getUrl());
            }
            try {
                ContentAdapter.ContentPos cpos = contentAdapter.getItemFromUrl(download.getUrl());
                if (cpos != null) {
                    cpos.getContent().download = download;
                    contentAdapter.notifyItemChanged(cpos.getPosition());
                }
            } catch (Exception e) {
            }
        }

        // Besides updating the row, a failed download shows an error dialog, posted to the UI
        // thread while the fragment is attached.
        @Override
        public void onError(@NotNull final Download download, @NotNull final com.tonyodev.fetch2.Error error, @org.jetbrains.annotations.Nullable final Throwable throwable) {
            super.onError(download, error, throwable);
            if (Constants.DEBUG) {
                Log.d(TAG, "FETCH onError file: " + download.getFileUri() + " - url; " + download.getUrl());
            }
            try {
                ContentAdapter.ContentPos cpos = contentAdapter.getItemFromUrl(download.getUrl());
                if (cpos != null) {
                    cpos.getContent().download = download;
                    contentAdapter.notifyItemChanged(cpos.getPosition());
                }
            } catch (Exception e) {
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                super.onPositiveActionClicked(fragment);
                            }

                            @Override
                            public void onNegativeActionClicked(DialogFragment fragment) {
                                super.onNegativeActionClicked(fragment);
                            }
                        };
                        builder.message(getString(R.string.ErrorStrange))
                                .title(getString(R.string.Error))
                                .negativeAction(getString(R.string.Ok));
                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(getFragmentManager(), null);
                    }
                });
            }
        }

        @Override
        public void onProgress(@NotNull final Download download, final long etaInMilliseconds, final long downloadedBytesPerSecond) {
            if (Constants.DEBUG) {
                Log.d(TAG, "FETCH onProgress file: " + download.getFileUri() + " - url; " + download.getUrl());
            }
            try {
                ContentAdapter.ContentPos cpos = contentAdapter.getItemFromUrl(download.getUrl());
                if (cpos != null) {
                    cpos.getContent().download = download;
                    contentAdapter.notifyItemChanged(cpos.getPosition());
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPaused(@NotNull final Download download) {
            if (Constants.DEBUG) {
                Log.d(TAG, "FETCH onPaused file: " + download.getFileUri() + " - url; " + download.getUrl());
            }
        }

        @Override
        public void onResumed(@NotNull final Download download) {
            if (Constants.DEBUG) {
                Log.d(TAG, "FETCH onResumed file: " + download.getFileUri() + " - url; " + download.getUrl());
            }
        }

        @Override
        public void onCancelled(@NotNull final Download download) {
            if (Constants.DEBUG) {
                Log.d(TAG, "FETCH onCancelled file: " + download.getFileUri() + " - url; " + download.getUrl());
            }
            try {
                ContentAdapter.ContentPos cpos = contentAdapter.getItemFromUrl(download.getUrl());
                if (cpos != null) {
                    cpos.getContent().download = download;
                    contentAdapter.notifyItemChanged(cpos.getPosition());
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onRemoved(@NotNull final Download download) {
            if (Constants.DEBUG) {
                Log.d(TAG, "FETCH onRemoved file: " + download.getFileUri() + " - url; " + download.getUrl());
            }
            try {
                ContentAdapter.ContentPos cpos = contentAdapter.getItemFromUrl(download.getUrl());
                if (cpos != null) {
                    cpos.getContent().download = download;
                    contentAdapter.notifyItemChanged(cpos.getPosition());
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onDeleted(@NotNull final Download download) {
            if (Constants.DEBUG) {
                Log.d(TAG, "FETCH onDeleted file: " + download.getFileUri() + " - url; " + download.getUrl());
            }
            try {
                ContentAdapter.ContentPos cpos = contentAdapter.getItemFromUrl(download.getUrl());
                if (cpos != null) {
                    cpos.getContent().download = download;
                    contentAdapter.notifyItemChanged(cpos.getPosition());
                }
            } catch (Exception e) {
            }
        }

    };

    /**
     * Contract with a single method that receives the fragment to push.
     */
    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }
}
