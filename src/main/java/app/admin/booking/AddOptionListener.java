/*
 * Adds an option row to one of the added poll questions when its add control is tapped. The row is
 * inflated into that question's option container and labelled C, D or E according to how many rows
 * were already there. Once E is added, the add control is hidden. The new row's views are written
 * into the fragment's shared fields, then a focus listener and a delete listener are attached to
 * the row.
 */
package app.admin.booking;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixririx.ioicommunity.R;

/**
 * Each instance is bound to a single question row; bindAddOptionButtons creates a fresh instance
 * whenever rows shift, so index always matches the row's current position.
 */
class AddOptionListener implements View.OnClickListener {
    final NewPoll2Fragment fragment;
    final LinearLayout optionContainer;
    final int index;
    final LinearLayout addOptionButton;

    AddOptionListener(NewPoll2Fragment fragment, LinearLayout optionContainer, int index, LinearLayout addOptionButton) {
        this.fragment = fragment;
        this.optionContainer = optionContainer;
        this.index = index;
        this.addOptionButton = addOptionButton;
    }

    @Override
    public void onClick(View v) {
        // The count before adding picks the label: 0 existing rows gives C, 1 gives D and 2 gives
        // E.
        int currentOptionSize = optionContainer.getChildCount();

        View optionView = LayoutInflater.from(fragment.getContext())
                .inflate(R.layout.list_single_new_poll_option, null);

        // These fragment fields are overwritten on every tap, so afterwards they point only at the
        // most recently inflated row.
        fragment.optionChoiceLabel = optionView.findViewById(R.id.tv_option_choice);
        fragment.optionInput = optionView.findViewById(R.id.edt_new_option);
        fragment.deleteOptionButton = optionView.findViewById(R.id.img_delete_option);
        fragment.optionInputLayout = optionView.findViewById(R.id.til_new_option);

        switch (currentOptionSize) {
            case 0:
                fragment.optionChoiceLabel.setText("C");
                fragment.optionInputLayout.setHint(fragment.getResources().getString(R.string.txt_option_c));
                break;

            case 1:
                fragment.optionChoiceLabel.setText("D");
                fragment.optionInputLayout.setHint(fragment.getResources().getString(R.string.txt_option_d));
                break;

            case 2:
                fragment.optionChoiceLabel.setText("E");
                fragment.optionInputLayout.setHint(fragment.getResources().getString(R.string.txt_option_e));
                // This looks up the control by index in the fragment's list. When this listener is
                // bound, that entry is the same view as addOptionButton, and hiding it caps each
                // question at options A to E.
                fragment.addOptionButtons.get(index).setVisibility(View.GONE);
                break;

            default:
                break;
        }

        fragment.optionInput.setOnFocusChangeListener(new OptionFocusListener(this));

        optionContainer.addView(optionView);
        // index + 2 is the question's displayed number, because the fixed first question is 1 and
        // added rows start at 2.
        Log.d("NewPoll2Fragment", "Add new option at question: " + (index + 2));

        // The delete listener is given the row view itself, so it removes this exact row even if
        // earlier rows were removed first.
        fragment.deleteOptionButton.setOnClickListener(new DeleteOptionListener(this, optionView));
    }
}
