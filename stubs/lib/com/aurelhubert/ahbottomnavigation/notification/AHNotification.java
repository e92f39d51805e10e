// Stand-in for AHBottomNavigation's AHNotification (not on Maven Central): the badge text of a
// tab; an empty text shows no badge.
package com.aurelhubert.ahbottomnavigation.notification;

public class AHNotification {

    private final String text;

    private AHNotification(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isEmpty() {
        return text == null || text.isEmpty();
    }

    public static class Builder {

        private String text;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public AHNotification build() {
            return new AHNotification(text);
        }
    }
}
