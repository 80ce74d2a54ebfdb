package org.branero.model;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.branero.io.AudioDataUtil;
import org.branero.io.AudioIOException;
import org.branero.io.LineAudioDataReader;
import org.branero.io.LineAudioDataWriter;

/**
 * Holder for properties which depend on the audio mixers in the JVM.
 */
public class AudioMixer implements Serializable
{
	/**
	 * Stored settings are read back by getInstance. If they cannot be read, getInstance prints the
	 * error and falls back to defaults, so incompatible class changes silently reset the user's
	 * settings.
	 */
	private static final long serialVersionUID = 1L;
	
	private static final String PROPS_FILE = "mixer.properties";
	
	/**
	 * Only assigned inside the synchronized getInstance, so concurrent first calls create a single
	 * instance.
	 */
	private static AudioMixer instance;
	
	//Hardware mixers for playback and capture.
    private String selectedPlaybackMixerName;
    private String selectedCaptureMixerName;
    
    //User must fill in latency manually.
    private int systemLatencyInFrames = 900;

    //Number of samples to be played before starting the output line.
    private int playbackBufferSizeInSamples = 2048;
    private int captureBufferSizeInSamples = 2048;
    
    //Whether playback and capture lines are opened once on startup to warm them up.
    private boolean linePreinitialization = true;
   
    private boolean automaticMixerDetection = true;
    
    //Transient fields are automatically detected.
    private transient HardwareMixer detectedPlaybackMixer;
    /**
     * Transient, so these are null after reading stored settings. The getters re-run detection
     * lazily when they find null.
     */
    private transient HardwareMixer detectedCaptureMixer;

    /**
     * Not transient, so it is persisted. It defaults to 0 until set.
     */
    private long playbackLineLatencyInFrames;

	AudioMixer()
	{
	}

