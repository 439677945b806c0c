/*
 * Hosts a horizontal strip of nine photo cells inside one list row. The inner adapter always
 * reports nine cells: position 0 is an add tile, and positions 1 to 8 show entries 0 to 7, with
 * cells past the end of the list drawn empty. setItems and setBitmaps each replace the shared
 * entries list and redraw the strip. Taps are forwarded to the optional GalleryListener as add,
 * item and remove events carrying the entry index.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.media.ListingPhoto;
import com.ralmevan.geappkit.listingkit.model.Image;

import java.util.ArrayList;
import java.util.List;

public class GalleryHolder extends RecyclerView.ViewHolder {

    /**
     * Shared by the outer holder and the inner adapter; setItems and setBitmaps replace it as a
     * whole rather than editing it.
     */
    private List<ListingPhoto> entries;
    private GalleryListener listener;
    private Context context;

    private RecyclerView grid;

    public GalleryHolder(LayoutInflater inflater, ViewGroup parent, Context context){
        super(inflater.inflate(R.layout.gallery, parent, false));

        this.context = context;

        this.grid = (RecyclerView) this.itemView.findViewById(R.id.galleryList);

        // One span in horizontal orientation lays the cells out as a single row that scrolls
        // sideways.
        GridLayoutManager llm = new GridLayoutManager(this.context, 1, RecyclerView.HORIZONTAL, false);

        this.grid.setLayoutManager(llm);

        GalleryAdapter adapter = new GalleryAdapter();
        this.grid.setAdapter(adapter);
    }

    public void setListener(GalleryListener listener) {
        this.listener = listener;
    }

    /**
     * Wraps each bitmap in a ListingPhoto with no listing image, so onBindViewHolder takes its
     * bitmap branch for every entry.
     */
    public void setBitmaps(List<Bitmap> bitmaps) {
        List<ListingPhoto> photos = new ArrayList<>();
        for (Bitmap b : bitmaps) {
            ListingPhoto photo = new ListingPhoto();
            photo.setListing((Image) null);
            photo.setPhoto(b);
            photos.add(photo);
        }
        this.entries = photos;
        this.grid.getAdapter().notifyDataSetChanged();
    }

    public void setItems(List<ListingPhoto> items) {
        this.entries = items;
        this.grid.getAdapter().notifyDataSetChanged();
    }

    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // View type 0 comes only from position 0, as getItemViewType decides.
            if (i == 0) {
                return new AddPhotoHolder(inflater, viewGroup);
            }
            return new PhotoHolder(inflater, viewGroup);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder x, int i) {
            if (getItemViewType(i) == 0) {
                AddPhotoHolder addPhotoHolder = (AddPhotoHolder) x;
                // The listener field is read at tap time, so setListener may be called after the
                // cells are bound.
                addPhotoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onAddPressed();
                        }
                    }
                });
            } else {
                final PhotoHolder photoHolder = (PhotoHolder) x;

                // position 0 is the add button, photos start at 1
                i = i - 1;
                // Example: adapter position 3 becomes entry index 2, which is the value the remove
                // and item callbacks receive.
                final int index = i;
                if (i < entries.size()) {
                    ListingPhoto photo = entries.get(i);
                    // A local bitmap takes precedence over the listing's image when both are
                    // present.
                    if (photo.getPhoto() != null) {
                        photoHolder.showBitmap(photo.getPhoto());
                    } else {
                        photoHolder.showImage(photo.getListing());
                    }
                    photoHolder.getRemoveButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onRemoveClicked(index);
                            }
                        }
                    });
                } else {
                    // Cells past the end of the list are drawn empty, but they still report their
                    // index on tap, so onItemClicked can receive an index equal to or above the
                    // list size.
                    photoHolder.showEmpty();
                }
                photoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onItemClicked(index);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Fixed count: one add tile plus eight photo cells, so entries beyond the eighth are
            // not shown.
            return 9;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * Indices passed to onItemClicked and onRemoveClicked are positions in the entries list,
     * already shifted past the add tile.
     */
    public interface GalleryListener {
        void onAddPressed();
        void onItemClicked(int index);
        void onRemoveClicked(int index);
    }
}
