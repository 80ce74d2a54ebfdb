/*
 * Draws a rotary knob on top of LayeredImageComponent and maps its rotation angle, between
 * minAngle and maxAngle, to a value between minValue and maxValue. The mapping is linear, or
 * logarithmic around an optional mid value. Mouse press, drag, wheel and Ctrl-typed digits all end
 * in setAngle or setValue. setAngle clamps the angle, rotates the layers and then derives the
 * value; setValue clamps the value and then derives the angle. Listeners hear of a change only
 * when the stored value really differs. A static key dispatcher tracks the Ctrl key for every
 * instance, and holding Ctrl gives fine steps and turns off the snap to angleMagnet.
 */
package org.branero.ui.gui;

import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.round;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.swing.ToolTipManager;

import org.branero.model.Scale;

public class RotaryPotentiometerImageComponent extends LayeredImageComponent {

	private static final long serialVersionUID = 1L;

	/**
	 * format picks one of these by magnitude; English symbols keep the decimal separator a dot
	 * whatever the default locale is.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("+0.0#;-0.0#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	private DecimalFormat decimalDecadeFormat = new DecimalFormat("+00;-00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	private DecimalFormat decimalCentFormat = new DecimalFormat("+000;-000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	private DecimalFormat decimalKiloFormat = new DecimalFormat("+0.#k;-0.#k", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	private DecimalFormat decimalPreciseFormat = new DecimalFormat("+0.0;-0.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	/**
	 * NaN until the first change; the drag and wheel handlers treat NaN as 0, and because NaN
	 * equals nothing, the first changeAngle always counts as a change.
	 */
	private float angle = Float.NaN;
	
	private float minAngle;

	private float maxAngle;

	private float minValue;

	private float maxValue;

	private Float midValue;
	
	/**
	 * Starts as NaN, so the first changeValue always fires, with oldValue NaN.
	 */
	private float value = Float.NaN;

	/**
	 * Angle in degrees that drag and wheel snap to when within 3% of the angle range, only while a
	 * mid value is set and Ctrl is up; defaults to 0.
	 */
	private int angleMagnet;

	/**
	 * Reference Y for relative dragging; it is moved only when a step is applied, so small motions
	 * accumulate across events.
	 */
	private int lastMouseY;

	/**
	 * Decided on each press: true means drags follow the pointer direction, false means they use
	 * vertical displacement.
	 */
	private boolean applyAngleByCoordinate;

	/**
	 * Ctrl-typed characters parsed as a number; emptied two seconds after a successful parse, or
	 * at once when a character other than '-' fails to parse.
	 */
	private StringBuilder keysTyped;

	private Scale scale = Scale.Linear;

	private Collection<RotaryPotentiometerValueChangeListener> listeners;

	private String unit;

	private boolean integralValue;

	/**
	 * Shared by all instances and written only by the dispatcher below.
	 */
	private static boolean ctrlPressed = false;

