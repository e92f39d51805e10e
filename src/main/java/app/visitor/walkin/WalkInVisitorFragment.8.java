package app.visitor.walkin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.device.ConnectionListener;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ImageUtils;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

// Walk-in visitor registration screen.
public class WalkInVisitorFragment extends Fragment {

    /**
     * capturedBitmap holds the decoded, rotated photo and is later replaced by scaled and
     * watermarked versions. identificationBitmap holds what the last capture or gallery pick left
     * for the ID.
     */
    private Bitmap capturedBitmap, identificationBitmap;

    Bitmap cropBitmap, headCropBitmap;

    String photoPath2, cardFileName,capturedImagePath;

    String displayText;


    private EditText idNumberInput,nameField;
    private Spinner idTypeSpinner, genderSpinner;
    private ImageView photoView,cameraImage;

    private LinearLayout captureLayout,addPhotoLayout;

    // ==========================
// Core Variables
// ==========================

    private String callerTag;


    private String blacklistCheckAction = "checkVisitorBlacklist";
    private String checkInAction = "checkInVisitor2";
    private String editAction = "editVisitor";

// Whether a head crop was saved for IC, license and passport
    private boolean dialogShown = false;
    /**
     * This is true in the LICENSE branch once the card crop succeeds, and false when no license
     * area is saved.
     */
    private boolean isLoading = false;
    /**
     * This is true after a passport head crop is saved, and false when no passport area is saved.
     */
    private boolean bleReadyFlag = false;

// ==========================
// Camera / Image Handling
// ==========================

    private String capturedFileName = "";
    File captureFile;


    private boolean cameraPermissionPending = false;

    /**
     * The permission checks read this array by position, so index 0 must stay CAMERA and index 1
     * WRITE_EXTERNAL_STORAGE.
     */
    String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

// ==========================
// ID Data
// ==========================

    private String selectedIdType, genderText;
    private TextView idLabel;
    private boolean cardScanFlag = false;

    private String cardNumber2,deviceAddress3,notPrintFlag;

    private SharedPreferences appPrefs;

    private String idType = "";

    /**
     * This flag is compared against "N" and "Y", and the "" default counts as neither.
     */
    private String autoCropFlag = "";

    ArrayList<HashMap<String, Object>> filteredPasses = new ArrayList<>();

    /**
     * The fragment is held weakly so that a queued message does not keep it alive. Messages that
     * arrive after it has been collected are dropped.
     */
    private static class WeakHandler extends Handler {
        private WeakReference<WalkInVisitorFragment> activityRef;

        WeakHandler(WalkInVisitorFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final WalkInVisitorFragment activity = activityRef.get();
            if (activity != null) {
                // 8787 triggers the access session only when a device is present and the session
                // reports ready. -6688 hands off to onOpenDoorFailed. Any other code is ignored.
                if (msg.what == 8787) {
                    if (activeDevice != null &&
                            activity.accessSession.isReady()) {
                        activity.accessSession.trigger(true);
                    }
                } else if (msg.what == -6688) {
                    activity.onOpenDoorFailed();
                }
            }
        }
    }

