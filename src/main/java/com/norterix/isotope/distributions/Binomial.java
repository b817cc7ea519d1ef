/*
 * Computes binomial probabilities and builds the central part of a binomial distribution that
 * holds a requested share of its probability mass, returned as peak lists. Single probabilities
 * come from a saddle-point expansion, from commons-math, or from log factorials. The distribution
 * builders differ in how they bound the range: the exact inverse CDF, a normal-approximation
 * quantile around the mode, or no bound at all. In the last case they grow outward from the mode
 * until the summed mass reaches the target. The growing builders poll PeakListDynamic's running
 * sum after each added value and use its DIR_NEG and DIR_POS indices for the left and right sides.
 */
package com.norterix.isotope.distributions;

import static com.norterix.isotope.distributions.PeakListDynamic.DIR_NEG;
import static com.norterix.isotope.distributions.PeakListDynamic.DIR_POS;

import com.norterix.isotope.utils.LogFactorial;

import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.special.Erf;
import org.apache.commons.math3.util.FastMath;

/**
 * Holds one success probability p, its complement and their natural logs, so instance methods need
 * not recompute them.
 */
public class Binomial {
    double p;
    double q;
    double pLog;
    double qLog;

    /**
     * Used by calcQuantile to turn the inverse error function into a normal quantile.
     */
    private static final double SQRT_2 = Math.sqrt(2.0d);

    /**
     * Largest shortfall between requested and covered mass that calcDistributionTheFastestLog
     * accepts, with a warning, when neither side of the mode can be extended.
     */
    public final static double TOLERANCE = 0.00000001d;

    public Binomial(double p) {
        this.p = p;
        this.q = 1 - p;
        this.pLog = FastMath.log(p);
        this.qLog = FastMath.log(q);
    }

    public int calcMode(int count) {
        // Binomial mode floor(p·(n+1)); for p = 0.3 and n = 10 this gives floor(3.3) = 3. When
        // p·(n+1) is a whole number, the larger of two equally likely modes is returned: p = 0.5
        // and n = 9 give 5, while 4 is just as likely.
        return (int) Math.floor(this.p * (count + 1));
    }

    public double getProbability() {
        return p;
    }

    public void setP(double p) {
        this.p = p;
        this.q = 1 - p;
    }

    public static int calcMode(double prob, int count) {
        return (int) Math.floor(prob * (count + 1));
    }

    /**
     * Parameter order differs: count comes first here but second in the static overload it
     * forwards to.
     */
    public double calcLogPdfSaddle(int count, int x) {
        return calcLogPdfSaddle(x, count, this.p, this.q);
    }

    public static double calcLogPdfSaddle(int x, int n, double p, double q) {
        // Only negative arguments are rejected; x greater than n is not checked here.
        if (n < 0 || x < 0) {
            throw new IllegalArgumentException("Both argument must be positive.");
        }
        // With zero trials the expansion is not consulted, and only x = 0 is accepted.
        if (n == 0) {
            if (x == 0) {
                // log of probability 1
                return 0.0d;
            }
            throw new IllegalArgumentException("If the count is 0, then the outcome can only be zero.");
        }
        return SaddlePointExpansion.logBinomialProbability(x, n, p, q);
    }

    /**
     * Same as calcLogPdfSaddle without the argument checks, for loops whose caller keeps 0 <= x <=
     * n.
     */
    public static double calcLogPdfSaddleNoChecks(int x, int n, double p, double q) {
        return SaddlePointExpansion.logBinomialProbability(x, n, p, q);
    }

    /**
     * Log of n!/(x!·z!)·p^x·q^z, where z is the number of failures. log n! is passed in so a loop
     * over x computes it once, and the caller must keep x + z equal to the n behind it.
     */
    public static double calcLogPdfLogFactorialNoChecks(int x, int z, double logFactorialN, double logP, double logQ) {
        return logFactorialN - LogFactorial.logFactorial(x) - LogFactorial.logFactorial(z) + x * logP + z * logQ;
    }

    public double calcVariance(int count) {
        return count * this.p * this.q;
    }

    public static double calcVariance(int count, double prob) {
        return count * prob * (1.0d - prob);
    }

    /**
     * Normal quantile mean + sqrt(2·var)·erfInv(2p−1). For p = 0.5, erfInv(0) = 0 and the mean
     * comes back; for p = 0.975 the offset is about 1.96 standard deviations.
     */
    public static double calcQuantile(double p, double mean, double var) {
        return mean + SQRT_2 * FastMath.sqrt(var) * Erf.erfInv(2.0d * p - 1.0d);
    }

