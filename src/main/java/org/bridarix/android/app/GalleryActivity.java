package org.bridarix.android.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.bridarix.android.app.Data.GalleryImgData;

/**
 * Pages through the images of the gallery GalleryFragment.galleryData.get(extra "day"), opening on
 * extra "position"; each page shows the image and its title.
 */
public class GalleryActivity extends Activity {

    private ArrayList<GalleryImgData> images;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        ActionBar ab = getActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        loadPages(intent);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new ImagePagerAdapter());
        mViewPager.setCurrentItem(intent.getIntExtra("position", 0));
    }

    protected void loadPages(Intent intent) {
        images = GalleryFragment.galleryData.get(intent.getIntExtra("day", 0)).getImages();
    }

    protected int pageCount() {
        return images.size();
    }

    protected String pageImage(int position) {
        return images.get(position).getImage();
    }

    protected String pageText(int position) {
        return images.get(position).getTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(GalleryActivity.this).inflate(R.layout.gallery_page, container, false);
            Picasso.with(GalleryActivity.this)
                    .load(pageImage(position))
                    .placeholder(R.drawable.placeholder_loading)
                    .error(R.drawable.placeholder_error)
                    .into((ImageView) page.findViewById(R.id.imageView));
            ((TextView) page.findViewById(R.id.title)).setText(pageText(position));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
