/*
 * Checks binomial peak lists and multinomial conditionals against probabilities worked out by
 * hand. One test checks the edge of a binomial list at full coverage, one checks the renormalised
 * conditional and its copy, and one checks that a list converted to the LOG scale still reports
 * its sum as a probability.
 */
package com.norterix.isotope.distributions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norterix.isotope.data.Isotope;

import org.junit.jupiter.api.Test;

class DistributionsTest {

    @Test
    void fullCoverageStopsAtZeroSuccesses() {
        PeakListDynamic peaks = Binomial.calcDistributionTheFastest(0.5, 5, 1);
        // A start index of 0 and a length of 6 mean every count from 0 up to 5 is kept, and the
        // six peaks must sum to one.
        assertEquals(0, peaks.getStartAbsIdx());
        assertEquals(6, peaks.getLength());
        assertEquals(1, peaks.getSum(), 1e-12);
    }

    @Test
    void conditionalAndItsCopyKeepTheRenormalisedProbabilities() {
        Isotope[] isotopes = {new Isotope(1, 0.5), new Isotope(2, 0.3), new Isotope(3, 0.2)};
        // conditional(0) drops the first isotope and renormalises the rest: 0.3 / 0.5 = 0.6 and
        // 0.2 / 0.5 = 0.4.
        Multinomial<Isotope> conditional = new Multinomial<>(Isotope.class, isotopes).conditional(0);
        assertArrayEquals(new double[] {0.6, 0.4}, conditional.copy().getProbs(), 1e-12);
        // 0.62 / 0.69 and 0.07 / 0.69 add up to one plus a rounding error.
        isotopes = new Isotope[] {new Isotope(1, 0.31), new Isotope(2, 0.62), new Isotope(3, 0.07)};
        assertArrayEquals(new double[] {0.62 / 0.69, 0.07 / 0.69}, new Multinomial<>(Isotope.class, isotopes).conditional(0).getProbs(), 1e-12);
    }

    @Test
    void logScaleListSumsAsProbabilities() {
        PeakList peaks = new Binomial(0.5).calcDistribution(10, 0.99);
        double sum = peaks.getSum();
        // The list is rebuilt so that the reference sum comes from a list that toType has not
        // converted.
        peaks = new Binomial(0.5).calcDistribution(10, 0.99);
        peaks.toType(IntensityScale.LOG);
        assertEquals(IntensityScale.LOG, peaks.getScale());
        assertEquals(sum, peaks.getSum(), 1e-12);
    }
}
