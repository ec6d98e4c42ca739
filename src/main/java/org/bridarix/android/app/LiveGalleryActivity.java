package org.bridarix.android.app;

import android.content.Intent;

import java.util.ArrayList;

import org.bridarix.android.app.Data.LiveData;
import org.bridarix.android.app.datamodel.DataManager;

/**
 * Pages through the live photos in the order the News section shows them, opening on extra
 * "position"; each page shows the big picture and its content.
 */
public class LiveGalleryActivity extends GalleryActivity {

    private ArrayList<LiveData> live;

    @Override
    protected void loadPages(Intent intent) {
        live = DataManager.getInstance(this).live.getSortedItems();
    }

    @Override
    protected int pageCount() {
        return live.size();
    }

    @Override
    protected String pageImage(int position) {
        return live.get(position).getBigPicture();
    }

    @Override
    protected String pageText(int position) {
        return live.get(position).getContent();
    }
}
