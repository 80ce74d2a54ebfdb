/*
 * Configures a peak level meter and builds the chain link that measures it. The device remembers
 * its level listeners and a time weighting and hands both to each LevelAudioDataReader it creates.
 * A change made through the exposed time weighting value is pushed straight into the current
 * reader's interval.
 */
package org.branero.devices.level;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.FrameObserver;
import org.branero.model.AbstractChainableAudioDevice;
import org.branero.model.AudioDevice;
import org.branero.model.AudioDeviceValue;
import org.branero.model.AudioDeviceValueChangeListener;
import org.branero.model.EnumAudioDeviceValue;
import org.branero.model.UserInterfaceContext;
import org.branero.ui.LevelListener;

@Deprecated
public class LevelAudioDevice extends AbstractChainableAudioDevice {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant's interval is the measurement window in milliseconds; toString gives, for
     * example, F:125ms.
     */
    public enum TimeWeighting {
	S(1000), F(125), M(60), I(35);

	final int interval;

	private TimeWeighting(int interval) {
	    this.interval = interval;
	}

	public int getInterval() {
	    return interval;
	}

	public String toString() {
	    return name() + ':'+ interval +"ms";
	}
    }

    private TimeWeighting timeWeighting = TimeWeighting.M;

    /**
     * Not serialized, so after deserialization the reader and values are recreated and listeners
     * must be added again.
     */
    private transient LevelAudioDataReader reader;
    private transient Collection<AudioDeviceValue> values;
    private transient Collection<LevelListener> listeners;

    public LevelAudioDevice() {
    }

    @Override
    public AudioDataReaderChainLink createAudioDataReaderChainLink(AudioDataReader source, float frameRate, int sampleSizeInBits,
	    FrameObserver frameObserver) {
	if (reader != null) {
	    // Listeners are moved off the previous reader so only the newest reader notifies them;
	    // both reader methods accept a null collection.
	    reader.removeLevelMeterListeners(listeners);
	}
	// The frame rate is cast to int, so any fraction is dropped before the frames per measurement
	// are computed.
	reader = new LevelAudioDataReader(source, getTimeWeighting().getInterval(), sampleSizeInBits, (int) frameRate, frameObserver);
	reader.addLevelMeterListeners(listeners);
	return reader;
    }

    @Override
    public Collection<AudioDeviceValue> getAudioDeviceValues() {
	// Built once and cached; the value starts at the current time weighting, and its change
	// listener updates both the field and any live reader.
	if (values == null) {
	    values = new LinkedHashSet<AudioDeviceValue>();

	    final EnumAudioDeviceValue<TimeWeighting> timeWeightingValue = new EnumAudioDeviceValue<TimeWeighting>(this, "TimeWeighting", timeWeighting,
		    TimeWeighting.class, TimeWeighting.values()) {

		@Override
		public String toString() {
		    return "▷"+getValue();
		}
	    };
	    timeWeightingValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {

		public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
		    setTimeWeighting((TimeWeighting) timeWeightingValue.getValue());
		}

	    });
	    values.add(timeWeightingValue);
	}
	return values;
    }

    public void setTimeWeighting(TimeWeighting timeWeighting) {
	this.timeWeighting = timeWeighting;
	if (reader != null) {
	    reader.setInterval(timeWeighting.getInterval());
	}
    }

    public TimeWeighting getTimeWeighting() {
	return timeWeighting;
    }
    
    /**
     * Nothing to collect, since the time weighting value writes through its listener as soon as it
     * changes.
     */
    public void gatherValues() {}

    public void addLevelMeterListener(LevelListener listener) {
	// Registered on the live reader at once and remembered so readers created later receive it as
	// well.
	if (reader != null) {
	    reader.addLevelMeterListener(listener);
	}
	if (listeners == null) {
	    listeners = new LinkedHashSet<LevelListener>();
	}
	listeners.add(listener);
    }

    public void removeLevelMeterListener(LevelListener listener) {
	if (reader != null) {
	    reader.removeLevelMeterListener(listener);
	}
	if (listeners == null) {
	    return;
	}
	listeners.remove(listener);
	if (listeners.isEmpty()) {
	    listeners = null;
	}
    }

    public boolean hasLevelMeterListener(LevelListener listener) {
	return listeners != null && listeners.contains(listener);
    }

    @Override
    public UserInterfaceContext createUserInterfaceContext() {
	return new LevelUserInterfaceContext(this);
    }

    @Override
    public String getName() {
	return "PPM";
    }

}
