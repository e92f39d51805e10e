/*
 * Lets the user pick, in a multiple-choice list, which blocks and streets an announcement reaches.
 * initFromContext loads the blocks from the account settings and the stored choice. The view then
 * checks the rows whose ids the choice holds. OK writes the checked rows back through
 * saveSelection before popping the screen.
 */
package app.visitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The blocks and streets an announcement to owners or residents goes to. The choice is kept in
 * "iNeighbourAppPref" under "arrStreetLevels", which AddAnnouncementFragment sends on submit: a
 * JSON array of {"id", "type", "name", "LEVEL"} entries, as announcements list them, LEVEL null for
 * the whole block or street.
 */
public class AnnouncementSelectResidentsFragment extends Fragment {

    /**
     * Each entry is one block or street map with "blockStreetId", "type" and "name"; list
     * positions index straight into it.
     */
    private ArrayList<HashMap<String, Object>> blocks = new ArrayList<>();
    private SharedPreferences appPrefs;

    /**
     * Reads the saved blocks and streets and, when no choice is saved yet, saves all of them, so
     * an announcement to residents goes to every street until the user picks some.
     */
    public void initFromContext(Context context) {
        appPrefs = context.getSharedPreferences("iNeighbourAppPref", 0);
        ArrayList<HashMap<String, Object>> saved = new AccountSettingManager(context).getBlockList(context);
        blocks = saved != null ? saved : new ArrayList<HashMap<String, Object>>();
        if (appPrefs.getString("arrStreetLevels", "").isEmpty()) {
            ArrayList<Integer> all = new ArrayList<>();
            // With no blocks this list stays empty, so saveSelection stores "" and the key remains
            // unset.
            for (int i = 0; i < blocks.size(); i++) all.add(i);
            saveSelection(all);
        }
    }

    /**
     * Builds one JSON entry per position, in the order given. For example, positions [0, 2] over
     * three blocks give two entries, one for the first block and one for the third, each with
     * LEVEL null.
     */
    private void saveSelection(ArrayList<Integer> positions) {
        JSONArray selection = new JSONArray();
        try {
            for (int i : positions) {
                HashMap<String, Object> block = blocks.get(i);
                selection.put(new JSONObject().put("id", block.get("blockStreetId")).put("type", block.get("type"))
                        .put("name", block.get("name")).put("LEVEL", JSONObject.NULL));
            }
        } catch (Exception e) {
            // A failure ends the loop early, so only the entries built before it get saved.
            e.printStackTrace();
        }
        // An empty choice is stored as "" rather than "[]". initFromContext reads "" as no choice
        // and fills it with every block again.
        appPrefs.edit().putString("arrStreetLevels", positions.isEmpty() ? "" : selection.toString()).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_announcement_select_residents, container, false);
        // Runs on every view creation, so the list shows the blocks saved since the last visit.
        initFromContext(getActivity().getApplicationContext());
        ((TextView) view.findViewById(R.id.tv_host_name)).setText(R.string.txt_block_street);

        final ListView listView = (ListView) view.findViewById(R.id.lv_block_street);
        ArrayList<String> names = new ArrayList<>();
        for (HashMap<String, Object> block : blocks) names.add(String.valueOf(block.get("name")));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        String savedJson = appPrefs.getString("arrStreetLevels", "");
        try {
            // An empty saved value parses as an empty array and leaves every row unchecked.
            JSONArray saved = new JSONArray(savedJson.isEmpty() ? "[]" : savedJson);
            for (int j = 0; j < saved.length(); j++) {
                for (int i = 0; i < blocks.size(); i++) {
                    // Ids are compared as text, so a numeric id and its string form match. A saved
                    // entry whose block no longer exists checks nothing.
                    if (saved.getJSONObject(j).getString("id").equals(String.valueOf(blocks.get(i).get("blockStreetId")))) {
                        listView.setItemChecked(i, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Integer> positions = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < blocks.size(); i++) {
                    if (checked.get(i)) positions.add(i);
                }
                // When there is at least one block, OK with nothing checked is refused with a
                // toast and the screen stays open. When there are no blocks, the empty choice is
                // saved.
                if (positions.isEmpty() && !blocks.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.txt_please_select_block_street, Toast.LENGTH_SHORT).show();
                    return;
                }
                saveSelection(positions);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.img_navigate_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves without saving: the checked rows are dropped and the stored choice
                // is unchanged.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
