/*
 * These tests drive the community screens under Robolectric through the AppProcess helpers. Each
 * test signs in, opens a screen from a bottom-bar tab, and taps rows found by their visible text,
 * following each new activity with next. It then checks what the lists, dialogs and toasts show.
 * Server-side effects are seen either through the app's own screens, through the inherited app
 * field's reports, or once by calling the API directly with OkHttp. The private helpers at the end
 * hold the routes that several tests share.
 */
package com.ralmevan.geclassifiedkit.ui;

import static co.ralmevan.assistant.AppProcess.await;
import static co.ralmevan.assistant.AppProcess.back;
import static co.ralmevan.assistant.AppProcess.click;
import static co.ralmevan.assistant.AppProcess.dialogMessage;
import static co.ralmevan.assistant.AppProcess.idle;
import static co.ralmevan.assistant.AppProcess.list;
import static co.ralmevan.assistant.AppProcess.next;
import static co.ralmevan.assistant.AppProcess.row;
import static co.ralmevan.assistant.AppProcess.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralmevan.geclassifiedkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenuItem;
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
public class CommunityTest extends AppProcess.EachTest {

    @Test
    public void browsesTheBoardsToATopicAndItsReplies() throws Exception {
        Activity main = signedIn("alice");
        // The first text finds the row in the community tab's list. The second picks the view
        // inside that row to click, which lets a later test click a different text in a row than
        // the one used to find it.
        click(row(tab(main, co.ralmevan.assistant.R.id.navigation_community), "More"), "More");
        NodesActivity boards = next(main, NodesActivity.class);
        click(row(list(boards, R.id.recyclerView), "Chit-chat"), "Chit-chat");
        NodeActivity board = next(boards, NodeActivity.class);
        // Here the whole topic row is clicked rather than a text inside it.
        row(list(board, R.id.recyclerView), "Best hawker centre near Orchard?").performClick();
        TopicActivity topic = next(board, TopicActivity.class);
        RecyclerView rows = list(topic, R.id.topic_recycler_view);
        // These row calls are made only for their check: the test relies on row failing when no
        // row shows the text, so together they assert that the opening post and its reply were
        // both loaded.
        row(rows, "Looking for suggestions.");
        row(rows, "Try Newton Food Centre.");
    }

