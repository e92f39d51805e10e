/*
 * Shows one poll loaded from a web service and lets the user vote on it, cancel it, or move its
 * expiry. onCreate reads the session credentials and the fragment arguments. onCreateView binds
 * the views and calls fetchPollDetails, which runs GetPollTask. That task parses the response into
 * tier1List (group headers), tier2Map (child rows keyed by header title) and questionItems, and
 * its onPostExecute builds a PollExpandableAdapter over them. Taps in the nested
 * PollQuestionAdapter record one option id per question in selectedOptions, which the vote button
 * joins for SubmitVoteTask, while edit mode lets date and hour pickers fill the expiry that
 * EditPollTask sends. All four tasks share the requestParams, responseData and success fields.
 */
package app.admin.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.shawnlin.numberpicker.NumberPicker;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import org.apache.commons.lang3.StringEscapeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollDetailFragment extends Fragment {
    /**
     * These four action strings are assigned in onCreate and sent as the sAction parameter by the
     * matching task, so no task may be built before onCreate has run.
     */
    private String cancelPollingAction;
    private String getPollingAction;
    private String editPollingAction;
    private String doPollingAction;
    /**
     * Overwritten with the pollingId of each entry parsed by GetPollTask and only copied into the
     * details map; requests use pollingId from the arguments instead.
     */
    private String currentPollingId;
    /**
     * pollStatus is compared against the txt_vote, txt_voted, txt_view and txt_result string
     * resources throughout the fragment, rootFragment decides which groups appear and where
     * navigation returns, and bundleCreatorId is matched against userId in bindViews.
     */
    private String pollStatus, pollingId, fromFragment, rootFragment, bundleCreatorId;
    /**
     * The title and description start empty and are overwritten per parsed poll entry;
     * onPostExecute shows them in the header when the status is the result status.
     */
    private String pollingTitle = "", pollingDescription = "", creatorId, creatorName, pollingExpiry, answer, selectedAnswer;
    /**
     * modifiedTime starts empty, so its contains checks in onPostExecute do not meet null before a
     * response has filled it.
     */
    private String pollingStatusValue, modifiedTime = "";
    private String question, questionNumber, questionText;
    private String option;
    private String optionAnswer;
    private String optionResponse;
    private String responsePercentage;
    private String optionId;
    private String optionIdValue;
    private String optionLetter;
    private String optionAnswerValue;
    private String optionResponseValue;
    private String optionResponsePercentage;
    /**
     * Per-poll values copied as strings from each response entry and then into the details map
     * that the details child view reads.
     */
    private String expiryDays, canVote, voted, minimumResponse, maximumResponse, winPercentage,
            totalResponse;
    /**
     * Each holds the server's "Y" flag for one role; GetPollTask turns the set flags into
     * roleNames and then into the participants sentence.
     */
    private String hasAdmin, hasCommittee, hasResidentOwner, hasResident;
    /**
     * Created in onCreate and reused by EditPollTask, CancelPollTask and GetPollTask, so only one
     * of those tasks should show it at a time.
     */
    ProgressDialog progressDialog;
    String errorMessage;
    /**
     * The last response map, written on the background thread by whichever task ran most recently
     * and read again in that task's onPostExecute.
     */
    HashMap<String, Object> responseData;
    Boolean success;
    private ExpandableListView pollListView;
    private LinearLayout rootLayout, voteLayout, cancelDateLayout, pollTitleLayout;
    private ImageButton backButton, toolbarButton;
    private TextView hostNameText, errorText, pollTitleText, pollDescriptionText, cancelDateText;
    private Button voteButton;
    /**
     * One details map per poll entry; it becomes the child list of the details group.
     */
    ArrayList<HashMap<String, Object>> pollDetailGroups;
    /**
     * One map per question holding its text, answer and its own option list; the whole list sits
     * inside the question group's single child map.
     */
    ArrayList<HashMap<String, Object>> pollQuestionGroups;
    ArrayList<HashMap<String, Object>> optionList;
    /**
     * Holds one map per poll entry with title, description and pollQuestionGroups; this list is
     * the child list of the question group, so the question group usually has one child.
     */
    ArrayList<HashMap<String, Object>> questionGroupList;
    /**
     * The group headers of the expandable list, each a map whose only key is "groupTitle".
     */
    ArrayList<HashMap<String, Object>> tier1List;
    /**
     * Child lists keyed by the same title strings that tier1List carries, so PollExpandableAdapter
     * can look up a group's children by its title.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> tier2Map;
    private PollExpandableAdapter expandableAdapter;
    JSONArray pollsArray;
    /**
     * Set to the Questions array of the last parsed poll entry; the vote button compares its
     * length with selectedOptions to demand one answer per question.
     */
    JSONArray questionsArray;
    private String token = "";
    private String userId = "";
    private String userType = "";
    private AlertDialog alertDialog;
    /**
     * Points at the expiry field of the details child view once that view is first inflated; the
     * picker listeners, setExpiryAmPm and showEditDialog all read or write through it, so it must
     * be bound before any of them run.
     */
    private EditText expiryEditText;
    private RecyclerView.Adapter questionAdapter;
    private RecyclerView.LayoutManager questionLayoutManager;
    /**
     * One flat map per question with letter-suffixed keys such as optionIdA and optionAnswerC;
     * PollQuestionAdapter reads these keys directly.
     */
    ArrayList<HashMap<String, Object>> questionItems = new ArrayList<>();
    private ArrayList<String> roleNames = new ArrayList<>();
    /**
     * participants is the readable role list, selectedOptionIds the comma-joined vote sent to the
     * server, and expiryDateTime the expiry text converted for the edit request.
     */
    private String participants = "", selectedOptionIds, expiryDateTime;
    /**
     * Holds at most one option id per question, kept in the order questions were first answered;
     * toggleOption maintains this and the group views clear it on some expand and collapse
     * changes.
     */
    private ArrayList<String> selectedOptions = new ArrayList<String>();
    /**
     * Values from the date picker; selectedHour and selectedMinute also seed the time picker in
     * createDialog and selectedHour is updated by timeSetListener.
     */
    private int pickedYear, pickedMonth, pickedDay, selectedHour;
    private int defaultYear, defaultMonth, defaultDay, selectedMinute;
    /**
     * Kept as a field so setExpiryAmPm can read the chosen hour after the AM or PM tap closes the
     * dialog.
     */
    private NumberPicker numberPicker;
    private String pickedMonthName;

    /**
     * Renders one row per question map; options A and B are always filled, while rows C to E are
     * shown only when the map has their optionAnswer key.
     */
    public class PollQuestionAdapter extends RecyclerView.Adapter<PollQuestionAdapter.QuestionViewHolder> {

        private ArrayList<HashMap<String, Object>> questionList;

        /**
         * The list passed in is the one kept, because the second assignment replaces the fresh
         * empty list, so later additions to questionItems appear after a notify.
         */
        public PollQuestionAdapter(ArrayList<HashMap<String, Object>> questionList) {
            this.questionList = new ArrayList<>();
            this.questionList = questionList;

        }

        @Override
        public void onBindViewHolder(@NonNull QuestionViewHolder holder, final int position) {
            // position indexes questionList directly, and each bind logs the full question map.
            final HashMap<String, Object> questionMap = questionList.get(position);
            Log.d("PollDetailFragment", "data " + position + ": " + questionMap.toString());

            String questionNumber = (String) questionMap.get("questionNum");
            String question = (String) questionMap.get("question");
            String optionA = (String) questionMap.get("optionAnswerA");
            String optionB = (String) questionMap.get("optionAnswerB");
            // C to E start as empty strings so the final copies below are never null for questions
            // with only two options.
            String optionC = "";
            String optionD = "";
            String optionE = "";

            final String optionIdA = (String) questionMap.get("optionIdA");
            final String optionIdB = (String) questionMap.get("optionIdB");
            String optionIdC = "";
            String optionIdD = "";
            String optionIdE = "";

            final String answer = (String) questionMap.get("answer");

            // GetPollTask writes the optionAnswerC key only when the response contains an option
            // lettered C, so its presence marks that the option exists.
            if (questionMap.containsKey("optionAnswerC")) {
                optionC = (String) questionMap.get("optionAnswerC");
                optionIdC = (String) questionMap.get("optionIdC");
            }
            if (questionMap.containsKey("optionAnswerD")) {
                optionD = (String) questionMap.get("optionAnswerD");
                optionIdD = (String) questionMap.get("optionIdD");
            }
            if (questionMap.containsKey("optionAnswerE")) {
                optionE = (String) questionMap.get("optionAnswerE");
                optionIdE = (String) questionMap.get("optionIdE");
            }

            // optionIdC to E are reassigned above and so cannot be captured by the anonymous
            // listeners; these final copies are what the click handlers use.
            final String optionIdCValue = optionIdC;
            final String optionIdDValue = optionIdD;
            final String optionIdEValue = optionIdE;

            // A questionNum of "3" is shown as "3. " in front of the question title.
            holder.questionNumberText.setText(questionNumber + ". ");
            holder.questionTitleText.setText(CommonUtilities.formatText(question));
            holder.optionAText.setText(CommonUtilities.formatText(optionA));
            holder.optionBText.setText(CommonUtilities.formatText(optionB));
            // Visibility is set in both branches because holders are recycled, so a row reused
            // from a five-option question would otherwise keep C to E visible.
            if (questionMap.containsKey("optionAnswerC")) {
                holder.optionCLayout.setVisibility(View.VISIBLE);
                holder.optionCText.setText(CommonUtilities.formatText(optionC));
            } else {
                holder.optionCLayout.setVisibility(View.GONE);
            }
            if (questionMap.containsKey("optionAnswerD")) {
                holder.optionDLayout.setVisibility(View.VISIBLE);
                holder.optionDText.setText(CommonUtilities.formatText(optionD));
            } else {
                holder.optionDLayout.setVisibility(View.GONE);
            }
            if (questionMap.containsKey("optionAnswerE")) {
                holder.optionELayout.setVisibility(View.VISIBLE);
                holder.optionEText.setText(CommonUtilities.formatText(optionE));
            } else {
                holder.optionELayout.setVisibility(View.GONE);
            }

            // Tap handlers are attached only in vote status; in voted status the server's answer
            // is only highlighted, and any other status leaves the circles untouched here.
            if (pollStatus.equals(getResources().getString(R.string.txt_vote))) {
                // Each tap paints the tapped circle green and the other four grey, then
                // toggleOption replaces whatever this question had chosen before with the tapped
                // id.
                holder.optionALayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.radioA.setBackgroundResource(R.drawable.shape_circle_green2);
                        holder.radioB.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioC.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioD.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioE.setBackgroundResource(R.drawable.shape_circle_grey);
                        toggleOption(optionIdA, optionIdB, optionIdCValue, optionIdDValue, optionIdEValue, optionIdA);
                    }
                });
                holder.optionBLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.radioA.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioB.setBackgroundResource(R.drawable.shape_circle_green2);
                        holder.radioC.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioD.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioE.setBackgroundResource(R.drawable.shape_circle_grey);
                        toggleOption(optionIdA, optionIdB, optionIdCValue, optionIdDValue, optionIdEValue, optionIdB);
                    }
                });
                holder.optionCLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.radioA.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioB.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioC.setBackgroundResource(R.drawable.shape_circle_green2);
                        holder.radioD.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioE.setBackgroundResource(R.drawable.shape_circle_grey);
                        toggleOption(optionIdA, optionIdB, optionIdCValue, optionIdDValue, optionIdEValue, optionIdCValue);
                    }
                });
                holder.optionDLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.radioA.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioB.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioC.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioD.setBackgroundResource(R.drawable.shape_circle_green2);
                        holder.radioE.setBackgroundResource(R.drawable.shape_circle_grey);
                        toggleOption(optionIdA, optionIdB, optionIdCValue, optionIdDValue, optionIdEValue, optionIdDValue);
                    }
                });
                holder.optionELayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.radioA.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioB.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioC.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioD.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.radioE.setBackgroundResource(R.drawable.shape_circle_green2);
                        toggleOption(optionIdA, optionIdB, optionIdCValue, optionIdDValue, optionIdEValue, optionIdEValue);
                    }
                });

            } else if (pollStatus.equals(getResources().getString(R.string.txt_voted))) {

                // In voted status answer holds the server's selectedOptionId, and the first option
                // id that matches it gets the green circle; if none matches, no circle is painted.
                if (answer.equals(optionIdA)) {
                    holder.radioA.setBackgroundResource(R.drawable.shape_circle_green2);
                } else if (answer.equals(optionIdB)) {
                    holder.radioB.setBackgroundResource(R.drawable.shape_circle_green2);
                } else if (answer.equals(optionIdC)) {
                    holder.radioC.setBackgroundResource(R.drawable.shape_circle_green2);
                } else if (answer.equals(optionIdD)) {
                    holder.radioD.setBackgroundResource(R.drawable.shape_circle_green2);
                } else if (answer.equals(optionIdE)) {
                    holder.radioE.setBackgroundResource(R.drawable.shape_circle_green2);
                }

            }

        }

        /**
         * Inflated without attaching to the parent, because the RecyclerView adds the row itself.
         */
        @NonNull
        @Override
        public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_poll_detail_single_question, viewGroup, false);
            return new QuestionViewHolder(view);
        }

        /**
         * Finds any of this question's five option ids already in selectedOptions and swaps in the
         * new id at the same index; for example, with [a1, b2] a tap on b3 finds b2 at index 1,
         * removes it and inserts b3 there, giving [a1, b3].
         */
        private void toggleOption(String idA, String idB, String idC, String idD, String idE, String id) {
            if (selectedOptions.contains(idA)) {
                int index = selectedOptions.indexOf(idA);
                selectedOptions.remove(idA);
                selectedOptions.add(index, id);
            } else if (selectedOptions.contains(idB)) {
                int index = selectedOptions.indexOf(idB);
                selectedOptions.remove(idB);
                selectedOptions.add(index, id);
            } else if (selectedOptions.contains(idC)) {
                int index = selectedOptions.indexOf(idC);
                selectedOptions.remove(idC);
                selectedOptions.add(index, id);
            } else if (selectedOptions.contains(idD)) {
                int index = selectedOptions.indexOf(idD);
                selectedOptions.remove(idD);
                selectedOptions.add(index, id);
            } else if (selectedOptions.contains(idE)) {
                int index = selectedOptions.indexOf(idE);
                selectedOptions.remove(idE);
                selectedOptions.add(index, id);
            } else {
                // No option of this question is stored yet, so the first answer goes to the end,
                // which is why the list order follows answering order rather than question number.
                selectedOptions.add(id);
            }
        }

        @Override
        public int getItemCount() {
            return questionList.size();
        }

        /**
         * Caches the row's views; the radio fields are TextViews whose background drawable serves
         * as the selection circle.
         */
        public class QuestionViewHolder extends RecyclerView.ViewHolder {

            TextView questionNumberText, questionTitleText,
                    optionAText, optionBText, optionCText, optionDText, optionEText,
                    radioA, radioB, radioC, radioD, radioE;
            LinearLayout optionALayout, optionBLayout, optionCLayout, optionDLayout, optionELayout;

            public QuestionViewHolder(@NonNull View itemView) {
                super(itemView);
                questionNumberText = (TextView) itemView.findViewById(R.id.tv_ques_num);
                questionTitleText = (TextView) itemView.findViewById(R.id.tv_ques_title);

                radioA = (TextView) itemView.findViewById(R.id.tv_ques_option_a);
                radioB = (TextView) itemView.findViewById(R.id.tv_ques_option_b);
                radioC = (TextView) itemView.findViewById(R.id.tv_ques_option_c);
                radioD = (TextView) itemView.findViewById(R.id.tv_ques_option_d);
                radioE = (TextView) itemView.findViewById(R.id.tv_ques_option_e);

                optionAText = (TextView) itemView.findViewById(R.id.tv_ques_option_ans_a);
                optionBText = (TextView) itemView.findViewById(R.id.tv_ques_option_ans_b);
                optionCText = (TextView) itemView.findViewById(R.id.tv_ques_option_ans_c);
                optionDText = (TextView) itemView.findViewById(R.id.tv_ques_option_ans_d);
                optionEText = (TextView) itemView.findViewById(R.id.tv_ques_option_ans_e);

                optionALayout = (LinearLayout) itemView.findViewById(R.id.ll_ques_option_a);
                optionBLayout = (LinearLayout) itemView.findViewById(R.id.ll_ques_option_b);
                optionCLayout = (LinearLayout) itemView.findViewById(R.id.ll_ques_option_c);
                optionDLayout = (LinearLayout) itemView.findViewById(R.id.ll_ques_option_d);
                optionELayout = (LinearLayout) itemView.findViewById(R.id.ll_ques_option_e);
            }
        }
    }

    /**
     * Builds the expandable list from tier1List headers and tier2Map children, looked up by each
     * header's title. Child views are cached per "group-child" key instead of using convertView,
     * and editMode is shared by the group and child views so the details child can switch into its
     * editable layout.
     */
    public class PollExpandableAdapter extends BaseExpandableListAdapter {
        private ArrayList<HashMap<String, Object>> groupList;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childMap;
        /**
         * Obtained only when an activity is passed, and every inflate call in this adapter goes
         * through it.
         */
        private LayoutInflater inflater = null;
        private Activity activity;
        private Boolean editMode = false;

        private final int[] emptyStateSet = new int[0];
        private final int[] expandedStateSet = new int[]{android.R.attr.state_expanded};

        /**
         * Maps keys like "0-0" to the view first inflated for that position, so each child keeps
         * one view and the expiry field stored in expiryEditText stays the one shown.
         */
        HashMap<String, View> childViewCache = new HashMap<>();

        public PollExpandableAdapter(Activity a, ArrayList<HashMap<String, Object>> al, HashMap<String, ArrayList<HashMap<String, Object>>> cm) {
            groupList = al;
            childMap = cm;
            activity = a;
            if (activity != null) {
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            Log.d("PollDetailFragment", "parentlist: " + groupList + " childlist: " + childMap);

        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which change when groups change, so they are not reported
            // as stable.
            return false;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            // Cache key for this child; group 0, child 0 gives "0-0".
            final String children = groupPosition + "-" + childPosition;
            View cView = null;
            Log.d("PollDetailFragment", "group child pos: " + children);

            // This local shadows the adapter's childMap field and is the single row map for this
            // position.
            HashMap<String, Object> childMap = getChild(groupPosition, childPosition);
            // These keys exist only in the details map; for the question group's map they are
            // absent, so expiry comes out null and is set to an empty string below.
            String expiry = (String) childMap.get("pollingExpiry");
            String participants = (String) childMap.get("participants");
            String totalVoters = (String) childMap.get("maximumResponse");
            String minimumVoters = (String) childMap.get("minimumResponse");
            String percentage = (String) childMap.get("winPercentage");
            String pollingTitle = (String) childMap.get("pollingTittle");
            String pollingDescription = (String) childMap.get("pollingDesc");

            Log.d("PollDetailFragment", "expiry: " + expiry);

            if (expiry != null) {
                // Parses the server's expiry and reformats it with a comma after the year, then
                // upper-cases the result for display.
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyy hh:ss a", Locale.ENGLISH);

                Date date = null;
                try {
                    date = formatter.parse(expiry);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                formatter = new SimpleDateFormat("dd MMM yyyy, hh:ss a", Locale.ENGLISH);
                expiry = formatter.format(date).toUpperCase();
                Log.d("PollDetailFragment", "expiry formatted: " + expiry);
            } else {
                // With no expiry the empty string keeps the contains checks below from meeting
                // null.
                expiry = "";
            }

            String parentText = (String) getGroup(groupPosition).get("groupTitle");

            // The details and settings groups use the details layout; every other group title gets
            // the question layout.
            if (parentText.equals(getResources().getString(R.string.txt_poll_details)) || parentText.equals(getResources().getString(R.string.txt_settings))) {
                // A cached view is reused as is; only a position seen for the first time inflates
                // a new view and holder.
                cView = childViewCache.get(children);
                try {
                    ChildViewHolder holder;
                    if (cView == null) {
                        holder = new ChildViewHolder();

                        cView = inflater.inflate(R.layout.list_poll_detail, null);
                        holder.pollExpiryText = (TextView) cView.findViewById(R.id.tv_poll_expiry);
                        holder.participantsText = (TextView) cView.findViewById(R.id.tv_participants);
                        holder.totalParticipantsText = (TextView) cView.findViewById(R.id.tv_total_no_participant);
                        holder.minParticipantsText = (TextView) cView.findViewById(R.id.tv_min_no_participants);
                        holder.minPercentageText = (TextView) cView.findViewById(R.id.tv_min_percentage_win_poll);
                        holder.expiryTitleText = (TextView) cView.findViewById(R.id.tv_poll_expiry_title);
                        holder.expiryLayout = (RelativeLayout) cView.findViewById(R.id.rl_poll_expiry);
                        holder.expiryEditText = (EditText) cView.findViewById(R.id.edt_expiry_datetime);

                        // Records this field so the date picker, hour picker and edit confirm
                        // dialog work on the view that is shown.
                        expiryEditText = holder.expiryEditText;

                        cView.setTag(holder);
                        childViewCache.put(children, cView);
                    } else {
                        holder = (ChildViewHolder) cView.getTag();
                    }

                    // A lowercase am or pm is upper-cased before display; otherwise the text is
                    // shown unchanged.
                    if (expiry.contains("am")) {
                        expiry = expiry.replace("am", "AM");
                        holder.pollExpiryText.setText(expiry);
                    } else if (expiry.contains("pm")) {
                        expiry = expiry.replace("pm", "PM");
                        holder.pollExpiryText.setText(expiry);
                    } else {
                        holder.pollExpiryText.setText(expiry);
                    }
                    holder.participantsText.setText(participants);
                    holder.totalParticipantsText.setText(totalVoters);
                    holder.minParticipantsText.setText(minimumVoters);
                    holder.minPercentageText.setText(percentage + "%");

                    // Edit mode greys the expiry title, hides the plain text and shows the
                    // editable field, pre-filled through setExpiryText in the picker's "h a" form.
                    if (editMode) {
                        holder.expiryTitleText.setTextColor(getResources().getColor(R.color.common_grey_line_color));
                        holder.pollExpiryText.setVisibility(View.GONE);
                        holder.expiryLayout.setVisibility(View.VISIBLE);

                        if (expiry.contains("am")) {
                            expiry = expiry.replace("am", "AM");
                            setExpiryText(expiry, holder.expiryEditText);
                        } else if (expiry.contains("pm")) {
                            expiry = expiry.replace("pm", "PM");
                            setExpiryText(expiry, holder.expiryEditText);
                        } else {
                            setExpiryText(expiry, holder.expiryEditText);
                        }

                    } else {
                        // Outside edit mode the plain expiry text returns and the editable row is
                        // hidden.
                        holder.expiryTitleText.setTextColor(getResources().getColor(R.color.common_text_color));
                        holder.expiryLayout.setVisibility(View.GONE);
                        holder.pollExpiryText.setVisibility(View.VISIBLE);

                    }

                    // Re-attached on every bind; a tap opens the date picker (dialog id 1), which
                    // chains to dateSetListener, showNumberPicker and setExpiryAmPm.
                    holder.expiryEditText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("PollDetailFragment", "edt clicked");

                            createDialog(1).show();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                cView = childViewCache.get(children);
                try {
                    ChildViewHolder holder;

                    if (cView == null) {
                        holder = new ChildViewHolder();

                        cView = inflater.inflate(R.layout.list_poll_detail_question, null);

                        holder.questionTitleText = cView.findViewById(R.id.tv_poll_title);
                        holder.questionDescriptionText = cView.findViewById(R.id.tv_poll_description);
                        holder.questionsRecycler = cView.findViewById(R.id.rv_question);

                        cView.setTag(holder);
                        childViewCache.put(children, cView);
                    } else {
                        holder = (ChildViewHolder) cView.getTag();
                    }

                    // In result status the child hides its own title and description, because
                    // onPostExecute shows them in the fragment's header instead.
                    if (pollStatus.equals(getResources().getString(R.string.txt_result))) {
                        holder.questionTitleText.setVisibility(View.GONE);
                        holder.questionDescriptionText.setVisibility(View.GONE);
                    } else {
                        // unescapeJava turns escape sequences in the server text, such as a
                        // backslash followed by n, into the real characters.
                        holder.questionTitleText.setText(StringEscapeUtils.unescapeJava(pollingTitle));
                        holder.questionDescriptionText.setText(StringEscapeUtils.unescapeJava(pollingDescription));
                    }

                    // Nested scrolling is off so the inner RecyclerView scrolls with the outer
                    // list rather than on its own.
                    holder.questionsRecycler.setNestedScrollingEnabled(false);

                    // A new layout manager and adapter are built on every bind, both over the
                    // shared questionItems list, and the fields keep only the latest ones.
                    questionLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                    holder.questionsRecycler.setLayoutManager(questionLayoutManager);

                    questionAdapter = new PollQuestionAdapter(questionItems);
                    questionAdapter.notifyDataSetChanged();
                    holder.questionsRecycler.setAdapter(questionAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return cView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The group's title is the key into tier2Map, so the title strings in tier1List and
            // the map keys must match exactly.
            return childMap.get(getGroup(groupPosition).get("groupTitle")).size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            // Group views, unlike child views, are recycled through convertView, so every state
            // they show must be set again on each bind.
            View cView = null;
            final GroupViewHolder holder;

            HashMap<String, Object> parentData = getGroup(groupPosition);
            int childCount = getChildrenCount(groupPosition);
            try {
                if (convertView == null) {

                    cView = inflater.inflate(R.layout.list_poll_detail_title, null);
                    holder = new GroupViewHolder();

                    holder.groupLayout = (LinearLayout) cView.findViewById(R.id.ll_group);
                    holder.groupTitleText = (TextView) cView.findViewById(R.id.tv_parent_title);
                    holder.editIcon = (ImageView) cView.findViewById(R.id.iv_edit);
                    holder.tickEditIcon = (ImageView) cView.findViewById(R.id.iv_tick_edit);
                    holder.cancelEditIcon = (ImageView) cView.findViewById(R.id.iv_cancel_edit);
                    holder.indicatorHorzIcon = (ImageView) cView.findViewById(R.id.iv_indicator_horz);
                    holder.indicatorVertIcon = (ImageView) cView.findViewById(R.id.iv_indicator_vert);

                    cView.setTag(holder);
                } else {
                    cView = convertView;
                    holder = (GroupViewHolder) convertView.getTag();
                }

                // Expanding the details group, or collapsing any other group, empties
                // selectedOptions, so answers picked before such a change have to be picked again.
                if (isExpanded) {

                    holder.groupTitleText.setTextColor(getResources().getColor(R.color.black));
                    if (parentData.get("groupTitle").equals(getResources().getString(R.string.txt_poll_details))) {
                        selectedOptions.clear();


                        Log.d("PollDetailFragment", "edit mode1: " + editMode);
                        // In edit mode both indicators are hidden so the tick and cancel icons
                        // take their place.
                        if (editMode) {
                            holder.indicatorVertIcon.setVisibility(View.GONE);
                            holder.indicatorHorzIcon.setVisibility(View.GONE);
                        } else {
                            holder.indicatorVertIcon.setVisibility(View.VISIBLE);
                            holder.indicatorHorzIcon.setVisibility(View.GONE);
                        }

                    } else {
                        holder.indicatorVertIcon.setVisibility(View.VISIBLE);
                        holder.indicatorHorzIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.groupTitleText.setTextColor(getResources().getColor(R.color.black));
                    if (parentData.get("groupTitle").equals(getResources().getString(R.string.txt_poll_details))) {
                        Log.d("PollDetailFragment", "edit mode0: " + editMode);

                        if (editMode) {
                            holder.indicatorVertIcon.setVisibility(View.GONE);
                            holder.indicatorHorzIcon.setVisibility(View.GONE);
                        } else {
                            holder.indicatorVertIcon.setVisibility(View.GONE);
                            holder.indicatorHorzIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        selectedOptions.clear();
                        holder.indicatorVertIcon.setVisibility(View.GONE);
                        holder.indicatorHorzIcon.setVisibility(View.VISIBLE);
                    }
                }

                // The edit icon is made visible only on the details group, outside result status,
                // when the current user created the poll and edit mode is off.
                if (parentData.get("groupTitle").equals(getResources().getString(R.string.txt_poll_details))
                        && !pollStatus.equals(getResources().getString(R.string.txt_result))
                        && userId.equals(creatorId)) {
                    if (!editMode) {
                        holder.editIcon.setVisibility(View.VISIBLE);
                    }
                }

                // Entering edit mode collapses group 1 and expands group 0, so the details child
                // rebinds with editMode set; this assumes details is group 0 and questions group
                // 1.
                holder.editIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editMode = true;
                        pollListView.collapseGroup(1);
                        pollListView.expandGroup(0);

                        holder.indicatorVertIcon.setVisibility(View.GONE);
                        holder.indicatorHorzIcon.setVisibility(View.GONE);
                        holder.editIcon.setVisibility(View.GONE);
                        holder.tickEditIcon.setVisibility(View.VISIBLE);
                        holder.cancelEditIcon.setVisibility(View.VISIBLE);
                    }
                });

                // The tick asks for confirmation through showEditDialog, whose Yes button converts
                // the expiry and calls editPoll.
                holder.tickEditIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditDialog();
                    }
                });

                // Leaving edit mode reverses the swap: details collapses, questions expand, and
                // the edit icon comes back.
                holder.cancelEditIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editMode = false;
                        pollListView.collapseGroup(0);
                        pollListView.expandGroup(1);

                        holder.indicatorVertIcon.setVisibility(View.VISIBLE);
                        holder.cancelEditIcon.setVisibility(View.GONE);
                        holder.tickEditIcon.setVisibility(View.GONE);
                        holder.editIcon.setVisibility(View.VISIBLE);
                    }
                });


                holder.groupTitleText.setText((String) parentData.get("groupTitle"));
            } catch (Exception e) {

            }
            return cView;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            // Looks up the child list by the group's title and returns the row at childPosition.
            return childMap.get(getGroup(groupPosition).get("groupTitle")).get(childPosition);
        }

        /**
         * One holder type serves both child layouts; the fields belonging to the other layout
         * simply stay null.
         */
        private class ChildViewHolder {
            private TextView pollExpiryText, participantsText, totalParticipantsText,
                    minParticipantsText, minPercentageText, expiryTitleText;
            private RelativeLayout expiryLayout;
            private EditText expiryEditText;
            private TextView questionTitleText, questionDescriptionText;
            private RecyclerView questionsRecycler;
        }

        /**
         * Holds the header row's title, the edit, tick and cancel icons, and the two expand
         * indicators.
         */
        private class GroupViewHolder {
            private LinearLayout groupLayout;
            private TextView groupTitleText;
            private ImageView editIcon, tickEditIcon, cancelEditIcon, indicatorVertIcon,
                    indicatorHorzIcon;
        }
    }

    /**
     * Asks for confirmation before cancelling the poll; the dialog cannot be dismissed by back or
     * outside touch, so only its two buttons close it.
     */
    private void showCancelDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(mView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout rootView = (LinearLayout) mView.findViewById(R.id.layout_root);
        Button negativeButton = (Button) mView.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) mView.findViewById(R.id.btn_positive);
        TextView titleText = (TextView) mView.findViewById(R.id.tv_msg);
        final ImageView moreImage = (ImageView) mView.findViewById(R.id.img_icon);

        try {
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            titleText.setText(getResources().getString(R.string.txt_cancel_poll));

            moreImage.setImageResource(R.drawable.icon_alert);
        } catch (Exception ex) {
            Log.e("PollDetailFragment", "" + ex.getMessage());
        }

        // The alertDialog field is overwritten by each dialog this fragment builds, and the button
        // listeners dismiss whichever dialog it holds when they fire.
        alertDialog = alertDialogBuilder.create();

        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                // The dialog is dismissed first so it is gone before cancelPoll shows its own
                // progress or message dialog.
                cancelPoll();
            }
        });

    }

    /**
     * Confirms the expiry change; on Yes the "dd MMM yyyy, h a" text in expiryEditText is
     * rewritten as "yyyy-MM-dd H:00:00" and passed to editPoll.
     */
    private void showEditDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(mView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout rootView = (LinearLayout) mView.findViewById(R.id.layout_root);
        Button negativeButton = (Button) mView.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) mView.findViewById(R.id.btn_positive);
        TextView titleText = (TextView) mView.findViewById(R.id.tv_msg);
        final ImageView moreImage = (ImageView) mView.findViewById(R.id.img_icon);

        try {
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            titleText.setText(getResources().getString(R.string.txt_edit_poll));

            moreImage.setImageResource(R.drawable.icon_alert);
        } catch (Exception ex) {
            Log.e("PollDetailFragment", "" + ex.getMessage());
        }

        alertDialog = alertDialogBuilder.create();

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                expiryDateTime = expiryEditText.getText().toString();

                // input parses the edited field, output keeps only the date, and input2 and input3
                // pull out the AM or PM marker and the 12-hour hour.
                SimpleDateFormat input = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
                SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                SimpleDateFormat input2 = new SimpleDateFormat("a", Locale.ENGLISH);
                SimpleDateFormat input3 = new SimpleDateFormat("h", Locale.ENGLISH);
                try {
                    Date date = input.parse(expiryDateTime);

                    String afterparse = output.format(date).toUpperCase();
                    String amorpm = input2.format(date).toUpperCase();
                    int time = Integer.parseInt(input3.format(date));
                    Log.d("PollDetailFragment", "expiry:" + expiryDateTime + " after parse:" + afterparse + " " + amorpm + " " + time);
                    // convert the 12-hour value to 24-hour
                    if (amorpm.equalsIgnoreCase("PM")) {
                        // Examples of the conversion: 5 PM becomes 17, 12 PM stays 12, 12 AM
                        // becomes 0, and 9 AM stays 9.
                        if (time != 12) {
                            time = time + 12;
                        }
                    } else {
                        if (time == 12) {
                            time = 0;
                        }
                    }

                    // The hour is not zero-padded, so 9 AM yields "yyyy-MM-dd 9:00:00" and 5 PM
                    // yields "yyyy-MM-dd 17:00:00".
                    String afteragain = afterparse + " " + time + ":00:00";

                    Log.d("PollDetailFragment", "afteragain: " + afteragain);

                    expiryDateTime = afteragain;

                } catch (ParseException e) {
                    // If parsing fails, expiryDateTime keeps the raw field text and editPoll below
                    // is still called with it.
                    e.printStackTrace();
                }

                editPoll(expiryDateTime);
            }
        });

    }

    /**
     * Reports a successful vote; its OK button replaces the content with a fresh
     * PollListingFragment that carries rootFragment as FRAGMENT_FROM.
     */
    private void showSuccessDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(mView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout rootView = (LinearLayout) mView.findViewById(R.id.layout_root);
        Button okButton = (Button) mView.findViewById(R.id.btn_ok);
        TextView titleText = (TextView) mView.findViewById(R.id.tv_msg);
        ImageView moreImage = (ImageView) mView.findViewById(R.id.img_icon);

        try {
            moreImage.setImageResource(R.drawable.dialog_icon_thick);
            titleText.setText(getResources().getString(R.string.txt_response_success_msg));
        } catch (Exception ex) {
            Log.e("PollDetailFragment", "" + ex.getMessage());
        }

        alertDialog = alertDialogBuilder.create();

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", rootFragment);
                Fragment fragment = new PollListingFragment();
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // From the residence bottom menu the listing is swapped in without a back-stack
                // entry and the stack is then popped to its first entry; elsewhere the stack is
                // popped first and the listing is added to the back stack under rootFragment's
                // name.
                if (rootFragment.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();

                    popBackStackFragment();
                } else {
                    popBackStackFragment();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack(rootFragment);
                    fragmentTransaction.commit();
                }
            }
        });

    }

    /**
     * A single parameter object created with the fragment and filled again by every task before
     * each send.
     */
    MultipartParams requestParams = new MultipartParams();

    /**
     * Sends the comma-joined option ids for this poll; success shows showSuccessDialog, and
     * failure only logs and stores the error text.
     */
    private class SubmitVoteTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String pollingId, optionId;

        WebServiceClient apiClient = new WebServiceClient();

        SubmitVoteTask(String action, String token, String pollingId, String optionId) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
            this.optionId = optionId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iPollingId", pollingId);
            requestParams.putString("iOptionsId", optionId);

            // apiClient.send runs on the background thread, and the reply map is expected to carry
            // "success" and "error" entries, which are read through toString.
            responseData = apiClient.send(requestParams);

            success = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!success) {
                Log.e("PollDetailFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This task uses the CommonUtilities progress indicator instead of progressDialog and
            // closes it with the matching dismissProgress in onPostExecute.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgress();

            if (success) {
                showSuccessDialog();
            }
        }
    }

    /**
     * Sends the converted expiry for this poll; on success fetchPollDetails reloads the poll so
     * the lists and adapter are rebuilt with the new expiry.
     */
    private class EditPollTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String pollingId, expiryDate;

        WebServiceClient apiClient = new WebServiceClient();

        EditPollTask(String action, String token, String pollingId, String expiryDate) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
            this.expiryDate = expiryDate;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iPollingId", pollingId);
            requestParams.putString("sExpiryDate", expiryDate);

            responseData = apiClient.send(requestParams);

            success = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!success) {
                Log.e("PollDetailFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The custom layout is set after show so it replaces the content ProgressDialog sets
            // up when first shown.
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (success) {
                fetchPollDetails();
            }
        }
    }

    /**
     * Cancels the poll; on success it pops the back stack to its first entry and opens
     * PollListingFragment with "PollDetailFragment" as FRAGMENT_FROM, added to the back stack
     * under rootFragment.
     */
    private class CancelPollTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String pollingId;
        WebServiceClient apiClient = new WebServiceClient();

        CancelPollTask(String action, String token, String pollingId) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iPollingId", pollingId);

            responseData = apiClient.send(requestParams);

            success = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!success) {
                Log.e("PollDetailFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (success) {
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PollDetailFragment");
                Fragment fragment = new PollListingFragment();
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                popBackStackFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack(rootFragment);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Loads the poll and rebuilds every shared list in the background, returning the server's
     * success flag so onPostExecute knows whether to build the adapter.
     */
    private class GetPollTask extends AsyncTask<Void, Void, Boolean> {
        private final String action;
        private final String token;
        private final String pollingId;
        WebServiceClient apiClient = new WebServiceClient();

        GetPollTask(String action, String token, String pollingId) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iPollingId", pollingId);

            responseData = apiClient.send(requestParams);

            success = Boolean.parseBoolean(responseData.get("success").toString());

            /*
            clear all lists before adding anymore..
             */
            tier1List.clear();
            // The lists are cleared on every run because EditPollTask triggers a reload, and
            // without this the groups, questions and participants would be appended twice.
            tier2Map.clear();
            pollDetailGroups.clear();
            pollQuestionGroups.clear();
            optionList.clear();
            roleNames.clear();
            questionGroupList.clear();
            participants = "";
            questionItems.clear();

            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (success) {
                try {

                    // Only the poll-fetch action is parsed; any other action returns the success
                    // flag without filling the lists.
                    if (action.equals(getPollingAction)) {
                        pollsArray = new JSONArray(responseData.get("data").toString());

                        // The fragment fields are overwritten for each entry, so after the loop
                        // they hold the last entry's values, while a details map and a
                        // question-group map are appended per entry.
                        for (int i = 0; i < pollsArray.length(); i++) {
                            JSONObject jsonObject = pollsArray.getJSONObject(i);
                            currentPollingId = jsonObject.getString("pollingId");
                            pollingTitle = jsonObject.getString("pollingTittle");
                            pollingDescription = jsonObject.getString("pollingDesc");
                            minimumResponse = jsonObject.getString("minimumResponse");
                            totalResponse = jsonObject.getString("totalResponse");
                            winPercentage = jsonObject.getString("winPercentage");
                            pollingStatusValue = jsonObject.getString("pollingStatus");
                            expiryDays = jsonObject.getString("expiryDays");
                            modifiedTime = jsonObject.getString("modifiedtime");
                            canVote = jsonObject.getString("canVote");
                            voted = jsonObject.getString("voted");
                            creatorId = jsonObject.getString("creatorId");
                            creatorName = jsonObject.getString("canVote");
                            pollingExpiry = jsonObject.getString("pollingExpiry");

                            hasAdmin = jsonObject.getString("hasAdmin");
                            hasCommittee = jsonObject.getString("hasCommittee");
                            hasResidentOwner = jsonObject.getString("hasResidentOwner");
                            hasResident = jsonObject.getString("hasResident");

                            maximumResponse = jsonObject.getString("maximunResponse");

                            // Roles are added in a fixed order: administrator, committee member,
                            // unit owner, then resident.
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

                            // Joins the roles as a sentence with txt_and before the last one;
                            // three roles give "X, Y and Z", and a single role gives just its
                            // name.
                            for (int j = 0; j < roleNames.size(); j++) {
                                String roleName = roleNames.get(j);

                                if (roleNames.size() > 1) {
                                    if (j == roleNames.size() - 2) {
                                        participants += roleName + " " + getResources().getString(R.string.txt_and) + " ";
                                    } else if (j == roleNames.size() - 1) {
                                        participants += roleName;
                                    } else {
                                        participants += roleName + ", ";
                                    }
                                } else {
                                    participants = roleName;
                                }
                            }

                            // These keys are the ones the details child view reads, including
                            // "pollingExpiry", "participants", "maximumResponse",
                            // "minimumResponse" and "winPercentage".
                            HashMap<String, Object> pollDetailHashMap = new HashMap<>();
                            pollDetailHashMap.put("pollingId", currentPollingId);
                            pollDetailHashMap.put("pollingTittle", pollingTitle);
                            pollDetailHashMap.put("pollingDesc", pollingDescription);
                            pollDetailHashMap.put("minimumResponse", minimumResponse);
                            pollDetailHashMap.put("totalResponse", totalResponse);
                            pollDetailHashMap.put("winPercentage", winPercentage);
                            pollDetailHashMap.put("pollingStatus", pollingStatusValue);
                            pollDetailHashMap.put("expiryDays", expiryDays);
                            pollDetailHashMap.put("modifiedtime", modifiedTime);
                            pollDetailHashMap.put("canVote", canVote);
                            pollDetailHashMap.put("voted", voted);
                            pollDetailHashMap.put("creatorId", creatorId);
                            pollDetailHashMap.put("creatorName", creatorName);
                            pollDetailHashMap.put("pollingExpiry", pollingExpiry);
                            pollDetailHashMap.put("participants", participants);
                            pollDetailHashMap.put("maximumResponse", maximumResponse);

                            questionsArray = new JSONArray(jsonObject.get("Questions").toString());
                            for (int k = 0; k < questionsArray.length(); k++) {
                                JSONObject jsonObject1 = questionsArray.getJSONObject(k);
                                question = jsonObject1.getString("question");
                                // In voted status the answer is an object carrying
                                // selectedOptionId; in every other status it is read as a plain
                                // string.
                                if (pollStatus.equals(getResources().getString(R.string.txt_voted))) {
                                    answer = jsonObject1.getJSONObject("answer").getString("selectedOptionId");
                                } else {
                                    answer = jsonObject1.getString("answer");
                                }

                                HashMap<String, Object> pollQuestionHashMap = new HashMap<>();
                                pollQuestionHashMap.put("question", question);
                                pollQuestionHashMap.put("answer", answer);

                                if (pollStatus.equals(getResources().getString(R.string.txt_voted))) {
                                    selectedAnswer = jsonObject1.getJSONObject("answer").getString("selectedOptionId");
                                } else {
                                    selectedAnswer = jsonObject1.getString("answer");
                                }

                                questionText = jsonObject1.getString("question");
                                // Question numbers are 1-based, following the order of the
                                // Questions array.
                                questionNumber = String.valueOf(k + 1);

                                HashMap<String, Object> quesHashMap = new HashMap<>();
                                quesHashMap.put("question", questionText);
                                quesHashMap.put("questionNum", questionNumber);
                                quesHashMap.put("answer", selectedAnswer);
                                quesHashMap.put("totalResponse", totalResponse);

                                JSONArray optionsArray = new JSONArray(jsonObject1.get("Options").toString());
                                // A new list per question, so each pollQuestionHashMap keeps its
                                // own options; the optionList cleared at the start is only the
                                // previous object.
                                optionList = new ArrayList<>();

                                for (int l = 0; l < optionsArray.length(); l++) {
                                    JSONObject jsonObject2 = optionsArray.getJSONObject(l);
                                    optionId = jsonObject2.getString("optionId");
                                    option = jsonObject2.getString("option");
                                    optionAnswer = jsonObject2.getString("optionAnswer");
                                    optionResponse = jsonObject2.getString("optionResponse");
                                    responsePercentage = jsonObject2.getString("responsePercentage");

                                    HashMap<String, Object> optionHashMap = new HashMap<>();
                                    optionHashMap.put("optionId", optionId);
                                    optionHashMap.put("option", option);
                                    optionHashMap.put("optionAnswer", optionAnswer);
                                    optionHashMap.put("optionResponse", optionResponse);
                                    optionHashMap.put("responsePercentage", responsePercentage);

                                    optionList.add(optionHashMap);

                                    optionIdValue = jsonObject2.getString("optionId");
                                    optionLetter = jsonObject2.getString("option");
                                    optionAnswerValue = jsonObject2.getString("optionAnswer");
                                    optionResponseValue = jsonObject2.getString("optionResponse");
                                    optionResponsePercentage = jsonObject2.getString("responsePercentage");

                                    // The option letter, matched case-insensitively, picks the key
                                    // suffix in the flat question map; a letter outside A to E
                                    // still goes into optionList but gets no suffixed keys.
                                    if (optionLetter.equalsIgnoreCase("A")) {
                                        quesHashMap.put("optionA", optionLetter);
                                        quesHashMap.put("optionIdA", optionIdValue);
                                        quesHashMap.put("optionAnswerA", optionAnswerValue);
                                        quesHashMap.put("optionResponseA", optionResponseValue);
                                        quesHashMap.put("responsePercentageA", optionResponsePercentage);
                                    } else if (optionLetter.equalsIgnoreCase("B")) {
                                        quesHashMap.put("optionB", optionLetter);
                                        quesHashMap.put("optionIdB", optionIdValue);
                                        quesHashMap.put("optionAnswerB", optionAnswerValue);
                                        quesHashMap.put("optionResponseB", optionResponseValue);
                                        quesHashMap.put("responsePercentageB", optionResponsePercentage);
                                    } else if (optionLetter.equalsIgnoreCase("C")) {
                                        quesHashMap.put("optionC", optionLetter);
                                        quesHashMap.put("optionIdC", optionIdValue);
                                        quesHashMap.put("optionAnswerC", optionAnswerValue);
                                        quesHashMap.put("optionResponseC", optionResponseValue);
                                        quesHashMap.put("responsePercentageC", optionResponsePercentage);
                                    } else if (optionLetter.equalsIgnoreCase("D")) {
                                        quesHashMap.put("optionD", optionLetter);
                                        quesHashMap.put("optionIdD", optionIdValue);
                                        quesHashMap.put("optionAnswerD", optionAnswerValue);
                                        quesHashMap.put("optionResponseD", optionResponseValue);
                                        quesHashMap.put("responsePercentageD", optionResponsePercentage);
                                    } else if (optionLetter.equalsIgnoreCase("E")) {
                                        quesHashMap.put("optionE", optionLetter);
                                        quesHashMap.put("optionIdE", optionIdValue);
                                        quesHashMap.put("optionAnswerE", optionAnswerValue);
                                        quesHashMap.put("optionResponseE", optionResponseValue);
                                        quesHashMap.put("responsePercentageE", optionResponsePercentage);
                                    }

                                }
                                questionItems.add(quesHashMap);

                                pollQuestionHashMap.put("OptionList", optionList);
                                pollQuestionGroups.add(pollQuestionHashMap);
                            }
                            Log.d("PollDetailFragment", "elv Ques List: " + questionItems.toString());

                            HashMap<String, Object> pollQuestionGroupHashMap = new HashMap<>();
                            pollQuestionGroupHashMap.put("pollingTittle", pollingTitle);
                            pollQuestionGroupHashMap.put("pollingDesc", pollingDescription);
                            pollQuestionGroupHashMap.put("questionList", pollQuestionGroups);

                            questionGroupList.add(pollQuestionGroupHashMap);

                            pollDetailGroups.add(pollDetailHashMap);
                        }

                        // Both branches give the same title, so the details group is always titled
                        // txt_poll_details.
                        HashMap<String, Object> pollParentHashMap = new HashMap<>();
                        String pollParentString = "";
                        if (pollStatus.equals(getResources().getString(R.string.txt_result))) {
                            pollParentString = getResources().getString(R.string.txt_poll_details);
                            pollParentHashMap.put("groupTitle", pollParentString);
                        } else {
                            pollParentString = getResources().getString(R.string.txt_poll_details);
                            pollParentHashMap.put("groupTitle", pollParentString);
                        }

                        // from the residence menus the poll details group is only shown for results
                        if (rootFragment.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || rootFragment.equalsIgnoreCase("MoreResidenceMenuFragment")) {
                            if (pollStatus.equals(getResources().getString(R.string.txt_result))) {
                                tier1List.add(pollParentHashMap);
                            }
                        } else {
                            tier1List.add(pollParentHashMap);
                        }

                        // View, vote and result statuses title the second group txt_question and
                        // voted status titles it txt_overview; any other status leaves the map
                        // without a title and overviewString empty.
                        HashMap<String, Object> pollOverlyHashMap = new HashMap<>();
                        String overviewString = "";

                        if (pollStatus.equals(getResources().getString(R.string.txt_view)) ||
                                pollStatus.equals(getResources().getString(R.string.txt_vote))) {
                            overviewString = getResources().getString(R.string.txt_question);
                            pollOverlyHashMap.put("groupTitle", overviewString);

                        } else if (pollStatus.equals(getResources().getString(R.string.txt_result))) {
                            overviewString = getResources().getString(R.string.txt_question);
                            pollOverlyHashMap.put("groupTitle", overviewString);

                        } else if (pollStatus.equals(getResources().getString(R.string.txt_voted))) {
                            overviewString = getResources().getString(R.string.txt_overview);
                            pollOverlyHashMap.put("groupTitle", overviewString);
                        }

                        // Added after the details group, so it is group 1 when details is shown
                        // and group 0 when details is left out for the residence menus.
                        tier1List.add(pollOverlyHashMap);

                        // from the residence menus the poll details group is only shown for results
                        if (rootFragment.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || rootFragment.equalsIgnoreCase("MoreResidenceMenuFragment")) {
                            if (pollStatus.equals(getResources().getString(R.string.txt_result))) {
                                tier2Map.put(pollParentString, pollDetailGroups);
                            }
                        } else {
                            tier2Map.put(pollParentString, pollDetailGroups);
                        }

                        // The key is the same string as the header's title, which is what the
                        // adapter looks up.
                        tier2Map.put(overviewString, questionGroupList);

                        Log.d("PollDetailFragment", "poll details: " + pollDetailGroups.toString());
                        Log.d("PollDetailFragment", "poll questions: " + pollQuestionGroups.toString());
                        Log.d("PollDetailFragment", "listTier1: " + tier1List.toString());
                        Log.d("PollDetailFragment", "listTier2: " + tier2Map.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PollDetailFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PollDetailFragment", "Couldn't get any data from the url");
            }

            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Boolean loadSuccess) {

            // Runs on the UI thread, so the views and adapter can be touched here.
            progressDialog.dismiss();

            if (loadSuccess) {
                // In result status the header shows modifiedTime as the cancel date, replacing the
                // "[date]" placeholder inside the txt_poll_cancelled resource text.
                if (pollStatus.equals(getResources().getString(R.string.txt_result))) {
                    if (modifiedTime.contains("am")) {
                        modifiedTime = modifiedTime.replace("am", "AM");
                    } else if (modifiedTime.contains("pm")) {
                        modifiedTime = modifiedTime.replace("pm", "PM");
                    }
                    // Parses modifiedTime after its am or pm marker is upper-cased and reformats
                    // it with a comma after the year.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:ss a", Locale.ENGLISH);
                    Date date = null;
                    try {
                        date = formatter.parse(modifiedTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    SimpleDateFormat formatter_ = new SimpleDateFormat("dd MMM yyyy, hh:ss a", Locale.ENGLISH);
                    String cancelledDate = formatter_.format(date).toUpperCase();

                    cancelDateText.setText(getResources().getString(R.string.txt_poll_cancelled).replace("[date]", cancelledDate));

                    pollTitleText.setText(pollingTitle);
                    // An empty description hides the view instead of leaving a blank line.
                    if (!pollingDescription.isEmpty()) {
                        pollDescriptionText.setText(pollingDescription);
                    } else {
                        pollDescriptionText.setVisibility(View.GONE);
                    }

                }

                try {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int width = metrics.widthPixels;

                    // Places the group indicator between 40 dp and 10 dp from the right edge; with
                    // a width of 1080 px and density 3 that is 960 to 1050 px. Below API 18 only
                    // the absolute setter is available.
                    if (Build.VERSION.SDK_INT < 18) {
                        pollListView.setIndicatorBounds(width - dpToPx(40), width - dpToPx(10));
                    } else {
                        pollListView.setIndicatorBoundsRelative(width - dpToPx(40), width - dpToPx(10));
                    }

                    // The adapter is built only now, after the background task has filled
                    // tier1List and tier2Map.
                    expandableAdapter = new PollExpandableAdapter(getActivity(), tier1List, tier2Map);
                    pollListView.setAdapter(expandableAdapter);

                    pollListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                    // Expands the question group: index 1 when the details group comes first, and
                    // index 0 when details was left out for non-result residence-menu views. For
                    // results from those menus, index 1 is again the question group.
                    if (rootFragment.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || rootFragment.equalsIgnoreCase("MoreResidenceMenuFragment")) {
                        if (pollStatus.equals(getResources().getString(R.string.txt_result))) {
                            pollListView.expandGroup(1);
                        } else {
                            pollListView.expandGroup(0);
                        }
                    } else {
                        pollListView.expandGroup(1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Creates the shared lists before onCreateView calls fetchPollDetails, reads the session's
     * token, user type and user id, and reads the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pollDetailGroups = new ArrayList<HashMap<String, Object>>();
        pollQuestionGroups = new ArrayList<HashMap<String, Object>>();
        optionList = new ArrayList<HashMap<String, Object>>();
        questionGroupList = new ArrayList<HashMap<String, Object>>();
        tier1List = new ArrayList<HashMap<String, Object>>();
        tier2Map = new HashMap<String, ArrayList<HashMap<String, Object>>>();
        progressDialog = new ProgressDialog(getActivity());
        cancelPollingAction = "cancelPolling";
        getPollingAction = "getPolling2";
        editPollingAction = "editPolling";
        doPollingAction = "doPolling2";

        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.init();

        HashMap<String, String> hashMap = sessionManager.getUserDetails();

        token = hashMap.get("token");
        userType = hashMap.get("usertype");
        userId = hashMap.get("userid");
        String userName = hashMap.get("username");
        String condoId = hashMap.get("condoid");
        String companyId = hashMap.get("companyid");
        Log.d("PollDetailFragment", "usertype: " + userType);

        Bundle bundle = getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            rootFragment = bundle.getString("FRAGMENT_FROM_ROOT");
            // getInt gives 0 when the argument is missing, so the request then carries "0" as the
            // poll id.
            pollingId = String.valueOf(bundle.getInt("pollingId"));
            pollStatus = bundle.getString("status");
            bundleCreatorId = bundle.getString("creatorId");
            Log.d("PollDetailFragment", "bundle: " + bundle);
        }
    }

    /**
     * Id 1 builds a date picker limited to the range from 3 days ahead to 3 months after that, id
     * 2 builds a 12-hour time picker, and any other id returns null.
     */
    protected Dialog createDialog(int id) {
        switch (id) {
            case 1:         // Date picker
                try {
                    final Calendar cal = Calendar.getInstance();
                    int yearS = cal.get(Calendar.YEAR);
                    int monthS = cal.get(Calendar.MONTH);
                    int dayS = cal.get(Calendar.DAY_OF_MONTH);

                    final DatePickerDialog dialog = new DatePickerDialog(
                            getActivity(),
                            dateSetListener, yearS, monthS, dayS + 3);
                    DatePicker datePicker = dialog.getDatePicker();

                    // Calendar.set is lenient by default, so a day past the month end rolls over;
                    // for example, day 30 plus 3 in a 30-day month becomes the 3rd of the next
                    // month.
                    cal.set(yearS, monthS, (dayS + 3));

                    datePicker.setMinDate(cal.getTimeInMillis());

                    Calendar calMax = Calendar.getInstance();
                    calMax.set(yearS, monthS + 3, dayS + 3);

                    datePicker.setMaxDate(calMax.getTimeInMillis());

                    return dialog;
                } catch (Exception ex) {
                    // If building the bounded picker throws, an unbounded picker opened at
                    // defaultYear, defaultMonth and defaultDay is returned instead.
                    return new DatePickerDialog(getActivity(),
                            dateSetListener, defaultYear, defaultMonth, defaultDay);
                }
            case 2:
                return new TimePickerDialog(getActivity(), timeSetListener, selectedHour, selectedMinute, false);
        }
        return null;
    }

    /**
     * Pads values below 10 with a leading zero: 7 gives "07", while 12 or a four-digit year is
     * returned unchanged.
     */
    private static String formatTwoDigits(int i) {
        String x = i >= 10 ? String.valueOf(i) : "0" + String.valueOf(i);
        return x;
    }

    /**
     * Writes the picked date followed by a placeholder ", 12 AM" and then opens the hour picker,
     * whose AM or PM tap replaces that placeholder hour.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    pickedYear = year;
                    pickedMonth = month;
                    pickedDay = day;

                    // DatePicker months are 0-based, so 1 is added before the month name is looked
                    // up.
                    pickedMonthName = DateUtils2.getMonthName(pickedMonth + 1);

                    String date = formatTwoDigits(pickedDay) + " " + pickedMonthName + " " + formatTwoDigits(pickedYear);

                    Log.d("PollDetailFragment", "datepicker: " + date);

                    expiryEditText.setText(date + ", 12 AM");

                    showNumberPicker();
                }

            };

    /**
     * Converts the 24-hour hour to 12-hour form and appends it with AM or PM; 15 becomes "3 PM"
     * and 12 becomes "12 PM".
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    selectedHour = hour;

                    String amPm = "";

                    if (selectedHour > 12) {
                        selectedHour = selectedHour - 12;
                        amPm = " PM";
                    } else if (selectedHour == 12) {
                        amPm = " PM";
                    } else {
                        amPm = " AM";
                    }

                    // The hour is appended to whatever the field already holds rather than
                    // replacing an earlier time.
                    String initial = expiryEditText.getText().toString();

                    expiryEditText.setText(initial + " " + selectedHour + amPm);

                    Log.d("PollDetailFragment", "timepicker: " + selectedHour);
                }
            };

    /**
     * Binds the fragment's views, sets the header from pollStatus, starts loading the poll, and
     * shows the vote bar, error text or cancel-date header according to the status.
     */
    public void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        toolbarButton = (ImageButton) view.findViewById(R.id.toolbar_icon);

        pollListView = (ExpandableListView) view.findViewById(R.id.lv_poll);

        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        voteLayout = (LinearLayout) view.findViewById(R.id.ll_vote);
        cancelDateLayout = (LinearLayout) view.findViewById(R.id.ll_cancel_date);
        pollTitleLayout = (LinearLayout) view.findViewById(R.id.ll_poll_title);

        voteButton = (Button) view.findViewById(R.id.btn_vote);

        errorText = (TextView) view.findViewById(R.id.tv_error);

        pollTitleText = (TextView) view.findViewById(R.id.tv_poll_title);
        pollDescriptionText = view.findViewById(R.id.tv_poll_description);
        cancelDateText = view.findViewById(R.id.tv_cancel_date);

        hostNameText.setText(pollStatus);

        // The toolbar button opens the cancel confirmation and is made visible here before the
        // creator check below.
        toolbarButton.setBackground(getResources().getDrawable(R.drawable.icn_cancel));
        toolbarButton.setVisibility(View.VISIBLE);

        if (!rootFragment.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") &&
                !rootFragment.equalsIgnoreCase("MoreResidenceMenuFragment")) {
            if (userId.equals(bundleCreatorId)) {
                if (!pollStatus.equals(getResources().getString(R.string.txt_result))) {
                    toolbarButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // The load runs in the background, so the visibility changes below take effect before any
        // data arrives.
        fetchPollDetails();

        if (pollStatus.equals(getResources().getString(R.string.txt_vote))) {
            voteLayout.setVisibility(View.VISIBLE);
        } else if (pollStatus.equals(getResources().getString(R.string.txt_view)) ||
                pollStatus.equals(getResources().getString(R.string.txt_voted))) {
            errorText.setVisibility(View.GONE);
        } else if (pollStatus.equals(getResources().getString(R.string.txt_result))) {
            errorText.setVisibility(View.GONE);
            cancelDateLayout.setVisibility(View.VISIBLE);
            pollTitleLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts GetPollTask only when a network is available and the host answers; otherwise it
     * closes any common progress indicator and shows the matching message dialog.
     */
    private void fetchPollDetails() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetPollTask(getPollingAction, token, pollingId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgress();

                String message = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();

            String message = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_poll_detail, container, false);

        bindViews(rootView);
        setListeners();
        return rootView;
    }

    /**
     * Wires the keyboard hiding, back, cancel and vote handlers; it must run after bindViews
     * because it uses the views bound there.
     */
    public void setListeners() {
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Returning false lets the touch go on to the normal handling after the keyboard
                // is hidden.
                return false;
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from the notification activity, back is passed to that activity;
                // otherwise the fragment back stack is popped.
                if (fromFragment.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        toolbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedOptionIds = "";

                // The vote is sent only when every question of the last parsed poll has exactly
                // one selection; otherwise the error text is shown.
                if (questionsArray.length() != selectedOptions.size()) {
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    errorText.setVisibility(View.INVISIBLE);

                    if (selectedOptions.size() > 0) {
                        // Joins the ids with commas and no trailing comma, so ["11", "25", "31"]
                        // becomes "11,25,31".
                        for (int i = 0; i < selectedOptions.size(); i++) {
                            String id = selectedOptions.get(i);

                            if (i == selectedOptions.size() - 1) {
                                selectedOptionIds += id;
                            } else {
                                selectedOptionIds += id + ",";
                            }
                        }
                        submitVote(selectedOptionIds);
                    }
                }

                Log.d("PollDetailFragment", "Selected Option Id: " + selectedOptionIds);
            }
        });
    }

    /**
     * Applies the same network and host checks as fetchPollDetails before starting SubmitVoteTask
     * with the joined option ids.
     */
    private void submitVote(String id) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new SubmitVoteTask(doPollingAction, token, pollingId, id).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgress();

                String message = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();

            String message = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Applies the same network and host checks before starting CancelPollTask for this poll.
     */
    private void cancelPoll() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new CancelPollTask(cancelPollingAction, token, pollingId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgress();

                String message = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();

            String message = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Applies the same network and host checks before starting EditPollTask with the converted
     * expiry string.
     */
    private void editPoll(String expiryDate) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new EditPollTask(editPollingAction, token, pollingId, expiryDate).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgress();

                String message = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();

            String message = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Pops back to the first back-stack entry; flag 1 is POP_BACK_STACK_INCLUSIVE, so that entry
     * goes too and the stack ends up empty.
     */
    private void popBackStackFragment() {
        FragmentManager fragmentManager =
                getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), 1);
        }
    }

    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; 10 dp at density 2.625 is
        // 26.25 + 0.5 = 26.75, which gives 26.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Reformats a displayed expiry such as "dd MMM yyyy, 05:30 PM" into the picker form "dd MMM
     * yyyy, 5 PM", dropping the minutes; if parsing fails the field is left unchanged.
     */
    private void setExpiryText(String expiry, EditText editText) {
        Log.d("PollDetailFragment", "Expiry to parse:" + expiry);
        SimpleDateFormat parser = new SimpleDateFormat("dd MMM yyyy, hh:mm aaa", Locale.ENGLISH);
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
        try {
            String txt_time = formatter.format(parser.parse(expiry)).toUpperCase();

            editText.setText(txt_time);

            Log.d("PollDetailFragment", "expiry time: " + editText.getText().toString());

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Shows a title-less dialog for picking an hour from 1 to 12, wrapping past either end;
     * tapping AM or PM writes the hour into the expiry field and closes the dialog.
     */
    private void showNumberPicker() {
        final Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_number_picker);

        TextView amText, pmText;

        amText = (TextView) d.findViewById(R.id.tv_am);
        pmText = (TextView) d.findViewById(R.id.tv_pm);

        numberPicker = (NumberPicker) d.findViewById(R.id.numberPicker1);
        numberPicker.setMaxValue(12);
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(true);

        numberPicker.setTextSize(getResources().getDimension(R.dimen.common_font_size));
        numberPicker.setDividerColor(getResources().getColor(R.color.common_text_color));
        numberPicker.setTextColor(getResources().getColor(R.color.black));
        numberPicker.setSelectedTextColor(getResources().getColor(R.color.common_text_color));

        amText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpiryAmPm(" AM");
                d.dismiss();
            }
        });

        pmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpiryAmPm(" PM");
                d.dismiss();
            }
        });

        d.show();
    }

    /**
     * Re-parses the field in "dd MMM yyyy, h a" form, which dateSetListener wrote with its 12 AM
     * placeholder, keeps the date, and appends the picked hour and marker; hour 7 with " PM" gives
     * "dd MMM yyyy, 7 PM".
     */
    private void setExpiryAmPm(String ampm) {
        String initial = expiryEditText.getText().toString();

        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
        SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        try {
            Date oneWayTripDate = formatter.parse(initial);

            String txt_time = output.format(oneWayTripDate).toUpperCase();

            expiryEditText.setText(txt_time + ", " + String.valueOf(numberPicker.getValue()) + ampm);

            Log.d("PollDetailFragment", "expiry time: " + expiryEditText.getText().toString());

        } catch (ParseException e) {
            // On a parse failure the field keeps its previous text and the picked hour is not
            // written.
            e.printStackTrace();
        }
    }
}
