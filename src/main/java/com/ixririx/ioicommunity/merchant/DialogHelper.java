/*
 * Builds and shows a titled message dialog from the given context, optionally with a single OK
 * button.
 */
package com.ixririx.ioicommunity.merchant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper
{
    public void showDialog(final Context context, String title, String message, Boolean withOkButton)
    {
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        dialog.setTitle(title);
        dialog.setMessage(message);

        // Any non-null value, even false, adds the button; only null leaves the dialog without
        // one.
        if (withOkButton != null)
        {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Dismissal comes from the AlertDialog button itself.
                    noOp();
                }

                private void noOp() { }
            });
        }
        dialog.show();
    }
}
