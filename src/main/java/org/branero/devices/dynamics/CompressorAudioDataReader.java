package org.branero.devices.dynamics;

import java.io.IOException;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;

/**
 * Compresses interleaved stereo int samples. The per-frame gain factor is driven by the envelope
 * that the wrapped EnvelopeAudioDataReader computes for the same block.
 */
public class CompressorAudioDataReader implements AudioDataReaderChainLink {

  private final EnvelopeAudioDataReader reader;
  private final float sampleMaximum;
  private final float sampleRate;
  private float threshold;
  private float ratio = 1;
  private float makeUpGain;
  private float attack;
  private float release;
  private float hold;
  private boolean linked = true;
  private boolean leftDisabled;
  private boolean rightDisabled;
  private int absoluteThresholdSample;
  private float makeUpGainFactor = 1f;
  private int holdSamples;
  private int leftPassedHoldSamples;
  private int rightPassedHoldSamples;
  private int linkedPassedHoldSamples;

  // the factor to compress the gain. compressionFactor == 1 means no compression,
  // == 0 compress completely
  private float compressionFactor = 1;
  private float leftOpCompressionFactor = 1;
  private float rightOpCompressionFactor = 1;
  private float linkedOpCompressionFactor = 1;
  private float opCompressionFactorDecrement;
  private float opCompressionFactorIncrement;
  private int attackSamples;
  private int releaseSamples;

  private float leftGainReduction;
  private float rightGainReduction;

  public CompressorAudioDataReader(EnvelopeAudioDataReader reader, int sampleSize,
                                   float sampleRate) {
    this.reader = reader;
    // Positive full scale for signed samples: 16-bit gives 2^15 = 32768.
    sampleMaximum = (float) Math.pow(2, sampleSize - 1);
    this.sampleRate = sampleRate;
  }

  /**
   * Recomputes every value derived from threshold, ratio, attack and release. Each of those
   * setters calls it, so the derived values never go stale.
   */
  private void init() {
    // calculate the absolute threshold sample from the given threshold in dBFs
    float thresholdExponent = threshold / 20f;
    float thresholdFactor = (float) Math.pow(10f, thresholdExponent);
    // The dBFS threshold becomes a sample magnitude. For example, -6 dB gives 10^-0.3 ≈ 0.501, and
    // 0.501 * 32768 gives 16422 for 16-bit.
    absoluteThresholdSample = (int) (thresholdFactor * sampleMaximum);

    // calculate the factor, how much to compress the audio data
    float compressionLevel = threshold + (threshold / -ratio);
    float compressionExponent = compressionLevel / 20f;
    compressionFactor = (float) Math.pow(10f, compressionExponent);

    // the compression attack factor decrements the operative compression factor per frame
    // until it reached the fixed one.
    float attackSamplesAsFloat = (attack * sampleRate / 1000f);
    if (attackSamplesAsFloat == 0) {
      opCompressionFactorDecrement = 1 - compressionFactor; // the compression reaches its highest level immediately
    } else {
      // Per-frame step from 1 toward compressionFactor. Attack 20 ms at 44100 Hz is 882 frames;
      // with a factor of 0.178 the step is about 0.0009.
      opCompressionFactorDecrement = (1 - compressionFactor) / attackSamplesAsFloat;
    }
    // Truncated only for the getter; the step above uses the unrounded value.
    attackSamples = (int) attackSamplesAsFloat;
    // the compression release factor increments the compression factor per frame
    // until it reached the factor 1, which means that the compression has been released completely.
    float releaseSamplesAsFloat = (release * sampleRate / 1000f);
    if (releaseSamplesAsFloat == 0) {
      opCompressionFactorIncrement = 1 - compressionFactor; // the compression is immediately released
    } else {
      // Per-frame step back toward 1, applied only after the hold time has run out.
      opCompressionFactorIncrement = (1 - compressionFactor) / releaseSamplesAsFloat;
    }
    releaseSamples = (int) releaseSamplesAsFloat;
  }

