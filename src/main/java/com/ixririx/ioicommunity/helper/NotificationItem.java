package com.ixririx.ioicommunity.helper;

/**
 * One row of the notification list. The values come in the order of the server's fields: id,
 * userphoto, gender, title, createdtime, content, read ("N" while unread), type, typeid, senderid.
 */
public class NotificationItem {

    private final String[] values;
    private boolean read;
    private boolean pulledOut;

    /** isStatic and swipeable are taken for the list's use and not kept. */
    public NotificationItem(String[] values, boolean isStatic, boolean swipeable, boolean isSwiped) {
        this.values = values;
        this.read = !"N".equalsIgnoreCase(values[6]);
        this.pulledOut = isSwiped;
    }

    public String getId() {
        return values[0];
    }

    public String getUserPhoto() {
        return values[1];
    }

    public String getGender() {
        return values[2];
    }

    public String getTitle() {
        return values[3];
    }

    public String getCreatedTime() {
        return values[4];
    }

    public String getContent() {
        return values[5];
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getTypeId() {
        return values[8];
    }

    /** Whether the row is swiped open to show its delete button. */
    public boolean isPullOut() {
        return pulledOut;
    }

    public void setSwipeState(boolean pulledOut) {
        this.pulledOut = pulledOut;
    }
}
