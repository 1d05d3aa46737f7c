/*
 * Shows the user's content entries in a two-column grid, where each entry is a map whose "Apps"
 * list holds, as its first element, an app map with an "AppId". Entries come from an "apps"
 * argument. When toContenuti is set and nothing has been loaded yet, the fragment instead signs
 * in, then fetches GetProperties, or reads a cached copy of that response when offline.
 * parseContent merges the fetched tags and notification apps into the shared listApps through
 * parseApp, which drops expired and duplicate entries. fixShown then flags each entry "new" or not
 * by checking its AppId against the saved ShownJSON list. Tapping a cell opens JitContentFragment,
 * and the logo and back button leave through logoAction.
 */
package com.peldavel.jitsdk.fragments;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.adapter.MyContentsAppAdapter;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.helper.NetworkLoading;
import com.snatik.storage.Storage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class JitMyContentsAppFragment extends Fragment {

    /**
     * Log tag, used for debug logs and for the one unconditional error log in the offline cache
     * branch.
     */
    private static final String TAG = JitMyContentsAppFragment.class.getSimpleName();
    /**
     * Kept across onCreateView calls, so the layout is inflated once and the grid wiring that
     * depends on it is also done once.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Read from the arguments; it decides whether onCreateView fetches data, whether the newest
     * "new" entry is opened automatically, and whether logoAction presses back or pops the
     * navigation stack.
     */
    private boolean toContenuti = false;

    private MyContentsAppAdapter adapter;

    /**
     * The four webtic fields and companyId pick which sign-in refreshAction runs. companyId goes
     * through Integer.parseInt, so it must hold a decimal integer string.
     */
    private String webticUser;
    private String webticPassword;
    private String webticGoogle;
    private String webticFacebook;
    private String companyId;
    /**
     * Location passed unchanged to each sign-in call.
     */
    private Location coordinate;
    /**
     * Notification id whose content is fetched and opened after a successful login. It is set back
     * to null once that request ends, whether it succeeds or fails.
     */
    private String userNotification;
    /**
     * Set only after a non-empty list is shown from the network or the cache. A recreated view
     * then redraws the list it already has instead of signing in again.
     */
    private boolean loaded = false;

    /**
     * Loading indicator that also shows the empty and error messages in place of the grid.
     */
    private NetworkLoading networkLoading;
    /**
     * The one list shared by the adapter (given at construction and again through setList), by
     * parseApp (dedup and append) and by fixShown (writes each "new" flag). It is cleared only
     * when an "apps" argument is read.
     */
    private ArrayList<Map<String, Object>> listApps = new ArrayList<>();

    /**
     * Taken from the SDK in onCreate. It stays null when the SDK has none; the pop calls check for
     * that before using it.
     */
    private FragNavController mFragmentNavigation;

    @Override
    public void onStart() {
        super.onStart();
    }

    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }

    public JitMyContentsAppFragment() {
    }

    /**
     * The list is stored with putSerializable, so the passed List must really be Serializable at
     * runtime, such as an ArrayList of HashMaps; otherwise the cast throws ClassCastException. The
     * other keys read in onCreateView are not set here and have to be added to the arguments
     * separately.
     */
    public static JitMyContentsAppFragment newInstance(List<Map<String, Object>> apps) {
        JitMyContentsAppFragment fragment = new JitMyContentsAppFragment();
        Bundle args = new Bundle();
        args.putSerializable("apps", (Serializable) apps);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigns only when the SDK holds a navigation controller, so the field keeps its earlier
        // value otherwise.
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null) {
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides this fragment's menu items and forces the activity to rebuild its options menu.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        // Locks the activity to portrait while this screen is being built.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Inflates only the first time; later calls return the same view hierarchy.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mycontents_app, container, false);
        }

        // Arguments are read on every view creation. After a notification is handled,
        // setArguments(null) makes later calls skip this block, so the fields keep the values they
        // already hold.
        if (getArguments() != null) {
            companyId = getArguments().getString("companyId");

            webticUser = getArguments().getString("webticUser");
            webticPassword = getArguments().getString("webticPassword");

            webticGoogle = getArguments().getString("webticGoogle");
            webticFacebook = getArguments().getString("webticFacebook");
            userNotification = getArguments().getString("userNotification");

            coordinate = getArguments().getParcelable("coordinate");

            toContenuti = getArguments().getBoolean("toContenuti", false);

            // When an "apps" key is present but its value is null, the fragment pops itself and
            // returns before any listener or adapter is set up.
            if (getArguments().containsKey("apps")) {
                List<Map<String, Object>> apps = (List<Map<String, Object>>) getArguments().getSerializable("apps");

                if (apps == null) {
                    if (mFragmentNavigation != null) {
                        mFragmentNavigation.pop();
                    }
                    return rootView;
                }
                // Replaces the contents rather than the reference, because the adapter keeps
                // pointing at this same list.
                listApps.clear();
                listApps.addAll(apps);
            }
        }


        networkLoading = (NetworkLoading) rootView.findViewById(R.id.mycontentsapp_loading);

        ImageView logoView = (ImageView) rootView.findViewById(R.id.mycontentsapp_logo);

        // The logo and the back button both run logoAction, so both leave the screen the same way.
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoAction();
            }
        });

        ImageButton backBtn = (ImageButton) rootView.findViewById(R.id.mycontentsapp_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoAction();
            }
        });

        // The adapter, layout manager and item decoration are created only once, together with the
        // retained rootView. Running this block again would add a second decoration and double the
        // spacing.
        if (adapter == null) {
            adapter = new MyContentsAppAdapter(getActivity(), listApps);

            //Grid Contents
            adapter.setGridActionClickListener(new MyContentsAppAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View view) {
                    // Maps the tapped cell view back to its adapter position; the item is checked
                    // for null before use.
                    int pos = recyclerView.getChildAdapterPosition(view);
                    Map<String, Object> item = adapter.getItem(pos);

                    if (item != null) {
                        // Wraps the entry under "Result", the same shape the notification path
                        // passes to JitContentFragment.newInstance with result.Result.
                        HashMap<String, Object> tkt = new HashMap<>();
                        tkt.put("Result", item);

                        mFragmentNavigation.push(JitContentFragment.newInstance(tkt, false, null, true, null));
                    }
                }
            });

            //Grid
            layoutManager = new GridLayoutManager(getActivity(), 2);
            // Two spans laid out vertically, so items fill rows of two from left to right and the
            // list scrolls down.
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.mycontentsapp_recyclerview);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);


            // Splits the margin m so the outer edges get m and the gap between the columns also
            // totals m. For example, with m = 8 px, column 0 gets left 8 and right 4, and column 1
            // gets left 4 and right 8. Only positions 0 and 1 get a top margin, and every item
            // gets a bottom margin, so each row is separated by m.
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    final int i = parent.getChildAdapterPosition(view);
                    // getDimension returns pixels as a float; the int cast truncates any fraction.
                    int margin = (int) getActivity().getResources().getDimension(R.dimen.margin_verysmall);
                    if (i >= 0) {
                        // i % 2 must match the span count of 2 set on the layout manager.
                        final int column = i % 2;
                        outRect.left = margin - column * margin / 2;
                        outRect.right = (column + 1) * margin / 2;
                        if (i < 2) {
                            outRect.top = margin;
                        }
                        outRect.bottom = margin;
                    } else {
                        // A view with no adapter position, reported as -1, for example one being
                        // removed, gets zero offsets.
                        outRect.left = 0;
                        outRect.right = 0;
                        outRect.top = 0;
                        outRect.bottom = 0;
                    }
                }
            });

        }

        //Analytics
        JitSDK.getInstance(getActivity()).trackAnalytics("mieicontenuti/app");

        // Fetches only when toContenuti is set and nothing has loaded yet. Otherwise it recomputes
        // the "new" flags from ShownJSON and redraws the list it already holds.
        if (toContenuti && !loaded) {
            refreshAction();
        } else {
            fixShown();
            adapter.notifyDataSetChanged();
        }

        return rootView;
    }

    /**
     * Hides the grid, shows the loading view, then runs one sign-in: Facebook first, then Google,
     * then user and password, each also needing companyId. When none of the three applies, no
     * request is made and the loading view stays shown.
     */
    private void refreshAction() {
        recyclerView.setVisibility(View.GONE);
        networkLoading.setVisibility(View.VISIBLE);
        networkLoading.showLoading(getActivity().getString(R.string.Loading));

        if (webticFacebook != null && companyId != null) {
            // AsyncTask.execute runs the sign-in on the serial background executor. Callbacks
            // switch back to the UI thread, and the activity is checked because the fragment may
            // be detached by then.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    JitSDK.getInstance(getActivity()).SigninWebticFacebook(webticUser, webticFacebook, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {
                        @Override
                        public void OnSuccess(ApiResponse response) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A successful sign-in moves on to the data load.
                                        refreshApps();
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
                                        // A failed sign-in leaves the screen through the
                                        // activity's back handling.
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
                    // Same flow as the Facebook branch, with the Google credential.
                    JitSDK.getInstance(getActivity()).SigninWebticGoogle(webticUser, webticGoogle, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {
                        @Override
                        public void OnSuccess(ApiResponse response) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshApps();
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
                    // Same flow again, with the user and password pair.
                    JitSDK.getInstance(getActivity()).SigninWebtic(webticUser, webticPassword, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {
                        @Override
                        public void OnSuccess(ApiResponse response) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshApps();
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
        }
    }

    /**
     * Does all its work on the UI thread. When logged in, it uploads a pending Firebase token and
     * schedules the notification fetch; when not logged in, it calls logoAction. In both cases it
     * then goes on to load the list from the cache or from GetProperties.
     */
    private void refreshApps() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (JitSDK.getInstance(getActivity()).getIsLogged()) {
                        if (JitSDK.getInstance(getActivity()).getFirebaseToken() != null) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    JitSDK.getInstance(getActivity()).UpdatePushToken(
                                            JitSDK.getInstance(getActivity()).getFirebaseToken(),
                                            JitSDK.getInstance(getActivity()).getUserJwt(),
                                            new ApiListener() {
                                                @Override
                                                public void OnSuccess(ApiResponse response) {
                                                    // The token is cleared only after a successful
                                                    // upload, so a failed upload keeps it for a later
                                                    // attempt.
                                                    JitSDK.getInstance(getActivity()).setFirebaseToken(null);
                                                }

                                                @Override
                                                public void OnFailure(ApiResponse response) {

                                                }
                                            });
                                }
                            });

                        }

                        if (userNotification != null) {
                            if (Constants.DEBUG && userNotification != null) {
                                Log.d(TAG, "USERNOTIFICATION: " + userNotification);
                            }

                            // This Handler is created on the UI thread, so the delayed task is
                            // posted to the main looper 300 ms later. The task then starts the
                            // request on a background thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            JitSDK.getInstance(getActivity()).GetNotificationsContent(userNotification, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                                                @Override
                                                public void OnSuccess(final ApiResponseDic result) {
                                                    if (getActivity() == null) {
                                                        return;
                                                    }
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // Opens content only when the response holds a
                                                                // non-null "Result" entry; an empty response just
                                                                // clears the notification.
                                                                if (result.Result != null && result.Result.get("Result") != null) {
                                                                    mFragmentNavigation.push(JitContentFragment.newInstance(result.Result, true, null, false, null));
                                                                }
                                                                // Clearing both the field and the arguments stops
                                                                // the same notification from being fetched again on
                                                                // a later load or view creation.
                                                                userNotification = null;
                                                                setArguments(null);
                                                            } catch (Exception errr) {
                                                            }
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void OnFailure(ApiResponseDic result) {
                                                    // A failed fetch also discards the notification id.
                                                    userNotification = null;
                                                    setArguments(null);
                                                }
                                            });
                                        }
                                    });

                                }
                            }, 300);
                        }
                    } else {
                        logoAction();
                    }
                } catch (Exception errr) {
                }

                // Defaults to online when no network receiver is registered, so the cache is used
                // only when a receiver reports no connection.
                boolean netAvailable = true;
                if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null) {
                    netAvailable = JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected();
                }

                // Offline: use the cached copy of the last GetProperties result
                Storage cacheStorage = new Storage(getActivity());
                // The cache file sits in the app's internal files directory.
                final String filePath = cacheStorage.getInternalFilesDirectory() + File.separator + "MyContentsJSON.json";
                // The cache is read only when the file exists and the device is offline; when
                // online, the data always comes from GetProperties.
                if (cacheStorage.isFileExist(filePath) && !netAvailable) {
                    try {
                        String cachedJson = cacheStorage.readTextFile(filePath);
                        if (cachedJson != null) {
                            // Gson reads JSON numbers inside a Map<String, Object> as Double,
                            // which is why AppId and TagId are cast to Double throughout this
                            // class.
                            HashMap<String, Object> cachedResponse = new Gson().fromJson(cachedJson, new TypeToken<HashMap<String, Object>>() {
                            }.getType());
                            // Uses the cache only if it has "Result" with "Tags",
                            // "AppsFromNotification" and "Ticketos". A cache missing these, or one
                            // that fails to parse, falls through to the network request.
                            if (cachedResponse != null && cachedResponse.containsKey("Result") && cachedResponse.get("Result") != null &&
                                    ((Map<String, Object>) cachedResponse.get("Result")).containsKey("Tags") &&
                                    ((Map<String, Object>) cachedResponse.get("Result")).containsKey("AppsFromNotification") &&
                                    ((Map<String, Object>) cachedResponse.get("Result")).containsKey("Ticketos")
                                    ) {

                                List<Map<String, Object>> tags = (List<Map<String, Object>>) ((Map<String, Object>) cachedResponse.get("Result")).get("Tags");
                                List<Map<String, Object>> apps = (List<Map<String, Object>>) ((Map<String, Object>) cachedResponse.get("Result")).get("AppsFromNotification");
                                List<Map<String, Object>> tickets = (List<Map<String, Object>>) ((Map<String, Object>) cachedResponse.get("Result")).get("Ticketos");

                                // listApps is not cleared first, so entries already held are kept
                                // and parseApp skips any incoming entry whose AppId is already
                                // present.
                                parseContent(tags, apps, tickets);
                                if (listApps.size() > 0) {
                                    adapter.setList(listApps);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    networkLoading.setVisibility(View.GONE);
                                    loaded = true;
                                } else {
                                    networkLoading.showEmpty(getString(R.string.MyContentsEmpty));
                                }
                                // Returning here skips the network request when the cached copy
                                // was used.
                                return;
                            }
                        }
                    } catch (Exception errr) {
                        Log.e(TAG, errr.getLocalizedMessage());
                    }
                }

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        JitSDK.getInstance(getActivity()).GetProperties(JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                            @Override
                            public void OnSuccess(final ApiResponseDic result) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Constants.DEBUG) {
                                                Log.d(TAG, "GetProperties SUCCESS");
                                            }

                                            // Requires the same three keys as the cache. Only a
                                            // response that passes this check is written back to
                                            // MyContentsJSON.json after the list is handled,
                                            // overwriting the previous copy.
                                            if (result.Result != null && result.Result.containsKey("Result") && result.Result.get("Result") != null &&
                                                    ((Map<String, Object>) result.Result.get("Result")).containsKey("Tags") &&
                                                    ((Map<String, Object>) result.Result.get("Result")).containsKey("AppsFromNotification") &&
                                                    ((Map<String, Object>) result.Result.get("Result")).containsKey("Ticketos")) {

                                                List<Map<String, Object>> tags = (List<Map<String, Object>>) ((Map<String, Object>) result.Result.get("Result")).get("Tags");
                                                List<Map<String, Object>> apps = (List<Map<String, Object>>) ((Map<String, Object>) result.Result.get("Result")).get("AppsFromNotification");
                                                List<Map<String, Object>> tickets = (List<Map<String, Object>>) ((Map<String, Object>) result.Result.get("Result")).get("Ticketos");

                                                parseContent(tags, apps, tickets);
                                                if (listApps.size() > 0) {
                                                    // In toContenuti mode, collects the entries that
                                                    // fixShown flagged "new" during parseContent, sorts
                                                    // them, and opens the first one right away.
                                                    if (toContenuti) {
                                                        ArrayList<Map<String, Object>> newApps = new ArrayList<>();
                                                        for (int i=0; i<listApps.size(); i++) {
                                                            // Reads the "new" flag that fixShown stored, as a
                                                            // boolean, on each entry.
                                                            if (listApps.get(i).get("new").toString().equals("true")) {
                                                                newApps.add(listApps.get(i));
                                                            }
                                                        }
                                                        if (newApps.size() > 0) {
                                                            try {
                                                                //Order
                                                                Collections.sort(newApps, new Comparator<Map<String, Object>>() {
                                                                    @Override
                                                                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                                                                        if (o1 != null && o1.containsKey("Apps")) {
                                                                            List<Map<String, Object>> o1Apps = (List<Map<String, Object>>) o1.get("Apps");
                                                                            if (o1Apps != null && o1Apps.size() > 0) {
                                                                                Map<String, Object> o1First = o1Apps.get(0);
                                                                                if (o1First != null && o1First.containsKey("AppId") && o1First.get("AppId") != null) {
                                                                                    Double o1AppId = (Double) o1First.get("AppId");

                                                                                    List<Map<String, Object>> o2Apps = (List<Map<String, Object>>) o2.get("Apps");
                                                                                    if (o2Apps != null && o2Apps.size() > 0) {
                                                                                        Map<String, Object> o2First = o2Apps.get(0);
                                                                                        if (o2First != null && o2First.containsKey("AppId") && o2First.get("AppId") != null) {
                                                                                            Double o2AppId = (Double) o2First.get("AppId");
                                                                                            return o2AppId.compareTo(o1AppId);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        return 0;
                                                                    }
                                                                });
                                                            } catch (Exception errr) {
                                                            }

                                                            // Wrapped under "Result", like a tapped grid item.
                                                            HashMap<String, Object> tkt = new HashMap<>();
                                                            tkt.put("Result", newApps.get(0));

                                                            mFragmentNavigation.push(JitContentFragment.newInstance(tkt, false, null, true, null));
                                                        }
                                                    }
                                                    // Passes the same shared list back to the adapter
                                                    // and shows the grid in place of the loading view.
                                                    adapter.setList(listApps);
                                                    recyclerView.setVisibility(View.VISIBLE);
                                                    networkLoading.setVisibility(View.GONE);
                                                    loaded = true;
                                                } else {
                                                    // No visible entries after the merge shows the empty
                                                    // message, but the response is still cached.
                                                    networkLoading.showEmpty(getString(R.string.MyContentsEmpty));
                                                }

                                                //Save results
                                                cacheStorage.createFile(filePath, new JSONObject(result.Result).toString());
                                            } else {
                                                // A response without the expected keys shows the
                                                // empty message and is not cached.
                                                networkLoading.showEmpty(getString(R.string.MyContentsEmpty));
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
                                            if (Constants.DEBUG) {
                                                Log.d(TAG, "GetProperties ERROR");
                                            }

                                            // A failed request shows the general error; the grid
                                            // stays hidden.
                                            networkLoading.showError(getString(R.string.ErrorGeneral));
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Reads ShownJSON, a JSON array of AppIds, and sets "new" to false for each entry whose first
     * app's AppId is in that array, and true otherwise. For example, with a saved [5.0, 9.0],
     * entries with AppId 5.0 and 7.0 get false and true. An entry with no "Apps" list or no AppId
     * is always flagged true.
     */
    private void fixShown() {
        Storage storage = new Storage(getActivity());
        String path = storage.getInternalFilesDirectory() + File.separator + "ShownJSON.json";

        try {
            String stringJson = storage.readTextFile(path);
            // No saved list yet (first use): nothing has been shown, so every entry is new.
            if (stringJson == null) {
                stringJson = "[]";
            }
            if (stringJson != null) {
                // The saved ids come back as Double, matching the Double AppIds from Gson, so
                // equals compares like with like.
                ArrayList<Double> shown = new Gson().fromJson(stringJson, new TypeToken<ArrayList<Double>>(){}.getType());
                if (Constants.DEBUG) {
                    Log.d(TAG, "SHOWN: found saved " + shown.size() + " - " + shown);
                }

                if (listApps != null) {
                    for (int k=0; k<listApps.size(); k++) {
                        boolean isShown = false;

                        Map<String, Object> dic = listApps.get(k);
                        if (dic != null) {
                            if (dic.containsKey("Apps")) {
                                List<Map<String, Object>> mapApps = (List<Map<String, Object>>) dic.get("Apps");
                                if (mapApps != null && mapApps.size() > 0) {
                                    Map<String, Object> mapApp = mapApps.get(0);
                                    if (mapApp != null && mapApp.containsKey("AppId") && mapApp.get("AppId") != null) {
                                        Double toSearch = (Double) mapApp.get("AppId");

                                        // Linear search through the saved ids for each entry.
                                        for (int x=0; x<shown.size(); x++) {
                                            Double id = shown.get(x);
                                            if (id.equals(toSearch)) {
                                                isShown = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Every entry is written on each call, overwriting old flags, so the flags
                        // always follow the current file. An exception part way through leaves the
                        // remaining entries with their earlier flags.
                        if (!isShown) {
                            listApps.get(k).put("new", true);
                        } else {
                            listApps.get(k).put("new", false);
                        }
                    }
                }
            }
        } catch (Exception errr) {
        }
    }

    /**
     * Merges tags first, then the notification apps, so when the same AppId appears in both, the
     * tag version is the one kept. It ends with fixShown so every entry, old or new, gets a
     * current "new" flag.
     */
    private void parseContent(List<Map<String, Object>> tags, List<Map<String, Object>> apps, List<Map<String, Object>> tickets) {
        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                Map<String, Object> tag = tags.get(i);

                parseApp(tag);
            }
        }

        if (apps != null) {
            for (int i=0; i<apps.size(); i++) {
                Map<String, Object> app = apps.get(i);
                // Wraps each notification app in a tag-shaped map with a one-item "Apps" list, so
                // parseApp, fixShown and the adapter all handle a single shape.
                Map<String, Object> dic = new HashMap<>();
                // Stored as the Double 0.0, because parseApp casts TagId to Double.
                dic.put("TagId", 0.0);
                List<Map<String, Object>> appList = new ArrayList<>();
                appList.add(app);

                dic.put("Apps", appList);

                parseApp(dic);
            }
        }

        fixShown();
    }

    /**
     * Considers only the first app of a tag. The tag is dropped when that app's VisibleUntil is in
     * the past, or when an entry with the same AppId is already in listApps; otherwise the whole
     * tag map is appended.
     */
    private void parseApp(Map<String, Object> tag) {
        DateTime nowDate = new DateTime();

        try {
            int tagId = 0;
            if (tag.containsKey("TagId") && tag.get("TagId") != null) {
                tagId = ((Double) tag.get("TagId")).intValue();
            }
            List<Map<String, Object>> apps = (List<Map<String, Object>>) tag.get("Apps");
            if (apps != null && apps.size() > 0) {
                Map<String, Object> app = apps.get(0);
                if (app != null) {
                    boolean visibleTag = true;

                    if (app.containsKey("VisibleUntil") && app.get("VisibleUntil") != null) {
                        try {
                            // Joda parses the string as an ISO-8601 date-time. An unparseable
                            // value throws, is caught, and the entry stays visible.
                            DateTime visible = new DateTime(app.get("VisibleUntil").toString());
                            if (visible.isBeforeNow()) {
                                visibleTag = false;
                            }
                        } catch (Exception errr) {
                            if (Constants.DEBUG) {
                                Log.e(TAG, errr.getLocalizedMessage());
                            }
                        }
                    }

                    if (visibleTag) {
                        // A missing AppId counts as 0, so such an entry matches an existing entry
                        // whose AppId is 0.0.
                        int appId = 0;
                        if (app.containsKey("AppId") && app.get("AppId") != null) {
                            appId = ((Double) app.get("AppId")).intValue();
                        }

                        boolean appFound = false;
                        for (int i = 0; i < listApps.size(); i++) {
                            Map<String, Object> existing = listApps.get(i);
                            if (existing != null && existing.containsKey("Apps")) {
                                List<Map<String, Object>> existingApps = (List<Map<String, Object>>) existing.get("Apps");
                                if (existingApps != null && existingApps.size() > 0) {
                                    Map<String, Object> existingApp = existingApps.get(0);
                                    if (existingApp != null && existingApp.containsKey("AppId") && existingApp.get("AppId") != null) {
                                        // The int id is widened to double for the comparison. For
                                        // example, 12.0 becomes 12 and compares equal to an
                                        // existing 12.0; fractional ids are truncated before
                                        // comparing.
                                        if (appId == ((Double) existingApp.get("AppId")).doubleValue()) {
                                            appFound = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (!appFound) {
                            // Appends the tag map itself, not a copy, so the "new" flag fixShown
                            // writes later lands in that same map.
                            listApps.add(tag);
                        }
                    }
                }
            }
        } catch (Exception errrLists) {
            // A failed cast, for example a TagId that is not a Double, skips the tag and only logs
            // in debug builds.
            if (Constants.DEBUG) {
                Log.e(TAG, errrLists.getLocalizedMessage());
            }
        }
    }

    /**
     * In toContenuti mode, leaves through the activity's back handling; otherwise pops this
     * fragment when a navigation controller exists. refreshApps also calls it when the user is not
     * logged in. Any exception is swallowed.
     */
    public void logoAction() {
        if (Constants.DEBUG) {
            Log.d(TAG, "toContenuti: " + toContenuti);
        }

        try {
            if (toContenuti) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            } else {
                if (mFragmentNavigation != null) {
                    mFragmentNavigation.pop();
                }
            }
        } catch (Exception errr) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
