package com.norterix.isotope.utils;

import org.apache.commons.math3.util.CombinatoricsUtils;

public final class LogFactorial {
    private LogFactorial() {}

    /**
     * Natural log of n!, e.g. logFactorial(3) = ln 6.
     *
     * @throws org.apache.commons.math3.exception.NotPositiveException if n is negative.
     */
    public static double logFactorial(int n) {
        return CombinatoricsUtils.factorialLog(n);
    }
}
