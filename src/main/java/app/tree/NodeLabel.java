/*
 * Pairs a text label with an integer level; only the level has a setter, and it starts at 0.
 */
package app.tree;

public class NodeLabel {
    private String label;
    private int level;

    public int getLevel() {
        return this.level;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLevel(int i) {
        this.level = i;
    }
}
