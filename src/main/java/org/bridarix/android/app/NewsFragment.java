/*
 * Shows three feeds on one screen: a tweet pager that scrolls itself, a horizontal strip of live
 * photos and a vertical news list, all filled from containers held by the shared DataManager.
 * Fetches start from onResume (tweets and news), from the strip's first layout pass (live photos,
 * once its height is known) and from the error layer's refresh button. Results arrive later as
 * local broadcasts whose "originator" extra picks the view to refresh. The receiver is registered
 * in onResume and removed in onPause, so updates reach the views only while the fragment is
 * resumed. Each show method builds its adapter on first use and afterwards only asks it to redraw,
 * while onDestroyView clears the adapters so a new view hierarchy gets new ones.
 */
package org.bridarix.android.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

import org.bridarix.android.app.Data.LiveData;
import org.bridarix.android.app.Data.NewsData;
import org.bridarix.android.app.Data.TwittData;
import org.bridarix.android.app.datamodel.DataManager;

/**
 * Fragment showing the twitter feed, the live gallery and the news list.
 */
public class NewsFragment extends Fragment
{
    private final static String TAG = NewsFragment.class.getSimpleName();
    /**
     * Height of the live strip in pixels, read in the first global layout pass before that
     * callback starts the live fetch; HorizontalImageAdapter receives it when built and scales
     * every thumbnail to it.
     */
    int hListViewHeight;

    private DataManager dataManager; //data manager for handling with different containers

    // Views
    private ProgressBar pBarTwitter, pBarLiveGallery, pBarNews;
    private HListView mHListView;
    private AutoScrollViewPager twitterPager;
    private ListView newsListView;
    private LinearLayout error_layout;

    //adapters
    private HorizontalImageAdapter	adapterLive;
    /**
     * The adapter fields are null until the first show call for their feed and are set back to
     * null in onDestroyView; the show methods use that null to choose between building and
     * refreshing.
     */
    private TwitterAdapter adapterTwitter;
    private NewsAdapter adapterNews;

    //arrays
    private ArrayList<LiveData> liveData;
    /**
     * Lists taken from the containers when each adapter is built; the size log lines in the show
     * methods read them, and the news click handler reads its item ID from newsData.
     */
    private ArrayList<TwittData> twitterData;
    private ArrayList<NewsData> newsData;

    private ImageView error_refresh;

    //other
    private boolean isLiveFetchRunning = false;



