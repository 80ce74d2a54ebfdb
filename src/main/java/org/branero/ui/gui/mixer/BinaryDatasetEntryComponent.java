/*
 * Shows one line per binary dataset being transferred: its identifier, then glue, its formatted
 * size, a narrow progress bar and a remaining-time label. update refreshes the bar and the label.
 */
package org.branero.ui.gui.mixer;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.branero.ui.UIFormatHelper;

class BinaryDatasetEntryComponent extends Box {
	private static final long serialVersionUID = 1L;

	private final JProgressBar progressBar;
	private final JLabel remainTimeLabel;
	private final long binaryDatasetLength;

	BinaryDatasetEntryComponent(String binaryDatasetIdentifier, long binaryDatasetLength) {
		super(BoxLayout.LINE_AXIS);
		this.binaryDatasetLength = binaryDatasetLength;

		JLabel identifierLabel = new JLabel(binaryDatasetIdentifier);
		
		JLabel sizeLabel = new JLabel(UIFormatHelper.formatByteCount(binaryDatasetLength));

		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		// The bar gets a fixed 60-pixel width while keeping its natural height.
		Dimension size = new Dimension(60, (int) progressBar.getPreferredSize().getHeight());
		progressBar.setPreferredSize(size);
		progressBar.setMaximumSize(size);
		progressBar.setBorderPainted(false);
		progressBar.setOpaque(false);

		setOpaque(false);

		add(identifierLabel);
		add(Box.createHorizontalGlue());
		add(sizeLabel);
		add(progressBar);
		
		remainTimeLabel = new JLabel();
		add(remainTimeLabel);
	}

	void update(long transmittedBytes, long remainTimeInMillis) {
		// The product is taken in long before the cast, so 512 of 2048 bytes gives 25. A dataset
		// length of zero makes this division throw an ArithmeticException.
		final int percent = (int) (100 * transmittedBytes / binaryDatasetLength);
		progressBar.setValue(percent);
		// A negative time is passed through unchanged; otherwise milliseconds become whole
		// seconds, so 90500 becomes 90.
		remainTimeLabel.setText(UIFormatHelper.formatTime(remainTimeInMillis < 0 ? remainTimeInMillis : remainTimeInMillis / 1000));
	}
}
