package org.branero.ui.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

import org.branero.ui.LightEmittingDiode;

/**
 * A JCheckBox that shows a light emitting diode (LED) as its icon: the
 * disabled LED when unselected and the enabled LED when selected.
 * 
 */
public class LightEmittingDiodeCheckBox extends JCheckBox {
  private static final long serialVersionUID = 1L;

  /**
   * Constructors without a color or size use {@link LightEmittingDiode#GREEN} and a 10x10 LED.
   */
  public LightEmittingDiodeCheckBox() {
    this(null, false, LightEmittingDiode.GREEN, 10, 10);
  }

  public LightEmittingDiodeCheckBox(String text, boolean selected) {
    this(text, selected, LightEmittingDiode.GREEN, 10, 10);
  }

  public LightEmittingDiodeCheckBox(String text) {
    this(text, false, LightEmittingDiode.GREEN, 10, 10);
  }

  public LightEmittingDiodeCheckBox(String text, boolean selected, int width,
      int height) {
    this(text, selected, LightEmittingDiode.GREEN, width, height);
  }

  public LightEmittingDiodeCheckBox(String text, boolean selected,
      int baseColor, int width, int height) {
    super(text, selected);
    init(baseColor, width, height);
  }

  private void init(int baseColor, int width, int height) {
    setOpaque(false);

    LightEmittingDiode led = new LightEmittingDiode(baseColor, width, height);
    setIcon(led.getDisabledIcon());
    setSelectedIcon(led.getEnabledIcon());

    // Set once for the initial state. The listener keeps it in step afterwards, including after
    // programmatic setSelected calls.
    setToolTipText(isSelected() ? "on" : "off");

    ItemListener itemListener = new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        setToolTipText(isSelected() ? "on" : "off");
      }
    };
    addItemListener(itemListener);
  }
}
