/*
 * Backs a dropdown list whose rows can be narrowed by a text query. The constructor keeps a
 * separate copy of every item, and the list handed to the superclass is the one shown. filter()
 * empties the shown list and refills it from the copy. getCount, getItem and getView all read the
 * shown list, so the copy must stay intact for later queries to bring hidden rows back.
 */
package com.ixririx.ioicommunity.SearchableSpinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterArrayAdapter extends ArrayAdapter {
    LayoutInflater                            inflater;
    private int                               layoutResId;
    /**
     * Same list object passed to the ArrayAdapter superclass, so clearing or adding here also
     * changes what the superclass holds.
     */
    private List                              visibleItems;
    private ArrayList<String>                 originalItems;
    Context context;

    public FilterArrayAdapter(Context context, int textViewId, List objects) {
        super(context, textViewId, objects);
        visibleItems = null;
        this.context = context;
        this.visibleItems = objects;
        this.layoutResId = textViewId;
        inflater = LayoutInflater.from(context);
        originalItems = new ArrayList<String>();
        originalItems.addAll(objects);
    }

    public void filter(String requestText) {
        visibleItems.clear();
        // A null or empty query restores all items in their original order.
        if (requestText == null || requestText.length() == 0) {
            visibleItems.addAll(originalItems);
        } else {
            Iterator<String> requests = originalItems.iterator();
            while (requests.hasNext()) {
                String request = requests.next();
                // Only the item is lowercased and the query is used as given, so for the item
                // Apple the query app matches.
                if (request.toLowerCase().contains(requestText)) {
                    visibleItems.add(request);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are reused: a row is inflated and its TextView cached in the tag only when no
        // recycled view is offered.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(layoutResId, null);
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        holder.textView.setText(visibleItems.get(position).toString());
        return convertView;
    }
}
