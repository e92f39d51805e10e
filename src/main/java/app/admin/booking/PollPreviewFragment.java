/*
 * Builds a read-only preview of a poll that is being set up. onCreate reads the title, description
 * and JSON strings from the fragment arguments. onCreateView then calls bindViews, which fills the
 * header and turns the "Questions" JSON array into one map per question. PollPreviewAdapter
 * renders one row per map and shows options C to E only when the map holds them. Both back
 * controls pop the back stack. Next passes the title, description and the two list strings on to
 * PollSettingsNewFragment. onCreate must run before bindViews, because bindViews reads the fields
 * onCreate sets.
 */
package app.admin.booking;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollPreviewFragment extends Fragment {

    private ImageButton navBackButton;
    private LinearLayout pollLayout;
    private Button nextButton, backButton;
    private TextView hostNameView, pollNameView,pollDescView;
    private ListView questionList;
    PollPreviewAdapter pollAdapter;
    SessionManager sessionManager;
    /**
     * Backing list shared with pollAdapter. bindViews appends one map per parsed question, with
     * keys question, optionAnswerA to optionAnswerE and questionNum.
     */
    ArrayList<HashMap<String, Object>> questions = new ArrayList<HashMap<String, Object>>();
    private String pollTitle;
    private String pollDesc;
    private String questionsJson;
    /**
     * Copied unchanged from the arguments and forwarded by the Next button. Nothing here parses
     * these two strings.
     */
    private String questionListJson,optionListJson;

    /**
     * Scratch fields for the question being parsed in bindViews. They are not reset between
     * questions, so an option field can still hold the previous question's value when the current
     * question lacks that key.
     */
    private String question;
    private String optionA;
    private String optionB;
    private String optionC;
    private String optionD;
    private String optionE;
    private String questionNum;

    public PollPreviewFragment() {
        new com.loopj.android.http.RequestParams();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poll_preview_new, container, false);

        bindViews(view);

        setClickListeners();

        return view;
    }

    /**
     * Needs pollTitle, pollDesc and questionsJson from onCreate. Also binds every view that
     * setClickListeners attaches listeners to, so it must run first.
     */
    public void bindViews(View view) {
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        navBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        nextButton = (Button) view.findViewById(R.id.btn_next);
        backButton = (Button) view.findViewById(R.id.btn_back);
        pollLayout = (LinearLayout) view.findViewById(R.id.ll_poll);
        questionList = (ListView) view.findViewById(R.id.lv_poll);

        pollNameView = (TextView) view.findViewById(R.id.tv_poll_name);
        pollDescView = (TextView) view.findViewById(R.id.tv_poll_desc);
        hostNameView.setText(getResources().getString(R.string.txt_preview));
        pollNameView.setText(pollTitle);
        // An empty description hides its TextView entirely rather than leaving a blank line.
        if(!pollDesc.equals("")){
            pollDescView.setVisibility(View.VISIBLE);
            pollDescView.setText(pollDesc);
        }else{
            pollDescView.setVisibility(View.GONE);
        }

        try {
            // Parsing runs in array order, so list rows keep the order the questions were given
            // in.
            JSONArray questionArray = new JSONArray(questionsJson);
            for(int i=0; i<questionArray.length(); i++) {
                JSONObject jObj = questionArray.getJSONObject(i);

                // getString throws JSONException when a key is absent, so question, optionAnswerA,
                // optionAnswerB and questionNum are required for each item.
                question = jObj.getString("question");
                optionA = jObj.getString("optionAnswerA");
                optionB = jObj.getString("optionAnswerB");

                // Options C to E are optional. Each field is assigned only when its key is
                // present.
                if (jObj.has("optionAnswerC")) {
                    optionC = jObj.getString("optionAnswerC");
                }
                if (jObj.has("optionAnswerD")) {
                    optionD = jObj.getString("optionAnswerD");
                }
                if (jObj.has("optionAnswerE")) {
                    optionE = jObj.getString("optionAnswerE");
                }
                questionNum = jObj.getString("questionNum");

                HashMap<String, Object> map = new HashMap<>();
                map.put("question", question);
                map.put("optionAnswerA", optionA);
                map.put("optionAnswerB", optionB);
                // The has() test is repeated instead of checking the field, because the field may
                // still hold a value left over from an earlier question. Example: question 1 has
                // option C and question 2 does not. Only this check keeps question 1's C text out
                // of question 2's map.
                if (jObj.has("optionAnswerC")) {
                    map.put("optionAnswerC", optionC);
                }
                if (jObj.has("optionAnswerD")) {
                    map.put("optionAnswerD", optionD);
                }
                if (jObj.has("optionAnswerE")) {
                    map.put("optionAnswerE", optionE);
                }

                map.put("questionNum", questionNum);
                questions.add(map);
            }

        } catch (JSONException e) {
            // A parse failure stops at the bad item. Questions added before it stay in the list
            // and are still shown.
            e.printStackTrace();
            Log.d("PollPreviewNewFragment", "Fail to catch json data. ");
        }
        Log.d("PollPreviewNewFragment", "quesList: " + questions);

        // Empty from and to arrays mean SimpleAdapter binds nothing itself. All row content comes
        // from PollPreviewAdapter.getView.
        pollAdapter = new PollPreviewAdapter(getActivity(), questions, R.layout.list_single_preview_question_new, new String[]{}, new int[]{});
        questionList.setAdapter(pollAdapter);
        questionList.setTextFilterEnabled(true);
        pollAdapter.notifyDataSetChanged();

    }

    public void setClickListeners() {
        // Returning false leaves the touch unconsumed, so the layout's normal touch handling still
        // runs after the keyboard is hidden.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Hide the keyboard when the layout is touched while it has focus.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        navBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the transaction that showed this fragment, returning to the previous
                // screen. backButton below does the same.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the header fields and the two list strings received in the arguments.
                // The questionsJson string parsed here is not part of this bundle.
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM","PollPreviewNewFragment");
                bundle.putString("pollingTittle", pollTitle);
                bundle.putString("pollingDesc", pollDesc);
                bundle.putString("questionlist",questionListJson);
                bundle.putString("optionlist", optionListJson);

                Fragment newFragment = new PollSettingsNewFragment();
                newFragment.setArguments(bundle);

                // This fragment is hidden, not replaced, so its views and state survive. Popping
                // the "PollPreviewNewFragment" entry reverses both the hide and the add.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(PollPreviewFragment.this);
                transaction.add(R.id.frame_container, newFragment);
                transaction.addToBackStack("PollPreviewNewFragment");
                transaction.commit();
            }
        });

    }

    /**
     * Runs before onCreateView and fills the fields that bindViews depends on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());

        // The user details read here are held only in locals.
        if (sessionManager.isLoggedIn()) {
            sessionManager.checkLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            String companyId = user.get("companyid");
            String token = user.get("token");
        }
        Bundle bundle = getArguments();
        // Without arguments, pollTitle, pollDesc and questionsJson stay null when bindViews runs.
        if(bundle != null) {
            String fragment_from = bundle.getString("FRAGMENT_FROM");
            pollTitle = bundle.getString("pollingTittle");
            pollDesc = bundle.getString("pollingDesc");
            questionsJson = bundle.getString("Questions");
            questionListJson = bundle.getString("questionlist");
            optionListJson = bundle.getString("optionlist");

            Log.d("PollPreviewNewFragment", "bundle: " +bundle );
        }
    }

    /**
     * Uses the window token of the given view. Any view attached to the same window can be passed.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Row adapter for the preview list. getView does all the binding through a view holder, and
     * the visibility of options C to E follows which keys each question map contains.
     */
    public class PollPreviewAdapter extends SimpleAdapter implements Filterable {

        private ArrayList<HashMap<String, Object>> pollItems = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private Context context;

        public PollPreviewAdapter(Context context, List<? extends java.util.Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            this.pollItems = new ArrayList<HashMap<String, Object>>();
            this.context = context;
            // pollItems is the same list object passed in as data, here the fragment's questions
            // list.
            pollItems = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("PollPreviewNewFragment", "polllist: " +pollItems );
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PollPreviewViewHolder holder = null;

            try {
                // Inflates and looks up the row views only for a new row. A recycled row reuses
                // the holder stored in its tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_preview_question_new, null);
                    holder = new PollPreviewViewHolder();

                    holder.tvQuesNum = (TextView) convertView.findViewById(R.id.tv_ques_num);
                    holder.tvQuesTitle = (TextView) convertView.findViewById(R.id.tv_ques_title);
                    holder.optionAView = (TextView) convertView.findViewById(R.id.tv_ques_option_ans_a);
                    holder.optionBView = (TextView) convertView.findViewById(R.id.tv_ques_option_ans_b);
                    holder.optionCView = (TextView) convertView.findViewById(R.id.tv_ques_option_ans_c);
                    holder.optionDView = (TextView) convertView.findViewById(R.id.tv_ques_option_ans_d);
                    holder.optionEView = (TextView) convertView.findViewById(R.id.tv_ques_option_ans_e);
                    holder.llOptionC = (LinearLayout) convertView.findViewById(R.id.ll_ques_option_c);
                    holder.llOptionD = (LinearLayout) convertView.findViewById(R.id.ll_ques_option_d);
                    holder.llOptionE = (LinearLayout) convertView.findViewById(R.id.ll_ques_option_e);


                    convertView.setTag(holder);
                } else {
                    holder = (PollPreviewViewHolder) convertView.getTag();
                }

                HashMap<String, Object> poll = new HashMap<String, Object>();
                // getItem returns the map at this position from the data list given to the
                // constructor.
                poll = (HashMap) this.getItem(position);

                String questionNum = (String) poll.get("questionNum");
                String ques = (String) poll.get("question");
                String optA = (String) poll.get("optionAnswerA");
                String optB = (String) poll.get("optionAnswerB");
                // Missing options default to an empty string, but their rows are hidden below
                // anyway.
                String optC = "";
                String optD = "";
                String optE = "";
                if (poll.containsKey("optionAnswerC")) {
                    optC = (String) poll.get("optionAnswerC");
                }
                if (poll.containsKey("optionAnswerD")) {
                    optD = (String) poll.get("optionAnswerD");
                }
                if (poll.containsKey("optionAnswerE")) {
                    optE = (String) poll.get("optionAnswerE");
                }


                holder.tvQuesNum.setText(questionNum);
                holder.tvQuesTitle.setText(ques);
                holder.optionAView.setText(optA);
                holder.optionBView.setText(optB);

                // Both branches set visibility because recycled rows keep their previous state. A
                // row that last showed a five-option question must hide C to E when it is reused
                // for a two-option one.
                if (poll.containsKey("optionAnswerC")) {
                    holder.llOptionC.setVisibility(View.VISIBLE);
                    holder.optionCView.setText(optC);
                } else {
                    holder.llOptionC.setVisibility(View.GONE);
                }
                if (poll.containsKey("optionAnswerD")) {
                    holder.llOptionD.setVisibility(View.VISIBLE);
                    holder.optionDView.setText(optD);
                } else {
                    holder.llOptionD.setVisibility(View.GONE);
                }

                if (poll.containsKey("optionAnswerE")) {
                    holder.llOptionE.setVisibility(View.VISIBLE);
                    holder.optionEView.setText(optE);
                } else {
                    holder.llOptionE.setVisibility(View.GONE);
                }


            } catch (Exception e) {
                // Any binding error is logged and the row is returned with whatever was bound
                // before the error.
                Log.e("CustomPollAdapter", "Error :" + e.getMessage());
            }
            return convertView;
        }

        /**
         * Caches the row's views in the row tag so findViewById runs only once per inflated row.
         */
        private class PollPreviewViewHolder {
            TextView tvQuesNum;
            TextView tvQuesTitle;
            TextView optionAView;
            TextView optionBView;
            TextView optionCView;
            TextView optionDView;
            TextView optionEView;
            LinearLayout llOptionC;
            LinearLayout llOptionD;
            LinearLayout llOptionE;

        }
    }

}
