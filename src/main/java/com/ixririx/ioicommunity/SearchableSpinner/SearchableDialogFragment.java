/*
 * Builds the picker in code: a vertical layout holding a single-line search field above a list
 * view, placed in an AlertDialog with the title and a cancel button. The adapter holds its own
 * ArrayList copy of the items, made when the dialog is created. Each text change lowercases the
 * text, filters the adapter, refreshes the list, and then passes the raw text to the search
 * listener. A tap reports the adapter's item at that row and dismisses the dialog.
 */
package com.ixririx.ioicommunity.SearchableSpinner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog a SearchableSpinner opens: a search field over the spinner's items. Typing narrows the
 * list to the items that contain the text; tapping an item reports it and closes the dialog.
 */
public class SearchableDialogFragment extends DialogFragment {

    /**
     * The position is the tapped row of the list as shown, so after a search it need not match the
     * item's index in the list given to newInstance.
     */
    public interface OnItemSelectedListener {
        void onSearchableItemClicked(Object item, int position);
    }

    /**
     * Receives the text as typed; only the adapter's filter gets the lowercased form.
     */
    public interface OnSearchTextChangedListener {
        void onSearchTextChanged(String text);
    }

    /**
     * Read only in onCreateDialog. A null list is shown as an empty one.
     */
    private List items;
    private String title;
    private OnItemSelectedListener onItemSelectedListener;
    private OnSearchTextChangedListener onSearchTextChangedListener;

    /** The dialog shows this list as it is when the dialog opens; the caller may refill it in place. */
    public static SearchableDialogFragment newInstance(List items) {
        SearchableDialogFragment fragment = new SearchableDialogFragment();
        fragment.items = items;
        return fragment;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setOnSearchTextChangedListener(OnSearchTextChangedListener listener) {
        onSearchTextChangedListener = listener;
    }

    /**
     * The title is read only when the dialog is built, so it must be set before the dialog is
     * shown.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText searchField = new EditText(getActivity());
        searchField.setSingleLine(true);
        searchField.setHint(android.R.string.search_go);
        ListView listView = new ListView(getActivity());
        layout.addView(searchField);
        layout.addView(listView);

        // The adapter gets a fresh ArrayList, so the caller's list is not the one the adapter
        // works on. A null list becomes an empty one, so the dialog still opens.
        final FilterArrayAdapter adapter = new FilterArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList(items == null ? new ArrayList() : items));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemSelectedListener != null) {
                    // The item comes from the adapter, not from the original list, so it is the
                    // one shown at that row after filtering.
                    onItemSelectedListener.onSearchableItemClicked(adapter.getItem(position), position);
                }
                // The dialog closes on every tap, whether or not a listener is set.
                dismiss();
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is lowercased before filtering. The list is refreshed after the filter,
                // so it redraws with the narrowed contents.
                adapter.filter(s.toString().toLowerCase());
                adapter.notifyDataSetChanged();
                if (onSearchTextChangedListener != null) {
                    onSearchTextChangedListener.onSearchTextChanged(s.toString());
                }
            }
        });

        // The cancel button has no listener, so it only closes the dialog and reports nothing.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
