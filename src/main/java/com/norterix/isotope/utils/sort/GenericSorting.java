/*
 * Sorts an index range stably through caller-supplied IntComparator and Swapper callbacks.
 * mergeSort splits recursively, insertion-sorts short ranges, and merges sorted halves in place;
 * merge relies on the binary searches and the block rotation below. The comparator must read
 * whatever element currently sits at an index, since swaps move elements while the sort runs.
 */
package com.norterix.isotope.utils.sort;

/**
 * Sorting of data that is reached only through a comparator and a swapper of indices, so several
 * parallel arrays can be sorted together.
 */
public final class GenericSorting {
    /**
     * Ranges up to this length are sorted by insertion.
     */
    private static final int SMALL = 12;

    private GenericSorting() {}

    /**
     * Sorts the index range [from, to) in place. The sort is stable: equal elements keep their
     * order. Merging works without a buffer, by rotating blocks with the swapper, so it takes
     * O(n log^2 n) comparisons and swaps.
     */
    public static void mergeSort(int from, int to, IntComparator c, Swapper swapper) {
        // Ranges of 12 or fewer; the strict > in the inner loop never swaps equal neighbours,
        // which keeps the sort stable.
        if (to - from <= SMALL) {
            for (int i = from + 1; i < to; i++) {
                for (int j = i; j > from && c.compare(j - 1, j) > 0; j--) {
                    swapper.swap(j - 1, j);
                }
            }
            return;
        }
        // The unsigned shift keeps the midpoint correct even when from + to overflows int.
        int mid = (from + to) >>> 1;
        mergeSort(from, mid, c, swapper);
        mergeSort(mid, to, c, swapper);
        // Already in order: the halves need no merge.
        if (c.compare(mid - 1, mid) <= 0) {
            return;
        }
        merge(from, mid, to, c, swapper);
    }

    /**
     * Merges the sorted runs [from, mid) and [mid, to). The longer run is cut in half; the matching
     * cut of the other run is found by binary search, the two middle blocks are swapped by a
     * rotation, and both sides are merged recursively.
     */
    private static void merge(int from, int mid, int to, IntComparator c, Swapper swapper) {
        int len1 = mid - from;
        int len2 = to - mid;
        if (len1 == 0 || len2 == 0) {
            return;
        }
        // Two elements: they are swapped only when the right one is strictly smaller, so ties keep
        // their order.
        if (len1 + len2 == 2) {
            if (c.compare(mid, from) < 0) {
                swapper.swap(from, mid);
            }
            return;
        }
        int cut1, cut2;
        if (len1 > len2) {
            cut1 = from + len1 / 2;
            // first element of the right run not less than the cut element
            cut2 = lowerBound(mid, to, cut1, c);
        } else {
            cut2 = mid + len2 / 2;
            // first element of the left run greater than the cut element
            cut1 = upperBound(from, mid, cut2, c);
        }
        // Moves the left block [cut1, mid) behind the right block [mid, cut2).
        rotate(cut1, mid, cut2, swapper);
        // Example: cut1 = 2, mid = 5, cut2 = 7 puts the two right elements at 2..3 and the three
        // left ones at 4..6, so newMid = 4.
        int newMid = cut1 + (cut2 - mid);
        merge(from, cut1, newMid, c, swapper);
        merge(newMid, cut2, to, c, swapper);
    }

    /**
     * First index in [from, to) whose element is not less than the element at key, or to if there
     * is none; key lies outside the range and nothing moves during the search.
     */
    private static int lowerBound(int from, int to, int key, IntComparator c) {
        while (from < to) {
            int m = (from + to) >>> 1;
            if (c.compare(m, key) < 0) {
                from = m + 1;
            } else {
                to = m;
            }
        }
        return from;
    }

    /**
     * First index in [from, to) whose element is greater than the element at key, so left elements
     * equal to it stay left of the cut.
     */
    private static int upperBound(int from, int to, int key, IntComparator c) {
        while (from < to) {
            int m = (from + to) >>> 1;
            if (c.compare(key, m) < 0) {
                to = m;
            } else {
                from = m + 1;
            }
        }
        return from;
    }

    /**
     * Exchanges the blocks [from, mid) and [mid, to) by three reversals.
     */
    private static void rotate(int from, int mid, int to, Swapper swapper) {
        // For a b | c d e: the two reversals give b a | e d c, and the full reversal then gives c
        // d e a b.
        reverse(from, mid, swapper);
        reverse(mid, to, swapper);
        reverse(from, to, swapper);
    }

    private static void reverse(int from, int to, Swapper swapper) {
        for (int i = from, j = to - 1; i < j; i++, j--) {
            swapper.swap(i, j);
        }
    }
}
