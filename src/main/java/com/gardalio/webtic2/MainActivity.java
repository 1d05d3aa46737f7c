/*
 * Runs the main screen: it builds a bottom tab bar of container fragments and picks the starting
 * tab from the launch Intent's deep link, push extras or the saved home tab. onCreate also starts
 * the optional services that Constants flags switch on: an interstitial ad, one-shot location
 * fixes, JitSDK network and token forwarding, the ABEngine Wi-Fi service, in-app update prompts
 * and a rating dialog. Shared state such as push data, ad pages and coordinates is written to the
 * MyStateManager taken from the DataManager application. Public methods start Facebook and Google
 * login, whose results return through onActivityResult, and hide or show the tab bar. Back presses
 * pop the current tab's fragment stack before the activity exits.
 */
package com.gardalio.webtic2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.CinemaContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.FilmContainerFragment;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.PromoContainerFragment;
import com.gardalio.helper.TicketsContainerFragment;
import com.gardalio.helper.WebticContainerFragment;
import com.gardalio.helper.YorCodeContainerFragment;
import com.gardalio.helper.api.APIMobileADVPage;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dradalor.airbi.ABEngine;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.network.NetworkChangeReceiver;
import com.sanojpunchihewa.updatemanager.UpdateManager;
import com.thefinestartist.finestwebview.FinestWebView;
import com.yayandroid.locationmanager.LocationBaseActivity;
import com.yayandroid.locationmanager.LocationConfiguration;
import com.yayandroid.locationmanager.LocationManager;
import com.yayandroid.locationmanager.ProviderType;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Extending LocationBaseActivity supplies getLocation, which reads getLocationConfiguration and
 * reports back through onLocationChanged and onLocationFailed. The listener interface delivers
 * JitSDK network changes to onNetworkAvailable and onNetworkUnavailable.
 */
