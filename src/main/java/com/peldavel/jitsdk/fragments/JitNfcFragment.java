/*
 * Turns this screen into an NFC reader while it is resumed and looks up each TAG it reads.
 * onTagDiscovered reads a code from the TAG, onTagCode moves to the UI thread, sets the searching
 * flag and shows a spinner, and findContent queries the SDK on a background thread, returning to
 * the UI thread with the answer. A found TAG replaces this screen with its contents; a 401
 * refreshes the token once and retries; other failures show a dialog or restore the prompt, and
 * resetPrompt clears the flag so the next read can start a lookup.
 */
package com.peldavel.jitsdk.fragments;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.FragNavController;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a TAG's code with the device's NFC and looks it up as the scanners do: a known TAG opens
 * its contents in place of this screen.
 */
public class JitNfcFragment extends Fragment implements NfcAdapter.ReaderCallback {

    /**
     * Taken from the SDK in onCreate; stays null when the SDK has none.
     */
    private FragNavController mFragmentNavigation;
    private View rootView;
    private TextView text;
    private AVLoadingIndicatorView loading;
    private NfcAdapter nfcAdapter;
    // A TAG held near the phone is read again and again, so one lookup runs at a time.
    private boolean searching = false;

    public JitNfcFragment() {
    }

    /**
     * Stores the given instance number in the fragment's arguments.
     */
    public static JitNfcFragment newInstance(int instance) {
        JitNfcFragment fragment = new JitNfcFragment();
        Bundle args = new Bundle();
        args.putInt("instance", instance);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null) {
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The view is inflated once and reused when the fragment's view is created again; the
        // widget lookups below run each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.jitsdk_fragment_nfc, container, false);
        }
        text = (TextView) rootView.findViewById(R.id.jitsdk_nfc_text);
        loading = (AVLoadingIndicatorView) rootView.findViewById(R.id.jitsdk_nfc_loading);
        View.OnClickListener leave = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        };
        // The logo and back buttons both leave through logoAction.
        rootView.findViewById(R.id.jitsdk_nfc_logo).setOnClickListener(leave);
        rootView.findViewById(R.id.jitsdk_nfc_back).setOnClickListener(leave);
        JitSDK.getInstance(getActivity()).trackAnalytics("nfc");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reader mode runs only between onResume and onPause; a device without NFC has no adapter,
        // and then no TAG is read.
        nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (nfcAdapter != null) {
            // The flags cover the NFC-A, B, F and V technologies; while this activity is in front,
            // their TAGs are handed to onTagDiscovered.
            nfcAdapter.enableReaderMode(getActivity(), this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
        }
    }

    @Override
    public void onPause() {
        if (nfcAdapter != null) {
            // Reader mode is turned off before super.onPause so no read arrives for a paused
            // screen.
            nfcAdapter.disableReaderMode(getActivity());
        }
        super.onPause();
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // The reader callback can arrive off the UI thread; onTagCode moves the work onto it.
        onTagCode(readCode(tag));
    }

    /**
     * The text of the TAG's first NDEF text or URI record, or the TAG's id in hex when it has none.
     */
    static String readCode(Tag tag) {
        // Ndef.get gives null for TAGs without NDEF, and the cached message can be null too; both
        // fall through to the id.
        Ndef ndef = Ndef.get(tag);
        NdefMessage message = ndef != null ? ndef.getCachedNdefMessage() : null;
        if (message != null) {
            for (NdefRecord record : message.getRecords()) {
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    // The status byte gives the encoding (bit 7) and the language code's length.
                    byte[] payload = record.getPayload();
                    // Example: a status byte of 0x02 in a 5-byte payload gives UTF-8 and a
                    // two-byte language code, so the text is the 2 bytes from offset 3.
                    int langLength = payload[0] & 0x3F;
                    Charset charset = Charset.forName((payload[0] & 0x80) != 0 ? "UTF-16" : "UTF-8");
                    return new String(payload, 1 + langLength, payload.length - 1 - langLength, charset);
                }
                // A record that is neither text nor a URI gives null here, and the next record is
                // tried.
                Uri uri = record.toUri();
                if (uri != null) {
                    return uri.toString();
                }
            }
        }
        // Fallback: each id byte as two upper-case hex digits, so bytes 0x04 and 0xA1 give "04A1".
        StringBuilder hex = new StringBuilder();
        for (byte b : tag.getId()) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Looks up a TAG's code; the code is URL-encoded as the scanners encode theirs.
     */
    public void onTagCode(final String code) {
        // A read arriving after the fragment has left its activity is dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked and set on the UI thread, so repeated reads of the same TAG are ignored
                // until resetPrompt clears the flag.
                if (searching) {
                    return;
                }
                searching = true;
                text.setText(getText(R.string.ScanningBarcode));
                loading.setVisibility(View.VISIBLE);
                // The code is encoded here once; a retry passes it on as it is, so it is never
                // encoded twice.
                findContent(URLEncoder.encode(code), false);
            }
        });
    }

    private void findContent(final String code, final boolean retried) {
        // The SDK call runs on a background thread; each answer returns to the UI thread and is
        // dropped if the fragment has left its activity.
        AsyncTask.execute(new Runnable() {
            public void run() {
                JitSDK.getInstance(getActivity()).GetAppContent(code, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                    @Override
                    public void OnSuccess(final ApiResponseDic result) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JitSDK.getInstance(getActivity()).trackAnalytics("nfc/" + code);
                                    // A success without a "Result" entry counts as no match and
                                    // restores the prompt.
                                    if (result.Result != null && result.Result.get("Result") != null) {
                                        // As with the scanners, back from the contents does not
                                        // return here.
                                        try {
                                            mFragmentNavigation.popForce();
                                        } catch (Exception e) {}
                                        // A failing popForce is ignored, so the contents are
                                        // pushed either way.
                                        mFragmentNavigation.push(JitContentFragment.newInstance(result.Result, false, null, false, null));
                                    } else {
                                        resetPrompt();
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
                                    // A 401 retries only on the first try and only for a logged-in
                                    // user with a token; the retried flag limits this to one
                                    // refresh, so a second 401 restores the prompt.
                                    if (error.ErrorCode == 401) {
                                        // An expired token is refreshed once, then the lookup is
                                        // tried again.
                                        if (!retried && JitSDK.getInstance(getActivity()).getUserJwt() != null && JitSDK.getInstance(getActivity()).getIsLogged()) {
                                            refreshAndRetry(code);
                                        } else {
                                            resetPrompt();
                                        }
                                    } else if (error.ErrorCode == 3) {
                                        // Codes 3 and 5 show the server's message, or a local
                                        // string when that message is empty.
                                        showError(messageOr(error.Message, R.string.ErrorTAGWorking), false);
                                    } else if (error.ErrorCode == 5) {
                                        showError(messageOr(error.Message, R.string.ErrorTAGPrivate), false);
                                    } else if (error.Message != null && !"".equals(error.Message)) {
                                        showError(error.Message, false);
                                    } else {
                                        // A failure with no message restores the prompt without a
                                        // dialog.
                                        resetPrompt();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the SDK to refresh the current token, then repeats the lookup with retried set; a
     * failed refresh shows a dialog that leaves the screen when closed.
     */
    private void refreshAndRetry(final String code) {
        JitSDK.getInstance(getActivity()).RefreshToken(JitSDK.getInstance(getActivity()).getUserJwt(), true, new ApiListener() {
            @Override
            public void OnSuccess(ApiResponse response) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findContent(code, true);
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
                            // Without a session the screen is left once the dialog is closed.
                            showError(messageOr(response.Message, R.string.ErrorSession), true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns message unless it is null or empty, else the string resource.
     */
    private String messageOr(String message, int resId) {
        return message != null && !"".equals(message) ? message : getString(resId);
    }

    /**
     * Only the negative action is set; closing with it pops this screen when leave is true, or
     * else restores the prompt so another TAG can be read.
     */
    private void showError(String message, final boolean leave) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
                if (leave) {
                    try {
                        mFragmentNavigation.popForce();
                    } catch (Exception e) {}
                } else {
                    resetPrompt();
                }
            }
        };
        builder.message(message)
                .title(getString(R.string.Error))
                .negativeAction(getString(R.string.Ok));
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    private void resetPrompt() {
        // Clears the lock that onTagCode sets, so the next read starts a new lookup.
        searching = false;
        text.setText(getText(R.string.jitsdk_nfc_prompt));
        loading.setVisibility(View.GONE);
    }

    /**
     * Goes back one screen; errors from the navigator are ignored.
     */
    public void logoAction() {
        try {
            if (mFragmentNavigation != null) {
                mFragmentNavigation.pop();
            }
        } catch (Exception e) {}
    }
}
