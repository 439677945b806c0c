/*
 * Takes the verification code sent to the number passed in by PhoneNumberActivity, confirms it
 * with the server and returns that number as this activity's result. A 60-second countdown starts
 * in onCreate and again after each successful resend. A java.util.Timer fires CountdownTask every
 * second on its own thread, the task posts tickCountdown to the UI thread, and the resend button
 * stays disabled until the count reaches zero. Both the resend and the verify requests hide the
 * form behind the progress bar through setLoading until their callback runs.
 */
package co.ralmevan.assistant.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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

import co.ralmevan.assistant.R;
import co.ralmevan.assistant.api.ApiClient;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ResultCallback;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneVerifyActivity extends BaseActivity {

    private ProgressBar progressBar;
    private View formView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    private EditText codeEditText;
    private Button resendButton;
    private Button verifyButton;
    /**
     * Seconds left before a resend is allowed; startCountdown resets it to 60, and only
     * tickCountdown lowers it, always on the UI thread.
     */
    private int secondsLeft;
    /**
     * Made by each startCountdown call. A cancelled java.util.Timer cannot schedule again, so
     * every countdown needs a new instance.
     */
    private Timer countdownTimer;

    /**
     * Number from the launching intent, used in the description text, for resend requests and as
     * the returned result.
     */
    private String phoneNumber;

    /**
     * Stores the number under the same key that getPhoneNumber and returnPhoneNumber use.
     */
    public static Intent newIntent(Context context, String phoneNumber) {
        Intent i = new Intent(context, PhoneVerifyActivity.class);
        i.putExtra("co.ralmevan.assistant.phone_number", phoneNumber);
        return i;
    }

    public static String getPhoneNumber(Intent intent) {
        return intent.getStringExtra("co.ralmevan.assistant.phone_number");
    }

    /**
     * Sets the result only; verifyCode calls finish right after, so PhoneNumberActivity's
     * onActivityResult receives it.
     */
    private void returnPhoneNumber(String phoneNumber) {
        Intent data = new Intent();
        data.putExtra("co.ralmevan.assistant.phone_number", phoneNumber);
        this.setResult(RESULT_OK, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verify);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        phoneNumber = getIntent().getStringExtra("co.ralmevan.assistant.phone_number");

        progressBar = (ProgressBar) findViewById(R.id.phone_verify_progress_bar);
        formView = findViewById(R.id.phone_verify_form_view);

        titleTextView = (TextView) findViewById(R.id.phone_verify_title_text_view);

        descriptionTextView = (TextView) findViewById(R.id.phone_verify_description_text_view);
        // Shows the description text, then the number on its own line.
        descriptionTextView.setText(String.format("%s\n%s", getString(R.string.phone_verify_description), phoneNumber));

        codeEditText = (EditText) findViewById(R.id.verification_code_edit_text);
        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    verifyCode();
                    return true;
                }
                return false;
            }
        });

        resendButton = (Button) findViewById(R.id.resend_button);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestNewCode();
            }
        });

        verifyButton = (Button) findViewById(R.id.verify_button);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCode();
            }
        });

        // When opened from PhoneNumberActivity a code has just been sent, so the resend wait
        // starts at once.
        startCountdown();
    }

    @Override
    protected void onDestroy() {
        // countdownTimer is set here because onCreate always calls startCountdown before the
        // activity can be destroyed.
        super.onDestroy();

        // Stops ticks, so tickCountdown does not update views once the activity is gone.
        countdownTimer.cancel();
        countdownTimer.purge();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes without setting a result, so PhoneNumberActivity's onActivityResult returns
        // early and that screen stays open.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a new code to the same number. It can only be reached after a countdown ends, because
     * tickCountdown enables the resend button only after cancelling the timer, so no old timer is
     * still running when onSuccess starts a new one.
     */
    private void requestNewCode() {

        codeEditText.setError(null);
        setLoading(true);

        ApiClient.getInstance().sendPhoneVerificationCode(phoneNumber, new ResultCallback<String>() {
            @Override
            public void onSuccess(final String data) {
                setLoading(false);
                startCountdown();
            }

            @Override
            public void onError(final ApiError error) {
                // A failed resend does not restart the countdown, so the button stays enabled for
                // an immediate retry.
                setLoading(false);
                PhoneVerifyActivity.this.showError(error);
            }
        });
    }

    private void verifyCode() {

        codeEditText.setError(null);
        // Surrounding whitespace is trimmed, so a code made only of spaces counts as empty.
        String code = codeEditText.getText().toString().trim();
        String error = null;
        View field = null;

        if (TextUtils.isEmpty(code)) {
            error = getString(R.string.email_phone_verify_prompt_code);
            field = codeEditText;
        }

        if (error != null) {
            codeEditText.setError(error);
            field.requestFocus();
            return;
        }

        showProgress();
        setLoading(true);
        // Only the code is passed; the phone number is not part of this request.
        ApiClient.getInstance().verifyPhoneCode(code, new ResultCallback<String>() {
            @Override
            public void onSuccess(final String data) {
                setLoading(false);
                Toast.makeText(PhoneVerifyActivity.this, R.string.succeed, Toast.LENGTH_SHORT).show();
                // Returns the number this screen was opened with, which is the E.164 string when
                // it comes from PhoneNumberActivity.
                returnPhoneNumber(phoneNumber);
                finish();
            }

            @Override
            public void onError(final ApiError error) {
                setLoading(false);
                PhoneVerifyActivity.this.showError(error);
            }
        });
    }

    // Disables the resend button and counts down once per second.
    private void startCountdown() {
        // The label set below shows 60 only until the first tick, which runs at once, replaces it.
        secondsLeft = 60;
        resendButton.setEnabled(false);
        resendButton.setText(String.format(Locale.getDefault(), "%s (%d)",
                getString(R.string.email_phone_verify_action_resend),
                secondsLeft));
        // The disabled colour stays until tickCountdown sets white text when the count reaches
        // zero.
        resendButton.setTextColor(getResources().getColor(R.color.colorDisabledText));

        countdownTimer = new Timer();
        // There is no initial delay, so the first tick runs at once and drops 60 to 59, and the
        // next one a second later shows 58. The 60th tick, about 59 seconds in, reaches 0 and
        // re-enables the button.
        countdownTimer.schedule(new CountdownTask(), 0, 1000);
    }

    /**
     * Runs on the UI thread through CountdownTask, so it can change the button directly.
     */
    private void tickCountdown() {
        secondsLeft--;
        // Using <= rather than == means a tick that still arrives after zero lands in this branch
        // again, which only repeats the reset.
        if (secondsLeft <= 0) {
            countdownTimer.cancel();
            countdownTimer.purge();
            resendButton.setEnabled(true);
            resendButton.setText(R.string.email_phone_verify_action_resend);
            resendButton.setTextColor(Color.WHITE);
        } else {
            resendButton.setText(String.format(Locale.getDefault(), "%s (%d)",
                    getString(R.string.email_phone_verify_action_resend),
                    secondsLeft));
        }
    }

    /**
     * Cross-fades the form and the progress bar over the platform's short animation time, setting
     * each visibility at once and again when its fade ends. While loading, the form, with its
     * verify and resend buttons, is GONE, so no second request can be started.
     */
    private void setLoading(final boolean loading) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        formView.setVisibility(loading ? View.GONE : View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(
                loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * TimerTask.run executes on the Timer's own thread, where views must not be changed, so each
     * run hands tickCountdown to the UI thread.
     */
    private class CountdownTask extends TimerTask {

        @Override
        public void run() {
            PhoneVerifyActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tickCountdown();
                }
            });
        }
    }
}
