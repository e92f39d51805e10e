/*
 * Shows a merchant explore screen with a category row, a list of nearby stores, an auto-sliding
 * banner and a search box. onCreateView binds the views and calls loadLocationAndStores. That
 * method checks the network and location, sets latitude and longitude, and starts
 * CategoryLoadTask. The task's onPostExecute starts StoreLoadTask only when categories parsed, so
 * stores load after categories. Both tasks fetch JSON over HTTP on a background thread into the
 * static categoryList and storeList, then bind adapters and click listeners on the UI thread. A
 * search and a return from GPS settings both rerun this chain, with isSearching, searchKeyword,
 * fromIndex and toIndex shaping the store request.
 */
package com.ixririx.ioicommunity.merchant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.merchant.data.model.CategoryInfo;
import core.merchant.data.model.StoreInfo;

/**
 * A simple {@link Fragment} subclass.
 */
public class ExploreFragment extends Fragment {

    /**
     * Result of the latest checkNetwork call; only loadLocationAndStores reads it.
     */
    private Boolean networkAvailable;
    private com.ixririx.ioicommunity.merchant.NetworkChecker mNetworkChecker;
    private LinearLayout progressLayout;
    DialogHelper dialogHelper = new DialogHelper();
    /**
     * Replaced by a new list in each onCreateView; loadStores clears and refills it, StoreLoadTask
     * hands it to a new adapter, and store clicks index into it by position.
     */
    public static ArrayList<StoreInfo> storeList;
    /**
     * Replaced in onCreateView, refilled by loadCategories, and indexed by position when a
     * category is clicked.
     */
    public static ArrayList<CategoryInfo> categoryList;


    /**
     * Set to true when a load-more request comes back with storeStatus "null".
     */
    private Boolean noStoresFound;
    /**
     * Start at the default coordinates; loadLocationAndStores and onActivityResult overwrite them
     * with GPS values, or reset them to the same defaults when permission is denied. They go into
     * the store query string.
     */
    public double latitude = 3.053396, longitude = 101.638271;
    /**
     * Sent as the from and to parameters of the store request. Each load-more adds 5 to toIndex
     * and fromIndex stays 0, so every page refetches the whole range, e.g. 0..200 and then 0..205.
     */
    public int fromIndex = 0,toIndex = 200;
    private RecyclerView storeRecyclerView;
    private RecyclerView categoryRecyclerView;

    private StoreFragmentAdapter storeAdapter;
    private CategoryAdapter categoryAdapter;

    private RelativeLayout bannerFrame;
    private ViewPager bannerPager;
    private TabLayout tabLayout;

    private ImageView bannerImage;
    private ProgressBar loadingBar;
    private NestedScrollView scrollView;

    private Handler sliderHandler;
    private Runnable sliderRunnable;

    private LinearLayoutManager storeLayoutManager;
    private GridLayoutManager categoryLayoutManager;
    public View rootView;

    /**
     * lastStoreId is the store_id of the last store in the latest response. previousLastStoreId
     * copies it when a page load starts, so equal values mean no new store arrived. storeStatus is
     * "notnull" after a Stores response and "null" after an id response, and it keeps its old
     * value if parsing fails.
     */
    private String searchKeyword, lastStoreId, previousLastStoreId,storeStatus;

    private ImageButton backButton,locationButton;
    private EditText searchInput;

    /**
     * isSearching adds the search parameter to the store request, and is set by the search box.
     */
    private Boolean isSearching = false;
    /**
     * Set true after the first category response whose key is "category", and never reset in this
     * class.
     */
    private Boolean categoriesLoaded = false;
    /**
     * Tells StoreLoadTask whether to run as a page load or a full load, and gates paging in the
     * scroll listener.
     */
    private Boolean isLoadingMore = false;
    private Boolean isFirstLoad = true;

    /**
     * Drawables shown by ImagePagerAdapter; the array length sets the page count and the point
     * where the auto-slide wraps.
     */
    private int[] bannerImages = new int[]{
            R.drawable.carousel1,
            R.drawable.carousel2,
            R.drawable.carousel3
    };

    /**
     * Created in loadLocationAndStores only when the network is up. onActivityResult reads it, so
     * it is null there if that path never ran; the resulting NullPointerException is caught.
     */
    private com.ixririx.ioicommunity.merchant.GpsLocationService mLocationService;

