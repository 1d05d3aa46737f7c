package com.peldavel.jitsdk;

import java.io.Serializable;

/**
 * Told by the privacy screen whether its sign-in succeeded. Serializable because the screen keeps
 * it in its arguments Bundle.
 */
public interface PrivacyListener extends Serializable {
    /**
     * OnSuccess receives the token from the sign-in; OnFailure carries nothing.
     */
    void OnSuccess(String jwt);
    void OnFailure();
}
