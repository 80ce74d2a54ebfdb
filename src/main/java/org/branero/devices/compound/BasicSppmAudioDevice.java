/*
 * Extends the basic audio device with a sample peak programme meter device that it owns and keeps
 * in step with itself. Enabling and initialization go to the base class first and then to the
 * meter. The reader chain passes the base device's output through the meter's reader. The paired
 * user interface context reaches the meter through the package-visible field to attach a
 * visualizer.
 */
package org.branero.devices.compound;

import org.branero.devices.basic.BasicAudioDevice;
import org.branero.devices.level.SamplePeakProgrammeMeterAudioDevice;
import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.FrameObserver;
import org.branero.io.SourceSinkAudioDataReader;
import org.branero.model.AudioProject;
import org.branero.model.UserInterfaceContext;

public class BasicSppmAudioDevice extends BasicAudioDevice {
    private static final long serialVersionUID = 1L;

    /**
     * Package-visible so BasicSppmUserInterfaceContext can register its meter component directly;
     * it is created once in the constructor and not replaced anywhere here.
     */
    SamplePeakProgrammeMeterAudioDevice samplePeakProgrammeMeterAudioDevice;

    public BasicSppmAudioDevice() {
        samplePeakProgrammeMeterAudioDevice = new SamplePeakProgrammeMeterAudioDevice();
    }

    @Override
    public AudioDataReaderChainLink createAudioDataReaderChainLink(AudioDataReader source,
            float frameRate, int sampleSizeInBits, FrameObserver frameObserver) {
        // The base link is built first because the meter's reader takes it as its source, so the
        // meter measures the samples the base link produces.
        AudioDataReaderChainLink basicReader = super.createAudioDataReaderChainLink(source, frameRate, sampleSizeInBits, frameObserver);
        AudioDataReader levelReader = samplePeakProgrammeMeterAudioDevice.createAudioDataReaderChainLink(basicReader, frameRate, sampleSizeInBits, frameObserver);
        // Pairs the base link with the meter reader that consumes it, and returns the pair as this
        // device's chain link.
        return new SourceSinkAudioDataReader(basicReader, levelReader);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Forwarded so the meter is never enabled while the device is disabled, or the reverse.
        samplePeakProgrammeMeterAudioDevice.setEnabled(enabled);
    }

    @Override
    public void initialize(AudioProject project) {
        super.initialize(project);
        samplePeakProgrammeMeterAudioDevice.initialize(project);
    }

    @Override
    public UserInterfaceContext<BasicAudioDevice> createUserInterfaceContext() {
        return new BasicSppmUserInterfaceContext();
    }

    @Override
    public String getName() {
        return "Volume/SPPM";
    }

    public SamplePeakProgrammeMeterAudioDevice getSamplePeakProgrammeMeterAudioDevice() {
        return samplePeakProgrammeMeterAudioDevice;
    }
}
