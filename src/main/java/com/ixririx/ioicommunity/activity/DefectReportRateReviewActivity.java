/*
 * Hosts the rate-and-review screen for a defect report. The launching intent's type_id extra is
 * forwarded to RateReviewFragment as ticket_id, together with a fragment_from tag naming this
 * activity. The fragment then replaces the main container.
 */
package com.ixririx.ioicommunity.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.RateReviewFragment;

import com.ixririx.ioicommunity.R;

public class DefectReportRateReviewActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defect_report_rate_review);

        Intent getIntent = getIntent();
        // getExtras() must be non-null, so the activity expects to be started with extras.
        String typeId = getIntent.getExtras().getString("type_id");

        RateReviewFragment rateReviewFragment = new RateReviewFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle rateData = new Bundle();
        rateData.putString("fragment_from", "DefectReportRateReviewActivity");
        rateData.putString("ticket_id", typeId);
        rateReviewFragment.setArguments(rateData);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // No addToBackStack, so back leaves the activity instead of removing the fragment.
        fragmentTransaction.replace(R.id.main_fragment_container, rateReviewFragment);
        fragmentTransaction.commit();
    }
}
