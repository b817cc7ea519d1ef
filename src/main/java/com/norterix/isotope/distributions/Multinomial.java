/*
 * Models a multinomial distribution over a fixed array of outcomes. It keeps each outcome's
 * probability, complement and both logarithms in four arrays index-aligned with the outcomes. The
 * constructors fill these arrays and reject probabilities whose sum strays from 1 by more than
 * PROBABILITY_SUM_TOLERANCE, and copy, conditional and sort derive new or reordered distributions
 * from them. Static helpers give the probability of a count vector, raw or in log space, and
 * marginal exposes one outcome as a Binomial.
 */
package com.norterix.isotope.distributions;

import com.norterix.isotope.data.Outcome;
import com.norterix.isotope.utils.LogFactorial;
import com.norterix.isotope.utils.sort.GenericSorting;
import com.norterix.isotope.utils.sort.IntComparator;
import com.norterix.isotope.utils.sort.Swapper;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.math3.util.FastMath;

public class Multinomial<T extends Outcome> {
    private T[] outcomes;
    Class<T> clazz;
    double[] probs;
    double[] probs1m;
    double[] logprobs;
    double[] logprobs1m;
    public static final double PROBABILITY_SUM_TOLERANCE = 1e-12;

    public Multinomial(Class<T> outcomeType, T[] outcomes) {
        // Probabilities are taken from the outcomes themselves
        clazz = outcomeType;
        this.outcomes = outcomes;
        probs = new double[outcomes.length];
        probs1m = new double[probs.length];
        logprobs = new double[probs.length];
        logprobs1m = new double[probs.length];

        for (int i = 0; i < outcomes.length; i++) {
            double p = outcomes[i].probability();
            probs[i] = p;
            probs1m[i] = 1.0f - p;
            logprobs[i] = FastMath.log(p);
            // log1p(−p) keeps precision for small p, where 1−p would round before the log is
            // taken.
            logprobs1m[i] = FastMath.log1p(-p);
        }

        // The sum must lie in [1 - 1e-12, 1 + 1e-12], so rounding on either side is accepted.
        final double probSum = Arrays.stream(probs).sum();
        if (probSum - 1.0d > PROBABILITY_SUM_TOLERANCE) {
            throw new IllegalArgumentException("Probabilities can't add up to more than 1.");
        }
        if ((1.0d - probSum) > PROBABILITY_SUM_TOLERANCE) {
            throw new IllegalArgumentException(String.format("Probabilities must add up to 1, up to at least %.2e accuracy.", Multinomial.PROBABILITY_SUM_TOLERANCE));
        }
    }

    /**
     * @param newProbabilities used instead of the outcomes' own probabilities; they must sum up to 1.
     */
    public Multinomial(final Class<T> outcomeType, final T[] outcomes, final double[] newProbabilities) {
        if (newProbabilities.length != outcomes.length) {
            throw new IllegalArgumentException("Length of the outcomes array must equal the length of the probabilities new array.");
        }

        clazz = outcomeType;
        this.outcomes = outcomes;
        // The caller's array itself is kept, so sort() reorders that array as well.
        probs = newProbabilities;
        probs1m = new double[probs.length];
        logprobs = new double[probs.length];
        logprobs1m = new double[probs.length];

        for (int i = 0; i < newProbabilities.length; i++) {
            double p = newProbabilities[i];
            probs[i] = p;
            probs1m[i] = 1.0f - p;
            logprobs[i] = FastMath.log(p);
            logprobs1m[i] = FastMath.log1p(-p);
        }

        final double probSum = Arrays.stream(probs).sum();

        if (probSum - 1.0d > PROBABILITY_SUM_TOLERANCE) {
            throw new IllegalArgumentException("Probabilities can't add up to more than 1.");
        }
        if ((1.0d - probSum) > PROBABILITY_SUM_TOLERANCE) {
            throw new IllegalArgumentException(String.format("Probabilities must add up to 1, up to at least %.2e accuracy.", Multinomial.PROBABILITY_SUM_TOLERANCE));
        }
    }

    protected Multinomial<T> copy() {
        // Copies the array only; the outcome objects are shared.
        T[] outcomes = Arrays.copyOf(this.outcomes, this.outcomes.length);
        // Going through the second constructor recomputes the complement and log arrays from the
        // copied probabilities.
        return new Multinomial<>(clazz, outcomes, Arrays.copyOf(probs, probs.length));
    }

    public int getNumberOfOutcomes() {
        return outcomes.length;
    }

    public T[] getOutcomes() {
        return outcomes;
    }

