/*
 * Shows one page of up to eight category tiles taken from the shared list in CategoryManager.
 * newInstance stores the page index in the arguments, and onCreate reads it back. onCreateView
 * looks up the eight button, icon and title triples, then fills slot k with the category at
 * position pageIndex × 8 + (k − 1) when the list is that long. Each filled slot gets a click
 * listener that opens CategoryActivity for its category, while bindCategory1 to bindCategory8 load
 * the icon and title. Resume tracking and error dialogs come from ResumeTrackingFragment.
 */
package com.ralmevan.geclassifiedkit.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.session.CategoryManager;
import com.ralmevan.geclassifiedkit.ui.CategoryActivity;
import com.squareup.picasso.Picasso;

public class CategoryPageFragment extends ResumeTrackingFragment {
    /**
     * Zero-based page number that fixes which eight-item window of the category list this fragment
     * shows.
     */
    private int pageIndex;

    /**
     * Views for slot 1, the first category on the page. Every slot has the same trio of button,
     * icon and title, assigned in onCreateView and null before it runs.
     */
    private Button categoryButton1;
    private ImageView categoryIcon1;
    private TextView categoryTitle1;

    private Button categoryButton2;
    private ImageView categoryIcon2;
    private TextView categoryTitle2;

    private Button categoryButton3;
    private ImageView categoryIcon3;
    private TextView categoryTitle3;

    private Button categoryButton4;
    private ImageView categoryIcon4;
    private TextView categoryTitle4;

    private Button categoryButton5;
    private ImageView categoryIcon5;
    private TextView categoryTitle5;

    private Button categoryButton6;
    private ImageView categoryIcon6;
    private TextView categoryTitle6;

    private Button categoryButton7;
    private ImageView categoryIcon7;
    private TextView categoryTitle7;

    /**
     * Slot 8 views, the last on the page. With eight slots, a page never shows more than eight
     * categories.
     */
    private Button categoryButton8;
    private ImageView categoryIcon8;
    private TextView categoryTitle8;

