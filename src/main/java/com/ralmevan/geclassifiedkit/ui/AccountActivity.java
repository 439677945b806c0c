/*
 * Sign-in screen: the typed name and password go to ApiClient.login, and a registration finished
 * in RegisterActivity comes back through onActivityResult; both paths end in signIn. signIn
 * installs the new account and token everywhere that needs them in a set order, then returns
 * RESULT_OK to the caller. Leaving by Up or Back sets no result, so the caller sees
 * RESULT_CANCELED.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.webchatkit.api.ImageApiClient;
import com.ralmevan.geappkit.webchatkit.center.AuthenticateCenter;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.response.ApiResponse;
import com.ralmevan.geclassifiedkit.data.UserDataStore;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.session.PushTokenManager;

/**
 * Sign-in: user name or email and password. A signed-in account gets what Application.initSdks
 * gives a stored one (the API clients' token, the user's stores, chat), then RESULT_OK. Sign-up
 * goes through RegisterActivity and ends the same way.
 */
public class AccountActivity extends ApiErrorActivity {

    /**
     * Intent extra key read in onCreate; its value decides whether the bar shows Up.
     */
    private static final String EXTRA_CLOSABLE = "co.ralmevan.assistant.closable";
    private static final int REQUEST_REGISTER = 0;

    private EditText usernameEditText;
    private EditText passwordEditText;

    /**
     * Also started from the application context, so it opens in a task of its own.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * For a result; closable puts an Up button on the bar, which leaves without signing in.
     */
    public static Intent createLoginIntent(Context context, boolean closable) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra(EXTRA_CLOSABLE, closable);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The extra defaults to false, so an intent from createIntent shows no Up button.
            actionBar.setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra(EXTRA_CLOSABLE, false));
        }

        usernameEditText = findViewById(R.id.account_username_edit_text);
        passwordEditText = findViewById(R.id.account_password_edit_text);

        Button signInButton = findViewById(R.id.account_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        Button signUpButton = findViewById(R.id.account_sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(RegisterActivity.newIntent(AccountActivity.this), REQUEST_REGISTER);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed registration that sent data back signs in; a cancelled one leaves this
        // screen open for a normal login.
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK && data != null) {
            signIn(RegisterActivity.getAccount(data), RegisterActivity.getToken(data));
        }
    }

    private void attemptLogin() {
        // The name is trimmed of surrounding spaces, but the password is sent exactly as typed,
        // since spaces can be part of it. Empty fields are not checked here; the server's reply
        // decides, and its error goes to handleError.
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        hideKeyboard();
        ApiClient.getInstance().login(username, password, new ApiCallback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                signIn(response.getAccount(), response.getToken());
            }

            @Override
            public void onError(ApiError error) {
                handleError(error);
            }
        });
    }

    private void signIn(Account account, String token) {
        // AccountManager takes the account first, because the chat login below reads the username
        // back from it instead of from account.
        AccountManager.getInstance().login(account, token);
        // The REST client is rebuilt and the image upload client gets the same token, so requests
        // made from here on carry the new token.
        ApiClient.getInstance().rebuildClient(token);
        ImageApiClient.getInstance().setToken(token);

        // Both are keyed by the account id, the same id for user data and for chat.
        UserDataStore.getInstance().open(account.getId());
        ChatController.getInstance().openForUser(account.getId());
        AuthenticateCenter.getInstance().login(AccountManager.getInstance().getUsername());

        // Runs last among the setup steps, once the API client already holds the token.
        PushTokenManager.getInstance().registerPendingToken();

        // RESULT_OK is set before finish, so the caller's onActivityResult sees the sign-in.
        setResult(RESULT_OK);
        finish();
    }
}
