/*
 * Collects a phone number, builds it from the signed-in account's country calling code plus the
 * typed digits, and checks it with libphonenumber. A valid number is normalized to E.164 and sent
 * to the API, which requests a verification code. PhoneVerifyActivity is then started with request
 * code 0, and the save_to_profile flag from this screen's own launch intent is passed on
 * unchanged. When that screen returns RESULT_OK with data, its phone number is copied into this
 * screen's result under the same extra key and this screen finishes. Callers build the launch
 * intent with createIntent and read the outcome with getPhoneNumber.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.app.ActionBar;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Country;
import com.ralmevan.geclassifiedkit.session.AccountManager;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.Locale;

public class PhoneNumberActivity extends ApiErrorActivity {
    private Button            countryButton;
    private EditText          phoneInput;
    private Button            nextButton;

    private PhoneNumberUtil   phoneUtil;

    private View              formView;
    private ProgressBar        progressBar;
    private TextView          messageText;

    /**
     * Read from the launch intent in onCreate. This screen never acts on it; it is only forwarded
     * to PhoneVerifyActivity.
     */
    private boolean saveToProfile = false;

    /**
     * The extra key written here must match the one onCreate reads. Callers are expected to start
     * this screen for a result and then pass the returned intent to getPhoneNumber.
     */
    public static Intent createIntent(Context context,
                                      boolean saveToProfile) {
        Intent intent = new Intent(context, PhoneNumberActivity.class);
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
     * Only sets the result, so the caller must call finish itself. The key is the same one
     * PhoneVerifyActivity uses, so the verified number passes through unchanged.
     */
    private void returnResult(String phone) {
        Intent intent = new Intent();
        intent.putExtra("co.ralmevan.assistant.phone_number", phone);
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);

        // Built from the application context, and it has to exist before the calling-code lookup
        // below and before any submit.
        phoneUtil = PhoneNumberUtil.createInstance(getApplicationContext());

        Intent intent = getIntent();
        saveToProfile = intent.getBooleanExtra(
                "co.ralmevan.assistant.save_to_profile", false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.phone_number_progress);
        formView = findViewById(R.id.phone_number_form);

        messageText = findViewById(R.id.phone_number_message);

        countryButton = findViewById(R.id.country_button);
        // The country comes from the current account's location, so this chain expects an account
        // with a location, region and country already set.
        Country myCountry =
                AccountManager.getInstance().getAccount().getLocation()
                        .getRegion().getCountry();

        // Turns a region code into a calling code. For example, region "GB" gives 44, and the
        // button then reads "<country name> (+44)".
        int code = phoneUtil.getCountryCodeForRegion(myCountry.getCode());
        countryButton.setText(String.format(Locale.US, "%s (+%d)",
                myCountry.getName(), code));

        phoneInput = findViewById(R.id.phone_number_input);
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key on a hardware keyboard. Returning true consumes
                // the event so the keyboard does not act on it again.
                if (id == EditorInfo.IME_ACTION_DONE
                        || id == EditorInfo.IME_NULL) {
                    submitPhoneNumber();
                    return true;
                }
                return false;
            }
        });

        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPhoneNumber();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If verification is cancelled or fails, this screen stays open so the user can correct
        // the number.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request code 0 is the PhoneVerifyActivity launch made in submitPhoneNumber.
            case 0: {
                if (data != null) {
                    returnResult(PhoneVerifyActivity.getPhoneNumber(data));
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the menu stays empty; only the Up arrow below is handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without setResult, so the caller receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void submitPhoneNumber() {
        // Clears the error from the previous attempt before validating again.
        phoneInput.setError(null);

        boolean hasError = false;
        View focus = null;

        Country myCountry =
                AccountManager.getInstance().getAccount().getLocation()
                        .getRegion().getCountry();

        // The calling code is looked up from the account again on every submit rather than cached
        // from onCreate.
        int code = phoneUtil.getCountryCodeForRegion(myCountry.getCode());
        final String enteredNumber = phoneInput.getText().toString();
        // For example, code 44 and input "7700 900123" give "+44 7700 900123". Because of the
        // leading plus, the parser reads the country from the number itself.
        String combinedNumber = String.format(Locale.US, "+%d %s", code,
                enteredNumber);

        // The emptiness check uses the raw text, so whitespace-only input passes this check and is
        // then rejected by isValidNumber.
        if (TextUtils.isEmpty(enteredNumber)) {
            phoneInput.setError(getString(R.string.error_phone_number_required));
            focus = phoneInput;
            hasError = true;
        } else {
            if (!isValidNumber(combinedNumber, myCountry.getCode())) {
                phoneInput.setError(getString(R.string.error_invalid_phone_number));
                focus = phoneInput;
                hasError = true;
            }
        }

        // focus is non-null here, because each branch that sets hasError also sets focus.
        if (hasError) {
            focus.requestFocus();
        } else {
            this.hideKeyboard();
            showProgress(true);

            // This parses the number again, this time to get E.164 form, for example
            // "+447700900123". Since the number already passed isValidNumber, the fallback to the
            // combined string only applies if this returns null.
            String normalizedNumber = formatE164(combinedNumber,
                    myCountry.getCode());
            if (normalizedNumber == null) {
                normalizedNumber = combinedNumber;
            }
            // Copied into a final local so the anonymous callback can use it.
            final String phone = normalizedNumber;

            // The progress view stays up until one of the two callbacks runs, and both of them
            // hide it.
            ApiClient.getInstance().requestPhoneVerifyCode(normalizedNumber,
                    new ApiCallback<String>() {
                        @Override
                        public void onSuccess(String data) {
                            showProgress(false);
                            Intent intent =
                                    PhoneVerifyActivity.createIntent(
                                            PhoneNumberActivity.this,
                                            phone,
                                            saveToProfile);
                            // Request code 0 routes the verified result to the case 0 branch of
                            // onActivityResult.
                            startActivityForResult(intent, 0);
                        }

                        @Override
                        public void onError(ApiError error) {
                            showProgress(false);
                            handleError(error);
                        }
                    });
        }
    }

    /**
     * Returns false both when parsing throws and when the library rejects the parsed number. The
     * region code is used only for numbers without a leading plus.
     */
    private boolean isValidNumber(String enteredNumber, String countryCode) {
        try {
            Phonenumber.PhoneNumber
                    phoneNumberProto =
                        phoneUtil.parse(enteredNumber,
                        countryCode);
            if (phoneUtil.isValidNumber(phoneNumberProto)) {
                return true;
            }
        } catch (NumberParseException ignored) {}

        return false;
    }

    /**
     * Uses the same parse and validity check as isValidNumber. It returns null for input that
     * cannot be parsed or is invalid, and otherwise the plus-prefixed digits with no spaces.
     */
    private String formatE164(String enteredNumber, String countryCode) {
        try {
            Phonenumber.PhoneNumber
                    phoneNumberProto =
                        phoneUtil.parse(enteredNumber,
                        countryCode);
            if (phoneUtil.isValidNumber(phoneNumberProto)) {
                return phoneUtil.format(phoneNumberProto,
                        PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException ignored) {}

        return null;
    }

    /**
     * Shows the progress UI and hides the phone number form.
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
}
