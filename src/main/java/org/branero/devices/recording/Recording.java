/*
 * Records audio from the project's capture mixer into a raw file while the inherited playback
 * runs, so a take lines up with the existing tracks. The constructor opens the capture line,
 * builds the reader chain for the first record track, and starts a capture thread that keeps
 * reading the line even when no take is being written. start() rebuilds that chain, creates a file
 * and writer, and sets CapturingAndWaitingForPlayer; the thread switches to Recording once
 * playback reaches Playing and then writes every buffer it reads. stop() returns to Capturing and
 * closes the writer under captureLock, and close() sends the thread to Stopped and then Finished.
 */
package org.branero.devices.recording;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.TargetDataLine;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataUtil;
import org.branero.io.AudioDataWriter;
import org.branero.io.AudioIOException;
import org.branero.io.FrameObserver;
import org.branero.io.LineAudioDataReader;
import org.branero.io.LineFrameObserver;
import org.branero.io.RawAudioDataWriter;
import org.branero.model.AudioDeviceChain;
import org.branero.model.AudioMixer;
import org.branero.model.AudioProject;
import org.branero.model.AudioTrack;
import org.branero.model.Playback;
import org.branero.model.SourceAudioDevice;

class Recording extends Playback
{
    private int[] recordingBuffer;
    private AudioTrack recordingTrack;
    private LineAudioDataReader captureLineReader;
    private AudioDataReader recordingReader;
    private FrameObserver captureLineFrameObserver;
    private TargetDataLine captureLine;
    private AudioDataWriter recordingWriter;
    private AudioFile recordingAudioFile;
    private AudioFileSequence recordingAudioFileSequence;
    /**
     * Declaration order matters: setNextRecordingStatus compares ordinals, so forward moves follow
     * this order and only a few backward moves are accepted.
     */
    enum RecordingStatus { New, Initialized, Started, Capturing, CapturingAndWaitingForPlayer, Recording, Stopped, Finished }
    // Volatile, since the capture thread and the threads spinning in the constructor, join() and
    // joinStopped() must see each other's changes.
    private volatile RecordingStatus recordingStatus = RecordingStatus.New;
    // Held while the capture thread reads the reader chain or writes the take, and while start()
    // replaces that chain or stop() closes the writer, so neither is closed in mid-use.
    private final Object captureLock = new Object();
    private RecordingAudioDevice recordingAudioDevice;

