/*
 * Gson-mapped response to a search: the query that was run, the Attribute list that came back and
 * suggested query strings; each list is null if its key is absent.
 */
package com.ralmevan.geclassifiedkit.model;

import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResult {

    @SerializedName("query")
    private String query;

    @SerializedName("attributes")
    private List<Attribute> attributes;

    @SerializedName("suggestions")
    private List<String> suggestions;

    public String getQuery() {
        return query;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }
}
