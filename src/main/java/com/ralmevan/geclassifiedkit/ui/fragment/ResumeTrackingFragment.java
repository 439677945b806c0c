/*
 * Gives fragments the same error routing as ApiErrorActivity, plus their own message dialogs.
 * handleError sorts an ApiError by domain and code, and showError sorts it by type. Both end in a
 * session-expired dialog, an upgrade dialog or showMessage, which passes the localized alert title
 * to showDialog. Subclasses such as CategoryPageFragment inherit all of this.
 */
package com.ralmevan.geclassifiedkit.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.util.LocalizedStrings;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.ui.AccountActivity;

/**
 * Tracks whether the fragment is resumed. onResume() sets the flag and onPause() clears it. Every dialog here
 * requires the flag and a non-null context, so errors raised while the flag is false are dropped,
 * not deferred.
 */
public class ResumeTrackingFragment extends Fragment {
    /**
     * False from construction until the first onResume, so errors reported while the fragment is
     * being created are not shown.
     */
    private boolean resumed;

    public boolean isFragmentResumed() {
        return resumed;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
    }

    protected void handleError(ApiError apiError) {
        // getDomain() must be non-null. A 401 from the network-response domain while logged in
        // shows the session-expired dialog. Logged out, or from another domain, the 401 goes to
        // showError. A 502 from any domain shows the fixed server-unavailable text.
        if (apiError.getDomain().equals("com.ralmevan.geappkit.apikit.network_response") && apiError.getCode() == 401) {
            if (AccountManager.getInstance().isLoggedIn()) {
                // When logged in but not resumed, the 401 is neither shown nor sent on to
                // showError.
                if (resumed) {
                    Context context = getContext();
                    if (context != null)
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.alertTitle)
                                .setMessage(R.string.sessionExpiredMessage)
                                .setPositiveButton(R.string.signIn, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = AccountActivity.createIntent(getContext());
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                }
            } else
                showError(apiError);
        } else if (apiError.getCode() == 502) {
            showMessage(LocalizedStrings.getString(R.string.serverUnavailableMessage));
        } else {
            showError(apiError);
        }
    }

    protected void showError(ApiError apiError) {
        String errorType = apiError.getType();
        if (TextUtils.isEmpty(errorType))
            showMessage(apiError.getMessage());
        else if (errorType.equalsIgnoreCase("upgrade")) {
            if (resumed) {
                Context context = getContext();
                if (context != null)
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.alertTitle)
                            .setMessage(apiError.getMessage())
                            .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the upgradeUrl string resource with ACTION_VIEW. The
                                    // Cancel button only closes the dialog.
                                    Uri uri = Uri.parse(getString(R.string.upgradeUrl)).buildUpon().build();
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
            }
        } else {
            showMessage(apiError.getMessage());
        }
    }

    /**
     * Always titles the dialog with the localized alert title. A caller that needs another title
     * calls showDialog directly.
     */
    protected void showMessage(String message) {
        showDialog(LocalizedStrings.getString(R.string.alertTitle), message);
    }

    /**
     * Shows the title and message in an alert dialog with a single OK button, after removing HTML
     * from the message. For example, "<b>Failed</b> &amp; retry" is shown as "Failed & retry". A
     * message with no text left once its tags are stripped shows no dialog.
     */
    protected void showDialog(String title, String message) {
        if (resumed) {
            Context context = getContext();
            if (context != null) {
                //Trim the message to remove html
                String trimmedMessage;
                // Android N (API 24) added the flags overload and deprecated the one-argument
                // form. FROM_HTML_MODE_LEGACY selects the older block spacing, matching the
                // one-argument form on earlier releases.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    trimmedMessage = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY).toString();
                } else {
                    trimmedMessage = Html.fromHtml(message).toString();
                }

                if (!TextUtils.isEmpty(trimmedMessage))
                    new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(trimmedMessage)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
            }
        }
    }
}
