/*
 * Wraps a level meter inside a basic device, so one device both processes audio and reports peak
 * levels. When the chain is built, the inherited basic link reads the source and the level link
 * reads from the basic link's output, and both are then handed together to one
 * SourceSinkAudioDataReader. Value gathering, enabling and initialization go to both parts in the
 * same order, basic part first, and the values of both parts are exposed as one combined
 * collection.
 */
package org.branero.devices.compound;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.branero.devices.basic.BasicAudioDevice;
import org.branero.devices.level.LevelAudioDevice;
import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.FrameObserver;
import org.branero.io.SourceSinkAudioDataReader;
import org.branero.model.AudioDeviceValue;
import org.branero.model.AudioProject;
import org.branero.model.UserInterfaceContext;

/**
 * Basic audio device combining a {@link BasicAudioDevice} with a
 * {@link LevelAudioDevice}.
 * <p>
 * Contains all {@link AudioDeviceValue}'s, that are defined in the
 * {@link BasicAudioDevice} and the {@link LevelAudioDevice}.
 * 
 */
@Deprecated
public class BasicLevelAudioDevice extends BasicAudioDevice {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private so the compound user interface context can register meter listeners on the
     * level part directly.
     */
    LevelAudioDevice levelAudioDevice = new LevelAudioDevice();

    @Override
    public AudioDataReaderChainLink createAudioDataReaderChainLink(AudioDataReader source, float frameRate, int sampleSizeInBits,
	    FrameObserver frameObserver) {
	AudioDataReaderChainLink basicReader = super.createAudioDataReaderChainLink(source, frameRate, sampleSizeInBits, frameObserver);
	AudioDataReader levelReader = levelAudioDevice.createAudioDataReaderChainLink(basicReader, frameRate, sampleSizeInBits, frameObserver);
	return new SourceSinkAudioDataReader(basicReader, levelReader);
    }

    @Override
    public void gatherValues() {
	super.gatherValues();
	levelAudioDevice.gatherValues();
    }
    
    /**
     * Returns only the inherited values; the user interface context uses this and the level
     * accessor below to lay out the two parts in separate columns.
     */
    Collection<AudioDeviceValue> getBasicAudioDeviceValues() {
	return super.getAudioDeviceValues();
    }
    
    Collection<AudioDeviceValue> getLevelAudioDeviceValues() {
	return levelAudioDevice.getAudioDeviceValues();
    }

    @Override
    public Collection<AudioDeviceValue> getAudioDeviceValues() {
	
	// Insertion order keeps the basic values ahead of the level values, and a value present in
	// both parts appears only once.
	Collection<AudioDeviceValue> ret = new LinkedHashSet<AudioDeviceValue>();
	ret.addAll(getBasicAudioDeviceValues());
	ret.addAll(getLevelAudioDeviceValues());
	return ret;
    }

    @Override
    public void setEnabled(boolean enabled) {
	super.setEnabled(enabled);
	levelAudioDevice.setEnabled(enabled);
    }

    @Override
    public void initialize(AudioProject project) {
	super.initialize(project);
	levelAudioDevice.initialize(project);
    }
    
    @Override
    public UserInterfaceContext createUserInterfaceContext() {
	return new BasicLevelUserInterfaceContext(this);
    }
    
    @Override
    public String getName() {
	return "Basic";
    }
    
}
