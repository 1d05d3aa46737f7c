/*
 * Shows the user's contents under five category buttons (audio, video, images, books and apps) and
 * fills each category's list from a properties response. refreshAction either reads a cached JSON
 * file when offline, or calls JitSDK.GetProperties on a background thread and continues on the UI
 * thread. Either way it takes the Tags and AppsFromNotification lists from the response's Result
 * map and hands them to parseContent. parseContent wraps each notification app as a tag so that
 * parseApp can handle both sources the same way. parseApp drops expired entries, deduplicates apps
 * by AppId and sorts each file into one of four media lists. The button handlers only read those
 * lists, so they have data only after a load has run.
 */
package com.peldavel.jitsdk.fragments;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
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
 * The parsed lists and the cached rootView are instance fields, so they outlast a destroyed view
 * and are shown again when onCreateView runs a second time.
 */
public class JitMyContentsFragment extends Fragment{
    private static final String TAG = JitMyContentsFragment.class.getSimpleName();
    /**
     * Inflated only on the first onCreateView and returned unchanged afterwards, so the widgets
     * and their listeners are reused when the fragment's view is recreated.
     */
    private View rootView;
    private LinearLayout content;
    /**
     * A single indicator switches between loading, empty and error states; it is always shown or
     * hidden together with the content container, never both visible after a successful load.
     */
    private NetworkLoading netLoading;

    /**
     * Becomes true only when a load leaves at least one of the four media lists non-empty; apps
     * alone never set it. While it is true, onCreateView shows the content directly instead of
     * calling refreshAction again.
     */
    private Boolean loaded = false;

    /**
     * Filled by parseApp according to Content.Type and read only by the matching category button.
     */
    private List<Content> listAudio = new ArrayList<>();
    private List<Content> listVideo = new ArrayList<>();
    private List<Content> listImages = new ArrayList<>();
    private List<Content> listTexts = new ArrayList<>();
    /**
     * Holds whole tag maps (TagId plus Apps), not bare app maps, and at most one entry per AppId
     * as checked in parseApp; the list is handed as is to JitMyContentsAppFragment.
     */
    private List<Map<String, Object>> listApps = new ArrayList<>();

    /**
     * Taken from JitSDK in onCreate and left null if none is set at that moment; the category
     * buttons push through it and logoAction pops through it.
     */
    private FragNavController mFragmentNavigation;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the fragment and stores the given position in its arguments under the key "instance".
     */
    public static JitMyContentsFragment newInstance(int position) {
        JitMyContentsFragment fragment = new JitMyContentsFragment();

        //Passaggio dati dall'activity al fragment
        Bundle args = new Bundle();
        args.putInt("instance", position);

        fragment.setArguments(args);

        //Restituisco il fragment
        return fragment;
    }

