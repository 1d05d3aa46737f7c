/*
 * Runs a camera barcode scanner that accepts only QR_CODE and CODE_128, looks each accepted code
 * up through JitSDK.GetAppContent on a background thread, and opens the content it finds.
 * handleResult receives each decoded code, findContent does the lookup, and its callbacks post
 * their work back to the UI thread with runOnUiThread. A found code replaces this screen with a
 * JitContentFragment through the FragNavController. Most other outcomes record the code in
 * ignores, sometimes after an error dialog, and then resume the camera preview. onCreateView must
 * run before onResume and onPause, because both use the scanner view it creates. A 401 failure
 * refreshes the user token and retries the same code.
 */
package com.peldavel.jitsdk.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class JitBarcodeZxingFragment extends Fragment implements ZXingScannerView.ResultHandler {
    /**
     * Tag for the debug logs written by findContent. handleResult, requestCameraPermission and
     * onRequestPermissionsResult log under their own literal tags instead.
     */
    private static final String TAG = JitBarcodeZxingFragment.class.getSimpleName();

    private View rootView;

    /**
     * Created in onCreateView, which also puts it into the content frame. onResume, onPause and
     * the many resume calls use it without a null check, so they depend on onCreateView having run
     * first.
     */
    private ZXingScannerView mScannerView;

    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult compares against it to
     * tell this fragment's camera request apart from other permission results.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    TextView scannerText;
    ImageButton flashToggle;
    ViewGroup contentFrame;
    AVLoadingIndicatorView loading;
    /**
     * Last flash state sent to the scanner view. It starts false, so the first toggleFlash call
     * turns the flash on.
     */
    boolean mFlashOn = false;
    /**
     * Codes this fragment has rejected. Unsupported formats are stored as raw text, while failed
     * lookups are stored in URL-encoded form. handleResult checks both forms, so a code in either
     * form is skipped. The shown code never removes entries. findContent adds codes without a
     * contains check, so a code may appear more than once, and contains still matches it.
     */
    private ArrayList<String> ignores = new ArrayList<String>();

    /**
     * Set from the "instance" argument. A value of 0 selects the QR prompt text, and any other
     * value selects the barcode prompt. Exactly 1 also turns on the 16-character check in
     * findContent.
     */
    private int type = 0;

    //QRCODE = 0
    //BARCODE = 1

    public interface FragmentNavigation {
        public void pushFragment(Fragment fragment);
    }

    /**
     * Copied from JitSDK in onCreate. While it is null, logoAction, the content push and the
     * popForce calls do nothing, and the scanner screen stays open.
     */
    private FragNavController mFragmentNavigation;

    /**
     * Android recreates fragments through a public no-argument constructor, so settings travel in
     * the arguments Bundle filled by newInstance and not through constructor parameters.
     */
    public JitBarcodeZxingFragment(){

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Stores the mode under the "instance" key, which onCreateView reads into type. For example,
     * newInstance(1) opens the barcode prompt with the 16-character check, and newInstance(0)
     * opens the QR prompt with no length check.
     */
    public static JitBarcodeZxingFragment newInstance(int instance) {
        JitBarcodeZxingFragment fragment = new JitBarcodeZxingFragment();
        Bundle args = new Bundle();
        args.putInt("instance", instance);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field is assigned only when the SDK returns a controller. Otherwise it keeps its
        // earlier value, which is null on a new instance.
        if(JitSDK.getInstance(getActivity()).getFragmentNavigation() != null){
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turns off this fragment's options menu. invalidateOptionsMenu then makes the activity
        // rebuild its menu, so items from the previous screen go away.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        // Locks the host activity to portrait while the scanner is shown. Nothing in the shown
        // code sets the orientation back.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Read on every view creation. If there are no arguments or no "instance" key, type keeps
        // its current value, which starts at 0 (QR mode).
        if(getArguments() != null && getArguments().containsKey("instance")){
            type = getArguments().getInt("instance");
        }

        // rootView is reused across view recreation; the content frame's old scanner view is
        // replaced by the new one each time this runs.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_barcode_zxing, container, false);
        }

        // The view lookups run every time, even when rootView is reused, so the fields always
        // point at the views of the current layout.
        scannerText = (TextView) rootView.findViewById(R.id.barcode_text);

        contentFrame = (ViewGroup) rootView.findViewById(R.id.scanner);

        loading = (AVLoadingIndicatorView) rootView.findViewById(R.id.barcode_loading);

        // The logo and the back button share logoAction, so tapping either one leaves the scanner
        // the same way.
        ImageView toolbarLogo = (ImageView) rootView.findViewById(R.id.barcode_logo);
        // Set click listener for the toolbarlogo
        toolbarLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoAction();
            }
        });

        ImageButton back = (ImageButton) rootView.findViewById(R.id.barcode_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoAction();
            }
        });

        flashToggle = (ImageButton) rootView.findViewById(R.id.barcode_flash);
        flashToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFlash();
            }
        });

        // Restricts decoding to these two formats. handleResult checks the format again before any
        // lookup.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        formats.add(BarcodeFormat.CODE_128);

        if(type == 0) {
            scannerText.setText(getText(R.string.FrameQrcode));
        }else{
            scannerText.setText(getText(R.string.FrameBarcode));
        }

        // The spinner starts hidden. handleResult shows it while a lookup is running, and each
        // path that resumes scanning hides it again.
        loading.setVisibility(View.GONE);

        // Anonymous subclass that swaps the library's default viewfinder for CustomViewFinderView,
        // whose laser, mask and border are all made invisible.
        mScannerView = new ZXingScannerView(getActivity()) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomViewFinderView(context);
            }
        };

        mScannerView.setAspectTolerance(0.5f);

        mScannerView.setFormats(formats);

        contentFrame.removeAllViews();
        contentFrame.addView(mScannerView);

        // Reports a "barcodescanner" analytics event each time the view is created. A successful
        // lookup later reports the scanned code as well.
        JitSDK.getInstance(getActivity()).trackAnalytics("barcodescanner");

        return rootView;
    }

    /**
     * Called by the scanner view with each decoded result. On the lookup path it does not call
     * resumeCameraPreview, so scanning stays paused until findContent or one of its dialogs
     * resumes it.
     */
    @Override
    public void handleResult(final Result rawResult) {
        // The debug log prints the raw text and the format name of every decoded result, before
        // any filtering.
        if(Constants.DEBUG) {
            Log.d("SCANNER", rawResult.getText() + " - Format: " + rawResult.getBarcodeFormat().toString());
        }
        // A code is looked up only if it has not been rejected before, raw or in the encoded form
        // that the lookup adds, and is QR_CODE or CODE_128, the two formats registered with the
        // scanner. Anything else is remembered in ignores and scanning resumes at once.
        if(!ignores.contains(rawResult.getText()) && !ignores.contains(URLEncoder.encode(rawResult.getText())) && (rawResult.getBarcodeFormat() == BarcodeFormat.QR_CODE || rawResult.getBarcodeFormat() == BarcodeFormat.CODE_128)){
            // The lookup receives the URL-encoded text. For example, "ab c/1" becomes "ab+c%2F1",
            // which is 8 characters instead of 6, and that length is what findContent's
            // 16-character check counts.
            scannerText.setText(getText(R.string.ScanningBarcode));
            loading.setVisibility(View.VISIBLE);
            findContent(URLEncoder.encode(rawResult.getText()));
        }else{
            // If the fragment is detached, getActivity is null and nothing runs. The code is then
            // not recorded and the preview is not resumed.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stores the raw text only once. A rejected code read again fails the
                        // ignores check and returns here without a second entry.
                        if(!ignores.contains(rawResult.getText())) {
                            ignores.add(rawResult.getText());
                        }
                        // Hands scanning back to this fragment right away. The prompt and spinner
                        // are then reset to the idle state for the current mode.
                        mScannerView.resumeCameraPreview(JitBarcodeZxingFragment.this);

                        if(type == 0) {
                            scannerText.setText(getText(R.string.FrameQrcode));
                        }else{
                            scannerText.setText(getText(R.string.FrameBarcode));
                        }
                        loading.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Pops the top of the navigation stack. Any exception from the controller is swallowed, so a
     * failed pop simply leaves the scanner showing.
     */
    public void logoAction() {
        try {
            if (mFragmentNavigation != null) {
                mFragmentNavigation.pop();
            }
        }catch(Exception ignored){}
    }

    /**
     * Flips mFlashOn and sends the new state to the scanner view. While the flash is on, the
     * button shows the flash_off drawable, and while it is off, the flash_on drawable. Nothing
     * happens before onCreateView has created the scanner view.
     */
    public void toggleFlash() {
        if (mScannerView != null) {
            mFlashOn = !mFlashOn;
            mScannerView.setFlash(mFlashOn);
            flashToggle.setImageResource(mFlashOn ? R.drawable.flash_off : R.drawable.flash_on);
        }
    }

    /**
     * Viewfinder overlay whose frame border, laser line and surrounding mask are all set
     * invisible, so the camera preview is shown uncovered.
     */
    private static class CustomViewFinderView extends ViewFinderView {
        public final Paint PAINT = new Paint();

        public CustomViewFinderView(Context context) {
            super(context);
            init();
        }

        public CustomViewFinderView(Context context, AttributeSet attrs){
            super(context, attrs);
            init();
        }

        /**
         * Shared by both constructors. It sets the border alpha to 0 and gives the laser and the
         * mask the transparent colour resource.
         */
        private void init() {
            setBorderAlpha(0.0f);
            setLaserColor(getResources().getColor(R.color.transparent));
            setMaskColor(getResources().getColor(R.color.transparent));
        }

        /**
         * Only delegates to the library's drawing. No extra drawing happens, even though a PAINT
         * field is declared.
         */
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }

    /**
     * Takes the URL-encoded code from handleResult, or the same code again after a token refresh.
     * It ends in one of three ways: it opens content, it shows an error dialog, or it records the
     * code and resumes scanning.
     */
    private void findContent(final String code){
        // The length check applies only when type is 1 and counts encoded characters. A
        // 12-character CODE_128 in barcode mode opens the error dialog without any network call,
        // while in QR mode a code of any length goes to the lookup.
        if (code.length() != 16 && type == 1) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog sets only a negative "Ok" action. Dismissing it adds the
                        // encoded code to ignores, resumes the preview and resets the prompt and
                        // spinner. Exceptions are swallowed, so a detached fragment cannot crash
                        // here.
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
                                    mScannerView.resumeCameraPreview(JitBarcodeZxingFragment.this);
                                    if (type == 0) {
                                        scannerText.setText(getText(R.string.FrameQrcode));
                                    } else {
                                        scannerText.setText(getText(R.string.FrameBarcode));
                                    }
                                    loading.setVisibility(View.GONE);
                                }catch (Exception ignored){}
                            }
                        };

                        builder
                                .message(getString(R.string.ErrorBarcodeLenght))
                                .title(getString(R.string.Error))
                                .negativeAction(getString(R.string.Ok));

                        // The dialog is shown on this fragment's FragmentManager with no tag.
                        // While it is open, scanning stays paused.
                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(getFragmentManager(), null);
                    }
                });
            }
        }else {
            // The SDK call is started from a background thread through AsyncTask.execute. It
            // passes the current user JWT, and every callback hops to the UI thread with
            // runOnUiThread before it touches views.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    JitSDK.getInstance(getActivity()).GetAppContent(code, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                        @Override
                        public void OnSuccess(final ApiResponseDic result) {
                            // If the fragment has been detached when the answer arrives, the
                            // result is dropped. No navigation or UI update happens.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(Constants.DEBUG) {
                                            Log.d(TAG, "GetAppContent SUCCESS");
                                        }

                                        // Reports the encoded code to analytics for every
                                        // successful response, whether or not the response
                                        // contains content.
                                        JitSDK.getInstance(getActivity()).trackAnalytics("barcodescanner/"+code);
                                        // The response counts as found content only when its
                                        // Result map exists and has a non-null "Result" entry. In
                                        // that case the scanner is force-popped and a
                                        // JitContentFragment is pushed with the whole map. Each
                                        // step has its own try, so a failed pop still lets the
                                        // push run.
                                        if (result.Result != null && result.Result.get("Result") != null) {
                                            try {
                                                if (mFragmentNavigation != null) {
                                                    mFragmentNavigation.popForce();
                                                }
                                            }catch(Exception ignored){}
                                            try {
                                                if (mFragmentNavigation != null) {
                                                    mFragmentNavigation.push(JitContentFragment.newInstance(result.Result, false, null, false, null));
                                                }
                                            }catch(Exception ignored){}
                                        } else {
                                            // A successful call without content is treated as not
                                            // found. The code is ignored from then on, and
                                            // scanning resumes.
                                            ignores.add(code);
                                            try {
                                                mScannerView.resumeCameraPreview(JitBarcodeZxingFragment.this);
                                                if (type == 0) {
                                                    scannerText.setText(getText(R.string.FrameQrcode));
                                                } else {
                                                    scannerText.setText(getText(R.string.FrameBarcode));
                                                }
                                                loading.setVisibility(View.GONE);
                                            } catch (Exception ignored) {
                                            }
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
                                        // A 401 triggers a token refresh only when there is a
                                        // stored JWT and the SDK reports the user as logged in.
                                        // Without a session, control skips the refresh and reaches
                                        // the silent ignore-and-resume tail at the end.
                                        if (error.ErrorCode == 401) {
                                            if(JitSDK.getInstance(getActivity()).getUserJwt() != null && JitSDK.getInstance(getActivity()).getIsLogged()) {
                                                JitSDK.getInstance(getActivity()).RefreshToken(JitSDK.getInstance(getActivity()).getUserJwt(), true, new ApiListener() {

                                                    @Override
                                                    public void OnSuccess(ApiResponse result) {
                                                        if (getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // After a successful refresh, the same encoded code
                                                                    // is looked up again through a new background call.
                                                                    // If the retry gets another 401, it goes through the
                                                                    // same refresh once more.
                                                                    findContent(code);
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void OnFailure(final ApiResponse error) {
                                                        if (getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // If the refresh fails, the error message from the
                                                                    // server is shown when it is non-empty. Otherwise
                                                                    // the generic session-error string is shown.
                                                                    String errorMessage = getString(R.string.ErrorSession);
                                                                    if (error.Message != null && !error.Message.isEmpty()) {
                                                                        errorMessage = error.Message;
                                                                    }

                                                                    SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                                        @Override
                                                                        public void onPositiveActionClicked(DialogFragment fragment) {
                                                                            super.onPositiveActionClicked(fragment);

                                                                        }
                                                                        @Override
                                                                        public void onNegativeActionClicked(DialogFragment fragment) {
                                                                            super.onNegativeActionClicked(fragment);

                                                                            // Dismissing the session error force-pops the
                                                                            // scanner screen. The code is not added to ignores,
                                                                            // and the camera is not resumed.
                                                                            try {
                                                                                if (mFragmentNavigation != null) {
                                                                                    mFragmentNavigation.popForce();
                                                                                }
                                                                            }catch(Exception ignored){}
                                                                        }
                                                                    };

                                                                    builder
                                                                            .message(errorMessage)
                                                                            .title(getString(R.string.Error))
                                                                            .negativeAction(getString(R.string.Ok));

                                                                    DialogFragment fragment = DialogFragment.newInstance(builder);
                                                                    fragment.show(getFragmentManager(), null);

                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                                // Returning here keeps the tail from resuming the
                                                // scanner while the refresh result is still pending.
                                                return;
                                            }
                                        } else if (error.ErrorCode == 3) {
                                            String errorMessage = getString(R.string.ErrorTAGWorking);
                                            if (error.Message != null && !error.Message.isEmpty()) {
                                                errorMessage = error.Message;
                                            }

                                            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                @Override
                                                public void onPositiveActionClicked(DialogFragment fragment) {
                                                    super.onPositiveActionClicked(fragment);

                                                }
                                                @Override
                                                public void onNegativeActionClicked(DialogFragment fragment) {
                                                    super.onNegativeActionClicked(fragment);

                                                    if(Constants.DEBUG) {
                                                        Log.d(TAG, "GetAppContent FAIL");
                                                    }
                                                    try {
                                                        mScannerView.resumeCameraPreview(JitBarcodeZxingFragment.this);

                                                        if (type == 0) {
                                                            scannerText.setText(getText(R.string.FrameQrcode));
                                                        } else {
                                                            scannerText.setText(getText(R.string.FrameBarcode));
                                                        }
                                                        loading.setVisibility(View.GONE);
                                                    }catch (Exception ignored){}

                                                }
                                            };

                                            builder
                                                    .message(errorMessage)
                                                    .title(getString(R.string.Error))
                                                    .negativeAction(getString(R.string.Ok));

                                            DialogFragment fragment = DialogFragment.newInstance(builder);
                                            fragment.show(getFragmentManager(), null);

                                            // Returning here keeps the tail from resuming the
                                            // scanner and recording the code before the user has
                                            // dismissed the dialog.
                                            return;
                                        } else if (error.ErrorCode == 5) {
                                            String errorMessage = getString(R.string.ErrorTAGPrivate);
                                            if (error.Message != null && !error.Message.isEmpty()) {
                                                errorMessage = error.Message;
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

                                                    if(Constants.DEBUG) {
                                                        Log.d(TAG, "GetAppContent FAIL");
                                                    }
                                                    try {
                                                        mScannerView.resumeCameraPreview(JitBarcodeZxingFragment.this);

                                                        if (type == 0) {
                                                            scannerText.setText(getText(R.string.FrameQrcode));
                                                        } else {
                                                            scannerText.setText(getText(R.string.FrameBarcode));
                                                        }
                                                        loading.setVisibility(View.GONE);
                                                    }catch (Exception ignored){}

                                                }
                                            };

                                            builder
                                                    .message(errorMessage)
                                                    .title(getString(R.string.Error))
                                                    .negativeAction(getString(R.string.Ok));

                                            DialogFragment fragment = DialogFragment.newInstance(builder);
                                            fragment.show(getFragmentManager(), null);

                                            return;
                                        } else {
                                            // Any other error code that carries a non-empty
                                            // message shows that message in a dialog, and
                                            // dismissing it ignores the code. An error with no
                                            // message falls through to the silent tail.
                                            if (error.Message != null && !error.Message.isEmpty()) {
                                                String errorMessage = error.Message;


                                                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                                        super.onPositiveActionClicked(fragment);

                                                    }
                                                    @Override
                                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                                        super.onNegativeActionClicked(fragment);
                                                        ignores.add(code);

                                                        if(Constants.DEBUG) {
                                                            Log.d(TAG, "GetAppContent FAIL");
                                                        }
                                                        try {
                                                            mScannerView.resumeCameraPreview(JitBarcodeZxingFragment.this);

                                                            if (type == 0) {
                                                                scannerText.setText(getText(R.string.FrameQrcode));
                                                            } else {
                                                                scannerText.setText(getText(R.string.FrameBarcode));
                                                            }
                                                            loading.setVisibility(View.GONE);
                                                        }catch (Exception ignored){}

                                                    }
                                                };

                                                builder
                                                        .message(errorMessage)
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok));

                                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                                fragment.show(getFragmentManager(), null);

                                                return;
                                            }
                                        }
                                        // Reached for a 401 with no logged-in session, and for
                                        // other error codes with no message. Here the code is
                                        // ignored and scanning resumes right away, with no dialog.
                                        ignores.add(code);
                                        if(Constants.DEBUG) {
                                            Log.d(TAG, "GetAppContent FAIL");
                                        }
                                        try {
                                            mScannerView.resumeCameraPreview(JitBarcodeZxingFragment.this);

                                            if (type == 0) {
                                                scannerText.setText(getText(R.string.FrameQrcode));
                                            } else {
                                                scannerText.setText(getText(R.string.FrameBarcode));
                                            }
                                            loading.setVisibility(View.GONE);
                                        }catch (Exception ignored){}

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
     * Called from onResume while the CAMERA permission is missing. If no rationale is needed, the
     * permission is requested directly. Otherwise an indefinite Snackbar on the content frame
     * explains why, and its Ok action sends the request.
     */
    private void requestCameraPermission() {
        if(Constants.DEBUG) {
            Log.w("BARCODE-SCANNER", "Camera permission is not granted. Requesting permission");
        }

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // shouldShowRequestPermissionRationale returns false both before the first request and
        // after the user has chosen not to be asked again. Both cases go straight to
        // requestPermissions.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            try {
                requestPermissions(permissions, RC_HANDLE_CAMERA_PERM);
            }catch(Exception ignored){}
            return;
        }

        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(contentFrame, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.Ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        requestPermissions(permissions, RC_HANDLE_CAMERA_PERM);
                                    }catch(Exception ignored){}
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Results for other request codes are passed to the superclass. For the camera code the method
     * returns without acting, so the camera is started only by onResume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            if(Constants.DEBUG) {
                Log.d("BARCODE-SCANNER", "Got unexpected permission result: " + requestCode);
            }

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Needs an attached activity, because getActivity is used directly. The camera permission
        // is checked again on every resume.
        int rc = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            // The result handler is set before startCamera, so decoded results reach handleResult
            // as soon as the preview starts running.
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera on every pause, which releases it while the fragment is not visible.
        // onResume starts it again when the permission is granted.
        mScannerView.stopCamera();
    }

    /**
     * Only calls the superclass. rootView and mScannerView stay in their fields, so the next
     * onCreateView reuses the layout and swaps in a new scanner view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
