/*
 * Sets up the toolbar and loads every row of the favourite table into maps keyed by column name.
 * Shows them in a two-line list of name and address, or shows the empty-state text when there are
 * none. Tapping a row passes its store id and distance to ActivityListingDetails. Rows are loaded
 * each time the view is created, so a rebuilt view reflects favourites added since.
 */
package com.ixririx.ioicommunity.merchant;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The stores the user marked as favourite on the store details screen, read from the local
 * "favourite" table. A tap opens the store's details again.
 */
public class FavouriteFragment extends Fragment {

    /**
     * Shared by the adapter and the click listener. loadFavourites refills this same object, which
     * outlives the fragment's view.
     */
    private ArrayList<HashMap<String, String>> favourites = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container, false);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(R.string.txt_favourite_store);
        ((ImageButton) view.findViewById(R.id.toolbar_back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous entry on the hosting activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        loadFavourites();
        // Decided after loading, so it reflects the rows just read.
        view.findViewById(R.id.tv_no_favourite).setVisibility(favourites.isEmpty() ? View.VISIBLE : View.GONE);
        ListView listView = (ListView) view.findViewById(R.id.lv_favourite);
        listView.setAdapter(new SimpleAdapter(getActivity(), favourites, android.R.layout.simple_list_item_2,
                new String[]{"name", "address"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), ActivityListingDetails.class);
                // Keys match the selected column names; a null column gives a null extra.
                intent.putExtra("storeid", favourites.get(position).get("store_id"));
                intent.putExtra("distance", favourites.get(position).get("distance"));
                startActivity(intent);
            }
        });
        return view;
    }

    private void loadFavourites() {
        // Cleared first so that creating the view again does not add the rows twice.
        favourites.clear();
        StorageDatabaseHelper dbHelper = new StorageDatabaseHelper(getActivity());
        try {
            dbHelper.createDataBase();
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery("SELECT store_id, name, address, distance FROM favourite", null);
            while (cursor.moveToNext()) {
                HashMap<String, String> store = new HashMap<>();
                // Keys are the column names store_id, name, address and distance, which the
                // adapter and the click handler look up.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    store.put(cursor.getColumnName(i), cursor.getString(i));
                }
                favourites.add(store);
            }
            cursor.close();
        } catch (Exception e) {
            // No store was marked yet, or the local store database is missing.
            Log.e("FavouriteFragment", "" + e.getMessage());
        } finally {
            // Runs on every path, so the helper is closed even when the query fails.
            dbHelper.close();
        }
    }
}
