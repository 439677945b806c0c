/*
 * These tests drive the listing detail, seller page, reviews, reports, category filter, search and
 * city screens under Robolectric. Navigation works by tapping rows and views and then following
 * the started activity with next. The helpers openFromHome, openSeller and openPublished wait
 * until their screen has loaded before returning, so the tests can read texts straight away.
 * reviewDialog counts the shown dialogs before tapping, so it waits for a newly shown dialog
 * rather than taking an earlier one. currentPage finds the page actually on screen among a
 * ViewPager's children. Malaysia is a country source that takes every value from RegionConfig
 * except its country code.
 */
package com.ralmevan.geclassifiedkit.ui;

import static co.ralmevan.assistant.AppProcess.await;
import static co.ralmevan.assistant.AppProcess.back;
import static co.ralmevan.assistant.AppProcess.click;
import static co.ralmevan.assistant.AppProcess.dialogMessage;
import static co.ralmevan.assistant.AppProcess.hasRow;
import static co.ralmevan.assistant.AppProcess.idle;
import static co.ralmevan.assistant.AppProcess.next;
import static co.ralmevan.assistant.AppProcess.row;
import static co.ralmevan.assistant.AppProcess.signedIn;
import static co.ralmevan.assistant.AppProcess.started;
import static co.ralmevan.assistant.AppProcess.tab;
import static co.ralmevan.assistant.AppProcess.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralmevan.geappkit.listingkit.ui.FilterActivity;
import com.ralmevan.geappkit.listingkit.ui.PlaceActivity;
import com.ralmevan.geappkit.listingkit.ui.SingleChoiceActivity;
import com.ralmevan.geappkit.photoviewerkit.ui.PhotoViewerActivity;
import com.ralmevan.geclassifiedkit.R;
import com.google.gson.Gson;
import com.ralmevan.geclassifiedkit.model.City;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.session.CountryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import co.ralmevan.assistant.AppProcess;
import co.ralmevan.assistant.config.RegionConfig;

