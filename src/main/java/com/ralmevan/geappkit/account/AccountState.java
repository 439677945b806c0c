/*
 * Answers whether a signed-in account exists by asking the shared user provider singleton for its
 * current user id.
 */
package com.ralmevan.geappkit.account;

import com.ralmevan.geappkit.webchatkit.providers.UserProvider;

/**
 * Whether a signed-in account is there for the chat to use.
 */
public class AccountState {

    /**
     * True when the user provider has a user; id 0 means signed out.
     */
    public static boolean isActive() {
        return UserProvider.getInstance().getUserId() != 0;
    }
}
