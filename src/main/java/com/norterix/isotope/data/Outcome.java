package com.norterix.isotope.data;

/**
 * One outcome of a discrete distribution, e.g. one isotope of an element.
 */
public interface Outcome {
    /**
     * @return probability of this outcome, in [0, 1].
     */
    double probability();
}
