/*
 * Runs a camera scanning screen that reads QR codes or Code 128 barcodes and opens the content
 * linked to a scanned code. onCreate takes the navigation controller from the SDK singleton.
 * onCreateView wires the buttons and finds the child scanner fragment, then registers a listener
 * whose callbacks move all UI work onto the activity's UI thread. An accepted scan goes to
 * findContent, which checks the length and usage limit before running the content lookup on a
 * background thread. Its result either replaces this screen with a content fragment or shows a
 * dialog and resumes scanning; codes that were turned away are kept in a shared skip list.
 */
package com.peldavel.jitsdk.fragments;

import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.FragNavController;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.wang.avi.AVLoadingIndicatorView;

import devliving.online.mvbarcodereader.BarcodeCaptureFragment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields are read and written only from lifecycle methods, click handlers and runnables posted
 * to the UI thread. That keeps ignores, type and the views in step without locking, even though
 * the network lookup itself runs on a background thread.
 */
public class JitBarcodeFragment extends Fragment {

    /**
     * Child fragment found by id in the inflated layout. If it is null, no scan listener is set
     * and toggleFlash does nothing, so the screen shows its buttons but never reacts to codes.
     */
    private BarcodeCaptureFragment scanner;
    /**
     * Hidden while the scanner waits for a code and shown while a lookup is in progress; every
     * path that resumes scanning hides it again.
     */
    AVLoadingIndicatorView loading;

