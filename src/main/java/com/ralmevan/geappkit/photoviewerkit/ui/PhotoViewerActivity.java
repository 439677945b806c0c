/*
 * Shows a swipeable, full-screen pager of photos on black system bars, one page per URL.
 * createIntent writes the URL list and start index as extras, and onCreate reads them back with
 * the same keys. The URL list is kept in photoUrls, which the inner adapter reads to build one
 * PhotoViewerFragment per page. Each fragment reports a tap on its photo through onClose, which
 * finishes the activity, as the close menu item does.
 */
package com.ralmevan.geappkit.photoviewerkit.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.ui.BaseActivity;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.photoviewerkit.ui.fragment.PhotoViewerFragment;
import com.ralmevan.geappkit.photoviewerkit.ui.view.PhotoViewerViewPager;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class PhotoViewerActivity extends BaseActivity implements PhotoViewerFragment.OnCloseListener
{
    /**
     * Replaced in onCreate by the intent's URL list; the adapter reads this field directly for its
     * page count and items, so it must be set before setAdapter runs.
     */
    private List<String> photoUrls = new ArrayList<>();

    /**
     * The extra keys here must match the ones read in onCreate; startIndex is the zero-based page
     * shown first.
     */
    public static Intent createIntent(Context context, ArrayList<String> photoUrls, int startIndex)
    {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putStringArrayListExtra("com.ralmevan.geappkit.photo_urls",
                photoUrls);
        intent.putExtra("com.ralmevan.geappkit.photo_start_index", startIndex);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_viewer);

        // Falls back to 0, the first page, when the extra is absent.
        int startIndex = getIntent()
                .getIntExtra("com.ralmevan.geappkit.photo_start_index", 0);
        this.photoUrls = getIntent()
                .getStringArrayListExtra("com.ralmevan.geappkit.photo_urls");

        // Clearing the translucent flag and asking the window to draw system bar backgrounds are
        // both needed for setStatusBarColor to take effect.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }

        PhotoViewerViewPager photoViewerViewPager = (PhotoViewerViewPager)findViewById(
                R.id.photo_viewer_view_pager);
        CircleIndicator circleIndicator = (CircleIndicator)findViewById(
                R.id.circle_indicator);

        PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoViewerViewPager.setAdapter(pagerAdapter);
        // The indicator is attached only when there are two or more photos, so a single photo
        // shows no dots.
        if(photoUrls.size() > 1)
        {
            circleIndicator.setViewPager(photoViewerViewPager);
        }
        // Runs after setAdapter so the pager knows its pages; index 0 is already the pager's
        // default and is skipped.
        if(startIndex != 0)
        {
            photoViewerViewPager.setCurrentItem(startIndex);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Logger.log("PhotoViewerActivity", "onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_photo_viewer, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The close item ends the activity the same way a tap on a photo does through onClose.
        if(id == R.id.action_close)
        {
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return super.onTouchEvent(ev);
    }

    @Override
    public void onClose()
    {
        finish();
    }

    /**
     * Off-screen pages are destroyed and their state saved, so getItem may be called again for a
     * page; each call builds a new fragment from the URL at that position.
     */
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return PhotoViewerFragment.newInstance(photoUrls.get(position));
        }

        @Override
        public int getCount()
        {
            return photoUrls.size();
        }

        /**
         * Maps a live fragment back to its page by URL so the pager can tell whether it still
         * belongs after a data change. With [a, b, a], the fragment for the third page reports 0
         * because indexOf finds the first match.
         */
        @Override
        public int getItemPosition(Object object)
        {
            String url = ((PhotoViewerFragment)object).getUrl();
            int index = photoUrls.indexOf(url);
            if(index >= 0)
            {
                return index;
            }

            // A URL no longer in the list makes the pager drop that fragment.
            return POSITION_NONE;
        }
    }
}
