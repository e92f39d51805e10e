/*
 * Runs a test of the panic alert: a tap on the timer area starts a three-second countdown on the
 * main-thread handler, then plays a looping alarm and/or turns on the flash according to the saved
 * alert type, takes four photos one after another, shows them as thumbnails and inserts them into
 * the device's image gallery. Shared fields carry the progress: state tells which phase is
 * running, photoIndex which photo is next, and countdownMillis the time left. Each photo is taken
 * by openCamera, handled in pictureCallback and then in photoRunnable, which either opens the
 * camera again or saves all four. The cancel button only opens a confirmation dialog before photos
 * start or after they are saved; confirming stops the alarm and closes the screen.
 */
package com.ixririx.ioicommunity.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.gcm.WakeLockHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PanicButtonTestActivity extends AppCompatActivity  {
    private String tag = "PanicButtonTestActivity";
    /**
     * Main-thread handler that drives the countdown ticks, the status-text ticker and camera
     * opening; it is created during field initialisation, so it is bound to the looper of the
     * thread that constructs the activity.
     */
    private Handler handler = new Handler();
    public  LinearLayout timerBg ;
    
	/**
	 * Replaced by a new main-looper handler in pictureCallback and photoRunnable, so stopAlarm
	 * removes callbacks only from the latest instance.
	 */
	private Handler photoHandler = new Handler(); // posts the handling of each taken photo

    private int state; // 0 = n/a, 1 = take photos, 2 = upload photo, 3 = done
	private String logTextA;
	private String logTextB;
	private String takingPictureText;
	private String uploadPictureText;
	private String successText;

	private byte[] photoBytes = null;
	private Camera camera;
	private Camera.Parameters cameraParams;
	private Bitmap currentBitmap;		    // Current photo bitmap for saving
	private boolean flashOn;
	
	private Vibrator vibrator;
	
	private TextView timeText;		        // Display the timer
	private TextView statusText;
	private TextView testingModeText;
	private Button cancelButton;
	private Context context;
	private MediaPlayer alarmPlayer;
	private int photoIndex;			        // Keeps track of which photo is currently taking
	/**
	 * Read from SettingPrefs in onCreate: 0 gives sound without flash, 1 gives flash without
	 * sound, and any other value gives both; see openCamera, startAlarm and stopAlarm.
	 */
	private int alertType=0;
	/**
	 * Remaining countdown time; each tick subtracts 1000 before showing it, so 4000 shows 3, 2 and
	 * 1, and then 0 starts the alarm.
	 */
	private long countdownMillis = 4000;
	private ImageView image1;
	private ImageView image2;
	private ImageView image3;
	private ImageView image4;
	private AlertDialog dialog;
	private Runnable countdownRunnable;
	private Runnable textTicker;
	private Runnable cameraOpenRunnable;
	private SharedPreferences SettingPrefs;
	private SharedPreferences loginPrefs;
	/**
	 * Set in onPause so that onResume restarts the countdown only after a real pause, not on the
	 * first resume after onCreate.
	 */
	boolean paused = false;
	private String dotsText = "...";       // Used by camera state, takingPicture//uploading
	/**
	 * Holds the four photos; each new picture goes into slot photoIndex - 1, so photoIndex runs
	 * from 1 to 4 while taking photos and reaches 5 once all are in.
	 */
	private Bitmap  photos [] = new Bitmap[4];
	private Uri     savedUris  [] = new Uri[4] ;  // Uri of each saved photo
	
	
    @Override
    public void onBackPressed () {
        // Back is disabled while the panic button screen is shown
        Log.d(tag, "Cannot be close because is panic button");
    }
    
    // Counts the down time in seconds 
    public void startCountdown(){ 
    	flashOn = false;
    	Log.e(tag,String.valueOf(alertType));
    	
		// Runs the first tick synchronously; countdownRunnable is built in the timer tap handler,
		// so this must be called only after that handler has set it.
		countdownRunnable.run();
    }

    /**
     * Each broadcast briefly acquires and then releases a wake lock through WakeLockHelper.
     */
    BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeLockHelper.acquire2(getApplicationContext());
            WakeLockHelper.release();
        }
    };


    // This instantiates all data for this activity
    public void initAll(){
    		// initContext must run before initViews, which loads animations using the context
    		// field.
    		initContext();
    		initViews();
    		loadStrings();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_panicbutton_test);

        CommonUtilities.setOrientationByScreenSize(this);

		initAll();
		
		loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
	    loginPrefs.getString("password", "");
        SettingPrefs = getSharedPreferences("SettingPrefs", MODE_PRIVATE);

		alertType = SettingPrefs.getInt("PanicAlertType", 0);

        ImageButton mBtnBack = (ImageButton) findViewById(R.id.toolbar_icon);
        mBtnBack.setOnClickListener(v -> PanicButtonTestActivity.this.finish());
	}

	@Override
	public void onDestroy(){                    
		super.onDestroy();
	}
	

	// Handle Action bar taps
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

 
	@Override
	public void onPause() {
		super.onPause();		
		releaseCamera();
		
		Log.e(tag,"onPause: "+paused);
		paused = true;
		
		// The countdown is only stopped while no photos are being taken or uploaded
		if (state != 1 && state != 2){
			handler.removeCallbacks(countdownRunnable);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(tag,"onResume: "+paused);
		if (paused){
			paused = false;
			// Resume the countdown unless photos are being taken or uploaded
			if (state != 1 && state != 2){
	        	// Posting runs a tick right away, so resuming takes one second off the remaining
	        	// time.
	        	handler.post(countdownRunnable);
	        }
		}	
	}

  	// Asks the user to confirm turning off the panic alert
	private void showCancelDialog(){
		
		// create the alert dialog builder
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.dialog_common_confirm, null);

		// Use an alert builder even though we won't use most properties
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(promptsView);
			builder.setCancelable(false);

		final ImageView imgView = (ImageView)promptsView.findViewById(R.id.img_icon);
		final TextView tvDesc = (TextView)promptsView.findViewById(R.id.tv_confirm_desc);
		final Button btnPos = (Button)promptsView.findViewById(R.id.btn_positive);
		final Button btnNeg = (Button)promptsView.findViewById(R.id.btn_negative);
		final LinearLayout rootLinear = (LinearLayout)promptsView.findViewById(R.id.ll_root);

		imgView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_alert));
        tvDesc.setText(getString(R.string.txt_turn_off_panic_request_msg));

		// create alert dialog
		dialog = builder.create();

        // A transparent window background means only the inflated layout is drawn as the dialog's
        // look.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();

			// The dialog is not cancelable by the user, so this listener and the negative button
			// run the same steps: re-post the countdown unless the status shows the success text,
			// then re-enable the cancel button.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialogInterface) {
	            	
	            	if (!statusText.getText().toString().equalsIgnoreCase(successText) && (statusText.getText().length() >0 || state != 1 || state != 2)){
	            		handler.post(countdownRunnable);
	            	}
	            	cancelButton.setEnabled(true);
	        		dialog.dismiss();
	            }
	            
	        });
			
			btnNeg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
	            	if (!statusText.getText().toString().equalsIgnoreCase(successText) && (statusText.getText().length() >0 || state != 1 || state != 2)){
	            		handler.post(countdownRunnable);
	            	}
	            	cancelButton.setEnabled(true);
	        		dialog.dismiss();
                }
            });

			btnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // stopAlarm cancels the sound, the vibration, the status ticker and the queued
                    // photo step before the activity finishes.
                    countdownMillis = 4000; // resets time
                    stopAlarm();
                    dialog.dismiss();
                    finish();
                }
            });

	}
 
	private void initContext(){
		context = getApplicationContext();
		Log.d(tag, "Here =>"+logTextA);
		Log.d(tag, "Here =>"+logTextB);
	}
	
	private void loadStrings(){
		takingPictureText = getResources().getString(R.string.takingpicture);
	    uploadPictureText = getResources().getString(R.string.uploadpicture);
	    getResources().getString(R.string.password_fail);
	    successText = getResources().getString(R.string.success);
	}
   
	// Initialize all views
	private void initViews(){ 
        View help = findViewById(R.id.layout_help);
        FrameLayout helpLayout = (FrameLayout)findViewById(R.id.layout_help);
        // An alpha of 240 out of 255 keeps the help layer slightly see-through.
        help.getBackground().setAlpha(240);
        statusText = (TextView)findViewById(R.id.tv_view_status);
        final LinearLayout layoutLBackground = (LinearLayout) findViewById(R.id.v_help_bg);
        AnimationUtils.loadAnimation(context, R.anim.fadein);
        AnimationUtils.loadAnimation(context, R.anim.fadeout);
        
       timerBg = (LinearLayout) findViewById(R.id.v_timer_bg);    
       // Photos are numbered from 1; photoRunnable maps indexes 1 to 4 onto image1 to image4.
       photoIndex = 1;
       image1 = (ImageView) findViewById(R.id.imageView1);
       image2 = (ImageView) findViewById(R.id.imageView2);
       image3 = (ImageView) findViewById(R.id.imageView3);
       image4 = (ImageView) findViewById(R.id.imageView4);
        // Starts the countdown when the timer area is tapped
       timerBg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabling the timer area stops a second tap from rebuilding the runnables and
                // starting a second, parallel countdown.
                timerBg.setEnabled(false);
                final LinearLayout mLinearTopbar = (LinearLayout) findViewById(R.id.linear_topbar);
                mLinearTopbar.setVisibility(View.VISIBLE);
                
                // Repaints the status line once a second while photos are taken (state 1) or
                // uploaded (state 2), and cycles the dots: starting from "...", the shown suffix
                // goes "...", ".", "..", "...", ".".
                textTicker = new Runnable() {
                	public void run() {
                		String takingPicText;
						String uploadPicText;
                		if(state == 1){
                			takingPicText = takingPictureText +" "+ String.valueOf(photoIndex) + dotsText;
                			statusText.setText(takingPicText);
                		} else if (state == 2){
                			uploadPicText = uploadPictureText + " "+dotsText;
                			statusText.setText(uploadPicText);
                		}
                		
                		if (dotsText.length() == 3){
                			dotsText = "";	
                		}
                			dotsText += ".";
                		
                		long now = SystemClock.uptimeMillis();
                		// Aligns the next run to the next whole second of uptime: at now = 12345
                		// the next run is at 13000, and at now = 13000 it is at 14000.
                		long next = now + (1000 - now % 1000) ;
                		handler.postAtTime(textTicker, next);
                	}
                };               
                
                timeText = (TextView)findViewById(R.id.tv_help_time);
                timeText.setTypeface(Typeface.SERIF,Typeface.BOLD);  
                testingModeText = (TextView)findViewById(R.id.txt_testing_mode);
            
                // Counts down until the alarm starts
                countdownRunnable = new Runnable() {

                    @Override
                    public void run() {
                    	// Each tick vibrates for half a second, then shows the remaining whole
                    	// seconds.
                    	vibrator.vibrate(500);
                    	countdownMillis = countdownMillis - 1000;   
                        testingModeText.setVisibility(View.GONE);
                        timeText.setVisibility(View.VISIBLE);
                        timeText.setText(String.valueOf(countdownMillis/1000));
                        
                        // At zero the time is reset for a later run, the alarm starts and the
                        // first photo is taken; no further tick is scheduled.
                        if(countdownMillis == 0){
                        	
                        	countdownMillis = 4000; // resets time
                        	handler.removeCallbacks(countdownRunnable);
                        	timerBg.setBackground(getResources().getDrawable(R.drawable.timer_0));
                            startAlarm();
                            cancelButton.setAlpha((float) 0.5);

    						openCamera();

                         } else {
                             // The background drawable follows the number shown: 3000 gives
                             // timer_3, 2000 gives timer_2 and 1000 gives timer_1.
                             if(countdownMillis == 1000) {
                            	 timerBg.setBackground(getResources().getDrawable(R.drawable.timer_1));
                             } else if (countdownMillis == 2000){
		                 		timerBg.setBackground(getResources().getDrawable(R.drawable.timer_2));
                             } else if (countdownMillis == 3000){
                            	timerBg.setBackground(getResources().getDrawable(R.drawable.timer_3));
                             }
                            
                           cancelButton.setAlpha((float) 1);
                  		// Schedule the next tick on the next full second
                           long current = SystemClock.uptimeMillis();
                           long next = current + (1000 - current % 1000) ;
                           handler.postAtTime(countdownRunnable, next);      
                        	 
                        }
                    }
                };

                // Alarm sound played when the countdown ends
                alarmPlayer = MediaPlayer.create(context, R.raw.alarm);
                // This handles vibrate
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                
                vibrator.vibrate(500);
           	 	
                 // This begins the countdown
                startCountdown(); 
            }
        });

       
        cancelButton = (Button)findViewById(R.id.btn_help_cancel);
        cancelButton.setAlpha((float) 0.5);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // vibrator is set only when the timer area is tapped, so before the countdown
                // starts this button does nothing.
                if(vibrator != null) {                          
                	cancelButton.setEnabled(false);
                	 

                	// A status that is not empty and is not the success text means photos are
                	// being taken or uploaded, so cancelling is refused until they are saved.
                	if (statusText.getText().length() >0 && !statusText.getText().toString().equalsIgnoreCase(successText)){
                		cancelButton.setEnabled(true);
                		return;          
                	}
                    statusText.getText().toString().equalsIgnoreCase(successText);

                    // The countdown is paused while the dialog is open; the dialog's negative
                    // choice posts it again.
                    handler.removeCallbacks(countdownRunnable);
                    showCancelDialog();
                }
            }
        });
	}
	
	// Turn off camera
    private void releaseCamera(){
        if (camera != null){
            camera.stopPreview();
            camera.release();        // release the camera for other applications
            camera = null;
        }
    }
    
    /**
     * Opens the camera and takes one photo
     */
    private void openCamera(){ 
    	// Each call builds a new runnable and posts it, so the camera opens after the current
    	// main-thread work finishes; photoRunnable calls this again for photos 2 to 4.
    	cameraOpenRunnable = new Runnable() {
            public void run() {
            	try {
            		Log.d(tag, "safe camera open: " + String.valueOf(photoIndex));
            		state = 1;
            		
					// Camera.open() with no id opens the first back-facing camera; if it throws,
					// the error is only logged and no picture callback follows.
					camera = Camera.open();
					
					if(alertType != 0 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
						enableFlash(); 
				    } 
                    // The preview goes to an off-screen SurfaceTexture because takePicture needs a
                    // running preview and this screen shows none.
                    SurfaceTexture surfaceTexture = new SurfaceTexture(0);
					camera.setPreviewTexture(surfaceTexture);
			    	camera.startPreview();
			    	// Only the JPEG callback is given; the shutter and raw callbacks are null.
			    	camera.takePicture(null, null, pictureCallback);
												
				} catch (Exception e) {
					 Log.e(tag, "failed to open Camera");
					 	e.printStackTrace();
                 }
            }
    	};
    	  
    	handler.post(cameraOpenRunnable);
    }

    // Vibrates once, starts the status ticker and plays the alarm sound
    private void startAlarm(){
    	// The half-second vibration is cancelled straight away, which also stops any vibration
    	// left from the last tick.
    	vibrator.vibrate(500);
    	vibrator.cancel();
    	// Starts the ticker at once; state is still 0 here, so the ticker only advances the dots
    	// until openCamera's runnable sets state to 1.
    	textTicker.run();
    	if (alertType != 1){
    		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    		// Raises music-stream volume to its maximum before playing, without showing the volume
    		// UI (flags 0).
    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    		alarmPlayer.start();
    		alarmPlayer.setLooping(true);
    	}
    }
    

 // Turns on device's flash light
  	private void enableFlash(){
  		try {
  		
  			// flashOn is set before the parameters are changed, so it is true even when setting
  			// the flash mode throws.
  			flashOn = true;
  			cameraParams = camera.getParameters();
    		cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
    		camera.setParameters(cameraParams);
  		} catch (Exception e){
  			e.printStackTrace();
  			Toast.makeText(context, getResources().getString(R.string.txt_exception_flashlight), Toast.LENGTH_SHORT).show();
  		}
   		
   	}

 	// Stops the vibration, the alarm sound, the status ticker and the photo taking
    private void stopAlarm(){
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		vibrator.cancel();
		
        if (alertType != 1){
     	   if (alarmPlayer.isPlaying()){
     		   alarmPlayer.setLooping(false);
     		   alarmPlayer.stop();
     	   }
          
        }
		    	
		// remove the handlers still in queue
		handler.removeCallbacks(textTicker);
		photoHandler.removeCallbacks(photoRunnable);
    	
		// The camera is released here only when the flash was turned on; otherwise pictureCallback
		// has already released it after each shot.
		if (alertType != 0){
			if (flashOn){
				releaseCamera();	
			}
			
		}
    }
    
 	/**
 	 * Rotates the whole source bitmap by the given number of degrees, with filtering; at 90 or 270
 	 * degrees a 640x480 source comes back as 480x640.
 	 */
 	public static Bitmap rotateBitmap(Bitmap source, int angle) {
 	    int w = source.getWidth();
 	    int h = source.getHeight();
 	    Matrix matrix = new Matrix();
 	    matrix.postRotate(angle);
 	    return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
 	}
 	
 	/**
    * This handles picture taken event: stores the rotated photo,
    * releases the camera and posts the handling of the photo
    */
   Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {	  
           @Override
           public void onPictureTaken(final byte[] data, final Camera camera) {
        	   
        	   // Posting to a main-looper handler keeps the thumbnail and status updates on the
        	   // main thread.
        	   photoHandler = new Handler(Looper.getMainLooper());
        	    photoBytes = data;
        	    Bitmap  photoBitmap = BitmapFactory.decodeByteArray(photoBytes  , 0, photoBytes.length);
        	    Camera.CameraInfo info = new Camera.CameraInfo();
        	    // Rotating by the mounting orientation of camera 0 turns the stored bitmap upright
        	    // for that camera.
        	    Camera.getCameraInfo(0, info);
        	    
        	    photoBitmap = rotateBitmap(photoBitmap, info.orientation);
        	    photos[photoIndex - 1] = photoBitmap;
        	    // The camera is released after every shot and reopened by openCamera for the next
        	    // one.
        	    releaseCamera();
        	   
				photoHandler.post(photoRunnable);
        	   
			}
   };
   
   	private Runnable photoRunnable = new Runnable(){
	
   		public void run(){
   	
			// Index 5 is reached only through the post below, after the fourth thumbnail is shown,
			// so this second run saves the photos.
			if (photoIndex == 5){
				
				savePhotos();
				
			} else {
				
				Bitmap photoIm = photos[photoIndex - 1];
				
		     if (photoIndex == 1){

		   	     image1.setImageBitmap(photoIm);
		   	
		   	     } else if (photoIndex == 2){
		   	
		   	         image2.setImageBitmap(photoIm);
		   	
				} else if (photoIndex == 3){
					
				image3.setImageBitmap(photoIm);
					
			} else if (photoIndex == 4){
				
				image4.setImageBitmap(photoIm);
				
			}
		    
		     photoIndex += 1;
		     
			// If 4 photos have been taken, now begin saving them
			if (photoIndex == 5)
			{
		    	// The dots restart at three, so the upload text matches what the ticker shows
		    	// next.
		    	dotsText = "...";
			    String uploadPicText = uploadPictureText + " "+dotsText;
	    		statusText.setText(uploadPicText);
	    		// State 2 keeps onPause and onResume from touching the countdown and makes the
	    		// ticker show the upload text.
	    		state = 2;
			
				photoHandler = new Handler(Looper.getMainLooper());
				photoHandler.post(photoRunnable);

			} else {
				// Else   still taking photos
			
				openCamera();
			
			}
			
   		}		
   		
   	}
	};
	
   	/*
	 * Saves the four photos into the device's image gallery
	 */
	private void savePhotos() {	

		    FileOutputStream fos;
			try {
				
				// All four slots are filled at this point, since savePhotos runs only when
				// photoIndex has reached 5.
				for (int i  = 0; i < photos.length; i++){
		            currentBitmap = photos[i];
				String filename = ""; 
			
					if (i == 0){
		            
		            filename = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

		        } else if (i == 1){
		            
		        	filename = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		        } else if (i == 2){
		        	filename = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		        	
		        }  else {
		        	filename = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		        
		        }
					
					Log.d(tag, String.valueOf(i) + " > "+filename);
					
					 fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
					  // saveImage stores the bitmap in the gallery under the timestamp title and
					  // returns its content Uri.
					  savedUris[i] = saveImage(context,currentBitmap, filename);         
					
		            fos.close();
					
				}
				
				// Full alpha shows that the cancel button works again now that the status shows
				// the success text.
				cancelButton.setAlpha((float) 1);
				state = 3; // all photos are saved
				statusText.setText(successText);
				
				for (int i = 0; i < savedUris.length; i++){   

					 Log.d(tag, savedUris[i].toString()); 
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

	}
    
    private Uri saveImage(Context context, Bitmap imageBitmap, String title) {
    	// Built from the external storage root; the directory is created if it is absent, one
    	// level only, since mkdir is used.
    	final String SHOOT_PRD_PATH = Environment.getExternalStorageDirectory() + "/Pictures";
    	
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        File file = new File(SHOOT_PRD_PATH);
		if (!file.exists())
			file.mkdir();
        // insertImage writes the bitmap through the content resolver with the given title and no
        // description, and returns the new entry's Uri as a string.
        String imageSavePath = MediaStore.Images.Media.insertImage(context.getContentResolver(), imageBitmap, title, null);
        return Uri.parse(imageSavePath);
    }

}
