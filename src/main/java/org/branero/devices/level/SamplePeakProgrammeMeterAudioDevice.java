/*
 * Device wrapper that keeps the meter's three properties, creates a fresh meter reader for each
 * chain and fans its events out to registered visualizers. The setters store each value for future
 * readers and forward it to the current one. The reader and the visualizer set are transient, so
 * after deserialization no visualizers remain until views add themselves again.
 */
package org.branero.devices.level;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.FrameObserver;
import org.branero.model.AbstractChainableAudioDevice;
import org.branero.model.AudioDeviceProperty;
import org.branero.model.AudioDeviceValue;
import org.branero.model.FloatAudioDeviceValue;
import org.branero.model.UserInterfaceContext;
import org.branero.ui.PeakProgrammeMeterEvent;
import org.branero.ui.PeakProgrammeMeterVisualizer;

public class SamplePeakProgrammeMeterAudioDevice extends AbstractChainableAudioDevice {

	final private static long serialVersionUID = 1;

	@AudioDeviceProperty(name = "Update Interval", max = 300, min = 0, symbol = '\u25B7', unit = "ms")
	private int updateIntervalInMilliseconds = 70;

	@AudioDeviceProperty(name = "Return Time", max = 10000, min = 0, symbol = '\u25B7', unit = "ms")
	private int returnTimeInMilliseconds = 1700;

	/**
	 * No minimum is given here. createAudioDeviceValues sets it from the project's dynamic range.
	 */
	@AudioDeviceProperty(name = "Return Attenuation", max = 0.0f, symbol = '\u25B7', unit = "dB")
	private float returnAttenuationInDecibel = -20f;

	private transient SamplePeakProgrammeMeterAudioDataReader reader;

	private transient Collection<PeakProgrammeMeterVisualizer> visualizers;

	@Override
	public AudioDataReaderChainLink createAudioDataReaderChainLink(AudioDataReader source, float frameRate, int sampleSizeInBits, FrameObserver frameObserver) {
		if(reader != null) {
			// Stops the previous reader's fall-back thread, which would otherwise keep sending
			// events to the same visualizers.
			reader.finishImmediately();
			reader = null;
		}
		reader = new SamplePeakProgrammeMeterAudioDataReader(source, sampleSizeInBits, frameRate, frameObserver) {
			@Override
			protected void updateSamplePeakProgrammeMeter(PeakProgrammeMeterEvent event) {
				// The field is read once into a local, because removing the last visualizer sets
				// it to null between the check and the loop. Reading the field on each update
				// picks up views added later.
				Collection<PeakProgrammeMeterVisualizer> vis = visualizers;
				if(vis != null) {
					for(PeakProgrammeMeterVisualizer visualizer : vis) {
						visualizer.updatePeakProgrammeMeter(event);
					}
				}
			}
		};
		// Pushes the stored values into the new reader. The update interval setter is also what
		// sets the reader's block size, and the last call leaves the decrement computed from all
		// three values.
		setUpdateIntervalInMilliseconds(updateIntervalInMilliseconds);
		setReturnTimeInMilliseconds(returnTimeInMilliseconds);
		setReturnAttenuationInDecibel(returnAttenuationInDecibel);
		return reader;
	}

	@Override
	protected void createAudioDeviceValues(Collection<AudioDeviceValue> values) {
		if(audioProject != null) {
			for(AudioDeviceValue value : values) {
				// Matches the annotation's display name. A project with a dynamic range of 96 gets
				// a minimum of -96 dB, and without a project no minimum is set.
				if(value.getName().equals("Return Attenuation")) {
					((FloatAudioDeviceValue)value).setMinValue(-audioProject.getDynamicRange());
				}
			}
		}
	}

	public String getName() {
		return "SPPM";
	}

	@Override
	protected UserInterfaceContext<SamplePeakProgrammeMeterAudioDevice> createUserInterfaceContext() {
		return new SamplePeakProgrammeMeterUserInterfaceContext();
	}

	/**
	 * The stored value serves readers created later, and the forwarded value takes effect on the
	 * current reader's next update.
	 */
	public void setUpdateIntervalInMilliseconds(int updateIntervalInMilliseconds) {
		this.updateIntervalInMilliseconds = updateIntervalInMilliseconds;
		if(reader != null) {
			reader.setUpdateIntervalInMilliseconds(updateIntervalInMilliseconds);
		}
	}

	public void setReturnTimeInMilliseconds(int returnTimeInMilliseconds) {
		this.returnTimeInMilliseconds = returnTimeInMilliseconds;
		if(reader != null) {
			reader.setReturnTimeInMilliseconds(returnTimeInMilliseconds);
		}
	}

	public void setReturnAttenuationInDecibel(float returnAttenuationInDecibel) {
		this.returnAttenuationInDecibel = returnAttenuationInDecibel;
		if(reader != null) {
			reader.setReturnAttenuationInDecibel(returnAttenuationInDecibel);
		}
	}

	/**
	 * The set is created on the first add. Insertion order is kept, and adding the same visualizer
	 * twice has no effect. It is copied on write, so the reader thread iterates it while the
	 * interface adds or removes visualizers.
	 */
	public void addPeakProgrammeMeterVisualizer(PeakProgrammeMeterVisualizer visualizer) {
		if(visualizers == null) {
			visualizers = new CopyOnWriteArraySet<PeakProgrammeMeterVisualizer>();
		}
		visualizers.add(visualizer);
	}

	public void removePeakProgrammeMeterVisualizer(PeakProgrammeMeterVisualizer visualizer) {
		if(visualizers == null) {
			return;
		}
		visualizers.remove(visualizer);
		// An empty set is dropped, so the reader's callback skips all work and the next add
		// creates a new set.
		if(visualizers.isEmpty()) {
			visualizers = null;
		}
	}
}