    @Test
    public void publishesATopicInABoardButNotWithoutATitle() throws Exception {
        Activity main = signedIn("alice");
        click(row(tab(main, co.ralmevan.assistant.R.id.navigation_community), "Chit-chat"), "Chit-chat");
        NodeActivity board = next(main, NodeActivity.class);
        // The board's list is held before the form opens, so the same RecyclerView can be checked
        // after coming back with back.
        RecyclerView topics = list(board, R.id.recyclerView);
        shadowOf(board).clickMenuItem(R.id.action_new_topic);
        PublishTopicActivity form = next(board, PublishTopicActivity.class);
        ((EditText) form.findViewById(R.id.topic_content_edit_text)).setText("Mine has a flat tyre.");

        // Publishing with content but no title must stop at a dialog. The idle call lets the
        // dialog show before its message is read, and the form must still be open.
        shadowOf(form).clickMenuItem(R.id.action_publish);
        idle();
        assertEquals("Please enter a title.", dialogMessage());
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.topic_title_edit_text)).setText("Where to sell a bike?");
        shadowOf(form).clickMenuItem(R.id.action_publish);
        // Publishing completes asynchronously, so the test waits for the form to finish before
        // going back to the board.
        await(form::isFinishing);
        back(form, board);
        row(topics, "Where to sell a bike?");
        // The count pins the board's list to exactly two rows after publishing, so a second row
        // for the new topic would fail here.
        assertEquals(2, topics.getAdapter().getItemCount());
    }

    @Test
    public void repliesToATopicThenDeletesTheReply() throws Exception {
        Activity main = signedIn("carol");
        TopicActivity topic = openTopic(main, "Best hawker centre near Orchard?");
        shadowOf(topic).clickMenuItem(R.id.action_post_reply);
        PublishReplyActivity reply = next(topic, PublishReplyActivity.class);
        ((EditText) reply.findViewById(R.id.reply_content_edit_text)).setText("Maxwell is good too.");
        shadowOf(reply).clickMenuItem(R.id.action_publish);
        await(reply::isFinishing);
        back(reply, topic);
        RecyclerView rows = topic.findViewById(R.id.topic_recycler_view);
        // The reply's row is tapped before the delete action, and the test relies on that tap to
        // choose the reply that the action then works on.
        row(rows, "Maxwell is good too.").performClick();

        // This calls the activity's menu listener directly with a RoboMenuItem, rather than going
        // through the options menu as the other menu clicks do.
        topic.onMenuItemClick(new RoboMenuItem(R.id.action_delete_reply));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is confirmed only by the "Done." toast. After that, the reply's row is
        // expected to show a deleted notice in place of its text instead of leaving the list.
        await(() -> "Done.".equals(ShadowToast.getTextOfLatestToast()));
        row(rows, "This reply was deleted.");
    }

    @Test
    public void favouritesATopicAndFindsItInTheFavourites() throws Exception {
        Activity main = signedIn("alice");
        TopicActivity topic = openTopic(main, "Best hawker centre near Orchard?");
        // Waiting for the opening post makes sure the topic has loaded before it is favourited.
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
        Activity main = signedIn("bob");
        TopicActivity topic = openTopic(main, "Best hawker centre near Orchard?");
        // The topic must have loaded before the delete action is used; the dialog's positive
        // button then confirms the delete.
        row(list(topic, R.id.topic_recycler_view), "Looking for suggestions.");
        shadowOf(topic).clickMenuItem(R.id.action_delete_topic);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Done.".equals(ShadowToast.getTextOfLatestToast()));
        row(list(topic, R.id.topic_recycler_view), "This topic was deleted.");
        // This asks the server itself for the latest topics, using the base URL from the
        // assistant.apiUrl system property. The try-with-resources block closes the response.
        try (Response latest = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("assistant.apiUrl") + "/api/v3/latest-topics/").build()).execute()) {
            String body = latest.body().string();
            // Requiring the other topic to be present shows that a real list came back, so the
            // deleted title's absence isn't just an empty or failed response. The body is the
            // failure message.
            assertTrue(body, body.contains("Meeting buyers safely") && !body.contains("Best hawker centre near Orchard?"));
        }
    }

    @Test
    public void opensAMembersPageThenMyTopicsAndMyReplies() throws Exception {
        Activity main = signedIn("bob");
        // In the row of the topic "Meeting buyers safely", the author's name is clicked to open
        // that member's page. The page's title is expected to be that name.
        click(row(tab(main, co.ralmevan.assistant.R.id.navigation_community), "Meeting buyers safely"), "alice");
        CommunityUserActivity alice = next(main, CommunityUserActivity.class);
        assertEquals("alice", alice.getTitle().toString());
        row(list(alice, R.id.community_user_recycler_view), "Meeting buyers safely");

        CommunityProfileActivity community = openCommunityProfile(main);
        RecyclerView items = community.findViewById(R.id.community_profile_recycler_view);
        row(items, "My topics").performClick();
        TopicsActivity topics = next(community, TopicsActivity.class);
        row(list(topics, R.id.recyclerView), "Best hawker centre near Orchard?");
        // The community profile is still the activity that starts the next screen, so its list
        // held earlier is clicked again after TopicsActivity was opened.
        row(items, "My replies").performClick();
        RepliesActivity replies = next(community, RepliesActivity.class);
        // Tapping one of the account's replies opens the topic it belongs to, which shows that
        // topic's post.
        row(list(replies, R.id.recyclerView), "Good advice, thanks!").performClick();
        TopicActivity topic = next(replies, TopicActivity.class);
        row(list(topic, R.id.topic_recycler_view), "Meet in a public place and check the item first.");
    }

    @Test
    public void reportsATopic() throws Exception {
        Activity main = signedIn("bob");
        TopicActivity topic = openTopic(main, "Meeting buyers safely");
        shadowOf(topic).clickMenuItem(R.id.action_report_topic);
        CommunityReportActivity report = next(topic, CommunityReportActivity.class);
        row(report.findViewById(R.id.community_report_recycler_view), "Scam or fraud").performClick();
        shadowOf(report).clickMenuItem(R.id.action_submit_report);
        await(report::isFinishing);
        // The reports are read from the app field inherited from AppProcess.EachTest. The joined
        // string must match exactly, and the whole list is the failure message.
        assertTrue(app.classifieds.reports().toString(), app.classifieds.reports().contains("topic:1:2:Scam or fraud"));
    }

    @Test
    public void opensACommunityNotificationsTopic() throws Exception {
        Activity main = signedIn("alice");
        RecyclerView chats = tab(main, co.ralmevan.assistant.R.id.navigation_message);
        // The message tab lists community notices as chat rows. The same text then appears in the
        // notification screen's list and leads to the topic.
        row(chats, "bob replied to \"Meeting buyers safely\"").performClick();
        CommunityNotificationActivity notices = next(main, CommunityNotificationActivity.class);
        row(list(notices, R.id.recyclerView), "bob replied to \"Meeting buyers safely\"").performClick();
        TopicActivity topic = next(notices, TopicActivity.class);
        row(list(topic, R.id.topic_recycler_view), "Meet in a public place and check the item first.");

        // Notifications refresh the account: the community row stays read.
        row(chats, "Notifications").performClick();
        NotificationActivity notifications = next(main, NotificationActivity.class);
        // The unread check only makes sense once the notification screen has loaded rows.
        await(() -> list(notifications, R.id.notification_recycler_view).getAdapter().getItemCount() > 0);
        assertEquals(View.INVISIBLE, row(chats, "Community").findViewById(R.id.dialogUnread).getVisibility());
    }

    @Test
    public void leavingTheAppWhileTheBoardsLoadLeavesItWorking() throws Exception {
        // This test drives the controller by hand instead of using signedIn, so it can pause, stop
        // and destroy the activity itself.
        ActivityController<? extends Activity> main = AppProcess.launch();
        AppProcess.signIn(main.get(), "alice", "alice-pass");
        ((BottomNavigationView) main.get().findViewById(co.ralmevan.assistant.R.id.bottom_navigation_view))
                .setSelectedItemId(co.ralmevan.assistant.R.id.navigation_community);
        ((FragmentActivity) main.get()).getSupportFragmentManager().executePendingTransactions();
        main.get().onBackPressed();
        main.pause().stop().destroy();

        // A fresh launch must still reach the boards and show the "More" row in the community tab.
        Activity again = AppProcess.launch().get();
        row(tab(again, co.ralmevan.assistant.R.id.navigation_community), "More");
    }

    // --- driving the app

    /** Shows a bottom-bar tab and returns its list. */
    private static RecyclerView tab(Activity main, int item) {
        // The profile tab's list has the id recycler_view, while the other tabs use recyclerView.
        // So the helper picks the id from the tab item before searching the view that showTab
        // returns.
        return AppProcess.showTab(main, item).findViewById(item == co.ralmevan.assistant.R.id.navigation_profile ? R.id.recycler_view : R.id.recyclerView);
    }

    private static TopicActivity openTopic(Activity main, String title) throws Exception {
        // The topic is found by title in the community tab's list and opened from main.
        row(tab(main, co.ralmevan.assistant.R.id.navigation_community), title).performClick();
        return next(main, TopicActivity.class);
    }

    private static CommunityProfileActivity openCommunityProfile(Activity main) throws Exception {
        // The "Community profile" row of the profile tab's list leads to CommunityProfileActivity.
        row(tab(main, co.ralmevan.assistant.R.id.navigation_profile), "Community profile").performClick();
        return next(main, CommunityProfileActivity.class);
    }
}
