/*
 * Lets the user edit an existing classified listing in a single scrolling form and send the
 * changes to the server. The listing arrives as two JSON extras, and onCreate copies its photos
 * and text fields into activity fields. FormAdapter then renders fixed rows plus one row per
 * attribute fetched for the current category, and each row's listener writes edits straight back
 * into those fields. Photo, category and choice pickers run as separate activities;
 * onActivityResult folds their results into the same state and tells them apart by request code.
 * submit validates that shared state in a fixed order and, once the update succeeds, refreshes
 * both listing copies, broadcasts the result and finishes.
 */
package co.ralmevan.assistant.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import co.ralmevan.assistant.ClassifiedIntents;
import co.ralmevan.assistant.R;
import co.ralmevan.assistant.api.ApiClient;
import co.ralmevan.assistant.model.Attribute;
import co.ralmevan.assistant.model.AttributeFormFieldType;
import co.ralmevan.assistant.model.AttributeOption;
import co.ralmevan.assistant.model.AttributeOption2;
import com.ralmevan.geclassifiedkit.model.Category;
import co.ralmevan.assistant.model.Classified2;
import co.ralmevan.assistant.model.ClassifiedAttribute;
import co.ralmevan.assistant.model.ClassifiedPhoto;
import co.ralmevan.assistant.model.LvClassified;
import co.ralmevan.assistant.photo.EditablePhoto;
import co.ralmevan.assistant.session.AttributeMatcher;
import co.ralmevan.assistant.ui.helper.RecyclerViewStyler;
import co.ralmevan.assistant.ui.view.ChoiceViewHolder;
import co.ralmevan.assistant.ui.view.DescriptionViewHolder;
import co.ralmevan.assistant.ui.view.MultipleChoiceViewHolder;
import co.ralmevan.assistant.ui.view.PhotoPickerViewHolder;
import co.ralmevan.assistant.ui.view.PlaceholderViewHolder;
import co.ralmevan.assistant.ui.view.TextFieldViewHolder;
import co.ralmevan.assistant.util.AttributeUtils;
import co.ralmevan.assistant.util.ImageUtils;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ResultCallback;
import com.ralmevan.geappkit.appkit.event.LocalBroadcaster;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.PicassoEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the whole editing state in plain fields rather than in views. Rows recycled by the
 * RecyclerView are rebound from these fields on every bind, so input survives scrolling.
 */
public class UpdateClassifiedActivity extends BaseActivity {
    /**
     * Upper bound on photos per listing. onAddPhoto will not open the picker at this count, and
     * pickPhotos passes the remaining room to the picker as its selection limit.
     */
    private static final int MAX_PHOTOS = 8;

    /**
     * Intent extra keys under which createIntent stores the two listing copies as JSON and
     * onCreate reads them back.
     */
    private static final class Extra {
        static final String SIMPLE_CLASSIFIED = "co.ralmevan.assistant.simple_classified";
        static final String CLASSIFIED = "co.ralmevan.assistant.classified";
    }

    /**
     * Request codes for startActivityForResult, which onActivityResult dispatches on. PICK_PHOTOS
     * serves both adding and replacing photos, and editingPhoto tells the two apart.
     */
    private static final class Intents {
        static final int PICK_PHOTOS = 0;
        static final int PICK_CATEGORY = 1;
        static final int PICK_ATTRIBUTE_OPTION = 2;
        static final int PICK_ATTRIBUTE_OPTIONS = 3;
    }

    // Row positions without attributes; with attributes, the rows after the
    // attribute block are shifted by attributes.size() + 1.
    private static final class Position {
        /**
         * Numbers missing from the sequence, such as 1, 3 and 7, are rendered by getItemViewType
         * as placeholder rows between fields.
         */
        static final int PHOTOS = 0;
        static final int CATEGORY = 2;
        static final int TITLE = 4;
        static final int PRICE = 5;
        static final int ADDRESS = 6;
        static final int ATTRIBUTES_START = 8;
        /**
         * Attributes and the description share start 8. With no attributes the description sits at
         * 8. With n attributes the block fills 8 to 7+n, one placeholder row follows, and the
         * description moves to 9+n.
         */
        static final int DESCRIPTION_START = 8;
        /**
         * The phone row follows the description after one placeholder row. With 3 attributes it
         * lands at 10 + 3 + 1 = 14.
         */
        static final int PHONE_NUMBER = 10;
        /**
         * Row count when there are no attributes. getItemCount adds attributes.size() + 1
         * otherwise, e.g. 16 rows for 3 attributes.
         */
        static final int COUNT = 12;
    }

