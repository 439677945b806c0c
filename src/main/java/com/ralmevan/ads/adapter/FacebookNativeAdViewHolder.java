/*
 * Shows one native ad from the ad SDK in a recycled list row, using the full layout. This layout
 * adds a media view and a social context line to the banner version. The constructor inflates the
 * row unattached, and the field initializers resolve the child views from it. Each bind releases
 * the ad bound before, replaces the options view, fills the text, registers icon, media and
 * clickable views with the new ad, and tags each component.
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

public class FacebookNativeAdViewHolder extends RecyclerView.ViewHolder {

    /**
     * These run after super returns, so itemView exists. A layout without one of these ids leaves
     * that field null, and bind would then throw.
     */
    private NativeAdLayout adLayout = this.itemView.findViewById(R.id.native_ad_layout);
    private ConstraintLayout adContainer = this.itemView.findViewById(R.id.native_ad_container);
    private MediaView iconView = this.itemView.findViewById(R.id.native_ad_icon);
    private MediaView mediaView = this.itemView.findViewById(R.id.native_ad_media);
    private TextView headlineText = this.itemView.findViewById(R.id.native_ad_title);
    private TextView bodyText = this.itemView.findViewById(R.id.native_ad_body);
    private Button ctaButton = this.itemView.findViewById(R.id.native_ad_call_to_action);
    private TextView socialContextText = this.itemView.findViewById(R.id.native_ad_social_context);
    private TextView sponsoredText = this.itemView.findViewById(R.id.native_ad_sponsored_label);
    private ConstraintLayout optionsContainer = this.itemView.findViewById(R.id.ad_choices_container);

    private NativeAd nativeAd;

    public FacebookNativeAdViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(
                R.layout.native_ad,
                parent,
                false
        ));
    }

    public void bind(NativeAd nativeAd, Context context) {
        // A recycled holder may still be registered to its last ad, so that ad is detached first.
        // On the first bind the field is null and nothing is detached.
        if (this.nativeAd != null) {
            this.nativeAd.unregisterView();
        }

        // Save reference to ad
        this.nativeAd = nativeAd;

        // Add options view
        AdOptionsView adOptionsView = new AdOptionsView(context, this.nativeAd, this.adLayout);
        // Removing old children first keeps exactly one options view in the container after any
        // number of binds.
        this.optionsContainer.removeAllViews();
        this.optionsContainer.addView(adOptionsView, 0);

        // Populate UI
        this.headlineText.setText(this.nativeAd.getAdHeadline());
        this.bodyText.setText(this.nativeAd.getAdBodyText());
        // INVISIBLE keeps the button's layout space when the ad has no call to action, so the rows
        // keep the same height.
        this.ctaButton.setVisibility(this.nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        this.ctaButton.setText(this.nativeAd.getAdCallToAction());
        this.sponsoredText.setText(this.nativeAd.getSponsoredTranslation());
        this.socialContextText.setText(this.nativeAd.getAdSocialContext());

        // Prepare clickable views
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(this.iconView);
        clickableViews.add(this.mediaView);
        clickableViews.add(this.headlineText);
        clickableViews.add(this.bodyText);
        clickableViews.add(this.ctaButton);

        // Register ad view
        this.nativeAd.registerViewForInteraction(this.adContainer, this.mediaView, this.iconView, clickableViews);

        // Tag views
        NativeAdBase.NativeComponentTag.tagView(this.iconView, NativeAdBase.NativeComponentTag.AD_ICON);
        NativeAdBase.NativeComponentTag.tagView(this.headlineText, NativeAdBase.NativeComponentTag.AD_TITLE);
        NativeAdBase.NativeComponentTag.tagView(this.bodyText, NativeAdBase.NativeComponentTag.AD_BODY);
        NativeAdBase.NativeComponentTag.tagView(this.socialContextText, NativeAdBase.NativeComponentTag.AD_SOCIAL_CONTEXT);
        NativeAdBase.NativeComponentTag.tagView(this.ctaButton, NativeAdBase.NativeComponentTag.AD_CALL_TO_ACTION);
    }
}
