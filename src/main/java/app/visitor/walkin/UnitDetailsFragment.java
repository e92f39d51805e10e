/*
 * Shows the residents and contacts of one unit and lets the user phone them. onCreate reads the
 * fragment arguments and loads the block list. onCreateView then binds the views and calls
 * populateResidents, which picks the unit out of that list by blockPosition and streetPosition and
 * hands the resulting rows to ResidentAdapter. Tapping a row's call icon goes through callNumber,
 * which saves the number in pendingPhone and either opens a dialer chooser or starts the
 * runtime-permission flow. onRequestPermissionsResult (request code 100) and onActivityResult
 * (request code 101, the return from app settings) later reuse pendingPhone to place the call.
 */
package app.visitor.walkin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitDetailsFragment extends Fragment {

    SessionManager userSession;
    private ListView unitListView;
    /**
     * blocks is filled in onCreate from AccountSettingManager; units is replaced in
     * populateResidents with the "unitList" of the chosen block.
     */
    private ArrayList<HashMap<String, Object>> blocks, units;
    /**
     * These start as empty strings, so the string comparisons in initViews and populateResidents
     * run against "" when no argument bundle is supplied; status "A" decides whether contacts
     * after the first are listed.
     */
    private String fragmentSource, status, unitName;
    /**
     * blockPosition indexes blocks and streetPosition indexes the chosen block's units; the
     * default of 0 picks the first entry of each.
     */
    private int streetPosition, blockPosition;
    private TextView hostNameView;
    private ImageButton backButton;
    private LinearLayout unitsLayout, contactsLayout, messageLayout;
    private ResidentAdapter residentAdapter;
    /**
     * Rows built by populateResidents and shown by ResidentAdapter; each map uses the keys
     * residentName, residentRelation (first contact only) and residentMobile.
     */
    ArrayList<HashMap<String, Object>> residents;

    /*Permission*/
    private SharedPreferences permissionPrefs;
    /**
     * Index 0 (CALL_PHONE) and index 1 (READ_PHONE_STATE) must both be granted before callNumber
     * opens the chooser; the name at index 0 is also the preference key marking that the user has
     * already been asked.
     */
    String[] callPermissions = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    /**
     * Holds the number of the most recent call attempt, so the permission callback and the return
     * from app settings can still place that call after access is granted.
     */
    private String pendingPhone = "";

    /**
     * Gives every collection and string a non-null starting value before any arguments are read in
     * onCreate.
     */
    public UnitDetailsFragment() {
        new com.loopj.android.http.RequestParams();
        residents = new ArrayList<>();
        blocks = new ArrayList<>();
        units = new ArrayList<>();
        fragmentSource = "";
        unitName = "";
        status = "";
        streetPosition = 0;
        blockPosition = 0;
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unit_details, container, false);

        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
                    permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // initViews must run first because setupListeners and populateResidents both use the view
        // fields it assigns.
        initViews(view);
        setupListeners();
        populateResidents();
        return view;
    }

    public void initViews(View view) {
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        unitsLayout = (LinearLayout) view.findViewById(R.id.ll_units);
        unitListView = (ListView) view.findViewById(R.id.lv_units);
        messageLayout = (LinearLayout) view.findViewById(R.id.linear_msg);
        LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.ll_contact_parent);
        unitListView.setEmptyView(contactsLayout);

        // The unit name is written into the header only when the fragment was opened from
        // DirectoryStreetBlockFragment; for any other source the layout's own text stays.
        if (fragmentSource.equalsIgnoreCase("DirectoryStreetBlockFragment")) {
            this.hostNameView.setText(unitName);  //set text
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is Context.MODE_PRIVATE; the "permissionStatus" file holds the asked-before flag
        // that callNumber reads and writes.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", 0);

        userSession = new SessionManager(getActivity());

        if (userSession.isLoggedIn()) {
            userSession.refreshSession();
            HashMap<String, String> user = userSession.getUserDetails();
            String companyid = user.get("companyid");
            String userid = user.get("userid");
        }

        Bundle bundle = this.getArguments();
        // Without arguments, the defaults from the constructor stay in place, so both positions
        // remain 0 and the first block and unit are shown.
        if (bundle != null) {
            fragmentSource = bundle.getString("FRAGMENT_FROM");
            String propertyId = bundle.getString("propertyid");
            String homeTel = bundle.getString("homeTel");
            status = bundle.getString("status");
            unitName = bundle.getString("unit");
            String name = bundle.getString("name");
            streetPosition = bundle.getInt("streetPosition");
            blockPosition = bundle.getInt("blockPosition");

            Log.d("UnitDetailsFragment", "bundle: " + bundle);
        }

        AccountSettingManager manager = new AccountSettingManager(getActivity().getApplicationContext());
        // blocks has to be loaded here, because the fragment lifecycle runs onCreate before
        // onCreateView, and populateResidents indexes this list.
        this.blocks = manager.getBlockList(getActivity());
    }

    /**
     * Walks blocks[blockPosition]["unitList"][streetPosition]["ResidentsList"] and reads only the
     * first entry of that list, which holds a residentList and a contactList. The contact list
     * drives the loop. Contact 0 is paired with residentList[0] for its relation and is kept when
     * shareContact is missing or equals "Y". Later contacts are kept only when status is "A", and
     * they carry no relation. For example, with three contacts, the first having shareContact "N",
     * and status "A", only contacts 1 and 2 become rows.
     */
    public void populateResidents() {
        this.units = (ArrayList<HashMap<String, Object>>) blocks.get(blockPosition).get("unitList");

        ArrayList<HashMap<String, Object>> residentHashMap = (ArrayList<HashMap<String, Object>>) units.get(streetPosition).get("ResidentsList");

        // A unit without a ResidentsList hides the list and shows the message layout instead.
        if (residentHashMap == null) {
            unitListView.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
        } else {
            HashMap<String, Object> temp = (HashMap<String, Object>) residentHashMap.get(0);

            ArrayList<HashMap<String, String>> residentsList = (ArrayList<HashMap<String, String>>) temp.get("residentList");
            ArrayList<HashMap<String, String>> residentsContactList = (ArrayList<HashMap<String, String>>) temp.get("contactList");

            for (int i = 0; i < residentsContactList.size(); i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();

                // Only the first contact is given a relation, and it is read from the entry at the
                // same index in residentList.
                if (i == 0) {
                    String name = residentsContactList.get(i).get("contactName");
                    String relationevalue = residentsList.get(i).get("residentRelation");
                    String mobile = residentsContactList.get(i).get("mobile");
                    String shareContact = residentsContactList.get(i).get("shareContact");

                    map.put("residentName", name);
                    map.put("residentRelation", relationevalue);
                    map.put("residentMobile", mobile);

                    // A null shareContact counts as shared; any value other than "Y" excludes the
                    // first contact.
                    if (shareContact != null) {
                        if (shareContact.equals("Y")) {
                            residents.add(map);
                        }
                    } else {
                        residents.add(map);
                    }
                } else {
                    // Status is compared case-sensitively here, so "a" leaves out every contact
                    // after the first.
                    if (status.equals("A")) {
                        String name = residentsContactList.get(i).get("contactName");
                        String mobile = residentsContactList.get(i).get("mobile");

                        map.put("residentName", name);
                        map.put("residentMobile", mobile);
                        residents.add(map);
                    }
                }
            }
        }

        try {
            // If the filters above removed every contact, for example status not "A" and the first
            // contact unshared, the list is hidden and the message shown just as for a unit with
            // no residents.
            if (!residents.isEmpty()) {
                unitsLayout.setVisibility(View.VISIBLE);
                // The empty from and to arrays leave SimpleAdapter nothing to bind on its own;
                // ResidentAdapter.getView does all of the row binding.
                String[] from = {};
                int[] to = {};

                residentAdapter = new ResidentAdapter(getActivity(), residents, R.layout.list_single_unit_detail, from, to);
                residentAdapter.notifyDataSetChanged();
                unitListView.setAdapter(residentAdapter);
                unitListView.setTextFilterEnabled(true);
            } else {
                unitListView.setVisibility(View.GONE);
                messageLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("UnitDetailsFragment", "Error :" + e.getMessage());
        }
    }

    public void setupListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the previous screen by popping this fragment's transaction off the
                // activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * SimpleAdapter subclass that keeps the residents list as its data and fills each row itself
     * in getView.
     */
    public class ResidentAdapter extends SimpleAdapter {
        private Context context;

        public LayoutInflater inflater = null;
        private ArrayList<HashMap<String, Object>> residentData = new ArrayList<HashMap<String, Object>>();
        /**
         * Holds the mobile number of the row most recently bound or clicked; the click handler
         * reloads it from the item, so each row dials its own number.
         */
        private String lastMobile;

        public ResidentAdapter(Context context, List<? extends Map<String, ?>> data,
                              int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            new ArrayList<HashMap<String, Object>>();
            lastMobile = "";
            this.context = context;

            // The cast relies on the caller passing an ArrayList, which populateResidents does
            // with residents.
            this.residentData = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("UnitDetailsFragment", "detailist: " + residentData);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            try {
                ResidentViewHolder viewHolder;
                // Standard view-holder recycling: new rows are inflated and their child views
                // cached in a tag, while recycled rows reuse the cached holder.
                if (convertView == null) {
                    vi = inflater.inflate(R.layout.list_single_unit_detail, null);
                    viewHolder = new ResidentViewHolder();
                    viewHolder.nameView = (TextView) vi.findViewById(R.id.tv_resident_name);
                    viewHolder.roleView = (TextView) vi.findViewById(R.id.tv_role);
                    viewHolder.callButton = (ImageView) vi.findViewById(R.id.img_call);
                    viewHolder.telView = (TextView) vi.findViewById(R.id.tv_tel);

                    vi.setTag(viewHolder);
                } else {
                    viewHolder = (ResidentViewHolder) vi.getTag();
                }

                HashMap<String, Object> resident;
                resident = (HashMap<String, Object>) getItem(position);

                String name = (String) resident.get("residentName");
                String relationevalue = (String) resident.get("residentRelation");

                // A call icon with a click listener is set up only for rows whose residentMobile
                // is neither null nor empty.
                if (resident.get("residentMobile") != null && !resident.get("residentMobile").equals("")) {
                    lastMobile = (String) resident.get("residentMobile");

                    viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The item is looked up again at click time by the captured position,
                            // so the call goes to this row's number rather than to whatever
                            // lastMobile held last.
                            HashMap<String, Object> resident = (HashMap<String, Object>) getItem(position);
                            lastMobile = (String) resident.get("residentMobile");

                            callNumber(lastMobile);
                        }
                    });

                    // The number is written into the tel view, but the view stays hidden; only the
                    // call icon is shown.
                    viewHolder.telView.setVisibility(View.GONE);
                    viewHolder.telView.setText(lastMobile);
                    viewHolder.callButton.setVisibility(View.VISIBLE);
                }

                viewHolder.nameView.setText(name);

                // MASTERTENANT and OWNER, matched ignoring case, map to string resources and make
                // the role view visible; any other relation is shown capitalised, with the
                // visibility left as the layout or the recycled row had it.
                if (relationevalue.equalsIgnoreCase("MASTERTENANT")) {
                    viewHolder.roleView.setText(getResources().getString(R.string.txt_master_tenant));
                    viewHolder.roleView.setVisibility(View.VISIBLE);
                } else if (relationevalue.equalsIgnoreCase("OWNER")) {
                    viewHolder.roleView.setText(getResources().getString(R.string.txt_role_unit_owner));
                    viewHolder.roleView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.roleView.setText(CommonUtilities.capitalizeFirst(relationevalue));
                }
            } catch (Exception e) {
                Log.e("CustomDirectoryAdapterNew", "Error :" + e.getMessage());
            }
            return vi;
        }

        private class ResidentViewHolder {
            TextView nameView;
            TextView roleView;
            TextView telView;
            ImageView callButton;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which the platform sends when the request is interrupted,
        // leaves this false, so it is handled as a denial.
        boolean permissionGranted = false;

        switch (requestCode) {
            case 100: {
                // Every result must be granted; the loop stops at the first denial, so {GRANTED,
                // DENIED} gives false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) permissionGranted = true;
                    else {
                        permissionGranted = false;
                        break;
                    }
                }

                if (permissionGranted) {
                    startCallChooser(pendingPhone);
                } else {  //if user has denied the permission
                    // If neither permission would show a rationale, the user has blocked further
                    // prompts, and only a toast is shown; otherwise a dialog offers to ask again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                        title.setTextSize(18f);
                        title.setPadding(60, 50, 0, 0);
                        alertBuilder.setCustomTitle(title);
                        alertBuilder.setMessage("Allow Maple Grove make call and get contacts.");
                        alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // This retry asks only for CALL_PHONE, so its result holds a
                                // single entry and a grant there alone is enough to start the
                                // call.
                                requestPermissions(
                                        new String[]{Manifest.permission.CALL_PHONE}, 100);
                            }
                        });
                        alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertBuilder.show();
                    }
                }
            }
        }
    }

    /**
     * Saves the number first so the asynchronous permission callbacks can use it. With both
     * permissions granted, it opens the chooser at once. If a rationale should be shown, it
     * explains and then requests both permissions. Otherwise the asked-before flag decides: if
     * set, a dialog sends the user to app settings; if not, the system prompt is shown directly.
     * For example, on the first tap ever there is no rationale and no flag, so the system prompt
     * appears and the flag becomes true. After a permanent denial the flag is already set, so the
     * settings dialog appears instead.
     */
    public void callNumber(String number) {
        pendingPhone = number;
        String phoneNumber = "tel:" + number;
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));

        int hasCallPhonePermission = ContextCompat.checkSelfPermission(getActivity(), callPermissions[0]);
        int hasPhoneStatePermission = ContextCompat.checkSelfPermission(getActivity(), callPermissions[1]);
        if (hasCallPhonePermission == PackageManager.PERMISSION_GRANTED && hasPhoneStatePermission == PackageManager.PERMISSION_GRANTED) {
            String title = getActivity().getResources().getString(R.string.txt_action_no_app);
            Intent chooser = Intent.createChooser(callIntent, title);
            startActivity(chooser);
            // startCallChooser sets the same CommonUtilities flag, so every path that launches the
            // chooser sets it.
            CommonUtilities.isAdvertisementEnabled = true;
        } else {
            // Either permission needing a rationale is enough to show the explanation dialog
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), callPermissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), callPermissions[1])) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18f);
                title.setPadding(60, 50, 0, 0);
                alertBuilder.setCustomTitle(title);
                alertBuilder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Maple Grove make call and get contacts."));
                alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request code 100 routes the answer to onRequestPermissionsResult.
                        requestPermissions(callPermissions, 100);
                    }
                });
                alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else {  //if we have already asked user before open App settings
                // The flag is stored under the CALL_PHONE permission name by the write at the end
                // of this else branch.
                if (permissionPrefs.getBoolean(callPermissions[0], false)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18f);
                    title.setPadding(60, 50, 0, 0);
                    alertBuilder.setCustomTitle(title);
                    alertBuilder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Maple Grove make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    alertBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Request code 101 is what onActivityResult checks when the user comes
                            // back from the settings screen.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertBuilder.show();
                } else {
                    //just request the permission
                    requestPermissions(callPermissions, 100);
                }
            }
            //record that the permission has been asked for
            SharedPreferences.Editor editor = permissionPrefs.edit();
            // This runs on every path where the permissions are missing, after the dialog or
            // request has been started, so only the very first attempt can reach the direct
            // request; commit writes synchronously.
            editor.putBoolean(callPermissions[0], true);
            editor.commit();
        }
    }

    /**
     * Builds the same tel: chooser as the granted branch of callNumber but checks no permission
     * itself; it is called only after a grant has been seen.
     */
    private void startCallChooser(String phone) {
        String phoneNumber = "tel:" + phone;
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
        String title = getActivity().getResources().getString(R.string.txt_action_no_app);
        Intent chooser = Intent.createChooser(callIntent, title);
        startActivity(chooser);
        CommonUtilities.isAdvertisementEnabled = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from the app-settings screen is handled, and only CALL_PHONE is checked
        // here, whereas callNumber needs both permissions before it dials.
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), callPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                startCallChooser(pendingPhone);
            }
        }
    }

}
