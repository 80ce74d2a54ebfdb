// Part of the stand-in sound card for machines without one (see SoundCardMixerProvider); not part of the program.
package org.branero.stubs.soundcard;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

/**
 * What the stand-in's mixer and lines share: they have no controls and send no line events.
 */
interface ControllessLine extends Line
{
	@Override
	default Control[] getControls()
	{
		return new Control[0];
	}
	@Override
	default boolean isControlSupported(Control.Type control)
	{
		return false;
	}
	@Override
	default Control getControl(Control.Type control)
	{
		throw new IllegalArgumentException("No controls: " + control);
	}
	@Override
	default void addLineListener(LineListener listener)
	{
	}
	@Override
	default void removeLineListener(LineListener listener)
	{
	}
}