    public double[] getProbs() {
        return probs;
    }

    public double[] getLogprobs() {
        return logprobs;
    }

    public double[] getProbs1m() {
        return probs1m;
    }

    public double[] getLogprobs1m() {
        return logprobs1m;
    }

    /**
     * Removes one outcome and rescales the rest to sum to 1, taking each weight from the outcome's
     * own probability() rather than from probs. Example: 0.5, 0.3 and 0.2 conditioned on index 0
     * give 0.6 and 0.4. An index outside the array skips nothing and overflows the shorter arrays.
     */
    public Multinomial<T> conditional(int index) {
        if (outcomes.length < 2)
            throw new IllegalStateException("Can't condition multinomial that has less than 2 outcomes.");
        int j = 0;
        // A generic T[] cannot be created directly, so the element class is supplied reflectively.
        T[] remainingOutcomes = (T[]) Array.newInstance(clazz, outcomes.length - 1);
        double[] newProbs = new double[remainingOutcomes.length];
        double sum = 0.0f;

        for (int i = 0; i < outcomes.length; i++) {
            if (i != index) {
                remainingOutcomes[j] = outcomes[i];
                newProbs[j] = outcomes[i].probability();
                sum += outcomes[i].probability();
                j++;
            }
        }

        for (int i = 0; i < newProbs.length; i++) {
            newProbs[i] /= sum;
        }

        return new Multinomial<>(clazz, remainingOutcomes, newProbs);
    }

    /**
     * Computes N!/(x1!·…·xk!)·p1^x1·…·pk^xk in log space to avoid overflow, then exponentiates; N
     * is the sum of the state. Example: probabilities 0.5 and 0.5 with state 1, 1 give 2·0.25 =
     * 0.5.
     */
    public static double calcStateProbability(final double[] probabilities, final int[] state) {
        if (state.length != probabilities.length) {
            throw new IllegalArgumentException("State length must equal the length of probability vector of this distribution.");
        }
        int N = 0;
        for (int val : state) {
            N += val;
        }
        double result = LogFactorial.logFactorial(N);
        for (int i = 0; i < probabilities.length; i++) {
            result -= LogFactorial.logFactorial(state[i]);
            result += state[i] * FastMath.log(probabilities[i]);
        }
        return FastMath.exp(result);
    }

    /**
     * For callers that already hold log probabilities and the total N; no length check is made, so
     * state needs at least logProbs.length entries.
     */
    public static double calcStateProbability(final double[] logProbs, final int[] state, final int N) {
        double result = LogFactorial.logFactorial(N);
        for (int i = 0; i < logProbs.length; i++) {
            result -= LogFactorial.logFactorial(state[i]);
            result += state[i] * logProbs[i];
        }
        return FastMath.exp(result);
    }

    /**
     * Returns the log probability itself, with log N! supplied so repeated calls over states of
     * one total skip recomputing it.
     */
    public static double calcLogStateProbability(final double[] logProbs, final int[] state, double logFactN) {
        double result = logFactN;
        for (int i = 0; i < logProbs.length; i++) {
            result -= LogFactorial.logFactorial(state[i]);
            result += state[i] * logProbs[i];
        }
        return result;
    }

    public double calcStateProbability(int[] state) {
        return calcStateProbability(probs, state);
    }

    /**
     * Each single outcome's count over N trials is binomial with that outcome's probability.
     */
    public Binomial marginal(int outcomeIndex) {
        return new Binomial(this.probs[outcomeIndex]);
    }

    /**
     * Sorts by the comparator through an index-based merge sort; the swapper exchanges the same
     * two positions in all five arrays so they stay aligned.
     */
    public void sort(Comparator<T> comparator) {
        Swapper swap = new Swapper() {
            @Override
            public void swap(int a, int b) {
                double t1 = probs[a];
                probs[a] = probs[b];
                probs[b] = t1;
                T t2 = outcomes[a];
                outcomes[a] = outcomes[b];
                outcomes[b] = t2;
                t1 = probs1m[a];
                probs1m[a] = probs1m[b];
                probs1m[b] = t1;
                t1 = logprobs[a];
                logprobs[a] = logprobs[b];
                logprobs[b] = t1;
                t1 = logprobs1m[a];
                logprobs1m[a] = logprobs1m[b];
                logprobs1m[b] = t1;
            }
        };

        // Compares by position, reading the outcome currently stored there.
        IntComparator comp = (o1, o2) -> comparator.compare(outcomes[o1], outcomes[o2]);

        GenericSorting.mergeSort(0, probs.length, comp, swap);
    }
}
