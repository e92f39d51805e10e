/*
 * Runs a countdown on a main-thread Handler, with secondsLeft shared between the runnable and the
 * screen. At the end the countdown plays the alarm and starts SendPanicTask, which reads the
 * position when it is created and sends the alert through NeighbourDetailFragment.sendRequest. The
 * sending and sent flags decide what Cancel does. Before the send, Cancel closes the screen.
 * During the send, it only stops the countdown. After a successful send, it runs StopPanicTask
 * with the returned panic id. A successful send stores the cooldown end time per user id. The
 * static progress bar points at this screen's view until onDestroy.
 */
package com.ixririx.ioicommunity.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.LocationService;
import com.ixririx.ioicommunity.utils.NeighbourDetailFragment;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The resident's panic button. A three-second countdown can still be cancelled; at zero the alarm
 * sounds and the panic alert goes out with the device's position ("uploadEmergencyPhotos", whose
 * upload progress shows in uploadProgressBar). Cancel after that asks the server to stop the alert.
 * A sent alert starts the cooldown the residence home checks before it opens this screen again.
 */
public class PanicButtonNewActivity extends AppCompatActivity {

    /** Filled by the web service client while the alert uploads. */
    public static ProgressBar uploadProgressBar;

    /**
     * Five minutes: 5 × 60 × 1000 = 300,000 ms.
     */
    static final long COOLDOWN_MILLIS = 5 * 60 * 1000;

    private final Handler handler = new Handler();
    private TextView timeText, statusText;
    private MediaPlayer alarmPlayer;
    /**
     * The runnable shows the value and then decrements it. It shows 3, 2, 1 and 0 one second
     * apart, and the run that shows 0 starts the alert, about three seconds after opening.
     */
    private int secondsLeft = 3;
    /**
     * sending is true from the end of the countdown until the reply arrives. sent becomes true
     * only on a successful reply.
     */
    private boolean sending = false, sent = false;
    private String token, userId, profileId, panicId;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            timeText.setText(String.valueOf(secondsLeft));
            if (secondsLeft-- > 0) {
                handler.postDelayed(this, 1000);
            } else {
                // MediaPlayer.create returns null when it cannot prepare the sound. The alert is
                // then sent without the alarm.
                alarmPlayer = MediaPlayer.create(PanicButtonNewActivity.this, R.raw.alarm);
                if (alarmPlayer != null) {
                    alarmPlayer.start();
                }
                statusText.setText(R.string.uploadpicture);
                sending = true;
                // The task is built here on the main thread, so the position is read when the
                // countdown ends.
                new SendPanicTask(PanicButtonNewActivity.this).execute();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panic_button_new);
        CommonUtilities.setOrientationByScreenSize(this);

        HashMap<String, String> user = new SessionManager(getApplicationContext()).getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        profileId = user.get("profileid");

        timeText = (TextView) findViewById(R.id.tv_help_time);
        statusText = (TextView) findViewById(R.id.tv_view_status);
        uploadProgressBar = (ProgressBar) findViewById(R.id.pb_upload);
        Button cancelButton = (Button) findViewById(R.id.btn_help_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown is stopped first in every case, so a cancel during the count also
                // stops the alert from being sent.
                handler.removeCallbacks(countdown);
                // After a failed send, sent and sending are both false, so Cancel simply closes
                // the screen.
                if (sent && panicId != null) {
                    new StopPanicTask().execute();
                } else if (!sending) {
                    finish();
                }
            }
        });
        // Posted without a delay, so "3" shows at once.
        handler.post(countdown);
    }

    @Override
    protected void onDestroy() {
        // The pending countdown is removed so it cannot run after the screen is gone. The player
        // is released. The static bar is cleared so it does not keep this screen's view.
        handler.removeCallbacks(countdown);
        if (alarmPlayer != null) {
            alarmPlayer.release();
        }
        uploadProgressBar = null;
        super.onDestroy();
    }

    private class SendPanicTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        private final double latitude, longitude;

        SendPanicTask(Context context) {
            // The position is read once, from LocationService, when the task is created.
            LocationService location = new LocationService(context);
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", "uploadEmergencyPhotos");
            params.put("sRequestType", "POST");
            params.put("sToken", token);
            params.put("iProfileId", profileId);
            params.put("sLatitude", String.valueOf(latitude));
            params.put("sLongitude", String.valueOf(longitude));
            return new NeighbourDetailFragment().sendRequest(params);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> response) {
            sending = false;
            // String.valueOf turns a missing success value into "null", which parses as false.
            sent = Boolean.parseBoolean(String.valueOf(response.get("success")));
            if (sent) {
                // The reply's data is kept as text and is the id StopPanicTask sends.
                panicId = String.valueOf(response.get("data"));
                statusText.setText(R.string.success);
                // The stored value is the end of the cooldown, not the send time. A send at
                // 14:00:00 stores 14:05:00, formatted in the device's default time zone under the
                // user's id.
                getSharedPreferences("PanicButtonCooldownPreference", MODE_PRIVATE).edit().putString(userId,
                        new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() + COOLDOWN_MILLIS))).commit();
            } else {
                statusText.setText(String.valueOf(response.get("error")));
            }
        }
    }

    private class StopPanicTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            MultipartParams params = new MultipartParams();
            params.putString("sAction", "stopPanicAlert");
            params.putString("sToken", token);
            params.putString("iPanicId", panicId);
            return Boolean.parseBoolean(new WebServiceClient().send(params).get("success").toString());
        }

        @Override
        protected void onPostExecute(Boolean stopped) {
            // When the stop fails, nothing is shown and the screen stays open.
            if (stopped) {
                SplashScreenActivity.showMessageDialog(PanicButtonNewActivity.this, getString(R.string.txt_turn_off_panic_request_msg), true);
            }
        }
    }
}
