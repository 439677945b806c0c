/*
 * Exercises ApiClient end to end against a ClassifiedsServer started on a free local port,
 * covering accounts, listings, favourites, follows, reviews, reports, notifications, forum topics,
 * verification codes and error mapping. setUp resets process state, points the "assistant.apiUrl"
 * property at the server and drops the cached AccountManager and ApiClient instances, so each test
 * starts with a fresh, signed-out client. Requests go through call, ok and error, which turn the
 * callback API into a plain return value or an ApiError. Authenticated tests first run signIn,
 * which stores the session and rebuilds the client with the token.
 */
package com.ralmevan.geclassifiedkit.api;

import static co.ralmevan.assistant.AppProcess.forget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.community.model.Node;
import com.ralmevan.geappkit.community.model.Reply;
import com.ralmevan.geappkit.community.model.SimpleTopic;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeGroup;
import com.ralmevan.geappkit.listingkit.model.ListingForm;
import com.ralmevan.geappkit.listingkit.model.Location;
import com.ralmevan.geclassifiedkit.api.model.CommunityProfile;
import com.ralmevan.geclassifiedkit.api.response.ApiResponse;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.Banner;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.Classified;
import com.ralmevan.geclassifiedkit.model.Listing;
import com.ralmevan.geclassifiedkit.model.Notification;
import com.ralmevan.geclassifiedkit.model.NotificationSettings;
import com.ralmevan.geclassifiedkit.model.Review;
import com.ralmevan.geclassifiedkit.model.User;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.session.CountryManager;
import com.ralmevan.geclassifiedkit.session.PushTokenManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import co.ralmevan.assistant.AppProcess;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import stubs.server.ClassifiedsServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ApiClientTest {

    /**
     * Started anew in every setUp and stopped in tearDown; tests also read back what it recorded,
     * such as reports, push tokens and sent codes.
     */
    private ClassifiedsServer server;
    private ApiClient api;

    @Before
    public void setUp() throws Exception {
        // Runs before any singleton is used, so nothing from an earlier test leaks into this one.
        AppProcess.forgetProcessState();
        AppContextHolder.getInstance().init(RuntimeEnvironment.getApplication(), "assistant", "3.0.0", false);
        // Port 0 lets the server take any free port, which is then read back for the API URL on
        // the next line.
        server = ClassifiedsServer.start(0);
        System.setProperty("assistant.apiUrl", "http://localhost:" + server.getPort());
        CountryManager.getInstance().setSource(new CountryManager.AccountSource() {
            public String getCountryCode() { return "SG"; }
            public String getApiUrl() { return "https://classifieds.example"; }
            public String getChatUrl() { return null; }
            public String getChatHttpUrl() { return null; }
            public int getAppLogoId() { return 0; }
            public void promptSignIn() { }
        });
        // Runs before the managers below are dropped, so the fresh ApiClient is built after the
        // device id is loaded.
        PushTokenManager.getInstance().loadDeviceId();
        // Dropping the cached instances makes the next getInstance() build new ones from the state
        // set up above; the ApiClient built here has no session token.
        forget(AccountManager.class);
        forget(ApiClient.class);
        api = ApiClient.getInstance();
    }

    @After
    public void tearDown() {
        // Clearing the property lets the next setUp set it to that test's newly chosen port.
        server.stop();
        System.clearProperty("assistant.apiUrl");
    }

    /** Runs the request and idles the main looper until its callback has been delivered. */
    private static <T> Object[] call(Consumer<ApiCallback<T>> request) {
        // Slot 0 holds the success result and slot 1 the error; arrays are used because the
        // anonymous callback can only capture effectively final locals.
        final Object[] outcome = new Object[2];
        final boolean[] done = {false};
        request.accept(new ApiCallback<T>() {
            public void onSuccess(T result) { outcome[0] = result; done[0] = true; }
            public void onError(ApiError error) { outcome[1] = error; done[0] = true; }
        });
        // The interrupt is rethrown unchecked so that callers need no throws clause.
        try { AppProcess.await("no callback within 10 s", () -> done[0]); } catch (InterruptedException e) { throw new RuntimeException(e); }
        return outcome;
    }

    @SuppressWarnings("unchecked")
    private static <T> T ok(Consumer<ApiCallback<T>> request) {
        Object[] outcome = call(request);
        ApiError error = (ApiError) outcome[1];
        // On failure the assertion message carries the server's code and message, so a broken
        // request shows why it failed instead of a bare non-null error.
        assertNull(error == null ? null : error.getCode() + " " + error.getMessage(), error);
        return (T) outcome[0];
    }

    /**
     * Returns only the error slot and fails the test if the request succeeded.
     */
    private static <T> ApiError error(Consumer<ApiCallback<T>> request) {
        ApiError error = (ApiError) call(request)[1];
        assertNotNull("expected an error", error);
        return error;
    }

    /** Signs in as the app does after a login: store the session, rebuild the client with the token. */
    private Account signIn(String username, String password) {
        // The session must be stored before the client is rebuilt, and rebuildClient must be
        // called too: the existing client does not pick up the new token by itself, as the first
        // test shows.
        ApiResponse response = ok(cb -> api.login(username, password, cb));
        AccountManager.getInstance().login(response.getAccount(), response.getToken());
        api.rebuildClient(response.getToken());
        return response.getAccount();
    }

    /**
     * Reduces listings to their ids, so results can be compared with plain integer lists.
     */
    private static List<Integer> listingIds(List<Listing> listings) {
        List<Integer> ids = new ArrayList<>();
        for (Listing listing : listings) ids.add(listing.getId());
        return ids;
    }

    @Test
    public void signUpAndSignInCarryTheTokenToLaterRequests() throws Exception {
        ApiResponse signUp = ok(cb -> api.register("dan@example.com", "dan", "dan-pass", 1, cb));
        assertEquals("dan", signUp.getAccount().getUsername());
        // A stored session: a new client reads the token from AccountManager.
        AccountManager.getInstance().login(signUp.getAccount(), signUp.getToken());
        forget(ApiClient.class);
        // The explicit lambda parameter type fixes T, because a call chained straight onto ok(...)
        // has no target type to infer it from.
        assertEquals("dan", ok((ApiCallback<Account> cb) -> ApiClient.getInstance().fetchMyProfile(cb)).getUsername());

        // Rebuilding with a null token makes the same request anonymous, so it must now fail with
        // 401.
        api.rebuildClient(null);
        assertEquals(401, error((ApiCallback<Account> cb) -> api.fetchMyProfile(cb)).getCode());
        signIn("dan", "dan-pass");
        assertEquals("dan", ok((ApiCallback<Account> cb) -> api.fetchMyProfile(cb)).getUsername());
        // A wrong password is expected to give 400, not 401.
        assertEquals(400, error((ApiCallback<ApiResponse> cb) -> api.login("dan", "wrong", cb)).getCode());
    }

    @Test
    public void profileUpdateIsReturnedAndFetched() {
        signIn("bob", "bob-pass");
        // The email passed here is read back below through getDescription, and the city id through
        // getSettings().getCity().
        Account updated = ok(cb -> api.updateProfile(null, "bob2@example.com", "bobby", 3, "+6590000001", cb));
        assertEquals("bobby", updated.getUsername());
        Account fetched = ok(cb -> api.fetchMyProfile(cb));
        assertEquals("bob2@example.com", fetched.getDescription());
        assertEquals(3, fetched.getSettings().getCity().getId());
    }

    @Test
    public void browseAndSearchFilterByQueryCategoryAndPage() {
        List<Category> categories = ok(cb -> api.fetchCategories("SG", cb));
        assertFalse(categories.isEmpty());

        // With only the query set, exactly listing 2 must match; in the next call only the second
        // argument is set to 11, and listing 1 must match while 2 to 4 must not.
        List<Listing> byQuery = ok(cb -> api.searchClassifieds("thinkpad", 0, 0, 0, null, 0, 10, cb));
        assertEquals(Collections.singletonList(2), listingIds(byQuery));
        List<Integer> phones = listingIds(ok(cb -> api.searchClassifieds(null, 11, 0, 0, null, 0, 10, cb)));
        assertTrue(phones.contains(1));
        assertFalse(phones.contains(2) || phones.contains(3) || phones.contains(4));

        // The second page starts at 2, the size of the first page, so with offset paging the two
        // pages must share no id.
        List<Listing> first = ok(cb -> api.fetchRecommendedClassifieds(1, 0, 2, cb));
        List<Listing> second = ok(cb -> api.fetchRecommendedClassifieds(1, 2, 2, cb));
        assertEquals(2, first.size());
        assertFalse(listingIds(second).isEmpty());
        assertTrue(Collections.disjoint(listingIds(first), listingIds(second)));
    }

    @Test
    public void listingIsCreatedFetchedMovedThroughItsStatesAndDeleted() {
        signIn("bob", "bob-pass");
        ListingForm form = ok(cb -> api.fetchCategoryAttributes(12, "posting", 1, cb));
        for (AttributeGroup group : form.getAttributeGroups()) {
            for (Attribute attribute : group.getAttributes()) {
                // Each attribute that offers options gets its first option as default, so every
                // option-bearing attribute carries a value when the groups are sent back with the
                // listing.
                if (attribute.getOptions() != null && !attribute.getOptions().isEmpty()) {
                    attribute.setDefaultOption(attribute.getOptions().get(0));
                }
            }
        }
        List<Bitmap> photos = Collections.singletonList(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        Classified created = ok(cb -> api.createClassified(12, "Old laptop", 120, "Works.",
                new Location("Tampines Hub", "1 Tampines Walk", 1.35, 103.94), "528523", "+6590000002",
                photos, form.getAttributeGroups(), cb));
        int id = created.getId();
        assertEquals("Old laptop", ((Classified) ok((ApiCallback<Classified> cb) -> api.fetchClassified(id, cb))).getTitle());

        // Each transition returns the updated listing; the three statuses must all differ, and
        // reactivating must give back the status the listing had when it was created.
        int sold = ((Classified) ok((ApiCallback<Classified> cb) -> api.markClassifiedAsFinished(id, cb))).getStatus();
        int reserved = ((Classified) ok((ApiCallback<Classified> cb) -> api.markClassifiedAsPending(id, cb))).getStatus();
        int active = ((Classified) ok((ApiCallback<Classified> cb) -> api.markClassifiedAsActive(id, cb))).getStatus();
        assertEquals(3, new HashSet<>(Arrays.asList(sold, reserved, active)).size());
        assertEquals(created.getStatus(), active);

        ok((ApiCallback<String> cb) -> api.deleteClassified(id, cb));
        // Once the delete has succeeded, fetching the same id must give 404.
        assertEquals(404, error((ApiCallback<Classified> cb) -> api.fetchClassified(id, cb)).getCode());
    }

    @Test
    public void favouriteTogglesAndIsListed() {
        signIn("bob", "bob-pass");
        // The toggle returns the new state: true the first time, which adds listing 4 to the
        // favourites, and false the second time, which removes it.
        assertTrue(ok((ApiCallback<Boolean> cb) -> api.toggleFavoriteClassified(4, cb)));
        assertTrue(listingIds(ok(cb -> api.fetchFavoriteClassifieds(0, 10, cb))).contains(4));
        assertFalse(ok((ApiCallback<Boolean> cb) -> api.toggleFavoriteClassified(4, cb)));
        assertFalse(listingIds(ok(cb -> api.fetchFavoriteClassifieds(0, 10, cb))).contains(4));
    }

    @Test
    public void followShowsInFollowersFollowingAndFollowedListings() {
        // Bob's id comes from the login response and is used to find him in user 3's followers.
        int bob = signIn("bob", "bob-pass").getId();
        assertTrue(ok((ApiCallback<Boolean> cb) -> api.toggleFollow(3, cb)));
        List<User> followers = ok(cb -> api.fetchFollowers(3, 0, 10, cb));
        assertTrue(followers.stream().anyMatch(u -> u.getId() == bob));
        List<User> following = ok(cb -> api.fetchFollowing(bob, 0, 10, cb));
        assertTrue(following.stream().anyMatch(u -> u.getId() == 3));
        // After following user 3, listing 4 is expected in the followed-listings feed.
        assertTrue(listingIds(ok(cb -> api.fetchFollowingClassifieds(0, 10, cb))).contains(4));
    }

    @Test
    public void reviewIsCreatedListedAndUpdated() {
        signIn("bob", "bob-pass");
        // The review's own id is read with getReviewId, because getId returns the rating, as noted
        // below.
        Review created = ok(cb -> api.createReview(3, "Smooth deal", 5, cb));
        List<Review> reviews = ok(cb -> api.fetchUserReviews(3, 0, 10, cb));
        assertTrue(reviews.stream().anyMatch(r -> r.getReviewId() == created.getReviewId()));
        Review updated = ok(cb -> api.updateReview(3, created.getReviewId(), "Smooth deal, thanks", 4, cb));
        assertEquals(4, updated.getId()); // Review.getId() is the rating
        // The updated comment text is expected from getThumbnailUrl of the fetched review.
        assertEquals("Smooth deal, thanks", ((Review) ok((ApiCallback<Review> cb) -> api.fetchMyReviewOfUser(3, cb))).getThumbnailUrl());
    }

    @Test
    public void reportsReachTheServer() {
        int bob = signIn("bob", "bob-pass").getId();
        ok((ApiCallback<String> cb) -> api.reportClassified(4, "spam", cb));
        ok((ApiCallback<String> cb) -> api.reportUser(3, "rude", cb));
        ok((ApiCallback<String> cb) -> api.reportTopic(1, "off topic", cb));
        ok((ApiCallback<String> cb) -> api.reportReply(1, "abuse", cb));
        // The server records one entry per report, so four calls give four entries; a user report
        // is recorded as "user:<reported id>:<reporter id>:<reason>".
        assertEquals(4, server.reports().size());
        assertTrue(server.reports().contains("user:3:" + bob + ":rude"));
    }

    @Test
    public void notificationsPushSettingsAndPushToken() throws Exception {
        int alice = signIn("alice", "alice-pass").getId();
        // Alice is expected to have notifications already, and the latest one must have a message.
        assertFalse(ok((ApiCallback<List<Notification>> cb) -> api.fetchNotifications(0, 10, cb)).isEmpty());
        assertNotNull(ok((ApiCallback<Notification> cb) -> api.fetchLatestNotification(cb)).getMessage());

        NotificationSettings settings = ok(cb -> api.fetchPushSettings(cb));
        boolean chatOn = settings.getChatOn();
        // The current value is flipped rather than set, so the read-back below shows a change
        // whatever the server started with.
        settings.setChatOn(!chatOn);
        ok((ApiCallback<String> cb) -> api.updatePushSettings(settings, cb));
        assertEquals(!chatOn, ((NotificationSettings) ok((ApiCallback<NotificationSettings> cb) -> api.fetchPushSettings(cb))).getChatOn());

        // registerPushToken takes no callback, so the test polls the server every 10 ms for up to
        // 5 seconds until the token shows up for Alice.
        api.registerPushToken("device-token-1");
        long end = System.currentTimeMillis() + 5000;
        while (!server.pushTokens(alice).contains("device-token-1") && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(server.pushTokens(alice).contains("device-token-1"));
    }

    @Test
    public void forumTopicsRepliesLikesAndFavourites() {
        int bob = signIn("bob", "bob-pass").getId();
        List<Node> nodes = ok(cb -> api.fetchHotNodes(cb));
        // The topic is created under the first hot node, whatever its id is.
        int node = nodes.get(0).getId();
        Topic topic = ok(cb -> api.createTopic(node, "Where to sell a bike?", "Any tips?", cb));
        assertEquals(topic.getId(), ((Topic) ok((ApiCallback<Topic> cb) -> api.fetchTopic(topic.getId(), cb))).getId());
        Reply reply = ok(cb -> api.createReply(topic.getId(), "Right here.", cb));
        List<Reply> replies = ok(cb -> api.fetchTopicReplies(topic.getId(), 0, 10, cb));
        // The topic is new, so the reply just created must be the first one returned.
        assertEquals(reply.getId(), replies.get(0).getId());

        assertTrue(ok((ApiCallback<Boolean> cb) -> api.toggleTopicLike(topic.getId(), cb)));
        assertTrue(ok((ApiCallback<Boolean> cb) -> api.toggleReplyLike(reply.getId(), cb)));
        assertTrue(ok((ApiCallback<Boolean> cb) -> api.toggleTopicFavorite(topic.getId(), cb)));
        // Topic 1 belongs to another user, so Bob's delete must be refused with 403 rather than
        // 401 or 404.
        assertEquals(403, error((ApiCallback<Boolean> cb) -> api.deleteTopic(1, cb)).getCode()); // alice's topic
        List<SimpleTopic> favourites = ok(cb -> api.fetchMyFavoriteTopics(0, 10, cb));
        assertTrue(favourites.stream().anyMatch(t -> t.getId() == topic.getId()));
        List<SimpleTopic> mine = ok(cb -> api.fetchMyTopics(0, 10, cb));
        assertTrue(mine.stream().anyMatch(t -> t.getId() == topic.getId()));

        // The community profile must list both the new topic and a reply that points to it.
        CommunityProfile profile = ok(cb -> api.fetchUserTopicsAndReplies(bob, cb));
        assertTrue(profile.getTopics().stream().anyMatch(t -> t.getId() == topic.getId()));
        assertTrue(profile.getReplies().stream().anyMatch(r -> r.getTopicId() == topic.getId()));
    }

    @Test
    public void phoneAndEmailAreVerifiedWithTheSentCodes() {
        signIn("bob", "bob-pass");
        ok((ApiCallback<String> cb) -> api.requestPhoneVerifyCode("+6598765432", cb));
        // A wrong code must be rejected with 400 before the real code is used.
        assertEquals(400, error((ApiCallback<Account> cb) -> api.verifyPhoneNumber("000000", cb)).getCode());
        // lastCode reads the code that the server recorded for this phone number, just as the
        // email code is read below for Bob's address.
        String phoneCode = server.lastCode("+6598765432");
        assertTrue(((Account) ok((ApiCallback<Account> cb) -> api.verifyPhoneNumber(phoneCode, cb))).isPhoneVerified());

        ok((ApiCallback<String> cb) -> api.requestEmailVerifyCode(cb));
        String emailCode = server.lastCode("bob@example.com");
        assertTrue(((Account) ok((ApiCallback<Account> cb) -> api.verifyEmail(emailCode, cb))).isEmailVerified());
    }

    @Test
    public void unauthorizedIsANetworkResponseError401() {
        // No signIn here, so the client is anonymous and the favourites request must come back as
        // a network-response error with code 401.
        ApiError error = error((ApiCallback<List<Listing>> cb) -> api.fetchFavoriteClassifieds(0, 10, cb));
        assertEquals("com.ralmevan.geappkit.apikit.network_response", error.getDomain());
        assertEquals(401, error.getCode());
    }

    @Test
    public void serverErrorKeepsItsCodeAndANonJsonBodyFallsBackToTheReason() {
        // respondNext makes only the next request get this status and body; a non-JSON body must
        // keep the HTTP status as the code and still give a non-null message.
        server.respondNext(502, "<html><body>Bad Gateway</body></html>");
        ApiError error = error((ApiCallback<List<Banner>> cb) -> api.fetchBanners(cb));
        assertEquals("com.ralmevan.geappkit.apikit.network_response", error.getDomain());
        assertEquals(502, error.getCode());
        assertNotNull(error.getMessage());

        // A JSON body with type and message must have both copied into the ApiError, while the
        // code stays the HTTP status.
        server.respondNext(500, "{\"type\":\"upgrade\",\"message\":\"Please update the app.\"}");
        ApiError typed = error((ApiCallback<List<Banner>> cb) -> api.fetchBanners(cb));
        assertEquals(500, typed.getCode());
        assertEquals("upgrade", typed.getType());
        assertEquals("Please update the app.", typed.getMessage());
    }
}