    public static CategoryPageFragment newInstance(int pageIndex) {
        CategoryPageFragment fragment = new CategoryPageFragment();

        Bundle args = new Bundle();
        args.putInt("co.golisting.listing.category_page_index", pageIndex);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt without a default yields 0 when the key is absent, and null arguments leave
            // the field at 0 too. Either way the fragment shows the first page.
            pageIndex = getArguments().getInt("co.golisting.listing.category_page_index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragmentCategoryPage, container, false);

        // Every view reference is found here and kept in a field, so the bind methods only work
        // after this point. Calling one earlier fails on a null view.
        categoryButton1 = (Button) root.findViewById(R.id.categoryButton1);
        categoryIcon1 = (ImageView) root.findViewById(R.id.categoryIcon1);
        categoryTitle1 = (TextView) root.findViewById(R.id.categoryTitle1);

        categoryButton2 = (Button) root.findViewById(R.id.categoryButton2);
        categoryIcon2 = (ImageView) root.findViewById(R.id.categoryIcon2);
        categoryTitle2 = (TextView) root.findViewById(R.id.categoryTitle2);

        categoryButton3 = (Button) root.findViewById(R.id.categoryButton3);
        categoryIcon3 = (ImageView) root.findViewById(R.id.categoryIcon3);
        categoryTitle3 = (TextView) root.findViewById(R.id.categoryTitle3);

        categoryButton4 = (Button) root.findViewById(R.id.categoryButton4);
        categoryIcon4 = (ImageView) root.findViewById(R.id.categoryIcon4);
        categoryTitle4 = (TextView) root.findViewById(R.id.categoryTitle4);

        categoryButton5 = (Button) root.findViewById(R.id.categoryButton5);
        categoryIcon5 = (ImageView) root.findViewById(R.id.categoryIcon5);
        categoryTitle5 = (TextView) root.findViewById(R.id.categoryTitle5);

        categoryButton6 = (Button) root.findViewById(R.id.categoryButton6);
        categoryIcon6 = (ImageView) root.findViewById(R.id.categoryIcon6);
        categoryTitle6 = (TextView) root.findViewById(R.id.categoryTitle6);

        categoryButton7 = (Button) root.findViewById(R.id.categoryButton7);
        categoryIcon7 = (ImageView) root.findViewById(R.id.categoryIcon7);
        categoryTitle7 = (TextView) root.findViewById(R.id.categoryTitle7);

        categoryButton8 = (Button) root.findViewById(R.id.categoryButton8);
        categoryIcon8 = (ImageView) root.findViewById(R.id.categoryIcon8);
        categoryTitle8 = (TextView) root.findViewById(R.id.categoryTitle8);

        // With no category list loaded, no slot is bound and no listener is set. All eight tiles
        // then keep their layout defaults and do nothing when tapped.
        if (CategoryManager.getInstance().getCategories() != null) {
            int totalCount = CategoryManager.getInstance().getCategories().size();

            // First list position for this page. There are 4 × 2 = 8 slots per page, so page 0
            // starts at 0, page 1 at 8 and page 2 at 16.
            int index = pageIndex * 4 * 2;

            // Each slot is filled only if its position exists. For example, 20 categories on page
            // 2 give positions 16 to 23: slots 1 to 4 show categories 16 to 19, and slots 5 to 8
            // stay unbound.
            if (index < totalCount) {
                // Captured as final so the listener below opens this exact category object, even
                // if the shared list is replaced later.
                final Category category = CategoryManager.getInstance().getCategories().get(index);
                bindCategory1(category);

                categoryButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CategoryActivity.newIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }

            // index advances even after a skipped slot. Positions only grow, so once one slot is
            // past the end every later slot is too, and filled slots are always contiguous from
            // slot 1.
            index++;

            // Slot 2 uses position pageIndex × 8 + 1.
            if (index < totalCount) {
                final Category category = CategoryManager.getInstance().getCategories().get(index);
                bindCategory2(category);

                categoryButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CategoryActivity.newIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }

            index++;

            if (index < totalCount) {
                final Category category = CategoryManager.getInstance().getCategories().get(index);
                bindCategory3(category);

                categoryButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CategoryActivity.newIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }

            index++;

            if (index < totalCount) {
                final Category category = CategoryManager.getInstance().getCategories().get(index);
                bindCategory4(category);

                categoryButton4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CategoryActivity.newIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }

            index++;

            if (index < totalCount) {
                final Category category = CategoryManager.getInstance().getCategories().get(index);
                bindCategory5(category);

                categoryButton5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CategoryActivity.newIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }

            index++;

            if (index < totalCount) {
                final Category category = CategoryManager.getInstance().getCategories().get(index);
                bindCategory6(category);

                categoryButton6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CategoryActivity.newIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }

            index++;

            if (index < totalCount) {
                final Category category = CategoryManager.getInstance().getCategories().get(index);
                bindCategory7(category);

                categoryButton7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CategoryActivity.newIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }

            index++;

            // Last slot, at position pageIndex × 8 + 7. The next page's first category sits at
            // pageIndex × 8 + 8.
            if (index < totalCount) {
                final Category category = CategoryManager.getInstance().getCategories().get(index);
                bindCategory8(category);

                categoryButton8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CategoryActivity.newIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }
        }

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Loads the category's icon into slot 1 with the app-wide placeholder shown until it arrives,
     * then sets the title to the category name. A null or empty icon URL skips Picasso and leaves
     * the icon as the layout defines it. Unlike the banner image, no fit() is applied, so the
     * image is not resized to the view.
     */
    public void bindCategory1(Category category) {
        String icon = category.getIconUrl();
        if (!TextUtils.isEmpty(icon)) {
            Picasso.get()
                    .load(icon)
                    .placeholder(AppContextHolder.getInstance().getPlaceholder())
                    .into(categoryIcon1);
        }

        categoryTitle1.setText(category.getName());
    }

    /**
     * Works like bindCategory1 but for slot 2's views. The eight bind methods differ only in which
     * icon and title fields they write.
     */
    public void bindCategory2(Category category) {
        String icon = category.getIconUrl();
        if (!TextUtils.isEmpty(icon)) {
            Picasso.get()
                    .load(icon)
                    .placeholder(AppContextHolder.getInstance().getPlaceholder())
                    .into(categoryIcon2);
        }

        categoryTitle2.setText(category.getName());
    }

    /**
     * Slot 3 binding. It must run after onCreateView, since categoryIcon3 and categoryTitle3 are
     * null before then.
     */
    public void bindCategory3(Category category) {
        String icon = category.getIconUrl();
        if (!TextUtils.isEmpty(icon)) {
            Picasso.get()
                    .load(icon)
                    .placeholder(AppContextHolder.getInstance().getPlaceholder())
                    .into(categoryIcon3);
        }

        categoryTitle3.setText(category.getName());
    }

    /**
     * Slot 4 binding. The title is set whether or not an icon URL was present.
     */
    public void bindCategory4(Category category) {
        String icon = category.getIconUrl();
        if (!TextUtils.isEmpty(icon)) {
            Picasso.get()
                    .load(icon)
                    .placeholder(AppContextHolder.getInstance().getPlaceholder())
                    .into(categoryIcon4);
        }

        categoryTitle4.setText(category.getName());
    }

    /**
     * Slot 5 binding, reached only when the list holds at least pageIndex × 8 + 5 categories.
     */
    public void bindCategory5(Category category) {
        String icon = category.getIconUrl();
        if (!TextUtils.isEmpty(icon)) {
            Picasso.get()
                    .load(icon)
                    .placeholder(AppContextHolder.getInstance().getPlaceholder())
                    .into(categoryIcon5);
        }

        categoryTitle5.setText(category.getName());
    }

    /**
     * Slot 6 binding. The placeholder is fetched from AppContextHolder on every call rather than
     * stored.
     */
    public void bindCategory6(Category category) {
        String icon = category.getIconUrl();
        if (!TextUtils.isEmpty(icon)) {
            Picasso.get()
                    .load(icon)
                    .placeholder(AppContextHolder.getInstance().getPlaceholder())
                    .into(categoryIcon6);
        }

        categoryTitle6.setText(category.getName());
    }

    /**
     * Slot 7 binding. It sets text and starts an image load but adds no click listener, which
     * onCreateView attaches separately.
     */
    public void bindCategory7(Category category) {
        String icon = category.getIconUrl();
        if (!TextUtils.isEmpty(icon)) {
            Picasso.get()
                    .load(icon)
                    .placeholder(AppContextHolder.getInstance().getPlaceholder())
                    .into(categoryIcon7);
        }

        categoryTitle7.setText(category.getName());
    }

    /**
     * Slot 8 binding, for the last position on the page (pageIndex × 8 + 7).
     */
    public void bindCategory8(Category category) {
        String icon = category.getIconUrl();
        if (!TextUtils.isEmpty(icon)) {
            Picasso.get()
                    .load(icon)
                    .placeholder(AppContextHolder.getInstance().getPlaceholder())
                    .into(categoryIcon8);
        }

        categoryTitle8.setText(category.getName());
    }

    /**
     * Page number from the arguments. It is 0 before onCreate runs or when none was given.
     */
    public int getPageIndex() {
        return pageIndex;
    }
}
