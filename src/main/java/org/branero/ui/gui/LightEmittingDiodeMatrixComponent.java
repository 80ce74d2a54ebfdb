package org.branero.ui.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.branero.ui.LightEmittingDiode;
import org.branero.ui.LightEmittingDiodeArray;
import org.branero.ui.LightEmittingDiodeMatrix;

public class LightEmittingDiodeMatrixComponent extends JComponent {
  private static final long serialVersionUID = 1L;

  private final LightEmittingDiodeMatrix lightEmittingDiodeMatrix;

  private final int arrayCount;

  private final int ledCountPerArray;

  private final int ledWidth;

  private final int ledHeight;

  private final int ledGap;

  private final int width;

  private final int height;

  /**
   * One column per array and one LED row per entry of arrayBaseColors.
   */
  public LightEmittingDiodeMatrixComponent(int arrayCount,
      int[] arrayBaseColors, int ledWidth, int ledHeight, int ledGap) {
    lightEmittingDiodeMatrix = new LightEmittingDiodeMatrix(arrayCount,
        arrayBaseColors, ledWidth, ledHeight);
    this.arrayCount = arrayCount;
    this.ledCountPerArray = arrayBaseColors.length;
    this.ledWidth = ledWidth;
    this.ledHeight = ledHeight;
    this.ledGap = ledGap;
    // A gap precedes each LED, plus one pixel. For example, 4 arrays with gap 2 and width 6 give
    // 4*2+1+4*6 = 33.
    width = arrayCount * ledGap + 1 + arrayCount * ledWidth;
    height = ledCountPerArray * ledGap + 1 + ledCountPerArray * ledHeight;
    init();
  }

  private void init() {
    Dimension dim = new Dimension(width, height);
    setMinimumSize(dim);
    setPreferredSize(dim);
    setMaximumSize(dim);
  }

  @Override
  public void paint(Graphics g) {
    int x = ledGap;
    int i = 0;
    // The counts end the loops, not the width: with a gap of 0 the extra pixel would leave room
    // for one more column and row. In the example, x is 2, 10, 18 and 26.
    while (i < arrayCount) {
      LightEmittingDiodeArray lightEmittingDiodeArray = lightEmittingDiodeMatrix
          .getLightEmittingDiodeArray(i);
      int y = ledGap;
      // the LEDs of an array are drawn from the top, starting with the last one
      int j = ledCountPerArray - 1;

      while (j >= 0) {
        LightEmittingDiode lightEmittingDiode = lightEmittingDiodeArray.getLightEmittingDiode(j);
        BufferedImage bufferedImage = lightEmittingDiode.getBufferedImage();
        g.drawImage(bufferedImage, x, y, null);
        y = y + ledGap + ledHeight;
        j = j - 1;
      }
      x = x + ledGap + ledWidth;
      i = i + 1;
    }
  }

  public LightEmittingDiodeMatrix getLightEmittingDiodeMatrix() {
    return lightEmittingDiodeMatrix;
  }
}
