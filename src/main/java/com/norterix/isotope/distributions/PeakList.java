/*
 * Read and rescale access to peak values indexed relative to an absolute start, with mode and
 * scale.
 */
package com.norterix.isotope.distributions;

public interface PeakList {
    int getStartAbsIdx();

    int getLength();

    int getModeAbsIdx();

    double getValue(int idxRelative);

    /**
     * Add to log space, multiply to absolute.
     */
    void updateIntensities(double multiplier);

    double getSum();

    IntensityScale getScale();

    void toType(IntensityScale scale);

}
