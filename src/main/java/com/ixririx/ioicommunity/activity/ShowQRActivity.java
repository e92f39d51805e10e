/*
 * Turns the "TrackingNo" intent extra into a QR code bitmap and shows it in a borderless dialog
 * over this activity. onCreate builds the encoder and passes its bitmap to showQrDialog.
 * Dismissing the dialog finishes the activity, so closing the code also leaves the screen. If
 * encoding throws WriterException, the stack trace is printed and no dialog is shown.
 */
package com.ixririx.ioicommunity.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import app.qrcode.QrCodeEncoder;

import com.ixririx.ioicommunity.R;

public class ShowQRActivity extends Activity {

    public void showQrDialog(Bitmap bitmap) {

        // The dialog is created from this activity, so its dismiss listener can call the
        // activity's finish.
        final Dialog nagDialog = new Dialog(ShowQRActivity.this);
        nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the QR image visible, with no dialog frame
        // around it.
        nagDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        nagDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        ImageView ivPreview = new ImageView(ShowQRActivity.this);

        ivPreview.setImageBitmap(bitmap);

        // The image view is added at fill-parent size, so the bitmap takes up the whole dialog
        // window.
        nagDialog.addContentView(ivPreview, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        nagDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_qrcode);

        Bundle extras = getIntent().getExtras();
        String trackingNo = extras.getString("TrackingNo");


        // The tracking number is the encoded content and QR_CODE is the requested barcode format.
        QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(trackingNo, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
        try {
            showQrDialog(qrCodeEncoder.encodeAsBitmap());
        }
        catch (WriterException e) {
            e.printStackTrace();
        }
    }
}
