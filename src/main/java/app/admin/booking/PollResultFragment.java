/*
 * Shows the outcome of one poll as a two-group expandable list. `onCreate` reads the session token
 * and the poll id and status from the fragment arguments. `onCreateView` binds the views, and
 * binding starts `PollLoadTask`, which sends the request on a worker thread and parses the JSON
 * reply into fragment-wide lists. `onPostExecute` then fills the title and description and
 * attaches a `PollExpandableAdapter` over a poll-details group and a result group. The result
 * child fills a nested `RecyclerView` with `ValidQuestionAdapter` when total responses reach the
 * minimum, and with `InvalidQuestionAdapter` otherwise. The background task writes the shared
 * lists (`groupList`, `childListMap`, `questionResults`), and the main thread reads them only
 * after `onPostExecute` builds the adapter.
 */
package app.admin.booking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds both the parsed poll data and the UI state for the result screen. The inner task and
 * adapters are non-static inner classes because they read and write these fields directly.
 */
public class PollResultFragment extends Fragment {

    /**
     * Tag for every `Log` call in this fragment and its inner adapters.
     */
    private static final String TAG = "PollResultNewFragment";

    private ImageButton backButton;
    private TextView hostNameView;
    private LinearLayout rootLayout;
    private TextView pollTitleView;
    private TextView pollDescView;
    private ExpandableListView pollListView;

    /**
     * Created once per fragment instance; `doInBackground` writes the action, token and poll id
     * into it before each send.
     */
    com.ixririx.ioicommunity.utils.network.MultipartParams requestParams = new MultipartParams();
    /**
     * One flat map per question across every parsed poll, with per-letter option keys such as
     * `optionResponseA`. Both question adapters get this same list.
     */
    ArrayList<HashMap<String, Object>> questionResults = new ArrayList<>();
    /**
     * Reply from `WebServiceClient.send`; its `success`, `error` and `data` entries are read after
     * each load.
     */
    HashMap<String, Object> responseMap;
    private RecyclerView.Adapter questionAdapter;
    /**
     * Set from the reply's `success` value; `onPostExecute` reads this field rather than its own
     * parameter.
     */
    Boolean success;
    private RecyclerView.LayoutManager layoutManager;
    String errorMessage;
    /**
     * Localized role names for the poll being parsed, in the fixed order administrator, committee
     * member, unit owner, resident.
     */
    private ArrayList<String> roleNames = new ArrayList<>();
    /**
     * Participant roles joined into one sentence-style string and stored in each details map under
     * `participants`.
     */
    private String participantsText = "";

    JSONArray pollsArray;
    JSONArray questionsArray;
    /**
     * Written by the result child in `getChildView` and read right after to pick the valid or
     * invalid question adapter.
     */
    private boolean pollValid = false;
    /**
     * Action name sent to the server. `doInBackground` parses `data` only when the task's action
     * equals this value.
     */
    private String pollAction = "getPolling2";
    /**
     * Children of the details group, one map per poll.
     */
    ArrayList<HashMap<String, Object>> pollList = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> questionList = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> optionList = new ArrayList<HashMap<String, Object>>();
    /**
     * Children of the result group, one map per poll, each carrying the question list.
     */
    ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
    /**
     * The two group maps, each with a `groupTitle`. Details comes first at index 0 and result
     * second at index 1, and `onPostExecute` relies on index 1 to expand the result group.
     */
    ArrayList<HashMap<String, Object>> groupList = new ArrayList<>();
    /**
     * Children keyed by the localized group title text, so `getChildrenCount` and `getChild` find
     * a group's children by the string stored in its `groupTitle`.
     */
    HashMap<String, ArrayList<HashMap<String,Object>>> childListMap = new HashMap<String, ArrayList<HashMap<String, Object>>>();
    private PollExpandableAdapter expandableAdapter;
    /**
     * Created in `onCreate`, shown in `onPreExecute` and dismissed in `onPostExecute`.
     */
    ProgressDialog progressDialog;
    private SessionManager sessionManager;

    /**
     * Session token sent as `sToken` with the poll request.
     */
    private String token = "";
    private String userType = "";
    /**
     * Taken from the `FRAGMENT_FROM` argument. It is dereferenced in the back-button handler, so
     * that argument has to be present before the user presses back.
     */
    private String fromFragment;
    /**
     * This field and those below it are scratch holders that `doInBackground` overwrites for each
     * poll, question and option. After a load they hold the values of the last item parsed.
     */
    private String pollId;
    private String pollTitle = "";
    private String pollDesc = "";
    private String minimumResponse;
    private String totalResponse;
    private String winPercentage;
    /**
     * From the `status` argument. It is shown in the host name view and compared with the
     * `txt_voted` string to decide how each question's `answer` is read.
     */
    private String pollStatus;
    private String pollingStatus;
    private String expiryDays;
    private String modifiedTime = "";
    private String canVote;
    private String voted;
    private String creatorId;
    private String canVoteRaw;
    private String pollingExpiry;
    private String hasAdmin;
    private String hasCommittee;
    private String hasResidentOwner;
    private String hasResident;
    /**
     * Read from the reply key spelled `maximunResponse` and shown as the total number of
     * participants.
     */
    private String maximumResponse;
    /**
     * The `pollingId` int argument turned into text. `Bundle.getInt` returns 0 for a missing key,
     * so a missing id is sent as "0".
     */
    private String pollingIdArg;
    private String questionText;
    private String selectedAnswer;
    private String questionAnswer;
    private String questionTitle;
    private String questionNum;
    private String optionId;
    private String optionText;
    private String optionAnswer;
    private String optionResponse;
    private String responsePercentage;
    private String optionIdText;
    private String optionLetter;
    private String optionAnswerText;
    private String optionResponseText;
    private String optionPercentage;


    /**
     * Sets up the progress dialog and the session before any view exists, then copies the
     * arguments into fields. `pollStatus` has to be set here because `bindViews` displays it and
     * parsing compares against it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // `ProgressDialog` needs an `Activity` context, so `getActivity()` must be non-null here,
        // which holds once the fragment is attached.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The session is initialized before `getUserDetails` so the returned map reflects stored
        // values.
        sessionManager.initialize();

        HashMap<String, String> user = sessionManager.getUserDetails();
        this.token = user.get("token");
        this.userType = user.get("usertype");
        String sUserId = user.get("userid");
        String sUserName = user.get("username");
        String sCondoId = user.get("condoid");
        String sCompanyId = user.get("companyid");

        Log.d(TAG, "usertype: " + userType);

        Bundle bundle = getArguments();
        // With no arguments, `fromFragment`, `pollStatus` and `pollingIdArg` stay null.
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            bundle.getString("FRAGMENT_FROM_ROOT");
            // `getInt` yields 0 when `pollingId` is absent, and `String.valueOf` then makes it
            // "0".
            pollingIdArg = String.valueOf(bundle.getInt("pollingId"));
            pollStatus = bundle.getString("status");
            bundle.getString("creatorId");

            Log.d(TAG, "bundle: " + bundle + fromFragment);

        }

    }

    /**
     * Inflates the layout and binds its views; binding also starts the network load, so the
     * request is sent again each time the view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_poll_result_new2, container, false);

        // Must run before `setupListeners`, because the listeners are attached to `rootLayout` and
        // `backButton`, which `bindViews` looks up.
        bindViews(view);
        setupListeners();

        return view;
    }

    /**
     * Looks up every view the task will later write to, then starts the load. The lookups come
     * first so `onPostExecute` never finds an unbound view.
     */
    public void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        pollListView = (ExpandableListView) view.findViewById(R.id.lv_poll);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        pollTitleView = (TextView) view.findViewById(R.id.tv_poll_title);
        pollDescView = (TextView) view.findViewById(R.id.tv_poll_description);
        hostNameView.setText(pollStatus);

