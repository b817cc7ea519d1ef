/*
 * Computes ln n! through commons-math log-gamma, never forming n!, which overflows a double once n
 * exceeds 170.
 */
package com.norterix.isotope.utils;

import org.apache.commons.math3.special.Gamma;

public final class LogFactorial {
    private LogFactorial() {}

    /**
     * Natural log of n!, e.g. logFactorial(3) = ln 6, as ln Gamma(n + 1) so that large n cost no
     * more than small ones.
     */
    public static double logFactorial(int n) {
        return Gamma.logGamma(n + 1.0);
    }
}
