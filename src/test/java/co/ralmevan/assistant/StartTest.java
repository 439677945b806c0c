package co.ralmevan.assistant;

import static co.ralmevan.assistant.AppProcess.await;
import static co.ralmevan.assistant.AppProcess.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.ui.AccountActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import co.ralmevan.assistant.service.AppFirebaseMessagingService;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app started as a user starts it: Robolectric creates the Application from the manifest and
 * the launcher activity, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h914dp")
public class StartTest {

    private static final int BOB = 2;

    private AppProcess app;

    @Before
    public void setUp() throws Exception {
        app = new AppProcess();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @AfterClass
    public static void endProcess() throws Exception {
        AppProcess.forgetProcessState();
    }

    @Test
    public void aNewUserStartsAtSignIn() throws Exception {
        Activity main = AppProcess.launch().get();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signingInFillsTheHomeTabFromTheServer() throws Exception {
        Activity main = AppProcess.launch().get();
        signIn(main, "alice", "alice-pass");

        RecyclerView home = main.findViewById(R.id.recycler_view);
        await(() -> visibleTexts(home).contains("Lenovo ThinkPad X1 Carbon"));
        // Banners first, then the category grid, the featured ad and the listings.
        assertEquals(0, home.getAdapter().getItemViewType(0));
        assertTrue(visibleTexts(home).containsAll(Arrays.asList("Electronics", "Vehicles", "Teak dining table")));
    }

    @Test
    public void theCommunityTabShowsTheLatestTopics() throws Exception {
        Activity main = AppProcess.launch().get();
        signIn(main, "alice", "alice-pass");

        showTab(main, co.ralmevan.assistant.R.id.navigation_community);
        await(() -> visibleTexts(main.findViewById(R.id.recyclerView)).containsAll(
                Arrays.asList("Chit-chat", "Meeting buyers safely", "Best hawker centre near Orchard?")));
    }

    @Test
    public void aMessageFromAnotherUserShowsInTheMessageTabWithTheUnreadBadge() throws Exception {
        Activity main = AppProcess.launch().get();
        signIn(main, "bob", "bob-pass");
        TextView badge = main.findViewById(co.ralmevan.assistant.R.id.message_badge_text_view);
        await(() -> !badge.isShown());

        app.new Peer("alice").sendText(BOB, "Is the laptop still available?");
        await(() -> badge.isShown() && "1".contentEquals(badge.getText()));

        showTab(main, co.ralmevan.assistant.R.id.navigation_message);
        await(() -> visibleTexts(main.findViewById(R.id.recyclerView)).containsAll(
                Arrays.asList("alice", "Is the laptop still available?")));
    }

    @Test
    public void theProfileTabShowsTheSignedInAccount() throws Exception {
        Activity main = AppProcess.launch().get();
        signIn(main, "alice", "alice-pass");

        showTab(main, co.ralmevan.assistant.R.id.navigation_profile);
        assertTrue(visibleTexts(tab(main, "profile").findViewById(R.id.recycler_view)).containsAll(
                Arrays.asList("alice", "alice@example.com", "Reviews", "Published")));
    }

    @Test
    public void aStoredSessionSurvivesARestartUntilTheServerEndsIt() throws Exception {
        ActivityController<? extends Activity> first = AppProcess.launch();
        signIn(first.get(), "alice", "alice-pass");
        first.pause().stop().destroy();

        // A new process: the stored session is all that is left.
        android.app.Application application = RuntimeEnvironment.getApplication();
        application.onTerminate();
        AppProcess.forgetProcessState();
        application.onCreate();
        ActivityController<? extends Activity> second = AppProcess.launch();
        assertNull(shadowOf(second.get()).getNextStartedActivityForResult());
        assertTrue(AccountManager.getInstance().isLoggedIn());

        // Back in the foreground after the session ended on the server.
        second.pause().stop();
        endSessionOnServer();
        second.restart().resume();
        await(() -> !AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void aPushTokenReachesTheServerOnceSignedIn() throws Exception {
        Activity main = AppProcess.launch().get();
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onNewToken("push-1");

        signIn(main, "alice", "alice-pass");
        await(() -> app.classifieds.pushTokens(1).contains("push-1"));
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        Activity main = AppProcess.launch().get();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, request).setup().get();
        submit(account, "alice", "wrong");

        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Unable to log in with provided credentials.", dialogMessage(ShadowDialog.getLatestDialog()));
        assertTrue(!account.isFinishing() && !AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void aRefusedRequestAfterTheSessionEndedOffersToSignInAgain() throws Exception {
        Activity main = AppProcess.launch().get();
        signIn(main, "alice", "alice-pass");
        showTab(main, co.ralmevan.assistant.R.id.navigation_profile);
        endSessionOnServer();

        pullToRefresh(tab(main, "profile").findViewById(R.id.swipe_refresh_layout));

        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your session has expired. Please sign in again.", dialogMessage(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers

    /** Signs in on the screen the app opened for it, and hands its result back as Android does. */
    private static void signIn(Activity main, String username, String password) throws Exception {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, request).setup().get();
        submit(account, username, password);
        await(account::isFinishing);
        shadowOf(main).receiveResult(request, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        AppProcess.idle();
    }

    private static void submit(AccountActivity account, String username, String password) {
        ((EditText) account.findViewById(R.id.account_username_edit_text)).setText(username);
        ((EditText) account.findViewById(R.id.account_password_edit_text)).setText(password);
        account.findViewById(R.id.account_sign_in_button).performClick();
    }

    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static void showTab(Activity main, int item) {
        ((BottomNavigationView) main.findViewById(co.ralmevan.assistant.R.id.bottom_navigation_view)).setSelectedItemId(item);
        AppProcess.idle();
    }

    /** The view of a tab's fragment (MainActivity keeps the tabs it has shown, hidden). */
    private static View tab(Activity main, String name) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("co.ralmevan.assistant.fragment_" + name).getView();
    }

    private static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The signed-in token stops being valid, as when the session ends on the server. */
    private static void endSessionOnServer() throws Exception {
        new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("assistant.apiUrl") + "/api/v2/logout/")
                .header("Authorization", "Token " + AccountManager.getInstance().getAuthToken())
                .build()).execute().close();
    }
}
