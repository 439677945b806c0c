/*
 * Drives the signed-in app through its profile, settings and message screens under Robolectric,
 * and checks what each screen shows and what the account and server keep afterwards. Every test
 * first calls start, which stores the launched main activity in main. The profile helpers then
 * show the profile tab on that activity, and a tap on a numbered row returns the Intent that the
 * test opens, follows with next or inspects. Screens load their data asynchronously, so the tests
 * wait with await or idle the main looper before asserting. Rows are reached by fixed positions,
 * so reordering the profile, edit-profile or settings lists breaks these tests.
 */
package com.ralmevan.geclassifiedkit.ui;

import static co.ralmevan.assistant.AppProcess.await;
import static co.ralmevan.assistant.AppProcess.back;
import static co.ralmevan.assistant.AppProcess.dialogMessage;
import static co.ralmevan.assistant.AppProcess.list;
import static co.ralmevan.assistant.AppProcess.next;
import static co.ralmevan.assistant.AppProcess.open;
import static co.ralmevan.assistant.AppProcess.row;
import static co.ralmevan.assistant.AppProcess.started;
import static co.ralmevan.assistant.AppProcess.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.squareup.picasso.Picasso;

import co.ralmevan.assistant.AppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The profile tab's rows, the settings and the message tab's notices, as a signed-in user reaches
 * them, against the stand-in servers. The app's own Application runs, as in the app's process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = co.ralmevan.assistant.Application.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileScreensTest extends AppProcess.EachTest {

    /**
     * The activity returned by AppProcess.signedIn, set by start; it stays null until start runs,
     * so every test calls start before any helper that reads it.
     */
    private Activity main;

    @Test
    public void anEditedAvatarShowsOnTheProfileTab() throws Exception {
        start("alice");
        // Captured before editing so the test can prove that the submit replaced the avatar URL
        // rather than keeping it.
        String before = AccountManager.getInstance().getAccount().getAvatar().getUrl();
        EditProfileActivity edit = open(tapRow(profileList(), 0), EditProfileActivity.class);

        // The permission is granted before the avatar row is tapped; with it in place, the tap is
        // expected to start a GET_CONTENT picker, which the next lines check.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent picker = tapRow(list(edit, R.id.edit_profile_recycler_view), 0);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        byte[] image = png();
        // The lambda builds a new stream on each call, so every open of the URI reads the whole 64
        // by 48 PNG from its start.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
        // Hands the picker's result back to the edit screen as Android would, with the picked URI
        // as its data.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_submit));
        // The edit screen finishing signals that the upload and the account update have ended;
        // reading the account earlier could still give the old URL.
        await(edit::isFinishing);

        String after = AccountManager.getInstance().getAccount().getAvatar().getUrl();
        assertNotEquals(before, after);
        // The avatar row's action button starts a photo viewer; the first URL in its photo_urls
        // extra must be the new avatar.
        row(profileList(), 0).findViewById(R.id.action_item_button).performClick();
        List<String> shown = started(main).getStringArrayListExtra("com.ralmevan.geappkit.photo_urls");
        assertEquals(after, shown.get(0));
    }

    @Test
    public void anAvatarPickedWhileTheOldOneLoadsStaysShown() throws Exception {
        start("alice");
        // The account's avatar is no longer in memory and loads slowly: its download is held
        // until new pictures are picked. The second pick rebinds the row's first holder.
        Picasso.get().invalidate(AccountManager.getInstance().getAccount().getAvatar().getUrl());
        // Pausing this tag holds Picasso requests tagged with the application context, and the
        // test relies on it to keep the old avatar's download waiting.
        Object loads = AppContextHolder.getInstance().getContext();
        Picasso.get().pauseTag(loads);
        EditProfileActivity edit = open(tapRow(profileList(), 0), EditProfileActivity.class);
        RecyclerView rows = list(edit, R.id.edit_profile_recycler_view);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri picked = Uri.parse("content://media/external/images/1");
        byte[] image = png();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
        // Two picks of the same URI: each tap returns a fresh picker Intent, and idling after each
        // result lets the row rebind before the next one arrives.
        for (int pick = 0; pick < 2; pick++) {
            shadowOf(edit).receiveResult(tapRow(rows, 0), Activity.RESULT_OK, new Intent().setData(picked));
            AppProcess.idle();
        }
        Picasso.get().resumeTag(loads);
        // Picasso decodes off the main thread, so the test polls: 100 rounds of 10 ms give the
        // resumed downloads about a second of real time, and each round idles the main looper so
        // that delivered images reach the view.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            AppProcess.idle();
        }

        ImageView avatar = row(rows, 0).findViewById(com.ralmevan.geappkit.R.id.image_item_image);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // 64 by 48 are the sizes png() encodes, so the bitmap shown is the picked image and not
        // the older avatar whose load finished later.
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
    }

    @Test
    public void aPhoneNumberIsVerifiedWithTheRightCode() throws Exception {
        start("bob");
        EditProfileActivity edit = open(tapRow(profileList(), 0), EditProfileActivity.class);
        // Row 2 of the edit list opens the phone number screen.
        PhoneNumberActivity phone = open(tapRow(list(edit, R.id.edit_profile_recycler_view), 2), PhoneNumberActivity.class);
        ((EditText) phone.findViewById(R.id.phone_number_input)).setText("9123 4568");
        // The number is typed with a space and no country code; the assertions below expect "9123
        // 4568" to be stored as "+6591234568", with the space dropped and +65 put in front.
        phone.findViewById(R.id.next_button).performClick();
        PhoneVerifyActivity verify = next(phone, PhoneVerifyActivity.class);

        ((EditText) verify.findViewById(R.id.verification_code_input)).setText(app.classifieds.lastCode("+6591234568"));
        // The code comes from lastCode keyed by the full stored form of the number, not by the
        // typed text.
        verify.findViewById(R.id.verify_button).performClick();
        await(verify::isFinishing);
        // Returning through both screens lets the edit screen resume and rebind, which the
        // visible-text check below relies on.
        back(verify, phone);
        back(phone, edit);

        assertTrue(AccountManager.getInstance().getAccount().isPhoneVerified());
        assertEquals("+6591234568", AccountManager.getInstance().getAccount().getPhoneNumber());
        assertTrue(AppProcess.visibleTexts(edit.getWindow().getDecorView()).contains("+6591234568"));
    }

    @Test
    public void phoneChecksRefuseAnEmptyNumberAnEmptyCodeAndAWrongCode() throws Exception {
        start("bob");
        EditProfileActivity edit = open(tapRow(profileList(), 0), EditProfileActivity.class);
        PhoneNumberActivity phone = open(tapRow(list(edit, R.id.edit_profile_recycler_view), 2), PhoneNumberActivity.class);
        EditText number = phone.findViewById(R.id.phone_number_input);
        // Submitting with nothing typed must set an error on the field and keep the form shown
        // rather than moving on.
        phone.findViewById(R.id.next_button).performClick();
        assertEquals(phone.getString(R.string.error_phone_number_required), number.getError().toString());
        assertEquals(View.VISIBLE, phone.findViewById(R.id.phone_number_form).getVisibility());

        number.setText("91234568");
        phone.findViewById(R.id.next_button).performClick();
        PhoneVerifyActivity verify = next(phone, PhoneVerifyActivity.class);
        EditText code = verify.findViewById(R.id.verification_code_input);
        // The same check on the next screen: an empty code sets an error instead of being sent.
        verify.findViewById(R.id.verify_button).performClick();
        assertEquals(verify.getString(R.string.error_verification_code_required), code.getError().toString());

        // Picks a code that cannot match: "111111" when the issued code is "000000", otherwise
        // "000000".
        code.setText("000000".equals(app.classifieds.lastCode("+6591234568")) ? "111111" : "000000");
        verify.findViewById(R.id.verify_button).performClick();
        // The wrong code is refused by the server, so the error dialog appears asynchronously and
        // has to be awaited.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Invalid verification code.", dialogMessage());
        // After a refused code, the screen stays open and the account stays unverified.
        assertFalse(verify.isFinishing());
        assertFalse(AccountManager.getInstance().getAccount().isPhoneVerified());
    }

    @Test
    public void theEmailIsVerifiedFromTheProfileTabPrompt() throws Exception {
        start("bob");
        View prompt = profileTab().findViewById(R.id.email_verify_layout);
        // The prompt is expected to show only while the account's email is unverified.
        assertEquals(View.VISIBLE, prompt.getVisibility());
        prompt.findViewById(R.id.email_verify_button).performClick();
        EmailVerifyActivity verify = next(main, EmailVerifyActivity.class);
        // Sending the code is asynchronous; without this wait, lastCode could still be null when
        // the code is typed.
        await(() -> app.classifieds.lastCode("bob@example.com") != null);

        ((EditText) verify.findViewById(R.id.email_verify_code_input)).setText(app.classifieds.lastCode("bob@example.com"));
        verify.findViewById(R.id.email_verify_button).performClick();
        await(verify::isFinishing);
        // Idling after the screen finishes lets the profile tab react; prompt is the view captured
        // earlier, so the GONE check holds only if the tab updates that same view rather than
        // building a new one.
        AppProcess.idle();
        assertTrue(AccountManager.getInstance().getAccount().isEmailVerified());
        assertEquals(View.GONE, prompt.getVisibility());
    }

    @Test
    public void anOpenedFavouriteShowsInTheBrowseHistory() throws Exception {
        start("bob");
        FavoriteActivity favorites = open(tapRow(profileList(), 5), FavoriteActivity.class);
        RecyclerView favoriteList = list(favorites, R.id.favorite_recycler_view);
        // The user is expected to have exactly one favourite; waiting for that count lets the list
        // load before a row is tapped.
        await(() -> favoriteList.getAdapter().getItemCount() == 1);
        Intent toListing = tapRow(favoriteList, 0);
        assertEquals(ClassifiedActivity.class.getName(), toListing.getComponent().getClassName());
        // Opening the listing is what records it in the browse history checked next.
        open(toListing, ClassifiedActivity.class);

        // Profile row 8 opens the browse history; its single entry must be the listing just opened
        // and must lead back to ClassifiedActivity.
        BrowseHistoryActivity history = open(tapRow(profileList(), 8), BrowseHistoryActivity.class);
        RecyclerView historyList = list(history, R.id.browse_history_recycler_view);
        assertEquals(1, historyList.getAdapter().getItemCount());
        assertTrue(AppProcess.visibleTexts(historyList).contains("iPhone 13, 128 GB"));
        assertEquals(ClassifiedActivity.class.getName(), tapRow(historyList, 0).getComponent().getClassName());
    }

    @Test
    public void followingListsTheFollowedSellersListings() throws Exception {
        start("alice");
        FollowingActivity following = open(tapRow(profileList(), 6), FollowingActivity.class);
        RecyclerView listings = list(following, R.id.following_recycler_view);
        // Waits for the first listings to arrive from the server before reading the visible
        // titles.
        await(() -> listings.getAdapter().getItemCount() > 0);
        assertTrue(AppProcess.visibleTexts(listings).contains("Teak dining table"));
    }

    @Test
    public void theStatsButtonsListFollowedUsersAndFollowers() throws Exception {
        start("alice");
        // The primary button lists followed users and the secondary button lists followers; both
        // lists are compared in order.
        assertEquals(Arrays.asList("carol"), followship(R.id.stats_item_primary_button));
        assertEquals(Arrays.asList("carol", "bob"), followship(R.id.stats_item_secondary_button));
    }

    @Test
    public void aUsersFollowRowCountsFollowingAndFollowers() throws Exception {
        start("carol");
        // The listing is found on the home tab by its visible title.
        row(AppProcess.tab(main).findViewById(R.id.recycler_view), "iPhone 13, 128 GB").performClick();
        ClassifiedActivity listing = next(main, ClassifiedActivity.class);
        // A non-empty description is taken as the sign that the listing's details arrived before
        // the seller is tapped.
        await(() -> ((TextView) listing.findViewById(R.id.classified_description)).length() > 0);
        listing.findViewById(R.id.classified_seller).performClick();
        UserActivity alice = next(listing, UserActivity.class);
        // The seller's follow row is found by its "1 following" text and must also show "2
        // followers".
        assertTrue(AppProcess.visibleTexts(row(list(alice, R.id.user_recycler_view), "1 following")).contains("2 followers"));
    }

    @Test
    public void changedPushSettingsAreKeptByTheServer() throws Exception {
        start("alice");
        SettingActivity settings = open(tapRow(profileList(), 12), SettingActivity.class);
        Intent toPush = tapRow(list(settings, R.id.setting_recycler_view), 0);
        NotificationSettingActivity push = open(toPush, NotificationSettingActivity.class);
        RecyclerView switches = list(push, R.id.notification_setting_recycler_view);
        // Waits for the settings to load; the switch starts checked, so the click below turns it
        // off.
        await(() -> announcementSwitch(switches).isChecked());
        announcementSwitch(switches).performClick();
        // Leaves with back; reopening the same Intent then starts a new screen that loads the
        // settings again, and its switch must come back unchecked.
        push.onBackPressed();

        NotificationSettingActivity again = open(toPush, NotificationSettingActivity.class);
        RecyclerView reloaded = list(again, R.id.notification_setting_recycler_view);
        await(() -> !announcementSwitch(reloaded).isChecked());
    }

    @Test
    public void leavingPushSettingsThatFailedToLoadKeepsTheStoredOnes() throws Exception {
        start("alice");
        SettingActivity settings = open(tapRow(profileList(), 12), SettingActivity.class);
        Intent toPush = tapRow(list(settings, R.id.setting_recycler_view), 0);
        // The next server response is a 500, and its JSON message must appear in the dialog.
        app.classifieds.respondNext(500, "{\"message\":\"Try again later.\"}");
        NotificationSettingActivity push = open(toPush, NotificationSettingActivity.class);
        await(() -> ShadowDialog.getLatestDialog() != null && "Try again later.".equals(dialogMessage()));
        push.onBackPressed();
        okhttp3.Dispatcher calls = com.ralmevan.geclassifiedkit.network.HttpClientManager.getInstance().getClient().dispatcher();
        // Waits until the app's own OkHttp client has no queued calls and no running POST, so that
        // any request sent on leaving has ended before the screen reopens.
        await(() -> calls.queuedCallsCount() == 0 && calls.runningCalls().stream().noneMatch(c -> c.request().method().equals("POST")));

        NotificationSettingActivity again = open(toPush, NotificationSettingActivity.class);
        // The reloaded switch is checked again: leaving after a failed load did not change the
        // stored setting.
        await(() -> announcementSwitch(list(again, R.id.notification_setting_recycler_view)).isChecked());
    }

    @Test
    public void aNoticeLeadsToItsListing() throws Exception {
        // The seller marks listing 1 sold over plain HTTP before the signed-in user starts, so the
        // sold notice exists on the server by the time the list loads.
        markSoldAs("alice", "alice-pass", 1);
        start("bob");
        RecyclerView chats = AppProcess.showTab(main, co.ralmevan.assistant.R.id.navigation_message).findViewById(R.id.recyclerView);
        row(chats, "Notifications").performClick();
        NotificationActivity notices = next(main, NotificationActivity.class);
        RecyclerView list = list(notices, R.id.notification_recycler_view);
        // Waits for more than one notice; the first row must then be the sold notice.
        await(() -> list.getAdapter().getItemCount() > 1);
        assertTrue(AppProcess.visibleTexts(row(list, 0)).contains("A listing you saved is now sold: iPhone 13, 128 GB"));

        // Tapping the notice starts the listing it names.
        Intent toListing = tapRow(list, 0);
        assertEquals(ClassifiedActivity.class.getName(), toListing.getComponent().getClassName());
        assertTrue(AppProcess.visibleTexts(open(toListing, ClassifiedActivity.class).getWindow().getDecorView()).contains("iPhone 13, 128 GB"));
    }

    @Test
    public void signingOutInSettingsReturnsHome() throws Exception {
        start("alice");
        SettingActivity settings = open(tapRow(profileList(), 12), SettingActivity.class);
        // Settings row 5 opens a confirmation dialog, and its positive button signs the user out.
        row(list(settings, R.id.setting_recycler_view), 5).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(settings::isFinishing);

        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertEquals(AccountActivity.class.getName(), started(settings).getComponent().getClassName());
        back(settings, main);
        // After returning, the main activity's primary navigation fragment must carry the home
        // tag.
        assertEquals("co.ralmevan.assistant.fragment_home", ((FragmentActivity) main).getSupportFragmentManager().getPrimaryNavigationFragment().getTag());
    }

    // ---- helpers ----

    /** Launches the app and signs in on the screen it opens, handing the result back as Android does. */
    private void start(String username) throws Exception {
        main = AppProcess.signedIn(username);
    }

    private View profileTab() {
        // Each call shows the profile tab again, so callers get it even after another tab was
        // opened.
        return AppProcess.showTab(main, co.ralmevan.assistant.R.id.navigation_profile);
    }

    private RecyclerView profileList() {
        return profileTab().findViewById(R.id.recycler_view);
    }

    /** The user names listed by the stats row's button. */
    private List<String> followship(int button) throws Exception {
        // Row 2 of the profile list is the stats row; button is the id of one of its two buttons.
        row(profileList(), 2).findViewById(button).performClick();
        FollowshipActivity users = next(main, FollowshipActivity.class);
        RecyclerView list = list(users, R.id.followship_recycler_view);
        await(() -> list.getAdapter().getItemCount() > 0);
        List<String> names = new ArrayList<>();
        // Only the child views attached to the RecyclerView are read, so names beyond the rows
        // laid out would be missed; the short lists in these tests stay within them.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(com.ralmevan.geappkit.R.id.listingTitle)).getText().toString());
        }
        return names;
    }

    private static CompoundButton announcementSwitch(RecyclerView switches) {
        // The first row's switch is the announcement setting that the push tests toggle.
        return row(switches, 0).findViewById(R.id.notification_setting_switch);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 64 by 48 RGB image encoded as PNG; the avatar tests check these dimensions.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The seller marks the listing sold, as another device would. */
    private void markSoldAs(String username, String password, int listingId) throws Exception {
        // A new client that shares no state with the app's HttpClientManager client, so the calls
        // act as another device would.
        OkHttpClient http = new OkHttpClient();
        // The base URL comes from the assistant.apiUrl system property; if the property is unset,
        // the URL starts with "null".
        String base = System.getProperty("assistant.apiUrl");
        String token;
        try (Response r = http.newCall(new Request.Builder().url(base + "/api/v2/login/")
                .post(new FormBody.Builder().add("username", username).add("password", password).build()).build()).execute()) {
            // Reads the token field from the JSON that the login returns.
            token = new com.google.gson.JsonParser().parse(r.body().string()).getAsJsonObject().get("token").getAsString();
        }
        // The token authorises the mark-as-finish POST, which is sent with an empty form body; the
        // test fails if the server refuses it.
        try (Response r = http.newCall(new Request.Builder().url(base + "/api/v5/classified/" + listingId + "/mark-as-finish/")
                .header("Authorization", "Token " + token).post(new FormBody.Builder().build()).build()).execute()) {
            assertTrue(r.isSuccessful());
        }
    }
}
