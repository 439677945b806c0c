/*
 * Collects a Singapore phone number, checks it with libphonenumber, asks the server to send a
 * verification code to it, and then hands over to PhoneVerifyActivity. The Done or Enter key and
 * the Next button both go through submitPhoneNumber. That method validates the digits with a "+65"
 * prefix, converts them to E.164 and shows the progress bar while the request runs. On success the
 * verify screen is started with request code 0. When it finishes with RESULT_OK, onActivityResult
 * copies its phone number into this activity's own result and closes, so the caller receives the
 * verified number under the same extra key.
 */
package co.ralmevan.assistant.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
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

import co.ralmevan.assistant.R;
import co.ralmevan.assistant.api.ApiClient;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ResultCallback;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

public class PhoneNumberActivity extends BaseActivity {

    private ProgressBar progressBar;
    private View formView;
    private TextView titleTextView;

    private Button countryCodeButton;
    private EditText phoneNumberEditText;
    private Button nextButton;

    /**
     * The intent carries no extras; the number comes back through the activity result instead.
     */
    public static Intent newIntent(Context context) {
        Intent i = new Intent(context, PhoneNumberActivity.class);
        return i;
    }

    /**
     * Reads the extra set by returnPhoneNumber; the key is the same one PhoneVerifyActivity uses,
     * so its getter and this one read the same value.
     */
    public static String getPhoneNumber(Intent intent) {
        return intent.getStringExtra("co.ralmevan.assistant.phone_number");
    }

    /**
     * Only sets the result; the caller must still call finish for it to be delivered, as
     * onActivityResult does.
     */
    private void returnPhoneNumber(String phoneNumber) {
        Intent data = new Intent();
        data.putExtra("co.ralmevan.assistant.phone_number", phoneNumber);
        setResult(RESULT_OK, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = (ProgressBar) findViewById(R.id.phone_number_progress_bar);
        formView = findViewById(R.id.phone_number_form_view);

        titleTextView = (TextView) findViewById(R.id.phone_number_title_text_view);

        countryCodeButton = (Button) findViewById(R.id.country_code_button);
        // The button only shows a fixed label; submitPhoneNumber adds "+65" to the input whatever
        // this button says.
        countryCodeButton.setText(getString(R.string.phone_verify_country_code_sg));

        phoneNumberEditText = (EditText) findViewById(R.id.phone_number_edit_text);
        phoneNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is what an Enter key press reports, so it submits the same way as the
                // Done action.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    submitPhoneNumber();
                    return true;
                }
                return false;
            }
        });

        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPhoneNumber();
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled verification leaves this screen open so the user can change the number and
        // try again.
        if (resultCode != RESULT_OK) return;

        // Request code 0 is the only one this activity uses, for the PhoneVerifyActivity started
        // in submitPhoneNumber.
        if (requestCode == 0) {
            if (intent == null) return;
            // A missing extra gives null here, and that null is passed on as the result unchanged.
            String phoneNumber = PhoneVerifyActivity.getPhoneNumber(intent);
            returnPhoneNumber(phoneNumber);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate closes the screen without setting a result, so the
        // caller sees RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void submitPhoneNumber() {

        // Clears the error left by an earlier attempt before validating again.
        phoneNumberEditText.setError(null);
        String phoneNumber = phoneNumberEditText.getText().toString();
        // The user types only the national digits: "91234567" becomes "+65 91234567", and the
        // leading "+65" gives the country code even though "SG" is also passed as the default
        // region.
        String formattedPhoneNumber = String.format("+65 %s", phoneNumber);
        String error = null;
        View field = null;

        // Empty input gets a prompt instead of an invalid-number message; in both cases the
        // request is not sent.
        if (TextUtils.isEmpty(phoneNumber)) {
            error = getString(R.string.profile_prompt_phone);
            field = phoneNumberEditText;
        } else if (!isValidSgNumber(formattedPhoneNumber)) {
            error = getString(R.string.phone_verify_error_invalid_phone_number);
            field = phoneNumberEditText;
        }

        if (error != null) {
            phoneNumberEditText.setError(error);
            field.requestFocus();
            return;
        }

        showProgress();
        // Hides the form and shows the spinner until one of the callbacks below calls
        // setLoading(false).
        setLoading(true);

        // Fall back to the formatted input when it cannot be converted to E.164.
        String e164PhoneNumber = toE164(formattedPhoneNumber);
        if (e164PhoneNumber == null) e164PhoneNumber = formattedPhoneNumber;
        // e164PhoneNumber is reassigned above, so a final copy is needed for the anonymous
        // callback to use it.
        final String phoneNumber2 = e164PhoneNumber;

        ApiClient.getInstance().sendPhoneVerificationCode(e164PhoneNumber, new ResultCallback<String>() {
            @Override
            public void onSuccess(final String data) {
                setLoading(false);
                // The verify screen receives the E.164 string, such as "+6591234567", and later
                // returns it as the verified number.
                Intent intent = PhoneVerifyActivity.newIntent(PhoneNumberActivity.this, phoneNumber2);
                startActivityForResult(intent, 0);

            }

            @Override
            public void onError(final ApiError error) {
                setLoading(false);
                // The form reappears with the typed digits still in the field for another attempt.
                PhoneNumberActivity.this.showError(error);
            }
        });
    }

    /**
     * Returns false both when parsing throws and when the parsed number fails libphonenumber's
     * validity check, so callers get one boolean for any bad input.
     */
    private boolean isValidSgNumber(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(this);
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, "SG");
            return phoneUtil.isValidNumber(numberProto);
        } catch (NumberParseException e) {

        }
        return false;
    }

    /**
     * Uses the same parse as isValidSgNumber, but returns the E.164 form, so "+65 91234567"
     * becomes "+6591234567". It returns null when the number does not parse or is not valid.
     */
    private String toE164(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(this);
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, "SG");
            if (phoneUtil.isValidNumber(numberProto)) {
                return phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {

        }
        return null;
    }

    /**
     * Cross-fades the form and the progress bar over the platform's short animation time. Each
     * view's visibility is set at once and again when its fade ends, so it finishes in the state
     * the flag asks for. While loading, the form is GONE, so its field and Next button cannot be
     * used until a callback restores it.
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

}
