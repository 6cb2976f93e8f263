/*
 * Lets an item report whether it is currently selected.
 */
package app.ui;

public interface Selectable {
    boolean isSelected();
}
