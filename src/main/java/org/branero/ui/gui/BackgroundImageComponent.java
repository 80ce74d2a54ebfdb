package org.branero.ui.gui;

import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Content pane of the main window and of the dialogs: fills the background color and tiles the
 * image over it. Without the image only the color is painted. It adds no mouse listeners, so drags
 * on it reach the window's {@link ComponentMoveMouseAdapter}.
 */
public class BackgroundImageComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Image image;

	/**
	 * @param imagePath The class path resource of the image, see {@link #readIcon(String)}.
	 */
	public BackgroundImageComponent(String imagePath) {
		ImageIcon icon = readIcon(imagePath);
		image = icon == null ? null : icon.getImage();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image == null) {
			return;
		}
		int iw = image.getWidth(null);
		int ih = image.getHeight(null);
		if (iw <= 0 || ih <= 0) {
			return;
		}
		for (int y = 0; y < getHeight(); y += ih) {
			for (int x = 0; x < getWidth(); x += iw) {
				g.drawImage(image, x, y, null);
			}
		}
	}

	/**
	 * Loads an icon from the class path.
	 * 
	 * @param path The resource path, with or without a leading '/', e.g.
	 * "org/branero/ui/gui/mono-item.png".
	 * @return The icon, or null if there is no such resource.
	 */
	public static ImageIcon readIcon(String path) {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		URL url = BackgroundImageComponent.class.getClassLoader().getResource(path);
		return url == null ? null : new ImageIcon(url);
	}
}