    /**
     * Adapter view types. PHONE_NUMBER uses the same holder class as TEXT_INPUT but has its own
     * type, so onBindViewHolder can bind the phone label, value and phone keyboard without a
     * position check.
     */
    private static final class ViewType {
        static final int PHOTOS = 0;
        static final int TEXT_INPUT = 1;
        static final int CHOICE = 2;
        static final int MULTIPLE_CHOICES = 3;
        static final int DESCRIPTION = 4;
        static final int PHONE_NUMBER = 5;
        static final int PLACEHOLDER = 6;
    }

    /**
     * The form list and the spinner are shown alternately by showLoading while network calls run.
     */
    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /**
     * Current category. It is seeded from the listing and replaced by the category picker.
     * loadAttributes, the category row and submit all dereference it, so it must be set before any
     * of them runs.
     */
    private Category category;

    /**
     * Form text values, kept as strings. The text-field listeners in onBindViewHolder overwrite
     * them on each edit, and submit reads them. price stays text until submit parses it.
     */
    private String title;
    private String price;
    private String address;
    private String description;
    private String phone;

    /**
     * Displayable attributes for the current category, one form row each. loadAttributes swaps in
     * a new list rather than changing this one. Each Attribute also carries the user's current
     * answer as its value or selected options.
     */
    private List<Attribute> attributes = new ArrayList<>();

    /**
     * Photos in display order. Each entry is either an existing server photo (classifiedPhoto set,
     * no bitmap) or a newly picked bitmap. The list is handed both to the photo row and to
     * updateClassified.
     */
    private ArrayList<EditablePhoto> photos = new ArrayList<>();
    /**
     * The photo the picker is choosing a replacement for. It is non-null only between
     * choosePhotoFor and the PICK_PHOTOS result, and it makes that result replace this photo
     * instead of appending new ones.
     */
    private EditablePhoto editingPhoto;

    /**
     * Two copies of the listing being edited. classified supplies initial values, saved attribute
     * answers and the id to update. Both are refreshed from the server reply after a successful
     * submit.
     */
    private Classified2 simpleClassified;
    private LvClassified classified;

    /**
     * Builds the launch intent by serializing both listing copies to JSON with Gson, so they
     * travel as strings in the extras. onCreate reverses this using the same keys.
     */
    public static Intent createIntent(Context context, Classified2 c,
                                      LvClassified l) {
        Intent intent = new Intent(context, UpdateClassifiedActivity.class);

        Gson gson = new Gson();
        intent.putExtra(Extra.SIMPLE_CLASSIFIED, gson.toJson(c, Classified2.class));
        intent.putExtra(Extra.CLASSIFIED, gson.toJson(l, LvClassified.class));

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_classified);

        // Each extra is optional; when one is absent, the matching field stays null.
        String simpleClassifiedJSON =
                this.getIntent().getStringExtra(Extra.SIMPLE_CLASSIFIED);
        if (simpleClassifiedJSON != null) {
            simpleClassified = new Gson().fromJson(simpleClassifiedJSON, Classified2.class);
        }

        String classifiedJSON =
                this.getIntent().getStringExtra(Extra.CLASSIFIED);
        if (classifiedJSON != null) {
            classified = new Gson().fromJson(classifiedJSON, LvClassified.class);
        }

        // Prefills the form from the listing. Each existing photo is wrapped without a bitmap, so
        // it stays tied to its server record. The price int becomes text to match the text field,
        // e.g. 1500 becomes "1500".
        if (classified != null) {
            for (ClassifiedPhoto photo : classified.getPhotos()) {
                EditablePhoto p = new EditablePhoto();
                p.setClassifiedPhoto(photo);

                photos.add(p);
            }

            category = classified.getCategory();
            title = classified.getTitle();
            price = Integer.toString(classified.getPrice());
            address = classified.getAddress();
            description = classified.getDescription();
            phone = classified.getPhone();
        }

        progressBar =
                (ProgressBar) findViewById(R.id.update_classified_progress_bar);
        recyclerView = (RecyclerView) findViewById(
                R.id.update_classified_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewStyler.style(this, recyclerView);
        // The adapter must be attached before loadAttributes runs, because its success callback
        // calls notifyDataSetChanged on it.
        setupAdapter();

        // Fetches attributes for the listing's category. Until the call returns, the form has no
        // attribute rows and the progress bar covers it.
        loadAttributes();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Folds each picker's result into the form state, then refreshes the affected row, or the
        // whole list when the category changes.
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled photo pick clears editingPhoto, so a later add is not mistaken for a
        // replacement. Other cancelled pickers leave the state untouched.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == Intents.PICK_PHOTOS) {
                editingPhoto = null;
            }

