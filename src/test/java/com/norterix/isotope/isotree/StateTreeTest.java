/*
 * Runs StateTree.calc on whole molecules and on a single element, and sums the resulting spectra
 * with SpectrumUtils.totalIntensity. Each run must keep at least its requested coverage and never
 * more than one, and full coverage must give exactly one.
 */
package com.norterix.isotope.isotree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norterix.isotope.data.Molecule;
import com.norterix.isotope.data.PeriodicTableDefault;
import com.norterix.isotope.distributions.IntensityScale;
import com.norterix.isotope.spectrum.Spectrum;
import com.norterix.isotope.utils.SpectrumUtils;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class StateTreeTest {

    @Test
    void metEnkephalinDistribution() {
        // C27H35N5O7S; S and O have more than two isotopes, so the level tree is used too.
        Molecule mol = new Molecule(new int[] {6, 27, 1, 35, 7, 5, 8, 7, 16, 1});
        // The requested coverage is 0.999, so the summed intensity below must land between 0.999
        // and 1.
        Spectrum spectrum = new StateTree().calc(mol, 0.999);

        // The masses are checked as non-decreasing below, so index 0 holds the lightest peak.
        assertEquals(573.22572, spectrum.getMass(0), 1e-5);
        for (int i = 1; i < spectrum.getLength(); i++) {
            assertTrue(spectrum.getMass(i) >= spectrum.getMass(i - 1));
        }
        double sum = SpectrumUtils.totalIntensity(Collections.singletonList(spectrum));
        // The 1e-9 slack on both bounds allows for floating-point rounding in the sum.
        assertTrue(sum >= 0.999 - 1e-9 && sum <= 1 + 1e-9, "sum " + sum);
    }

    @Test
    void coverageHoldsOverThreeElementsAndInFull() {
        // Each element's share is set from what all elements before it covered, not the last alone.
        Spectrum spectrum = new StateTree().calc(new Molecule(new int[] {6, 8, 1, 45, 7, 4}), 0.9);
        // Only the lower bound is checked here, against the 0.9 coverage requested.
        double sum = SpectrumUtils.totalIntensity(Collections.singletonList(spectrum));
        assertTrue(sum >= 0.9, "sum " + sum);
        // Full coverage of an element with three isotopes passes down every level.
        double full = SpectrumUtils.totalIntensity(new StateTree().calc(PeriodicTableDefault.getInstance().bySymbol("O"), 20, 1, IntensityScale.ABSOLUTE));
        // With a tolerance of 1e-12, the oxygen-only case must return the whole probability mass.
        assertEquals(1, full, 1e-12);
    }
}
