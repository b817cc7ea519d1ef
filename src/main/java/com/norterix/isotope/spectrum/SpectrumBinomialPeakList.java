/*
 * Describes an evenly spaced spectrum: peak i sits at massStart + i*massDelta, while intensities,
 * peak count and intensity scale all come from the wrapped PeakList, and scaling changes that
 * PeakList in place.
 */
package com.norterix.isotope.spectrum;

import com.norterix.isotope.distributions.IntensityScale;
import com.norterix.isotope.distributions.PeakList;

/**
 * Only describes a spectrum. Does not check the validity of the input
 * parameters, this is up to the user.
 */
public class SpectrumBinomialPeakList implements Spectrum {
	double massStart;
	double massDelta;
	PeakList peaks;

	public SpectrumBinomialPeakList(double massStart, double massDelta,
                                    PeakList peaks) {
		this.massStart = massStart;
		this.massDelta = massDelta;
		this.peaks = peaks;
	}

	public double getMassStart() {
		return massStart;
	}

	public double getMassDelta() {
		return massDelta;
	}

	public PeakList getPeaks() {
		return peaks;
	}

	@Override
	public int getLength() {
		return peaks.getLength();
	}

	@Override
	public double getMass(int idx) {
		// For example, massStart 100.0 and massDelta 1.003 put index 2 at 102.006; idx is not
		// checked against getLength.
		return massStart + idx*massDelta;
	}

	@Override
	public double getIntensity(int idx) {
		return peaks.getValue(idx);
	}

	@Override
	public void updateIntensities(double multiplier) {
		peaks.updateIntensities(multiplier);
	}

	@Override
	public IntensityScale getIntensityScale() {
		return peaks.getScale();
	}

	@Override
	public int compareTo(Spectrum o) {
		// Orders by first peak mass, since massStart is what getMass(0) returns.
		return Double.compare(massStart, o.getMass(0));
	}
}