    private ConnectionListener statusListener = new ConnectionListener() {
        @Override
        public void onStatusChanged(boolean status) {
            // The new status is forwarded before the device is touched.
            onConnectionChanged(status);
            if(status && accessSession.getDevice()!=null){
                accessSession.getDevice().getMode().ordinal();
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Codes 1 and 4 read a camera capture, 2 and 5 a gallery pick, and 3 ID data extras. On a
        // result that is not OK, codes 101 and 103 are permission retries.
        super.onActivityResult(requestCode, resultCode, intent);
        getActivity();
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1 || requestCode == 4) {
                // look for the captured image in external storage

                File files[] = null;

                captureFile = new File(Environment.getExternalStorageDirectory().toString());
                files = captureFile.listFiles();

                captureLoop:
                for (File file : files) {
                    // The capture is found by name in the storage root, for example "img_123.jpg"
                    // when capturedFileName is "123". While capturedFileName is still "", only
                    // "img_.jpg" matches. If nothing matches, captureFile still points at the root
                    // directory when it is decoded below.
                    if (file.getName().equals("img_" + capturedFileName + ".jpg")) {
                        captureFile = file;

                        deleteImageFromGallery(getActivity(), file.getAbsolutePath(), file);

                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(file)));

                        processCapturedFile(file);
                        // The loop stops at the first match, so captureFile keeps the file that
                        // matched.
                        break captureLoop;
                    }
                }

                // An exception from the decode, any crop or any save lands in the catch. The catch
                // dismisses the dialog and skips the preview update. For example, a saved area
                // that reaches past the photo, or that gives a width or height of zero or less,
                // ends up there.
                try {

                    //read captured image as bitmap

                    final BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                    bmpOptions.inScaled = false;  /* Don't scale the image */
                    // RGB_565 takes two bytes per pixel against four for ARGB_8888 and has no
                    // alpha. A 4000 by 3000 photo decodes to about 24 MB instead of 48 MB.
                    bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmpOptions.inDither=true;


                    Bitmap bm = BitmapFactory.decodeFile(captureFile.getAbsolutePath(),bmpOptions);

                    capturedImagePath = captureFile.getAbsolutePath();
                    Log.d("RegisterWalkInVisitorNew4", "onMyResult: "+captureFile.getAbsolutePath());

                    // Rotation by the EXIF tag comes before cropping because the saved areas are
                    // applied to the rotated image.
                    capturedBitmap = ImageUtils.rotateByExif(captureFile.getAbsolutePath(), bm);

                    // crop according to the crop areas stored for the ID type
                    switch (idType) {
                        case "IC": //Nric
                            SharedPreferences pic = getContext().getSharedPreferences("sharedPrefIc", Context.MODE_PRIVATE);
                            float float_width_ic = pic.getFloat("image_ic", (float) 0);
                            float float_height_ic = pic.getFloat("image_ic1", (float) 1);
                            float float_left_ic = pic.getFloat("image_ic2", (float) 2);
                            float float_top_ic = pic.getFloat("image_ic3", (float) 3);
                            float float_scrn_ic_width = pic.getFloat("image_ic4", (float) 4);
                            float float_scrn_ic_height = pic.getFloat("image_ic5", (float) 5);
                            float float_scrn_ic_bottom = pic.getFloat("image_ic6", (float) 6);
                            float float_scrn_ic_right = pic.getFloat("image_ic7", (float) 7);

                            int pref_width_ic = Math.round(float_width_ic);
                            int pref_height_ic = Math.round(float_height_ic);
                            int pref_left_ic = Math.round(float_left_ic);
                            int pref_top_ic = Math.round(float_top_ic);
                            int pref_screen_width_ic = Math.round(float_scrn_ic_width);
                            int pref_screen_height_ic = Math.round(float_scrn_ic_height);
                            Math.round(float_scrn_ic_bottom);
                            Math.round(float_scrn_ic_right);

                            // Only the six values that feed the crop are compared. If all of them
                            // still equal the getFloat defaults 0 to 5, no area was saved and the
                            // photo stays uncropped. A saved area that rounds to exactly those six
                            // numbers is treated the same way.
                            if (pref_width_ic == 0 && pref_height_ic == 1 && pref_left_ic == 2 && pref_top_ic == 3
                                    && pref_screen_width_ic == 4 && pref_screen_height_ic == 5) {// defaults only: no crop area saved
                                dialogShown = false;
                            } else {
                                // Bitmap.createBitmap takes x, y, width and height, so the saved
                                // slots feed it this way: image_ic is x, image_ic1 is y, image_ic2
                                // minus image_ic is the width, and image_ic5 minus image_ic3 is
                                // the height. With 100, 50, 700, 20 and 420 saved, this cuts a 600
                                // by 400 region starting at (100, 50).
                                cropBitmap = Bitmap.createBitmap(capturedBitmap, pref_width_ic, pref_height_ic,
                                        pref_left_ic - pref_width_ic, pref_screen_height_ic - pref_top_ic);

                                SharedPreferences spic = getContext().getSharedPreferences("shareCropPrefIc", Context.MODE_PRIVATE);
                                float float_width_ic1 = spic.getFloat("image_head_ic", (float) 0);
                                float float_height_ic1 = spic.getFloat("image_head_ic1", (float) 1);
                                float float_left_ic1 = spic.getFloat("image_head_ic2", (float) 2);
                                float float_top_ic1 = spic.getFloat("image_head_ic3", (float) 3);
                                float float_scrn_ic_width1 = spic.getFloat("image_head_ic4", (float) 4);
                                float float_scrn_ic_height1 = spic.getFloat("image_head_ic5", (float) 5);
                                float float_scrn_ic_bottom1 = spic.getFloat("image_head_ic6", (float) 6);
                                float float_scrn_ic_right1 = spic.getFloat("image_head_ic7", (float) 7);

                                int pref_width_ic1 = Math.round(float_width_ic1);
                                int pref_height_ic1 = Math.round(float_height_ic1);
                                int pref_left_ic1 = Math.round(float_left_ic1);
                                int pref_top_ic1 = Math.round(float_top_ic1);
                                Math.round(float_scrn_ic_width1);
                                int pref_screen_height_ic1 = Math.round(float_scrn_ic_height1);
                                Math.round(float_scrn_ic_bottom1);
                                Math.round(float_scrn_ic_right1);

                                // The head area is measured inside cropBitmap, not inside the full
                                // photo, and uses the same slot layout from "shareCropPrefIc". A
                                // head area saved against the full photo lands somewhere else or
                                // throws.
                                headCropBitmap = Bitmap.createBitmap(cropBitmap, pref_width_ic1, pref_height_ic1, pref_left_ic1 - pref_width_ic1,
                                        pref_screen_height_ic1 - pref_top_ic1);
                                Uri saved = saveBitmapToGallery(getContext(), headCropBitmap);
                                dialogShown = true;

                                cardFileName = new File(getRealPathFromUri(saved)).toString();
                            }

                            break;

                        case "LICENSE": //Driving License

                            SharedPreferences pdriving = getContext().getSharedPreferences("sharedPrefLicense", Context.MODE_PRIVATE);
                            float float_width_dl = pdriving.getFloat("image_license", (float) 0);
                            float float_height_dl = pdriving.getFloat("image_license1", (float) 1);
                            float float_left_dl = pdriving.getFloat("image_license2", (float) 2);
                            float float_top_dl = pdriving.getFloat("image_license3", (float) 3);
                            float float_scrn_dl_width = pdriving.getFloat("image_license4", (float) 4);
                            float float_scrn_dl_height = pdriving.getFloat("image_license5", (float) 5);
                            float float_scrn_dl_bottom = pdriving.getFloat("image_license6", (float) 6);
                            float float_scrn_dl_right = pdriving.getFloat("image_license7", (float) 7);

                            int pref_width_dl = Math.round(float_width_dl);
                            int pref_height_dl = Math.round(float_height_dl);
                            int pref_left_dl = Math.round(float_left_dl);
                            int pref_top_dl = Math.round(float_top_dl);
                            int pref_screen_width_dl = Math.round(float_scrn_dl_width);
                            int pref_screen_height_dl = Math.round(float_scrn_dl_height);
                            Math.round(float_scrn_dl_bottom);
                            Math.round(float_scrn_dl_right);

                            if (pref_width_dl == 0 && pref_height_dl == 1 && pref_left_dl == 2 && pref_top_dl == 3
                                    && pref_screen_width_dl == 4 && pref_screen_height_dl == 5) {// defaults only: no crop area saved
                                isLoading = false;
                            } else {
                                // This uses the same slot layout as the IC crop, read from
                                // "sharedPrefLicense".
                                cropBitmap = Bitmap.createBitmap(capturedBitmap, pref_width_dl, pref_height_dl, pref_left_dl - pref_width_dl,
                                        pref_screen_height_dl - pref_top_dl);

                                SharedPreferences sdriving = getContext().getSharedPreferences("shareCropPrefLicense", Context.MODE_PRIVATE);
                                float float_width_dl1 = sdriving.getFloat("image_head_license", (float) 0);
                                float float_height_dl1 = sdriving.getFloat("image_head_license1", (float) 1);
                                float float_left_dl1 = sdriving.getFloat("image_head_license2", (float) 2);
                                float float_top_dl1 = sdriving.getFloat("image_head_license3", (float) 3);
                                float float_scrn_dl_width1 = sdriving.getFloat("image_head_license4", (float) 4);
                                float float_scrn_dl_height1 = sdriving.getFloat("image_head_license5", (float) 5);
                                float float_scrn_dl_bottom1 = sdriving.getFloat("image_head_license6", (float) 6);
                                float float_scrn_dl_right1 = sdriving.getFloat("image_head_license7", (float) 7);

                                int pref_width_dl1 = Math.round(float_width_dl1);
                                int pref_height_dl1 = Math.round(float_height_dl1);
                                int pref_left_dl1 = Math.round(float_left_dl1);
                                int pref_top_dl1 = Math.round(float_top_dl1);
                                Math.round(float_scrn_dl_width1);
                                int pref_screen_height_dl1 = Math.round(float_scrn_dl_height1);
                                Math.round(float_scrn_dl_bottom1);
                                Math.round(float_scrn_dl_right1);

                                // This is set once the card crop succeeds and before the head
                                // crop, so a head crop that throws still leaves it true.
                                isLoading = true;
                                headCropBitmap = Bitmap.createBitmap(cropBitmap, pref_width_dl1, pref_height_dl1,
                                        pref_left_dl1 - pref_width_dl1, pref_screen_height_dl1 - pref_top_dl1);

                                Uri saved = saveBitmapToGallery(getContext(), headCropBitmap);

                                cardFileName = new File(getRealPathFromUri(saved)).toString();
                                Log.d("RegisterWalkInVisitorNew4", "onMyResult5: " + cardFileName);
                            }

                            break;

                        case "PASSPORT": //Passport

                            SharedPreferences ppassport = getContext().getSharedPreferences("sharedPrefPassport", Context.MODE_PRIVATE);
                            float float_width_pp = ppassport.getFloat("image_passport", (float) 0);
                            float float_height_pp = ppassport.getFloat("image_passport1", (float) 1);
                            float float_left_pp = ppassport.getFloat("image_passport2", (float) 2);
                            float float_top_pp = ppassport.getFloat("image_passport3", (float) 3);
                            float float_scrn_pp_width = ppassport.getFloat("image_passport4", (float) 4);
                            float float_scrn_pp_height = ppassport.getFloat("image_passport5", (float) 5);
                            float float_scrn_pp_bottom = ppassport.getFloat("image_passport6", (float) 6);
                            float float_scrn_pp_right = ppassport.getFloat("image_passport7", (float) 7);

                            int pref_width_pp = Math.round(float_width_pp);
                            int pref_height_pp = Math.round(float_height_pp);
                            int pref_left_pp = Math.round(float_left_pp);
                            int pref_top_pp = Math.round(float_top_pp);
                            int pref_screen_width_pp = Math.round(float_scrn_pp_width);
                            int pref_screen_height_pp = Math.round(float_scrn_pp_height);
                            Math.round(float_scrn_pp_bottom);
                            Math.round(float_scrn_pp_right);

                            if (pref_width_pp == 0 && pref_height_pp == 1 && pref_left_pp == 2 && pref_top_pp == 3
                                    && pref_screen_width_pp == 4 && pref_screen_height_pp == 5) {// defaults only: no crop area saved
                                bleReadyFlag = false;
                            } else {
                                // This uses the same slot layout as the IC crop, read from
                                // "sharedPrefPassport".
                                cropBitmap = Bitmap.createBitmap(capturedBitmap, pref_width_pp, pref_height_pp,
                                        pref_left_pp - pref_width_pp, pref_screen_height_pp - pref_top_pp);

                                SharedPreferences sppassport = getContext().getSharedPreferences("shareCropPrefPassport", Context.MODE_PRIVATE);
                                float float_width_pp1 = sppassport.getFloat("image_head_passport", (float) 0);
                                float float_height_pp1 = sppassport.getFloat("image_head_passport1", (float) 1);
                                float float_left_pp1 = sppassport.getFloat("image_head_passport2", (float) 2);
                                float float_top_pp1 = sppassport.getFloat("image_head_passport3", (float) 3);
                                float float_scrn_pp_width1 = sppassport.getFloat("image_head_passport4", (float) 4);
                                float float_scrn_pp_height1 = sppassport.getFloat("image_head_passport5", (float) 5);
                                float float_scrn_pp_bottom1 = sppassport.getFloat("image_head_passport6", (float) 6);
                                float float_scrn_pp_right1 = sppassport.getFloat("image_head_passport7", (float) 7);

                                int pref_width_pp1 = Math.round(float_width_pp1);
                                int pref_height_pp1 = Math.round(float_height_pp1);
                                int pref_left_pp1 = Math.round(float_left_pp1);
                                int pref_top_pp1 = Math.round(float_top_pp1);
                                Math.round(float_scrn_pp_width1);
                                int pref_screen_height_pp1 = Math.round(float_scrn_pp_height1);
                                Math.round(float_scrn_pp_bottom1);
                                Math.round(float_scrn_pp_right1);

                                // The head area is relative to the passport crop, not to the full
                                // photo.
                                headCropBitmap = Bitmap.createBitmap(cropBitmap, pref_width_pp1, pref_height_pp1,
                                        pref_left_pp1 - pref_width_pp1, pref_screen_height_pp1 - pref_top_pp1);

                                Uri saved = saveBitmapToGallery(getContext(), headCropBitmap);
                                bleReadyFlag = true;

                                cardFileName = new File(getRealPathFromUri(saved)).toString();
                            }

                            break;
                        default:
                            Uri savedImage = saveBitmapToGallery(getContext(), capturedBitmap);
                            photoPath2 = new File(getRealPathFromUri(savedImage)).toString();
                            break;
                    }

                    if (requestCode == 4) {
                        // Only an exact "N" picks CENTER_CROP here. The branches in onFinish test
                        // "Y" ignoring case, so a flag of "" or "n" with a saved head crop gives
                        // FIT_XY here but still takes the uncropped path there. cardFileName is
                        // set only where a head crop was saved.
                        if (!autoCropFlag.equals("N") && cardFileName != null) {
                            photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        addPhotoLayout.setVisibility(View.GONE);
                        cameraImage.setVisibility(View.VISIBLE);

                        // do execution on Identification Type selection
                        new CountDownTimer(10, 10) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                Log.d("RegisterWalkInVisitorNew4", "selected id  type: " + idType);
                                // The listener is installed before the setSelection calls below so
                                // that those programmatic selections reach it. Position 1 is
                                // LICENSE, 2 is ID and 3 is PASSPORT, and position 0 only shows
                                // the input. Every capture reinstalls it, and later selections go
                                // through it too, including the one after an ID data result.
                                idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        idNumberInput.setVisibility(View.VISIBLE);
                                        if (position == 1) {
                                            idNumberInput.setHint(getResources().getString(R.string.txt_driving_license_capital).toUpperCase());
                                            idLabel.setText(getResources().getString(R.string.txt_driving_license_capital).toUpperCase());
                                            selectedIdType = "LICENSE";
                                            idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);
                                        } else if (position == 2) {
                                            idNumberInput.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
                                            idLabel.setText(getResources().getString(R.string.txt_id_capital).toUpperCase());
                                            selectedIdType = "ID";
                                            idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);
                                            // When cardNumber2 is "Y" in any case, choosing ID
                                            // overwrites whatever was typed with deviceAddress3.
                                            if(cardNumber2.equalsIgnoreCase("Y")) {
                                                idNumberInput.setText(deviceAddress3);
                                            }
                                        } else if (position == 3) {
                                            idNumberInput.setHint(getResources().getString(R.string.txt_passport_capital).toUpperCase());
                                            selectedIdType = "PASSPORT";
                                            idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> arg1) {
                                    }
                                });

