/*
 * Lets the signed-in user change their avatar and phone number and send both to the server. The
 * activity keeps the pending values in its avatar and phoneNumber fields, and the inner adapter
 * reads them each time a row is bound. Tapping a row starts the image picker (request code 0) or
 * PhoneNumberActivity (request code 1); onActivityResult stores what comes back and refreshes just
 * that row. The submit menu item sends the pending values together with the email, username and
 * city id from the session, then either stores the returned account and closes or restores the
 * list and shows the error.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.webchatkit.util.ChatImageUtils;
import com.ralmevan.geappkit.adapter.ImageItemViewHolder;
import com.ralmevan.geappkit.adapter.EditableItemViewHolder;
import com.ralmevan.geappkit.widget.viewholders.GenericViewHolder;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.PicassoEngine;

import java.util.List;

/**
 * Edits the avatar and phone number. The list has three fixed rows: 0 avatar, 1 placeholder, 2
 * phone field.
 */
public class EditProfileActivity extends ApiErrorActivity {

    /**
     * Shown in place of the list while an update request is running; see showProgress.
     */
    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /**
     * avatar stays null until an image is picked; submitProfile sends avatar and phoneNumber as
     * they are at that moment.
     */
    private Bitmap avatar;
    /**
     * Starts as the session account's number in onCreate and is replaced only by a successful
     * PhoneNumberActivity result.
     */
    private String phoneNumber;

