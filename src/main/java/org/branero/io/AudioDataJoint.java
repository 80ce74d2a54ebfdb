/*
 * Runs as a thread that pumps samples from readers to writers through one shared int buffer until
 * each reader returns -1, and reports progress to registered listeners. A single reader/writer
 * pair, given directly or as a one-entry map, is copied in a simple loop. Larger maps are served
 * round-robin, one buffer-full per member per pass. Both ends are closed once their reader is
 * exhausted, listeners get closed and finished events, and the fields are then cleared.
 */
package org.branero.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioDataJoint extends Thread {

  private static final int defaultBufferSize = 4096;

  private Collection<AudioDataJointListener> listeners;
  /**
   * Non-null only in multi-member mode; run uses it to choose its loop, while reader and writer
   * serve the single-pair mode.
   */
  private Map<AudioDataReader, AudioDataWriter> members;
  private AudioDataReader reader;
  private AudioDataWriter writer;
  /**
   * Shared by every member and handed to listeners on each update, so its contents change with
   * each read.
   */
  private int[] buffer;

  public AudioDataJoint(AudioDataReader reader, AudioDataWriter writer) {
    this(reader, writer, defaultBufferSize);
  }

  public AudioDataJoint(AudioDataReader reader, AudioDataWriter writer, int bufferSize) {
    this.reader = reader;
    this.writer = writer;
    // Values of zero or less, and Integer.MAX_VALUE, fall back to 4096 samples.
    if ((bufferSize <= 0) || (bufferSize >= Integer.MAX_VALUE)) {
      bufferSize = defaultBufferSize;
    }
    this.buffer = new int[bufferSize];
  }

  public AudioDataJoint(Map<AudioDataReader, AudioDataWriter> members) {
    this(members, defaultBufferSize);
  }

  public AudioDataJoint(Map<AudioDataReader, AudioDataWriter> members, int bufferSize) {
    if (members.isEmpty()) {
      throw new IllegalArgumentException("Members must no be empty.");
    }
    if (members.size() == 1) {
      Map.Entry<AudioDataReader, AudioDataWriter> entry = members.entrySet().iterator().next();
      this.reader = entry.getKey();
      this.writer = entry.getValue();
    } else {
      // Copied into a LinkedHashMap so members are served in the caller's iteration order and
      // removals in run leave the caller's map alone.
      this.members = new LinkedHashMap<>(members);
    }
    if ((bufferSize <= 0) || (bufferSize >= Integer.MAX_VALUE)) {
      bufferSize = defaultBufferSize;
    }
    this.buffer = new int[bufferSize];
  }


  public void run() {
    setName(getClass().getSimpleName());

    fireStarted();

    if (members == null) {
      try {
        int len;
        while ((len = reader.read(buffer)) != -1) {
          writer.write(buffer, 0, len);
          fireUpdate(reader, writer, buffer, len);
        }
      } catch (IOException e) {
        // An IOException while pumping ends the thread with an unchecked exception; the finally
        // blocks still close both ends and fire the events.
        throw new RuntimeException(e);
      } finally {
        try {
          // The writer is closed before the reader. Nested finally blocks make sure a failed close
          // of one still attempts the other and still fires the closed and finished events.
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          } finally {
            fireClosed(reader);
            fireClosed(writer);
            fireFinished();
            reader = null;
            writer = null;
            buffer = null;
          }
        }
      }
    } else {
      try {
        while (!members.isEmpty()) {

          Map<AudioDataReader, AudioDataWriter> finishedMembers = new LinkedHashMap<>();

          // Each pass gives every member one read. Exhausted members are only collected here,
          // because removing from members while iterating its entry set would throw
          // ConcurrentModificationException.
          for (Map.Entry<AudioDataReader, AudioDataWriter> entry : members.entrySet()) {
            AudioDataReader reader = entry.getKey();
            AudioDataWriter writer = entry.getValue();
            int len = reader.read(buffer);
            if (len == -1) {
              finishedMembers.put(reader, writer);
            } else {
              writer.write(buffer, 0, len);
            }
            // Fired for exhausted members too, with len -1 and no write.
            fireUpdate(reader, writer, buffer, len);
          }

          for (Map.Entry<AudioDataReader, AudioDataWriter> entry : finishedMembers.entrySet()) {
            AudioDataReader reader = entry.getKey();
            AudioDataWriter writer = entry.getValue();
            // Removed before closing, so closeAll later sees only members still open when the loop
            // stopped, which is none after a normal finish.
            members.remove(reader);
            try {
              reader.close();
            } catch (IOException e) {
              e.printStackTrace();
            } finally {
              fireClosed(reader);
            }
            try {
              writer.close();
            } catch (IOException e) {
              e.printStackTrace();
            } finally {
              fireClosed(writer);
            }
          }
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        try {
          // After an IOException, members still in the map are closed here; fireFinished runs even
          // if closeAll throws.
          closeAll();
        } finally {
          fireFinished();
          members = null;
          buffer = null;
        }
      }
    }
  }

  /**
   * Closes every remaining reader and writer and fires a closed event for each, whether or not the
   * close failed. It then reports all failures together in one RuntimeException, keyed by the
   * failing object.
   */
  private void closeAll() {
    Map<Object, IOException> broken = new LinkedHashMap<>();
    for (Map.Entry<AudioDataReader, AudioDataWriter> entry : members.entrySet()) {
      AudioDataReader reader = entry.getKey();
      try {
        reader.close();
      } catch (IOException e) {
        broken.put(reader, e);
      } finally {
        fireClosed(reader);
      }
      AudioDataWriter writer = entry.getValue();
      try {
        writer.close();
      } catch (IOException e) {
        broken.put(writer, e);
      } finally {
        fireClosed(writer);
      }
    }
    if (!broken.isEmpty()) {
      // FIXME create own exception
      throw new RuntimeException("One or more Errors occured while closing the AudioDataReaders and AudioDataWriters: " + broken);
    }
  }




  public void addAudioDataJointListener(AudioDataJointListener listener) {
    // The list is created lazily and set back to null when the last listener is removed, so each
    // fire method can skip its work with one null check.
    if (listeners == null) {
      listeners = new ArrayList<AudioDataJointListener>();
    }
    listeners.add(listener);
  }

  public void removeAudioDataJointListener(AudioDataJointListener listener) {
    if (listeners == null) {
      return;
    }
    listeners.remove(listener);
    if (listeners.isEmpty()) {
      listeners = null;
    }
  }

  protected void fireStarted() {
    if (listeners == null) {
      return;
    }
    // Iterating a copy lets a listener add or remove listeners during the callback without
    // disturbing this loop.
    for (AudioDataJointListener listener : new ArrayList<AudioDataJointListener>(listeners)) {
      listener.audioDataJointStarted();
    }
  }

  protected void fireUpdate(AudioDataReader reader, AudioDataWriter writer, int[] buffer, int len) {
    if (listeners == null) {
      return;
    }
    for (AudioDataJointListener listener : new ArrayList<AudioDataJointListener>(listeners)) {
      listener.audioDataJointUpdate(reader, writer, buffer, len);
    }
  }

  protected void fireClosed(AudioDataReader reader) {
    if (listeners == null) {
      return;
    }
    for (AudioDataJointListener listener : new ArrayList<AudioDataJointListener>(listeners)) {
      listener.audioDataReaderClosed(reader);
    }
  }

  protected void fireClosed(AudioDataWriter writer) {
    if (listeners == null) {
      return;
    }
    for (AudioDataJointListener listener : new ArrayList<AudioDataJointListener>(listeners)) {
      listener.audioDataWriterClosed(writer);
    }
  }

  protected void fireFinished() {
    if (listeners == null) {
      return;
    }
    for (AudioDataJointListener listener : new ArrayList<AudioDataJointListener>(listeners)) {
      listener.audioDataJointFinished(this);
    }
  }

}
