// Stand-in for the umich.ms closed range of doubles. Written from its callers.
package umich.ms.util;

public final class DoubleRange {
    public final double lo;
    public final double hi;

    public DoubleRange(double lo, double hi) {
        this.lo = lo;
        this.hi = hi;
    }
}
