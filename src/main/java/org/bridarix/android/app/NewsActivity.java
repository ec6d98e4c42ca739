/*
 * Shows one news item: its title, date and large header image come from the shared DataManager's
 * news list, and its HTML body is shown in a WebView. onCreate reads the list position and the
 * news ID from the launching intent and fills in the header fields. onResume then either asks the
 * DataManager for the body or shows it at once if it is already there. A local broadcast receiver,
 * registered only between onResume and onPause, redraws the header, shows the body or shows an
 * error text, depending on the broadcast's originator. The header image waits for the first layout
 * pass, which stores the frame width in mainFrameWidth, and CustomTransformation reads that width
 * to scale the bitmap.
 */
package org.bridarix.android.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import org.bridarix.android.app.Data.NewsData;
import org.bridarix.android.app.datamodel.DataManager;

public class NewsActivity extends Activity {
    private static final String TAG = NewsActivity.class.getSimpleName();

    DataManager dataManager;

    /**
     * Cached item taken from dataManager.news.items at the given position on the first
     * showSelectedNewsData call, and reused on every later call.
     */
    private NewsData news;

    private int position;
    private int newsID;
    /**
     * Written by the global layout listener in setHeaderImage and read by CustomTransformation, so
     * it holds the frame width before Picasso runs the transformation.
     */
    private int mainFrameWidth;

    private FrameLayout mainFrame;
    private FrameLayout headerFrame;

    private ImageView headerImage;
    private ProgressBar headerProgressBar;
    private TextView error_header;

    private TextView newsTitle;
    private TextView newsDateTime;
    private TextView error_content;
    private ProgressBar progressBarWebView;
    private WebView newsContentWebView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        dataManager = DataManager.getInstance(this);

        // set the layout
        setContentView(R.layout.activity_news);

        // initialize
        mainFrame = (FrameLayout) findViewById(R.id.mainFrame);
        headerFrame = (FrameLayout) findViewById(R.id.headerFrame);
        headerProgressBar = (ProgressBar) findViewById(R.id.headerProgressBar);
        error_header = (TextView) findViewById(R.id.error_header);
        headerImage = (ImageView)findViewById(R.id.headerImage);

        newsTitle = (TextView) findViewById(R.id.newsTitle);
        newsDateTime = (TextView) findViewById(R.id.newsDateTime);
        progressBarWebView = (ProgressBar) findViewById(R.id.progressBarWebView);
        error_content = (TextView) findViewById(R.id.error_content);
        newsContentWebView = (WebView) findViewById(R.id.newsContentWebView);

        newsContentWebView.setVerticalScrollBarEnabled(true);
        newsContentWebView.setHorizontalScrollBarEnabled(false);
        newsContentWebView.getSettings().setBuiltInZoomControls(false);
        newsContentWebView.getSettings().setAllowContentAccess(false);
        newsContentWebView.getSettings().setAllowFileAccess(false);
        // JavaScript is on, but content and file access are off, so the loaded HTML cannot read
        // local files or content providers.
        newsContentWebView.getSettings().setJavaScriptEnabled(true);
        newsContentWebView.setBackgroundColor(Color.TRANSPARENT);
        // Software rendering is used together with the transparent background.
        newsContentWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // customize the ActionBar
        ActionBar ab = getActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // get intent data
        Intent intent = getIntent();
        // Both extras default to 0 when absent. position indexes the cached news list, while
        // newsID keys the body request and the broadcast originator name.
        position = intent.getIntExtra("position", 0);
        newsID = intent.getIntExtra("newsID", 0);

