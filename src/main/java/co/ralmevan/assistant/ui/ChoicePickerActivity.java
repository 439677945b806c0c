/*
 * Lets the user pick one option from each of up to three groups of an attribute on wheel pickers,
 * then hands the picks back as an activity result. A caller builds the launch intent with
 * createIntent, which stores the attribute as Gson JSON along with its index. onCreate decodes the
 * attribute, fills one wheel per group, hides the unused wheels and preselects the attribute's
 * current options. Tapping OK maps each visible wheel's position back to its group's option, and
 * returnOptions stores the picks as JSON extras together with the index. The caller decodes them
 * with getLeftOption, getCenterOption and getRightOption, each of which returns null when its
 * extra is absent.
 */
package co.ralmevan.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.ralmevan.assistant.R;
import co.ralmevan.assistant.model.Attribute;
import co.ralmevan.assistant.model.AttributeOption;

import com.aigestudio.wheelpicker.WheelPicker;
import com.google.gson.Gson;

public class ChoicePickerActivity extends BaseActivity implements WheelPicker.OnItemSelectedListener {

    /**
     * Sent back unchanged in the result so the caller can tell which attribute the picks belong
     * to; it is -1 when the launch intent lacks it.
     */
    private int attributeIndex;
    /**
     * The launch intent must carry the attribute extra, because onCreate and the OK handler call
     * getGroups on this field without a null check.
     */
    private Attribute attribute;

    private WheelPicker leftPicker;
    private WheelPicker centerPicker;
    private WheelPicker rightPicker;

    /**
     * The attribute travels as a JSON string, so onCreate must decode it with the same Attribute
     * class.
     */
    public static Intent createIntent(Context context, Attribute attribute,
        int attributeIndex) {
        Intent intent = new Intent(context, ChoicePickerActivity.class);
        intent.putExtra("co.ralmevan.assistant.attribute",
            new Gson().toJson(attribute, Attribute.class));
        intent.putExtra("co.ralmevan.assistant.attribute_index", attributeIndex);
        return intent;
    }

    /**
     * returnOptions always writes the left extra when it runs, so a null here means this intent
     * was not built by returnOptions.
     */
    public static AttributeOption getLeftOption(Intent intent) {
        String json = intent.getStringExtra("co.ralmevan.assistant.attribute_option_left");
        if (json != null) {
            return new Gson().fromJson(json, AttributeOption.class);
        } else {
            return null;
        }
    }

    /**
     * Null when the attribute had fewer than two groups, because returnOptions then gets a null
     * center option and skips the extra.
     */
    public static AttributeOption getCenterOption(Intent intent) {
        String json = intent.getStringExtra("co.ralmevan.assistant.attribute_option_center");
        if (json != null) {
            return new Gson().fromJson(json, AttributeOption.class);
        } else {
            return null;
        }
    }

    /**
     * Null when the attribute had fewer than three groups.
     */
    public static AttributeOption getRightOption(Intent intent) {
        String json = intent.getStringExtra("co.ralmevan.assistant.attribute_option_right");
        if (json != null) {
            return new Gson().fromJson(json, AttributeOption.class);
        } else {
            return null;
        }
    }

    /**
     * Left is written unconditionally, but center and right only when non-null, which is what
     * makes the getters above return null for hidden wheels.
     */
    private void returnOptions(AttributeOption leftOption,
        AttributeOption centerOption, AttributeOption rightOption) {
        Intent intent = new Intent();
        intent.putExtra("co.ralmevan.assistant.attribute_index", attributeIndex);

        Gson gson = new Gson();
        intent.putExtra("co.ralmevan.assistant.attribute_option_left",
            gson.toJson(leftOption, AttributeOption.class));
        if (centerOption != null) {
            intent.putExtra("co.ralmevan.assistant.attribute_option_center",
                gson.toJson(centerOption, AttributeOption.class));
        }
        if (rightOption != null) {
            intent.putExtra("co.ralmevan.assistant.attribute_option_right",
                gson.toJson(rightOption, AttributeOption.class));
        }

        // This only records the result; onOptionsItemSelected calls finish afterwards to deliver
        // it.
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_picker);

        String attributeJson = getIntent().getStringExtra("co.ralmevan.assistant.attribute");
        if (attributeJson != null) {
            attribute = new Gson().fromJson(attributeJson, Attribute.class);
            if (attribute != null) {
                setTitle(attribute.getName());
            }
        }
        attributeIndex = getIntent().getIntExtra("co.ralmevan.assistant.attribute_index",
            -1);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        leftPicker = findViewById(R.id.choice_picker_wheel_picker_left);
        leftPicker.setOnItemSelectedListener(this);
        leftPicker.setCurved(true);
        leftPicker.setSelectedItemTextColor(getResources().getColor(R.color.colorPrimary));

