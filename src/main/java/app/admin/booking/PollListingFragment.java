/*
 * Shows the e-polling list: it fetches the signed-in user's polls from a web service, orders them,
 * and binds them to a ListView whose rows open result or detail screens. onCreate reads the
 * session (token, user id, user type) and the create-poll policy, and onCreateView wires the views
 * and makes the first loadPolls call. loadPolls starts a PollListTask, which fills the shared
 * pollItems list and the fields isSuccess, response and pollArray on a background thread. Its
 * onPostExecute then shows either the list, backed by a new PollAdapter over pollItems, or the
 * empty-state layout. Search, pull-to-refresh and scrolling to the end all go through loadPolls,
 * which clears pollItems before each request.
 */
package app.admin.booking;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollListingFragment extends Fragment
{
    /**
     * Created once in onCreate; each PollListTask shows it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    ProgressDialog progressDialog;
    private AccountSettingManager localStore;
    private ImageButton toolbarIcon;
    private Button addNowButton;
    private EditText searchInput;
    private SwipeRefreshLayout swipeRefresh;
    private ListView pollList;
    private TextView toolbarTitle;
    private LinearLayout pollLayout;
    private RelativeLayout noPollLayout;
    private TextView noPollText;

    /**
     * Row count the scroll listener compares against the adapter's total before it will consider
     * paging further.
     */
    int lastTotal;
    /**
     * Scratch fields overwritten for each JSON object in PollListTask.doInBackground; only the
     * copies placed into the pollItems maps reach the list.
     */
    private int pollingId;
    private String pollingTittle;
    private int totalResponses;
    private String pollingStatus;
    private int expiryDays;
    private String canVote;
    private String votedStatus;
    private String creatorName;
    private String creatorId;
    /**
     * Written by PollListTask on its background thread; onPostExecute reads isSuccess to choose
     * between the list and the empty state.
     */
    HashMap<String, Object> response;
    Boolean isSuccess;

    String errorMessage;

    /**
     * Sent as sAction; PollListTask compares its own action to this field with ==, which matches
     * because loadPolls passes this same String object.
     */
    private String pollingAction = "getPollings2";

    /**
     * Data array from the latest successful response; onPostExecute logs its length when rows
     * exist.
     */
    JSONArray pollArray;
    /**
     * A single instance shared by every PollListTask; each run writes the same three keys into it
     * before sending.
     */
    MultipartParams requestParams = new MultipartParams();

    private PollAdapter adapter;
    /**
     * One map per poll with every value stored as a String; loadPolls clears it, the task fills
     * and sorts it, and the same list object is handed to PollAdapter.
     */
    ArrayList<HashMap<String,Object>> pollItems= new ArrayList<>();

    SessionManager sessionManager;

    private String userId = "";
    private String token = "";
    private String userType = "";
    /**
     * Taken from the FRAGMENT_FROM argument; two residence-menu values limit the list to votable
     * polls, and the value is forwarded to detail screens as FRAGMENT_FROM_ROOT.
     */
    private String fragmentFrom = "";

    /**
     * Set to ADMIN in onCreateView for STAFF or OWNER users; it controls the add-now button both
     * there and in onPostExecute.
     */
    private String userRole = "";
    /**
     * Set when Enter is pressed in the search box, so an empty result shows the no-search-result
     * message instead of the no-poll message and hides add-now.
     */
    private boolean isSearching = false;
    /**
     * Reset to 0 on pull-to-refresh and advanced by 30 for each load-more triggered in onScroll.
     */
    int pageOffset = 0;

    //Scroll load more
    Boolean isLoadingMore = false;

    /**
     * Cleared in onCreate when the NEIGHBOUR_E_POLLING policy entry is disabled; while false, both
     * the toolbar plus icon and the add-now button stay hidden.
     */
    private boolean canCreatePoll = true;

    public PollListingFragment() {

    }

    /**
     * Starts a fresh fetch that uses the current search text as the keyword. It reads searchInput,
     * so it can only run after onCreateView has bound the views. Without a network connection or a
     * passed device check, it closes any progress dialog and shows a message dialog instead of
     * fetching.
     */
    public void loadPolls()
    {
        String keyword = searchInput.getText().toString();

        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isDeviceCheckPassed())
            {
                // Rows are cleared before the task starts, so the task's results replace the
                // previous list rather than being appended to it.
                pollItems.clear();
                new PollListTask(pollingAction, token, keyword).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view, so the view must be
     * attached to a window for this to take effect.
     */
    public void hideKeyboard(View v)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Runs before onCreateView, so userType, token, fragmentFrom and canCreatePoll are already set
     * when the views are configured.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity());
        // Without a logged-in session, token, userId and userType keep their empty-string
        // defaults; then no toolbar branch matches and no admin role is given.
        if (sessionManager.isLoggedIn()) {
            sessionManager.checkLogin();
            HashMap<String,String> user = sessionManager.getUserDetails();

            token = user.get("token");
            String companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");

            Log.d("PollListingFragment", "usertype: "+ userType);
            Log.d("PollListingFragment", "userId: "+ userId);
        }

        // Callers such as the residence menus pass FRAGMENT_FROM here; with no arguments,
        // fragmentFrom stays empty and every fetched poll is listed.
        Bundle bundle = getArguments();

        if(bundle != null)
        {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("PollListingFragment", "bundle: "+ bundle);
        }

        localStore = new AccountSettingManager(getActivity().getApplicationContext());
        localStore.getSettingsSnapshot();

        // The policy applies only after the format check has run and the policy map holds entries;
        // otherwise poll creation stays allowed.
        if (CommonUtilities.isFormatChecked && !CommonUtilities.adPolicyMap.isEmpty())
        {
            if (!CommonUtilities.adPolicyMap.get("NEIGHBOUR_E_POLLING").isEnabled())
            {
                canCreatePoll = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_epolling, container, false);

        // Popping the back stack returns to whichever fragment added this one with addToBackStack.
        ImageButton back_button = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        back_button.setVisibility(View.VISIBLE);
        back_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_epolling));

        toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_icon);

        // Residents never get the create icon, and staff or owners get the plus icon only while
        // canCreatePoll holds. Any other user type keeps the layout's default visibility.
        if(userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT"))
        {
            toolbarIcon.setVisibility(View.GONE);
        }
        else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER"))
        {
            if (canCreatePoll)
            {
                toolbarIcon.setVisibility(View.VISIBLE);
                toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_plus_black));
            }
            else
            {
                toolbarIcon.setVisibility(View.GONE);
            }
        }

        // Keeps the soft keyboard from opening on its own when the screen appears, even though the
        // search box can take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        pollList = (ListView) view.findViewById(R.id.lv_poll);
        pollLayout = (LinearLayout) view.findViewById(R.id.ll_poll);

        addNowButton = (Button) view.findViewById(R.id.btn_add_now);
        noPollLayout = (RelativeLayout) view.findViewById(R.id.rl_no_poll);
        noPollText = (TextView) view.findViewById(R.id.tv_no_poll);

        searchInput.setHint(R.string.txt_search);
        noPollText.setText(getResources().getString(R.string.txt_no_my_poll));

        // Any leftover search text is cleared so that the first loadPolls call is unfiltered.
        if (!searchInput.getText().toString().equals(""))
        {
            searchInput.setText("");
        }

        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER"))
        {
            userRole = "ADMIN";
        }

        // Example: an OWNER whose NEIGHBOUR_E_POLLING policy is disabled gets userRole ADMIN but
        // canCreatePoll false, so add-now is hidden.
        if (userRole.equalsIgnoreCase("ADMIN"))
        {
            if (canCreatePoll)
            {
                addNowButton.setVisibility(View.VISIBLE);
            }
            else
            {
                addNowButton.setVisibility(View.GONE);
            }
        }
        else
        {
            addNowButton.setVisibility(View.GONE);
        }

        // Hides the keyboard as soon as the search box loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus){
                    hideKeyboard(v);
                }

            }
        });

        // Repeats the network and device checks before resetting paging, and loadPolls checks them
        // again itself. The refresh spinner is turned off right after the task starts, so the
        // progress dialog is what shows the load.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if (CommonUtilities.isNetworkAvailable(getActivity()))
                {
                    if (CommonUtilities.isDeviceCheckPassed())
                    {
                        swipeRefresh.setRefreshing(true);
                        pollItems.clear();
                        pageOffset = 0;
                        loadPolls();
                        CommonUtilities.isLoggedInFlag = false;
                        swipeRefresh.setRefreshing(false);
                    }
                    else
                    {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), msg, false);
                        swipeRefresh.setRefreshing(false);
                    }
                }
                else
                {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), msg, false);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        // Returns false so the touch still reaches child views for scrolling and clicks; the
        // listener only hides the keyboard when the layout holds focus.
        pollLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.hasFocus())
                {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Same as the layout listener: it hides the keyboard if the list holds focus, then lets
        // the list handle the touch normally.
        pollList.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.hasFocus())
                {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        //Listen to search input
        searchInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the key-down of Enter, so one press starts one search; returning
                // true consumes both halves of the Enter key so the box does not handle them
                // itself.
                if ((event.getAction()==KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        isSearching = true;
                        loadPolls();
                        hideKeyboard(v);
                        return true;
                    }
                    return true;
                }
                return false;
            }
        });

        // Opens NewPoll2Fragment with no arguments. It hides this fragment instead of replacing
        // it, so the list and its state survive, and the back stack entry returns here on back.
        toolbarIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment newFragment = new NewPoll2Fragment();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.frame_container, newFragment, null);
                ft.hide(PollListingFragment.this);
                ft.addToBackStack("PollListingFragment");
                ft.commit();
            }
        });

        // Same navigation as the toolbar icon, but it passes FRAGMENT_FROM so the new-poll screen
        // knows it came from this list, and it uses the activity's support fragment manager.
        addNowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment newFragment = new NewPoll2Fragment();

                FragmentManager fm = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PollListingFragment");
                newFragment.setArguments(bundle);

                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(PollListingFragment.this);
                ft.add(R.id.frame_container, newFragment);
                ft.addToBackStack("PollListingFragment");
                ft.commit();
            }
        });


        // A row tap only hides the keyboard; opening a poll is handled by the status button inside
        // each row.
        pollList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                hideKeyboard(v);
            }
        });

        // Implements load-more: paging is considered only when the last row is fully reached and
        // the list is longer than one screen.
        pollList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if(lastTotal < totalItemCount)
                {
                    return;
                }

                // Example: 30 rows with 10 visible and firstVisibleItem 20 gives 20 + 10 == 30, so
                // the bottom is reached; with 8 rows all visible, 8 > 8 fails and nothing loads.
                if((totalItemCount > visibleItemCount) && (firstVisibleItem+visibleItemCount == totalItemCount) && (totalItemCount != 0))
                {
                    // Pages are 30 rows, so a total that is not a multiple of 30 (say 45) means
                    // the last page came back short and there is nothing more to fetch.
                    boolean shouldLoadMore = totalItemCount%30 == 0;

                    if(!shouldLoadMore)
                    {
                        return;
                    }

                    // Stops a second load from starting while scroll events keep arriving at the
                    // bottom.
                    if(isLoadingMore){
                        return;
                    }
                    isLoadingMore = true;
                    pageOffset += 30;
                    loadPolls();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Any change of scroll state, such as a fling starting, dismisses the keyboard.
                hideKeyboard(view);
            }
        });

        // First fetch for the screen, made after every view it touches has been bound.
        loadPolls();

        return view;
    }

    /**
     * Binds pollItems maps to list_single_poll rows. The from/to arrays passed in are empty, so
     * SimpleAdapter's own binding does nothing and getView does all of it.
     */
    public class PollAdapter extends SimpleAdapter implements Filterable
    {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;

        private Context context;

        public PollAdapter(Context context, List<? extends Map<String, ?>> data,
                            int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
            this.context = context;
            // items refers to the same list passed in; the cast needs an ArrayList of HashMaps,
            // which pollItems is.
            this.items = (ArrayList<HashMap<String, Object>>) data;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("PollListingFragment", "polllist: " + items);
        }

        /**
         * Builds one row: title, creator, participant count, remaining days and a status button
         * whose label and click target depend on pollingStatus, canVote, voted and whether the
         * creator is the current user.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View vi = convertView;

            final ViewHolder holder;

            try
            {
                // A recycled row already carries its ViewHolder in the tag, so views are looked up
                // only when a new row is inflated.
                if (convertView == null)
                {
                    vi = inflater.inflate(R.layout.list_single_poll, null);
                    holder = new ViewHolder();

                    holder.pollNameView = (TextView) vi.findViewById(R.id.tv_poll_name);
                    holder.createdByView = (TextView) vi.findViewById(R.id.tv_created_by);
                    holder.responsesView = (TextView) vi.findViewById(R.id.tv_responses);
                    holder.durationView = (TextView) vi.findViewById(R.id.tv_remaining_duration);
                    holder.statusButton = (Button) vi.findViewById(R.id.btn_poll_status);

                    vi.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder)vi.getTag();
                }

                // Map values were stored as Strings by PollListTask, so pollingId and
                // totalResponse are parsed back into ints here.
                HashMap< String, Object> charac = (HashMap<String, Object>)getItem(position);

                int pollId = Integer.parseInt(charac.get("pollingId").toString());
                String pollName = (String) charac.get("pollingTittle");
                int totalResponse = Integer.parseInt(charac.get("totalResponse").toString());
                final String status = (String) charac.get("pollingStatus");
                final String expiry = (String) charac.get("expiryDays");
                final String waitingVote = (String) charac.get("canVote");
                final String votedFlag = (String) charac.get("voted");
                final String creatorName = (String) charac.get("creatorName");
                final String creatorId = (String) charac.get("creatorId");

                // Default text shows the remaining days; the T and C branches below replace it
                // with the expired text.
                String duration = getResources().getString(R.string.txt_remaining_duration)
                        + ": " + expiry + " " + getResources().getString(R.string.txt_days);

                // The title passes through CommonUtilities.encryptString before it is shown.
                holder.pollNameView.setText(CommonUtilities.encryptString(pollName));
                holder.responsesView.setText(getResources().getString(R.string.txt_participants)
                                            + ": " + totalResponse);
                // The created-by resource holds a [name] placeholder that is replaced with the
                // creator's name.
                holder.createdByView.setText(getResources().getString(R.string.txt_created_by).replace("[name]", creatorName));

                // Status codes used here: T gets a Result button and expired duration, A gets
                // View, Voted or Vote depending on canVote and voted, and C gets Cancelled with
                // expired duration.
                if (status.equalsIgnoreCase("T"))
                {
                    holder.statusButton.setText(getResources().getString(R.string.txt_result));
                    holder.statusButton.setTextColor(getResources().getColor(R.color.white));
                    holder.statusButton.setBackgroundResource(R.color.common_background_color);
                    duration = getResources().getString(R.string.txt_remaining_duration)
                                + ": " + getResources().getString(R.string.txt_expired);
                }
                else if (status.equalsIgnoreCase("A"))
                {
                    // Example: canVote N with creatorId equal to userId labels the button View;
                    // canVote Y with voted Y labels it Voted, and with voted N it labels it Vote.
                    if (waitingVote.equalsIgnoreCase("N") && creatorId.equals(userId))
                    {
                        // Poll created by the current user
                        holder.statusButton.setText(getResources().getString(R.string.txt_view));
                        holder.statusButton.setTextColor(getResources().getColor(R.color.white));
                        holder.statusButton.setBackgroundResource(R.color.common_background_color);
                    }
                    else if (waitingVote.equalsIgnoreCase("Y"))
                    {
                        if (votedFlag.equalsIgnoreCase("Y"))
                        {
                            holder.statusButton.setText(getResources().getString(R.string.txt_voted));
                            holder.statusButton.setTextColor(getResources().getColor(R.color.white));
                            holder.statusButton.setBackgroundResource(R.color.common_background_color);
                        }
                        else if (votedFlag.equalsIgnoreCase("N"))
                        {
                            holder.statusButton.setText(getResources().getString(R.string.txt_vote));
                            holder.statusButton.setTextColor(getResources().getColor(R.color.white));
                            holder.statusButton.setBackgroundResource(R.color.common_background_color);
                        }
                    }
                }
                else if (status.equalsIgnoreCase("C"))
                {
                    holder.statusButton.setText(getResources().getString(R.string.txt_cancelled));

                    holder.statusButton.setTextColor(getResources().getColor(R.color.white));
                    holder.statusButton.setBackgroundResource(R.color.common_background_color);
                    duration = getResources().getString(R.string.txt_remaining_duration)
                                + ": " + getResources().getString(R.string.txt_expired);
                }

                holder.durationView.setText(duration);

                // A final copy lets the click listener below capture this row's id.
                final int pollingId = pollId;

                // The listener is set again on every bind, so a recycled button always opens the
                // poll now shown in its row.
                holder.statusButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Fragment newFragment = null;
                        Bundle bundle = new Bundle();
                        // Every target screen gets the source, the original caller, the creator id
                        // and the poll id; the status label is added per branch below.
                        bundle.putString("FRAGMENT_FROM", "PollListingFragment");
                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                        bundle.putString("creatorId", creatorId);

                        bundle.putInt("pollingId", pollingId);

                        // T opens PollResultFragment, while A and C open PollDetailFragment; C is
                        // sent with the Result label rather than Cancelled.
                        if (status.equalsIgnoreCase("T"))
                        {
                            newFragment = new PollResultFragment();
                            bundle.putString("status", getResources().getString(R.string.txt_result));
                        }
                        else if (status.equalsIgnoreCase("A"))
                        {
                            if (waitingVote.equalsIgnoreCase("N"))
                            {
                                newFragment = new PollDetailFragment();
                                bundle.putString("status", getResources().getString(R.string.txt_view));
                            }
                            else if (waitingVote.equalsIgnoreCase("Y"))
                            {
                                if (votedFlag.equalsIgnoreCase("Y"))
                                {
                                    newFragment = new PollDetailFragment();
                                    bundle.putString("status", getResources().getString(R.string.txt_voted));
                                }
                                else if (votedFlag.equalsIgnoreCase("N"))
                                {
                                    newFragment = new PollDetailFragment();
                                    bundle.putString("status", getResources().getString(R.string.txt_vote));
                                }
                            }
                        }
                        else if (status.equalsIgnoreCase("C"))
                        {
                            newFragment = new PollDetailFragment();
                            bundle.putString("status", getResources().getString(R.string.txt_result));
                        }

                        // When no branch matches, for example an unknown status, the tap does
                        // nothing.
                        if (newFragment != null)
                        {
                            newFragment.setArguments(bundle);

                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            // Hiding rather than replacing keeps this list alive under the new
                            // screen, and the back stack entry brings it back on back.
                            ft.hide(PollListingFragment.this);
                            ft.add(R.id.frame_container, newFragment);
                            ft.addToBackStack("PollListingFragment");
                            ft.commit();

                        }
                    }
                });

            }
            catch (Exception e)
            {
                Log.e("CustomPollAdapter", "Error :" + e.getMessage());
            }

            return vi;
        }

        /**
         * Holds a row's child views so getView avoids findViewById on recycled rows.
         */
        private class ViewHolder {
            TextView pollNameView;
            TextView createdByView;
            TextView responsesView;
            TextView durationView;
            Button statusButton;
        }
    }

    /**
     * Fetches and orders polls off the main thread, sharing state through the fragment's fields.
     * onPreExecute shows the progress dialog, doInBackground fills pollItems, and onPostExecute
     * updates the views.
     */
    private class PollListTask extends AsyncTask<Void,Void,Void> {

        private final String action;
        private final String token;
        private final String keyword;

        WebServiceClient requestHelper = new WebServiceClient();

        PollListTask(String action, final String token, String keyword) {

            this.action = action;
            this.token = token;
            this.keyword = keyword;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The shared requestParams is refilled on every run, so each request carries only this
            // task's action, token and keyword.
            requestParams.putString("sAction", this.action);
            requestParams.putString("sToken", this.token);
            requestParams.putString("sKeyword", this.keyword);

            response = requestHelper.send(requestParams);

            // success is read through toString and Boolean.parseBoolean, so only a value whose
            // text is true (ignoring case) counts as success.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));
            Log.d("PollListingFragment", "status: "+isSuccess);

            if (isSuccess) {

                try {
                    // Only the polling action is parsed here; for any other action the list is
                    // left empty even on success.
                    if (action == pollingAction) {
                        pollArray = new JSONArray(response.get("data").toString());

                        for(int i=0; i<pollArray.length();i++)
                        {
                            JSONObject jsonObj = pollArray.getJSONObject(i);

                            // Each object must hold all nine keys; getInt and getString throw
                            // JSONException on a missing key, which skips the rest of the loop and
                            // the sort.
                            pollingId =jsonObj.getInt("pollingId");
                            pollingTittle =jsonObj.getString("pollingTittle");
                            totalResponses =jsonObj.getInt("totalResponse");
                            pollingStatus =jsonObj.getString("pollingStatus");
                            expiryDays =jsonObj.getInt("expiryDays");
                            canVote =jsonObj.getString("canVote");
                            votedStatus =jsonObj.getString("voted");
                            creatorName =jsonObj.getString("creatorName");
                            creatorId =jsonObj.getString("creatorId");

                            HashMap<String,Object> map = new HashMap<>();

                            // Every value is stored as a String so that getView can read each one
                            // the same way; numbers are parsed back where needed.
                            map.put("pollingId", Integer.toString(pollingId));
                            map.put("pollingTittle", pollingTittle);
                            map.put("totalResponse", Integer.toString(totalResponses));
                            map.put("pollingStatus", pollingStatus);
                            map.put("expiryDays", Integer.toString(expiryDays));
                            map.put("canVote", canVote);
                            map.put("voted", votedStatus);
                            map.put("creatorName", creatorName);
                            map.put("creatorId", creatorId);

                            // When opened from either residence menu, only rows with canVote Y are
                            // added; every other row is dropped, including polls the user created.
                            if (fragmentFrom.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")
                                    || fragmentFrom.equalsIgnoreCase("MoreResidenceMenuFragment"))
                            {
                                //Only show polls the user can vote in
                                if (canVote.equalsIgnoreCase("N") && creatorId.equals(userId))
                                {

                                }
                                else if (canVote.equalsIgnoreCase("Y"))
                                {
                                    pollItems.add(map);
                                }
                            }
                            else
                            {
                                pollItems.add(map);
                            }
                        }

                        Log.d("PollListingFragment", "Poll List Before Sort: " + pollItems.toString());

                        // Bubble sort by a pairwise rule: A polls come first, then T, then C. T
                        // and C polls are ordered by ascending expiryDays. Within A, canVote Y
                        // comes before N, and among Y, not-yet-voted comes before voted; each of
                        // these A groups is ordered by descending expiryDays.
                        HashMap<String, Object> tmpSort= new HashMap<>();
                        // Each outer pass moves the largest element, by this rule, to the end, so
                        // the inner bound shrinks by one per pass; lists with zero or one row skip
                        // the loop.
                        for(int i=0;i<pollItems.size()-1;i++)
                        {
                            for(int j=0;j<pollItems.size()-i-1;j++)
                            {
                                String compareValueFirstStatus = pollItems.get(j).get("pollingStatus").toString();
                                String compareValueSecondStatus = pollItems.get(j+1).get("pollingStatus").toString();

                                String compareValueFirstVote = pollItems.get(j).get("canVote").toString();
                                String compareValueSecondVote = pollItems.get(j+1).get("canVote").toString();

                                String compareValueFirstVoted = pollItems.get(j).get("voted").toString();
                                String compareValueSecondVoted = pollItems.get(j+1).get("voted").toString();

                                int compareValueFirstExp = Integer.parseInt(pollItems.get(j).get("expiryDays").toString());
                                int compareValueSecondExp = Integer.parseInt(pollItems.get(j+1).get("expiryDays").toString());

                                // isSorted true means the pair is out of order and gets swapped;
                                // pairs matching no case below stay in place.
                                boolean isSorted = false;

                                // Two cancelled polls: the one with fewer expiry days goes first.
                                // Example: 5 then 2 swaps to 2 then 5.
                                if(compareValueFirstStatus.equalsIgnoreCase("C")
                                        && compareValueSecondStatus.equalsIgnoreCase("C"))
                                {
                                    if (compareValueFirstExp <= compareValueSecondExp)
                                    {
                                        isSorted = false;
                                    }
                                    else
                                    {
                                        isSorted = true;
                                    }
                                }
                                else if(compareValueFirstStatus.equalsIgnoreCase("C")
                                        && compareValueSecondStatus.equalsIgnoreCase("T"))
                                {
                                    isSorted = true;
                                }
                                else if(compareValueFirstStatus.equalsIgnoreCase("C")
                                        && compareValueSecondStatus.equalsIgnoreCase("A"))
                                {
                                    isSorted = true;
                                }
                                else if(compareValueFirstStatus.equalsIgnoreCase("T")
                                        && compareValueSecondStatus.equalsIgnoreCase("C"))
                                {
                                    isSorted = false;
                                }
                                else if(compareValueFirstStatus.equalsIgnoreCase("T")
                                        && compareValueSecondStatus.equalsIgnoreCase("A"))
                                {
                                    isSorted = true;
                                }
                                else if(compareValueFirstStatus.equals("T")
                                        && compareValueSecondStatus.equalsIgnoreCase("T"))
                                {
                                    if (compareValueFirstExp <= compareValueSecondExp)
                                    {
                                        isSorted = false;
                                    }
                                    else
                                    {
                                        isSorted = true;
                                    }
                                }
                                else if(compareValueFirstStatus.equalsIgnoreCase("A")
                                        && compareValueSecondStatus.equalsIgnoreCase("C"))
                                {
                                    isSorted = false;
                                }
                                else if(compareValueFirstStatus.equalsIgnoreCase("A")
                                        && compareValueSecondStatus.equalsIgnoreCase("T"))
                                {
                                    isSorted = false;
                                }
                                else if(compareValueFirstStatus.equalsIgnoreCase("A")
                                        && compareValueSecondStatus.equalsIgnoreCase("A"))
                                {
                                    // Two active polls the user cannot vote on: more remaining
                                    // days goes first. Example: 3 then 7 swaps to 7 then 3.
                                    if (compareValueFirstVote.equalsIgnoreCase("N") && compareValueSecondVote.equalsIgnoreCase("N"))
                                    {
                                        if (compareValueFirstExp >= compareValueSecondExp)
                                        {
                                            isSorted = false;
                                        }
                                        else
                                        {
                                            isSorted = true;
                                        }
                                    }
                                    else if (compareValueFirstVote.equalsIgnoreCase("N") && compareValueSecondVote.equalsIgnoreCase("Y"))
                                    {
                                        isSorted = true;
                                    }
                                    else if (compareValueFirstVote.equalsIgnoreCase("Y") && compareValueSecondVote.equalsIgnoreCase("Y"))
                                    {
                                        // Two votable polls: equal voted flags sort by descending
                                        // expiry, and an already-voted poll moves behind one not
                                        // yet voted.
                                        if (compareValueFirstVoted.equalsIgnoreCase("Y") && compareValueSecondVoted.equalsIgnoreCase("Y"))
                                        {
                                            if (compareValueFirstExp >= compareValueSecondExp)
                                            {
                                                isSorted = false;
                                            }
                                            else
                                            {
                                                isSorted = true;
                                            }
                                        }
                                        else if (compareValueFirstVoted.equalsIgnoreCase("Y") && compareValueSecondVoted.equalsIgnoreCase("N"))
                                        {
                                            isSorted = true;
                                        }
                                        else if (compareValueFirstVoted.equalsIgnoreCase("N") && compareValueSecondVoted.equalsIgnoreCase("N"))
                                        {
                                            if (compareValueFirstExp >= compareValueSecondExp)
                                            {
                                                isSorted = false;
                                            }
                                            else
                                            {
                                                isSorted = true;
                                            }
                                        }
                                    }
                                }

                                // The swap goes through tmpSort so that both rows keep their maps.
                                if(isSorted) //swap positions
                                {
                                    tmpSort=pollItems.get(j);
                                    pollItems.set(j, pollItems.get(j+1));
                                    pollItems.set(j+1, tmpSort);
                                }
                            }
                        }
                        Log.d("PollListingFragment", "Poll List After Sort: " + pollItems.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PollListingFragment", "Fail to catch json data. ");
                }

            } else {
                // A failed response leaves pollItems empty, and onPostExecute shows the empty
                // state.
                Log.e("PollListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * The dialog cannot be cancelled by the user and gets a transparent window, so only the
         * loading indicator layout is visible.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            // The custom layout is set after show(), which replaces the content the dialog builds
            // when it is first shown.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        /**
         * Runs on the main thread after the fetch; it chooses between the list and the empty-state
         * layout based on isSuccess and whether pollItems has rows.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (isSuccess)
            {
                // Success with no rows covers both an empty server list and rows that were all
                // filtered out for residents.
                if (pollItems.isEmpty())
                {
                    // A search that finds nothing hides add-now and shows the search message;
                    // otherwise the create rules from onCreateView are applied again.
                    if (isSearching)
                    {
                        addNowButton.setVisibility(View.GONE);
                        noPollText.setText(getResources().getString(R.string.txt_no_search_result_poll));
                    }
                    else
                    {
                        if (userRole.equalsIgnoreCase("ADMIN"))
                        {
                            if (canCreatePoll)
                            {
                                addNowButton.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                addNowButton.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            addNowButton.setVisibility(View.GONE);
                        }

                        noPollText.setText(getResources().getString(R.string.txt_no_my_poll));
                    }

                    // Hiding swipeRefresh along with the list means pull-to-refresh is not
                    // available from the empty state.
                    pollList.setVisibility(View.GONE);
                    noPollLayout.setVisibility(View.VISIBLE);
                    swipeRefresh.setVisibility(View.GONE);
                }
                else
                {
                    swipeRefresh.setVisibility(View.VISIBLE);
                    pollList.setVisibility(View.VISIBLE);
                    noPollLayout.setVisibility(View.GONE);

                    Log.d("Morgan", String.valueOf(pollArray.length()));

                    // A new adapter over pollItems is set on every successful load, so the list
                    // shows the freshly sorted rows from the top.
                    try
                    {
                        adapter = new PollAdapter(getActivity(), pollItems,
                                R.layout.list_single_poll, new String[]{}, new int[]{});

                        pollList.setAdapter(adapter);
                        pollList.setTextFilterEnabled(true);

                        adapter.notifyDataSetChanged();
                    }
                    catch (Exception e)
                    {
                        Log.e("PollListingFragment", "Error :" + e.getMessage());
                    }
                }
            }
            else
            {
                // A failed request shows the same empty state as an empty result, with the same
                // choice of message and add-now visibility.
                if (isSearching)
                {
                    addNowButton.setVisibility(View.GONE);
                    noPollText.setText(getResources().getString(R.string.txt_no_search_result_poll));
                }
                else
                {
                    if (userRole.equalsIgnoreCase("ADMIN"))
                    {
                        if (canCreatePoll)
                        {
                            addNowButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            addNowButton.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        addNowButton.setVisibility(View.GONE);
                    }

                    noPollText.setText(getResources().getString(R.string.txt_no_my_poll));
                }

                pollList.setVisibility(View.GONE);
                noPollLayout.setVisibility(View.VISIBLE);
                swipeRefresh.setVisibility(View.GONE);
            }

        }
    }
}
