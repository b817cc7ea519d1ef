package com.norterix.isotope.utils;

/**
 * A functional interface representing a double -&gt; double function.
 */
@FunctionalInterface
public interface FuncDouble {
    /**
     * Produces a output value for the supplied input value.
     * @param val The supplied input value.
     * @return The produced output value.
     */
    double fun(double val);
}