	static {
		// Registered once when the class loads; returning false lets each key event continue its
		// normal dispatch.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				int keyCode = e.getKeyCode();
				if (keyCode == KeyEvent.VK_CONTROL) {
					switch (e.getID()) {
					case KeyEvent.KEY_PRESSED:
						ctrlPressed = true;
						break;
					case KeyEvent.KEY_RELEASED:
						ctrlPressed = false;
					}
				}
				return false;
			}
		});		
	}
	
	public RotaryPotentiometerImageComponent(String componentImageFilePathInClasspath, float minAngle, float maxAngle) {
		super(componentImageFilePathInClasspath);
		this.maxAngle = maxAngle;
		this.minAngle = minAngle;
		// Listeners are installed before the default range of -1 to 1 is set; value and angle stay
		// NaN until first changed.
		init();
		setMinValue(-1);
		setMaxValue(1);
	}

	public static RotaryPotentiometerImageComponent createLabel2RotaryPotentiometerImageComponent() {
		return new RotaryPotentiometerImageComponent("org/branero/ui/gui/layered-label2-knob.ci", -145, 145);
	}

	/**
	 * The mid value of 0 makes the centre of the sweep map to 0, and it turns on the snapping and
	 * the mid label.
	 */
	public static RotaryPotentiometerImageComponent createLabel3RotaryPotentiometerImageComponent() {
		RotaryPotentiometerImageComponent rotaryPotentiometerImageComponent = new RotaryPotentiometerImageComponent("org/branero/ui/gui/layered-label3-knob.ci", -145, 145);
		rotaryPotentiometerImageComponent.setMidValue(0f);
		return rotaryPotentiometerImageComponent;
	}

	private void init() {
		setFocusable(true);
		
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				grabFocus();
				lastMouseY = e.getY();
				// A press on the ring jumps straight to the pointer's angle; a press elsewhere
				// leaves the angle to relative dragging.
				applyAngleByCoordinate = isWithinDirectAdjustmentRadius(e.getX(), e.getY());
				if (applyAngleByCoordinate) {
					float newAngle = getAngleByCoordinate(e.getX(), e.getY());
					newAngle = getAngleForIntegralValue(newAngle);
					setAngle(newAngle);
				}
				// The precise label shows while the button is held and is hidden again in
				// mouseReleased.
				showValueLabel(formatPrecise(getValue()), getWidth(), 0);
			}

			public void mouseReleased(MouseEvent e) {
				hideValueLabel();
			}
		});
		
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {

				if (applyAngleByCoordinate) {
					
					// calculate angle from coordinate
					float newAngle = getAngleByCoordinate(e.getX(), e.getY());
					// Snap to the magnet angle within 3% of the range; for a sweep of -145 to 145
					// that is within 8.7 degrees.
					if (midValue != null && !ctrlPressed) {
						double angleRange = abs(maxAngle - minAngle);
						double tick = angleRange * 0.03;
						if (newAngle < angleMagnet + tick && newAngle > angleMagnet - tick) {
							newAngle = angleMagnet;
						}
					}
					newAngle = getAngleForIntegralValue(newAngle);
					setAngle(newAngle);
				}

				else { // change angle by mouse y displacement
					
					int currentMouseY = e.getY();					
					// Screen Y grows downward, so dragging up gives a positive difference and
					// raises the angle by one degree per pixel, or 1/20 degree with Ctrl.
					float dragDiff = lastMouseY - currentMouseY;
					if (ctrlPressed) {
						dragDiff = dragDiff / 20;
					}
					if (Float.isNaN(angle)) {
						angle = 0;
					}
					float newAngle = angle + dragDiff;
					
					// When the rounded value has the same magnitude as the current one, the drag
					// must pass 15 pixels to step by one, and lastMouseY stays put so the pixels
					// add up; otherwise the new value is taken and the reference is moved.
					if (integralValue) {
						
						int newPotentialValue = round(getValueByAngle(newAngle));
						int oldValue = (int)value;
						if (abs(abs(oldValue) - abs(newPotentialValue)) <= 0) {
							if (dragDiff < -15) {
								newPotentialValue--;
								lastMouseY = currentMouseY;
							}
							else if (dragDiff > 15) {
								newPotentialValue++;
								lastMouseY = currentMouseY;
							}
						} else {
							lastMouseY = currentMouseY;
						}
						newAngle = getAngleByValue(newPotentialValue);
						
					} else {

						// Inside the snap zone lastMouseY is left in place, so the drag keeps
						// adding up until it carries the angle out of the zone.
						if (midValue != null && !ctrlPressed) {
							double angleRange = abs(maxAngle - minAngle);
							double tick = angleRange * 0.03;
							if (newAngle < angleMagnet + tick && newAngle > angleMagnet - tick) {
								newAngle = angleMagnet;
							} else {
								lastMouseY = currentMouseY;
							}
						} else {
							lastMouseY = currentMouseY;
						}

					}
					
					setAngle(newAngle);
				}
				
				updateValueLabel(formatPrecise(getValue()), getWidth(), 0);
			}
		});
		
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Each wheel notch moves 2% of the angle range: a range of 290 gives 5.8 degrees,
				// or 0.29 with Ctrl.
				float angleRange = abs(maxAngle - minAngle);
				float amount = angleRange * 0.02f;
				boolean down = e.getWheelRotation() > 0;
				if (down) {
					amount = -amount;
				}
				if (ctrlPressed) {
					amount = amount / 20;
				}
				if (Float.isNaN(angle)) {
					angle = 0;
				}
				
				float newAngle = angle + amount;

				if (midValue != null && !ctrlPressed) {
					double tick = angleRange * 0.03;
					if (newAngle < angleMagnet + tick && newAngle > angleMagnet - tick) {
						// Snapping applies only when not already on the magnet, so the next notch
						// can move off it.
						if (angle != angleMagnet) {
							newAngle = angleMagnet;
						}
					}
				}

				if (integralValue) {
					
					// Truncates rather than rounds; if the notch left the integer's magnitude
					// unchanged, it is forced one step in the wheel's direction.
					int newPotentialValue = (int)getValueByAngle(newAngle);
					int oldValue = (int)value;
					if (abs(abs(oldValue) - abs(newPotentialValue)) == 0) {
						if (down) {
							newPotentialValue--;
						} else {
							newPotentialValue++;
						}
					}
					newAngle = getAngleByValue(newPotentialValue);
				}

				setAngle(newAngle);
				// Lets the tooltip manager refresh the tooltip after the wheel moves the knob.
				ToolTipManager.sharedInstance().mouseMoved(e);
			}
		});
		
		addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				// Only characters typed while Ctrl is held feed the numeric entry.
				if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0) {
					char keyChar = e.getKeyChar();
					if (keysTyped == null) {
						keysTyped = new StringBuilder();
					}
					keysTyped.append(keyChar);
					try {
						// A comma is accepted as the decimal separator; each longer prefix that
						// parses is applied at once.
						float value = Float.parseFloat(keysTyped.toString().replace(',', '.'));
						setValue(value);
						// Clears the buffer after two seconds so that later typing starts a new
						// number.
						new Thread() {
							public void run() {
								try {
									sleep(2000);
									keysTyped = null;
								} catch (InterruptedException e) {
								}
							}
						}.start();
					} catch (NumberFormatException ex) {
						// A lone '-' fails to parse but is kept so that a negative number can
						// follow.
						if (keyChar != '-') {
							keysTyped = null;
						}
					}
				}
			}
		});
		
	}

	public void paint(Graphics g) {
		super.paint(g);

		Font font = g.getFont();
		// The range labels use a font one point smaller than the component's.
		Font smallerFont = new Font(font.getName(), font.getStyle(), font.getSize() - 1);

		g.setFont(smallerFont);
		
		int w2 = getWidth() / 2;

		Color foregroundColor = GuiSettings.getInstance().getForegroundColor();

		// A local copy keeps the null check and the use on the same value.
		Float midValue = this.midValue;
		if (midValue != null) {
			String midValueString = format(midValue);
			BufferedImage midLabel = StringImageRenderer.drawNarrowString(midValueString, smallerFont, foregroundColor);
			g.drawImage(midLabel, w2 - midLabel.getWidth() / 2, 0, null);
		}

		String minValueString = format(minValue);
		BufferedImage minLabel = StringImageRenderer.drawNarrowString(minValueString, smallerFont, foregroundColor);
		// The min label is centred at a quarter of the width, and the max label at three quarters;
		// each is pulled back inside the edge it would cross.
		int minLabelX = w2 / 2 - minLabel.getWidth() / 2;
		if (minLabelX < 0) {
			minLabelX = 0;
		}
		g.drawImage(minLabel, minLabelX, getHeight() - minLabel.getHeight(), null);
		
		String maxValueString = format(maxValue);
		BufferedImage maxLabel = StringImageRenderer.drawNarrowString(maxValueString, smallerFont, foregroundColor);
		int maxLabelX = w2 / 2 * 3 - maxLabel.getWidth() / 2;
		if (maxLabelX + maxLabel.getWidth() > getWidth()) {
			maxLabelX = getWidth() - maxLabel.getWidth();
		}
		g.drawImage(maxLabel, maxLabelX, getHeight() - maxLabel.getHeight(), null);

		g.setFont(font);
		
	}

	/**
	 * Snaps an angle to the angle of the nearest whole value when integralValue is set.
	 */
	private float getAngleForIntegralValue(float newAngle) {
		if (integralValue) {
			newAngle = getAngleByValue(round(getValueByAngle(newAngle)));
		}
		return newAngle;
	}
	
	/**
	 * The ring lies between 20% and 50% of the width from the centre; for a width of 100,
	 * distances 20 to 50 qualify.
	 */
	private boolean isWithinDirectAdjustmentRadius(int x, int y) {
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;
		double w = getWidth() / 10.0;
		double w1 = 2 * w;
		double w2 = 5 * w;
		double dx = x - centerX;
		double dy = y - centerY;
		double d = sqrt(dx * dx + dy * dy);
		return (d >= w1 && d <= w2);
	}

	/**
	 * atan yields -90 to 90 degrees, and the ±90 shift makes straight up 0, right 90, left -90 and
	 * down 180, so the angle grows clockwise.
	 */
	private float getAngleByCoordinate(int x, int y) {
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;
		double dx = x - centerX;
		double dy = y - centerY;
		double degrees = toDegrees(atan(dy / dx));
		return (float)(dx >= 0 ? degrees + 90 : degrees - 90);
	}

	public float getAngle() {
		return angle;
	}

	/**
	 * The value is derived only if the clamped angle differs from the current one.
	 */
	public void setAngle(float angle) {
		if (changeAngle(angle)) {
			setValueByAngle();
		}
	}

	/**
	 * Clamps to the angle range, rotates the layers and repaints; returns whether the angle
	 * changed.
	 */
	private boolean changeAngle(float angle) {
		if (angle < minAngle) {
			angle = minAngle;
		}
		if (angle > maxAngle) {
			angle = maxAngle;
		}
		if (this.angle != angle) {
			this.angle = angle;
			rotateLayers(angle);
			repaint();
			return true;
		}
		return false;
	}
	
	private void setValueByAngle() {
		changeValue(getValueByAngle(angle));
	}
	
	/**
	 * angleFactor runs from 0 to 1 across the range. In the log case ln(f+0.5) goes from ln 0.5 to
	 * 0 to ln 1.5, and k scales each half to reach min and max. In the linear mid case, with
	 * -145..145 and min -10, mid 0, max 100, angle 72.5 gives f 0.75 and value 50.
	 */
	private float getValueByAngle(float angle) {
		assertMaxGreaterMin();
		float angleRange = abs(maxAngle - minAngle);
		float absAngleInRange = angle - minAngle;
		float angleFactor = absAngleInRange / angleRange;
		
		float value;
		switch (scale) {
		case Logarithmic:
			if (midValue != null) {
				double k;
				if (angleFactor >= 0.5) {
					k = (maxValue - midValue) / Math.log(1.5);
				} else {
					k = (minValue - midValue) / Math.log(0.5);
				}
				value = (float) (Math.log(angleFactor + 0.5) * k) + midValue;
			} else {
				throw new UnsupportedOperationException("Logarithmic scaling without mid value is not supported yet.");
			}
			break;
		default:
			if (midValue != null) {
				if (angleFactor >= 0.5) {
					value = (angleFactor * 2 - 1) * (maxValue - midValue) + midValue;
				} else {
					value = (1 - angleFactor * 2) * (minValue - midValue) + midValue;
				}
			} else {
				float valueRange = abs(maxValue - minValue);
				float absValueInRange = angleFactor * valueRange;
				value = absValueInRange + minValue;
			}
		}
		return value;
	}
	
	private void setAngleByValue() {
		changeAngle(getAngleByValue(value));
	}
	
	/**
	 * Inverse of getValueByAngle. In the log case, value max gives exp(ln 1.5) - 0.5 = 1, which is
	 * the full angle.
	 */
	private float getAngleByValue(float value) {
		assertMaxGreaterMin();
		float angleRange = abs(maxAngle - minAngle);
		float angle;
		switch (scale) {
		case Logarithmic:
			if (midValue != null) {
				double k;
				if (value >= midValue) {
					k = Math.log(1.5) / (maxValue - midValue);
				} else {
					k = Math.log(0.5) / (minValue - midValue);
				}
				float angleFactor = (float) (Math.exp((value - midValue) * k) - 0.5);
				angle = angleFactor * angleRange + minAngle;
			} else {
				throw new UnsupportedOperationException("Logarithmic scaling without mid value is not supported yet.");
			}
			break;
		default:
			if (midValue != null) {
				float angleFactor;
				if (value >= midValue) {
					angleFactor = ((value - midValue) / (maxValue - midValue))/2 + 0.5f;
				} else {
					angleFactor = 0.5f - ((value - midValue) / (minValue - midValue))/2;
				}
				angle = angleFactor * angleRange + minAngle;
			} else {
				float valueRange = abs(maxValue - minValue);
				float absValueInRange = value - minValue;
				float valueFactor = absValueInRange / valueRange;
				float absAngleInRange = valueFactor * angleRange;
				angle = absAngleInRange + minAngle;
			}
		}
		return angle;
	}
	
	/**
	 * Both conversions call this first, so inverted ranges or a mid value outside min..max throw
	 * IllegalStateException.
	 */
	private void assertMaxGreaterMin() {
		if (maxAngle <= minAngle) {
			throw new IllegalStateException("The max angle must be greater than the min angle: max: " + maxAngle + ", min: " + minAngle);
		}
		if (maxValue <= minValue) {
			throw new IllegalStateException("The max value must be greater than the min value: max: " + maxValue + ", min: " + minValue);
		}
		if (midValue != null && midValue <= minValue) {
			throw new IllegalStateException("The mid value must be greater than the min value: mid: " + midValue + ", min: " + minValue);
		}
		if (midValue != null && maxValue <= midValue) {
			throw new IllegalStateException("The max value must be greater than the mid value: max: " + maxValue + ", mid: " + midValue);
		}
	}

	/**
	 * setAngleByValue goes through changeAngle, which does not derive the value again, so the two
	 * setters never loop.
	 */
	public void setValue(float value) {
		if (changeValue(value)) {
			setAngleByValue();
		}
	}
	
	private boolean changeValue(float value) {
		if (integralValue) {
			// Truncates toward zero before clamping: 2.9 becomes 2, and -2.9 becomes -2.
			value = (int) value;
		}
		if (value < minValue) {
			value = minValue;
		}
		if (value > maxValue) {
			value = maxValue;
		}
		if (this.value != value) {
			float oldValue = this.value;
			this.value = value;
			// Listeners run synchronously, and in setValue they run before the angle follows.
			fireValueChanged(value, oldValue);
			return true;
		}
		return false;
	}

	public void addValueChangeListener(RotaryPotentiometerValueChangeListener listener) {
		if (this.listeners == null) {
			this.listeners = new ArrayList<RotaryPotentiometerValueChangeListener>();
		}
		this.listeners.add(listener);
	}	

	public void removeValueChangeListener(RotaryPotentiometerValueChangeListener listener) {
		if (this.listeners == null) {
			return;
		}
		this.listeners.remove(listener);		
	}	

	private void fireValueChanged(float newValue, float oldValue) {
		if (listeners == null) {
			return;
		}
		for (RotaryPotentiometerValueChangeListener listener : listeners) {
			listener.rotaryPotentiometerValueChanged(newValue, oldValue);
		}
	}
	
	public float getMinAngle() {
		return minAngle;
	}

	/**
	 * Only stores the angle; the layers are not rotated until the next angle change.
	 */
	public void setMinAngle(float minAngle) {
		this.minAngle = minAngle;
	}

	public float getMaxAngle() {
		return maxAngle;
	}

	public void setMaxAngle(float maxAngle) {
		this.maxAngle = maxAngle;
	}

	public float getMinValue() {
		return minValue;
	}

	/**
	 * Stores the value and repaints the label; the current value and angle are not clamped again.
	 */
	public void setMinValue(float minValue) {
		this.minValue = minValue;
		repaint();
	}

	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
		repaint();
	}

	public float getValue() {
		return this.value;
	}

	public int getAngleMagnet() {
		return angleMagnet;
	}

	public void setAngleMagnet(int angleMagnet) {
		this.angleMagnet = angleMagnet;
	}

	public Scale getScale() {
		return scale;
	}

	/**
	 * Null falls back to Linear.
	 */
	public void setScale(Scale scale) {
		if (scale == null) {
			scale = Scale.Linear;
		}
		this.scale = scale;
	}

	public Float getMidValue() {
		return midValue;
	}

	public void setMidValue(Float midValue) {
		this.midValue = midValue;
		repaint();
	}
	
	@Override
	public Point getToolTipLocation(MouseEvent event) {
		// Puts the tooltip at the centre when the angle is negative, and half a width left of the
		// component otherwise.
		if (angle < 0) {
			return new Point(getWidth() / 2, getHeight() / 2);
		} else {
			return new Point(getWidth() / 2 - getWidth(), getHeight() / 2);
		}
	}

	/**
	 * Compact labels: 2500 gives "+2.5k", 250 gives "+250", 25 gives "+25", and 0.25 gives
	 * "+0.25".
	 */
	public String format(float value) {
		if (value == 0) {
			return "0";
		}
		if (value <= -1000 || value >= 1000) {
			value = value / 1000;
			return decimalKiloFormat.format(value);
		}
		if (value <= -100 || value >= 100) {
			return decimalCentFormat.format(value);
		}
		if (value <= -10 || value >= 10) {
			return decimalDecadeFormat.format(value);
		}
		return decimalFormat.format(value);
	}
	
	/**
	 * One decimal plus the optional unit; 2.5 with unit "%" gives "+2.5%".
	 */
	public String formatPrecise(float value) {
		return decimalPreciseFormat.format(value) + (unit != null ? unit : "");
	}

	public boolean isIntegralValue() {
		return integralValue;
	}

	public void setIntegralValue(boolean integralValue) {
		this.integralValue = integralValue;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

}
