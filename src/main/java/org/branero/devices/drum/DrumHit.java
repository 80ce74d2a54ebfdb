package org.branero.devices.drum;

/**
 * A hit of the clip with the given key. Only the copies made by {@link DrumAudioDataReader} carry
 * absolute start and end frames.
 */
public class DrumHit {

	private final String id;
	private long startFrame;
	private long endFrame;

	public DrumHit(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public long getStartFrame() {
		return startFrame;
	}

	public void setStartFrame(long startFrame) {
		this.startFrame = startFrame;
	}

	public long getEndFrame() {
		return endFrame;
	}

	public void setEndFrame(long endFrame) {
		this.endFrame = endFrame;
	}

	void validate() throws DrumSchemaFormatException {
		if (id == null || id.isEmpty()) {
			throw new DrumSchemaFormatException("The drum hit must have a clip key");
		}
	}

	@Override
	public String toString() {
		return id;
	}
}
