package org.bridarix.android.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.bridarix.android.app.Data.GalleryImgData;

/**
 * Grid cells of a gallery: each image's thumb, loaded through Picasso.
 */
public class GalleryGridViewAdapter extends ArrayAdapter<GalleryImgData> {

    private Context context;
    private ArrayList<GalleryImgData> images;

    public GalleryGridViewAdapter(Context context, ArrayList<GalleryImgData> images) {
        super(context, 0, images);
        this.context = context;
        this.images = images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = (ImageView) convertView;
        if (image == null) {
            image = new ImageView(context);
            int size = (int) (100 * context.getResources().getDisplayMetrics().density);
            image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        Picasso.with(context)
                .load(images.get(position).getThumb())
                .placeholder(R.drawable.placeholder_loading)
                .error(R.drawable.placeholder_error)
                .into(image);
        return image;
    }
}
