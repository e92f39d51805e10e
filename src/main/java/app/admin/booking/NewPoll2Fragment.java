/*
 * Builds a poll-creation form with a fixed first question (options A and B), up to three extra
 * options C to E per question, and up to nine added questions that each have their own options.
 * Added question rows are tracked in three parallel lists indexed by row position: add-option
 * controls, option containers and delete icons. Every add or delete rebinds listeners so that
 * captured indices stay in step with the views. On Next, the form validates fields in a fixed
 * order, builds a JSON array of question objects plus delimited question and option strings, and
 * opens a preview fragment with them. The form also hides the Next button while the soft keyboard
 * is open and hides the keyboard when a field loses focus or the form is touched.
 */
package app.admin.booking;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate reads the arguments first; onCreateView then calls bindViews before setupListeners,
 * because every listener set up there dereferences fields that bindViews assigns.
 */
public class NewPoll2Fragment extends Fragment {

    // declaration
    private TextView hostNameText;
    private ImageButton backButton;
    private Button nextButton;
    private EditText pollNameInput, pollDescInput, questionInput, optionAInput, optionBInput;
    private LinearLayout pollLayout, addQuestionButton, questionsContainer, addOptionButton, optionsContainer;
    private ScrollView scrollView;
    /**
     * Entry i is the add-option control of added question row i, which is questionsContainer child
     * i. The field is package-visible so that AddOptionListener can hide an entry by index.
     */
    ArrayList<LinearLayout> addOptionButtons;
    /**
     * Entry i is the option container of added question row i. This list is kept the same length
     * and order as addOptionButtons, and bindAddOptionButtons walks the two lists together.
     */
    private ArrayList<LinearLayout> optionLayouts;
    /**
     * Entry i is the delete icon of added question row i. bindDeleteQuestionListeners reads it by
     * container child index, so there must be one entry per row.
     */
    private ArrayList<ImageView> deleteQuestionButtons;

    // Delete button in add new question
    private ImageView deleteQuestionButton;


    /**
     * Written by AddOptionListener with the views of the option row it inflated last; after that
     * they refer only to that row.
     */
    TextInputLayout optionInputLayout;
    EditText optionInput;
    TextView optionChoiceLabel;
    ImageView deleteOptionButton;
    /**
     * These fields hold the views of the most recently added question row and are reassigned on
     * each add.
     */
    private EditText newQuestionInput, newQuestionOptionAInput, newQuestionOptionBInput;

    private TextInputLayout questionInputLayout, newOptionInputLayout;
    private EditText newOptionInput;
    private TextView newOptionChoiceLabel;
    private ImageView newOptionDeleteButton;
    private LinearLayout questionAddOptionButton, questionOptionsLayout;

    SessionManager sessionManager;
    /**
     * questionsArray is rebuilt on every Next tap; questionObject holds whichever question object
     * was put into it last.
     */
    JSONObject questionObject;
    JSONArray questionsArray;

    /**
     * optionsValid ends a pass as true only when the first question has no extra options or all of
     * them are filled. questionValid tracks the same condition for the added question currently
     * being checked.
     */
    private boolean optionsValid = false,
            questionValid = false;

    // Variable declaration to store values from Poll Name, Description and Question
    private String pollTitle,
            pollDescription,
            questionText,
            optionAText,
            optionBText;

    /**
     * Name of the fragment that opened this one, taken from the arguments; it stays empty when no
     * arguments are given. The back button compares it.
     */
    private String fragmentFrom = "";

    /**
     * Reassigned to a fresh map before each question is filled in, so one question's keys are not
     * carried into the next.
     */
    HashMap<String, String> questionMap = new HashMap<>();

    public NewPoll2Fragment() {
        new com.loopj.android.http.RequestParams();
    }

