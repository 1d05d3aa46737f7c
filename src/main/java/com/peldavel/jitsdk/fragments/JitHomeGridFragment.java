/*
 * Builds a home screen of four action tiles in a two-column grid, and decides which tiles are
 * enabled from the login state, connectivity, an optional list of allowed tile types passed in the
 * arguments, and the device's NFC support. onCreateView reads the arguments and rebuilds the
 * master rows in list. It then wires the buttons and an embedded page, and either signs in through
 * refreshAction when online or goes straight to refreshButtons. refreshButtons recomputes each
 * row's enabled flag, copies the rows into listSorted with enabled tiles first, and notifies the
 * adapter, which renders listSorted. Tapping an enabled tile pushes another screen through the
 * navigation controller taken from the SDK singleton in onCreate.
 */
package com.peldavel.jitsdk.fragments;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.adapter.HomeGridAdapter;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.helper.NetworkLoading;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Views, rows and the adapter live in fields that outlast a single view: rootView and adapter are
 * built once, and later onCreateView calls reuse them, so the views keep their listeners and
 * visibility between visits.
 */
public class JitHomeGridFragment extends Fragment {

    private final static String TAG = JitHomeGridFragment.class.getSimpleName();

    /**
     * Assigned only in onCreate. Every tile tap, the notification jump and the contents jump push
     * through it, and the surrounding try blocks swallow anything the push throws.
     */
    private FragNavController mFragmentNavigation;

    private View rootView;

    /**
     * These are copied from the arguments on each onCreateView. refreshAction picks a sign-in call
     * by which ones are non-null. companyId is parsed as an int for every sign-in and is also
     * appended to the embedded page's address.
     */
    private String companyId, webticUser, webticPassword, webticGoogle, webticFacebook, userNotification;
    private Location coordinate;
    /**
     * When true, refreshButtons pushes the contents screen once and then resets it. The matching
     * argument key is removed after reading, so a recreated view does not jump again.
     */
    private boolean toContenuti;

    /**
     * These are the master rows, one map per tile with title, type, image and enabled keys, always
     * in the order qrcode, barcode, nfc, contents.
     */
    private ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
    /**
     * This holds the adapter's data: the same row objects as list, reordered so enabled rows come
     * first, and rebuilt from scratch on each logged-in refreshButtons pass.
     */
    private ArrayList<HashMap<String,String>> listSorted = new ArrayList<HashMap<String,String>>();
    /**
     * These are the tile types the caller allows. When the list is non-empty and the device is
     * online, it alone decides which tiles are enabled.
     */
    private ArrayList<String> buttons = new ArrayList<String>();

    private ConstraintLayout startView, assenteView, contentView;
    private LinearLayout buttonsView;
    private ImageButton backBtn, info2Btn;
    private Button logoutBtn, continueBtn;
    private ProgressView webviewProgress;
    private WebView webView;
    private NetworkLoading networkLoading;

    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private HomeGridAdapter adapter;

    /**
     * Stays false until the first onCreateView finishes; it gates the intro view below.
     */
    private boolean loaded = false;

    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so all input has to
     * arrive through the arguments bundle.
     */
    public JitHomeGridFragment() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The bundle it builds holds only the instance key. Every field read in onCreateView stays
     * null or false unless the caller adds those keys too.
     */
    public static JitHomeGridFragment newInstance(int instance) {
        JitHomeGridFragment fragment = new JitHomeGridFragment();
        Bundle args = new Bundle();
        args.putInt("instance", instance);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes the navigation controller from the SDK singleton. If the singleton has none, the field
     * keeps its earlier value, which is null for a new fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null)
            this.mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Drops this fragment's menu items, asks the activity to rebuild its menu, and locks the
        // screen to portrait while this view is created.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (Constants.DEBUG) Log.d(TAG, "onCreateView");

        // Inflating only once means a return to this screen reuses the same hierarchy, including
        // the intro view's visibility and the recycler's setup.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_homegrid, container, false);

