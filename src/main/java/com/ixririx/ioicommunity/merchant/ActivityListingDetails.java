/*
 * Shows one merchant store's detail screen, with its images, contact actions, map marker,
 * favourite toggle and product grid. onCreate binds the views, asks for the map asynchronously,
 * starts location updates and reads the store and branch ids from the launching intent. If the
 * network check passes, StoreLoadTask fetches the store JSON off the main thread. Back on the main
 * thread it binds the text, images, marker and action buttons, reads the saved favourite state
 * from SQLite, and then starts ProductsLoadTask to fill the grid. Shared fields carry data between
 * these stages, and most binding code reads stores.get(0), so it needs the store fetch to have
 * added at least one entry.
 */
package com.ixririx.ioicommunity.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import core.merchant.data.model.FavouriteInfo;
import core.merchant.data.model.ProductInfo;
import core.merchant.data.model.StoreInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map-ready callback to receive the GoogleMap and the location listener to receive
 * device fixes; both only write fields that the click handlers read later.
 */
public class ActivityListingDetails extends AppCompatActivity
        implements OnMapReadyCallback, FusedLocationHelper.LocationUpdateListener {
    //xml mappings
    Button backButton,favButton,productTab,detailsTab,outsideClickButton,favouriteToggle;
    ImageView pagerImage,logoView,viewerProductImage;
    GridView productGrid;
    RelativeLayout detailsContainer,productContainer,viewerIdentifier,viewerFrame;
    TextView nameView,addressView,phoneView,hoursView,descriptionView,statusView;
    TableLayout detailsTable;
    TabLayout tabs;
    //data classes
    ArrayList<StoreInfo> stores;
    /**
     * Filled by fetchProducts on ProductsLoadTask's background thread; the grid adapter reads it
     * only after that task has finished.
     */
    ArrayList<ProductInfo> products;
    ArrayList<FavouriteInfo> favourites;
    //database classes
    StorageDatabaseHelper dbHelper;
    SQLiteDatabase database;
    //connection checker flag
    Boolean connected;
    NetworkChecker networkChecker;
    //dialog helper class
    DialogHelper dialogHelper = new DialogHelper();
    //variables
    String[] images = null;
    /**
     * Several of these are scratch fields shared across callbacks: distance comes from the intent
     * and is copied onto each StoreInfo, email is set by the mail button before shareByEmail reads
     * it, and productName, productPrice and productQuantity are overwritten for each grid cell.
     */
    String storeId,branchId,shareUrl,address,currentDateTime,productName,email,productPrice,shareText,storeName,distance,productQuantity,imageUrl,productImageUrl,openStatus;
    /**
     * Set from the parsed store coordinates in bindStoreDetails and overwritten by every location
     * update, so the map button and the share directions use whichever value was written last.
     */
    double latitude,longitude;
    /**
     * 1 means the products tab is showing and 2 the details tab; each tab listener acts only when
     * switching from the other state, and ProductsLoadTask forces 2 when no products came back.
     */
    int tabState = 1;
    String storeLogo;
    Cursor favCursor = null;
    /**
     * Destination coordinates for the directions intent that opens after the location permission
     * is granted.
     */
    public double defaultLatitude = 3.053396;
    public double defaultLongitude= 101.638271;
    //mag store var
    MapMarkerPosition storeMarker;
    /**
     * Created lazily by ensureMarkerMap; zoomToFit builds camera bounds from its keys.
     */
    private HashMap<MapMarkerPosition,Marker> markers;
    private Iterator<Map.Entry<MapMarkerPosition,Marker>> markerIterator;
    /**
     * Assigned in onMapReady; bindStoreDetails adds a marker and moves the camera through it, so
     * the map callback must have arrived before the store task posts its result.
     */
    private GoogleMap googleMap;
    private CameraUpdate cameraUpdate;
    /**
     * Connected in onCreate and onResume and disconnected in onPause, so updates stop while the
     * screen is not visible.
     */
    private FusedLocationHelper locationTracker;
    /**
     * Holds the most recent message dialog so its OK listener can dismiss it.
     */
    private AlertDialog infoDialog;

    /**
     * Sets the heart icon to the filled drawable when the favourite table already has a row for
     * this store's id; with no row it leaves the layout's default background. It runs after the
     * store fetch because it reads stores.get(0).
     */
    private void loadFavouriteState(){
        StoreInfo store = stores.get(0);

        // createDataBase must run before openDataBase; an IOException is rethrown as an Error,
        // which stops the app instead of letting it continue without storage.
        dbHelper = new StorageDatabaseHelper((this));
        try{
            dbHelper.createDataBase();
        }
        catch(IOException ioe){
            throw new Error("Unable TO Create DataBase");
        }
        dbHelper.openDataBase();
        database = dbHelper.getReadableDatabase();
        // The store id is passed as a bound argument rather than being joined into the SQL text.
        Cursor favouriteCursor = database.rawQuery("SELECT * FROM favourite WHERE store_id=?", new String[]{store.getStoreId()});
        if(favouriteCursor.getCount()!=0){
            favouriteToggle.setBackground(getResources().getDrawable(R.drawable.icn_love));
        }
    }
    /**
     * Returns the availability flag from NetworkChecker unchanged and keeps the checker in a
     * field.
     */
    private boolean checkConnection(){
        networkChecker = new NetworkChecker(this);
        boolean isConnection = networkChecker.isNetworkAvailable();
        // checking for network connection
        if(isConnection == false)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    /**
     * Runs on ProductsLoadTask's background thread. It downloads the product list for storeId and
     * appends one ProductInfo per element of the Products array to the shared products list. Any
     * failure is logged and swallowed, so products keeps whatever was added before the failure and
     * may be empty.
     */
    private void fetchProducts() {
        try
        {
            // Create URL
            URL storesUrl = new URL(CommonUtilities.merchantUrl+"/rest/manage_products.php?storeid="+storeId);
            Log.d("URL",""+ storesUrl);

            // Create connection
            URLConnection myConnection = storesUrl.openConnection();
            myConnection.connect();
            InputStream input = myConnection.getInputStream();
            Log.d("input",""+ input);
            BufferedReader buff = new BufferedReader(new InputStreamReader(input));
            // Reads the body line by line and joins the lines without separators; JSON needs no
            // line breaks between tokens, so parsing is unaffected.
            String line = buff.readLine();

            String result = "";
            while (line != null)
            {
                result += line;
                line = buff.readLine();
            }
            Log.d("URLTOTAL",""+ result);
            JSONObject object = new JSONObject(result);
            JSONArray arr = object.getJSONArray("Products");
            Log.d("URL1",""+ arr);
            // Each element must have name, image, price and quantity keys. A missing key throws
            // JSONException, which ends the loop but keeps the products already added.
            for (int i=0; i < arr.length(); i++)
            {
                JSONObject obj = arr.getJSONObject(i);

                ProductInfo product = new ProductInfo();
                product.setName(obj.getString("name"));
                product.setImage(obj.getString("image"));
                product.setPrice(obj.getString("price"));
                product.setQuantity(obj.getString("quantity"));

                products.add(product);
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            e.getMessage();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            e.getMessage();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            e.getMessage();
        }
        catch (NullPointerException e)
        {
            e.getMessage();
        }
    }

    /**
     * Called from StoreLoadTask's background thread. It formats the current local time as
     * yyyy-MM-dd HH:mm:ss and requests the details for storeId and branchId at that time. Each
     * element of the Stores array becomes a StoreInfo in stores, which is cleared first so that a
     * repeated call does not append duplicates.
     */
    private void fetchStoreDetails() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        Date date = calendar.getTime();
        currentDateTime = dateFormat.format(date);
        // The single space between the date and the time is the only character in this pattern
        // that must be escaped in a query string, so it becomes %20.
        currentDateTime = currentDateTime.replace(" ", "%20");
        Log.d("DB DATE: ",""+currentDateTime);

        try
        {
            stores.clear();
            // Create URL
            URL storesUrl = new URL(CommonUtilities.merchantUrl+"/rest/detail_store.php?store_id="+storeId+"&branch_id="+branchId+"&datetime="+currentDateTime);
            Log.d("URL",""+ storesUrl);

            // Create connection
            URLConnection myConnection = storesUrl.openConnection();
            myConnection.connect();
            InputStream input = myConnection.getInputStream();
            Log.d("input",""+ input);
            BufferedReader buff = new BufferedReader(new InputStreamReader(input));
            String line = buff.readLine();

            String result = "";
            while (line != null)
            {
                result += line;
                line = buff.readLine();
            }
            Log.d("URLTOTAL",""+ result);
            JSONObject object = new JSONObject(result);
            // On an exception the list stays cleared or partly filled, and the later stores.get(0)
            // in onPostExecute depends on at least one element having been added.
            JSONArray arr = object.getJSONArray("Stores");
            Log.d("URL1",""+ arr);

            for (int i=0; i < arr.length(); i++)
            {
                JSONObject obj = arr.getJSONObject(i);
                StoreInfo store = new StoreInfo();
                store.setName(obj.getString("name"));
                store.setType(obj.getString("type"));
                store.setStoreId(obj.getString("store_id"));
                store.setAddress(obj.getString("address"));
                store.setDescription(obj.getString("description"));
                store.setLatitude(obj.getString("lat"));
                store.setTotalReview(obj.getString("total_review"));
                store.setLongitude(obj.getString("long"));
                store.setRating(obj.getString("ratting"));
                // Key names are matched literally, spaces and spelling included, so they must
                // match the server response exactly.
                store.setSmsNo(obj.getString("sms no"));
                store.setEmail(obj.getString("email"));
                store.setWebsite(obj.getString("website"));
                store.setCategoryId(obj.getString("categoery_id"));
                store.setPhoneNo(obj.getString("phone no"));
                store.setImages(obj.getString("images"));
                store.setStoreLogo(obj.getString("storelogo"));
                store.setFeatured(obj.getString("featured"));
                store.setThumbnail(obj.getString("thumbnail"));
                store.setCreatedAt(obj.getString("created_at"));
                store.setUpdatedAt(obj.getString("updated_at"));
                store.setDescription(obj.getString("description"));
                store.setOpenStatus(obj.getString("openstatus"));
                store.setMorePhoto(obj.getString("morephoto"));

                // Builds one two-line block per business-hours entry: the days text, then the
                // range rewritten from 24-hour HH:mm:ss into 12-hour hh:mm a. For example,
                // hours_from 09:00:00 and hours_to 17:30:00 give the line "09:00 AM - 05:30 PM".
                JSONArray hoursList = obj.getJSONArray("businesshours");
                String outputString = "";
                for(int x=0;x<hoursList.length();x++){
                    JSONObject businessList = hoursList.getJSONObject(x);
                    SimpleDateFormat inFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                    Date from = null;
                    Date to = null;
                    try {
                        from = inFormat.parse(businessList.getString("hours_from"));
                        to = inFormat.parse(businessList.getString("hours_to"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SimpleDateFormat outFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                    String fromTime = outFormat.format(from);
                    String toTime = outFormat.format(to);
                    outputString = outputString+businessList.getString("days")+"\n"+fromTime+" - "+toTime+"\n";
                }
                store.setBusinessHours(outputString);
                // Copies the intent's distance string onto the store so that the favourite insert
                // can save it.
                store.setDistance(distance);
                stores.add(store);
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            e.getMessage();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            e.getMessage();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            e.getMessage();
        }
        catch (NullPointerException e)
        {
            e.getMessage();
        }
    }

    /**
     * Reads the storeid, branchid and distance extras, using "0" when branchid is absent so the
     * detail request always has a branch_id. It then creates the shared lists and either starts
     * the store load and wires the back and tab buttons, or shows the lost-connection dialog
     * instead.
     */
    private void readIntentExtras(){

        Intent intent = getIntent();

        try{
            storeId = intent.getStringExtra("storeid");
            branchId = intent.getStringExtra("branchid");
            if (branchId == null) {
                branchId = "0";
            }
            distance = intent.getStringExtra("distance");
            Log.d("STOREID",""+storeId);
            Log.d("BRANCHID",""+branchId);

        }catch(NullPointerException e){

        }

        // The lists must exist before the task starts, because fetchStoreDetails clears and fills
        // stores on the background thread.
        stores = new ArrayList<>();
        products = new ArrayList<>();
        new ArrayList<>();
        favourites = new ArrayList<>();
        new ImageLoaderConfig(ActivityListingDetails.this);

        // AsyncTask.execute runs the fetch off the main thread. The listener setup right after it
        // runs at once, before any data arrives, because it only touches views.
        connected = checkConnection();
        if(connected){
            new StoreLoadTask().execute();
            setupClickListeners();
            setupTabs();
        }
        else
        {
            dialogHelper.showDialog(ActivityListingDetails.this,
                    getString(R.string.lost_connection_to_host),
                    getString(R.string.no_internet_connection),
                    false);

        }

    }
    /**
     * Fallback for the mail button when the direct compose intent fails. It builds the same
     * greeting, store name, address and store link, addresses them to the email field, and shows a
     * chooser so any mail client can handle the message. If no client exists, a long toast says
     * so.
     */
    private void shareByEmail(){
        StoreInfo store = stores.get(0);
        String recipient = email;
        String playUrl = "https://play.google.com/store/apps/details?id="+getPackageName();
        String shareContent= "";
        shareContent += "Hi there, \n\n";
        shareContent += "I found this interesting place via i-Merchants.\n\n\n";
        shareContent += store.getName()+"\n";
        shareContent += store.getAddress()+"\n\n\n\n";
        shareContent += "Download i-Merchants, your neighbourhood directory app: "+ playUrl;

        String[] emailAddress = new String[]{recipient};

        // Create the SEND intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 narrows the chooser to apps that declare they handle mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this place I found in i-Merchants!");
        intent.putExtra(Intent.EXTRA_TEXT, shareContent);

        try {
            startActivity(Intent.createChooser(intent, getString(R.string.email_choose_from_client)));
        }catch (ActivityNotFoundException e){
            Toast.makeText(ActivityListingDetails.this, getString(R.string.email_no_client), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The products tab listener acts only from state 2 and the details tab listener only from
     * state 1, so tapping the tab already shown does nothing. Both switch the button colours and
     * the container and table visibility together.
     */
    private void setupTabs(){
        productTab.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if(tabState==2){
                   tabState = 1;
                   detailsTab.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
                   productTab.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
                   detailsContainer.setVisibility(View.GONE);
                   productContainer.setVisibility(View.VISIBLE);
                   detailsTable.setVisibility(View.GONE);
               }
           }
        });
        detailsTab.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if(tabState==1){
                   tabState = 2;
                   productTab.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
                   detailsTab.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
                   productContainer.setVisibility(View.GONE);
                   detailsContainer.setVisibility(View.VISIBLE);
                   detailsTable.setVisibility(View.VISIBLE);
               }
           }
        });
    }

    /**
     * Runs on the main thread from StoreLoadTask.onPostExecute using the first fetched store. It
     * splits the images and builds the pager, loads the logo with Glide, fills the text views,
     * parses the coordinates, places a marker, centres the map, and attaches the action button
     * listeners, which all capture the final store.
     */
    private void bindStoreDetails(){

        final StoreInfo store = stores.get(0);

        // If the images text is, for example, ["a.jpg","b.jpg"], the split gives ["a.jpg" and
        // "b.jpg"]; the pager adapter strips the brackets and quotes from each piece.
        images = store.getImages().split(",");
        setupImagePager();

        String imageLink = store.getStoreLogo();
        String url = CommonUtilities.merchantUrl+"/uploads/images/store/logo/"+imageLink;
        Log.d("Image Path",""+imageLink);
        com.bumptech.glide.DrawableRequestBuilder requestCreator = com.bumptech.glide.Glide.with(this).load(url);
        requestCreator.crossFade();
        requestCreator.into(logoView);

        final String name = store.getName();
        final String addressText = store.getAddress();
        String phoneNo = store.getPhone();
        String descText = store.getDescription();
        String openStat = store.getStatus();
        String businessHour = store.getBusinessHours();

        nameView.setText(name);
        addressView.setText(addressText);
        phoneView.setText(phoneNo);
        descriptionView.setText(StringUtils.trimTrailingWhitespace(descText));
        statusView.setText(openStat);
        hoursView.setText(businessHour);

        // lat starts at 0.0 and takes the parsed value only after both coordinates parse, and the
        // catch sets lng to 0.0. A bad number in either one therefore places the marker at 0,0,
        // and the latitude and longitude fields keep their earlier values.
        double lat = 0.0;
        double lng;
        try {
            double parsedLat = Double.parseDouble(store.getLatitude());
            lng = Double.parseDouble(store.getLongitude());
            latitude = Double.parseDouble(store.getLatitude());
            longitude = Double.parseDouble(store.getLongitude());
            lat = parsedLat;
        } catch (NumberFormatException nfe) {
            //store latitude & longitude failed to parse
            lng = 0.0;
        }
        Log.d("latitude: ", lat + "Longitude: " + lng);
        LatLng ll = new LatLng(lat, lng);
        storeMarker = new MapMarkerPosition("markerOne", lat, lng);

        MarkerOptions markerOptions = new MarkerOptions();
        LatLng markerPosition = new LatLng(storeMarker.getLatitude(), storeMarker.getLongitude());
        markerOptions.position(markerPosition);
        // The argument is the marker hue in degrees on the 0 to 360 colour wheel.
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(330));
        markerOptions.title(store.getName() + store.getAddress());
        // The position is kept as the map key so that zoomToFit can later frame every added
        // marker.
        Marker markerOne = googleMap.addMarker(markerOptions);
        addMarker(storeMarker, markerOne);

        // Zoom level 15 centres the camera on the store without animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));

        // Tapping outside the product viewer hides both overlay layers that a grid item click
        // opens.
        outsideClickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewerIdentifier.setVisibility(View.GONE);
                viewerFrame.setVisibility(View.GONE);
            }
        });
        // Toggles this store's favourite row. If a row exists, it is deleted and the icon turns
        // grey. Otherwise the store's id, name, address, logo, distance and images are inserted
        // and the icon turns filled. Either way a message dialog confirms the change. A new
        // database helper is created on every click.
        favouriteToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dbHelper = new StorageDatabaseHelper((ActivityListingDetails.this));
                try{
                    dbHelper.createDataBase();
                }
                catch(IOException ioe){
                    throw new Error("Unable TO Create DataBase");
                }
                dbHelper.openDataBase();
                database = dbHelper.getReadableDatabase();
                Cursor favouriteCursor = database.rawQuery("SELECT * FROM favourite WHERE store_id=?", new String[]{store.getStoreId()});
                Log.d("Table Data: ", " " + favouriteCursor.getCount());
                if(favouriteCursor.getCount()!=0){
                    favouriteToggle.setBackground(getResources().getDrawable(R.drawable.icn_love_grey));
                    database = dbHelper.getWritableDatabase();
                    // Removes every row for this store id; any rows the cursor reports are then
                    // copied into favourites below.
                    favCursor = database.rawQuery("Delete from favourite where store_id =?;", new String[]{store.getStoreId()});
                    FavouriteInfo favourite;
                    if(favCursor.getCount()==0){

                    }else {
                        if (favCursor.moveToFirst()) {
                            do {
                                favourite = new FavouriteInfo();
                                storeId = favCursor.getString(favCursor.getColumnIndex("store_id"));
                                storeName = favCursor.getString(favCursor.getColumnIndex("name"));
                                address = favCursor.getString(favCursor.getColumnIndex("address"));
                                storeLogo = favCursor.getString(favCursor.getColumnIndex("store_logo"));
                                distance = favCursor.getString(favCursor.getColumnIndex("distance"));

                                favourite.setName(storeName);
                                favourite.setAddress(address);
                                favourite.setStoreLogo(storeLogo);
                                favourite.setStoreId(storeId);
                                favourite.setDistance(distance);

                                favourites.add(favourite);
                            } while (favCursor.moveToNext());
                        }
                    }
                    favCursor.close();
                    database.close();
                    dbHelper.close();

                    String message = getResources().getString(R.string.favRemoved);
                    showMessageDialog(message);
                }
                else {
                    favouriteToggle.setBackground(getResources().getDrawable(R.drawable.icn_love));
                    database = dbHelper.getWritableDatabase();

                    ContentValues favouriteValue = new ContentValues();

                    Log.d("fav",""+store.getStoreId());
                    Log.d("fav",""+store.getAddress());

                    favouriteValue.put("store_id", store.getStoreId());
                    favouriteValue.put("name", store.getName());
                    favouriteValue.put("address", store.getAddress());
                    favouriteValue.put("store_logo", store.getStoreLogo());
                    favouriteValue.put("distance", store.getDistance());
                    favouriteValue.put("store_image", store.getImages());

                    // The success message is shown whatever row id insert returns.
                    long newFav = database.insert("favourite", null, favouriteValue);

                    dbHelper.close();

                    String message = getResources().getString(R.string.favAdded);
                    showMessageDialog(message);
                }
            }
        });

        Button phoneBtn = (Button) findViewById(R.id.btn_phone);
        phoneBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Uri uri = Uri.parse("tel:" + store.getPhone());
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(uri);
                startActivity(intent);
            }

        });
        // Code for Share Button
        Button shareButton = (Button)findViewById(R.id.btn_share);
        // Offers two share routes in one dialog. The positive button sends plain text through the
        // system chooser; the negative button sends a directions link and the store link straight
        // to one messaging app's package.
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                final AlertDialog alertDialog = new AlertDialog.Builder(ActivityListingDetails.this).create();
                alertDialog.setIcon(R.mipmap.ic_launcher);
                alertDialog.setTitle("i-Merchants");
                alertDialog.setMessage(getString(R.string.sharetitle));

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.more),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {

                                    // Html.fromHtml turns any markup or entities in the name and
                                    // address into plain text before they are shared.
                                    shareText = Html.fromHtml(store.getName()).toString()+"\n"
                                            + Html.fromHtml(store.getAddress()).toString()+ "\n\n\n"
                                            +"https://play.google.com/store/apps/details?id=" + getPackageName();
                                    shareUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
                                    String facebookURL  = "https://www.facebook.com/sharer/sharer.php?u=" + shareUrl;

                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    // FLAG_ACTIVITY_NEW_DOCUMENT exists from Lollipop on; older
                                    // releases get FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET instead.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                    } else {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    }

                                    intent.putExtra(Intent.EXTRA_SUBJECT, "i-Merchants App");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(intent, "Share"));

                                } catch (NullPointerException npt) {

                                }
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getString(R.string.whatsapp), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {

                                    String shareContent= "";

                                    // saddr is the store's own coordinates. daddr is the latitude
                                    // and longitude fields, which hold the device position once a
                                    // location update has arrived and the store's parsed
                                    // coordinates before that.
                                    String directions = "http://maps.google.com/maps?" +"saddr=" + store.getLatitude() + "," + store.getLongitude() +
                                            "&daddr=" + latitude + "," + longitude;
                                    String playUrl = "https://play.google.com/store/apps/details?id="+getPackageName();
                                    shareContent += "Hi there, \n\n";
                                    shareContent += "I found this interesting place via i-Merchants.\n\n\n";
                                    shareContent += store.getName()+"\n";
                                    shareContent += store.getAddress()+"\n\n";
                                    shareContent += "\n"+directions+"\n\n";
                                    shareContent += "Download i-Merchants, your neighbourhood directory app: "+ playUrl;

                                    Intent whatsAppIntent = new Intent(Intent.ACTION_SEND);
                                    whatsAppIntent.setType("text/plain");
                                    // Limiting the intent to one package makes startActivity throw
                                    // ActivityNotFoundException when that app is missing, and the
                                    // catch below turns this into a toast.
                                    whatsAppIntent.setPackage("com.whatsapp");
                                    whatsAppIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                                    startActivity(whatsAppIntent);
                                    Log.i("Whatsapp ",""+whatsAppIntent);

                                } catch (NullPointerException npt) {

                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(ActivityListingDetails.this, "Whatsapp have not been installed.", Toast.LENGTH_LONG).show();
                                }

                            }
                        });

                alertDialog.show();
            }
        });
        // Needs the fine location permission first. Without it, the button asks for it with
        // request code 1, and the map opens from onRequestPermissionsResult. With it, the button
        // opens a geo: URI at the latitude and longitude fields with the encoded address as the
        // query, aimed directly at the maps app's activity.
        Button googleMapBtn = (Button) findViewById(R.id.btn_map);
        googleMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("STORE LATITUDE",""+latitude);
                Log.d("STORE LONGITUDE",""+longitude);
                Log.d("STORE NAME",""+addressText);
                if (ContextCompat.checkSelfPermission(ActivityListingDetails.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(ActivityListingDetails.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                }
                else
                {
                    Intent maps = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("geo:"+latitude+","+longitude+"?q="+Uri.encode(addressText)));
                    maps.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");
                    startActivity(maps);
                }
            }
        });


        Button urlBtn = (Button) findViewById(R.id.btn_web);
        urlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The website text is parsed as-is, so its scheme decides which app can open it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(store.getWebsite()));
                startActivity(i);
            }
        });

        // First tries a compose screen in one specific mail app. Any exception, such as that app
        // being absent, falls back to shareByEmail, which reads the email field set just above.
        Button maillBtn = (Button) findViewById(R.id.btn_mail);
        maillBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email= store.getEmail();
                try {
                    String appPlayStore = "https://play.google.com/store/apps/details?id=" + getPackageName();
                    String tempShareSubject = "Check out this place I found in i-Merchants!";
                    String tempShareContent = "";

                    tempShareContent += "Hi there, \n\n";
                    tempShareContent += "I found this interesting place via i-Merchants.\n\n\n";
                    tempShareContent += store.getName()+"\n";
                    tempShareContent += store.getAddress()+"\n\n\n\n";
                    tempShareContent += "Download i-Merchants, your neighbourhood directory app: "+ appPlayStore;

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { store.getEmail() });
                    intent.setData(Uri.parse(store.getEmail()));
                    intent.putExtra(Intent.EXTRA_SUBJECT, tempShareSubject);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, tempShareContent);
                    startActivity(intent);

                } catch (Exception e) {
                    shareByEmail();
                }
            }
        });
        // Opens the review screen and passes the store id as the "id" extra.
        Button reviewBtn = (Button) findViewById(R.id.btn_review);
        reviewBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ActivityReview.class);
                intent.putExtra("id", "" + store.getStoreId());
                startActivity(intent);
            }

        });

    }
    /**
     * favButton is looked up with the same view id as favouriteToggle, so the listener set in
     * bindStoreDetails replaces this empty one once the store has loaded.
     */
    private void setupClickListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityListingDetails.this.finish();
                onBackPressed();
            }
        });

        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
    /**
     * Must run after images is set. The true argument keeps the tab indicator in step with later
     * changes to the adapter.
     */
    private void setupImagePager(){
        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(this);
        ViewPager imagePager = (ViewPager) findViewById(R.id.storeImagePager);
        imagePager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(imagePager, true);
    }
    /**
     * Page 0 is the main image and later pages come from the split images pieces. The count starts
     * at images.length and grows by one only when featured is exactly "true"; for example, 3
     * pieces with featured "true" give 4 pages: the main image, then pieces 0 to 2.
     */
    class ImagePagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;
        /**
         * These field initialisers read stores and images when the adapter is built, so both must
         * already be filled.
         */
        final StoreInfo store = stores.get(0);
        int imageCount = images.length;
        public ImagePagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(store.getFeatured().equals("true")) {
                imageCount++;
            }
        }

        @Override
        public int getCount() {
            return imageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The casts here and in destroyItem need the image_pager layout's root to be a
            // RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View itemView = inflater.inflate(R.layout.image_pager, container,
                    false);
            try{
                pagerImage = (ImageView) itemView.findViewById(R.id.imagePager);

                if(position==0){
                    imageUrl = CommonUtilities.merchantUrl+"/uploads/images/store/"+store.getMainImage();
                }else
                {
                    // Strips the array punctuation left over from the comma split, so a piece such
                    // as "b.jpg"] becomes b.jpg.
                    imageUrl = CommonUtilities.merchantUrl+"/uploads/images/store/morephoto/"+images[position-1].replace("[","").replace("]","").replace("\"","");
                }

                com.bumptech.glide.DrawableRequestBuilder requestCreator = com.bumptech.glide.Glide.with(ActivityListingDetails.this).load(imageUrl);
                requestCreator.crossFade();
                requestCreator.centerCrop();
                requestCreator.into(pagerImage);
                // The page is added to the container only if everything before this line
                // succeeded; otherwise the exception is swallowed and the view is returned without
                // being attached.
                container.addView(itemView);
            }catch (NullPointerException er){

            }

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }
    }
    /**
     * doInBackground performs the network fetch off the main thread. onPostExecute then runs on
     * the main thread, where it may touch views, and starts ProductsLoadTask, so products are
     * requested only after the store has been bound.
     */
    public class StoreLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            fetchStoreDetails();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Reads the first store before binding, so an empty fetch result throws here.
            openStatus = stores.get(0).getOpenStatus();

            bindStoreDetails();
            loadFavouriteState();
            productTab.setText("Products");
            new ProductsLoadTask().execute();

        }
    }

    /**
     * Same two-stage pattern as StoreLoadTask: fetch off the main thread, then build the grid
     * adapter on the main thread.
     */
    public class ProductsLoadTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            fetchProducts();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With no products the screen switches to the details tab. Setting tabState to 2 keeps
            // the products tab listener able to switch back.
            if (products.isEmpty()){
                tabState = 2;
                productTab.setText("Products");
                productTab.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
                detailsTab.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
                productContainer.setVisibility(View.GONE);
                detailsContainer.setVisibility(View.VISIBLE);
                detailsTable.setVisibility(View.VISIBLE);
            }
            BaseAdapter productsAdapter = new ProductAdapter(ActivityListingDetails.this, products);
            productsAdapter.notifyDataSetChanged();
            productGrid.setAdapter(productsAdapter);

            // A tap fills the viewer overlay with the product's image, name and price, then shows
            // both overlay layers, which the outside-click button hides again.
            productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int productPosition, long productId)
                {
                    TextView viewerName = (TextView)findViewById(R.id.viewerLblProductName);
                    TextView viewerPrice = (TextView)findViewById(R.id.viewerLblProductPrice);

                    String price = products.get(productPosition).getPrice();

                    String productImagePath = CommonUtilities.merchantUrl + "/" + getString(R.string.product_path)+ products.get(productPosition).getImage();

                    com.bumptech.glide.DrawableRequestBuilder requestCreator = com.bumptech.glide.Glide.with(ActivityListingDetails.this).load(productImagePath);
                    requestCreator.crossFade();
                    requestCreator.into(viewerProductImage);

                    viewerName.setText(products.get(productPosition).getName());
                    // A price of exactly "0.00" is shown as an empty label.
                    if(!price.equals("0.00"))
                    {
                        viewerPrice.setText(products.get(productPosition).getPrice());
                        Integer quantity = Integer.parseInt(products.get(productPosition).getQuantity());
                    }
                    else
                    {
                        viewerPrice.setText("");
                    }
                    viewerIdentifier.setVisibility(View.VISIBLE);
                    viewerFrame.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    /**
     * getItem and getItemId both return the position itself, not the ProductInfo.
     */
    public class ProductAdapter extends BaseAdapter {

        private Activity activity;
        private ArrayList<ProductInfo> products;
        private LayoutInflater inflater=null;

        public ProductAdapter(Activity a, ArrayList<ProductInfo> p)
        {
            Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
            activity = a;
            products = p;
            inflater = (LayoutInflater)activity.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {


            View view = convertView;

            // Inflates a new cell only when no recycled view is offered and otherwise reuses the
            // old view, so every label is set again below.
            if(convertView==null) {
                view = inflater.inflate(R.layout.cell_storedetail_products, null);
            }
            try{
                ImageView productImage = (ImageView)view.findViewById(R.id.productImg);
                TextView productNameView =  (TextView)view.findViewById(R.id.lblProductName);
                TextView productPriceView =  (TextView)view.findViewById(R.id.lblProductPrice);
                TextView productStat = (TextView)view.findViewById(R.id.lblProductStat);

                // Each product's image URL is the merchant base URL, the product_path string and
                // the product's image name joined together.
                productImageUrl = CommonUtilities.merchantUrl + "/" + getString(R.string.product_path)+ products.get(position).getImage();
                com.bumptech.glide.DrawableRequestBuilder requestCreator = com.bumptech.glide.Glide.with(ActivityListingDetails.this).load(productImageUrl);
                requestCreator.crossFade();
                requestCreator.into(productImage);

                productQuantity = products.get(position).getQuantity();
                productPrice = products.get(position).getPrice();
                productName = products.get(position).getName();
                // A non-numeric quantity throws here, before any label is set, and the catch below
                // returns the cell without filling its labels.
                Integer quantity = Integer.parseInt(productQuantity);

                    productNameView.setText(ActivityListingDetails.this.productName);
                    // A price of exactly "0.00" blanks both the price and the stock labels.
                    // Otherwise the price gets an "RM " prefix, and the stock label reads
                    // Available for a quantity above 0 and Out of Stock for 0 or less; for
                    // example, "3" gives Available.
                    if(!productPrice.equals("0.00")) {
                        productPriceView.setText("RM " + ActivityListingDetails.this.productPrice);
                        if (quantity>0)
                        {
                            productStat.setText("Available");
                        }
                        else
                        {
                            productStat.setText("Out of Stock");
                        }
                    }
                    else
                    {
                        productPriceView.setText("");
                        productStat.setText("");
                    }
            }catch (NullPointerException e) {

            }catch(NumberFormatException a){

            }

            return view;
        }
    }

    /*
     *  Map Store Methods
     */
    public void ensureMarkerMap(){
        // Creates the map on first use, so addMarker works without any setup in onCreate.
        if(markers == null){
            markers = new HashMap<>();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_details);

        backButton = (Button)findViewById(R.id.storeDetailsBackBtn);
        favButton = (Button)findViewById(R.id.storeDetailsFavBtn);
        logoView = (ImageView)findViewById(R.id.storeLogo);
        productGrid = (GridView)findViewById(R.id.grid_view);
        productTab = (Button)findViewById(R.id.btnProduct);
        detailsTab = (Button)findViewById(R.id.btnDetails);
        detailsContainer = (RelativeLayout)findViewById(R.id.detailsContainer);
        productContainer = (RelativeLayout)findViewById(R.id.productContainer);
        nameView = (TextView)findViewById(R.id.txt_storename);
        addressView = (TextView)findViewById(R.id.txt_storeadd);
        phoneView = (TextView)findViewById(R.id.txt_storephone);
        viewerIdentifier = (RelativeLayout)findViewById(R.id.imageViewerIdentifier);
        viewerFrame = (RelativeLayout)findViewById(R.id.imageViewerFrame);
        outsideClickButton = (Button)findViewById(R.id.btnOutsideClick);
        viewerProductImage = (ImageView)findViewById(R.id.viewerProductImg);
        // Same view id as favButton, so both fields refer to one button.
        favouriteToggle = (Button)findViewById(R.id.storeDetailsFavBtn);
        detailsTable = (TableLayout)findViewById(R.id.tableLayout);
        statusView = (TextView)findViewById(R.id.storeStatus);
        descriptionView = (TextView)findViewById(R.id.txt_description);
        hoursView = (TextView)findViewById(R.id.txt_business_hours);
        tabs = (TabLayout)findViewById(R.id.tab_layout);

        MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.mapFragment);
        // getMapAsync delivers the map later through onMapReady on the main thread.
        mapFragment.getMapAsync(this);

        locationTracker = new FusedLocationHelper(this, this);
        locationTracker.connect();

        readIntentExtras();

    }
    @Override
    public void onPause() {
        super.onPause();
        locationTracker.disconnect();
    }

    /**
     * Request code 1 comes from the map button. If the permission is granted, this opens a
     * directions URL from the store's coordinates to the default destination; if it is denied,
     * nothing opens. Other codes go to the superclass. stores.get(0) is read before the switch, so
     * it runs for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        StoreInfo store = stores.get(0);
        switch (requestCode)
        {
            case 1 :
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        Intent maps = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?" +
                                        "saddr=" + store.getLatitude() + "," + store.getLongitude() +
                                        "&daddr=" + defaultLatitude + "," + defaultLongitude));
                        maps.setClassName("com.google.android.apps.maps",
                                "com.google.android.maps.MapsActivity");
                        startActivity(maps);
                    }
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        locationTracker.connect();
    }

    //Click Events

    public void zoomToMarkers(View v){
        // Takes a View so it can serve as a click handler, and passes 120 to zoomToFit.
        zoomToFit(120);
    }

    //Method definitions

    public void zoomToFit(int padding){
        //Create bounds
        markerIterator = markers.entrySet().iterator();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        while (markerIterator.hasNext()) {
            Map.Entry<MapMarkerPosition, Marker> mapEntry = markerIterator.next();
            MapMarkerPosition markerPosition = mapEntry.getKey();
            boundsBuilder.include(new LatLng(markerPosition.getLatitude(),
                    markerPosition.getLongitude()));
        }
        LatLngBounds bounds = boundsBuilder.build();

        Log.d("bounds",""+bounds);

        cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,200,400,17);

        googleMap.animateCamera(cameraUpdate);
    }
    @Override
    public void onMapReady(GoogleMap map) {
        // Only stores the map; the marker and camera are set up later in bindStoreDetails.
        this.googleMap = map;
    }

    /**
     * Records the pair so that zoomToFit can frame every added position.
     */
    public void addMarker(MapMarkerPosition markerPosition, Marker marker){
        ensureMarkerMap();
        markers.put(markerPosition,marker);
    }

    @Override
    public void onLocationUpdate(Location location) {
        Log.d("Activity Store Details",location.toString());
        latitude= location.getLatitude();
        longitude = location.getLongitude();
    }


    /**
     * Shows a dialog that cannot be cancelled, built from the dialog_common layout with the given
     * text; only its OK button closes it. The window background is made transparent so that only
     * the layout's own background shows.
     */
    private void showMessageDialog(String message) {

        LayoutInflater inflater = LayoutInflater.from(this);
        final View messageView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(messageView);
        dialog.setCancelable(false);

        LinearLayout root = (LinearLayout) messageView
                .findViewById(R.id.layout_root);
        Button btnYes = (Button) messageView.findViewById(R.id.btn_ok);
        TextView tvMessage = (TextView) messageView.findViewById(R.id.tv_msg);

        try{
            tvMessage.setText(message);

        }
        catch(Exception e){
            Log.e("ActivityStoreDetails",""+e.getMessage());
        }
        infoDialog = dialog.create();
        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        infoDialog.show();
        // The listener is attached after show and dismisses whichever dialog infoDialog holds when
        // it is tapped.
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                infoDialog.dismiss();

            }

        });

    }
}
