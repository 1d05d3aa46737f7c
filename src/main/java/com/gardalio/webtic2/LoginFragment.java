/*
 * Logs in to Webtic with typed e-mail and password, with Facebook or with Google. Each path ends
 * in one of JitSDK's Signin calls, with the company id from resources and the current location.
 * The listener from signinListener stores the credentials used in the state manager. If the
 * fragment is still attached, it then replaces itself in the parent container with
 * TicketsFragment. MainActivity runs the Facebook and Google sign-ins and reports back through the
 * two callback interfaces; failures show a short toast.
 */
package com.gardalio.webtic2;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.login.LoginResult;
import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.helper.ApiResponse;

/**
 * Webtic login: e-mail and password, Facebook or Google, checked by the SDK's sign-in. On success
 * the tickets screen takes this screen's place in the tab.
 */
public class LoginFragment extends Fragment {

    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Implemented here and passed to MainActivity.loginFacebook. An error string equal to "cancel"
     * is shown as a cancellation, and any other as a failed login.
     */
    public interface FBLoginCallback {
        void onFBLoginOk(LoginResult loginResult);
        void onFBLoginError(String error);
    }

    /**
     * Passed to MainActivity.loginGoogle; a null or unsuccessful result is handled as a failed
     * login.
     */
    public interface GoogleLoginCallback {
        void onGoogleLoginResult(GoogleSignInResult result);
    }

    private View rootView;
    private EditText email;
    private EditText password;
    private MyStateManager stateManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // The application object must be a DataManager. Its state manager gives the location and,
        // after success, keeps the credentials.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        email = (EditText) rootView.findViewById(R.id.login_email);
        password = (EditText) rootView.findViewById(R.id.login_password);

        rootView.findViewById(R.id.login_accedi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        rootView.findViewById(R.id.login_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).loginFacebook(new FBLoginCallback() {
                    @Override
                    public void onFBLoginOk(LoginResult loginResult) {
                        // Facebook gives no e-mail: the one typed, if any, goes with the token
                        String user = email.getText().toString().trim();
                        // An empty field is sent as null rather than as an empty string.
                        if (user.equals(""))
                            user = null;
                        String token = loginResult.getAccessToken().getToken();
                        JitSDK.getInstance(getActivity()).SigninWebticFacebook(user, token, companyId(), null, null, null, null,
                                stateManager.getCoordCur(), true, signinListener(user, null, null, token));
                    }

                    @Override
                    public void onFBLoginError(String error) {
                        // The error may be null, and then the check falls through to the generic
                        // failure message.
                        message(error != null && error.equals("cancel") ? R.string.LoginAnnullato : R.string.LoginNonRiuscito);
                    }
                });
            }
        });

        rootView.findViewById(R.id.login_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).loginGoogle(new GoogleLoginCallback() {
                    @Override
                    public void onGoogleLoginResult(GoogleSignInResult result) {
                        // Any missing piece (no result, a failure, no account) shows the failure
                        // message and makes no Webtic sign-in.
                        if (result == null || !result.isSuccess() || result.getSignInAccount() == null) {
                            message(R.string.LoginNonRiuscito);
                            return;
                        }
                        GoogleSignInAccount account = result.getSignInAccount();
                        // The Google e-mail and id token go both to the sign-in and to the
                        // listener, which stores them as user and Google credential, with password
                        // and Facebook token null.
                        JitSDK.getInstance(getActivity()).SigninWebticGoogle(account.getEmail(), account.getIdToken(), companyId(), null, null, null, null,
                                stateManager.getCoordCur(), true, signinListener(account.getEmail(), null, account.getIdToken(), null));
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logowebtic);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
        }
    }

    private void login() {
        // The e-mail is trimmed but the password is taken as typed, so spaces in it count.
        String user = email.getText().toString().trim();
        String pass = password.getText().toString();
        // An empty field stops here with a message, and no request is sent.
        if (user.equals("") || pass.equals("")) {
            message(R.string.LoginCampiVuoti);
            return;
        }
        JitSDK.getInstance(getActivity()).SigninWebtic(user, pass, companyId(), null, null, null, null,
                stateManager.getCoordCur(), true, signinListener(user, pass, null, null));
    }

    private Integer companyId() {
        // The company id is a string resource parsed on each call; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getString(R.string.jitsdk_company_id));
    }

    /**
     * On success keeps the credentials for the YorCode tab and shows the tickets screen in this
     * tab; the SDK answers on its own thread.
     */
    private ApiListener signinListener(final String user, final String pass, final String google, final String facebook) {
        // The activity is captured now because the answer comes later, when getActivity() may
        // already return null after detaching.
        final Activity activity = getActivity();
        return new ApiListener() {
            @Override
            public void OnSuccess(ApiResponse apiResponse) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // All four credentials are written and those the method used lacks are set
                        // to null. A password login, for example, stores user and password with
                        // null Google and Facebook tokens.
                        stateManager.setIsLogged(true);
                        stateManager.setWebticUser(user);
                        stateManager.setWebticPassword(pass);
                        stateManager.setWebticGoogle(google);
                        stateManager.setWebticFacebook(facebook);
                        // The replacement runs only while the fragment is still attached, but the
                        // credentials are saved either way.
                        if (isAdded())
                            ((BaseContainerFragment) getParentFragment()).replaceFragment(new TicketsFragment(), false);
                    }
                });
            }

            @Override
            public void OnFailure(ApiResponse apiResponse) {
                // ErrorCode and Message come from the SDK's response and are logged only in debug
                // builds.
                if (Constants.DEBUG)
                    Log.d(TAG, "Signin failed: " + apiResponse.ErrorCode + " " + apiResponse.Message);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        message(R.string.LoginNonRiuscito);
                    }
                });
            }
        };
    }

    private void message(int text) {
        // A detached fragment has no activity, so answers that arrive late show nothing.
        if (getActivity() != null)
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }
}
