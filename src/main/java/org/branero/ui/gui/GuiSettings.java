/*
 * Keeps the GUI settings that must survive restarts in one shared, serializable object.
 * getInstance reads it through ObjectStore on first use; when the store returns no object, a new
 * instance is used, whose field initializers give the defaults. Callers change that shared
 * instance through its setters, and nothing is written until store is called. initializeUIManager
 * copies the colours and font into Swing's UIManager defaults, and Dialog keeps its remembered
 * answers in the dialog results collection.
 */
package org.branero.ui.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.UIManager;

import org.branero.model.ObjectStore;
import org.branero.ui.ProjectMixdown;

/**
 * Container class for GUI settings that should be persistent.
 * The field initializers give the defaults whenever no stored settings exist.
 */
public class GuiSettings implements Serializable {
	/**
	 * Settings are read back by deserializing this class, so this id must match the one the stored
	 * file was written with, or reading fails and load throws.
	 */
	private static final long serialVersionUID = 1L;

	//
	// static part
	//

	/** File name for saving and loading the GUI settings. */
	private static final String PROPS_FILE = "gui.properties";

	/** Singleton instance of the GUI settings object. */
	private static GuiSettings instance;

	/**
	 * @return Returns the singleton instance of the GUI settings object.
	 * If the instance is null, the instance member variable is set.
	 */
	public static GuiSettings getInstance() {
		// Only the first call reads the file; every later call returns the same object, so changes
		// made through setters are seen by all callers even before store runs.
		if (instance == null) {
			instance = load();
		}
		return instance;
	}

