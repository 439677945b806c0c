/*
 * Shows one listing photo in a fragment and opens the full photo viewer when it is tapped.
 * newInstance stores the photo as JSON, its index and the full URL list in the fragment arguments.
 * onCreate restores them, and onCreateView loads the image with Picasso and wires up the tap. The
 * index and URL list are passed on to PhotoViewerActivity so the viewer can start at this photo
 * among all of them.
 */
package com.ralmevan.geappkit.listingkit.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Image;
import com.ralmevan.geappkit.photoviewerkit.ui.PhotoViewerActivity;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PhotoFragment extends Fragment {
  private Image photo;
  private int photoIndex;
  /**
   * This list is replaced in onCreate by the list from the arguments, which is null if that key is
   * missing.
   */
  private ArrayList<String> photoUrls = new ArrayList<>();

  public static PhotoFragment newInstance(Image photo, int index, ArrayList<String> photoUrls) {
    PhotoFragment fragment = new PhotoFragment();
    Bundle args = new Bundle();
    Gson gson = new Gson();
    String json = gson.toJson(photo, Image.class);
    args.putString("com.ralmevan.geappkit.listing_photo", json);
    args.putInt("com.ralmevan.geappkit.listing_photo_index", index);
    args.putStringArrayList("com.ralmevan.geappkit.listing_photo_urls", photoUrls);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      String json = getArguments().getString("com.ralmevan.geappkit.listing_photo");
      if (json != null) {
        photo = new Gson().fromJson(json, Image.class);
      }
      // getInt returns 0 when the key is absent.
      photoIndex = getArguments().getInt("com.ralmevan.geappkit.listing_photo_index");
      photoUrls = getArguments().getStringArrayList("com.ralmevan.geappkit.listing_photo_urls");
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_photo, container, false);

    ImageView imageView = (ImageView) view.findViewById(R.id.photo_image_view);
    String imageUrl = photo.getImageUrl();
    // A null or empty URL skips the network load and shows the placeholder at once. A failed load
    // falls back to the same placeholder through error().
    if (!TextUtils.isEmpty(imageUrl)) {
      Picasso.get().load(imageUrl)
          .placeholder(R.drawable.photo_placeholder)
          .error(R.drawable.photo_placeholder)
          .fit()
          .tag(getContext())
          .into(imageView);
    } else {
      imageView.setImageResource(R.drawable.photo_placeholder);
    }
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = PhotoViewerActivity.createIntent(getActivity(), photoUrls, photoIndex);
        startActivity(intent);
      }
    });

    return view;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override public void onDetach() {
    super.onDetach();
  }

  /**
   * Returns the photo decoded from the arguments, which is null before onCreate or when no JSON
   * was given.
   */
  public Image getPhoto() {
    return photo;
  }
}
