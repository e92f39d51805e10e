/*
 * Shows the signed-in user's visitors, loaded ten at a time from a web service, and lets the user
 * pick one to add as a new favourite or to update an existing favourite. onCreate reads the
 * session token, and onCreateView binds the views and then calls setupListeners, which wires
 * pull-to-refresh and scroll paging and requests the first page. LoadVisitorsTask appends the
 * parsed rows to the shared visitors list, and FavouriteContactAdapter draws that same list.
 * Tapping a row opens a two-button dialog that either runs SaveFavouriteTask, which ends the
 * activity with RESULT_OK, or pushes FavouriteListingUpdateExistingFragment. The fields response,
 * success, totalLoaded, offset, loading and firstLoad are shared by the tasks and the UI
 * callbacks.
 */
package app.visitor.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.wang.avi.AVLoadingIndicatorView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteVisitorListingAddNewFragment extends Fragment {

    /**
     * Modal spinner used only for page loads after the first one; the first load shows
     * loadingLayout inline instead.
     */
    ProgressDialog progressDialog;
    private SessionManager session;
    /**
     * Written by whichever task last ran doInBackground and read again in its onPostExecute, so
     * both tasks share this field and success.
     */
    HashMap<String, Object> response;
    boolean success;
    JSONArray dataArray;

    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout noVisitorsLayout;
    private RelativeLayout loadingLayout;
    private LinearLayout contactParent;
    private ImageButton backButton;
    private ListView listView;

    /**
     * Running count of rows received across all pages; onRefresh resets visitors and offset but
     * leaves this count unchanged.
     */
    int totalLoaded;
    /**
     * Row offset of the next page request, sent as iLastId; it starts at 0 and scrolling advances
     * it by 10.
     */
    int offset;

    /**
     * Kept as a field so the option buttons' click handlers can dismiss the dialog they belong to.
     */
    AlertDialog dialog;

    private FavouriteContactAdapter adapter;

    /**
     * Value sent as sAction; doInBackground compares against this same field to decide whether to
     * parse the rows.
     */
    private String getAllVisitorsAction = "getAllMyVisitors";
    private String addFavouriteAction = "addMyFavouriteList";
    private String token = "";
    /**
     * Scratch fields that the parsing loop overwrites for each row before copying the values into
     * a row map.
     */
    private String visitorId = "";
    private String visitorType = "";
    private String visitorName = "";
    private String mobile = "";
    private String photo = "";
    private String date = "";
    private String neighbourhood = "";
    private String gender = "";
    /**
     * Taken from the "FRAGMENT_FROM" argument, and left as "" when no arguments are set.
     */
    private String fromScreen = "";

    /**
     * Chooses between the inline loading layout and the modal progress dialog; it becomes false
     * after the first response that arrives while the fragment is attached.
     */
    boolean firstLoad = true;

    /**
     * Backing list shared with the adapter, which stores this same instance, so appending rows and
     * calling notifyDataSetChanged shows them.
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<>();

    /**
     * Blocks repeated page requests while onScroll keeps firing; it is set before a
     * scroll-triggered load and cleared only after a successful response.
     */
    Boolean loading = false;

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Needs the views stored by bindViews, so it must run after bindViews; it ends by requesting
     * the first page.
     */
    public void setupListeners() {

        backButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        } );

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Checks the device network first and then the host; either failure shows its own
                // message and stops the refresh spinner without loading.
                if(CommonUtilities.isNetworkAvailable( getActivity() )){
                    if(CommonUtilities.isHostConnected()){
                        swipeRefresh.setRefreshing( true );
                        // Clearing the rows and resetting offset to 0 sends the next task down the
                        // lastId == 0 branch, which builds a fresh adapter.
                        visitors.clear();
                        offset = 0;
                        // loadVisitors only starts the async task, so the next lines run before
                        // any rows arrive.
                        loadVisitors( offset, 10 );
                        CommonUtilities.isLoggedInFlag = false;
                        swipeRefresh.setRefreshing( false );
                    }else{
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString( R.string.lost_connection_to_host );
                        CommonUtilities.showCommonDialog(getActivity(), msg, false );
                        swipeRefresh.setRefreshing( false );
                    }
                }else{
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString( R.string.no_internet_connection );
                    CommonUtilities.showCommonDialog(getActivity(), msg, false );
                    swipeRefresh.setRefreshing( false );
                }
            }
        });

        listView.setOnScrollListener( new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //This unused
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pages only when the list overflows the screen and every row shown has been
                // counted as loaded; a list that fits on one screen never pages.
                if(totalLoaded >= totalItemCount && totalItemCount > visibleItemCount){
                    // True when the last row is on screen; for example, first 12 plus 8 visible
                    // equals a total of 20.
                    boolean lastCompletelyVisibleItem = ((firstVisibleItem + visibleItemCount) == totalItemCount);
                    // A total that is a multiple of 10 means the last page came back full, so
                    // another may exist; for example, 20 rows request offset 20, while 23 rows
                    // request nothing.
                    boolean hasNextPage = (totalItemCount != 0) && (totalItemCount % 10 == 0);
                    if(lastCompletelyVisibleItem && hasNextPage){
                        if(!loading){
                            loading = true;
                            // The field moves forward by one page; for example, after rows 0 to 19
                            // the request uses offset 20, limit 10.
                            offset = offset +10;
                            loadVisitors( offset, 10 );
                        }
                    }
                }
            }
        });
        // Initial request for rows 0 to 9.
        loadVisitors( offset, 10 );
    }

    /**
     * Stores the views that later code shows, hides or fills; it must run before setupListeners.
     */
    public void bindViews(View view) {
        AVLoadingIndicatorView loadingIndicatorView = (AVLoadingIndicatorView)view.findViewById(R.id.loading_indicator);

        listView = (ListView)view.findViewById( R.id.lv_visitor );
        swipeRefresh = (SwipeRefreshLayout)view.findViewById( R.id.srl_refresh );
        noVisitorsLayout = (RelativeLayout)view.findViewById( R.id.rl_no_visitors );
        TextView noFavouriteContacts = (TextView)view.findViewById(R.id.tv_no_fav_contact);
        loadingLayout = (RelativeLayout)view.findViewById(R.id.rl_contact_loading);
        contactParent = (LinearLayout)view.findViewById(R.id.ll_contact_parent);
        backButton = (ImageButton)view.findViewById( R.id.img_navigate_back );

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here because LoadVisitorsTask.onPreExecute shows it on every load after the first.
        progressDialog = new ProgressDialog(getActivity());

        // Reads the stored user details after init; only the token is kept, and it is sent with
        // every request.
        session = new SessionManager(getActivity().getApplicationContext());
        session.init();
        HashMap<String, String> user = session.getUserDetails();

        token = user.get( "token" );
        String userid = user.get( "userid" );
        String companyId = user.get( "companyid" );
        String userType = user.get( "usertype" );

        Bundle bundle = getArguments();
        // Without arguments fromScreen keeps its "" default.
        if(bundle !=null)
            fromScreen = bundle.getString( "FRAGMENT_FROM",fromScreen );

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_visitor_listing_add_new, container, false);

        // Binding has to come first, because setupListeners sets listeners on those views and
        // starts a load.
        bindViews( view );
        setupListeners();

        return view;
    }

    /**
     * Builds the option dialog in code, inside the dialog_common layout, with an add button, a
     * divider and an update button, and passes the tapped row's id and type to both actions.
     */
    private void showOptionsDialog(String visitorIdFav, String visitorTypeFav) {
        View dialogView = LayoutInflater.from( getActivity() ).inflate( R.layout.dialog_common, null );
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( getActivity() );

        dialogBuilder.setView( dialogView );
        dialogBuilder.setCancelable( true );
        LinearLayout root = dialogView.findViewById( R.id.layout_root );

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

        // Removes whatever children the layout declares, so only the views added below appear.
        root.removeAllViewsInLayout();

        TextView divider;
        Button add;
        Button update;

        DisplayMetrics metric = this.getResources().getDisplayMetrics();
        // Set padding
        int vPadding = Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 8, metric ) );
        int hPadding = 0;

        root.setPadding( hPadding, vPadding, hPadding, vPadding );

        divider = new TextView( getContext() );
        divider.setBackgroundColor( getResources().getColor( R.color.txt_subtitle_black_color ) );
        divider.setWidth( ViewGroup.LayoutParams.MATCH_PARENT );
        // Gives a 1 px line that separates the two buttons.
        divider.setHeight( 1 );
        divider.setPadding( 20, 0, 20, 0 );

        add = new Button( getContext() );
        add.setText( getResources().getString( R.string.txt_add_new ) );
        add.setAllCaps( false );
        add.setTextColor( getResources().getColor( R.color.common_text_color ) );
        add.setTextAppearance( getContext(), R.style.TimesNewRoman );
        add.setTypeface( add.getTypeface(), Typeface.BOLD );
        add.setBackgroundColor( Color.WHITE );

        root.addView( add,params );
        root.addView( divider );

        update = new Button(getContext());
        update.setText(getResources().getString( R.string.txt_update_existing ));
        update.setAllCaps(false);
        update.setTextColor( getResources().getColor( R.color.common_text_color ) );
        update.setTextAppearance( getContext(), R.style.TimesNewRoman );
        update.setTypeface( update.getTypeface(), Typeface.BOLD );
        update.setBackgroundColor( Color.WHITE );

        root.addView( update,params );

        add.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the request starts, and SaveFavouriteTask then shows
                // its own progress dialog.
                dialog.dismiss();
                new SaveFavouriteTask(addFavouriteAction, token, visitorTypeFav, visitorIdFav).execute();
            }
        } );

        update.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Bundle bundle = new Bundle(  );
                bundle.putString( "visitorId", visitorIdFav );
                bundle.putString( "visitorType", visitorTypeFav );

                // The update screen receives the visitor's id and type under the keys "visitorId"
                // and "visitorType".
                Fragment fragmentB = new FavouriteListingUpdateExistingFragment();
                fragmentB.setArguments( bundle );

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // add() rather than replace() keeps this list under the new fragment, and the back
                // stack entry lets Back return to it.
                fragmentTransaction.add( R.id.frame_container_add_fav_contact, fragmentB );
                fragmentTransaction.addToBackStack( "FavouriteVisitorListingAddNewFragment" );
                fragmentTransaction.commit();
            }
        } );

        // The field is assigned before show(), and the click handlers read it only when tapped, so
        // dismiss() always finds this dialog.
        dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside( true );
        dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
        dialog.show();
    }

    /**
     * The offset parameter hides the field of the same name; the caller passes the value to
     * request. If the network or host check fails, no task starts and a message dialog is shown.
     */
    public void loadVisitors(int offset, int limit) {

        if(CommonUtilities.isNetworkAvailable( getActivity() )){
            if(CommonUtilities.isHostConnected()){
                // The argument order matches the constructor's (limit, lastId) parameters, so
                // offset becomes lastId.
                new LoadVisitorsTask(getAllVisitorsAction, token, limit, offset).execute();
                CommonUtilities.isLoggedInFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString( R.string.lost_connection_to_host );
                CommonUtilities.showCommonDialog(getActivity(), msg, false );
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString( R.string.no_internet_connection );
            CommonUtilities.showCommonDialog(getActivity(), msg, false );
        }
    }

    /**
     * Hides every child of contactParent and then shows the given view; when that view is one of
     * the children, only it stays visible.
     */
    private void showExclusiveView(View view) {
        int childCount = contactParent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            contactParent.getChildAt(i).setVisibility( View.GONE);
        }

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches one page of visitors off the main thread, appends it to visitors, and updates the
     * visible layout and adapter on completion.
     */
    public class LoadVisitorsTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final int limit;
        /**
         * Row offset of this page; 0 marks a first page, from the initial load or a refresh.
         */
        private final int lastId;

        LoadVisitorsTask(String action, String token, int limit, int lastId){
            this.action = action;
            this.token = token;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            MultipartParams param = new MultipartParams();
            param.putString("sAction", action);
            param.putString("sToken", token);
            param.putInt("iLimit", limit);
            param.putInt("iLastId", lastId);

            // Boolean.parseBoolean gives true only for the text "true", ignoring case, so any
            // other value of "success" counts as failure.
            response = apiClient.send(param);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try{
                    if(action == getAllVisitorsAction){
                        dataArray = new JSONArray(response.get("data").toString());

                        // The count grows by the page size before the rows are parsed; a page of 7
                        // adds 7.
                        totalLoaded = totalLoaded + dataArray.length();

                        //looping through all json objects
                        for(int i = 0; i < dataArray.length(); i++){
                            JSONObject jsonObj = dataArray.getJSONObject(i);
                            visitorId = jsonObj.optString("id");
                            visitorType = jsonObj.optString("type");
                            visitorName = jsonObj.optString("name");
                            gender = jsonObj.optString("gender");
                            mobile = jsonObj.optString("mobile");
                            photo = jsonObj.optString("photo");
                            date = jsonObj.optString("date");
                            neighbourhood = jsonObj.optString("neighbourhood");

                            HashMap<String, Object> data = new HashMap<>();

                            data.put("id", visitorId);

                            data.put("type", visitorType);

                            data.put("name", visitorName);

                            data.put("gender", gender);

                            data.put("mobile", mobile);

                            data.put("photo", photo);

                            data.put("date", date);

                            data.put("neighbourhood", neighbourhood);

                            // Rows are added here, off the main thread, and only become visible
                            // after onPostExecute calls notifyDataSetChanged or sets the adapter.
                            visitors.add(data);
                        }
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FavouriteVisitorListingAddNewFragment", "Fail to catch json data. " );
                }

            }else{
                Log.e("FavouriteVisitorListingAddNewFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the first load the inline loading layout is shown; later loads show a
            // non-cancelable transparent dialog whose custom content is set after show().
            if(firstLoad)
                showExclusiveView(loadingLayout);
            else{
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute( result );
            // The dialog is dismissed before the isAdded check, so it closes even if the fragment
            // has been detached.
            if(!firstLoad)
                progressDialog.dismiss();
            // While detached nothing is updated and firstLoad stays true.
            if(isAdded()){
                if(success){
                    if(firstLoad)
                        showExclusiveView(swipeRefresh);

                    // A first page creates the adapter over the shared visitors list and sets the
                    // row click handler; later pages only call notifyDataSetChanged on the
                    // existing adapter.
                    if(lastId == 0){
                        swipeRefresh.setVisibility( View.VISIBLE );
                        noVisitorsLayout.setVisibility( View.GONE );
                        Log.d("FavouriteVisitorListingAddNewFragment", "visitorList:" +visitors);

                        try {
                            if (getActivity() != null) {
                                adapter = new FavouriteContactAdapter(getActivity(), visitors, R.layout.list_single_visitor_listing_for_favourite_contact, new String[] {}, new int[] {});

                                listView.setAdapter(adapter);

                                listView.setTextFilterEnabled(true);

                                adapter.notifyDataSetChanged();
                                listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        try {
                                            // The position indexes the shared visitors list, and
                                            // the row's id and type go to the option dialog.
                                            HashMap data = (HashMap) adapter.getItem(position);

                                            String visitorIdFav = (String) data.get("id");
                                            String visitorTypeFav = (String) data.get("type");

                                            showOptionsDialog(visitorIdFav, visitorTypeFav);
                                        } catch (IndexOutOfBoundsException e) {
                                            Log.e("FavouriteVisitorListingAddNewFragment", "Index out of bound Error :" + e.getMessage());
                                        }
                                    }
                                } );
                            }
                        }catch (Exception e){
                            Log.e("FavouriteVisitorListingAddNewFragment", "Error :" +e.getMessage());
                        }
                    }else{
                        adapter.notifyDataSetChanged();
                    }
                    // Clearing the flag here is what allows the next scroll-triggered page
                    // request.
                    loading = false;
                }else{
                    // Only the "No Visitor" error changes the screen. With nothing ever loaded it
                    // shows the empty layout; otherwise it shows a no-more-visitors toast unless
                    // this request's limit was 1. Any other error leaves the screen as it is.
                    if(response.get("error").toString().equalsIgnoreCase( "No Visitor" )){
                        if(totalLoaded == 0){
                            swipeRefresh.setVisibility( View.GONE );
                            noVisitorsLayout.setVisibility( View.VISIBLE );
                        }
                        else if(limit != 1){
                            Toast.makeText( getActivity(), getResources().getString( R.string.txt_no_more_visitor ), Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                // Set for any response that arrives while attached, so later loads use the modal
                // dialog.
                firstLoad = false;
            }
        }
    }

    /**
     * Sends the add-favourite request for one visitor; when it completes, the hosting activity
     * ends with RESULT_OK.
     */
    public class SaveFavouriteTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final String visitorType;
        private final String visitorId;

        SaveFavouriteTask(String action, String token, String visitorType, String visitorId){
            this.action = action;
            this.token = token;
            this.visitorType = visitorType;
            this.visitorId = visitorId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            MultipartParams param = new MultipartParams();
            param.putString( "sAction", action);
            param.putString( "sToken", token);
            param.putString( "sType", visitorType );
            // The visitor id is sent as a string under the key iVisitorId.
            param.putString( "iVisitorId", visitorId );

            response = apiClient.send(param);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getContext(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            CommonUtilities.dismissProgressDialog();
            super.onPostExecute( result );

            // RESULT_OK is set and the activity ends whatever the value of success.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * A SimpleAdapter built with empty from/to arrays, so all row binding happens in getView from
     * the row maps.
     */
    public class FavouriteContactAdapter extends SimpleAdapter implements Filterable {
        private ArrayList<HashMap<String, Object>> visitors = new ArrayList<>();

        public LayoutInflater inflater = null;
        /**
         * Per-position progress bars, grown in position order as rows are first drawn.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();
        private Context context;

        public FavouriteContactAdapter(Context context, List<? extends java.util.Map<String, ?>> data,
                                       int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);

            this.context = context;
            // The cast requires the data to be an ArrayList; the fragment passes its own visitors
            // list, so both hold the same instance.
            this.visitors = (ArrayList<HashMap<String, Object>>) data;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            FavouriteContactAdapter.ViewHolder holder;
            try {
                // A new row view gets a ViewHolder stored in its tag; a recycled view reuses the
                // holder from its tag.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_visitor_listing_for_favourite_contact, null);

                    holder = new FavouriteContactAdapter.ViewHolder();

                    holder.nameView = (TextView) view.findViewById( R.id.tv_name );
                    holder.mobileView = (TextView) view.findViewById( R.id.tv_mobile_no );
                    holder.lastVisitView = (TextView) view.findViewById( R.id.tv_last_visit );
                    holder.neighbourhoodView = (TextView) view.findViewById( R.id.tv_neighbourhood_name );
                    holder.neighbourhoodLayout = (LinearLayout) view.findViewById( R.id.ll_neighbourhood_name );
                    holder.photoView = (ImageView) view.findViewById( R.id.iv_photo );
                    holder.progressBar = (ProgressBar) view.findViewById( R.id.pb_photo );
                    holder.swipeLayout = view.findViewById( R.id.sl_reveal );
                    ImageButton btnTrash = view.findViewById( R.id.ib_trash );

                    view.setTag(holder);

                    // A bar is recorded only while fewer bars than rows exist; add(position, …)
                    // needs position to be no greater than the current size.
                    if (progressBars.size() < visitors.size()) {
                        holder.photoView.setTag(position);
                        progressBars.add(position, holder.progressBar);
                    }
                } else {
                    holder = (FavouriteContactAdapter.ViewHolder)view.getTag();
                    // A recycled view records its bar only when position is the next free index,
                    // which keeps the list contiguous.
                    if(progressBars.size() < visitors.size() && progressBars.size() == position)
                        progressBars.add(position, holder.progressBar);
                }

            // Swiping from the right edge reveals bottom_wrapper, which lies beneath the row
            // surface.
            holder.swipeLayout.setShowMode( SwipeLayout.ShowMode.LayDown);
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper));

            // Every callback only writes a log line.
            holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    //you are swiping.
                    Log.d("FavouriteVisitorListingAddNewFragment", "onUpdate");
                }
                @Override
                public void onClose(SwipeLayout layout) {
                    //when the SurfaceView totally cover the BottomView.
                    Log.d("FavouriteVisitorListingAddNewFragment", "onClose");
                }
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    Log.d("FavouriteVisitorListingAddNewFragment", "onStartOpen");
                }
                @Override
                public void onStartClose(SwipeLayout layout) {
                    Log.d("FavouriteVisitorListingAddNewFragment", "onStartClose");
                }
                @Override
                public void onOpen(SwipeLayout layout) {
                    //when the BottomView totally show.
                    Log.d("FavouriteVisitorListingAddNewFragment", "onOpen");
                }
                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    Log.d("FavouriteVisitorListingAddNewFragment", "onHandRelease");
                }
            });

            // getItem returns the row map built in doInBackground, so these keys must match the
            // ones it puts.
            HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);
            String id = (String) data.get("id");
            String name = (String) data.get("name");
            String gender = (String) data.get("gender");
            String photo = (String) data.get("photo");
            String mobile = (String) data.get("mobile");
            String date = (String) data.get( "date" );
            String neighbourhood = (String) data.get( "neighbourhood" );

            holder.nameView.setText(CommonUtilities.formatText(name));

            // A blank value or the text "null" shows as "-"; the date below uses the same rule.
            if(!mobile.equalsIgnoreCase( "null" ) && !mobile.isEmpty())
                holder.mobileView.setText( CommonUtilities.formatText(mobile) );
            else
                holder.mobileView.setText( "-" );

            if(!date.equalsIgnoreCase( "null" ) && !date.isEmpty())
                holder.lastVisitView.setText( CommonUtilities.formatText(date) );
            else
                holder.lastVisitView.setText( "-" );

            // With no neighbourhood the whole neighbourhood row is hidden instead of showing "-".
            if(!neighbourhood.equalsIgnoreCase( "null" ) && !neighbourhood.isEmpty())
                holder.neighbourhoodView.setText( CommonUtilities.formatText(neighbourhood) );
            else
                holder.neighbourhoodLayout.setVisibility( View.GONE );

            // A blank photo URL shows the grey user icon. Otherwise the image loader fetches the
            // URL with memory and disk caching and EXIF orientation, and the icon stays in place
            // if nothing has been drawn yet.
            if(photo.equalsIgnoreCase(null) || photo.equalsIgnoreCase("null") || photo.equalsIgnoreCase("") ) {
                holder.photoView.setImageResource( R.drawable.icn_user_gray );
            }else{
                DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();
                displayOptionsBuilder.cacheInMemory(true);
                displayOptionsBuilder.cacheOnDisk(true);
                displayOptionsBuilder.considerExifParams(true);
                DisplayImageOptions options = displayOptionsBuilder.build();
                imageLoader.displayImage( photo,  holder.photoView, options);
                if(holder.photoView.getDrawable() == null){
                    holder.photoView.setImageResource( R.drawable.icn_user_gray );
                }
            }

            FavouriteContactAdapter.ViewHolder finalHolder = holder;
            // After 1000 ms the photo is shown and the progress bar hidden, whether or not the
            // image has finished loading.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finalHolder.photoView.setVisibility(View.VISIBLE);
                    finalHolder.progressBar.setVisibility(View.GONE);
                }
            }, 1000);

        }catch (Exception e){
        // Any error while binding is logged, and the view is returned in whatever state it
        // reached.
        Log.e("FavouriteVisitorListingAddNewFragment", "Error :" +e.getMessage());
    }
            return view;
        }

        /**
         * Caches a row's child views in the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView nameView;
            TextView mobileView;
            TextView lastVisitView;
            TextView neighbourhoodView;
            ImageView photoView;
            ProgressBar progressBar;
            SwipeLayout swipeLayout;
            LinearLayout neighbourhoodLayout;
        }
    }
}