                                if (idType.equals("IC")) {
                                    // IC maps to position 2, the ID entry, so the listener sets
                                    // selectedIdType to "ID", not "IC".
                                    idTypeSpinner.setSelection(2);

                                    if (autoCropFlag.equalsIgnoreCase("Y")) {
                                            if (cardFileName != null) {
                                                // The worker receives this crop before drawWatermark
                                                // reassigns cropBitmap, so it gets the crop as it
                                                // was before the watermark was drawn.
                                                new BackgroundWorker(cropBitmap, cardScanFlag, CommonUtilities.modeOne).execute();

                                                cropBitmap = drawWatermark(cropBitmap, displayText);
                                                photoView.setImageBitmap(cropBitmap);

                                                Uri saved = saveBitmapToGallery(getContext(), cropBitmap);
                                                photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                            } else {
                                                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                                int whatDpi = displayMetrics.densityDpi;

                                                // At 265 dpi or less the photo keeps its decoded
                                                // size. Above that it is scaled, with filtering, to
                                                // the imgview_img_width by imgview_img_height
                                                // dimensions before the watermark is drawn.
                                                if (whatDpi <= 265){
                                                    Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                                }else{
                                                    capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                            .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                            .getDimension(R.dimen.imgview_img_height), true);
                                                }

                                                capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                                photoView.setImageBitmap(capturedBitmap);

                                                Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                                photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                                dismissDialog();
                                            }

                                    } else {
                                            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                            int whatDpi = displayMetrics.densityDpi;

                                            if (whatDpi <= 265){
                                                Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                            }else{
                                                capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                        .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                        .getDimension(R.dimen.imgview_img_height), true);
                                            }

