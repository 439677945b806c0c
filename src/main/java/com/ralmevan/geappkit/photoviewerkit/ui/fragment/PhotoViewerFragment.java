/*
 * Shows one photo, loaded by URL with Picasso into a zoomable PhotoView. newInstance stores the
 * URL in the arguments bundle, and onCreate reads it back from there, so the URL survives when the
 * framework recreates the fragment. The host context must implement OnCloseListener: onAttach
 * checks this and keeps the reference, onDetach drops it. A tap on the photo calls onClose on the
 * host.
 */
package com.ralmevan.geappkit.photoviewerkit.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralmevan.geappkit.R;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.OnViewTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

public class PhotoViewerFragment extends Fragment
{
    /**
     * Null until onCreate reads the arguments; stays null if no arguments were set.
     */
    private String url;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while attached.
     */
    private PhotoViewerFragment.OnCloseListener listener;

    /**
     * The framework recreates fragments through this no-argument constructor, which is why state
     * travels in the arguments bundle and not in constructor parameters.
     */
    public PhotoViewerFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment PhotoViewerFragment.
     */
    public static PhotoViewerFragment newInstance(String url)
    {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString("com.ralmevan.geappkit.photo_url", url);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built without newInstance.
        if(getArguments() != null)
        {
            this.url = getArguments().getString("com.ralmevan.geappkit.photo_url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photo_viewer, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        PhotoView photoView = (PhotoView) view.findViewById(
                R.id.photo_view);
        // A null or empty URL skips loading, leaving the view with no image.
        if(!TextUtils.isEmpty(this.url))
        {
            // The same drawable serves while loading and on failure; fit() scales to the view's
            // measured size, and tagging by context groups this request with others from the same
            // context.
            Picasso.get().load(this.url)
                    .placeholder(R.drawable.photo_placeholder)
                    .error(R.drawable.photo_placeholder)
                    .fit()
                    .tag(getContext())
                    .into(photoView);
        }
        photoView.setOnViewTapListener(new OnViewTapListener()
        {
            @Override
            public void onViewTap(View view, float x, float y)
            {
                // A tap that arrives after detach finds no listener and is ignored.
                if(listener != null)
                {
                    listener.onClose();
                }
            }
        });
        photoView.setOnSingleFlingListener(
                new OnSingleFlingListener()
                {
                    @Override
                    public boolean onFling(
                            MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                    {
                        // Returning false reports the fling as not handled by this listener.
                        return false;
                    }
                });
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof PhotoViewerFragment.OnCloseListener)
        {
            listener = (PhotoViewerFragment.OnCloseListener) context;
        }
        else
        {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * Read by the pager adapter's getItemPosition to find this page's current index.
     */
    public String getUrl()
    {
        return url;
    }

    public interface OnCloseListener
    {
        void onClose();
    }
}