    /**
     * Gives each added question's delete icon a listener that captures its row index p. On delete,
     * the row is removed from the three lists and from the container at that index, and then
     * everything is rebound, so each later row's captured index moves down by one.
     */
    private void bindDeleteQuestionListeners() {
        for (int p = 0; p < questionsContainer.getChildCount(); p++) {
            int index = p;
            deleteQuestionButtons.get(p).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("NewPoll2Fragment", "Delete question: " + (index + 2));
                    // All three lists are cut at the same index as the view below, which keeps
                    // list index i matched to container child i.
                    addOptionButtons.remove(index);
                    optionLayouts.remove(index);
                    deleteQuestionButtons.remove(index);

                    questionsContainer.removeViewAt(index);
                    int current_add_question_size = questionsContainer.getChildCount();
                    // After a removal the count is at most 8, so this shows the add-question
                    // control again. For example, 9 rows minus 1 leaves 8, and the control becomes
                    // visible.
                    if (current_add_question_size > 8) {
                        addQuestionButton.setVisibility(View.GONE);
                    } else {
                        addQuestionButton.setVisibility(View.VISIBLE);
                    }

                    // The cases have no break, so a count of n relabels every remaining row from n
                    // - 1 down to 0. For example, 3 rows get numbers 4, 3 and 2; a count of 0
                    // changes nothing.
                    switch (current_add_question_size) {
                        case 8:
                            updateQuestionHint(7);
                        case 7:
                            updateQuestionHint(6);
                        case 6:
                            updateQuestionHint(5);
                        case 5:
                            updateQuestionHint(4);
                        case 4:
                            updateQuestionHint(3);
                        case 3:
                            updateQuestionHint(2);
                        case 2:
                            updateQuestionHint(1);
                        case 1:
                            updateQuestionHint(0);
                        default:
                            break;
                    }

                    // Both rebinds are needed: a listener left with its old index would act on the
                    // wrong row after the shift.
                    bindAddOptionButtons();
                    bindDeleteQuestionListeners();
                }
            });
        }
    }

    /**
     * For each added question i, re-wires the delete icons of its existing option rows and sets a
     * new AddOptionListener holding i. It is called after a question is added or deleted and after
     * an option is deleted, so the stored index always matches the row's position.
     */
    final void bindAddOptionButtons() {
        for (int i = 0; i < optionLayouts.size(); i++) {
            LinearLayout optionLayout = optionLayouts.get(i);
            LinearLayout addOptionButton = addOptionButtons.get(i);

            bindOptionDeleteButtons(optionLayout, addOptionButton, i);

            addOptionButton.setOnClickListener(new AddOptionListener(this, optionLayout, i, addOptionButton));
        }
    }

    public void setupListeners() {
        // Runs on every layout pass of the form, including the passes caused by the keyboard
        // opening or closing.
        pollLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                pollLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = pollLayout.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // If keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                Log.d("NewPoll2Fragment", "keypadHeight = " + keypadHeight);

                // Example: with a root height of 2000 and r.bottom at 1200, the gap of 800 is
                // above 300 (15%), so Next is hidden. With r.bottom at 1900 the gap of 100 is
                // below 300, so Next is shown.
                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    nextButton.setVisibility(View.GONE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }

            }
        });

        // Hides the keyboard only if the touched view itself holds focus. Returning false leaves
        // the event unconsumed, so scrolling and other touch handling still happen.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Each of the fixed text fields hides the keyboard when it loses focus.
        pollNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        pollDescInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        questionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        optionAInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        optionBInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the form was opened from PollSettingsNewFragment, back replaces the
                // container with a new settings fragment that is told it came from here; otherwise
                // back pops the back stack.
                if (fragmentFrom.equalsIgnoreCase("PollSettingsNewFragment")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "NewPoll2Fragment");

                    Fragment fragment = new PollSettingsNewFragment();
                    fragment.setArguments(bundle);

                    androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // Handles the add-option control of the fixed first question. It uses the same C/D/E logic
        // as AddOptionListener but works with optionsContainer and the fragment's own new-option
        // fields.
        addOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row count before adding picks the label: 0 gives C, 1 gives D and 2 gives E.
                // Hiding the control at E caps the first question at five options.
                int currentOptionSize = optionsContainer.getChildCount();

                View optionView = LayoutInflater.from(getContext())
                        .inflate(R.layout.list_single_new_poll_option, null);

                newOptionChoiceLabel = optionView.findViewById(R.id.tv_option_choice);
                newOptionInput = optionView.findViewById(R.id.edt_new_option);
                newOptionDeleteButton = optionView.findViewById(R.id.img_delete_option);
                newOptionInputLayout = optionView.findViewById(R.id.til_new_option);

                switch (currentOptionSize) {
                    case 0:
                        newOptionChoiceLabel.setText("C");
                        newOptionInputLayout.setHint(getResources().getString(R.string.txt_option_c));
                        break;

                    case 1:
                        newOptionChoiceLabel.setText("D");
                        newOptionInputLayout.setHint(getResources().getString(R.string.txt_option_d));
                        break;

                    case 2:
                        newOptionChoiceLabel.setText("E");
                        newOptionInputLayout.setHint(getResources().getString(R.string.txt_option_e));
                        addOptionButton.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }

                newOptionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b)
                            hideKeyboard(view);
                    }
                });

                optionsContainer.addView(optionView);

                // This deletes by view reference rather than position, so it stays correct when
                // earlier rows are gone. bindAddOptionButtons only covers added questions, so it
                // never replaces this listener.
                newOptionDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        optionsContainer.removeView(optionView);
                        int childCount = optionsContainer.getChildCount();
                        if (childCount > 2) {
                            addOptionButton.setVisibility(View.GONE);
                        } else {
                            addOptionButton.setVisibility(View.VISIBLE);
                        }
                        // The surviving rows are relabelled in order: one row becomes C, and two
                        // rows become C then D.
                        switch (childCount) {
                            case 1:
                                setOptionLabel(optionsContainer, 0, "C");
                                break;

                            case 2:
                                setOptionLabel(optionsContainer, 1, "D");
                                setOptionLabel(optionsContainer, 0, "C");
                                break;

                            default:
                                break;
                        }
                    }
                });
            }
        });

        // Adds a new question row together with its own option container, add-option control and
        // delete icon.
        addQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentAddQuestionSize = questionsContainer.getChildCount();
                // The control is hidden when 8 rows exist before this add, so the container tops
                // out at 9 added rows, numbered 2 to 10.
                if (currentAddQuestionSize == 8) {
                    addQuestionButton.setVisibility(View.GONE);
                }
                View questionView = LayoutInflater.from(getContext())
                        .inflate(R.layout.list_single_new_poll_question_2, null);

                questionInputLayout = questionView.findViewById(R.id.til_new_question);
                newQuestionInput = questionView.findViewById(R.id.edt_new_question);
                newQuestionOptionAInput = questionView.findViewById(R.id.edt_new_option_a);
                newQuestionOptionBInput = questionView.findViewById(R.id.edt_new_option_b);
                deleteQuestionButton = questionView.findViewById(R.id.img_delete_question);

                questionAddOptionButton = questionView.findViewById(R.id.ll_add_new_ques_option);
                questionOptionsLayout = questionView.findViewById(R.id.ll_new_ques_option);

                // The three lists are appended in the same order that addView below appends the
                // row, so list index i matches child i.
                addOptionButtons.add(questionAddOptionButton);
                optionLayouts.add(questionOptionsLayout);

                deleteQuestionButtons.add(deleteQuestionButton);

                // The hint is the question string, a space, then count + 2. With no rows yet, the
                // new row is numbered 2.
                questionInputLayout.setHint(getResources().getString(R.string.txt_question) + " " +
                        Integer.toString((currentAddQuestionSize + 2)));

                newQuestionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b)
                            hideKeyboard(view);
                    }
                });

                newQuestionOptionAInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b)
                            hideKeyboard(view);
                    }
                });

                newQuestionOptionBInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b)
                            hideKeyboard(view);
                    }
                });

                questionsContainer.addView(questionView);


                int new_add_question_size = questionsContainer.getChildCount();
                Log
                        .d("NewPoll2Fragment", "current new question size: " + new_add_question_size);

                // Binding happens after addView because bindDeleteQuestionListeners loops over the
                // container's current children.
                bindDeleteQuestionListeners();

                bindAddOptionButtons();

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear previous errors
                pollNameInput.setError(null);
                questionInput.setError(null);
                optionAInput.setError(null);
                optionBInput.setError(null);

                // The first failing check sets cancel and points focusView at that field. Every
                // branch that sets cancel also sets focusView, so the requestFocus call below
                // always has a target.
                boolean cancel = false;

                // quesList joins question texts with "//". optionList joins one question's options
                // with "||" and separates questions with "//". Example: Q1 with a, b, c and Q2
                // with x, y gives "Q1//Q2" and "a||b||c//x||y".
                String quesList, optionList;
                quesList = optionList = "";
                View focusView = null;

                // Reset on every tap so that the option check below runs again.
                optionsValid = false;

                pollTitle = pollNameInput.getText().toString();
                pollDescription = pollDescInput.getText().toString();
                questionText = questionInput.getText().toString();
                optionAText = optionAInput.getText().toString();
                optionBText = optionBInput.getText().toString();

                // The checks run in the order title, first question, option A, option B, and only
                // the first empty field gets an error. The description is never checked.
                if (TextUtils.isEmpty(pollTitle)) {
                    pollNameInput.setError(Html.fromHtml("<font face='serif'>" +
                            getString(R.string.error_field_required) + "</font>"));
                    focusView = pollNameInput;
                    cancel = true;
                } else if (TextUtils.isEmpty(questionText)) {
                    questionInput.setError(Html.fromHtml("<font face='serif'>" +
                            getString(R.string.error_field_required) + "</font>"));
                    focusView = questionInput;
                    cancel = true;
                } else if (TextUtils.isEmpty(optionAText)) {
                    optionAInput.setError(Html.fromHtml("<font face='serif'>" +
                            getString(R.string.error_field_required) + "</font>"));
                    focusView = optionAInput;
                    cancel = true;
                } else if (TextUtils.isEmpty(optionBText)) {
                    optionBInput.setError(Html.fromHtml("<font face='serif'>" +
                            getString(R.string.error_field_required) + "</font>"));
                    focusView = optionBInput;
                    cancel = true;
                } else if (!optionsValid) {
                    // When the first question has extra options, they must all be validated before
                    // its JSON object is added.
                    if (optionsContainer.getChildCount() != 0) {
                        questionsArray = new JSONArray();
                        questionMap = new HashMap<>();
                        questionMap.put("questionNum", "1. ");
                        questionMap.put("question", questionText);
                        questionMap.put("optionAnswerA", optionAText);
                        questionMap.put("optionAnswerB", optionBText);

                        // Add default question, answer A & B
                        if (questionsContainer.getChildCount() > 0) {
                            // A "//" follows the question only when added questions come after it.
                            // B is followed by "||" because extra options come next.
                            quesList = quesList + questionText + "//";
                            optionList = optionList + optionAText + "||" + optionBText + "||";
                        } else {
                            quesList = quesList + questionText;
                            optionList = optionList + optionAText + "||" + optionBText + "||";
                        }

                        // Check fields for add new option
                        for (int o = 0; o < optionsContainer.getChildCount(); o++) {
                            if (optionsContainer.getChildAt(o) != null) {
                                View optionView = optionsContainer.getChildAt(o);

                                EditText optionInput = optionView.findViewById(R.id.edt_new_option);

                                optionInput.setError(null);

                                String optionAnswer = optionInput.getText().toString();

                                // The first empty option stops the loop: the first question's
                                // object is not added and the added questions are never checked.
                                if (TextUtils.isEmpty(optionAnswer)) {
                                    optionInput.setError(Html.fromHtml("<font face='serif'>" +
                                            getString(R.string.error_field_required) + "</font>"));
                                    focusView = optionInput;
                                    optionsValid = false;
                                    cancel = true;
                                    break;
                                } else {
                                    optionsValid = true;

                                    // Row position maps to the key: 0 gives C, 1 gives D and 2
                                    // gives E.
                                    if (o == 0)
                                        questionMap.put("optionAnswerC", optionAnswer);
                                    else if (o == 1)
                                        questionMap.put("optionAnswerD", optionAnswer);
                                    else if (o == 2)
                                        questionMap.put("optionAnswerE", optionAnswer);

                                    // The last option ends with "//" when added questions follow
                                    // and with nothing otherwise. For example, A, B and C before
                                    // another question give "A||B||C//".
                                    if (questionsContainer.getChildCount() > 0) {
                                        if (o == (optionsContainer.getChildCount() - 1)) {
                                            optionList = optionList + optionAnswer + "//";
                                        } else {
                                            optionList = optionList + optionAnswer + "||";
                                        }
                                    } else {
                                        if (o == (optionsContainer.getChildCount() - 1)) {
                                            optionList = optionList + optionAnswer;
                                        } else {
                                            optionList = optionList + optionAnswer + "||";
                                        }
                                    }
                                }
                            }
                        }

                        // The first question's object goes into the array only when every extra
                        // option is filled.
                        if (optionsValid) {
                            questionObject = new JSONObject(questionMap);
                            questionsArray.put(questionObject);
                        }
                    } else {
                        // With no extra options, the first question is complete as it stands. B
                        // then ends with "//" when added questions follow and with nothing
                        // otherwise.
                        optionsValid = true;
                        questionsArray = new JSONArray();
                        questionMap = new HashMap<>();
                        questionMap.put("questionNum", "1. ");
                        questionMap.put("question", questionText);
                        questionMap.put("optionAnswerA", optionAText);
                        questionMap.put("optionAnswerB", optionBText);
                        questionObject = new JSONObject(questionMap);
                        questionsArray.put(questionObject);

                        // Add default question, answer A & B
                        if (questionsContainer.getChildCount() > 0) {
                            quesList = quesList + questionText + "//";
                            optionList = optionList + optionAText + "||" + optionBText + "//";
                        } else {
                            quesList = quesList + questionText;
                            optionList = optionList + optionAText + "||" + optionBText;
                        }
                    }

                    // Added questions are checked only once the first question has passed.
                    if (optionsValid) {
                        for (int q = 0; q < questionsContainer.getChildCount(); q++) {
                            if (questionsContainer.getChildAt(q) != null) {
                                View questionView = questionsContainer.getChildAt(q);

                                EditText questionInput = questionView.findViewById(R.id.edt_new_question);
                                EditText optionAInput = questionView.findViewById(R.id.edt_new_option_a),
                                        optionBInput = questionView.findViewById(R.id.edt_new_option_b);
                                // These locals shadow the fields of the same names and refer to
                                // this row's own inputs and option container.
                                LinearLayout optionsContainer = questionView.findViewById(R.id.ll_new_ques_option);

                                questionInput.setError(null);
                                optionAInput.setError(null);
                                optionBInput.setError(null);

                                String questionText = questionInput.getText().toString();
                                String optionATextNew = optionAInput.getText().toString(),
                                        optionBTextNew = optionBInput.getText().toString();

                                // Reset for each row, so one row's result does not carry into the
                                // next.
                                questionValid = false;

                                // Within a row the order is question, option A, option B. The
                                // first empty field stops checking of all later rows.
                                if (TextUtils.isEmpty(questionText)) {
                                    questionInput.setError(Html.fromHtml("<font face='serif'>" +
                                            getString(R.string.error_field_required) + "</font>"));
                                    focusView = questionInput;
                                    cancel = true;
                                    break;
                                } else if (TextUtils.isEmpty(optionATextNew)) {
                                    optionAInput.setError(Html.fromHtml("<font face='serif'>" +
                                            getString(R.string.error_field_required) + "</font>"));
                                    focusView = optionAInput;
                                    cancel = true;
                                    break;
                                } else if (TextUtils.isEmpty(optionBTextNew)) {
                                    optionBInput.setError(Html.fromHtml("<font face='serif'>" +
                                            getString(R.string.error_field_required) + "</font>"));
                                    focusView = optionBInput;
                                    cancel = true;
                                    break;
                                } else if (!questionValid) {
                                    // A row with no extra options is complete once its question
                                    // and options A and B are filled.
                                    if (optionsContainer.getChildCount() == 0) {
                                        questionValid = true;

                                        if (questionsArray.length() > 0) {
                                            questionMap = new HashMap<>();
                                            // Row q is stored as question number q + 2, so row 0
                                            // is "2. ".
                                            questionMap.put("questionNum", Integer.toString((q + 2)) + ". ");
                                            questionMap.put("question", questionText);
                                            questionMap.put("optionAnswerA", optionATextNew);
                                            questionMap.put("optionAnswerB", optionBTextNew);

                                            questionObject = new JSONObject(questionMap);
                                            questionsArray.put(questionObject);
                                        }

                                        // The last row gets no trailing delimiter; earlier rows
                                        // end their question with "//" and their option B with
                                        // "//".
                                        if (q == (questionsContainer.getChildCount() - 1)) {
                                            quesList = quesList + questionText;
                                            optionList = optionList + optionATextNew + "||" + optionBTextNew;
                                        } else {
                                            quesList = quesList + questionText + "//";
                                            optionList = optionList + optionATextNew + "||" + optionBTextNew + "//";
                                        }
                                    } else {
                                        // When extra options follow, B is always followed by "||",
                                        // and the question text ends with "//" unless this is the
                                        // last row.
                                        if (q == (questionsContainer.getChildCount() - 1)) {
                                            quesList = quesList + questionText;
                                            optionList = optionList + optionATextNew + "||" + optionBTextNew + "||";
                                        } else {
                                            quesList = quesList + questionText + "//";
                                            optionList = optionList + optionATextNew + "||" + optionBTextNew + "||";
                                        }

                                        if (questionsArray.length() > 0) {
                                            questionMap = new HashMap<>();
                                            questionMap.put("questionNum", Integer.toString((q + 2)) + ". ");
                                            questionMap.put("question", questionText);
                                            questionMap.put("optionAnswerA", optionATextNew);
                                            questionMap.put("optionAnswerB", optionBTextNew);

                                            // Each extra option row of this question is validated
                                            // and mapped to C, D or E by position, with the same
                                            // delimiter rules as the first question.
                                            for (int oq = 0; oq < optionsContainer.getChildCount(); oq++) {
                                                if (optionsContainer.getChildAt(oq) != null) {
                                                    View optionView = optionsContainer.getChildAt(oq);

                                                    EditText optionInput = optionView.findViewById(R.id.edt_new_option);

                                                    optionInput.setError(null);

                                                    String optionAnswer = optionInput.getText().toString();

                                                    if (TextUtils.isEmpty(optionAnswer)) {
                                                        optionInput.setError(Html.fromHtml("<font face='serif'>" +
                                                                getString(R.string.error_field_required) + "</font>"));
                                                        focusView = optionInput;
                                                        questionValid = false;
                                                        cancel = true;
                                                        break;
                                                    } else {
                                                        questionValid = true;
                                                        if (oq == 0)
                                                            questionMap.put("optionAnswerC", optionAnswer);
                                                        else if (oq == 1)
                                                            questionMap.put("optionAnswerD", optionAnswer);
                                                        else if (oq == 2)
                                                            questionMap.put("optionAnswerE", optionAnswer);

                                                        // The last option of the last row gets nothing. The
                                                        // last option of any earlier row gets "//", and
                                                        // every other option gets "||".
                                                        if (q == (questionsContainer.getChildCount() - 1)) {
                                                            if (oq == (optionsContainer.getChildCount() - 1)) {
                                                                optionList = optionList + optionAnswer;
                                                            } else {
                                                                optionList = optionList + optionAnswer + "||";
                                                            }
                                                        } else {
                                                            if (oq == (optionsContainer.getChildCount() - 1)) {
                                                                optionList = optionList + optionAnswer + "//";
                                                            } else {
                                                                optionList = optionList + optionAnswer + "||";
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // The row's object is added only when all its extra
                                            // options are filled.
                                            if (questionValid) {
                                                questionObject = new JSONObject(questionMap);
                                                questionsArray.put(questionObject);
                                            }
                                        }

                                        // An empty extra option stops the scan of later rows;
                                        // cancel is already set.
                                        if (!questionValid) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    cancel = false;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    Log.d("NewPoll2Fragment", "3array: " + questionsArray);
                    Log.d("NewPoll2Fragment", "ques_list final: " + quesList);
                    Log.d("NewPoll2Fragment", "option_list final: " + optionList);

                    // These are the arguments PollPreviewFragment receives; "Questions" carries
                    // the JSON array as text.
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "NewPoll2Fragment");
                    bundle.putString("pollingTittle", pollTitle);
                    bundle.putString("pollingDesc", pollDescription);
                    bundle.putString("Questions", questionsArray.toString());
                    bundle.putString("questionlist", quesList);
                    bundle.putString("optionlist", optionList);

                    Fragment fragment = new PollPreviewFragment();
                    fragment.setArguments(bundle);

                    androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // This fragment is hidden rather than replaced and the transaction goes on the
                    // back stack, so popping the preview shows this form again with its entries in
                    // place.
                    fragmentTransaction.hide(NewPoll2Fragment.this);
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack("NewPoll2Fragment");
                    fragmentTransaction.commit();
                }
            }
        });
    }

    /**
     * Method to show hint for question integer value passed in.
     */
    private void updateQuestionHint(int t) {
        // t must be an existing child index of questionsContainer. The number is t + 2 because the
        // fixed first question is 1.
        View questionView = questionsContainer.getChildAt(t);
        TextInputLayout til_new_question =
                questionView.findViewById(R.id.til_new_question);

        til_new_question.setHint(getResources().getString(R.string.txt_question) + " " +
                Integer.toString((t + 2)));
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            sessionManager.checkLogin();
            HashMap<String, String> admin_login = sessionManager.getUserDetails();
            String companyId = admin_login.get("companyid");
        }

        // Get fragmentFrom from the arguments
        Bundle bundle = getArguments();
        // Without arguments fragmentFrom keeps its empty default; with arguments it takes whatever
        // the key holds.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log
                    .d("NewPoll2Fragment", "bundle: " + bundle);
        }

    }

    /**
     * Must run before setupListeners. It empties both containers and creates the three lists so
     * that the lists and containers start aligned, all with zero entries.
     */
    public void bindViews(View rootView) {
        hostNameText = rootView.findViewById(R.id.tv_host_name);
        backButton = rootView.findViewById(R.id.img_navigate_back);
        nextButton = rootView.findViewById(R.id.btn_next);
        pollNameInput = rootView.findViewById(R.id.edt_poll_name);
        pollDescInput = rootView.findViewById(R.id.edt_poll_desc);
        questionInput = rootView.findViewById(R.id.edt_question1);
        optionAInput = rootView.findViewById(R.id.edt_option_a);
        optionBInput = rootView.findViewById(R.id.edt_option_b);
        pollLayout = rootView.findViewById(R.id.ll_poll);
        scrollView = rootView.findViewById(R.id.sv_poll);

        addQuestionButton = rootView.findViewById(R.id.ll_add_new_ques);
        questionsContainer = rootView.findViewById(R.id.ll_new_ques);

        addOptionButton = rootView.findViewById(R.id.ll_add_new_option);
        optionsContainer = rootView.findViewById(R.id.ll_new_option);

        hostNameText.setText(getResources().getString(R.string.txt_create_new_poll));

        optionsContainer.removeAllViews();
        questionsContainer.removeAllViews();

        addOptionButtons = new ArrayList<>();
        optionLayouts = new ArrayList<>();
        deleteQuestionButtons = new ArrayList<>();

        addOptionButtons.clear();
        optionLayouts.clear();
        deleteQuestionButtons.clear();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle b) {
        View rootView = layoutInflater.inflate(R.layout.fragment_new_poll_2, viewGroup, false);

        // The window resizes when the soft keyboard opens, which changes the visible frame
        // measured by the global layout listener.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Bind the views up with XML file
        bindViews(rootView);

        // Setup click listeners
        setupListeners();

        return rootView;
    }

    /**
     * Uses the window token of the given view, so any view attached to this window can be passed
     * in.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * position must be an existing row. The label text always changes, but the hint changes only
     * for "C" and "D", which are the only labels callers pass.
     */
    void setOptionLabel(LinearLayout optionsContainer,
                        int position, String optionLabel) {
        View optionView = optionsContainer.getChildAt(position);
        TextView optionChoiceText = optionView.findViewById(R.id.tv_option_choice);
        TextInputLayout optionInputLayout =
                optionView.findViewById(R.id.til_new_option);

        optionChoiceText.setText(optionLabel);

        if (optionLabel.equalsIgnoreCase("C"))
            optionInputLayout.setHint(getResources().getString(R.string.txt_option_c));
        else if (optionLabel.equalsIgnoreCase("D"))
            optionInputLayout.setHint(getResources().getString(R.string.txt_option_d));
    }

    /**
     * Gives each option row's delete icon a listener that captures its position c, replacing any
     * DeleteOptionListener set earlier by AddOptionListener. After a removal the method calls
     * itself again, so the remaining rows get positions shifted down.
     */
    private void bindOptionDeleteButtons(LinearLayout optionLayout,
                                         LinearLayout addOptionButton,
                                         int index) {
        if (optionLayout.getChildCount() > 0) {
            for (int c = 0; c < optionLayout.getChildCount(); c++) {
                int position = c;

                ImageView an_deleteOption = optionLayout.getChildAt(c)
                        .findViewById(R.id.img_delete_option);

                an_deleteOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("NewPoll2Fragment", "Delete option at question (update): " + (index + 2));
                        // Removes by captured position, which stays correct only because the
                        // recursive rebind below refreshes every position after each removal.
                        optionLayout.removeViewAt(position);

                        int childCount = optionLayout.getChildCount();
                        if (childCount > 2) {
                            addOptionButton.setVisibility(View.GONE);
                        } else {
                            addOptionButton.setVisibility(View.VISIBLE);
                        }
                        switch (childCount) {
                            case 1:
                                setOptionLabel(optionLayout, 0, "C");
                                break;

                            case 2:
                                setOptionLabel(optionLayout, 1, "D");
                                setOptionLabel(optionLayout, 0, "C");
                                break;

                            default:
                                break;
                        }

                        bindOptionDeleteButtons(optionLayout, addOptionButton, index);
                    }
                });
            }
        }
    }
}
