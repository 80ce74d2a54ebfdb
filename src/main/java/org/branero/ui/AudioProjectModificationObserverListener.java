/*
 * Callback fired after each change the modification observer counts.
 */
package org.branero.ui;

import org.branero.model.AudioProject;

public interface AudioProjectModificationObserverListener {

    void audioProjectModified(AudioProject audioProject);

}
