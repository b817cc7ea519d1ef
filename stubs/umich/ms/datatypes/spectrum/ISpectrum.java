// Stand-in for the umich.ms peak list of one scan. Written from its callers.
package umich.ms.datatypes.spectrum;

public interface ISpectrum {
    /** Peak m/z values, in file order. */
    double[] getMZs();

    /** Peak intensities, parallel to getMZs(). */
    double[] getIntensities();
}
