package org.branero.ui.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.Collection;

/**
 * A LayeredImageComponent that allows the user to move the image layers contained in the image within the component.
 * 
 */
public class MoveableImageComponent extends LayeredImageComponent {

	private static final long serialVersionUID = 1L;

	private int moveElementPositionX;
	private int moveElementPositionY;

	public MoveableImageComponent(String componentImageFilePathInClasspath) {
		super(componentImageFilePathInClasspath);
		init();
	}

	/**
	 * Listeners are attached only when the layered image is moveable, and only once, at
	 * construction.
	 */
	private void init() {
		if (layeredImage.isMoveable()) {
			MouseAdapter mouseAdapter = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (!isEnabled()) {
						return;
					}
					setPosition(e.getX(), e.getY());
					moveElementToPosition();
					refresh();
				}

				public void mouseDragged(MouseEvent e) {
					if (!isEnabled()) {
						return;
					}
					setPosition(e.getX(), e.getY());
					moveElementToPosition();
					refresh();
				}
			};
			addMouseListener(mouseAdapter);
			addMouseMotionListener(mouseAdapter);
		}
	}

	/**
	 * Clamps each axis separately to its minimum and maximum, so a drag outside the component pins
	 * the element to the nearest edge.
	 */
	private void setPosition(int x, int y) {
		int hmax = (int) getHorizontalMaximumPosition();
		int hmin = (int) getHorizontalMinimumPosition();
		int vmax = (int) getVerticalMaximumPosition();
		int vmin = (int) getVerticalMinimumPosition();

		if (x < hmin) {
			x = hmin;
		} else if (x > hmax) {
			x = hmax;
		}

		if (y < vmin) {
			y = vmin;
		} else if (y > vmax) {
			y = vmax;
		}

		this.moveElementPositionX = x;
		this.moveElementPositionY = y;
	}

	/**
	 * @param percentValue
	 *            Between 0 and 100
	 */
	protected void setHorizontalValueInPercent(double percentValue) {
		double hmax = getHorizontalMaximumPosition();
		double hmin = getHorizontalMinimumPosition();
		double diff = hmax - hmin;
		// Example: with hmin 10, hmax 110 and 50 percent, the value is 100 * 0.5 + 10 = 60. The
		// int cast truncates fractions.
		double factor = percentValue / 100;
		double value = diff * factor + hmin;
		int x = (int) value;
		// The vertical position is kept. Unlike the mouse handlers, this does not call refresh.
		setPosition(x, this.moveElementPositionY);
		moveElementToPosition();
	}

	/**
	 * @param percentValue
	 *            Between 0 and 100
	 */
	protected void setVerticalValueInPercent(double percentValue) {
		double vmax = getVerticalMaximumPosition();
		double vmin = getVerticalMinimumPosition();
		double diff = vmax - vmin;
		double factor = percentValue / 100;
		double value = diff * factor + vmin;
		int y = (int) value;
		setPosition(this.moveElementPositionX, y);
		moveElementToPosition();
	}

	/**
	 * @return Between 0 and 100
	 */
	protected double getHorizontalValueInPercent() {
		double hmax = getHorizontalMaximumPosition();
		double hmin = getHorizontalMinimumPosition();
		double diff = hmax - hmin;
		// If the minimum equals the maximum, diff is zero and the result is NaN or infinite.
		double factor = (this.moveElementPositionX - hmin) / diff;
		double percent = factor * 100;
		return percent;
	}

	/**
	 * @return Between 0 and 100
	 */
	protected double getVerticalValueInPercent() {
		double vmax = getVerticalMaximumPosition();
		double vmin = getVerticalMinimumPosition();
		double diff = vmax - vmin;
		double factor = (this.moveElementPositionY - vmin) / diff;
		double percent = factor * 100;
		return percent;
	}

	/**
	 * Each call builds a new transform, so the offset is measured from the stored position rather
	 * than added to earlier moves.
	 */
	private synchronized void moveElementToPosition() {
		double x = this.moveElementPositionX;
		double y = this.moveElementPositionY;
		Collection<ImageLayer> layers = layeredImage.getLayers();

		for (ImageLayer layer : layers) {
			if (layer.isMoving()) {
				AffineTransform translationAffineTransform = new AffineTransform();
				layer.setTranslationAffineTransform(translationAffineTransform);
				if (layer.isHorizontalMoving() && layer.isVerticalMoving()) {
					// Subtracting the layer's relative position puts that point of the layer at
					// the pointer.
					translationAffineTransform.translate(x - layer.getRelativePositionX(), y - layer.getRelativePositionY());
				} else if (layer.isHorizontalMoving()) {
					translationAffineTransform.translate(x - layer.getRelativePositionX(), 0);
				} else if (layer.isVerticalMoving()) {
					translationAffineTransform.translate(0, y - layer.getRelativePositionY());
				}
			}
		}
	}

	/**
	 * @return The upper limit for vertical position of the element to be moved.
	 */
	protected double getVerticalMinimumPosition() {
		return layeredImage.getTopMaximumBoundary();
	}

	/**
	 * @return The lower limit for vertical position of the element to be moved.
	 */
	protected double getVerticalMaximumPosition() {
		int height = getHeight();
		if (height == 0) {
			// component is not placed on GUI yet
			height = getCachedBufferedImage().getHeight();
		}
		return height - layeredImage.getBottomMaximumBoundary();
	}

	/**
	 * @return The left limit for horizontal position of the element to be moved.
	 */
	protected double getHorizontalMinimumPosition() {
		return layeredImage.getLeftMaximumBoundary();
	}

	/**
	 * @return The right limit for horizontal position of the element to be moved.
	 */
	protected double getHorizontalMaximumPosition() {
		int width = getWidth();
		if (width == 0) {
			// component is not placed on GUI yet
			width = getCachedBufferedImage().getWidth();
		}
		return width - layeredImage.getRightMaximumBoundary();
	}
}
