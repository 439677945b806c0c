/*
 * Tests the app end to end under Robolectric, starting it the way a user does. Each test launches
 * the launcher activity through AppProcess, usually signs in, and then awaits what the servers
 * send until it shows in the views, matched by visible text. The app field and per-test setup come
 * from AppProcess.EachTest. The helpers at the end restart the process in place, make authorised
 * HTTP calls with the current token, end the session on the server and fire a pull-to-refresh.
 * Expected strings such as listing titles, topics and error messages are the data and replies the
 * servers give.
 */
package co.ralmevan.assistant;

import static co.ralmevan.assistant.AppProcess.await;
import static co.ralmevan.assistant.AppProcess.dialogMessage;
import static co.ralmevan.assistant.AppProcess.showTab;
import static co.ralmevan.assistant.AppProcess.signIn;
import static co.ralmevan.assistant.AppProcess.started;
import static co.ralmevan.assistant.AppProcess.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.ui.AccountActivity;
import com.ralmevan.geclassifiedkit.ui.view.BannerViewHolder;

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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app started as a user starts it: Robolectric creates the Application from the manifest and
 * the launcher activity, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h914dp")
public class StartTest extends AppProcess.EachTest {

    /**
     * The user id the alice peer sends to when it messages the account signed in as bob.
     */
    private static final int BOB = 2;

