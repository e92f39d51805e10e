/*
 * Lists the stores of one category near the device's location and lets the user search within that
 * category from the toolbar. onCreate reads the category extras from the intent, paints the
 * category header and calls loadStores, which checks connectivity and location before running
 * StoreLoadTask. The task's background step, fetchStores, requests JSON from the merchant server
 * and fills the shared stores list. Its UI-thread steps toggle the spinner and bind that list to a
 * RecyclerView whose rows open store details. The searching flag and searchQuery, set by the
 * search box listeners, decide which URL fetchStores builds.
 */
package com.ixririx.ioicommunity.merchant;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import core.merchant.data.model.StoreInfo;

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

public class ActivityCategoryStore extends AppCompatActivity {
    private Toolbar toolbar;
    private NetworkChecker networkChecker;
    private GpsLocationService locationTracker;
    private RecyclerView storeList;
    private ArrayList<StoreInfo> stores;
    private StoreListAdapter storeAdapter;

    /**
     * Set by loadStores from the location service just before each fetch, and sent as the lat and
     * long parameters.
     */
    double latitude,longitude;
    private String categoryId,categoryName,categoryType,categoryImagePath,searchQuery;
    private Integer colorValue;
    private TextView categoryNameView;
    private ImageView categoryImageView;
    private LinearLayout progressSpinner;
    private EditText searchEditText;
    private GradientDrawable circleBackground;
    private FrameLayout imageCircleFrame;

    /**
     * hasStores is written by the background fetch and read in onPostExecute; searching picks the
     * search URL in fetchStores.
     */
    private Boolean connected,searching = false,hasStores = false;

    /**
     * Sent as the from and to parameters. offset stays 0 here, so each request asks for up to 900
     * stores.
     */
    int offset=0,pageSize=900;

    DialogHelper connectionAlert = new DialogHelper();

