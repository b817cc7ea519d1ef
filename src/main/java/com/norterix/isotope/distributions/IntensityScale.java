/*
 * Marks stored values as plain probabilities or their natural logarithms.
 */
package com.norterix.isotope.distributions;

public enum IntensityScale {
    ABSOLUTE, LOG;
}
