/*
 * Pairs an isotope's exact mass with its abundance and exposes that abundance as an Outcome
 * probability, in plain and log forms, with comparators for sorting by either value.
 */
package com.norterix.isotope.data;

import java.util.Comparator;

/**
 * A stable isotope: its exact mass and its natural abundance, the abundance being the probability
 * of this outcome among the element's isotopes.
 */
public class Isotope implements Outcome {
    /**
     * Both comparators ascend, so the least abundant or the lightest isotope comes first.
     */
    public static final Comparator<Isotope> COMPARATOR_PROB_ASCENDING = Comparator.comparingDouble(Isotope::probability);
    public static final Comparator<Isotope> COMPARATOR_MASS_ASCENDING = Comparator.comparingDouble(Isotope::getMass);

    private final double mass;
    private final double abundance;

    public Isotope(double mass, double abundance) {
        this.mass = mass;
        this.abundance = abundance;
    }

    public double getMass() {
        return mass;
    }

    public double getAbundance() {
        return abundance;
    }

    @Override
    public double probability() {
        return abundance;
    }

    /**
     * Natural log of the probability.
     */
    public double probabilityLog() {
        // An abundance of 0 gives negative infinity.
        return Math.log(abundance);
    }

    /**
     * Natural log of (1 - p), computed as log1p(-p) to keep precision for small p.
     */
    public double probabilityLog1m() {
        // For p = 1e-20, log(1 - p) rounds to 0 while log1p(-p) keeps -1e-20; p = 1 gives negative
        // infinity.
        return Math.log1p(-abundance);
    }

    @Override
    public String toString() {
        return String.format("Isotope{mass=%.8f, abundance=%.8f}", mass, abundance);
    }
}
