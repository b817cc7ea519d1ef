/*
 * Holds one peak whose mass and intensity are returned for any index, so idx is ignored.
 */
package com.norterix.isotope.spectrum;

import com.norterix.isotope.distributions.IntensityScale;

public class SpectrumOnePeak implements Spectrum {
	double mass;
	double intensity;
	IntensityScale scale;

	public SpectrumOnePeak(double mass, double intensity, IntensityScale scale) {
		this.mass = mass;
		this.intensity = intensity;
		this.scale = scale;
	}

	@Override
	public int getLength() {
		return 1;
	}

	@Override
	public double getMass(int idx) {
		return mass;
	}

	@Override
	public double getIntensity(int idx) {
		return intensity;
	}

	@Override
	public void updateIntensities(double multiplier) {
		// ABSOLUTE scale multiplies; LOG scale adds the multiplier as a log value, so -2.0 with
		// 0.5 becomes -1.5; any other scale leaves intensity unchanged.
		switch (scale) {
			case ABSOLUTE:
				intensity *= multiplier;
				break;
			case LOG:
				intensity += multiplier;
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
		return Double.compare(mass, o.getMass(0));
	}
}
