/*
 * Blocking screen shown while the device is offline, closed in three ways. It closes on a
 * FINISH_NO_INTERNET_CONNECTION_ACTIVITY broadcast, on finding a connection when it resumes, or
 * through the go-offline button, which broadcasts GO_OFFLINE_MODE. Each way also resets the shown
 * flag on the home activity for userRole (RESIDENT or ADMIN), which onCreate takes from
 * CommonUtilities.lastFragmentName. The other button opens Wi-Fi settings, and two back presses
 * within two seconds call finishAffinity.
 */
package com.ixririx.ioicommunity.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

public class NoInternetConnectionActivity extends AppCompatActivity {

    private TextView messageView;
    private Button onlineSettingButton;
    private Button goOfflineButton;
    private String userRole;
    /**
     * Static, so the time of the last back press survives a new instance of this screen.
     */
    private static long lastBackPressTime = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays live for the whole life of
     * the activity, including while paused.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("FINISH_NO_INTERNET_CONNECTION_ACTIVITY")) {
                finish();
                // RESIDENT and ADMIN are compared exactly; other roles finish without touching a
                // flag.
                if (userRole != null && !userRole.isEmpty()) {
                    if (userRole.equals("RESIDENT")) {
                        ResidenceHomeActivityBM.noInternetActivityShown = false;
                    } else if (userRole.equals("ADMIN")) {
                        CommitteeHomeActivityBM.noInternetShown = false;
                    }
                }
            }
        }
    };

    private static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FINISH_NO_INTERNET_CONNECTION_ACTIVITY");

        return intentFilter;
    }

    private void checkConnectivity(){
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // Connected or connecting both count as online.
        boolean isConnected = netInfo != null && netInfo.isConnectedOrConnecting();
        Log.d("NoInternetConnectionActivity", "isconnected after onResume: " + isConnected);
        Log.d("NoInternetConnectionActivity", "is finishing: " + isFinishing());

        // isFinishing keeps this from finishing again after a broadcast or button has already
        // closed the screen.
        if (isConnected && !isFinishing()) {
            finish();
            if (userRole != null && !userRole.isEmpty()) {
                if (userRole.equals("RESIDENT")) {
                    ResidenceHomeActivityBM.noInternetActivityShown = false;
                } else if (userRole.equals("ADMIN")) {
                    CommitteeHomeActivityBM.noInternetShown = false;
                }
            }
        }
    }

    private void bindViews() {
        onlineSettingButton = (Button) findViewById(R.id.btn_online_setting);
        goOfflineButton = (Button) findViewById(R.id.btn_go_offline);
        messageView = (TextView) findViewById(R.id.tv_msg);

        // userRole must be non-null here, since equalsIgnoreCase is called on it directly; only
        // ADMIN replaces the layout's default message.
        if (userRole.equalsIgnoreCase("ADMIN")) {
            messageView.setText(getResources().getString(R.string.txt_offline_admin_msg));
        }
    }

    private void setListeners() {
        onlineSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On return from settings, onResume runs the connectivity check again.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        goOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens for a null or empty role; for either known role the broadcast is
                // sent and that role's flag is reset.
                if (userRole != null && !userRole.isEmpty()) {
                    Intent intent = null;
                    if(userRole.equals("RESIDENT")) {
                        intent = new Intent("GO_OFFLINE_MODE");
                        ResidenceHomeActivityBM.noInternetActivityShown = false;
                    } else if (userRole.equals("ADMIN")) {
                        intent = new Intent("GO_OFFLINE_MODE");
                        CommitteeHomeActivityBM.noInternetShown = false;
                    }

                    sendBroadcast(intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms shows the toast and records 10000. A second press at 11500
        // passes the check because 12000 > 11500 and calls finishAffinity, while one at 12500 only
        // shows the toast again.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            finishAffinity();
        } else {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
        }
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet_connection);
        CommonUtilities.setOrientationByScreenSize(this);
        userRole = CommonUtilities.lastFragmentName;

        registerReceiver(networkReceiver, createIntentFilter());

        bindViews();

        setListeners();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d("NoInternetConnectionActivity", "on resume");
        super.onResume();
        // Runs after super.onResume, so a connection that has come back closes the screen each
        // time it returns to the front.
        checkConnectivity();
    }
}
