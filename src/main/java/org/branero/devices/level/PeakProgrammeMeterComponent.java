/*
 * Shows a stereo sample peak meter as two LED columns, one per channel. For each
 * PeakProgrammeMeterEvent it sets a level bar and a single held-peak LED per channel, then
 * requests a repaint. showPpm builds a complete capture path: a line reader on the chosen mixer
 * feeds the reader of a SamplePeakProgrammeMeterAudioDevice, that reader's updates reach this
 * component, and the calling thread then pulls audio until the read returns -1.
 */
package org.branero.devices.level;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioIOException;
import org.branero.io.FrameObserver;
import org.branero.io.LineAudioDataReader;
import org.branero.io.LineFrameObserver;
import org.branero.ui.LightEmittingDiodeArray;
import org.branero.ui.PeakProgrammeMeterEvent;
import org.branero.ui.PeakProgrammeMeterVisualizer;
import org.branero.ui.gui.LightEmittingDiodeMatrixComponent;

public class PeakProgrammeMeterComponent extends LightEmittingDiodeMatrixComponent implements PeakProgrammeMeterVisualizer {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * One color value per LED position. The 62 entries form three runs of 41, 18 and 3 equal
	 * values, and showPpm also sizes the window height from this length.
	 */
	private static final int[] colors = {
		3407616,  3407616, 3407616, 3407616, 3407616,
		3407616,  3407616, 3407616, 3407616, 3407616,
		3407616,  3407616, 3407616, 3407616, 3407616,
		3407616,  3407616, 3407616, 3407616, 3407616,
		3407616,  3407616, 3407616, 3407616, 3407616,
		3407616,  3407616, 3407616, 3407616, 3407616,
		3407616,  3407616, 3407616, 3407616, 3407616,
		3407616,  3407616, 3407616, 3407616, 3407616,
		3407616,  16768256, 16768256, 16768256, 16768256,
		16768256, 16768256, 16768256, 16768256, 16768256,
		16768256, 16768256, 16768256, 16768256, 16768256,
		16768256, 16768256, 16768256, 16768256, 16724736,
		16724736, 16724736};
	
	private final LightEmittingDiodeArray leftLightEmittingDiodeArray;
	
	private final LightEmittingDiodeArray rightLightEmittingDiodeArray;
		
	public PeakProgrammeMeterComponent(int ledWidth, int ledHeight) {
		super(2, colors, ledWidth, ledHeight, 1);
		// The first super argument asked for two arrays. Index 0 drives the left channel and index
		// 1 the right.
		this.leftLightEmittingDiodeArray = getLightEmittingDiodeMatrix().getLightEmittingDiodeArray(0);
		this.rightLightEmittingDiodeArray = getLightEmittingDiodeMatrix().getLightEmittingDiodeArray(1);
	}

	/**
	 * Runs on the thread that reads audio, through the device's visualizer set, not on the Swing
	 * event thread. It only stores the reader's 0 to 1 display factors and requests a repaint,
	 * which Swing allows from any thread.
	 */
	public void updatePeakProgrammeMeter(PeakProgrammeMeterEvent event) {
		leftLightEmittingDiodeArray.setLedValue(event.getLeftValue());
		leftLightEmittingDiodeArray.setLedSingleValue(event.getLeftPeakValue());
		rightLightEmittingDiodeArray.setLedValue(event.getRightValue());
		rightLightEmittingDiodeArray.setLedSingleValue(event.getRightPeakValue());
		repaint();
	}

	public static void main(String[] args) throws IOException, AudioIOException {
		if (args.length == 0) {
			System.out.println("usage: "+PeakProgrammeMeterComponent.class.getSimpleName()+" <mixer index>");
			return;
		}
		int sampleRate = 44100;
		int sampleSizeInBits = 16;
		int channels = 2;
		// 16 bits times 2 channels divided by 8 gives 4 bytes per frame. The final true in the
		// format selects big-endian order.
		int frameSizeInBytes = sampleSizeInBits*channels/8;
		int frameRate = sampleRate;
		AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, sampleSizeInBits, channels, frameSizeInBytes, frameRate, true);
		// The argument indexes the system mixer list. A non-numeric or out-of-range value throws
		// before any window appears.
		Mixer mixer = AudioSystem.getMixer(AudioSystem.getMixerInfo()[Integer.parseInt(args[0])]);
		// showPpm returns only after its read loop ends, when a typed key or closing the window has
		// disposed the window, so the program ends.
		showPpm(format, mixer);
	}

	public static JFrame showPpm(AudioFormat format, Mixer mixer) throws IOException, AudioIOException {
		Font font = new Font("Sans", Font.PLAIN, 10);
		UIManager.put("Label.font", font);
		UIManager.put("Label.foreground", Color.WHITE);
		int ledWidth = 20;
		int ledHeight = 5;
		final PeakProgrammeMeterComponent ppm = new PeakProgrammeMeterComponent(ledWidth, ledHeight);
		ppm.setBorder(BorderFactory.createEtchedBorder());
		LineAudioDataReader line = new LineAudioDataReader(format, mixer);
		FrameObserver fo = new LineFrameObserver(line.getLine());
		// This is a new device with default properties, so settings made on any other
		// SamplePeakProgrammeMeterAudioDevice do not reach this window.
		SamplePeakProgrammeMeterAudioDevice device = new SamplePeakProgrammeMeterAudioDevice();
		device.addPeakProgrammeMeterVisualizer(ppm);
		final AudioDataReader reader = device.createAudioDataReaderChainLink(line, format.getFrameRate(), format.getSampleSizeInBits(), fo);
		final JFrame frame = new JFrame();
		frame.setUndecorated(true);
		frame.getContentPane().setBackground(Color.DARK_GRAY);
		frame.getContentPane().add(ppm);
		// Width covers two LED columns plus 3 pixels, and each color entry gets ledHeight+1
		// pixels. With 20 and 5 the window is 43 by 373 pixels.
		frame.setBounds(775, 120, ledWidth*2+3, (ledHeight+1)*colors.length+1);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.setVisible(true);
		// dispose in the key listener fires windowClosed, not windowClosing, so this handler runs
		// only on a close request from the window system.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				reader.stop();
				try {
					// The chain link is the meter reader. Its close starts the fall-back thread if
					// a level is still above zero.
					reader.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		});
		// Any typed key disposes of the window and stops reading.
		frame.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent event) {
				frame.dispose();
				reader.stop();
				try {
					reader.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		});
		int data[] = new int[1024];
		// The samples are discarded, because reading only drives the meter chain. The loop blocks
		// the calling thread until read returns -1.
		while(reader.read(data) != -1) {}
		return frame;
	}
}
