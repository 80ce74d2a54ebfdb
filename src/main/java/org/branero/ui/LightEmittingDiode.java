/*
 * Draws an LED as a pair of images, a bright one for the on state and a dark one for the off
 * state, each a radial gradient of the base color inside a rounded rectangle. createImages builds
 * the images eagerly whenever the size, the color or a radius factor changes. Two static caches,
 * keyed by a string of those parameters, let LEDs with equal settings reuse one image pair.
 * Switching the enabled flag only selects which image getBufferedImage returns and never redraws.
 */
package org.branero.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class LightEmittingDiode {

    //
    // default implementation is the green one
    //

    public static final int RED = 0xff3300;
    public static final int YELLOW = 0xffdd00;
    public static final int GREEN = 0x33ff00;

    /**
     * Gradient stop positions shared by both color arrays, each of which must have four entries to
     * match.
     */
    private static float[] fractions = { 0.1f, 0.3f, 0.7f, 0.8f };

    /**
     * Gradient radius as a multiple of the larger image side.
     */
    private float ledRadiusFactor = 1.0f;
    /**
     * Corner arc size as a multiple of the smaller image side.
     */
    private float ledEdgeRadiusFactor = 0.1f; // in range [0..1]

    private int ledBaseColor;
    private boolean ledEnabled;

    private BufferedImage enabledImage;
    private BufferedImage disabledImage;

    /**
     * Static and shared by all instances. Entries are never removed here, so each distinct
     * parameter set stays cached for the life of the class.
     */
    private static Map<String, BufferedImage> enabledImageCache = new HashMap<>();
    private static Map<String, BufferedImage> disabledImageCache = new HashMap<>();

    /**
     * Key of the images currently held, used to skip rebuilding when nothing changed.
     */
    private String currentImageHash;

    private final int width;
    private final int height;

    public LightEmittingDiode(int width, int height) {
        this(GREEN, width, height);
    }

    /**
     * @param baseColor
     *            24 bit RGB, see constants RED, YELLOW, GREEN
     */
    public LightEmittingDiode(int baseColor, int width, int height) {
        super();

        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("The width and height must be greater zero.");
        }

        this.ledBaseColor = baseColor; // must be set first
        this.width = width;
        this.height = height;

        createImages();
    }

    /*
     * getter and setter
     */

    public float getLedRadiusFactor() {
        return ledRadiusFactor;
    }

    public void setLedRadiusFactor(float radiusFactor) {
        if (this.ledRadiusFactor != radiusFactor) {
            this.ledRadiusFactor = radiusFactor;
            createImages();
        }
    }

    public int getLedBaseColor() {
        return ledBaseColor;
    }

    public void setLedBaseColor(int baseColor) {
        if (this.ledBaseColor != baseColor) {
            this.ledBaseColor = baseColor;
            // Clearing both images bypasses the quick return in createImages and forces a fresh
            // cache lookup for the new color.
            enabledImage = null;
            disabledImage = null;
            createImages();
        }
    }

    private String getImageHash() {
        // Cache key listing every parameter that affects the drawn image, so no two LEDs that
        // differ in one share it.
        return width + "x" + height + " " + getLedBaseColor() + " " + ledRadiusFactor + " " + ledEdgeRadiusFactor;
    }

    private void createImages() {

        String imageHash = getImageHash();
        // Returns early only when both images exist and match the current parameters.
        if (enabledImage != null && disabledImage != null && imageHash.equals(currentImageHash)) {
            return;
        }
        enabledImage = enabledImageCache.get(imageHash);
        disabledImage = disabledImageCache.get(imageHash);

        if (enabledImage == null || disabledImage == null) {

            // Integer division happens before the conversion to float, so a width of 15 puts the
            // center at 7.0, not 7.5.
            float wh = width / 2;
            float hh = height / 2;

            Point2D center = new Point2D.Float(wh, hh);
            // Example: a 20x10 image with factor 1.0 gives radius 20.
            float radius = Math.max(width * ledRadiusFactor, height * ledRadiusFactor); // width/height, if
                                                                                            // ledRadiusFactor = 1.0f

            Color[] enabledColors = {
                    new Color(ledBaseColor),
                    new Color(ledBaseColor & 0xcccccc),
                    new Color(ledBaseColor & 0xaaaaaa),
                    new Color(ledBaseColor & 0x666666) };

            // Each stop darkens the base color by masking every channel, with lighter masks for
            // the on state and much darker ones for off. Example with GREEN 0x33ff00: the on stops
            // begin 0x33ff00, 0x00cc00, and the off stops begin 0x115500, 0x004400.
            Color[] disabledColors = {
                    new Color(ledBaseColor & 0x555555),
                    new Color(ledBaseColor & 0x444444),
                    new Color(ledBaseColor & 0x333333),
                    new Color(ledBaseColor & 0x111111) };
            // REFLECT mirrors the gradient for distances beyond the radius instead of repeating
            // it.
            RadialGradientPaint enabledRadialGradientPaint = new RadialGradientPaint(center, radius, fractions, enabledColors, MultipleGradientPaint.CycleMethod.REFLECT);
            RadialGradientPaint disabledRadialGradientPaint = new RadialGradientPaint(center, radius, fractions, disabledColors, MultipleGradientPaint.CycleMethod.REFLECT);

            enabledImage = createBufferedImage(width, height, enabledRadialGradientPaint);
            disabledImage = createBufferedImage(width, height, disabledRadialGradientPaint);

            enabledImageCache.put(imageHash, enabledImage);
            disabledImageCache.put(imageHash, disabledImage);

        }
        currentImageHash = imageHash;

    }

    private BufferedImage createBufferedImage(int width, int height, RadialGradientPaint radialGradientPaint) {

        // A new TYPE_INT_RGB image starts all black, so the corners outside the rounded rectangle
        // stay black.
        BufferedImage ret = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = (Graphics2D) ret.getGraphics();
        graphics.setPaint(radialGradientPaint);
        // Example: a 20x10 image with edge factor 0.1 gives an arc of 1.0 pixel.
        float r = Math.min(width * ledEdgeRadiusFactor, height * ledEdgeRadiusFactor);
        graphics.fill(new RoundRectangle2D.Double(0, 0, width, height, r, r));

        return ret;
    }

    public void setLedBaseColor(Color baseColor) {
        // getRGB includes the alpha byte, so the stored color and the cache key differ from the
        // 24-bit int form of the same color. The images are the same, because new Color(int)
        // ignores the top byte.
        setLedBaseColor(baseColor.getRGB());
    }

    public boolean isLedEnabled() {
        return ledEnabled;
    }

    public void setLedEnabled(boolean enabled) {
        // Only changes which cached image is returned; no drawing happens.
        this.ledEnabled = enabled;
    }

    public float getLedEdgeRadiusFactor() {
        return ledEdgeRadiusFactor;
    }

    public void setLedEdgeRadiusFactor(float ledEdgeRadiusFactor) {
        if (this.ledEdgeRadiusFactor != ledEdgeRadiusFactor) {
            this.ledEdgeRadiusFactor = ledEdgeRadiusFactor;
            createImages();
        }
    }

    public BufferedImage getBufferedImage() {
        return ledEnabled ? enabledImage : disabledImage;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public BufferedImage getEnabledImage() {
        return enabledImage;
    }

    public BufferedImage getDisabledImage() {
        return disabledImage;
    }

    public Icon getEnabledIcon() {
        // Wraps the current image in a new icon on every call.
        return new ImageIcon(enabledImage);
    }

    public Icon getDisabledIcon() {
        return new ImageIcon(disabledImage);
    }

}
