/*
 * Routes an ApiError from a server call to a response the user sees inside an activity.
 * handleError picks a case from the error's domain and code, and hands anything it does not handle
 * itself to showError, which picks by the error's type. Dialogs are built only when
 * canShowDialog() allows it, and plain text goes through the inherited showMessage. When a dialog
 * is refused, the error is dropped rather than queued. ResumeTrackingFragment repeats the same
 * routing for fragments.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.ui.BaseActivity;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.util.LocalizedStrings;
import com.ralmevan.geclassifiedkit.session.AccountManager;

public class ApiErrorActivity extends BaseActivity {
    /**
     * Checks run in this order. A 401 in the network-response domain while logged in gets the
     * session-expired dialog. The same 401 while logged out, or a 401 from any other domain, falls
     * through to showError. A 502 from any domain gets the fixed server-unavailable text.
     * getDomain() must not return null, since equals is called on its result.
     */
    protected void handleError(ApiError apiError) {
        if (apiError.getDomain().equals("com.ralmevan.geappkit.apikit.network_response") && apiError.getCode() == 401) {
            if (AccountManager.getInstance().isLoggedIn()) {
                // If no dialog can be shown, the expired-session error ends here and is not passed
                // on to showError.
                if (canShowDialog()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.alertTitle)
                            .setMessage(R.string.sessionExpiredMessage)
                            .setPositiveButton(R.string.signIn, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = AccountActivity.createIntent(ApiErrorActivity.this);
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

    /**
     * Picks by type. No type shows the error's own message. A type of "upgrade" in any letter
     * case, such as "UPGRADE", offers the upgrade link. Every other type also shows the message.
     */
    protected void showError(ApiError apiError) {
        String errorType = apiError.getType();
        if (TextUtils.isEmpty(errorType))
            showMessage(apiError.getMessage());
        else if (errorType.equalsIgnoreCase("upgrade")) {
            if (canShowDialog()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.alertTitle)
                        .setMessage(apiError.getMessage())
                        .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The upgrade button opens the upgradeUrl string resource with
                                // ACTION_VIEW. Cancel has an empty listener because the dialog
                                // closes itself on either button.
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
}
