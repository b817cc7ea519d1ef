package com.norterix.isotope.utils;

import com.norterix.isotope.distributions.IntensityScale;
import com.norterix.isotope.spectrum.Spectrum;
import com.norterix.isotope.spectrum.SpectrumSimple;
import com.norterix.isotope.utils.sort.GenericSorting;
import com.norterix.isotope.utils.sort.IntComparator;
import com.norterix.isotope.utils.sort.Swapper;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.math3.exception.MathArithmeticException;
import org.apache.commons.math3.util.FastMath;

public final class SpectrumUtils {
	private SpectrumUtils() {}

	/**
	 * Convolves a list of spectra lists in a single operation. All spectra
	 * must be of the same intensity scale, either logarithmic or absolute.
	 * @param spectra A list of other (maybe convolved) input spectra. If the
	 *                number of elements in a list is 1, then it is convolved
	 *                normally. If the number of elements is greater than one,
	 *                they are treated as convolved product of N elements with
	 *                this list, where N is the size of the list.
	 * @return The convolved spectrum, sorted by mass, in ABSOLUTE intensity scale.
	 */
	public static Spectrum convolve(List<List<Spectrum>> spectra) {
		if (spectra.isEmpty()) {
			throw new IllegalArgumentException("The list of spectra to convolve can't be empty.");
		}

		// Product over lists of each list's summed peak count, e.g. one list of 3 peaks and one of
		// 2 + 2 peaks give 3 * 4 = 12 output peaks.
		int finalSize = 1;
		List<Spectrum> refSpecList = spectra.get(0);
		if (refSpecList.isEmpty()) throw new IllegalArgumentException("None of the inner sub-lists can be empty.");
		Spectrum refSpec = refSpecList.get(0);
		if (refSpec.getLength() == 0) throw new IllegalArgumentException("None of the spectra can be of zero length.");
		IntensityScale refScale = refSpec.getIntensityScale();
		for (List<Spectrum> elementalSpectra : spectra) {
			if (elementalSpectra.isEmpty()) throw new IllegalArgumentException("None of the inner sub-lists can be empty.");
			int len = 0;
			for (Spectrum spectrum : elementalSpectra) {
				if (spectrum.getLength() == 0) throw new IllegalArgumentException("None of the spectra can be of zero length.");
				if (!refScale.equals(spectrum.getIntensityScale())) throw new IllegalArgumentException("All input spectra must be of the same intensity scale.");
				len += spectrum.getLength();
			}
			try {
				// Overflow past Integer.MAX_VALUE is reported as IllegalStateException instead of
				// wrapping around.
				finalSize = FastMath.multiplyExact(finalSize, len);
			} catch (MathArithmeticException e) {
				throw new IllegalStateException("The result of convolution is too large " +
						"to store in a single array, i.e. there are more peaks than " +
						"an Integer can hold");
			}
		}

		// (x)*(y)*(z)*(a)*(b)*(...)

		// 0 = first spectrum we convolve with
		// 1 = next spectrum we convolve with, it will contain the results of previous convolutions with the elements of the list
		// swap buffers and start again with the next one

		double[] mz0 = new double[finalSize];
		double[] ab0 = new double[finalSize];
		// Two equally sized buffers alternate as the input and output of each round.
		double[] mz1 = new double[mz0.length];
		double[] ab1 = new double[ab0.length];

		FuncDoubleDouble intensityConv;
		// Masses always add; intensities multiply in ABSOLUTE and add in LOG, since log(x*y) = log
		// x + log y.
		switch (refScale) {
			case ABSOLUTE: intensityConv = (x, y) -> x * y; break;
			case LOG: intensityConv = (x, y) -> x + y; break;
			default: throw new IllegalStateException("Intensity scale can only be LOG or ABSOLUTE.");
		}

		int ptrOut = 0;
		// Seed buffer 0 with every peak of the first list, concatenated.
		for (int i = 0; i < refSpecList.size(); i++) {
			Spectrum spectrum = refSpecList.get(i);
			for (int j = 0; j < spectrum.getLength(); j++) {
				mz0[ptrOut] = spectrum.getMass(j);
				ab0[ptrOut] = spectrum.getIntensity(j);
				ptrOut++;
			}
		}

		int ptrMax = ptrOut;

		for (int i = 1; i < spectra.size(); i++) {
			// loop over all results of the previous convolution
			ptrOut = 0;
			// Each peak from the previous round pairs with every peak of every spectrum in list i.
			for (int ptrCur = 0; ptrCur < ptrMax; ptrCur++) {
				// loop over all spectra in that list
				List<Spectrum> elemSpecs = spectra.get(i);
				for (Spectrum elemSpec : elemSpecs) {
					// loop over all peaks
					for (int j = 0; j < elemSpec.getLength(); j++) {
						mz1[ptrOut] = mz0[ptrCur] + elemSpec.getMass(j);
						ab1[ptrOut] = intensityConv.fun(ab0[ptrCur], elemSpec.getIntensity(j));
						ptrOut++;
					}
				}
			}

			// swap in and out buffers
			ptrMax = ptrOut;
			// The output becomes the next round's input and ptrMax carries its filled length;
			// after the last round mz0/ab0 hold the full result.
			double[] mzTmp = mz0;
			double[] abTmp = ab0;
			mz0 = mz1;
			ab0 = ab1;
			mz1 = mzTmp;
			ab1 = abTmp;
		}

		// sort by mz
		final double[] mz0sorted = mz0;
		final double[] ab0sorted = ab0;
		// Sorts indices by mass; the swapper moves both arrays together so each intensity stays
		// with its mass.
		IntComparator comp = (i1, i2) -> Double.compare(mz0sorted[i1], mz0sorted[i2]);
		Swapper swapper = new Swapper() {
			@Override
			public void swap(int i1, int i2) {
				// swap elements
				double mzTmp = mz0sorted[i1];
				mz0sorted[i1] = mz0sorted[i2];
				mz0sorted[i2] = mzTmp;

				double abTmp = ab0sorted[i1];
				ab0sorted[i1] = ab0sorted[i2];
				ab0sorted[i2] = abTmp;
			}
		};
		GenericSorting.mergeSort(0, mz0sorted.length, comp, swapper);

		SpectrumSimple result = new SpectrumSimple(mz0, ab0, refScale);
		// The result is always ABSOLUTE, whatever the input scale.
		result.toScale(IntensityScale.ABSOLUTE);
		return result;
	}

