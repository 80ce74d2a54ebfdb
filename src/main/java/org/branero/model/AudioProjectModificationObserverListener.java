/*
 * Receives a callback from the modification observer for each counted project edit.
 */
package org.branero.model;

public interface AudioProjectModificationObserverListener {
    void audioProjectModified(AudioProject audioProject);
}
