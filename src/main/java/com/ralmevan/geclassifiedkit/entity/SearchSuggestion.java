/*
 * A mutable row model filled through setters. Its type is kept as the int from
 * SearchSuggestionType.getValue, not as the enum itself.
 */
package com.ralmevan.geclassifiedkit.entity;

import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.Option;

/**
 * One row of the search suggestion list: a header, an attribute option or a query
 * (SearchSuggestionType).
 */
public class SearchSuggestion {

    /**
     * A new row has type 0, which is the header value, and a null title, attribute and option
     * until they are set.
     */
    private int type;

    private String title;

    private Attribute attribute;

    private Option option;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public Option getOption() {
        return option;
    }

    public void setOption(Option option) {
        this.option = option;
    }
}