  /**
   * @see AudioDataReaderChainLink#read(int[]).
   */
  @Override
  public int read(int[] data) throws IOException {
    int len = reader.read(data);
    int[] envelope = reader.getEnvelope();
    // Data is interleaved: even indices are left, odd are right. The envelope array is indexed the
    // same way.
    for (int l = 0, r = 1, n = data.length; l < n; l += 2, r += 2) {
      // Linked mode keeps one shared factor. It compresses when either channel's envelope exceeds
      // the threshold, so both channels get the same gain.
      if (linked) {
        int leftEnvelopeValue = envelope[l];
        int rightEnvelopeValue = envelope[r];

        boolean thresholdPassed = leftEnvelopeValue > absoluteThresholdSample
                                  || rightEnvelopeValue > absoluteThresholdSample;

        if (thresholdPassed) {
          // Stepping stops at compressionFactor; the last step does not go below it.
          if (linkedOpCompressionFactor > compressionFactor) {
            linkedOpCompressionFactor = Math.max(linkedOpCompressionFactor - opCompressionFactorDecrement, compressionFactor);
          }
          // reset hold sample counter if threshold passed
          linkedPassedHoldSamples = 0;
        } else {
          // Release is delayed until the envelope has stayed at or below the threshold for
          // holdSamples frames. Any frame above the threshold restarts the count.
          if (linkedPassedHoldSamples < holdSamples) {
            linkedPassedHoldSamples++;
          } else {
            if (linkedOpCompressionFactor < 1) {
              linkedOpCompressionFactor += opCompressionFactorIncrement;
              // limit compression factor to 1
              if (linkedOpCompressionFactor > 1) {
                linkedOpCompressionFactor = 1;
              }
            }
          }
        }
      }
      { // process left data
        // A disabled channel passes through unchanged, and its own factor and hold counter are
        // left as they were.
        if (!leftDisabled) {
          if (linked) {
            // Copied each frame so that, after unlinking, this channel continues from the shared
            // factor instead of jumping.
            leftOpCompressionFactor = linkedOpCompressionFactor;
          } else {
            int envelopeValue = envelope[l];
            boolean thresholdPassed = envelopeValue > absoluteThresholdSample;
            if (thresholdPassed) {
              if (leftOpCompressionFactor > compressionFactor) {
                leftOpCompressionFactor = Math.max(leftOpCompressionFactor - opCompressionFactorDecrement, compressionFactor);
              }
              // reset hold sample counter if threshold passed
              leftPassedHoldSamples = 0;
            } else {
              if (leftPassedHoldSamples < holdSamples) {
                leftPassedHoldSamples++;
              } else {
                if (leftOpCompressionFactor < 1) {
                  leftOpCompressionFactor += opCompressionFactorIncrement;
                  // limit compression factor to 1
                  if (leftOpCompressionFactor > 1) {
                    leftOpCompressionFactor = 1;
                  }
                }
              }
            }
          }

          int sample = data[l];
          // Gain is applied to the magnitude and the sign is restored afterwards. The int cast
          // truncates toward zero.
          float absoluteSample = Math.abs(sample);
          float absoluteResult = absoluteSample * leftOpCompressionFactor * makeUpGainFactor;
          float result = sample < 0 ? -absoluteResult : absoluteResult;
          data[l] = (int) result;
          // Measured in sample units and kept only for the last frame of the block. It goes
          // negative when make-up gain outweighs the compression.
          leftGainReduction = absoluteSample - absoluteResult;
        }
      }
      { // process right data
        if (!rightDisabled) {
          if (linked) {
            rightOpCompressionFactor = linkedOpCompressionFactor;
          } else {
            int envelopeValue = envelope[r];
            boolean thresholdPassed = envelopeValue > absoluteThresholdSample;
            if (thresholdPassed) {
              if (rightOpCompressionFactor > compressionFactor) {
                rightOpCompressionFactor = Math.max(rightOpCompressionFactor - opCompressionFactorDecrement, compressionFactor);
              }
              // reset hold sample counter if threshold passed
              rightPassedHoldSamples = 0;
            } else {
              if (rightPassedHoldSamples < holdSamples) {
                rightPassedHoldSamples++;
              } else {
                if (rightOpCompressionFactor < 1) {
                  rightOpCompressionFactor += opCompressionFactorIncrement;
                  // limit compression factor to 1
                  if (rightOpCompressionFactor > 1) {
                    rightOpCompressionFactor = 1;
                  }
                }
              }
            }
          }

          int sample = data[r];
          float absoluteSample = Math.abs(sample);
          float absoluteResult = absoluteSample * rightOpCompressionFactor * makeUpGainFactor;
          float result = sample < 0 ? -absoluteResult : absoluteResult;
          data[r] = (int) result;
          rightGainReduction = absoluteSample - absoluteResult;
        }
      }
    }

    return len;
  }

