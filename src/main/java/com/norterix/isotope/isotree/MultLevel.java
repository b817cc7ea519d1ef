/*
 * Holds one level of a chain that breaks a multinomial into nested binomials. Each level picks one
 * outcome, holds a binomial peak list for how many of its count items take that outcome, and
 * tracks the probability still to cover. setupZeroLevel starts the chain, and setup builds each
 * later level from the one before it. updateProbToCover needs the earlier level's probCovered to
 * be set first.
 */
package com.norterix.isotope.isotree;

import com.norterix.isotope.data.Outcome;
import com.norterix.isotope.distributions.Binomial;
import com.norterix.isotope.distributions.IntensityScale;
import com.norterix.isotope.distributions.Multinomial;
import com.norterix.isotope.distributions.PeakList;

class MultLevel<T extends Outcome> {
    int idx;

    T outcome;
    int outcomeIdx;
    int count;

    int outcomeIdx0;
    Multinomial<T> multinomial0;

    Multinomial<T> multinomial;
    PeakList peaks;
    /**
     * Index of the peak being visited; -1 means none yet.
     */
    int peaksPtr;
    double probToCover;
    double probPrior;
    double probCovered;
    double p;
    double pLog;
    double qLog;
    IntensityScale scale;

    void setup(MultLevel<T> level, IntensityScale scale) {
        this.idx = level.idx + 1;
        this.scale = scale;
        // The next level draws from the previous multinomial, conditioned on the outcome that
        // level picked.
        this.multinomial = level.multinomial.conditional(level.outcomeIdx);
        this.multinomial0 = level.multinomial0;
        // Count, coverage and peak fields get -1 or null here as unset markers for the caller to
        // fill.
        this.count = -1;

        setOutcome(0);
        outcomeIdx0 = findOutcomeIndexInArray(outcome, multinomial0.getOutcomes());
        this.probToCover = -1;
        this.probPrior = -1;
        this.peaks = null;
        this.probCovered = -1;
        this.peaksPtr = -1;
    }

    void setupZeroLevel(Multinomial<T> multinomial, int count, double probToCover, IntensityScale scale) {
        if (probToCover > 1)
            throw new IllegalArgumentException("Probability can't be over unity.");

        this.idx = 0;
        this.scale = scale;
        this.multinomial = multinomial;
        this.multinomial0 = multinomial;
        this.count = count;
        this.setOutcome(0);
        this.probToCover = probToCover;
        // The starting prior is a probability of 1, written as ln 1 = 0 on the log scale.
        this.probPrior = IntensityScale.ABSOLUTE.equals(scale) ? 1 : 0;
        this.peaks = Binomial.calcDistributionTheFastestLog(p, pLog, qLog, count, probToCover, scale);
        this.probCovered = peaks.getSum();
        this.peaksPtr = -1;
    }

    public void setOutcome(int index) {
        outcomeIdx = index;
        this.outcome = multinomial.getOutcomes()[outcomeIdx];
        // outcomeIdx0 maps the pick back to its position in the unconditioned multinomial.
        this.outcomeIdx0 = findOutcomeIndexInArray(outcome, multinomial0.getOutcomes());
        this.p = multinomial.getProbs()[outcomeIdx];
        this.pLog = multinomial.getLogprobs()[outcomeIdx];
        this.qLog = multinomial.getLogprobs1m()[outcomeIdx];
    }

    public int findOutcomeIndexInArray(T outcome, T[] outcomes) {
        for (int i = 0; i < outcomes.length; i++) {
            // The first equal entry wins; an absent outcome throws instead of returning -1.
            if (outcomes[i].equals(outcome))
                return i;
        }
        throw new IllegalStateException(String.format("Could not find outcome '%s' among the provided array of outcomes.", outcome));
    }

    void updateProbToCover(MultLevel level) {
        if (level.probToCover > 1)
            throw new IllegalArgumentException("Probability can't be over unity.");

        if (level.probToCover == 1)
            this.probToCover = 1;
        else
            this.probToCover = level.probToCover / level.probCovered;

        if (Double.isInfinite(probToCover) || Double.isNaN(probToCover) || probToCover > 1 || probToCover <= 0)
            throw new IllegalStateException("Calculated updated probToCover did not pass the test: Double.isInfinite(probToCover) || Double.isNaN(probToCover) || probToCover > 1 || probToCover <= 0");

        assert !(Double.isInfinite(probToCover) || Double.isNaN(probToCover) || probToCover > 1 || probToCover <= 0);
    }
}
