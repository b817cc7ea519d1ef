package com.norterix.isotope.utils;

import com.norterix.isotope.data.ChemElem;
import com.norterix.isotope.data.Molecule;
import com.norterix.isotope.data.PeriodicTable;
import com.norterix.isotope.data.PeriodicTableDefault;

/**
 * Class implementing the averagine model. Uses default atomic masses and built-in periodic table by default.
 */
public class Averagine {
	/**
	 * The average mass of an averagine peptide.
	 */
	public static final double MASS = 111.1254d;
	/**
	 * The frequency of a C atom.
	 */
	public static final double FREQ_C = 4.9384d;
	/**
	 * The frequency of an H atom.
	 */
	public static final double FREQ_H = 7.7583d;
	/**
	 * The frequency of an N atom.
	 */
	public static final double FREQ_N = 1.3577d;
	/**
	 * The frequency of an O atom.
	 */
	public static final double FREQ_O = 1.4773d;
	/**
	 * The frequency of an S atom.
	 */
	public static final double FREQ_S = 0.0417d;
	/**
	 * An array of composition frequencies ordered as such: C, H, N, O, S.
	 */
	public static final double[] FREQ = {FREQ_C, FREQ_H, FREQ_N, FREQ_O, FREQ_S};

	/**
	 * Uses the built-in periodic table.
	 */
	public static Molecule fromMass(double mass) {
		return fromMass(mass, null);
	}

	public static Molecule fromMass(double mass, PeriodicTable table) {
		// Masses below one averagine unit would round most counts to zero, so they are rejected.
		if (mass < MASS) throw new IllegalArgumentException(String.format(
				"Mass can't be smaller than the mass of a single Averagine (%.4f)", MASS
		));
		if (table == null) table = PeriodicTableDefault.getInstance();
		final ChemElem[] elems = {
				table.bySymbol("C"),
				table.bySymbol("H"),
				table.bySymbol("N"),
				table.bySymbol("O"),
				table.bySymbol("S")
		};

		// Number of averagine units, e.g. 1111.254 gives 10.0, so C is round(49.384) = 49, H 78, N
		// 14, O 15 and S round(0.417) = 0.
		double atoms = mass / MASS;

		// Interleaved pairs of atomic number and atom count; elems must stay in the same order as
		// FREQ.
		final int[] counts = new int[FREQ.length * 2];
		for (int i = 0; i < FREQ.length; i++) {
			counts[i * 2 + 0] = elems[i].getAtomicNumber();
			counts[i * 2 + 1] = (int) Math.round(atoms * FREQ[i]);
		}

		return new Molecule(counts);
	}
}