        // Started last so the views above are already assigned when the task's main-thread
        // callbacks run.
        requestPollData();
    }

    public void setupListeners() {

        // Hides the keyboard when the root layout is touched while it holds focus. Returning
        // `false` leaves the touch unconsumed so child views still get it.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // When the screen came from the notification dialog activity, this defers to the
        // activity's back handling; otherwise it only pops this fragment from the back stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromFragment.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });


    }

    public void hideKeyboard(View view) {
        // The keyboard is dismissed for the window that owns the given view, with no extra flags.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts `PollLoadTask` only when the network is available and the device check passes.
     * Otherwise it dismisses the shared progress dialog from `CommonUtilities` and shows the
     * matching localized message.
     */
    private void requestPollData() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new PollLoadTask(pollAction, token, pollingIdArg).execute();
                // The task runs asynchronously, so this flag is cleared as soon as the task is
                // queued, not after the reply arrives.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String deviceError = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), deviceError, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorNoInternet = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorNoInternet, false);
        }
    }

    /**
     * `doInBackground` runs on a worker thread; `onPreExecute` and `onPostExecute` run on the main
     * thread. The action, token and id are fixed when the task is constructed.
     */
    private class PollLoadTask extends AsyncTask<Void, Void, Boolean> {

        private final String action;
        private final String token;
        private final String pollingId;
        com.ixririx.ioicommunity.utils.network.WebServiceClient apiClient = new WebServiceClient();

        PollLoadTask(String action, String token, String pollingId) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            // Writes into the fragment-wide `requestParams`, so concurrent tasks would share one
            // parameter object.
            requestParams.putString("sAction", this.action);
            requestParams.putString("sToken", this.token);
            requestParams.putString("iPollingId", this.pollingId);


            // A blocking network call, allowed here only because this runs off the main thread.
            responseMap = apiClient.send(requestParams);

            // The reply map must contain a `success` entry. `parseBoolean` gives true only for the
            // text "true" in any letter case, and every other value counts as a failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());


            // Empties every shared list before parsing so a repeated load does not add to the
            // previous results. This happens before `success` is checked, so a failed reply leaves
            // them empty.
            groupList.clear();
            childListMap.clear();
            pollList.clear();
            questionList.clear();
            optionList.clear();
            roleNames.clear();
            resultList.clear();
            questionResults.clear();

            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));


            if (success) {
                try {
                    if (action.equals(pollAction)) {

                        // `data` is expected to be a JSON array of polls; each poll adds one child
                        // to the details group and one to the result group.
                        pollsArray = new JSONArray(responseMap.get("data").toString());

                        for (int i = 0; i < pollsArray.length(); i++) {

                            JSONObject object = pollsArray.getJSONObject(i);

                            {
                                pollId = object.getString("pollingId");
                                pollTitle = object.getString("pollingTittle");
                                pollDesc = object.getString("pollingDesc");
                                minimumResponse = object.getString("minimumResponse");
                                totalResponse = object.getString("totalResponse");
                                winPercentage = object.getString("winPercentage");
                                pollingStatus = object.getString("pollingStatus");
                                expiryDays = object.getString("expiryDays");
                                modifiedTime = object.getString("modifiedtime");
                                canVote = object.getString("canVote");
                                voted = object.getString("voted");
                                creatorId = object.getString("creatorId");
                                canVoteRaw = object.getString("canVote");
                                pollingExpiry = object.getString("pollingExpiry");
                                hasAdmin = object.getString("hasAdmin");
                                hasCommittee = object.getString("hasCommittee");
                                hasResidentOwner = object.getString("hasResidentOwner");
                                hasResident = object.getString("hasResident");
                                maximumResponse = object.getString("maximunResponse");


                                // Each flag counts only when it equals "Y" in either letter case,
                                // and the roles are added in this fixed order.
                                if (hasAdmin.equalsIgnoreCase("Y")) {
                                    roleNames.add(getResources().getString(R.string.txt_administrator));
                                }

                                if (hasCommittee.equalsIgnoreCase("Y")) {
                                    roleNames.add(getResources().getString(R.string.txt_committee_member));
                                }

                                if (hasResidentOwner.equalsIgnoreCase("Y")) {
                                    roleNames.add(getResources().getString(R.string.txt_role_unit_owner));
                                }

                                if (hasResident.equalsIgnoreCase("Y")) {
                                    roleNames.add(getResources().getString(R.string.txt_role_resident));
                                }


                                // Joins the roles into a phrase. With three roles [Administrator,
                                // Committee, Resident], k=0 adds "Administrator, ", k=1 (size-2)
                                // adds "Committee and ", and k=2 adds "Resident". With one role
                                // the text is replaced by that role; with two or more, the pieces
                                // are appended to whatever `participantsText` already holds.
                                for (int k = 0; k < roleNames.size(); k++) {          //Using traditional for loop
                                    String role = roleNames.get(k);

                                    if (roleNames.size() > 1) {

                                        if (k == roleNames.size() - 2) {

                                            participantsText += role + " " + getResources().getString(R.string.txt_and) + " ";

                                        } else if (k == roleNames.size() - 1) {

                                            participantsText += role;

                                        } else {
                                            participantsText += role + ", ";
                                        }


                                    } else {

                                        participantsText = role;
                                    }
                                }

                                //parent one - poll details
                                HashMap<String, Object> tier1Member = new HashMap<String, Object>();
                                // Details-group child for this poll, holding the raw reply fields
                                // plus `participants` and `maximumResponse`, which `getChildView`
                                // reads for the details layout.
                                tier1Member.put("pollingId", pollId);
                                tier1Member.put("pollingTittle", pollTitle);
                                tier1Member.put("pollingDesc", pollDesc);
                                tier1Member.put("minimumResponse", minimumResponse);
                                tier1Member.put("totalResponse", totalResponse);
                                tier1Member.put("winPercentage", winPercentage);
                                tier1Member.put("pollingStatus", pollingStatus);
                                tier1Member.put("expiryDays", expiryDays);
                                tier1Member.put("modifiedtime", modifiedTime);
                                tier1Member.put("canVote", canVote);
                                tier1Member.put("voted", voted);
                                tier1Member.put("creatorId", creatorId);
                                tier1Member.put("creatorName", canVoteRaw);
                                tier1Member.put("pollingExpiry", pollingExpiry);
                                tier1Member.put("participants", participantsText);
                                tier1Member.put("maximumResponse", maximumResponse);

                                // The poll's `Questions` value is turned back into text and
                                // reparsed as an array.
                                questionsArray = new JSONArray(object.get("Questions").toString());

                                for (int x = 0; x < questionsArray.length(); x++) {

                                    JSONObject questionsObject = questionsArray.getJSONObject(x);

                                    questionText = questionsObject.getString("question");
                                    // When the status argument equals the localized `txt_voted`
                                    // text, `answer` is an object and its `selectedOptionId` is
                                    // taken; otherwise `answer` is read as a plain string. The
                                    // argument must therefore carry exactly the app's `txt_voted`
                                    // text to use the voted shape.
                                    if(pollStatus.equals(getResources().getString(R.string.txt_voted))){
                                        selectedAnswer = questionsObject.getJSONObject("answer").getString("selectedOptionId");
                                    } else {
                                        selectedAnswer = questionsObject.getString("answer");
                                    }


                                    // Per-question map holding the question text, the chosen
                                    // answer and, once the options are parsed, its own
                                    // `OptionList`.
                                    HashMap<String, Object> tier2Member = new HashMap<String, Object>();
                                    tier2Member.put("question", questionText);
                                    tier2Member.put("answer", selectedAnswer);

                                    questionAnswer = questionsObject.getString("answer");
                                    questionTitle = questionsObject.getString("question");
                                    // Numbering is 1-based and restarts at 1 for each poll,
                                    // because x is the index within the current poll's `Questions`
                                    // array.
                                    questionNum = String.valueOf(x + 1);

                                    // Flat per-question map for the result adapters. It copies the
                                    // poll-level `totalResponse`, `minimumResponse` and
                                    // `winPercentage` so each row can compute its bars and its
                                    // pass or fail on its own.
                                    HashMap<String, Object> tier2Member_forResult = new HashMap<String, Object>();
                                    tier2Member_forResult.put("question", questionTitle);
                                    tier2Member_forResult.put("questionNum", questionNum);
                                    tier2Member_forResult.put("answer", questionAnswer);
                                    tier2Member_forResult.put("totalResponse", totalResponse);
                                    tier2Member_forResult.put("minimumResponse", minimumResponse);
                                    tier2Member_forResult.put("winPercentage", winPercentage);

                                    JSONArray optionsArray = new JSONArray(questionsObject.get("Options").toString());
                                    // A fresh list per question, so each question map keeps its
                                    // own options rather than sharing one growing list.
                                    optionList = new ArrayList<HashMap<String, Object>>();

                                    for (int y = 0; y < optionsArray.length(); y++) {

                                        JSONObject optionsObject = optionsArray.getJSONObject(y);

                                        optionId = optionsObject.getString("optionId");
                                        optionText = optionsObject.getString("option");
                                        optionAnswer = optionsObject.getString("optionAnswer");
                                        optionResponse = optionsObject.getString("optionResponse");
                                        responsePercentage = optionsObject.getString("responsePercentage");

                                        HashMap<String, Object> optionMember = new HashMap<String, Object>();
                                        optionMember.put("optionId", optionId);
                                        optionMember.put("option", optionText);
                                        optionMember.put("optionAnswer", optionAnswer);
                                        optionMember.put("optionResponse", optionResponse);
                                        optionMember.put("responsePercentage", responsePercentage);

                                        optionList.add(optionMember);

                                        optionIdText = optionsObject.getString("optionId");
                                        optionLetter = optionsObject.getString("option");
                                        optionAnswerText = optionsObject.getString("optionAnswer");
                                        optionResponseText = optionsObject.getString("optionResponse");
                                        optionPercentage = optionsObject.getString("responsePercentage");

                                        // The option's `option` value picks the key suffix,
                                        // matched case-insensitively for A to E. Letters outside
                                        // A–E stay in `optionList` but add nothing to the result
                                        // map, and a repeated letter overwrites the earlier
                                        // option's keys.
                                        if (optionLetter.equalsIgnoreCase("A")) {
                                            tier2Member_forResult.put("optionA", optionLetter);
                                            tier2Member_forResult.put("optionIdA", optionIdText);
                                            tier2Member_forResult.put("optionAnswerA", optionAnswerText);
                                            tier2Member_forResult.put("optionResponseA", optionResponseText);
                                            tier2Member_forResult.put("responsePercentageA", optionPercentage);
                                        } else if (optionLetter.equalsIgnoreCase("B")) {
                                            tier2Member_forResult.put("optionB", optionLetter);
                                            tier2Member_forResult.put("optionIdB", optionIdText);
                                            tier2Member_forResult.put("optionAnswerB", optionAnswerText);
                                            tier2Member_forResult.put("optionResponseB", optionResponseText);
                                            tier2Member_forResult.put("responsePercentageB", optionPercentage);
                                        } else if (optionLetter.equalsIgnoreCase("C")) {
                                            tier2Member_forResult.put("optionC", optionLetter);
                                            tier2Member_forResult.put("optionIdC", optionIdText);
                                            tier2Member_forResult.put("optionAnswerC", optionAnswerText);
                                            tier2Member_forResult.put("optionResponseC", optionResponseText);
                                            tier2Member_forResult.put("responsePercentageC", optionPercentage);
                                        } else if (optionLetter.equalsIgnoreCase("D")) {
                                            tier2Member_forResult.put("optionD", optionLetter);
                                            tier2Member_forResult.put("optionIdD", optionIdText);
                                            tier2Member_forResult.put("optionAnswerD", optionAnswerText);
                                            tier2Member_forResult.put("optionResponseD", optionResponseText);
                                            tier2Member_forResult.put("responsePercentageD", optionPercentage);
                                        } else if (optionLetter.equalsIgnoreCase("E")) {
                                            tier2Member_forResult.put("optionE", optionLetter);
                                            tier2Member_forResult.put("optionIdE", optionIdText);
                                            tier2Member_forResult.put("optionAnswerE", optionAnswerText);
                                            tier2Member_forResult.put("optionResponseE", optionResponseText);
                                            tier2Member_forResult.put("responsePercentageE", optionPercentage);
                                        }
                                    }

                                    // Appended to the fragment-wide list regardless of poll, so
                                    // with several polls every question from all of them ends up
                                    // in one list.
                                    questionResults.add(tier2Member_forResult);
                                    tier2Member.put("OptionList", optionList);

                                    questionList.add(tier2Member);

                                }
                                Log.d(TAG, "elv Ques List: " + questionResults.toString());

                                //parent two = result
                                HashMap<String, Object> tier1Member_forResult = new HashMap<String, Object>();
                                // Result-group child for this poll. The `questionList` stored here
                                // is the fragment-wide list, so each poll's result map refers to
                                // the same list of all questions parsed so far.
                                tier1Member_forResult.put("pollingTittle", pollTitle);
                                tier1Member_forResult.put("pollingDesc", pollDesc);
                                tier1Member_forResult.put("totalResponse", totalResponse);
                                tier1Member_forResult.put("minimumResponse", minimumResponse);
                                tier1Member_forResult.put("questionList", questionList);

                                resultList.add(tier1Member_forResult);
                                pollList.add(tier1Member);

                            }
                        }

                        //group indicator data - parent list
                        HashMap<String, Object> tier1 = new HashMap<>();
                        // The group maps are built only after every poll parses without a JSON
                        // error. The localized titles double as keys into `childListMap`.
                        String pollDetailsText = getResources().getString(R.string.txt_poll_details);
                        tier1.put("groupTitle", pollDetailsText);
                        groupList.add(tier1);

                        HashMap<String, Object> tier1_Other = new HashMap<>();
                        String otherText = getResources().getString(R.string.txt_result);
                        tier1_Other.put("groupTitle", otherText);
                        groupList.add(tier1_Other);

                        //child list
                        childListMap.put(pollDetailsText, pollList);
                        // Both child lists are keyed by the same strings placed in the group maps,
                        // which is how the adapter connects a group to its children.
                        childListMap.put(otherText, resultList);

                        Log.d(TAG, "listTier1: " + groupList.toString());
                        Log.d(TAG, "listTier2: " + childListMap.toString());

                    }

                } catch (JSONException e) {
                    // `success` is left unchanged here, so `onPostExecute` still runs its display
                    // branch with whatever lists were filled before the error.
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            // Returns the same value stored in the `success` field.
            return success;

        }

        /**
         * Shows a non-cancelable loading dialog on the main thread before the request starts, with
         * a transparent window background so only the custom indicator layout is visible.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // The custom layout is set after `show()` because `ProgressDialog` installs its own
            // content when first shown, which would replace a layout set earlier.
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

        /**
         * Runs on the main thread once parsing finishes. It dismisses the dialog, and only when
         * `success` is true does it fill the header and attach the expandable adapter.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();


            if (success) {
                // Title and description are passed through `CommonUtilities.encryptString` before
                // display, as the question and option texts are in the adapters.
                pollTitleView.setText(CommonUtilities.encryptString(pollTitle));

                // `pollDesc` comes from `getString` or its empty default, so it is never null
                // here; an empty description hides its view instead of leaving a blank line.
                if (!pollDesc.isEmpty()) {
                    pollDescView.setText(CommonUtilities.encryptString(pollDesc));
                } else {
                    pollDescView.setVisibility(View.GONE);
                }

                try {
                    // Places the group indicator near the right edge using the screen width in
                    // pixels. With width 1080 and density 3, the bounds are 1080-120 = 960 to
                    // 1080-30 = 1050.
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int width = metrics.widthPixels;
                    // Below API 18 the absolute bounds call is used; from 18 onward, the relative
                    // call lays out start and end according to layout direction.
                    if (Build.VERSION.SDK_INT < 18) {
                        pollListView.setIndicatorBounds(width - dpToPx(40), width
                                - dpToPx(10));
                    } else {
                        pollListView.setIndicatorBoundsRelative(width - dpToPx(40), width
                                - dpToPx(10));
                    }

                    // The adapter keeps references to the shared `groupList` and `childListMap`
                    // instead of copies.
                    expandableAdapter = new PollExpandableAdapter(getActivity(), groupList, childListMap);
                    pollListView.setAdapter(expandableAdapter);
                    pollListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                    // Index 1 is the result group, because the details group was added to
                    // `groupList` first.
                    pollListView.expandGroup(1);

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

    }

    /**
     * Two-level adapter in which each group map carries a `groupTitle` and the children come from
     * `childMap` under that title. Child views are cached per position in `viewCache`, while group
     * views use the recycled `convertView`.
     */
    public class PollExpandableAdapter extends BaseExpandableListAdapter {

        private ArrayList<HashMap<String, Object>> groups;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childMap;
        private Activity activity;

        private LayoutInflater inflater = null;

        private final int[] emptyState = {};
        private final int[] expandedState = {android.R.attr.state_expanded};

        /**
         * Keyed by "group-child", such as "1-0". Each child position reuses its own first inflated
         * view, and entries live as long as the adapter.
         */
        HashMap<String, View> viewCache = new HashMap<>();

        /**
         * Stores the lists by reference. The inflater is looked up only when an activity is given,
         * so with a null activity it stays null and later inflate calls fail inside their try
         * blocks.
         */
        public PollExpandableAdapter(Activity activity, ArrayList<HashMap<String, Object>> _groups, HashMap<String, ArrayList<HashMap<String, Object>>> _childs) {
            this.groups = _groups;
            this.childMap = _childs;
            this.activity = activity;

            if (activity != null) {
                this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            }

            Log.d(TAG, "parentlist: " + this.groups + " childlist: " + this.childMap);
        }

        /**
         * Builds either a poll-details row or a result row, chosen by the group's title. The
         * fields are read for both kinds, but result-group maps have no `pollingExpiry` or
         * `participants`, so those come back null there.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            // Cache key for this child position, such as "0-0" for the first details row.
            String groupChildPosition = groupPosition + "-" + childPosition;
            Log.d(TAG, "group child pos: " + groupChildPosition);

            ChildHolder holder = null;

            HashMap<String, Object> child = getChild(groupPosition, childPosition);
            String expiry = (String) child.get("pollingExpiry");
            String participants = (String) child.get("participants");
            String maximumResponse = (String) child.get("maximumResponse");
            String minimumResponse = (String) child.get("minimumResponse");
            String percentageWin = (String) child.get("winPercentage");
            String totalResponse = (String) child.get("totalResponse");

            Log.d(TAG, "expiry: " + expiry);
            String expiryDate = "";

            // Date formatting is attempted only when the child map has a `pollingExpiry`, which is
            // true for details-group maps.
            if (expiry != null) {
                // The expiry text is parsed with this English-locale pattern, then reprinted with
                // the display pattern below, which adds a comma and a four-digit year, and finally
                // upper-cased.
                SimpleDateFormat parseFormat = new SimpleDateFormat("dd MMM yyy hh:ss a", Locale.ENGLISH);
                Date date = null;
                try {
                    date = parseFormat.parse(expiry);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy, hh:ss a", Locale.ENGLISH);
                expiryDate = displayFormat.format(date).toUpperCase();
                Log.d(TAG, "expiry formatted: " + expiryDate);

            }

            View v = null;

            // The group title decides the layout, since the group maps hold nothing else.
            String title = (String) getGroup(groupPosition).get("groupTitle");

            // Compared with the same localized string used as the details group title in
            // `doInBackground`.
            if (title.equals(getResources().getString(R.string.txt_poll_details))) {

                // A cached view for this exact position is reused; otherwise a new one is inflated
                // and stored with its holder as the tag.
                v = viewCache.get(groupChildPosition);

                try {
                    //Holding a view with its children with ViewHolder
                    if (v == null) {
                        holder = new ChildHolder();

                        v = inflater.inflate(R.layout.list_poll_detail, null);
                        holder.expiryView = (TextView) v.findViewById(R.id.tv_poll_expiry);
                        holder.participantsView = (TextView) v.findViewById(R.id.tv_participants);
                        holder.totalParticipantView = (TextView) v.findViewById(R.id.tv_total_no_participant);
                        holder.minParticipantView = (TextView) v.findViewById(R.id.tv_min_no_participants);
                        holder.winPercentageView = (TextView) v.findViewById(R.id.tv_min_percentage_win_poll);

                        v.setTag(holder);
                        viewCache.put(groupChildPosition, v);

                    } else {
                        holder = (ChildHolder) v.getTag();
                    }

                    if(expiry.contains("am")){
                        String pollExpiry = expiryDate.replace("am", "AM");
                        holder.expiryView.setText(pollExpiry);
                    } else if(expiry.contains("pm")){
                        String pollExpiry = expiryDate.replace("pm", "PM");
                        holder.expiryView.setText(pollExpiry);
                    } else {
                        holder.expiryView.setText(expiryDate);
                    }

                    holder.participantsView.setText(participants);
                    // The total-participants view shows `maximumResponse`, while the minimum view
                    // shows `minimumResponse`.
                    holder.totalParticipantView.setText(maximumResponse);
                    holder.minParticipantView.setText(minimumResponse);
                    // `winPercentage` arrives without a percent sign, so one is appended for
                    // display.
                    holder.winPercentageView.setText(percentageWin + "%");

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {

                // Result branch, which uses the same per-position cache as the details branch.
                v = viewCache.get(groupChildPosition);

                try {
                    //Holding a view with its children with ViewHolder
                    if (v == null) {
                        holder = new ChildHolder();

                        v = inflater.inflate(R.layout.list_poll_result_question, null);
                        holder.questionRecycler = (RecyclerView) v.findViewById(R.id.rv_question);
                        holder.totalResponsesView = (TextView) v.findViewById(R.id.tv_total_responses);
                        holder.overallResultView = (TextView) v.findViewById(R.id.tv_overall_result);
                        holder.lackingMsgView = (TextView) v.findViewById(R.id.tv_lacking_msg);

                        v.setTag(holder);
                        viewCache.put(groupChildPosition, v);

                    } else {
                        holder = (ChildHolder) v.getTag();
                    }

                    double lackCountPercentageRounded;

                    holder.totalResponsesView.setText(totalResponse);

                    // The counts are compared as doubles. A minimum of 0 never exceeds the total,
                    // so the valid branch runs and the division below is never reached with a zero
                    // divisor.
                    if (Double.parseDouble(totalResponse) < Double.parseDouble(minimumResponse)) {

                        holder.totalResponsesView.setTextColor(Color.parseColor("#e90100"));
                        holder.lackingMsgView.setVisibility(View.VISIBLE);

                        // Percentage of the minimum still missing. With total 6 and minimum 10,
                        // (10-6)/10*100 = 40.0; with total 2 and minimum 3 it is 33.333....
                        Double lackCountPercentage = (Double.parseDouble(minimumResponse) - Double.parseDouble(totalResponse)) / Double.parseDouble(minimumResponse) * 100;

                        // Rounds to one decimal: 33.333 × 10 = 333.33, which rounds to 333, and
                        // 333 / 10 gives 33.3. The result replaces the `[count]` placeholder in
                        // the lacking message.
                        lackCountPercentageRounded = Math.round(lackCountPercentage * 10d) / 10d;
                        holder.lackingMsgView.setText((getResources().getString(R.string.txt_poll_lacking)).replace("[count]", String.valueOf(lackCountPercentageRounded)));


                        holder.overallResultView.setText(getResources().getString(R.string.txt_invalid));
                        holder.overallResultView.setTextColor(Color.parseColor("#e90100"));
                        // The fragment-wide flag is set here and read a few lines below to pick
                        // the question adapter.
                        pollValid = false;


                    } else {

                        holder.overallResultView.setText(getResources().getString(R.string.txt_valid));
                        holder.overallResultView.setTextColor(Color.parseColor("#1bab07"));
                        pollValid = true;
                        lackCountPercentageRounded = 0.0;

                    }

                    Log.d(TAG, "total response: " + Integer.parseInt(totalResponse));
                    Log.d(TAG, "minimum response: " + Integer.parseInt(minimumResponse));
                    Log.d(TAG, "lacking percentage: " + lackCountPercentageRounded);
                    Log.d(TAG, "poll valid: " + pollValid);

                    // Nested scrolling is turned off so the inner list scrolls with the outer
                    // expandable list instead of on its own.
                    holder.questionRecycler.setNestedScrollingEnabled(false);

                    // A new layout manager is made for each bind, because one `LayoutManager` can
                    // be attached to only one `RecyclerView` at a time.
                    layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                    holder.questionRecycler.setLayoutManager(layoutManager);

                    // Both adapters receive `questionResults`, the flat list covering every parsed
                    // poll, not only the poll for this row.
                    if (pollValid) {
                        questionAdapter = new ValidQuestionAdapter(questionResults);
                        questionAdapter.notifyDataSetChanged();
                    } else {
                        questionAdapter = new InvalidQuestionAdapter(questionResults);
                        questionAdapter.notifyDataSetChanged();
                    }

                    holder.questionRecycler.setAdapter(questionAdapter);


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return v;
        }

        /**
         * Looks up the child list by the group's title. With one poll in the reply, each group has
         * exactly one child.
         */
        @Override
        public int getChildrenCount(int groupPosition) {

            return childMap.get(getGroup(groupPosition).get("groupTitle")).size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {

            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {

            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {

            return groupPosition;
        }

        /**
         * Inflates the group row only when no recycled view is given and keeps its views in a
         * `GroupHolder` tag. It then swaps the two indicator images to match the expanded state.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            GroupHolder holder = null;
            HashMap<String, Object> groupName = getGroup(groupPosition);
            int mInt = getChildrenCount(groupPosition);
            View v = convertView;

            try {
                //Holding a view with its children with ViewHolder
                if (convertView == null) {

                    // Inflated without a parent, so the row takes the default layout parameters
                    // assigned by the list.
                    v = inflater.inflate(R.layout.list_poll_detail_title, null);
                    holder = new GroupHolder();
                    holder.groupLayout = (LinearLayout) v.findViewById(R.id.ll_group);
                    holder.titleView = (TextView) v.findViewById(R.id.tv_parent_title);
                    holder.horizontalIndicator = (ImageView) v.findViewById(R.id.iv_indicator_horz);
                    holder.verticalIndicator = (ImageView) v.findViewById(R.id.iv_indicator_vert);
                    v.setTag(holder);

                } else {

                    holder = (GroupHolder) v.getTag();
                }

                // When expanded the vertical indicator is shown, and when collapsed the horizontal
                // one; exactly one of the two is visible.
                if (isExpanded) {
                    holder.verticalIndicator.setVisibility(View.VISIBLE);
                    holder.horizontalIndicator.setVisibility(View.GONE);

                } else {
                    holder.verticalIndicator.setVisibility(View.GONE);
                    holder.horizontalIndicator.setVisibility(View.VISIBLE);

                }
                holder.titleView.setText((String) groupName.get("groupTitle"));

            } catch (Exception e) {
            }


            return v;

        }

        /**
         * Ids are plain positions and `hasStableIds` returns `false`, so the list does not rely on
         * ids to track children across data changes.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {

            return childPosition;
        }

        @Override
        public boolean hasStableIds() {

            return false;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {

            return true;
        }

        /**
         * Returns the child map at the given position within the list stored under this group's
         * title.
         */
        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {

            return childMap.get(getGroup(groupPosition).get("groupTitle")).get(childPosition);
        }


        /**
         * Shared by both child layouts; only the fields that match the inflated layout are
         * assigned.
         */
        private class ChildHolder {
            private RecyclerView questionRecycler;
            private TextView expiryView, participantsView, totalParticipantView, minParticipantView, winPercentageView, totalResponsesView, overallResultView, lackingMsgView;
        }

        /**
         * Views of one group row, stored as the row's tag so a recycled row skips `findViewById`.
         */
        private class GroupHolder {
            private LinearLayout groupLayout;
            private TextView titleView;
            private ImageView verticalIndicator, horizontalIndicator;

        }

    }

    /**
     * Rows for a poll that reached its minimum responses. Each row shows per-option counts and
     * bars, and marks the question pass or fail against `winPercentage`.
     */
    public class ValidQuestionAdapter extends RecyclerView.Adapter<PollResultFragment.ValidQuestionAdapter.ValidQuestionHolder> {

        /**
         * Replaced by the constructor argument, so the adapter reads the caller's list directly.
         */
        private ArrayList<HashMap<String, Object>> questionItems = new ArrayList<>();

        public ValidQuestionAdapter(ArrayList<HashMap<String, Object>> myList) {
            questionItems = myList;

        }

        /**
         * Views for one question row, plus the row's expand state and the leading option found
         * during bind.
         */
        public class ValidQuestionHolder extends RecyclerView.ViewHolder {

            LinearLayout questionTitleLayout, detailLayout, optionLayoutC, optionLayoutD, optionLayoutE;
            TextView questionNumView, questionTitleView, statusView, optionTextA, optionTextB, optionTextC, optionTextD, optionTextE, percentTextA, percentTextB, percentTextC, percentTextD, percentTextE, answerTextA, answerTextB, answerTextC, answerTextD, answerTextE, topOptionView;
            ProgressBar progressA, progressB, progressC, progressD, progressE;

            /**
             * Whether the detail section is open; it is reset to false on every bind and flipped
             * by the title click listener.
             */
            Boolean expanded;
            /**
             * Highest option percentage found while binding; the pass or fail decision compares it
             * with the win threshold.
             */
            int topPercentage;

            /**
             * Options A and B are always shown, so only C, D and E keep their layout containers
             * for hiding.
             */
            public ValidQuestionHolder(View v) {
                super(v);

                questionNumView = (TextView) v.findViewById(R.id.tv_ques_num);
                questionTitleView = (TextView) v.findViewById(R.id.tv_ques_title);
                statusView = (TextView) v.findViewById(R.id.tv_ques_status);
                ImageView expandView = (ImageView) v.findViewById(R.id.img_more_detail);
                questionTitleLayout = (LinearLayout) v.findViewById(R.id.ll_ques_title);
                detailLayout = (LinearLayout) v.findViewById(R.id.ll_ques_detail);
                optionTextA = (TextView) v.findViewById(R.id.tv_ques_option_a);
                optionTextB = (TextView) v.findViewById(R.id.tv_ques_option_b);
                optionTextC = (TextView) v.findViewById(R.id.tv_ques_option_c);
                optionTextD = (TextView) v.findViewById(R.id.tv_ques_option_d);
                optionTextE = (TextView) v.findViewById(R.id.tv_ques_option_e);

                answerTextA = (TextView) v.findViewById(R.id.tv_ques_option_ans_a);
                answerTextB = (TextView) v.findViewById(R.id.tv_ques_option_ans_b);
                answerTextC = (TextView) v.findViewById(R.id.tv_ques_option_ans_c);
                answerTextD = (TextView) v.findViewById(R.id.tv_ques_option_ans_d);
                answerTextE = (TextView) v.findViewById(R.id.tv_ques_option_ans_e);

                percentTextA = (TextView) v.findViewById(R.id.tv_ques_option_percentage_a);
                percentTextB = (TextView) v.findViewById(R.id.tv_ques_option_percentage_b);
                percentTextC = (TextView) v.findViewById(R.id.tv_ques_option_percentage_c);
                percentTextD = (TextView) v.findViewById(R.id.tv_ques_option_percentage_d);
                percentTextE = (TextView) v.findViewById(R.id.tv_ques_option_percentage_e);

                LinearLayout optionLayoutA = (LinearLayout) v.findViewById(R.id.ll_ques_option_a);
                LinearLayout optionLayoutB = (LinearLayout) v.findViewById(R.id.ll_ques_option_b);
                optionLayoutC = (LinearLayout) v.findViewById(R.id.ll_ques_option_c);
                optionLayoutD = (LinearLayout) v.findViewById(R.id.ll_ques_option_d);
                optionLayoutE = (LinearLayout) v.findViewById(R.id.ll_ques_option_e);

                progressA = (ProgressBar) v.findViewById(R.id.pb_option_a);
                progressB = (ProgressBar) v.findViewById(R.id.pb_option_b);
                progressC = (ProgressBar) v.findViewById(R.id.pb_option_c);
                progressD = (ProgressBar) v.findViewById(R.id.pb_option_d);
                progressE = (ProgressBar) v.findViewById(R.id.pb_option_e);

            }
        }

        @Override
        public int getItemCount() {
            return questionItems.size();
        }

        @Override
        public ValidQuestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for correct layout parameters but not attached, as
            // `RecyclerView` attaches it itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_poll_valid_single_question, parent, false);

            ValidQuestionHolder validQuestionHolder = new ValidQuestionHolder(view);
            return validQuestionHolder;
        }

        /**
         * Reads one flat question map, fills options A and B, shows C to E only when their keys
         * exist, tracks the top percentage and marks the row pass or fail.
         */
        @Override
        public void onBindViewHolder(final ValidQuestionHolder holder, final int position) {

            HashMap<String, Object> map = questionItems.get(position);
            Log.d(TAG, "data " + position + ": " + map.toString());

            String ques_num, ques_title, ques_answer, a_answer, b_answer, c_answer, d_answer, e_answer;
            String a_percentage, b_percentage, c_percentage, d_percentage, e_percentage;
            int ques_poll_total, ques_min_response, ques_win_percentage;
            int a_response, b_response, c_response, d_response, e_response;

            //question details
            ques_num = (String) map.get("questionNum");
            ques_title = (String) map.get("question");
            ques_answer = (String) map.get("answer");
            a_answer = (String) map.get("optionAnswerA");
            b_answer = (String) map.get("optionAnswerB");
            // The three poll-level counts are parsed as whole integers, so any decimal text in
            // them throws here.
            ques_poll_total = Integer.parseInt(map.get("totalResponse").toString());
            ques_min_response = Integer.parseInt(map.get("minimumResponse").toString());
            ques_win_percentage = Integer.parseInt(map.get("winPercentage").toString());

            //option a details - default question always has option A and B
            a_response = Integer.parseInt(map.get("optionResponseA").toString());
            // Options A and B are always expected in the map; their absence would fail these
            // lookups.
            b_response = Integer.parseInt(map.get("optionResponseB").toString());
            a_percentage = map.get("responsePercentageA").toString();
            // The percentage text may carry a percent sign, which is stripped before parsing, so
            // "45%" becomes 45.
            a_percentage = a_percentage.replace("%", "");
            b_percentage = map.get("responsePercentageB").toString();
            b_percentage = b_percentage.replace("%", "");

            int votePercentageA = Integer.parseInt(a_percentage);
            int votePercentageB = Integer.parseInt(b_percentage);
            // Options that are not present count as 0% in the top-option comparisons below.
            int votePercentageC = 0;
            int votePercentageD = 0;
            int votePercentageE = 0;

            /* Separate the responses and percentages for other options */
            /* Start */
            holder.expanded = false;

            // Defaults for absent options, replaced only when the map has that option's keys.
            c_answer = "";
            d_answer = "";
            e_answer = "";
            c_response = 0;
            d_response = 0;
            e_response = 0;
            c_percentage = "";
            d_percentage = "";
            e_percentage = "";

            // Presence of `optionAnswerC` is taken to mean the matching response and percentage
            // keys also exist.
            if (map.containsKey("optionAnswerC")) {
                c_answer = (String) map.get("optionAnswerC");
                c_response = Integer.parseInt(map.get("optionResponseC").toString());
                c_percentage = map.get("responsePercentageC").toString();
                c_percentage = c_percentage.replace("%", "");
                votePercentageC = Integer.parseInt(c_percentage);
            }

            if (map.containsKey("optionAnswerD")) {
                d_answer = (String) map.get("optionAnswerD");
                d_response = Integer.parseInt(map.get("optionResponseD").toString());
                d_percentage = map.get("responsePercentageD").toString();
                d_percentage = d_percentage.replace("%", "");
                votePercentageD = Integer.parseInt(d_percentage);
            }

            if (map.containsKey("optionAnswerE")) {
                e_answer = (String) map.get("optionAnswerE");
                e_response = Integer.parseInt(map.get("optionResponseE").toString());
                e_percentage = map.get("responsePercentageE").toString();
                e_percentage = e_percentage.replace("%", "");
                votePercentageE = Integer.parseInt(e_percentage);
            }
            /* End */

            holder.questionNumView.setText(ques_num + ". ");
            // The question number is followed by ". ", so question 2 displays as "2. ".
            holder.questionTitleView.setText(CommonUtilities.encryptString(ques_title));
            holder.answerTextA.setText(CommonUtilities.encryptString(a_answer));
            holder.answerTextB.setText(CommonUtilities.encryptString(b_answer));
            // For example, 3 responses out of 10 at 30% display as "3 / 10 (30%)".
            holder.percentTextA.setText(a_response + " / " + ques_poll_total + " (" + votePercentageA + "%)");
            holder.percentTextB.setText(b_response + " / " + ques_poll_total + " (" + votePercentageB + "%)");

            // Each bar's maximum is the poll's total responses and its progress is the option's
            // count, so 3 of 10 fills three tenths of the bar.
            holder.progressA.setMax(ques_poll_total);
            holder.progressB.setMax(ques_poll_total);
            holder.progressA.setProgress(a_response);
            holder.progressB.setProgress(b_response);
            // `SRC_IN` tints only the bar's drawn pixels with the given color, leaving the
            // transparent areas unchanged.
            holder.progressA.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), PorterDuff.Mode.SRC_IN);
            holder.progressB.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), PorterDuff.Mode.SRC_IN);

            /* Display the additional options if any */
            /* Start */
            holder.topOptionView = holder.optionTextA;
            // The top option starts at A and changes only when a later option is strictly higher.
            // With A 40, B 40 and C 20, A stays on top at 40.
            holder.topPercentage = votePercentageA;

            if (votePercentageB > votePercentageA) {
                holder.topOptionView = holder.optionTextB;
                holder.topPercentage = votePercentageB;
            }

            // C is shown and counted only when its keys exist; otherwise its row and bar are
            // hidden so a recycled holder does not keep stale values.
            if (map.containsKey("optionAnswerC")) {
                holder.optionLayoutC.setVisibility(View.VISIBLE);
                holder.progressC.setVisibility(View.VISIBLE);

                holder.answerTextC.setText(CommonUtilities.encryptString(c_answer));
                holder.percentTextC.setText(c_response + " / " + ques_poll_total + " (" + votePercentageC + "%)");
                holder.progressC.setMax(ques_poll_total);
                holder.progressC.setProgress(c_response);
                holder.progressC.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), PorterDuff.Mode.SRC_IN);

                if (votePercentageC > holder.topPercentage) {
                    holder.topOptionView = holder.optionTextC;
                    holder.topPercentage = votePercentageC;
                }

            } else {
                holder.optionLayoutC.setVisibility(View.GONE);
                holder.progressC.setVisibility(View.GONE);
            }

            if (map.containsKey("optionAnswerD")) {
                holder.optionLayoutD.setVisibility(View.VISIBLE);
                holder.progressD.setVisibility(View.VISIBLE);

                holder.answerTextD.setText(CommonUtilities.encryptString(d_answer));
                holder.percentTextD.setText(d_response + " / " + ques_poll_total + " (" + votePercentageD + "%)");
                holder.progressD.setMax(ques_poll_total);
                holder.progressD.setProgress(d_response);
                holder.progressD.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), PorterDuff.Mode.SRC_IN);

                if (votePercentageD > holder.topPercentage) {
                    holder.topOptionView = holder.optionTextD;
                    holder.topPercentage = votePercentageD;
                }
            } else {
                holder.optionLayoutD.setVisibility(View.GONE);
                holder.progressD.setVisibility(View.GONE);
            }

            if (map.containsKey("optionAnswerE")) {
                holder.optionLayoutE.setVisibility(View.VISIBLE);
                holder.progressE.setVisibility(View.VISIBLE);

                holder.answerTextE.setText(CommonUtilities.encryptString(e_answer));
                holder.percentTextE.setText(e_response + " / " + ques_poll_total + " (" + votePercentageE + "%)");
                holder.progressE.setMax(ques_poll_total);
                holder.progressE.setProgress(e_response);
                holder.progressE.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), PorterDuff.Mode.SRC_IN);

                if (votePercentageE > holder.topPercentage) {
                    holder.topOptionView = holder.optionTextE;
                    holder.topPercentage = votePercentageE;
                }
            } else {
                holder.optionLayoutE.setVisibility(View.GONE);
                holder.progressE.setVisibility(View.GONE);
            }
            /* End */

            if (holder.topPercentage > ques_win_percentage) {

                // The question passes only when the top percentage is strictly above
                // `winPercentage`, so a top of 50 against a threshold of 50 fails. The checks that
                // follow give the same highlight to options tied with the top value.
                holder.topOptionView.setBackgroundResource(R.drawable.shape_circle_green2);
                holder.statusView.setText(getResources().getString(R.string.txt_status_pass));
                holder.statusView.setTextColor(Color.parseColor("#1bab07"));

                if (votePercentageA == holder.topPercentage) {
                    holder.optionTextA.setBackgroundResource(R.drawable.shape_circle_green2);
                }

                if (votePercentageB == holder.topPercentage) {
                    holder.optionTextB.setBackgroundResource(R.drawable.shape_circle_green2);
                }

                if (map.containsKey("optionAnswerC") && votePercentageC == holder.topPercentage) {
                    holder.optionTextC.setBackgroundResource(R.drawable.shape_circle_green2);
                }

                if (map.containsKey("optionAnswerD") && votePercentageD == holder.topPercentage) {
                    holder.optionTextD.setBackgroundResource(R.drawable.shape_circle_green2);
                }

                if (map.containsKey("optionAnswerD") && votePercentageE == holder.topPercentage) {
                    holder.optionTextE.setBackgroundResource(R.drawable.shape_circle_green2);
                }

            } else {

                // Below or equal to the threshold, only the status text and color change; no
                // option is highlighted in this branch.
                holder.statusView.setText(getResources().getString(R.string.txt_status_fail));
                holder.statusView.setTextColor(Color.parseColor("#e90100"));

            }

            // Tapping the title row toggles the detail section, with the current state kept in
            // `holder.expanded`.
            holder.questionTitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!holder.expanded) {

                        holder.detailLayout.setVisibility(View.VISIBLE);
                        holder.expanded = true;

                    } else {

                        holder.detailLayout.setVisibility(View.GONE);
                        holder.expanded = false;

                    }

                }
            });

        }

    }

    /**
     * Rows for a poll below its minimum responses; only the question and option texts are shown,
     * without counts, bars or a pass or fail status.
     */
    public class InvalidQuestionAdapter extends RecyclerView.Adapter<PollResultFragment.InvalidQuestionAdapter.InvalidQuestionHolder> {

        private ArrayList<HashMap<String, Object>> questionItems = new ArrayList<>();

        /**
         * Keeps the caller's list itself rather than a copy.
         */
        public InvalidQuestionAdapter(ArrayList<HashMap<String, Object>> myList) {
            questionItems = myList;

        }

        public class InvalidQuestionHolder extends RecyclerView.ViewHolder {

            LinearLayout optionLayoutC, optionLayoutD, optionLayoutE;
            TextView questionNumView, questionTitleView, answerTextA, answerTextB, answerTextC, answerTextD, answerTextE;

            /**
             * Options A and B have no container fields because they are always visible; only C to
             * E can be hidden.
             */
            public InvalidQuestionHolder(View v) {
                super(v);

                questionNumView = (TextView) v.findViewById(R.id.tv_ques_num);
                questionTitleView = (TextView) v.findViewById(R.id.tv_ques_title);
                TextView optionTextA = (TextView) v.findViewById(R.id.tv_ques_option_a);
                TextView optionTextB = (TextView) v.findViewById(R.id.tv_ques_option_b);
                TextView optionTextC = (TextView) v.findViewById(R.id.tv_ques_option_c);
                TextView optionTextD = (TextView) v.findViewById(R.id.tv_ques_option_d);
                TextView optionTextE = (TextView) v.findViewById(R.id.tv_ques_option_e);

                answerTextA = (TextView) v.findViewById(R.id.tv_ques_option_ans_a);
                answerTextB = (TextView) v.findViewById(R.id.tv_ques_option_ans_b);
                answerTextC = (TextView) v.findViewById(R.id.tv_ques_option_ans_c);
                answerTextD = (TextView) v.findViewById(R.id.tv_ques_option_ans_d);
                answerTextE = (TextView) v.findViewById(R.id.tv_ques_option_ans_e);

                optionLayoutC = (LinearLayout) v.findViewById(R.id.ll_ques_option_c);
                optionLayoutD = (LinearLayout) v.findViewById(R.id.ll_ques_option_d);
                optionLayoutE = (LinearLayout) v.findViewById(R.id.ll_ques_option_e);

            }
        }

        @Override
        public int getItemCount() {
            return questionItems.size();
        }

        @Override
        public InvalidQuestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the plain question layout, with the same view ids as the valid layout for the
            // fields found here.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_poll_detail_single_question, parent, false);

            InvalidQuestionHolder invalidQuestionHolder = new InvalidQuestionHolder(view);
            return invalidQuestionHolder;
        }

        /**
         * Fills the number, title and A and B answers, then shows C to E only when
         * `optionAnswerC`, `optionAnswerD` or `optionAnswerE` exists in the map.
         */
        @Override
        public void onBindViewHolder(final InvalidQuestionHolder holder, final int position) {

            HashMap<String, Object> map = questionItems.get(position);
            Log.d(TAG, "data " + position + ": " + map.toString());

            String ques_num, ques_title, ques_answer, a_answer, b_answer, c_answer, d_answer, e_answer;
            String a_id, b_id, c_id, d_id, e_id;

            //question details
            ques_num = (String) map.get("questionNum");
            // The keys are the same flat keys that `doInBackground` put into each
            // `questionResults` entry.
            ques_title = (String) map.get("question");
            ques_answer = (String) map.get("answer");
            a_answer = (String) map.get("optionAnswerA");
            b_answer = (String) map.get("optionAnswerB");
            a_id = (String) map.get("optionIdA");
            b_id = (String) map.get("optionIdB");

            // Separate the answers and ids for other options
            c_answer = "";
            // Empty defaults for options that may be absent from the map.
            d_answer = "";
            e_answer = "";
            c_id = "";
            d_id = "";
            e_id = "";
            if (map.containsKey("optionAnswerC")) {
                c_answer = (String) map.get("optionAnswerC");
                c_id = (String) map.get("optionIdC");
            }
            if (map.containsKey("optionAnswerD")) {
                d_answer = (String) map.get("optionAnswerD");
                d_id = (String) map.get("optionIdD");
            }
            if (map.containsKey("optionAnswerE")) {
                e_answer = (String) map.get("optionAnswerE");
                e_id = (String) map.get("optionIdE");
            }

            holder.questionNumView.setText(ques_num + ". ");
            holder.questionTitleView.setText(CommonUtilities.encryptString(ques_title));
            holder.answerTextA.setText(CommonUtilities.encryptString(a_answer));
            holder.answerTextB.setText(CommonUtilities.encryptString(b_answer));

            // Display the additional options if any
            if (map.containsKey("optionAnswerC")) {
                // Each optional row is set visible or gone on every bind so a recycled holder
                // never shows another question's option.
                holder.optionLayoutC.setVisibility(View.VISIBLE);
                holder.answerTextC.setText(CommonUtilities.encryptString(c_answer));
            } else {
                holder.optionLayoutC.setVisibility(View.GONE);
            }

            if (map.containsKey("optionAnswerD")) {
                holder.optionLayoutD.setVisibility(View.VISIBLE);
                holder.answerTextD.setText(CommonUtilities.encryptString(d_answer));
            } else {
                holder.optionLayoutD.setVisibility(View.GONE);
            }

            if (map.containsKey("optionAnswerE")) {
                holder.optionLayoutE.setVisibility(View.VISIBLE);
                holder.answerTextE.setText(CommonUtilities.encryptString(e_answer));
            } else {
                holder.optionLayoutE.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Converts dp to whole pixels by adding 0.5 before truncating, which rounds to the nearest
     * pixel. 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28 pixels.
     */
    public int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

}
