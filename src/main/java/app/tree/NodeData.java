/*
 * Holds the data for one tree node: a title, a depth, a position and group index, and display
 * fields such as an icon, subtitle, description, tag and an expanded flag. Each constructor fills
 * a different subset of these. Fields it does not set keep their defaults: 0 for numbers, null for
 * references and false for expanded. After construction, only the index and group index can be
 * changed through setters.
 */
package app.tree;

import android.graphics.Bitmap;

public class NodeData {
    private String description;
    private int depth;
    private Bitmap icon;
    private String subtitle;
    private String title;
    private String tag;
    private int groupIndex;
    private boolean expanded;
    private int index = 0;


    /**
     * Leaves the group index and index at 0 and every display field null.
     */
    public NodeData(String title, int depth) {
        this.title = title;
        this.depth = depth;
    }


    public void setEnabled(boolean enabled) {
    }


    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public String getDescription() {
        return this.description;
    }

    public int getDepth() {
        return this.depth;
    }

    public int getGroupIndex() {
        return this.groupIndex;
    }

    public String getTag() {
        return this.tag;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    @SuppressWarnings("unused")
    public NodeData(String title, int depth, int index) {
        this.title = title;
        this.depth = depth;
        this.index = index;
    }

    @SuppressWarnings("unused")
    public NodeData(int groupIndex, String title, int depth) {
        this.groupIndex = groupIndex;
        this.title = title;
        this.depth = depth;
    }

    /**
     * Sets no depth, group index or index, so all three stay 0.
     */
    public NodeData(String title, Bitmap icon, String subtitle, String description, boolean expanded, String tag) {
        this.title = title;
        this.icon = icon;
        this.subtitle = subtitle;
        this.description = description;
        this.expanded = expanded;
        this.tag = tag;
    }

}
