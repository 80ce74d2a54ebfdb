/*
 * A fixed-size, transparent Swing component that paints an icon over a bevel border and behaves as
 * a button face. Mouse presses lower the border and releases raise it again, but while the
 * selected flag is set, setSelected keeps the lowered border until the flag is cleared.
 */
package org.branero.ui.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.border.Border;

public class ImageButtonComponent extends JComponent {
    private static final long serialVersionUID = 1L;

    private boolean selected;
    private Border releasedBorder = BorderFactory.createRaisedBevelBorder();
    private Border pressedBorder = BorderFactory.createLoweredBevelBorder();

    private final ImageIcon image;

    public ImageButtonComponent(String imagePath) {
        image = BackgroundImageComponent.readIcon(imagePath);
        init();
    }

    private void init() {
        setOpaque(false);
        setFocusable(true);
        setDoubleBuffered(true);

        setBorder(releasedBorder);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocus();
                // A selected button ignores press and release, so clicking it never undoes the
                // lowered look of its selection.
                if (!isSelected()) {
                    setBorder(pressedBorder);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (!isSelected()) {
                    setBorder(releasedBorder);
                }
            }
        });

        // The minimum, preferred and maximum sizes are all the icon's pixel size, so layouts never
        // resize the button.
        Image img = image.getImage();
        final int iw = img.getWidth(null);
        final int ih = img.getHeight(null);
        Dimension dim = new Dimension(iw, ih);
        setMinimumSize(dim);
        setPreferredSize(dim);
        setMaximumSize(dim);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        setBorder(selected ? pressedBorder : releasedBorder);
    }

    public Border getReleasedBorder() {
        return releasedBorder;
    }

    public void setReleasedBorder(Border releasedBorder) {
        this.releasedBorder = releasedBorder;
        // The new released border is shown at once, even while the button is selected.
        setBorder(releasedBorder);
    }

    public Border getPressedBorder() {
        return pressedBorder;
    }

    public void setPressedBorder(Border pressedBorder) {
        // The new pressed border is shown only on the next press or setSelected call.
        this.pressedBorder = pressedBorder;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        // The image is drawn after super.paint at the origin, so it covers the border wherever the
        // two overlap.
        g.drawImage(image.getImage(), 0, 0, null);
    }
}