/**
 * Issue 6: the listing, user and search screens, reached from the tabs against the stand-in
 * servers.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ListingScreensTest extends AppProcess.EachTest {

    @Test
    public void opensAListingFromTheHomeTabWithItsDetails() throws Exception {
        // openFromHome has already waited for the description, so the detail texts read below are
        // filled in.
        ClassifiedActivity detail = openFromHome(signedIn("carol"), "iPhone 13, 128 GB");
        // The description is searched among all visible texts of the window, not in one view.
        assertTrue(visibleTexts(detail.getWindow().getDecorView()).contains("Good condition, always in a case. Charger included."));
        String attributes = text(detail, R.id.classified_attributes);
        // The whole attributes text is the failure message. Both name-value pairs must appear in
        // it.
        assertTrue(attributes, attributes.contains("Condition: Used") && attributes.contains("Brand: Apple"));
        assertEquals("alice", text(detail, R.id.classified_seller));
        assertEquals("Orchard Road", text(detail, R.id.classified_place));

        // Tapping the place opens PlaceActivity from listingkit.
        detail.findViewById(R.id.classified_place).performClick();
        next(detail, PlaceActivity.class);
    }

    @Test
    public void opensThePhotoViewerOnTheTappedPhoto() throws Exception {
        ClassifiedActivity detail = openFromHome(signedIn("carol"), "iPhone 13, 128 GB");
        ViewPager photos = detail.findViewById(R.id.classified_photo_pager);
        // Jumping without smooth scrolling, then idling, lets the pager lay out page 1 in place
        // before currentPage looks for it by scroll position.
        photos.setCurrentItem(1, false);
        idle();
        currentPage(photos).findViewById(R.id.photo_image_view).performClick();
        PhotoViewerActivity viewer = next(detail, PhotoViewerActivity.class);
        ViewPager pages = viewer.findViewById(R.id.photo_viewer_view_pager);
        // The viewer is expected to get both of the listing's photos and to open on index 1, the
        // photo that was tapped.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());

        View photo = currentPage(pages).findViewById(R.id.photo_view);
        // A down event and an up event at the same point, 10 ms apart, make a single tap on the
        // photo view.
        long now = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advancing the main looper's clock by one second runs any tap handling that was posted
        // with a delay, before the viewer is checked for finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void favouritesAListing() throws Exception {
        Activity main = signedIn("carol");
        ClassifiedActivity detail = openFromHome(main, "Lenovo ThinkPad X1 Carbon");
        assertEquals("Favourite", text(detail, R.id.classified_favorite_button));
        detail.findViewById(R.id.classified_favorite_button).performClick();
        // Favouriting is asynchronous, so the test waits for the button text to change rather than
        // reading it at once.
        await(() -> text(detail, R.id.classified_favorite_button).equals("Favourited"));

        // A new detail activity is opened to show that the favourite state isn't held only in the
        // first screen's button.
        ClassifiedActivity again = openFromHome(main, "Lenovo ThinkPad X1 Carbon");
        assertEquals("Favourited", text(again, R.id.classified_favorite_button));
    }

    @Test
    public void theOwnerMarksAListingSoldAndThePublishedListShowsIt() throws Exception {
        PublishedActivity published = openPublished(signedIn("alice"));
        RecyclerView rows = published.findViewById(R.id.published_recycler_view);
        row(rows, "Toyota Corolla Altis").performClick();
        ClassifiedActivity detail = next(published, ClassifiedActivity.class);
        // Waiting for the description makes sure the listing has loaded before its menu action is
        // used.
        await(() -> text(detail, R.id.classified_description).length() > 0);

        shadowOf(detail).clickMenuItem(R.id.action_mark_sold);
        // The test waits for the detail status to read "Sold" and then idles, so the published
        // list behind it has updated before its row is checked.
        await(() -> text(detail, R.id.classified_status).equals("Sold"));
        idle();
        assertTrue(visibleTexts(row(rows, "Toyota Corolla Altis")).contains("Sold"));
    }

    @Test
    public void theOwnerDeletesAListingAndItLeavesThePublishedList() throws Exception {
        PublishedActivity published = openPublished(signedIn("alice"));
        RecyclerView rows = published.findViewById(R.id.published_recycler_view);
        row(rows, "Toyota Corolla Altis").performClick();
        ClassifiedActivity detail = next(published, ClassifiedActivity.class);
        await(() -> text(detail, R.id.classified_description).length() > 0);

        shadowOf(detail).clickMenuItem(R.id.action_delete_classified);
        // The idle call lets the confirmation dialog show, so getLatestDialog returns it.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(detail::isFinishing);
        idle();
        // The deleted row must be gone while another listing's row stays, so an emptied list would
        // fail.
        assertFalse(hasRow(rows, "Toyota Corolla Altis"));
        assertTrue(hasRow(rows, "iPhone 13, 128 GB"));
    }

    @Test
    public void followsTheSellerOfAListing() throws Exception {
        Activity main = signedIn("carol");
        UserActivity seller = openSeller(openFromHome(main, "Lenovo ThinkPad X1 Carbon"));
        RecyclerView rows = seller.findViewById(R.id.user_recycler_view);
        // The Follow row holds a toggle button. Its label is expected to become "Following" once
        // the server has answered.
        row(rows, "Follow").findViewById(R.id.toggleButton).performClick();
        await(() -> hasRow(rows, "Following"));

        // The new seller page must also show "Following", so the state came back from the server
        // and not only from the first page's view.
        UserActivity again = openSeller(openFromHome(main, "Lenovo ThinkPad X1 Carbon"));
        row(again.findViewById(R.id.user_recycler_view), "Following");
    }

    @Test
    public void writesAndChangesAReviewShownInTheReviewList() throws Exception {
        UserActivity seller = openSeller(openFromHome(signedIn("carol"), "Lenovo ThinkPad X1 Carbon"));
        RecyclerView rows = seller.findViewById(R.id.user_recycler_view);
        // The first review is given 4 stars, and the counter row then reads "Reviews (1)".
        submit(reviewDialog(rows), 4, "Quick replies.");
        await(() -> hasRow(rows, "Reviews (1)"));
        // Opening the dialog again is expected to fill in the earlier text, which makes the second
        // submit a change of the same review.
        AlertDialog change = reviewDialog(rows);
        assertEquals("Quick replies.", ((EditText) change.findViewById(R.id.review_content_edit_text)).getText().toString());
        submit(change, 2, "Changed my mind.");

        row(rows, "Reviews (1)").findViewById(R.id.secondaryButton).performClick();
        ReviewActivity reviews = next(seller, ReviewActivity.class);
        RecyclerView list = reviews.findViewById(R.id.review_recycler_view);
        await(() -> hasRow(list, "Changed my mind."));
        // A count of exactly 1 shows that the second submit changed the review rather than adding
        // a second one.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void reportsAListing() throws Exception {
        ClassifiedActivity detail = openFromHome(signedIn("carol"), "Lenovo ThinkPad X1 Carbon");
        shadowOf(detail).clickMenuItem(R.id.action_report_classified);
        ReportClassifiedActivity report = next(detail, ReportClassifiedActivity.class);
        row(report.findViewById(R.id.report_classified_recycler_view), "Spam").performClick();
        shadowOf(report).clickMenuItem(R.id.menu_item_submit);
        await(report::isFinishing);
        // The report must show up in the app field's reports as this exact joined string.
        assertTrue(app.classifieds.reports().contains("classified:2:3:Spam"));
    }

    @Test
    public void reportsAUserOnlyWithTheCustomReasonFilledIn() throws Exception {
        UserActivity seller = openSeller(openFromHome(signedIn("carol"), "Lenovo ThinkPad X1 Carbon"));
        shadowOf(seller).clickMenuItem(R.id.action_report_user);
        ReportUserActivity report = next(seller, ReportUserActivity.class);
        RecyclerView rows = report.findViewById(R.id.report_user_recycler_view);
        // Choosing "Other" needs a written reason. Submitting without one must stop at a dialog
        // and leave the report screen open.
        row(rows, "Other").performClick();
        shadowOf(report).clickMenuItem(R.id.action_report);
        idle();
        assertEquals("Please describe the reason.", dialogMessage());
        assertFalse(report.isFinishing());

        ((EditText) row(rows, "Reason of the report").findViewById(R.id.fieldInput)).setText("Asks for payment upfront");
        shadowOf(report).clickMenuItem(R.id.action_report);
        await(report::isFinishing);
        assertTrue(app.classifieds.reports().contains("user:2:3:Asks for payment upfront"));
    }

    @Test
    public void browsesACategoryWithTheFilterAndAQuickChoice() throws Exception {
        Activity main = signedIn("carol");
        View home = tab(main);
        // The home tab fills its category buttons asynchronously, so the test waits for the first
        // title to exist before reading it.
        await(() -> home.findViewById(R.id.categoryTitle1) != null);
        assertEquals("Electronics", ((TextView) home.findViewById(R.id.categoryTitle1)).getText().toString());
        home.findViewById(R.id.categoryButton1).performClick();
        CategoryActivity category = next(main, CategoryActivity.class);
        RecyclerView rows = category.findViewById(R.id.recycler_view);
        // Both the listing and the Filter row must be present before the filter is used, since the
        // category loads them asynchronously.
        await(() -> hasRow(rows, "Lenovo ThinkPad X1 Carbon") && hasRow(rows, "Filter"));
        assertTrue(hasRow(rows, "iPhone 13, 128 GB") && hasRow(rows, "Phones"));

        row(rows, "Filter").findViewById(R.id.filter_button).performClick();
        FilterActivity filter = next(category, FilterActivity.class);
        RecyclerView fields = filter.findViewById(R.id.filter_recycler_view);
        ((EditText) row(fields, "Maximum price").findViewById(R.id.fieldInput)).setText("800");
        shadowOf(filter).clickMenuItem(R.id.action_apply_filter);
        // Going back hands the filter to the category, which then reloads its list.
        back(filter, category);
        await(() -> !hasRow(rows, "Lenovo ThinkPad X1 Carbon"));
        assertTrue(hasRow(rows, "iPhone 13, 128 GB"));

        // The "Brand" text inside the Filter row opens a single-choice list. Picking "Samsung"
        // must remove the iPhone row and show the brand in the Filter row.
        click(row(rows, "Filter"), "Brand");
        SingleChoiceActivity brand = next(category, SingleChoiceActivity.class);
        row(brand.findViewById(R.id.recycler_view), "Samsung").performClick();
        back(brand, category);
        await(() -> !hasRow(rows, "iPhone 13, 128 GB"));
        assertTrue(visibleTexts(row(rows, "Filter")).contains("Samsung"));
    }

    @Test
    public void filtersACategoryByPricesWithADecimalPartOrBeyondIntRange() throws Exception {
        Activity main = signedIn("carol");
        View home = tab(main);
        await(() -> home.findViewById(R.id.categoryButton1) != null);
        home.findViewById(R.id.categoryButton1).performClick();
        CategoryActivity category = next(main, CategoryActivity.class);
        RecyclerView rows = category.findViewById(R.id.recycler_view);
        await(() -> hasRow(rows, "iPhone 13, 128 GB") && hasRow(rows, "Filter"));

        row(rows, "Filter").findViewById(R.id.filter_button).performClick();
        FilterActivity filter = next(category, FilterActivity.class);
        RecyclerView fields = filter.findViewById(R.id.filter_recycler_view);
        ((EditText) row(fields, "Minimum price").findViewById(R.id.fieldInput)).setText("700.50");
        ((EditText) row(fields, "Maximum price").findViewById(R.id.fieldInput)).setText("99999999999");
        shadowOf(filter).clickMenuItem(R.id.action_apply_filter);
        back(filter, category);
        await(() -> !hasRow(rows, "iPhone 13, 128 GB"));
        assertTrue(hasRow(rows, "Lenovo ThinkPad X1 Carbon"));
    }

    @Test
    public void searchesListingsWithSuggestionsAndHistory() throws Exception {
        Activity main = signedIn("carol");
        SearchActivity search = openSearch(main);
        // The search field lives in the action bar's custom view, not in the activity's content.
        EditText field = search.getSupportActionBar().getCustomView().findViewById(R.id.search_edit_text);
        field.setText("think");
        RecyclerView suggestions = search.findViewById(R.id.search_suggestion_recycler_view);
        // The lower-case query "think" is expected to suggest the Lenovo ThinkPad listing.
        await(() -> hasRow(suggestions, "Lenovo ThinkPad X1 Carbon"));

        // The editor action with IME_ACTION_SEARCH submits the query the way the keyboard's search
        // key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultActivity results = next(search, SearchResultActivity.class);
        RecyclerView rows = results.findViewById(R.id.search_result_recycler_view);
        await(() -> hasRow(rows, "Lenovo ThinkPad X1 Carbon"));
        assertEquals(1, rows.getAdapter().getItemCount());

        // Clearing the field of the search screen, which is still open, is expected to show the
        // home list, where the earlier query appears as an entry.
        field.setText("");
        idle();
        assertTrue(hasRow(search.findViewById(R.id.search_home_recycler_view), "think"));
    }

    @Test
    public void searchesUsers() throws Exception {
        SearchActivity search = openSearch(signedIn("carol"));
        row(search.findViewById(R.id.search_home_recycler_view), "Search users").performClick();
        SearchUserActivity users = next(search, SearchUserActivity.class);
        EditText field = users.getSupportActionBar().getCustomView().findViewById(R.id.search_edit_text);
        // The partial name "bo" is expected to find the user "bob", whose page then lists the
        // Lenovo listing.
        field.setText("bo");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchUserResultActivity results = next(users, SearchUserResultActivity.class);
        RecyclerView rows = results.findViewById(R.id.search_user_result_recycler_view);
        row(rows, "bob").performClick();
        UserActivity bob = next(results, UserActivity.class);
        await(() -> hasRow(bob.findViewById(R.id.user_recycler_view), "Lenovo ThinkPad X1 Carbon"));
    }

    @Test
    public void aGuestInMalaysiaPicksACity() throws Exception {
        Activity main = AppProcess.launch().get();
        // The account's city is set from JSON before the country source becomes Malaysia, so the
        // city list starts from a city that was chosen earlier.
        AccountManager.getInstance().setCity(new Gson().fromJson("{\"id\":1,\"name\":\"Singapore\"}", City.class));
        CountryManager.getInstance().setSource(new Malaysia());
        // The activity that the launch started is answered with RESULT_CANCELED, so the test
        // continues as a guest on main.
        shadowOf(main).receiveResult(started(main), Activity.RESULT_CANCELED, null);
        idle();

        ((AppCompatActivity) main).getSupportActionBar().getCustomView().findViewById(R.id.website_button).performClick();
        CityActivity cities = next(main, CityActivity.class);
        RecyclerView rows = cities.findViewById(R.id.city_recycler_view);
        row(rows, "Woodlands").performClick();
        back(cities, main);
        // The chosen city is expected to be shown in square brackets in the action bar.
        assertEquals("[Woodlands]", ((TextView) ((AppCompatActivity) main).getSupportActionBar()
                .getCustomView().findViewById(R.id.city_text_view)).getText().toString());
    }

    // --- driving the app

    /** The app as built for Malaysia, where guests pick their city. */
    private static class Malaysia implements CountryManager.AccountSource {
        /**
         * The instance is read once when a Malaysia is created and is shared by all the getters
         * below.
         */
        private final RegionConfig region = RegionConfig.getInstance();

        @Override public void promptSignIn() { region.promptSignIn(); }
        /**
         * Only the country code is fixed here. Every other value comes from RegionConfig
         * unchanged.
         */
        @Override public String getCountryCode() { return "MY"; }
        @Override public String getApiUrl() { return region.getApiUrl(); }
        @Override public String getChatUrl() { return region.getChatUrl(); }
        @Override public String getChatHttpUrl() { return region.getChatHttpUrl(); }
        @Override public int getAppLogoId() { return region.getAppLogoId(); }
    }

    private static ClassifiedActivity openFromHome(Activity main, String title) throws Exception {
        RecyclerView home = tab(main).findViewById(R.id.recycler_view);
        row(home, title).performClick();
        ClassifiedActivity detail = next(main, ClassifiedActivity.class);
        // Returning only once the description has text lets callers read the detail views and use
        // its menu at once.
        await(() -> text(detail, R.id.classified_description).length() > 0);
        return detail;
    }

    private static UserActivity openSeller(ClassifiedActivity detail) throws Exception {
        detail.findViewById(R.id.classified_seller).performClick();
        UserActivity user = next(detail, UserActivity.class);
        // More than one row means the seller page has filled in past its first row. The tests then
        // look for rows such as "Follow" and "Reviews (1)" in it.
        await(() -> user.<RecyclerView>findViewById(R.id.user_recycler_view).getAdapter().getItemCount() > 1);
        return user;
    }

    private static SearchActivity openSearch(Activity main) throws Exception {
        ((AppCompatActivity) main).getSupportActionBar().getCustomView().findViewById(R.id.search_edit_text).performClick();
        return next(main, SearchActivity.class);
    }

    private static PublishedActivity openPublished(Activity main) throws Exception {
        RecyclerView rows = AppProcess.showTab(main, co.ralmevan.assistant.R.id.navigation_profile).findViewById(R.id.recycler_view);
        row(rows, "Published").performClick();
        PublishedActivity published = next(main, PublishedActivity.class);
        // Waiting for the "Toyota Corolla Altis" row ensures the owner's listings have loaded
        // before a test taps one.
        await(() -> hasRow(published.findViewById(R.id.published_recycler_view), "Toyota Corolla Altis"));
        return published;
    }

    /** The dialog the write-review button opens. */
    private static AlertDialog reviewDialog(RecyclerView userRows) throws Exception {
        // ShadowDialog keeps every dialog shown so far, so the count is taken first. For example,
        // with one review dialog already shown, the wait needs a second one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(userRows, "Write a review").findViewById(R.id.tertiaryButton).performClick();
        await(() -> ShadowDialog.getShownDialogs().size() > dialogs);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void submit(AlertDialog dialog, int rating, String content) {
        ((RatingBar) dialog.findViewById(R.id.review_rating_bar)).setRating(rating);
        ((EditText) dialog.findViewById(R.id.review_content_edit_text)).setText(content);
        // The rating is set through RatingBar's float setter, and the text is typed before the
        // positive button submits. The idle call runs the work that the click posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        // This throws if the id is missing or isn't a TextView, which fails the calling test at
        // that point.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The page of the pager on screen. */
    private static View currentPage(ViewPager pager) {
        // A ViewPager keeps neighbouring pages as children too, and the page on screen is the one
        // whose left edge matches the scroll offset. For example, with pages 480 wide and item 1
        // current, page 1's left is 480 and scrollX is 480, giving 0.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() - pager.getScrollX() == 0) {
                return page;
            }
        }
        // This is reached only when no child lines up with the scroll offset.
        throw new AssertionError("no page on screen");
    }
}
