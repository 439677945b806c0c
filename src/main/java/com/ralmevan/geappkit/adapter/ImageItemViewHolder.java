package com.ralmevan.geappkit.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.model.ItemModel;
import com.squareup.picasso.Picasso;

/**
 * Row showing the item's image. bind loads only the image; title size can be set, but bind sets no
 * title text.
 */
public class ImageItemViewHolder extends RecyclerView.ViewHolder {

    private ImageView imageView = this.itemView.findViewById(R.id.image_item_image);
    private TextView titleView = this.itemView.findViewById(R.id.title_text);

    public ImageItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(
                R.layout.item_image,
                parent,
                false
        ));
    }

    public void setTitleTextSize(float size) {
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void bind(ItemModel item) {
        // Load main image
        String imageUrl = item.getImageUrl();
        // A null or empty URL skips the request and shows the placeholder directly.
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .fit()
                    .tag(AppContextHolder.getInstance().getContext())
                    .into(this.imageView);
        } else {
            // Set explicitly so a recycled row doesn't keep the previous item's image, and its
            // pending load is cancelled so it can't replace the placeholder later.
            Picasso.get().cancelRequest(this.imageView);
            this.imageView.setImageResource(R.drawable.image_placeholder);
        }
    }

    public void setImage(Bitmap image) {
        // A pending load from bind would otherwise replace this image when it completes.
        Picasso.get().cancelRequest(this.imageView);
        this.imageView.setImageBitmap(image);
    }
}
