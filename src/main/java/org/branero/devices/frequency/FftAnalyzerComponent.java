/*
 * Draws a live spectrum curve over a logarithmic grid. A listener registered on the device
 * receives magnitude arrays for each channel, merges them into one and publishes the result
 * through a volatile field that paint reads once. Reader start and component resize both set the
 * FFT length from the current width, and reader close clears the array so only the grid is drawn.
 */
package org.branero.devices.frequency;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

import org.branero.model.AudioProject;
import org.branero.ui.gui.GuiSettings;

/**
 * FftAnalyzerComponent renders the fft data.
 */
public class FftAnalyzerComponent extends JComponent {

    // **************************************
    // CONSTANTS

    private static final long serialVersionUID = 1L;

    private static final Color transparent = new Color(0, 0, 0, 0);

    // **************************************
    // FIELDS

    private volatile double[] rmsMagnitudeFactors;

    private Color foreground = GuiSettings.getInstance().getForegroundColor();

    private Color lightBackground = GuiSettings.getInstance()
            .getLightBackgroundColor();

    // **************************************
    // CONSTRUCTOR

    /**
     * Creates and initializes a new FftAnalyzerComponent.
     * 
     * @param device
     *            the device to analyze.
     */
    public FftAnalyzerComponent(final FftAnalyzerAudioDevice device) {
        final AudioProject audioProject = device.getAudioProject();

        final int frameRate = audioProject.getFrameRate();
        final int sampleSize = audioProject.getSampleSizeInBits();

        device.addFftReaderListener(new IntervalMagnitudeFftAudioDataReaderListener(
                frameRate, sampleSize) {
            @Override
            public void fftReaderStart() {
                // At the fixed 66-pixel width, nextPowerOfTwo gives 128, because log2 65 truncates
                // to 6 and 2 << 6 is 128.
                device.setFftLength(DigitalSignalProcessing
                        .nextPowerOfTwo(FftAnalyzerComponent.this.getWidth()));
            }

            @Override
            public void fftReaderStop() {
                // nothing to do here
            }

            @Override
            public void fftReaderClose() {
                FftAnalyzerComponent.this.rmsMagnitudeFactors = null;
                FftAnalyzerComponent.this.repaint();
            }

            @Override
            protected void update(final double[] leftRmsMagnitudeFactor,
                    final double[] rightRmsMagnitudeFactor) {

                FftAnalyzerComponent.this.updateGraph(leftRmsMagnitudeFactor, rightRmsMagnitudeFactor);
            }
        });

        setOpaque(false);

        final int h = 35;
        setMinimumSize(new Dimension(66, h));
        setPreferredSize(getMinimumSize());
        setMaximumSize(getMinimumSize());

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                device.setFftLength(DigitalSignalProcessing
                        .nextPowerOfTwo(FftAnalyzerComponent.this.getWidth()));
            }
        });
    }

    // **************************************
    // METHODS

    private void updateGraph(final double[] leftRmsMagnitudeFactor,
            final double[] rightRmsMagnitudeFactor) {

        // When both channels share one array, it is published as is, without averaging.
        if (leftRmsMagnitudeFactor == rightRmsMagnitudeFactor) {
            rmsMagnitudeFactors = leftRmsMagnitudeFactor;
        } else {
            final int n = leftRmsMagnitudeFactor.length;
            // Filled before it is published, so a paint never sees a partly filled array.
            final double[] factors = new double[n];

            for (int i = 0; i < n; i++) {
                factors[i] = (leftRmsMagnitudeFactor[i] + rightRmsMagnitudeFactor[i]) / 2;
            }
            rmsMagnitudeFactors = factors;
        }

        repaint();
    }

    @Override
    public void paint(final Graphics g) {
        // The field is read once, so a single paint draws from one array even if update publishes
        // a new one meanwhile.
        final double[] factors = rmsMagnitudeFactors;
        final int w = getWidth();
        final int h = getHeight();

        g.setColor(transparent);
        g.fillRect(0, 0, w, h);

        g.setColor(lightBackground);
        // Grid lines sit at lg = -ln(i) as i steps down by 0.1. For example, i = 0.5 gives lg of
        // about 0.69: a horizontal line at 0.69 of the height and a vertical line at 0.31 of the
        // width.
        for (double i = 1d; i > 0; i -= 0.1) {
            final double lg = -Math.log(i);

            final int y = (int) (lg * h);
            // Horizontal lines that would fall at or below the bottom edge (lg of 1 or more) are
            // skipped. Vertical lines for such values land left of x = 0.
            if (y < h) {
                g.drawLine(0, y, w, y);
            }

            final int x = (int) (w - lg * w);
            g.drawLine(x, 0, x, h);
        }

        g.setColor(lightBackground);
        g.drawRect(0, 0, w - 1, h - 1);

        if (factors != null) {
            final int frequencies = factors.length;

            g.setColor(foreground);

            // Bin i maps to x = ln(i + 1) times this factor, so bin 0 sits at x = 0 and the last
            // bin at x = w. With 64 bins and w = 128, bin 7 lands at x = 64.
            final double horizontalPixelsPerFrequencyFactor = (double) w
                    / Math.log(frequencies);

            // Starting at -1 makes the first segment run from just left of the edge to bin 0, at
            // bin 0's own height.
            int prevX = -1;
            int prevH = (int) Math.round(factors[0] * h);

            for (int i = 0; i < frequencies; i++) {
                final int fh = (int) Math.round(factors[i] * h);
                final int x = (int) (Math.log(i + 1) * horizontalPixelsPerFrequencyFactor);

                g.drawLine(prevX, h - prevH, x, h - fh);

                prevX = x;
                prevH = fh;
            }
        }
    }
}