    //Caricamento iniziale del fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the navigation controller once; a controller set in JitSDK after this point is not
        // picked up by this fragment.
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null) {
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Elimino il menu per questo fragment
        setHasOptionsMenu(false);
        // After disabling this fragment's options menu, the activity is asked to rebuild its menu
        // so that no items from this fragment remain.
        getActivity().invalidateOptionsMenu();
        // Locks the host activity to portrait while this screen is being built.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Carico il layout una sola volta
        if (rootView == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.fragment_mycontents, container, false);
        }

        //Imposto il logo
        ImageView logo = (ImageView) rootView.findViewById(R.id.mycontents_logo);
        // The logo acts as a back control and pops the current fragment.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });

        //Imposto la callback da richiamare quando si preme sull'elemento di caricamento
        netLoading = (NetworkLoading) rootView.findViewById(R.id.mycontents_loading);
        // Retry reruns the whole load, including the offline cache check.
        netLoading.setRetryClickListener(new NetworkLoading.OnRetryClickListener() {
            @Override
            public void onClick(View view) {
                refreshAction();
            }
        });

        //Prendo l'oggetto relativo al container
        content = (LinearLayout) rootView.findViewById(R.id.mycontents_container);

        // Back button
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.mycontents_back);
        // The back button does exactly what the logo does.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });

        Button audio = (Button) rootView.findViewById(R.id.mycontents_audio);
        Button video = (Button) rootView.findViewById(R.id.mycontents_video);
        Button image = (Button) rootView.findViewById(R.id.mycontents_image);
        Button book = (Button) rootView.findViewById(R.id.mycontents_book);
        Button app = (Button) rootView.findViewById(R.id.mycontents_app);

        //AUDIO
        audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // An empty category opens nothing; it shows an error dialog with a single Ok
                // button instead. The dialog is posted through runOnUiThread and skipped when the
                // fragment is detached.
                if (listAudio.size() == 0) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The overrides only call the base behaviour, so both actions
                                // simply close the dialog.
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
                                builder.message(getString(R.string.MyContentsEmptySection)).title(getString(R.string.Error)).negativeAction(getString(R.string.Ok));
                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                fragment.show(getFragmentManager(), null);
                            }
                        });
                    }
                    return;
                }

                for (int i = 0; i < listAudio.size(); i++) {
                    // Resets each item's download field before the list is passed on, so the
                    // content screen receives items without a download reference.
                    listAudio.get(i).download = null;
                }

                // Relies on mFragmentNavigation having been set in onCreate; the list passed is
                // the field itself, filled by the last load.
                mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listAudio));
            }
        });

        //VIDEO
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Same empty check, dialog and push as the audio button, applied to listVideo.
                if (listVideo.size() == 0) {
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
                                builder.message(getString(R.string.MyContentsEmptySection)).title(getString(R.string.Error)).negativeAction(getString(R.string.Ok));
                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                fragment.show(getFragmentManager(), null);
                            }
                        });
                    }
                    return;
                }

                // Clears download on every video item before opening it, as for audio.
                for (int i = 0; i < listVideo.size(); i++) {
                    listVideo.get(i).download = null;
                }

                mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listVideo));
            }
        });

        //IMAGES
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Same empty check and dialog, applied to listImages.
                if (listImages.size() == 0) {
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
                                builder.message(getString(R.string.MyContentsEmptySection)).title(getString(R.string.Error)).negativeAction(getString(R.string.Ok));
                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                fragment.show(getFragmentManager(), null);
                            }
                        });
                    }
                    return;
                }

                for (int i = 0; i < listImages.size(); i++) {
                    listImages.get(i).download = null;
                }

                // Opens the images through the same JitContentFragment used for audio and video.
                mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listImages));
            }
        });

        //TEXTS
        book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Same empty check and dialog, applied to listTexts (content of type book).
                if (listTexts.size() == 0) {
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
                               builder.message(getString(R.string.MyContentsEmptySection)).title(getString(R.string.Error)).negativeAction(getString(R.string.Ok));
                               DialogFragment fragment = DialogFragment.newInstance(builder);
                               fragment.show(getFragmentManager(), null);
                           }
                       });
                    }
                    return;
                }

                for (int i = 0; i < listTexts.size(); i++) {
                    listTexts.get(i).download = null;
                }

                mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listTexts));
            }
        });

        //APPS
        app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The apps list holds plain maps rather than Content items, so there is no
                // download field to reset before pushing.
                if (listApps.size() == 0) {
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
                                builder.message(getString(R.string.MyContentsEmptySection)).title(getString(R.string.Error)).negativeAction(getString(R.string.Ok));
                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                fragment.show(getFragmentManager(), null);
                            }
                        });
                    }

                    return;
                }

                // Opens a separate app screen with the deduplicated tag maps.
                mFragmentNavigation.push(JitMyContentsAppFragment.newInstance(listApps));
            }
        });

        // Tracked every time the view is created, including when a cached rootView is reused.
        JitSDK.getInstance(this.getActivity()).trackAnalytics("mieicontenuti");

        //Effettuo il caricamento
        if (!loaded) {
            // First display, or any display before a load has found media, triggers a fresh load.
            refreshAction();
        } else {
            // Restores the loaded state without fetching again; the lists still hold the earlier
            // results.
            netLoading.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }

        //Restituisco la vista corrente
        return rootView;
    }

    /**
     * Sets netLoading to loading, then ends in hidden, empty or error. The offline branch runs
     * synchronously on the caller's thread and returns early. The network branch returns at once
     * and finishes in callbacks posted to the UI thread. Must be called after onCreateView,
     * because it uses netLoading and content.
     */
    public void refreshAction() {

        // Content stays hidden until a load finds at least one media item.
        netLoading.setVisibility(View.VISIBLE);
        netLoading.showLoading(getString(R.string.Loading));
        content.setVisibility(View.GONE);

        //Controllo la connessione attiva
        boolean isConnected = true;
        // isConnected stays true when JitSDK has no network receiver, so in that case the cache is
        // never read and the network is always asked.
        if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null) {
            isConnected = JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected();
        }

        //Mi preparo a salvare i dati in locale
        final Storage storage = new Storage(getActivity());
        // The same path is written by the success callback below and read here when offline.
        final String path = storage.getInternalFilesDirectory() + File.separator + "MyContentsJSON.json";

        //Se offline mostro il file locale
        if (storage.isFileExist(path) && !isConnected) {
            try {
                String payload = storage.readTextFile(path);
                if (payload != null) {
                    Gson gson = new Gson();
                    // Gson turns nested JSON objects into maps and all numbers into Double, which
                    // the Double casts in parseApp depend on.
                    HashMap<String, Object> mapResponse = gson.fromJson(payload, new TypeToken<HashMap<String, Object>>() {
                    }.getType());

                    if (mapResponse != null && mapResponse.containsKey("Result") && mapResponse.get("Result") != null) {
                        // Both keys must be present. If either is missing, or anything in this
                        // block throws, control falls through to the network request below even
                        // though the device is offline.
                        if (((Map<String, Object>) mapResponse.get("Result")).containsKey("Tags") && ((Map<String, Object>) mapResponse.get("Result")).containsKey("AppsFromNotification")) {
                            List<Map<String, Object>> pTags = (List<Map<String, Object>>) ((Map<String, Object>) mapResponse.get("Result")).get("Tags");
                            List<Map<String, Object>> pApps = (List<Map<String, Object>>) ((Map<String, Object>) mapResponse.get("Result")).get("AppsFromNotification");

                            parseContent(pTags, pApps);

                            //Controllo che almeno le liste siano piene
                            if (listAudio.size() > 0 || listVideo.size() > 0 || listImages.size() > 0 || listTexts.size() > 0) {
                                content.setVisibility(View.VISIBLE);
                                netLoading.setVisibility(View.GONE);

                                loaded = true;
                            } else {
                                netLoading.showEmpty(getString(R.string.MyContentsEmpty));
                            }

                            // Skips the network request once the cache has been parsed, whether or
                            // not any media was found.
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        //Effettuo tutto in background
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                //Prendo le proprietà dell'utente
                JitSDK.getInstance(getActivity()).GetProperties(JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                    @Override
                    public void OnSuccess(final ApiResponseDic result) {
                        // When the fragment is detached by the time the response arrives, the
                        // result is dropped and the cache file is not updated.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Constants.DEBUG) Log.d(TAG, "GetProperties SUCCESS");

                                    // Same shape check as the offline branch: a non-null Result
                                    // map holding both Tags and AppsFromNotification.
                                    if (result.Result != null && result.Result.containsKey("Result") && result.Result.get("Result") != null) {

                                        if (((Map<String, Object>) result.Result.get("Result")).containsKey("Tags") && ((Map<String, Object>) result.Result.get("Result")).containsKey("AppsFromNotification")) {

                                            List<Map<String, Object>> pTags = (List<Map<String, Object>>) ((Map<String, Object>) result.Result.get("Result")).get("Tags");
                                            List<Map<String, Object>> pApps = (List<Map<String, Object>>) ((Map<String, Object>) result.Result.get("Result")).get("AppsFromNotification");

                                            // Runs on the UI thread, so list updates and view
                                            // changes happen on one thread.
                                            parseContent(pTags, pApps);

                                            //Controllo che almeno le liste siano piene
                                            if (listAudio.size() > 0 || listVideo.size() > 0 || listImages.size() > 0 || listTexts.size() > 0) {
                                                content.setVisibility(View.VISIBLE);
                                                netLoading.setVisibility(View.GONE);

                                                loaded = true;
                                            } else {
                                                netLoading.showEmpty(getString(R.string.MyContentsEmpty));
                                            }

                                            //Modifico il file json locale
                                            storage.createFile(path, new JSONObject(result.Result).toString());
                                            return;
                                        }
                                    }

                                    // Reached only when the response lacks Result or one of the
                                    // two keys; nothing is cached in that case.
                                    netLoading.showEmpty(getString(R.string.MyContentsEmpty));
                                }
                            });

                        }
                    }

                    @Override
                    public void OnFailure(ApiResponseDic dic) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Constants.DEBUG) Log.d(TAG, "GetProperties ERROR");
                                    // Any API failure shows a general error; the retry listener
                                    // set in onCreateView leads back to refreshAction.
                                    netLoading.showError(getString(R.string.ErrorGeneral));
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Either list may be null and is then skipped. Tags are parsed as they are, while each
     * notification app is wrapped first. For example, an entry {AppId: 5.0, ...} becomes {"TagId":
     * 0.0, "Apps": [{AppId: 5.0, ...}]}.
     */
    private void parseContent(List<Map<String, Object>> mTags, List<Map<String, Object>> mApps) {
        if (mTags != null) {
            for (int i = 0; i < mTags.size(); i++) {
                Map<String, Object> mTag = mTags.get(i);

                parseApp(mTag);
            }
        }

        if (mApps != null) {
            for (int i = 0; i < mApps.size(); i++) {
                Map<String, Object> mAppLinkedTree = mApps.get(i);
                Map<String, Object> mApp = new HashMap<String, Object>();

                //Le app da notifica non hanno un tag
                mApp.put("TagId", 0.0);

                List<Map<String, Object>> mAppChild = new ArrayList<>();
                mAppChild.add(mAppLinkedTree);

                mApp.put("Apps", mAppChild);

                parseApp(mApp);
            }
        }
    }

    /**
     * Only the first element of a tag's Apps list is examined. An exception outside the per-file
     * loop abandons the rest of that tag and is logged only when Constants.DEBUG is set.
     */
    private void parseApp(Map<String, Object> mTag) {
        DateTime now = new DateTime();

        try {
            int mTagId = 0;

            if (mTag.containsKey("TagId") && mTag.get("TagId") != null) {
                // Gson numbers arrive as Double, so a TagId of 3.0 becomes 3; a missing or null
                // TagId leaves 0.
                mTagId = ((Double) mTag.get("TagId")).intValue();
            }

            List<Map<String, Object>> mApps = (List<Map<String, Object>>) mTag.get("Apps");

            if (mApps != null && mApps.size() > 0) {
                Map<String, Object> mApp = mApps.get(0);

                if (mApp != null) {

                    //Se la data è sopra odiernamente valida continuo
                    if (mApp.containsKey("VisibleUntil") && mApp.get("VisibleUntil") != null) {
                        try {
                            DateTime mVisible = new DateTime(mApp.get("VisibleUntil").toString());

                            //Controllo se la data risulta essere passata
                            if (mVisible.isBeforeNow()) {
                                return;
                            }
                        } catch (Exception exception) {
                            Log.e(TAG, exception.getLocalizedMessage());
                        }
                    }

                    // Stays 0 when AppId is missing, so all apps without an id are deduplicated
                    // against each other as id 0.
                    int appId = 0;

                    if (mApp.containsKey("AppId") && mApp.get("AppId") != null) {
                        appId = ((Double) mApp.get("AppId")).intValue();
                    }

                    //Controllo se ho già inserito questa app
                    boolean exist = false;
                    // Compares this app's id with the first app of every stored tag. For example,
                    // if tag A's app has AppId 7.0 and is stored, a later tag B whose first app
                    // also has AppId 7.0 sets exist and is not stored. B's files are still read
                    // below.
                    for (int k = 0; k < listApps.size(); k++) {
                        Map<String, Object> mAppExists = listApps.get(k);

                        if (mAppExists != null && mAppExists.containsKey("Apps")) {
                            List<Map<String, Object>> mAppEx = (List<Map<String, Object>>) mAppExists.get("Apps");
                            if (mAppEx != null && mAppEx.size() > 0) {
                                Map<String, Object> mAppEx1 = mAppEx.get(0);

                                //Controllo l'id
                                if (mAppEx1 != null && mAppEx1.containsKey("AppId") && mAppEx1.get("AppId") != null) {
                                    // The int appId is widened to double and compared with the
                                    // stored Double value.
                                    if (appId == ((Double) mAppEx1.get("AppId")).doubleValue()) {
                                        exist = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (!exist) {
                        // Stores the tag map, not the app map, so JitMyContentsAppFragment
                        // receives TagId together with Apps.
                        listApps.add(mTag);
                    }

                    //Controllo se ci sono files
                    if (mApp.containsKey("Files") && mApp.get("Files") != null) {
                        //Filtro sui miei content
                        List<Map<String, Object>> mFiles = (List<Map<String, Object>>) mApp.get("Files");

                        // Each file has its own try block, so one bad entry is skipped without
                        // stopping the rest.
                        for (int x = 0; x < mFiles.size(); x++) {
                            try {

                                // Entries that are not maps are ignored without logging.
                                if (mFiles.get(x) instanceof Map) {

                                    //Prendo il singolo content passando come tagId quello ricevuto inizialmente
                                    LinkedTreeMap<String, Object> mContent = (LinkedTreeMap<String, Object>) mFiles.get(x);

                                    //Compilo il mio oggetto
                                    Content content = new Content(mContent, mTagId, appId);

                                    //Controllo che non vi siano errori
                                    if (content.Title != null) {

                                        //Controllo se la data non è valida
                                        if (content.visibleFromDate != null && content.visibleFromDate.isAfterNow() ||
                                                content.visibleTillDate != null && content.visibleTillDate.isBeforeNow()) {
                                            continue;
                                        }

                                        // Types other than audio, video, image and book are
                                        // dropped without an error.
                                        if (content.Type == Content.ContentType.audio) {
                                            listAudio.add(content);
                                        } else if (content.Type == Content.ContentType.video) {
                                            listVideo.add(content);
                                        } else if (content.Type == Content.ContentType.image) {
                                            listImages.add(content);
                                        } else if (content.Type == Content.ContentType.book) {
                                            listTexts.add(content);
                                        }
                                    }
                                }

                            } catch (Exception exception) {
                                if (Constants.DEBUG) Log.e(TAG, exception.getLocalizedMessage());
                            }
                        }
                    }
                }
            }
        } catch (final Exception exception) {
            if (Constants.DEBUG) Log.e(TAG, exception.getLocalizedMessage());
        }
    }

    /**
     * Pops the current fragment; it does nothing when no navigation controller was set, and any
     * exception from pop is ignored.
     */
    public void logoAction() {
        try {
            if (mFragmentNavigation != null) {
                mFragmentNavigation.pop();
            }
        } catch (final Exception ignored) {}
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Declares a single pushFragment callback; the fragment itself navigates through
     * FragNavController instead.
     */
    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }
}
