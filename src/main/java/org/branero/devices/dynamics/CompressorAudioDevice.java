/*
 * Exposes a stereo compressor as a chainable device. Its settings are held as annotated property
 * fields. Creating a chain link wraps the upstream source in an envelope reader, then in a
 * compressor reader configured from those fields. Each setter stores the new value and, once a
 * reader exists, forwards it so the running compressor picks it up immediately. The fields keep
 * the raw values; clamping (threshold above 0, ratio below 1, negative times or gain) happens only
 * inside the reader.
 */
package org.branero.devices.dynamics;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.FrameObserver;
import org.branero.model.AbstractChainableAudioDevice;
import org.branero.model.AudioDeviceProperty;
import org.branero.model.UserInterfaceContext;
import org.branero.ui.gui.GenericUserInterfaceContext;

/**
 * The implementation of a simple compressor audio device.
 * 
 */
public class CompressorAudioDevice extends AbstractChainableAudioDevice {

  private static final long serialVersionUID = 1L;

  /**
   * Threshold in dBFS; the reader turns it into an absolute sample level from the sample size,
   * e.g. -20 dB at 16 bits gives 0.1 × 32768 = 3276.
   */
  @AudioDeviceProperty(name = "Threshold", max = 0f, min = -40f, unit = "dB", symbol='\u21b1')
  private float threshold = 0.0f;

  /**
   * With ratio 1 the reader's compression level is t + t/-1 = 0, so its factor is 10^0 = 1 and
   * audio passes unchanged whatever the threshold.
   */
  @AudioDeviceProperty(name = "Ratio", max = 20f, min = 1f, unit = ":1", symbol='\u2044')
  private float ratio = 1f;

  @AudioDeviceProperty(name = "MakeUpGain", max = 30f, min = 0f, unit = "dB", symbol='\u21c8')
  private float makeUpGain = 0f;

  @AudioDeviceProperty(name = "Attack", max = 250f, min = 0f, unit = "ms", symbol='\u2920')
  private float attack = 20f;

  @AudioDeviceProperty(name = "Hold", max = 5000f, min = 0f, unit = "ms", symbol='\u2945')
  private float hold = 0f;

  @AudioDeviceProperty(name = "Release", max = 2500, min = 0f, unit = "ms", symbol='\u291e')
  private float release = 500f;
  
  @AudioDeviceProperty(name = "Linked", symbol='\u26AF', falseSymbol = '\u26AE')
  private boolean linked = true;
  
  @AudioDeviceProperty(name = "Envelope", symbol = '\u2709')
  private EnvelopeAudioDataReader.EnvelopeDetectionType envelopeDetectionType = EnvelopeAudioDataReader.EnvelopeDetectionType.RealLookAhead;
  
  /**
   * Transient, so it is null after construction and after deserialization; setters then only store
   * values until a new chain link is built.
   */
  private transient CompressorAudioDataReader reader;
  
  /**
   * @see org.branero.model.AbstractChainableAudioDevice#createAudioDataReaderChainLink(AudioDataReader, float, int, FrameObserver)
   */
  @Override
  public AudioDataReaderChainLink createAudioDataReaderChainLink(AudioDataReader source, float frameRate, int sampleSizeInBits, FrameObserver frameObserver) {
    // The envelope reader sits between the source and the compressor, which reads its envelope
    // array to decide when the threshold is passed.
    EnvelopeAudioDataReader envelopeReader = new EnvelopeAudioDataReader(source);
    envelopeReader.setEnvelopeDetectionType(envelopeDetectionType);
    // Every following setter that triggers the reader's init recomputes from all current fields,
    // so the order of these calls does not change the final state.
    reader = new CompressorAudioDataReader(envelopeReader, sampleSizeInBits, frameRate);
    reader.setThreshold(threshold);
    reader.setRatio(ratio);
    reader.setMakeUpGain(makeUpGain);
    reader.setAttack(attack);
    reader.setHold(hold);
    reader.setRelease(release);
    reader.setLinked(linked);
    return reader;
  }

  /**
   * @param threshold the threshold to set
   */
  public void setThreshold(float threshold) {
    this.threshold = threshold;
    if(reader != null) {
      reader.setThreshold(threshold);
    }
  }

  /**
   * @param ratio the ratio to set
   */
  public void setRatio(float ratio) {
    this.ratio = ratio;
    if(reader != null) {
      reader.setRatio(ratio);
    }
  }

  /**
   * @param gain the make up gain to set
   */
  public void setMakeUpGain(float gain) {
    this.makeUpGain = gain;
    if(reader != null) {
      reader.setMakeUpGain(gain);
    }
  }

  /**
   * @param attack the attack to set
   */
  public void setAttack(float attack) {
    this.attack = attack;
    if(reader != null) {
      reader.setAttack(attack);
    }
  }

  /**
   * @param release the release to set
   */
  public void setRelease(float release) {
    this.release = release;
    if(reader != null) {
      reader.setRelease(release);
    }
  }

  /**
   * @param hold the hold to set
   */
  public void setHold(float hold) {
    this.hold = hold;
    if(reader != null) {
      reader.setHold(hold);
    }
  }

  /**
   * @param type the envelope detection type to set
   */
  public void setEnvelopeDetectionType(EnvelopeAudioDataReader.EnvelopeDetectionType type) {
    this.envelopeDetectionType = type;
    if(reader != null) {
      // The detection type lives on the wrapped envelope reader, not on the compressor reader
      // itself.
      reader.getReader().setEnvelopeDetectionType(type);
    }
  }
  
  /**
   * @param linked should the left and right channel be processed in a linked fashion
   */
  public void setLinked(boolean linked) {
    // Switching mode does not reset the per-channel operative factors: unlinked channels continue
    // from the value last copied from the linked factor, and relinking resumes the linked factor
    // where it stopped.
    this.linked = linked;
    if(reader != null) {
      reader.setLinked(linked);
    }
  }
    
  @Override
  public String getName() {
    return "Compressor";
  }

  @Override
  protected UserInterfaceContext<CompressorAudioDevice> createUserInterfaceContext() {
    return new GenericUserInterfaceContext<>();
  }

}
