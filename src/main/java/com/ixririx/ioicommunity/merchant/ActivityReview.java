/*
 * Loads reviews in an AsyncTask. doInBackground downloads the review JSON for the store id and
 * fills the reviews list. onPostExecute then binds that list to a two-line list view on the main
 * thread. The list is written only on the background thread and read after the task finishes, so
 * the adapter sees the complete result.
 */
package com.ixririx.ioicommunity.merchant;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the reviews of one store (extra "id") from the merchant server: reviewer, rating and
 * comment of each.
 */
public class ActivityReview extends Activity {

    private final ArrayList<HashMap<String, String>> reviews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        // When the "id" extra is absent, storeId is null and the URL carries the text "null".
        new ReviewTask(getIntent().getStringExtra("id")).execute();
    }

    private class ReviewTask extends AsyncTask<Void, Void, Void> {
        private final String storeId;

        ReviewTask(String storeId) {
            this.storeId = storeId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(CommonUtilities.merchantUrl + "/rest/review.php?store_id=" + storeId);
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder text = new StringBuilder();
                // Lines are joined without separators, which does not matter to the JSON parser.
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
                reader.close();
                // The answer must be an object holding a "review" array; anything else throws into
                // the catch below.
                JSONArray array = new JSONObject(text.toString()).getJSONArray("review");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject review = array.getJSONObject(i);
                    HashMap<String, String> row = new HashMap<>();
                    // optString gives "" for a missing key. A reviewer named A who rated 4 shows
                    // as "A  4" on the first line.
                    row.put("name", review.optString("name") + "  " + review.optString("rating"));
                    row.put("comment", review.optString("comment"));
                    reviews.add(row);
                }
            } catch (Exception e) {
                // Rows parsed before the failure stay in the list, so the screen shows whatever
                // was read, possibly nothing.
                Log.e("ActivityReview", "reviews not loaded: " + e.getMessage());
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns, including after a failure.
         */
        @Override
        protected void onPostExecute(Void result) {
            ((ListView) findViewById(R.id.lv_reviews)).setAdapter(new SimpleAdapter(ActivityReview.this, reviews,
                    android.R.layout.simple_list_item_2, new String[]{"name", "comment"},
                    new int[]{android.R.id.text1, android.R.id.text2}));
        }
    }
}