            return;
        }

        if (requestCode == Intents.PICK_PHOTOS) {
            if (data == null) {
                return;
            }

            // In replace mode only the first returned image is used, and the photo's link to its
            // server record is dropped so it counts as new. An image that fails to load is
            // skipped, which keeps the old photo or adds nothing.
            List<Uri> uris = Matisse.obtainResult(data);
            if (editingPhoto != null) {
                if (uris.size() > 0) {
                    Uri uri = uris.get(0);
                    Bitmap bitmap = ImageUtils.loadBitmap(uri);
                    if (bitmap != null) {
                        editingPhoto.setClassifiedPhoto(null);
                        editingPhoto.setBitmap(bitmap);
                    }
                }

                editingPhoto = null;
            } else {
                for (Uri uri : uris) {
                    Bitmap bitmap = ImageUtils.loadBitmap(uri);
                    if (bitmap == null) {
                        continue;
                    }

                    EditablePhoto photo = new EditablePhoto();
                    photo.setClassifiedPhoto(null);
                    photo.setBitmap(bitmap);
                    photos.add(photo);
                }
            }

            // All photos share the single row at position 0, so one row refresh covers both
            // additions and replacements.
            recyclerView.getAdapter().notifyItemChanged(0);
        } else if (requestCode == Intents.PICK_CATEGORY) {
            if (data == null) {
                return;
            }

            Category pickedCategory =
                    ChooseCategoryActivity.getCategory(data);
            if (pickedCategory != null) {
                // A new category changes which attributes apply, so the whole list is redrawn and
                // attributes are fetched again. Saved answers are prefilled again only for
                // attributes whose id matches one in the listing.
                category = pickedCategory;
                recyclerView.getAdapter().notifyDataSetChanged();

                loadAttributes();
            }
        } else if (requestCode == Intents.PICK_ATTRIBUTE_OPTION) {
            if (data == null) {
                return;
            }

            // ChoiceListActivity returns the attribute index the row passed to it. A negative
            // index means none was given, and the result is ignored.
            int attributeIndex =
                    ChoiceListActivity.getAttributeIndex(data);
            if (attributeIndex < 0) return;

            Attribute attribute = attributes.get(attributeIndex);
            AttributeOption option =
                    ChoiceListActivity.getAttributeOption(data);
            if (option != null) {
                // The option's label doubles as the displayed value. The row is found by adding
                // ATTRIBUTES_START, e.g. attribute index 2 refreshes row 10.
                attribute.setValue(option.getLabel());
                attribute.setSelectedOption(option);

                recyclerView.getAdapter().notifyItemChanged(attributeIndex + Position.ATTRIBUTES_START);
            }
        } else if (requestCode == Intents.PICK_ATTRIBUTE_OPTIONS) {
            if (data == null) {
                return;
            }

            int attributeIndex =
                    ChoiceListActivity.getAttributeIndex(data);
            if (attributeIndex < 0) return;

            Attribute attribute = attributes.get(attributeIndex);
            // The picker returns up to three slots: left, center and right. Each slot is read only
            // if the attribute has at least that many options, so an attribute with two options
            // yields at most left and center. Slots left unset are skipped.
            ArrayList<AttributeOption> options = new ArrayList<>();

            if (attribute.getOptions().size() > 0) {
                AttributeOption option = ChoicePickerActivity.getLeftOption(data);
                if (option != null) {
                    options.add(option);
                }
            }

            if (attribute.getOptions().size() > 1) {
                AttributeOption option = ChoicePickerActivity.getCenterOption(data);
                if (option != null) {
                    options.add(option);
                }
            }

            if (attribute.getOptions().size() > 2) {
                AttributeOption option = ChoicePickerActivity.getRightOption(data);
                if (option != null) {
                    options.add(option);
                }
            }

            // The chosen options and a display string built from them are stored together, in the
            // same shape applyAnswer uses when it prefills this field type.
            attribute.setSelectedOptions(options);
            attribute.setValue(AttributeUtils.toValueString(options));

            recyclerView.getAdapter().notifyItemChanged(attributeIndex + Position.ATTRIBUTES_START);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Reuses the publish screen's menu, which supplies the submit and cancel items handled
        // below.
        menuInflater.inflate(R.menu.activity_publish_classified, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_submit) {
            submit();

            return true;
        } else if (id == R.id.menu_item_cancel) {
            confirmCancel();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back presses are ignored. The screen closes only through the confirmed cancel item or a
     * successful submit.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private void setupAdapter() {
        FormAdapter adapter = new FormAdapter();
        recyclerView.setAdapter(adapter);
    }


    /**
     * Asks before discarding the edits. Only the positive button finishes the activity, and
     * nothing is saved.
     */
    private void confirmCancel() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.post_confirm_cancel_update)
                .setMessage(R.string.post_message_cancel_update)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with a single error
     * message, so reordering the checks changes which error the user sees first. The update is
     * sent only when every check passes.
     */
    private void submit() {
        hideKeyboard();

        if (photos.size() == 0) {
            showError(getString(R.string.post_error_photos_empty));
            return;
        } else if (TextUtils.isEmpty(title)) {
            showError(getString(R.string.post_error_title_empty));
            return;
        } else if (TextUtils.isEmpty(price)) {
            showError(AttributeMatcher.getPriceError(category));
            return;
        } else if (TextUtils.isEmpty(address)) {
            showError(getString(R.string.post_error_address_empty));
            return;
        }

        // Each attribute type is checked against the place it stores its answer: single choice by
        // its selected option, picker by its selected-option list, free text by its value.
        // Optional attributes never block submission.
        for (Attribute attribute : attributes) {
            if (attribute.getFieldType() == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.getValue()) {
                if (attribute.isRequired() && attribute.getSelectedOption() == null) {
                    showError(String.format(getString(R.string.post_error_attribute_empty), attribute.getName()));
                    return;
                }
            } else if (attribute.getFieldType() == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.getValue()) {
                // multiple choice attributes are not validated
            } else if (attribute.getFieldType() == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoicePicker.getValue()) {
                // A null or empty selection list fails this check.
                if (attribute.isRequired() && (attribute.getSelectedOptions() == null || attribute.getSelectedOptions().isEmpty())) {
                    showError(String.format(getString(R.string.post_error_attribute_empty), attribute.getName()));
                    return;
                }
            } else {
                // Any other field type is edited as free text, so a null or empty value fails when
                // the attribute is required.
                if (attribute.isRequired() && TextUtils.isEmpty(attribute.getValue())) {
                    showError(String.format(getString(R.string.post_error_attribute_empty), attribute.getName()));
                    return;
                }
            }
        }

        if (TextUtils.isEmpty(description)) {
            showError(getString(R.string.post_error_description_empty));
            return;
        }

        // Price is sent as an int parsed from its text. The price field's number input type limits
        // the text to digits, but not to the int range.
        final int priceValue;
        try {
            // For example, "2500000000" is all digits but exceeds Integer.MAX_VALUE, so parseInt
            // throws and the price error is shown instead of sending.
            priceValue = Integer.parseInt(price);
        } catch (NumberFormatException e) {
            showError(AttributeMatcher.getPriceError(category));
            return;
        }

        hideKeyboard();
        // The form stays hidden behind the progress bar while the request runs, which keeps it out
        // of reach until the reply arrives.
        showLoading(true);

        // Sends the listing id with the category id, the text fields, the parsed price, all photos
        // (server and new) and the attributes with their current answers.
        ApiClient.getInstance().updateClassified(classified.getId(),
                category.getId(), title, priceValue,
                description, address, phone, photos, attributes,
                new ResultCallback<LvClassified>() {
                    @Override
                    public void onSuccess(LvClassified c) {
                        showLoading(false);
                        Toast.makeText(UpdateClassifiedActivity.this,
                                R.string.succeed, Toast.LENGTH_SHORT).show();

                        // Both local copies are updated from the server's version first, so the
                        // result intent built from classified and broadcast locally carries the
                        // edited listing.
                        simpleClassified.updateFrom(c);
                        classified.updateFrom(c);

                        Intent intent = ClassifiedIntents.createResultIntent(classified);
                        LocalBroadcaster.getInstance().send(intent);

                        finish();
                    }

                    @Override
                    public void onError(ApiError error) {
                        showLoading(false);
                        showError(error);
                    }
                });
    }

    /**
     * Fetches attributes for the current category and keeps only those AttributeMatcher marks as
     * displayable. Each kept attribute is prefilled from the listing's saved answers before it
     * appears. The new list is assigned in one step before the refresh, so the row count and view
     * types change together. On error the previous attributes stay and the error is shown.
     */
    private void loadAttributes() {
        showLoading(true);
        ApiClient.getInstance().getAttributes(category.getId(),
                new ResultCallback<List<Attribute>>() {
                    @Override
                    public void onSuccess(List<Attribute> res) {
                        List<Attribute> newAttrs = new ArrayList<>();
                        for (Attribute attribute : res) {
                            if (AttributeMatcher.isDisplayable(attribute)) {
                                applyAnswer(attribute);
                                newAttrs.add(attribute);
                            }
                        }

                        attributes = newAttrs;
                        recyclerView.getAdapter().notifyDataSetChanged();
                        showLoading(false);
                    }

                    @Override
                    public void onError(ApiError error) {
                        showLoading(false);
                        showError(error);
                    }
                });
    }

    /**
     * Copies a saved answer into the attribute in the shape its row expects. An attribute without
     * a saved answer keeps whatever the server returned.
     */
    private void applyAnswer(Attribute attribute) {
        ClassifiedAttribute answer = findAnswer(attribute);
        if (answer == null) return;

        // Single choice uses only the first saved option, as both the value label and the selected
        // option. An answer with no options leaves the attribute as it is.
        if (attribute.getFieldType() == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.getValue()) {
            if (answer.getOptions().size() > 0) {
                AttributeOption2 option = answer.getOptions().get(0);
                attribute.setValue(option.getOption().getLabel());
                attribute.setSelectedOption(option.getOption());
            }
        } else if (attribute.getFieldType() == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.getValue()) {
            // Multiple choice keeps only the options flagged as selected and sets no value string.
            // Its row is bound from the attribute as a whole.
            ArrayList<AttributeOption> options = new ArrayList<>();
            for (AttributeOption2 option : answer.getOptions()) {
                if (option.isSelected()) {
                    options.add(option.getOption());
                }
            }

            attribute.setSelectedOptions(options);
        } else if (attribute.getFieldType() == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoicePicker.getValue()) {
            // Picker answers keep every saved option, unfiltered, plus a display string built from
            // them.
            ArrayList<AttributeOption> options = new ArrayList<>();
            for (AttributeOption2 option : answer.getOptions()) {
                options.add(option.getOption());
            }

            attribute.setSelectedOptions(options);
            attribute.setValue(AttributeUtils.toValueString(options));
        } else {
            // Any other type takes the raw saved value.
            attribute.setValue(answer.getValue());
        }
    }

    /**
     * Searches the listing's saved answers in order for the first one whose attribute id equals
     * this attribute's id. Returns null when none matches, e.g. for attributes of a newly picked
     * category that the listing never had.
     */
    private ClassifiedAttribute findAnswer(Attribute attribute) {
        for (ClassifiedAttribute answer : classified.getAttributes()) {
            if (answer.getAttribute().getId() == attribute.getId()) {
                return answer;
            }
        }

        return null;
    }

    private void pickPhotos() {
        // Opens the multi-select picker for new photos once the storage permission is granted,
        // limited to the room left. For example, with 5 photos up to 3 can be chosen; at 8 or more
        // nothing opens.
        final int remaining = MAX_PHOTOS - photos.size();
        // A replacement pick that never opened (permission denied) must not turn this add into a
        // replacement.
        editingPhoto = null;
        if (remaining > 0) {
            // The permission check runs before every pick, and onSameThread has Dexter call the
            // listener back on the calling thread, which then starts the picker or shows a dialog.
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {

                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            Matisse.from(UpdateClassifiedActivity.this)
                                    .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF))
                                    .theme(R.style.Matisse_Dracula)
                                    .countable(true)
                                    .maxSelectable(remaining)
                                    .imageEngine(new PicassoEngine())
                                    .forResult(Intents.PICK_PHOTOS);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // On denial, the dialog offers a shortcut to this app's system
                            // settings page, built from the package name, where the permission can
                            // be granted by hand.
                            new AlertDialog.Builder(UpdateClassifiedActivity.this)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.photo_permission_error)
                                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package",
                                                    getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Goes straight on to the system permission request without showing a
                            // rationale first.
                            token.continuePermissionRequest();
                        }
                    }).onSameThread().check();
        }
    }

    private void choosePhotoFor(EditablePhoto photo) {
        // Marks the photo as the replacement target before asking for permission, then opens the
        // picker limited to one image. The PICK_PHOTOS result sees editingPhoto and replaces this
        // photo instead of appending.
        editingPhoto = photo;

        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {

                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Matisse.from(UpdateClassifiedActivity.this)
                                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF))
                                .theme(R.style.Matisse_Dracula)
                                .countable(true)
                                .maxSelectable(1)
                                .imageEngine(new PicassoEngine())
                                .forResult(Intents.PICK_PHOTOS);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        new AlertDialog.Builder(UpdateClassifiedActivity.this)
                                .setTitle(R.string.error)
                                .setMessage(R.string.photo_permission_error)
                                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package",
                                                getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    /**
     * Removes the photo only after the user confirms. The index is captured when the dialog opens,
     * and the photo row is refreshed afterwards.
     */
    private void confirmDeletePhoto(final int photoIndex) {
        new AlertDialog.Builder(this)
                .setTitle((CharSequence) null)
                .setMessage(R.string.post_confirm_delete_photo)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        photos.remove(photoIndex);
                        recyclerView.getAdapter().notifyItemChanged(0);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Swaps the form and the progress bar. Visibility is set at once, then a fade runs over the
     * system's short animation time, and the end listener sets the same visibility again so each
     * view ends in the requested state.
     */
    private void showLoading(final boolean loading) {
        int shortAnimTime = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        recyclerView.animate().setDuration(shortAnimTime)
                .alpha(loading ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        recyclerView.setVisibility(
                                loading ? View.GONE : View.VISIBLE);
                    }
                });

        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime)
                .alpha(loading ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(loading ?
                                View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Maps row positions to form fields through Position and the current attribute count.
     * getItemViewType picks each row's holder, and onBindViewHolder fills it from the activity
     * fields and installs listeners that write edits back.
     */
    private class FormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(
                    UpdateClassifiedActivity.this);
            if (viewType == ViewType.PHOTOS) {
                return new PhotoPickerViewHolder(inflater, parent,
                        UpdateClassifiedActivity.this);
            } else if (viewType == ViewType.TEXT_INPUT) {
                return new TextFieldViewHolder(inflater, parent);
            } else if (viewType == ViewType.CHOICE) {
                return new ChoiceViewHolder(inflater, parent);
            } else if (viewType == ViewType.MULTIPLE_CHOICES) {
                return new MultipleChoiceViewHolder(inflater, parent,
                        UpdateClassifiedActivity.this);
            } else if (viewType == ViewType.DESCRIPTION) {
                return new DescriptionViewHolder(inflater, parent);
            } else if (viewType == ViewType.PHONE_NUMBER) {
                return new TextFieldViewHolder(inflater, parent);
            }

            // Any type not matched above, including PLACEHOLDER, gets an empty placeholder holder.
            // TEXT_INPUT and PHONE_NUMBER both reuse the text field holder.
            return new PlaceholderViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders are recycled, so every bind installs listeners captured for this position's
            // own field or attribute.
            int viewType = getItemViewType(position);

            if (viewType == ViewType.PHOTOS) {
                PhotoPickerViewHolder h = (PhotoPickerViewHolder) holder;
                h.bindPhotos(photos);
                h.setListener(new PhotoPickerViewHolder.PhotoListener() {
                    @Override
                    public void onAddPhoto() {
                        // Enforces the photo limit here as well as in pickPhotos.
                        if (photos.size() >= MAX_PHOTOS) {
                            return;
                        }

                        pickPhotos();
                    }

                    @Override
                    public void onPhotoClicked(final int photoIndex) {
                        // An index at or past the photo count opens the add picker.
                        if (photoIndex >= photos.size()) {
                            pickPhotos();
                        } else {
                            final EditablePhoto photo = photos.get(photoIndex);
                            // Only server photos that have not yet been replaced offer replace or
                            // delete. A click on a newly picked or already replaced photo does
                            // nothing.
                            if (photo.getClassifiedPhoto() == null ||
                                    photo.getBitmap() != null) {
                                return;
                            }

                            new AlertDialog.Builder(UpdateClassifiedActivity.this)
                                    .setTitle((CharSequence) null)
                                    .setMessage(null)
                                    .setPositiveButton(R.string.post_action_replace_photo,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    choosePhotoFor(photo);
                                                }
                                            })
                                    .setNegativeButton(R.string.post_action_delete_photo,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    confirmDeletePhoto(photoIndex);
                                                }
                                            })
                                    .setNeutralButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                    .show();
                        }
                    }

                    @Override
                    public void onPhotoRemoved(int photoIndex) {
                        // Removal through this callback needs no confirmation and refreshes the
                        // whole list. The size check ignores an index that is out of range.
                        if (photos.size() > photoIndex) {
                            photos.remove(photoIndex);
                            notifyDataSetChanged();
                        }
                    }
                });
            } else if (viewType == ViewType.TEXT_INPUT) {
                TextFieldViewHolder h = (TextFieldViewHolder) holder;
                // Title, price and address share one holder type and are told apart by fixed
                // position, which holds because they come before the attribute block.
                if (position == Position.TITLE) {
                    h.bind(AttributeMatcher.getTitleLabel(category), title,
                            AttributeMatcher.getTitleHint(category));

                    h.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
                    h.setTextChangeListener(new TextFieldViewHolder.TextChangeListener() {
                        @Override
                        public void onTextChanged(EditText editText, String text) {
                            title = text;
                        }
                    });
                } else if (position == Position.PRICE) {
                    h.bind(AttributeMatcher.getPriceLabel(category), price,
                            AttributeMatcher.getPriceHint(category));

                    // Number input keeps the price text to digits, which submit then parses into
                    // an int.
                    h.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                    h.setTextChangeListener(new TextFieldViewHolder.TextChangeListener() {
                        @Override
                        public void onTextChanged(EditText editText, String text) {
                            price = text;
                        }
                    });
                } else if (position == Position.ADDRESS) {
                    h.bind(AttributeMatcher.getAddressLabel(category), address,
                            AttributeMatcher.getAddressHint(category));

                    h.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
                    h.setTextChangeListener(new TextFieldViewHolder.TextChangeListener() {
                        @Override
                        public void onTextChanged(EditText editText, String text) {
                            address = text;
                        }
                    });
                } else if (position >= Position.ATTRIBUTES_START &&
                        position < attributes.size() + Position.ATTRIBUTES_START) {
                    final Attribute attribute = attributes.get(
                            position - Position.ATTRIBUTES_START);

                    String prompt = attribute.getPrompt();
                    // The prompt of an optional attribute is wrapped in the optional-prompt format
                    // so the user can tell it from a required one.
                    if (!attribute.isRequired()) {
                        prompt = String.format(
                                getString(R.string.post_prompt_attribute_optional),
                                prompt);
                    }
                    h.bind(attribute.getName(), attribute.getValue(), prompt);
                    h.setTextChangeListener(new TextFieldViewHolder.TextChangeListener() {
                        @Override
                        public void onTextChanged(EditText editText, String text) {
                            attribute.setValue(text);
                        }
                    });
                }
            } else if (viewType == ViewType.CHOICE) {
                ChoiceViewHolder h = (ChoiceViewHolder) holder;
                // The category row opens the category picker. Its result triggers an attribute
                // reload in onActivityResult.
                if (position == Position.CATEGORY) {
                    h.bind(getString(R.string.category), category.getName(), null);
                    h.getClickableView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = ChooseCategoryActivity.createIntent(
                                    UpdateClassifiedActivity.this);
                            startActivityForResult(intent, Intents.PICK_CATEGORY);
                        }
                    });
                } else {
                    // Any other choice row is an attribute. Single choice opens ChoiceListActivity
                    // and picker types open ChoicePickerActivity, both passing the attribute index
                    // so the result can find the attribute again. Other field types do nothing on
                    // click.
                    final int attributeIndex = position - Position.ATTRIBUTES_START;
                    final Attribute attribute = attributes.get(attributeIndex);

                    String prompt = attribute.getPrompt();
                    if (!attribute.isRequired()) {
                        prompt = String.format(
                                getString(R.string.post_prompt_attribute_optional),
                                prompt);
                    }
                    h.bind(attribute.getName(), attribute.getValue(), prompt);
                    h.getClickableView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (attribute.getFieldType() == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.getValue()) {
                                Intent intent = ChoiceListActivity.createIntent(
                                        UpdateClassifiedActivity.this, attribute, attributeIndex);
                                startActivityForResult(intent, Intents.PICK_ATTRIBUTE_OPTION);
                            } else if (attribute.getFieldType() ==
                                    AttributeFormFieldType.AttributeFormFieldTypeMultipleChoicePicker.getValue()) {
                                Intent intent = ChoicePickerActivity.createIntent(
                                        UpdateClassifiedActivity.this, attribute, attributeIndex);
                                startActivityForResult(intent, Intents.PICK_ATTRIBUTE_OPTIONS);
                            }
                        }
                    });
                }
            } else if (viewType == ViewType.MULTIPLE_CHOICES) {
                MultipleChoiceViewHolder h = (MultipleChoiceViewHolder) holder;
                final Attribute attribute = attributes.get(
                        position - Position.ATTRIBUTES_START);

                // The listener is set before bind, and every change of checks is stored straight
                // into the attribute as its selected options.
                h.setListener(new MultipleChoiceViewHolder.ChoicesListener() {
                    @Override
                    public void onChoicesChanged(List<AttributeOption> options) {
                        attribute.setSelectedOptions(options);
                    }
                });
                h.bind(attribute);
            } else if (viewType == ViewType.DESCRIPTION) {
                DescriptionViewHolder h = (DescriptionViewHolder) holder;
                // The description holder reports each change, which is stored in the field that
                // submit checks for emptiness.
                h.bind(description);
                h.setListener(new DescriptionViewHolder.OnDescriptionChangedListener() {
                    @Override
                    public void onDescriptionChanged(String text) {
                        description = text;
                    }
                });
            } else if (viewType == ViewType.PHONE_NUMBER) {
                TextFieldViewHolder h = (TextFieldViewHolder) holder;
                h.bind(getString(R.string.post_phone_number), phone,
                        getString(R.string.post_prompt_phone_number));

                // Phone uses the phone keyboard. Unlike title, price and address, submit never
                // checks it for emptiness.
                h.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
                h.setTextChangeListener(new TextFieldViewHolder.TextChangeListener() {
                    @Override
                    public void onTextChanged(EditText editText, String text) {
                        phone = text;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The extra 1 accounts for the placeholder row that follows the attribute block, e.g.
            // 3 attributes give 12 + 3 + 1 = 16 rows.
            if (attributes.size() > 0) {
                return Position.COUNT + attributes.size() + 1;
            } else {
                return Position.COUNT;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With attributes, the rows from ATTRIBUTES_START hold one row per attribute, typed by
            // field type, and the description and phone positions shift by size + 1. With 3
            // attributes: rows 8 to 10 are attributes, 11 a placeholder, 12 the description, 13 a
            // placeholder, 14 the phone and 15 a placeholder.
            if (attributes.size() > 0) {
                if (position == Position.PHOTOS) {
                    return ViewType.PHOTOS;
                } else if (position == Position.CATEGORY) {
                    return ViewType.CHOICE;
                } else if (position == Position.TITLE ||
                        position == Position.PRICE ||
                        position == Position.ADDRESS) {
                    return ViewType.TEXT_INPUT;
                } else if (position >= Position.ATTRIBUTES_START &&
                        position < Position.ATTRIBUTES_START + attributes.size()) {
                    Attribute attribute = attributes.get(
                            position - Position.ATTRIBUTES_START);
                    // Single-choice and picker attributes both use the clickable choice row. Any
                    // unrecognized field type falls back to text input.
                    if (attribute.getFieldType() ==
                            AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.getValue()) {
                        return ViewType.CHOICE;
                    } else if (attribute.getFieldType() ==
                            AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.getValue()) {
                        return ViewType.MULTIPLE_CHOICES;
                    } else if (attribute.getFieldType() == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoicePicker.getValue()) {
                        return ViewType.CHOICE;
                    } else {
                        return ViewType.TEXT_INPUT;
                    }
                } else if (position == Position.DESCRIPTION_START +
                        attributes.size() + 1) {
                    return ViewType.DESCRIPTION;
                } else if (position == Position.PHONE_NUMBER + attributes.size() + 1) {
                    return ViewType.PHONE_NUMBER;
                }

                return ViewType.PLACEHOLDER;
            } else {
                // Without attributes the positions apply as defined: description at 8, phone at
                // 10, and rows 1, 3, 7, 9 and 11 are placeholders.
                if (position == Position.PHOTOS) {
                    return ViewType.PHOTOS;
                } else if (position == Position.CATEGORY) {
                    return ViewType.CHOICE;
                } else if (position == Position.TITLE ||
                        position == Position.PRICE ||
                        position == Position.ADDRESS) {
                    return ViewType.TEXT_INPUT;
                } else if (position == Position.DESCRIPTION_START) {
                    return ViewType.DESCRIPTION;
                } else if (position == Position.PHONE_NUMBER) {
                    return ViewType.PHONE_NUMBER;
                }

                return ViewType.PLACEHOLDER;
            }
        }
    }
}
