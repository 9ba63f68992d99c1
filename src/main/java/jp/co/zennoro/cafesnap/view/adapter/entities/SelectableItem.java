/*
 * Holds a label and a selected flag, which stay null and false until set.
 */
package jp.co.zennoro.cafesnap.view.adapter.entities;

public final class SelectableItem {
    private String label;
    private boolean selected;

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
