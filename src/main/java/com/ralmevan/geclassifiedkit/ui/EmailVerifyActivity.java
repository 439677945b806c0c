package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.session.AccountManager;

/**
 * Verifies the account's e-mail address: the server mails a code when the screen opens, the user
 * enters it, and the verified account replaces the session's.
 */
public class EmailVerifyActivity extends ApiErrorActivity {

    private View formView;
    private ProgressBar progressBar;
    private EditText codeInput;

    public static Intent newIntent(Context context) {
        return new Intent(context, EmailVerifyActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verify);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        formView = findViewById(R.id.email_verify_form);
        progressBar = findViewById(R.id.email_verify_progress);
        codeInput = findViewById(R.id.email_verify_code_input);
        TextView descriptionText = findViewById(R.id.email_verify_description);
        descriptionText.setText(String.format("%s\n%s", getString(R.string.verification_code_sent),
                AccountManager.getInstance().getAccount().getEmail()));

        Button verifyButton = findViewById(R.id.email_verify_button);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });

        showProgress(true);
        ApiClient.getInstance().requestEmailVerifyCode(new ApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
                showProgress(false);
            }

            @Override
            public void onError(ApiError error) {
                showProgress(false);
                handleError(error);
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

    private void verifyCode() {
        String code = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            codeInput.setError(getString(R.string.error_verification_code_required));
            codeInput.requestFocus();
            return;
        }
        hideKeyboard();
        showProgress(true);
        ApiClient.getInstance().verifyEmail(code, new ApiCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                showProgress(false);
                AccountManager.getInstance().setAccount(account);
                Toast.makeText(EmailVerifyActivity.this, R.string.email_verified, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(ApiError error) {
                showProgress(false);
                handleError(error);
            }
        });
    }

    private void showProgress(boolean show) {
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
