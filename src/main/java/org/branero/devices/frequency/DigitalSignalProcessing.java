package org.branero.devices.frequency;

import java.util.Arrays;

/**
 * DigitalSignalProcessing contains useful digital signal processing algorithms
 * and methods.
 */
public class DigitalSignalProcessing {

	// **************************************
	// CONSTRUCTOR

	/** The constructor is private because only static access should be used. */
	private DigitalSignalProcessing() {
		// nothing to do here
	}

	// **************************************
	// CONSTANTS

	private static final double log2 = Math.log(2);

	/**
	 * Precomputed for the window functions: 2π and 4π are the arguments of the first and second
	 * cosine term at i == m.
	 */
	private static final double twoPi = 2 * Math.PI;
	private static final double fourPi = 4 * Math.PI;

	// **************************************
	// MATH

	/**
	 * Normalizes the source array so that its sample value sum is one.
	 * 
	 * @param samples
	 *            sample values.
	 * 
	 * @return the normalized array.
	 */
	public static double[] normalizeToSumValueOne(final double[] samples) {
		final int n = samples.length;

		double sampleValueSum = 0d;
		for (int i = 0; i < n; i++) {
			sampleValueSum += samples[i];
		}

		// Only sums above one are scaled down. A sum of one or less, including zero or a negative
		// sum, leaves the samples unchanged, so the result need not sum to one.
		if (sampleValueSum > 1d) {
			final double k = 1.0d / sampleValueSum;

			for (int i = 0; i < n; i++) {
				samples[i] *= k;
			}
		}

		return samples;
	}

	/**
	 * Calculates and returns the inverted/inverse form of the specified
	 * parameter array (in place). The parameter array must have an odd length
	 * and must already represent a low-pass or band-pass sample frequency
	 * response.
	 * 
	 * @param samples
	 *            the samples to invert.
	 * 
	 * @return the inverted samples.
	 */
	public static double[] spectralInversion(final double[] samples) {
		final int len = samples.length;

		if (len % 2 == 0) {
			throw new IllegalArgumentException(
					"The parameter array must have an odd length.");
		}

		final int half = len / 2;
		for (int i = 0; i < len; i++) {
			samples[i] *= -1;
			if (i == half) {
				// Negating every tap and adding one at the center subtracts the kernel from a unit
				// impulse. This needs the single center tap that only an odd length has, which is
				// why even lengths throw.
				++samples[i];
			}
		}

		return samples;
	}

	/**
	 * Calculates and returns the blackman window for the given array (in
	 * place). The array must already represent a low-pass or band-pass sample
	 * frequency response.
	 * 
	 * @see #spectralInversion(double[])
	 * 
	 * @param samples
	 *            the samples for the window function.
	 * 
	 * @return the blackman window.
	 */
	public static double[] blackmanWindow(final double[] samples) {
		final int len = samples.length;

		final int m;
		// For an odd length, m = len - 1 puts the last sample at the full period, so both ends get
		// weight 0 and the window is symmetric. Example: len 5 gives m 4, weights 0 at i = 0 and 4
		// and 0.42 + 0.5 + 0.08 = 1.0 at i = 2.
		if (len % 2 == 0) {
			// even
			m = len;
		} else {
			m = len - 1;
		}

		for (int i = 0; i < len; i++) {
			samples[i] *= (0.42 - 0.5 * Math.cos(twoPi * i / m) + 0.08 * Math
					.cos(fourPi * i / m));
		}

		return samples;
	}

	/**
	 * Calculates and returns the hamming window for the given array (in place).
	 * The array must already represent a low-pass or band-pass sample frequency
	 * response.
	 * 
	 * @see #spectralInversion(double[])
	 * 
	 * @param samples
	 *            the samples for the window function.
	 * 
	 * @return the hamming window.
	 */
	public static double[] hammingWindow(final double[] samples) {
		final int len = samples.length;

		final int m;
		if (len % 2 == 0) {
			// even
			m = len;
		} else {
			m = len - 1;
		}

		for (int i = 0; i < len; i++) {
			// The ends are weighted 0.54 - 0.46 = 0.08, not zero; the center of an odd length gets
			// 1.0.
			samples[i] *= (0.54 - 0.46 * Math.cos(twoPi * i / m));
		}

		return samples;
	}