  /**
   * @see AudioDataReaderChainLink#close().
   */
  @Override
  public void close() throws IOException {
    reader.close();
  }

  /**
   * @see AudioDataReaderChainLink#stop().
   */
  @Override
  public void stop() {
    if (reader != null) {
      reader.stop();
    }
  }

  /**
   * @see AudioDataReaderChainLink#seek(long framePosition)
   */
  @Override
  public void seek(long framePosition) throws IOException {
    reader.seek(framePosition);
  }

  /**
   * @see AudioDataReaderChainLink#setSource(AudioDataReader)
   */
  @Override
  public void setSource(AudioDataReader source) {
    reader.setSource(source);
  }

  /**
   * @see AudioDataReaderChainLink#getSource()
   */
  @Override
  public AudioDataReader getSource() {
    // Returns the envelope reader, not the upstream source passed to setSource.
    return reader;
  }

  /**
   * @return the threshold
   */
  public float getThreshold() {
    return threshold;
  }

  /**
   * @param threshold the threshold to set
   */
  public void setThreshold(float threshold) {
    // Thresholds above 0 dBFS are clamped to 0.
    if (threshold > 0) {
      threshold = 0;
    }
    this.threshold = threshold;
    init();
  }

  /**
   * @return the ratio
   */
  public float getRatio() {
    return ratio;
  }

  /**
   * @param ratio the ratio to set
   */
  public void setRatio(float ratio) {
    // Ratios below 1 are clamped to 1. This also keeps the division by -ratio in init away from
    // zero.
    if (ratio < 1) {
      ratio = 1;
    }
    this.ratio = ratio;
    init();
  }

  /**
   * @return the makeUpGain
   */
  public float getMakeUpGain() {
    return makeUpGain;
  }

  /**
   * @param makeUpGain the makeUpGain to set
   */
  public void setMakeUpGain(float makeUpGain) {
    if (makeUpGain < 0) {
      makeUpGain = 0;
    }
    this.makeUpGain = makeUpGain;
    // Make-up gain in dB becomes a linear factor; 6 dB gives about 1.995. It is independent of
    // init.
    float exp = makeUpGain / 20f;
    makeUpGainFactor = (float) Math.pow(10f, exp);
  }

  /**
   * @return the attack
   */
  public float getAttack() {
    return attack;
  }

  /**
   * @param attack the attack to set
   */
  public void setAttack(float attack) {
    if (attack < 0) {
      attack = 0f;
    }
    this.attack = attack;
    init();
  }

  /**
   * @return the release
   */
  public float getRelease() {
    return release;
  }

  /**
   * @param release the release to set
   */
  public void setRelease(float release) {
    if (release < 0) {
      release = 0f;
    }
    this.release = release;
    init();
  }

  /**
   * @return the hold
   */
  public float getHold() {
    return hold;
  }

  /**
   * @param hold the hold to set, negative values are treated as 0
   */
  public void setHold(float hold) {
    if (hold < 0) {
      hold = 0;
    }
    this.hold = hold;
    // Milliseconds become frames using the constructor's sample rate; 100 ms at 44100 Hz gives
    // 4410 frames.
    float samples = hold * sampleRate / 1000;
    holdSamples = (int) samples;
  }

  public float getLeftGainReduction() {
    return leftGainReduction;
  }

  public float getRightGainReduction() {
    return rightGainReduction;
  }

  public float getSampleMaximum() {
    return sampleMaximum;
  }

  public float getSampleRate() {
    return sampleRate;
  }

  public int getAbsThresholdSample() {
    return absoluteThresholdSample;
  }

  public float getMakeUpGainFactor() {
    return makeUpGainFactor;
  }

  public int getAttackSamples() {
    return attackSamples;
  }

  public int getReleaseSamples() {
    return releaseSamples;
  }

  public boolean isLeftDisabled() {
    return leftDisabled;
  }

  public void setLeftDisabled(boolean disableLeft) {
    this.leftDisabled = disableLeft;
  }

  public boolean isRightDisabled() {
    return rightDisabled;
  }

  public void setRightDisabled(boolean disableRight) {
    this.rightDisabled = disableRight;
  }

  public boolean isLinked() {
    return linked;
  }

  public void setLinked(boolean linked) {
    this.linked = linked;
  }

  public float getCompressionFactor() {
    return compressionFactor;
  }

  /**
   * @return the envelope reader
   */
  public EnvelopeAudioDataReader getReader() {
    return reader;
  }

}
