package com.ralmevan.geclassifiedkit.ui;

import static co.ralmevan.assistant.AppProcess.await;
import static co.ralmevan.assistant.AppProcess.idle;
import static co.ralmevan.assistant.AppProcess.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralmevan.geclassifiedkit.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.ralmevan.assistant.AppProcess;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Issue 9: the community (forum) screens, from the community, message and profile tabs, against
 * the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CommunityTest {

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
    public void browsesTheBoardsToATopicAndItsReplies() throws Exception {
        Activity main = signedIn("alice", "alice-pass");
        click(row(tab(main, co.ralmevan.assistant.R.id.navigation_community), "More"), "More");
        NodesActivity boards = next(main, NodesActivity.class);
        click(row(list(boards, R.id.recyclerView), "Chit-chat"), "Chit-chat");
        NodeActivity board = next(boards, NodeActivity.class);
        row(list(board, R.id.recyclerView), "Best hawker centre near Orchard?").performClick();
        TopicActivity topic = next(board, TopicActivity.class);
        RecyclerView rows = list(topic, R.id.topic_recycler_view);
        row(rows, "Looking for suggestions.");
        row(rows, "Try Newton Food Centre.");
    }

    @Test
    public void publishesATopicInABoardButNotWithoutATitle() throws Exception {
        Activity main = signedIn("alice", "alice-pass");
        click(row(tab(main, co.ralmevan.assistant.R.id.navigation_community), "Chit-chat"), "Chit-chat");
        NodeActivity board = next(main, NodeActivity.class);
        RecyclerView topics = list(board, R.id.recyclerView);
        shadowOf(board).clickMenuItem(R.id.action_new_topic);
        PublishTopicActivity form = next(board, PublishTopicActivity.class);
        ((EditText) form.findViewById(R.id.topic_content_edit_text)).setText("Mine has a flat tyre.");

        shadowOf(form).clickMenuItem(R.id.action_publish);
        idle();
        assertEquals("Please enter a title.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.topic_title_edit_text)).setText("Where to sell a bike?");
        shadowOf(form).clickMenuItem(R.id.action_publish);
        await(form::isFinishing);
        back(form, board);
        row(topics, "Where to sell a bike?");
        assertEquals(2, topics.getAdapter().getItemCount());
    }

    @Test
    public void repliesToATopicAndSeesTheReply() throws Exception {
        Activity main = signedIn("alice", "alice-pass");
        TopicActivity topic = openTopic(main, "Best hawker centre near Orchard?");
        shadowOf(topic).clickMenuItem(R.id.action_post_reply);
        PublishReplyActivity reply = next(topic, PublishReplyActivity.class);
        ((EditText) reply.findViewById(R.id.reply_content_edit_text)).setText("Maxwell is good too.");
        shadowOf(reply).clickMenuItem(R.id.action_publish);
        await(reply::isFinishing);
        back(reply, topic);
        RecyclerView rows = topic.findViewById(R.id.topic_recycler_view);
        row(rows, "Maxwell is good too.");
    }

    @Test
    public void favouritesATopicAndFindsItInTheFavourites() throws Exception {
        Activity main = signedIn("alice", "alice-pass");
        TopicActivity topic = openTopic(main, "Best hawker centre near Orchard?");
        row(list(topic, R.id.topic_recycler_view), "Looking for suggestions.");
        shadowOf(topic).clickMenuItem(R.id.action_add_favorite);
        await(() -> "Done.".equals(ShadowToast.getTextOfLatestToast()));

        CommunityProfileActivity community = openCommunityProfile(main);
        row(community.findViewById(R.id.community_profile_recycler_view), "Favourite topics").performClick();
        FavoriteTopicsActivity favourites = next(community, FavoriteTopicsActivity.class);
        row(list(favourites, R.id.favorite_topics_recycler_view), "Best hawker centre near Orchard?");
    }

    @Test
    public void theAuthorDeletesTheirTopicAndItIsNoLongerListed() throws Exception {
        Activity main = signedIn("bob", "bob-pass");
        TopicActivity topic = openTopic(main, "Best hawker centre near Orchard?");
        row(list(topic, R.id.topic_recycler_view), "Looking for suggestions.");
        shadowOf(topic).clickMenuItem(R.id.action_delete_topic);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Done.".equals(ShadowToast.getTextOfLatestToast()));
        try (Response latest = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("assistant.apiUrl") + "/api/v3/latest-topics/").build()).execute()) {
            String body = latest.body().string();
            assertTrue(body, body.contains("Meeting buyers safely") && !body.contains("Best hawker centre near Orchard?"));
        }
    }

    @Test
    public void opensAMembersPageThenMyTopicsAndMyReplies() throws Exception {
        Activity main = signedIn("bob", "bob-pass");
        click(row(tab(main, co.ralmevan.assistant.R.id.navigation_community), "Meeting buyers safely"), "alice");
        CommunityUserActivity alice = next(main, CommunityUserActivity.class);
        assertEquals("alice", alice.getTitle().toString());
        row(list(alice, R.id.community_user_recycler_view), "Meeting buyers safely");

        CommunityProfileActivity community = openCommunityProfile(main);
        RecyclerView items = community.findViewById(R.id.community_profile_recycler_view);
        row(items, "My topics").performClick();
        TopicsActivity topics = next(community, TopicsActivity.class);
        row(list(topics, R.id.recyclerView), "Best hawker centre near Orchard?");
        row(items, "My replies").performClick();
        RepliesActivity replies = next(community, RepliesActivity.class);
        row(list(replies, R.id.recyclerView), "Good advice, thanks!").performClick();
        TopicActivity topic = next(replies, TopicActivity.class);
        row(list(topic, R.id.topic_recycler_view), "Meet in a public place and check the item first.");
    }

    @Test
    public void reportsATopic() throws Exception {
        Activity main = signedIn("bob", "bob-pass");
        TopicActivity topic = openTopic(main, "Meeting buyers safely");
        shadowOf(topic).clickMenuItem(R.id.action_report_topic);
        CommunityReportActivity report = next(topic, CommunityReportActivity.class);
        row(report.findViewById(R.id.community_report_recycler_view), "Scam or fraud").performClick();
        shadowOf(report).clickMenuItem(R.id.action_submit_report);
        await(report::isFinishing);
        assertTrue(app.classifieds.reports().toString(), app.classifieds.reports().contains("topic:1:2:Scam or fraud"));
    }

    @Test
    public void opensACommunityNotificationsTopic() throws Exception {
        Activity main = signedIn("alice", "alice-pass");
        RecyclerView chats = tab(main, co.ralmevan.assistant.R.id.navigation_message);
        row(chats, "bob replied to \"Meeting buyers safely\"").performClick();
        CommunityNotificationActivity notices = next(main, CommunityNotificationActivity.class);
        row(list(notices, R.id.recyclerView), "bob replied to \"Meeting buyers safely\"").performClick();
        TopicActivity topic = next(notices, TopicActivity.class);
        row(list(topic, R.id.topic_recycler_view), "Meet in a public place and check the item first.");
    }

    // --- driving the app

    private static Activity signedIn(String username, String password) throws Exception {
        Activity main = AppProcess.launch().get();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, request).setup().get();
        ((EditText) account.findViewById(R.id.account_username_edit_text)).setText(username);
        ((EditText) account.findViewById(R.id.account_password_edit_text)).setText(password);
        account.findViewById(R.id.account_sign_in_button).performClick();
        await(account::isFinishing);
        back(account, main);
        return main;
    }

    /** Shows a bottom-bar tab and returns its list once it has rows. */
    private static RecyclerView tab(Activity main, int item) throws Exception {
        ((BottomNavigationView) main.findViewById(co.ralmevan.assistant.R.id.bottom_navigation_view)).setSelectedItemId(item);
        idle();
        View tab = ((FragmentActivity) main).getSupportFragmentManager().getPrimaryNavigationFragment().getView();
        return tab.findViewById(item == co.ralmevan.assistant.R.id.navigation_profile ? R.id.recycler_view : R.id.recyclerView);
    }

    private static TopicActivity openTopic(Activity main, String title) throws Exception {
        row(tab(main, co.ralmevan.assistant.R.id.navigation_community), title).performClick();
        return next(main, TopicActivity.class);
    }

    private static CommunityProfileActivity openCommunityProfile(Activity main) throws Exception {
        row(tab(main, co.ralmevan.assistant.R.id.navigation_profile), "Community profile").performClick();
        return next(main, CommunityProfileActivity.class);
    }

    /** Starts the activity the given one asked for, as Android does. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished activity's result back to the one that started it. */
    private static void back(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The row of the list that shows this text, scrolled into view, once the server's answer shows it. */
    private static View row(RecyclerView list, String text) throws Exception {
        await(() -> rowShowing(list, text) != null);
        return rowShowing(list, text);
    }

    private static View rowShowing(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && visibleTexts(holder.itemView).contains(text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** Taps the view showing this text inside the row. */
    private static void click(View row, String text) {
        View view = find(row, text);
        assertTrue("no " + text, view != null);
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
