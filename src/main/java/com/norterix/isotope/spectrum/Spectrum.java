package com.norterix.isotope.spectrum;

import com.norterix.isotope.distributions.IntensityScale;

/**
 * Represents a discretized isotopic spectrum.
 *
 */
public interface Spectrum extends Comparable<Spectrum> {

	/** Gets number of isotopic peaks in a spectrum.
	 * @return Number of isotopic peaks.
	 */
	int getLength();

	/** Gets mass location of a given isotopic peak. Indexes must be valid!
	 * @param idx Peak index, starting at zero.
	 * @return M/z location of that isotopic peak.
	 */
	double getMass(int idx);

	/** Gets intensity of a given isotopic peak. Indexes must be valid!
	 * @param idx Peak index, starting at zero.
	 * @return Intensity of that isotopic peak.
	 */
	double getIntensity(int idx);

	/** Scales all intensities in a spectrum by a given amount. Take care to
	 * ensure that scaling factor and intensity scale are in such domain that
	 * you don't shift a zero-intensity (in the corresponding domain) to a
	 * non-zero intensity. For example: scaling by exp(m) in log domain is safe
	 * since you're moving from -Inf to +Inf, while scaling by ln(m) is not
	 * since you're moving from 0 to -Inf.
	 * @param multiplier A number by which the intensities should be multiplied.
	 */
    void updateIntensities(double multiplier);

	/**
	 * Returns a scale of intensities. Must be one of the scales listed in the
	 * IntensityScale enum.
	 * @return {@link IntensityScale} enum value.
	 */
    IntensityScale getIntensityScale();
}