	/**
	 * Returns an array whose length is equal to the length of x + the length of
	 * h - 1.
	 * 
	 * @param x
	 *            the first function.
	 * @param h
	 *            the second function.
	 * @return the convolution of x,h.
	 */
	public static double[] convolve(final double[] x, final double[] h) {

		final int xn = x.length;
		final int hn = h.length;
		// Full linear convolution, e.g. lengths 5 and 3 give 7. If both arrays are empty, the
		// length is -1 and the allocation throws.
		final double[] ret = new double[xn + hn - 1];

		for (int i = 0; i < xn; i++) {
			for (int j = 0; j < hn; j++) {
				ret[i + j] += (x[i] * h[j]);
			}
		}

		return ret;
	}

	/**
	 * Returns an array whose length is equal to the length of x + the length of
	 * y - 1.
	 * 
	 * @param x
	 *            the first function.
	 * @param y
	 *            the second function.
	 * @return the correlation of x,y.
	 * 
	 */
	public static double[] correlate(final double[] x, final double[] y) {

		final int xn = x.length;
		final int yn = y.length;
		final int yn1 = yn - 1;

		final double[] ret = new double[xn + yn - 1];

		for (int i = 0; i < xn; i++) {
			for (int j = 0; j < yn; j++) {
				// Reading y from its end makes this a convolution with y reversed, so ret[yn - 1]
				// holds the zero-lag product sum.
				ret[i + j] += (x[i] * y[yn1 - j]);
			}
		}

		return ret;
	}

	/**
	 * Adds the specified arrays and returns the result. The parameter array
	 * with the maximum length determines the length of the returned array (all
	 * other arrays are padded and zero-filled).
	 * 
	 * @param arrays
	 *            the arrays to be added.
	 * 
	 * @return the addition of the arrays.
	 */
	public static double[] add(final double[]... arrays) {

		int maxLen = 0;
		for (final double[] arr : arrays) {
			maxLen = Math.max(maxLen, arr.length);
		}

		final double[] ret = new double[maxLen];

		for (final double[] arr : arrays) {
			final int arrLen = arr.length;
			// Indices past a shorter array contribute nothing, which acts as zero padding at the
			// end; no arguments yield an empty array.
			for (int i = 0; i < maxLen && i < arrLen; i++) {
				ret[i] += arr[i];
			}
		}

		return ret;
	}

	/**
	 * Multiplies the specified arrays and returns the result. The parameter
	 * array with the maximum length determines the length of the returned array
	 * (missing elements of shorter arrays count as 1). Returns an empty array
	 * if no arrays were passed.
	 * 
	 * @param arrays
	 *            the arrays to be multiplied.
	 * 
	 * @return the multiplication of the arrays.
	 */
	public static double[] multiply(final double[]... arrays) {

		int maxLen = 0;
		for (final double[] arr : arrays) {
			maxLen = Math.max(maxLen, arr.length);
		}

		final double[] ret = new double[maxLen];
		// Starting from one lets missing trailing elements of shorter arrays act as factors of 1.
		Arrays.fill(ret, 1d);

		for (final double[] arr : arrays) {
			final int arrLen = arr.length;
			for (int i = 0; i < maxLen && i < arrLen; i++) {
				ret[i] *= arr[i];
			}
		}

		return ret;
	}

	/**
	 * Multiplies the first parameter with the second parameter on the complex
	 * plane. For instance:
	 * <code>(a+bi)*(c+di) = (ac-bd)+i(bc+ad)</code>.
	 * 
	 * @param x
	 *            the first complex polynomial array.
	 * @param h
	 *            the second complex polynomial array.
	 * 
	 * @return the complex multiplication result of the parameters.
	 */
	public static double[][] multiply(final double[][] x, final double[][] h) {

		final double[] reX = x[0];
		final double[] imX = x[1];
		final double[] reH = h[0];
		final double[] imH = h[1];

		// The result overwrites x; h must have at least as many bins as x. Each bin's inputs are
		// read into locals first because reX[i] is overwritten before imX[i] is computed.
		for (int i = 0, n = reX.length; i < n; i++) {
			final double rexi = reX[i];
			final double imxi = imX[i];
			final double rehi = reH[i];
			final double imhi = imH[i];

			reX[i] = rexi * rehi - imxi * imhi;
			imX[i] = imxi * rehi + rexi * imhi;
		}

		return x;
	}

	// **************************************
	// MATH