    public PeakList calcDistribution(int count, double probToCover) {
        final int mode = calcMode(count);
        final double halfError = (1 - probToCover) / 2;
        final BinomialDistribution binDistr = new BinomialDistribution(count, p);
        // Cutting (1−probToCover)/2 from each tail, commons-math gives the smallest outcome whose
        // CDF reaches each level, so lo..hi is inclusive.
        final int lo = binDistr.inverseCumulativeProbability(halfError);
        final int hi = binDistr.inverseCumulativeProbability(1 - halfError);

        final int len = (hi - lo) + 1;
        final PeakListSimple result = new PeakListSimple(lo, len, mode, IntensityScale.ABSOLUTE);

        for (int i = 0; i < len; i++) {
            // calcLogPdfSaddle takes the count first here; exponentiating turns the log
            // probability back into an absolute value.
            result.values[i] = FastMath.exp(calcLogPdfSaddle(count, lo + i));
        }
        return result;
    }

    public PeakList calcDistributionFaster(int count, double probToCover) {
        final int mode = calcMode(count);
        final double variance = calcVariance(count);
        final double halfError = (1 - probToCover) / 2;
        // The mode stands in for the mean. Example: count 100, p 0.5 and probToCover 0.95 give
        // mode 50, variance 25, halfError 0.025 and quantiles near 40.2 and 59.8.
        final double quantileLo = calcQuantile(halfError, mode, variance);
        final double quantileHi = calcQuantile(1 - halfError, mode, variance);
        // Bounds are rounded outward, the upper one by an extra step, and clamped to 0..count; the
        // example above gives lo = 40, hi = 61 and len = 22.
        final int lo = Math.max((int) Math.floor(quantileLo), 0);
        final int hi = Math.min((int) Math.ceil(quantileHi) + 1, count);

        final int len = (hi - lo) + 1;
        final PeakListSimple result = new PeakListSimple(lo, len, mode, IntensityScale.ABSOLUTE);
        final BinomialDistribution binDistr = new BinomialDistribution(count, p);
        for (int i = 0; i < len; i++) {
            result.values[i] = binDistr.probability(lo + i);
        }
        return result;
    }

    /**
     * Uses the same bounds as calcDistributionFaster, but evaluates only the mode probability
     * directly and derives every other value from the ratio between neighbouring binomial
     * probabilities.
     */
    public PeakList calcDistributionFastest(int count, double probToCover) {
        final int mode = calcMode(count);
        final double variance = calcVariance(count);
        final double halfError = (1 - probToCover) / 2;
        final double quantileLo = calcQuantile(halfError, mode, variance);
        final double quantileHi = calcQuantile(1 - halfError, mode, variance);
        final int lo = Math.max((int) Math.floor(quantileLo), 0);
        final int hi = Math.min((int) Math.ceil(quantileHi) + 1, count);

        final int len = (hi - lo) + 1;
        final PeakListSimple result = new PeakListSimple(lo, len, mode, IntensityScale.ABSOLUTE);

        final BinomialDistribution binDistr = new BinomialDistribution(count, p);
        double valAtMode = binDistr.probability(mode);

        // Left side: P(k−1)/P(k) = (q/p)·k/(n−k+1), applied from the mode down to lo; skipped when
        // the mode is the first entry.
        if (len > 1 && mode > lo) {
            double valPrev = valAtMode;
            double val;
            final double probRatio = q / p;
            double countRatio;

            int countOther = count - mode;
            // countOther is raised before use, so it equals n−k+1 for k = countThis, and the
            // result for k−1 lands at index k−1−lo. Example: n 10, p 0.5 and mode 5 give ratio 5/6
            // for outcome 4.
            for (int countThis = mode; countThis > lo; countThis--) {
                countOther += 1;
                countRatio = (double) countThis / countOther;
                val = valPrev * probRatio * countRatio;
                result.values[(countThis - lo) - 1] = val;
                valPrev = val;
            }
        }

        result.values[mode-lo] = valAtMode;

        // Right side: P(k+1)/P(k) = (p/q)·(n−k)/(k+1), applied from mode+1 up to index lo+len−1.
        if (len > 1 && mode < hi) {
            double valPrev = valAtMode;
            double val;
            int countOther = count - mode;
            final double probRatio = p / q;
            double countRatio;
            // countOther holds n minus the previous outcome, giving (n−k)/(k+1) for k =
            // countThis−1; it is updated only after the value is stored.
            for (int countThis = mode + 1; countThis < (lo + len); countThis++) {
                if (countOther < 1) {
                    countOther = 1;
                }
                countRatio = (double) countOther / countThis;
                val = valPrev * probRatio * countRatio;
                result.values[countThis - lo] = val;
                valPrev = val;
                countOther = count - countThis;
            }
        }
        return result;
    }

    public PeakListDynamic calcDistributionTheFastest(int count, double probToCover) {
        return calcDistributionTheFastest(p, count, probToCover);
    }

