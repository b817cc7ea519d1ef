package com.norterix.isotope.isotree;

import com.norterix.isotope.data.ChemElem;
import com.norterix.isotope.data.Isotope;
import com.norterix.isotope.data.Molecule;
import com.norterix.isotope.data.PeriodicTable;
import com.norterix.isotope.data.PeriodicTableDefault;
import com.norterix.isotope.distributions.Binomial;
import com.norterix.isotope.distributions.IntensityScale;
import com.norterix.isotope.distributions.Multinomial;
import com.norterix.isotope.distributions.PeakListDynamic;
import com.norterix.isotope.spectrum.Spectrum;
import com.norterix.isotope.spectrum.SpectrumBinomialPeakList;
import com.norterix.isotope.spectrum.SpectrumOnePeak;
import com.norterix.isotope.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.BinomialDistribution;

/**
 * Computes isotopic spectra per element, splitting elements with more than two isotopes into
 * nested binomials, then convolves the per-element results.
 */
public class StateTree {

    PeriodicTable periodicTable;

    public StateTree(PeriodicTable periodicTable) {
        this.periodicTable = periodicTable;
    }

    public StateTree() {
        this.periodicTable = new PeriodicTableDefault();
    }


    public PeriodicTable getPeriodicTable() {
        return periodicTable;
    }

    public void setPeriodicTable(PeriodicTable periodicTable) {
        this.periodicTable = periodicTable;
    }

    /**
     * Calculate the isotopic spectrum for the given chemical formula.
     *
     * @param mol molecule whose atom counts are keyed by atomic number.
     * @param probToCover the total cumulative abundance of peaks in calculated spectrum in the range [0,1].
     *                    If set to 0.99, 99% of the intensity will be calculated into the isotopic peaks.
     *                    Higher precisions will proportionally increase calculation time.
     * @return spectrum containing all the peaks.
     */
    public Spectrum calc(Molecule mol, double probToCover) {

        Map<Integer, Integer> atomCounts = mol.getAtomCounts();
        List<List<Spectrum>> spectra = new ArrayList<>(atomCounts.size());

        // count the number of isotopes for each element
        ChemElem2Count[] elems2counts = new ChemElem2Count[atomCounts.size()];
        {
            int ptr = 0;
            for (Map.Entry<Integer, Integer> atomicNumToCount : atomCounts.entrySet()) {
                int atomicNum = atomicNumToCount.getKey();
                int atomCount = atomicNumToCount.getValue();
                ChemElem chemElem = periodicTable.byAtomicNum(atomicNum);
                elems2counts[ptr++] = new ChemElem2Count(chemElem, atomCount);
            }
            // Fewer isotopes come first. Ties put the element whose most abundant isotope is more
            // abundant first.
            Arrays.sort(elems2counts);
        }

        {
            int remainingCalcs = elems2counts.length;
            // The total coverage is shared multiplicatively over elements. With 3 elements and
            // 0.99, the first gets 0.99^(1/3) ≈ 0.99666.
            double updatedProbToCover = Math.pow(probToCover, 1.0/remainingCalcs);
            for (int i = 0; i < elems2counts.length; i++) {
                ChemElem2Count e2c = elems2counts[i];
                List<Spectrum> s = calc(e2c.elem, e2c.count, updatedProbToCover, IntensityScale.LOG);
                spectra.add(s);

                double calcedProb = SpectrumUtils.totalIntensity(s);


                // Elemental spectra are computed in LOG scale, but their total must still not
                // exceed 1.
                if (calcedProb > 1)
                    throw new IllegalStateException(String.format("Total calculated probability for atom %s%d was over unity.", e2c.elem.getSymbol(), e2c.count));

                // The actual coverage is fed forward: what is left to cover is the target over
                // the product of all elements covered so far. For example, a 0.99 target with
                // 0.997 covered and two elements left gives each (0.99/0.997)^(1/2) ≈ 0.99648.
                remainingCalcs = elems2counts.length - i - 1;
                probToCover /= calcedProb;
                if (remainingCalcs > 0)
                    updatedProbToCover = Math.pow(probToCover, 1.0/remainingCalcs);
            }
        }

        return SpectrumUtils.convolve(spectra);
    }