	/**
	 * Performs the in-place integration of the specified array. For instance:
	 * in == {1d, 2d, 3d}, out == {1, 3, 6}.
	 * 
	 * @param x
	 *            the array to integrate.
	 * 
	 * @return the integration result.
	 */
	public static double[] integrate(final double[] x) {

		final int len = x.length;
		double sum = 0;

		for (int i = 0; i < len; i++) {
			sum += x[i];
			x[i] = sum;
		}

		return x;
	}

	// **************************************
	// DISCRETE FOURIER TRANSFORMATION

	/**
	 * Calculates the discrete fourier transform of the specified signal and
	 * return a 2-tuple: [0] = real (cosine) part, [1] = imaginary (sine) part.
	 * 
	 * @param x
	 *            the signal to analyze.
	 * 
	 * @return the rectangular notated spectrum.
	 */
	public static double[][] discreteFourierTransform(final double[] x) {

		final int timeLen = x.length;
		// Only bins 0 through the Nyquist bin are computed, e.g. 8 samples give 5 bins. This
		// direct form costs timeLen * freqLen sine and cosine pairs.
		final int freqLen = timeLen / 2 + 1;

		final double[] re = new double[freqLen];
		final double[] im = new double[freqLen];

		final double g = twoPi / timeLen;

		for (int k = 0; k < freqLen; k++) {
			final double h = g * k;
			for (int i = 0; i < timeLen; i++) {
				final double xi = x[i];
				final double w = h * i;
				re[k] += xi * Math.cos(w);
				im[k] -= xi * Math.sin(w);
			}
		}

		return new double[][] { re, im };
	}

	/**
	 * Calculates the inverse discrete fourier transform for a specified array.
	 * 
	 * @param rectangularSpectrum
	 *            the frequency spectrum to transform.
	 * 
	 * @return the time signal.
	 */
	public static double[] inverseDiscreteFourierTransform(
			double[][] rectangularSpectrum) {

		// The caller's spectrum arrays are scaled in place here and stay scaled after the call.
		rectangularSpectrum = normalizeSpectralDensity(rectangularSpectrum);

		final double[] re = rectangularSpectrum[0];
		final double[] im = rectangularSpectrum[1];

		final int freqLen = re.length;
		final int nhalf = freqLen - 1;
		final int n = nhalf * 2;

		final double g = twoPi / n;

		final double[] x = new double[n];

		for (int k = 0; k < freqLen; k++) {
			final double h = g * k;
			for (int i = 0; i < n; i++) {
				final double w = h * i;
				x[i] += re[k] * Math.cos(w);
				// normalizeSpectralDensity has already flipped the sign of im, so adding im * sin
				// undoes the minus sign of the forward transform.
				x[i] += im[k] * Math.sin(w);
			}
		}

		return x;
	}

	/**
	 * Normalizes the specified rectangular notated spectrum for inverse
	 * transformation to the time domain.
	 * 
	 * @param rectangularSpectrum
	 *            the spectrum to normalize.
	 * 
	 * @return the normalized spectrum.
	 */
	public static double[][] normalizeSpectralDensity(
			final double[][] rectangularSpectrum) {

		final double[] re = rectangularSpectrum[0];
		final double[] im = rectangularSpectrum[1];

		final int freqLen = re.length;
		final int nhalf = freqLen - 1;

		for (int k = 0; k < freqLen; k++) {
			// Dividing by N/2 turns the correlation sums into sinusoid amplitudes, e.g. 5 bins of
			// an 8-sample signal are divided by 4.
			re[k] /= nhalf;
			im[k] /= -nhalf;
		}

		// the 0 Hz and the nyquist bins are halved
		re[0] /= 2;
		// DC and Nyquist have no mirrored negative-frequency partner, so they end up divided by N
		// (8 in the example) rather than N/2.
		re[nhalf] /= 2;

		return rectangularSpectrum;
	}

	/**
	 * Calculates and returns the magnitude of the specified complex frequency
	 * spectrum.
	 * 
	 * @param freq
	 *            the frequency to calculate the vector length.
	 * 
	 * @return the length of the vector that targets the projection on the
	 *         complex plane of the specified value.
	 */
	public static double[] hypot(final double[][] freq) {

		final double[] re = freq[0];
		final double[] im = freq[1];

		final int n = re.length;
		final double[] ret = new double[n];

		for (int i = 0; i < n; i++) {
			ret[i] = Math.hypot(re[i], im[i]);
		}

		return ret;
	}