        showSelectedNewsData();
    }

    private void showSelectedNewsData() {
        Log.i(TAG, "showSelectedNewsData");

        // news is null only on the first call. Later calls, triggered by the NEWS_CONTAINER
        // broadcast, reuse the cached item and only redraw it.
        if (news == null) {
            // fetch first time data
            news = dataManager.news.items.get(position);

            setData();
        } else {
            setData();
        }
    }

    private void setData() {
        newsTitle.setText(news.getTitle());
        newsDateTime.setText(news.getNiceDateTime());

        // The header progress bar becomes GONE once Picasso has succeeded or failed, so repeated
        // setData calls after that do not load the image again.
        if (headerProgressBar.getVisibility() != View.GONE) {
            setHeaderImage(news.getImageLarge());
        }
    }

    /**
     * Called when the body is already in the DataManager or when its content broadcast arrives. It
     * swaps the progress bar for the WebView only the first time, then loads the HTML.
     */
    private void showSelectedNewsContent() {
        // content available
        if (progressBarWebView.getVisibility() != View.GONE) {
            progressBarWebView.setVisibility(View.GONE);
            newsContentWebView.setVisibility(View.VISIBLE);
        }

        // for APIs 15 and 14
        if (Build.VERSION.SDK_INT < 16) {
            Log.i(TAG, "WebVIew in APi 15 and 14 - plain text");
            // Before API 16 the content is loaded as it is. The base URL lets relative links and
            // images in the content resolve against that site.
            newsContentWebView.loadDataWithBaseURL("http://www.festival.example/", news.getContent(), "text/html", "UTF-8", "");
        }

        // for APIs from 16 and above
        else {
            Log.i(TAG, "WebVIew in APi 16 and above Roboto Condensed");

            // From API 16 a web font stylesheet link and a body style (14px text, 18px line
            // height, weight 300) are put in front of the content.
            String htmlData = "<link href='http://fonts.googleapis.com/css?family=Roboto+Condensed:300italic,400,300,700&subset=latin,latin-ext' rel='stylesheet' type='text/css'>"
                    + "<style type='text/css'>"
                    + "body { font-family: 'Roboto Condensed'; font-size: 14px; line-height: 18px; color: #000000; font-weight: 300;"
                    + "}</style>"
                    + news.getContent();

            newsContentWebView.loadDataWithBaseURL("http://www.festival.example/", htmlData, "text/html", "UTF-8", "");
        }
    }


    /**
     * Load the header image once the width of the main frame is known
     */
    private void setHeaderImage(final String imageURL) {
        Log.i(TAG, "setHeaderImage --> image url: " + imageURL);

        // Get treeViewObserver for the main frame, then attach an OnGlobalLayoutListener to observe the bounds
        ViewTreeObserver viewTreeObserver = mainFrame.getViewTreeObserver();

        // check if the ViewTreeObserver is active before using OnGlobalLayoutListener
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.w(TAG, "View size available");

                    // The bounds are only needed once, so remove the listener using the method
                    // that fits the API level (removeOnGlobalLayoutListener exists from API 16)

                    if (Build.VERSION.SDK_INT < 16) {
                        Log.i(TAG, "GlobalLayoutListener removed pre API 16");
                        mainFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        Log.i(TAG, "GlobalLayoutListener removed => API 16");
                        mainFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // get the width of this ViewTree
                    mainFrameWidth = mainFrame.getWidth();

                    // Both callbacks hide the header progress bar. On error the header error text
                    // is also shown, which stops setData from loading again.
                    Picasso.with(getApplicationContext()).load(imageURL).transform(new CustomTransformation()).into(headerImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            if (headerProgressBar != null) {
                                headerProgressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError() {
                            if (error_header != null && headerProgressBar != null) {
                                headerProgressBar.setVisibility(View.GONE);
                                error_header.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        }
    } // end setHeaderImage()

    /**
     * CustomTransformation in order to resize the image
     */
    private class CustomTransformation implements Transformation {

        /**
         * Scales to the frame width and keeps the aspect ratio with integer math. For example, a
         * frame 1080 wide and a 800x600 source give 1080*600/800 = 810, so the output is 1080x810.
         * When a new bitmap is made, the source is recycled, as Picasso requires of a
         * transformation that returns a different bitmap. Its cache key includes the width, so
         * results for different widths are cached apart.
         */
        @Override public Bitmap transform(Bitmap source) {
            // get the original dimensions
            int sourceWidth = source.getWidth();
            Log.w(TAG, "thumbnail width: " + sourceWidth);

            int sourceHeight = source.getHeight();
            Log.w(TAG, "thumbnail height: " + sourceHeight);

            // set maintaining aspect ratio with the dimensions of the source
            int outputHeight = mainFrameWidth * sourceHeight / sourceWidth;
            // Resize image with fixed width, let height take over. This way we keep the aspect ratio.

            Log.w(TAG, "OUTPUT height: " + outputHeight + " width: " + mainFrameWidth);

            // The orientation check only logs and does not change the scaling.
            if (sourceWidth < sourceHeight) {
                Log.i(TAG, "portrait orientation");
            } else {
                Log.i(TAG, "landscape orientation");
            }

            Bitmap output = Bitmap.createScaledBitmap(source, mainFrameWidth, outputHeight, false);
            if (output != source) {
                source.recycle();
            }
            return output;
        }

        // return the key identifying this transformation
        @Override public String key() { return "transformation desiredWidth" + mainFrameWidth; }
    }  // end CustomTransformation class


    /**
     * Handle onOptionsItemSelected event
     *
     * @param item - The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to indicate that the menu action event has been consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up/Home button acts like Back. The event is still passed to the superclass
        // afterwards.
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // register the local broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(message, new IntentFilter("BridarixFreshDataAvailable"));

        // Checked on every resume. The body is requested only when the DataManager has none for
        // newsID, and its arrival is signalled by the NEWS_CONTENT_CONTAINER_<newsID> broadcast.
        if (!dataManager.news.contentExists(newsID))	 {
            Log.i(TAG, "fetch content");
            dataManager.news.getContent(newsID);
        } else {
            Log.i(TAG, "data already available");
            showSelectedNewsContent();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so broadcasts sent while the
        // activity is paused are not handled.
        Log.i(TAG, "onPause");

        // unregister the local broadcast
        LocalBroadcastManager.getInstance(this).unregisterReceiver(message);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState");
    }

    /**
     * A message receiver for the 'local' intents for this activity
     */
    private BroadcastReceiver message = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "INTENT RECEIVED: " + intent.toString());

            // Broadcasts without an originator extra are ignored. Only the three originator values
            // below cause any action.
            String intentOriginator = intent.getStringExtra("originator");
            if (null != intentOriginator) {
                Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);

                if (intentOriginator.equals("NEWS_CONTAINER")) {
                    Log.d(TAG, "... NEWS DATA WAS UPDATED");
                    showSelectedNewsData();
                }

                // did we get a NEWS_CONTENT data ok?
                else if (intentOriginator.equals("NEWS_CONTENT_CONTAINER_" + newsID)) {
                    Log.d(TAG, "NEWS DATA UPDATED");

                    // if we get a NEWS CONTENT update message, show the content
                    showSelectedNewsContent();
                }

                // did we get a NEWS ERROR message?
                else if (intentOriginator.equals("NEWS_CONTAINER_ERROR_NO_DATA")) {
                    Log.d(TAG, "NEWS DATA ERROR");
                    showErrorContentText();
                }
            }
        }
    };

    /**
     * Hides the loading views and shows the content error text.
     */
    private void showErrorContentText() {
        Log.i(TAG, "showErrorContentText()");

        // no content available
        if (progressBarWebView.getVisibility() != View.GONE) {
            // The progress bar is set INVISIBLE, not GONE. So if it was visible, the next check
            // still passes and the WebView is hidden too. If the bar was already GONE because
            // content had been shown, the WebView stays visible under the error text.
            progressBarWebView.setVisibility(View.INVISIBLE);
        }

        if (progressBarWebView.getVisibility() != View.GONE) {
            newsContentWebView.setVisibility(View.INVISIBLE);
        }
        error_content.setVisibility(View.VISIBLE);
    }
}
