/*
 * Lets the user photograph an identity document and mark two crop regions on it. The corner
 * coordinates of each region are stored in preferences files chosen by the document type passed in
 * the intent. onCreate wires the views and listeners, reads the type and starts the camera at
 * once; onActivityResult loads the saved photo, downsamples it by screen density, turns it 90
 * degrees and shows it in the crop view. The submit button runs two steps keyed on its own label:
 * the first saves the outer crop and replaces the image with the cropped result, the second saves
 * a crop inside that result, marks the setting updated with a timestamp and shows a dialog that
 * closes the screen.
 */
package com.ixririx.ioicommunity.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OCRCropActivity extends AppCompatActivity {
    //- Var :  for shared pref
    private SharedPreferences prefs;

    /**
     * Holds the photo for both crop steps; after the first step its image is replaced by the
     * cropped bitmap, so second-step crop points are relative to that cropped image.
     */
    CropImageView cropImageView;

    private Button recaptureButton;
    private Button submitButton;
    /**
     * Document type from the intent extra selectIDType; only LICENSE, IC and PASSPORT select a
     * preferences file in the submit handler.
     */
    private String idType;

    private AccountSettingManager imageStore;
    private AlertDialog alertDialog;
    /**
     * Timestamp in yyyyMMddHHmmss form that names the capture file; launchCamera sets it and
     * onActivityResult searches for img_<photoTime>.jpg, so it must not change between the two
     * calls.
     */
    private String photoTime = "";
    TextView locationText;
    /**
     * croppedBitmap stays null until the first submit step, and onActivityResult uses that to tell
     * a first capture from a recapture.
     */
    Bitmap rotatedBitmap,originalBitmap,exifBitmap,croppedBitmap,headCroppedBitmap;

    public OCRCropActivity() {
    }

    /**
     * Shows a non-cancelable confirmation whose only exit is the OK button, which dismisses the
     * dialog and finishes the activity; if filling the icon or texts throws, the error is logged
     * and the dialog still appears with the layout's defaults.
     */
    @SuppressLint("InflateParams")
    private void showSavedDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button actionButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msgTextView = (TextView) dialogView.findViewById(R.id.tv_msg);
        try {
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            msgTextView.setText(this.getResources().getString(R.string.txt_configuration_setting_saved));
            actionButton.setText(this.getResources().getString(R.string.txt_action_ok));
        } catch (Exception e) {
            Log.e("OCRCropActivity", "" + e.getMessage());
        }


        alertDialog = builder.create();
        // The transparent window background lets only the inflated layout's own drawing show,
        // without the default dialog frame behind it.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                finish();
            }
        });

    }

    /**
     * this is for binding all views
     */
    private void bindViews() {
        ImageView photoTakenImageView;
        photoTakenImageView = (ImageView) findViewById(R.id.iv_photo);

        recaptureButton = (Button) findViewById(R.id.btn_recapture);
        submitButton = (Button) findViewById(R.id.btn_submit);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        locationText=(TextView)findViewById(R.id.tv_location);
    }

    /**
     * this is for reading intent extras passed from other activity
     */
    private void readIntentExtras() {
        @SuppressLint("IntentReset") Intent i = getIntent();
        if (i != null) {
            try {
                // If the intent carries no extras, getExtras returns null, the call throws inside
                // the try, and idType stays null.
                idType = i.getExtras().getString("selectIDType");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * this is for setting click listeners
     */
    private void setClickListeners() {
        // Recapturing reuses launchCamera, so the new photo passes through onActivityResult just
        // as the first one did.
        recaptureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                launchCamera();       //call launcher camera method here
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label doubles as the step marker: this branch runs while it reads the next
                // text, and switching it to the submit text at the end routes the following press
                // to the second branch.
                if(submitButton.getText().toString().trim().equals(getString(R.string.txt_next)))
                {
                    //=== Save the cropping area coordinates to Shared Prefs STARTS ===//
                    if(idType.equals("LICENSE"))
                    {
                        // getCropPoints gives the four corners as x,y pairs in the coordinates of
                        // the bitmap shown, so i[0],i[1] are the first corner and i[6],i[7] the
                        // fourth; a type other than the three handled saves nothing but still
                        // advances the step.
                        float[] i = cropImageView.getCropPoints();

                        float ix1 = i[0];
                        float iy1 = i[1];
                        float ix2 = i[2];
                        float iy2 = i[3];
                        float ix3 = i[4];
                        float iy3 = i[5];
                        float ix4 = i[6];
                        float iy4 = i[7];

                        // Replacing the shown image with this crop means the second step selects a
                        // region inside it.
                        croppedBitmap =  cropImageView.getCroppedImage();
                        cropImageView.setImageBitmap(croppedBitmap);
                        SharedPreferences preferences = getSharedPreferences("sharedPrefLicense", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Keys are the base name plus an index 1 to 7 in corner order x1,y1,x2,y2
                        // and so on: for example image_license3 holds the y of the second corner
                        // and image_license6 the x of the fourth.
                        editor.putFloat("image_license", ix1);
                        editor.putFloat("image_license1", iy1);
                        editor.putFloat("image_license2", ix2);
                        editor.putFloat("image_license3", iy2);
                        editor.putFloat("image_license4", ix3);
                        editor.putFloat("image_license5", iy3);
                        editor.putFloat("image_license6", ix4);
                        editor.putFloat("image_license7", iy4);
                        // commit writes synchronously, so the values are stored before the label
                        // changes and the next step begins.
                        editor.commit();

                    }
                    else if(idType.equals("IC"))
                    {
                        // Same corner layout as the licence branch, written to sharedPrefIc under
                        // image_ic keys.
                        float[] i = cropImageView.getCropPoints();

                        float ix1 = i[0];
                        float iy1 = i[1];
                        float ix2 = i[2];
                        float iy2 = i[3];
                        float ix3 = i[4];
                        float iy3 = i[5];
                        float ix4 = i[6];
                        float iy4 = i[7];
                        croppedBitmap =   cropImageView.getCroppedImage();
                        cropImageView.setImageBitmap(croppedBitmap);
                        SharedPreferences preferences = getSharedPreferences("sharedPrefIc", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putFloat("image_ic", ix1);
                        editor.putFloat("image_ic1", iy1);
                        editor.putFloat("image_ic2", ix2);
                        editor.putFloat("image_ic3", iy2);
                        editor.putFloat("image_ic4", ix3);
                        editor.putFloat("image_ic5", iy3);
                        editor.putFloat("image_ic6", ix4);
                        editor.putFloat("image_ic7", iy4);
                        editor.commit();

                    }
                    else   if(idType.equals("PASSPORT"))
                    {
                        // Same corner layout again, written to sharedPrefPassport under
                        // image_passport keys.
                        float[] i = cropImageView.getCropPoints();

                        float ix1 = i[0];
                        float iy1 = i[1];
                        float ix2 = i[2];
                        float iy2 = i[3];
                        float ix3 = i[4];
                        float iy3 = i[5];
                        float ix4 = i[6];
                        float iy4 = i[7];
                        croppedBitmap =    cropImageView.getCroppedImage();
                        cropImageView.setImageBitmap(croppedBitmap);
                        SharedPreferences preferences = getSharedPreferences("sharedPrefPassport", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putFloat("image_passport", ix1);
                        editor.putFloat("image_passport1", iy1);
                        editor.putFloat("image_passport2", ix2);
                        editor.putFloat("image_passport3", iy2);
                        editor.putFloat("image_passport4", ix3);
                        editor.putFloat("image_passport5", iy3);
                        editor.putFloat("image_passport6", ix4);
                        editor.putFloat("image_passport7", iy4);
                        editor.commit();
                    }
                    // From here the button and hint describe the second step.
                    submitButton.setText(R.string.txt_submit);
                    locationText.setText(R.string.txt_drag_and_drop_for_cropping2);
                    if (null == imageStore)
                        imageStore = new AccountSettingManager(getApplicationContext());
                }
                else if(submitButton.getText().equals(getString(R.string.txt_submit)))
                {
                    if(idType.equals("LICENSE"))
                    {
                        float[] i = cropImageView.getCropPoints();

                        float ix1 = i[0];
                        float iy1 = i[1];
                        float ix2 = i[2];
                        float iy2 = i[3];
                        float ix3 = i[4];
                        float iy3 = i[5];
                        float ix4 = i[6];
                        float iy4 = i[7];

                        // The second crop is kept only in headCroppedBitmap; the view goes on
                        // showing the first-step result.
                        headCroppedBitmap   =    cropImageView.getCroppedImage();

                        // Second-step corners go to a separate file per type, keyed
                        // image_head_<type> plus the same 1 to 7 index, so they never overwrite
                        // the first-step values.
                        SharedPreferences preferences = getSharedPreferences("shareCropPrefLicense", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putFloat("image_head_license", ix1);
                        editor.putFloat("image_head_license1", iy1);
                        editor.putFloat("image_head_license2", ix2);
                        editor.putFloat("image_head_license3", iy2);
                        editor.putFloat("image_head_license4", ix3);
                        editor.putFloat("image_head_license5", iy3);
                        editor.putFloat("image_head_license6", ix4);
                        editor.putFloat("image_head_license7", iy4);
                        editor.commit();
                    }
                    else if(idType.equals("IC"))
                    {
                        float[] i = cropImageView.getCropPoints();

                        float ix1 = i[0];
                        float iy1 = i[1];
                        float ix2 = i[2];
                        float iy2 = i[3];
                        float ix3 = i[4];
                        float iy3 = i[5];
                        float ix4 = i[6];
                        float iy4 = i[7];
                        headCroppedBitmap   =     cropImageView.getCroppedImage();
                        SharedPreferences preferences = getSharedPreferences("shareCropPrefIc", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putFloat("image_head_ic", ix1);
                        editor.putFloat("image_head_ic1", iy1);
                        editor.putFloat("image_head_ic2", ix2);
                        editor.putFloat("image_head_ic3", iy2);
                        editor.putFloat("image_head_ic4", ix3);
                        editor.putFloat("image_head_ic5", iy3);
                        editor.putFloat("image_head_ic6", ix4);
                        editor.putFloat("image_head_ic7", iy4);
                        editor.commit();
                    }
                    else if(idType.equals("PASSPORT"))
                    {
                        float[] i = cropImageView.getCropPoints();

                        float ix1 = i[0];
                        float iy1 = i[1];
                        float ix2 = i[2];
                        float iy2 = i[3];
                        float ix3 = i[4];
                        float iy3 = i[5];
                        float ix4 = i[6];
                        float iy4 = i[7];
                        headCroppedBitmap =   cropImageView.getCroppedImage();
                        SharedPreferences preferences = getSharedPreferences("shareCropPrefPassport", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putFloat("image_head_passport", ix1);
                        editor.putFloat("image_head_passport1", iy1);
                        editor.putFloat("image_head_passport2", ix2);
                        editor.putFloat("image_head_passport3", iy2);
                        editor.putFloat("image_head_passport4", ix3);
                        editor.putFloat("image_head_passport5", iy3);
                        editor.putFloat("image_head_passport6", ix4);
                        editor.putFloat("image_head_passport7", iy4);


                        editor.commit();
                    }
                    //=== Save the cropping area coordinates to Shared Prefs ENDS ===//
                    Date currentTime = Calendar.getInstance().getTime();
                    // Formats with a 12-hour clock, an AM/PM marker and an abbreviated month name
                    // in the default locale.
                    String savedTime = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a").format(currentTime);

                    // Each apply call queues its own asynchronous write; both values land in the
                    // app-wide preferences file opened in onCreate.
                    prefs.edit().putString("ocrCropSettingIsUpdated", "Y").apply();
                    prefs.edit().putString("ocrLastUpdatedDateTime", savedTime).apply();
                    //=== Finish current activity STARTS ===//
                    showSavedDialog();
                    //=== Finish current activity ENDS ===//
                }


            }
        });


    }

    /**
     * this is for launch camera to take photo
     */
    private void launchCamera( ) {
        // Request code 1 pairs with case 1 in onActivityResult.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        photoTime = format.format(Calendar.getInstance().getTimeInMillis());
        Log.d("OCRCropActivity", "photoTime : " + photoTime);
        // The camera writes the full-size photo to img_<photoTime>.jpg in the external storage
        // root through a FileProvider URI, so onActivityResult reads that file instead of image
        // data from the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT
                , FileProvider.getUriForFile(
                        OCRCropActivity.this
                        , "com.ixririx.ioicommunity.provider"
                        , new File(Environment.getExternalStorageDirectory()
                                , "img_" + photoTime + ".jpg")));
        startActivityForResult(intent, 1);
    }

    /**
     * this is for returning photo taken by camera
     * @param requestCode - identifies which request returned the result
     * @param resultCode -  we use this code to see if the image we're taking is successful or not
     * @param data - the result data returned by the camera
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode
            , @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code other than OK or canceled matches neither branch and leaves the screen
        // unchanged.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 1: //camera
                    File root = new File(Environment
                            .getExternalStorageDirectory().toString());
                    File[] listFile = root.listFiles();
                    // If no entry matches, compressedImage stays the storage root directory,
                    // decodeFile returns null and the width log throws; the outer catch absorbs it
                    // and the crop view keeps its previous image.
                    File compressedImage = root;
                    try {
                        for (File file : listFile) {
                            if (file.getName().equals("img_" + photoTime + ".jpg")) {
                                compressedImage = file;
                                break;
                            }
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        originalBitmap = BitmapFactory.decodeFile(compressedImage.getAbsolutePath(), options);
                        Log.d("OCRCropActivity", "width: " + originalBitmap.getWidth() + "\nheight: " + originalBitmap.getHeight());
                        // exifBitmap is the decoded photo with its EXIF orientation applied by the
                        // helper; here it feeds only the size log.
                        exifBitmap = ImageUtils.applyExifOrientation
                                (compressedImage.getAbsolutePath(), originalBitmap);
                        Log.d("OCRCropActivity", "(after exif) width: " + exifBitmap.getWidth() + "\nheight: " + exifBitmap.getHeight());
                        // The displayed bitmap comes from a second, downsampled decode of the same
                        // file and is then turned a fixed 90 degrees, independent of
                        // originalBitmap and exifBitmap.
                        rotatedBitmap = decodeScaledBitmap(compressedImage.getAbsolutePath());
                        rotatedBitmap = rotateBitmap(rotatedBitmap);
                        cropImageView.setImageBitmap(rotatedBitmap);
                        // The capture file is deleted once decoded, so a repeated lookup with the
                        // same photoTime finds nothing.
                        compressedImage.delete(); //delete original image

                        // create an empty file in the app's default folder
                        String saveLocation = Environment.getExternalStorageDirectory()
                                + File.separator + "ioicommunity" + File.separator + "default";
                        // Creates a zero-byte file named by the current milliseconds in
                        // ioicommunity/default under external storage; failures such as a missing
                        // folder are printed and do not stop the rest of the block.
                        File file = new File(saveLocation
                                , String.valueOf(System.currentTimeMillis()) + ".jpg");
                        try {
                            OutputStream o = new FileOutputStream(file);
                            o.flush();
                            o.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // On a recapture after the first step croppedBitmap is set, so the label
                        // and hint go back to step one and the two-step flow restarts on the new
                        // photo; on the very first capture the layout's texts stay.
                        if(croppedBitmap!=null)
                        {
                            submitButton.setText(getResources().getString(R.string.txt_next));
                            locationText.setText(getResources().getString(R.string.txt_drag_and_drop_for_cropping1));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        else if(resultCode==RESULT_CANCELED)
        {
            finish();
        }
    }

    /**
     * +- this is for start most of the method in oncreate
     *
     * @param savedInstanceState - this contain system killed state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //- Start checking for shared preference
        prefs = getApplicationContext().getSharedPreferences("iNeighbourAppPref", MODE_PRIVATE);
        // prefs is opened first because the second submit step writes to it, and the views are
        // bound before the listeners that use them are set.
        setContentView(R.layout.activity_ocr_crop);


        CommonUtilities.setOrientationByScreenSize(this);

        //- this is for binding views
        bindViews();

        //- this is for setting click listeners
        setClickListeners();

        //- this is for reading intent extras
        readIntentExtras();

        // By the time the camera result can arrive, the bound views, listeners and idType are all
        // in place.
        launchCamera();

        Log.d("OCRCropActivity", "onCreate: "+submitButton.getText().toString().trim());

    }

    /**
     * this is for saving state instance
     *
     * @param outState - contain state when application get killed
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super discards the state the framework just saved, so a recreated
        // activity restores no view state and onCreate opens the camera again.
        outState.clear();
    }


    /**
     * this is for decoding scale bitmap
     *
     * @param imagePath - path of the image file
     * @return - decoded bitmap, or null on error
     */
    private Bitmap decodeScaledBitmap(String imagePath) {
        Bitmap photo = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Sample size by screen density: densityDpi up to 265 gives 1, 266 to 340 gives 4 and
            // above 340 gives 2; at 320 a 4000x3000 photo decodes to about 1000x750, since
            // inSampleSize divides each side.
            int sC=1;

            int getDpi = getResources().getDisplayMetrics().densityDpi;
            Log.d("OCRCropActivity", "what Dpi? : " + getDpi);
            if(getDpi<=265) {
                sC = 1;
            }else if(getDpi>=265&&getDpi<=340){
                sC = 4;
            }else{
                sC=2;
            }

            options.inSampleSize = sC;

            // decodeFile returns null rather than throwing when the file cannot be decoded, so
            // null can come back from either path.
            return BitmapFactory.decodeFile(imagePath, options);
        } catch (Exception e) {
            e.printStackTrace();
            return photo;
        }
    }

    /**
     * this is for rotating image by 90 degrees
     * @param image - rotate our image here
     * @return - return bitmap of rotated image
     */
    private Bitmap rotateBitmap(Bitmap image){
        // postRotate(90) turns the image clockwise and the new bitmap swaps width and height, so
        // 1000x750 becomes 750x1000; the filter flag smooths the resampling.
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

    }
}