	/**
	 * Calculates the arctan values for the specified frequency spectrum.
	 * 
	 * @param freq
	 *            the spectrum to transform.
	 * 
	 * @return the arctan values.
	 */
	public static double[] arctan(final double[][] freq) {
		final double[] re = freq[0];
		final double[] im = freq[1];

		final int n = re.length;
		final double[] ret = new double[n];

		for (int i = 0; i < n; i++) {
			ret[i] = Math.atan2(im[i], re[i]);
		}

		return ret;
	}

	/**
	 * This method transfers the given 2D vector [0] = real, [1] = imaginary to
	 * polar notation. The returned array is a 2D vector [0] = magnitude, [1] =
	 * phase.
	 * 
	 * @param rectangularNotatedSpectrum
	 *            to be transfered to polar notation.
	 * 
	 * @return polar notation.
	 */
	public static double[][] polarNotation(
			final double[][] rectangularNotatedSpectrum) {
		final double[] re = rectangularNotatedSpectrum[0];
		final double[] im = rectangularNotatedSpectrum[1];
		final int n = re.length;
		for (int i = 0; i < n; i++) {
			final double cos = re[i];
			final double sin = im[i];
			re[i] = Math.hypot(cos, sin);
			// The phase comes from atan2 and lies in the range -π to π. The real array now holds
			// magnitudes and the imaginary array holds phases.
			im[i] = Math.atan2(sin, cos);
		}

		return rectangularNotatedSpectrum;
	}

	/**
	 * Calculates the rectangular notation of the specified polar notation. The
	 * returned array is a 2D vector [0] = real, [1] = imaginary.
	 * 
	 * @param polarNotatedSpectrum
	 *            the source in polar notation.
	 * 
	 * @return the rectangular notation.
	 */
	public static double[][] rectangularNotation(
			final double[][] polarNotatedSpectrum) {
		final double[] mag = polarNotatedSpectrum[0];
		final double[] phase = polarNotatedSpectrum[1];
		final int n = mag.length;

		for (int i = 0; i < n; i++) {
			final double m = mag[i];
			final double p = phase[i];
			// The reverse of polarNotation: the magnitude array receives the real part and the
			// phase array receives the imaginary part.
			mag[i] = m * Math.cos(p);
			phase[i] = m * Math.sin(p);
		}

		return polarNotatedSpectrum;
	}

	/**
	 * Rotates the specified array to the right by the absolute value of the
	 * specified amount.
	 * 
	 * @param x
	 *            the array to shift.
	 * @param amount
	 *            the amount to shift.
	 * 
	 * @return the shifted array.
	 */
	public static double[] shift(final double[] x, int amount) {

		final int len = x.length;
		// A negative amount also rotates to the right. An amount equal to the length leaves the
		// array as it was.
		amount = Math.abs(amount);

		if (amount > len) {
			throw new IllegalArgumentException("The shift amount (" + amount
					+ ") must not be greater than the array length (" + len
					+ ").");
		}

		final double[] tmp = new double[amount];
		// The tail is saved before the overlapping copy moves the head right. Example: {1,2,3,4}
		// by 1 gives {4,1,2,3}.
		System.arraycopy(x, len - amount, tmp, 0, amount);
		System.arraycopy(x, 0, x, amount, len - amount);
		System.arraycopy(tmp, 0, x, 0, amount);

		return x;
	}

	/**
	 * Transforms the specified complex spectrum to a real spectrum. This method
	 * only reorganizes the array - the first <code>length / 2 + 1</code>
	 * frequency bins are kept, the redundant negative frequency bins get
	 * trimmed.
	 * 
	 * @param complexSpectrum
	 *            the spectrum to transform.
	 * 
	 * @return the real representation of the specified frequency spectrum.
	 */
	public static double[][] realSpectrum(final double[][] complexSpectrum) {
		final double[] re = complexSpectrum[0];
		final double[] im = complexSpectrum[1];

		// For example, 8 bins are reduced to 5. The tuple's slots are replaced with new arrays, so
		// references to the old arrays keep the full length.
		final int n = (re.length / 2) + 1;

		final double[] re2 = new double[n];
		final double[] im2 = new double[n];

		System.arraycopy(re, 0, re2, 0, n);
		System.arraycopy(im, 0, im2, 0, n);

		complexSpectrum[0] = re2;
		complexSpectrum[1] = im2;

		return complexSpectrum;
	}

