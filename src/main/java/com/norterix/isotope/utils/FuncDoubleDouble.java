package com.norterix.isotope.utils;

/**
 * A functional interface representing a (double,double) -&gt; double function.
 */
@FunctionalInterface
public interface FuncDoubleDouble {
	/**
	 * Produces a output value for the supplied input values.
	 * @param a First argument to the function.
	 * @param b Second argument to the function.
	 * @return Return value of the function.
	 */
	double fun(double a, double b);
}