	public static void print(List<Spectrum> spectra) {
		// Sorts the caller's list in place.
		Collections.sort(spectra);

		final TreeMap<Double, Peak> map = new TreeMap<>();

		double intensitySum = 0d;
		double intensityMax = Double.NEGATIVE_INFINITY;

		for (Spectrum spectrum : spectra) {
			for (int i = 0; i < spectrum.getLength(); i++) {
				double intensity = spectrum.getIntensity(i);
				if (IntensityScale.LOG.equals(spectrum.getIntensityScale())) {
					intensity = FastMath.exp(intensity);
				}
				intensitySum += intensity;
				// Keyed by mass: a later peak with an equal mass replaces the earlier one in the
				// listing, but both were added to intensitySum.
				map.put(spectrum.getMass(i), new Peak(spectrum.getMass(i), intensity));

				if (intensity > intensityMax) {
					intensityMax = intensity;
				}
			}
		}

		Format fmt = new DecimalFormat("0.000E00");
		int cnt = 0;
		for (Peak peak : map.values()) {
			// The percentage is relative to the tallest peak.
			System.out.printf("#%5d: %.5f -> %s (%6.2f%%)\n", ++cnt,
					peak.mass, fmt.format(peak.intensity),
					(peak.intensity / intensityMax * 100d));
		}
		System.out.printf("Total intensity: %.5f\n", intensitySum);
		// The check assumes normalized distributions whose intensities sum to 1.
		if (intensitySum > 1.0d) {
			double error = intensitySum - 1d;
			System.err.printf("TOTAL INTENSITY WAS OVER UNITY (val: %.20f, error: %.20f), THIS SHOULD NOT HAPPEN\n",
					intensitySum, error);
		}
	}

	private static class Peak implements Comparable<Peak> {
		double mass;

		double intensity;

		public Peak(double mass, double intensity) {
			this.mass = mass;
			this.intensity = intensity;
		}

		@Override
		public int compareTo(Peak o) {
			return Double.compare(mass, o.mass);
		}
	}

	public static double totalIntensity(List<Spectrum> spectra) {
		double sum = 0d;
		double c = 0d;  // compensation for kahan sum
		for (Spectrum s : spectra) {
			switch (s.getIntensityScale()) {
				case ABSOLUTE:
					for (int i = 0; i < s.getLength(); i++) {
						// Kahan step: c holds the low-order bits lost by the previous addition and
						// is subtracted back in.
						double y = s.getIntensity(i) - c;
						double t = sum + y;
						c = (t - sum) - y;
						sum = t;
					}
					break;
				case LOG:
					for (int i = 0; i < s.getLength(); i++) {
						// LOG intensities are exponentiated first so the sum is in absolute units.
						double y = FastMath.exp(s.getIntensity(i)) - c;
						double t = sum + y;
						c = (t - sum) - y;
						sum = t;
					}
					break;
				default:
					throw new IllegalArgumentException("Only supports LOG and ABSOLUTE scale spectra");
			}
		}
		return sum;
	}

