package org.branero.ui;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class LightEmittingDiodeTest {

	/**
	 * LEDs of two sizes with the same colour and factors share the image cache; 48x13 and 17x30
	 * once gave the same key.
	 */
	@Test
	public void eachSizeGetsItsOwnImage() {
		new LightEmittingDiode(48, 13);
		BufferedImage image = new LightEmittingDiode(17, 30).getBufferedImage();
		assertEquals(17, image.getWidth());
		assertEquals(30, image.getHeight());
	}
}
