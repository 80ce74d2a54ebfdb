/*
 * Base for devices that filter audio with an impulse response built from cutoff and
 * transition-band settings. Subclasses supply the response and a type name. When the chain link is
 * created, this class wraps the response in an FftConvolutionAudioDataReader and keeps that
 * reader. Parameter setters push a rebuilt response into it. The type name also prefixes the
 * device name and the CutOff value's label.
 */
package org.branero.devices.frequency;

import java.util.Collection;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.FrameObserver;
import org.branero.model.AbstractChainableAudioDevice;
import org.branero.model.AudioDeviceProperty;
import org.branero.model.AudioDeviceValue;
import org.branero.model.FloatAudioDeviceValue;
import org.branero.model.UserInterfaceContext;
import org.branero.ui.gui.GenericUserInterfaceContext;

public abstract class FilterAudioDevice extends AbstractChainableAudioDevice {

    private static final long serialVersionUID = 1L;

    /**
     * The lower bound is 0 Hz; createAudioDeviceValues raises the upper bound to the project's
     * Nyquist frequency.
     */
    @AudioDeviceProperty(name = "CutOff", symbol = '◴', min = 0f, unit = "Hz")
    protected float cutOffFrequency = 1000f;

    @AudioDeviceProperty(name = "Transition Band", symbol = '◴', max = 2000f, min = 25f, unit = "Hz")
    protected float transitionBandWidth = 1000f;

    /**
     * Transient, so it is null after deserialization until a new chain link is made; setters push
     * responses only while it is set.
     */
    private transient FftConvolutionAudioDataReader reader;

    /**
     * {@inheritDoc}
     */
    @Override
    public final AudioDataReaderChainLink createAudioDataReaderChainLink(
            AudioDataReader source,
            float frameRate,
            int sampleSizeInBits,
            FrameObserver frameObserver) {
        // frameRate, sampleSizeInBits and frameObserver go unused; the filter comes from the
        // current fields, and subclasses read the rate from audioProject.
        reader = new FftConvolutionAudioDataReader(source, createFilter());
        return reader;
    }

    /**
     * Creates an corresponding impulse response to the filter parameters
     *
     * @return corresponding impulse response
     */
    protected /* Strategy */ abstract double[] createFilter();

    /**
     * return the name of the filter type
     * @return the name of the filter type
     */
    protected /* Strategy */ abstract String getFilterType();


    /**
     * {@inheritDoc}
     */
    @Override
    protected void createAudioDeviceValues(Collection<AudioDeviceValue> values) {
        for (AudioDeviceValue audioDeviceValue : values) {
            if (audioDeviceValue.getName().equals("CutOff")) {
                audioDeviceValue.changeName(getFilterType() + " CutOff");
                // Without a project the maximum stays as the annotation set it.
                if (audioProject != null) {
                    ((FloatAudioDeviceValue) audioDeviceValue).setMaxValue(audioProject.getNyquistFrequency());
                }
            }
        }
    }

    /**
     * invoke on parameter modification
     */
    protected void updateImpulseResponse() {
        if (reader != null) {
            reader.setImpulseResponse(createFilter());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected UserInterfaceContext<FilterAudioDevice> createUserInterfaceContext() {
        return new GenericUserInterfaceContext<FilterAudioDevice>();
    }

    /**
     * sets the transition band width
     * @param transitionBandWidth transition band width
     */
    public void setTransitionBandWidth(float transitionBandWidth) {
        this.transitionBandWidth = transitionBandWidth;
        if (reader != null){
            updateImpulseResponse();
        }
    }

    /**
     * sets the cutoff frequency
     * @param cutOffFrequency cutoff frequency
     */
    public void setCutOffFrequency(float cutOffFrequency) {
        this.cutOffFrequency = cutOffFrequency;
        // Before a chain link exists the new value is only stored, and the next createFilter call
        // picks it up.
        updateImpulseResponse();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        return getFilterType() + " Filter";
    }
}
