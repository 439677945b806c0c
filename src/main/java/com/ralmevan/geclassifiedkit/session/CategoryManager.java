/*
 * Holds the app-wide category list and derives the featured subset from it. getCategories returns
 * null until setCategories is first called, while the featured list starts out empty.
 */
package com.ralmevan.geclassifiedkit.session;

import com.ralmevan.geclassifiedkit.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryManager {

    private static CategoryManager instance = null;
    private static final Object LOCK = new Object();

    private List<Category> categories;
    /**
     * The same list object is cleared and refilled on every update, so a reference obtained from
     * getFeaturedCategories stays current instead of going stale.
     */
    private List<Category> featuredCategories = new ArrayList<>();

    public static CategoryManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new CategoryManager();
            }
            return instance;
        }
    }

    private CategoryManager() {

    }

    public List<Category> getCategories() {
        return this.categories;
    }

    public List<Category> getFeaturedCategories() {
        return this.featuredCategories;
    }

    /**
     * The list is kept by reference and must not be null. Featured entries replace the previous
     * ones, in list order.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
        this.featuredCategories.clear();
        for (Category category : categories) {
            if (category.isFeatured()) {
                this.featuredCategories.add(category);
            }
        }
    }
}
