/*
 * Static helpers that build Swing parts styled with colors from GuiSettings: one-pixel lines,
 * transparent scroll panes with flat, arrowless scroll bars, combo boxes with a hidden arrow and a
 * centered renderer, and a dialog background. The combo overloads all lead to the ComboBoxModel
 * version, which sets up the look.
 */
package org.branero.ui.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.ScrollBarUI;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Factory for creating common swing components.
 * 
 * Colors are taken from {@link GuiSettings}.
 */
public class CommonComponentFactory
{
	/**
	 * @return a horizontal line.
	 */
	public static Component createHorizontalLine()
	{
		return createLine(true);
	}
	
	/**
	 * @return a vertical line.
	 */
	public static Component createVerticalLine()
	{
		return createLine(false);
	}
	
	private static Component createLine(boolean horizontal)
	{
		// Minimum and preferred sizes are 1x1, and the maximum runs to Short.MAX_VALUE along one
		// axis only, so a box layout stretches the filler into a one-pixel line.
		Box.Filler line = new Box.Filler(new Dimension(1, 1),  new Dimension(1, 1), horizontal ? new Dimension(Short.MAX_VALUE, 1) : new Dimension(1, Short.MAX_VALUE));
		line.setBackground(GuiSettings.getInstance().getBackgroundColor());
		// The filler must be opaque, or its background color would not be painted.
		line.setOpaque(true);
		return line;
	}

	/**
	 * Creates a customized scroll pane according to the gui settings.
	 */
	public static JScrollPane createScrollPane(Component comp)
	{
		JScrollPane scrollPane = new JScrollPane(comp);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setBorder(null);
		JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
		// Each click or wheel step scrolls by 15 instead of the scroll bar's default.
		horizontalScrollBar.setUnitIncrement(15);
		horizontalScrollBar.setOpaque(false);
		JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
		verticalScrollBar.setOpaque(false);
		verticalScrollBar.setUnitIncrement(15);
		// Each bar gets its own UI object, since createScrollBarUI builds a new one on every call.
		horizontalScrollBar.setUI(createScrollBarUI());
		verticalScrollBar.setUI(createScrollBarUI());
		return scrollPane;
	}
	
	/**
	 * Creates a customized scrollbar ui according to the gui settings.
	 */
	public static ScrollBarUI createScrollBarUI()
	{
		final Color backgroundColor = GuiSettings.getInstance().getLightBackgroundColor();
		
		// One zero-size button serves as both the decrease and the increase button, so no arrows
		// take up space.
		final JButton zeroButton  = new JButton();
		zeroButton.setMaximumSize(new Dimension(0, 0));
		zeroButton.setPreferredSize(zeroButton.getMaximumSize());
		zeroButton.setMinimumSize(zeroButton.getMaximumSize());
		ScrollBarUI scrollBarUi = new BasicScrollBarUI()
		{
		    @Override
		    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
		    {
		    	// The origin moves to the thumb for painting and is moved back afterwards so later
		    	// painting is not offset. The fill stops one pixel short of the right and bottom
		    	// edges.
		    	g.translate(thumbBounds.x, thumbBounds.y);
		    	g.setColor(backgroundColor);
		    	g.fillRect(0, 0, thumbBounds.width - 1, thumbBounds.height - 1);
		    	g.translate(-thumbBounds.x, -thumbBounds.y);
		    }
		    
			// The track is left unpainted so the transparent pane behind it shows through.
			@Override
			protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
			{
			}
			
			@Override
			protected JButton createDecreaseButton(int orientation)
			{
				return zeroButton;
			}
			
			@Override
			protected JButton createIncreaseButton(int orientation)
			{
				return zeroButton;
			}
		};
		return scrollBarUi;
	}
	
	/**
	 * @return an empty combobox.
	 */
	public static <T> JComboBox<T> createComboBox()
	{
		// The cast to ComboBoxModel picks the model overload. A bare null would be ambiguous among
		// the overloads.
		return createComboBox((ComboBoxModel<T>)null);
	}

	/**
	 * @return a combobox filled with the specified content.
	 */

	@SafeVarargs
	public static <T> JComboBox<T> createComboBox(T... data)
	{
		// A null array gives an empty combo box; otherwise Arrays.asList wraps the elements.
		return data == null ? createComboBox((ComboBoxModel<T>)null) : createComboBox(Arrays.asList(data));
	}
	
	/**
	 * @return a combobox filled with the specified content.
	 */
	public static <T> JComboBox<T> createComboBox(Collection<T> data)
	{
		// The elements are copied into a Vector because DefaultComboBoxModel takes one.
		return data == null ? createComboBox((ComboBoxModel<T>)null) : createComboBox(new DefaultComboBoxModel<T>(new Vector<T>(data)));
	}
	
	/**
	 * @return a combobox with a special ui.
	 */
	public static <T> JComboBox<T> createComboBox(ComboBoxModel<T> model)
	{
		JComboBox<T> ret = model == null ? new JComboBox<>() : new JComboBox<T>(model);
		ret.setUI(new BasicComboBoxUI()
		{
			@Override
			protected JButton createArrowButton()
			{
				// The arrow button reports a width of zero, which hides it.
				JButton ret = new JButton()
				{
					private static final long serialVersionUID = 1L;
					@Override
					public int getWidth()
					{
						return 0;
					}
				};
				return ret;
			}
		});
		ListCellRenderer<?> renderer = ret.getRenderer();
		// Only the basic renderer is centered; any other renderer is left unchanged.
		if(renderer instanceof BasicComboBoxRenderer)
			((BasicComboBoxRenderer)renderer).setHorizontalAlignment(JLabel.CENTER);
		ret.setFocusable(false);
		// The width is unbounded and the height is fixed at the preferred height, so box layouts
		// stretch the combo sideways only.
		ret.setMaximumSize(new Dimension(Integer.MAX_VALUE, ret.getPreferredSize().height));
		return ret;
	}
	
	/**
	 * Creates an etched border with a special background image and color tuning. Should be set to the content pane of dialogs.
	 * @return a special border transparent component.
	 */
	public static JComponent createDialogBackgroundComponent()
	{
		JComponent contentPane = new BackgroundImageComponent("/org/branero/ui/gui/background.png");
		contentPane.setBorder(BorderFactory.createEtchedBorder());
		// The default background is lightened through GuiSettings.lighten for dialogs.
		contentPane.setBackground(GuiSettings.lighten(contentPane.getBackground()));
		return contentPane;
	}
}
