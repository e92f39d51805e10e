/*
 * Shows a single image: a byte array from the launching intent's "byteArray" extra is decoded into
 * a bitmap and set on the layout's ImageView.
 */
package com.ixririx.ioicommunity.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.ixririx.ioicommunity.R;

public class ShowImageActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_qrcode);
		
		getIntent().getExtras(); 
		Bitmap bmp = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("byteArray"), 0, getIntent().getByteArrayExtra("byteArray").length);
        ImageView qrCodeImageView = (ImageView) findViewById(R.id.imageview);  
        qrCodeImageView.setImageBitmap(bmp);  
	
	}
	
	 @Override
	 public void onPause() {

		 super.onPause();
         // Passing zero for both animations makes the activity leave without a transition.
         overridePendingTransition(0, 0);
	 }
}
