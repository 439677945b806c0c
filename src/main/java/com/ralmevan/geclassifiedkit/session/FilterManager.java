/*
 * Holds one app-wide list of community NodeCategory filters behind a lazily created singleton.
 * getFilters returns null until setFilters is called, and the list is kept by reference, so
 * changes the caller makes to it show through.
 */
package com.ralmevan.geclassifiedkit.session;

import com.ralmevan.geappkit.community.model.NodeCategory;

import java.util.List;

public class FilterManager {

    private static FilterManager instance = null;
    private static final Object LOCK = new Object();

    private List<NodeCategory> filters = null;

    public static FilterManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new FilterManager();
            }
            return instance;
        }
    }

    private FilterManager() {

    }

    public List<NodeCategory> getFilters() {
        return this.filters;
    }

    public void setFilters(List<NodeCategory> filters) {
        this.filters = filters;
    }
}
