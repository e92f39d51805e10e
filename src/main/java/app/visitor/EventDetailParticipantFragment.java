/*
 * Shows a searchable list of event participants that arrive as a JSON string in the fragment
 * arguments. onCreate stores that string, then onCreateView binds the views, attaches listeners
 * and parses the JSON into the shared participants list of maps, which ParticipantAdapter draws
 * row by row. Typing in the search box rebuilds the adapter over a case-insensitive name match,
 * and cancelling search rebuilds it over the full list. Tapping a row passes that participant's
 * fields to ParticipantDetailFragment in a Bundle. Row photos are downloaded asynchronously and
 * kept in photoCache, keyed by URL for downloaded images or by gender for fallback images.
 */
package app.visitor;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class EventDetailParticipantFragment extends Fragment {
    /**
     * Serves as the log tag and also as the FRAGMENT_FROM values and back stack name of the detail
     * transaction.
     */
    private static final String TAG = "EventDetailParticipantFragment";

    private LinearLayout toolbarLayout, rootLayout, searchLayout;
    private RelativeLayout noParticipantLayout;
    private ImageButton backButton, searchButton;
    private TextView hostNameView, cancelSearchView;
    SessionManager session;
    /**
     * Full unfiltered list, filled by loadParticipants; filterParticipants only reads it, so
     * cancel search can rebuild the full view from it.
     */
    ArrayList<HashMap<String, Object>> participants;
    private EditText searchInput;
    private ListView participantList;
    private ParticipantAdapter adapter;
    /**
     * Starts as the empty string; onCreate replaces it with the "Participant" argument, which is
     * null when that key is absent, and loadParticipants does nothing for null.
     */
    private String participantJson;
    /**
     * Shared by every row for the life of the fragment; keys are either a photo URL or a gender
     * string, so one map serves both downloaded and fallback images.
     */
    private Map<String, Bitmap> photoCache;
    /**
     * Decoded in bindViews, so they are null until the view is created; the download failure
     * handler shows them.
     */
    Bitmap defaultMalePhoto, defaultFemalePhoto;

    /**
     * Collections are created here so that loadParticipants and bindPhoto always find non-null
     * maps and lists, even before onCreate.
     */
    public EventDetailParticipantFragment() {
        new com.loopj.android.http.RequestParams();
        participants = new ArrayList<>();
        participantJson = "";
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        photoCache = new HashMap<>();
        defaultMalePhoto = null;
        defaultFemalePhoto = null;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProgressDialog progress;
        progress = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity());

        //check for login
        if (!session.isLoggedIn()) {
            //not login
        } else {
            //Login
            session.checkLogin();

            HashMap<String, String> user = session.getUserDetails();
            String token = user.get("token");
            String companyId = user.get("companyid");
            String userId = user.get("userid");
            String userType = user.get("usertype");
        }

        //Get Participant data from previous fragment
        Bundle savedBundle = getArguments();
        String fragmentname = "", fromFrag = "";

        // With no arguments participantJson stays "", and new JSONArray("") then throws a
        // JSONException that loadParticipants catches, leaving the list empty but still attaching
        // an adapter.
        if (savedBundle != null) {
            fromFrag = savedBundle.getString("FRAGMENT_FROM");
            fragmentname = savedBundle.getString("FRAGMENT_FROM_ROOT");
            // Expected to be a JSON array of objects, each with name, gender, mobile, email, photo
            // and unit keys, all read as strings.
            participantJson = savedBundle.getString("Participant");

            Log.d(TAG, "bundle: " + savedBundle);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_detail_participant, container, false);
        // Keeps the soft keyboard closed when the screen opens, even though the layout holds a
        // search field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Order matters: setupListeners and loadParticipants both dereference the view fields that
        // bindViews assigns, so binding must come first.
        bindViews(rootView);
        setupListeners();
        loadParticipants();

        return rootView;
    }

    /**
     * Appends to participants rather than replacing it, then attaches a fresh adapter over the
     * whole list.
     */
    public void loadParticipants() {
        if (participantJson != null) {
            try {
                JSONArray array = new JSONArray(participantJson);

                // Each getString throws if its key is missing, which ends the loop at that
                // element; for an array of three objects where the second lacks "unit", only the
                // first is added.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String name = obj.getString("name");
                    String gender = obj.getString("gender");
                    String mobile = obj.getString("mobile");
                    String email = obj.getString("email");
                    String photo = obj.getString("photo");
                    String unit = obj.getString("unit");

                    HashMap<String, Object> item = new HashMap<>();
                    item.put("name", name);
                    item.put("gender", gender);
                    item.put("mobile", mobile);
                    item.put("email", email);
                    item.put("photo", photo);
                    item.put("unit", unit);

                    participants.add(item);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "Fail to catch json data. " );
            }

            Log.d(TAG, "participantList: " + participants);

            // The empty from and to arrays give SimpleAdapter nothing to bind automatically; all
            // row binding happens in ParticipantAdapter.getView.
            adapter = new ParticipantAdapter(getActivity(), participants,
                    R.layout.list_single_participant, new String[]{}, new int[]{});
            participantList.setAdapter(adapter);
            participantList.setTextFilterEnabled(true);
            adapter.notifyDataSetChanged();
        }
    }

    public void setupListeners() {
        // Returning false leaves the touch unconsumed, so normal handling such as clicks and
        // scrolling still happens after the keyboard is hidden.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if(view.hasFocus()){
                    hideKeyboard(view);
                }
                return false;
            }
        });

        participantList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if(view.hasFocus()){
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Fires on every scroll state change, including the return to idle, so any scroll gesture
        // closes the keyboard.
        participantList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                hideKeyboard(absListView);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        // Filtering runs on each text change, so the list follows every keystroke with no submit
        // step.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterParticipants(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the last back stack entry, returning to whatever screen added this
                // fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Swaps the toolbar for the search bar and clears the query; the list stays hidden until a
        // typed query matches at least one name.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolbarLayout.setVisibility(View.GONE);
                searchInput.setText(null);
                searchInput.clearFocus();
                searchLayout.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.VISIBLE);
                // Moves the field from an x offset of the full screen width to zero, so it slides
                // in from the right edge.
                TranslateAnimation animate = new TranslateAnimation(
                        CommonUtilities.getScreenWidth(),
                        0,
                        0,
                        0);
                animate.setDuration(500);
                searchInput.startAnimation(animate);

                // The 500 ms delay equals the animation duration, so the view swap happens as the
                // slide ends.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelSearchView.setVisibility(View.VISIBLE);
                        participantList.setVisibility(View.GONE);
                        noParticipantLayout.setVisibility(View.VISIBLE);
                    }
                }, 500);
            }
        });

        // Restores the full list, slides the search field out to the right and, once that
        // finishes, brings back the toolbar.
        cancelSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSearchView.setVisibility(View.GONE);

                // A new adapter over the full participants list is needed because
                // filterParticipants may have left a filtered adapter attached.
                adapter = new ParticipantAdapter(getActivity(), participants,
                        R.layout.list_single_participant, new String[]{}, new int[]{});
                participantList.setAdapter(adapter);
                participantList.setTextFilterEnabled(true);
                adapter.notifyDataSetChanged();

                TranslateAnimation animate = new TranslateAnimation(
                        0,
                        CommonUtilities.getScreenWidth(),
                        0,
                        0);
                animate.setDuration(500);
                searchInput.startAnimation(animate);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchInput.setVisibility(View.GONE);
                        searchLayout.setVisibility(View.GONE);
                        toolbarLayout.setVisibility(View.VISIBLE);
                        noParticipantLayout.setVisibility(View.GONE);
                        participantList.setVisibility(View.VISIBLE);
                    }
                }, 500);
            }
        });

        participantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads through the current adapter rather than participants, so the position maps
                // into the list on screen, which may be filtered.
                HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(position);

                String name = (String) item.get("name");
                String gender = (String) item.get("gender");
                String mobile = (String) item.get("mobile");
                String email = (String) item.get("email");
                String photo = (String) item.get("photo");
                String unit = (String) item.get("unit");

                Log.d(TAG, "Participant selected: " + name);

                Bundle bundle = new Bundle();
                // Both source keys carry this fragment's TAG for the detail screen to read.
                bundle.putString("FRAGMENT_FROM", TAG);

                bundle.putString("FRAGMENT_FROM_ROOT", TAG);
                bundle.putString("name", name);
                bundle.putString("gender", gender);
                bundle.putString("mobile", mobile);
                bundle.putString("email", email);
                bundle.putString("photo", photo);
                bundle.putString("unit", unit);

                Fragment fragment = new ParticipantDetailFragment();
                fragment.setArguments(bundle);

                // Hiding this fragment and adding the detail on top keeps this view and its search
                // state; the back stack entry lets a pop remove the detail and show this fragment
                // again.
                androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(EventDetailParticipantFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack(TAG);
                fragmentTransaction.commit();
            }
        });
    }

    public void bindViews(View view){
        toolbarLayout = (LinearLayout) view.findViewById(R.id.ll_toolbar);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        participantList = (ListView) view.findViewById(R.id.lv_participant);
        searchButton = (ImageButton) view.findViewById(R.id.toolbar_icon);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        searchLayout = (LinearLayout) view.findViewById(R.id.ll_search);
        noParticipantLayout = (RelativeLayout) view.findViewById(R.id.rl_no_participant);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        cancelSearchView = (TextView) view.findViewById(R.id.tv_cancel_search);

        // Both defaults are decoded from the same drawable.
        defaultMalePhoto = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
        defaultFemalePhoto = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);

        // The shared toolbar layout is reused here, with its icon turned into a search button and
        // its title set to the participants label.
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setBackground(getResources().getDrawable(R.drawable.icn_search3));
        hostNameView.setText(getResources().getString(R.string.txt_participants));
        searchInput.setHint(getResources().getString(R.string.txt_search));
    }

    /**
     * Uses the given view's window token, so any view attached to this window can be passed.
     */
    public void hideKeyboard(View view){
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    /**
     * An empty query adds no items, so clearing the box shows the no-participant layout rather
     * than the full list. For the query "An" with names Anna, Brian and Carl, the text becomes
     * "an", which "anna" and "brian" contain, so two rows are shown.
     */
    public void filterParticipants(String text){
        ArrayList<HashMap<String, Object>> filteredParticipants = new ArrayList<>();

        for(int i = 0; i < participants.size(); i++){
            HashMap<String, Object> item = participants.get(i);
            String name = ((String) item.get("name")).toLowerCase();

            if(!text.isEmpty()){
                text = text.toLowerCase();
                if(name.contains(text)){
                    filteredParticipants.add(item);
                }
            }
        }

        Log.d(TAG, "filtered list(" + filteredParticipants.size() + "): " + filteredParticipants);

        // A new adapter is built only when something matched; with no match the old adapter stays
        // attached but the list is hidden.
        if(filteredParticipants.size() > 0){
            adapter = new ParticipantAdapter(getActivity(), filteredParticipants,
                    R.layout.list_single_participant, new String[]{}, new int[]{});
            participantList.setAdapter(adapter);
            participantList.setTextFilterEnabled(true);
            adapter.notifyDataSetChanged();

            noParticipantLayout.setVisibility(View.GONE);
            participantList.setVisibility(View.VISIBLE);

        }else{
            participantList.setVisibility(View.GONE);
            noParticipantLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does its own row binding in getView and ignores SimpleAdapter's from/to mapping. The
     * constructor casts the data to an ArrayList of HashMaps, so callers must pass that type, as
     * every call in this class does.
     */
    public class ParticipantAdapter extends SimpleAdapter implements Filterable {
        private Context context;
        public LayoutInflater inflater = null;
        private ArrayList<HashMap<String, Object>> participants = new ArrayList<>();

        /**
         * Keeps its own reference to the data list passed in; getView reads rows from that
         * reference by position.
         */
        public ParticipantAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            this.participants = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses a recycled row through the holder stored in its tag, or inflates a new row and
         * creates a holder. Any exception while binding is logged, and the view is returned as far
         * as it got.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ParticipantViewHolder viewHolder = null;

            try {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_participant, null);
                    viewHolder = new ParticipantViewHolder();
                    viewHolder.photoView = (CircleImageView) convertView.findViewById(R.id.img_photo);
                    viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_participant_name);
                    viewHolder.unitView = (TextView) convertView.findViewById(R.id.tv_participant_unitno);
                    viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_photo);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ParticipantViewHolder) convertView.getTag();
                }

                HashMap<String, Object> item = participants.get(position);

                String name = (String) item.get("name");
                String gender = (String) item.get("gender");
                String mobile = (String) item.get("mobile");
                String email = (String) item.get("email");
                String photo = (String) item.get("photo");
                String unit = (String) item.get("unit");

                viewHolder.nameView.setText(name);
                viewHolder.unitView.setText(unit);
                viewHolder.bindPhoto(viewHolder.progressBar, viewHolder.photoView, photo, gender);

            } catch (Exception e) {
                Log.e(TAG, "Error :" + e.getMessage());
            }
            return convertView;
        }

        /**
         * Holds a row's views plus the photo key and gender it was last bound with. The download
         * handler is a field of the holder, so its callbacks read photoKey, gender, photoView and
         * progressBar as they stand when the download finishes, not when it started.
         */
        private class ParticipantViewHolder {
            TextView nameView, unitView;
            CircleImageView photoView;
            ProgressBar progressBar;
            String photoKey, gender;
            boolean photoLoaded = false;

            /**
             * Picks the cache key, shows a cached bitmap at once on a hit, and on a miss shows the
             * spinner and starts a download. A miss requests photoUrl even when the gender key was
             * chosen; if that request fails, onFailure stores a fallback under the gender, so
             * later rows with the same gender hit the cache.
             */
            public void bindPhoto(final ProgressBar progress, final CircleImageView photo, final String photoUrl, String gender) {
                progressBar = progress;
                photoView = photo;
                photoKey = photoUrl;
                this.gender = gender;
                Bitmap bitmap = null;

                // The URL is used as the key only when it is non-empty, is not the text "null",
                // and no download through this holder has failed yet. Since holders are reused,
                // once photoLoaded turns true every later row bound to that view looks up the
                // gender key.
                if (!photoUrl.equalsIgnoreCase("null") && !photoUrl.isEmpty() && photoLoaded == false) {
                    bitmap = photoCache.get(photoUrl);

                } else {
                    bitmap = photoCache.get(gender);

                }

                if (bitmap != null) {
                    progress.setVisibility(View.GONE);
                    photo.setVisibility(View.VISIBLE);
                    photo.setImageBitmap(bitmap);
                } else {
                    photo.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);

                    com.loopj.android.http.AsyncHttpClient imgReq = new com.loopj.android.http.AsyncHttpClient();
                    imgReq.get(photoUrl, null, photoHandler);
                }
            }

            /**
             * Downloads the image into a file through the context, then reports success or failure
             * to the callbacks below.
             */
            com.loopj.android.http.FileAsyncHttpResponseHandler photoHandler = new com.loopj.android.http.FileAsyncHttpResponseHandler(context) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, File file) {
                    // Marks this holder as failed, shows a default image and caches a fallback
                    // under the gender string, matching "M" or "F" ignoring case and using the
                    // male default for anything else.
                    photoLoaded = true;

                    if(gender.equalsIgnoreCase("M")){
                        photoView.setImageBitmap(defaultMalePhoto);
                        photoCache.put(gender, defaultMalePhoto);

                    }else if(gender.equalsIgnoreCase("F")){
                        photoView.setImageBitmap(defaultMalePhoto);
                        photoCache.put(gender, defaultFemalePhoto);

                    }else{
                        photoView.setImageBitmap(defaultMalePhoto);
                        photoCache.put(gender, defaultMalePhoto);

                    }

                    progressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // decodeFile returns null when the file cannot be decoded; a null stored in
                    // the cache reads back as a miss, so bindPhoto starts another download for
                    // that URL.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

                    photoView.setImageBitmap(bitmap);
                    // Cached under the holder's current photoKey, which is the URL of the row most
                    // recently bound to this holder.
                    photoCache.put(photoKey, bitmap);

                    progressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                }
            };
        }
    }
}
