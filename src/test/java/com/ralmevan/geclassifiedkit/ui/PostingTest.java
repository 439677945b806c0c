/*
 * These tests post listings from the bottom bar's post button and edit them under Robolectric. The
 * route goes from PostActivity to a category, then a subcategory where there is one, and on to
 * PublishClassifiedActivity. That form is a list of rows found by title, and type and input write
 * to the fieldInput view inside a row. photo registers PNG bytes with the content resolver, so
 * picked content URIs can be read. verifyPhone takes the code from the app field's lastCode.
 * anotherPhone clears preferences and process state and reruns onCreate, so the home feed can be
 * viewed as a guest.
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
import static co.ralmevan.assistant.AppProcess.started;
import static co.ralmevan.assistant.AppProcess.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.session.CategoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import co.ralmevan.assistant.AppProcess;

/**
 * Issue 7: posting a listing from the bottom bar and editing it, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PostingTest extends AppProcess.EachTest {

    @Test
    public void postsAListingWithPhotosPriceAndAttributes() throws Exception {
        // The private signedIn also waits for the categories, so the post button leads to a filled
        // category list.
        Activity main = signedIn();
        main.findViewById(co.ralmevan.assistant.R.id.main_post_button).performClick();
        PostActivity post = next(main, PostActivity.class);
        row(list(post, R.id.category_recycler_view), "Electronics").performClick();
        PostCategoryActivity electronics = next(post, PostCategoryActivity.class);
        row(list(electronics, R.id.post_category_recycler_view), "Phones").performClick();
        PublishClassifiedActivity form = next(electronics, PublishClassifiedActivity.class);
        RecyclerView fields = loaded(form);

        // The "+" row asks for photos. started returns the intent it fired, which must be a
        // get-content request.
        click(row(fields, "+"), "+");
        Intent pick = started(form);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Intent picked = new Intent();
        // Two URIs are sent back in ClipData, the form a picker uses when several items are
        // picked. The label is null.
        ClipData photos = ClipData.newRawUri(null, photo("content://photos/1"));
        photos.addItem(new ClipData.Item(photo("content://photos/2")));
        picked.setClipData(photos);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, picked);
        // The idle call lets the form take in the picked photos before the fields are typed.
        idle();

        type(fields, "Title", "Pixel 8, 128 GB");
        type(fields, "Price", "420");
        type(fields, "Description", "Boxed, one year old.");
        // Options such as "New" and "128 GB" are clicked inside the rows titled by their
        // attribute.
        click(row(fields, "Condition"), "New");
        click(row(fields, "Storage"), "128 GB");
        shadowOf(form).clickMenuItem(R.id.action_publish);
        await(form::isFinishing);
        // After publishing, each screen is closed back to main in order, and main is then expected
        // to open the new listing's detail.
        back(form, electronics);
        back(electronics, post);
        back(post, main);

        ClassifiedActivity detail = next(main, ClassifiedActivity.class);
        await(() -> visibleTexts(detail.getWindow().getDecorView()).contains("Boxed, one year old."));
        String attributes = ((TextView) detail.findViewById(R.id.classified_attributes)).getText().toString();
        assertTrue(attributes, attributes.contains("Condition: New") && attributes.contains("Storage: 128 GB"));
        assertEquals(2, photoCount(detail));
        // The price typed as "420" is expected to show as "S$420".
        assertEquals("S$420", ((TextView) detail.findViewById(R.id.classified_price)).getText().toString());

        PublishedActivity published = openPublished(main);
        await(() -> list(published, R.id.published_recycler_view).getAdapter().getItemCount() > 0);
        row(list(published, R.id.published_recycler_view), "Pixel 8, 128 GB");
        // The home feed recommends other people's listings: it is looked at on another phone.
        RecyclerView home = anotherPhone().findViewById(R.id.recycler_view);
        // The feed fills asynchronously, and the test waits for more than two rows before looking
        // for the new listing.
        await(() -> home.getAdapter().getItemCount() > 2);
        row(home, "Pixel 8, 128 GB");
    }

    @Test
    public void refusesAMissingRequiredValueAndCutsOverlongText() throws Exception {
        PublishClassifiedActivity form = homeAndGardenForm();
        RecyclerView fields = loaded(form);

        type(fields, "Title", "Teak bench");
        type(fields, "Postal code", "0189721234");
        // The ten characters typed into "Postal code" are expected to be cut to the first six,
        // "018972".
        assertEquals("018972", input(fields, "Postal code").getText().toString());
        shadowOf(form).clickMenuItem(R.id.action_publish);
        idle();

        // With no price, publishing must stop at this dialog and leave the form open.
        assertEquals("Price is required.", dialogMessage());
        assertFalse(form.isFinishing());
    }

    @Test
    public void editsTheListingPrice() throws Exception {
        Activity main = signedIn();
        PublishedActivity published = openPublished(main);
        RecyclerView rows = list(published, R.id.published_recycler_view);
        await(() -> rows.getAdapter().getItemCount() > 0);
        row(rows, "iPhone 13, 128 GB").performClick();
        ClassifiedActivity detail = next(published, ClassifiedActivity.class);
        // The detail must have loaded before the edit action, so the form opens with the listing's
        // values.
        await(() -> ((TextView) detail.findViewById(R.id.classified_description)).length() > 0);

        shadowOf(detail).clickMenuItem(R.id.action_edit_classified);
        PublishClassifiedActivity form = next(detail, PublishClassifiedActivity.class);
        RecyclerView fields = loaded(form);
        // The edit form is expected to be filled in from the listing, starting with its title.
        assertEquals("iPhone 13, 128 GB", input(fields, "Title").getText().toString());
        type(fields, "Price", "600");
        shadowOf(form).clickMenuItem(R.id.action_publish);
        await(form::isFinishing);
        back(form, detail);

        // The new price is shown only once the detail reloads, hence the wait. The photo count
        // checks that the edit kept both photos, and the published row must show the new price
        // too.
        await(() -> ((TextView) detail.findViewById(R.id.classified_price)).getText().toString().equals("S$600"));
        assertEquals(2, photoCount(detail));
        assertTrue(visibleTexts(row(rows, "iPhone 13, 128 GB")).contains("S$600"));
    }

    @Test
    public void picksAStoreForThePlace() throws Exception {
        PublishClassifiedActivity form = homeAndGardenForm();
        RecyclerView fields = loaded(form);

        row(fields, "Address").performClick();
        StorePickerActivity stores = next(form, StorePickerActivity.class);
        RecyclerView storeRows = list(stores, R.id.store_picker_recycler_view);
        // The store list loads asynchronously and is expected to hold exactly two stores.
        await(() -> storeRows.getAdapter().getItemCount() == 2);
        row(storeRows, "Jurong Point").performClick();
        back(stores, form);

        // Picking a store is expected to turn the row into "Address: Jurong Point".
        row(fields, "Address: Jurong Point");
    }

    @Test
    public void anEditKeepsTheRegistrationDate() throws Exception {
        Activity main = signedIn();
        PublishClassifiedActivity form = carsForm(main);
        RecyclerView fields = loaded(form);
        type(fields, "Title", "Honda Civic");
        type(fields, "Price", "30000");
        type(fields, "Year", "2019");
        row(fields, "Registration date").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MARCH is the month index 2, so the picker is set to 15 March 2019 before being
        // confirmed.
        picker.updateDate(2019, Calendar.MARCH, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cars needs a verified phone, so the number is verified within the form before
        // publishing.
        verifyPhone(form, fields, "9123 4567");
        shadowOf(form).clickMenuItem(R.id.action_publish);
        await(form::isFinishing);

        PublishedActivity published = openPublished(main);
        row(list(published, R.id.published_recycler_view), "Honda Civic").performClick();
        ClassifiedActivity detail = next(published, ClassifiedActivity.class);
        TextView attributes = detail.findViewById(R.id.classified_attributes);
        // The detail shows the date as "2019-03-15", while the edit form shows the same date as
        // "Mar 15, 2019".
        await(() -> attributes.getText().toString().contains("Registration date: 2019-03-15"));
        shadowOf(detail).clickMenuItem(R.id.action_edit_classified);
        PublishClassifiedActivity edit = next(detail, PublishClassifiedActivity.class);
        RecyclerView editFields = loaded(edit);
        row(editFields, "Registration date: Mar 15, 2019");
        type(editFields, "Title", "Honda Civic, low mileage");
        type(editFields, "Price", "29000");
        shadowOf(edit).clickMenuItem(R.id.action_publish);
        await(edit::isFinishing);
        back(edit, detail);

        await(() -> ((TextView) detail.findViewById(R.id.classified_price)).getText().toString().equals("S$29000"));
        // After an edit that changes only the title and price, the registration date must still be
        // in the attributes.
        assertTrue(attributes.getText().toString(), attributes.getText().toString().contains("Registration date: 2019-03-15"));
    }

    @Test
    public void bobVerifiesHisPhoneInTheFormToPostInCars() throws Exception {
        Activity main = AppProcess.signedIn("bob");
        PublishClassifiedActivity form = carsForm(main);
        RecyclerView fields = loaded(form);
        type(fields, "Title", "Mazda 3");
        type(fields, "Price", "25000");
        type(fields, "Year", "2017");
        shadowOf(form).clickMenuItem(R.id.action_publish);
        // The phone check stops publishing with a dialog, and the test waits until that dialog is
        // showing before reading its message.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Please verify your phone number before posting in this category.", dialogMessage());

        verifyPhone(form, fields, "9123 4568");
        // The number "9123 4568" is expected back as "+6591234568": spaces are removed and "+65"
        // is put in front.
        row(fields, "Phone number: +6591234568");
        shadowOf(form).clickMenuItem(R.id.action_publish);
        await(form::isFinishing);
        // The number must travel with the listing in the form's result intent, while the account
        // itself stays unverified.
        assertEquals("+6591234568", PublishClassifiedActivity.getClassifiedExtra(shadowOf(form).getResultIntent()).getPhoneNumber());
        assertFalse(AccountManager.getInstance().getAccount().isPhoneVerified());
    }

    // --- driving the app

    /** The posting form of Cars (under Vehicles, whose form needs a verified phone), from the post button. */
    private static PublishClassifiedActivity carsForm(Activity main) throws Exception {
        // The categories must be loaded before the post button is used.
        await(() -> CategoryManager.getInstance().getCategories() != null);
        main.findViewById(co.ralmevan.assistant.R.id.main_post_button).performClick();
        PostActivity post = next(main, PostActivity.class);
        row(list(post, R.id.category_recycler_view), "Vehicles").performClick();
        PostCategoryActivity vehicles = next(post, PostCategoryActivity.class);
        row(list(vehicles, R.id.post_category_recycler_view), "Cars").performClick();
        return next(vehicles, PublishClassifiedActivity.class);
    }

    /** Taps the form's phone number and verifies the number (without saving it to the profile) with the code the server sent. */
    private void verifyPhone(PublishClassifiedActivity form, RecyclerView fields, String number) throws Exception {
        // Tapping the "Phone number" row opens the number screen. Its next button leads to the
        // code screen.
        row(fields, "Phone number").performClick();
        PhoneNumberActivity phone = next(form, PhoneNumberActivity.class);
        ((EditText) phone.findViewById(R.id.phone_number_input)).setText(number);
        phone.findViewById(R.id.next_button).performClick();
        PhoneVerifyActivity verify = next(phone, PhoneVerifyActivity.class);
        ((EditText) verify.findViewById(R.id.verification_code_input)).setText(app.classifieds.lastCode("+65" + number.replace(" ", "")));
        verify.findViewById(R.id.verify_button).performClick();
        // Each screen is closed in turn back to the form, which the caller then publishes.
        await(verify::isFinishing);
        back(verify, phone);
        back(phone, form);
    }

    /** Launches the app and signs in as alice on the screen it opens for that. */
    private static Activity signedIn() throws Exception {
        Activity main = AppProcess.signedIn("alice");
        // The categories load asynchronously after sign-in, and the form helpers depend on them.
        await(() -> CategoryManager.getInstance().getCategories() != null);
        return main;
    }

    /** Signed in, the posting form of Home & Garden (a category without subcategories), from the post button. */
    private static PublishClassifiedActivity homeAndGardenForm() throws Exception {
        Activity main = signedIn();
        main.findViewById(co.ralmevan.assistant.R.id.main_post_button).performClick();
        PostActivity post = next(main, PostActivity.class);
        // Home & Garden has no subcategories, so the form comes straight from PostActivity.
        row(list(post, R.id.category_recycler_view), "Home & Garden").performClick();
        return next(post, PublishClassifiedActivity.class);
    }

    /** The app started on another phone by a visitor who does not sign in: a new process. */
    private static Activity anotherPhone() throws Exception {
        android.app.Application application = RuntimeEnvironment.getApplication();
        // Clearing the default preferences and the AppProcess state, then rerunning onCreate, lets
        // the next launch start without the signed-in account.
        PreferenceManager.getDefaultSharedPreferences(application).edit().clear().commit();
        AppProcess.forgetProcessState();
        application.onCreate();
        Activity main = AppProcess.launch().get();
        // The screen that the launch opens is answered with RESULT_CANCELED, so the home feed is
        // shown to a guest.
        shadowOf(main).receiveResult(started(main), Activity.RESULT_CANCELED, null);
        idle();
        return main;
    }

    private static PublishedActivity openPublished(Activity main) throws Exception {
        row(AppProcess.showTab(main, co.ralmevan.assistant.R.id.navigation_profile).findViewById(R.id.recycler_view), "Published").performClick();
        return next(main, PublishedActivity.class);
    }

    /** A device photo the picker hands back. */
    private static Uri photo(String uri) {
        // A 64 by 48 bitmap is compressed to PNG, where the quality argument has no effect since
        // PNG is lossless.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        Uri photo = Uri.parse(uri);
        // The supplier makes a new stream on every read, so the same URI can be opened more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes.toByteArray()));
        return photo;
    }

    private static RecyclerView loaded(PublishClassifiedActivity form) throws Exception {
        RecyclerView fields = list(form, R.id.publish_classified_recycler_view);
        // More than one row means the form's fields have loaded past its first row.
        await(() -> fields.getAdapter().getItemCount() > 1);
        return fields;
    }

    private static EditText input(RecyclerView fields, String title) throws Exception {
        // The row is found by its title, and fieldInput is the text input inside it.
        return row(fields, title).findViewById(R.id.fieldInput);
    }

    private static void type(RecyclerView fields, String title, String text) throws Exception {
        input(fields, title).setText(text);
    }

    private static int photoCount(ClassifiedActivity detail) {
        androidx.viewpager.widget.ViewPager pager = detail.findViewById(R.id.classified_photo_pager);
        // This counts the pager's adapter pages, which is every photo and not only those laid out.
        return pager.getAdapter().getCount();
    }
}
