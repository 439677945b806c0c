/*
 * Carries the outcome of a Facebook sign-in through setters. A new result starts with
 * signupRequired false and no response until the caller sets them.
 */
package com.ralmevan.geclassifiedkit.api.response;

/**
 * Result of a Facebook sign-in: either the account must still sign up, or the sign-in response.
 */
public class FacebookLoginResult {

    private boolean signupRequired;

    private ApiResponse response;

    public FacebookLoginResult() {

    }

    public boolean isSignupRequired() {
        return signupRequired;
    }

    public void setSignupRequired(boolean signupRequired) {
        this.signupRequired = signupRequired;
    }

    public void setResponse(ApiResponse response) {
        this.response = response;
    }
}
