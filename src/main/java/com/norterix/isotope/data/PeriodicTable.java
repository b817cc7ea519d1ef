package com.norterix.isotope.data;

/**
 * Lookup of chemical elements.
 */
public interface PeriodicTable {
    /**
     * @throws IllegalArgumentException if the table has no element with that symbol.
     */
    ChemElem bySymbol(String symbol);

    /**
     * @throws IllegalArgumentException if the table has no element with that atomic number.
     */
    ChemElem byAtomicNum(int atomicNumber);
}
