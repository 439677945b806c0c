/*
 * Tracks whether the screen is resumed so dialogs appear only then. It also watches the decor
 * view's global layout passes and turns changes in window size into keyboard shown or hidden
 * callbacks. The layout listener is attached only while a visibility listener is set, and it
 * reports a change of state, not every layout pass.
 */
package com.ralmevan.geappkit.ui;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.util.ViewUtils;

/**
 * Base of the kits' screens: dialogs only while resumed, keyboard hiding, and a listener for the
 * soft keyboard showing or hiding.
 */
public class BaseActivity extends AppCompatActivity {

    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Set in onResume and cleared in onPause; showMessage checks it through canShowDialog so no
     * dialog is built while the activity is paused.
     */
    private boolean resumed;
    /**
     * Last reported keyboard state; it starts false, so a keyboard already open at the first
     * layout pass is reported as a change to visible.
     */
    private boolean keyboardVisible;
    private OnVisibilityChangedListener visibilityListener;

    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View root = getWindow().getDecorView();
            Rect frame = new Rect();
            // The visible frame shrinks from the bottom while the keyboard is up, but the decor
            // view keeps the full window height.
            root.getWindowVisibleDisplayFrame(frame);
            int height = root.getHeight();
            // The keyboard takes more than a quarter of the window's height.
            boolean visible = height > 0 && height - frame.bottom > height / 4;
            // Example: a 2000-pixel window with frame bottom at 1200 gives 800 > 500, so visible;
            // a frame bottom of 1900 leaves 100 and counts as hidden. height > 0 keeps a view not
            // yet measured from counting as visible.
            if (visible != keyboardVisible) {
                keyboardVisible = visible;
                if (visibilityListener != null)
                    visibilityListener.onVisibilityChanged(visible);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    public boolean canShowDialog() {
        return resumed && !isFinishing();
    }

    /**
     * An OK-only alert titled with the alert title; HTML in the message is shown as plain text,
     * and a message with no text shows nothing.
     */
    public void showMessage(String message) {
        // A paused or finishing screen and a null message both end here with no dialog.
        if (!canShowDialog() || message == null)
            return;
        String text;
        // API 24 added the overload with flags; older devices use the one-argument form, which
        // acts like FROM_HTML_MODE_LEGACY.
        if (Build.VERSION.SDK_INT >= 24)
            text = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY).toString();
        else
            text = Html.fromHtml(message).toString();
        // Markup with no text, such as an empty <b></b>, parses to an empty string and shows no
        // dialog.
        if (TextUtils.isEmpty(text))
            return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.alertTitle)
                .setMessage(text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The button only dismisses, and AlertDialog closes itself after the click.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void hideKeyboard() {
        // The activity serves as both context and activity: one gives the input method service,
        // the other the focused view.
        ViewUtils.hideKeyboard(this, this);
    }

    /**
     * Called just before finish(): the keyboard must not outlive the screen.
     */
    public void prepareToFinish() {
        hideKeyboard();
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
        // Removing first keeps a second call from adding the same layout listener twice, so each
        // layout pass reports at most once.
        observer.removeOnGlobalLayoutListener(keyboardLayoutListener);
        visibilityListener = listener;
        // A null listener leaves the observer detached, so layout passes are no longer measured.
        if (listener != null)
            observer.addOnGlobalLayoutListener(keyboardLayoutListener);
    }
}
