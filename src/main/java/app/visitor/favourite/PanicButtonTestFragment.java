/*
 * Runs a test version of a panic alert screen. Tapping the timer area starts a one-second
 * countdown from 3 with vibration. At zero the fragment plays a looping alarm, takes four photos
 * with the back camera one after another, shows them as thumbnails and saves them to the device
 * gallery. Control passes through Runnables posted on Handlers: countdownTask ticks until zero,
 * then openCamera, pictureCallback and captureTask loop once per photo until captureIndex reaches
 * 5, after which saveImages runs. The shared fields stage, captureIndex and dots drive the status
 * text, which statusUpdater refreshes each second.
 */
package app.visitor.favourite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PanicButtonTestFragment extends Fragment {

    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the countdown,
     * status text and camera-open tasks.
     */
    private Handler handler = new Handler();
    /**
     * Recreated on the main looper before each post of captureTask, so thumbnail updates and
     * saving run on the UI thread.
     */
    private Handler cameraHandler = new Handler();
    public LinearLayout timerBackground;
    public View rootView;

    private Context context;

    private TextView timeText;
    private Button cancelButton;
    private TextView statusText;

    private ImageView photo1View;
    private ImageView photo2View;
    private ImageView photo3View;
    private ImageView photo4View;

    private byte[] pictureData = null;
    /**
     * Read from SettingPrefs key PanicAlertType in onCreateView. Any value other than 0 turns on
     * the flash when the camera opens, and any value other than 1 plays the alarm sound.
     */
    private int alertType = 0;

    /**
     * Time left in the countdown; each countdownTask run subtracts 1000, and the value is reset to
     * 4000 at zero or when the alert is stopped from the dialog.
     */
    private long countdownMillis = 4000;

    /**
     * Animated suffix for the status text, cycled by statusUpdater through "...", "." and ".."
     * once per second.
     */
    private String dots = "...";

    private AlertDialog confirmDialog;

    /**
     * One slot per photo; pictureCallback fills slot captureIndex - 1, and captureTask and
     * saveImages read the slots.
     */
    private Bitmap[] bitmaps = new Bitmap[4];
    private Uri[] savedUris = new Uri[4];

    private String takingPictureText;
    private String uploadPictureText;
    private String successText;

    /**
     * 1-based number of the photo being taken; it runs from 1 to 5, and 5 means all four photos
     * are done.
     */
    private int captureIndex;

    private String debugInfo1;
    private String debugInfo2;

    private SharedPreferences loginPrefs;
    private SharedPreferences settingPrefs;

    private Runnable countdownTask;
    private Runnable captureTask;
    private Runnable statusUpdater;
    private Runnable cameraOpenTask;

    //flashlight
    private boolean flashEnabled;

    private Camera camera;
    private Camera.Parameters cameraParameters;

    private Bitmap currentBitmap;

    private Vibrator vibrator;
    private MediaPlayer alarmPlayer;

    /**
     * Phase shown by statusUpdater: 0 before capture, 1 while photos are taken (set each time the
     * camera opens), 2 while saving, 3 once saveImages finishes.
     */
    private int stage;

    /**
     * captureTask is built here so it exists before any capture, but it touches the photo views
     * and statusText, which are only assigned in setupViews, so it must not run before
     * onCreateView.
     */
    public PanicButtonTestFragment() {
        captureTask = new Runnable() {
            @Override
            public void run() {

                // captureIndex is 5 only on the extra post made below after the fourth thumbnail
                // is shown, so saving happens as a separate main-thread step.
                if (captureIndex == 5) {
                    saveImages();

                } else {
                    // captureIndex is 1 to 4 here, matching the slot that pictureCallback just
                    // filled.
                    Bitmap bitmap = bitmaps[captureIndex-1];

                    if (captureIndex == 1) {
                        photo1View.setImageBitmap(bitmap);

                    } else if (captureIndex == 2) {
                        photo2View.setImageBitmap(bitmap);

                    } else if (captureIndex == 3) {
                        photo3View.setImageBitmap(bitmap);

                    } else if (captureIndex == 4) {
                        photo4View.setImageBitmap(bitmap);
                    }

                    captureIndex++;

                    // After the fourth photo, the status switches to the saving text and this task
                    // is posted again, so the captureIndex == 5 branch runs saveImages.
                    if (captureIndex == 5) {
                        dots = "...";
                        String status = uploadPictureText + " " + dots;
                        statusText.setText(status);
                        stage = 2;
                        cameraHandler = new Handler(Looper.getMainLooper());
                        cameraHandler.post(captureTask);
                    } else {
                        // Each remaining photo needs a fresh Camera.open, because pictureCallback
                        // releases the camera after every shot.
                        openCamera();
                    }
                }
            }

        };

    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {

        }
    };

    /**
     * Builds a non-cancelable confirm dialog over a transparent window. The negative button
     * resumes the countdown unless the status already shows success; the positive button stops the
     * alarm and returns to the home screen.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_confirm, null);
        alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        ImageView iconView = dialogView.findViewById(R.id.img_icon);
        TextView descView = dialogView.findViewById(R.id.tv_confirm_desc);
        Button positiveButton = dialogView.findViewById(R.id.btn_positive);
        Button negativeButton = dialogView.findViewById(R.id.btn_negative);
        LinearLayout rootLayout = dialogView.findViewById(R.id.ll_root);


        iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.icon_alert));
        descView.setText(getString(R.string.proceed_turning_off_panic));

        confirmDialog = alertDialogBuilder.create();
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable((Color.TRANSPARENT)));
        confirmDialog.show();

        // Mirrors the negative button and re-enables cancelButton, which the cancel click
        // disabled.
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!statusText.getText().toString().equalsIgnoreCase(successText)) {

                    if (statusText.getText().length() > 0 || stage != 1 || stage != 2)
                        handler.post(countdownTask);
                }
                cancelButton.setEnabled(true);
                confirmDialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!statusText.getText().toString().equalsIgnoreCase(successText)) {

                    if (statusText.getText().length() > 0 || stage != 1 || stage != 2)
                        handler.post(countdownTask);
                }
                cancelButton.setEnabled(true);
                confirmDialog.dismiss();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset so that a later start counts down from 3 again.
                countdownMillis = 4000;
                stopAlarm();

                confirmDialog.dismiss();

                // Selects the first bottom navigation tab and swaps the home fragment into
                // frame_container, leaving this screen.
                CommonUtilities.bottomNavigation.setCurrentItem(0);

                ResidenceHomeBottomMenuFragment someFragment = new ResidenceHomeBottomMenuFragment();
                androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, someFragment);
                transaction.commit();
            }
        });
    }

    /**
     * These strings must be loaded before the alarm starts, since statusUpdater and captureTask
     * build their text from them; setUp loads them after the listeners are attached, before any
     * tap can fire.
     */
    private void loadStrings() {
        takingPictureText = getActivity().getResources().getString(R.string.takingpicture);
        uploadPictureText = getActivity().getResources().getString(R.string.uploadpicture);
        getActivity().getResources().getString(R.string.password_fail);
        successText = getActivity().getResources().getString(R.string.success);
    }

    private void setupViews() {
        View helpView = rootView.findViewById(R.id.layout_help);
        FrameLayout l1 = (FrameLayout) rootView.findViewById(R.id.layout_help);
        // An alpha of 240 out of 255 leaves the help overlay slightly see-through.
        helpView.getBackground().setAlpha(240);

        statusText = (TextView) rootView.findViewById(R.id.tv_view_status);

        LinearLayout helpBG = (LinearLayout) rootView.findViewById(R.id.v_help_bg);
        final Animation FadeIn = AnimationUtils.loadAnimation(context, R.anim.fadein);
        final Animation FadeOut = AnimationUtils.loadAnimation(context, R.anim.fadeout);


        timerBackground = (LinearLayout) rootView.findViewById(R.id.v_timer_bg);

        // Photo numbering starts from the first slot.
        captureIndex = 1;

        photo1View = (ImageView) rootView.findViewById(R.id.imageView1);
        photo2View = (ImageView) rootView.findViewById(R.id.imageView2);
        photo3View = (ImageView) rootView.findViewById(R.id.imageView3);
        photo4View = (ImageView) rootView.findViewById(R.id.imageView4);

        // Tapping the timer starts the alert once; the view is disabled so repeated taps cannot
        // start a second countdown. The Runnables, MediaPlayer and Vibrator are created in this
        // handler, which is why cancelButton checks vibrator for null.
        timerBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // START PANIC ALERT
                timerBackground.setEnabled(false);

                LinearLayout stopHelp = (LinearLayout) rootView.findViewById(R.id.ll_toolbar);

                stopHelp.setVisibility(View.VISIBLE);

                // Refreshes the status line once per second while the alert runs; with stage 0 it
                // sets no text but still advances the dots.
                statusUpdater = new Runnable() {
                    @Override
                    public void run() {
                        String status;

                        if (stage == 1) {
                            status = takingPictureText + " " + String.valueOf(captureIndex) + dots;
                            statusText.setText(status);
                        } else if (stage == 2) {
                            status = uploadPictureText + " " + dots;
                            statusText.setText(status);
                        }

                        // Cycles the dots: "..." becomes ".", then "..", then "..." again.
                        if (dots.length() == 3) {
                            dots = "";
                        }
                        dots += ".";

                        // Schedules at the next whole second of uptime. For example, a now of
                        // 12345 gives 12345 + (1000 - 345) = 13000; at exactly 13000 it waits a
                        // full second, to 14000.
                        long now = android.os.SystemClock.uptimeMillis();
                        long next = now + (1000 - now % 1000);
                        handler.postAtTime(statusUpdater, next);
                    }
                };

                timeText = rootView.findViewById(R.id.tv_help_time);
                timeText.setTypeface(null, Typeface.BOLD);

                // Each run vibrates and counts down one second. From 4000 the runs show 3, 2 and 1
                // with the matching timer image; the fourth run reaches 0, resets the counter,
                // starts the alarm and takes the first photo.
                countdownTask = new Runnable() {
                    @Override
                    public void run() {
                        vibrator.vibrate(500);

                        countdownMillis -= 1000;

                        timeText.setText(String.valueOf(countdownMillis / 1000));

                        if (countdownMillis == 0) {
                            countdownMillis = 4000;
                            handler.removeCallbacks(countdownTask);

                            timerBackground.setBackground(getResources().getDrawable(R.drawable.timer_0));

                            playAlarm();

                            cancelButton.setAlpha(0.5f);

                            openCamera();

                        } else {
                            if (countdownMillis == 1000) {
                                timerBackground.setBackground(getResources().getDrawable(R.drawable.timer_1));
                            } else if (countdownMillis == 2000) {
                                timerBackground.setBackground(getResources().getDrawable(R.drawable.timer_2));
                            } else if (countdownMillis == 3000) {
                                timerBackground.setBackground(getResources().getDrawable(R.drawable.timer_3));
                            }
                            cancelButton.setAlpha(1.0f);
                            // Wait until next second to fire
                            long now = android.os.SystemClock.uptimeMillis();
                            long next = now + (1000 - now % 1000);
                            handler.postAtTime(countdownTask, next);
                        }

                    }
                };

                // The first countdownTask run happens right away through startCountdown, so the
                // number 3 appears as soon as the timer is tapped.
                alarmPlayer = MediaPlayer.create(context, R.raw.alarm);
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
                startCountdown();
            }

        });

        cancelButton = (Button) rootView.findViewById(R.id.btn_help_cancel);
        cancelButton.setAlpha(0.5f);
        cancelButton.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View v) {
                // vibrator is null until the timer has been tapped, so the button does nothing
                // before the alert starts. While photos are being taken or saved, the status text
                // is non-empty and not the success text, so the click is ignored; otherwise the
                // countdown stops and the confirm dialog takes over.
                if (vibrator!= null) {
                    cancelButton.setEnabled(false);
                    if (statusText.getText().length() > 0 && !statusText.getText().toString().equalsIgnoreCase(successText)) {
                        cancelButton.setEnabled(true);
                        return;
                    }else {
                        handler.removeCallbacks(countdownTask);

                        showConfirmDialog();

                    }

                }
            }
        });
    }

    /**
     * The null check lets onPause, stopAlarm and pictureCallback all call this method; clearing
     * the field marks the camera as free for the next Camera.open.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }


    /**
     * Posts the open on handler so it runs as its own message after the current task. The preview
     * uses a SurfaceTexture with texture name 0, so a picture can be taken without any visible
     * preview. A failure is only logged, and the photo loop then stops because pictureCallback
     * never fires.
     */
    private void openCamera() {
        cameraOpenTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("safe camera open", String.valueOf(captureIndex));
                    stage = 1;
                    camera = Camera.open();
                    if (alertType != 0 && context.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_CAMERA_FLASH)) {
                        enableFlash();
                    }

                    SurfaceTexture surfaceTexture = new SurfaceTexture(0);
                    camera.setPreviewTexture(surfaceTexture);

                    camera.startPreview();
                      // The third argument receives the compressed JPEG bytes, which
                      // pictureCallback decodes.
                      camera.takePicture(null, null, pictureCallback);

                } catch (Exception e) {
                    Log.e(getString(R.string.app_name), "failed to open Camera");
                    e.printStackTrace();

                }
            }
        };

        handler.post(cameraOpenTask);
    }

    /**
     * The short vibration is cancelled at once, ending the countdown buzzing. Unless alertType is
     * 1, the music stream is raised to its maximum before the alarm loops; with a max of 15, for
     * example, the volume is set to 15 with flags 0, so no volume UI is shown.
     */
    private void playAlarm() {
        vibrator.vibrate(500);
        vibrator.cancel();

        statusUpdater.run();

        if (alertType != 1) {
            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
            alarmPlayer.start();
            alarmPlayer.setLooping(true);
        }
    }

    /**
     * Undoes playAlarm and the capture loop: it cancels vibration, stops the sound if it is
     * playing, removes pending statusUpdater and captureTask posts, and releases the camera when
     * the flash was used.
     */
    private void stopAlarm() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        vibrator.cancel();

        if (alertType != 1 && alarmPlayer.isPlaying()) {
            alarmPlayer.setLooping(false);
            alarmPlayer.stop();
        }

        handler.removeCallbacks(statusUpdater);
        cameraHandler.removeCallbacks(captureTask);

        if (alertType != 0 && flashEnabled) {
            releaseCamera();

        }
    }

    /**
     * Must run after Camera.open has assigned camera; an error only shows a toast, and
     * flashEnabled is already true by then.
     */
    private void enableFlash() {
        try {
            flashEnabled = true;
            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            camera.setParameters(cameraParameters);

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(context, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Saves each of the four bitmaps to the gallery, titled with the current time in the pattern
     * yyyyMMdd_HHmmss. It then sets stage 3 and shows the success text. Any exception is logged
     * and leaves the status on the saving text.
     */
    private void saveImages() {
        try {
            FileOutputStream fis;
            String fileName;

            for (int index = 0; index < bitmaps.length; index++) {

                currentBitmap = bitmaps[index];

                if (index == 0) {
                    fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).
                            format(new
                                    java.util.Date());
                } else if (index == 1) {
                    fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).
                            format(new
                                    java.util.Date());
                } else if (index == 2) {
                    fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).
                            format(new
                                    java.util.Date());
                } else {
                    fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).
                            format(new
                                    java.util.Date());
                }

                Log.d("Alex", String.valueOf(index) + " > " + fileName);

                fis = context.openFileOutput(fileName, Context.MODE_PRIVATE);

                savedUris[index] = saveBitmap(context, currentBitmap, fileName);
                fis.close();
            }

            cancelButton.setAlpha(1.0f);
            stage = 3;
            // The success text lets cancelButton open the confirm dialog, and keeps the dialog's
            // negative button from resuming the countdown.
            statusText.setText(successText);

            for (int index = 0; index < savedUris.length; index++) {
                Log.d("Alex", savedUris[index].toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();

        releaseCamera();

        Log.e("onPause", "enter");

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("onResume", "enter");

    }

    /**
     * Clears the flash flag for this run and fires the first tick at once; countdownTask must
     * already exist, so this only works after the timer tap has built it.
     */
    public void startCountdown() {
        flashEnabled = false;

        Log.e("alex", String.valueOf(alertType));

        countdownTask.run();
    }

    /**
     * Uses the application context, so the context field outlives the activity for system services
     * and media.
     */
    private void initViews(View v) {
        context = getActivity().getApplicationContext();

        TextView titleTv = v.findViewById(R.id.tv_tittle);
        titleTv.setText(getResources().getString(R.string.txt_panic_button_testing_mode));

        ImageButton backBtn = v.findViewById(R.id.toolbar_icon);
        backBtn.setVisibility(View.GONE);
        Log.d("Alex", "Here =>" + debugInfo1);
        Log.d("Alex", "Here =>" + debugInfo2);
    }

    /**
     * Order matters here: initViews sets context, which setupViews needs for its animations.
     */
    public void setUp(View v) {

        initViews(v);
        setupViews();
        loadStrings();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps this instance across configuration changes, so the counters, bitmaps and Runnables
        // survive rotation.
        setRetainInstance(true);

        rootView = inflater.inflate(R.layout.fragment_panicbutton_test, container, false);

        setUp(rootView);

        loginPrefs = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        String unlockPIN = loginPrefs.getString("password", "");

        settingPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
        // Read after setUp, which works because alertType is only used once the timer is tapped.
        alertType = settingPrefs.getInt("PanicAlertType", 0);

        ImageButton backBtn = (ImageButton) rootView.findViewById(R.id.toolbar_icon);

        backBtn.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());


        return rootView;
    }

    /**
     * Rotates about the origin with filtering, and createBitmap shifts the result to fit; for
     * example, a 4000x3000 image turned 90 degrees comes back as 3000x4000.
     */
    public static Bitmap rotateBitmap(Bitmap original, int degrees) {

        int width = original.getWidth();
        int height = original.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);

        return rotatedBitmap;
    }


    /**
     * Stores the bitmap through MediaStore.Images.Media.insertImage with displayName as its title
     * and returns the resulting content Uri parsed from the returned string; the Pictures
     * directory under external storage is created first if it is missing.
     */
    private Uri saveBitmap(Context context, Bitmap bitmap, String displayName) {
        Uri uri = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        File directory = new File(Environment.getExternalStorageDirectory() + "/Pictures");

        if (!directory.exists()) {
            directory.mkdir();
        }

        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                bitmap, displayName, null);
        uri = Uri.parse(path);

        return uri;
    }

    // when photo is captured
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        // Decodes the JPEG, rotates it by the back camera's mounting orientation so it appears
        // upright, stores it for the current captureIndex, and frees the camera before captureTask
        // is posted for the next step.
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            cameraHandler = new Handler(Looper.getMainLooper());
            pictureData = data;

            // Converting raw to bitmap and rotate
            Bitmap bmpPicture = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The back camera is queried because Camera.open() without an id opens the first
            // back-facing camera.
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
            Bitmap rotateBitMap = rotateBitmap(bmpPicture, info.orientation);

            bitmaps[captureIndex - 1] = rotateBitMap;

            releaseCamera();

            cameraHandler.post(captureTask);

        }
    };
}
