/*
 * Lets a command line show, document and edit an audio device through its list of device values.
 * The display string joins the non-null display strings of those values with single spaces. The
 * help string concatenates the non-null help strings with no separator. modifyAudioDevice sets the
 * first value whose property name starts with the given text.
 */
package org.branero.ui;

import java.util.Collection;

import org.branero.model.AbstractCommandLineUserInterface;
import org.branero.model.AudioDevice;
import org.branero.model.AudioDeviceValue;

public class GenericCommandLineUserInterface extends AbstractCommandLineUserInterface {

    private final AudioDevice audioDevice;

    public GenericCommandLineUserInterface(AudioDevice audioDevice) {
        super();
        this.audioDevice = audioDevice;
    }

    @Override
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        // Example: display strings "A", null and "B" give "A B". The flag keeps a space off the
        // front, and nulls are skipped without leaving double spaces.
        boolean first = true;
        Collection<AudioDeviceValue> audioDeviceValues = audioDevice.getAudioDeviceValues();
        if (audioDeviceValues != null) {
            for (AudioDeviceValue val : audioDeviceValues) {
                String valDisplayString = val.getDisplayString();
                if (valDisplayString != null) { // check, if value has to be displayed
                    if (!first) {
                        sb.append(" ");
                    }
                    sb.append(valDisplayString);
                    first = false;
                }
            }
        }
        return sb.toString();
    }

    @Override
    public String getHelpString() {
        StringBuilder sb = new StringBuilder();
        Collection<AudioDeviceValue> audioDeviceValues = audioDevice.getAudioDeviceValues();
        if (audioDeviceValues != null) {
            for (AudioDeviceValue val : audioDeviceValues) {
                String valHelpString = val.getHelpString();
                if (valHelpString != null) {
                    sb.append(valHelpString);
                }
            }
        }
        return sb.toString();
    }
    
    @Override
    public boolean modifyAudioDevice(String property, String value) throws Exception {

        // This is a case-insensitive prefix match on the trimmed input, and the first match in
        // collection order wins, so "Vol " matches "Volume". Input that is blank after trimming
        // matches the first value. property must be non-null, and exceptions from setValueAsString
        // propagate.
        String prop = property.trim().toLowerCase();
        boolean valueSet = false;
        Collection<AudioDeviceValue> audioDeviceValues = audioDevice.getAudioDeviceValues();
        for (AudioDeviceValue adv : audioDeviceValues) {
            String propertyName = adv.getPropertyName().toLowerCase();
            if (propertyName.startsWith(prop)) {

                // set value
                adv.setValueAsString(value);
                valueSet = true;
                break;
            }
        }
        return valueSet;
    }

}