        if (getArguments() != null) {
            if (Constants.DEBUG) Log.d(TAG, "ARGUMENTS: " + getArguments());
            companyId = getArguments().getString("companyId");
            webticUser = getArguments().getString("webticUser");
            webticPassword = getArguments().getString("webticPassword");
            webticGoogle = getArguments().getString("webticGoogle");
            webticFacebook = getArguments().getString("webticFacebook");
            userNotification = getArguments().getString("userNotification");
            // A null or empty list means the caller sets no restriction, and refreshButtons then
            // falls back to the NFC hardware check.
            buttons = getArguments().getStringArrayList("homeButtons");
            coordinate = getArguments().getParcelable("coordinate");
            toContenuti = getArguments().getBoolean("fromYorcodeToContenuti", false);
            // The argument block runs again on each view creation, so removing the key makes the
            // next read return the default false.
            getArguments().remove("fromYorcodeToContenuti");
        }

        startView = rootView.findViewById(R.id.home_startview);

        buttonsView = rootView.findViewById(R.id.home_buttons);
        assenteView = rootView.findViewById(R.id.home_assente);
        contentView = rootView.findViewById(R.id.home_content);
        networkLoading = rootView.findViewById(R.id.home_loading);

        backBtn = rootView.findViewById(R.id.home_back);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Adapter, grid and spacing are set up once. The reused rootView's recycler already
        // carries them, and adding the decoration a second time would add its offsets twice.
        if (adapter == null) {
            adapter = new HomeGridAdapter(getActivity(), listSorted);
            adapter.setGridActionClickListener(new HomeGridAdapter.OnItemActionClickListener() {

                @Override
                public void onClick(View view) {

                    // The position comes from the recycler and is looked up through the adapter,
                    // which was built over listSorted, so it indexes the sorted order rather than
                    // list.
                    int itemPosition = recyclerView.getChildAdapterPosition(view);
                    HashMap<String,String> row = adapter.getItem(itemPosition);
                    if (row != null) {

                        // Disabled tiles stay visible in the grid but ignore taps.
                        if (row.containsKey("enabled") && row.get("enabled").equals("false")) {
                            return;
                        }

                        if (row.containsKey("type")) {

                            String type = row.get("type");
                            // qrcode and barcode open a scanner screen with mode 0 and 1
                            // respectively. When the lower-cased manufacturer string contains the
                            // checked text, the Zxing-based fragment is used instead of the
                            // default one.
                            if (type.equals("qrcode")) {
                                try {
                                    String manufacturer = Build.MANUFACTURER;
                                    if (manufacturer != null && manufacturer.toLowerCase().contains("huawei"))
                                        mFragmentNavigation.push(JitBarcodeZxingFragment.newInstance(0));
                                    else
                                        mFragmentNavigation.push(JitBarcodeFragment.newInstance(0));
                                } catch (Exception e ) {}
                            }
                            else if (type.equals("barcode")) {
                                try {
                                    String manufacturer = Build.MANUFACTURER;
                                    if (manufacturer != null && manufacturer.toLowerCase().contains("huawei"))
                                        mFragmentNavigation.push(JitBarcodeZxingFragment.newInstance(1));
                                    else
                                        mFragmentNavigation.push(JitBarcodeFragment.newInstance(1));
                                } catch (Exception e) {}
                            }
                            else if (type.equals("nfc")) {
                                // nfc and contents each push their own screen; any other type does
                                // nothing.
                                try {
                                    mFragmentNavigation.push(JitNfcFragment.newInstance(0));
                                } catch (Exception e) {}
                            }
                            else if (type.equals("contents")) {
                                try {
                                    mFragmentNavigation.push(JitMyContentsGridFragment.newInstance(0));
                                } catch (Exception e) {}
                            }
                        }
                    }
                }
            });

            // The two columns here match the position % 2 and position < 2 arithmetic in the
            // decoration below.
            layoutManager = new GridLayoutManager(getActivity(), 2);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);

            recyclerView = rootView.findViewById(R.id.home_recyclerview);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // A view that is not bound to an adapter position yields NO_POSITION, which is
                    // -1, and falls through to the zero-offset branch.
                    int position = parent.getChildAdapterPosition(view);

