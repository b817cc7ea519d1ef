/*
 * Stores an isotope peak profile as offsets: the first peak mass, the gaps between neighbouring
 * peaks, each peak's offset from a monoisotopic mass, and the offset to the tallest peak.
 * AveragineTable builds these from merged isotope spectra through the second constructor.
 */
package unnamed;

import com.norterix.isotope.spectrum.Spectrum;

import java.io.Serializable;

public final class SerialPeakProfile implements Spectrum2, Serializable {
    private final double dmToBasePeak;

    /**
     * Mass in Daltons of the first peak.
     */
    private final double firstPeakMass;

    /**
     * Delta mass from each peak to the next one. Size is intensities.length - 1.
     */
    private final double[] dmToNextPeak;

    /**
     * The delta mass of each peak from the mono isotopic mass.
     */
	private final double[] dmToMono;

    /**
     * Peak intensities. Same size as dmToMono.
     */
	private final double[] intensities;

    /**
     * Requires at least two peaks, one fewer gap than intensities, and one dmToMono entry per
     * intensity; the arrays are kept as given, not copied.
     */
    public SerialPeakProfile(final double dmToBasePeak, final double firstPeakMass, final double[] dmToNextPeak, final double[] dmToMono, final double[] intensities) {
        if (!(dmToNextPeak.length == intensities.length - 1)) {
            throw new IllegalArgumentException("dmToNnextPeak array length must be one less than abundance array");
        }
        if (!(dmToNextPeak.length != 0)) {
            throw new IllegalArgumentException("dmToNnextPeak array must be non zero length");
        }
        if (!(intensities.length == dmToMono.length)) {
            throw new IllegalStateException("dmToMono array must be the same size as ab array.");
        }
        this.dmToBasePeak = dmToBasePeak;
        this.firstPeakMass = firstPeakMass;
        this.dmToNextPeak = dmToNextPeak;
        this.dmToMono = dmToMono;
        this.intensities = intensities;
    }

    /**
     * Offsets are massMono minus peak mass, so heavier peaks give negative values. Example:
     * massMono 1000.0 and peaks at 1000.0, 1001.0 and 1002.0 with intensities 0.5, 0.35 and 0.15
     * give gaps [1.0, 1.0], dmToMono [0, -1, -2] and dmToBasePeak 0. A single-peak spectrum is
     * accepted here and gives an empty gap array.
     */
    public SerialPeakProfile(final double massMono, Spectrum spec) {
        if (!(spec.getLength() > 0)) {
            throw new IllegalArgumentException("Spectrum must be non zero length");
        }

        dmToNextPeak = new double[spec.getLength()-1];
        for (int i=1; i<spec.getLength(); i++) {
            dmToNextPeak[i-1] = spec.getMass(i) - spec.getMass(i-1);
        }

        firstPeakMass = spec.getMass(0);

        intensities = new double[spec.getLength()];
        dmToMono = new double[spec.getLength()];
        int maxabindex = 0;
        for (int i=0; i<spec.getLength(); i++) {
            intensities[i] = spec.getIntensity(i);
            dmToMono[i] = massMono - spec.getMass(i);
            // The strict comparison keeps the first of several equal maxima as the base peak.
            if (intensities[i] > intensities[maxabindex]) {
                maxabindex = i;
            }
        }

        dmToBasePeak = massMono - spec.getMass(maxabindex);
    }

    @Override
    public final int getPeakCount() {
        return intensities.length;
    }

    @Override
    public final double getPrecursorMz() {
        return firstPeakMass;
    }

    @Override
    public final double getTotalIntensity() {
        return dmToBasePeak;
    }

    @Override
    public final double getMz(final int peakIndex) {
        return dmToNextPeak[peakIndex];
    }

    @Override
    public final double getIntensity(final int peakIndex) {
        return dmToMono[peakIndex];
    }

    @Override
    public final double getNoise(final int peakIndex) {
        return intensities[peakIndex];
    }
}