    /**
     * Grows outward from the mode with no precomputed bounds and stops once the running sum
     * reaches probToCover. The right side advances one step per outer pass, and the left side then
     * catches up while its newest value still exceeds the right one.
     */
    public static PeakListDynamic calcDistributionTheFastest(double prob, int count, double probToCover) {
        final int mode = calcMode(prob, count);
        final double logValAtMode = calcLogPdfSaddleNoChecks(mode, count, prob, 1 - prob);
        final double valAtMode = FastMath.exp(logValAtMode);
        final double variance = calcVariance(count, prob);

        final PeakListDynamic result = new PeakListDynamic(probToCover, variance, mode, IntensityScale.ABSOLUTE);

        // The mode goes first into the positive list, which puts the start index at the mode minus
        // the left length.
        result.addValue(valAtMode, PeakListDynamic.DIR_POS);
        int posCountThis = mode;
        int posCountOther = count - mode;
        int negCountThis = posCountThis;
        int negCountOther = count - mode;
        // negVal starts at infinity, so the first inner pass adds a left value whenever one exists
        // and the target is not met.
        double posVal, negVal = Double.POSITIVE_INFINITY;
        double posValPrev = valAtMode;
        double negValPrev = valAtMode;

        final double probOther = 1 - prob;
        final double posProbRatio = prob / probOther;
        final double negProbRatio = probOther / prob;
        double countRatio;

        while (result.getSum() < probToCover && posCountThis < count) {

            if (posCountOther < 1) posCountOther = 1;
            posCountThis += 1;
            // posCountOther is n−k for the previous outcome k, and posCountThis has just become
            // k+1.
            countRatio = (double) posCountOther / posCountThis;
            posVal = posValPrev * posProbRatio * countRatio;
            result.addValue(posVal, PeakListDynamic.DIR_POS);
            posValPrev = posVal;

            while (negCountThis > 0 && negVal > posValPrev && result.getSum() < probToCover) {
                negCountOther += 1;
                countRatio = (double) negCountThis / negCountOther;
                negVal = negValPrev * negProbRatio * countRatio;
                result.addValue(negVal, PeakListDynamic.DIR_NEG);
                negValPrev = negVal;
                negCountThis--;
            }

            // Keeps posCountOther equal to n minus the current right outcome for the next pass.
            posCountOther -= 1;
        }

        // Once the right side has reached count, only the left side can supply the remaining mass.
        while (result.getSum() < probToCover && negCountThis > 0) {
            if (negCountThis < 1) {
                negCountThis = 1;
            }
            negCountOther += 1;
            countRatio = (double) negCountThis / negCountOther;
            negVal = negValPrev * negProbRatio * countRatio;
            result.addValue(negVal, PeakListDynamic.DIR_NEG);
            negValPrev = negVal;
            negCountThis--;
        }

        return result;
    }

