/*
 * Callback that GenericSorting calls to exchange two indexed elements.
 */
package com.norterix.isotope.utils.sort;

/**
 * Swaps the elements at two indices.
 */
@FunctionalInterface
public interface Swapper {
    void swap(int a, int b);
}
