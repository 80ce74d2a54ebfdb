package org.branero.ui.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.branero.ui.LightEmittingDiode;

/**
 * The LightEmittingDiodeComponent displays a LightEmittingDiode on a
 * JComponent.
 * <p>
 * In order to initialize a LightEmittingDiodeComponent, you specify the base
 * color and the size of a light emitting diode (LED). Through a call of the
 * {@link #setLedEnabled(boolean)} method the diode is turned on or off.
 * Optionally, a text can be drawn on the LED (for example the name of the
 * displayed value).
 * 
 */
public class LightEmittingDiodeComponent extends JComponent {
  private static final long serialVersionUID = 1L;

  private final LightEmittingDiode diode;

  private String text;

  /**
   * Creates a new LightEmittingDiode component.
   * 
   * @param baseColor
   *          the base color of the LightEmittingDiode.
   * @param width
   *          the width of the LightEmittingDiode.
   * @param height
   *          the height of the LightEmittingDiode.
   */
  public LightEmittingDiodeComponent(int baseColor, int width, int height) {
    diode = new LightEmittingDiode(baseColor, width, height);
    init();
  }

  /**
   * Creates a new LightEmittingDiode component with the default base color
   * of the LightEmittingDiode.
   * 
   * @param width
   *          the width of the LightEmittingDiode.
   * @param height
   *          the height of the LightEmittingDiode.
   */
  public LightEmittingDiodeComponent(int width, int height) {
    diode = new LightEmittingDiode(width, height);
    init();
  }

  /**
   * Pins min, max and preferred size to the diode size so layouts never stretch it.
   */
  private void init() {
    Dimension dim = new Dimension(diode.getWidth(), diode.getHeight());
    setPreferredSize(dim);
    setMinimumSize(dim);
    setMaximumSize(dim);
  }

  /**
   * init is not called here, so no sizes are derived from the diode.
   */
  public LightEmittingDiodeComponent(LightEmittingDiode diode) {
    this.diode = diode;
  }

  @Override
  public void paint(Graphics g) {
    // super.paint is not called; only the LED and text are drawn. Text is centred; for example, a
    // 20-wide component with 8-wide text draws it at x = 6.
    g.drawImage(diode.getBufferedImage(), 0, 0, null);

    if (text != null) {
      BufferedImage stringImage = StringImageRenderer.drawNarrowString(text,
          getFont(), getForeground());
      g.drawImage(stringImage, getWidth() / 2 - stringImage.getWidth() / 2,
          getHeight() / 2 - stringImage.getHeight() / 2, null);
    }
  }

  public LightEmittingDiode getLightEmittingDiode() {
    return diode;
  }

  public boolean isLedEnabled() {
    return diode.isLedEnabled();
  }

  public void setLedEnabled(boolean enabled) {
    // Repaints only when the state actually changes.
    if (diode.isLedEnabled() != enabled) {
      diode.setLedEnabled(enabled);
      repaint();
    }
  }

  public String getText() {
    return text;
  }

  /**
   * No repaint is triggered; the text shows on the next paint.
   */
  public void setText(String text) {
    this.text = text;
  }

}
