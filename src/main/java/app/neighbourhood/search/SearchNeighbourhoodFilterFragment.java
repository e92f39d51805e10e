/*
 * Shows a filter form with a neighbourhood-type spinner and a country spinner, then opens a new
 * SearchNeighbourhoodFragment that carries the chosen values. onCreate reads the previous filter
 * from the arguments. initViews fills both spinners and preselects those values. In each spinner
 * the entry at position 0 is hidden from the dropdown. The type listener turns the selected
 * position into a code in neighbourhoodType. Select checks the form, then pops the back stack to
 * below the previous screen and replaces the container with the new search screen.
 */
package app.neighbourhood.search;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.utils.network.MultipartParams;
import c.j.a.model.KeyValue;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchNeighbourhoodFilterFragment extends Fragment {

    private TextView hostNameView;
    private ImageButton backButton;
    private Spinner neighbourhoodTypeSpinner, countrySpinner;
    private Button selectButton;

    //Submitted Form
    private String neighbourhoodType = "", country;

    private String selectedTypeLabel;

    // Created on construction; the instance is not kept
    {
        new MultipartParams();
    }
    /**
     * Indexed to match the spinner positions: 0 is the hint, 1 is ALL, 2 is HIGHRISE and 3 is
     * LANDED.
     */
    private String[] typeLabels = null;
    SessionManager session;
    /**
     * Overwritten from the arguments in onCreate; Bundle.getString returns null for a missing key,
     * which is why the populate methods check for null.
     */
    private String initialType = "", initialCountry = "";

    // Previous Screen
    private void returnToPreviousScreen() {
        // With more than one entry, it takes the name of the second entry from the top and pops
        // inclusively. For example, with entries X, Y and Z it pops to Y inclusive, leaving X.
        // With zero or one entry nothing is popped.
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        if (fManager.getBackStackEntryCount() > 1) {
            String tag = fManager.getBackStackEntryAt(fManager.getBackStackEntryCount() - 2).getName();
            fManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void bindListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only the top entry, unlike the select path, which also removes the screen
                // before this one.
                FragmentManager fManager = getActivity().getSupportFragmentManager();
                fManager.popBackStack();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean cancel = false;
                View focusView = null;

                // Position 0 is the hidden hint, so it means no type has been chosen.
                int neighType = neighbourhoodTypeSpinner.getSelectedItemPosition();
                // The displayed text of the selected entry; if the user never changes it, the
                // spinner stays on position 0 and this is "Malaysia".
                country = countrySpinner.getSelectedItem().toString();

                // The type is checked first, so when both fields are missing, focus goes to the
                // type spinner.
                if(neighType ==  0)
                {
                    cancel = true;
                    focusView = neighbourhoodTypeSpinner;
                }
                else if(country.equals("")) {
                    cancel = true;
                    focusView = countrySpinner;
                }

                if(cancel)
                {
                    // There was an error; focus the first
                    // form field with an error.
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Fragment details = new SearchNeighbourhoodFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Called before the replace transaction is committed, so the pop is queued
                    // ahead of it.
                    returnToPreviousScreen();
                    Bundle bundle = new Bundle();
                    // Sends the type code, not the label, together with the country's display
                    // string.
                    bundle.putString("neighbourhood_type", neighbourhoodType);
                    bundle.putString("country", country);
                    bundle.putString("FRAGMENT_FROM","SearchNeighbourhoodFilterFragment");
                    details.setArguments(bundle);
                    FragmentTransaction ft = fm.beginTransaction();

                    // Replaces whatever is left in the container and records the entry under this
                    // class's name, the name that returnToPreviousScreen looks up.
                    ft.replace(R.id.frame_container, details);
                    ft.addToBackStack("SearchNeighbourhoodFilterFragment");
                    ft.commit();
                }



            }
        });

    }

    /**
     * Builds the country list with the fixed "Malaysia" entry first, followed by the key of each
     * entry from getCountries in the order returned.
     */
    public void populateCountrySpinner() {

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        List<KeyValue> countries = dbHelper.getCountries();
        List<String> list = new ArrayList<String>();
        // Sits at position 0, which the dropdown hides but which remains the spinner's initial
        // selection.
        list.add("Malaysia");

        for (KeyValue country : countries) {

            String countryNames = country.getValue();
            String countryId = country.getKey();

            if(countryNames.trim().equals(""))
            {
                list.add(countryId);
            }
            else
                list.add(countryId);

        }

        // Only restyles the selected view's text to common_font_size in pixels, and skips the step
        // when no view is passed.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                TextView view1 = (TextView)view;
                float fontsize = getResources().getDimension(R.dimen.common_font_size);
                if (view1 != null) {
                    view1.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsize);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item2, list) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                // Position 0 gets a zero-height, GONE TextView so the hint never appears in the
                // dropdown. Because convertView is passed to super as null, that hidden view is
                // never reused for a real row.
                if (position == 0) {
                    // Hide the hint item
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                }
                else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        // Specify the layout to use when the list of choices appears
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        countrySpinner.setAdapter(dataAdapter);

        // Preselects the entry whose display string equals initialCountry, so the previous filter
        // reappears.
        if(initialCountry!=null && !initialCountry.equalsIgnoreCase(""))
        {
            int spinnerPosition = dataAdapter.getPosition(initialCountry);
            countrySpinner.setSelection(spinnerPosition);
        }
    }

    public void populateTypeSpinner() {

        // Label
        typeLabels = new String[4];
        // The labels come from string resources, while the codes sent onward come from the
        // listener below.
        typeLabels[0] = getResources().getString(R.string.txt_please_select);
        typeLabels[1] = getResources().getString(R.string.txt_all);
        typeLabels[2] = getResources().getString(R.string.txt_high_rise);
        typeLabels[3] = getResources().getString(R.string.txt_landed);

        neighbourhoodTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Identify the selected neighbourhood type
                if(position == 1){
                    neighbourhoodType = "ALL";
                }
                else if(position == 2){
                    neighbourhoodType = "HIGHRISE";
                }
                else if(position == 3){
                    neighbourhoodType = "LANDED";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_front_change, typeLabels) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    // Hide the hint item
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                }
                else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        // Specify the layout to use when the list of choices appears
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        neighbourhoodTypeSpinner.setAdapter(dataAdapter);

        // Maps the code back to its label and the label to its position. For example, initialType
        // "HIGHRISE" gives typeLabels[2], getPosition returns 2, and setSelection(2) selects it.
        if(initialType!=null && !initialType.equalsIgnoreCase(""))
        {
            // Identify the selected property type
            if(initialType.equals("ALL")){
                selectedTypeLabel = typeLabels[1];
            }
            else if(initialType.equals("HIGHRISE")){
                selectedTypeLabel = typeLabels[2];
            }
            else if(initialType.equals("LANDED")){
                selectedTypeLabel = typeLabels[3];
            }
            int spinnerPosition = dataAdapter.getPosition(selectedTypeLabel);
            neighbourhoodTypeSpinner.setSelection(spinnerPosition);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_neighbourhood_filter, container, false);

        initViews(rootView);
        bindListeners();

        return rootView;
    }

    public void initViews(View rootView) {

        // Must run after onCreate, because both populate methods read initialType and
        // initialCountry.
        hostNameView = (TextView)rootView.findViewById(R.id.tv_host_name);
        backButton = (ImageButton)rootView.findViewById(R.id.img_navigate_back);
        neighbourhoodTypeSpinner = (Spinner)rootView.findViewById(R.id.spin_neighbourhood_type);
        countrySpinner = (Spinner)rootView.findViewById(R.id.spin_country);
        selectButton = (Button)rootView.findViewById(R.id.btn_select);

        hostNameView.setText(getResources().getString(R.string.txt_filter));

        // Each spinner gets its listener before its adapter.
        populateTypeSpinner();
        populateCountrySpinner();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments carry the previous filter under neighbourhood_type and country, so the
        // form reopens with those values.
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity());
        if(session.isLoggedIn())
        {
            session.checkLogin();
            HashMap<String, String> userDetails = session.getUserDetails();

            String company_id = userDetails.get("companyid");
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            String from = bundle.getString("FRAGMENT_FROM");
            initialType = bundle.getString("neighbourhood_type");
            initialCountry = bundle.getString("country");

            String fragment = bundle.getString("fragment_before");
        }
        Log.d("SearchNeighbourhoodFilterFragment", "bundle: " + bundle);
    }
}