    public void onAttach (Activity activity){
        super.onAttach(activity);
        Log.i(TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Obtained here, before onCreateView, because every listener set up there and every later
        // lifecycle method reaches the containers through this reference.
        dataManager = DataManager.getInstance(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        // paramerize ProgressBar
        pBarTwitter = (ProgressBar) rootView.findViewById(R.id.progressBarTwitter);

        pBarLiveGallery = (ProgressBar) rootView.findViewById(R.id.progressBarLiveGallery);

        pBarNews = (ProgressBar) rootView.findViewById(R.id.progressBarNews);

        // error layout
        error_layout = (LinearLayout) rootView.findViewById(R.id.error_layout);
        error_refresh = (ImageView) rootView.findViewById(R.id.error_refresh);

        // setup twitter pager
        twitterPager = (AutoScrollViewPager) rootView.findViewById(R.id.viewpager);
        twitterPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {}
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            // Asks for the next tweet page when the selected page is exactly ten before the end:
            // with 30 tweets, selecting page 20 calls getNextPage. Because the test is an
            // equality, only that one page triggers it, and nothing is requested offline.
            public void onPageSelected(int position) {

                Log.w(TAG, "Page: " + position);
                //check if I reached (twittArray size - 10) position
                if(dataManager.twitt.items.size() - 10 == position){

                    if(dataManager.isNetworkAvailable()){

                        dataManager.twitt.getNextPage();
                    }
                }
            }
        });

        //setup live gallery
        mHListView = (HListView) rootView.findViewById(R.id.hListView);

        // setup news listview
        newsListView = (ListView) rootView.findViewById(R.id.listView);

        //HORIZONTAL ListView CLICK LISTENER
        mHListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.w(TAG,"Position " + String.valueOf(position));

                //start new activity with correct image
                Intent i = new Intent(getActivity(), LiveGalleryActivity.class);
                // Only the tapped index travels in the intent; no image data is passed to
                // LiveGalleryActivity.
                i.putExtra("position", position);
                startActivity(i);

            }
        });

        //Live gallery listener
        mHListView.setOnScrollListener(new AbsHListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsHListView view,
                                             int scrollState) {
                Log.e(TAG + " onScrollStateChanged", "Position: " + scrollState);


            }

            // The gap totalItemCount - firstVisibleItem drives paging: at 10 a fetch starts and
            // isLiveFetchRunning blocks repeats while scroll events keep reporting that gap, and
            // at 11 the flag is cleared. Example: 30 items with first visible 20 gives 10, so a
            // fetch starts; once 10 more arrive the total is 40, scrolling on to first visible 29
            // clears the flag and 30 fetches again. Scrolling back from a gap of 10 to 11 also
            // clears it.
            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                Log.w(TAG + " onScroll", "Position 1: " + firstVisibleItem + " Position 2: " + visibleItemCount + " Position 3: " + totalItemCount);

                if((totalItemCount - firstVisibleItem) == 11){
                    Log.i(TAG, "update boolean - RESET");
                    isLiveFetchRunning = false;
                }

                if((totalItemCount - firstVisibleItem) == 10){
                    if(dataManager.isNetworkAvailable() && !isLiveFetchRunning) {
                        Log.i(TAG, "Live gallery - fetch next page request");
                        dataManager.live.fetchNextPage();
                        isLiveFetchRunning = true;
                    }
                }
            }

        });

        //Ensures that you can get view's height before starting to show live photos
        ViewTreeObserver vto = mHListView.getViewTreeObserver();

        // A view's height is zero until it has been laid out, so the live fetch and the first live
        // adapter wait for this callback.
        if (vto.isAlive()) {

            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                // The listener removes itself first, so this body runs on the first layout pass
                // only; API levels below 16 offer only the older, deprecated removal method, hence
                // the version check.
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {

                    // now you can get the view dimensions
                    Log.w(TAG, "View size available");

                    // remove the listener
                    if(Build.VERSION.SDK_INT < 16) {

                        Log.i(TAG,"GlobalLayoutListener removed pre API 16");
                        mHListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {

                        Log.i(TAG,"GlobalLayoutListener removed => API 16");
                        mHListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // Read after layout, so this is the measured height handed to
                    // HorizontalImageAdapter.
                    hListViewHeight = mHListView.getHeight();

                    // Nothing is drawn here when online; the strip is filled once the receiver
                    // gets a LIVE_CONTAINER broadcast.
                    if(dataManager.isNetworkAvailable()){

                        dataManager.live.fetchDataFromServer();

                    }else{

                        //we have no internet connection -> show old data or error screen

                        Log.i(TAG, "show old live gallery data");

                        if(dataManager.live != null){

                            if(dataManager.live.haveInitialData == true){
                                //we have no connection but we have some old data to print to user

                                showLiveImagesToUser();

                            }else{
                                //we have no connection and no data to show

                                Log.i(TAG, "live gallery container no net and no data");
                                showErrorLayout();
                            }

                        }else{

                            showErrorLayout();
                        }

                    }
                }
            });
        }

        // Without a network no fetch starts, and the error layer stays for another try.
        error_refresh.setOnClickListener(new View.OnClickListener() {
            // Starts all three fetches, the live one included, and shows every progress bar; the
            // views are filled later by the receiver. INVISIBLE keeps the error layer's space in
            // the layout, whereas showLiveImagesToUser uses GONE.
            @Override
            public void onClick(View v) {

                if(dataManager.isNetworkAvailable()){

                    //start fetching data
                    dataManager.twitt.fetchDataFromServer();
                    dataManager.news.fetchDataFromServer();
                    dataManager.live.fetchDataFromServer();

                    //show progress bars and hide error layer
                    pBarNews.setVisibility(View.VISIBLE);
                    pBarTwitter.setVisibility(View.VISIBLE);
                    pBarLiveGallery.setVisibility(View.VISIBLE);
                    error_layout.setVisibility(View.INVISIBLE);
                }

            }
        });

        return rootView;
    }

    /////////// JSON TO USER ////////////

    // put data from json into views

    private void showTwitterFeedToUser(){

        Log.i(TAG, "showTwitterFeedToUser");

        // The first call builds the adapter around the list returned by getSortedTwitt and
        // attaches it; later calls do not fetch the list again but only tell the existing adapter
        // to redraw from the list it already holds.
        if(adapterTwitter == null) {
            Log.i(TAG, "adapterTwitter == null");
            //array for Twitter
            twitterData = dataManager.twitt.getSortedTwitt();

            //setup Adapter
            adapterTwitter = new TwitterAdapter(getActivity(), twitterData);
            twitterPager.setAdapter(adapterTwitter);

        }else{
            Log.i(TAG, "adapterTwitter != null");
            adapterTwitter.notifyDataSetChanged();

        }

        pBarTwitter.setVisibility(View.GONE);
        // The pager advances every 8000 milliseconds; auto scroll is restarted on each call and
        // stopped in onPause.
        twitterPager.setInterval(8000);
        twitterPager.startAutoScroll();
        Log.w(TAG, "Twitt array size ------ " + twitterData.size());
    }

    private void showLiveImagesToUser(){

        Log.i(TAG, "showLiveImagesToUser");

        //hide error layout
        error_layout.setVisibility(View.GONE);

        if (adapterLive == null){

            Log.i(TAG, "adapterLive == null");
            //array for Live Gallery

            liveData = dataManager.live.getSortedItems();

            // hListViewHeight is copied into the adapter here, so a later change of the field does
            // not reach an adapter that is already built.
            adapterLive = new HorizontalImageAdapter(getActivity(), liveData, hListViewHeight);
            mHListView.setAdapter(adapterLive);

        }else{

            Log.i(TAG, "adapterLive != null");

            adapterLive.notifyDataSetChanged();

        }

        pBarLiveGallery.setVisibility(View.GONE);
        Log.w(TAG, "Live photo array size ------ " + liveData.size());


    }

    private void showNewsToUser(){

        Log.i(TAG, "showNewsToUser");

        // Same build-once rule as the tweet pager; the row click listener is attached only
        // together with the first adapter.
        if(adapterNews == null){

            Log.i(TAG, "adapterNews == null");
            //array for News

            newsData = dataManager.news.getSortedNews();

            adapterNews = new NewsAdapter(getActivity(), newsData);
            newsListView.setAdapter(adapterNews);

            newsListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

                    Log.w(TAG, "Novička: " + String.valueOf(position));

                    //start new activity with correct news item
                    Intent i = new Intent(getActivity(), NewsActivity.class);
                    i.putExtra("position", position);
                    // The ID is read from newsData, the same list the adapter draws, so position
                    // and ID refer to the same entry.
                    i.putExtra("newsID", newsData.get(position).getID());
                    startActivity(i);
                }
            });

        }else{

            Log.i(TAG, "adapterNews != null");
            adapterNews.notifyDataSetChanged();
        }

        pBarNews.setVisibility(View.GONE);
        Log.w(TAG, "News array size ------ " + newsData.size());
    }

    /**
     * Tweets and news are fetched on every resume, so returning to this tab refreshes them; the
     * live strip is fetched only from the layout callback and the refresh button.
     */
    public void onResume () {
        super.onResume();
        Log.i(TAG, "onResume");
        ((MainActivity) getActivity()).onSectionAttached(2);
        ((MainActivity) getActivity()).restoreActionBar();

        // Registered on each resume and unregistered in onPause, so only one registration exists
        // at a time and broadcasts sent while paused are not delivered here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(message, new IntentFilter("BridarixFreshDataAvailable"));

        //enable updating each time I switch tab
        if(dataManager.isNetworkAvailable()){

            //start fetching data
            dataManager.twitt.fetchDataFromServer();
            dataManager.news.fetchDataFromServer();

        }else{

            //we have no internet connection -> show old data or error screen

            Log.i(TAG, "show old tweet and news data");
            if (dataManager.twitt != null){

                if(dataManager.twitt.haveInitialData == true){
                    //we have no connection but we have some old data to print to user

                    showTwitterFeedToUser();

                }else{
                    //we have no connection and no data to show

                    Log.i(TAG, "twitt container no net and no data");
                    // showErrorTwitt and showErrorNews only write a log line, so offline with no
                    // cached tweets or news those views are left as they are; only a null tweet
                    // container brings up the shared error layer.
                    showErrorTwitt();
                }

                if(dataManager.news.haveInitialData == true){
                    //we have no connection but we have some old data to print to user

                    showNewsToUser();

                }else{
                    //we have no connection and no data to show

                    Log.i(TAG, "news container no net and no data");
                    showErrorNews();

                }

            }else{

                showErrorLayout();

            }
        }

    }

    // handles fresh data notifications from the containers
    private BroadcastReceiver message = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            //get debugging info
            Log.d(TAG, "INTENT RECEIVED: " + intent.toString());

            // The originator extra selects the view to refresh; an intent without it is ignored,
            // and an unknown value matches no branch.
            String intentOriginator = intent.getStringExtra("originator");

            if(intentOriginator != null){

                //debug
                Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);

                if(intentOriginator.equals("LIVE_CONTAINER")){

                    Log.d(TAG,"... LIVE DATA WAS UPDATED");
                    showLiveImagesToUser();

                }else if(intentOriginator.equals("LIVE_CONTAINER_ERROR_NO_DATA")){

                    Log.d(TAG,"... LIVE DATA ERROR");
                    //show error on screen
                    showErrorLayout();

                }else if(intentOriginator.equals("TWITT_CONTAINER")){

                    Log.d(TAG,"... TWITT DATA WAS UPDATED");
                    showTwitterFeedToUser();


                }else if(intentOriginator.equals("TWITT_CONTAINER_ERROR_NO_DATA")){

                    // The tweet and news error originators only log, unlike the live one, which
                    // brings up the shared error layer.
                    Log.d(TAG,"... TWITT DATA ERROR");

                }else if(intentOriginator.equals("NEWS_CONTAINER")){

                    Log.d(TAG,"... NEWS DATA WAS UPDATED");
                    showNewsToUser();

                }else if(intentOriginator.equals("NEWS_CONTAINER_ERROR_NO_DATA")){

                    Log.d(TAG,"... NEWS DATA ERROR");

                }
            }
        }};


    private void showErrorTwitt(){

        Log.i(TAG, "showErrorTwitt()");

    }

    private void showErrorLiveGallery(){

        Log.i(TAG, "showErrorLiveGallery()");


    }

    private void showErrorNews(){

        Log.i(TAG, "showErrorNews()");


    }

    public void onPause(){
        super.onPause();
        Log.i(TAG, "onPause");

        //stop autoscroll for twitter
        if(twitterPager != null){
            // Stopped so the pager does not keep turning pages while the fragment is paused;
            // showTwitterFeedToUser starts it again.
            twitterPager.stopAutoScroll();
        }

        // unregister receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(message);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.i(TAG, "onViewStateRestored");


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onSaveInstanceState");


    }

    @Override
    public void onDestroyView() {
        // Clearing the adapters makes each show method build a new adapter against the new views
        // after the view is recreated, rather than calling notifyDataSetChanged on adapters tied
        // to the destroyed views.
        super.onDestroyView();
        Log.i(TAG, "onDestroyView");

        //setup views
        mHListView = null;
        adapterLive = null;
        adapterTwitter = null;
        twitterPager = null;
        adapterNews = null;
        newsListView = null;

        //setup arrays
        liveData = null;
        twitterData = null;
        newsData = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        dataManager = null;
    }

    private void showErrorLayout () {
        Log.i(TAG, "showErrorLayout()");

        //hide progress bars
        pBarNews.setVisibility(View.INVISIBLE);
        pBarTwitter.setVisibility(View.INVISIBLE);
        pBarLiveGallery.setVisibility(View.INVISIBLE);

        //show error layout
        error_layout.setVisibility(View.VISIBLE);
    }

    ////////////////////////////////////////////////////////////////////
    /////////////// ADAPTERS ////////////////
    ////////////////////////////////////////////////////////////////////

    /////////////////// NEWS /////////////////////////
    private class NewsAdapter extends ArrayAdapter<NewsData> {
        Context context;
        ArrayList<NewsData> news;

        public NewsAdapter(Context context, ArrayList<NewsData> news) {

            // The same list goes to ArrayAdapter and into the news field, so the count from the
            // superclass and the rows drawn in getView come from one list.
            super(context, R.layout.news_listview_item, news);

            this.context = context;
            this.news = news;
        }

        /**
         * Rows reuse the convertView when one is given. Picasso loads each row's image with a
         * loading placeholder and an error drawable, and because it binds the request to the
         * ImageView, a recycled row drops the load started for its earlier item.
         */
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(view == null){
                view = inflater.inflate(R.layout.news_listview_item, parent, false);
            }

            ImageView image = (ImageView) view.findViewById(R.id.imageView);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView datetime = (TextView) view.findViewById(R.id.datetime);
            TextView shortcontent = (TextView) view.findViewById(R.id.shortcontent);

            title.setText(news.get(position).getTitle());
            datetime.setText(news.get(position).getNiceDateTime());
            shortcontent.setText(news.get(position).getLead());

            Picasso.with(context).load(news.get(position).getImage())
                    .placeholder(R.drawable.placeholder_loading)
                    .error(R.drawable.placeholder_error)
                    .into(image);

            return view;
        }

    }

    /////////////////// TWITTER /////////////////////////
    private class TwitterAdapter extends PagerAdapter {
        Context context;
        ArrayList<TwittData> tweets;

        public TwitterAdapter(Context context, ArrayList<TwittData> tweets) {

            this.context = context;
            this.tweets = tweets;
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated tweet_item root as the page's object.
            return view == object;
        }

        /**
         * Pages are keyed by their own root view, so the object returned by instantiateItem can be
         * removed from the container directly.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // The count is read from the held list on each call.
            return tweets.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without attaching, so inflate returns the page root itself; it is added to
            // the container by hand just after and returned as the page key.
            View itemView = inflater.inflate(R.layout.tweet_item, container, false);

            container.addView(itemView);

            //declare views
            ImageView image = (ImageView) itemView.findViewById(R.id.imageView);
            TextView username = (TextView) itemView.findViewById(R.id.username);
            TextView userscreenname = (TextView) itemView.findViewById(R.id.userscreenname);
            TextView tweetcontent = (TextView) itemView.findViewById(R.id.tweetcontent);
            TextView datetime = (TextView) itemView.findViewById(R.id.datetime);

            //put content
            username.setText(tweets.get(position).getName());
            // The screen name is shown with a full-width at sign in front.
            userscreenname.setText("＠" + tweets.get(position).getScreen_name());
            tweetcontent.setText(tweets.get(position).getContent());
            datetime.setText(tweets.get(position).getTime());

            Picasso.with(context).load(tweets.get(position).getProfile_image_url())
                    .placeholder(R.drawable.placeholder_loading)
                    .error(R.drawable.placeholder_error)
                    .into(image);

            return itemView;
        }
    }

    /////////////////// Horizontal LiveGallery /////////////////////////
    private class HorizontalImageAdapter extends ArrayAdapter<LiveData> {
        Context context;
        ArrayList<LiveData> images;
        /**
         * Fixed at construction; it sets the output height of every thumbnail and is part of the
         * transformation key.
         */
        int viewHeight;

        public HorizontalImageAdapter(Context context, ArrayList<LiveData> images, int viewHeight) {

            super(context, R.layout.horizontal_image, images);

            this.context = context;
            this.images = images;
            this.viewHeight = viewHeight;

        }

        /**
         * Each item's ID is the hashCode of its LiveData, and hasStableIds declares that these IDs
         * stay fixed for an item.
         */
        @Override
        public long getItemId(int position){

            return getItem(position).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Positions 0, 3, 6 share one type and 1, 4, 7 another; every type inflates the same
         * layout, so the split only keeps three separate recycling pools.
         */
        @Override
        public int getItemViewType(int position) {
            return position % 3;
        }

        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (view == null)
                view = inflater.inflate(R.layout.horizontal_image, parent, false);

            //CUSTOM RESIZING TRANSFORMATION - SCALE TO VIEW HEIGHT, KEEP ASPECT RATIO
            Transformation transformation = new Transformation() {

                @Override
                public Bitmap transform(Bitmap source) {
                    // scale the image so that its height matches the list view height

                    int targetWidth = source.getWidth();

                    Log.w(TAG, "thumbnail width: " + targetWidth);

                    int targetHeight = source.getHeight();

                    Log.w(TAG, "thumbnail height: " + targetHeight);

                    // Width is scaled by the same factor as height and multiplied before dividing
                    // to keep integer precision. With viewHeight 300, a 400 by 200 thumbnail gives
                    // 300 * 400 / 200 = 600, so a 600 by 300 bitmap, and a 200 by 400 thumbnail
                    // gives 150 by 300.
                    int outWidth = viewHeight * targetWidth /targetHeight;

                    Log.w(TAG, "OUTPUT height: " + viewHeight + " width: " + outWidth);

                    // The portrait and landscape branches only log; both go through the same
                    // scaling below.
                    if(targetWidth < targetHeight){

                        //portrait format
                        Log.i(TAG,"portrait orientation");

                    }else{

                        //landscape format
                        Log.i(TAG,"landscape orientation");

                    }

                    // create scaled bitmap
                    Bitmap result = Bitmap.createScaledBitmap(source, outWidth, viewHeight, false);

                    // Picasso expects a transformation that returns a new bitmap to recycle its
                    // source; createScaledBitmap returns the source itself when the size is
                    // unchanged, and that bitmap must not be recycled.
                    if (result != source) {
                        // Same bitmap is returned if sizes are the same
                        source.recycle();
                    }
                    return result;
                }

                @Override
                public String key() {
                    // Picasso adds this key to its cache key; viewHeight keeps results made for
                    // different list heights apart.
                    return "transformation desiredWidth" + viewHeight;
                }
            };

            ImageView image = (ImageView) view.findViewById(R.id.imageView);

            // Thumbnails get an error drawable but no loading placeholder, and the callback does
            // nothing on either success or error.
            Picasso.with(context).load(images.get(position).getThumbnail())
                    .error(R.drawable.placeholder_error_horrizontal_image)
                    .transform(transformation)
                    .into(image, new Callback() {
                        @Override
                        public void onSuccess() {

                        }
                        @Override
                        public void onError() {

                        }
                    });


            return view;
        }

    }

}
