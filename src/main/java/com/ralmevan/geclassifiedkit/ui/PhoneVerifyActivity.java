/*
 * Takes the phone number and the save_to_profile flag from its launch intent, shows the number,
 * and reads the code the user types. verifyCode sends that code through one of two API calls,
 * chosen by the flag. On success it returns the number as RESULT_OK and finishes. A
 * java.util.Timer ticks once a second on its own thread, and CountdownTask moves each tick onto
 * the UI thread, where the resend button stays disabled for roughly a minute. resendCode asks for
 * a new code and restarts the countdown only if the request succeeds.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneVerifyActivity extends ApiErrorActivity {
    /**
     * startCountdown makes a new Timer on every start, since a cancelled java.util.Timer cannot
     * schedule further tasks.
     */
    private Timer     countdownTimer;
    /**
     * Seconds left before resend is allowed. It is written only in startCountdown and
     * tickCountdown, and both run on the UI thread.
     */
    private int       secondsLeft;
    /**
     * The number exactly as the launching screen passed it. It is shown, resent, and returned
     * without change.
     */
    private String    phoneNumber;

    private TextView  titleText;
    private TextView  descriptionText;
    private EditText  codeInput;
    private Button    resendButton;
    private Button    verifyButton;

    private View              formView;
    private ProgressBar        progressBar;

    /**
     * Decides which verification endpoint verifyCode calls.
     */
    private boolean saveToProfile = false;

    /**
     * Both extras are read back in onCreate. The phone number key is also the key used for this
     * screen's result.
     */
    public static Intent createIntent(Context context,
                                      String phone,
                                      boolean saveToProfile) {
        Intent intent = new Intent(context, PhoneVerifyActivity.class);
        intent.putExtra("co.ralmevan.assistant.phone_number", phone);
        intent.putExtra("co.ralmevan.assistant.save_to_profile",
                saveToProfile);

        return intent;
    }

    /**
     * Reads the extra that returnResult writes; it returns null if the intent does not carry it.
     */
    public static String getPhoneNumber(Intent intent) {
        return intent.getStringExtra("co.ralmevan.assistant.phone_number");
    }

    /**
     * Only sets the result; the success callbacks call finish right after it.
     */
    private void returnResult(String phone) {
        Intent intent = new Intent();
        intent.putExtra("co.ralmevan.assistant.phone_number", phone);
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verify);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra(
                "co.ralmevan.assistant.phone_number");
        saveToProfile = intent.getBooleanExtra(
                "co.ralmevan.assistant.save_to_profile", false);

        progressBar = findViewById(R.id.phone_verify_progress);
        formView = findViewById(R.id.phone_verify_form);

        titleText = findViewById(R.id.phone_verify_title);

        descriptionText = findViewById(R.id.phone_verify_description);
        // Puts the "code sent" message on the first line and the phone number on the second.
        descriptionText.setText(String.format("%s\n%s",
                this.getString(R.string.verification_code_sent),
                phoneNumber));

        codeInput = findViewById(R.id.verification_code_input);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // IME_NULL covers the Enter key on a hardware keyboard, so Done and Enter both
                // submit.
                if (id == EditorInfo.IME_ACTION_DONE
                        || id == EditorInfo.IME_NULL) {
                    verifyCode();
                    return true;
                }
                return false;
            }
        });

        resendButton = findViewById(R.id.resend_button);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });

        verifyButton = findViewById(R.id.verify_button);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });

        // The launching screen requests a code before it starts this one, so resend is held back
        // from the moment this screen opens.
        startCountdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks once the screen is gone; purge drops the cancelled task from the queue.
        countdownTimer.cancel();
        countdownTimer.purge();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated; only the Up arrow below is handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without a result, so the phone entry screen stays open with RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the same request endpoint that first sent the code. The countdown restarts only in
     * onSuccess, so after an error the button is still enabled and can be tapped again.
     */
    private void resendCode() {
        codeInput.setError(null);

        showProgress(true);
        ApiClient.getInstance().requestPhoneVerifyCode(phoneNumber,
                new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        showProgress(false);
                        startCountdown();
                    }

                    @Override
                    public void onError(ApiError error) {
                        showProgress(false);
                        handleError(error);
                    }
                });
    }

    private void verifyCode() {
        // Clears the error from the previous attempt before checking the input.
        codeInput.setError(null);

        boolean hasError = false;
        View focus = null;

        // Trimmed so that spaces-only input counts as empty; the trimmed value is also what gets
        // sent.
        String code = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            codeInput.setError(getString(R.string.error_verification_code_required));
            hasError = true;
            focus = codeInput;
        }

        // focus is non-null here, because the only branch that sets hasError also sets focus.
        if (hasError) {
            focus.requestFocus();
        } else {
            hideKeyboard();
            showProgress(true);

            // The profile path receives an updated Account, while the other path receives only a
            // string that is not used.
            if (saveToProfile) {
                ApiClient.getInstance().verifyPhoneNumber(code,
                        new ApiCallback<Account>() {
                            @Override
                            public void onSuccess(Account data) {
                                showProgress(false);
                                // The new account is stored before finishing, so code that reads
                                // AccountManager afterwards sees the verified profile.
                                AccountManager.getInstance()
                                        .setAccount(data);

                                Toast.makeText(PhoneVerifyActivity.this,
                                        R.string.phone_number_verified,
                                        Toast.LENGTH_SHORT)
                                        .show();

                                // Returns the number this screen was started with, not any value
                                // from the response.
                                returnResult(phoneNumber);
                                finish();
                            }

                            @Override
                            public void onError(ApiError error) {
                                showProgress(false);
                                handleError(error);
                            }
                        });
            } else {
                // Verifies the code without touching the stored account. On success, only the
                // outcome matters.
                ApiClient.getInstance().verifyPhone(code,
                        new ApiCallback<String>() {
                            @Override
                            public void onSuccess(String data) {
                                showProgress(false);

                                Toast.makeText(PhoneVerifyActivity.this,
                                        R.string.phone_number_verified,
                                        Toast.LENGTH_SHORT)
                                        .show();

                                returnResult(phoneNumber);
                                finish();
                            }

                            @Override
                            public void onError(ApiError error) {
                                showProgress(false);
                                handleError(error);
                            }
                        });
            }
        }
    }

    /**
     * Resets the counter to 60 and disables resend. Because the first tick has delay 0, the label
     * drops to 59 almost at once. It reaches 0 on the sixtieth tick, about 59 seconds later, and
     * only then is the button enabled.
     */
    private void startCountdown() {
        secondsLeft = 60;
        resendButton.setEnabled(false);
        resendButton.setText(String.format(Locale.getDefault(), "%s (%d)",
                getString(R.string.resend_code),
                secondsLeft));
        resendButton.setTextColor(getResources().getColor(
                R.color.disabled_text));

        countdownTimer = new Timer();
        // No initial delay and a 1000 ms period. TimerTask.run executes on the Timer's own thread,
        // not the UI thread.
        countdownTimer.schedule(new CountdownTask(), 0, 1000);
    }

    private void tickCountdown() {
        secondsLeft--;
        // Cancelling the timer stops further ticks, so the button is reset only once for each
        // countdown.
        if (secondsLeft <= 0) {
            countdownTimer.cancel();
            countdownTimer.purge();

            resendButton.setEnabled(true);
            resendButton.setText(R.string.resend_code);
            // White restores the enabled look; startCountdown swapped it for the disabled text
            // color.
            resendButton.setTextColor(Color.WHITE);
        } else {
            resendButton.setText(String.format(Locale.getDefault(),"%s (%d)",
                    getString(R.string.resend_code),
                    secondsLeft));
        }
    }

    /**
     * Shows the progress UI and hides the verification form.
     */
    private void showProgress(final boolean show) {
        // Uses the platform's short animation duration for both fades.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set right away and again in onAnimationEnd, so the final state holds once
        // the alpha animation finishes.
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Advances the resend countdown on the UI thread.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // Views can only be changed on the UI thread, so each tick is posted there instead of
            // running on the Timer thread.
            PhoneVerifyActivity.this.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            tickCountdown();
                        }
                    }
            );
        }
    }
}
