/*
 * Stores a formula as a map, sorted by atomic number, from atomic number to positive atom count,
 * built from an interleaved array or from another map. It derives its monoisotopic mass from any
 * PeriodicTable, and its text from the default table.
 */
package com.norterix.isotope.data;

import java.util.Map;
import java.util.TreeMap;

/**
 * A chemical formula: atom counts keyed by atomic number. Elements with a count of zero are not
 * stored.
 */
public class Molecule {
    private final Map<Integer, Integer> atomCounts = new TreeMap<>();

    /**
     * @param counts interleaved pairs of atomic number and atom count, e.g. {6, 2, 1, 6} for C2H6.
     */
    public Molecule(int[] counts) {
        // The array must have even length; with odd length the read of counts[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < counts.length; i += 2) {
            add(counts[i], counts[i + 1]);
        }
    }

    /**
     * The map is copied.
     */
    public Molecule(Map<Integer, Integer> atomCounts) {
        for (Map.Entry<Integer, Integer> e : atomCounts.entrySet()) {
            add(e.getKey(), e.getValue());
        }
    }

    private void add(int atomicNumber, int count) {
        // Counts of zero or below are dropped, and a repeated atomic number is summed, so {1, 2,
        // 1, 4} stores hydrogen 6.
        if (count > 0) {
            atomCounts.merge(atomicNumber, count, Integer::sum);
        }
    }

    /**
     * The molecule's own map, ordered by atomic number; changes to it change the molecule.
     */
    public Map<Integer, Integer> getAtomCounts() {
        return atomCounts;
    }

    /**
     * Sum over elements of the atom count times the mass of the element's most abundant isotope.
     */
    public double massMono(PeriodicTable table) {
        // An empty molecule gives 0; an atomic number missing from the table ends the sum with
        // byAtomicNum's IllegalArgumentException.
        double mass = 0;
        for (Map.Entry<Integer, Integer> e : atomCounts.entrySet()) {
            Isotope mono = null;
            for (Isotope isotope : table.byAtomicNum(e.getKey()).getIsotopes()) {
                // The strict comparison keeps the first isotope when two abundances tie.
                if (mono == null || isotope.getAbundance() > mono.getAbundance()) {
                    mono = isotope;
                }
            }
            mass += mono.getMass() * e.getValue();
        }
        return mass;
    }

    /**
     * Formula with elements in order of atomic number, e.g. H6C2 for ethane.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : atomCounts.entrySet()) {
            // Always uses the default table, whichever table massMono was given, so an element
            // absent from it throws here.
            sb.append(PeriodicTableDefault.getInstance().byAtomicNum(e.getKey()).getSymbol()).append(e.getValue());
        }
        return sb.toString();
    }
}
