package unnamed;

import com.norterix.isotope.data.ChemElem;
import com.norterix.isotope.data.Molecule;
import com.norterix.isotope.data.PeriodicTableDefault;
import com.norterix.isotope.isotree.StateTree;
import com.norterix.isotope.spectrum.Spectrum;
import com.norterix.isotope.utils.Averagine;
import com.norterix.isotope.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculate averagine peak profile templates. This class generates peptide mono masses over a range, calculates their
 * Averagine (a proxy for their elemental composition), then calculates an isotope peak profile of them.
 */
class AveragineTable {
    private static final Logger log = LoggerFactory.getLogger(AveragineTable.class);

    /**
     * Returns one template per averagine mass that survives the hydrogen correction and template
     * building, ordered by the nominal mass that produced it.
     */
    public static List<Spectrum2> buildTable() {
        final PeriodicTableDefault pt = PeriodicTableDefault.getInstance();
        final StateTree stateTree = new StateTree(pt);
        final List<Spectrum2> templates = new ArrayList<>(2970);
        final ChemElem hydrogen = pt.bySymbol("H");

        log.debug("Averagine calculation loop started");
        final long start = System.nanoTime();
        // The loop steps by 5 Da from 199, so the last mass is 14999. That gives 2961 candidates,
        // which fit within the initial capacity of 2970.
        for (int i = 199; i <= 15001; i+=5) {
            try {
                Molecule mol = Averagine.fromMass(i);
                // This is the nominal mass minus the rounded mono mass of the averagine. For
                // example, if i=1000 and the averagine rounds to 1001, the delta is -1, so one
                // hydrogen is removed.
                final int massDelta = i - (int) Math.round(mol.massMono(pt));
                if (massDelta != 0) {
                    // get the number of hydrogen in the averagine molecule
                    final Map<Integer, Integer> averagineCount = mol.getAtomCounts();
                    final Integer hCount = averagineCount.get(hydrogen.getAtomicNumber());
                    final int averH = hCount == null ? 0 : hCount;

                    // alter the number of hydrogen in the averagine molecule by a delta mass to match the correct number
                    // of hydrogens for that mass
                    final int hCountNew = averH + massDelta;
                    // A negative hydrogen count is not a valid composition, so this mass adds no
                    // template.
                    if (hCountNew < 0) {
                        // the massDelta can be too far off to fix the valency issue
                        log.debug("Encountered case where hCountNew is less than zero ({}), setting to zero. m={}, mol={}. Skipping", hCountNew, i, mol.toString());
                        averagineCount.remove(hydrogen.getAtomicNumber());
                        continue;
                    }
                    averagineCount.put(hydrogen.getAtomicNumber(), hCountNew);

                    mol = new Molecule(averagineCount);
                }

                // get predicted isotopes peaks
                final double iso_threshold = 0.99;
                final Spectrum templateRough = stateTree.calc(mol, iso_threshold);

                final double mergeDistance = 0.4;
                final double minFractionOfTopPeak = 0.001;
                // Peaks from the isotope tree closer than mergeDistance Da are merged into one
                // weighted-average peak; peaks under minFractionOfTopPeak of the tallest are dropped.
                final Spectrum templateSum = SpectrumUtils.mergePeaksWeightedAverage(templateRough, mergeDistance, minFractionOfTopPeak);

                // This uses the corrected molecule's own mono mass rather than i, so the
                // template's mass matches its composition.
                final double massMono = mol.massMono(pt);
                // An empty spectrum makes this constructor throw IllegalArgumentException, which
                // the catch below turns into a skipped mass.
                templates.add(new SerialPeakProfile(massMono, templateSum));
            } catch (IllegalArgumentException ex) {
                // skip masses for which the template cannot be built
            }
        }
        final long stop = System.nanoTime();
        final double seconds = (stop - start)/1e9;
        final double millis = (stop - start)/1e6;
        final double millisPerTemplate = millis/templates.size();
        log.debug(String.format("Averagine calculation loop finished.\nCalc took: %.2fs (%.2fms/molecule)\n", seconds, millisPerTemplate));
        return templates;
    }
}
