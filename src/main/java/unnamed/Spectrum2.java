package unnamed;

/**
 * Interface for spectra.
 */
public interface Spectrum2 {
    /**
     * Returns the number of peaks in the spectrum.
     */
    int getPeakCount();

    /**
     * Returns the precursor m/z.
     */
    double getPrecursorMz();

    /**
     * Returns the total intensity.
     */
    double getTotalIntensity();

    /**
     * Returns the m/z value of a peak at a given index.
     */
    double getMz(int index);

    /**
     * Returns the intensity of a peak at a given index.
     */
    double getIntensity(int index);

    /**
     * Returns the noise of a peak at a given index.
     */
    double getNoise(int index);
}