	/**
	 * Stores the GUI settings object to disk.
	 */
	public void store() {
		try {
			// A failed write is rethrown unchecked, so callers such as Dialog.open get a runtime
			// exception instead of silently losing the setting.
			ObjectStore.storeInSettingsDirectory(this, PROPS_FILE);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the GUI settings object from disk.
	 */
	public static GuiSettings load() {
		GuiSettings ret;
		try {
			// Any failure while reading, including a file holding a different class, is wrapped in
			// IllegalStateException; getInstance then leaves instance null, so the next call reads
			// again.
			ret = (GuiSettings) ObjectStore.read(PROPS_FILE);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// A null result means no stored object, so a new instance is used, holding the initializer
		// defaults below.
		if (ret == null) {
			ret = new GuiSettings();
		}
		return ret;
	}

	//
	// dynamic part
	//

	private String lastOpenedFileName;
	private String lastNewProjectPathName;
	/**
	 * Default window is 200,50 and 1024 by 600, as returned by getWindowBounds and used by
	 * Dialog.findFrame to size the frame for a parent that is not a Component.
	 */
	private int windowLocationX = 200;
	private int windowLocationY = 50;
	private int windowExtendedState;
	private int windowWidth = 1024;
	private int windowHeight = 600;
	private String projectTemplateFileName;
	/**
	 * Left null until getDialogResults creates it.
	 */
	private Collection<GuiSettingsDialogResult> dialogResults;
	/**
	 * Defaults give a dark grey background of 45,45,45 and a white foreground of 255,255,255.
	 */
	private int backgroundRgbColorR = 45;
	private int backgroundRgbColorG = 45;
	private int backgroundRgbColorB = 45;
	private int foregroundRgbColorR = 255;
	private int foregroundRgbColorG = 255;
	private int foregroundRgbColorB = 255;
	private String fontName = "Sans";
	private int fontStyle = Font.PLAIN;
	private int fontSize = 10;
	private ProjectMixdown.AudioFileFormatType lastMixdownAudioFileFormatType;
	private boolean startEmpty;

	/**
	 * Sets the UI manager colors and fonts with the values stored
	 * in this GUI settings object.
	 */
	public void initializeUIManager() {
		Color backgroundColor = getBackgroundColor();
		Color foregroundColor = getForegroundColor();
		Font font = new Font(getFontName(), getFontStyle(), getFontSize());
		// Iterates over a copy of the defaults, because UIManager.put changes the defaults table
		// inside this loop.
		for (Map.Entry<Object, Object> entry : new HashMap<Object, Object>(UIManager.getDefaults()).entrySet()) {
			Object key = entry.getKey();
			// Keys are matched by suffix only, so "Button.background" gets the background colour
			// and "TextField.font" gets the font; any key that is not a String is skipped.
			if (key instanceof String) {
				String k = (String) key;
				if (k.endsWith(".background")) {
					UIManager.put(key, backgroundColor);
				} else if (k.endsWith(".font")) {
					UIManager.put(key, font);
				} else if (k.endsWith(".foreground")) {
					UIManager.put(key, foregroundColor);
				} else if (k.endsWith(".caretForeground")) {
					UIManager.put(key, foregroundColor);
				} else if (k.endsWith(".selectionBackground")) {
					// The selection colours are swapped against the normal ones, so selected text
					// shows the background colour on a foreground-coloured highlight, dark grey on
					// white with the defaults.
					UIManager.put(key, foregroundColor);
				} else if (k.endsWith(".selectionForeground")) {
					UIManager.put(key, backgroundColor);
				}
			}
		}
		// Set after the loop, so the suffix rules above cannot overwrite it.
		UIManager.put("ScrollBar.width", 8);
	}

	/**
	 * @return Window location and bounds object.
	 */
	public Rectangle getWindowBounds() {
		return new Rectangle(
				getWindowLocationX(),
				getWindowLocationY(),
				getWindowWidth(),
				getWindowHeight());
	}

	public String getLastOpenedFileName() {
		return lastOpenedFileName;
	}
	public void setLastOpenedFileName(String lastOpenedFileName) {
		this.lastOpenedFileName = lastOpenedFileName;
	}
	public int getWindowLocationX() {
		return windowLocationX;
	}
	public void setWindowLocationX(int windowLocationX) {
		this.windowLocationX = windowLocationX;
	}
	public int getWindowLocationY() {
		return windowLocationY;
	}
	public void setWindowLocationY(int windowLocationY) {
		this.windowLocationY = windowLocationY;
	}
	public int getWindowWidth() {
		return windowWidth;
	}
	public void setWindowWidth(int windowWidth) {
		this.windowWidth = windowWidth;
	}
	public int getWindowHeight() {
		return windowHeight;
	}
	public void setWindowHeight(int windowHeight) {
		this.windowHeight = windowHeight;
	}
	public String getProjectTemplateFileName() {
		return projectTemplateFileName;
	}
	public void setProjectTemplateFileName(String projectTemplateFileName) {
		this.projectTemplateFileName = projectTemplateFileName;
	}
	public Collection<GuiSettingsDialogResult> getDialogResults() {
		// Also covers an object read from disk whose collection was null; the live set is
		// returned, so entries added by Dialog.open are saved by the next store.
		if (dialogResults == null) {
			dialogResults = new HashSet<GuiSettingsDialogResult>();
		}
		return dialogResults;
	}
	public void setDialogResults(Collection<GuiSettingsDialogResult> dialogResults) {
		this.dialogResults = dialogResults;
	}

	public Color getBackgroundColor() {
		return new Color(
				getBackgroundRgbColorR(),
				getBackgroundRgbColorG(),
				getBackgroundRgbColorB());
	}

	/**
	 * With the default background of 45,45,45 this gives 79,79,79.
	 */
	public Color getLightBackgroundColor() {
		return lighten(getBackgroundColor());
	}

	/**
	 * Adds 0x22 (34) to each channel on its own, up to 0xFF, so none carries into the next.
	 * Example: 45,45,45 becomes 79,79,79, and 238,238,238 becomes 255,255,255.
	 */
	static Color lighten(Color color) {
		return new Color(Math.min(color.getRed() + 0x22, 0xFF), Math.min(color.getGreen() + 0x22, 0xFF),
				Math.min(color.getBlue() + 0x22, 0xFF));
	}

	public Color getForegroundColor() {
		return new Color(
				getForegroundRgbColorR(),
				getForegroundRgbColorG(),
				getForegroundRgbColorB());
	}

	public int getBackgroundRgbColorR() {
		return backgroundRgbColorR;
	}
	public void setBackgroundRgbColorR(int backgroundRgbColorR) {
		this.backgroundRgbColorR = backgroundRgbColorR;
	}
	public int getBackgroundRgbColorG() {
		return backgroundRgbColorG;
	}
	public void setBackgroundRgbColorG(int backgroundRgbColorG) {
		this.backgroundRgbColorG = backgroundRgbColorG;
	}
	public int getBackgroundRgbColorB() {
		return backgroundRgbColorB;
	}
	public void setBackgroundRgbColorB(int backgroundRgbColorB) {
		this.backgroundRgbColorB = backgroundRgbColorB;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getForegroundRgbColorR() {
		return foregroundRgbColorR;
	}
	public void setForegroundRgbColorR(int foregroundRgbColorR) {
		this.foregroundRgbColorR = foregroundRgbColorR;
	}
	public int getForegroundRgbColorG() {
		return foregroundRgbColorG;
	}
	public void setForegroundRgbColorG(int foregroundRgbColorG) {
		this.foregroundRgbColorG = foregroundRgbColorG;
	}
	public int getForegroundRgbColorB() {
		return foregroundRgbColorB;
	}
	public void setForegroundRgbColorB(int foregroundRgbColorB) {
		this.foregroundRgbColorB = foregroundRgbColorB;
	}

	public ProjectMixdown.AudioFileFormatType getLastMixdownAudioFileFormatType() {
		return lastMixdownAudioFileFormatType;
	}

	public void setLastMixdownAudioFileFormatType(
			ProjectMixdown.AudioFileFormatType lastMixdownAudioFileFormatType) {
		this.lastMixdownAudioFileFormatType = lastMixdownAudioFileFormatType;
	}

	public String getLastNewProjectPathName() {
		return lastNewProjectPathName;
	}

	public void setLastNewProjectPathName(String lastNewProjectPathName) {
		this.lastNewProjectPathName = lastNewProjectPathName;
	}

	public int getWindowExtendedState() {
		return windowExtendedState;
	}

	public void setWindowExtendedState(int windowExtendedState) {
		this.windowExtendedState = windowExtendedState;
	}

	public boolean isStartEmpty() {
		return startEmpty;
	}

	public void setStartEmpty(boolean startEmpty) {
		this.startEmpty = startEmpty;
	}
}
