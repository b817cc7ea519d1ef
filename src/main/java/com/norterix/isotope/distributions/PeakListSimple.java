/*
 * Holds a fixed-length run of peak intensities that starts at an absolute index, stored either as
 * plain values or as natural logs, according to the scale. Scaling, conversion between the two
 * forms and summing all work on the same array. The total is cached in a field, and NaN marks it
 * as needing to be computed again.
 */
package com.norterix.isotope.distributions;

import org.apache.commons.math3.util.FastMath;

/**
 * Basic PeakList implementation.
 */
@Deprecated
public class PeakListSimple implements PeakList {

    IntensityScale scale;
    int startAbsIdx;
    int modeRelIdx;
    double[] values;

    /**
     * NaN means not yet computed; getSum fills it and updateIntensities resets it to NaN.
     */
    double sum = Double.NaN;

    public PeakListSimple(int startAbsIdx, int len, int modeAbsIdx, IntensityScale scale) {
        this.startAbsIdx = startAbsIdx;
        this.modeRelIdx = modeAbsIdx - startAbsIdx; // store relative version
        this.scale = scale;
        this.values = new double[len];
    }

    /**
     * Unlike PeakListDynamic's, this mode is relative to startAbsIdx.
     */
    @Override
    public int getModeAbsIdx() {
        return modeRelIdx;
    }

    @Override
    public int getLength() {
        return values.length;
    }

    @Override
    public double getValue(int idxRelative) {
        return values[idxRelative];
    }

    @Override
    public void updateIntensities(double multiplier) {
        switch (scale) {
            case ABSOLUTE:
                for (int i = 0; i < values.length; i++)
                    values[i] *= multiplier;
                break;
            // On the log scale a product becomes a sum, so multiplier is taken as a log factor:
            // scaling by 0.5 means adding about -0.693.
            case LOG:
                for (int i = 0; i < values.length; i++)
                    values[i] += multiplier;
                break;
        }
        sum = Double.NaN;
    }

    @Override
    public double getSum() {
        if (Double.isNaN(this.sum)) {
            double sum = 0;

            // Kahan compensated summation
            double u = 0;
            double t;

            switch (getScale()) {
                case ABSOLUTE:
                    for (int i = 0; i < values.length; i++) {
                        double val = values[i];
                        // u carries the low-order part lost in the previous addition and is
                        // subtracted back from the next value.
                        t = sum + (val - u);
                        u = (t - sum) - (val - u);
                        sum = t;
                    }
                    break;
                case LOG:
                    for (int i = 0; i < values.length; i++) {
                        // Log values are exponentiated first, so the total is of plain
                        // intensities; for example, stored values 0 and ln 0.5 sum to 1.5.
                        double val = FastMath.exp(values[i]);
                        t = sum + (val - u);
                        u = (t - sum) - (val - u);
                        sum = t;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Only supports LOG and ABSOLUTE scale spectra");
            }
            this.sum = sum;
        }
        return this.sum;
    }

    @Override
    public int getStartAbsIdx() {
        return startAbsIdx;
    }

    @Override
    public IntensityScale getScale() {
        return scale;
    }

    @Override
    public void toType(IntensityScale type) {
        // Returning early keeps exp or log from being applied twice to the same values.
        if (scale.equals(type))
            return;

        switch (type) {
            case ABSOLUTE:
                for (int i = 0; i < values.length; i++)
                    values[i] = FastMath.exp(values[i]);
                break;
            case LOG:
                for (int i = 0; i < values.length; i++)
                    values[i] = FastMath.log(values[i]);
                break;
        }
        scale = type;
    }
}
