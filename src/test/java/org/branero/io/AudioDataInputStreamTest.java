package org.branero.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class AudioDataInputStreamTest {

	/**
	 * A second read, as a reader that fills a byte array piece by piece makes it, goes to its
	 * offset and takes only its length.
	 */
	@Test
	public void aReadAtAnOffsetFillsItsOwnRange() throws IOException {
		AudioDataInputStream in = new AudioDataInputStream(new IntArrayAudioDataReader(new int[] { 1, 2, 3, 4, -2, 6 }));
		byte[] b = new byte[12];
		assertEquals(8, in.read(b, 0, 8));
		assertEquals(4, in.read(b, 8, 4));
		assertArrayEquals(new byte[] { 0, 1, 0, 2, 0, 3, 0, 4, -1, -2, 0, 6 }, b);
	}
}
