/*
 * Bundles an element's atomic number, symbol and isotope array; PeriodicTableDefault creates
 * these, and Molecule scans the isotopes for the most abundant one.
 */
package com.norterix.isotope.data;

/**
 * A chemical element with its stable isotopes.
 */
public class ChemElem {
    private final int atomicNumber;
    private final String symbol;
    private final Isotope[] isotopes;

    /**
     * The array is stored, not copied, so a caller that passes its own array still shares it with
     * this object.
     */
    public ChemElem(int atomicNumber, String symbol, Isotope... isotopes) {
        this.atomicNumber = atomicNumber;
        this.symbol = symbol;
        this.isotopes = isotopes;
    }

    public int getAtomicNumber() {
        return atomicNumber;
    }

    /**
     * The internal array is returned; callers that reorder it must copy it first.
     */
    public Isotope[] getIsotopes() {
        return isotopes;
    }

    public int getNumberOfIsotopes() {
        return isotopes.length;
    }

    public String getSymbol() {
        return symbol;
    }
}
