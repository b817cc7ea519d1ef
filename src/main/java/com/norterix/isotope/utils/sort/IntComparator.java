package com.norterix.isotope.utils.sort;

/**
 * Compares the elements at two indices.
 */
@FunctionalInterface
public interface IntComparator {
    /**
     * @return a negative number, zero or a positive number as the element at index a is less than,
     * equal to or greater than the element at index b.
     */
    int compare(int a, int b);
}
