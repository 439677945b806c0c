/*
 * Shows one banner image and acts on a tap. newInstance serializes the Banner to JSON in the
 * fragment arguments along with its index, and onCreate reads both back. onCreateView then loads
 * the image and installs the click handler. A tap opens a link, user, classified or category
 * screen depending on the banner's numeric type, then reports the tap to the server whatever the
 * type was.
 */
package com.ralmevan.geclassifiedkit.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Banner;
import com.ralmevan.geclassifiedkit.model.BannerType;
import com.ralmevan.geclassifiedkit.ui.CategoryActivity;
import com.ralmevan.geclassifiedkit.ui.ClassifiedActivity;
import com.ralmevan.geclassifiedkit.ui.UserActivity;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class BannerFragment extends Fragment {
    /**
     * Parsed from the arguments in onCreate. It stays null if the fragment was not created through
     * newInstance, and onCreateView then fails on its first use.
     */
    private Banner banner;
    /**
     * Position passed to newInstance, read with a default of 0 when the argument is missing.
     */
    private int bannerIndex;

    public static BannerFragment newInstance(Banner banner, int index) {
        BannerFragment fragment = new BannerFragment();

        Bundle args = new Bundle();
        // Gson and Banner.class must agree with the fromJson call in onCreate(); changing either key or
        // type breaks the round trip.
        String bannerString = new Gson().toJson(banner, Banner.class);
        args.putString("co.golisting.listing.banner", bannerString);
        args.putInt("co.golisting.listing.banner_index", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String bannerString = getArguments().getString("co.golisting.listing.banner");
            if (bannerString != null)
                banner = new Gson().fromJson(bannerString, Banner.class);

            bannerIndex = getArguments().getInt("co.golisting.listing.banner_index", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragmentBanner, container, false);

        ImageView bannerImageView = (ImageView) root.findViewById(R.id.bannerImage);

        // A null or empty image URL skips loading, leaving the view as the layout defines it.
        // fit() makes Picasso wait for the view's measured size and scale the image to it. The
        // context tag groups this request so Picasso can pause or cancel it by that tag.
        if (!TextUtils.isEmpty(banner.getImageUrl())) {
            Picasso.get()
                    .load(banner.getImageUrl())
                    .fit()
                    .tag(getContext())
                    .into(bannerImageView);
        }

        bannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is compared with each BannerType's integer value. A type matching none
                // of the four, or a matching type whose target is null or empty, opens nothing.
                if (banner.getType() == BannerType.BannerTypeLink.getValue()) {
                    if (!TextUtils.isEmpty(banner.getLink())) {
                        // The link string is opened with ACTION_VIEW, so whichever app handles its
                        // URI scheme receives it.
                        Uri uri = Uri.parse(banner.getLink()).buildUpon().build();
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                } else if (banner.getType() == BannerType.BannerTypeUser.getValue()) {
                    if (banner.getUser() != null) {
                        Intent intent = UserActivity.createIntentForSimpleUser(getActivity(), banner.getUser());
                        startActivity(intent);
                    }
                } else if (banner.getType() == BannerType.BannerTypeClassified.getValue()) {
                    if (banner.getClassified() != null) {
                        Intent intent = ClassifiedActivity.createIntent(getActivity(), banner.getClassified());
                        startActivity(intent);
                    }
                } else if (banner.getType() == BannerType.BannerTypeCategory.getValue()) {
                    if (banner.getCategory() != null) {
                        Intent intent = CategoryActivity.newIntent(getActivity(), banner.getCategory());
                        startActivity(intent);
                    }
                }

                //Inform server about the click
                ApiClient.getInstance().accessBanner(banner.getId(), new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String result) {

                    }

                    @Override
                    public void onError(ApiError apiError) {

                    }
                });
            }
        });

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
     * Returns the index given to newInstance, so a caller can tell which banner this fragment
     * shows.
     */
    public int getBannerIndex() {
        return bannerIndex;
    }
}
