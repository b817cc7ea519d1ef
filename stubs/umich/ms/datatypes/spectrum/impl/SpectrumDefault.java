// Stand-in for the umich.ms in-memory peak list. Written from its callers.
package umich.ms.datatypes.spectrum.impl;

import umich.ms.datatypes.spectrum.ISpectrum;

public final class SpectrumDefault implements ISpectrum {
    private final double[] mzs;
    private final double[] intensities;

    /**
     * Keeps the two peak arrays (not copied; they must have the same length). The third array
     * and the summary values (minimum intensity, minimum non-zero intensity, maximum intensity,
     * m/z of the maximum, total intensity) are what callers computed beforehand; nothing reads
     * them back from a spectrum, so this stand-in does not keep them.
     */
    public SpectrumDefault(double[] mzs, double[] intensities, double[] otherArray,
                           double minInt, double minIntNonZero, double maxInt, double maxIntMz, double sumInt) {
        this.mzs = mzs;
        this.intensities = intensities;
    }

    @Override
    public double[] getMZs() {
        return mzs;
    }

    @Override
    public double[] getIntensities() {
        return intensities;
    }
}
