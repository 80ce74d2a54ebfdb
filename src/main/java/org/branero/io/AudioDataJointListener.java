package org.branero.io;

/**
 * Listener for {@link AudioDataJoint} events.
 *
 */
public interface AudioDataJointListener {

    /**
     * Notifies listener that the {@link AudioDataJoint} has started.
     */
    void audioDataJointStarted();

    /**
     * Notifies listener that data has been read from a reader and written to a writer.
     * <p>
     * Clients must not store the reference to the buffer, since it belongs to the {@link AudioDataJoint} {@code this}.
     * Therefore clients must not change the data in the buffer.
     *
     * @param reader - the {@link AudioDataReader} that has been read
     * @param writer - the {@link AudioDataWriter} that has been written
     * @param buffer - the buffer containing the PCM Audio data
     * @param len    - the number of PCM samples in the buffer
     */
    void audioDataJointUpdate(AudioDataReader reader, AudioDataWriter writer, int[] buffer, int len);

    /**
     * Notifies listener that the {@code reader} has been closed,
     * after there was no more data to read from.
     *
     * @param reader - the {@link AudioDataReader} that has been finished
     */
    void audioDataReaderClosed(AudioDataReader reader);

    /**
     * Notifies listener that the {@code writer} has been closed,
     * after the {@link AudioDataJoint} has closed the last {@link AudioDataReader}.
     *
     * @param writer - the {@link AudioDataWriter} that has been finished
     */
    void audioDataWriterClosed(AudioDataWriter writer);

    /**
     * Notifies listener that the {@link AudioDataJoint} has finished.
     * After this event occures, the {@code this} {@link AudioDataJoint}
     * can not be used anymore.
     *
     * @param joint the {@link AudioDataJoint} that has finished
     */
    void audioDataJointFinished(AudioDataJoint joint);
}