    private static final String TAG = JitBarcodeFragment.class.getSimpleName();
    /**
     * Kept across view recreation, so the layout is inflated only once per fragment instance and
     * later onCreateView calls re-wire the same views.
     */
    private View rootView;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The mode is stored under the "instance" key and copied into type in onCreateView. A value of
     * 0 gives the QR prompt, and any other value gives the barcode prompt; a value of 1 also turns
     * on the 16-character check in findContent.
     */
    public static JitBarcodeFragment newInstance(int instance) {
        JitBarcodeFragment someFragment = new JitBarcodeFragment();
        Bundle args = new Bundle();
        args.putInt("instance", instance);
        someFragment.setArguments(args);
        return someFragment;
    }
    /**
     * Set only when the SDK singleton provides a controller. Every pop and push below is either
     * null-checked or wrapped in a try that swallows the exception, so a missing controller leaves
     * the user on this screen instead of crashing.
     */
    private FragNavController mFragmentNavigation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The singleton is asked twice; a null result leaves the field at its previous value,
        // which is null on first creation.
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null) {
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }
    }

    /**
     * Prompt label that switches between the frame hint for the current mode and the scanning
     * message shown during a lookup.
     */
    TextView text;

    public interface FragmentNavigation {
        public void pushFragment(Fragment fragment);
    }

    /**
     * Reflects the torch state that toggleFlash last set successfully; it starts false because the
     * camera is assumed to open with the torch off.
     */
    boolean mFlashOn = false;
    /**
     * Skip list of values turned away while this instance lives. Entries are never removed, and
     * scans are tested against it with contains, so a repeated entry does not change any outcome.
     * It holds raw values added on scan and URL-encoded values added after lookups.
     */
    private ArrayList<String> ignores = new ArrayList<String>();
    /**
     * Scan mode read from the arguments: 0 is QR and any other value is barcode. A value of
     * exactly 1 also enforces the 16-character code length.
     */
    private int type = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Clears any options menu and locks the activity to portrait before the camera view
        // appears; the lock is set on the host activity, not just on this fragment.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (getArguments() != null && getArguments().containsKey("instance")) {
            type = getArguments().getInt("instance");
        }

        // Inflate only when no view is cached; on a recreated view the cached root is returned
        // with fresh listeners attached below.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_barcode, container, false);
        }

        flashToggle = (ImageButton) rootView.findViewById(R.id.barcode_flash);
        text = (TextView) rootView.findViewById(R.id.barcode_text);
        loading = (AVLoadingIndicatorView) rootView.findViewById(R.id.barcode_loading);

        // The logo and back buttons both call logoAction, so either one leaves the scanner by
        // popping the navigation stack.
        rootView.findViewById(R.id.barcode_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });
        rootView.findViewById(R.id.barcode_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });
        rootView.findViewById(R.id.barcode_flash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The scanner is a child fragment declared in the layout under R.id.scanner, so it is
        // looked up through the child fragment manager and not created here.
        scanner = (BarcodeCaptureFragment) fragmentManager.findFragmentById(R.id.scanner);
        ft.commit();



        if (scanner != null) {
            // Hides the scanner's own flash button so that only this fragment's button drives the
            // torch, which keeps mFlashOn matching the real camera state.
            if (scanner.flashToggle != null) {
                scanner.flashToggle.setVisibility(View.GONE);
            }


            if (type == 0) {
                text.setText(getText(R.string.FrameQrcode));
            }
            else {
                text.setText(getText(R.string.FrameBarcode));
            }
            // Nothing is being looked up yet, so the indicator starts hidden.
            loading.setVisibility(View.GONE);

            scanner.setListener(new BarcodeCaptureFragment.BarcodeScanningListener() {

                @Override
                public void onBarcodeScanned(final Barcode barcode) {
                    // Logs every decoded value and its format in debug builds, including values
                    // that are skipped below.
                    if (Constants.DEBUG) {
                        if (barcode != null && barcode.rawValue != null) {
                            Log.d("SCANNER", barcode.rawValue + " - Format: " + barcode.format);
                        }
                    }
                    // A scan without a raw value, or one that arrives after the fragment is
                    // detached, is dropped without resuming the scanner.
                    if (barcode != null && barcode.rawValue != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A scan is skipped when its raw value, or the encoded form that the
                                // lookup adds, was already turned away earlier in this view's life,
                                // or when its format is neither QR code nor Code 128. Any other
                                // format is added to the skip list, so the same value is dropped at
                                // once the next time it is seen.
                                if (ignores.contains(barcode.rawValue) || ignores.contains(URLEncoder.encode(barcode.rawValue)) || (barcode.format != Barcode.QR_CODE && barcode.format != Barcode.CODE_128)) {
                                    // Only raw values are added here; encoded values enter the
                                    // list from findContent, which is why the check above tests
                                    // both forms.
                                    if (!ignores.contains(barcode.rawValue)) {
                                        ignores.add(barcode.rawValue);
                                    }
                                    // Calling onResume on the scanner is how every rejection path
                                    // in this class restarts detection, followed by restoring the
                                    // prompt and hiding the indicator.
                                    scanner.onResume();
                                    if (type == 0) {
                                        text.setText(getText(R.string.FrameQrcode));
                                    }
                                    else {
                                        text.setText(getText(R.string.FrameBarcode));
                                    }
                                    loading.setVisibility(View.GONE);
                                }
                                else {
                                    // An accepted scan switches the label to the scanning message
                                    // and shows the indicator until findContent resolves. The
                                    // value is URL-encoded first, so a raw "AB 12/3" is passed on
                                    // as "AB+12%2F3".
                                    text.setText(getText(R.string.ScanningBarcode));
                                    loading.setVisibility(View.VISIBLE);
                                    findContent(URLEncoder.encode(barcode.rawValue));
                                }
                            }
                        });
                    }
                }

                // Resumes the scanner and resets its prompt; posted to the UI thread as for a
                // single scan.
                private final Runnable resumeScanning = new Runnable() {
                    @Override
                    public void run() {
                        scanner.onResume();
                        if (type == 0) {
                            text.setText(getText(R.string.FrameQrcode));
                        }
                        else {
                            text.setText(getText(R.string.FrameBarcode));
                        }
                        loading.setVisibility(View.GONE);
                    }
                };

                // Multi-code results are not processed. The callback only resumes scanning so that
                // the scanner does not stay idle.
                @Override
                public void onBarcodesScanned(List<Barcode> barcode) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(resumeScanning);
                    }
                }

                // A scanning failure is handled the same way as a multi-code result: the scanner
                // resumes and the prompt is reset, with no message shown.
                @Override
                public void onBarcodeScanningFailed(String msg) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(resumeScanning);
                    }
                }
            });
        }
        // Reports a screen view each time the view is created, separately from the per-code event
        // sent after a lookup.
        JitSDK.getInstance(getActivity()).trackAnalytics("barcodescanner");
        return rootView;
    }

    /**
     * Leaves the scanner by popping the navigation stack. It does nothing when no controller was
     * found, and any exception from the pop is swallowed.
     */
    public void logoAction() {
        try {
            if (mFragmentNavigation != null) {
                mFragmentNavigation.pop();
            }
        } catch (Exception e) {}
    }

    /**
     * Acts only when the scanner's camera source exists and reports a flash mode, which a camera
     * without flash does not. The state and the icon flip only when setFlashMode reports success:
     * from off it requests torch mode and then shows the flash_off icon as the next action.
     */
    public void toggleFlash() {

        if (scanner != null && scanner.mCameraSource != null && scanner.mCameraSource.getFlashMode() != null) {
            if (scanner.mCameraSource.setFlashMode(mFlashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH)) {
                mFlashOn = !mFlashOn;
                flashToggle.setImageResource(mFlashOn ? R.drawable.flash_off : R.drawable.flash_on);
            }
        }

    }



    /**
     * Bound in onCreateView and used by toggleFlash to show the opposite of the current torch
     * state.
     */
    ImageButton flashToggle;

    /**
     * Receives the URL-encoded value, so the length check and the ignores entries use the encoded
     * form. It stops if the fragment is detached. Otherwise it either rejects the code with a
     * dialog, blocks on the usage limit, or starts the lookup; every outcome ends in a dialog, a
     * navigation change or a resumed scanner.
     */
    private void findContent(final String code) {
        if (getActivity() != null) {
            // barcode mode only accepts codes of 16 characters
            if (code.length() != 16 && type == 1 ) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            // Only the Ok (negative) action is given behaviour: it adds the code
                            // to ignores, restores the prompt and resumes scanning, so the same
                            // code is dropped at once if it is scanned again.
                            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                @Override
                                public void onPositiveActionClicked(DialogFragment fragment) {
                                    super.onPositiveActionClicked(fragment);
                                }

                                @Override
                                public void onNegativeActionClicked(DialogFragment fragment) {
                                    super.onNegativeActionClicked(fragment);

                                    try {
                                        ignores.add(code);
                                        scanner.onResume();
                                        if (type == 0) {
                                            text.setText(getText(R.string.FrameQrcode));
                                        }
                                        else {
                                            text.setText(getText(R.string.FrameBarcode));
                                        }
                                        loading.setVisibility(View.GONE);
                                    } catch (Exception e) {}
                                }
                            };
                            builder.message(getString(R.string.ErrorBarcodeLenght))
                                    .title(getString(R.string.Error))
                                    .negativeAction(getString(R.string.Ok));

                            DialogFragment fragment = DialogFragment.newInstance(builder);
                            fragment.show(getFragmentManager(), null);

                        }
                    });
                }
            }
            else {

                // A limit above zero turns on the usage quota; zero or less skips the check
                // entirely and goes straight to the lookup.
                Integer barcodeLimit = JitSDK.getInstance(getActivity()).getBarcodeLimit();
                if (barcodeLimit > 0) {
                    Integer usage = JitSDK.getInstance(getActivity()).checkBarcodeUsage();
                    if (Constants.DEBUG) {
                        Log.d(TAG, "Barcode limit: " + barcodeLimit + " - Usage: " + usage);
                    }
                    // Blocks once usage reaches the limit. With a limit of 5, a usage of 5 shows
                    // the limit dialog and stops here, while a usage of 4 records one more use and
                    // continues. The use is recorded before the lookup, so it counts even if the
                    // lookup then fails.
                    if (usage.intValue() >= barcodeLimit.intValue()) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {


                                    SimpleDialog.Builder builder2 = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                        @Override
                                        public void onPositiveActionClicked(DialogFragment fragment) {
                                            super.onPositiveActionClicked(fragment);
                                        }

                                        @Override
                                        public void onNegativeActionClicked(DialogFragment fragment) {
                                            super.onNegativeActionClicked(fragment);

                                            try {
                                                // Acknowledging the limit dialog leaves the scanner
                                                // entirely instead of resuming it.
                                                mFragmentNavigation.popForce();
                                            } catch (Exception e) {}
                                        }
                                    };
                                    builder2.message(getString(R.string.ErrorBarcodeLimit))
                                            .title(getString(R.string.Error))
                                            .negativeAction(getString(R.string.Ok));

                                    DialogFragment fragment2 = DialogFragment.newInstance(builder2);
                                    fragment2.show(getFragmentManager(), null);

                                }
                            });
                        }
                        // Returning here prevents the lookup and keeps the indicator visible
                        // behind the dialog until the screen is popped.
                        return;
                    }
                    else {
                        JitSDK.getInstance(getActivity()).setBarcodeUsage();
                    }
                }


                // The SDK call runs on AsyncTask's background executor. Each listener callback
                // posts back to the UI thread and checks that the fragment is still attached
                // before touching views.
                AsyncTask.execute(new Runnable() {
                    public void run() {
                        // The stored user token is passed along with the code; a 401 reply is
                        // handled below by refreshing that token.
                        JitSDK.getInstance(getActivity()).GetAppContent(code, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                            @Override
                            public void OnSuccess(final ApiResponseDic result) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Constants.DEBUG) {
                                                Log.d(TAG, "GetAppContent SUCCESS");
                                            }
                                            // Analytics are recorded for every successful
                                            // response, whether or not it contains content.
                                            JitSDK.getInstance(getActivity()).trackAnalytics("barcodescanner/" + code);
                                            // Content is present only when the response map has a
                                            // non-null "Result" entry. The whole map, not just
                                            // that entry, is passed to the content fragment.
                                            if (result.Result != null && result.Result.get("Result") != null) {

                                                try {
                                                    // This screen is popped first and the content is
                                                    // pushed afterwards, so going back from the content
                                                    // does not return to the scanner. The pop is
                                                    // attempted even if the controller is null, and the
                                                    // resulting exception is swallowed.
                                                    mFragmentNavigation.popForce();
                                                } catch (Exception e) {}
                                                if (mFragmentNavigation != null) {
                                                    mFragmentNavigation.push(JitContentFragment.newInstance(result.Result, false, null, false, null));
                                                }
                                            }
                                            else {
                                                // A success response without content is treated like
                                                // a rejected code: it is skipped from now on and
                                                // scanning resumes.
                                                ignores.add(code);
                                                scanner.onResume();
                                                if (type == 0) {
                                                    text.setText(getText(R.string.FrameQrcode));
                                                }
                                                else {
                                                    text.setText(getText(R.string.FrameBarcode));
                                                }
                                                loading.setVisibility(View.GONE);
                                        }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void OnFailure(final ApiResponseDic error) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // A 401 error leads to a token refresh only when a
                                            // token exists and the user is logged in; otherwise
                                            // the code is skipped silently.
                                            if (error.ErrorCode == 401) {
                                                if (JitSDK.getInstance(getActivity()).getUserJwt() != null && JitSDK.getInstance(getActivity()).getIsLogged()) {
                                                    JitSDK.getInstance(getActivity()).RefreshToken(JitSDK.getInstance(getActivity()).getUserJwt(), true, new ApiListener() {
                                                        @Override
                                                        public void OnSuccess(final ApiResponse response) {
                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Retries the same encoded code after a refresh,
                                                                        // which passes through the length and limit checks
                                                                        // again. Under a quota this records a second use for
                                                                        // one scan.
                                                                        findContent(code);
                                                                    }
                                                                });
                                                            }
                                                        }

                                                        @Override
                                                        public void OnFailure(final ApiResponse response) {
                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {


                                                                        // The server's message replaces the default session
                                                                        // error when it is non-null and non-empty;
                                                                        // acknowledging it leaves the scanner.
                                                                        String message = getString(R.string.ErrorSession);
                                                                        if (response.Message != null && !"".equals(response.Message)) {
                                                                            message = response.Message;
                                                                        }


                                                                        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                                            @Override
                                                                            public void onPositiveActionClicked(DialogFragment fragment) {
                                                                                super.onPositiveActionClicked(fragment);
                                                                            }

                                                                            @Override
                                                                            public void onNegativeActionClicked(DialogFragment fragment) {
                                                                                super.onNegativeActionClicked(fragment);

                                                                                try {
                                                                                    mFragmentNavigation.popForce();
                                                                                } catch (Exception e) {}
                                                                            }
                                                                        };
                                                                        builder.message(message)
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
                                                else {
                                                    // A 401 error without a usable session adds the code
                                                    // to the skip list and resumes scanning without
                                                    // showing any dialog.
                                                    ignores.add(code);
                                                    if (Constants.DEBUG) {
                                                        Log.d(TAG, "GetAppContent FAIL");
                                                    }
                                                    scanner.onResume();
                                                    if (type == 0) {
                                                        text.setText(getText(R.string.FrameQrcode));
                                                    }
                                                    else {
                                                        text.setText(getText(R.string.FrameBarcode));
                                                    }
                                                    loading.setVisibility(View.GONE);
                                                }
                                            }
                                            else if (error.ErrorCode == 3) {

                                                // Error code 3 shows the server message or a default
                                                // one. On Ok it resumes scanning without adding the
                                                // code to ignores, so the same code can be looked up
                                                // again on the next scan.
                                                String message = getString(R.string.ErrorTAGWorking);
                                                if (error.Message != null && !"".equals(error.Message)) {
                                                    message = error.Message;
                                                }



                                                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                                        super.onPositiveActionClicked(fragment);
                                                    }

                                                    @Override
                                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                                        super.onNegativeActionClicked(fragment);

                                                        if (Constants.DEBUG) {
                                                            Log.d(TAG, "GetAppContent FAIL");
                                                        }
                                                        scanner.onResume();
                                                        if (type == 0) {
                                                            text.setText(getText(R.string.FrameQrcode));
                                                        }
                                                        else {
                                                            text.setText(getText(R.string.FrameBarcode));
                                                        }
                                                        loading.setVisibility(View.GONE);

                                                    }
                                                };
                                                builder.message(message)
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok));

                                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                                fragment.show(getFragmentManager(), null);



                                            }
                                            else if (error.ErrorCode == 5) {

                                                // Error code 5 shows the server message or a default
                                                // one. On Ok the code is added to ignores before
                                                // scanning resumes, so it is not looked up again.
                                                String message = getString(R.string.ErrorTAGPrivate);
                                                if (error.Message != null && !"".equals(error.Message)) {
                                                    message = error.Message;
                                                }



                                                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                                        super.onPositiveActionClicked(fragment);
                                                    }

                                                    @Override
                                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                                        super.onNegativeActionClicked(fragment);

                                                        ignores.add(code);
                                                        if (Constants.DEBUG) {
                                                            Log.d(TAG, "GetAppContent FAIL");
                                                        }
                                                        scanner.onResume();
                                                        if (type == 0) {
                                                            text.setText(getText(R.string.FrameQrcode));
                                                        }
                                                        else {
                                                            text.setText(getText(R.string.FrameBarcode));
                                                        }
                                                        loading.setVisibility(View.GONE);

                                                    }
                                                };
                                                builder.message(message)
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok));

                                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                                fragment.show(getFragmentManager(), null);



                                            }
                                            else if (error.Message != null && !"".equals(error.Message)) {

                                                // Any other error that carries a non-empty message
                                                // shows that message; on Ok the code is skipped and
                                                // scanning resumes.
                                                String message = error.Message;



                                                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                                        super.onPositiveActionClicked(fragment);
                                                    }

                                                    @Override
                                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                                        super.onNegativeActionClicked(fragment);

                                                        ignores.add(code);
                                                        if (Constants.DEBUG) {
                                                            Log.d(TAG, "GetAppContent FAIL");
                                                        }
                                                        scanner.onResume();
                                                        if (type == 0) {
                                                            text.setText(getText(R.string.FrameQrcode));
                                                        }
                                                        else {
                                                            text.setText(getText(R.string.FrameBarcode));
                                                        }
                                                        loading.setVisibility(View.GONE);

                                                    }
                                                };
                                                builder.message(message)
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok));

                                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                                fragment.show(getFragmentManager(), null);

                                            }
                                            else {

                                                // An error with no code-specific handling and no
                                                // message is skipped silently: the code joins
                                                // ignores and the prompt returns without a dialog.
                                                ignores.add(code);
                                                if (Constants.DEBUG) {
                                                    Log.d(TAG, "GetAppContent FAIL");
                                                }
                                                scanner.onResume();
                                                if (type == 0) {
                                                    text.setText(getText(R.string.FrameQrcode));
                                                }
                                                else {
                                                    text.setText(getText(R.string.FrameBarcode));
                                                }
                                                loading.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Only the base class runs here; rootView stays cached, so the next onCreateView reuses it
     * instead of inflating again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
