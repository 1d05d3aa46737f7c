// Stand-in for Play services' GoogleSignInApi: makes the sign-in intent and reads its result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