                                            capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                            photoView.setImageBitmap(capturedBitmap);

                                            Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                            photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                            dismissDialog();
                                    }

                                } else if(idType.equals("LICENSE")) {
                                    idTypeSpinner.setSelection(1);

                                    if (autoCropFlag.equalsIgnoreCase("Y")) {
                                            if (cardFileName != null) {
                                                new BackgroundWorker(cropBitmap, cardScanFlag, CommonUtilities.modeTwo).execute();

                                                cropBitmap = drawWatermark(cropBitmap, displayText);
                                                photoView.setImageBitmap(cropBitmap);

                                                Uri saved = saveBitmapToGallery(getContext(), cropBitmap);
                                                photoPath2 = new File(getRealPathFromUri(saved)).toString();
                                            } else {
                                                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                                int whatDpi = displayMetrics.densityDpi;

                                                if (whatDpi <= 265){
                                                    Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                                }else{
                                                    capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                            .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                            .getDimension(R.dimen.imgview_img_height), true);
                                                }

                                                capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                                photoView.setImageBitmap(capturedBitmap);

                                                Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                                photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                                dismissDialog();
                                            }

                                    } else {
                                            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                            int whatDpi = displayMetrics.densityDpi;

                                            if (whatDpi <= 265){
                                                Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                            }else{
                                                capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                        .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                        .getDimension(R.dimen.imgview_img_height), true);
                                            }

                                            capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                            photoView.setImageBitmap(capturedBitmap);

                                            Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                            photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                            dismissDialog();
                                    }

                                } else if(idType.equals("PASSPORT")) {
                                    idTypeSpinner.setSelection(3);

                                    if (autoCropFlag.equalsIgnoreCase("Y")) {
                                            if (cardFileName != null) {
                                                new BackgroundWorker(cropBitmap, cardScanFlag, CommonUtilities.modeFour).execute();

                                                cropBitmap = drawWatermark(cropBitmap, displayText);
                                                photoView.setImageBitmap(cropBitmap);

                                                Uri saved = saveBitmapToGallery(getContext(), cropBitmap);
                                                photoPath2 = new File(getRealPathFromUri(saved)).toString();
                                            } else {
                                                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                                int whatDpi = displayMetrics.densityDpi;

                                                if (whatDpi <= 265){
                                                    Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                                }else{
                                                    capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                            .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                            .getDimension(R.dimen.imgview_img_height), true);
                                                }

                                                capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                                photoView.setImageBitmap(capturedBitmap);

                                                Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                                photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                                dismissDialog();
                                            }

                                    } else {
                                            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                            int whatDpi = displayMetrics.densityDpi;

                                            if (whatDpi <= 265){
                                                Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                            }else{
                                                capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                        .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                        .getDimension(R.dimen.imgview_img_height), true);
                                            }

                                            capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                            photoView.setImageBitmap(capturedBitmap);

                                            Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                            photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                            dismissDialog();
                                    }

                                } else if(idType.equals("")) {
                                    final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                    int whatDpi = displayMetrics.densityDpi;

                                    if (whatDpi <= 265){
                                        Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                    }else{
                                        capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                .getDimension(R.dimen.imgview_img_height), true);
                                    }

                                    capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                    photoView.setImageBitmap(capturedBitmap);

                                    Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                    photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                    dismissDialog();
                                }

                            }
                        }.start();

                        // This runs before the timer's onFinish. It therefore takes the cropBitmap
                        // from this capture's switch, or whatever an earlier capture left when no
                        // crop was made, and not the watermarked one that onFinish assigns later.
                        identificationBitmap = cropBitmap;
                        Log.d("RegisterWalkInVisitorNew4", "identification " + identificationBitmap);
                    }

                } catch (Exception e) {
                    dismissDialog();
                    e.printStackTrace();
                }

            } else if (requestCode == 2 || requestCode == 5) {

                    Uri selectedImage = intent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // The path comes from the DATA column of the first row only.
                    Cursor cursor = 	getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();

                    Bitmap bitmapImageTrue = BitmapFactory.decodeFile(picturePath);
                    bitmapImageTrue = ImageUtils.rotateByExif(picturePath, bitmapImageTrue);

                    // Gallery images are always scaled to the imgview size, with no dpi check as
                    // in the camera path.
                    bitmapImageTrue = Bitmap.createScaledBitmap(bitmapImageTrue, (int) getResources()
                            .getDimension(R.dimen.imgview_img_width), (int) getResources()
                            .getDimension(R.dimen.imgview_img_height), true);
                    Log.w("RegisterWalkInVisitorNew4", picturePath + "");

                    // Only request 5 shows the picked image and makes it identificationBitmap.
                    if (requestCode == 5){
                        bitmapImageTrue = drawWatermark(bitmapImageTrue, displayText);

                        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        photoView.setImageBitmap(bitmapImageTrue);
                        addPhotoLayout.setVisibility(View.GONE);
                        cameraImage.setVisibility(View.VISIBLE);
                        identificationBitmap = bitmapImageTrue;
                    }


            } else if (requestCode == 3) {
                if (intent != null) {
                    String name =  intent.getStringExtra("name");
                    String gender = intent.getStringExtra("gender");
                    String nric =  intent.getStringExtra("nric");
                    String oldIc =  intent.getStringExtra("oldIC");

                    // Only "L" and "P", in any case, change the gender spinner. Any other value
                    // leaves the spinner as it was.
                    if (gender.equalsIgnoreCase("L")) {
                        genderSpinner.setSelection(1);
                    } else if (gender.equalsIgnoreCase("P")) {
                        genderSpinner.setSelection(2);
                    }

                    nameField.setText(name);

                    InputFilter[] filterArray = new InputFilter[1];
                    // This replaces every filter on idNumberInput with a single 15-character
                    // limit. A longer value set below is therefore cut to 15 characters.
                    filterArray[0] = new InputFilter.LengthFilter(15);
                    idNumberInput.setFilters(filterArray);
                    // An empty nric falls back to the oldIC extra.
                    if (nric.equals("")){
                        idNumberInput.setText(oldIc);
                    }else{
                        idNumberInput.setText(nric);
                    }

                    idNumberInput.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
                    idLabel.setText(getResources().getString(R.string.txt_id_capital).toUpperCase());
                    // If a capture has already installed the spinner listener and the selection
                    // changes, that listener runs and may replace the number just set with
                    // deviceAddress3.
                    idTypeSpinner.setSelection(2);
                }

            }}else {
               // This branch is reached on any result other than RESULT_OK. Code 101 opens the
               // camera and 103 the gallery, each only if its permission is granted by now;
               // otherwise nothing happens.
               if (requestCode == 101) {
                if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED ){

                    cameraPermissionPending = false;
                    // camera
                    launchImagePicker(1);

                }
            } else if (requestCode == 103) {
                if (ContextCompat.checkSelfPermission(getActivity(),requiredPermissions[1] ) == PackageManager.PERMISSION_GRANTED ){

                    // gallery
                    launchImagePicker(2);
                }
            } else {
                getActivity();
                // Any other request code that comes back cancelled only closes the dialog.
                if (resultCode == Activity.RESULT_CANCELED){
                    dismissDialog();
                }
            }
        }
    }

}
