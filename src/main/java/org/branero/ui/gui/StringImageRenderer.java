/*
 * Renders a text string into a cached ARGB image that is cropped to the drawn pixels. It measures
 * the string with font metrics and draws it at its ascent. One pass copies columns into a scratch
 * image and skips empty columns; a second pass copies rows into the result and skips empty rows. A
 * sub-image trims the leftover bottom rows. Results are kept in a lazily created static map keyed
 * by text, font and colour. The main method opens a small demo window.
 */
package org.branero.ui.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * This class provides a static utility method {@link #drawNarrowString(String, Font, Color)}
 * that produces a {@link BufferedImage} for any text string by removing all vertical and horizontal margins around the text.
 * Images are cached to avoid unnecessary drawing costs.
 * The correct API use is therefore:
 * {@code drawNarrowString("Hello World!", graphics.getFont(), graphics.getColor())}
 * This ensures that a matching {@link Font} is used.
 * 
 * @see BufferedImage
 */
public class StringImageRenderer
{
    /**
     * Keyed by the text, font and colour, so each combination gets its own image.
     */
    private static Map<List<Object>, BufferedImage> stringImageCache;

    /**
     * Returns the cached image when the same text, font and colour were rendered before; otherwise
     * it renders, crops and caches the image. It throws IllegalArgumentException when no pixel of
     * the drawn text is non-transparent. Nothing is cached in that case, so each such call redraws
     * and throws again.
     */
    public static BufferedImage drawNarrowString(String string, Font font, Color foregroundColor) {
        if (stringImageCache == null)
            stringImageCache = new HashMap<List<Object>, BufferedImage>();

        // The list's equals and hashCode combine those of its three elements, so equal fonts and
        // colours hit the same cache entry.
        List<Object> cacheKey = Arrays.asList(string, font, foregroundColor);
        BufferedImage cachedImage = stringImageCache.get(cacheKey);
        if (cachedImage != null)
            return cachedImage;

        // This throwaway 1x1 image only supplies a Graphics object, so that font metrics can be
        // measured before the real size is known.
        BufferedImage temp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics g = temp.getGraphics();
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        Rectangle2D bounds = fm.getStringBounds(string, g);
        // The casts truncate fractional bounds, for example 23.7 becomes 23 pixels.
        int width = (int)bounds.getWidth();
        int height = (int)bounds.getHeight();

        BufferedImage drawTemp = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = drawTemp.getGraphics();
        graphics.setFont(font);
        graphics.setColor(foregroundColor);
        // The baseline is placed at the ascent, so descenders fit below it inside the image.
        graphics.drawString(string, 0, fm.getAscent());

        // This image starts with every sample zero, so columns that are never written stay empty
        // for the row pass below.
        BufferedImage narrowTemp = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        // An all-zero array represents a fully transparent column or row, with four samples per
        // ARGB pixel.
        int[] emptyColumnPixels = new int[height * 4]; // assumes 4 components
        int[] emptyRowPixels = new int[width * 4]; // assumes 4 components
        // The flag starts as true, so every empty column before the first ink is dropped.
        boolean lastColumnWasEmpty = true;
        int omittedCols = 0;
        WritableRaster targetRaster = narrowTemp.getRaster();
        WritableRaster sourceRaster = drawTemp.getRaster();
        for (int x = 0; x < width; ++x) {
            int[] columnPixels = sourceRaster.getPixels(x, 0, 1, height, (int[])null);
            if (Arrays.equals(emptyColumnPixels, columnPixels)) {
                // A run of empty columns keeps only its first column as a gap, and a trailing
                // empty last column is dropped. For example, columns E E T T E E T E E (width 9)
                // become T T E T E, so newWidth is 5.
                if (lastColumnWasEmpty || x == width - 1) {
                    ++omittedCols;
                } else {
                    targetRaster.setPixels(x - omittedCols, 0, 1, height, columnPixels);
                }
                lastColumnWasEmpty = true;
            } else {
                targetRaster.setPixels(x - omittedCols, 0, 1, height, columnPixels);
                lastColumnWasEmpty = false;
            }
        }
        // The row pass reads from the column-cropped image, so both croppings apply to the result.
        sourceRaster = targetRaster;
        int newWidth = width - omittedCols;
        if (newWidth <= 0)
            throw new IllegalArgumentException("The String '" + string + "' contains no visible chars.");

        BufferedImage ret = new BufferedImage(newWidth, height, BufferedImage.TYPE_INT_ARGB);
        targetRaster = ret.getRaster();
        boolean lastRowWasEmpty = true;
        int omittedRows = 0;
        for (int y = 0; y < height; ++y) {
            // Whole source rows are read, but the columns at newWidth and beyond were never
            // written and stay zero. They do not affect the empty-row test, and setPixels copies
            // only the first newWidth pixels.
            int[] rowPixels = sourceRaster.getPixels(0, y, width, 1, (int[])null);
            if (Arrays.equals(emptyRowPixels, rowPixels)) {
                if (lastRowWasEmpty || y == height - 1) {
                    ++omittedRows;
                } else {
                    targetRaster.setPixels(0, y - omittedRows, newWidth, 1, rowPixels);
                }
                lastRowWasEmpty = true;
            } else {
                targetRaster.setPixels(0, y - omittedRows, newWidth, 1, rowPixels);
                lastRowWasEmpty = false;
            }
        }
        int newHeight = height - omittedRows;
        if (newHeight <= 0)
            throw new IllegalArgumentException("The String '" + string + "' contains no visible chars.");

        // The rows from newHeight to height were never written. Taking the top sub-image drops
        // them.
        BufferedImage subimage = ret.getSubimage(0, 0, newWidth, newHeight);
        // Only successful renders reach the cache.
        stringImageCache.put(cacheKey, subimage);
        return subimage;
    }

    /**
     * Paints the string "-1.0" in white on a blue background over a red rectangle of the image's
     * size, so the cropped bounds are visible.
     */
    public static void main(String[] args)
    {
        JFrame frame = new JFrame();
        JPanel panel = new JPanel()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void paint(Graphics g) {
                BufferedImage stringImage = drawNarrowString("-1.0", g.getFont(), Color.WHITE);
                g.setColor(Color.BLUE);
                g.fillRect(0, 0, 300, 400);
                g.setColor(Color.RED);
                g.fillRect(0, 0, stringImage.getWidth(), stringImage.getHeight());
                g.drawImage(stringImage, 0, 0, null);
            }
        };

        frame.setContentPane(panel);
        frame.setSize(100, 100);
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }
}
