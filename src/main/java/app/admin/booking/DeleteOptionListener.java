/*
 * Deletes one option row from an added question. It shows that question's add control again once
 * two or fewer rows remain, relabels the surviving rows so they read C and then D, and asks the
 * fragment to rebind its option listeners.
 */
package app.admin.booking;

import android.util.Log;
import android.view.View;

class DeleteOptionListener implements View.OnClickListener {
    final AddOptionListener owner;
    final View optionRow;

    DeleteOptionListener(AddOptionListener owner, View optionRow) {
        this.owner = owner;
        this.optionRow = optionRow;
    }

    @Override
    public void onClick(View view) {
        // remove the row
        owner.optionContainer.removeView(optionRow);
        Log.d("NewPoll2Fragment", "Delete option at question: " + (owner.index + 2));

        int childCount = owner.optionContainer.getChildCount();

        if (childCount > 2) {
            owner.addOptionButton.setVisibility(View.GONE);
        } else {
            owner.addOptionButton.setVisibility(View.VISIBLE);
        }

        // Example: rows C, D, E with C deleted leaves two rows, which are relabelled C at position
        // 0 and D at position 1; zero remaining rows needs no relabel.
        switch (childCount) {
            case 1:
                owner.fragment.setOptionLabel(owner.optionContainer, 0, "C");
                break;

            case 2:
                owner.fragment.setOptionLabel(owner.optionContainer, 1, "D");
                owner.fragment.setOptionLabel(owner.optionContainer, 0, "C");
                break;

            default:
                break;
        }

        // Re-bind the add option buttons
        owner.fragment.bindAddOptionButtons();
    }
}
