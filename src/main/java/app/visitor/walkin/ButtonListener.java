/*
 * Handles the confirm button of the per-button configuration dialog. When the clear option is
 * chosen, it writes one ID command for its button code. Otherwise it writes a slot command with
 * the selected channel and starts a DelayTimer, which sends the level's ID range one second later.
 */
package app.visitor.walkin;

import android.view.View;
import android.widget.Toast;

import com.ixririx.ioicommunity.BLE_lift.BleCommandUtils;
import com.ixririx.ioicommunity.R;

class ButtonListener implements View.OnClickListener {
    final ConfigureBleCardFragment fragment;
    final String buttonCode;

    ButtonListener(ConfigureBleCardFragment f, String button) {
        fragment = f;
        buttonCode = button;
    }

    @Override
    public void onClick(View v) {
        // Nothing is sent, and the dialog stays open, until the lift service is bound and service
        // discovery has found the write characteristic.
        if (fragment.liftService != null && fragment.writeCharacteristic!=null) {
            if(fragment.selectedLevelNo.equals("0")){
                fragment.liftService.writeCharacteristic(fragment.writeCharacteristic, BleCommandUtils.buildIdCommand(buttonCode));

                String levelAdded = fragment.getResources().getString(R.string.txt_button_cleared);
                // Zeros are stripped for display, so code "01" shows as "1".
                levelAdded = levelAdded.replace("[button]", buttonCode.replace("0", ""));

                Toast.makeText(fragment.getActivity(), levelAdded, Toast.LENGTH_SHORT).show();

                fragment.dialog.dismiss();
            }
            else{
                fragment.liftService.writeCharacteristic(fragment.writeCharacteristic, BleCommandUtils.buildSlotCommand(buttonCode, fragment.selectedChannel));

                new DelayTimer(this, 1000, 1000).start();
            }
        }
    }
}
