/*
 * Shows a privacy-consent form that collects acceptance of the terms, two accept/decline choices,
 * an optional sex and an optional birth date, then signs the user in through the JitSDK singleton.
 * newInstance packs the caller's company id, Webtic flag, credentials or social token, location
 * and listener into the fragment arguments, and onCreateView unpacks them into fields when it
 * builds the form. regAction validates the form, picks a sign-in method from the Webtic flag and
 * from which token or credentials are present, and runs it on a background thread. Each result
 * returns to the UI thread, restores the button, reports to the PrivacyListener and pops the
 * fragment through the shared FragNavController.
 */
package com.peldavel.jitsdk.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.PrivacyListener;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.DatePickerDialogFragment;
import com.peldavel.jitsdk.helper.FragNavController;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.ProgressView;

import java.util.Calendar;

/**
 * Implements OnDateSetListener so that this fragment can be handed to DatePickerDialogFragment as
 * the receiver of the chosen birth date.
 */
public class JitPrivacyFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    private static final String TAG = JitPrivacyFragment.class.getSimpleName();
    private ImageButton backBtn;
    /**
     * While a sign-in request runs, this button is GONE and regProgress is VISIBLE; regAction
     * reads the button's visibility as its "request in flight" flag.
     */
    private Button regBtn;
    private ProgressView regProgress;
    /**
     * sesso and eta are the labels that show the chosen sex and birth date; eta having text is
     * what makes regAction send a date.
     */
    private TextView regTerms,regIndMer,regProm, sesso,eta;
    private RelativeLayout sessoView,etaView;
    private CheckBox checkTerms;
    /**
     * Each consent uses an accept/decline pair, and regAction requires that one button of each
     * pair is checked before it sends anything.
     */
    private RadioButton checkIndMerOn,checkIndMerOff,checkPromOn,checkPromOff;
    private ConstraintLayout mainView;
    private ScrollView scrollView;
    /**
     * Held across view re-creation so that onCreateView inflates the layout only once and a
     * recreated view keeps what the user entered.
     */
    private View rootView;
    private ImageButton regInfo;
    /**
     * Taken from the JitSDK singleton in onCreate and left null when the SDK has none; every
     * result path of regAction pops through it.
     */
    private FragNavController mFragmentNavigation;
    /**
     * The value sent for sex, taken from the values array at the same index as the label the user
     * picked; it stays null, and is sent as null, until a choice is made.
     */
    private String sessoValue = null;
    /**
     * Optional location, passed only to the three Webtic sign-in calls.
     */
    private Location coordinate;

    /**
     * Chooses between the Webtic sign-in family and the plain Google/Facebook family in regAction;
     * it is unboxed there, so it must have been set from the arguments.
     */
    private Boolean isWebtic;

    private int mYear;
    /**
     * Zero-based, as Calendar and DatePicker report it, so January is 0; both date formatters add
     * 1 before printing.
     */
    private int mMonth;
    private int mDay;

    /**
     * Kept as a string in the arguments and converted with Integer.parseInt on the background
     * thread at each sign-in call, so it must hold a decimal integer.
     */
    private String companyId;
    /**
     * Receives OnSuccess with the sign-in result or OnFailure; it travels inside the arguments
     * Bundle, so PrivacyListener has to be Serializable.
     */
    private PrivacyListener listener;

    /**
     * Webtic username and password; the pair is used only when neither social token is present.
     */
    private String webticUser;
    private String webticPassword;

    /**
     * At most one of these is used per request: in either branch Google is tried first, then
     * Facebook.
     */
    private String googleToken,facebookToken;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the fragment and stores every input in its arguments Bundle, which onCreateView reads
     * back by the same keys. Null strings, a null location and a null listener are skipped, so
     * later reads of those keys return null.
     */
    public static JitPrivacyFragment newInstance(String companyId, boolean isWebtic, String webticUser, String webticPassword, String facebookToken, String googleToken, Location coordinate, PrivacyListener listener) {

        JitPrivacyFragment privacyFragment = new JitPrivacyFragment();

        Bundle args = new Bundle();
        args.putBoolean("isWebtic", isWebtic);
        args.putString("companyId", companyId);

        if (webticUser!=null) {
            args.putString("webticUser", webticUser);
        }

        if (webticPassword!=null) {
            args.putString("webticPassword", webticPassword);
        }

        if (facebookToken!=null) {
            args.putString("facebookToken", facebookToken);
        }

        if (googleToken!=null) {
            args.putString("googleToken", googleToken);
        }

        if (coordinate!=null) {
            args.putParcelable("coordinate",coordinate);
        }

        // putSerializable only accepts a Serializable value, so this line compiles only because
        // PrivacyListener is a Serializable type.
        if (listener!=null) {
            args.putSerializable("listener", listener);
        }

        // Arguments must be set before the fragment is attached; onCreateView is the only place
        // that reads them.
        privacyFragment.setArguments(args);


        return privacyFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the navigation controller once; it is not re-read later, so a controller installed
        // afterwards is not seen by this fragment.
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation()!=null) {
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        setHasOptionsMenu(false);
        // Together with setHasOptionsMenu(false), asks the host activity to rebuild its options
        // menu without entries from this fragment.
        getActivity().invalidateOptionsMenu();
        // Locks the host activity to portrait; nothing in this fragment restores the previous
        // orientation when it leaves.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (Constants.DEBUG) Log.d(TAG, "onCreateView");

        // On a second call the kept view is reused, but the view lookups and listeners below still
        // run again on it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_privacy, container, false);
        }

        ImageView logoHeader = (ImageView) rootView.findViewById(R.id.privacy_logo);
        // Tapping the header logo behaves exactly like the back button: it reports failure and
        // pops the fragment.
        logoHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });

        // Fields are filled only when arguments exist; without them isWebtic stays null and the
        // sign-in branch in regAction would unbox null.
        if (getArguments() != null) {

            if (Constants.DEBUG) Log.d(TAG,"ARGUMENTS: "+getArguments());

            companyId = getArguments().getString("companyId");
            isWebtic = getArguments().getBoolean("isWebtic");

            webticUser = getArguments().getString("webticUser");
            webticPassword = getArguments().getString("webticPassword");

            googleToken = getArguments().getString("googleToken");
            facebookToken = getArguments().getString("facebookToken");

            coordinate = getArguments().getParcelable("coordinate");
            // The listener comes back as a Serializable and is cast to its interface; with no
            // stored listener this is null and every notify call is skipped.
            listener = (PrivacyListener) getArguments().getSerializable("listener");
        }

        backBtn = (ImageButton) rootView.findViewById(R.id.privacy_back);
        // Leaving through the back button counts as a refused consent, so logoAction reports
        // OnFailure before popping.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });

        mainView = (ConstraintLayout) rootView.findViewById(R.id.privacy_constraintLayout);
        scrollView = (ScrollView) rootView.findViewById(R.id.privacy_scrollView);

        regTerms = (TextView) rootView.findViewById(R.id.privacy_terms);
        regIndMer = (TextView) rootView.findViewById(R.id.privacy_indmer);
        regProm = (TextView) rootView.findViewById(R.id.privacy_prom);
        regProgress = (ProgressView) rootView.findViewById(R.id.privacy_btn_progress);

        sessoView = (RelativeLayout) rootView.findViewById(R.id.privacy_sesso_view);
        sesso = (TextView) rootView.findViewById(R.id.privacy_sesso);

        etaView = (RelativeLayout) rootView.findViewById(R.id.privacy_eta_view);
        eta = (TextView) rootView.findViewById(R.id.privacy_eta);

        checkTerms = (CheckBox) rootView.findViewById(R.id.privacy_terms_check);
        checkIndMerOn = (RadioButton) rootView.findViewById(R.id.privacy_indmer_check_accept);
        checkIndMerOff = (RadioButton) rootView.findViewById(R.id.privacy_indmer_check_naccept);
        checkPromOn = (RadioButton) rootView.findViewById(R.id.privacy_prom_check_accept);
        checkPromOff = (RadioButton) rootView.findViewById(R.id.privacy_prom_check_naccept);

        regBtn = (Button) rootView.findViewById(R.id.privacy_btn);
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regAction();
            }
        });

        regInfo = (ImageButton) rootView.findViewById(R.id.privacy_info);
        regInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the privacy information popup as a dialog on top of the form.
                DialogFragment popupPrivacyFragment = new PopupPrivacyFragment();
                popupPrivacyFragment.show(getFragmentManager().beginTransaction(), "dialog");
            }
        });


        // setupUI runs before the touch listeners set just below; a view holds one touch listener,
        // so on the scroll view and the three text views those later listeners take the place of
        // the keyboard-hiding ones set here.
        setupUI(scrollView);

        // Lets each long consent text scroll inside its own bounds, which the touch handlers below
        // coordinate with the outer ScrollView.
        regTerms.setMovementMethod(new ScrollingMovementMethod());
        regIndMer.setMovementMethod(new ScrollingMovementMethod());
        regProm.setMovementMethod(new ScrollingMovementMethod());

        // A touch on the outer scroll area lets every ancestor intercept again, so dragging
        // outside the texts scrolls the page; returning false leaves normal handling of the event
        // unchanged.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // requestDisallowInterceptTouchEvent travels up through all ancestors, so these
                // calls reach the outer ScrollView from whichever parent each text has.
                regTerms.getParent().requestDisallowInterceptTouchEvent(false);
                regIndMer.getParent().requestDisallowInterceptTouchEvent(false);
                regProm.getParent().requestDisallowInterceptTouchEvent(false);

                return false;
            }
        });

        // A touch on the terms text stops its ancestors from intercepting, so a drag scrolls the
        // text rather than the page; the other two texts are set back to allow interception.
        regTerms.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                regTerms.getParent().requestDisallowInterceptTouchEvent(true);
                regIndMer.getParent().requestDisallowInterceptTouchEvent(false);
                regProm.getParent().requestDisallowInterceptTouchEvent(false);

                return false;
            }
        });

        // Same scheme as for the terms text, with this text as the one that keeps the drag.
        regIndMer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                regTerms.getParent().requestDisallowInterceptTouchEvent(false);
                regIndMer.getParent().requestDisallowInterceptTouchEvent(true);
                regProm.getParent().requestDisallowInterceptTouchEvent(false);

                return false;
            }
        });

        // Same scheme again, with the promotions text keeping the drag.
        regProm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                regTerms.getParent().requestDisallowInterceptTouchEvent(false);
                regIndMer.getParent().requestDisallowInterceptTouchEvent(false);
                regProm.getParent().requestDisallowInterceptTouchEvent(true);

                return false;
            }
        });


        // Opens a list dialog of sex labels; the picked index selects both the label shown and the
        // value sent.
        sessoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(getString(R.string.ScegliSesso))
                        .setItems(R.array.jitsesso, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Resources res = getResources();
                                // The two arrays are read in parallel by index, so they must hold
                                // the same number of items in the same order; for example picking
                                // the second label shows jitsesso[1] and sends jitsessoValues[1].
                                String[] sessoVect = res.getStringArray(R.array.jitsesso);
                                String[] sessoValues = res.getStringArray(R.array.jitsessoValues);

                                sesso.setText(sessoVect[which]);
                                sessoValue = sessoValues[which];

                            }
                        });
                builder.create();
                builder.show();

            }
        });

        // The picker opens on today's date until the user picks one; these fields then hold the
        // chosen date for both display and sending, also when the kept view is created again.
        if (mYear == 0) {
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }


        // Opens the date picker preset to the stored date; the chosen date comes back through
        // onDateSet.
        etaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG,"EtaVide CLICK");

                try {

                    // The picker reads its start date from these keys, so they must match what
                    // DatePickerDialogFragment expects.
                    Bundle dateBundle = new Bundle();
                    dateBundle.putInt("Year", mYear);
                    dateBundle.putInt("Month", mMonth);
                    dateBundle.putInt("Day", mDay);

                    // This fragment is passed as the listener, which is why the class implements
                    // OnDateSetListener.
                    DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment(JitPrivacyFragment.this);
                    datePickerDialogFragment.setArguments(dateBundle);
                    datePickerDialogFragment.show(getFragmentManager().beginTransaction(), "fragment_date_picker");

                } catch (Exception e) {
                    // Any failure to build or show the picker is logged and the tap is otherwise
                    // ignored.
                    Log.e("ETAVIEW", e.getLocalizedMessage());
                }
            }
        });

        // LOG REGISTRAZIONE
        JitSDK.getInstance(getActivity()).trackAnalytics("privacy");

        // Analytics for this screen are sent on every onCreateView call, including when the kept
        // view is reused.
        return rootView;
    }


    /**
     * Back action: reports a refused consent to the listener, then pops this fragment. Each step
     * has its own try block, so an exception thrown by the listener does not stop the pop.
     */
    public void logoAction() {

        try {
            if (listener!=null) {
                listener.OnFailure();
            }
        } catch (Exception e) {}

        try {
            if (mFragmentNavigation!=null) {
                mFragmentNavigation.pop();
            }

        } catch (Exception e) {
            Log.d(TAG,e.getLocalizedMessage());
        }
    }

    /**
     * Validates the form and starts the sign-in that matches the stored credentials. The work is
     * posted 100 ms after hiding the keyboard, so the checks and the request run on the UI thread
     * after the keyboard dismissal has been handled.
     */
    public void regAction() {

        hideKeyb();

        // A Handler built with no Looper uses the current thread's Looper, so regAction must be
        // called on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // If a request is already in flight the button is hidden, so a second quick tap
                // that got queued does nothing rather than sending again.
                if (regBtn.getVisibility() == View.GONE) return;

                // Checks run in order terms, commercial choice, promotions choice; the first one
                // missing shows its own error dialog and stops, so only one error shows per tap.
                if (checkTerms.isChecked() == false) {

                    SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                        @Override
                        public void onPositiveActionClicked(com.rey.material.app.DialogFragment fragment) {
                            super.onPositiveActionClicked(fragment);

                        }

                        @Override
                        public void onNegativeActionClicked(com.rey.material.app.DialogFragment fragment) {
                            super.onNegativeActionClicked(fragment);
                        }
                    };

                    builder.message(getString(R.string.ErrorRegTerms))
                            .title(getString(R.string.Error))
                            .negativeAction(getString(R.string.Ok));

                    // The dialog has only a negative "Ok" action and the overridden callbacks just
                    // call super, so dismissing it leaves the form as it was.
                    com.rey.material.app.DialogFragment dialogFragment = com.rey.material.app.DialogFragment.newInstance(builder);
                    dialogFragment.show(getFragmentManager(), null);

                    return;
                }

                // Neither button of the pair being checked means the user has not answered; either
                // answer, accept or decline, passes.
                if (checkIndMerOn.isChecked() == false && checkIndMerOff.isChecked() == false) { //checkIndMerOn

                    SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                        @Override
                        public void onPositiveActionClicked(com.rey.material.app.DialogFragment fragment) {
                            super.onPositiveActionClicked(fragment);

                        }

                        @Override
                        public void onNegativeActionClicked(com.rey.material.app.DialogFragment fragment) {
                            super.onNegativeActionClicked(fragment);
                        }
                    };

                    builder.message(getString(R.string.ErrorRegIndMerc))
                            .title(getString(R.string.Error))
                            .negativeAction(getString(R.string.Ok));

                    com.rey.material.app.DialogFragment dialogFragment = com.rey.material.app.DialogFragment.newInstance(builder);
                    dialogFragment.show(getFragmentManager(), null);

                    return;
                }

                if (checkPromOn.isChecked() == false && checkPromOff.isChecked() == false) { //checkPromOn

                    SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                        @Override
                        public void onPositiveActionClicked(com.rey.material.app.DialogFragment fragment) {
                            super.onPositiveActionClicked(fragment);

                        }

                        @Override
                        public void onNegativeActionClicked(com.rey.material.app.DialogFragment fragment) {
                            super.onNegativeActionClicked(fragment);
                        }
                    };

                    builder.message(getString(R.string.ErrorRegProm))
                            .title(getString(R.string.Error))
                            .negativeAction(getString(R.string.Ok));

                    com.rey.material.app.DialogFragment dialogFragment = com.rey.material.app.DialogFragment.newInstance(builder);
                    dialogFragment.show(getFragmentManager(), null);

                    return;
                }

                // The consent answers are sent as the strings "true" or "false", not as booleans;
                // a checked decline button gives "false".
                final String promFlag,indMerFlag;

                if (checkIndMerOn.isChecked()) {
                    indMerFlag = "true";
                } else {
                    indMerFlag = "false";
                }

                if (checkPromOn.isChecked()) {
                    promFlag = "true";
                } else {
                    promFlag = "false";
                }


                // A birth date is sent only when the age label has text, which updateData sets
                // after the user picks a date; otherwise null is sent.
                String etaInvia = null;
                if (!eta.getText().toString().equals("")) {

                    String dayInvia = "";
                    String monthInvia = "";
                    // Converts the zero-based month to 1..12 before zero-padding it to two digits.
                    int month = mMonth+1;

                    if (mDay<10) {
                        dayInvia = "0"+mDay;
                    } else {
                        dayInvia = ""+mDay;
                    }

                    if (month<10) {
                        monthInvia = "0"+month;
                    } else {
                        monthInvia = ""+month;
                    }

                    // Produces yyyy-MM-dd; for example mYear 1990, mMonth 2 and mDay 5 give month
                    // 3 and the string "1990-03-05".
                    etaInvia = mYear+"-"+monthInvia+"-"+dayInvia;
                }

                // Copied into final locals so the background Runnable and the callbacks capture
                // the values as they are now.
                final String sessoInvia = sessoValue;
                final String etaInviaLocal = etaInvia;

                // Hiding the button both shows progress and arms the in-flight guard checked at
                // the start of the posted Runnable.
                regBtn.setVisibility(View.GONE);
                regProgress.setVisibility(View.VISIBLE);

                // Webtic branch: Google token first, then Facebook token, then username with
                // password; the plain branch below tries only the two tokens.
                if (isWebtic) {

                    if (googleToken!=null) {

                        // AsyncTask.execute runs the Runnable on AsyncTask's shared serial
                        // executor, so the SDK call happens off the UI thread.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {

                                // Sends the Webtic user with the Google token, the numeric company
                                // id, birth date, sex value, the two consent strings and the
                                // location; the boolean argument is always true in every call in
                                // this file.
                                JitSDK.getInstance(getActivity()).SigninWebticGoogle(webticUser, googleToken, Integer.parseInt(companyId), etaInviaLocal, sessoInvia, indMerFlag, promFlag, coordinate, true, new ApiListener() {
                                    @Override
                                    public void OnSuccess(final ApiResponse result) {

                                        // A callback that arrives after the fragment has lost its
                                        // activity is dropped: the UI is not restored and the
                                        // listener is not told.
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // The button and progress are restored before the
                                                    // outcome is checked, on success and on failure
                                                    // alike.
                                                    regBtn.setVisibility(View.VISIBLE);
                                                    regProgress.setVisibility(View.GONE);

                                                    // Success needs both a non-null Result and an
                                                    // ErrorCode of exactly 0.0; any other code is
                                                    // reported to the listener as a failure.
                                                    if (result.Result!=null && result.ErrorCode == 0.0) {

                                                        if (getActivity()!=null) {
                                                            // This call is already on the UI thread, where
                                                            // runOnUiThread runs the action at once, so the
                                                            // listener is notified before the branch ends.
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    if (listener!=null) {
                                                                        listener.OnSuccess(result.Result);
                                                                    }

                                                                    // The fragment is popped after every outcome, so the
                                                                    // form never stays open once the server has
                                                                    // answered.
                                                                    mFragmentNavigation.pop();
                                                                }
                                                            });

                                                        }
                                                    } else {

                                                        // A response with a non-zero code or a null Result
                                                        // is handled like a transport failure: OnFailure
                                                        // with no details, then pop.
                                                        if (listener!=null) {
                                                            listener.OnFailure();
                                                        }
                                                        mFragmentNavigation.pop();
                                                    }


                                                }
                                            });
                                        }
                                    }

                                    // A failed request follows the same pattern: restore the
                                    // button, report OnFailure and pop; the error object is not
                                    // passed on.
                                    @Override
                                    public void OnFailure(ApiResponse error) {

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    regBtn.setVisibility(View.VISIBLE);
                                                    regProgress.setVisibility(View.GONE);

                                                    if (listener!=null) {
                                                        listener.OnFailure();
                                                    }

                                                    mFragmentNavigation.pop();

                                                }
                                            });
                                        }

                                    }
                                });
                            }
                        });

                    } else if (facebookToken!=null) {

                        // Facebook variant of the Webtic sign-in; the flow and the outcome
                        // handling match the Google branch above.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {

                                // Same arguments as the Google call, with the Facebook token in
                                // place of the Google one.
                                JitSDK.getInstance(getActivity()).SigninWebticFacebook(webticUser, facebookToken, Integer.parseInt(companyId), etaInviaLocal, sessoInvia, indMerFlag, promFlag, coordinate, true, new ApiListener() {
                                    @Override
                                    public void OnSuccess(final ApiResponse result) {

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    regBtn.setVisibility(View.VISIBLE);
                                                    regProgress.setVisibility(View.GONE);

                                                    if (result.Result!=null && result.ErrorCode == 0.0) {

                                                        if (getActivity()!=null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    if (listener!=null) {
                                                                        listener.OnSuccess(result.Result);
                                                                    }

                                                                    mFragmentNavigation.pop();
                                                                }
                                                            });

                                                        }
                                                    } else {

                                                        if (listener!=null) {
                                                            listener.OnFailure();
                                                        }
                                                        mFragmentNavigation.pop();
                                                    }

                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void OnFailure(ApiResponse error) {

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    regBtn.setVisibility(View.VISIBLE);
                                                    regProgress.setVisibility(View.GONE);

                                                    if (listener!=null) {
                                                        listener.OnFailure();
                                                    }

                                                    mFragmentNavigation.pop();

                                                }
                                            });
                                        }

                                    }
                                });
                            }
                        });

                    } else if (webticUser!=null && webticPassword!=null) {

                        // Reached only when neither social token is present; both username and
                        // password must be non-null for a request to start.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {

                                // Webtic sign-in with username and password; results are handled
                                // as in the two token branches.
                                JitSDK.getInstance(getActivity()).SigninWebtic(webticUser, webticPassword, Integer.parseInt(companyId), etaInviaLocal, sessoInvia, indMerFlag, promFlag, coordinate, true, new ApiListener() {
                                    @Override
                                    public void OnSuccess(final ApiResponse result) {

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    regBtn.setVisibility(View.VISIBLE);
                                                    regProgress.setVisibility(View.GONE);

                                                    if (result.Result!=null && result.ErrorCode == 0.0) {

                                                        if (getActivity()!=null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    if (listener!=null) {
                                                                        listener.OnSuccess(result.Result);
                                                                    }

                                                                    mFragmentNavigation.pop();
                                                                }
                                                            });

                                                        }
                                                    } else {

                                                        if (listener!=null) {
                                                            listener.OnFailure();
                                                        }
                                                        mFragmentNavigation.pop();
                                                    }


                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void OnFailure(ApiResponse error) {

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    regBtn.setVisibility(View.VISIBLE);
                                                    regProgress.setVisibility(View.GONE);

                                                    if (listener!=null) {
                                                        listener.OnFailure();
                                                    }

                                                    mFragmentNavigation.pop();

                                                }
                                            });
                                        }

                                    }
                                });
                            }
                        });

                    }

                } else {

                    // Plain (non-Webtic) branch: only the Google or Facebook token is used, and
                    // the Webtic user and the location are not sent.
                    if (googleToken!=null) {

                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {

                                // Takes the Google token, company id, birth date, sex, the two
                                // consent strings and the flag; results are handled as in the
                                // Webtic branches.
                                JitSDK.getInstance(getActivity()).SigninGoogle(googleToken, Integer.parseInt(companyId), etaInviaLocal, sessoInvia, indMerFlag, promFlag, true, new ApiListener() {
                                    @Override
                                    public void OnSuccess(final ApiResponse result) {

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    regBtn.setVisibility(View.VISIBLE);
                                                    regProgress.setVisibility(View.GONE);

                                                    if (result.Result != null && result.ErrorCode == 0.0) {

                                                        if (getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    if (listener != null) {
                                                                        listener.OnSuccess(result.Result);
                                                                    }

                                                                    mFragmentNavigation.pop();
                                                                }
                                                            });

                                                        }
                                                    } else {

                                                        if (listener != null) {
                                                            listener.OnFailure();
                                                        }
                                                        mFragmentNavigation.pop();
                                                    }


                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void OnFailure(ApiResponse error) {

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    regBtn.setVisibility(View.VISIBLE);
                                                    regProgress.setVisibility(View.GONE);

                                                    if (listener != null) {
                                                        listener.OnFailure();
                                                    }

                                                    mFragmentNavigation.pop();

                                                }
                                            });
                                        }

                                    }
                                });
                            }
                        });

                    } else if (facebookToken!=null) {

                        // Plain Facebook sign-in, tried only when no Google token is present.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {

                                // Same argument list as the plain Google call, with the Facebook
                                // token.
                                JitSDK.getInstance(getActivity()).SigninFacebook(facebookToken, Integer.parseInt(companyId), etaInviaLocal, sessoInvia, indMerFlag, promFlag, true, new ApiListener() {
                                    @Override
                                    public void OnSuccess(final ApiResponse result) {

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    regBtn.setVisibility(View.VISIBLE);
                                                    regProgress.setVisibility(View.GONE);

                                                    if (result.Result!=null && result.ErrorCode == 0.0) {

                                                        if (getActivity()!=null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    if (listener!=null) {
                                                                        listener.OnSuccess(result.Result);
                                                                    }

                                                                    mFragmentNavigation.pop();
                                                                }
                                                            });

                                                        }
                                                    } else {

                                                        if (listener!=null) {
                                                            listener.OnFailure();
                                                        }
                                                        mFragmentNavigation.pop();
                                                    }                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void OnFailure(ApiResponse error) {

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    regBtn.setVisibility(View.VISIBLE);
                                                    regProgress.setVisibility(View.GONE);

                                                    if (listener!=null) {
                                                        listener.OnFailure();
                                                    }

                                                    mFragmentNavigation.pop();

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
        },100);

    }

    /**
     * Shows an error dialog chosen by a numeric error code; codes from 2 to 6 inclusive select the
     * "already registered" message and also pop the fragment when the dialog is dismissed. For
     * example 4.0 gives that message and a pop, while 7.0 gives the general message and keeps the
     * form open.
     */
    private void registerError(final Double errorCode) {

        String msgErrore = getString(R.string.ErrorRegGeneral);

        // The range is checked twice, here for the text and in the dismiss callback for the pop,
        // so both must be changed together.
        if (errorCode >= 2 && errorCode <= 6) {
            msgErrore = getString(R.string.ErrorRegAlready);
        }

        try {

            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                @Override
                public void onPositiveActionClicked(com.rey.material.app.DialogFragment fragment) {
                    super.onPositiveActionClicked(fragment);

                }

                @Override
                public void onNegativeActionClicked(com.rey.material.app.DialogFragment fragment) {
                    super.onNegativeActionClicked(fragment);

                    // Pressing "Ok" is the only action that can pop; the pop is posted through
                    // runOnUiThread and skipped if the fragment has no activity.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (errorCode >= 2 && errorCode <= 6) {
                                    mFragmentNavigation.pop();
                                }
                            }
                        });
                    }
                }
            };

            builder.message(msgErrore)
                    .title(getString(R.string.Error))
                    .negativeAction(getString(R.string.Ok));

            com.rey.material.app.DialogFragment dialogFragment = com.rey.material.app.DialogFragment.newInstance(builder);
            // Any exception while building or showing the dialog is swallowed, so no error message
            // appears in that case.
            dialogFragment.show(getFragmentManager(), null);

        } catch (Exception e) {}
    }

    /**
     * Walks the view tree depth-first from the given view and gives every view except an EditText
     * a touch listener that hides the keyboard. Returning false lets each touch still reach the
     * view's normal handling.
     */
    public void setupUI(View view) {
        // Edit fields are skipped so that touching one can open the keyboard instead of closing
        // it.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyb();
                    return false;
                }
            });
        }
        // Recurses into every child, so a call on the scroll view reaches all views created by the
        // layout at that moment.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Hides the soft keyboard only when some view has focus and is attached to a window; it needs
     * an attached activity, since getActivity() is used without a null check.
     */
    private void hideKeyb() {

        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            // Moves focus to the layout root so that the edit field no longer holds it after the
            // keyboard closes.
            mainView.requestFocus();
        }
    }

    private void refreshAction() {

    }

    // Updates the date in the TextView
    private void updateData() {

        // Formats the stored date as dd/MM/yyyy for the age label, using the same padding rules as
        // regAction.
        String monthData = "";
        String dayData = "";

        // The zero-based month gets 1 added so that the label shows 1 to 12.
        int month = mMonth+1;

        if (mDay<10) {
            dayData = "0"+mDay;
        } else {
            dayData = ""+mDay;
        }

        if (month<10) {
            monthData = "0"+month;
        } else {
            monthData = ""+month;
        }

        // For example mDay 5, mMonth 2 and mYear 1990 show "05/03/1990", while regAction sends the
        // same date as "1990-03-05".
        eta.setText((new StringBuilder()
                .append(dayData).append("/")
                .append(monthData).append("/")
                .append(mYear)));
    }

    /**
     * Called by the date picker; it stores the new date, which later presets the picker and is
     * used for sending, then refreshes the label. monthOfYear is zero-based, matching mMonth.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;

        // Setting the label's text here is what makes regAction include the birth date in the
        // request.
        updateData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Navigation callback contract with a single method that pushes a fragment.
     */
    public interface FragmentNavigation {
        public void pushFragment(Fragment fragment);
    }
}