	/**
	 * init runs whether the instance was read from the store or newly created, so mixer detection
	 * and line warm-up happen on every first call in a JVM.
	 */
	public static synchronized AudioMixer getInstance()
	{
		if (instance == null)
		{
			try
			{
				instance = (AudioMixer) ObjectStore.read(PROPS_FILE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (instance == null)
			{
				instance = new AudioMixer();
			}
			instance.init();
		}
		return instance;
	}
	

	/**
	 * Failures here are swallowed. A failed detection leaves the detected mixers null, so the next
	 * getPlaybackMixer or getCaptureMixer call detects again and throws if it still fails.
	 */
	private void init()
	{
		if (automaticMixerDetection)
		{
			try
			{
				detectMixers();
			}
			catch (AudioIOException e)
			{
				//We catch the exception here and resolve it on use.
			}
		}
		if (linePreinitialization)
		{
			try
			{
				// Catches Throwable, so even an Error during warm-up does not stop getInstance
				// from returning.
				initLine();
			}
			catch (Throwable t)
			{
				//We catch the error here and resolve it on use.
			}
		}
	}

	//Opens playback and capture lines and pushes some silence through them.
	private void initLine() throws LineUnavailableException, AudioIOException
	{
		// 16384 bytes per round, over 10 rounds.
		int len = 8192 * 2;
		AudioFormat format = AudioDataUtil.createCDAudioFormat();
		SourceDataLine sourceDataLine = AudioSystem.getSourceDataLine(format, getPlaybackMixer().getMixerInfo());
		TargetDataLine targetDataLine = AudioSystem.getTargetDataLine(format, getCaptureMixer().getMixerInfo());
		try
		{
			sourceDataLine.open();
			targetDataLine.open();
			sourceDataLine.start();
			targetDataLine.start();
			byte[] outbuf = new byte[len];
			byte[] inbuf = new byte[len];
			// Writing and reading in lockstep keeps the capture buffer drained while the playback
			// buffer fills.
			for (int i = 0; i < 10; i++)
			{
				sourceDataLine.write(outbuf, 0, len);
				targetDataLine.read(inbuf, 0, len);
			}
			// Drain before stop so the queued silence is actually played rather than discarded.
			sourceDataLine.drain();
			sourceDataLine.stop();
			targetDataLine.stop();
		}
		finally
		{
			// Closed also when opening or warm-up fails, so neither line stays held.
			sourceDataLine.close();
			targetDataLine.close();
		}
	}
	
	public void store()
	{
		try
		{
			ObjectStore.storeInSettingsDirectory(this, PROPS_FILE);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return The mixer for playback.
	 * @throws AudioIOException In case automatic mixer detection is enabled but the playback
	 * mixer cannot be detected automatically.
	 */
	public HardwareMixer getPlaybackMixer() throws AudioIOException
    {
		// With automatic detection, this either returns a non-null mixer or throws, because
		// detectMixers sets both fields or throws. With manual selection, a null name yields the
		// Java default mixer.
		if (automaticMixerDetection)
    	{
			if (detectedPlaybackMixer == null)
			{
				detectMixers();
			}
			return detectedPlaybackMixer;
    	}
		else
        {
			return getMixerByName(selectedPlaybackMixerName);
        }
    }
	
	/**
	 * @return The mixer for capture.
	 * @throws AudioIOException In case automatic mixer detection is enabled but the capture
	 * mixer cannot be detected automatically.
	 */
    public HardwareMixer getCaptureMixer() throws AudioIOException
    {
    	if (automaticMixerDetection)
    	{
    		if (detectedCaptureMixer == null)
    		{
    			detectMixers();
    		}
    		return detectedCaptureMixer;
    	}
    	else
        {
    		return getMixerByName(selectedCaptureMixerName);
        }
    }
    
	/**
	 * A null name maps to the Java default mixer. An unknown name throws. The search runs over a
	 * HashSet, so if two mixers share a name, which one is returned is unspecified.
	 */
	public static HardwareMixer getMixerByName(String name) throws AudioIOException
	{
		if (name == null)
		{
			return getDefaultHardwareMixer();
		}
		Collection<HardwareMixer> mixerInfo = getAvailableMixers();
		for (HardwareMixer mixer : mixerInfo)
		{
			if (name.equals(mixer.getName()))
			{
				return mixer;
			}
		}
		throw new AudioIOException("Audio Mixer '" + name + "' is not available.");
	}

	private static HardwareMixer getDefaultHardwareMixer()
	{
		// AudioSystem.getMixer(null) returns Java's default mixer.
		Mixer defaultMixer = AudioSystem.getMixer(null);
		return new HardwareMixer(defaultMixer.getMixerInfo());
	}
	
	private static Collection<HardwareMixer> getAvailableMixers()
	{
		// HashSet, so mixers offering both line types are not listed twice, and the AudioSystem
		// order is lost.
		Collection<HardwareMixer> ret = new HashSet<HardwareMixer>();
		ret.addAll(getAvailablePlaybackMixers());
		ret.addAll(getAvailableCaptureMixers());
		return ret;
	}

	/**
	 * @return Collection of available hardware mixers that offer source lines.
	 */
	public static Collection<HardwareMixer> getAvailablePlaybackMixers()
	{
		// LinkedHashSet keeps the order reported by AudioSystem.
		Collection<HardwareMixer> ret = new LinkedHashSet<HardwareMixer>();
		Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
		for (Mixer.Info info : mixerInfos)
		{
			Mixer mixer = AudioSystem.getMixer(info);
			if (mixer.getSourceLineInfo().length > 0)
			{
				ret.add(new HardwareMixer(info));
			}
		}
		return ret;
	}

	/**
	 * @return Collection of available hardware mixers that offer target lines.
	 */
	public static Collection<HardwareMixer> getAvailableCaptureMixers()
	{
		Collection<HardwareMixer> ret = new LinkedHashSet<HardwareMixer>();
		Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
		for (Mixer.Info info : mixerInfos)
		{
			Mixer mixer = AudioSystem.getMixer(info);
			if (mixer.getTargetLineInfo().length > 0)
			{
				ret.add(new HardwareMixer(info));
			}
		}
		return ret;
	}

	/**
	 * Detects audio mixers that work for Java Sound: First tries a mixer whose name starts
	 * with "default", then the default mixer of Java, then all other available hardware mixers.
	 * 
	 * @throws AudioIOException If no suitable mixers are found.
	 */
	public void detectMixers() throws AudioIOException
	{
		// We test the first mixer named "default" first, even though it
		// may not offer capture capabilities:
		Collection<Mixer.Info> orderedMixerInfos = new LinkedHashSet<Mixer.Info>();
		// Preference order: the first mixer whose name starts with "default", then null (Java's
		// default mixer), then every mixer. The LinkedHashSet drops the later duplicate of the
		// "default" entry, so it keeps its first position.
		Mixer.Info[] allMixerInfos = AudioSystem.getMixerInfo();
		for (Mixer.Info info : allMixerInfos)
		{
			if (info.getName().startsWith("default"))
			{
				orderedMixerInfos.add(info);
				break;
			}
		}
		// We also try the logical default mixer of Java, and then all other mixers:
		orderedMixerInfos.add(null);
		orderedMixerInfos.addAll(Arrays.asList(allMixerInfos));
		// Now try each combination of playback/capture mixer.
		for (Mixer.Info playbackMixerInfo : orderedMixerInfos)
		{
			for (Mixer.Info captureMixerInfo : orderedMixerInfos)
			{
				if (testMixerCombination(playbackMixerInfo, captureMixerInfo))
				{
					// null stands for Java's default mixer and is resolved to that mixer's
					// concrete info.
					if (playbackMixerInfo == null)
					{
						detectedPlaybackMixer = getDefaultHardwareMixer();
					}
					else
					{
						detectedPlaybackMixer = new HardwareMixer(playbackMixerInfo);
					}
					if (captureMixerInfo == null)
					{
						detectedCaptureMixer = getDefaultHardwareMixer();
					}
					else
					{
						detectedCaptureMixer = new HardwareMixer(captureMixerInfo);
					}
					return;
				}
			}
		}
		// When no pair works now, mixers from an earlier successful detection are kept instead of
		// throwing.
		if (this.detectedPlaybackMixer != null && this.detectedCaptureMixer != null)
		{
			return;
		}
		throw new AudioIOException("The hardware mixer for playback and capture can not be detected automatically.");
	}

	/**
	 * 
	 * @param playbackMixer The playback mixer.
	 * @param captureMixer The capture mixer.
	 * @return True in case both mixers work as expected for Java Sound together for playback and capture.
	 */
	public static boolean testMixerCombination(HardwareMixer playbackMixer, HardwareMixer captureMixer)
	{
		// A null mixer means Java's default mixer.
		Mixer.Info playbackMixerInfo = playbackMixer == null ? null : playbackMixer.getMixerInfo();
		Mixer.Info captureMixerInfo = captureMixer == null ? null : captureMixer.getMixerInfo();
		return testMixerCombination(playbackMixerInfo, captureMixerInfo);
	}

	/**
	 * Returns false on any Throwable. A capture failure is caught separately so the source line is
	 * still drained and closed.
	 */
	private static boolean testMixerCombination(Mixer.Info playbackMixerInfo, Mixer.Info captureMixerInfo)
	{
		AudioFormat format = AudioDataUtil.createCDAudioFormat();
		boolean ret = true;
		try
		{
			Mixer mixer = AudioSystem.getMixer(playbackMixerInfo);
			Mixer.Info mixerInfo = mixer.getMixerInfo();
			// Note: We have to obtain the SourceDataLine this way, in order to obtain it from the selected mixer:
			SourceDataLine sourceLine = AudioSystem.getSourceDataLine(format, mixerInfo);
			try
			{
				sourceLine.open(format);
				sourceLine.start();
				// 4096 zero bytes, so only silence is played.
				byte[] testBytes = new byte[4096];
				sourceLine.write(testBytes, 0, testBytes.length);
				try
				{
					// The target line is only here to test the mixer, in order to ensure that the
					// audio card is indeed full duplex.
					TargetDataLine targetLine = AudioSystem.getTargetDataLine(format, AudioSystem.getMixer(captureMixerInfo).getMixerInfo());
					try
					{
						targetLine.open(format);
						targetLine.start();
						// Wait until the target line delivers data, giving up after a timeout.
						long startTime = System.currentTimeMillis();
						// Polls every 100 ms and gives up after roughly 3 seconds without capture
						// data.
						while (targetLine.available() <= 0)
						{
							if (System.currentTimeMillis() - startTime > 3000)
							{
								throw new LineUnavailableException("Timeout while trying to read from line " + targetLine.getLineInfo());
							}
							Thread.sleep(100);
						}
						// Two capture-to-playback round trips confirm both lines run at the same
						// time (full duplex).
						targetLine.read(testBytes, 0, testBytes.length);
						sourceLine.write(testBytes, 0, testBytes.length);
						targetLine.read(testBytes, 0, testBytes.length);
						sourceLine.write(testBytes, 0, testBytes.length);
						targetLine.stop();
					}
					finally
					{
						// Runs on every exit path, so the lines are never left open after a failed
						// test.
						if (targetLine.isRunning())
						{
							targetLine.stop();
						}
						if (targetLine.isOpen())
						{
							targetLine.close();
						}
					}
				}
				catch (Throwable t)
				{
					ret = false;
				}
				sourceLine.drain();
				sourceLine.stop();
			}
			finally
			{
				if (sourceLine.isRunning())
				{
					sourceLine.stop();
				}
				if (sourceLine.isOpen())
				{
					sourceLine.close();
				}
			}
		}
		catch (Throwable t)
		{
			ret = false;
		}
		return ret;
	}
	
	/**
	 * @param selectedPlaybackMixer The hardware mixer for playback to be used in case automatic
	 * mixer detection is disabled.
	 */
	public void setSelectedPlaybackMixer(HardwareMixer selectedPlaybackMixer)
	{
		// Only the name is kept. It is resolved by name on each use and throws if that mixer has
		// since disappeared.
		this.selectedPlaybackMixerName = selectedPlaybackMixer == null ? null : selectedPlaybackMixer.getName(); 
	}
	
	/**
	 * @param selectedCaptureMixer The hardware mixer for capture to be used in case automatic
	 * mixer detection is disabled.
	 */
	public void setSelectedCaptureMixer(HardwareMixer selectedCaptureMixer)
	{
		this.selectedCaptureMixerName = selectedCaptureMixer == null ? null : selectedCaptureMixer.getName(); 
	}

	/**
	 * @return The system latency in frames.
	 */
	public int getSystemLatencyInFrames()
	{
		return systemLatencyInFrames;
	}

	/**
	 * @param systemLatencyInFrames The system latency in frames, must be manually determined and set by user.
	 */
	public void setSystemLatencyInFrames(int systemLatencyInFrames)
	{
		// No range check. The value is stored as given.
		this.systemLatencyInFrames = systemLatencyInFrames;
	}
	
	/**
	 * Creates audio format object, e.g. for Audio input/output.
	 * 
	 * @param sampleRate The sample rate in Hz (e.g. 44100).
	 * @param sampleSizeInBits The sample size in bits (e.g. 16 for CD quality).
	 * @param channels The channels (mono/stereo).
	 * @param bigEndian True if big endian, else little endian.
	 * @return The created audio format object.
	 */
	public static AudioFormat createAudioFormat(int sampleRate, int sampleSizeInBits,
			AudioChannels channels, boolean bigEndian)
	{
		// channels must not be null.
		int channelCount = channels.getChannelCount();
		// Integer division, for example 16 bits * 2 channels / 8 = 4 bytes and 24 bits * 1 / 8 =
		// 3. Sizes that are not whole bytes truncate, as in 12 bits mono giving 1.
		int frameSizeInBytes = (sampleSizeInBits * channelCount) / 8;
		// For PCM one frame holds one sample per channel, so the frame rate equals the sample
		// rate.
		int frameRate = sampleRate;
		return new AudioFormat(
				AudioFormat.Encoding.PCM_SIGNED,
				sampleRate,
				sampleSizeInBits,
				channelCount,
				frameSizeInBytes,
				frameRate,
				bigEndian);
	}

	/**
	 * Checks whether a given audio format can be used.
	 * 
	 * @param sampleRate The sample rate in Hz (e.g. 44100).
	 * @param sampleSizeInBits The sample size in bits (e.g. 16 for CD quality).
	 * @param channels The channels (mono/stereo).
	 * @param bigEndian True if big endian, else little endian.
	 */
	public void verifyAudioFormat(int sampleRate, int sampleSizeInBits,
			AudioChannels channels, boolean bigEndian)
	throws LineUnavailableException, IOException, AudioIOException
	{
		verifyAudioFormat(createAudioFormat(sampleRate, sampleSizeInBits, channels, bigEndian));
	}

	/**
	 * Checks whether a given audio format can be used.
	 * 
	 * @param format The audio format to verify.
	 */
	public synchronized void verifyAudioFormat(AudioFormat format)
	throws LineUnavailableException, IOException, AudioIOException
	{
		// Any failure propagates to the caller. The direct lines are closed before the reader and
		// writer below are created.
		SourceDataLine sourceDataLine = null;
		TargetDataLine targetDataLine = null;
		try
		{
			sourceDataLine = AudioSystem.getSourceDataLine(format, getPlaybackMixer().getMixerInfo());
			sourceDataLine.open();
			targetDataLine = AudioSystem.getTargetDataLine(format, getCaptureMixer().getMixerInfo());
			targetDataLine.open();
		}
		finally
		{
			if (sourceDataLine != null && sourceDataLine.isOpen())
			{
				sourceDataLine.close();
			}
			if (targetDataLine != null && targetDataLine.isOpen())
			{
				targetDataLine.close();
			}
		}
		LineAudioDataReader lineAudioDataReader = null;
		try
		{
			lineAudioDataReader = new LineAudioDataReader(format);
			// A 1024-sample read and write actually exercise the format, which opening the lines
			// alone does not.
			lineAudioDataReader.read(new int[1024]);
		}
		finally
		{
			if (lineAudioDataReader != null)
			{
				lineAudioDataReader.close();
			}
		}
		LineAudioDataWriter lineAudioDataWriter = null;
		try
		{
			lineAudioDataWriter = new LineAudioDataWriter(format);
			lineAudioDataWriter.write(new int[1024], 0, 1024);
		}
		finally
		{
			if (lineAudioDataWriter != null)
			{
				lineAudioDataWriter.close();
			}
		}
	}

	/**
	 * @return True in case pre-initialization is enabled.
	 */
	public boolean isLinePreinitialization()
	{
		return linePreinitialization;
	}

	/**
	 * @param preinitializeLines True in case lines should be preinitialized on application start.
	 */
	public void setLinePreinitialization(boolean preinitializeLines)
	{
		this.linePreinitialization = preinitializeLines;
	}

	/**
	 * @return True in case mixers should be detected automatically.
	 */
	public boolean isAutomaticMixerDetection()
	{
		return automaticMixerDetection;
	}

	/**
	 * @param automaticMixerDetection True in case mixers should be detected automatically.
	 */
	public void setAutomaticMixerDetection(boolean automaticMixerDetection)
	{
		this.automaticMixerDetection = automaticMixerDetection;
	}

	/**
	 * @return The automatically detected hardware mixer for playback, only in case automatic mixer detection is enabled.
	 */
	public HardwareMixer getDetectedPlaybackMixer()
	{
		return detectedPlaybackMixer;
	}

	/**
	 * @return The automatically detected hardware mixer for capture, only in case automatic mixer detection is enabled.
	 */
	public HardwareMixer getDetectedCaptureMixer()
	{
		return detectedCaptureMixer;
	}

	/**
	 * @return The buffer size in samples, before starting the speaker during playback.
	 */
	public int getPlaybackBufferSizeInSamples()
	{
		return playbackBufferSizeInSamples;
	}

	/**
	 * @param bufferSizeInSamples The buffer size in samples, before starting the speaker during playback.
	 */
	public void setPlaybackBufferSizeInSamples(int bufferSizeInSamples)
	{
		// No validation. Zero or negative values are stored unchanged.
		this.playbackBufferSizeInSamples = bufferSizeInSamples;
	}

	public int getCaptureBufferSizeInSamples()
	{
		return captureBufferSizeInSamples;
	}

	public void setCaptureBufferSizeInSamples(int captureBufferSizeInSamples)
	{
		this.captureBufferSizeInSamples = captureBufferSizeInSamples;
	}

	/**
	 * @return The duration of initial silence before a line is actually ready for use. 
	 */
	public long getPlaybackLineLatencyInFrames()
	{
		return playbackLineLatencyInFrames;
	}

	/**
	 * @param playbackLineLatencyInFrames The duration of initial silence before a line is actually ready for use. 
	 */
	public void setPlaybackLineLatencyInFrames(long playbackLineLatencyInFrames)
	{
		this.playbackLineLatencyInFrames = playbackLineLatencyInFrames;
	}

	/**
	 * @return The selected playback mixer, null if none has been selected. 
	 * @throws AudioIOException If the mixer is not available.
	 */
	public HardwareMixer getSelectedPlaybackMixer() throws AudioIOException
	{
		// null here means nothing was selected, unlike getMixerByName, which maps null to the
		// default mixer.
		if (selectedPlaybackMixerName == null)
		{
			return null;
		}
		return getMixerByName(selectedPlaybackMixerName); 
	}

	/**
	 * @return The selected capture mixer, null if none has been selected. 
	 * @throws AudioIOException If the mixer is not available.
	 */
	public HardwareMixer getSelectedCaptureMixer() throws AudioIOException
	{
		if (selectedCaptureMixerName == null)
		{
			return null;
		}
		return getMixerByName(selectedCaptureMixerName); 
	}
	
}
