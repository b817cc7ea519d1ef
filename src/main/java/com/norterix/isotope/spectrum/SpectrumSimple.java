package com.norterix.isotope.spectrum;

import com.norterix.isotope.distributions.IntensityScale;

import org.apache.commons.math3.util.FastMath;

/**
 * A spectrum object where m/z and intensity values are stored in arrays. The
 * arrays are referenced, not copied. Only describes a spectrum. Only the
 * array lengths are checked, the rest of the input is up to the user.
 */
public class SpectrumSimple implements Spectrum {
	private final double[] mz;
	private final double[] ab;
	private IntensityScale scale;
	/**
	 * Number of valid peaks; with the size constructor it may be less than the array lengths.
	 */
	private final int size;

	/** Creates a new spectrum and initializes mass and intensity arrays to a
	 * given size. The arrays are filled with zeros.
	 * @param size The number of data points in the spectrum.
	 * @param scale The intensity scale.
	 */
	public SpectrumSimple(int size, IntensityScale scale) {
		this.mz = new double[size];
		this.ab = new double[size];
		this.size = size;
		this.scale = scale;
	}

	/** Creates a new spectrum from a given zipped arrays of m/z and intensities
	 * arrays. The arrays are <strong>NOT</strong> copied, they are simply
	 * referenced. Arrays of m/z and intensity must have the same size.
	 * @param mz Mass locations of peaks.
	 * @param ab Intensities of peaks.
	 * @param scale A scale of intensities.
	 */
    public SpectrumSimple(double[] mz, double[] ab, IntensityScale scale) {
		if (mz.length != ab.length) throw new IllegalArgumentException("Mz and intensity arrays must be of the same size.");
		// Arrays are shared with the caller, so later writes on either side are seen by both.
		this.mz = mz;
		this.ab = ab;
		size = mz.length;
		this.scale = scale;
	}

	/** Creates a new spectrum from a given zipped arrays of m/z and intensities
	 * arrays while specifying a separate limit, up to which the arrays are
	 * valid. The arrays are <strong>NOT</strong> copied, they are simply
	 * referenced.
	 * @param mz Mass locations of peaks.
	 * @param ab Intensities of peaks.
	 * @param size A number of valid peaks. Must not be bigger than the size of
	 *             any of mass or intensity arrays.
	 * @param scale A scale of intensities.
	 */
    public SpectrumSimple(double[] mz, double[] ab, int size, IntensityScale scale) {
		if (mz.length < size || ab.length < size) {
			throw new IllegalArgumentException("Mz and intensity arrays must be at least as long as the 'size' parameter.");
		}
		this.mz = mz;
		this.ab = ab;
		this.size = size;
		this.scale = scale;
	}

	/**
	 * Converts spectrum into one of the supported scales. When the desired
	 * scale matches the current one, it's a NOOP.
	 * @param scale Desired intensity scale.
	 */
    public void toScale(IntensityScale scale) {
		// Conversion is in place on the shared intensity array and covers every slot of it,
		// including any past size.
		if (this.scale.equals(scale)) return;
		switch (scale) {
			case ABSOLUTE:
				for (int i = 0; i < ab.length; i++) {
					// exp reverses the log scale; a log value of -Infinity becomes 0.
					ab[i] = FastMath.exp(ab[i]);
				}
				this.scale = scale;
				break;
			case LOG:
				for (int i = 0; i < ab.length; i++) {
					// log maps a zero intensity to -Infinity.
					ab[i] = FastMath.log(ab[i]);
				}
				this.scale = scale;
				break;
			default:
				break;
		}
	}

	@Override
	public int getLength() {
		return size;
	}

	@Override
	public double getMass(int idx) {
		return mz[idx];
	}

	@Override
	public double getIntensity(int idx) {
		return ab[idx];
	}

	@Override
	public void updateIntensities(double multiplier) {
		// Same convention as the interface: ABSOLUTE multiplies and LOG adds the argument; only
		// the first size peaks change.
		switch (scale) {
			case ABSOLUTE:
				for (int i = 0; i < size; i++) {
					ab[i] *= multiplier;
				}
				break;
			case LOG:
				for (int i = 0; i < size; i++) {
					ab[i] += multiplier;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public IntensityScale getIntensityScale() {
		return scale;
	}

	@Override
	public int compareTo(Spectrum o) {
		// Reads mz[0] directly, so an empty spectrum throws ArrayIndexOutOfBoundsException here.
		return Double.compare(mz[0], o.getMass(0));
	}
}