	/**
	 * Transforms the specified spectrum of a real time signal to a complex
	 * spectrum. The method recreates all negative frequency bins like
	 * typically returned by a fast fourier transformation, so the
	 * inverseFastFourierTransform(double[][]) method can be used with the
	 * resulting frequency array.
	 * 
	 * @param realSpectrum
	 *            the spectrum to transform.
	 * 
	 * @return the complex representation of the specified real frequency
	 *         spectrum.
	 */
	public static double[][] complexSpectrum(final double[][] realSpectrum) {
		final double[] re = realSpectrum[0];
		final double[] im = realSpectrum[1];

		final int len = re.length;
		// For example, 5 bins rebuild 8. DC (index 0) and Nyquist (index len - 1) are not
		// mirrored.
		final int n = (len - 1) << 1;

		final double[] re2 = new double[n];
		final double[] im2 = new double[n];

		System.arraycopy(re, 0, re2, 0, len);
		System.arraycopy(im, 0, im2, 0, len);

		// negative frequency bins of a symmetric frequency array (from a real
		// frequency array):
		for (int i = len, j = len - 2; i < n; i++, j--) {
			// Conjugate symmetry: for len 5, index 5 takes the conjugate of bin 3, index 6 of bin
			// 2 and index 7 of bin 1.
			re2[i] = re[j];
			im2[i] = -im[j];
		}

		realSpectrum[0] = re2;
		realSpectrum[1] = im2;

		return realSpectrum;
	}

	// **************************************
	// FAST FOURIER TRANSFORMATION

	/**
	 * Calculates the discrete fourier transform of the specified signal and
	 * returns a complex spectrum.
	 * 
	 * @param x
	 *            the time signal to transform.
	 * 
	 * @return the complex spectrum.
	 */
	public static double[][] fastFourierTransform(final double[] x) {

		final int n = x.length;
		final int exp = (int) Math.round(Math.log(n) / log2);

		// Equals 1 << exp, e.g. 1024 gives exp 10 and 2 << 9 == 1024. For a length of 1, exp is 0
		// and the shift distance -1 is taken as 31, giving 0, so that length is rejected.
		if ((2 << (exp - 1)) != n) {
			throw new IllegalArgumentException("The array length (" + n
					+ ") for the fast fourier transformation "
					+ "must be a power of 2.");
		}

		// x itself becomes the real part, so the caller's signal is overwritten by the spectrum.
		final double[] i = new double[n];
		final double[][] freq = new double[][] { x, i };

		fastFourierTransform(freq, true, n, exp);

		return freq;
	}

	/**
	 * Calculates the inverse discrete fourier transform of the specified
	 * complex frequency spectrum. The spectrum parameter will be modified
	 * during the process.
	 * 
	 * @param freq
	 *            the frequency bins to transform.
	 * @return the time signal.
	 */
	public static double[] inverseFastFourierTransform(
			final double[][] freq) {
		final double[] re = freq[0];

		final int n = re.length;
		final int exp = (int) Math.round(Math.log(n) / log2);

		if ((2 << (exp - 1)) != n) {
			throw new IllegalArgumentException("The array length (" + n
					+ ") for the fast fourier transformation "
					+ "must be a power of 2.");
		}

		final double[] im = freq[1];
		for (int i = 0; i < n; i++) {
			// The 1/N scaling is applied before the unscaled transform runs.
			re[i] /= n;
			im[i] /= n;
		}

		fastFourierTransform(freq, false, n, exp);

		// Only the real part is returned; the imaginary residue is dropped.
		return re;
	}

