package com.ixririx.ioicommunity.helper;

/**
 * One emergency contact row. The values come in the order id, userid, mobile, status, name,
 * gender, userphoto; selected says whether the contact is ticked.
 */
public class ContactItem {

    private final String[] values;
    private boolean selected;

    /** The last two flags are taken for the list's use and not kept. */
    public ContactItem(String[] values, boolean selected, boolean isStatic, boolean isSwiped) {
        this.values = values;
        this.selected = selected;
    }

    public String getUserId() {
        return values[1];
    }

    public String getName() {
        return values[4];
    }

    public String getGender() {
        return values[5];
    }

    public String getPhotoUrl() {
        return values[6];
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