    /**
     * Builds the distribution outwards from the mode, summing values until the requested
     * probability mass is covered.
     * <p>
     * The bounds of the peak list are not calculated in advance. Both neighbors of the mode
     * (mode-1 and mode+1) are evaluated, the search starts in the direction of greater intensity
     * and switches direction whenever the other side has the greater next value or the current
     * side can't be traversed any further.
     *
     * @param p           probability of success (atom is present)
     * @param pLog        natural log of the probability of success (atom is present)
     * @param qLog        natural log of the probability of failure (1-p)
     * @param count       number of trials
     * @param probToCover probability mass to cover
     * @param scale       intensity scale of the values stored in the result
     */
    public static PeakListDynamic calcDistributionTheFastestLog(double p, double pLog, double qLog, int count, double probToCover, final IntensityScale scale) {
        // The covered mass cannot exceed 1, so such a target could never be reached.
        if (probToCover > 1.0d) {
            throw new IllegalArgumentException("Can't request probability over 1.");
        }

        final int mode = calcMode(p, count);
        final double nLogFact = LogFactorial.logFactorial(count);
        final double valAtModeLog = calcLogPdfLogFactorialNoChecks(mode, count - mode, nLogFact, pLog, qLog);
        final double valAtMode = FastMath.exp(valAtModeLog);
        final double variance = calcVariance(count, p);

        final PeakListDynamic result = new PeakListDynamic(probToCover, variance, mode, scale);

        // LOG results store the log probability, but PeakListDynamic sums in absolute probability,
        // so probCovered compares with probToCover in either scale.
        switch (scale) {
            case ABSOLUTE:
                result.addValue(valAtMode, PeakListDynamic.DIR_POS);
                break;
            case LOG:
                result.addValue(valAtModeLog, PeakListDynamic.DIR_POS);
                break;
        }

        if (result.probCovered >= probToCover) {
            return result;
        }

        // Each slot holds the log probability of that side's next candidate, not yet added; NaN
        // marks a side that has run past 0 or count.
        final double[] vals = new double[2]; // Values left, right of mode
        // countThis and countOther are the successes and failures for each side and always sum to
        // count.
        final int[] countThis = new int[2];
        final int[] countOther = new int[2];

        /**
         * Pick a direction to go from the mode, but in case that direction can't be traversed
         * (count 0 while going left, or count == total while going right) switch to the other
         * available direction. If neither can be traversed, return to prevent an infinite loop.
         **/

        // Initiate the left neighbor: one less than mode.
        countThis[DIR_NEG] = mode - 1;
        countOther[DIR_NEG] = count - countThis[DIR_NEG];
        if (countThis[DIR_NEG] >= 0) {
            // Next value is possible
            vals[DIR_NEG] = calcLogPdfLogFactorialNoChecks(countThis[DIR_NEG], countOther[DIR_NEG], nLogFact, pLog, qLog);
        } else {
            // Next value is not possible
            vals[DIR_NEG] = Double.NaN;
        }


        // Initiate the right neighbor: one more than mode.
        countThis[DIR_POS] = mode + 1;
        countOther[DIR_POS] = count - countThis[DIR_POS];
        if (countThis[DIR_POS] <= count) {
            vals[DIR_POS] = calcLogPdfLogFactorialNoChecks(countThis[DIR_POS], countOther[DIR_POS], nLogFact, pLog, qLog);
        } else {
            vals[DIR_POS] = Double.NaN; // Next value is not possible
        }

        if (Double.isNaN(vals[DIR_NEG]) && Double.isNaN(vals[DIR_POS])) {
            throw new IllegalStateException("Only the value at mode could be calculated, we could not move to left or right of it. " +
                    "And we didn't reach the requested probability.");
        }

        // NaN sides are handled first because any comparison with NaN is false, and ties go left.
        // Example: p 0.5 and count 4 give mode 2, with outcomes 1 and 3 tied, so the search starts
        // left.
        int direction;
        if (Double.isNaN(vals[DIR_NEG])) {
            direction = DIR_POS;
        } else if (Double.isNaN(vals[DIR_POS])) {
            direction = DIR_NEG;
        } else {
            direction = vals[DIR_NEG] >= vals[DIR_POS] ? DIR_NEG : DIR_POS;
        }
        int directionOther = direction ^ 1; // other direction: 0 ^ 1 = 1; or 1 ^ 1 = 0
        int increment = direction == DIR_NEG ? -1 : 1; // move left = -1; move right = +1;

        // Each pass adds exactly one value, the pending one on the chosen side, and then computes
        // that side's next pending value.
        do {
            if (Double.isNaN(vals[DIR_NEG]) && Double.isNaN(vals[DIR_POS])) {
                // With both sides exhausted, a shortfall below TOLERANCE is treated as rounding:
                // the list is returned with a warning on stderr, while a larger shortfall throws.
                final double error = Math.abs(probToCover - result.probCovered);
                if (error < TOLERANCE) {
                    System.err.printf("Did not reach probability %.20f, error: %.20f\n", probToCover, error);
                    return result;
                }
                throw new IllegalStateException(String.format("Can not move left or right in the distribution, but have not reached" +
                        " requested probability. Reached: %.20f, Requested: %.20f", result.probCovered, probToCover));
            }

            // Switch direction if the other side has the greater next value,
            // or if this side can't be traversed further (its next value is Double.NaN).
            if (vals[direction] < vals[directionOther] || Double.isNaN(vals[direction])) {
                // Switch direction
                directionOther = direction;
                direction = direction ^ 1; // 0 ^ 1 = 1; or 1 ^ 1 = 0
                increment = increment * -1;
            }

            // Update indices of this direction
            countThis[direction] += increment;
            countOther[direction] -= increment;

            // Add results
            double val = IntensityScale.ABSOLUTE.equals(scale) ? FastMath.exp(vals[direction]) : vals[direction];
            result.addValue(val, direction);

            if (result.probCovered >= probToCover) {
                return result;
            }

            // Next
            switch (direction) {
                case DIR_NEG:
                    // Past outcome 0 on the left or count on the right, the side becomes NaN, so
                    // the switch logic moves to the other side.
                    if (countThis[direction] < 0) {
                        vals[direction] = Double.NaN;
                    } else {
                        vals[direction] = calcLogPdfLogFactorialNoChecks(countThis[direction], countOther[direction], nLogFact, pLog, qLog);
                    }
                    break;
                case DIR_POS:
                    if (countThis[direction] > count) {
                        vals[direction] = Double.NaN;
                    } else {
                        vals[direction] = calcLogPdfLogFactorialNoChecks(countThis[direction], countOther[direction], nLogFact, pLog, qLog);
                    }
                    break;
                default:
                    break;
            }
        } while (result.probCovered < probToCover);
        return result;
    }

}
