/*
 * Shows one native ad from the ad SDK in a recycled list row, using the compact banner layout. The
 * constructor inflates the row without attaching it, because RecyclerView attaches rows itself.
 * The field initializers then look up the child views once for each holder. bind can run again
 * whenever the holder is reused: it releases the ad bound before, rebuilds the options view, fills
 * the text, registers the clickable views and tags each component.
 */
package com.ralmevan.ads.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.ralmevan.ads.R;

import java.util.ArrayList;
import java.util.List;

public class FacebookBannerAdViewHolder extends RecyclerView.ViewHolder {

    /**
     * Field initializers run after the super constructor returns, so itemView is already inflated
     * here. Each lookup needs its id to exist in the inflated layout.
     */
    private NativeAdLayout adLayout = this.itemView.findViewById(R.id.native_ad_layout);
    private ConstraintLayout adContainer = this.itemView.findViewById(R.id.native_ad_container);
    private MediaView iconView = this.itemView.findViewById(R.id.native_ad_icon);
    private TextView headlineText = this.itemView.findViewById(R.id.native_ad_title);
    private TextView bodyText = this.itemView.findViewById(R.id.native_ad_body);
    private Button ctaButton = this.itemView.findViewById(R.id.native_ad_call_to_action);
    private TextView sponsoredText = this.itemView.findViewById(R.id.native_ad_sponsored_label);
    private ConstraintLayout optionsContainer = this.itemView.findViewById(R.id.ad_choices_container);

    private NativeAd nativeAd;

    public FacebookBannerAdViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(
                R.layout.native_banner_ad,
                parent,
                false
        ));
    }

    public void bind(NativeAd nativeAd, Context context) {
        // Releases the earlier ad from these views before they are registered to the new one, so a
        // reused row serves only one ad. The field is null on the first bind.
        if (this.nativeAd != null) {
            this.nativeAd.unregisterView();
        }

        // Save reference to ad
        this.nativeAd = nativeAd;

        // Add options view
        AdOptionsView adOptionsView = new AdOptionsView(context, this.nativeAd, this.adLayout);
        // Clearing first stops repeated binds from stacking one options view per ad in the
        // container.
        this.optionsContainer.removeAllViews();
        this.optionsContainer.addView(adOptionsView, 0);

        // Populate UI
        this.headlineText.setText(this.nativeAd.getAdHeadline());
        this.bodyText.setText(this.nativeAd.getAdBodyText());
        // INVISIBLE rather than GONE keeps the button's space, so the row does not shift between
        // ads with and without a call to action.
        this.ctaButton.setVisibility(this.nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        this.ctaButton.setText(this.nativeAd.getAdCallToAction());
        this.sponsoredText.setText(this.nativeAd.getSponsoredTranslation());

        // Prepare clickable views
        List<View> clickableViews = new ArrayList<>();
        // The sponsored label and the options container are left out, so taps on them do not count
        // as ad clicks.
        clickableViews.add(this.iconView);
        clickableViews.add(this.headlineText);
        clickableViews.add(this.bodyText);
        clickableViews.add(this.ctaButton);

        // Register ad view
        this.nativeAd.registerViewForInteraction(this.adContainer, this.iconView, clickableViews);

        // Tag views
        NativeAdBase.NativeComponentTag.tagView(this.iconView, NativeAdBase.NativeComponentTag.AD_ICON);
        NativeAdBase.NativeComponentTag.tagView(this.headlineText, NativeAdBase.NativeComponentTag.AD_TITLE);
        NativeAdBase.NativeComponentTag.tagView(this.bodyText, NativeAdBase.NativeComponentTag.AD_BODY);
        NativeAdBase.NativeComponentTag.tagView(this.ctaButton, NativeAdBase.NativeComponentTag.AD_CALL_TO_ACTION);
    }
}
