/*
 * Shows a LayeredImage in a Swing component and paints it from a cached, flattened copy of all
 * layers. Construction either takes the image or reads it from the classpath, then init sizes the
 * component from the combined image. The size is fixed when no layer scales; otherwise a resize
 * listener calls scaleLayers. rotateLayers and scaleLayers give layers new affine transforms and
 * clear the cache, so the next paint or getCachedBufferedImage rebuilds it through
 * LayeredImage.getBufferedImage. Subclasses can show a text label in a popup placed relative to
 * the component on screen.
 */
package org.branero.ui.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * The LayeredImageComponent represents a {@link LayeredImage} on a {@code
 * JComponent}.
 * <p>
 * If the image layers are not scalable, the component gets the fixed size of
 * the combined image.<br>
 * If the image layers are scalable, the layers are scaled to the size of the
 * component whenever it is resized.
 * <p>
 * Rotation of the rotating image layers is applied through
 * {@link #rotateLayers(float)}.
 * 
 */
public class LayeredImageComponent extends JComponent {
  private static final long serialVersionUID = 1L;

  /**
   * the LayeredImage that is displayed on this component.
   */
  protected final LayeredImage layeredImage;

  /**
   * Null means the layers must be flattened again before the next draw; each method that changes a
   * layer transform resets it to null.
   */
  private BufferedImage cachedBufferedImage;

  private JLabel valueLabel;

  /**
   * Set and cleared together with valueLabel; hideValueLabel drops both.
   */
  private Popup valueLabelPopup;

  public LayeredImageComponent(LayeredImage layeredImage) {
    this.layeredImage = layeredImage;
    init();
  }

  public LayeredImageComponent(String componentImageFilePathInClasspath) {
    try {
      // Each checked exception from read is wrapped below, so this constructor only throws
      // unchecked exceptions; a missing resource already arrives as IllegalArgumentException from
      // read.
      this.layeredImage = LayeredImage.read(componentImageFilePathInClasspath);
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    } catch (InstantiationException e) {
      throw new IllegalArgumentException(e);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(e);
    } catch (InvocationTargetException e) {
      throw new IllegalArgumentException(e);
    }
    init();
  }

  private void init() {
    // The combined image is as large as the largest layer in each dimension, so w and h cover
    // every layer.
    BufferedImage bufferedImage = layeredImage.getBufferedImage();
    int w = bufferedImage.getWidth();
    int h = bufferedImage.getHeight();

    if (!layeredImage.isScalable()) {
      Dimension dim = new Dimension(w, h);
      setMinimumSize(dim);
      setMaximumSize(dim);
      setPreferredSize(dim);
    } else {
      // The minimum is the largest sum of opposing glue over all layers, e.g. left glue 4 and
      // right glue 6 give a minimum width of 10.
      int minimumWidth = layeredImage.getMinimumWidth();
      int minimumHeight = layeredImage.getMinimumHeight();

      setMinimumSize(new Dimension(minimumWidth, minimumHeight));
      setPreferredSize(new Dimension(w, h));

      ComponentListener l = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          // Each resize recomputes the scale transforms from the new component size.
          scaleLayers();
        }
      };
      addComponentListener(l);
    }
  }

  /**
   * Used by EventHandlers of subclasses to refresh the display
   */
  protected void refresh() {
    cachedBufferedImage = null;
    repaint();
  }

  @Override
  public void paint(Graphics g) {
    // Drawing after super.paint puts the layered image on top of whatever the superclass paints.
    super.paint(g);

    if (cachedBufferedImage == null) {
      cachedBufferedImage = layeredImage.getBufferedImage();
    }

    g.drawImage(cachedBufferedImage, 0, 0, null);
  }

  public void rotateLayers(float angle) {
    Collection<ImageLayer> layers = layeredImage.getLayers();

    for (ImageLayer imageLayer : layers) {
      if (imageLayer.isRotation()) {
        // A fresh transform on each call makes the angle absolute rather than added to the
        // previous rotation.
        AffineTransform at = new AffineTransform();
        imageLayer.setRotationAffineTransform(at);
        BufferedImage bufferedImage = imageLayer.getBufferedImage();
        int imageWidth = bufferedImage.getWidth();
        int imageHeight = bufferedImage.getHeight();
        double theta = Math.toRadians(angle);
        double w2 = imageWidth / 2.0;
        double h2 = imageHeight / 2.0;
        // Rotation is about the image centre, e.g. a 40x20 image turns around (20, 10).
        at.rotate(theta, w2, h2);
        // The cache is only cleared when at least one layer rotates; no repaint is requested here.
        cachedBufferedImage = null;
      }
    }

  }

  public void scaleLayers() {
    Collection<ImageLayer> layers = layeredImage.getLayers();

    double componentHeight = getHeight();
    double componentWidth = getWidth();

    for (ImageLayer imageLayer : layers) {
      // Every layer receives the component size, including layers that do not scale.
      imageLayer.setComponentWidth(componentWidth);
      imageLayer.setComponentHeight(componentHeight);

      boolean hscale = imageLayer.isHorizontalScaling();
      boolean vscale = imageLayer.isVerticalScaling();

      if (hscale || vscale) {
        AffineTransform at = new AffineTransform();
        imageLayer.setScaleAffineTransform(at);
        BufferedImage bufferedImage = imageLayer.getBufferedImage();
        double imageWidth = bufferedImage.getWidth();
        double imageHeight = bufferedImage.getHeight();
        if (hscale && vscale) {
          // Both axes scale independently, so the aspect ratio is not kept, e.g. a 50x20 image in
          // a 200x30 component gives sx 4.0 and sy 1.5.
          double sx = componentWidth / imageWidth;
          double sy = componentHeight / imageHeight;

          at.scale(sx, sy);
        } else if (hscale) {
          double sx = componentWidth / imageWidth;
          at.scale(sx, 1);
        } else if (vscale) {
          double sy = componentHeight / imageHeight;
          at.scale(1, sy);
        }
      }
    }
    // No repaint is requested here; the new transforms show on the next paint.
    cachedBufferedImage = null;
  }

  /**
   * Returns the LayeredImage on this component as a BufferedImage which is
   * cached. The cache is reset whenever the layers are rotated or scaled or
   * the display is refreshed.
   * 
   * @return the BufferedImage to be displayed on this component.
   */
  public BufferedImage getCachedBufferedImage() {
    if (cachedBufferedImage == null) {
      cachedBufferedImage = layeredImage.getBufferedImage();
    }

    return cachedBufferedImage;
  }

  protected void showValueLabel(String text, int relativeX, int relativeY) {
    showValueLabel(text, new Point(relativeX, relativeY));
  }

  protected void showValueLabel(String text, Point relativePoint) {
    // Any earlier popup is hidden, which also drops its label, so a new JLabel is created for each
    // popup.
    hideValueLabel();

    if (valueLabel == null) {
      valueLabel = new JLabel();
    }

    updateValueLabel(text, relativePoint);

    Point popupLocation = getPopupLocation(relativePoint);
    valueLabelPopup = PopupFactory.getSharedInstance().getPopup(
        valueLabel, valueLabel, popupLocation.x, popupLocation.y);
    valueLabelPopup.show();
  }

  private Point getPopupLocation(Point relativePoint) {
    // Popup coordinates are screen coordinates, so the point relative to the component is offset
    // by the component's screen location; this needs the component to be showing.
    Point locationOnScreen = getLocationOnScreen();
    int x = locationOnScreen.x + relativePoint.x;
    int y = locationOnScreen.y + relativePoint.y;
    return new Point(x, y);
  }

  protected void updateValueLabel(String text, int relativeX, int relativeY) {
    updateValueLabel(text, new Point(relativeX, relativeY));
  }

  protected void updateValueLabel(String text, Point relativePoint) {
    if (valueLabel != null) {
      valueLabel.setText(text);
      // When the label sits in a window, that window is packed to fit the new text and moved to
      // the new point.
      Window windowAncestor = SwingUtilities
          .getWindowAncestor(valueLabel);
      if (windowAncestor != null) {
        windowAncestor.pack();
        Point popupLocation = getPopupLocation(relativePoint);
        windowAncestor.setLocation(popupLocation);
      }
    }
  }

  protected void hideValueLabel() {
    if (valueLabelPopup != null) {
      valueLabelPopup.hide();
      valueLabelPopup = null;
      valueLabel = null;
    }
  }
}
