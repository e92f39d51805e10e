/*
 * Shows an image fetched from the "url" intent extra and adjusts its two exit buttons according to
 * the "from" extra. A BitmapDownloadTask is bound to the image view and started with the url. The
 * close and back buttons both just finish the activity. The origin string decides which of them
 * appear. onPause turns off the transition animation so the screen disappears without one.
 */
package com.ixririx.ioicommunity.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.BitmapDownloadTask;

public class ShowImageByUrlActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_qrcode);

        Bundle extras = getIntent().getExtras();
        String url = extras.getString("url");
        String from = extras.getString("from");

        // The task is given the target image view at construction and the url at execute, and
        // onCreate goes on without waiting for it.
        BitmapDownloadTask task = new BitmapDownloadTask((ImageView) findViewById(R.id.imageview));
        task.execute(url);

        final Button btnClose = (Button)findViewById(R.id.btnIvClose);
        final ImageButton btnBack = (ImageButton)findViewById(R.id.btnIvBack);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // A missing extra and the literal text "null" are treated alike: both buttons keep
        // whatever visibility the layout gives them.
        if(from==null || from.equals("null")){


        }else{

            // For these two origins close is hidden, so back is the only one of the two buttons
            // left for leaving the screen.
            if(from.equals("vstPrfFrg") || from.equals("vstChckIn")){

                btnClose.setVisibility(View.GONE);

            }
            // Any other non-null origin shows back, whether or not close was hidden just above.
            btnBack.setVisibility(View.VISIBLE);
        }

    }
    @Override
    public void onPause() {
        super.onPause();

        //Remove Animation for Activity Transition
        overridePendingTransition(0, 0);
    }

}