    /**
     * Empty public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public ExploreFragment() {

    }

    /**
     * Builds a fresh NetworkChecker on each call and returns its isConnected result.
     */
    private boolean checkNetwork()
    {
        mNetworkChecker = new NetworkChecker(getActivity());

        if (mNetworkChecker.isConnected())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Starts a full reload. With no network it shows a dialog and loads nothing. With GPS off it
     * shows the settings dialog and sets the default coordinates, but starts no task; loading
     * resumes from onActivityResult. Otherwise it takes the coordinates from the service, or the
     * defaults, then starts CategoryLoadTask.
     */
    private void loadLocationAndStores()
    {
        networkAvailable = checkNetwork();

        if (networkAvailable)
        {
            mLocationService = new GpsLocationService(getActivity());

            if (mLocationService.isLocationEnabled())
            {
                // A NullPointerException or NumberFormatException raised in this block is
                // swallowed. If it is thrown before the execute call, no categories or stores
                // load.
                try
                {
                    // Both coarse and fine permission must be granted. If either is missing, the
                    // user is told and loading still goes ahead with the default coordinates.
                    int coarsePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
                    int finePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

                    if (coarsePermission == PackageManager.PERMISSION_GRANTED && finePermission == PackageManager.PERMISSION_GRANTED)
                    {
                        latitude = mLocationService.getLatitude();
                        longitude = mLocationService.getLongitude();
                    }
                    else
                    {
                        dialogHelper.showDialog(getActivity(), "Unable to determine your location", "Please allow location permission in app settings and restart i-Merchant app.", false);
                        latitude = 3.053396;
                        longitude = 101.638271;
                    }

                    Log.d("ExploreFragment", "LAT: " + latitude + " LNG: " + longitude);
                    CategoryLoadTask categoryLoadTask = new CategoryLoadTask();
                    categoryLoadTask.execute();
                }
                catch (NullPointerException ex)
                {

                }
                catch (NumberFormatException ex)
                {

                }
            }
            else
            {
                // The Settings button in this dialog uses request code 1, which onActivityResult
                // handles to continue loading.
                showGpsDialog();
                latitude = 3.053396;
                longitude = 101.638271;
            }
        }
        else
        {
            dialogHelper.showDialog(getActivity(), getString(R.string.lost_connection_to_host), getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Runs loadCategories off the main thread. onPostExecute then binds the results on the UI
     * thread.
     */
    public class CategoryLoadTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params)
        {
            loadCategories();
            return null;
        }
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Skips all view work if the fragment was detached while the request was running.
            if (isAdded())
            {
                // On success, chains the store load. On failure, it hides the spinner, because no
                // store load will follow to hide it.
                if (categoriesLoaded.equals(true))
                {
                    StoreLoadTask storeLoadTask = new StoreLoadTask();
                    storeLoadTask.execute();

                    categoryAdapter = new CategoryAdapter(getActivity(), categoryList);
                    categoryRecyclerView.setAdapter((categoryAdapter));

                    /*This is used to detect on which category item clicked*/
                    categoryRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), storeRecyclerView, new RecyclerItemClickListener.ItemClickListener() {
                        @Override
                        public void onItemClick(View view, int pos) {

                            // The click position indexes categoryList, so the adapter must keep
                            // the list's order. The extras carry the category fields to
                            // ActivityCategoryStore.
                            final CategoryInfo category = categoryList.get(pos);
                            Intent intent=new Intent(getActivity() , ActivityCategoryStore.class);
                            intent.putExtra("categorytype",category.getType());
                            intent.putExtra("catname", category.getName());
                            intent.putExtra("catimage", category.getImage());
                            intent.putExtra("catid", category.getCategoryId());
                            startActivity(intent);

                        }

                        @Override
                        public void onItemLongClick(View view, int position) {
                        }
                    }));
                }
                else
                {
                    progressLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches stores through loadStores. isLoadingMore picks the mode: a page load uses the bottom
     * loadingBar, and a full load uses the progressLayout overlay.
     */
    public class StoreLoadTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params)
        {
            loadStores();
            return null;
        }
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A page load relies on the loadingBar, which the scroll listener already made
            // visible.
            if (isLoadingMore.equals(false)) {
                progressLayout.setVisibility(View.VISIBLE);
            }
            // Stops the banner auto-slide while loading; onPostExecute posts it again after 6
            // seconds.
            if(sliderHandler != null ){
                sliderHandler.removeCallbacks(sliderRunnable);
            }
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (isAdded())
            {
                // Page branch: hides the bar and clears the flag. A "null" status means the server
                // answered with an id object instead of a Stores array.
                if (isLoadingMore.equals(true))
                {
                    loadingBar.setVisibility(View.GONE);
                    isLoadingMore = false;

                    if ("null".equals(storeStatus))
                    {
                        noStoresFound = true;
                    }
                }
                else
                {
                    progressLayout.setVisibility(View.GONE);

                    // Full-load branch: the banner is shown only when stores arrived.
                    // startAutoSlide builds a new handler and runnable without posting them; the
                    // post happens further down.
                    if ("notnull".equals(storeStatus))
                    {
                        bannerFrame.setVisibility(View.VISIBLE);

                        startAutoSlide(bannerImages.length);
                        if (isFirstLoad.equals(true)){
                            isFirstLoad = false;
                        }
                        /*This is used to detect on which item clicked*/
                        storeRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), storeRecyclerView, new RecyclerItemClickListener.ItemClickListener() {
                            @Override
                            public void onItemClick(View view, int pos) {
                                // The click position indexes storeList. Joining with "" turns the
                                // id, name and distance into Strings.
                                final StoreInfo storeInfo = storeList.get(pos);
                                Intent intent = new Intent(getActivity(), ActivityStoreDetails.class);
                                intent.putExtra("storeid", "" + storeInfo.getStoreId());
                                intent.putExtra("name",""+storeInfo.getName());
                                intent.putExtra("rating",storeInfo.getRating());
                                intent.putExtra("distance",""+storeInfo.getDistance());
                                startActivity(intent);
                            }
                            @Override
                            public void onItemLongClick(View view, int position) {
                            }
                        }));
                    }
                    else
                    {
                        bannerFrame.setVisibility(View.INVISIBLE);
                    }
                }
                // Restarts the slide 6000 ms later. Before the first successful full load,
                // sliderHandler is null and nothing is posted.
                if (sliderHandler != null) {
                    sliderHandler.postDelayed(sliderRunnable, 6000);
                }
                // The adapter is rebuilt after every load, whether full or page, because
                // loadStores refills the list from scratch. After an "id" response, the list holds
                // a single StoreInfo with only its id set.
                storeAdapter = new StoreFragmentAdapter(getActivity(), storeList);
                storeRecyclerView.setAdapter(storeAdapter);
                storeAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the activity's decor view, so no reference
     * to the focused field is needed.
     */
    private void hideKeyboard() {

        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    private void setupBanner() {

        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(getActivity());
        bannerPager.setAdapter(imagePagerAdapter);
        // Passing true for autoRefresh makes the tab dots follow adapter changes.
        tabLayout.setupWithViewPager(bannerPager,true);
    }

    /**
     * Supplies one page for each entry in bannerImages, each inflated from the image_pager layout.
     */
    class ImagePagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;

        public ImagePagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return bannerImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The cast requires the root of image_pager to be a RelativeLayout; destroyItem makes
            // the same cast.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup parent, int position) {

            View itemView = inflater.inflate(R.layout.image_pager, parent, false);

            // The field is overwritten on each instantiation, so it holds the image view of the
            // most recently created page.
            bannerImage = (ImageView) itemView.findViewById(R.id.imagePager);
            bannerImage.setImageResource(bannerImages[position]);
            // The page view is both added to the parent and returned as the page key, which
            // isViewFromObject compares by identity.
            parent.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Runs on StoreLoadTask's background thread. It builds the nearbystore.php URL from the
     * coordinates and range, plus a URL-encoded search term when searching. For example, lat=1.5,
     * long=2.5, from 0, to 200 and keyword "tea shop" give
     * "...?lat=1.5&long=2.5&from=0&to=200&search=tea+shop". Any failure is logged; the list stays
     * empty or partly filled, and storeStatus may keep its old value.
     */
    public void loadStores() {
        try {
            // Clearing first makes each call replace the contents rather than append.
            storeList.clear();
            URL url ;
            String current = "";
            if (isSearching== false) {
                url = new URL(CommonUtilities.merchantUrl + "/rest/nearbystore.php?lat=" + latitude + "&long=" + longitude + "&from=" + fromIndex + "&to=" + toIndex);
            } else {
                url = new URL(CommonUtilities.merchantUrl + "/rest/nearbystore.php?lat=" + latitude + "&long=" + longitude + "&from=" + fromIndex + "&to=" + toIndex + "&search=" + URLEncoder.encode(searchKeyword, "UTF-8"));
            }
            Log.d("URL",""+url);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            InputStream in = urlConnection.getInputStream();
            Log.d("input",""+in);

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder stringBuilder = new StringBuilder();


            String line = null;
            // readLine drops line terminators, so the body is joined without newlines; JSON parses
            // the same either way.
            while ((line = reader.readLine()) != null)
            {
                stringBuilder.append(line);
            }
            String loadres = stringBuilder.toString();
            Log.d("URL", "" + loadres);

            JSONObject jobjmain = new JSONObject(loadres);
            Log.d("URL1", "" + jobjmain);

            // The loop leaves current holding the last key returned. For a one-key body such as
            // {"Stores":[...]}, current is "Stores"; with several keys, only the last one decides
            // the branch.
            Iterator iterator = jobjmain.keys();
            while(iterator.hasNext()){
                current = (String)iterator.next();
                Log.d("currentkey",""+current);
            }

            if(current.equals("Stores")) {
                // storeStatus is set before parsing. An empty array makes getJSONObject(-1) throw
                // a JSONException, which leaves "notnull" with an empty list.
                storeStatus = "notnull";
                JSONArray storeArray = jobjmain.getJSONArray("Stores");
                Log.d("URL1", ""+storeArray);
                JSONObject lastObject = storeArray.getJSONObject(storeArray.length()-1);
                // The scroll listener compares this id against the previous page's id to detect
                // the end of the data.
                lastStoreId = lastObject.getString("store_id");

                for (int j = 0; j < storeArray.length(); j++) {
                    JSONObject storeObject = storeArray.getJSONObject(j);
                    final StoreInfo storeInfo = new StoreInfo();

                    // Each getString throws if its key is missing, which abandons the rest of the
                    // array; stores parsed before that stay in the list.
                    storeInfo.setStoreId(storeObject.getString("store_id"));
                    storeInfo.setStoreLogo(storeObject.getString("storelogo"));
                    storeInfo.setName(storeObject.getString("name"));
                    storeInfo.setAddress(storeObject.getString("address"));
                    storeInfo.setDistance(storeObject.getString("distance"));
                    storeInfo.setLatitude(storeObject.getString("latitude"));
                    storeInfo.setLongitude(storeObject.getString("longitude"));
                    storeInfo.setFeatured(storeObject.getString("featured"));
                    storeInfo.setOverall(storeObject.getString("overall"));
                    storeInfo.setThumbnail(storeObject.getString("thumbnail"));

                    String storeid = storeObject.getString("store_id");
                    String name = storeObject.getString("name");

                    Log.d("name",""+storeid);
                    Log.d("name",""+name);

                    storeList.add(storeInfo);
                }
            }

            else if(current.equals("id")){
                // An "id" key means no store array came back. The status becomes "null" and the
                // list gets a single StoreInfo holding only that id.
                storeStatus = "null";
                JSONObject storeObject = jobjmain.getJSONObject("id");
                final StoreInfo storeInfo = new StoreInfo();

                storeInfo.setStoreId(storeObject.getString("id"));
                storeList.add(storeInfo);
            }

        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            e.getMessage();

        }
        catch (IOException e) {
            e.printStackTrace();
            e.getMessage();
        }
        catch (JSONException e) {
            e.printStackTrace();
            e.getMessage();
        }
        catch (NullPointerException e) {
            e.getMessage();
        }
    }

    /**
     * Uses the same fetch and parse pattern on CategoryLoadTask's thread. It sets categoriesLoaded
     * only when the last key is "category", so any failure leaves the flag unchanged.
     */
    public void loadCategories() {
        try {

            categoryList.clear();
            URL url ;
            String current = "";
            url = new URL(CommonUtilities.merchantUrl + "/rest/category.php?" + "action=category");

            Log.d("URL",""+url);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            InputStream in = urlConnection.getInputStream();
            Log.d("input",""+in);

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder stringBuilder = new StringBuilder();


            String line = null;
            while ((line = reader.readLine()) != null)
            {
                stringBuilder.append(line);
            }
            String loadres = stringBuilder.toString();
            Log.d("URL", "" + loadres);

            JSONObject jobjmain = new JSONObject(loadres);
            Log.d("URL1", "" + jobjmain);

            Iterator iterator = jobjmain.keys();
            while(iterator.hasNext()){
                current = (String)iterator.next();
                Log.d("currentkey",""+current);
            }

            if(current.equals("category")) {
                // The flag is set before the entries are parsed, so a JSONException partway
                // through still leaves it true with a partial list.
                categoriesLoaded = true;
                JSONArray storeArray = jobjmain.getJSONArray("category");

                for (int j = 0; j < storeArray.length(); j++) {
                    JSONObject storeObject = storeArray.getJSONObject(j);

                    final CategoryInfo categoryInfo = new CategoryInfo();
                    categoryInfo.setName(storeObject.getString("name"));
                    categoryInfo.setImage(storeObject.getString("image"));
                    categoryInfo.setType(storeObject.getString("type"));
                    categoryInfo.setCategoryId(storeObject.getString("category_id"));

                    categoryList.add(categoryInfo);

                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            e.getMessage();

        }
        catch (IOException e) {
            e.printStackTrace();
            e.getMessage();
        }
        catch (JSONException e) {
            e.printStackTrace();
            e.getMessage();
        }
        catch (NullPointerException e) {
            e.getMessage();
        }
    }

    /**
     * Settings opens the system location settings with request code 1, which onActivityResult
     * matches. Cancel only closes the dialog, so nothing loads.
     */
    public void showGpsDialog()
    {
        AlertDialog.Builder gpsDialog = new AlertDialog.Builder(getActivity());
        gpsDialog.setTitle("GPS is settings");
        gpsDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        gpsDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent,1);
            }
        });
        gpsDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        gpsDialog.show();
    }
    /**
     * Builds the handler and runnable but does not post them; the caller posts. Each run advances
     * one page with smooth scrolling, jumps back to 0 at the last index, and reposts itself after
     * 6000 ms. With bannerSize 3, pages go 0, 1, 2, 0.
     */
    public void startAutoSlide(final int bannerSize){

        sliderHandler = new Handler();
        sliderRunnable = new Runnable() {
            @Override
            public void run() {

                if (bannerPager.getCurrentItem() == bannerSize - 1) {

                    bannerPager.setCurrentItem(0);

                } else {

                    bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1, true);
                }
                sliderHandler.postDelayed(sliderRunnable, 6000);
            }
        };

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment contributes items to the options menu.
        setHasOptionsMenu(true);
    }

    /**
     * Walks the view tree recursively. Each view that is not an EditText gets a listener that
     * hides the keyboard on touch, replacing any touch listener it already had. Returning false
     * leaves the event unconsumed, so normal touch handling continues.
     */
    private void setupKeyboardDismiss(View view) {

        //Set up touch listener for non-text box views to hide keyboard when clicked outside Edit Text
        if(!(view instanceof EditText)){

            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    hideKeyboard();
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupKeyboardDismiss(innerView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Both lists are created below, before loadLocationAndStores, because the tasks clear and
        // fill them. onPostExecute cannot run until this method returns on the UI thread, so the
        // layout managers set later are in place before adapters bind.
        View viewRoot = rootView = inflater.inflate(R.layout.fragment_explore, container, false);

        progressLayout = (LinearLayout) rootView.findViewById(R.id.progressSpinner);

        storeRecyclerView = (RecyclerView) rootView.findViewById(R.id.list_detail);
        categoryRecyclerView = (RecyclerView) rootView.findViewById(R.id.grid_detail);

        bannerFrame = rootView.findViewById(R.id.topImageFrame);
        bannerPager = rootView.findViewById(R.id.topImagePager);
        tabLayout = rootView.findViewById(R.id.tab_layout);

        loadingBar = rootView.findViewById(R.id.progress_bar);
        scrollView = rootView.findViewById(R.id.main);
        searchInput  = rootView.findViewById(R.id.edt_input_search);
        backButton = rootView.findViewById(R.id.img_navigate_back);
        locationButton = rootView.findViewById(R.id.img_location);

        searchInput.setHint(getResources().getString(R.string.txt_search_i_merchants));

        storeRecyclerView.setNestedScrollingEnabled(false);
        categoryRecyclerView.setNestedScrollingEnabled(false);

        storeRecyclerView.setHasFixedSize(true);
        categoryRecyclerView.setHasFixedSize(true);
        // This mode applies to the whole activity window, not just this fragment.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setupKeyboardDismiss(rootView.findViewById(R.id.main));
        storeList= new ArrayList<>();
        categoryList= new ArrayList<>();

        /*get current location*/
        loadLocationAndStores();
        setupBanner();

        /* add search listener */
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                // Reacts only to the search action. An empty keyword turns search mode off, then
                // the full chain reloads, categories included. toIndex keeps any growth from
                // earlier paging.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    searchKeyword = view.getText().toString();

                    if (searchKeyword.equals(""))
                    {
                        isSearching = false;
                    }
                    else
                    {
                        isSearching = true;
                    }
                    hideKeyboard();
                    loadLocationAndStores();
                    return true;
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Pops this fragment off the back stack and shows the action bar again.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens ActivityMap with the extra "map" set to "yes".
                Intent intent = new Intent(getActivity(), ActivityMap.class);
                intent.putExtra("map","yes");
                startActivity(intent);
            }
        });

        storeLayoutManager = new LinearLayoutManager(getActivity());
        storeRecyclerView.setLayoutManager(storeLayoutManager);

        // A span of 1 with orientation 0, the horizontal constant, lays the categories out in a
        // single horizontal row.
        categoryLayoutManager = new GridLayoutManager(getActivity(), 1,0,false);
        categoryRecyclerView.setLayoutManager(categoryLayoutManager);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
        {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                // The last child's measured height minus the viewport height is the bottom offset.
                // For example, a 3000 px child in a 1200 px view triggers at scrollY >= 1800, and
                // only while scrolling down.
                View bottomView = (View) view.getChildAt(view.getChildCount() - 1);

                if (bottomView != null)
                {
                    if (scrollY >= bottomView.getMeasuredHeight() - view.getMeasuredHeight() && scrollY > oldScrollY)
                    {
                        // A page load runs only when isLoadingMore is already true and the last
                        // store id has changed since the previous page. An unchanged id shows "End
                        // of record". Each page widens the range by 5, e.g. to from 200 to 205.
                        if (isLoadingMore.equals(true))
                        {
                            if (!lastStoreId.equals(previousLastStoreId))
                            {
                                previousLastStoreId = lastStoreId;
                                loadingBar.setVisibility(View.VISIBLE);
                                toIndex += 5;
                                isLoadingMore = true;
                                StoreLoadTask storeLoadTask = new StoreLoadTask();
                                storeLoadTask.execute();
                            }
                            else
                            {
                                android.widget.Toast.makeText(getActivity(),"End of record",android.widget.Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        });

        return viewRoot;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 marks a return from the location settings screen. The location and
        // permission step then repeats and CategoryLoadTask starts, whatever resultCode is. The
        // coordinates come from mLocationService, which loadLocationAndStores created.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {

            try {
                int coarsePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
                int finePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

                if (coarsePermission == PackageManager.PERMISSION_GRANTED && finePermission == PackageManager.PERMISSION_GRANTED){
                    latitude = mLocationService.getLatitude();
                    longitude = mLocationService.getLongitude();
                }
                else{
                    dialogHelper.showDialog(getActivity(),"Unable to determine your location","Please allow location permission in app settings and restart i-Merchant app.",false);
                    latitude = 3.053396;
                    longitude = 101.638271;
                }
                Log.d("ExploreFragment", "LAT: "+latitude+" LNG: "+longitude);
                CategoryLoadTask categoryLoadTask = new CategoryLoadTask();
                categoryLoadTask.execute();

            }
            catch (NullPointerException ex)
            {

            }
            catch (NumberFormatException ex)
            {

            }
        }
    }
}
