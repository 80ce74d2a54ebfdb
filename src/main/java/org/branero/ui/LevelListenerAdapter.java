package org.branero.ui;

/**
 * An default/empty implementation of the {@link LevelListener} interface
 *
 * @deprecated use directly {@link LevelListener} instead
 * 
 */
@Deprecated
public class LevelListenerAdapter implements LevelListener {

	/**
	 * Every callback is a no-op, so a subclass overrides only the events it needs.
	 */
	@Override
	public void levelMeterStart() {
	}

	@Override
	public void levelMeterUpdate(LevelEvent levelEvent) {
	}

	@Override
	public void levelMeterStop(long currentFramePosition) {
	}

	@Override
	public void levelMeterClose() {
	}

}
