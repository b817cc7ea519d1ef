/*
 * Wraps commons-math's BinomialDistribution in a static helper that builds a fresh distribution on
 * each call, so nothing is kept between calls; a negative n or a p outside [0, 1] makes that
 * constructor throw.
 */
package com.norterix.isotope.distributions;

import org.apache.commons.math3.distribution.BinomialDistribution;

/**
 * Access to the saddle point expansion of the binomial pmf, which commons-math keeps
 * package-private; its binomial distribution evaluates the log pmf with it.
 */
final class SaddlePointExpansion {
    private SaddlePointExpansion() {}

    /**
     * Log of P(X = x) for X ~ Binomial(n, p). q must be 1 - p: the work is done with p alone.
     * Outside 0..x..n the result is negative infinity.
     */
    static double logBinomialProbability(int x, int n, double p, double q) {
        // No random generator: building the default one per call would be costly, and none is
        // needed to evaluate the pmf.
        return new BinomialDistribution(null, n, p).logProbability(x);
    }
}