    private class ChemElem2Count implements Comparable<ChemElem2Count> {
        final ChemElem elem;
        final int count;
        final double mostIntenseIsotopeProb;

        public ChemElem2Count(ChemElem elem, int count) {
            this.elem = elem;
            this.count = count;
            Isotope[] isotopes = elem.getIsotopes();
            // Assumes the element has at least one isotope.
            double mostIntense = isotopes[0].getAbundance();
            for (int i = 1; i < isotopes.length; i++) {
                if (isotopes[i].getAbundance() > mostIntense)
                    mostIntense = isotopes[i].getAbundance();

            }
            this.mostIntenseIsotopeProb = mostIntense;
        }

        @Override
        public int compareTo(ChemElem2Count o) {
            int cmp = Integer.compare(elem.getNumberOfIsotopes(), o.elem.getNumberOfIsotopes());
            if (0 == cmp)
                // need the opposite order of comparison
                return Double.compare(o.mostIntenseIsotopeProb, mostIntenseIsotopeProb);
            else
                return cmp;
        }
    }

    /**
     * Calculate the isotopic spectrum for specified
     * atomic count.
     *
     * @param probToCover the total cumulative abundance of peaks in calculated spectrum in the range [0,1].
     *                    If set to 0.99, 99% of the intensity will be calculated into the isotopic peaks.
     *                    Higher precisions will proportionally increase calculation time.
     * @return spectrum containing all the peaks.
     */
    public List<Spectrum> calc(ChemElem chemElem, int atomCount, double probToCover, IntensityScale scale) {
        // One or two isotopes need no level tree and are handled directly.
        if (chemElem.getNumberOfIsotopes() > 2) {

            Isotope[] isotopes = getIsotopes(chemElem);

            Multinomial<Isotope> multinomial0 = new Multinomial<Isotope>(Isotope.class, isotopes);
            // Each level takes outcome 0, so after this ascending sort the top level handles the
            // least abundant isotope.
            multinomial0.sort(Isotope.COMPARATOR_PROB_ASCENDING);

            // n outcomes need n-1 levels, because the bottom level covers its last two outcomes
            // with one binomial.
            int numLevels = multinomial0.getNumberOfOutcomes() - 1;
            MultLevel<Isotope>[] levels = new MultLevel[numLevels];

            MultLevel<Isotope> level0 = new MultLevel<>();
            level0.setupZeroLevel(multinomial0, atomCount, probToCover, scale);
            levels[0] = level0;

            // estimate of the number of spectra to merge
            int approxNumSpectraToMerge = level0.peaks.getLength();
            for (int i = 0; i < multinomial0.getOutcomes().length - 2; i++) {
                double prob = multinomial0.getProbs()[i];
                double halfError = (1 - level0.probToCover)/2;
                BinomialDistribution bin = new BinomialDistribution(atomCount, prob);
                int quantileLoInt = bin.inverseCumulativeProbability(halfError);
                int quantileHiInt = bin.inverseCumulativeProbability(1 - halfError);
                int span = quantileHiInt - quantileLoInt + 1;
                approxNumSpectraToMerge *= span;
            }

            // setup peaks
            for (int i = 1; i < numLevels; i++) {
                MultLevel<Isotope> levelThis = new MultLevel<>();
                MultLevel<Isotope> levelPrev = levels[i - 1];
                levelThis.setup(levelPrev, scale);

                levels[i] = levelThis;
            }

            int levelBottomPtr = levels.length - 1;
            // Atom count per outcome, indexed in multinomial0 order.
            int[] state = new int[multinomial0.getNumberOfOutcomes()];

            // Figure out important info for the bottom level:
            // The index of the heavy isotope
            // The index of the light isotope
            // Whether isotope 1 is heavy or light
            MultLevel<Isotope> levelBottom = levels[levelBottomPtr];
            Isotope[] outcomes = levelBottom.multinomial.getOutcomes();
            if (outcomes.length != 2)
                throw new IllegalStateException("Something went wrong, there must always be precisely 2 outcomes on the bottom level.");
            double massDelta = outcomes[1].getMass() - outcomes[0].getMass();

            int levelIdxHeavy, levelIdxLight, stateIdxHeavy, stateIdxLight;
            // Heavy and light are fixed so the bottom binomial's index counts heavy atoms. Mass
            // then grows by massDelta per peak.
            levelIdxHeavy = massDelta > 0 ? 1 : 0;
            levelIdxLight = levelIdxHeavy ^ 1;      // well if levelIdxHeavy == 0, then levelIdxLight == 1 and vice versa


            // Selecting the heavy outcome also sets p, pLog and qLog. This must precede the bottom
            // peaks being computed in the traversal.
            levelBottom.setOutcome(levelIdxHeavy);
            stateIdxHeavy = levelBottom.outcomeIdx0;
            stateIdxLight = levelBottom.findOutcomeIndexInArray(
                levelBottom.multinomial.getOutcomes()[levelIdxLight],
                multinomial0.getOutcomes()
            );

            // Made positive only after the sign has picked the heavy isotope.
            massDelta = Math.abs(massDelta);

            List<Spectrum> spectra = new ArrayList<>(128);

            double massStart;

            int levelPtr = 0;
            // Depth-first walk with levelPtr as an explicit stack. A level advances to its next
            // peak and descends. The bottom emits a spectrum and climbs. An exhausted level resets
            // its state entry and climbs.
            while (levelPtr >= 0) {
                MultLevel level = levels[levelPtr];
                // No atoms remain for this and lower levels, so a single peak carries the
                // accumulated path probability.
                if (level.count == 0) {
                    // simple case that deserves a separate treatment:
                    stateClear(state, levelPtr);
                    double mass = stateMass(multinomial0.getOutcomes(), state);
                    SpectrumOnePeak spectrumOnePeak = new SpectrumOnePeak(mass, level.probPrior, scale);
                    spectra.add(spectrumOnePeak);

                    levelPtr--;
                    continue;
                }

                if (levelPtr == levelBottomPtr) {
                    // the fastest calculation of mass, the two isotopes are covered here
                    state[stateIdxHeavy] = level.peaks.getStartAbsIdx();
                    state[stateIdxLight] = level.count - level.peaks.getStartAbsIdx();
                    massStart = stateMass(multinomial0.getOutcomes(), state);
                    SpectrumBinomialPeakList spectrum = new SpectrumBinomialPeakList(massStart, massDelta, level.peaks);
                    // Applies the path probability: multiplied in ABSOLUTE, added as a log in LOG.
                    spectrum.updateIntensities(level.probPrior);
                    spectra.add(spectrum);

                    // Cleared so the next sibling path starts from zero counts below the parent.
                    stateClear(state, levelPtr);
                    levelPtr--;
                } else {
                    level.peaksPtr++;
                    // All peaks of this level are visited: reset its count and return to the
                    // parent.
                    if (level.peaksPtr == level.peaks.getLength()) {
                        state[levelPtr] = 0;
                        levelPtr--;
                        continue;
                    }

                    int curCount = level.peaks.getStartAbsIdx() + level.peaksPtr;
                    state[levelPtr] = curCount;

                    MultLevel levelDown = levels[levelPtr + 1];
                    switch (scale) {
                        case ABSOLUTE:
                            // The child's prior is the product of probabilities along the path. In
                            // LOG scale the logs add.
                            levelDown.probPrior = level.probPrior*level.peaks.getValue(level.peaksPtr);
                            break;
                        case LOG:
                            levelDown.probPrior = level.probPrior+level.peaks.getValue(level.peaksPtr);
                            break;
                    }

                    // The child only distributes the atoms not taken by this level's outcome.
                    levelDown.count = level.count - curCount;

                    // A shortfall below Binomial.TOLERANCE is rounding, which the binomial itself
                    // accepts once every count has been added.
                    if (level.probToCover - level.probCovered >= Binomial.TOLERANCE) {
                        String msg = String.format("Did not cover the requested probability at some level of calculation. Requested: %.2e, covered: %.2e",level.probToCover, level.probCovered);
                        throw new IllegalStateException(msg);
                    }

                    // The child's target is raised by this level's coverage, so products along
                    // paths still reach the requested total.
                    levelDown.updateProbToCover(level);
                    // Uses the child's own outcome probabilities, set when the level was built or,
                    // for the bottom, the heavy isotope.
                    levelDown.peaks = Binomial.calcDistributionTheFastestLog(levelDown.p, levelDown.pLog, levelDown.qLog, levelDown.count, levelDown.probToCover, scale);
                    levelDown.probCovered = levelDown.peaks.getSum();
                    levelDown.peaksPtr = -1;

                    levelPtr++;

                }
            }

            return spectra;

        } else {
            return Collections.singletonList(calcSimpleCases(chemElem, atomCount, probToCover, scale));
        }
    }

