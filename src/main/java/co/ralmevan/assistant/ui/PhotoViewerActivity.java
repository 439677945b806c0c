/*
 * Shows a list of photo URLs as full-screen swipeable pages, opening at a chosen index. The URLs
 * and the start index arrive as intent extras from newIntent. A FragmentStatePagerAdapter builds
 * one PhotoFragment per URL, and a circle indicator is attached when there is more than one photo.
 * The status bar and action bar are black around the photos, and the screen closes from the Done
 * menu item or when a PhotoFragment calls onClose.
 */
package co.ralmevan.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import co.ralmevan.assistant.R;
import co.ralmevan.assistant.ui.fragment.PhotoFragment;
import co.ralmevan.assistant.ui.view.PhotoViewerViewPager;

import com.ralmevan.geappkit.log.Logger;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class PhotoViewerActivity extends BaseActivity implements PhotoFragment.PhotoFragmentListener {

    public static Intent newIntent(Context context, ArrayList<String> photoUrls, int photoStartIndex) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putStringArrayListExtra("co.ralmevan.assistant.photo_urls", photoUrls);
        intent.putExtra("co.ralmevan.assistant.photo_start_index", photoStartIndex);
        return intent;
    }

    /**
     * Replaced in onCreate by the list from the intent; the adapter reads this field on every
     * call, so the pager follows the current list.
     */
    private List<String> photoUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        // Defaults to the first page when the extra is absent.
        int photoStartIndex = getIntent().getIntExtra("co.ralmevan.assistant.photo_start_index", 0);
        photoUrls = getIntent().getStringArrayListExtra("co.ralmevan.assistant.photo_urls");

        Window window = this.getWindow();
        // The status bar colour only shows when the translucent flag is cleared and the window
        // draws system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }

        PhotoViewerViewPager viewPager = (PhotoViewerViewPager) findViewById(R.id.photo_view_pager);
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.photo_page_indicator);

        viewPager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
        // A single photo gets no page dots.
        if (photoUrls.size() > 1) indicator.setViewPager(viewPager);
        // Index 0 is already the pager's first page, so only other values need a jump.
        if (photoStartIndex != 0) viewPager.setCurrentItem(photoStartIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("PhotoViewerActivity", "onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_photo_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_done) {
            PhotoViewerActivity.this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Called by a PhotoFragment through PhotoFragmentListener; closes the viewer the same way as
     * Done.
     */
    @Override
    public void onClose() {
        finish();
    }

    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return photoUrls.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are made per page on demand; the state adapter may destroy off-screen
            // pages and call this again when they come back.
            String photoUrl = photoUrls.get(position);
            return PhotoFragment.newInstance(photoUrl);
        }

        /**
         * When the data set changes, this keeps each fragment at its URL's current index or drops
         * it with POSITION_NONE if the URL is gone. indexOf returns the first match, so with ["a",
         * "b", "a"] the fragment on the third page reports position 0.
         */
        @Override
        public int getItemPosition(Object object) {
            PhotoFragment f = (PhotoFragment) object;
            String photoUrl = f.getPhotoUrl();
            int index = photoUrls.indexOf(photoUrl);
            if (index >= 0) {
                return index;
            }
            return POSITION_NONE;
        }
    }
}
