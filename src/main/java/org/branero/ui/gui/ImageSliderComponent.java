package org.branero.ui.gui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A slider component using an image for the knob, which can be moved horizontally or vertically
 *
 */
public class ImageSliderComponent extends MoveableImageComponent {
	private static final long serialVersionUID = 1L;
	private int value;
	private int maximum = 100;
	private int minimum;
	
	private double valueInPercent;
	
	public ImageSliderComponent(String componentImageFilePathInClasspath){
		super(componentImageFilePathInClasspath);
		init();
	}
	
	private void init() {
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// The knob position in pixels depends on the component size, so the stored
				// percentage is reapplied after each resize.
				if(isVisible()) {
					propagateCurrentValueToUI();
				}
			}
		});

		MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!isEnabled()) {
					return;
				}
				gatherValueInPercent();
				// The value label sits 12 pixels right of and above the cursor so the pointer does
				// not cover it.
				showValueLabel(String.valueOf(value), e.getX() + 12, e.getY() - 12);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (!isEnabled()) {
					return;
				}
				gatherValueInPercent();
				updateValueLabel(String.valueOf(value), e.getX() + 12, e.getY() - 12);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Hidden even when disabled, so a label shown before disabling cannot stay
				// visible.
				hideValueLabel();
			}
		};
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);
	}

	public int getValue() {
		return value;
	}

	/**
	 * The early return compares the raw argument before clamping. Values outside minimum..maximum
	 * are then clamped to the nearest bound.
	 */
	public void setValue(int value) {
		if(this.value == value) {
			return;
		}
		
		if(value > maximum) {
			value = maximum;
		}
		else if(value < minimum) {
			value = minimum;
		}
		
		this.value = value;

		calculatePercentByValue();
	}

	public int getMaximum() {
		return maximum;
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
		calculatePercentByValue();
	}

	public int getMinimum() {
		return minimum;
	}

	public void setMinimum(int minimum) {
		this.minimum = minimum;
		calculatePercentByValue();
	}

	private void calculatePercentByValue() {
		// Inverse of calculateValueByPercent. With minimum 20 and maximum 220, value 95 gives 100
		// * 75 / 200 = 37.5%.
		int valueDiff = maximum - minimum;
		
		// we have to calculate the percent by breaking down our current value according to the difference between minimum and maximum
		// to use this value on being applied in the UI
		setValueInPercent(100d * (value - minimum)/valueDiff);
	}

	public double getValueInPercent() {
		return valueInPercent;
	}

	public void setValueInPercent(double valueInPercent) {
		if(this.valueInPercent == valueInPercent) {
			return;
		}
		
		// Clamped to 0..100 so the knob never leaves its track.
		if(valueInPercent > 100) {
			valueInPercent = 100;
		}
		else if(valueInPercent < 0) {
			valueInPercent = 0;
		}
		
		this.valueInPercent = valueInPercent;
		
		propagateCurrentValueToUI();
	}
	
	/**
	 * converts the location of the knob into value based on given minimum and maximum
	 */
	private void gatherValueInPercent() {
		if(layeredImage.isHorizontalMoveable()) {
			// Assigned directly, not via setValueInPercent, so the knob position read from the UI
			// is not pushed back to it during a drag.
			valueInPercent = getHorizontalValueInPercent();
		}
		else if(layeredImage.isVerticalMoveable()) {
			valueInPercent = getVerticalValueInPercent();
		}

		calculateValueByPercent();
	}

	/**
	 * calculate internal value to be used in actual implementation
	 */
	private void calculateValueByPercent() {
		int valueDiff = maximum - minimum;
		// The result is truncated toward zero. Example: minimum 20, maximum 220 and 37.5% give
		// (int)(200 * 0.375) + 20 = 95.
		value = (int) (valueDiff * valueInPercent/100d) + minimum;
	}
	
	private void propagateCurrentValueToUI() {
		if(layeredImage.isHorizontalMoveable()) {
			setHorizontalValueInPercent(valueInPercent);
		}
		else if(layeredImage.isVerticalMoveable()) {
			setVerticalValueInPercent(valueInPercent);
		}
		
		refresh();
	}
}
