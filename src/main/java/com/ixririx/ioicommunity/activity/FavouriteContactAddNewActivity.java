/*
 * Starts adding a favourite, picking the first screen from the integer actionCode extra. 100 shows
 * the contact form and 200 the visitor listing form. 300 picks a device contact and opens the
 * contact form prefilled with it, and any other value shows nothing. Picking goes through a
 * READ_CONTACTS check under request code 2, the system contact picker under request code 300, and
 * two contacts-provider queries in onActivityResult. A denied permission or a cancelled pick
 * finishes the activity.
 */
package com.ixririx.ioicommunity.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.favourite.FavouriteContactAddNewFragment;
import app.visitor.favourite.FavouriteVisitorListingAddNewFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

public class FavouriteContactAddNewActivity extends AppCompatActivity {

    /**
     * Passed to both permission request calls under code 2, which onRequestPermissionsResult
     * matches.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Created when the activity object is constructed, before onCreate, and shared by
     * setupFragment and onActivityResult.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();

    private void setupFragment() {
        Intent getIntent = getIntent();
        // A missing extra yields 0, which matches no case.
        int actionCode = getIntent.getIntExtra("actionCode", 0);

        switch (actionCode){
            case 100:
                FavouriteContactAddNewFragment favouriteContactAddNewFragment = new FavouriteContactAddNewFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container_add_fav_contact, favouriteContactAddNewFragment);
                fragmentTransaction.commit();
                break;
            case 200:
                FavouriteVisitorListingAddNewFragment favouriteVisitorListingAddNewFragment = new FavouriteVisitorListingAddNewFragment();
                FragmentTransaction fragmentTransaction1 = fragmentManager.beginTransaction();
                fragmentTransaction1.replace(R.id.frame_container_add_fav_contact, favouriteVisitorListingAddNewFragment);
                fragmentTransaction1.commit();
                break;
            case 300:
                pickContact();
                break;
        }
    }

    public void pickContact(){
        int permissionIsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        // If permission is already granted, the picker opens directly. Otherwise an explanation
        // dialog is shown when the platform asks for a rationale, and the request comes from its
        // OK button; without a rationale the request is made at once.
        if(permissionIsGranted != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                TextView customTitle = new TextView(this);
                customTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                customTitle.setTypeface(null, Typeface.BOLD);
                customTitle.setTextSize(18);
                customTitle.setPadding(60,50,0,0);
                builder.setCustomTitle(customTitle);
                builder.setMessage(Html.fromHtml("<b>Access device contacts</b><br/>Acme Residences needs access to read device contacts. You can always change this later from settings."));
                // Not cancelable, so OK is the only way out and it always leads to the permission
                // request.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(FavouriteContactAddNewActivity.this,
                                permissions,
                                2);
                    }
                });

                builder.show();
            } else {
                ActivityCompat.requestPermissions(this, permissions, 2);
            }
        } else {
            CommonUtilities.isMenuOpen = true;
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 300);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the picker's code 300 is handled here; any result other than RESULT_OK ends the
        // activity.
        if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                Uri contactData = intent.getData();
                // Queries every column of the picked contact; if no row comes back, name and
                // number stay empty strings.
                Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                String contactName = "";
                String contactMobileNumber = "";
                if (cursor.moveToFirst()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // HAS_PHONE_NUMBER is read as text and parsed, and only the value 1 triggers
                    // the phone query.
                    int num = Integer.valueOf(hasNumber);
                    if (num == 1) {
                        // Phone rows are filtered by the contact's _ID. The loop overwrites on
                        // each row, so with numbers A then B the form receives B.
                        Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                        while (numbers.moveToNext()) {
                            contactMobileNumber = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                    }
                }

                // Name and number go to a new contact form under contactName and
                // contactMobileNumber, replacing whatever the container held.
                Bundle bundle = new Bundle();
                bundle.putString("contactName", contactName);
                bundle.putString("contactMobileNumber", contactMobileNumber);

                FavouriteContactAddNewFragment favouriteContactAddNewFragment = new FavouriteContactAddNewFragment();
                favouriteContactAddNewFragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container_add_fav_contact, favouriteContactAddNewFragment);
                fragmentTransaction.commit();
            } else {
                FavouriteContactAddNewActivity.this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_contact_add_new);

        setupFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 is the only request this activity makes; other codes are ignored.
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Granted: opens the picker with code 300, like the granted branch of
                    // pickContact.
                    startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 300);
                } else{
                    // Denied or cancelled closes the activity.
                    finish();
                }
                break;
        }
    }
}