    /**
     * Sum of isotope mass times count. For example, 2 × 12.0 plus 1 × 13.00335 gives 37.00335.
     */
    private double stateMass(Isotope[] isotopes, int[] state) {
        assert isotopes.length == state.length;
        double mass = 0;
        for (int i = 0; i < state.length; i++) {
            mass += isotopes[i].getMass()*state[i];
        }
        return mass;
    }

    private void stateClear(int[] state, int startIdx) {
        for (int i = startIdx; i < state.length; i++)
            state[i] = 0;
    }

    private static Isotope[] getIsotopes(ChemElem chemElem) {
        // Returns a copy of the element's isotope array.
        return Arrays.copyOf(chemElem.getIsotopes(), chemElem.getIsotopes().length);
    }

    /**
     * Calculates spectrum for chemical elements with 1 or 2 natural isotopes.
     *
     * @param chemElem    chemical element
     * @param atomCount   number of atoms
     * @param probToCover threshold at which the calculation of peaks should stop
     * @return spectrum
     */
    private Spectrum calcSimpleCases(ChemElem chemElem, int atomCount, double probToCover, IntensityScale scale) {
        switch (chemElem.getNumberOfIsotopes()) {
            case 1: {
                // A single isotope gives one peak at count × mass, with probability 1, which is 0
                // in LOG.
                PeakListDynamic peaks = new PeakListDynamic(probToCover, 0, 1, 0, scale);

                double mass = chemElem.getIsotopes()[0].getMass()*atomCount;
                double intensity = IntensityScale.ABSOLUTE.equals(scale) ? 1 : 0;
                peaks.addValue(intensity, PeakListDynamic.DIR_POS);
                return new SpectrumBinomialPeakList(mass, 0, peaks);
            }
            case 2: {
                Isotope[] isotopes = getIsotopes(chemElem);
                Multinomial<Isotope> mult = new Multinomial<Isotope>(Isotope.class, isotopes);
                // Mass-ascending order puts the heavy isotope second, so the peak index counts
                // heavy atoms and massDelta is positive.
                mult.sort(Isotope.COMPARATOR_MASS_ASCENDING);

                Isotope light = mult.getOutcomes()[0];
                Isotope heavy = mult.getOutcomes()[1];

                PeakListDynamic peaks = Binomial.calcDistributionTheFastestLog(heavy.probability(), heavy.probabilityLog(), heavy.probabilityLog1m(), atomCount, probToCover, scale);
                double massDelta = heavy.getMass()-light.getMass();
                // For 10 atoms and start index 2, the first peak has 8 light and 2 heavy atoms.
                double massStart = light.getMass()*(atomCount - peaks.getStartAbsIdx()) + heavy.getMass()*peaks.getStartAbsIdx();

                return new SpectrumBinomialPeakList(massStart, massDelta, peaks);
            }
            default:
                throw new IllegalArgumentException("This method only computes spectra for chemical elements with 1 or 2 isotopes.");
        }
    }

    private void copyArray(int[] orig, int[] target) {
        for (int i = 0; i < orig.length; i++) {
            target[i] = orig[i];
        }
    }


}