                    // The dimension, already in pixels, is the gap used for every side below.
                    int margin = (int) getActivity().getResources().getDimension(R.dimen.margin_verysmall);

                    if (position >= 0) {
                        // two columns: split the inner gap evenly between neighbours
                        int column = position % 2;
                        // With a margin of 8, column 0 gets left 8 and right 4, and column 1 gets
                        // left 4 and right 8. The two sides meeting in the middle add up to 8, the
                        // same as the outer edges.
                        outRect.left = margin -  column * margin / 2;
                        outRect.right = (column + 1) * margin / 2;

                        // Only the first row gets a top margin. Every later row is spaced by the
                        // bottom margin of the row above, so the vertical gaps also equal it.
                        if (position < 2)
                            outRect.top = margin;

                        outRect.bottom = margin;
                    }
                    else {
                        // Views without a position get no spacing at all.
                        outRect.left = 0;
                        outRect.right = 0;
                        outRect.top = 0;
                        outRect.bottom = 0;
                    }
                }
            });
        }
		
        // Clearing first keeps list at exactly four rows when the view is recreated. The rows are
        // rebuilt below with enabled reset to true, and refreshButtons later overwrites that flag.
        list.clear();

        // title is the localized string upper-cased. type drives both the tap handling above and
        // the enabling rules in refreshButtons.
        HashMap qrcodeRow = new HashMap();
        qrcodeRow.put("title", getActivity().getResources().getString(R.string.HomeQRCode).toUpperCase());
        qrcodeRow.put("type", "qrcode");
        qrcodeRow.put("image", "home_qrcode");
        qrcodeRow.put("enabled", "true");
        list.add(qrcodeRow);

        HashMap barRow = new HashMap();
        barRow.put("title", getActivity().getResources().getString(R.string.HomeBarcode).toUpperCase());
        barRow.put("type", "barcode");
        barRow.put("image", "home_barcode");
        barRow.put("enabled", "true");
        list.add(barRow);

        HashMap nfcRow = new HashMap();
        nfcRow.put("title", getActivity().getResources().getString(R.string.HomeNfc).toUpperCase());
        nfcRow.put("type", "nfc");
        nfcRow.put("image", "home_nfc");
        nfcRow.put("enabled", "true");
        list.add(nfcRow);

        HashMap contRow = new HashMap();
        contRow.put("title", getActivity().getResources().getString(R.string.HomeTag).toUpperCase());
        contRow.put("type", "contents");
        contRow.put("image", "home_contenuti");
        contRow.put("enabled", "true");
        list.add(contRow);

        // The adapter displays listSorted. The rows just built reach the grid only when
        // refreshButtons copies them across.
        adapter.setList(listSorted);

        logoutBtn = rootView.findViewById(R.id.home_logout);
        logoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                logoutAction();
            }
        });

        // The info button brings the intro view back, and the continue button hides it again.
        info2Btn = rootView.findViewById(R.id.home_info2);
        info2Btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startAction();
            }
        });

        continueBtn = rootView.findViewById(R.id.home_continue);
        continueBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                continueAction();
            }
        });

        webView = rootView.findViewById(R.id.home_webview);
        webviewProgress = rootView.findViewById(R.id.home_webview_progress);

        WebSettings settings = webView.getSettings();
        // Script and DOM storage are turned on for the embedded page.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A transparent background lets the layout behind the page show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (webviewProgress != null)
                    webviewProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webviewProgress != null)
                    webviewProgress.setVisibility(View.GONE);
            }

            // Returning true stops the WebView from following any link, so it stays on the page
            // loaded below.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });
        // The page is loaded only when a company id was passed in. Without one, the WebView stays
        // empty.
        if (companyId != null) {
            webView.loadUrl("https://vendor.example/wherearetag.html?companyid=" + companyId);
        }

        // Only the first view creation forces the intro view visible. Later creations keep
        // whatever visibility continueAction or startAction last set.
        if (!loaded)
            startView.setVisibility(View.VISIBLE);

        loaded = true;

        // Online, the screen signs in again before drawing the tiles. Offline, it goes straight to
        // refreshButtons, which for a logged-in user enables only the contents tile.
        if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected())
            refreshAction();
        else
            refreshButtons();

        // Reports a "home" view to the SDK's analytics each time the view is created.
        JitSDK.getInstance(getActivity()).trackAnalytics("home");

        return rootView;
    }

    /**
     * Three branches are checked in order, and each needs companyId: the two token-based sign-ins,
     * which also pass webticUser even when it is null, and then user plus password. The first
     * branch whose fields are set wins. Each call runs on a background thread through
     * AsyncTask.execute, and its listener hops back to the UI thread before touching views.
     */
    private void refreshAction() {

        contentView.setVisibility(View.GONE);
        networkLoading.setVisibility(View.VISIBLE);
        networkLoading.showLoading(getActivity().getString(R.string.Loading));

        // The loading view shown above is hidden by OnSuccess, or at once when no credential set
        // is complete. OnFailure leaves this screen through onBackPressed.
        if (webticFacebook != null && companyId != null) {

            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {

                    JitSDK.getInstance(getActivity()).SigninWebticFacebook(webticUser, webticFacebook, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {

                        @Override
                        public void OnSuccess(ApiResponse apiResponse) {

                            // getActivity() returns null once the fragment is detached, so a reply
                            // that arrives late is dropped instead of touching views.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        contentView.setVisibility(View.VISIBLE);
                                        networkLoading.setVisibility(View.GONE);
                                        refreshButtons();
                                    }
                                });
                            }
                        }

                        @Override
                        public void OnFailure(ApiResponse apiResponse) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // A failed sign-in leaves the home screen by simulating
                                        // the Back key.
                                        getActivity().onBackPressed();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
        else {

            if (webticGoogle != null && companyId != null) {

                AsyncTask.execute(new Runnable() {

                    @Override
                    public void run() {

                        JitSDK.getInstance(getActivity()).SigninWebticGoogle(webticUser, webticGoogle, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {

                            @Override
                            public void OnSuccess(ApiResponse apiResponse) {

                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            contentView.setVisibility(View.VISIBLE);
                                            networkLoading.setVisibility(View.GONE);
                                            refreshButtons();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void OnFailure(ApiResponse apiResponse) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            getActivity().onBackPressed();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
            else {

                // This is the password fallback, reached only when neither token field is set.
                if (webticUser != null && webticPassword != null && companyId != null) {

                    AsyncTask.execute(new Runnable() {

                        @Override
                        public void run() {

                            JitSDK.getInstance(getActivity()).SigninWebtic(webticUser, webticPassword, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {

                                @Override
                                public void OnSuccess(ApiResponse apiResponse) {

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                contentView.setVisibility(View.VISIBLE);
                                                networkLoading.setVisibility(View.GONE);
                                                refreshButtons();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void OnFailure(ApiResponse apiResponse) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                getActivity().onBackPressed();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
                else {
                    // No complete credential set: nothing to sign in with, so the screen shows
                    // the tiles for the current login state.
                    contentView.setVisibility(View.VISIBLE);
                    networkLoading.setVisibility(View.GONE);
                    refreshButtons();
                }
            }
        }
    }

    /**
     * Wraps its work in runOnUiThread, so the sign-in listeners can call it safely, and does
     * nothing while detached. For a logged-in user it uploads any pending push token, schedules
     * the pending notification, recomputes the enabled flags and re-sorts the rows. For a
     * logged-out user it only hides the button bar. The contents jump at the end runs in both
     * cases.
     */
    public void refreshButtons() {

        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        if (JitSDK.getInstance(getActivity()).getIsLogged()) {

                            // A stored push token is sent with the user's JWT and cleared only on
                            // success. A failed upload keeps it, so the next refresh sends it
                            // again.
                            if (JitSDK.getInstance(getActivity()).getFirebaseToken() != null) {
                                AsyncTask.execute(new Runnable() {

                                    @Override
                                    public void run() {

                                        JitSDK.getInstance(getActivity()).UpdatePushToken(JitSDK.getInstance(getActivity()).getFirebaseToken(), JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListener() {

                                            @Override
                                            public void OnSuccess(ApiResponse apiResponse) {
                                                JitSDK.getInstance(getActivity()).setFirebaseToken(null);
                                            }

                                            @Override
                                            public void OnFailure(ApiResponse apiResponse) {
                                            }
                                        });
                                    }
                                });
                            }

                            buttonsView.setVisibility(View.VISIBLE);

                            // A notification id from the arguments opens its content screen after
                            // a delay. Once the reply arrives, the id and all the fragment's
                            // arguments are cleared, so a later onCreateView skips the argument
                            // block and the fields keep their current values.
                            if (userNotification != null) {

                                if (Constants.DEBUG && userNotification != null) Log.d(TAG, "USERNOTIFICATION: " + userNotification);

                                // new Handler() binds to the looper of the current thread, here
                                // the UI thread because this code runs inside runOnUiThread. The
                                // 300 ms delay passes before the network request starts.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        AsyncTask.execute(new Runnable() {

                                            @Override
                                            public void run() {

                                                JitSDK.getInstance(getActivity()).GetNotificationsContent(userNotification, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {

                                                    @Override
                                                    public void OnSuccess(final ApiResponseDic apiResponse) {

                                                        if (getActivity() != null) {

                                                            getActivity().runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {

                                                                    try {
                                                                        // The content screen opens only when the reply's
                                                                        // Result map holds a non-null "Result" entry, but
                                                                        // the id is cleared either way.
                                                                        if (apiResponse.Result != null && apiResponse.Result.get("Result") != null)
                                                                            mFragmentNavigation.push(JitContentFragment.newInstance(apiResponse.Result, true, null, false, null));

                                                                        userNotification = null;
                                                                        setArguments(null);
                                                                    } catch (Exception e) {}
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void OnFailure(ApiResponseDic apiResponse) {
                                                        userNotification = null;
                                                        setArguments(null);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }, 300);
                            }

                            // Connectivity is checked again here, so this method applies the
                            // online or offline rules on its own, whichever path called it.
                            if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {

                                assenteView.setVisibility(View.GONE);

                                // With a caller list, a tile is enabled exactly when its type
                                // appears in the list. For example, buttons [qrcode, nfc] enables
                                // qrcode and nfc and disables barcode and contents, so the grid
                                // reads qrcode, nfc, barcode, contents. NFC hardware is not
                                // checked in this branch.
                                if (buttons != null && buttons.size() > 0) {

                                    for (int i = 0; i < list.size(); i++) {

                                        HashMap row = list.get(i);
                                        if (row.containsKey("type") && buttons.contains(row.get("type"))) {
                                            row.remove("enabled");
                                            row.put("enabled", "true");
                                        }
                                        else {
                                            row.remove("enabled");
                                            row.put("enabled", "false");
                                        }
                                    }

                                }
                                else {

                                    // Without a caller list, every tile is enabled except nfc,
                                    // which follows the device's NFC feature flag.
                                    for (int i = 0; i < list.size(); i++) {

                                        HashMap row = list.get(i);

                                        if (row.containsKey("type") && ((String) row.get("type")).equals("nfc")) {

                                            if (getActivity().getPackageManager() != null && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                                                row.remove("enabled");
                                                row.put("enabled", "true");
                                            } else {
                                                row.remove("enabled");
                                                row.put("enabled", "false");
                                            }
                                        } else {
                                            row.remove("enabled");
                                            row.put("enabled", "true");
                                        }
                                    }
                                }

                                // The logout and info buttons appear only while online.
                                logoutBtn.setVisibility(View.VISIBLE);
                                info2Btn.setVisibility(View.VISIBLE);
                            }
                            else {

                                // Offline, only the contents tile stays enabled, and the logout
                                // and info buttons are hidden.
                                assenteView.setVisibility(View.VISIBLE);

                                for (int i = 0; i < list.size(); i++) {

                                    HashMap row = list.get(i);
                                    if (row.containsKey("type") && ((String) row.get("type")).equals("contents")) {
                                        row.remove("enabled");
                                        row.put("enabled", "true");
                                    }
                                    else {
                                        row.remove("enabled");
                                        row.put("enabled", "false");
                                    }
                                }

                                logoutBtn.setVisibility(View.GONE);
                                info2Btn.setVisibility(View.GONE);
                            }

                            // enabled entries first, disabled ones after
                            listSorted.clear();

                            // Two passes keep the original order within each group. For example, a
                            // device without NFC and no caller list gives qrcode, barcode,
                            // contents, nfc. A row whose enabled value is neither "true" nor
                            // "false" would match neither pass, but the rows built in onCreateView
                            // always carry one of the two.
                            for (int i = 0; i < list.size(); i++) {

                                HashMap row = list.get(i);
                                if (row.containsKey("enabled") && ((String) row.get("enabled")).equals("true")) {
                                    listSorted.add(row);
                                }
                            }

                            for (int i = 0; i < list.size(); i++) {

                                HashMap row = list.get(i);
                                if (row.containsKey("enabled") && ((String) row.get("enabled")).equals("false")) {
                                    listSorted.add(row);
                                }
                            }

                            if (adapter != null)
                                adapter.notifyDataSetChanged();

                        }
                        else
                            buttonsView.setVisibility(View.GONE);

                    } catch (Exception e) {}

                    // This runs after the tiles are set, whether or not the user is logged in.
                    // toContenuti is reset only if the push does not throw, so a failed push
                    // leaves it set for the next refresh.
                    if (toContenuti) {
                        try {
                            mFragmentNavigation.push(JitMyContentsAppFragment.newInstance(null));
                            toContenuti = false;
                        } catch (Exception e) {}
                    }
                }
            });
        }
    }

    /**
     * Asks for confirmation in a dialog. On OK it removes the stored user token, marks the SDK as
     * logged out, clears its JWT and goes back. Cancel only dismisses the dialog.
     */
    public void logoutAction() {

        try {
            SimpleDialog.Builder dlgBuilder = new SimpleDialog.Builder(R.style.SimpleDialog) {

                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    super.onPositiveActionClicked(fragment);
                    try {
                        String appName = getActivity().getString(R.string.app_name);
                        appName = appName.replace(" ", "");
                        // The preferences file is named after the app name with its spaces
                        // stripped, so "My App" becomes "MyApp". The token key is removed only if
                        // that file holds it.
                        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(appName, getActivity().MODE_PRIVATE);
                        if (sharedPrefs.contains("JitSDK.userToken")) {
                            sharedPrefs.edit().remove("JitSDK.userToken").apply();
                        }

                        // The login flag and JWT are cleared even when no stored token was found.
                        JitSDK.getInstance(getActivity()).setIsLogged(false);
                        JitSDK.getInstance(getActivity()).setUserJwt(null);

                        getActivity().onBackPressed();

                    } catch (Exception e) {}
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    super.onNegativeActionClicked(fragment);
                }
            };

            dlgBuilder.message(getString(R.string.LogoutSure)).title(getString(R.string.Confirm)).positiveAction(getString(R.string.Ok)).negativeAction(getString(R.string.Cancel));

            DialogFragment fragment = DialogFragment.newInstance(dlgBuilder);
            fragment.show(getFragmentManager(), null);

        } catch (Exception e) {}
    }

    /**
     * Shows the intro overlay again; it stays until continueAction hides it.
     */
    public void startAction() {
        try {
            startView.setVisibility(View.VISIBLE);
        } catch (Exception e) {}
    }

    /**
     * Marks the intro as seen through the SDK flag and hides the overlay. That flag is not read
     * anywhere in this class.
     */
    public void continueAction() {
        try {
            JitSDK.getInstance(getActivity()).setIsFirst(false);
            startView.setVisibility(View.GONE);
        } catch (Exception e) {}
    }

    /**
     * Nothing is released here; rootView, the adapter and the rows stay in fields for the next
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
