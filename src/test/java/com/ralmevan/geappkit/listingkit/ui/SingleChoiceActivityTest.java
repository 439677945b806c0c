/*
 * Checks SingleChoiceActivity's search filter and the result it returns. An attribute with three
 * options is built from JSON with Gson and passed to createIntent together with index 2. The test
 * types in the action bar's search field, then taps a filtered row. The activity must then finish
 * with RESULT_OK and an intent that carries the tapped option and the index it was given.
 */
package com.ralmevan.geappkit.listingkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Attribute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import co.ralmevan.assistant.AppProcess;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SingleChoiceActivityTest {

    @Test
    public void searchFiltersOptionsAndTheTappedOptionIsReturned() throws Exception {
        // This class does not extend EachTest, so it clears the state left by earlier tests
        // itself.
        AppProcess.forgetProcessState();
        Attribute attribute = new Gson().fromJson("{\"id\":5,\"name\":\"Brand\",\"options\":["
                + "{\"id\":1,\"name\":\"Apple\"},{\"id\":2,\"name\":\"Banana\"},{\"id\":3,\"name\":\"Pineapple\"}]}",
                Attribute.class);
        Intent intent = SingleChoiceActivity.createIntent(RuntimeEnvironment.getApplication(), attribute, 2);
        try (ActivityController<SingleChoiceActivity> controller =
                     Robolectric.buildActivity(SingleChoiceActivity.class, intent).setup()) {
            SingleChoiceActivity activity = controller.get();
            EditText search = activity.getSupportActionBar().getCustomView().findViewById(R.id.search_edit_text);
            // APP in capitals matches Apple and Pineapple but not Banana, so the filter ignores
            // case and matches text anywhere in a name.
            search.setText("APP");
            // Runs what the text change posted to the main looper, so the filtered list is in
            // place before it is read.
            shadowOf(Looper.getMainLooper()).idle();

            RecyclerView list = activity.findViewById(R.id.recycler_view);
            assertEquals(2, list.getAdapter().getItemCount());
            // After filtering, the list is Apple then Pineapple, so position 1 is Pineapple.
            list.findViewHolderForAdapterPosition(1).itemView.performClick();

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("Pineapple", SingleChoiceActivity.getAttributeOption(result).getName());
            // The index passed to createIntent comes back unchanged in the result.
            assertEquals(2, SingleChoiceActivity.getAttributeIndex(result));
        }
    }
}
