package org.branero.devices.recording;

/** 
 * Decides whether the audio recording device creates a new 
 * {@link AudioFileSequence} for each recording or the recording 
 * is added to another {@link AudioFile} within the current 
 * {@link AudioFileSequence}.
 */
enum AudioFileSequenceCreationPolicy {
	
	/** For any recording, a new {@link AudioFileSequence} is created. */
    NewAudioFileSequence('\u233B'),
    
    /** For recordings, the current {@link AudioFileSequence} is used. */
    SameAudioFileSequence('\u2338');

    private final char symbol;

    AudioFileSequenceCreationPolicy(char symbol) {
        this.symbol = symbol;
    }

    public char getSymbol() {
        return symbol;
    }

    /**
     * Switches between the two policies. A value added without its own case reaches the default
     * and throws.
     */
    public AudioFileSequenceCreationPolicy getToggle() {
        switch (this) {
        case NewAudioFileSequence:
            return SameAudioFileSequence;
        case SameAudioFileSequence:
            return NewAudioFileSequence;
        default:
            throw new IllegalStateException("Type " + this + " is not defined for toggle.");
        }
    }

}