    /**
     * Builds a new NetworkChecker on each call and returns its isConnected answer.
     */
    private boolean checkConnection() {
        networkChecker = new NetworkChecker(this);
        if (networkChecker.isConnected()){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a fetch only when the device is online and a location is available. Otherwise it
     * shows the connection dialog or the location-settings prompt and leaves the current list as
     * it is. Each call reads a fresh position, so searches and resets use the device's current
     * location.
     */
    private void loadStores() {
        connected = checkConnection();
        if (connected) {
            locationTracker = new GpsLocationService(ActivityCategoryStore.this);
            if (locationTracker.canGetLocation()) {
                try {
                    latitude = locationTracker.getLatitude();
                    longitude = locationTracker.getLongitude();
                    Log.d("Lat/Long", "LAT: " + latitude + " LNG: " + longitude);
                    // The task runs fetchStores off the UI thread and updates the views when it
                    // finishes.
                    new StoreLoadTask().execute();
                } catch (NullPointerException | NumberFormatException e) {
                }
            } else {
                locationTracker.showSettingsAlert();
            }
        } else {
            connectionAlert.showDialog(ActivityCategoryStore.this, getString(R.string.lost_connection_to_host),
                    getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Runs on the background thread. It clears stores, requests one page for the category (adding
     * the UTF-8 URL-encoded searchQuery when searching), reads the whole body into one string with
     * line breaks dropped, and parses it. Network and JSON errors are caught here, so the task
     * still reaches onPostExecute.
     */
    private void fetchStores() {
        try {
            URL Completeurl;
            stores.clear();
            if (!searching) {
                Completeurl = new URL(CommonUtilities.merchantUrl + "/rest/nearbystore.php?lat="
                        + latitude + "&long=" + longitude + "&from="
                        + offset + "&to=" + pageSize + "&category_id=" + categoryId);
            } else {
                Completeurl = new URL(CommonUtilities.merchantUrl + "/rest/nearbystore.php?lat="
                        + latitude + "&long=" + longitude + "&from="
                        + offset + "&to=" + pageSize + "&category_id=" + categoryId
                        + "&searchByCategory=true&search=" + URLEncoder.encode(String.valueOf(searchQuery), "UTF-8"));
            }
            Log.d("URL", "" + Completeurl);
            URLConnection connection = Completeurl.openConnection();
            connection.connect();

            InputStream is = connection.getInputStream();
            Log.d("input", "" + is);
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            String StringURL = "";

            line = rd.readLine();
            while (line != null) {
                StringURL += line;
                line = rd.readLine();
            }
            Log.d("URL", "" + StringURL);
            JSONObject jobject = new JSONObject(StringURL);
            Log.d("URL1", "" + jobject);

            // Walks all keys but keeps only the last one the iterator yields; that single key
            // decides which branch below runs.
            Iterator<String> keys = jobject.keys();
            String currentkey = "";
            while (keys.hasNext()) {
                currentkey = keys.next();
                Log.d("currentkey", "" + currentkey);
            }
            // A "Stores" array becomes one StoreInfo per element. getString throws on a missing
            // field, which ends parsing and keeps the stores added so far.
            if (currentkey.equals("Stores")) {
                hasStores = true;
                JSONArray array = jobject.getJSONArray("Stores");
                Log.d("URL1", "" + array);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    StoreInfo storeInfo = new StoreInfo();
                    storeInfo.setStoreId(json.getString("store_id"));
                    storeInfo.setStoreLogo(json.getString("storelogo"));
                    storeInfo.setName(json.getString("name"));
                    storeInfo.setAddress(json.getString("address"));
                    storeInfo.setDistance(json.getString("distance"));
                    storeInfo.setLatitude(json.getString("latitude"));
                    storeInfo.setLongitude(json.getString("longitude"));
                    storeInfo.setFeatured(json.getString("featured"));
                    storeInfo.setRatting(json.getString("ratting"));
                    storeInfo.setThumbnail(json.getString("thumbnail"));
                    String name = json.getString("store_id");
                    String search = json.getString("name");
                    Log.d("name", "" + name);
                    Log.d("name", "" + search);
                    stores.add(storeInfo);
                }
            } else if (currentkey.equals("id")) {
                hasStores = false;
                JSONObject json = jobject.getJSONObject("id");
                StoreInfo storeInfo = new StoreInfo();
                storeInfo.setStoreId(json.getString("id"));
                stores.add(storeInfo);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            e.getMessage();
        } catch (JSONException e) {
            e.printStackTrace();
            e.getMessage();
        } catch (NullPointerException e) {
            e.getMessage();
        }
    }

    /**
     * The extras are: categorytype, which picks the header colour; catname, the title; catimage,
     * the image path; and catid, the category_id query value. Extras that are missing leave these
     * fields null.
     */
    private void readIntentExtras(){
        try {
            Intent intent = getIntent();
            categoryType = intent.getStringExtra("categorytype");
            categoryName = intent.getStringExtra("catname");
            categoryImagePath = intent.getStringExtra("catimage");
            categoryId = intent.getStringExtra("catid");
        }catch (NullPointerException e ){
            Log.e("Err: ", ""+e.getLocalizedMessage());
        }
    }

    /**
     * Needs readIntentExtras to have run first. The frame's background is cast to a
     * GradientDrawable and recoloured with the category colour, while Glide loads the category
     * image into the circle with a cross-fade.
     */
    private void bindCategoryViews(){
        categoryImageView = (ImageView) findViewById(R.id.img_categories);
        imageCircleFrame = (FrameLayout) findViewById(R.id.imageCircleFrame);
        circleBackground = (GradientDrawable) imageCircleFrame.getBackground();
        categoryNameView = (TextView) findViewById(R.id.categoryName);
        RelativeLayout relIconCategoryName = (RelativeLayout) findViewById(R.id.rel_iconCategoryName);
        categoryNameView.setText(categoryName);
        circleBackground.setColor(colorFor(categoryType));
        // The image URL is the server base, a slash, the image_path string resource and then the
        // path from the intent.
        String dir = CommonUtilities.merchantUrl + "/" +
                getResources().getString(R.string.image_path) + categoryImagePath;

        com.bumptech.glide.DrawableRequestBuilder request = com.bumptech.glide.Glide.with(this)
                .load(dir);
        request.crossFade();
        request.into(categoryImageView);
    }

    /**
     * Uses the decor root's window token rather than the focused view's.
     */
    public void hideKeyboard() {
        InputMethodManager ipm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        ipm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here. Views are found, the toolbar search box is shown and the keyboard-hiding
     * touch listeners are installed. The extras are read before the header is bound, and stores is
     * created before any listener or loadStores can fill it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_store);

        toolbar = (Toolbar)findViewById(R.id.catToolbar);
        storeList = (RecyclerView)findViewById(R.id.list_detail);
        progressSpinner = (LinearLayout) findViewById(R.id.progressSpinner);
        searchEditText = (EditText) toolbar.findViewById(R.id.searchEditText);

        storeList.setHasFixedSize(true);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icn_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FrameLayout searchBoxContainer = (FrameLayout) toolbar.findViewById(R.id.searchboxContainer);
        // The same view as searchEditText, found by the same id.
        EditText searchTextBox = (EditText) toolbar.findViewById(R.id.searchEditText);

        searchBoxContainer.setVisibility(View.VISIBLE);
        searchTextBox.setHint("Search Store");
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setupUI(findViewById(R.id.actCatStrMain));
        readIntentExtras();
        bindCategoryViews();

        stores = new ArrayList<>();

        // The keyboard's search action switches to search mode and reloads with the current
        // searchQuery; other actions are left to default handling.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searching = true;
                    hideKeyboard();
                    loadStores();
                    return true;
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Typing only records the query. Clearing the box to empty leaves search mode and
            // reloads the full category list.
            @Override
            public void afterTextChanged(Editable s) {
                searchQuery = s.toString();
                if (searchQuery.length() == 0) {
                    searching = false;
                    hideKeyboard();
                    loadStores();
                }
            }
        });
        // The first load runs with searching false, so it fetches the whole category.
        loadStores();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks the view tree recursively, giving every view except an EditText a touch listener that
     * hides the keyboard. Returning false lets each touch continue to the view's normal handling.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }

            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Maps the category type name to a colour resource; any other name gives white. The result is
     * also kept in colorValue.
     */
    private int colorFor(String type) {
        if (type.equals("dark blue")) {
            colorValue = getResources().getColor(R.color.dark_blue);
        } else if (type.equals("green")) {
            colorValue = getResources().getColor(R.color.green);
        } else if (type.equals("orange")) {
            colorValue = getResources().getColor(R.color.orange);
        } else if (type.equals("purple")) {
            colorValue = getResources().getColor(R.color.purple);
        } else if (type.equals("light blue")) {
            colorValue = getResources().getColor(R.color.light_blue);
        } else if (type.equals("red")) {
            colorValue = getResources().getColor(R.color.red);
        } else if (type.equals("brown")) {
            colorValue = getResources().getColor(R.color.brown);
        } else {
            colorValue = getResources().getColor(R.color.white);
        }
        return colorValue;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the background fetch.
     */
    public class StoreLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            fetchStores();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressSpinner.setVisibility(View.GONE);

            // Only a "Stores" response rebinds the list. Each time, a new layout manager and a new
            // adapter are built over the shared stores list.
            if (hasStores.equals(true)) {
                LinearLayoutManager linearManager = new LinearLayoutManager(ActivityCategoryStore.this,
                        LinearLayoutManager.VERTICAL, false);
                storeList.setLayoutManager(linearManager);
                storeAdapter = new StoreListAdapter(ActivityCategoryStore.this,stores);
                storeList.setAdapter(storeAdapter);
                // A tap opens the store details screen with the store's id and name; the "" +
                // concatenation turns a null value into the text "null".
                storeList.addOnItemTouchListener(new RecyclerItemClickListener(ActivityCategoryStore.this,
                        storeList, new RecyclerItemClickListener.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The position indexes the same stores list the adapter shows.
                        StoreInfo info = stores.get(position);
                        Intent intent = new Intent(ActivityCategoryStore.this, ActivityStoreDetails.class);
                        intent.putExtra( "storeid", "" + info.getStoreId());
                        intent.putExtra( "name", "" + info.getName());
                        startActivity(intent);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                }));
            }
        }
    }
}
