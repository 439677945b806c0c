/*
 * Gson fills account and token from the response JSON; either getter returns null when its key is
 * missing, since neither field has a default.
 */
package com.ralmevan.geclassifiedkit.api.response;

import com.ralmevan.geclassifiedkit.model.Account;
import com.google.gson.annotations.SerializedName;

/**
 * Result of signing up or signing in: the account and its auth token.
 */
public class ApiResponse {

    @SerializedName("account")
    private Account account;

    @SerializedName("token")
    private String token;

    public Account getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }
}