	/**
	 * Calculates the fast fourier transformation of the specified signal (in
	 * place).
	 * 
	 * @param freq
	 *            the signal in rectangular notation.
	 * 
	 * @param forward
	 *            if true, the forward transformation will be calculated,
	 *            otherwise the inverse one.
	 * 
	 * @param windowSize
	 *            the sample length.
	 * 
	 * @param windowExponent
	 *            the binary logarithm of <code>windowSize</code>.
	 * 
	 * @return the transformed signal in rectangular notation.
	 */
	public static double[][] fastFourierTransform(final double[][] freq,
			final boolean forward, final int windowSize,
			final int windowExponent) {

		final double[] re = freq[0];
		final double[] im = freq[1];

		// Bit-reverse the input.
		final int halfWindow = windowSize >> 1;
		// j tracks the bit-reversed value of i. Swapping only when i < j exchanges each pair once.
		// Example for 8: 1 with 4, 3 with 6.
		int j = 0;
		for (int i = 0, n = windowSize - 1; i < n; i++) {
			if (i < j) {

				final double reTemp = re[i];
				final double imTemp = im[i];

				re[i] = re[j];
				im[i] = im[j];
				re[j] = reTemp;
				im[j] = imTemp;
			}

			int k = halfWindow;
			while (k <= j) {
				j -= k;
				k >>= 1;
			}
			j += k;
		}

		// (a, b) is the cosine and sine of the twiddle step. It starts at angle π for the first
		// stage, where step is 2.
		double a = -1;
		double b = 0;
		for (int l = 0, step = 1; l < windowExponent; l++) {

			final int level = step;
			step <<= 1;

			double u = 1;
			double v = 0;

			for (int j1 = 0; j1 < level; j1++) {

				for (int i = j1; i < windowSize; i += step) {

					final int idx = (i + level);

					final double t1 = (u * re[idx]) - (v * im[idx]);
					final double t2 = (u * im[idx]) + (v * re[idx]);

					re[idx] = re[i] - t1;
					im[idx] = im[i] - t2;

					re[i] += t1;
					im[i] += t2;
				}

				// Advances the current twiddle (u, v) by multiplying it with the complex step (a,
				// b).
				final double complex = (u * a) - (v * b);
				v = (u * b) + (v * a);
				u = complex;
			}

			b = Math.sqrt((1d - a) / 2d);
			if (forward) {
				b = -b;
			}

			// Half-angle update for the next stage. b must be computed before a because it needs
			// the old cosine. After the first stage the step angle is -π/2 for the forward
			// direction and +π/2 for the inverse.
			a = Math.sqrt((1d + a) / 2d);
		}

		return freq;
	}

	/**
	 * Convolutes <code>x</code> with <code>y</code> and returns the result.
	 * Both arrays are zero-padded to the power of 2 returned by
	 * nextPowerOfTwo for the length of <code>x</code> + the length of
	 * <code>y</code> - 1.
	 * 
	 * @param x
	 *            first function.
	 * @param y
	 *            second function.
	 * 
	 * @return the convoluted array.
	 */
	public static double[] fastFourierTransformConvolution(final double[] x,
			final double[] y) {

		// Padding to at least xn + yn - 1 keeps the circular convolution from wrapping around.
		// Example: lengths 5 and 4 need 8, which gives 8.
		final int len = nextPowerOfTwo(x.length + y.length - 1);

		// Copies, so x and y themselves are not modified by the in-place transforms.
		final double[] zeroPaddedX = Arrays.copyOf(x, len);
		final double[] zeroPaddedY = Arrays.copyOf(y, len);

		double[][] freqX = fastFourierTransform(zeroPaddedX);
		double[][] freqY = fastFourierTransform(zeroPaddedY);
		freqX = realSpectrum(freqX);
		freqY = realSpectrum(freqY);

		// Only the non-negative bins are multiplied. The product of two real-signal spectra is
		// conjugate symmetric, so complexSpectrum can rebuild the rest.
		freqX = multiply(freqX, freqY);
		freqX = complexSpectrum(freqX);

		// The result has the padded length, not xn + yn - 1.
		return inverseFastFourierTransform(freqX);
	}

	/**
	 * Returns the next power of two that is not less than the specified value.
	 * 
	 * @param value
	 *            the integer value to analyze.
	 * 
	 * @return zero if the specified value is zero or the next power of two.
	 */
	public static int nextPowerOfTwo(final int value) {
		if (value == 0) {
			return 0;
		}

		// floor(log2(value - 1)) plus one doubling. Example: 5 gives exp 2 and 8, and 4 gives exp
		// 1 and 4. For 1, the log is -Infinity and the cast yields Integer.MIN_VALUE, whose shift
		// distance is 0, so the result is 2.
		int exp = (int) (Math.log(value - 1) / log2);
		final int next = (2 << exp);

		return next;
	}

	// **************************************
	// FILTER

	/**
	 * Writes a Gaussian impulse response to the specified array.
	 * 
	 * @param x
	 *            the output array.
	 * @param amplitude
	 *            the max amplitude at <code>shift</code>.
	 * @param shift
	 *            the shift.
	 * @param variance
	 *            the variance of the Gaussian distribution.
	 * 
	 * @return the array.
	 */
	public static double[] createGaussian(final double[] x, final double amplitude,
			final int shift, final double variance) {

		final int n = x.length;
		// variance is squared here, so at d == variance the value is amplitude * e^(-1/2), about
		// 0.61 * amplitude.
		final double q = 2d * variance * variance;

		for (int i = 0; i < n; i++) {
			final int d = i - shift;
			x[i] = amplitude * Math.exp(-((d * d) / q));
		}

		return x;
	}