    @Test
    public void aNewUserStartsAtSignIn() throws Exception {
        Activity main = AppProcess.launch().get();
        // started returns the intent that main started; without a stored session that is the
        // sign-in screen.
        assertEquals(AccountActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void signingInFillsTheHomeTabFromTheServer() throws Exception {
        Activity main = AppProcess.launch().get();
        signIn(main, "alice", "alice-pass");

        RecyclerView home = main.findViewById(R.id.recycler_view);
        // Waiting on one listing title means the server's data has been bound before the other
        // checks run.
        await(() -> visibleTexts(home).contains("Lenovo ThinkPad X1 Carbon"));
        // Banners first, then the category grid, the featured ad and the listings.
        assertEquals(0, home.getAdapter().getItemViewType(0));
        assertTrue(visibleTexts(home).containsAll(Arrays.asList("Electronics", "Vehicles", "Teak dining table")));
    }

    @Test
    public void theCommunityTabShowsTheLatestTopics() throws Exception {
        Activity main = AppProcess.launch().get();
        signIn(main, "alice", "alice-pass");

        // Tab ids come from the app's R class, while list ids come from the kit's R class.
        showTab(main, co.ralmevan.assistant.R.id.navigation_community);
        await(() -> visibleTexts(main.findViewById(R.id.recyclerView)).containsAll(
                Arrays.asList("Chit-chat", "Meeting buyers safely", "Best hawker centre near Orchard?")));
    }

    @Test
    public void theShownTabStaysShownWhenTheScreenRotates() throws Exception {
        ActivityController<? extends Activity> main = AppProcess.launch();
        signIn(main.get(), "alice", "alice-pass");
        showTab(main.get(), co.ralmevan.assistant.R.id.navigation_community);

        // recreate destroys the activity and builds a new one from saved state, so main.get()
        // returns the new instance and every view must be looked up again.
        main.recreate();
        AppProcess.idle();
        assertTrue(AppProcess.tab(main.get()).isShown());
        assertTrue(visibleTexts(main.get().findViewById(R.id.recyclerView)).contains("Chit-chat"));
    }

    @Test
    public void aMessageFromAnotherUserShowsInTheMessageTabWithTheUnreadBadge() throws Exception {
        Activity main = AppProcess.launch().get();
        signIn(main, "bob", "bob-pass");
        TextView badge = main.findViewById(co.ralmevan.assistant.R.id.message_badge_text_view);
        // Waiting for the badge to be hidden first means the later check sees a change caused by
        // the peer's message and not an earlier state.
        await(() -> !badge.isShown());

        // The peer connects to chat as alice and sends the text to user id BOB.
        new AppProcess.Peer("alice").sendText(BOB, "Is the laptop still available?");
        // The badge must both show and read exactly 1 for this one unread message.
        await(() -> badge.isShown() && "1".contentEquals(badge.getText()));

        showTab(main, co.ralmevan.assistant.R.id.navigation_message);
        await(() -> visibleTexts(main.findViewById(R.id.recyclerView)).containsAll(
                Arrays.asList("alice", "Is the laptop still available?")));
    }

    @Test
    public void theProfileTabShowsTheSignedInAccount() throws Exception {
        Activity main = AppProcess.launch().get();
        signIn(main, "alice", "alice-pass");

        // The lookup goes through the view that showTab returns, so the same id in another tab
        // cannot match.
        assertTrue(visibleTexts(showTab(main, co.ralmevan.assistant.R.id.navigation_profile).findViewById(R.id.recycler_view)).containsAll(
                Arrays.asList("alice", "alice@example.com", "Reviews", "Published")));
    }

    @Test
    public void aStoredSessionSurvivesARestartUntilTheServerEndsIt() throws Exception {
        ActivityController<? extends Activity> first = AppProcess.launch();
        signIn(first.get(), "alice", "alice-pass");
        // The first activity is fully destroyed before the restart, leaving only what the app
        // stored.
        first.pause().stop().destroy();

        restartProcess();
        ActivityController<? extends Activity> second = AppProcess.launch();
        // No activity was started for a result, so the stored session let the app skip the sign-in
        // screen.
        assertNull(shadowOf(second.get()).getNextStartedActivityForResult());
        assertTrue(AccountManager.getInstance().isLoggedIn());

        // Back in the foreground after the session ended on the server.
        View profile = showTab(second.get(), co.ralmevan.assistant.R.id.navigation_profile);
        // The activity goes to the background, the token is ended on the server, and then the
        // activity comes back, so any check the app makes on returning runs against a refused
        // token.
        second.pause().stop();
        endSessionOnServer();
        second.restart().resume();
        await(() -> !AccountManager.getInstance().isLoggedIn());
        // Once signed out, the profile view no longer shows the user name.
        assertTrue(!visibleTexts(profile).contains("alice"));
    }

    @Test
    public void aPushTokenReachesTheServerOnceSignedIn() throws Exception {
        Activity main = AppProcess.launch().get();
        // The token arrives before anyone is signed in, so the app has to keep it and send it
        // after sign-in; pushTokens(1) reads the tokens the server holds for user id 1.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onNewToken("push-1");

        signIn(main, "alice", "alice-pass");
        await(() -> app.classifieds.pushTokens(1).contains("push-1"));
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        Activity main = AppProcess.launch().get();
        AccountActivity account = AppProcess.next(main, AccountActivity.class);
        AppProcess.submitSignIn(account, "alice", "wrong");

        await(() -> ShadowDialog.getLatestDialog() != null);
        // The dialog shows the server's error text as it was sent.
        assertEquals("Unable to log in with provided credentials.", dialogMessage());
        // A failed sign-in must leave the sign-in screen open and store no session.
        assertTrue(!account.isFinishing() && !AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void aRefusedRequestAfterTheSessionEndedOffersToSignInAgain() throws Exception {
        Activity main = AppProcess.launch().get();
        signIn(main, "alice", "alice-pass");
        View profile = showTab(main, co.ralmevan.assistant.R.id.navigation_profile);
        endSessionOnServer();

        // Runs the refresh listener directly; the refresh request is then refused because the
        // token has ended.
        pullToRefresh(profile.findViewById(R.id.swipe_refresh_layout));

        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your session has expired. Please sign in again.", dialogMessage());
        // The positive button sends the user back to sign-in, started from main.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AccountActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void aRefusedChatSignInOffersToSignInAgainOverTheScreenInFront() throws Exception {
        ActivityController<? extends Activity> first = AppProcess.launch();
        signIn(first.get(), "alice", "alice-pass");
        // The chat signs in by user name, so a name changed at the server is refused there.
        call(new Request.Builder().url(System.getProperty("assistant.apiUrl") + "/api/v4/me/")
                .post(new FormBody.Builder().add("username", "alice-renamed").add("email", "alice@example.com").build()));
        // The stored session still carries the old user name, so after the restart the app's chat
        // login uses a name the server no longer knows.
        first.pause().stop().destroy();
        restartProcess();
        Activity main = AppProcess.launch().get();

        View messages = showTab(main, co.ralmevan.assistant.R.id.navigation_message);
        await(() -> visibleTexts(messages).contains("Could not sign in to chat."));
        // The empty-state button retries the chat sign-in; when that is refused again, the
        // session-expired dialog appears.
        messages.findViewById(R.id.emptyButton).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Your session has expired. Please sign in again.", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppProcess.idle();
        // Here the sign-in activity is started from the application context and not from main, so
        // the application's shadow holds the intent.
        assertEquals(AccountActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannersLoadedBehindAnotherTabScrollOnceShown() throws Exception {
        ActivityController<? extends Activity> controller = AppProcess.launch();
        Activity main = controller.get();
        signIn(main, "alice", "alice-pass");
        showTab(main, co.ralmevan.assistant.R.id.navigation_message);
        RecyclerView home = main.findViewById(R.id.recycler_view);
        // The home list loads while another tab is shown; its item count is checked because none
        // of its rows have been laid out.
        await(() -> home.getAdapter().getItemCount() > 3);

        // Back from another screen: the auto-scroll starts before the banner row was ever shown.
        controller.pause().resume();
        // 5.5 s of real time lets a timed banner scroll started on resume come due while the
        // banner row has never been shown.
        Thread.sleep(5500);
        AppProcess.idle();
        showTab(main, co.ralmevan.assistant.R.id.navigation_home);
        await(() -> home.findViewHolderForAdapterPosition(0) != null);
        ViewPager banners = ((BannerViewHolder) home.findViewHolderForAdapterPosition(0)).getPager();
        int first = banners.getCurrentItem();
        // The pager must move on from the page it showed when first displayed.
        await(() -> banners.getCurrentItem() != first);
    }

    // ---- helpers

    /** A new process: the stored session is all that is left. */
    private static void restartProcess() throws Exception {
        // The same Application instance stands in for the new process: onTerminate, then
        // AppProcess.forgetProcessState, then onCreate again, so start-up runs only on what was
        // stored.
        android.app.Application application = RuntimeEnvironment.getApplication();
        application.onTerminate();
        AppProcess.forgetProcessState();
        application.onCreate();
    }

    private static void call(Request.Builder request) throws Exception {
        // Sends the current session token as a Token authorization header; the response is closed
        // unread, so its status is not checked.
        new OkHttpClient().newCall(request.header("Authorization", "Token " + AccountManager.getInstance().getAuthToken())
                .build()).execute().close();
    }

    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reads SwipeRefreshLayout's private listener field by reflection, so this depends on the
        // library keeping that field name; calling onRefresh directly skips the swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The signed-in token stops being valid, as when the session ends on the server. */
    private static void endSessionOnServer() throws Exception {
        // A logout request with the current token, after which the server refuses that token.
        call(new Request.Builder().url(System.getProperty("assistant.apiUrl") + "/api/v2/logout/"));
    }
}
