package org.branero.ui.gui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Moves an undecorated frame or dialog while the mouse is dragged on it, in place of the missing
 * title bar. Register it as mouse and mouse motion listener. A maximized frame stays where it is.
 */
public class ComponentMoveMouseAdapter extends MouseAdapter {

	private final Component target;
	private Point pressedOnScreen;
	private Point pressedLocation;

	/**
	 * @param target The window to move.
	 */
	public ComponentMoveMouseAdapter(Component target) {
		this.target = target;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Screen coordinates, because the listening component moves along with the target.
		pressedOnScreen = e.getLocationOnScreen();
		pressedLocation = target.getLocation();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (pressedOnScreen == null) {
			return;
		}
		if (target instanceof Frame && ((Frame) target).getExtendedState() != Frame.NORMAL) {
			return;
		}
		Point now = e.getLocationOnScreen();
		target.setLocation(pressedLocation.x + now.x - pressedOnScreen.x, pressedLocation.y + now.y - pressedOnScreen.y);
	}
}
