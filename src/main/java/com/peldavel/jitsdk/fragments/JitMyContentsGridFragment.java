/*
 * Shows a two-column grid of content category tiles (audio, video, images, books and, when the SDK
 * is not standalone, ticketos and apps, plus a final all-contents tile) and loads the user's
 * content behind them. onCreateView builds the tile list and the grid, then calls refreshAction
 * unless an earlier load already found content. refreshAction either reads a cached JSON reply
 * while offline or asks the SDK for the user's properties on a background thread, then caches that
 * reply. parseContent and parseApp sort the reply into per-type Content lists and a list of app
 * tags, held in fields that the tile tap handler reads. A tap pushes a content or app fragment
 * with the matching list, or shows an empty-section dialog when that list is empty.
 */
package com.peldavel.jitsdk.fragments;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.adapter.MyContentsGridAdapter;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.Content;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.helper.NetworkLoading;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.snatik.storage.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Keeps its inflated view, adapter, grid and parsed lists in fields across view re-creation, so
 * coming back to it after a pushed fragment reuses them instead of building them again.
 */
public class JitMyContentsGridFragment extends android.support.v4.app.Fragment {
    /**
     * Inflated on the first onCreateView only; later calls reuse it and reattach the click
     * listeners to the same views.
     */
    private View rootView;
    private LinearLayout content;
    private MyContentsGridAdapter adapter;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Panel that replaces the content while refreshAction runs and shows the empty or error state;
     * its retry button calls refreshAction again.
     */
    private NetworkLoading netLoading;

    /**
     * Per-type lists filled by parseApp; each is handed whole to the content fragment when its
     * tile is tapped. listVideo is filled but is read only by the emptiness checks after a load.
     */
    private List<Content> listAudio = new ArrayList<>();
    private List<Content> listVideo = new ArrayList<>();
    private List<Content> listImages = new ArrayList<>();
    private List<Content> listTexts = new ArrayList<>();
    /**
     * Filled by parseContent from the Ticketos entries of the reply, not by parseApp.
     */
    private List<Content> listTicketos = new ArrayList<>();
    /**
     * Raw tag maps as they came from the reply, with at most one tag per AppId of its first app;
     * the app and all-contents tiles pass this list on, and the app tile searches it by AppName
     * first.
     */
    private List<Map<String, Object>> listApps = new ArrayList<>();

