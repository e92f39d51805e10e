/*
 * Waits out its countdown, then sends the second half of a level assignment: the ID-range command
 * built from the button code and the selected level's start and end IDs. It then shows a
 * confirmation toast and dismisses the shared dialog. ButtonListener starts it one second after
 * the slot command.
 */
package app.visitor.walkin;

import android.os.CountDownTimer;
import android.widget.Toast;

import com.ixririx.ioicommunity.BLE_lift.BleCommandUtils;
import com.ixririx.ioicommunity.R;

class DelayTimer extends CountDownTimer {
    final ButtonListener listener;

    DelayTimer(ButtonListener l, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        listener = l;
    }

    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // send the start and end id of the selected level
        listener.fragment.liftService.writeCharacteristic(listener.fragment.writeCharacteristic, BleCommandUtils.buildRandomIdCommand(listener.buttonCode, listener.fragment.selectedStartId, listener.fragment.selectedEndId));

        String levelAdded = listener.fragment.getResources().getString(R.string.txt_level_added);
        // Fills the message placeholders; for example, level "5" on code "02" yields level 5 and
        // button 2.
        levelAdded = levelAdded.replace("[level]", listener.fragment.selectedLevelNo);
        levelAdded = levelAdded.replace("[button]", listener.buttonCode.replace("0", ""));

        Toast.makeText(listener.fragment.getActivity(), levelAdded, Toast.LENGTH_SHORT).show();

        listener.fragment.dialog.dismiss();
    }
}
