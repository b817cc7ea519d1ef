/*
 * Builds the five peptide elements into two lookup maps, one by symbol and one by atomic number,
 * that hold the same ChemElem objects. getInstance returns one shared instance made when the class
 * loads, and both lookups throw IllegalArgumentException for anything not added.
 */
package com.norterix.isotope.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The elements of peptides (H, C, N, O, S) with their stable isotopes. Masses are exact isotope
 * masses in Da; abundances are the natural ones, the last isotope of each element taking the
 * remainder so that every element's abundances sum to 1.
 */
public class PeriodicTableDefault implements PeriodicTable {
    private static final PeriodicTableDefault INSTANCE = new PeriodicTableDefault();

    private final Map<String, ChemElem> bySymbol = new HashMap<>();
    private final Map<Integer, ChemElem> byAtomicNum = new HashMap<>();

    /**
     * Each new instance repeats this work and owns its own maps and Isotope objects.
     */
    public PeriodicTableDefault() {
        add(1, "H",
                new double[] {1.00782503223, 2.01410177812},
                new double[] {0.999885, 0.000115});
        add(6, "C",
                new double[] {12.0, 13.00335483507},
                new double[] {0.9893, 0.0107});
        add(7, "N",
                new double[] {14.00307400443, 15.00010889888},
                new double[] {0.99636, 0.00364});
        add(8, "O",
                new double[] {15.99491461957, 16.99913175650, 17.99915961286},
                new double[] {0.99757, 0.00038, 0.00205});
        add(16, "S",
                new double[] {31.9720711744, 32.9714589098, 33.967867004, 35.96708071},
                new double[] {0.9499, 0.0075, 0.0425, 0.0001});
    }

    public static PeriodicTableDefault getInstance() {
        return INSTANCE;
    }

    /**
     * The last abundance is replaced by 1 minus the sum of the others.
     */
    private void add(int atomicNumber, String symbol, double[] masses, double[] abundances) {
        Isotope[] isotopes = new Isotope[masses.length];
        double sum = 0;
        // Stops one short of the end, so only the leading abundances are summed.
        for (int i = 0; i < masses.length - 1; i++) {
            isotopes[i] = new Isotope(masses[i], abundances[i]);
            sum += abundances[i];
        }
        // For oxygen: 1 - (0.99757 + 0.00038) = 0.00205, the listed value up to rounding; the
        // listed last abundance is never read.
        isotopes[masses.length - 1] = new Isotope(masses[masses.length - 1], 1.0d - sum);
        ChemElem elem = new ChemElem(atomicNumber, symbol, isotopes);
        // A second add with the same symbol or atomic number would replace the earlier entry in
        // that map.
        bySymbol.put(symbol, elem);
        byAtomicNum.put(atomicNumber, elem);
    }

    @Override
    public ChemElem bySymbol(String symbol) {
        ChemElem elem = bySymbol.get(symbol);
        // HashMap.get returns null for any absent key, a null symbol included.
        if (elem == null) {
            throw new IllegalArgumentException("Unknown element symbol: " + symbol);
        }
        return elem;
    }

    @Override
    public ChemElem byAtomicNum(int atomicNumber) {
        ChemElem elem = byAtomicNum.get(atomicNumber);
        if (elem == null) {
            throw new IllegalArgumentException("Unknown atomic number: " + atomicNumber);
        }
        return elem;
    }
}
