/*
 * Hides the soft keyboard when an added option field loses focus, using the owning listener's
 * fragment.
 */
package app.admin.booking;

import android.view.View;

class OptionFocusListener implements View.OnFocusChangeListener {
    final AddOptionListener owner;

    OptionFocusListener(AddOptionListener owner) {
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (!b)
            owner.fragment.hideKeyboard(view);
    }
}
