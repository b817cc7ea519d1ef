/*
 * Keeps the largest capacity keys offered so far. add drops a key that cannot beat the current
 * minimum, or else evicts that minimum. Both add and removeMin reallocate values to the new size.
 */
package unnamed;

import java.util.Arrays;

/**
 * Min-heap of packed longs that holds at most capacity keys; when full, add keeps the largest.
 * values[0] is the smallest key, and values is always exactly size long, so it can be read whole.
 */
public final class LongList {
    public final int capacity;
    public int size;
    public long[] values = new long[0];

    public LongList(int capacity) {
        this.capacity = capacity;
    }

    public void add(long key) {
        if (size == capacity) {
            // A key equal to the minimum is dropped, so among ties the earlier key stays.
            if (key <= values[0]) {
                return;
            }
            removeMin();
        }
        values = Arrays.copyOf(values, size + 1);
        int i = size++;
        // Sift-up: the parent of slot i is (i - 1) >> 1, so slot 4's parent is slot 1.
        while (i > 0 && values[(i - 1) >> 1] > key) {
            values[i] = values[(i - 1) >> 1];
            i = (i - 1) >> 1;
        }
        values[i] = key;
    }

    public long removeMin() {
        final long min = values[0];
        final long last = values[--size];
        values = Arrays.copyOf(values, size);
        int i = 0;
        int child;
        while ((child = 2 * i + 1) < size) {
            if (child + 1 < size && values[child + 1] < values[child]) {
                child++;
            }
            // The former last key stops at the first slot whose smaller child is not below it.
            if (values[child] >= last) {
                break;
            }
            values[i] = values[child];
            i = child;
        }
        if (size > 0) {
            values[i] = last;
        }
        return min;
    }

    /** The highest key, or 0 when empty. */
    public long topKey() {
        long best = size > 0 ? values[0] : 0;
        // Only the minimum sits at a known slot, so finding the maximum needs a full scan.
        for (int i = 1; i < size; i++) {
            best = Math.max(best, values[i]);
        }
        return best;
    }
}
