package com.ixririx.ioicommunity.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.visitor.favourite.CallAssistanceFragment;

import com.ixririx.ioicommunity.R;

/**
 * The resident's panic button in offline mode, opened by a long press on the offline panic entry.
 * With no connection no panic alert can reach the server, so it offers the saved important
 * contacts, guard house first, to call for help. Cancel closes it.
 */
public class PanicButtonOfflineActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panic_button_offline);
        CallAssistanceFragment.bindContacts(this, (ListView) findViewById(R.id.lv_contact), (TextView) findViewById(R.id.tv_no_contact));
        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