	/**
	 * Merges close mass peaks within given distance to a new distribution which
	 * represents a weighted average of their masses. An intensity of a peak is
	 * its weight and intensities are summed.
	 * @param spectrum The input distribution for which this needs to be
	 *                              done.
	 * @param distance Distance between two peaks (center-to-center) at which
	 *                 they can be merged.
	 * @return A new distribution in the same intensity scale as the input.
	 */
	public static Spectrum mergePeaksWeightedAverage(Spectrum spectrum, double distance) {
		return mergePeaksWeightedAverage(spectrum, distance, 0d);
	}

	/**
	 * Merges close mass peaks within given distance to a new distribution which
	 * represents a weighted average of their masses. An intensity of a peak is
	 * its weight and intensities are summed.
	 *
	 * Intensities are summed in the ABSOLUTE scale and the result is converted back to the input scale.
	 * @param spectrum The input distribution for which this needs to be
	 *                              done.
	 * @param distance Distance between two peaks (center-to-center) at which
	 *                 they can be merged.
	 * @param minPctOfTopPeak Drop any peaks smaller than the given fraction of the highest peak.
	 * @return A new distribution in the same intensity scale as the input.
	 */
	public static Spectrum mergePeaksWeightedAverage(Spectrum spectrum, double distance, double minPctOfTopPeak) {
		// Both ends are inclusive; because the filter below is strict, 1.0 keeps no peaks.
		if ((minPctOfTopPeak < 0d) || (minPctOfTopPeak > 1d)) {
			throw new IllegalArgumentException("minPctOfTopPeak must be in range [0.0 - 1.0]");
		}
		int len = spectrum.getLength();
		final IntensityScale refScale = spectrum.getIntensityScale();
		// Empty input yields an empty spectrum in the input scale.
		if (len < 1) return new SpectrumSimple(0, refScale);
		FuncDouble intensityTransform;
		// Intensities are summed in absolute units, because adding log values would multiply the
		// intensities.
		switch (refScale) {
			case ABSOLUTE: intensityTransform = intensity -> intensity; break;
			case LOG:      intensityTransform = FastMath::exp; break;
			default: throw new IllegalArgumentException("Only LOG and ABSOLUTE scales are supported");
		}
		double[] mz = new double[len];
		double[] ab = new double[len];
		mz[0] = spectrum.getMass(0);
		ab[0] = intensityTransform.fun(spectrum.getIntensity(0));
		int ptrCur = 0;
		for (int ptrNex = 1; ptrNex < len; ptrNex++) {
			double mzCur = mz[ptrCur];
			double mzNex = spectrum.getMass(ptrNex);
			// Compared with the running merged mass, so a chain of neighbours each within distance
			// collapses into one peak, e.g. 100.000 (ab 3) and 100.004 (ab 1) with distance 0.01
			// give 100.001 with ab 4.
			if (Math.abs(mzCur - mzNex) < distance) {  // merge two close peaks: sum intensities, weighted average of masses
				double abCur = ab[ptrCur];
				double abNex = intensityTransform.fun(spectrum.getIntensity(ptrNex));
				double abNew = abCur + abNex;
				double mzNew = ((mzCur * abCur) + (mzNex * abNex)) / abNew;
				mz[ptrCur] = mzNew;
				ab[ptrCur] = abNew;
			} else {  // start new peak, there is no peak close
				ptrCur++;
				mz[ptrCur] = spectrum.getMass(ptrNex);
				ab[ptrCur] = intensityTransform.fun(spectrum.getIntensity(ptrNex));
			}
		}
		if (minPctOfTopPeak > 0d) {
			// find largest peak
			int maxIdx = 0;
			// Slots past ptrCur still hold zeros from allocation.
			for (int i = 0; i < ab.length; i++) {
				if (ab[i] > ab[maxIdx]) maxIdx = i;
			}
			double max = ab[maxIdx];
			int[] idxsOfPassedPeaks = new int[ab.length];
			int ptr = -1;
			for (int i = 0; i < ab.length; i++) {
				// The positive check keeps those unused zero slots out of the result.
				if (ab[i] > 0d && (ab[i] / max) > minPctOfTopPeak) {
					idxsOfPassedPeaks[++ptr] = i;
				}
			}

			int newSize = ptr + 1;
			// Compacting in place works because idxsOfPassedPeaks[i] >= i, so each source slot is
			// read before anything overwrites it.
			for (int i = 0; i < newSize; i++) {
				mz[i] = mz[idxsOfPassedPeaks[i]];
				ab[i] = ab[idxsOfPassedPeaks[i]];
			}
			mz = Arrays.copyOf(mz, newSize);
			ab = Arrays.copyOf(ab, newSize);
		} else {
			int newSize = ptrCur + 1;
			mz = Arrays.copyOf(mz, newSize);
			ab = Arrays.copyOf(ab, newSize);
		}
		// Built in ABSOLUTE and then converted back to the caller's scale.
		SpectrumSimple result = new SpectrumSimple(mz, ab, IntensityScale.ABSOLUTE);
		result.toScale(refScale);
		return result;
	}
}