	/**
	 * Creates the low-pass filter kernel (sampled sin(x)/x).
	 * 
	 * @param frameRate
	 *            the frames per second.
	 * @param cutOffFrequency
	 *            the low-pass cut-off frequency.
	 * @param transitionBandWidth
	 *            the band-with of the transition bands.
	 * 
	 * @return the low-pass filter kernel (sampled sin(x)/x).
	 */
	public static double[] createLowPassImpulseResponse(final float frameRate,
			final float cutOffFrequency, final float transitionBandWidth) {

		final float nyquist = frameRate / 2f;

		final float transitionFactor = transitionBandWidth / nyquist;
		// The length is inverse to the transition width relative to Nyquist. Example: frameRate
		// 48000 and width 1500 give 1500 / 24000 = 0.0625, so 64 taps, made 65 below.
		int kernelLength = (int) (4f / transitionFactor);

		if ((kernelLength % 2) == 0) {
			// assure an odd length:
			++kernelLength;
		}

		final double[] ret = new double[kernelLength];

		// The cutoff as a fraction of the frame rate, at most 0.5 after clamping in the callers.
		final double fc = cutOffFrequency / frameRate;
		final double twoPiFreq = twoPi * fc;
		final int mHalf = kernelLength / 2;

		for (int i = 0; i < kernelLength; i++) {
			final double x = i - mHalf;

			final double h;
			if (x != 0) {
				h = Math.sin(twoPiFreq * x) / x;
			} else {
				// The limit of sin(2π fc x) / x as x approaches 0, which avoids dividing by zero
				// at the center tap.
				h = twoPiFreq;
			}

			ret[i] = h;
		}

		return ret;
	}

	/**
	 * Creates the low-pass sample frequency response.
	 * 
	 * @param frameRate
	 *            the frames per second.
	 * @param cutOffFrequency
	 *            the low-pass cut-off frequency.
	 * @param transitionBandWidth
	 *            the band-with of the transition bands.
	 * 
	 * @return the low-pass sample frequency response.
	 */
	public static double[] createLowPass(final float frameRate,
			float cutOffFrequency, final float transitionBandWidth) {

		final float nyquist = frameRate / 2f;

		if (cutOffFrequency <= 0) {
			cutOffFrequency = 1;
		} else if (cutOffFrequency > nyquist) {
			cutOffFrequency = nyquist;
		}

		// The window is applied before normalizing, so the sum that is scaled is that of the final
		// taps.
		return normalizeToSumValueOne(blackmanWindow(createLowPassImpulseResponse(
				frameRate, cutOffFrequency, transitionBandWidth)));
	}

	/**
	 * Creates the hi-pass sample frequency response.
	 * 
	 * @param frameRate
	 *            the frames per second.
	 * @param cutOffFrequency
	 *            the hi-pass cut-off frequency.
	 * @param transitionBandWidth
	 *            the band-with of the transition bands.
	 * 
	 * @return the hi-pass sample frequency response.
	 */
	public static double[] createHiPass(final float frameRate,
			float cutOffFrequency, final float transitionBandWidth) {

		final float nyquist = frameRate / 2f;

		if (cutOffFrequency <= 0) {
			cutOffFrequency = 1;
		} else if (cutOffFrequency > nyquist) {
			cutOffFrequency = nyquist;
		}

		// Inverting a low-pass kernel whose taps sum to one gives a high-pass with zero gain at 0
		// Hz. That is why normalizing precedes the inversion.
		return spectralInversion(normalizeToSumValueOne(blackmanWindow(createLowPassImpulseResponse(
				frameRate, cutOffFrequency, transitionBandWidth))));
	}

