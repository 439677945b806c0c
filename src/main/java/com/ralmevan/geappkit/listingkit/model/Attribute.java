/*
 * Describes one form attribute as read from JSON by Gson, together with state the form sets
 * through setters: whether it is enabled, when it was updated, its default choice or choices, and
 * the value held in hint. The JSON options list gives the choices a picking field offers.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class Attribute {
    /**
     * No setter exists for the id, so it comes only from deserialization; a missing key leaves it
     * 0.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    /**
     * The type and fieldType values stay raw short codes; nothing in this class maps them onto an
     * enum.
     */
    @SerializedName("type")
    private short type;
    @SerializedName("field_type")
    private short fieldType;
    @SerializedName("unit")
    private String unit;
    /**
     * If the key is absent from the JSON, maxLength stays 0 and required stays false.
     */
    @SerializedName("max_length")
    private int maxLength;
    @SerializedName("required")
    private boolean required;
    @SerializedName("options")
    private List<Option> options;

    /**
     * The value entered or loaded for this attribute: the form shows it as the field's text and
     * ApiClient sends it. The field's hint text is the description.
     */
    private String hint;

    private boolean enabled;

    private Date updatedDate;

    private Option defaultOption;
    private List<Option> defaultOptions;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public short getFieldType() {
        return fieldType;
    }

    public void setFieldType(short fieldType) {
        this.fieldType = fieldType;
    }

    public String getUnit() {
        return unit;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes are seen by every holder of this
     * Attribute; it is null when the JSON has no options.
     */
    public List<Option> getOptions() {
        return options;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public Option getDefaultOption() {
        return defaultOption;
    }

    public void setDefaultOption(Option defaultOption) {
        this.defaultOption = defaultOption;
    }

    public List<Option> getDefaultOptions() {
        return defaultOptions;
    }

    public void setDefaultOptions(List<Option> defaultOptions) {
        this.defaultOptions = defaultOptions;
    }
}
