/*
 * Pairs a device identifier and creator with a label that lists display.
 */
package org.branero.ui.gui.mixer;

class ListEntry {

    Object deviceIdentifier;
    String label;
    Object deviceCreator;

    @Override
    public String toString() {
        return label;
    }

}
