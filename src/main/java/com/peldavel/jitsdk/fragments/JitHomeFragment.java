/*
 * Drives a home screen that signs the user in on open, then shows scan, NFC, content and logout
 * actions based on login and network state. onCreateView reads credentials and a company id from
 * the arguments, wires the buttons and an embedded web page, and either calls refreshAction, when
 * connected, or goes straight to refreshButtons. refreshAction signs in on a background thread
 * and, on success, hands back to refreshButtons on the UI thread; on failure it pops the fragment.
 * refreshButtons also sends a pending push token and opens a pending notification's content once,
 * then clears that notification so it is not opened again.
 */
package com.peldavel.jitsdk.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.helper.NetworkLoading;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.ProgressView;

import static android.content.pm.PackageManager.FEATURE_NFC;

public class JitHomeFragment extends Fragment {
    /**
     * Callback contract for pushing a fragment onto a navigation stack; the fragment itself
     * navigates through the FragNavController in mFragmentNavigation instead.
     */
    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }

    private static final String TAG = JitHomeFragment.class.getSimpleName();

    /**
     * Taken from the JitSDK singleton in onCreate; stays null if the SDK has none, in which case
     * every push below throws and is swallowed by its surrounding catch, so the button does
     * nothing.
     */
    private FragNavController mFragmentNavigation;
    private View rootView;
    /**
     * Company id as a string; it is parsed with Integer.parseInt for sign-in and appended to the
     * web page query, and a null value skips both.
     */
    private String companyId;
    private String webticUser;
    private String webticPassword;
    private String webticGoogle;
    private String webticFacebook;
    /**
     * Id of a notification whose content should be opened after login; it is cleared after one
     * fetch attempt, whether that fetch succeeds or fails.
     */
    private String userNotification;
    /**
     * Location read as a Parcelable from the arguments and passed unchanged to every sign-in call;
     * it may be null.
     */
    private Location coordinate;
    private ConstraintLayout startView;
    private ConstraintLayout buttonsView;
    /**
     * Panel that refreshButtons shows when there is no network connection, while it hides the
     * scan, logout and info buttons.
     */
    private ConstraintLayout assenteView;
    private ConstraintLayout contentView;
    private NetworkLoading networkLoading;
    private ImageButton backBtn;
    private Button qrcodeBtn;
    private Button barcodeBtn;
    private Button logoutBtn;
    private Button nfcBtn;
    private ImageButton info2Btn;
    private Button continueBtn;
    private Button tagBtn;
    private WebView webView;
    private ProgressView webviewProgress;

    @Override
    public void onStart() {
        super.onStart();
    }

    public JitHomeFragment() {
        // Required empty public constructor
    }

    /**
     * Stores only the int under "instance"; the keys read in onCreateView (companyId, credentials,
     * userNotification, coordinate) are not set here, so without them no sign-in is attempted.
     */
    public static JitHomeFragment newInstance(int instance) {
        JitHomeFragment fragment = new JitHomeFragment();
        Bundle args = new Bundle();
        args.putInt("instance", instance);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The singleton is looked up twice; only a non-null controller is stored, so a prior value
        // is never overwritten with null.
        if ((JitSDK.getInstance(getActivity()).getFragmentNavigation()) != null) {
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        // Forces the host activity to rebuild its menu after this fragment opts out of options
        // menu items, and locks the activity to portrait.
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (Constants.DEBUG) Log.d(TAG, "onCreateView");
        // rootView survives onDestroyView, so a later onCreateView reuses the same inflated
        // hierarchy instead of inflating again; the lookups below still run every time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
        }

        // Arguments are re-read on every view creation; after a notification is handled
        // setArguments(null) is called, so later passes skip this block and keep the current field
        // values.
        if (getArguments() != null) {
            if (Constants.DEBUG) Log.d(TAG, "ARGUMENTS: " + getArguments());
            companyId = getArguments().getString("companyId");
            webticUser = getArguments().getString("webticUser");
            webticPassword = getArguments().getString("webticPassword");
            webticGoogle = getArguments().getString("webticGoogle");
            webticFacebook = getArguments().getString("webticFacebook");
            userNotification = getArguments().getString("userNotification");
            coordinate = getArguments().getParcelable("coordinate");
        }
        startView = (rootView.findViewById(R.id.home_startview));
        buttonsView = (rootView.findViewById(R.id.home_buttons));
        assenteView = (rootView.findViewById(R.id.home_assente));
        contentView = (rootView.findViewById(R.id.home_content));
        networkLoading = (rootView.findViewById(R.id.home_loading));
        backBtn = (rootView.findViewById(R.id.home_back));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is delegated to the activity, which pops this fragment off the navigation
                // stack the same way a failed sign-in does.
                getActivity().onBackPressed();
            }
        });
        qrcodeBtn = (rootView.findViewById(R.id.home_qrcode));
        qrcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String manufacturer = Build.MANUFACTURER;
                    // The scanner implementation depends on the device manufacturer string
                    // (lowercased, substring match): a match opens the Zxing-based fragment,
                    // anything else the default one. Index 0 is passed here, versus 1 for the
                    // barcode button.
                    if (manufacturer != null && manufacturer.toLowerCase().contains("huawei")) {
                        mFragmentNavigation.push(JitBarcodeZxingFragment.newInstance(0));
                    } else {
                        mFragmentNavigation.push(JitBarcodeFragment.newInstance(0));
                    }
                } catch (Exception e) {}
            }
        });

        barcodeBtn = (rootView.findViewById(R.id.home_barcode));
        barcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String manufacturer = Build.MANUFACTURER;
                    if (manufacturer != null && manufacturer.toLowerCase().contains("huawei")) {
                        mFragmentNavigation.push(JitBarcodeZxingFragment.newInstance(1));
                    } else {
                        mFragmentNavigation.push(JitBarcodeFragment.newInstance(1));
                    }
                } catch (Exception e) {}
            }
        });

        nfcBtn = (rootView.findViewById(R.id.home_nfc));
        nfcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Pushed unconditionally on click; refreshButtons makes this button visible
                    // only when the device reports NFC and the network is connected.
                    mFragmentNavigation.push(JitNfcFragment.newInstance(0));
                } catch (Exception e) {}
            }
        });

        logoutBtn = (rootView.findViewById(R.id.home_logout));
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutAction();
            }
        });

        info2Btn = (rootView.findViewById(R.id.home_info2));
        info2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the start panel again even after continueAction has marked the first run
                // as done.
                startAction();
            }
        });

        continueBtn = (rootView.findViewById(R.id.home_continue));
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continueAction();
            }
        });

        tagBtn = (rootView.findViewById(R.id.home_contenuti));
        tagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the user's saved contents screen, index 0, through the same
                    // controller, with errors ignored.
                    mFragmentNavigation.push(JitMyContentsFragment.newInstance(0));
                } catch (Exception e) {}
            }
        });

        webView = (rootView.findViewById(R.id.home_webview));
        webviewProgress = (rootView.findViewById(R.id.home_webview_progress));
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled because the embedded page is rendered inside the
        // app; the transparent background lets the layout behind it show through.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress view is shown from page start to page finish; both checks guard
                // against a missing view id in the layout.
                if (webviewProgress != null) webviewProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webviewProgress != null) webviewProgress.setVisibility(View.GONE);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true for every request means link clicks never navigate the WebView,
                // so it stays on the initial page; this override only receives calls on API 24 and
                // up.
                return true;
            }
        });
        // Without a company id the WebView is left blank rather than loaded with an incomplete
        // query.
        if (companyId != null) {
            webView.loadUrl("https://vendor.example/wherearetag.html?companyid=" + companyId);
        }

        // The intro panel is visible only while the SDK's first-run flag is still set;
        // continueAction clears that flag.
        if (!JitSDK.getInstance(getActivity()).getIsFirst()) {
            startView.setVisibility(View.GONE);
        } else {
            startView.setVisibility(View.VISIBLE);
        }
        // Offline, no sign-in is attempted; refreshButtons then uses whatever login state the SDK
        // already holds and shows the offline panel.
        if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
            refreshAction();
        } else {
            refreshButtons();
        }
        // Reports a "home" screen view each time the view is created, including recreations that
        // reuse rootView.
        JitSDK.getInstance(getActivity()).trackAnalytics("home");
        return rootView;
    }

    private void refreshAction() {
        // Content is hidden behind the loading overlay until a sign-in outcome arrives or no
        // credentials are available.
        contentView.setVisibility(View.GONE);
        networkLoading.setVisibility(View.VISIBLE);
        networkLoading.showLoading(getActivity().getString(R.string.Loading));
        // The sign-in path is picked in a fixed order: Facebook token first, then Google token,
        // then user and password. If none of these sets is complete, the content view is shown
        // again at once.
        if (webticFacebook != null && companyId != null) {
            // AsyncTask.execute runs the Runnable on the shared serial executor, so this sign-in
            // queues behind any other AsyncTask work in the process.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The user value goes along with the Facebook token; parseInt runs on the
                    // background thread, so a non-numeric companyId throws there rather than on
                    // the UI thread.
                    JitSDK.getInstance(getActivity()).SigninWebticFacebook(webticUser, webticFacebook, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {
                        @Override
                        public void OnSuccess(ApiResponse response) {
                            // The callback thread is not known here, so UI changes are posted with
                            // runOnUiThread; a null activity means the fragment was detached and
                            // the result is dropped.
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
                        public void OnFailure(ApiResponse response) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed sign-in leaves the screen by popping this
                                        // fragment instead of showing an error.
                                        getActivity().onBackPressed();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else if (webticGoogle != null && companyId != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Same flow as the Facebook branch, using the Google token as the credential.
                    JitSDK.getInstance(getActivity()).SigninWebticGoogle(webticUser, webticGoogle, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {
                        @Override
                        public void OnSuccess(ApiResponse response) {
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
                        public void OnFailure(ApiResponse response) {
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
        } else if (webticUser != null && webticPassword != null && companyId != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Plain user and password sign-in, reached only when neither token is present,
                    // for example Facebook null, Google null, user and password both set.
                    JitSDK.getInstance(getActivity()).SigninWebtic(webticUser, webticPassword, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {
                        @Override
                        public void OnSuccess(ApiResponse response) {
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
                        public void OnFailure(ApiResponse response) {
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
        } else {
            // No complete credential set: the buttons are laid out from the current login state.
            contentView.setVisibility(View.VISIBLE);
            networkLoading.setVisibility(View.GONE);
            refreshButtons();
        }
    }

    public void logoutAction() {
        try {
            // An anonymous Builder subclass supplies the button behavior; only the positive action
            // changes any state.
            final SimpleDialog.Builder dialog = new SimpleDialog.Builder(R.style.SimpleDialog) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    super.onPositiveActionClicked(fragment);
                    try {
                        // Preferences file name is the app name with spaces removed, for example
                        // "My App" becomes "MyApp", and it must match the name used wherever the
                        // token is stored.
                        String appName = getActivity().getString(R.string.app_name).replace(" ", "");
                        SharedPreferences prefs = getActivity().getSharedPreferences(appName, Context.MODE_PRIVATE);
                        if (prefs.contains("JitSDK.userToken"))
                            prefs.edit().remove("JitSDK.userToken").apply();
                        // Clearing the stored token, the logged flag and the JWT together means
                        // the next refreshButtons hides buttonsView and the next sign-in starts
                        // from nothing.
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
            dialog.message(getString(R.string.LogoutSure))
                    .title(getString(R.string.Confirm))
                    .positiveAction(getString(R.string.Ok))
                    .negativeAction(getString(R.string.Cancel));
            DialogFragment fragment = DialogFragment.newInstance(dialog);
            // Uses getFragmentManager, the manager hosting this fragment; any exception while
            // building or showing the dialog is ignored.
            fragment.show(getFragmentManager(), null);
        } catch (Exception e) {}
    }

    public void startAction() {
        try {
            startView.setVisibility(View.VISIBLE);
        } catch (Exception e) {}
    }

    public void continueAction() {
        try {
            // Persists that the intro has been seen through the SDK, so onCreateView hides
            // startView from then on.
            JitSDK.getInstance(getActivity()).setIsFirst(false);
            startView.setVisibility(View.GONE);
        } catch (Exception e) {}
    }

    public void refreshButtons() {
        // Work is posted to the UI thread so this can be called from background callbacks; when
        // already on the UI thread runOnUiThread runs it at once.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Everything below applies only to a logged-in user; otherwise the whole
                        // buttons panel is hidden.
                        if (JitSDK.getInstance(getActivity()).getIsLogged()) {
                            // A pending push token is sent with the current JWT; it is cleared
                            // only on success, so a failure leaves it to be retried on the next
                            // refresh.
                            if (JitSDK.getInstance(getActivity()).getFirebaseToken() != null) {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        JitSDK.getInstance(getActivity()).UpdatePushToken(JitSDK.getInstance(getActivity()).getFirebaseToken(), JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListener() {
                                            @Override
                                            public void OnSuccess(ApiResponse response) {
                                                JitSDK.getInstance(getActivity()).setFirebaseToken(null);
                                            }

                                            @Override
                                            public void OnFailure(ApiResponse response) {}
                                        });
                                    }
                                });
                            }
                            buttonsView.setVisibility(View.VISIBLE);
                            // NFC needs both the hardware feature and a live connection; otherwise
                            // the button is hidden.
                            if (getActivity().getPackageManager() != null && getActivity().getPackageManager().hasSystemFeature(FEATURE_NFC) && JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
                               nfcBtn.setVisibility(View.VISIBLE);
                            } else {
                               nfcBtn.setVisibility(View.GONE);
                            }
                            if (userNotification != null) {
                                if (Constants.DEBUG && userNotification != null) {
                                    Log.d(TAG, "USERNOTIFICATION: " + userNotification);
                                }
                                // The Handler is created inside the UI-thread Runnable, so it uses
                                // the main looper; the 300 ms delay comes before the background
                                // fetch is started.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                JitSDK.getInstance(getActivity()).GetNotificationsContent(userNotification, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                                                    @Override
                                                    public void OnSuccess(final ApiResponseDic result) {
                                                        if (getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        // Content opens only when the response map holds a
                                                                        // non-null "Result" entry; the whole map is handed
                                                                        // to JitContentFragment.
                                                                        if (result.Result != null && result.Result.get("Result") != null) {
                                                                            mFragmentNavigation.push(JitContentFragment.newInstance(result.Result, true, null, false, null));
                                                                        }
                                                                        // Clearing the field and the arguments makes the
                                                                        // notification a one-shot: later refreshes and view
                                                                        // recreations will not fetch it again.
                                                                        userNotification = null;
                                                                        setArguments(null);
                                                                    } catch (Exception e) {}
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void OnFailure(ApiResponseDic response) {
                                                        // Failure clears the same state, but on the callback
                                                        // thread rather than the UI thread, and without
                                                        // checking that the activity is still attached.
                                                        userNotification = null;
                                                        setArguments(null);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }, 300);
                            }
                            // Connectivity is checked again here, so a connection lost after
                            // sign-in still switches to the offline panel and hides scan, logout
                            // and info.
                            if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
                                assenteView.setVisibility(View.GONE);
                                qrcodeBtn.setVisibility(View.VISIBLE);
                                barcodeBtn.setVisibility(View.VISIBLE);
                                logoutBtn.setVisibility(View.VISIBLE);
                                info2Btn.setVisibility(View.VISIBLE);
                            } else {
                                assenteView.setVisibility(View.VISIBLE);
                                qrcodeBtn.setVisibility(View.GONE);
                                barcodeBtn.setVisibility(View.GONE);
                                logoutBtn.setVisibility(View.GONE);
                                info2Btn.setVisibility(View.GONE);
                            }
                        } else {
                            buttonsView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {}
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Only calls super; rootView and the other view fields are not released, which is what
        // lets onCreateView reuse the inflated hierarchy.
        super.onDestroyView();
    }
}
