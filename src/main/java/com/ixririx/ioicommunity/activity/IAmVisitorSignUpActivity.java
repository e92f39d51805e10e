/*
 * Visitor sign-up screen. onCreate installs the toolbar as the action bar with home, title and up
 * hidden. It then puts VisitorSignUpFragment, given this activity's name under FRAGMENT_FROM, into
 * the frame container. Back pops any back-stack entries before it closes the activity.
 */
package com.ixririx.ioicommunity.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.VisitorSignUpFragment;
import app.visitor.favourite.ResidenceHomeBottomMenuFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

public class IAmVisitorSignUpActivity extends AppCompatActivity {

    private String fragmentTag = "IAmVisitorSignUpActivity";

    @Override
    public void onBackPressed() {
        Fragment f;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment now in the frame container, read before any pop.
        f = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        int count = fragmentManager.getBackStackEntryCount();
        // Back pops one back-stack entry while any exist. When exactly one remains, show() is called
        // on the action bar before the pop.
        if(count > 0){
            if (count == 1) {
                getSupportActionBar().show();
            }
            fragmentManager.popBackStack();
        }else if(f instanceof ResidenceHomeBottomMenuFragment){
            super.onBackPressed();
            finish();
        }else{
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_visitor);
        CommonUtilities.setOrientationByScreenSize(IAmVisitorSignUpActivity.this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        VisitorSignUpFragment visitorSignUpFragment = new VisitorSignUpFragment();
        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_FROM", fragmentTag);
        visitorSignUpFragment.setArguments(bundle);

        FragmentTransaction fragmentManagerTransaction = getSupportFragmentManager().beginTransaction();
        fragmentManagerTransaction.replace(R.id.frame_container, visitorSignUpFragment);
        // The first fragment is not added to the back stack, so count is 0 while it shows and back
        // closes the activity.
        fragmentManagerTransaction.commit();
    }
}
