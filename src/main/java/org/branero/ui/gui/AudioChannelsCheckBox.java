package org.branero.ui.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

import org.branero.model.AudioChannels;

/**
 * A checkbox which represents by its selection 
 * the {@link AudioChannels#Mono} and {@link AudioChannels#Stereo} values.
 * 
 * When the checkbox isn't selected, its set to {@link AudioChannels#Mono},
 * otherwise to {@link AudioChannels#Stereo}.
 */
public class AudioChannelsCheckBox extends JCheckBox
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an empty checkbox with a default value of {@link AudioChannels#Mono}.
	 */
	public AudioChannelsCheckBox()
	{
		this(null);
	}
	
	public AudioChannelsCheckBox(String text)
	{
		this(text, AudioChannels.Mono);
	}
	
	public AudioChannelsCheckBox(String text, AudioChannels channels)
	{
		// Selection encodes the value: selected means Stereo, and any other value, including null,
		// means Mono.
		super(text, channels == AudioChannels.Stereo);
		init();
	}
	
	private void init()
	{
		setOpaque(false);
		setIcon(BackgroundImageComponent.readIcon("org/branero/ui/gui/mono-item.png"));
		setSelectedIcon(BackgroundImageComponent.readIcon("org/branero/ui/gui/stereo-item.png"));
		setToolTipText(getAudioChannels().name());
		// Item events also fire on programmatic changes such as setAudioChannels, so the tooltip
		// always names the current value.
		addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				setToolTipText(getAudioChannels().name());
			}
		});
	}
	
	/**
	 * Sets the audio channels of this component.
	 * @param channels {@link AudioChannels#Mono} or {@link AudioChannels#Stereo}.
	 */
	public void setAudioChannels(AudioChannels channels)
	{
		// Any value other than Stereo, null included, shows Mono.
		setSelected(channels == AudioChannels.Stereo);
	}
	
	/**
	 * @return {@link AudioChannels#Mono} or {@link AudioChannels#Stereo}.
	 */
	public AudioChannels getAudioChannels()
	{
		return isSelected() ? AudioChannels.Stereo : AudioChannels.Mono;
	}

}
