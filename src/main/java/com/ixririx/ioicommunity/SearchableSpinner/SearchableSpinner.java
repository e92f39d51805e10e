/*
 * Spinner that opens a search dialog instead of its own dropdown, and can show a title hint until
 * the first pick. Touching it copies the real adapter's entries into a list shared with the dialog
 * and shows the dialog. The dialog reports the chosen entry through onSearchableItemClicked, which
 * swaps the hint for the real adapter. The setAdapter override keeps the real adapter in
 * originalAdapter, and the itemChosen and hintAdapterShown flags decide which adapter reaches the
 * superclass.
 */
package com.ixririx.ioicommunity.SearchableSpinner;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.ixririx.ioicommunity.R;

import java.util.ArrayList;
import java.util.List;

public class SearchableSpinner extends AppCompatSpinner
        implements View.OnTouchListener, SearchableDialogFragment.OnItemSelectedListener, Parcelable {

    private SearchableDialogFragment searchDialog;
    private List                     items;
    private String                   title;
    private Context                  context;
    /**
     * Set by the first dialog pick and never reset; until then, with a title, the selection
     * getters report nothing selected.
     */
    private boolean                  itemChosen;
    /**
     * Makes the next setAdapter call pass its adapter straight through without storing it, and
     * that call clears the flag.
     */
    private boolean                  hintAdapterShown;
    private ArrayAdapter             originalAdapter;
    /**
     * Entries copied at the last touch, used to turn a picked object back into a position; indexOf
     * gives -1 when it is absent.
     */
    private ArrayList                itemsSnapshot;

    public SearchableSpinner(Context context) {
        super(context);
        this.context = context;
        setup();
    }

    /**Initialise fields, set listeners.
     *
     */
    private void setup() {
        items = new ArrayList();
        // This one items list lives as long as the view and is refilled in place by onTouch, never
        // replaced.
        searchDialog = SearchableDialogFragment.newInstance(items);
        searchDialog.setOnItemSelectedListener(this);
        setOnTouchListener(this);
        originalAdapter = (ArrayAdapter) getAdapter();
        if (!TextUtils.isEmpty(title)) {
            ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_with_front_change, new String[] { title });
            hintAdapterShown = true;
            setAdapter(adapter);
        }
    }

    /**Update original adapter and display selected item from custom dialog fragment
     *
     */
    @Override
    public void onSearchableItemClicked(Object selectItem, int position) {
        // A title hint adapter holds one row, so the first selection lands on it; the entry is
        // selected again once the real adapter is back.
        setSelection(itemsSnapshot.indexOf(selectItem));
        if (!itemChosen) {
            itemChosen = true;
            // itemChosen is already true here, so the override shows the real adapter instead of
            // the title row.
            setAdapter(originalAdapter);
            setSelection(itemsSnapshot.indexOf(selectItem));
        }
    }

    @Override
    public Object getSelectedItem() {
        return (!TextUtils.isEmpty(title) && !itemChosen) ? null : super.getSelectedItem();
    }

    @Override
    public int getSelectedItemPosition() {
        return (!TextUtils.isEmpty(title) && !itemChosen) ? -1 : super.getSelectedItemPosition();
    }

    /**When this view is touched, launch custom search dialog fragment.
     *
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Reacts only on finger release and only once a real adapter exists. Returning true for
        // every event consumes it, so the superclass never opens its own dropdown.
        if ((event.getAction() == MotionEvent.ACTION_UP) && (originalAdapter != null)) {
            items.clear();
            for (int i = 0; i < originalAdapter.getCount(); i++) {
                items.add(originalAdapter.getItem(i));
            }
            itemsSnapshot = new ArrayList();
            itemsSnapshot.addAll(items);
            // isAdded stops a second show while the dialog is attached; the platform fragment
            // manager comes from the Activity found by unwrapping the context.
            if (!searchDialog.isAdded()) {
                searchDialog.show(findActivity(context).getFragmentManager(), "TAG");
            }
        }
        return true;
    }

    /**Set the search listener for the custom dialog fragment.
     *
     */
    public void setOnSearchTextChangedListener(SearchableDialogFragment.OnSearchTextChangedListener onSearchTextChangedListener) {
        searchDialog.setOnSearchTextChangedListener(onSearchTextChangedListener);
    }

    public void setTitle(String title) {
        // Only the dialog's title changes; the title field and the spinner hint stay as they were.
        searchDialog.setTitle(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        byte byteVal = (byte) (itemChosen ? 1 : 0);
        parcel.writeByte(byteVal);
        parcel.writeString(title);
        parcel.writeByte((byte)(hintAdapterShown ? 1 : 0));
    }

    public static final Parcelable.Creator<SearchableSpinner> CREATOR = new Creator<SearchableSpinner>() {
       @Override
        public SearchableSpinner[] newArray(int size) {
            return new SearchableSpinner[size];
        }

        @Override
        public SearchableSpinner createFromParcel(Parcel parcel) {
            return null;
        }
    };

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Normal path: stores the adapter as the real one, then shows a one-row title adapter
        // while a title is set and nothing is chosen. For example, setAdapter(cities) with a title
        // stores cities but displays only the title until the first pick.
        if(!hintAdapterShown) {
            originalAdapter = (ArrayAdapter) adapter;
            if (!TextUtils.isEmpty(title) && !itemChosen) {
                ArrayAdapter textAdapter = new ArrayAdapter(context, R.layout.spinner_with_front_change, new String[]{title});
                super.setAdapter(textAdapter);
            } else {
                super.setAdapter(adapter);
            }
        } else {
            // Taken from setup for the hint adapter, which must not overwrite originalAdapter.
            hintAdapterShown = false;
            super.setAdapter(adapter);
        }
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray attributeArray = context.obtainStyledAttributes(attrs,R.styleable.SearchableSpinner);
        int attributeCount = attributeArray.getIndexCount();
        for (int i = 0; i < attributeCount; i++) {
            int attr = attributeArray.getIndex(i);
            switch (attr) {
                case 0: {
                    title = attributeArray.getString(attr);
                    break;
                }
            }
        }
        // Recycled before setup, which needs title already read to decide on the hint.
        attributeArray.recycle();
        setup();
    }

    /**Traverse the context structure until the parent Activity context is found
     *
     * @param context the View context
     * @return the parent Activity that wraps the View context
     */
    private Activity findActivity(Context context) {
        // Walks ContextWrapper base contexts recursively and returns null if no Activity is found.
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setup();
    }

}
