/*
 * Shows one store's details, fetched from the merchant REST service, on a screen with a map, an
 * image pager, a details tab and a products or stores grid. onCreate binds the views, requests the
 * map asynchronously, starts location updates and calls readIntentAndLoad, which reads the store
 * and branch ids and, when online, runs StoreDetailsTask. That task's onPostExecute fills the
 * labels, map marker and action buttons through bindStoreDetails, loads the favourite state, and
 * then runs StoreListTask for a store of type "mall" or ProductListTask for any other type.
 * storeList, productList and branchList are filled on background threads and read only after each
 * task finishes, with storeList.get(0) treated as the current store. bindStoreDetails calls
 * googleMap, which only onMapReady assigns.
 */
package com.ixririx.ioicommunity.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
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
import java.util.Map;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import core.merchant.data.model.FavouriteInfo;
import core.merchant.data.model.ProductInfo;
import core.merchant.data.model.StoreInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map-ready callback, so googleMap gets set, and as the location listener, so latitude
 * and longitude follow the device after each update.
 */
public class ActivityStoreDetails extends AppCompatActivity
		implements OnMapReadyCallback,
		FusedLocationHelper.LocationUpdateListener {
	// Log tag for this class
	private static final String TAG = ActivityStoreDetails.class.getSimpleName();

	/**
	 * storeType and mallId come from the first fetched store; mallId is set only for type "mall"
	 * and is the query value in fetchStoreList. imageUrl holds the URL of the pager page built
	 * most recently.
	 */
	String storeType, imageUrl, mallId;
	/**
	 * Written by ProductGridAdapter.getView and StoreListAdapter.getView for each row they bind,
	 * so they hold the values of the last row drawn.
	 */
	String productName,productPrice,productQuantity,productImageUrl,productListImageUrl;
	
	/**
	 * Result of checkConnection, taken once in readIntentAndLoad.
	 */
	Boolean connected;
	
	/**
	 * Kept as a field so the OK button listener created in showMessageDialog can dismiss the
	 * dialog it belongs to.
	 */
	private AlertDialog messageDialog;
	
	NetworkChecker connectionChecker;
	DialogHelper dialogHelper = new DialogHelper();
	/**
	 * Pieces of the store's images string split on commas; null until bindStoreDetails sets it,
	 * which happens before setupImagePager builds the adapter that reads its length.
	 */
	String[] morePhotos = null;
	
	Button 
		backButton, 
		productTabButton,detailsTabButton,
		favouriteButton, 
		outsideClickButton;

	/**
	 * 1 means the products or stores grid is showing and 2 means the details view is showing; each
	 * tab listener acts only when switching away from the other value.
	 */
	int currentTab = 1;
	
	TabLayout tabLayout;
	TextView 
		storeNameLabel, storeAddressLabel, storePhoneLabel,
		storeDescriptionLabel,businessHoursLabel,statusLabel;
	ImageView 
		storeLogo,shareImage,productViewerImage;
	RelativeLayout
		detailsContainer,productContainer,
		imageViewerIdentifier,imageViewerFrame;
	TableLayout tableLayout;
	
	GridView gridView;
	
	/**
	 * storeList gets one entry per element of the "Stores" array; branchList holds the mall's
	 * stores and productList the store's products, each appended on a background thread.
	 */
	ArrayList<StoreInfo> storeList;
	ArrayList<ProductInfo> productList;
	ArrayList<StoreInfo> branchList;
	ArrayList<FavouriteInfo> favouriteList;

	/**
	 * Reassigned on every favourite lookup or toggle; favDelete keeps the cursor returned by the
	 * last delete query.
	 */
	StorageDatabaseHelper databaseHelper;
	SQLiteDatabase database;
	Cursor favDelete = null;

	/**
	 * Several of these, including storeId and distance, are overwritten while the favourite delete
	 * cursor is read, so later reads see those row values.
	 */
	String 
		storeId, branchId, distance,
		storeTitle, storeName,category,
		storeLogoName, storeOpenStatus,storeEmail, storeAddress1,
		storeOwnerName, rating, shareText, shareUrl, currentDateTime;
	
	private FusedLocationHelper locationHelper;
	private double latitude;
	private double longitude;
	/**
	 * Key of the single store marker; markerMap maps each key to its map marker and is created
	 * lazily by ensureMarkerMap.
	 */
	private GeoPoint mKeyMarker;
	private GoogleMap googleMap;
	private HashMap<GeoPoint, Marker> markerMap;
	/**
	 * it and cu are scratch fields reused by zoomToBounds on each call.
	 */
	private Iterator<Map.Entry<GeoPoint, Marker>> it;
	private CameraUpdate cu;

	/**
	 * Opens the local favourites database and looks for rows with the first store's id; any match
	 * switches the favourite button to the grey heart, and no match leaves the layout's drawable
	 * in place.
	 */
	@SuppressLint("SimpleDateFormat")
	private void loadFavouriteState() {
		final StoreInfo store = storeList.get(0);

		databaseHelper = new StorageDatabaseHelper(ActivityStoreDetails.this);

		// A failure to create the database is rethrown as an Error, which ends the activity
		// instead of showing a state.
		try {
			databaseHelper.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable TO Create DataBase");
		}

		databaseHelper.openDataBase();
		database = databaseHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM favourite WHERE store_id=?";
		Cursor cursor = database.rawQuery(selectQuery, new String[] { store.getStoreId() });
		
		if(cursor.getCount() != 0){
			favouriteButton.setBackground(getResources().getDrawable(R.drawable.icn_love_grey));
		}
	}
	
	/**
	 * Builds a new NetworkChecker on each call and stores it in connectionChecker; the result is
	 * whatever isConnected reports at that moment.
	 */
	private boolean checkConnection() {
		connectionChecker = new NetworkChecker(ActivityStoreDetails.this);

		if (connectionChecker.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Runs on StoreListTask's background thread: sends a GET with mallId, joins the body, parses
	 * its "data" array and appends one StoreInfo per element to branchList, which is not cleared
	 * here.
	 */
	private void fetchStoreList() {
		try {
			URL url;
			url = new URL(CommonUtilities.merchantUrl+"/rest/detail_store.php?action=getStoreListing&&iMallId="+mallId);
			Log.d("URL", "" + url);
			URLConnection conn = url.openConnection();
			conn.connect();
			InputStream in = conn.getInputStream();
			Log.d("input", "" + in);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			String line = null;
			// readLine drops line terminators, so the body is joined with no newlines; JSON
			// parsing does not depend on them.
			line = reader.readLine();
			while (line != null) {
				str.append(line);
				line = reader.readLine();
			}

			Log.d("URLTOTAL", "" + str);
			String jsonString = str.toString();
			JSONObject jsonObj = new JSONObject(jsonString);

			JSONArray List = jsonObj.getJSONArray("data");

			Log.d("URL1", "" + List);
			// A missing key in any element throws JSONException, so elements before it stay in
			// branchList and later ones are skipped.
			for (int i = 0; i < List.length(); i++) {

				JSONObject item = List.getJSONObject(i);
				StoreInfo list = new StoreInfo();

				list.setName(item.getString("store_name"));
				list.setThumbnail(item.getString("thumb_img"));
				list.setStoreId(item.getString("store_id"));
				list.setBranchId(item.getString("branch_id"));
				branchList.add(list);

			}
		} catch (MalformedURLException e) {
			// Every failure is caught here and only logged, so StoreListTask finishes with an
			// empty or partial branchList and its empty case switches to the details tab.
			e.printStackTrace();
			e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (JSONException e) {
			e.printStackTrace();
			e.getMessage();
		} catch(NullPointerException e){
			e.getMessage();
		}
	}
	
	
	/**
	 * Runs on ProductListTask's background thread: requests the products of storeId, parses the
	 * "Products" array and appends name, image, price and quantity for each element to
	 * productList.
	 */
	private void fetchProducts() {
		try {
			URL url;
			url = new URL(CommonUtilities.merchantUrl+"/rest/manage_products.php?storeid="
			+ storeId);
			Log.d("URL", "" + url);
			URLConnection conn = url.openConnection();
			conn.connect();
			InputStream in = conn.getInputStream();
			Log.d("input", "" + in);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			String line = null;
			line = reader.readLine();
			while (line != null) {
				str.append(line);
				line = reader.readLine();
			}

			Log.d("URLTOTAL", "" + str);
			String jsonString = str.toString();
			JSONObject jsonObj = new JSONObject(jsonString);
			// A response without a "Products" key throws JSONException before anything is added,
			// leaving productList empty.
			JSONArray List = jsonObj.getJSONArray("Products");

			Log.d("URL1", "" + List);
			for (int i = 0; i < List.length(); i++) {

				JSONObject item = List.getJSONObject(i);
				ProductInfo list = new ProductInfo();

				list.setName(item.getString("name"));
				list.setImage(item.getString("image"));
				list.setPrice(item.getString("price"));
				list.setQuantity(item.getString("quantity"));
				productList.add(list);

			}
		} catch (MalformedURLException e) {
			// As in fetchStoreList, errors are only logged and the task carries on with whatever
			// productList holds.
			e.printStackTrace();
			e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (JSONException e) {
			e.printStackTrace();
			e.getMessage();
		} catch(NullPointerException e){
			e.getMessage();
		}
	}

	/**
	 * Runs on StoreDetailsTask's background thread and fills storeList from the "Stores" array of
	 * the detail endpoint.
	 */
	@SuppressLint("SimpleDateFormat")
	private void fetchStoreDetails() {
		Calendar calendar = Calendar.getInstance();
		// The current local time is sent as a datetime parameter; the space between date and time
		// becomes %20 so the value fits in the query, giving the shape yyyy-MM-dd%20HH:mm:ss.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formattedDate = df.format(calendar.getTime());
		formattedDate = formattedDate.replace(" ", "%20");
		currentDateTime = formattedDate;

		Log.d("DB DATE: ", "" + formattedDate);
		try {
			// Cleared first so that a fetch replaces earlier results instead of adding to them.
			storeList.clear();
			URL url;
			url = new URL(CommonUtilities.merchantUrl+ "/rest/detail_store.php?store_id="
			+ storeId + "&branch_id=" + branchId
			+ "&datetime=" + formattedDate);
			Log.d("URL", "" + url);
			URLConnection conn = url.openConnection();
			conn.connect();
			InputStream in = conn.getInputStream();
			Log.d("input", "" + in);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			String line = null;
			line = reader.readLine();
			while (line != null) {
				str.append(line);
				line = reader.readLine();
			}

			Log.d("URLTOTAL", "" + str);
			String jsonString = str.toString();
			JSONObject jsonObj = new JSONObject(jsonString);
			JSONArray List = jsonObj.getJSONArray("Stores");

			Log.d("URL1", "" + List);
			for (int i = 0; i < List.length(); i++) {

				JSONObject item = List.getJSONObject(i);
				StoreInfo list = new StoreInfo();

				// Keys are read exactly as the server spells them, including "sms no", "phone no",
				// "ratting" and "categoery_id"; any missing key throws JSONException and ends the
				// loop.
				list.setName(item.getString("name"));
				list.setType(item.getString("type"));
				list.setStoreId(item.getString("store_id"));
				list.setAddress(item.getString("address"));
				list.setDescription(item.getString("description"));
				list.setLatitude(item.getString("lat"));
				list.setTotalReview(item.getString("total_review"));
				list.setLongitude(item.getString("long"));
				list.setRating(item.getString("ratting"));
				list.setSmsNo(item.getString("sms no"));
				list.setEmail(item.getString("email"));
				list.setWebsite(item.getString("website"));
				list.setCategoryId(item.getString("categoery_id"));
				list.setPhoneNo(item.getString("phone no"));
				list.setImages(item.getString("images"));
				list.setStoreLogo(item.getString("storelogo"));
				Log.d("tempimage", ""+ item.getString("images"));
				list.setFeatured(item.getString("featured"));
				list.setThumbnail(item.getString("thumbnail"));
				list.setCreatedAt(item.getString("created_at"));
				list.setUpdatedAt(item.getString("updated_at"));
				list.setOpenStatus(item.getString("openstatus"));
				list.setMorePhoto(item.getString("morephoto"));
				list.setVerified(item.getString("is_verified"));

				// Each business-hours entry appends its days, a newline and a 12-hour range; for
				// example from "09:00:00" and to "18:30:00" become "09:00 AM - 06:30 PM", with the
				// AM/PM text following the device locale.
				JSONArray businesshours = item.getJSONArray("businesshours");

				String store = "";
				for (int j = 0; j < businesshours.length(); j++) {
					JSONObject hours = businesshours.getJSONObject(j);

					SimpleDateFormat parser = new SimpleDateFormat("HH:mm:ss");
					Date date_from = null;
					Date date_to = null;
					// If either time fails to parse, that date stays null and the format call
					// below throws NullPointerException, which the outer catch swallows, so the
					// store is not added.
					try {
						date_from = parser.parse(hours.getString("hours_from"));
						date_to = parser.parse(hours.getString("hours_to"));
					} catch (Exception e) {
						e.printStackTrace();
					}

					SimpleDateFormat displayFormat = new SimpleDateFormat(
							"hh:mm a");
					String date_fromResult = displayFormat.format(date_from);
					String date_toResult = displayFormat.format(date_to);

					store += hours.getString("days") + "\n" + date_fromResult
							+ " - " + date_toResult;

				}

				list.setBusinessHours(store);
				// Distance is not part of the response; every store gets the value passed in the
				// intent.
				list.setDistance(distance);
				storeList.add(list);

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
		} catch(NullPointerException e){
			// On any failure storeList stays empty or partial, and StoreDetailsTask.onPostExecute
			// reads element 0 without checking.
			e.getMessage();
		}
	}

	/**
	 * Reads storeid, branchid, distance and rating from the launching intent; an absent branchid
	 * becomes "0", and absent extras throw NullPointerException, which is swallowed and leaves the
	 * ids null.
	 */
	private void readIntentAndLoad() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		try {
			storeId = extras.getString("storeid");
			branchId = extras.getString("branchid");
			if(extras.getString("branchid") == null) {
				branchId = "0";
			}
			
			distance = intent.getStringExtra("distance");
			rating = intent.getStringExtra("rating");

			Log.d("STOREID", "" + storeId);
			Log.d("BRANCHID", "" + branchId);
		} catch(NullPointerException e){
			
		}
		// The lists are allocated after the try block, so they exist even when reading the extras
		// failed.
		storeList = new ArrayList<StoreInfo>();
		productList = new ArrayList<ProductInfo>();
		branchList = new ArrayList<StoreInfo>();
		favouriteList = new ArrayList<FavouriteInfo>();

		new ImageLoaderConfig(ActivityStoreDetails.this);

		connected = checkConnection();

		// Only when online are the detail fetch started and the back and tab listeners attached;
		// offline, a non-cancelable-looking dialog from DialogHelper is shown and the buttons get
		// no listeners.
		if (connected) {
			new StoreDetailsTask().execute();
			setupBackButton();
			setupTabListeners();
		} else {
			dialogHelper.showDialog(ActivityStoreDetails.this, getString(R.string.lost_connection_to_host), getString(R.string.no_internet_connection), false);
		}
	}

	/**
	 * Fallback mail path: offers a chooser for an RFC 822 send intent addressed to storeEmail,
	 * which the mail button handler sets before calling; with no mail app a toast is shown.
	 */
	private void sendEmail() {
		String[] recipients = {storeEmail};
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "i-Merchant");
		try {
			startActivity(Intent.createChooser(emailIntent, getString(R.string.email_choose_from_client)));

		} catch (ActivityNotFoundException ex) {
			Toast.makeText(ActivityStoreDetails.this, getString(R.string.email_no_client), Toast.LENGTH_LONG).show();

		}
		

	}
	
	/**
	 * Wires the two tab buttons; each click swaps the button colours and toggles the grid
	 * container against the details container and table, but only when the other tab is current,
	 * so repeat clicks do nothing.
	 */
	private void setupTabListeners() {
		// Products tab
		productTabButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("UseCompatLoadingForDrawables")
			@Override
			public void onClick(View arg0) {
				if(currentTab == 2) {
					currentTab = 1;
					detailsTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
					productTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
					detailsContainer.setVisibility(View.GONE);
					productContainer.setVisibility(View.VISIBLE);
					tableLayout.setVisibility(View.GONE);
				}
			}
		});
		
		detailsTabButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("UseCompatLoadingForDrawables")
			@Override
			public void onClick(View arg0) {
				if(currentTab == 1) {
					currentTab = 2;
					productTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
					detailsTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
					productContainer.setVisibility(View.GONE);
					detailsContainer.setVisibility(View.VISIBLE);
					tableLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Stores the marker under its key, creating markerMap on first use; a key equal to an existing
	 * one replaces its marker.
	 */
	public void addMarker(GeoPoint key, Marker value) {
		ensureMarkerMap();
		markerMap.put(key, value);

	}

	/**
	 * Fills the screen from storeList.get(0) and attaches every action listener; each listener
	 * captures that store, so clicks always act on the store loaded here.
	 */
	private void bindStoreDetails() {
		final StoreInfo store = storeList.get(0);
        // The pager strips brackets and quotes from each piece, so an images value such as
        // ["a.jpg","b.jpg"] yields the names a.jpg and b.jpg.
        morePhotos = store.getImages().split(",");

		setupImagePager();

		
		// Store logo image url formatting
		String logoargs = store.getStoreLogo();

		// The logo is loaded by Picasso from the store-logo upload folder and scaled to fit the
		// ImageView.
		String path = CommonUtilities.merchantUrl+ "/uploads/images/store/logo/"
				+ logoargs;
		Log.d("Image Path", "" + logoargs);  
		RequestCreator requestBuilder = Picasso.with(ActivityStoreDetails.this).load(path);
		requestBuilder.fit();
		requestBuilder.into(storeLogo);

		// Store details
		storeTitle = store.getName();

		String storeAddress = store.getAddress();
		String phoneLabel = store.getPhone();
		String storeDescriptionString = store.getDescription();

		String status = store.getStatus();
		String businessHours = store.getBusinessHours();
		Log.d(TAG,"phone: "+phoneLabel);

		storeNameLabel.setText(storeTitle);
		storeAddressLabel.setText(storeAddress);
		storePhoneLabel.setText(phoneLabel);
		storeDescriptionLabel.setText(StringUtils.trimTrailingWhitespace(storeDescriptionString));
		statusLabel.setText(status);
		businessHoursLabel.setText(businessHours);

		// Both coordinates start at 0.0, and the catch also resets longitude, so a parse failure
		// of either one places the marker at 0,0 while the latitude and longitude fields keep
		// their earlier values.
		double parseLatitude = 0.0, parseLongitude = 0.0;
		try{
			parseLongitude = Double.parseDouble(store.getLongitude());
			parseLatitude = Double.parseDouble(store.getLatitude());
			Log.d("latitude: ", ""+parseLatitude+ "Longitude: "+parseLongitude);

			// The latitude and longitude fields hold the store position until onLocationUpdate
			// replaces them with the device position.
			latitude = Double.parseDouble(store.getLatitude());
			longitude = Double.parseDouble(store.getLongitude());
		} catch (NumberFormatException e){
			parseLongitude = 0.0;
		}

		Log.d("latitude: ", ""+parseLatitude+"Longitude: "+parseLongitude);
		LatLng mapLatLng = new LatLng(parseLatitude,parseLongitude);

		mKeyMarker = new GeoPoint("markerOne", parseLatitude,parseLongitude);

		MarkerOptions markerOne = new MarkerOptions();
		markerOne.position(new LatLng(mKeyMarker.getLatitude(), mKeyMarker.getLongitude()));
		// The default marker is tinted with a hue of 330 degrees; the title is the store name and
		// address concatenated directly.
		markerOne.icon(BitmapDescriptorFactory.defaultMarker(330.0F));
		markerOne.title(store.getName() + store.getAddress());
		// googleMap is set only by onMapReady, so this call depends on the map having loaded
		// before the detail fetch completes.
		Marker mMarkerOne = googleMap.addMarker(markerOne);
		addMarker(mKeyMarker, mMarkerOne);

		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLatLng, 15f));

		// Tapping outside the product viewer hides both viewer layers opened by a product grid
		// click.
		outsideClickButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				imageViewerIdentifier.setVisibility(View.GONE);
				imageViewerFrame.setVisibility(View.GONE);
			}
		});
		
		// Toggles the favourite: a row with this store id is deleted and the removed message
		// shown, otherwise a row is inserted and the added message shown; the database is reopened
		// on each click.
		favouriteButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("UseCompatLoadingForDrawables")
			@Override
			public void onClick(View view) {
				databaseHelper = new StorageDatabaseHelper(ActivityStoreDetails.this);

				try {
					databaseHelper.createDataBase();
				} catch (IOException ioe) {
					throw new Error("Unable TO Create DataBase");
				}

				databaseHelper.openDataBase();
				database = databaseHelper.getReadableDatabase();
				String selectQuery = "SELECT * FROM favourite WHERE store_id=?";
				Cursor cursor = database.rawQuery(selectQuery, new String[] { store.getStoreId() });
				Log.d("Table Data: ", " " + cursor.getCount());
				
				if(cursor.getCount() != 0){
					favouriteButton.setBackground(getResources().getDrawable(R.drawable.icn_love_grey));
					database = databaseHelper.getWritableDatabase();
					// The delete is issued through rawQuery; any rows the returned cursor holds
					// are copied into favouriteList and overwrite the storeId, storeName,
					// storeAddress1, storeLogoName and distance fields.
					favDelete = database.rawQuery(
							"Delete from favourite where store_id =?;",
							new String[] { store.getStoreId() });

					if (favDelete.getCount() != 0) {
						if (favDelete.moveToFirst()) {
							do {
								final FavouriteInfo fav = new FavouriteInfo();
								storeId = favDelete.getString(favDelete.getColumnIndex("store_id"));
								storeName = favDelete.getString(favDelete.getColumnIndex("name"));
								storeAddress1 = favDelete.getString(favDelete.getColumnIndex("address"));
								storeLogoName = favDelete.getString(favDelete.getColumnIndex("store_logo"));
								distance = favDelete.getString(favDelete.getColumnIndex("distance"));

								fav.setName(storeName);
								fav.setRating(rating);
								fav.setAddress(storeAddress1);
								fav.setStoreLogo(storeLogoName);
								fav.setStoreId(storeId);
								fav.setDistance(distance);

								favouriteList.add(fav);

							} while (favDelete.moveToNext());
						}
					}
					
					// The cursor, database and helper are closed before the dialog so the next
					// click starts from a fresh open.
					favDelete.close();

					database.close();
					databaseHelper.close();
					String favRemoved = getResources().getString(R.string.favRemoved);
					showMessageDialog(favRemoved);
				} else{
					favouriteButton.setBackground(getResources().getDrawable(R.drawable.icn_love));
					database = databaseHelper.getWritableDatabase();

					// The saved row keeps name, address, logo, images and the intent-supplied
					// distance and rating, so favourites can be listed without a network fetch.
					ContentValues row=new ContentValues();

					row.put("store_id", store.getStoreId());
					row.put("name", store.getName());
					row.put("address", store.getAddress());
					row.put("store_logo", store.getStoreLogo());
					row.put("distance", store.getDistance());
					row.put("store_image", store.getImages());
					row.put("rating", rating);
					database.insert("favourite", null, row);

					databaseHelper.close();
					String favAdded = getResources().getString(R.string.favAdded);
					showMessageDialog(favAdded);
				} 
			}
		});

		// ACTION_DIAL opens the dialer with the number filled in and does not place the call
		// itself.
		LinearLayout clickToCall = (LinearLayout)findViewById(R.id.ll_phone);
		clickToCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String phoneno = "tel:"+ store.getPhone();
			    Intent intent = new Intent(Intent.ACTION_DIAL);
			    intent.setData(Uri.parse(phoneno));
			    startActivity(intent);

			}
		});

		// Shares the store name, address and a store-listing link built from this app's package
		// name as plain text; any NullPointerException while building it cancels the share
		// silently.
		LinearLayout sharew = (LinearLayout) findViewById(R.id.ll_share);
		sharew.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
                
                try{
                        shareText = Html.fromHtml(store.getName()) + "\n"+Html.fromHtml(store.getAddress())
                                +"\nhttps://play.google.com/store/apps/details?id="+getPackageName();

                shareUrl = "https://play.google.com/store/apps/details?id="+getPackageName();
                
                String facebookShareUrl="https://www.facebook.com/sharer/sharer.php?u="+ shareUrl;

                // Each tap writes a new PNG file from the current pager image through
                // getShareImageUri.
                Uri uri=getShareImageUri(shareImage);
                Log.d(TAG, "uri: "+uri);
                Intent share=new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                share.putExtra(Intent.EXTRA_SUBJECT, "Store Finder");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(share, "Share"));
                }
                catch(NullPointerException e){

                }
            }
        });

		// Direction
        LinearLayout Direction = (LinearLayout)findViewById(R.id.ll_map);
		// Builds a directions URL with the store coordinates as saddr and the latitude and
		// longitude fields as daddr, and targets the maps app component by explicit class name.
		Direction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,

						Uri.parse("http://maps.google.com/maps?saddr="

						+store.getLatitude()+","+store.getLongitude()+"&daddr="+latitude+","+longitude));

				intent.setClassName("com.google.android.apps.maps",

						"com.google.android.maps.MapsActivity");

				startActivity(intent);

			}
		});
        //openweb
        LinearLayout openWeb = (LinearLayout)findViewById(R.id.ll_web);
		openWeb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                String getweblink = store.getWebsite();
                
                if (!getweblink.contains("http://") && !getweblink.contains("https://")) {
                    getweblink = "http://" + getweblink;
                }

		        Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(getweblink));
                startActivity(openUrl);
			}
		});

		// Tries a specific mail app's compose activity first with the store address, subject and a
		// contact summary; any exception while building or starting it falls back to the sendEmail
		// chooser.
		Button storeMail = (Button) findViewById(R.id.btn_mail);
		storeMail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
	            storeEmail =  store.getEmail();
				try {
					Intent emailIntent = new Intent(Intent.ACTION_VIEW);
					emailIntent.setClassName("com.google.android.gm",
							"com.google.android.gm.ComposeActivityGmail");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { store.getEmail() });

					emailIntent.setData(Uri.parse(storeEmail));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "i-Merchant");
					emailIntent.setType("text/plain");
					emailIntent
							.putExtra(
									Intent.EXTRA_TEXT,
									"Name: "
											+ Html.fromHtml(storeOwnerName)
											+ "\nMail id: "
											+ Html.fromHtml(store.getEmail())
											+ "\nAddress: "
											+ Html.fromHtml(store.getAddress())
											+ "\nContact no: "
											+ Html.fromHtml(store.getPhone()));

					startActivity(emailIntent);
				} catch (Exception e) {
					sendEmail();
				}
			}
		});
		
		// Opens the review screen, passing the store id under the key "id".
		LinearLayout reviewStore = (LinearLayout)findViewById(R.id.ll_review);
		reviewStore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent person = new Intent(ActivityStoreDetails.this,ActivityReview.class);
				person.putExtra("id", ""+store.getStoreId());
				startActivity(person);

			}
		});


	}

	/**
	 * The back button behaves like the system back key.
	 */
	private void setupBackButton() {
		// Back button event handler
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}

	/**
	 * The adapter reads storeList and morePhotos when constructed, so this runs only after both
	 * are filled; the tab layout becomes the page indicator for the pager.
	 */
	private void setupImagePager() {
		ImagePagerAdapter ImageAdapter = new ImagePagerAdapter(ActivityStoreDetails.this);
		ViewPager imagePager = (ViewPager) findViewById(R.id.storeImagePager);
		imagePager.setAdapter(ImageAdapter);
		tabLayout.setupWithViewPager(imagePager, true);
	}
	
	/**
	 * Lazily creates the marker map so addMarker works on the first call.
	 */
	public void ensureMarkerMap() {
		if (markerMap == null) {
			markerMap = new HashMap<GeoPoint, Marker>();
		}
	}
	
	/**
	 * Views are looked up before readIntentAndLoad because the listeners it attaches, and the
	 * tasks it starts, use these fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_details);
		
		backButton = (Button) findViewById(R.id.storeDetailsBackBtn);
		storeLogo = (ImageView) findViewById(R.id.storeLogo);
		gridView = (GridView)findViewById(R.id.grid_view);
		
		productTabButton = (Button)findViewById(R.id.btnProduct);
		detailsTabButton = (Button)findViewById(R.id.btnDetails);
		
		detailsContainer = (RelativeLayout) findViewById(R.id.detailsContainer);
		productContainer = (RelativeLayout) findViewById(R.id.productContainer);
		
		storeNameLabel = (TextView) findViewById(R.id.txt_storename);
		storeAddressLabel = (TextView) findViewById(R.id.txt_storeadd);
		storePhoneLabel = (TextView) findViewById(R.id.txt_storephone);
		storeDescriptionLabel = (TextView) findViewById(R.id.txt_description);
		businessHoursLabel = (TextView) findViewById(R.id.txt_business_hours);
		imageViewerIdentifier = (RelativeLayout) findViewById(R.id.imageViewerIdentifier);
		imageViewerFrame = (RelativeLayout) findViewById(R.id.imageViewerFrame);
		outsideClickButton = (Button) findViewById(R.id.btnOutsideClick);
		productViewerImage = (ImageView) findViewById(R.id.viewerProductImg);
		favouriteButton = (Button) findViewById(R.id.storeDetailsFavBtn);
		tableLayout = (TableLayout) findViewById(R.id.tableLayout);

		statusLabel = (TextView) findViewById(R.id.storeStatus);
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);

		MapFragment fragment = (MapFragment)getFragmentManager().findFragmentById(R.id.mapFragment);
		// The map arrives later through onMapReady; nothing here waits for it.
		fragment.getMapAsync(this);

		// Create an instance of FusedLocationHelper, passing
		// this Activity as the LocationUpdateListener
		locationHelper = new FusedLocationHelper(this, this);

		// Connect the FusedLocationHelper
		locationHelper.connect();
		
		readIntentAndLoad();
	}

	/**
	 * Fetches the store off the UI thread, then on the UI thread binds it and picks the grid
	 * content by store type.
	 */
	public class StoreDetailsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			fetchStoreDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Expects at least one store in storeList; category receives the store's email value.
			storeType = storeList.get(0).getType();
			storeOpenStatus = storeList.get(0).getOpenStatus();
			category = storeList.get(0).getEmail();

			bindStoreDetails();
			loadFavouriteState();
			
			// A store of type "mall" lists its stores, using its own store id as the mall id, and
			// any other type lists its products.
			if(storeType.equals("mall")){
				productTabButton.setText("Stores");
				mallId = storeList.get(0).getStoreId();
				
				StoreListTask task = new StoreListTask();
		        task.execute();
			} else{	
				productTabButton.setText("Products");
				ProductListTask task = new ProductListTask();
		        task.execute();
			}
			
		}
	}
	
    /**
     * Loads the mall's store list in the background and shows it in the shared grid; tapping a
     * cell opens the listing details for that store and branch.
     */
    public class StoreListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("url", "getStorelisting");
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            fetchStoreList();
            
            return null;
        }

        @SuppressLint("UseCompatLoadingForDrawables")
		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // With no stores the screen switches to the details tab, matching what the details tab
            // button does.
            if(branchList.isEmpty()) {
            	currentTab = 2;
    			productTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
    			detailsTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
    			productContainer.setVisibility(View.GONE);
    			detailsContainer.setVisibility(View.VISIBLE);
    			tableLayout.setVisibility(View.VISIBLE);
            }

            StoreListAdapter adapter = new StoreListAdapter(ActivityStoreDetails.this, branchList);
            // The adapter wraps branchList itself, so it reads the list as filled by
            // fetchStoreList.
            adapter.notifyDataSetChanged();

            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                	StoreInfo store = branchList.get(position);
                	Log.i("branchid", store.getBranchId());

                    Intent person = new Intent(ActivityStoreDetails.this,ActivityListingDetails.class);
                    person.putExtra("storeid", ""+store.getStoreId());
                    person.putExtra("branchid", ""+store.getBranchId());
                    person.putExtra("name", ""+store.getName());
                    startActivity(person);
                }
            });

        }
        
    }
    
    /**
     * Loads the store's products in the background and shows them in the shared grid; tapping a
     * cell opens the full-screen product viewer.
     */
    public class ProductListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            fetchProducts();
            
            return null;
        }

        @SuppressLint("UseCompatLoadingForDrawables")
		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // With no products the screen switches to the details tab, as in StoreListTask.
            if(productList.isEmpty()) {
            	currentTab = 2;
    			productTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
    			detailsTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
    			productContainer.setVisibility(View.GONE);
    			detailsContainer.setVisibility(View.VISIBLE);
    			tableLayout.setVisibility(View.VISIBLE);
            }

            ProductGridAdapter adapter = new ProductGridAdapter(ActivityStoreDetails.this, productList);
            adapter.notifyDataSetChanged();

            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new OnItemClickListener() {

                @SuppressLint("UseCompatLoadingForDrawables")
				@Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                	TextView productName = (TextView) findViewById(R.id.viewerLblProductName);
        			TextView productPrice = (TextView) findViewById(R.id.viewerLblProductPrice);
        			
                	String price = productList.get(position).getPrice();
                	// The viewer image URL joins the merchant URL, the product_path string
                	// resource and the product's image name.
                	String logoargs = productList.get(position).getImage();
					String path = CommonUtilities.merchantUrl+ "/"
							+ getString(R.string.product_path) + logoargs;
					RequestCreator requestBuilder = Picasso.with(
							ActivityStoreDetails.this).load(path);
					requestBuilder.fit();
					requestBuilder.into(productViewerImage);
					
					productName.setText(productList.get(position).getName());
					
					// A price of exactly "0.00" shows as blank; any other text is shown as it is.
					if(!price.equals("0.00")) {
						productPrice.setText(productList.get(position).getPrice());
						Integer.parseInt(productList.get(position).getQuantity());
					} else {
						productPrice.setText("");
					}
					
					imageViewerIdentifier.setVisibility(View.VISIBLE);
					imageViewerFrame.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
	/**
	 * Grid adapter for the mall's stores; reuses the product cell layout with the price label
	 * hidden and loads each store thumbnail.
	 */
	public class StoreListAdapter extends BaseAdapter {
		private ArrayList<StoreInfo> items;
		private Activity activity;
		private LayoutInflater inflater = null;

		public StoreListAdapter(Activity activity, ArrayList<StoreInfo> items) {
			Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
			this.activity = activity;
			this.items = items;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {

			// Returns the position itself rather than the StoreInfo; callers here read branchList
			// directly.
			return arg0;

		}

		@Override
		public long getItemId(int arg0) {

			return arg0;

		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			// Recycled cells are reused, and every field is rewritten below so a reused cell shows
			// the new row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_storedetail_products, null);
			}
			try {

				ImageView storeLogo = (ImageView) convertView.findViewById(R.id.productImg);

				TextView storeNameLabel = (TextView) convertView.findViewById(R.id.lblProductName);
				TextView productPrice = (TextView) convertView.findViewById(R.id.lblProductPrice);
				productPrice.setVisibility(View.GONE);
				productImageUrl = CommonUtilities.merchantUrl+"/uploads/images/store/" 
						+ items.get(position).getThumbnail();
				RequestCreator requestBuilder = Picasso.with(ActivityStoreDetails.this).load(productImageUrl);
		        requestBuilder.fit(); 
		        requestBuilder.into(storeLogo);
		        
		        storeNameLabel.setText(items.get(position).getName());
			} catch (NullPointerException | NumberFormatException e) {
			}

			return convertView;
		}
	}
	
	/**
	 * Grid adapter for products; shows image, name and price, with the price prefixed by "RM "
	 * unless it is "0.00".
	 */
	public class ProductGridAdapter extends BaseAdapter {     
		private ArrayList<ProductInfo> items;
		private Activity activity;
		private LayoutInflater inflater = null;

		public ProductGridAdapter(Activity activity, ArrayList<ProductInfo> items) {
			Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
			this.activity = activity;
			this.items = items;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {

			return arg0;

		}

		@Override
		public long getItemId(int arg0) {

			return arg0;

		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_storedetail_products, null);
			}
			try {

				ImageView productImage = (ImageView) convertView.findViewById(R.id.productImg);

				TextView productNameLabel = (TextView) convertView.findViewById(R.id.lblProductName);
				TextView productPriceLabel = (TextView) convertView.findViewById(R.id.lblProductPrice);
				productListImageUrl = CommonUtilities.merchantUrl+"/"+getString(R.string.product_path) + items.get(position).getImage();
				RequestCreator requestBuilder = Picasso.with(ActivityStoreDetails.this).load(productListImageUrl);
		        requestBuilder.fit(); 
		        requestBuilder.into(productImage);
		        
		        // These assign the activity fields, not locals, so they hold the last row bound.
		        productQuantity = items.get(position).getQuantity();
				productPrice = items.get(position).getPrice();
				productName = items.get(position).getName();
				
				productNameLabel.setText(productName);
				if(!productPrice.equals("0.00")) {
					productPriceLabel.setText("RM " + productPrice);
				} else {
					productPriceLabel.setText("");
				}
			} catch (NullPointerException | NumberFormatException e) {
			}

			return convertView;
		}
	}
	
	/**
	 * Pager over the store images; the field initializers run before the constructor body, reading
	 * storeList.get(0) and morePhotos.length.
	 */
	class ImagePagerAdapter extends PagerAdapter {
		final StoreInfo store = storeList.get(0);
		Context context;
		LayoutInflater layout;
		int count = morePhotos.length;

		public ImagePagerAdapter(Context context) {
			this.context = context;
			layout = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With featured "true" and three image pieces, count is 4: page 0 shows the thumbnail
			// and pages 1 to 3 show morePhotos[0] to [2]; otherwise count equals the piece count
			// and pages 1 to count-1 show morePhotos[0] to [count-2].
			if (store.getFeatured().equals("true"))
				count = count + 1;
		}

		@Override
		public int getCount() {
			return this.count;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated root as the page key, so that root is expected
			// to be a RelativeLayout.
			return view == (RelativeLayout) object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView = layout.inflate(R.layout.image_pager, container, false);
			try {

				// shareImage ends up as the ImageView of the most recently instantiated page,
				// which need not be the visible one.
				shareImage = (ImageView) itemView.findViewById(R.id.imagePager);
				
				if (position == 0) {
					imageUrl = CommonUtilities.merchantUrl
							+ "/uploads/images/store/" + store.getThumbnail();
				} else {
					imageUrl = CommonUtilities.merchantUrl
							+ "/uploads/images/store/morephoto/" + morePhotos[position - 1].replace("[", "").replace("]", "").replace("\"", "");
				}

				RequestCreator requestBuilder = Picasso.with(ActivityStoreDetails.this).load(imageUrl);
				requestBuilder.fit();
				requestBuilder.into(shareImage);

				// The page is added to the container only if no NullPointerException occurs before
				// this point; the view is returned either way.
				container.addView(itemView);
			} catch (NullPointerException e) {
			}
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((RelativeLayout) object);

		}
	}

	/**
	 * Saves the map so bindStoreDetails can add the marker and move the camera.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
	}
	
	public void zoomToMarkers(View v) {
		zoomToBounds(120);
	}

	/**
	 * Builds bounds around every marker in markerMap and animates the camera to them, sized for a
	 * 200 by 400 pixel area with 17 pixels of padding; this expects bindStoreDetails to have added
	 * at least one marker.
	 */
	public void zoomToBounds(int padding) {
		it = markerMap.entrySet().iterator();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		while (it.hasNext()) {
			Map.Entry<GeoPoint, Marker> pairs = it.next();
			GeoPoint mLet = pairs.getKey();

			LatLng mLatLng = new LatLng(mLet.getLatitude(),
					mLet.getLongitude());
			builder.include(mLatLng);
		}

		LatLngBounds bounds = builder.build();

		Log.d("bounds", "" + bounds);

		cu = CameraUpdateFactory.newLatLngBounds(bounds, 200, 400, 17);
		googleMap.animateCamera(cu);
	}

	/**
	 * Each update overwrites the store coordinates that bindStoreDetails put in latitude and
	 * longitude, so the directions link uses whichever was written last.
	 */
	@Override
	public void onLocationUpdate(Location location) {
		Log.d("Activity Store Details", location.toString());
		
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	/**
	 * Saves the image's bitmap as a PNG named with the current time in the app's external pictures
	 * folder and returns a file URI, or null when the drawable is not a bitmap or writing fails;
	 * the quality value has no effect for PNG.
	 */
	public Uri getShareImageUri(ImageView image){
        Uri bmpUri = null;
        if(image.getDrawable() instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
            try {
                File file =  new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                bmpUri = Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmpUri;
    }

	/**
	 * Shows a message in the shared dialog layout; it cannot be cancelled by back or outside taps,
	 * so only the OK button closes it.
	 */
	private void showMessageDialog(String message) {

		LayoutInflater dialogInflate = LayoutInflater.from(ActivityStoreDetails.this);
		View dialogView = dialogInflate.inflate(R.layout.dialog_common, null);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityStoreDetails.this);

		dialogBuilder.setView(dialogView);
		dialogBuilder.setCancelable(false);

		LinearLayout dialogRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
		Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
		TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

		try {
			tvMsg.setText(message);
		} catch (Exception e) {
			Log.e(TAG, ""+e.getMessage());
		}

		messageDialog = dialogBuilder.create();
		// The window background is made transparent so only the layout's own background and shape
		// are visible.
		messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		messageDialog.show();

		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				messageDialog.dismiss();
			}

		});
	}
}
