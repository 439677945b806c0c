/*
 * Registers a new account from an email, a username and a confirmed password. attemptRegister
 * clears old field errors and validates locally. Only when all checks pass does it hide the
 * keyboard, show the progress bar and call the register API with the city id from AccountManager.
 * On success the account (as Gson JSON), the password and the token are set as the activity result
 * and the screen finishes. getAccount and getToken let the caller read those extras back from the
 * returned Intent. On failure the form is shown again and the error goes to showError.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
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

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.response.ApiResponse;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.session.AccountManager;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;

import com.google.gson.Gson;

import java.util.regex.Pattern;

public class RegisterActivity extends ApiErrorActivity {
	private final static Pattern emailPattern = Pattern.compile(
			"^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$",
			Pattern.CASE_INSENSITIVE);
	private final static Pattern usernamePattern = Pattern.compile(
			"^[a-z0-9_\u4e00-\u9fa5]{2,16}$", Pattern.CASE_INSENSITIVE);

	private EditText emailEditText;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;

	private View formView;
	private ProgressBar progressBar;

	public static Intent newIntent(Context packageContext) {
		return new Intent(packageContext, RegisterActivity.class);
	}

	/**
	 * Reverses putResult: parses the account JSON extra with Gson, or returns null when the extra
	 * is absent.
	 */
	public static Account getAccount(Intent intent) {
		String accountJson = intent
				.getStringExtra("co.ralmevan.assistant.account");
		if (accountJson != null) {
			return new Gson().fromJson(accountJson,
					Account.class);
		}

		return null;
	}

	public static String getToken(Intent intent) {
		return intent.getStringExtra("co.ralmevan.assistant.token");
	}

	/**
	 * The extras written here are read back by getAccount and getToken under the same keys.
	 */
	private void putResult(Account body, String password, String token) {
		Intent intent = new Intent();

		String bodyJson = new Gson()
				.toJson(body, Account.class);
		intent.putExtra("co.ralmevan.assistant.account", bodyJson);
		intent.putExtra("co.ralmevan.assistant.password", password);
		intent.putExtra("co.ralmevan.assistant.token", token);
		setResult(Activity.RESULT_OK, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		progressBar = (ProgressBar) findViewById(R.id.register_progress_bar);
		formView = findViewById(R.id.register_form_view);

		emailEditText = (EditText) findViewById(R.id.email_edit_text);
		usernameEditText = (EditText) findViewById(R.id.username_edit_text);
		passwordEditText = (EditText) findViewById(R.id.password_edit_text);
		confirmPasswordEditText = (EditText) findViewById(R.id.confirm_password_edit_text);
		confirmPasswordEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
												  KeyEvent keyEvent) {
						// Done on the keyboard, or IME_NULL as sent for an Enter key, submits the
						// form; returning true consumes the event.
						if (id == EditorInfo.IME_ACTION_DONE
								|| id == EditorInfo.IME_NULL) {
							attemptRegister();
							return true;
						}
						return false;
					}
				});

		Button registerBtn = (Button) findViewById(R.id.sign_up_button);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptRegister();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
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
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void attemptRegister() {
		emailEditText.setError(null);
		usernameEditText.setError(null);
		passwordEditText.setError(null);
		confirmPasswordEditText.setError(null);

		String email = emailEditText.getText().toString();
		// Only the username is trimmed before checks and sending; email and password are used
		// exactly as typed.
		String username = usernameEditText.getText().toString().trim();
		final String password = passwordEditText.getText().toString();
		String confirmPassword = confirmPasswordEditText.getText().toString();

		View focusView = null;
		boolean hasError = false;

		// Checked last to first so that focus ends on the topmost invalid field
		if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
			hasError = true;
			passwordEditText
					.setError(getString(R.string.account_error_password_is_empty));
			focusView = passwordEditText;
		} else if (!password.equals(confirmPassword)) {
			hasError = true;
			passwordEditText
					.setError(getString(R.string.account_error_password_not_match));
			focusView = passwordEditText;
		} else if (password.length() < 8) {
			hasError = true;
			passwordEditText
					.setError(getString(R.string.account_error_password_length_short));
			focusView = passwordEditText;
		} else if (password.length() > 16) {
			hasError = true;
			passwordEditText
					.setError(getString(R.string.account_error_password_length_long));
			focusView = passwordEditText;
		}

		if (TextUtils.isEmpty(username)) {
			hasError = true;
			usernameEditText
					.setError(getString(R.string.account_error_username_is_empty));
			focusView = usernameEditText;
		} else if (!isValidUsername(username)) {
			hasError = true;
			usernameEditText
					.setError(getString(R.string.account_error_invalid_username));
			focusView = usernameEditText;
		}

		if (TextUtils.isEmpty(email)) {
			hasError = true;
			emailEditText
					.setError(getString(R.string.account_error_email_is_empty));
			focusView = emailEditText;
		} else if (!isValidEmail(email)) {
			hasError = true;
			emailEditText
					.setError(getString(R.string.account_error_invalid_email));
			focusView = emailEditText;
		}

		// focusView is non-null here because every branch that sets hasError also sets it.
		if (hasError) {
			focusView.requestFocus();
		} else {
			hideKeyboard();
			showProgress(true);
			ApiClient.getInstance().register(email, username, password, AccountManager.getInstance().getCityId(),
					new ApiCallback<ApiResponse>() {
						@Override
						public void onSuccess(ApiResponse body) {
							Toast.makeText(RegisterActivity.this,
									R.string.succeed, Toast.LENGTH_SHORT)
									.show();
							// The progress bar is not hidden again because the activity finishes
							// right after setting its result.
							RegisterActivity.this.putResult(body.getAccount(),
									password, body.getToken());
							RegisterActivity.this.finish();
						}

						@Override
						public void onError(ApiError error) {
							// Restores the form so the user can correct the input and retry.
							RegisterActivity.this.showProgress(false);
							RegisterActivity.this.showError(error);
						}
					}
			);
		}
	}

	private boolean isValidEmail(String email) {
		if (!emailPattern.matcher(email).matches()) {
			return false;
		}

		return true;
	}

	private boolean isValidUsername(String username) {
		if (!usernamePattern.matcher(username).matches()) {
			return false;
		}

		return true;
	}

	/**
	 * Swaps the form and the progress bar by fading their alpha over the platform's short
	 * animation time.
	 */
	private void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		// One show flag drives both views, so after each call exactly one of the form and the
		// progress bar is visible.
		formView.setVisibility(show ? View.GONE : View.VISIBLE);
		formView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						formView.setVisibility(show ? View.GONE : View.VISIBLE);
					}
				});

		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		progressBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						progressBar.setVisibility(show ? View.VISIBLE
								: View.GONE);
					}
				});
	}
}