    /**
     * Set only when a load yields at least one audio, video, image, book or ticketo item; while it
     * is true a re-created view shows the grid without fetching again.
     */
    private Boolean loaded = false;

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Stores the instance number in the argument bundle under "instance", so it survives the
     * system re-creating the fragment.
     */
    public static JitMyContentsGridFragment newInstance(int instance) {
        JitMyContentsGridFragment myFragment = new JitMyContentsGridFragment();

        Bundle args = new Bundle();
        args.putInt("instance", instance);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Navigation stays null if the SDK has none. Taps that push a fragment and logoAction
        // then do nothing.
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null) {
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }
    }

    /**
     * Stack used to push the detail fragments from the tile handler and to pop back in logoAction.
     */
    private FragNavController mFragmentNavigation;

    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }

    /**
     * Tile descriptors with the string keys title, type, image and enabled; the adapter is built
     * on this same list, and the type value picks the branch taken in the tap handler.
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        // Locks the activity to portrait each time the grid view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A rootView kept from an earlier pass is reused as is, so the inflater and container of a
        // later call are not used.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mycontents_grid, container, false);
        }

        // logo listener
        ImageView logo = (ImageView) rootView.findViewById(R.id.mycontents_logo);
        // The logo and the back button both call logoAction, which pops the navigation stack.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });

        // NETLOADING
        netLoading = (NetworkLoading) rootView.findViewById(R.id.mycontents_loading);
        // Retry reruns the whole load, including the offline cache check.
        netLoading.setRetryClickListener(new NetworkLoading.OnRetryClickListener() {
            @Override
            public void onClick(View v) {
                refreshAction();
            }
        });

        // CONTENT CONTAINER
        content = (LinearLayout) rootView.findViewById(R.id.mycontents_container);

        //RETURN
        ImageButton retornaButton = (ImageButton) rootView.findViewById(R.id.mycontents_back);
        retornaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });


        // ADAPTER
        if (adapter == null) {

            // Adapter, grid layout and item decoration are created only on the first view
            // creation; later passes reuse them and just refill the tile list below.
            adapter = new MyContentsGridAdapter(getActivity(), list);
            adapter.setGridActionClickListener(new MyContentsGridAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View v) {
                    // Maps the tapped child view back to its adapter position, then to the tile
                    // descriptor at that position; a null descriptor ends the tap.
                    int position = recyclerView.getChildAdapterPosition(v);

                    HashMap<String, String> item = adapter.getItem(position);
                    if (item != null) {
                        // A tile marked "false" in enabled ignores taps; every tile built in this
                        // method is marked "true".
                        if (item.containsKey("enabled") && item.get("enabled").equals("false")) {
                            return;
                        }

                        if (item.containsKey("type")) {
                            String type = item.get("type");

                            if (type.equals("audio")) {
                                // An empty list shows an error dialog with only an OK action
                                // instead of opening an empty screen; the overridden actions just
                                // defer to the default handling, which closes the dialog.
                                if (listAudio.size() == 0) {

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogFragment dlg = DialogFragment.newInstance(new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                                        super.onPositiveActionClicked(fragment);
                                                    }

                                                    @Override
                                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                                        super.onNegativeActionClicked(fragment);
                                                    }
                                                }
                                                        .message(getString(R.string.MyContentsEmptySection))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok)));

                                                dlg.show(getFragmentManager(), null);
                                            }
                                        });
                                    }

                                    return;
                                }

                                // Clears download on each item before handing the list over; the
                                // pushed fragment gets these same Content objects, not copies made
                                // here.
                                for (int i = 0; i < listAudio.size(); i++) {
                                    Content e = listAudio.get(i);
                                    e.download = null;
                                }

                                // Opens the content fragment on the whole audio list; with no
                                // navigation the tap does nothing.
                                if (mFragmentNavigation != null) mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listAudio));

                            } else if (type.equals("video")) {
                                // the video section has no action
                            } else if (type.equals("image")) {
                                // Same empty check, reset and hand-off as the audio tile, applied
                                // to the image list.
                                if (listImages.size() == 0) {

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogFragment dlg = DialogFragment.newInstance(new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                                        super.onPositiveActionClicked(fragment);
                                                    }

                                                    @Override
                                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                                        super.onNegativeActionClicked(fragment);
                                                    }
                                                }
                                                        .message(getString(R.string.MyContentsEmptySection))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok)));

                                                dlg.show(getFragmentManager(), null);
                                            }
                                        });
                                    }

                                    return;
                                }

                                for (int i = 0; i < listImages.size(); i++) {
                                    Content e = listImages.get(i);
                                    e.download = null;
                                }

                                if (mFragmentNavigation != null) mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listImages));
                            } else if (type.equals("book")) {

                                // The book tile uses listTexts, filled from Content items of type
                                // book.
                                if (listTexts.size() == 0) {

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogFragment dlg = DialogFragment.newInstance(new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                                        super.onPositiveActionClicked(fragment);
                                                    }

                                                    @Override
                                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                                        super.onNegativeActionClicked(fragment);
                                                    }
                                                }
                                                        .message(getString(R.string.MyContentsEmptySection))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok)));

                                                dlg.show(getFragmentManager(), null);
                                            }
                                        });
                                    }

                                    return;
                                }

                                for (int i = 0; i < listTexts.size(); i++) {
                                    Content e = listTexts.get(i);
                                    e.download = null;
                                }

                                if (mFragmentNavigation != null) mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listTexts));
                            } else if (type.equals("ticketo")) {

                                // The ticketo tile exists only when the SDK is not standalone; its
                                // list comes from the Ticketos part of the reply.
                                if (listTicketos.size() == 0) {

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogFragment dlg = DialogFragment.newInstance(new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                                        super.onPositiveActionClicked(fragment);
                                                    }

                                                    @Override
                                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                                        super.onNegativeActionClicked(fragment);
                                                    }
                                                }
                                                        .message(getString(R.string.MyContentsEmptySection))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok)));

                                                dlg.show(getFragmentManager(), null);
                                            }
                                        });
                                    }

                                    return;
                                }

                                for (int i = 0; i < listTicketos.size(); i++) {
                                    Content e = listTicketos.get(i);
                                    e.download = null;
                                }

                                if (mFragmentNavigation != null) mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listTicketos));
                            } else if (type.equals("app")) {

                                // The app tile first looks for a tag whose app carries the same
                                // name as the app tile itself and opens its files directly;
                                // otherwise it opens the app list.
                                if (listApps.size() == 0) {

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogFragment dlg = DialogFragment.newInstance(new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                                        super.onPositiveActionClicked(fragment);
                                                    }

                                                    @Override
                                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                                        super.onNegativeActionClicked(fragment);
                                                    }
                                                }
                                                        .message(getString(R.string.MyContentsEmptySection))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok)));

                                                dlg.show(getFragmentManager(), null);
                                            }
                                        });
                                    }

                                    return;
                                }


                                // Names are compared after lowercasing, removing "!" and turning
                                // line breaks into spaces on both sides, so for example
                                // "My\nFiles!" and "my files" match. Only the first app of each
                                // tag is checked, and the first matching tag wins.
                                for (int i = 0; i < listApps.size(); i++) {
                                    Map<String, Object> e = listApps.get(i);

                                    List<Map<String, Object>> apps = (List<Map<String, Object>>) e.get("Apps");
                                    if (apps != null && apps.size() > 0) {
                                        Map<String, Object> a = apps.get(0);
                                        if (a != null && a.containsKey("AppName") && a.get("AppName").toString().toLowerCase().replace("!", "").replace("\n", " ").equals(getActivity().getResources().getString(R.string.FileApp).toLowerCase().replace("!", "").replace("\n", " "))) {
                                            // The tag is wrapped under the key "Result", the same
                                            // shape the SDK reply uses, before it is passed to the
                                            // content fragment.
                                            HashMap<String, Object> result = new HashMap<String, Object>();
                                            result.put("Result", e);

                                            if (mFragmentNavigation != null) mFragmentNavigation.push(JitContentFragment.newInstance(result, false, null, true, null));
                                            return;
                                        }
                                    }
                                }

                                // No tag matched, so every app tag is shown in the app list.
                                if (mFragmentNavigation != null) mFragmentNavigation.push(JitMyContentsAppFragment.newInstance(listApps));
                            } else if (type.equals("allapp")) {

                                // The all-contents tile skips the name search and always opens the
                                // full app list, as long as it is not empty.
                                if (listApps.size() == 0) {

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogFragment dlg = DialogFragment.newInstance(new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                                        super.onPositiveActionClicked(fragment);
                                                    }

                                                    @Override
                                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                                        super.onNegativeActionClicked(fragment);
                                                    }
                                                }
                                                        .message(getString(R.string.MyContentsEmptySection))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok)));

                                                dlg.show(getFragmentManager(), null);
                                            }
                                        });
                                    }

                                    return;
                                }

                                if (mFragmentNavigation != null) mFragmentNavigation.push(JitMyContentsAppFragment.newInstance(listApps));
                            }
                        }
                    }
                }
            });

            // Two columns; each tile spans one column except the all-contents tile, which the span
            // lookup widens.
            layoutManager = new GridLayoutManager(getActivity(), 2);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The all-contents tile is always last: seven tiles when not standalone (index
                    // 6) and five when standalone (index 4). It spans both columns, so its row is
                    // full width, for example the five-tile layout gives rows {0,1}, {2,3} and
                    // {4}.
                    if ((position == 6 && !JitSDK.getInstance(getActivity()).getIsStandalone()) || (position == 4 && JitSDK.getInstance(getActivity()).getIsStandalone())) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            });
            recyclerView = (RecyclerView) rootView.findViewById(R.id.mycontents_recyclerview);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Gives each tile a margin so the outer edges get the full offset and two
                    // neighbouring tiles share it. With an offset of 8 px, a left-column tile gets
                    // left 8 and right 4, a right-column tile left 4 and right 8, which leaves an
                    // 8 px gap between them.
                    int position = parent.getChildAdapterPosition(view);
                    // getDimension returns pixels as a float; the cast drops any fraction.
                    int offsetPixel = (int) getActivity().getResources().getDimension(R.dimen.margin_verysmall);

                    // The full-width tile uses a single column, so col is 0 and it gets the full
                    // offset on both sides; its index is never below 1, so it never gets the top
                    // margin.
                    if ((position == 6 && !JitSDK.getInstance(getActivity()).getIsStandalone()) || (position == 4 && JitSDK.getInstance(getActivity()).getIsStandalone())) {
                        int colNumber = 1;
                        int col = position % colNumber;

                        outRect.left = offsetPixel - col * offsetPixel / colNumber;
                        outRect.right = (col + 1) * offsetPixel / colNumber;

                        if (position < colNumber) {
                            outRect.top = offsetPixel; //first grid row
                        }

                        outRect.bottom = offsetPixel;
                    } else if (position >= 0) {
                        int colNumber = 2;
                        int col = position % colNumber;

                        outRect.left = offsetPixel - col * offsetPixel / colNumber;
                        outRect.right = (col + 1) * offsetPixel / colNumber;

                        // Only positions 0 and 1, the first row, get a top margin; the bottom
                        // margin of each row spaces the rows below.
                        if (position < colNumber) {
                            outRect.top = offsetPixel; //first grid row
                        }

                        outRect.bottom = offsetPixel;
                    } else {
                        // A view with no adapter position (getChildAdapterPosition returns -1
                        // while it is not bound) gets no margins.
                        outRect.left = 0;
                        outRect.right = 0;
                        outRect.top = 0;
                        outRect.bottom = 0;
                    }
                }
            });
        }

        // LOAD DATA
        list.clear();

        // The tiles are rebuilt on every view creation after the clear above, so they never appear
        // twice. Their order matters: the span lookup and the decoration find the all-contents
        // tile by its index.
        HashMap<String, String> audio = new HashMap<>();
        audio.put("title", getActivity().getResources().getString(R.string.FileAudio).toUpperCase());
        audio.put("type", "audio");
        audio.put("image", "home_audio");
        audio.put("enabled", "true");
        list.add(audio);

        HashMap<String, String> video = new HashMap<>();
        video.put("title", getActivity().getResources().getString(R.string.FileVideo).toUpperCase());
        video.put("type", "video");
        video.put("image", "home_video");
        video.put("enabled", "true");
        list.add(video);

        HashMap<String, String> foto = new HashMap<>();
        foto.put("title", getActivity().getResources().getString(R.string.FileImage).toUpperCase());
        foto.put("type", "image");
        foto.put("image", "home_image");
        foto.put("enabled", "true");
        list.add(foto);

        HashMap<String, String> book = new HashMap<>();
        book.put("title", getActivity().getResources().getString(R.string.FileBook).toUpperCase());
        book.put("type", "book");
        book.put("image", "home_book");
        book.put("enabled", "true");
        list.add(book);

        // Ticketo and app tiles are added only when not standalone, which is why the last index
        // moves from 6 to 4.
        if (!JitSDK.getInstance(getActivity()).getIsStandalone()) {
            HashMap<String, String> ticketo = new HashMap<>();
            ticketo.put("title", getActivity().getResources().getString(R.string.FileTicketos).toUpperCase());
            ticketo.put("type", "ticketo");
            ticketo.put("image", "home_ticketo");
            ticketo.put("enabled", "true");
            list.add(ticketo);

            HashMap<String, String> app = new HashMap<>();
            app.put("title", getActivity().getResources().getString(R.string.FileApp).toUpperCase());
            app.put("type", "app");
            app.put("image", "home_app");
            app.put("enabled", "true");
            list.add(app);
        }

        // The all-contents tile is added last in both modes.
        HashMap<String, String> all = new HashMap<>();
        all.put("title", getActivity().getResources().getString(R.string.MyContentsTitle).toUpperCase());
        all.put("type", "allapp");
        all.put("image", "home_contenuti");
        all.put("enabled", "true");
        list.add(all);

        // Hands the refilled list to the adapter, which is needed on later passes because the
        // adapter was built on an earlier pass.
        adapter.setList(list);

        // Analytics are tracked on every view creation, including returns to this screen.
        JitSDK.getInstance(getActivity()).trackAnalytics("mieicontenuti");

        // After a load that found content, the grid shows at once with the lists kept from that
        // load.
        if (!this.loaded) {
            refreshAction();
        } else {
            netLoading.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Shows the loading panel, then loads from the cached file when offline or from the SDK
     * otherwise; either way the content lists are filled through parseContent.
     */
    public void refreshAction() {
        netLoading.setVisibility(View.VISIBLE);
        netLoading.showLoading(getString(R.string.Loading));
        content.setVisibility(View.GONE);

        // With no network receiver the device counts as connected, so the cache is skipped and the
        // SDK is always asked.
        boolean isConnected = true;

        if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null)
            isConnected = JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected();

        // offline: use the cached response if there is one
        Storage storage = new Storage(getActivity());
        // Cache file in internal storage; it is written after each successful online load with a
        // valid reply.
        String MyContentsJSON = storage.getInternalFilesDirectory() + File.separator + "MyContentsJSON.json";
        // The cache is read only when it exists and the device is offline.
        if (storage.isFileExist(MyContentsJSON) && !isConnected) {
            try {
                String json = storage.readTextFile(MyContentsJSON);

                if (json != null) {
                    // Gson turns JSON numbers inside an Object-typed map into Double, which is why
                    // parseApp and parseContent cast ids to Double.
                    HashMap<String, Object> response = new Gson().fromJson(json, new TypeToken<HashMap<String, Object>>() {
                    }.getType());

                    // Accepts the cached reply only if its Result holds all three keys Tags,
                    // AppsFromNotification and Ticketos; otherwise control falls through to the
                    // network request.
                    if (response != null && response.containsKey("Result") && response.get("Result") != null && (((Map<String, Object>) response.get("Result")).containsKey("Tags")) && ((Map<String, Object>) response.get("Result")).containsKey("AppsFromNotification") && ((Map<String, Object>) response.get("Result")).containsKey("Ticketos")) {
                        List<Map<String, Object>> tags = (List<Map<String, Object>>) ((Map<String, Object>) response.get("Result")).get("Tags");
                        List<Map<String, Object>> noti = (List<Map<String, Object>>) ((Map<String, Object>) response.get("Result")).get("AppsFromNotification");
                        List<Map<String, Object>> tick = (List<Map<String, Object>>) ((Map<String, Object>) response.get("Result")).get("Ticketos");

                        parseContent(tags, noti, tick);

                        // Apps are not part of this check, so a reply with only app tags and no
                        // files still shows the empty state and leaves loaded false.
                        if (listAudio.size() <= 0 && listVideo.size() <= 0 && listImages.size() <= 0 && listTexts.size() <= 0 && listTicketos.size() <= 0) {
                            netLoading.showEmpty(getString(R.string.MyContentsEmpty));
                        } else {
                            content.setVisibility(View.VISIBLE);
                            netLoading.setVisibility(View.GONE);

                            loaded = true;
                        }

                        // A usable cache ends the refresh here; a cache that fails the key check
                        // or throws while being parsed falls through to the network request below.
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        // The SDK call starts from a background thread, and each callback moves its view updates
        // to the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Requests the user's properties with the stored JWT; the reply is handled in
                // OnSuccess or OnFailure.
                JitSDK
                        .getInstance(getActivity())
                        .GetProperties(JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                            @Override
                            public void OnSuccess(final ApiResponseDic result) {

                                // If the fragment is no longer attached to an activity, the reply
                                // is dropped and no views are touched.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (Constants.DEBUG)
                                                Log.d(TAG, "GetProperties SUCCESS");

                                            // Same key check as the cache path; a reply that
                                            // passes it is parsed and then written to the cache.
                                            if (result.Result != null && result.Result.containsKey("Result") && result.Result.get("Result") != null && ((Map<String, Object>) result.Result.get("Result")).containsKey("Tags") && ((Map<String, Object>) result.Result.get("Result")).containsKey("AppsFromNotification") && ((Map<String, Object>) result.Result.get("Result")).containsKey("Ticketos")) {

                                                List<Map<String, Object>> tags = (List<Map<String, Object>>) ((Map<String, Object>) result.Result.get("Result")).get("Tags");
                                                List<Map<String, Object>> noti = (List<Map<String, Object>>) ((Map<String, Object>) result.Result.get("Result")).get("AppsFromNotification");
                                                List<Map<String, Object>> tick = (List<Map<String, Object>>) ((Map<String, Object>) result.Result.get("Result")).get("Ticketos");

                                                parseContent(tags, noti, tick);

                                                if (listAudio.size() <= 0 && listVideo.size() <= 0 && listImages.size() <= 0 && listTexts.size() <= 0 && listTicketos.size() <= 0) {
                                                    netLoading.showEmpty(getString(R.string.MyContentsEmpty));
                                                } else {
                                                    content.setVisibility(View.VISIBLE);
                                                    netLoading.setVisibility(View.GONE);

                                                    loaded = true;
                                                }

                                                // Writes the whole reply map, which keeps its
                                                // top-level "Result" key, so the offline path can
                                                // read it back with the same key check. The file is
                                                // written even when no content was found.
                                                JSONObject output = new JSONObject(result.Result);
                                                storage.createFile(MyContentsJSON, output.toString());
                                            } else {
                                                // A successful call whose reply lacks any of the
                                                // three keys shows the empty state and writes no
                                                // cache.
                                                netLoading.showEmpty(getString(R.string.MyContentsEmpty));
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void OnFailure(ApiResponseDic result) {

                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Constants.DEBUG)
                                                Log.d(TAG, "GetProperties ERROR");

                                            // Failure shows the error state; its retry button
                                            // calls refreshAction.
                                            netLoading.showError(getString(R.string.ErrorGeneral));
                                        }
                                    });
                                }
                            }
                        });
            }
        });
    }

    private static final String TAG = JitMyContentsGridFragment.class.getSimpleName();

    /**
     * Fills the shared lists from the three parts of the reply; any part may be null and is then
     * skipped. The lists are appended to, not replaced.
     */
    private void parseContent(List<Map<String, Object>> tags, List<Map<String, Object>> noti, List<Map<String, Object>> tick) {
        if (Constants.DEBUG)
            Log.d(TAG, "GetProperties parseContent");

        if (tags != null) {
            if (Constants.DEBUG) Log.d(TAG, "GetProperties parseContent tags size: " + tags.size());
            for (int i = 0; i < tags.size(); i++) {
                Map<String, Object> tag = tags.get(i);
                // Each tag goes to parseApp, which adds its app and its files.
                parseApp(tag);
            }
        }

        if (noti != null) {
            if (Constants.DEBUG)
                Log.d(TAG, "GetProperties parseContent noti size: " + noti.size());
            for (int i = 0; i < noti.size(); i++) {
                Map<String, Object> tag = noti.get(i);

                // Each notification app is wrapped in a tag of its own, so parseApp can treat it
                // like a real tag: TagId 0 and an Apps list holding just that app.
                HashMap<String, Object> virtualtag = new HashMap<>();
                // Stored as a double to match the Double that parseApp casts TagId to, as for tags
                // parsed from JSON.
                virtualtag.put("TagId", (double) 0);

                List<Map<String, Object>> virtualapps = new ArrayList<>();
                virtualapps.add(tag);

                virtualtag.put("Apps", virtualapps);

                parseApp(virtualtag);
            }
        }

        if (tick != null) {
            if (Constants.DEBUG)
                Log.d(TAG, "GetProperties parseContent tick size: " + tick.size());
            for (int i = 0; i < tick.size(); i++) {
                Map<String, Object> t = tick.get(i);
                // A ticketo needs both text and couponid; entries missing either are dropped.
                if (t.containsKey("text") && t.get("text") != null && t.containsKey("couponid") && t.get("couponid") != null) {
                    String text = t.get("text").toString();
                    // The Double id is cut to an int, for example 42.0 becomes 42; it becomes the
                    // item's Id, its Filename "42" and the end of its coupon URL.
                    int couponid = (int) ((Double) t.get("couponid")).doubleValue();

                    String url = "https://coupons.example/api/ticketo/getcoupon/" + couponid;
                    Content ticketo = new Content(Content.ContentType.ticketo, url, text);
                    ticketo.Id = couponid;
                    ticketo.Filename = "" + couponid;
                    listTicketos.add(ticketo);
                }
            }
        }
    }

    /**
     * Adds one tag's first app to listApps unless an app with the same AppId is already there,
     * then sorts that app's visible files into the per-type lists. Any cast or parse failure is
     * logged in debug builds and drops the rest of the tag.
     */
    @SuppressWarnings("unchecked")
    private void parseApp(Map<String, Object> tag) {
        DateTime now = new DateTime();

        try {
            int tagid = 0;

            // A missing or null TagId leaves 0; the Double cast relies on Gson's number type.
            if (tag.containsKey("TagId") && tag.get("TagId") != null)
                tagid = ((Double) tag.get("TagId")).intValue();

            List<Map<String, Object>> apps = (List<Map<String, Object>>) tag.get("Apps");
            if (apps != null && apps.size() > 0) {
                // Only the first app of a tag is read; further apps in the same tag are ignored.
                Map<String, Object> app = apps.get(0);
                if (app != null) {

                    // A VisibleUntil in the past drops the whole tag: the app is not listed and
                    // none of its files are parsed. A date that cannot be parsed is logged and the
                    // tag is kept.
                    if (app.containsKey("VisibleUntil") && app.get("VisibleUntil") != null) {
                        try {
                            DateTime dt = new DateTime(app.get("VisibleUntil").toString());

                            if (dt.isBeforeNow())
                                return;
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }

                    // A missing AppId leaves 0, so all apps without an id count as one app in the
                    // check below.
                    int appId = 0;
                    if (app.containsKey("AppId") && app.get("AppId") != null)
                        appId = ((Double) app.get("AppId")).intValue();

                    // Scans the tags already listed for one whose first app has the same AppId,
                    // skipping entries without apps or ids.
                    boolean appFound = false;
                    for (int i = 0; i < listApps.size(); i++) {
                        Map<String, Object> e = listApps.get(i);

                        if (e == null || !e.containsKey("Apps")) {
                            continue;
                        }

                        List<Map<String, Object>> existingApps = (List<Map<String, Object>>) e.get("Apps");
                        if (existingApps == null || existingApps.size() <= 0) {
                            continue;
                        }

                        Map<String, Object> existingApp = existingApps.get(0);
                        if (existingApp == null || !existingApp.containsKey("AppId") || existingApp.get("AppId") == null)
                            continue;

                        // The int appId is widened for the comparison with the stored Double, so 7
                        // matches 7.0.
                        if (appId == ((Double) existingApp.get("AppId")).doubleValue()) {
                            appFound = true;
                            break;
                        }
                    }

                    // SET APP
                    if (!appFound) {
                        // The tag map itself is stored, not just the app, since the app tile later
                        // wraps a whole tag under "Result".
                        listApps.add(tag);
                    }

                    // PARSE FILE
                    if (app.containsKey("Files") && app.get("Files") != null) {
                        // Files are parsed whether or not the app was already listed.
                        List<Object> files = (List<Object>) app.get("Files");
                        for (int i = 0; i < files.size(); i++) {

                            try {
                                // Entries that are not JSON objects are skipped.
                                if (!(files.get(i) instanceof Map)) {
                                    continue;
                                }

                                // Each file becomes a Content tagged with its tag id and app id;
                                // it is cast to Gson's map type, and a failed cast only skips that
                                // file.
                                Content c = new Content((LinkedTreeMap<String, Object>) files.get(i), tagid, appId);
                                // Files without a title are dropped.
                                if (c.Title != null) {

                                    // Files outside their visibility window are skipped: not
                                    // visible yet, or already past their end date.
                                    if (c.visibleFromDate != null && c.visibleFromDate.isAfterNow()) {
                                        continue;
                                    }

                                    if (c.visibleTillDate != null && c.visibleTillDate.isBeforeNow()) {
                                        continue;
                                    }

                                    // Content of any other type is dropped.
                                    if (c.Type == Content.ContentType.audio) {
                                        listAudio.add(c);
                                    } else if (c.Type == Content.ContentType.video) {
                                        listVideo.add(c);
                                    } else if (c.Type == Content.ContentType.image) {
                                        listImages.add(c);
                                    } else if (c.Type == Content.ContentType.book) {
                                        listTexts.add(c);
                                    }
                                }
                            } catch (Exception e) {
                                // A bad file is skipped and logged in debug builds; the remaining
                                // files are still parsed.
                                if (Constants.DEBUG)
                                    Log.e(TAG, e.getLocalizedMessage());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure outside the file loop, such as a wrongly typed TagId or Apps, ends parsing
            // of this tag but not the calling loop.
            if (Constants.DEBUG)
                Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Returns to the previous screen by popping the navigation stack; without navigation it does
     * nothing, and any exception from the pop is swallowed.
     */
    public void logoAction() {
        try {
            if (mFragmentNavigation != null) {
                mFragmentNavigation.pop();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
