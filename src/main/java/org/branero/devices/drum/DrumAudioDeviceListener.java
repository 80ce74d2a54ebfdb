package org.branero.devices.drum;

public interface DrumAudioDeviceListener {

    /** Das Schema wurde verändert, also auch das Rhythm erneut gesetzt. */
    public void drumSchemaFileNameChanged(String newDrumSchemaName);

    /**
     * Also called right after drumSchemaFileNameChanged, with the rhythm chosen for the new
     * schema.
     */
    public void drumRhythmNameChanged(String newDrumRhythmName);

}