    // ********************************************************************************************************************* INITIALIZATION ***
    Recording(AudioProject project) throws AudioIOException
    {
        super(project);
        // Filled by the reader chain and written to the take while in Recording; resized on each
        // start() by reinit().
        recordingBuffer = new int[AudioMixer.getInstance().getCaptureBufferSizeInSamples()];
        // Order is required: the track supplies the capture device chain, and that chain wraps
        // captureLineReader, so both must exist before the reader chain is built.
        obtainRecordingTrack();
        createCaptureLines();
        createCaptureAudioDataReader();
        setNextRecordingStatus(RecordingStatus.Initialized);
        CaptureThread captureThread = new CaptureThread();
        // The thread moves the status to Started and then to Capturing inside capture().
        captureThread.start();
        // Return only once the line has advanced past frame zero, is running, and the thread is in
        // Capturing, so start() always finds capture already under way.
        while ( /* capture not begun */ captureLine.getLongFramePosition() == 0 
                || recordingStatus != Recording.RecordingStatus.Capturing
                || !captureLine.isRunning()
        ) Thread.yield();
    }
    private void createCaptureLines() throws AudioIOException
    {
        AudioFormat captureFormat = project.getAudioFormat();
        captureLineReader = new LineAudioDataReader(captureFormat, AudioMixer.getInstance().getCaptureMixer().getMixer());
        // Both flags stay off until close() turns them back on, just before the line reader is
        // stopped and closed; reinit() and closeCaptureResources() stop and close the chain built
        // over this reader.
        captureLineReader.setClosable(false);
        captureLineReader.setStopable(false);
        captureLine = captureLineReader.getLine();
        captureLineFrameObserver = new LineFrameObserver(captureLine);
    }
    /**
     * Runs at every start(), so a changed record track, capture buffer size or capture device
     * chain takes effect for the new take.
     */
    private void reinit() throws IOException
    {
        initPlayback();
        recordingBuffer = new int[AudioMixer.getInstance().getCaptureBufferSizeInSamples()];
        obtainRecordingTrack();
        // The old chain is replaced under captureLock so the capture thread never reads from a
        // reader that is being closed.
        synchronized ( captureLock )
        {
            if ( recordingReader != null )
            {
                recordingReader.stop();
                recordingReader.close();
            }
            createCaptureAudioDataReader();
        }
    }//reinit()
    private void createCaptureAudioDataReader()
    {
        AudioDeviceChain captureAudioDeviceChain = recordingTrack.getCaptureAudioDeviceChain();
        // The chain reads from the line reader at the project's frame rate and sample size and
        // counts frames through captureLineFrameObserver.
        recordingReader = captureAudioDeviceChain.createReversedAudioDataReaderChain(captureLineReader, project.getFrameRate(), project.getSampleSizeInBits(), captureLineFrameObserver);
    }
    private void obtainRecordingTrack()
    {
        // Only the first track the iterator returns is recorded; no record track, or a source
        // device that is not a RecordingAudioDevice, throws IllegalArgumentException.
        Collection<AudioTrack> recordTracks = project.getRecordTracks();
        if ( recordTracks.isEmpty() )
        {
            throw new IllegalArgumentException("One track must be selected for recording.");
        }
        recordingTrack = recordTracks.iterator().next();
        SourceAudioDevice sourceAudioDevice = recordingTrack.getSourceAudioDevice();
        if ( sourceAudioDevice instanceof RecordingAudioDevice )
        {
            recordingAudioDevice = (RecordingAudioDevice)sourceAudioDevice;
        }
        else
        {
            throw new IllegalArgumentException("The selected track must have a Recorder as source audio device to be recordable.");
        }
    }
    // ********************************************************************************************************************* INITIALIZATION ***

    
    // ************************************************************************************************************ PERFORMANCE OPERATIONS ***
    @Override
    public void start(long framePosition) throws IOException, AudioIOException
    {
        reinit();
        startFramePosition = framePosition;
        // The observer starts at the playback position, so frames counted on the capture line
        // match the timeline the take is placed on.
        captureLineFrameObserver.setFramePosition(framePosition);
        DateFormat dateFormat = new SimpleDateFormat("yyMMdd_HHmmss_S");
        String time = dateFormat.format(new Date());
        String namePrefix = recordingTrack.getName(); 
        // Every non-word character is removed from the track name: a track named "Lead Vox!" gives
        // "LeadVox_" followed by the formatted time and ".raw"; a null name gives the time and
        // ".raw" alone.
        String audioFileName = (namePrefix != null ? namePrefix.replaceAll("\\W", "") + "_" : "") + time + ".raw";
        recordingAudioFile = new AudioFile(project, audioFileName, startFramePosition);
        recordingAudioFileSequence = recordingAudioDevice.addNewAudioFile(recordingAudioFile);
        // The new file's sequence is made active on the device, so the take is part of the
        // sequence the device uses.
        recordingAudioDevice.setActiveAudioFileSequence(recordingAudioFileSequence);
        File recFile = recordingAudioFile.getFile();
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(recFile));
        AudioFormat fileFormat = recordingAudioDevice.getAudioFormat();
        // The file is written in the device's audio format, which is not necessarily the project
        // format used to open the capture line.
        recordingWriter = new RawAudioDataWriter(fileFormat, bos);
        // Set before playback starts so the thread is already watching for Playing; from Capturing
        // this is a forward move, but calling start() while in Recording throws because 4 is below
        // 5.
        setNextRecordingStatus(RecordingStatus.CapturingAndWaitingForPlayer);
        super.start(framePosition);
        // The started event is fired only after playback has reached at least Playing.
        while ( getPlaybackStatus().ordinal() < PlaybackStatus.Playing.ordinal() ) 
        {
            Thread.yield();
        }
        fireRecordingStarted();
    }//start
    @Override
    public void stop()
    {
        super.stop();
        // Already Capturing means no take is open, so there is no writer to close and no stopped
        // event to fire.
        if ( recordingStatus == RecordingStatus.Capturing )
        {
            return;
        }
        // Recording or CapturingAndWaitingForPlayer drop back to Capturing, and the thread keeps
        // reading the line without writing; from Stopped or Finished this call throws
        // IllegalStateException.
        setNextRecordingStatus(RecordingStatus.Capturing);
        synchronized ( captureLock )
        {
            if ( recordingWriter != null )
            {
                try
                {
                    // Closed under captureLock so it never happens in the middle of a write; the
                    // field is nulled even when closing fails, and the failure is recorded and
                    // then rethrown unchecked.
                    recordingWriter.close();
                }
                catch (IOException e)
                {
                    addError(e);
                    throw new IllegalStateException(e);
                }
                finally
                {
                    recordingWriter = null;
                }
            }
        }
        fireRecordingStopped();
    }
    @Override
    public void close() throws IOException
    {
        // Any running status becomes Stopped, so the capture loop exits after its current read and
        // the thread closes the reader chain.
        setStatusStopped();
        if ( captureLineReader != null )
        {
            // Turning both flags on lets stop() and close() reach the capture line itself.
            captureLineReader.setClosable(true);
            captureLineReader.setStopable(true);
            captureLineReader.stop();
            captureLineReader.close();
        }
    }
    @Override
    public void join()
    {
        // Waits for playback, then until the capture thread has closed its reader chain and
        // reached Finished.
        super.join();
        while ( recordingStatus != RecordingStatus.Finished ) { Thread.yield(); }
    }
    @Override
    public void joinStopped()
    {
        super.joinStopped();
        // Waits until stop() has put the status back to Capturing.
        while ( recordingStatus != RecordingStatus.Capturing ) { Thread.yield(); }
    }
    @Override
    public void seek(long framePosition)
    {
        // just do nothing while recording, i.e. as if seeking would have no effect during recording
    }
    /**
     * Rereads the volatile status on every pass, so changes made by start(), stop() or close()
     * take effect at the next iteration; any other status ends the loop.
     */
    private void capture() throws IOException
    {
        setNextRecordingStatus(RecordingStatus.Capturing);
        try
        {
            // In Capturing, data is read into this small buffer and discarded, which keeps the
            // chain and its frame observer moving without writing anything.
            int captureBuffer[] = new int[64]; // TODO auto-scale capture buffer to requested data size?
            while ( recordingStatus == RecordingStatus.Capturing
                    || recordingStatus == RecordingStatus.CapturingAndWaitingForPlayer
                    || recordingStatus == RecordingStatus.Recording )
            {
                switch ( recordingStatus )
                {
                    case Recording:
                        synchronized ( captureLock )
                        {
                            int len = recordingReader.read(recordingBuffer);
                            // A result of -1 marks the end of data; Stopped ends the loop on its
                            // next check.
                            if ( len == -1 )
                            {
                                setStatusStopped();
                            }
                            else
                            {
                                // Null once stop() has closed the writer.
                                AudioDataWriter writer = recordingWriter;
                                if ( writer != null )
                                {
                                    // Only the len samples actually read are written.
                                    writer.write(recordingBuffer, 0, len);
                                }
                            }
                        }
                        fireRecordingUpdated();
                        break;
                    case CapturingAndWaitingForPlayer:
                        // Playing or any later playback status starts the take; the fall-through
                        // still reads once into the discard buffer in this pass, so writing begins
                        // on the next pass.
                        if ( getPlaybackStatus().ordinal() >= PlaybackStatus.Playing.ordinal() )
                        {
                            setNextRecordingStatus(RecordingStatus.Recording);
                        }
                        //note: there is no break here since it should read something here to start recording!
                    case Capturing:
                        synchronized ( captureLock )
                        {
                            if ( recordingReader.read(captureBuffer) == -1 )
                            {
                                setStatusStopped();
                            }
                        }
                        break;
                }
            }
        }
        finally
        {
            // Runs on every exit, including an exception, so a status left running becomes
            // Stopped.
            setStatusStopped();
        }
    }//capture()
    private void setStatusStopped()
    {
        // Only running statuses change; New, Initialized, Started, Stopped and Finished stay as
        // they are, so a second call has no further effect.
        if ( recordingStatus == RecordingStatus.Capturing
                || recordingStatus == RecordingStatus.CapturingAndWaitingForPlayer
                || recordingStatus == RecordingStatus.Recording )
        {
            setNextRecordingStatus(RecordingStatus.Stopped);
        }
    }    
    private void closeCaptureResources()
    {
        try
        {
            // Closes the reader chain; the capture line stays open unless close() has first made
            // the line reader closable.
            recordingReader.close();
        }
        catch (IOException e)
        {
            addError(e);
            throw new IllegalStateException(e);
        }
    }//closeCaptureResources()
    private class CaptureThread extends Thread
    {
        @Override
        public void run()
        {
            setNextRecordingStatus(RecordingStatus.Started);
            // Runs at top priority so reads keep pace with the capture line.
            setPriority(Thread.MAX_PRIORITY);
            setName(getClass().getSimpleName());
            try
            {
                capture();
            }
            catch( Throwable e )
            {
                // The error is recorded before rethrowing; the finally block then closes the chain
                // and sets Finished, which join() waits for.
                addError(e);
                throw new IllegalStateException(e);
            }
            finally
            {
                closeCaptureResources();
                setNextRecordingStatus(RecordingStatus.Finished);
                fireRecordingFinished();
            }
        }
    }
    private void setNextRecordingStatus(RecordingStatus newStatus)
    {
        // Any move to a higher ordinal is allowed, e.g. Started (2) to Capturing (3); setting the
        // current status again throws since equal ordinals are not a forward move.
        if ( newStatus.ordinal() > recordingStatus.ordinal() )
        {
            recordingStatus = newStatus; //standard transition
        }
        else if ( recordingStatus == RecordingStatus.Capturing && newStatus == RecordingStatus.Initialized )
        {
            recordingStatus = newStatus; // allowed (play -> stop -> play)
        }
        else if ( recordingStatus == RecordingStatus.Recording && newStatus == RecordingStatus.Capturing )
        {        
            recordingStatus = newStatus; // allowed (stop during/after recording)
        }
        else if ( recordingStatus == RecordingStatus.CapturingAndWaitingForPlayer && newStatus == RecordingStatus.Capturing )
        {
            recordingStatus = newStatus; // allowed (stop while capture&&waiting but before recording)
        }
        else
        {
            // Every other backward move fails, e.g. Stopped (6) to Capturing (3).
            throw new IllegalStateException(RecordingStatus.class.getSimpleName() + " '" + recordingStatus + "' cannot be followed by '" + newStatus + "'.");
        }
    }//setNextRecordingStatus(RecordingStatus newStatus)
    private void fireRecordingStarted()
    {
        firePerformanceStarted();
    } 
    private void fireRecordingUpdated()
    {
        firePerformanceUpdated();
    }
    private void fireRecordingStopped()
    {
        firePerformanceStopped();
    }
    private void fireRecordingFinished()
    {
        firePerformanceFinished();
    }
    // ************************************************************************************************************ PERFORMANCE OPERATIONS ***
    
    @Override protected void firePlaybackStarted() {}
    /**
     * Along with the override above, these silence the inherited playback events, so listeners get
     * only the performance events sent by the fireRecording methods.
     */
    @Override protected void firePlaybackUpdated() {}
    @Override protected void firePlaybackStopped() {}
    @Override protected void firePlaybackFinished() {}
    @Override public FrameObserver getFrameObserver()
    {
        // Positions come from frames counted on the capture line rather than from playback.
        return captureLineFrameObserver;
    }
    RecordingStatus getRecordingStatus()
    {
        return recordingStatus;
    }
    @Override public boolean isRecording()
    {
        // Started counts as recording but Capturing does not, so an idle capture thread with no
        // take reports false; isRunning() gives the same answer.
        return recordingStatus == RecordingStatus.Recording
            || recordingStatus == RecordingStatus.CapturingAndWaitingForPlayer
            || recordingStatus == RecordingStatus.Started;
    }
    @Override public boolean isRunning()
    {
        return isRecording();
    }
    AudioFile getRecordingAudioFile()
    {
        return recordingAudioFile;
    }
    AudioFileSequence getRecordingAudioFileSequence()
    {
        return recordingAudioFileSequence;
    }
    @Override
    protected void dumpReaderChain() throws IOException
    {
        // Prints the playback chain first, then the recording chain, to standard output.
        super.dumpReaderChain();
        System.out.println();
        System.out.println("Recording reader chain:");
        AudioDataUtil.dumpAudioDataReaderChain(recordingReader, System.out);
    }
}
