// Stand-in for Play services' GoogleSignInOptions: what a sign-in asks for (kept, not enforced:
// the sign-in stand-in answers with what the result intent carries).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {

    /**
     * Asks for nothing, unlike Play services' default, which requests the user ID and profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, false, false);

    private final String serverClientId;
    private final boolean email;
    private final boolean profile;
    private final boolean id;

    private GoogleSignInOptions(String serverClientId, boolean email, boolean profile, boolean id) {
        this.serverClientId = serverClientId;
        this.email = email;
        this.profile = profile;
        this.id = id;
    }

    public static final class Builder {

        private String serverClientId;
        private boolean email;
        private boolean profile;
        private boolean id;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            email = options.email;
            profile = options.profile;
            id = options.id;
        }

        /**
         * No check here; Play services rejects an empty client ID.
         */
        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, email, profile, id);
        }
    }
}
