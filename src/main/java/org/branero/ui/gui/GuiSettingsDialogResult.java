package org.branero.ui.gui;

import java.io.Serializable;

/**
 * Dialog result object used for listing normally always the checked button
 * on a message or yes-no dialog with the question whether this
 * message should always be handled in the same way. This way,
 * a already seen message dialog is not displayed a second time.
 * One remembered dialog answer, stored in GuiSettings and compared by its string key only.
 */
public class GuiSettingsDialogResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Dialog result string identifier, made of the simple class name of
	 * the caller, the dialog title and the button text of the pressed button
	 * when the checkbox was checked, with spaces replaced by underscores.
	 */
	private String dialogResult;

	/**
	 * Serializable empty constructor.
	 */
	public GuiSettingsDialogResult() {
	}

	/**
	 * Creates the dialog result object with a result string
	 * @param dialogResult Dialog result string identifier, made of the simple
	 * class name of the caller, the dialog title and the button text of the
	 * pressed button when the checkbox was checked, with spaces replaced
	 * by underscores.
	 */
	public GuiSettingsDialogResult(String dialogResult) {
		this.dialogResult = dialogResult;
	}

	public String getDialogResult() {
		return dialogResult;
	}

	public void setDialogResult(String dialogResult) {
		this.dialogResult = dialogResult;
	}

	@Override
	public int hashCode() {
		// The key must be set before the object enters a hash set, because this dereferences it.
		return dialogResult.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		} else if(!(other instanceof GuiSettingsDialogResult)) {
			return false;
		} else {
			GuiSettingsDialogResult o = (GuiSettingsDialogResult) other;
			// A null key never equals another object, only itself.
			return o.dialogResult != null && o.dialogResult.equals(dialogResult);
		}
	}
}
