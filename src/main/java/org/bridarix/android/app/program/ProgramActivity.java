package org.bridarix.android.app.program;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.bridarix.android.app.Data.EventData;
import org.bridarix.android.app.GalleryGridViewAdapter;
import org.bridarix.android.app.R;
import org.bridarix.android.app.datamodel.DataManager;

/**
 * Detail of the event with extra "eventID": image, title, time, venue, genre, fee, lead, YouTube
 * link, content and gallery, with the favourite star.
 */
public class ProgramActivity extends Activity {

    private static final String TAG = ProgramActivity.class.getSimpleName();

    private DataManager dataManager;
    private EventData event;
    private int eventID;

    private ImageView favouriteImage;
    private WebView contentWebView;
    private ProgressBar progressBar;
    private GridView galleryGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = DataManager.getInstance(this);
        setContentView(R.layout.activity_program);

        ActionBar ab = getActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        eventID = getIntent().getIntExtra("eventID", 0);
        event = dataManager.events.eventWithId(eventID);

        favouriteImage = (ImageView) findViewById(R.id.imageView2);
        contentWebView = (WebView) findViewById(R.id.contentWebView);
        contentWebView.setBackgroundColor(Color.TRANSPARENT);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        galleryGrid = (GridView) findViewById(R.id.gridView);

        Picasso.with(this)
                .load(event.getBigImageURL())
                .placeholder(R.drawable.placeholder_loading)
                .error(R.drawable.placeholder_error)
                .into((ImageView) findViewById(R.id.imageView));
        ((TextView) findViewById(R.id.title)).setText(event.getTitle());
        ((TextView) findViewById(R.id.datetime)).setText(event.getNiceEventTime());
        ((TextView) findViewById(R.id.subtitle)).setText(event.getVenue());
        ((TextView) findViewById(R.id.textView5)).setText(event.getGenre());
        ((TextView) findViewById(R.id.textView4)).setText(event.getFee());
        ((TextView) findViewById(R.id.shortcontent)).setText(event.getShortDesc());
        String youtube = event.getYoutubeLink();
        if (youtube != null && !youtube.isEmpty()) {
            TextView link = (TextView) findViewById(R.id.textView6);
            link.setText(youtube);
            link.setVisibility(View.VISIBLE);
        }

        showFavourite();
        favouriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!event.isFavourite()) {
                    Toast.makeText(ProgramActivity.this, "Dogodek dodan med priljubljene. Obve\u0161\u010deni boste 3 ure pred za\u010detkom dogodka.", Toast.LENGTH_SHORT).show();
                    dataManager.events.addToFavourites(event);
                } else {
                    Toast.makeText(ProgramActivity.this, "Dogodek odstranjen iz priljubljenih.", Toast.LENGTH_SHORT).show();
                    dataManager.events.removeFromFavourites(event);
                }
                showFavourite();
            }
        });
    }

    private void showFavourite() {
        favouriteImage.setImageResource(event.isFavourite() ? R.drawable.ic_zvezdica_polna : R.drawable.ic_zvezdica_prazna);
    }

    private void showContent() {
        progressBar.setVisibility(View.GONE);
        contentWebView.loadDataWithBaseURL("http://www.festival.example/", event.getContent(), "text/html", "UTF-8", "");
    }

    private void showGallery() {
        galleryGrid.setAdapter(new GalleryGridViewAdapter(this, event.getGallery()));
        galleryGrid.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(message, new IntentFilter("BridarixFreshDataAvailable"));
        if (!dataManager.events.contentExists(eventID)) {
            dataManager.events.getContent(eventID);
        } else {
            showContent();
        }
        if (event.galleryExists()) {
            dataManager.events.getGallery(event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver message = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentOriginator = intent.getStringExtra("originator");
            Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);
            if (("EVENT_CONTENT_CONTAINER_" + eventID).equals(intentOriginator)) {
                showContent();
            } else if (("EVENT_CONTAINER_GALLERY ID=" + eventID).equals(intentOriginator)) {
                showGallery();
            } else if ("EVENT_CONTAINER_ERROR_NO_DATA".equals(intentOriginator)) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };
}
