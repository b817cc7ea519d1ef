/*
 * Stores a distribution grown outward from a mode in two lists, one per side, and keeps a
 * Kahan-compensated running sum of the probability mass added. addValue appends on the DIR_NEG or
 * DIR_POS side, each side ordered outward from the mode, and the positive side's first element
 * sits at the mode index. Readers see one contiguous range, since getStartAbsIdx and getValue
 * reverse the negative side and place it before the positive one.
 */
package com.norterix.isotope.distributions;

import com.carrotsearch.hppcrt.lists.DoubleArrayList;

import org.apache.commons.math3.util.FastMath;

public class PeakListDynamic implements PeakList {
    public static final int DIR_POS = 1;
    public static final int DIR_NEG = 0;

    int modeAbsIdx;
    IntensityScale scale;
    double probToCover;
    /**
     * Running mass in absolute probability, whatever the scale of the stored values.
     */
    double probCovered;
    /**
     * Compensation term of the Kahan sum, carrying the low-order bits lost by the last addition.
     */
    double kahanCorrection = 0.0d;
    DoubleArrayList[] probs;
    int negSize;
    int posSize;

    public PeakListDynamic(double probToCover, double variance, int modeAbsIdx, IntensityScale scale) {
        this.probToCover = probToCover;
        this.scale = scale;
        // Initial capacity only: the ceiling of the variance times 3, plus 1, so variance 2.1
        // gives 10; the lists grow as needed.
        int initSize = ((int) Math.ceil(variance) * 3) + 1;

        probs = new DoubleArrayList[2];
        probs[DIR_NEG] = new DoubleArrayList(initSize);
        probs[DIR_POS] = new DoubleArrayList(initSize);
        this.modeAbsIdx = modeAbsIdx;
        posSize = initSize;
        negSize = initSize;
    }

    public PeakListDynamic(double probToCover, int negSize, int posSize, int modeAbsIdx, IntensityScale scale) {
        this.probToCover = probToCover;
        this.scale = scale;
        probs = new DoubleArrayList[2];
        probs[DIR_NEG] = new DoubleArrayList(negSize);
        probs[DIR_POS] = new DoubleArrayList(posSize);
        this.modeAbsIdx = modeAbsIdx;
        this.posSize = posSize;
        this.negSize = negSize;
    }

    /**
     * Appends to the chosen side and adds its probability to probCovered with Kahan summation. LOG
     * values are exponentiated first, so the sum is always in probability.
     */
    public void addValue(double val, int direction) {
        probs[direction].add(val);
        double y, t;
        switch (scale) {
            case ABSOLUTE:
                y = val - kahanCorrection;
                t = probCovered + y;
                kahanCorrection = (t - probCovered) - y;
                probCovered = t;
                break;
            case LOG:
                y = FastMath.exp(val) - kahanCorrection;
                t = probCovered + y;
                kahanCorrection = (t - probCovered) - y;
                probCovered = t;
                break;
            default:
                throw new IllegalStateException("Only LOG and ABSOLUTE intensity scales are supported.");
        }
    }

    @Override
    public double getSum() {
        return probCovered;
    }

    @Override
    public IntensityScale getScale() {
        return scale;
    }

    @Override
    public void toType(IntensityScale scale) {
        if (this.scale.equals(scale)) {
            return;
        }
        switch (scale) {
            case ABSOLUTE:
                for (final DoubleArrayList p : probs) {
                    for (int i = 0; i < p.size(); i++) {
                        p.buffer[i] = FastMath.exp(p.buffer[i]);
                    }
                }
                break;
            case LOG:
                for (final DoubleArrayList p : probs) {
                    for (int i = 0; i < p.size(); i++) {
                        p.buffer[i] = FastMath.log(p.buffer[i]);
                    }
                }
                break;
        }
        this.scale = scale;
    }

    @Override
    public int getLength() {
        return probs[DIR_POS].size() + probs[DIR_NEG].size();
    }

    @Override
    public double getValue(int idxRelative) {
        // the negative list is stored outwards from the mode, so it is read in reverse
        return idxRelative < probs[DIR_NEG].size()
                ? probs[DIR_NEG].get(probs[DIR_NEG].size() - idxRelative - 1)
                : probs[DIR_POS].get(idxRelative - probs[DIR_NEG].size());
    }

    @Override
    public void updateIntensities(double multiplier) {
        switch (scale) {
            case ABSOLUTE:
                for (final DoubleArrayList p : probs) {
                    for (int i = 0; i < p.size(); i++) {
                        p.buffer[i] *= multiplier;
                    }
                }
                break;
            case LOG:
                for (final DoubleArrayList p : probs) {
                    for (int i = 0; i < p.size(); i++) {
                        p.buffer[i] += multiplier;
                    }
                }
                break;
        }
    }

    @Override
    public int getStartAbsIdx() {
        // The negative side lies left of the mode, so the range starts that many outcomes below
        // it.
        return modeAbsIdx - probs[DIR_NEG].size();
    }

    @Override
    public int getModeAbsIdx() {
        return modeAbsIdx;
    }
}