        centerPicker = findViewById(R.id.choice_picker_wheel_picker_center);
        centerPicker.setOnItemSelectedListener(this);
        centerPicker.setCurved(true);
        centerPicker.setSelectedItemTextColor(getResources().getColor(R.color.colorPrimary));

        rightPicker = findViewById(R.id.choice_picker_wheel_picker_right);
        rightPicker.setOnItemSelectedListener(this);
        rightPicker.setCurved(true);
        rightPicker.setSelectedItemTextColor(getResources().getColor(R.color.colorPrimary));

        // The group count decides which wheels are shown, and groups past the third are ignored.
        // For example, with 2 groups the right wheel is GONE, the left wheel gets group 0 and the
        // center wheel gets group 1; with 0 groups all three are hidden.
        if (attribute.getGroups().size() >= 3) {
            leftPicker.setData(attribute.getGroups().get(0).getOptions());
            centerPicker.setData(attribute.getGroups().get(1).getOptions());
            rightPicker.setData(attribute.getGroups().get(2).getOptions());
        } else if (attribute.getGroups().size() == 2) {
            rightPicker.setVisibility(View.GONE);

            leftPicker.setData(attribute.getGroups().get(0).getOptions());
            centerPicker.setData(attribute.getGroups().get(1).getOptions());
        } else if (attribute.getGroups().size() == 1) {
            centerPicker.setVisibility(View.GONE);
            rightPicker.setVisibility(View.GONE);

            leftPicker.setData(attribute.getGroups().get(0).getOptions());
        } else {
            leftPicker.setVisibility(View.GONE);
            centerPicker.setVisibility(View.GONE);
            rightPicker.setVisibility(View.GONE);
        }

        // The i-th selected option is matched to the i-th group by indexOf, so it relies on
        // AttributeOption equality. A miss (-1), a missing group or an i past 2 leaves that wheel
        // at its default position. For example, with selected options [A, B] and one group, only A
        // is looked up.
        if (attribute.getSelectedOptions() != null) {
            for (int i = 0; i < attribute.getSelectedOptions().size(); i++) {
                AttributeOption option = attribute.getSelectedOptions().get(i);
                if (attribute.getGroups().size() > i) {
                    int optionIndex = attribute.getGroups().get(i).getOptions()
                        .indexOf(option);

                    if (optionIndex >= 0) {
                        if (i == 0) {
                            leftPicker.setSelectedItemPosition(optionIndex);
                        } else if (i == 1) {
                            centerPicker.setSelectedItemPosition(optionIndex);
                        } else if (i == 2) {
                            rightPicker.setSelectedItemPosition(optionIndex);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_choice_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Each wheel position indexes the same option list the wheel was filled from in onCreate,
        // so the position maps directly back to an option.
        if (id == R.id.menu_item_ok) {
            if (attribute.getGroups().size() >= 3) {
                AttributeOption leftOption = attribute.getGroups().get(0)
                    .getOptions().get(leftPicker.getCurrentItemPosition());
                AttributeOption centerOption = attribute.getGroups().get(1)
                    .getOptions().get(centerPicker.getCurrentItemPosition());
                AttributeOption rightOption = attribute.getGroups().get(2)
                    .getOptions().get(rightPicker.getCurrentItemPosition());

                returnOptions(leftOption, centerOption, rightOption);
            } else if (attribute.getGroups().size() == 2) {
                AttributeOption leftOption = attribute.getGroups().get(0)
                    .getOptions().get(leftPicker.getCurrentItemPosition());
                AttributeOption centerOption = attribute.getGroups().get(1)
                    .getOptions().get(centerPicker.getCurrentItemPosition());

                returnOptions(leftOption, centerOption, null);
            } else if (attribute.getGroups().size() == 1) {
                AttributeOption leftOption = attribute.getGroups().get(0)
                    .getOptions().get(leftPicker.getCurrentItemPosition());

                returnOptions(leftOption, null, null);
            }
            // With zero groups no branch above runs, so the activity finishes without having
            // called setResult.
            finish();

            return true;
        } else if (id == android.R.id.home) {
            // Up finishes without setResult, so the caller receives RESULT_CANCELED.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {
        switch (picker.getId()) {
        }
    }
}
