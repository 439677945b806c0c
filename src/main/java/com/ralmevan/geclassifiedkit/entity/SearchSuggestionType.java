/*
 * Gives each kind of row a fixed int from 0 to 2, which SearchSuggestion stores in its type field;
 * getValue returns it.
 */
package com.ralmevan.geclassifiedkit.entity;

/**
 * The kinds of rows in the search suggestion list.
 */
public enum SearchSuggestionType {
    SearchSuggestionTypeHeader(0),
    SearchSuggestionTypeAttributeOption(1),
    SearchSuggestionTypeQuery(2);

    private final int mValue;
    private SearchSuggestionType(int value) {
        mValue = value;
    }
    public int getValue() {
        return mValue;
    }
}