	/**
	 * Creates the band-pass sample frequency response.
	 * 
	 * @param frameRate
	 *            the frames per second.
	 * 
	 * @param startCutOffFrequency
	 *            the hi-pass cut-off frequency of the band-pass filter
	 *            response.
	 * 
	 * @param startTransitionBandWidth
	 *            the band-width of the transitions of the start cut-off
	 *            frequency.
	 * 
	 * @param endCutOffFrequency
	 *            the low-pass cut-off frequency of the band-pass filter
	 *            response.
	 * 
	 * @param endTransitionBandWidth
	 *            the band-width of the transitions of the end cut-off
	 *            frequency.
	 * 
	 * @return the band-pass sample frequency response.
	 */
	public static double[] createBandPass(final float frameRate,
			final float startCutOffFrequency,
			final float startTransitionBandWidth,
			final float endCutOffFrequency, final float endTransitionBandWidth) {

		final double[] lowPass = createLowPass(frameRate, endCutOffFrequency,
				endTransitionBandWidth);
		final double[] hiPass = createHiPass(frameRate, startCutOffFrequency,
				startTransitionBandWidth);

		// Cascading both kernels passes only frequencies between the two cutoffs. Two odd lengths
		// give an odd result length (odd + odd - 1).
		return convolve(lowPass, hiPass);
	}

	/**
	 * Creates the band-pass sample frequency response.
	 * 
	 * @param frameRate
	 *            the frames per second.
	 * 
	 * @param filterFrequency
	 *            the center frequency of the band-pass filter response.
	 * 
	 * @param filterBandWidth
	 *            the center band-with of the band-pass filter response.
	 * 
	 * @param transitionBandWidth
	 *            the band-with of the transition bands of the band-pass filter
	 *            response.
	 * 
	 * @return the band-pass sample frequency response.
	 */
	public static double[] createBandPass(final float frameRate,
			final float filterFrequency, final float filterBandWidth,
			final float transitionBandWidth) {

		final float filterBandWidthHalf = filterBandWidth / 2f;
		// Example: center 1000 and width 200 give cutoffs 900 and 1100.
		final float startCutOffFrequency = filterFrequency
				- filterBandWidthHalf;
		final float endCutOffFrequency = filterFrequency + filterBandWidthHalf;

		return createBandPass(frameRate, startCutOffFrequency,
				transitionBandWidth, endCutOffFrequency, transitionBandWidth);
	}

	/**
	 * Creates the band-stop sample frequency response.
	 * 
	 * @param frameRate
	 *            the frames per second.
	 * 
	 * @param startCutOffFrequency
	 *            the low-pass cut-off frequency.
	 * 
	 * @param startTransitionBandWidth
	 *            the start band-with of the transition band.
	 * 
	 * @param endCutOffFrequency
	 *            the hi-pass cut-off frequency.
	 * 
	 * @param endTransitionBandWidth
	 *            the end band-width of the transition band.
	 * 
	 * @return the band-stop sample frequency response.
	 */
	public static double[] createBandStop(final float frameRate,
			final float startCutOffFrequency,
			final float startTransitionBandWidth,
			final float endCutOffFrequency, final float endTransitionBandWidth) {

		final double[] lowPass = createLowPass(frameRate, startCutOffFrequency,
				startTransitionBandWidth);
		final double[] hiPass = createHiPass(frameRate, endCutOffFrequency,
				endTransitionBandWidth);

		// add aligns both kernels at index 0. Both lengths are odd, so the shorter kernel, padded
		// with zeros at its end and rotated by half the difference, shares the longer one's center
		// tap.
		final int len = Math.max(lowPass.length, hiPass.length);
		return add(shift(Arrays.copyOf(lowPass, len), (len - lowPass.length) / 2),
				shift(Arrays.copyOf(hiPass, len), (len - hiPass.length) / 2));
	}

	/**
	 * Creates the band-stop sample frequency response.
	 * 
	 * @param frameRate
	 *            the frames per second.
	 * 
	 * @param filterFrequency
	 *            the center frequency of the band-stop filter response.
	 * 
	 * @param filterBandWidth
	 *            the center band-with of the band-stop filter response.
	 * 
	 * @param transitionBandWidth
	 *            the band-with of the transition bands of the band-stop filter
	 *            response.
	 * 
	 * @return the band-stop sample frequency response.
	 */
	public static double[] createBandStop(final float frameRate,
			final float filterFrequency, final float filterBandWidth,
			final float transitionBandWidth) {

		final float filterBandWidthHalf = filterBandWidth / 2f;
		final float startCutOffFrequency = filterFrequency
				- filterBandWidthHalf;
		final float endCutOffFrequency = filterFrequency + filterBandWidthHalf;

		return createBandStop(frameRate, startCutOffFrequency,
				transitionBandWidth, endCutOffFrequency, transitionBandWidth);
	}
}
