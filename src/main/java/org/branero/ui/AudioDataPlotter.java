package org.branero.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.IntArrayAudioDataReader;

/**
 * A class to visualize sequences of readen audio data.
 * 
 */
public class AudioDataPlotter extends Component implements
		ComponentListener, AudioDataReaderChainLink, MouseWheelListener, KeyListener {

	/**
	 * Dummy.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Reader for audio data fetching.
	 */
	private AudioDataReader reader;

	/**
	 * The maximum sample value.
	 */
	private final float sampleMaximum;

	/**
	 * This array holds the samples to visualize.
	 */
	private int[] data;

	/**
	 * The width of the samples in pixel.
	 */
	private int sampleWidthInPixel = 1;

	/**
	 * The height of the samples in pixel.
	 */
	private int sampleHeightInPixel = 2;

	/**
	 * Factor to scale the samples to the component width.
	 */
	private float horizontalZoomFactor = 1;

	/**
	 * Factor to scale the samples to the component height.
	 */
	private float verticalZoomFactor = .95f;

	/**
	 * Value indicates whether the consecutive samples are visualized by line
	 * segments or by separated samples. If the value is true, a line segment
	 * is used to indicate the visual value changes, otherwise separated
	 * markers show the single samples.
	 * 
	 */
	private boolean solidLine = true;
	
	/**
	 * Value indicates whether samples shall be displayed with horizontal lines.
	 */
	private boolean horizontalSampleLines = true;
	
	/**
	 * Value indicates whether samples shall be displayed with vertical lines.
	 */
	private boolean verticalSampleLines=false;
	
	/**
	 * Value indicates whether frame lines shall be visualized.
	 */
	private boolean frameLines = false;

	/**
	 * The color of the left samples.
	 */
	private Color leftColor = Color.BLUE;
	
	/**
	 * Color that is used to visualize samples for the left plot.
	 */
	private Color leftSampleLineColor = leftColor;

	/**
	 * The color of the right samples.
	 */
	private Color rightColor = Color.RED;
	
	/**
	 * Color that is used to visualize samples for the right plot.
	 */
	private Color rightSampleLineColor = rightColor;

	/**
	 * The color that is used to draw the zero crossing line.
	 */
	private Color zeroCrossingLineColor = Color.DARK_GRAY;

	/**
	 * The color that is used to draw the maximum boundary of the signal.
	 */
	private Color boundaryLineColor = Color.LIGHT_GRAY;

	/**
	 * The color that is used to draw frame lines.
	 */
	private Color frameLineColor = Color.LIGHT_GRAY;
	
	/**
	 * Color for background.
	 */
	private Color backgroundColor = Color.WHITE;

	/**
	 * This scroll pane contains this component.
	 */
	private JScrollPane scroll;
	
	/**
	 * This plotter pressed keys.
	 */
	private Collection<Integer> pressedKeys = new HashSet<Integer>(); 

	/**
	 * Constructor.
	 * 
	 * @param sampleSize
	 *            the size of the sample value in bits
	 */
	public AudioDataPlotter(int sampleSize) {
		// Only component and wheel events are wired here. Key events reach this plotter only once
		// it is added as a key listener, as showJFrame does on its frame.
		this.addComponentListener(this);
		this.addMouseWheelListener(this);
		// Samples are signed, so the largest magnitude is 2^(sampleSize-1). For 16 bits that is
		// 32768; values beyond plus or minus this count as clipped in paint.
		this.sampleMaximum = (float) Math.pow(2, sampleSize-1);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param reader
	 * 			  source reader
	 * @param sampleSize
	 *            the size of the sample value in bits
	 */
	public AudioDataPlotter(AudioDataReader reader, int sampleSize) {
		this(sampleSize);
		this.reader = reader;
	}

	
	//
	// AudioDataReaderChainLink interface.
	//
	
	@Override
	public int read(int[] data) throws IOException {
		// A missing source is reported as a state error rather than an IOException.
		if (reader == null) {
			throw new IllegalStateException("no reader available");
		}
		int ret = reader.read(data);
		if (ret != -1) {
			// The chunk is appended before the size is refreshed, so resetWidth sees the new
			// length.
			this.addData(data, ret);
			// Resize, repaint and scroll refresh run later on the event thread, so read returns
			// without waiting for the plot to update.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					resetWidth();
					repaint();
					refreshScroll();
				}
			});
		}
		return ret;
	}

	@Override
	public void close() throws IOException {
		if (this.reader != null) {
			this.reader.close();
		}
	}
	
	@Override
	public void stop() {
		if (this.reader != null) {
			this.reader.stop();
		}
	}
	
	@Override
	public void seek(long framePosition) throws IOException {
		// This delegates without a null check, so a source must be set first.
		reader.seek(framePosition);
	}
	
	/**
	 * Visualize the current samples.
	 */
	@Override
	public void paint(Graphics g) {
		if (this.data == null) {
			return;
		}
		
		// obtain geometrical informations
		int visibleWidth = this.scroll == null ? this.getWidth() : this.scroll.getWidth();
		// Only the visible strip is drawn. With a scroll pane, its horizontal offset is the left
		// edge in component coordinates.
		int xstart = this.scroll == null ? 0 : this.scroll.getHorizontalScrollBar().getValue();
		int xend = xstart + visibleWidth;
		int height = this.getHeight();
		int hhalf = height / 2;
		
		// clear graphic context
		g.setColor(this.backgroundColor);
		g.fillRect(xstart, 0, visibleWidth, height);

		Color upperBoundaryColor = this.boundaryLineColor;
		Color lowerBoundaryColor = this.boundaryLineColor;
		
		int from = getFrameOfPlotPosition(xstart);
		// Data is interleaved stereo with left at even and right at odd indices, so the frame
		// count is length / 2. The end is clamped so a wide view never indexes past the data.
		int to = Math.min(getFrameOfPlotPosition(xend), this.data.length / 2);
		
		int x = from;
		// line visualization helpers
		Integer lastLeft = null, lastRight = null;
		
		// iterate data samples
		for (int i = from; i < to; i++) {
			int ldata = this.data[2 * i];
			int rdata = this.data[2 * i + 1];
			// transform samples to graphic components
			int l = (int)(ldata * hhalf / -this.sampleMaximum * this.verticalZoomFactor + hhalf);
			int r = (int)(rdata * hhalf / -this.sampleMaximum * this.verticalZoomFactor + hhalf);
			// move pointer
			x += this.sampleWidthInPixel;
			int x1 = (int)(x * this.horizontalZoomFactor);
			int x2 = (int)((x + this.sampleWidthInPixel) * this.horizontalZoomFactor);
			int x21 = (int)((x + this.sampleWidthInPixel - 1) * this.horizontalZoomFactor);
			int x22 = (int)((x + this.sampleWidthInPixel + 1) * this.horizontalZoomFactor);
			
			if (this.frameLines) {
				g.setColor(this.frameLineColor);
				g.drawLine(x2, 0, x2, height);
			}
			
			// plot left samples
			g.setColor(this.leftColor);
			// A clipped sample gets a 5x5 marker, and the lower or upper boundary line takes the
			// channel colour. When both channels clip, the right channel's colour wins because it
			// is assigned later.
			if (ldata < -this.sampleMaximum) {
				lowerBoundaryColor = this.leftColor;
				g.fillRect(x1, l, 5, 5);
			} else if (ldata > this.sampleMaximum) {
				upperBoundaryColor = this.leftColor;
				g.fillRect(x1, l, 5, 5);
			}
			// This connects the previous sample's y to the current one. The first visible frame
			// has no predecessor and draws no segment.
			if (this.solidLine && lastLeft != null) {
				g.drawLine(x2, l, x1, lastLeft);
			}
			// When every style is off, a short flat segment is still drawn so each sample stays
			// visible.
			if (!this.solidLine && !this.horizontalSampleLines && !this.verticalSampleLines) {
				g.drawLine(x1, l, x2, l);
			}
			if (this.horizontalSampleLines) {
				g.setColor(leftSampleLineColor);
				g.drawLine(x21, l, x22, l);
			}
			if (this.verticalSampleLines) {
				g.setColor(leftSampleLineColor);
				g.drawLine(x2, l-this.sampleHeightInPixel, x2, l+this.sampleHeightInPixel);
			}

			// plot right samples
			g.setColor(this.rightColor);
			if (rdata < -this.sampleMaximum) {
				lowerBoundaryColor = this.rightColor;
				g.fillRect(x1, r, 5, 5);
			} else if (rdata > this.sampleMaximum) {
				upperBoundaryColor = this.rightColor;
				g.fillRect(x1, r, 5, 5);
			}
			if (this.solidLine && lastRight != null) {
				g.drawLine(x2, r, x1, lastRight);
			}
			if (!this.solidLine && !this.horizontalSampleLines && !this.verticalSampleLines) {
				g.drawLine(x1, r, x2, r);
			}

			// draw sample lines
			if (this.horizontalSampleLines) {
				g.setColor(rightSampleLineColor);
				g.drawLine(x21, r, x22, r);
			}
			if (this.verticalSampleLines) {
				g.setColor(rightSampleLineColor);
				g.drawLine(x2, r-this.sampleHeightInPixel, x2, r+this.sampleHeightInPixel);
			}
			
			// Previous values are only tracked in solid-line mode. Toggling it takes effect on the
			// next paint.
			if (this.solidLine) {
				lastLeft = l;
				lastRight = r;
			}
		}
		// draw zero crossing line
		g.setColor(this.zeroCrossingLineColor);
		g.drawLine(xstart, hhalf, xend, hhalf);
		// draw bounds lines
		g.setColor(upperBoundaryColor);
		// The upper bound lies at hhalf * (1 - zoom). For height 200 and zoom 0.95 it is y 5, and
		// the line is drawn one pixel above it.
		int upperBoundary = (int) (-hhalf * this.verticalZoomFactor + hhalf);
		g.drawLine(xstart, upperBoundary - 1, xend, upperBoundary - 1);
		// lower border is upside in comparison to upper border
		g.setColor(lowerBoundaryColor);
		int lowerBoundary = (int) (hhalf * this.verticalZoomFactor + hhalf);
		g.drawLine(xstart, lowerBoundary + 1, xend, lowerBoundary + 1);
	}

	/**
	 * Adds samples to this plotter.
	 * 
	 * @param newData
	 *            the samples to add data to the plotter
	 * @param len
	 *            the valid length of the samples
	 * @return the int the new amount of samples
	 */
	public int addData(int[] newData, int len) {
		// The first chunk is copied, not kept, so the caller may reuse its buffer. len must not
		// exceed newData.length.
		if (this.data == null) {
			this.data = new int[len];
			System.arraycopy(newData, 0, this.data, 0, len);
			return len;
		}

		int oldLen = this.data.length;
		int newLen = oldLen + len;
		// Every append reallocates and copies the whole array, so the cost grows with the total
		// data length.
		int[] ndata = new int[newLen];
		System.arraycopy(this.data, 0, ndata, 0, oldLen);
		System.arraycopy(newData, 0, ndata, oldLen, len);
		this.data = ndata;

		return newLen;
	}

	/**
	 * Sets the samples array.
	 * 
	 * @param data
	 *            samples to set
	 */
	public void setData(int[] data) {
		// This stores the given array itself, and no width refresh follows.
		this.data = data;
	}

	/**
	 * Gets the samples.
	 * 
	 * @return the samples array
	 */
	public int[] getData() {
		return this.data;
	}
	
	/**
	 * Gets this plotter's ui component.
	 * 
	 * @return ui component 
	 */
	public Component getUIComponent() {
		// The scroll pane is created once. From then on paint uses its width and offset instead of
		// the component's own.
		if (this.scroll == null) {
			this.scroll = new JScrollPane();
			this.scroll.setViewportView(this);
		}
		return this.scroll;
	}

	/**
	 * Sets the height of this component.
	 * 
	 * @param height the height
	 */
	public void setHeight(int height) {
		Dimension dim = new Dimension(this.getWidth(), height);
		this.setPreferredSize(dim);
		this.setSize(dim);
	}
	
	/**
	 * Adapts the width of this component to its data.
	 */
	public void resetWidth() {
		// Width is frames * sampleWidth * zoom, with the division by 2 done in ints before
		// zooming. Example: 8192 ints, width 1, zoom 1.5 gives 4096 * 1.5 = 6144 px. data must not
		// be null.
		Dimension dim = new Dimension(
			(int) (this.data.length * this.sampleWidthInPixel / 2 * this.horizontalZoomFactor),
			this.getHeight());
		this.setPreferredSize(dim);
		this.setSize(dim);
	}
	
	/**
	 * Sets the horizontal scroll position.
	 * 
	 * @param position the scroll position
	 */
	public void setHorizontalScrollPosition(int position) {
		if (this.scroll != null) {
			this.scroll.getHorizontalScrollBar().setValue(position);
		}
	}
	
	/**
	 * Obtains the horizontal scroll position.
	 * 
	 * @return the scroll position, 
	 * 		 0 if there is no containing scroll pane available
	 */
	public int getHorizontalScrollPosition() {
		if (this.scroll != null) {
			return this.scroll.getHorizontalScrollBar().getValue();
		}
		return 0;
	}
	
	/**
	 * Refresh this containing scroll pane.
	 */
	public void refreshScroll() {
		if (this.scroll != null) {
			this.scroll.revalidate();
			this.scroll.repaint();
		}
	}
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// obtain wheel rotation and scroll direction
		int rot = e.getWheelRotation();
		boolean up = rot < 0;
		
		/*
		 * define scroll deltas
		 * - normal scroll moves 1000 pixels per wheel rotation
		 * - fast scroll moves ten times as far
		 * 
		 */
		
		int normalScroll = (int) (1000 * this.horizontalZoomFactor);
		int fastScroll = (int) (10000 * this.horizontalZoomFactor);
		
		// handle currently pressed keys according to the wheel rotation
		for (int pressedKey : this.pressedKeys) {
			switch (pressedKey) {
				case KeyEvent.VK_CONTROL:
					// fast scroll
					this.setHorizontalScrollPosition(this.getHorizontalScrollPosition() + (up ? -fastScroll : fastScroll));
					this.refreshScroll();
					this.repaint();
					break;
				case KeyEvent.VK_SHIFT:
					// resize plotter vertically
					int h = this.getHeight();
					// Height changes by 5% of the current value, so 200 becomes 190 or 210. Below
					// 20 px the step truncates to 0 and the height stays fixed.
					this.setHeight(h + (up ? (int) (-0.05 * h) : (int) (0.05 * h)));
					this.repaint();
					this.refreshScroll();
					// center plotter
					if (this.scroll != null) {
						// After resizing, the view is scrolled so that the vertical middle of the
						// plot sits in the middle of the viewport.
						this.scroll.getVerticalScrollBar().setValue(this.getHeight() / 2 - this.scroll.getHeight() / 2);
					}
					this.refreshScroll();
					break;
				case KeyEvent.VK_Y:
					// zoom vertical
					this.verticalZoomFactor += up ? -.1f : .1f;
					this.repaint();
					break;
				case KeyEvent.VK_ALT:
					// zoom horizontal
					
					// obtain the frame number which is displayed at the current mouse cursor position
					int currentFrame = this.getFrameOfPlotPosition(e.getX());
					
					// change zoom factor
					float before = this.horizontalZoomFactor;
					// The zoom changes by 10% of itself, so the steps are not exact inverses: 1
					// becomes 0.9 and then 0.99. The result is kept between 0.01 and 20.
					this.horizontalZoomFactor += up ? -.10f * this.horizontalZoomFactor : .10f * this.horizontalZoomFactor;
					
					if (this.horizontalZoomFactor <= 0) {
						this.horizontalZoomFactor = .01f;
					} else if (this.horizontalZoomFactor >= 20) {
						this.horizontalZoomFactor = 20;
					}
					
					// At a clamp limit the factor does not change, so no resize or re-scroll
					// happens.
					if (before != this.horizontalZoomFactor) {
						// refresh changes
						this.resetWidth();
						this.repaint();
						this.refreshScroll();
						
						// scroll to frame to ensure that the frame which is displayed at the current mouse cursor position will still be displayed at the mouse cursor position
						this.scrollToFrame(currentFrame);
					}
					
					break;
			}
		}
		
		// if no special key is pressed,
		// then process normal scroll
		if (this.pressedKeys.isEmpty()) {
			this.setHorizontalScrollPosition(this.getHorizontalScrollPosition() + (up ? -normalScroll : normalScroll));
			this.refreshScroll();
			this.repaint();
		}
	}
	
	/**
	 * Obtains the frame's number which is displayed at the specified plot position.
	 * @param plotPosition the plot position to obtain the corresponding frame number for 
	 * @return the frame number of the corresponding frame
	 */
	public int getFrameOfPlotPosition(int plotPosition) {
		// The division truncates. Example: zoom 2 and position 101 give frame 50.
		int frame = (int) (plotPosition / this.horizontalZoomFactor);
		return frame;
	}
	
	/**
	 * Scrolls the containing scroll pane to the specified frame number.
	 * The frame position will be scrolled to the mouse cursors current position.
	 * @param frame the frame number to scroll to
	 */
	public void scrollToFrame(int frame) {
		if (this.scroll != null) {
			int plotPosition = (int) (frame * this.horizontalZoomFactor);
			// Offsets the scroll so the frame lands under the pointer's current x inside the
			// scroll pane.
			int val = (int) (plotPosition - this.scroll.getMousePosition().getX());
			
			this.scroll.getHorizontalScrollBar().setValue(val);
		}
	}

	//
	// ComponentListener interface
	//
	
	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentResized(ComponentEvent e) {
		this.repaint();
	}

	public void componentShown(ComponentEvent e) {
	}

	public void setSampleWidthInPixel(int sampleWidthInPixel) {
		// Values below 1 are raised to 1, so resetWidth and paint never use a zero or negative
		// sample width.
		if (sampleWidthInPixel < 1) {
			sampleWidthInPixel = 1;
		}
		this.sampleWidthInPixel = sampleWidthInPixel;
	}

	public int getSampleWidthInPixel() {
		return sampleWidthInPixel;
	}

	public void setSolidLine(boolean solidLine) {
		this.solidLine = solidLine;
	}

	public boolean isSolidLine() {
		return solidLine;
	}

	public void setLeftColor(Color leftColor) {
		this.leftColor = leftColor;
	}

	public Color getLeftColor() {
		return leftColor;
	}

	public void setRightColor(Color rightColor) {
		this.rightColor = rightColor;
	}

	public Color getRightColor() {
		return rightColor;
	}

	public void setZeroCrossingLineColor(Color zeroCrossingLineColor) {
		this.zeroCrossingLineColor = zeroCrossingLineColor;
	}

	public Color getZeroCrossingLineColor() {
		return zeroCrossingLineColor;
	}

	public void setHorizontalZoomFactor(float horizontalZoomFactor) {
		this.horizontalZoomFactor = horizontalZoomFactor;
	}

	public float getHorizontalZoomFactor() {
		return horizontalZoomFactor;
	}

	public void setVerticalZoomFactor(float verticalZoomFactor) {
		this.verticalZoomFactor = verticalZoomFactor;
	}

	public float getVerticalZoomFactor() {
		return verticalZoomFactor;
	}

	public void setBoundaryLineColor(Color boundaryLineColor) {
		this.boundaryLineColor = boundaryLineColor;
	}

	public Color getBoundaryLineColor() {
		return boundaryLineColor;
	}

	public void keyTyped(KeyEvent e) {
		switch (e.getKeyChar()) {
		case 's':
			this.setSolidLine(!this.isSolidLine());
			this.repaint();
			break;
		case 'h':
			this.setHorizontalSampleLines(!this.isHorizontalSampleLines());
			this.repaint();
			break;
		case 'v':
			this.setVerticalSampleLines(!this.isVerticalSampleLines());
			this.repaint();
			break;
		case 'f':
			this.setFrameLines(!this.isFrameLines());
			this.repaint();
			break;
		}
	}

	/**
	 * The set of held key codes drives the modifier handling in mouseWheelMoved. A set ignores
	 * auto-repeat duplicates.
	 */
	public void keyPressed(KeyEvent e) {
		int pressedKey = e.getKeyCode();
		this.pressedKeys.add(pressedKey);
	}

	public void keyReleased(KeyEvent e) {
		this.pressedKeys.remove(e.getKeyCode());
	}

	public boolean isHorizontalSampleLines() {
		return horizontalSampleLines;
	}

	public void setHorizontalSampleLines(boolean sampleLines) {
		this.horizontalSampleLines = sampleLines;
	}

	public Color getLeftSampleLineColor() {
		return leftSampleLineColor;
	}

	public void setLeftSampleLineColor(Color leftSampleLineColor) {
		this.leftSampleLineColor = leftSampleLineColor;
	}

	public Color getRightSampleLineColor() {
		return rightSampleLineColor;
	}

	public void setRightSampleLineColor(Color rightSampleLineColor) {
		this.rightSampleLineColor = rightSampleLineColor;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public void setFrameLines(boolean frameLines) {
		this.frameLines = frameLines;
	}

	public boolean isFrameLines() {
		return frameLines;
	}

	public void setFrameLineColor(Color frameLineColor) {
		this.frameLineColor = frameLineColor;
	}

	public Color getFrameLineColor() {
		return frameLineColor;
	}

	public void setVerticalSampleLines(boolean verticalSampleLines) {
		this.verticalSampleLines = verticalSampleLines;
	}

	public boolean isVerticalSampleLines() {
		return verticalSampleLines;
	}

	public void setSampleHeightInPixel(int sampleHeightInPixel) {
		this.sampleHeightInPixel = sampleHeightInPixel;
	}

	public int getSampleHeightInPixel() {
		return sampleHeightInPixel;
	}
	
	public JFrame showJFrame(boolean read) throws IOException {
		return showJFrame(read, 0);
	}
	
	public JFrame showJFrame(boolean read, int len) throws IOException {
		JFrame frame = new JFrame();
		frame.setBounds(50, 200, 1024, 200);
		
		frame.addKeyListener(this);
		frame.add(this.getUIComponent());
		
		frame.setVisible(true);
		// The frame view switches the default style to vertical sample markers.
		this.setVerticalSampleLines(true);
		this.setHorizontalSampleLines(false);
		
		if (read && this.reader != null) {
			// fetch
			if (len > 0) {
				int[] data = new int[len];
				read(data);
			} else {
				int[] data = new int[4096];
				while (read(data) != -1) {
					// noop
				}
			}
			// The source is closed after a read here, so further reads on it are not expected.
			this.reader.close();
		}
		
		return frame;
	}
	
	@Override
	public void setSource(AudioDataReader source) {
		this.reader = source;
	}
	
	@Override
	public AudioDataReader getSource() {
		return this.reader;
	}
	
	/**
	 * Plots each of the given arrays in its own frame.
	 * 
	 * @param sampleSize the size of the sample value in bits
	 * @param scalingFactor Double values of the arrays will be scaled with this factor.
	 * @param arrays the mono sample arrays to plot
	 */
	public static void plot(int sampleSize, double scalingFactor, double[]... arrays) {
		for (int i = 0; i < arrays.length; i++) {
			double[] x = arrays[i];
			JFrame frame = plot(x, sampleSize, scalingFactor);
			// Frames are stacked vertically and sized to one pixel per sample plus a 15 px margin.
			frame.setBounds(10, 10 + i * frame.getHeight(), x.length+15, frame.getHeight());
			// Closing any of these frames exits the whole JVM.
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
	}

	/**
	 * Plots the given mono samples on both channels.
	 * 
	 * @param monodata the mono samples to plot
	 * @param sampleSize the size of the sample value in bits
	 * @param scalingFactor Double values of the array will be scaled with this factor.
	 * @return the frame showing the plot
	 */
	public static JFrame plot(double[] monodata, int sampleSize, double scalingFactor) {
		int n = monodata.length;
		int[] integralData = new int[2*n];
		for (int i = 0; i < n; i++) {
			double sample = monodata[i] * scalingFactor;
			// The cast truncates toward zero, so 0.5 * 32767 = 16383.5 becomes 16383. The same
			// value feeds both channels.
			integralData[2*i] = (int) sample;
			integralData[2*i+1] = (int) sample;
		}
		return plot(integralData, sampleSize);
	}
	
	public static JFrame plot(int[] stereoData, int sampleSize) {
		AudioDataPlotter plot = new AudioDataPlotter(new IntArrayAudioDataReader(stereoData), sampleSize);
		try {
			try {
				// Checked IOExceptions are rethrown unchecked. The finally block closes the
				// plotter even after showJFrame has already closed its source.
				return plot.showJFrame(true);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} finally {
			try {
				plot.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