public class MainActivity extends LocationBaseActivity implements NetworkChangeReceiver.NetworkStateReceiverListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    // tabs
    private static final String TAG_1 = "tab1";
    /**
     * These tags, together with TAG_1 above, also serve as fragment tags, because FragmentTabHost
     * adds each tab's fragment under its tab tag. onBackPressed relies on this to find the current
     * container fragment.
     */
    private static final String TAG_2 = "tab2";
    private static final String TAG_3 = "tab3";
    private static final String TAG_4 = "tab4";
    private static final String TAG_5 = "tab5";
    private static final String TAG_6 = "tab6";


    /**
     * Collects Facebook login results. It works only because onActivityResult forwards every
     * result to it.
     */
    private CallbackManager callbackManager;
    public LoginManager loginManager;

    private FilmContainerFragment container;
    public PromoFragment promoFragment;

    /**
     * Created only when HaveYorCode is set, and handed to JitSDK so this activity's listener
     * methods get network changes.
     */
    public NetworkChangeReceiver networkStateReceiver;

    private FirebaseAnalytics mFirebaseAnalytics;

    // UI references.
    public FragmentTabHost mTabHost;

    public DataManager dataManager;
    // Firebase Authentication
    public FirebaseAuth mAuth;
    /**
     * Only logs sign-in and sign-out. It is attached in onStart and detached in onStop, so it
     * fires only while the activity is started.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;
    public GoogleApiClient mGoogleApiClient;
    /**
     * Holds the callback from the most recent loginGoogle call until the request code 2 result
     * comes back. A second login before that result replaces the first callback.
     */
    private LoginFragment.GoogleLoginCallback googleAccediCallback;

    /**
     * Per-application state holder shared with the rest of the app. Interstitial status, ad pages,
     * push data and coordinates are kept here.
     */
    private MyStateManager stateManager;
    UpdateManager mUpdateManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( Constants.DEBUG)
            Log.d( TAG, "onCreate" );

        // Asks for dark status-bar icons when the primary color equals white or ActionBarLight is
        // set. The flag exists only from API 23 (M), hence the version check. OR-ing into the
        // current flags keeps any other system UI flags already set.
        if( ( getResources().getColor( R.color.colorPrimary) == getResources().getColor( R.color.white_color) ||
                Constants.ActionBarLight ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        if( Constants.DEBUG && getIntent().getExtras()!=null)
            if( Constants.DEBUG )
                Log.d( TAG, "ARGUMENTS: " + getIntent().getExtras() );

        // Both casts assume the manifest's application class is DataManager; any other class makes
        // onCreate throw here.
        dataManager = (DataManager) getApplication();
        stateManager = ((DataManager)getApplicationContext()).getStateManager();

        if( Constants.HaveYorCode ) {
            networkStateReceiver = new NetworkChangeReceiver(this);
            JitSDK.getInstance( this ).setNetworkStateReceiver( networkStateReceiver );
        }

        // The token request is asynchronous. Binding the success listener to this activity scopes
        // it to the activity's lifecycle, and the token only ever goes to JitSDK.
        if( Constants.HaveYorCode )
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, instanceIdResult -> {
                        String newToken = instanceIdResult.getToken();
                        if (Constants.DEBUG)
                            Log.d(TAG, "NEWTOKEN received");
                        // Send token to JIT SDK
                        JitSDK.getInstance(MainActivity.this).setFirebaseToken(newToken);
                    });

        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if( Constants.HaveInterstitial ) {
            // The getInterstitialLoaded flag limits the ad request to once for as long as the
            // state manager keeps the flag, even when the activity is recreated.
            if (!stateManager.getInterstitialLoaded()) {
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (Constants.DEBUG)
                            Log.d("INTERSTITIAL", "onAdFailedToLoad " + errorCode + " - " + mInterstitialAd.getMediationAdapterClassName() );

                        // Failure and close both detach the listener and drop the ad, so a
                        // finished ad object is never reused.
                        mInterstitialAd.setAdListener(null);
                        mInterstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        // The ad is shown as soon as it loads, over whatever screen is active at
                        // that moment.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                        if (Constants.DEBUG)
                            Log.d("INTERSTITIAL", "onAdLoaded");
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                        if (Constants.DEBUG)
                            Log.d("INTERSTITIAL", "onAdClosed");

                        mInterstitialAd.setAdListener(null);
                        mInterstitialAd = null;
                    }
                });

                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mInterstitialAd.loadAd(adRequest);
                // The flag is set right after the request, before its outcome is known. A failed
                // load therefore also counts, and no retry happens.
                stateManager.setInterstitialLoaded(true);
            }
        }

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_logocinema);
        // The action bar background is a fixed color, independent of the R.color.colorPrimary
        // comparison above. Elevation 0 below removes its shadow.
        actionBar.setBackgroundDrawable(new ColorDrawable( Color.parseColor("#0e4071")));

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // tolgo ombra dell' actionbar
        actionBar.setElevation(0.0f);

        // initView must run before deep-link handling, because that code calls
        // mTabHost.setCurrentTab and needs the tabs already added.
        initView();

        // Check for Deeplinks
        Intent intent = getIntent();
        Uri data = intent.getData();
        Bundle bundle = intent.getExtras();
        if( data != null ) {
            // The URI text is split on '/'. For a URI made of a scheme, '//', 'cinema', '/' and
            // 'Sala_Uno', the pieces are [scheme:, empty, cinema, Sala_Uno]. That gives length 4,
            // piece 2 is the kind and piece 3 the id. An empty id or fewer than four pieces is
            // ignored.
            String[] dataSplitted = data.toString().split("/");
            if( dataSplitted.length > 3 ) {
                if( dataSplitted[2].equals( "cinema" ) && !dataSplitted[3].equals("") ) {
                    MyStateManager.showCinema = true;
                    // Underscores in the id become spaces, so 'Sala_Uno' is stored as 'Sala Uno'.
                    // Cinema links open tab 1 (cinema); film and schedafilm links open tab 0
                    // (film).
                    MyStateManager.showCinemaId = dataSplitted[3].replace("_", " " );
                    mTabHost.setCurrentTab( 1 );
                }
                else if( dataSplitted[2].equals( "film" ) && !dataSplitted[3].equals("") ) {
                    MyStateManager.showFilm = true;
                    MyStateManager.showFilmId = dataSplitted[3].replace("_", " " );
                    mTabHost.setCurrentTab( 0 );
                }
                else if( dataSplitted[2].equals( "schedafilm" ) && !dataSplitted[3].equals("") ) {
                    MyStateManager.showSchedaFilm = true;
                    MyStateManager.showFilmId = dataSplitted[3].replace("_", " " );
                    mTabHost.setCurrentTab( 0 );
                }
            }
        }


        // Open WebView se richiesto
        if( bundle != null ) {

            // A non-null launchUrl extra opens in a FinestWebView on top of the tabs. Deep-link
            // tab selection above still applies.
            if( bundle.containsKey("launchUrl") && bundle.getString("launchUrl") != null ) {
                new FinestWebView.Builder(this).show(bundle.getString("launchUrl"));
            }

        }

        // Deferred deep link handler
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    }
                });

        // Attivo per vedere la posizione corrente
        // se non Constants.SingleCinema
        if( !Constants.SingleCinema ) {
            // Location is requested only when the app is not locked to a single cinema. A failure
            // to start is logged and does not stop onCreate.
            try {
                LocationManager.setLogType(2);
                getLocation();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    if( Constants.DEBUG )
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    if( Constants.DEBUG )
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                }
            }
        };

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .requestId()
                .build();
        // The sign-in options ask for an ID token for the web client id, plus email, profile and
        // id. loginGoogle builds its sign-in intent from this client.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi( Auth.GOOGLE_SIGN_IN_API, gso)
                .build();



        // When Constants.Caligoo is set, ABEngine is started right away if coarse location is
        // already granted. Otherwise the permission is requested with code 11, and
        // onRequestPermissionsResult case 11 finishes the startup.
        if( Constants.Caligoo ) {
            int permissionLocationCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            final List<String> permissionsList = new ArrayList<String>();
            if (permissionLocationCheck != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!permissionsList.isEmpty()){
                ActivityCompat.requestPermissions(this,permissionsList.toArray(new String[permissionsList.size()]),11);
            } else  {
                final int result = ABEngine.getInstance(MainActivity.this)
                        .init();
                if( result == ABEngine.INIT_OK ) {
                    ABEngine.getInstance(MainActivity.this).startABWiFiService(stateManager.GetUdid(this), null);
                }
            }
        }

        // When the ad pages load, the JSON is stored in the state manager and the "home" page is
        // shown at once. On error nothing is stored, so showMobilePage later finds no pages and
        // returns.
        APIMobileADVPage.APIMobileADVPageCallback mobileADVPageCallback = new APIMobileADVPage.APIMobileADVPageCallback() {
            @Override
            public void onAPIMobileADVPageOk(JSONObject advPages) {
                stateManager.setMobileAdvPages( advPages );
                showMobilePage( "home" );
            }

            @Override
            public void onAPIMobileADVPageError(String error) {

            }
        };

        APIMobileADVPage apiMobileADVPage = new APIMobileADVPage(MainActivity.this, mobileADVPageCallback );
        apiMobileADVPage.getPages();


        // Any exception while building the update manager or adding its listeners is swallowed.
        // The activity then continues without update prompts.
        try {
            mUpdateManager = UpdateManager.Builder(this);
            mUpdateManager.addUpdateInfoListener(new UpdateManager.UpdateInfoListener() {
                @Override
                public void onReceiveVersionCode(int code) {
                    Log.d(TAG, "onReceiveVersionCode: " + code);
                    // The dialog is posted 100 ms later on a Handler bound to the main looper. It
                    // cannot be dismissed by tapping outside; Aggiorna starts the update and
                    // cancel only closes it.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage( getString(R.string.NuovoUpdate) )
                                    .setCancelable(false)
                                    .setTitle( getString( R.string.AggiornamentoDisponibile ) )
                                    .setPositiveButton(getString( R.string.Aggiorna ), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();

                                            MainActivity.this.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mUpdateManager.start();
                                                }
                                            });

                                        }
                                    })
                                    .setNegativeButton(getString( R.string.cancel ), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final AlertDialog alert = builder.create();

                            alert.show();

                        }
                    }, 100);
                }

                @Override
                public void onReceiveStalenessDays(int days) {
                    Log.d(TAG, "onReceiveStalenessDays: " + days);
                }
            });

            mUpdateManager.addFlexibleUpdateDownloadListener(new UpdateManager.FlexibleUpdateDownloadListener() {
                @Override
                public void onDownloadProgress(long bytesDownloaded, long totalBytes) {
                    Log.d(TAG, "Downloading: " + bytesDownloaded + " / " + totalBytes);
                }
            });
        }
        catch (Exception e) {}


        // With install days 0 and launch times 0, the rate conditions hold from the first launch.
        // monitor records this launch before showRateDialogIfMeetsConditions checks them. Remind
        // interval 2 applies after the later button is chosen.
        AppRate.with( this )
                .setInstallDays(0)
                .setLaunchTimes(0)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                    }
                })
                .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);

    }

    private ActionBar actionBar;
    /**
     * Selects update mode 0 and starts it. This needs mUpdateManager to have been built in
     * onCreate.
     */
    public void callFlexibleUpdate(View view) {
        mUpdateManager
                .mode(0)
                .start();
    }

    /**
     * Same as callFlexibleUpdate, but with mode 1.
     */
    public void callImmediateUpdate(View view) {
        mUpdateManager
                .mode(1)
                .start();
    }

    /**
     * Builds the tab bar and picks the first tab. Tabs get indices in the order they are added:
     * film 0, cinema 1, webtic 2, tickets 3, promo 4 when HavePromo, and YorCode as the last one
     * (5 with promo, 4 without). Code that calls setCurrentTab with a number depends on this
     * order.
     */
    private void initView() {

        if( Constants.DEBUG )
            Log.d("MAINACTIVITY", "INITVIEW" );

        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // Fragments for the tabs are placed in R.id.realtabcontent through the support fragment
        // manager. This call must come before any addTab.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable( getResources().getDrawable(R.drawable.btn_row));

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            }
        });

        FragmentTabHost.TabSpec tab1 = mTabHost.newTabSpec(TAG_1)
                .setIndicator( createTabIndicator( getResources().getDrawable(R.drawable.bottombar_film_selector)) );
        mTabHost.addTab( tab1, FilmContainerFragment.class, null);


        FragmentTabHost.TabSpec tab2 = mTabHost.newTabSpec(TAG_2)
                .setIndicator( createTabIndicator( getResources().getDrawable(R.drawable.bottombar_cinema_selector)) );
        mTabHost.addTab( tab2, CinemaContainerFragment.class, null);


        FragmentTabHost.TabSpec tab3 = mTabHost.newTabSpec(TAG_3)
                .setIndicator( createTabIndicator( getResources().getDrawable(R.drawable.bottombar_webtic_selector)) );
        mTabHost.addTab(tab3, WebticContainerFragment.class, null);



        FragmentTabHost.TabSpec tab4 = mTabHost.newTabSpec(TAG_4)
                .setIndicator( createTabIndicator( getResources().getDrawable(R.drawable.bottombar_tickets_selector)) );
        mTabHost.addTab(tab4, TicketsContainerFragment.class, null);



        if( Constants.HavePromo ) {
            FragmentTabHost.TabSpec tab5 = mTabHost.newTabSpec(TAG_5)
                    .setIndicator(createTabIndicator(getResources().getDrawable(R.drawable.bottombar_promo_selector)));
            mTabHost.addTab(tab5, PromoContainerFragment.class, null);
        }

        if( Constants.HaveYorCode ) {
            Bundle args = new Bundle();
            // The fromYorcodeToContenuti flag from the launch Intent, when present, reaches the
            // YorCode container as a fragment argument.
            if( getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromYorcodeToContenuti") ) {
                args.putBoolean("fromYorcodeToContenuti", getIntent().getExtras().getBoolean("fromYorcodeToContenuti"));
            }

            FragmentTabHost.TabSpec tab6 = mTabHost.newTabSpec(TAG_6)
                    .setIndicator(createTabIndicator(getResources().getDrawable(R.drawable.bottombar_yorcode_selector)));
            mTabHost.addTab(tab6, YorCodeContainerFragment.class, args);
        }



        // start of MAINACTIVITY if Receiver
        if( Constants.HaveYorCode && getIntent().getExtras() != null && getIntent().getExtras().getString("notification_user_id") != null ) {
            // Push extras win over every other start choice. If a notification id is present,
            // showPushId handles it; otherwise the saved home tab is used, and otherwise the
            // cinema tab when StartCinema is set.
            String tagCode = getIntent().getExtras().getString("tagcode", null );
            showPushId( getIntent().getExtras().getString("notification_user_id"), tagCode );
            // The extras are removed so a later read of the same Intent does not handle the push a
            // second time.
            getIntent().removeExtra("notification_user_id");
            getIntent().removeExtra("tagcode");
        }
        else
        if( Constants.HaveHome && stateManager.getHomeTab() > -1 ) {
            // getHomeTab returns -1 or lower when no home tab is saved, and then the StartCinema
            // check is used instead.
            mTabHost.setCurrentTab( stateManager.getHomeTab() );
        }
        else
        if( Constants.StartCinema )
            mTabHost.setCurrentTab( 1 );
    }

    /**
     * From Lollipop on, the status bar color is reset to colorPrimary, then the activity finishes.
     * Whatever is below it in the task comes back.
     */
    public void showHome() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimary));
        }

        this.finish();
    }

    /**
     * Hides the tab widget and the action bar together. onBackPressed and showTabs bring both
     * back.
     */
    public void hideTabs() {
        mTabHost.getTabWidget().setVisibility( View.GONE );
        if( actionBar != null )
            actionBar.hide();
    }

    public void showTabs() {
        mTabHost.getTabWidget().setVisibility( View.VISIBLE );
        if( actionBar != null )
            actionBar.show();
    }
    /**
     * Inflating with attachToRoot false leaves the view unattached, because the tab host attaches
     * the indicator itself. The given drawable is expected to be a selector for the selected and
     * normal states.
     */
    private View createTabIndicator(Drawable icon) {

        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tabmain_indicator, mTabHost.getTabWidget(), false);
        ImageView imgVw = (ImageView) tabIndicator.findViewById(R.id.bottomBar_img);
        imgVw.setImageDrawable( icon );
        return tabIndicator;
    }

    /**
     * Each call registers a new callback on the shared callbackManager and then starts login with
     * the email read permission. Success, cancel and error reach the caller through
     * onActivityResult; cancel is reported as the error text "cancel".
     */
    public void loginFacebook( LoginFragment.FBLoginCallback callback ) {
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                Log.i("FacebookCallback", "onSuccess");
                // handle success
                callback.onFBLoginOk( loginResult );
            }

            @Override
            public void onCancel()
            {
                Log.i("FacebookCallback", "onCancel");
                callback.onFBLoginError( "cancel" );
            }

            @Override
            public void onError(FacebookException e)
            {
                Log.i("FacebookCallback", "Exception: " + e.toString() );
                // handle exception
                callback.onFBLoginError( e.getLocalizedMessage() );
            }
        });

        loginManager.logInWithReadPermissions( this, Arrays.asList("email"));
    }

    /**
     * Stores the callback and starts the sign-in activity with request code 2. onActivityResult
     * checks for that same code.
     */
    public void loginGoogle( LoginFragment.GoogleLoginCallback callback ) {
        googleAccediCallback = callback;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult( signInIntent, 2 );
    }

    @Override
    public LocationConfiguration getLocationConfiguration() {

        // Asks for one fix rather than tracking, without prompting for Google Play Services, and
        // accepts accuracy within 200. Wait times are in milliseconds: 5*1000 = 5000 for Play
        // Services and network, 10*1000 = 10000 for GPS.
        return new LocationConfiguration()
                .keepTracking( false )
                .askForGooglePlayServices(false)
                .setMinAccuracy(200.0f)
                .setWaitPeriod(ProviderType.GOOGLE_PLAY_SERVICES, 5*1000)
                .setWaitPeriod( ProviderType.GPS, 10*1000 )
                .setWaitPeriod( ProviderType.NETWORK, 5*1000 )
                .setGPSMessage( getString( R.string.gpsmessage) )
                .setRationalMessage( getString(R.string.gpsrational) );
    }

    @Override
    public void onLocationFailed(int type) {
    }


    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the current coordinates in the state manager. A failed fix leaves the
        // previous value in place.
        stateManager.setCoordCur(location);

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Code 11 matches the coarse-location request in onCreate. init runs whatever the answer,
        // but the Wi-Fi service starts only if init succeeds and the only requested permission,
        // grantResults[0], was granted. Other codes go to the base class, which handles its own
        // location permission requests.
        switch (requestCode) {
            case 11:
                final int result = ABEngine.getInstance(this).init();
                if( result == ABEngine.INIT_OK && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    ABEngine.getInstance( MainActivity.this ).startABWiFiService( stateManager.GetUdid( MainActivity.this ), null );
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Stores a push notification and switches to the YorCode tab. It returns early when both
     * arguments are null; a single null argument is still stored.
     */
    public void showPushId( String notificationUserId, String barcode ) {

        if( notificationUserId == null && barcode == null )
            return;

        // Se ho già letto una notifica esco
        if( stateManager.getUserNotification() != null )
            return;

        if( Constants.DEBUG)
            Log.d( TAG, "PUSH RICEVUTA ID: " + notificationUserId + " - tagcode: " + barcode );

        // Storing the id here is what makes the early return above skip later pushes.
        stateManager.setUserNotification(notificationUserId);
        stateManager.setUserNotificationBarcode(barcode);

        if( Constants.HaveYorCode) {
            // The tab switch is delayed 200 ms on the main looper. It first selects cinema (1) or
            // film (0) and then the YorCode tab: 5 with promo or 4 without, matching the order set
            // in initView.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Chiedo i contenuti
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if( Constants.StartCinema )
                                MainActivity.this.mTabHost.setCurrentTab( 1 );
                            else
                                MainActivity.this.mTabHost.setCurrentTab( 0 );

                            if( Constants.HavePromo )
                                MainActivity.this.mTabHost.setCurrentTab( 5 );
                            else
                                MainActivity.this.mTabHost.setCurrentTab( 4 );
                        }
                    });
                }
            }, 200);

        }
    }

    /**
     * Registered for local "PushData" broadcasts only while the activity is started and
     * HaveYorCode is set; see onStart and onStop. Broadcasts without extras would throw on
     * getExtras().
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( Constants.DEBUG)
                Log.d( "MAINACTIVITY_", intent.getExtras().toString() );
            // Only broadcasts that carry notification_user_id are handled. The tagcode extra is
            // optional and passed on as null when absent.
            if(intent.getExtras().getString("notification_user_id")!=null) {
                String tagCode = intent.getExtras().getString("tagcode", null );
                showPushId( intent.getExtras().getString("notification_user_id"), tagCode );
            }
        }
    };

    @Override
    public void onNetworkAvailable() {
        if( Constants.DEBUG)
            Log.d( "MAIN", "onNetworkAvailable" );
    }

    @Override
    public void onNetworkUnavailable() {
        if( Constants.DEBUG)
            Log.d( "MAIN", "onNetworkUnavailable" );
    }

    /**
     * Looks up the ad page stored under the given key, such as "home" from onCreate, and opens it.
     * A non-empty "html" entry is preferred over "url". The chosen value is Base64 text, decoded
     * as UTF-8.
     */
    public void showMobilePage( String context ) {

        if( Constants.DEBUG)
            Log.d( "showMobilePage", "page: " + context );

        String url = "";

        boolean isHTML = false;
        boolean isYoutube = false;

        try {

            // org.json's getJSONObject and getString throw instead of returning null when a key is
            // missing. A missing page or field therefore ends in the catch below, with url still
            // empty, and the blank check after it returns.
            if( stateManager.getMobileAdvPages() == null ||
                    stateManager.getMobileAdvPages().getJSONObject( context ) == null ||
                    ( ( stateManager.getMobileAdvPages().getJSONObject( context ).getString( "html" ) == null || stateManager.getMobileAdvPages().getJSONObject( context ).getString( "html" ).equals( "" ) ) &&
                            ( stateManager.getMobileAdvPages().getJSONObject( context ).getString( "url" ) == null || stateManager.getMobileAdvPages().getJSONObject( context ).getString( "url" ).equals( "" ) ))
                    )
                return;

            if( stateManager.getMobileAdvPages().getJSONObject( context ).getString( "html" ) != null &&
                    !stateManager.getMobileAdvPages().getJSONObject( context ).getString( "html" ).equals( "" ) ) {
                url = stateManager.getMobileAdvPages().getJSONObject( context ).getString( "html" );
            }
            else {
                url = stateManager.getMobileAdvPages().getJSONObject( context ).getString( "url" );
            }

            if( url.equals( "" ) )
                return;

            // If decoding throws, url keeps the still-encoded string assigned above, and the
            // checks below run on that string.
            byte[] decodedBytes = Base64.decode(url, Base64.DEFAULT);
            url = new String( decodedBytes, "UTF-8");

        }
        catch (Exception e) {

        }

        if( url.trim().equals("") )
            return;

        if( Constants.DEBUG)
            Log.d( "showMobilePage", "content: " + url );


        // Content spanning more than one line counts as HTML. split drops trailing empty pieces,
        // so "a\nb" gives 2 pieces (HTML) while "abc\n" gives 1 and is treated as a single URL.
        if( url.split( "\n" ).length > 1) {
            isHTML = true;
            isYoutube = false;
        }
        else {
            // Check for youtubeId
            String youTubeId = DataManager.getYouTubeId(url);
            // A single-line value with a non-empty YouTube id opens as a video. Any other
            // single-line value opens as a web URL.
            if (youTubeId != null && !youTubeId.equals("")) {
                isYoutube = true;
                isHTML = false;
            }
        }

        // FIRE AN INTENT
        try {
            // TrailerActivity receives only the extracted video id under "url", with type
            // "youtube". WebActivity receives either "html" or "url", never both.
            if( isYoutube ) {
                final String videoId = DataManager.getYouTubeId(url);
                Intent intent = new Intent(this, TrailerActivity.class);
                intent.putExtra("url", videoId);
                intent.putExtra("type", "youtube" );
                startActivity( intent );
            }
            else {
                Intent intent = new Intent(this, WebActivity.class);
                if( isHTML )
                    intent.putExtra("html", url);
                else
                    intent.putExtra("url", url );
                startActivity( intent );
            }
        }
        catch (Exception e ) {
            if( Constants.DEBUG)
                Log.e(TAG, e.getLocalizedMessage() );
        }

    }


    /**
     * Back first restores the action bar and tab bar, whatever hideTabs did. It then lets the
     * current tab's container pop its own stack, and only leaves when nothing was popped.
     */
    @Override
    public void onBackPressed() {

        // Toolbar visibile
        if( !actionBar.isShowing() )
            actionBar.show();

        // tab bar visibile
        if( mTabHost.getTabWidget().getVisibility() != View.VISIBLE )
            mTabHost.getTabWidget().setVisibility( View.VISIBLE );


        try {
            // Prendo tab attivo
            String tab = mTabHost.getCurrentTabTag();

            // Check for previous Fragment
            BaseContainerFragment currentFragment = (BaseContainerFragment)getSupportFragmentManager().findFragmentByTag(tab);
            // The fragment is found by the current tab tag, as set in initView. A null or
            // non-BaseContainerFragment result throws, and the empty catch turns that into a
            // no-op.
            boolean canGoBack = currentFragment.popFragment();

            if( !canGoBack ) {
                // With HaveHome the activity finishes at once. Otherwise a confirmation dialog
                // appears, where Si (the negative button) finishes and No (the neutral button)
                // only closes it.
                if( Constants.HaveHome )
                    this.finish();
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.ConfermaUscita  ))
                            .setCancelable(false)
                            .setTitle(getString(R.string.Uscita))
                            .setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                    MainActivity.this.finish();
                                }
                            })
                            .setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();

                    alert.show();
                }
            }
        }
        catch (Exception e ) {

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {

        // When the custom action bar title reads Acquista or Borsellino, the item goes straight to
        // the base class. The home button then does not act as back.
        if( actionBar != null ) {
            if( actionBar.getCustomView() != null ) {
                TextView title = ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle));
                if( title != null && ( title.getText().equals(getString(R.string.Acquista)) || title.getText().equals(getString(R.string.Borsellino)) ) )
                    return super.onOptionsItemSelected(item);
            }
        }

        // The up button behaves like the back button.
        int id = item.getItemId();
        if ( id == android.R.id.home ) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs 'app activate' App Event.
        AppEventsLogger.activateApp(getApplication());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The auth listener is paired with onStop, so it is attached only between start and stop.
        if( mAuth != null )
            mAuth.addAuthStateListener( mAuthListener );

        // Registration is paired with the unregister in onStop under the same HaveYorCode flag.
        // Push broadcasts are therefore handled only while the activity is started.
        if( Constants.HaveYorCode )
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter( "PushData" ));
    }

    @Override
    public void onStop() {
        super.onStop();
        if( mAuthListener != null )
            mAuth.removeAuthStateListener(mAuthListener);

        if( Constants.HaveYorCode )
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the Facebook callback manager, which ignores results that are not
        // its own. Without this forwarding, loginFacebook never completes.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Result returning from a Google log in intent.
        if (requestCode ==2) {


            // Parses the Google result from the returned Intent and passes it to the stored
            // callback. When loginGoogle was never called, the result is dropped.
            final GoogleSignInResult signInResult = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (googleAccediCallback != null) {
                googleAccediCallback.onGoogleLoginResult(signInResult);
            }
        }

    }



    // Interstitial
    private InterstitialAd mInterstitialAd;


}
