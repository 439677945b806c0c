/*
 * Looks up the image and remove button once when the holder is built, then reuses them as the slot
 * is bound again and again. The two filled states make the remove button visible, and the empty
 * state hides it. The button itself is handed out through getRemoveButton so the adapter can
 * attach its own click handling.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Image;
import com.squareup.picasso.Picasso;

/**
 * One gallery slot: a picked bitmap or a stored image with a remove button, or an empty slot.
 */
public class PhotoHolder extends RecyclerView.ViewHolder {

    private ImageView image;
    private View removeButton;

    public PhotoHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.photoItem, parent, false));

        this.image = (ImageView) this.itemView.findViewById(R.id.photoImage);
        this.removeButton = this.itemView.findViewById(R.id.photoRemoveButton);
    }

    public void showBitmap(Bitmap bitmap) {
        this.image.setImageBitmap(bitmap);
        this.removeButton.setVisibility(View.VISIBLE);
    }

    public void showImage(Image photo) {
        // Picasso loads the URL off the main thread and shows the placeholder until the image
        // arrives or the request fails.
        Picasso.get().load(photo.getImageUrl()).placeholder(R.drawable.placeholder).into(this.image);
        this.removeButton.setVisibility(View.VISIBLE);
    }

    public void showEmpty() {
        // Cancelling first stops a load started by an earlier showImage from filling this recycled
        // slot after it was emptied.
        Picasso.get().cancelRequest(this.image);
        this.image.setImageDrawable(null);
        // GONE rather than INVISIBLE also frees the button's space in the layout.
        this.removeButton.setVisibility(View.GONE);
    }

    public View getRemoveButton() {
        return removeButton;
    }
}
