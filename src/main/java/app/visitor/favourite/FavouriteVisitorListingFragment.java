/*
 * Shows the signed-in user's saved visitor contacts in a swipeable list, using a session token
 * read from SessionManager. onCreateView binds the views and starts LoadFavouriteTask, which posts
 * a list request through WebServiceClient, parses the JSON into favouriteList and then builds a
 * FavouriteAdapter over that same list. Swiping a row reveals a trash button; confirming the
 * delete runs DeleteFavouriteTask, which on success sets loadState to "delete" and reloads the
 * list. The add options open FavouriteContactAddNewActivity, and an OK result reloads the list.
 * The two tasks share the fields params, response and success, and loadState picks which loading
 * UI each load shows.
 */
package app.visitor.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.FavouriteContactAddNewActivity;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The toolbar add button stays hidden until a load reports success; a failed load shows the empty
 * layout with its add-now button instead.
 */
public class FavouriteVisitorListingFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private RelativeLayout emptyLayout;
    private Button addNowButton;
    private FavouriteAdapter adapter;
    AlertDialog addDialog,deleteDialog;
    private LinearLayout loadingLayout;
    private AVLoadingIndicatorView loadingIndicator;
    private SessionManager session;
    Boolean loaded;
    private boolean isDeleting;
    /**
     * Raw result of the last WebServiceClient.send call, written by whichever task ran last.
     */
    HashMap<String,Object> response;
    /**
     * Parsed "success" flag from response; both tasks read it in onPostExecute after setting it in
     * doInBackground.
     */
    boolean success;
    /**
     * Scratch value used while parsing each list element; it is only overwritten when the
     * element's id is non-empty.
     */
    private String favouriteId;
    /**
     * Raw PERSONAL and VEHICLE JSON strings of the element being parsed; like favouriteId, each
     * keeps its previous value when the current element's string is empty.
     */
    private String personalJson,vehicleJson;
    boolean deleteConfirmed;
    private ImageView addButton;

    private String getListAction = "getMyFavouriteLists";
    private String deleteAction = "deleteMyFavouriteList";
    private String token = "";
    private String userType = "";

    /**
     * Scratch fields that LoadFavouriteTask fills from each element's PERSONAL and VEHICLE objects
     * before copying them into a new row map; they are not reset between elements.
     */
    private String name = "";
    private String gender = "";
    private String photo = "";
    private String mobile = "";
    private String email = "";
    private String nationality = "";
    private String identityType = "";
    private String identityNo = "";
    private String vehicleType = "";
    private String vehicleNo = "";
    private String vehicleColor = "";
    private String fromFragment = "";

    /**
     * One MultipartParams instance is reused by every task, so each task sets sAction and sToken
     * again before sending; a delete also adds arrFavouriteId to it.
     */
    MultipartParams params = new MultipartParams();
    JSONArray favouriteArray;
    /**
     * Selects the loading UI: "first" uses the inline loading indicator, "delete" shows no dialog,
     * and any other value (set to "second") shows a progress dialog.
     */
    private String loadState = "first";
    /**
     * Backing list for the adapter; FavouriteAdapter holds the same ArrayList instance, so
     * clearing either clears both.
     */
    ArrayList<HashMap<String, Object>> favouriteList = new ArrayList<HashMap<String, Object>>();
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in the constructor and passed to every displayImage call in getView.
     */
    DisplayImageOptions imageOptions;

    /**
     * Uses flag 1, which is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the first entry and every
     * entry above it are removed, leaving an empty back stack.
     */
    private void popBackStack(){
        androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 1);
            }
    }

    /**
     * Builds a three-option chooser inside dialog_common, replacing whatever that layout holds
     * with buttons separated by one-pixel lines.
     */
    private void showAddDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View Viewlayout = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(Viewlayout);
        builder.setCancelable(true);

        LinearLayout rootLayout = (LinearLayout) Viewlayout.findViewById(R.id.layout_root);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.removeAllViewsInLayout();

        int rootLayoutPaddingInDp = 8;
        // Converts 8dp to pixels for the current screen; at a density of 2.0 this gives a
        // round(16.0) = 16 px top and bottom padding.
        int rootLayoutPaddingInPixel = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rootLayoutPaddingInDp, getResources().getDisplayMetrics()));
        rootLayout.setPadding(0,rootLayoutPaddingInPixel,0, rootLayoutPaddingInPixel);

        TextView line1 = new TextView(getContext());
        int color1 = getResources().getColor(R.color.txt_subtitle_black_color);
        line1.setBackgroundColor(color1);
        line1.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // A height of 1 in setHeight is in pixels, so each separator stays one pixel thick
        // whatever the screen density.
        int linePixelHeightInt = 1;
        line1.setHeight(linePixelHeightInt);

        TextView line2 = new TextView(getContext());
        int color2 = getResources().getColor(R.color.txt_subtitle_black_color);
        line2.setBackgroundColor(color2);
        line2.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        line2.setHeight(linePixelHeightInt);

        //Add new
        Button msg1ListItem = new Button(getContext());
        msg1ListItem.setText(getResources().getString(R.string.txt_add_new));
        msg1ListItem.setAllCaps(false);
        int color3 = getResources().getColor(R.color.common_text_color);
        msg1ListItem.setTextColor(color3);
        msg1ListItem.setBackgroundColor(Color.WHITE);//RGB
        msg1ListItem.setTextAppearance(getContext(), R.style.TimesNewRoman);
        msg1ListItem.setTypeface(msg1ListItem.getTypeface(), Typeface.BOLD);
        //Add visitor
        Button msg2ListItem = new Button(getContext());
        msg2ListItem.setText(getResources().getString(R.string.txt_add_visitor_from_listing));
        msg2ListItem.setAllCaps(false);
        msg2ListItem.setTextColor(color3);
        msg2ListItem.setBackgroundColor(Color.WHITE);//RGB
        msg2ListItem.setTextAppearance(getContext(), R.style.TimesNewRoman);
        msg2ListItem.setTypeface(msg2ListItem.getTypeface(), Typeface.BOLD);
        //Import from contact
        Button msg3ListItem = new Button(getContext());
        msg3ListItem.setText(getResources().getString(R.string.txt_import_from_contact));
        msg3ListItem.setTextColor(color3);
        msg3ListItem.setAllCaps(false);
        msg3ListItem.setBackgroundColor(Color.WHITE);//RGB
        msg3ListItem.setTextAppearance(getContext(), R.style.TimesNewRoman);
        msg3ListItem.setTypeface(msg3ListItem.getTypeface(), Typeface.BOLD);

        // Order here sets the on-screen order: add new, line, add visitor, line, import from
        // contact.
        rootLayout.addView(msg1ListItem,layout);
        rootLayout.addView(line1);
        rootLayout.addView(msg2ListItem,layout);
        rootLayout.addView(line2);
        rootLayout.addView(msg3ListItem,layout);

        // Each option starts the same activity with request code 10 and differs only in actionCode
        // (100, 200 or 300), which the started activity reads to choose its mode.
        msg1ListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode",100);
                // Request code 10 is the one onActivityResult checks before clearing and reloading
                // the list.
                startActivityForResult(intent, 10);
                addDialog.dismiss();
            }
        });

        msg2ListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode",200);
                startActivityForResult(intent, 10);
                addDialog.dismiss();
            }
        });

        msg3ListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode",300);
                startActivityForResult(intent, 10);
                addDialog.dismiss();
            }
        });

        // addDialog is assigned here, after the click listeners were attached, but they read it
        // only when clicked, so dismiss() finds the created dialog.
        addDialog = builder.create();
        addDialog.setCanceledOnTouchOutside(true);
        // Makes the window background transparent so only the inflated layout's own background is
        // visible.
        addDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        addDialog.show();
    }

    /**
     * Must run after bindViews, since it attaches listeners to the views that method looks up.
     */
    public void setListeners(){
        //Add button
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        // A refresh empties the list and sets loadState to "second" so the reload shows a progress
        // dialog instead of the inline indicator; when a check fails, only the spinner is stopped
        // and a message dialog is shown.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Your code to refresh the list here.
                if(CommonUtilities.isNetworkAvailable(getActivity())){
                    //Network is ok
                    if(CommonUtilities.isDeviceCheckPassed()){
                        //clear listview and get again!
                        favouriteList.clear();
                        loadState = "second";
                        // The delete path also resets this shared flag before it talks to the
                        // server.
                        CommonUtilities.isLoggedInFlag = false;
                        loadFavourites(true);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(),msg,false);
                        swipeRefresh.setRefreshing(false);
                    }
                } else { //No Internet :(
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(),msg,false);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        //Add now button
        addNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
    }

    /**
     * Looks up the views the tasks and listeners use, so it has to run before setListeners and
     * before any load task reaches onPostExecute.
     */
    public void bindViews(View view){

        //assigning views
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        listView = (ListView) view.findViewById(R.id.lv_favourite);
        swipeRefresh  = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.rl_no_favourite_contact);
        addNowButton = (Button) view.findViewById(R.id.btn_add_now);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);

        TextView toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        String toolbarTitleStr = getResources().getString(R.string.txt_favourite_contact);
        toolbarTitle.setText(toolbarTitleStr);

        // The toolbar icon is used as the add button and starts hidden; LoadFavouriteTask shows it
        // only when a load succeeds.
        addButton = (ImageButton) view.findViewById(R.id.toolbar_icon);
        Drawable addIcon = ContextCompat.getDrawable(getActivity(), R.drawable.icn_plus_black);
        addButton.setBackground(addIcon);
        addButton.setVisibility(View.GONE);

        ImageButton backBtn = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Going back swaps the frame container to ResidenceMenuFragment and then clears
                // the whole back stack through popBackStack, so the menu is left as the only
                // content.
                ResidenceMenuFragment menuFragment = new ResidenceMenuFragment();
                androidx.fragment.app.FragmentTransaction fragmentTransaction= getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, menuFragment);
                fragmentTransaction.commit();
                popBackStack();
            }
        });



    }

    /**
     * Fragments need a public no-argument constructor; this one only prepares the image options
     * that getView uses (memory and disk cache, EXIF orientation honoured).
     */
    public FavouriteVisitorListingFragment() {
        DisplayImageOptions.Builder dispOption = new DisplayImageOptions.Builder();
        dispOption.cacheInMemory(true);
        dispOption.cacheOnDisk(true);
        dispOption.considerExifParams(true);
        this.imageOptions = dispOption.build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);




        //Session
        session = new SessionManager (getActivity().getApplicationContext());
        // The token read here is sent with every list and delete request; usertype is compared
        // case-insensitively with "Owner" and "Staff".
        session.initialize();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userid = user.get("userid");
        String companyid = user.get("companyid");
        userType = user.get("usertype");

        Bundle bundle  = getArguments();
        if(bundle != null){
            // FRAGMENT_FROM is forwarded unchanged to the detail fragment as FRAGMENT_FROM_ROOT
            // when a row is tapped.
            fromFragment = bundle.getString("FRAGMENT_FROM");
            if(bundle.containsKey("FRAGMENT_ROOT_FAV")){
                String fromParent = bundle.getString("FRAGMENT_ROOT_FAV");
            }
            Log.d("FavouriteVisitorListingFragment","bundle: "+bundle);
        }

        if(userType.equalsIgnoreCase("Owner")){

        }

        if(userType.equalsIgnoreCase("Staff")){

        }


    }

    /**
     * Runs the same two checks as the refresh listener, network first and then
     * CommonUtilities.isDeviceCheckPassed, and starts LoadFavouriteTask only when both pass;
     * otherwise it shows the matching message dialog.
     */
    public void loadFavourites(boolean isSwipeRefresh){

    if (CommonUtilities.isNetworkAvailable(getActivity())){

        if(CommonUtilities.isDeviceCheckPassed()){
            if(isSwipeRefresh){
                swipeRefresh.setRefreshing(true);
            }
            // The task is built with this fragment's getListAction field, and doInBackground
            // compares its action with that same field to decide whether to parse list data.
            new LoadFavouriteTask(getListAction,token).execute();
            CommonUtilities.dismissProgressDialog();
            if(isSwipeRefresh){
                swipeRefresh.setRefreshing(false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.lost_connection_to_host);
            CommonUtilities.showCommonDialog(getActivity(),msg,false);
        }
    } else { //No Internet :(
        CommonUtilities.dismissProgressDialog();
        String msg = getResources().getString(R.string.no_internet_connection);
        CommonUtilities.showCommonDialog(getActivity(),msg,false);
    }
    }

    /**
     * idList is sent as the arrFavouriteId parameter; showDeleteConfirm passes it a single row id.
     */
    public void deleteFavourite(String idList){

        if (CommonUtilities.isNetworkAvailable(getActivity())){
            //Network is ok

            if(CommonUtilities.isDeviceCheckPassed()){
                // On success the task's onPostExecute reloads the list itself, so no reload is
                // started here.
                new DeleteFavouriteTask(deleteAction, token, idList).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(),msg,false);
            }
        } else { //No Internet :(
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(),msg,false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView=inflater.inflate(R.layout.fragment_favourite_visitor_listing, container, false);
        // bindViews runs before setListeners and before the first load, because both use the views
        // it looks up.
        bindViews(rootView);
        setListeners();

        // false means no swipe spinner; loadState is still "first" here, so the inline loading
        // indicator is used.
        loadFavourites(false);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the add-contact activity (request 10) reach the reload; a result for
        // request code 20 is not acted on here.
        if(resultCode == getActivity().RESULT_OK) {
            //refresh
            if (requestCode == 10) {
                // Clearing first prevents the reload from appending to stale rows, although the
                // task also clears the list before parsing.
                favouriteList.clear();
                loadFavourites(true);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission in the result is checked; if it is granted, a contact picker
        // is started with request code 20.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 20);

        }
    }

    /**
     * Extends SimpleAdapter only for its list-backed getCount and getItem; getView inflates and
     * fills each row itself, so the empty from/to arrays never bind anything.
     */
    public class FavouriteAdapter extends SimpleAdapter implements Filterable {

        private Context context;
        /**
         * Set in the constructor to the same list object passed as data, which is favouriteList,
         * so clearing it in showDeleteConfirm empties the fragment's list too.
         */
        private ArrayList<HashMap<String,Object>> favourites = new ArrayList<>();
        public LayoutInflater inflater = null;
        /**
         * Collects one photo ProgressBar per row position, added in position order up to the item
         * count.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

        public FavouriteAdapter(Context context, List<? extends Map<String, ?>> data,
                                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // The cast requires data to be an ArrayList; the fragment always passes favouriteList.
            favourites = (ArrayList)data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses the row view and its ViewHolder tag when recycling, reads the row map by
         * position, then fills in the name, mobile, photo, swipe and trash handlers; any exception
         * is logged and the view is still returned.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            try{
                ViewHolder holder;
                // A fresh view gets a new ViewHolder stored as its tag; a recycled one reads the
                // holder back, so findViewById runs once per inflated row.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_favourite_contact_item, null);

                    holder = new ViewHolder();
                    holder.mobileView = (TextView) view.findViewById(R.id.tv_mobile);
                    holder.nameView =(TextView) view.findViewById(R.id.tv_name);
                    holder.photoView = (ImageView) view.findViewById(R.id.iv_photo);
                    holder.photoProgress = (ProgressBar) view.findViewById(R.id.pb_photo);
                    holder.swipeLayout = (SwipeLayout)view.findViewById(R.id.sl_reveal);
                    holder.trashButton = (ImageButton)view.findViewById(R.id.ib_trash);

                    view.setTag(holder);

                    // Adding at index position only succeeds while position does not exceed the
                    // list size, so entries are added in row order, for example 0, 1, 2 for a
                    // three-item list.
                    if (progressBars.size() < favourites.size()){
                        holder.photoView.setTag(position);
                        progressBars.add(position,holder.photoProgress);
                    }
                } else {
                    holder = (ViewHolder) view.getTag();
                    // For recycled views a bar is added only when the list size equals position,
                    // so appends stay contiguous and a position already stored is not added twice.
                    if (progressBars.size() < favourites.size() && progressBars.size() == position){
                        progressBars.add(position,holder.photoProgress);
                    }
                }

                // LayDown keeps the bottom_wrapper view fixed underneath while the row surface
                // slides left to reveal it from the right edge.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper));
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onUpdate(SwipeLayout layout, int left, int top) {
                        Log.d("FavouriteVisitorListingFragment", "onUpdate");
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingFragment", "onClose");
                    }

                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingFragment", "onStartOpen");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingFragment", "onStartClose");
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingFragment", "onOpen");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float left, float top) {
                        Log.d("FavouriteVisitorListingFragment", "onHandRelease");
                    }

                });

                // Row maps come from LoadFavouriteTask and hold the twelve string keys it writes;
                // only id, name, mobile and photo are used in this row.
                HashMap<String, Object> listItem = (HashMap<String, Object>) getItem(position);
                final String id = (String)listItem.get("id");
                final String name = (String)listItem.get("name");
                String gender = (String)listItem.get("gender");
                String photo = (String)listItem.get("photo");
                final String mobile = (String)listItem.get("mobile");
                String email = (String)listItem.get("email");
                String nationality = (String)listItem.get("nationality");
                String identityType = (String)listItem.get("identityType");
                String identityNo = (String)listItem.get("identityNo");
                String vehicleType = (String)listItem.get("vehicleType");
                String vehicleNo = (String)listItem.get("vehicleNo");
                String vehicleColor = (String)listItem.get("vehicleColor");

                // Name and mobile are passed through CommonUtilities.decryptString before display;
                // the stored map keeps the values as received.
                holder.nameView.setText(CommonUtilities.decryptString(name));
                holder.mobileView.setText(CommonUtilities.decryptString(mobile));



                // The photo value is treated as absent when it is the text "null" or empty, and
                // the gray user icon is shown instead.
                if(!photo.equalsIgnoreCase(null) && !photo.equalsIgnoreCase("null") && !photo.equalsIgnoreCase("")){
                    imageLoader.displayImage(photo,holder.photoView, imageOptions);
                    // displayImage may load in the background, so a placeholder is set while the
                    // view has no drawable yet.
                    if (holder.photoView.getDrawable() == null){
                        holder.photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                } else {
                    holder.photoView.setImageResource(R.drawable.icn_user_gray);
                }

                final ViewHolder finalHolder = holder;

                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        finalHolder.photoView.setVisibility(View.VISIBLE);
                        finalHolder.photoProgress.setVisibility(View.GONE);
                    }
                };

                // After one second the photo is made visible and its progress bar hidden, whether
                // or not the image has finished loading.
                handler.postDelayed(r, 1000);

                // The id is captured per row so the confirm dialog deletes the contact of the
                // tapped row, not whatever that recycled view shows later.
                holder.trashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteConfirm(id);
                    }
                });

            }catch (Exception e){
                Log.e("FavouriteVisitorListingFragment","Error :"+e.getMessage());
            }



            // return
            return view;
        }

        private class ViewHolder {
            TextView nameView;
            TextView mobileView;
            ImageView photoView;
            ProgressBar photoProgress;
            SwipeLayout swipeLayout;
            ImageButton trashButton;
        }
    }

    /**
     * Shows a yes/cancel dialog that cannot be cancelled with the back key; favouriteId is the row
     * id captured in getView.
     */
    private void showDeleteConfirm(final String favouriteId){

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View Viewlayout = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(Viewlayout);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) Viewlayout.findViewById(R.id.layout_root);
        Button btnPositive = (Button)Viewlayout.findViewById(R.id.btn_positive);
        Button btnNegative = (Button)Viewlayout.findViewById(R.id.btn_negative);

        TextView msgSub = (TextView)Viewlayout.findViewById(R.id.tv_msg);
        ImageView msgIcon = (ImageView)Viewlayout.findViewById(R.id.img_icon);

        try{

            String positiveTxt = getResources().getString(R.string.txt_action_yes);
            String negativeTxt = getResources().getString(R.string.txt_action_cancel);
            msgIcon.setImageResource(R.drawable.icon_alert);
            String msgTxt = getResources().getString(R.string.txt_confirm_delete_fav_msg);


            btnPositive.setText(positiveTxt);
            btnNegative.setText(negativeTxt);
            msgSub.setText(msgTxt);

        } catch (Exception e){
            Log.e("FavouriteVisitorListingFragment",""+e.getMessage());
        }

        // The dialog is shown before the button listeners are attached; both listeners dismiss it
        // through the deleteDialog field.
        deleteDialog = builder.create();
        deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deleteDialog.show();



        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the delete request, then empties the list and detaches the adapter at
                // once; the rows come back only when the delete succeeds and its task reloads the
                // list.
                deleteFavourite(favouriteId);
                isDeleting = false;
                favouriteList.clear();
                deleteDialog.dismiss();
                deleteConfirmed = true;

                // adapter.favourites is the same list as favouriteList, so this clear repeats the
                // one above.
                adapter.favourites.clear();
                listView.setAdapter(null);
                adapter.notifyDataSetChanged();

            }
        });

        // Cancelling only closes the dialog; the list and the server data are left as they were.
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteConfirmed = false;
            }
        });
    }


    /**
     * Sends the list request on a background thread and parses each element's id, PERSONAL and
     * VEHICLE strings into a row map; onPostExecute then switches the UI between the list and the
     * empty layout.
     */
    public class LoadFavouriteTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;

        WebServiceClient apiClient = new WebServiceClient();

        /**
         * The token passed in shadows the fragment's own token field inside this task.
         */
        LoadFavouriteTask(String action, String token ) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {


            // Overwrites the keys of the shared params object; the arrFavouriteId key a previous
            // delete put there remains in it.
            params.putString("sAction", action);
            params.putString("sToken", token);



            //send request
            response = apiClient.send(params);

            //action valid
            success = Boolean.parseBoolean(response.get("success").toString());

            //show response
            Log.d("RESPONSE", String.valueOf(response));
            // Parsing happens only on success; the list is cleared first so a reload replaces the
            // rows instead of adding to them.
            if(success) {
                try {
                    favouriteList.clear();

                    // Compared by reference, which matches because loadFavourites builds the task
                    // from this same field.
                    if(action == getListAction){
                        favouriteArray= new JSONArray(response.get("data").toString());

                        for (int i = 0; i < favouriteArray.length(); i++) {
                            JSONObject c = favouriteArray.getJSONObject(i);

                            // getString throws JSONException when a key is missing, which ends
                            // parsing and keeps the rows added so far.
                            if(!c.getString("id").equalsIgnoreCase("")) {
                                favouriteId = c.getString("id");
                            }

                            if(!c.getString("PERSONAL").equalsIgnoreCase("")){
                                personalJson = c.getString("PERSONAL");
                            }

                            if(!c.getString("VEHICLE").equalsIgnoreCase("")){
                                vehicleJson = c.getString("VEHICLE");
                            }

                            // Storing each json item in variable
                            if(!personalJson.equalsIgnoreCase("")){
                                // PERSONAL is itself a JSON string, so it is parsed a second time
                                // to read the eight personal fields; a missing key throws and
                                // stops the loop.
                                JSONObject jsonObj = new JSONObject(personalJson);

                                name = jsonObj.getString("name");
                                gender = jsonObj.getString("gender");
                                photo = jsonObj.getString("photo");
                                mobile = jsonObj.getString("mobile");
                                email = jsonObj.getString("email");
                                nationality = jsonObj.getString("nationality");
                                identityType = jsonObj.getString("identityType");
                                identityNo = jsonObj.getString("identityNo");

                            }

                            // VEHICLE is parsed the same way for its three fields; when it is
                            // empty, the vehicle values of the previous element stay in the
                            // scratch fields.
                            if(!vehicleJson.equalsIgnoreCase("")) {
                                JSONObject jsonObj = new JSONObject(vehicleJson);

                                vehicleType = jsonObj.getString("vehicleType");
                                vehicleNo = jsonObj.getString("vehicleNo");
                                vehicleColor = jsonObj.getString("vehicleColor");

                            }


                            // A new map for each element, so rows do not share state even though
                            // the scratch fields are reused.
                            HashMap<String, Object> favouriteContactList = new HashMap<String, Object>();

                            favouriteContactList.put("id", favouriteId);
                            favouriteContactList.put("name", name);
                            favouriteContactList.put("gender", gender);
                            favouriteContactList.put("photo", photo);
                            favouriteContactList.put("mobile", mobile);
                            favouriteContactList.put("email", email);
                            favouriteContactList.put("nationality", nationality);
                            favouriteContactList.put("identityType", identityType);
                            favouriteContactList.put("identityNo", identityNo);

                            favouriteContactList.put("vehicleType", vehicleType);
                            favouriteContactList.put("vehicleNo", vehicleNo);
                            favouriteContactList.put("vehicleColor", vehicleColor);


                            //add HashMap to ArrayList
                            favouriteList.add(favouriteContactList);
                        }
                    }


                } catch (final JSONException e) {
                    // On a parse failure favouriteList holds only the elements completed before
                    // the bad one, and success stays true.
                    e.printStackTrace();
                    Log.d("FavouriteVisitorListingFragment", "Fail to catch json data. ");

                }

            } else {
                Log.e("FavouriteVisitorListingFragment", "Couldn't get any data from the url");
            }


            return null;
        }

        /**
         * Runs on the UI thread before the request and picks the loading UI from loadState.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(loadState.equalsIgnoreCase("first")){
                CommonUtilities.startLoadingIndicator(loadingIndicator);
            } else {
                //Show progress dialog unless reloading after a delete
                if(!loadState.equalsIgnoreCase("delete")){
                    // Reached when loadState is "second", after a swipe refresh or once a first
                    // load has succeeded.
                    CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
                }
            }



        }

        /**
         * Undoes the loading UI chosen in onPreExecute, using the same loadState value, and then
         * updates the views only while the fragment is still attached.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // loadState is still "first" only until a successful load sets it to "second" further
            // down, so the inline indicator and loading layout are hidden once.
            if(loadState.equalsIgnoreCase("first")) {
                //Stop loading indicator
                CommonUtilities.stopLoadingIndicator(loadingIndicator);
                loadingLayout.setVisibility(View.GONE);
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            // isAdded guards against the fragment having been removed while the request ran, since
            // its views and resources would then be unavailable.
            if (isAdded()) {
                // success here means the server accepted the request; an empty data array still
                // hides the empty layout and shows an empty list.
                if (success) {

                    addButton.setVisibility(View.VISIBLE);

                    addNowButton.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);

                    Log.d("FavouriteVisitorListingFragment", "favouriteContactList:" + favouriteList);

                    try {
                        Activity activity = getActivity();
                        if (activity != null) {
                            // A new adapter is built on each successful load over the same
                            // favouriteList, replacing any adapter cleared by a delete.
                            adapter = new FavouriteAdapter(getActivity(), favouriteList, R.layout.list_single_favourite_contact_item, new String[] {}, new int[] {});
                            listView.setAdapter(adapter);
                            listView.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();

                            // A tap opens FavouriteVisitorDetailFragment for that row's id, added
                            // over this fragment instead of replacing it so this list keeps its
                            // state.
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position,
                                                        long id) {

                                    try{
                                        // position is the adapter index of the tapped row; the
                                        // lookup is wrapped so an index error is only logged.
                                        HashMap<String, Object> record = (HashMap<String, Object>) adapter.getItem(position);
                                        String favId = (String)record.get("id");

                                        Fragment fragWithArgs;
                                        Bundle bundle2 = new Bundle();
                                        fragWithArgs = new FavouriteVisitorDetailFragment();
                                        bundle2.putString("FRAGMENT_FROM", "FavouriteVisitorListingFragment");
                                        bundle2.putString("FRAGMENT_FROM_ROOT", fromFragment);
                                        bundle2.putString("favId",favId);

                                        fragWithArgs.setArguments(bundle2);
                                        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                        transaction.add(R.id.frame_container,fragWithArgs);
                                        // Hiding instead of removing keeps this fragment and its
                                        // list alive beneath the detail fragment.
                                        transaction.hide(FavouriteVisitorListingFragment.this);
                                        // The back stack entry lets the back key remove the detail
                                        // fragment and show this list again.
                                        transaction.addToBackStack("FavouriteVisitorListingFragment");
                                        transaction.commit();
                                    } catch (IndexOutOfBoundsException e){
                                        Log.e("FavouriteVisitorListingFragment","Index out of bound Error :"+e.getMessage());
                                    }

                                }
                            });

                            // After the first successful load, later reloads show the progress
                            // dialog instead of the inline indicator.
                            loadState = "second";
                            swipeRefresh.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e("FavouriteVisitorListingFragment","Error :"+e.getMessage());
                    }

                    loaded = false;

                }
                else //Not success
                {
                    // On failure the list area is hidden and the add-now button in the empty
                    // layout becomes the way to add a contact.
                    swipeRefresh.setVisibility(View.GONE);
                    addButton.setVisibility(View.GONE);

                    addNowButton.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sends the delete request on a background thread; on success onPostExecute reloads the list
     * with loadState set to "delete".
     */
    public class DeleteFavouriteTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String favouriteId;

        WebServiceClient apiClient = new WebServiceClient();

        /**
         * favId holds a single row id from showDeleteConfirm, passed through deleteFavourite.
         */
        DeleteFavouriteTask(String action, String token, String favId) {
            this.action = action;
            this.token = token;
            this.favouriteId = favId;
        }

        @Override
        protected Void doInBackground(Void... voids) {


            params.putString("sAction", action);
            params.putString("sToken", token);
            // The id goes under the arrFavouriteId key of the shared params object, which the next
            // list request also sends.
            params.putString("arrFavouriteId", favouriteId);

            //send request
            response = apiClient.send(params);

            //action valid
            success = Boolean.parseBoolean(response.get("success").toString());

            //show response
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

                // This dialog stays open through the reload, since a "delete" load shows no dialog
                // of its own and dismisses the open one in onPostExecute.
                CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));

        }

        /**
         * The list is reloaded only when the fragment is still attached and the server reported
         * success.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isAdded()) {
                if (success) {

                    favouriteList.clear();
                    // "delete" makes the next load skip its own progress dialog; because it is not
                    // "first", that load dismisses the dialog in its onPostExecute.
                    loadState = "delete";
                    loadFavourites(false);
                }
            }
        }
    }




}