    /**
     * The intent carries no extras, because the screen reads its starting values from
     * AccountManager itself.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, EditProfileActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        progressBar = findViewById(R.id.edit_profile_progress_bar);
        recyclerView = findViewById(R.id.edit_profile_recycler_view);
        // The list is filled by ProfileAdapter, which always reports three rows no matter what the
        // account holds.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        RecyclerViewHelper.setup(this, recyclerView);

        // The adapter reads phoneNumber only when a row is bound, not when it is attached, so the
        // field can be assigned just below.
        setupAdapter();

        // Starts from the account's current number, so submitting without editing keeps it.
        phoneNumber = AccountManager.getInstance().getAccount()
            .getPhoneNumber();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, so a picker or phone screen that is cancelled leaves avatar,
        // phoneNumber and the list unchanged.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 0:
                        // A successful result without an intent is ignored, since
                        // Matisse.obtainResult would have nothing to read.
                        if (data == null) {
                            return;
                        }

                        // Request code 0 is the image picker and 1 is PhoneNumberActivity. Rows 0
                        // and 2 are refreshed afterwards and must match getItemViewType.
                        List<Uri> uris = Matisse.obtainResult(data);
                        // Only the first returned URI is used. If decoding gives null, the avatar
                        // and its row keep the image picked before, or the account's avatar.
                        if (uris.size() > 0) {
                            Uri uri = uris.get(0);
                            Bitmap picked = ChatImageUtils.loadScaledBitmap(uri);
                            if (picked != null) {
                                avatar = picked;
                                // Rebinding row 0 makes onBindViewHolder take the new bitmap
                                // instead of the account's image.
                                recyclerView.getAdapter().notifyItemChanged(0);
                            }
                        }
                        break;
                    case 1:
                        if (data == null) {
                            return;
                        }

                        // Whatever PhoneNumberActivity returns is stored as is; if that is null,
                        // submitProfile sends an empty string in its place.
                        phoneNumber = PhoneNumberActivity.getPhoneNumber(data);
                        // Row 2 is the phone field, and rebinding it shows the new number.
                        recyclerView.getAdapter().notifyItemChanged(2);
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_edit_profile, menu);
        // Returning true makes the inflated submit and cancel items appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.menu_item_submit) {
            submitProfile();
            return true;
        } else if (id == R.id.menu_item_cancel) {
            confirmCancel();
            return true;
        }

        // Any other item, such as a home button, falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // Methods

    private void setupAdapter() {
        ProfileAdapter profileAdapter = new ProfileAdapter();
        recyclerView.setAdapter(profileAdapter);
    }

    /**
     * Asks before leaving; "no" keeps the screen open with its edits.
     */
    private void confirmCancel() {
        new AlertDialog.Builder(EditProfileActivity.this)
            .setTitle(R.string.profile_confirm_cancel_edit)
            .setMessage(R.string.profile_message_cancel_edit)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Closes without sending anything, so all pending edits are discarded.
                    finish();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                // An empty handler is enough here, because the dialog closes by itself and the
                // screen keeps its state.
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            })
            .show();
    }

    /**
     * The progress indicator stays up until the callback. On success the returned account replaces
     * the session's and the screen closes. On failure the list returns and the error is shown.
     */
    private void submitProfile() {
        // The list is hidden before the request starts and stays hidden until the callback runs.
        showProgress(true);

        // Email and username are read again from the session at submit time and sent unchanged,
        // because only the avatar and phone number can be edited on this screen.
        Account account = AccountManager.getInstance().getAccount();
        // For example, if phoneNumber is null because the account had none and the phone row was
        // never edited, the request carries "" for the phone number.
        ApiClient.getInstance().updateProfile(avatar, account.getEmail(), account.getUsername(),
            AccountManager.getInstance().getCityId(), phoneNumber != null ? phoneNumber : "",
            new ApiCallback<Account>() {
                @Override
                public void onSuccess(Account result) {
                    // Replacing the session account means any later read of AccountManager gets
                    // the updated phone number and avatar.
                    AccountManager.getInstance().setAccount(result);
                    finish();
                }

                @Override
                public void onError(ApiError error) {
                    // The list is brought back before the error is shown, so the user can retry
                    // with the same pending values.
                    showProgress(false);
                    // Error display is delegated to ApiErrorActivity's handleError.
                    handleError(error);
                }
            });
    }

    /**
     * The end listener sets the final visibility again once the fade completes.
     */
    private void showProgress(final boolean show) {
        // The fade uses the system's short animation duration.
        int shortAnimTime = getResources()
            .getInteger(android.R.integer.config_shortAnimTime);

        // Visibility changes at once while alpha fades at the same time. With show true the list
        // becomes GONE as its alpha heads to 0, and the progress bar becomes VISIBLE as its alpha
        // heads to 1.
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        recyclerView.animate().setDuration(shortAnimTime)
            .alpha(show ? 0 : 1)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    recyclerView
                        .setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

        // This mirrors the list above with the opposite values, so exactly one of the two views
        // ends up visible.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime)
            .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar
                    .setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Back does nothing here, so the screen closes only through cancel after confirmation, or
     * after a successful submit.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Row positions and view-type values differ. Position 0 maps to ITEM_AVATAR, which is 0;
     * position 2 maps to ITEM_FIELD, which is 1; and position 1 maps to ITEM_PLACEHOLDER, which is
     * 2.
     */
    private class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int ITEM_AVATAR = 0;
        private static final int ITEM_FIELD = 1;
        private static final int ITEM_PLACEHOLDER = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than ITEM_AVATAR or ITEM_FIELD gets a GenericViewHolder, which in
            // practice means the placeholder row.
            LayoutInflater inflater = LayoutInflater
                .from(EditProfileActivity.this);

            if (viewType == ITEM_AVATAR) {
                return new ImageItemViewHolder(inflater, parent);
            } else if (viewType == ITEM_FIELD) {
                return new EditableItemViewHolder(inflater, parent);
            } else {
                return new GenericViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is worked out again from the position, so each cast below relies on
            // onCreateViewHolder having built the matching holder type.
            int viewType = getItemViewType(position);

            if (viewType == ITEM_AVATAR) {
                ImageItemViewHolder avatarViewHolder = (ImageItemViewHolder) holder;
                // Until a picked image has decoded, the row is bound from the session account
                // instead of a bitmap.
                if (avatar == null) {
                    avatarViewHolder
                        .bind(AccountManager.getInstance().getAccount());
                } else {
                    avatarViewHolder.setImage(avatar);
                }

                // The listener is set again on every bind, and each time it replaces the previous
                // one on the same view.
                avatarViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Storage permission is checked before opening the picker. If a rationale
                        // is due, the request simply continues without extra UI. Denial offers a
                        // way to the app's settings.
                        Dexter
                            .withActivity(EditProfileActivity.this)
                            .withPermission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(
                                    PermissionGrantedResponse response) {
                                    // The picked image comes back in onActivityResult with request
                                    // code 0.
                                    Matisse.from(EditProfileActivity.this)
                                        .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF))
                                        .theme(R.style.Matisse_Dracula)
                                        .countable(false).maxSelectable(1)
                                        .imageEngine(new PicassoEngine())
                                        .forResult(0);
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    // Denial leaves the avatar as it is; the dialog only offers a
                                    // path to settings.
                                    new AlertDialog.Builder(EditProfileActivity.this)
                                        .setTitle(R.string.error)
                                        .setMessage(R.string.photo_permission_error)
                                        .setPositiveButton(R.string.setting,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Opens this app's details page in system settings
                                                    // so the permission can be granted there.
                                                    Intent intent = new Intent();
                                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                    intent.setData(uri);
                                                    startActivity(intent);
                                                }
                                            })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            // Cancel just closes the dialog without any further
                                            // action.
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }
                            }).onSameThread().check();
                    }
                });
            } else if (viewType == ITEM_FIELD) {
                // Rebinding this row after a phone result displays the current phoneNumber, with
                // the prompt text passed as the third argument.
                EditableItemViewHolder fieldViewHolder = (EditableItemViewHolder) holder;
                fieldViewHolder.bind(getString(R.string.profile_phone),
                    phoneNumber,
                    getString(R.string.profile_prompt_phone));
                // The number comes back in onActivityResult with request code 1.
                fieldViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The true argument is passed to PhoneNumberActivity.createIntent
                        // unchanged.
                        Intent intent = PhoneNumberActivity
                            .createIntent(EditProfileActivity.this, true);
                        startActivityForResult(intent, 1);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at three; this must agree with getItemViewType and the row positions refreshed
            // in onActivityResult.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 1 is a placeholder row that onBindViewHolder leaves unbound.
            if (position == 0) {
                // Position 0 is the avatar row refreshed after an image is picked.
                return ITEM_AVATAR;
            } else if (position == 2) {
                // Position 2 is the phone row refreshed after PhoneNumberActivity returns.
                return ITEM_FIELD;
            } else {
                // Every position other than 0 and 2 lands here; with a count of three, that is
                // only position 1.
                return ITEM_PLACEHOLDER;
            }
        }

    }

}
