/*
 * Searches one spectrum against a binned fragment index and offers each candidate position that
 * clears the match threshold to SpectrumScorer objects. searchStandard and searchGlycan share one
 * pipeline. Each peak becomes a neutral fragment mass per charge, and each index bin is given to
 * its most intense fragment. Each bin list is then narrowed to the precursor mass window with the
 * binary searches, and candidate positions are walked in batches of 1024, tallying matched counts
 * and scaled intensities per side. With delta-mass localization on, buildCandidates adds
 * complementary fragments, matches are packed by packPeak, and a second scorer competes with the
 * primary before one is returned. scoreWindows decodes that same packed layout and scores every
 * split offset.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.DoubleStream;
import java.util.stream.LongStream;

import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet;

/**
 * Matches spectra against the fragment index and collects scored candidate hits,
 * with a standard search and a glycan/labile search.
 */
public final class SpectrumMatcher {
    /**
     * Read on every call for tolerances, unit modes, charge limits, offsets and the delta-mass and
     * labile switches; nothing in this class writes to it.
     */
    private final SearchParams settings;
    /**
     * Supplies binWidth, binCount and the per-position arrays under index.index (masses, flags,
     * flagMatrix, lengths). Every place that reads bin lists casts it to FragmentIndexBuilder2, so
     * it must be that subtype whenever a spectrum produces bins.
     */
    public final FragmentIndexBuilder index;

    static {
        new TreeMap<>();
    }

    public SpectrumMatcher(FragmentIndexBuilder index, SearchParams settings) {
        this.index = index;
        this.settings = settings;
    }

    // Layout: position in the high 32 bits, then residue index, (charge << 3) + ion kind, and the peak id in the low 16 bits.
    private static long packPeak(int position, short fragCharge, byte ionKind, byte residueIndex, byte charge) {
        // Worked example: position 5, residueIndex 3, charge 2, ionKind 1 and peak id 7 give
        // 0x0000000503110007, since (2 << 3) + 1 = 17 = 0x11. The peak id must fit 16 bits, and
        // charge times 8 plus kind must fit the byte that scoreWindows reads back.
        return (long) position << 32 | residueIndex << 24 | (charge << 3) + ionKind << 16 | fragCharge;
    }

    /**
     * Result of scoreWindows, filled by position rather than by name: start gets the first-side
     * count of the best split, end the second-side count, charge the count of kind-4-and-above
     * peaks, threshold the best score over the offsets alone, and maxScore the next distinct score
     * below it.
     */
    static final class MatchResult {
        final int start;
        final int end;
        final int charge;
        final float score;
        final float lowScore;
        final float highScore;
        final float threshold;
        final float maxScore;
        final boolean[] passed;

        MatchResult(final int start, final int end, final int charge, final float score, final float lowScore, final float highScore, final float threshold, final float maxScore, final boolean[] passed) {
            this.start = start;
            this.end = end;
            this.charge = charge;
            this.score = score;
            this.lowScore = lowScore;
            this.highScore = highScore;
            this.threshold = threshold;
            this.maxScore = maxScore;
            this.passed = passed;
        }
    }

    /**
     * One packed peak decoded by scoreWindows. spectrumId holds the position from the high 32
     * bits, peakIndex the low 16 bits, rowIndex the ion kind and offset the residue-index byte.
     */
    static final class PeakKey {
        final int spectrumId;
        final int peakIndex;
        final int rowIndex;
        final int offset;

        PeakKey(final int spectrumId, final int peakIndex, final int rowIndex, final int offset) {
            this.spectrumId = spectrumId;
            this.peakIndex = peakIndex;
            this.rowIndex = rowIndex;
            this.offset = offset;
        }
    }

    /**
     * Scores one candidate position across every split offset. Rows 0 and 2 add to one side and
     * rows 1 and 3 to the other. For offset i, the first side takes row 0 below i and row 2 from i
     * to noOffsets-2. The second side takes row 1 above i and row 3 from 1 to i. noOffsets must be
     * at least 1, and intensities needs an entry for every packed peak id.
     */
    static MatchResult scoreWindows(final int spectrumId, final long[] packedPeaks, final int count, final int noOffsets, final int[] intensities, final boolean[] allowedOffsets, final boolean trackTryptic) {
        // Four rows of noOffsets cells each, indexed row * noOffsets + offset. Counts are bytes,
        // so a cell that collects more than 127 peaks wraps negative.
        final byte[] countMatchPeak = new byte[4 * noOffsets];
        final int[] sumMatchPeak = new int[4 * noOffsets];
        byte noiseMatchPeak = 0;

        // Kind-4-and-above peaks feed only these two totals, and every score call below receives
        // them unchanged.
        int nonNoiseMatchPeak = 0;
        for (int i = 0; i < count; i++) {
            final long packedPeak = packedPeaks[i];
            // The remainder by 8 strips the charge from the (charge << 3) + kind byte. For charges
            // up to 15 that byte stays positive, so rowIndex is the kind itself. Example: charge 2
            // and kind 1 give byte 17, and 17 % 8 = 1.
            final PeakKey peakKey = new PeakKey((int) (packedPeak >> 32), (short) packedPeak, (byte) (packedPeak >> 16) % 8, (byte) (packedPeak >> 24));
            // spectrumId is compared with the position field, so one packed array shared by a
            // whole batch of candidates is filtered down to this candidate's peaks.
            if (peakKey.spectrumId == spectrumId) {
                // Kinds 0 to 3 go to their offset cell. Kind 4, which the searches use for
                // precursor ions, and any higher kind add only to the two totals.
                if (peakKey.rowIndex < 4) {
                    sumMatchPeak[peakKey.rowIndex * noOffsets + peakKey.offset] += intensities[peakKey.peakIndex];
                    countMatchPeak[peakKey.rowIndex * noOffsets + peakKey.offset]++;
                } else {
                    nonNoiseMatchPeak += intensities[peakKey.peakIndex];
                    noiseMatchPeak++;
                }
            }
        }

        // Running best score and the side counts that produced it. lowScore stays NaN unless the
        // gap scan below finds a clear drop.
        float maxHybridMatchedPeak = 0.0f;
        int mbS0 = 0;
        int mbS1 = 0;
        int mbS2 = 0;
        int mbS3 = 0;
        int bYSum = 0;
        int aLossSum = 0;
        float lowScore = Float.NaN;
        float highScore = 0.0f;
        // Baseline split: row 0 over offsets 0 to noOffsets-2 against row 1 over offsets 1 to
        // noOffsets-1, ignoring rows 2 and 3. Its score seeds the running best and becomes
        // highScore.
        if (trackTryptic) {
            for (int i = 0; i < noOffsets - 1; i++) {
                mbS0 += countMatchPeak[i];
                mbS1 += sumMatchPeak[i];
            }

            for (int i = 1; i < noOffsets; i++) {
                mbS2 += countMatchPeak[noOffsets + i];
                mbS3 += sumMatchPeak[noOffsets + i];
            }

            // Arguments go counts first, then intensity sums: first-side count mbS0, second-side
            // count mbS2, then their sums mbS1 and mbS3.
            highScore = SpectrumScorer.computeShiftedLogScore(mbS0, mbS2, mbS1, mbS3, noiseMatchPeak, nonNoiseMatchPeak);
            maxHybridMatchedPeak = highScore;
            bYSum = mbS0;
            aLossSum = mbS2;
        }

        // One slot per offset plus a spare last slot. The spare stays 0 through the loop and is
        // overwritten with highScore only after the sorted copies are taken.
        final double[] mINYS = new double[noOffsets + 1];

        // Worked split for noOffsets 3 and i = 1: the first side sums row0[0] and row2[1], and the
        // second side sums row1[2] and row3[1].
        for (int i = 0; i < noOffsets; i++) {
            if (allowedOffsets == null || allowedOffsets[i]) {
                int bYCount = 0;
                int aLossCount = 0;
                int mROG1 = 0;
                int mROG2 = 0;

                for (int j = 0; j < i; j++) {
                    bYCount += countMatchPeak[j];
                    mROG1 += sumMatchPeak[j];
                }

                for (int j = i + 1; j < noOffsets; j++) {
                    aLossCount += countMatchPeak[noOffsets + j];
                    mROG2 += sumMatchPeak[noOffsets + j];
                }

                for (int j = i; j < noOffsets - 1; j++) {
                    bYCount += countMatchPeak[2 * noOffsets + j];
                    mROG1 += sumMatchPeak[2 * noOffsets + j];
                }

                for (int j = 1; j < i + 1; j++) {
                    aLossCount += countMatchPeak[3 * noOffsets + j];
                    mROG2 += sumMatchPeak[3 * noOffsets + j];
                }

                final float curScore = SpectrumScorer.computeShiftedLogScore(bYCount, aLossCount, mROG1, mROG2, noiseMatchPeak, nonNoiseMatchPeak);
                // Strict comparison, so on a tie the earlier offset, or the baseline, keeps the
                // recorded side counts.
                if (maxHybridMatchedPeak < curScore) {
                    maxHybridMatchedPeak = curScore;
                    bYSum = bYCount;
                    aLossSum = aLossCount;
                }

                mINYS[i] = curScore;
            } else {
                // Disallowed offsets score 0. They still enter both sorts and can be approved
                // later if the best score is 0 as well.
                mINYS[i] = 0;
            }
        }

        final double[] sortedScores = DoubleStream.of(mINYS).sorted().toArray();

        // Scans down from the top for the first adjacent pair whose relative gap exceeds 1e-5, so
        // lowScore is the highest score outside the top cluster. Example: sorted {0, 3, 5, 5}
        // passes 5 to 5, then stops at 5 to 3, giving 3. A top value of 0 makes the ratio NaN,
        // which never passes.
        for (int i = sortedScores.length - 1; i > 0; i--) {
            if ((sortedScores[i] - sortedScores[i - 1]) / sortedScores[i] > 0.00001) {
                lowScore = (float) sortedScores[i - 1];
                break;
            }
        }

        // Leaves out the spare slot, so ys is the best score over real offsets alone. It is 0 when
        // every offset is disallowed, and it can sit below the running best when the baseline won.
        final double[] excludeTrueOffset = Arrays.stream(mINYS, 0, mINYS.length - 1).sorted().toArray();
        final double[] sortedRestricted = excludeTrueOffset;
        final float ys = (float) excludeTrueOffset[excludeTrueOffset.length - 1];

        float altMaxScore = Float.NaN;
        // Same gap scan as above, without the spare slot.
        for (int i = sortedRestricted.length - 1; i > 0; i--) {
            if ((sortedRestricted[i] - sortedRestricted[i - 1]) / sortedRestricted[i] > 0.00001) {
                altMaxScore = (float) sortedRestricted[i - 1];
                break;
            }
        }

        final boolean[] approveOffsetMask = new boolean[mINYS.length];
        // Only the mask sees highScore in the spare slot. The sorted copies above were taken
        // before this write.
        mINYS[approveOffsetMask.length - 1] = highScore;

        // Offsets whose score lies within a relative 1e-5 of the best score are approved.
        for (int i = 0; i < mINYS.length; i++) {
            // When ys is 0 each ratio is NaN or infinite, and every offset, the spare included,
            // comes out false.
            approveOffsetMask[i] = (maxHybridMatchedPeak - mINYS[i]) / ys < 0.00001;
        }

        return new MatchResult(bYSum, aLossSum, noiseMatchPeak, maxHybridMatchedPeak, lowScore, highScore, ys, altMaxScore, approveOffsetMask);
    }

    /**
     * Applies tolerance c to mass x. Unit mode 1 treats c as ppm, so x 1000 with c 10 gives
     * 1000.01; mode 0 adds c in daltons. Any other mode builds a checked Exception, which the
     * catch passes to sneakyThrow so it leaves the method unchecked and undeclared.
     */
    private double toPrecursorMass(final double x, final double c) {
        try {
            if (settings.precursorMassUnits == 1) {
                return (1.0 + c * 1.E-6) * x;
            } else if (settings.precursorMassUnits == 0) {
                return x + c;
            }

            throw new Exception("Don't support precursor_mass_units = " + settings.precursorMassUnits + " in this mode.");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses the same ppm rule when fragmentMassUnits is 1 and adds c in daltons for every other
     * value, so no mode fails here.
     */
    private double toFragmentMass(final double x, final double c) {
        return settings.fragmentMassUnits == 1 ? (1.0 + c * 1.E-6) * x : x + c;
    }

    /**
     * Lower-bound binary search over one bin list, keyed by the index mass of each entry's decoded
     * position. It returns the first entry whose mass is at least mass, or entries.length when
     * there is none. The list has to be ordered by that mass.
     */
    private int findLowerBound(final long[] entries, final float mass) {
        int lo = 0;
        int hi = entries.length;
        while (lo != hi) {
            final int mid = (lo + hi) / 2;
            if (index.index.masses[FragmentIndexBuilder.decodeKey(entries[mid]).position] < mass) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Same search started at startIdx. Callers pass the low bound they just found, so the end
     * cursor is never below the start cursor.
     */
    private int findLowerBoundFrom(final long[] entries, final float mass, final int startIdx) {
        int lo = startIdx;
        int hi = entries.length;
        // Optimization: if mass is bounded closely, limit search range
        if (startIdx + 32 < hi && index.index.masses[FragmentIndexBuilder.decodeKey(entries[startIdx + 32]).position] > mass) {
            // The cap is sound because a mass above the target at startIdx + 32 puts the lower
            // bound at or before that entry. An equal or lower mass leaves the full range.
            hi = startIdx + 32;
        }
        while (lo != hi) {
            final int mid = (lo + hi) / 2;
            if (index.index.masses[FragmentIndexBuilder.decodeKey(entries[mid]).position] < mass) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }


    /**
     * Plain lower bound on a sorted float array: the first index holding a value not below key, or
     * array.length. Taking mid as start plus half the gap keeps the index sum from overflowing. A
     * NaN key compares false everywhere and yields 0.
     */
    private static int findLowerBoundFloat(final float[] array, final float key) {
        int start = 0;
        int end = array.length;
        while (end != start) {
            final int mid = start + (end - start) / 2;
            if (array[mid] < key) {
                start = mid + 1;
            } else {
                end = mid;
            }
        }
        return start;
    }

    /**
     * One bin per entry, in ascending bin order. peakIds holds the flat fragment index (peak *
     * charges + charge - 1), lowBounds and highBounds hold the window in 128ths of a bin, and
     * startPos and endPos are per-bin cursors that the search advances in place.
     */
    static final class CandidateSet {
        final int count;
        final int[] peakIds;
        final int[] lowBounds;
        final int[] highBounds;
        final int[] startPos;
        final int[] endPos;
        final byte[] charges;
        final long[][] entries;

        CandidateSet(final int count, final int[] peakIds, final int[] lowBounds, final int[] highBounds, final int[] startPos, final int[] endPos, final byte[] charges, final long[][] entries) {
            this.count = count;
            this.peakIds = peakIds;
            this.lowBounds = lowBounds;
            this.highBounds = highBounds;
            this.startPos = startPos;
            this.endPos = endPos;
            this.charges = charges;
            this.entries = entries;
        }
    }

    /**
     * Builds the second candidate set from complementary masses. For each peak and charge, it is
     * the mass left when that fragment is taken from precursorMz. Entries come from
     * reverseBinEntries, so index must be a FragmentIndexBuilder2. precursorMz is unboxed, so it
     * must not be null once the spectrum has a peak. startPos and endPos stay zero for the caller
     * to fill.
     */
    private CandidateSet buildCandidates(final Spectrum3 spectrum, final int maxFragCharge, final Float precursorMz) {
        // Entry peakIdx * maxFragCharge + charge - 1 holds the mass left after that peak's neutral
        // fragment at that charge is removed from precursorMz. Example: precursorMz 1500 and peak
        // m/z 400 at charge 2 give 1500 - 2 * 398.9927, about 702.015.
        final float[] fragmentMass = new float[maxFragCharge * spectrum.peakMz.length];
        for (int peakIdx = 0; peakIdx < spectrum.peakMz.length; peakIdx++) {
            for (int charge = 1; charge <= maxFragCharge; charge++) {
                fragmentMass[peakIdx * maxFragCharge + charge - 1] = precursorMz - charge * (spectrum.peakMz[peakIdx] - 1.0072764F);
            }
        }

        // Precursor tolerance in daltons, used as given when precursorTrueUnits is 0 and otherwise
        // read as ppm of precursorMz; 10 ppm of 1500 is 0.015.
        final double precursorTol = settings.precursorTrueUnits == 0 ? (double) settings.precursorTrueTolerance : precursorMz * settings.precursorTrueTolerance * 1.E-6;
        final float[] batchFragMassLowBound = new float[fragmentMass.length];
        final float[] batchFragMassHighBound = new float[fragmentMass.length];
        for (int fragmentIdx = 0; fragmentIdx < batchFragMassLowBound.length; fragmentIdx++) {
            final int allocatedCharge = fragmentIdx % maxFragCharge + 1;
            final float curPeak = spectrum.peakMz[fragmentIdx / maxFragCharge];
            // Both the fragment error and the precursor error move the complementary mass, so the
            // half-width is their Euclidean sum. Example: a 0.02 Da fragment tolerance at charge 2
            // gives deltaMz 0.04, and with precursorTol 0.03 the hypot is 0.05.
            float deltaMz = allocatedCharge * (curPeak - (float) toFragmentMass(curPeak, -settings.fragmentMassTolerance));
            batchFragMassLowBound[fragmentIdx] = fragmentMass[fragmentIdx] - (float) Math.hypot(deltaMz, precursorTol);
            deltaMz = allocatedCharge * ((float) toFragmentMass(curPeak, settings.fragmentMassTolerance) - curPeak);
            batchFragMassHighBound[fragmentIdx] = fragmentMass[fragmentIdx] + (float) Math.hypot(deltaMz, precursorTol);
        }

        final Map<Integer, Integer> fragmentBeginPos = new HashMap<>();

        for (int neutralMassIdx = 0; neutralMassIdx < fragmentMass.length; neutralMassIdx++) {
            // Bins run from floor(low / binWidth) to floor(high / binWidth), clamped to the index,
            // so a window that crosses a bin edge claims both bins.
            final int lo = Math.max(0, (int) (batchFragMassLowBound[neutralMassIdx] / index.binWidth));
            final int hi = Math.min(index.binCount - 1, (int) (batchFragMassHighBound[neutralMassIdx] / index.binWidth));
            int bin = lo;
            while (bin <= hi) {
                // When two fragments claim one bin, the fragment from the more intense peak keeps
                // it. On equal intensity the earlier index stays, because the remapper returns the
                // old value unless the new one is strictly higher.
                fragmentBeginPos.merge(bin, neutralMassIdx, (a, b) -> spectrum.peakIntensities[a / maxFragCharge] < spectrum.peakIntensities[b / maxFragCharge] ? b : a);
                bin++;
            }
        }

        final long[] sortedFragmentBeginPos = new long[fragmentBeginPos.size()];
        int binListIdx = 0;
        for (Map.Entry<Integer, Integer> bin : fragmentBeginPos.entrySet()) {
            // Packing bin << 32 | fragment index and sorting orders the entries by bin. Fragment
            // indexes are not negative, so the low half never carries into the bin.
            sortedFragmentBeginPos[binListIdx++] = (long) bin.getKey() << 32 | bin.getValue();
        }

        Arrays.sort(sortedFragmentBeginPos);
        final int[] fragmentPeakId = new int[sortedFragmentBeginPos.length];
        final int[] fragLower = new int[sortedFragmentBeginPos.length];
        final int[] fragUpper = new int[sortedFragmentBeginPos.length];
        final int[] lo0 = new int[sortedFragmentBeginPos.length];
        final int[] hi0 = new int[sortedFragmentBeginPos.length];
        final byte[] fragCharges = new byte[sortedFragmentBeginPos.length];
        final long[][] entries = new long[sortedFragmentBeginPos.length][];
        for (int peakIdx = 0; peakIdx < sortedFragmentBeginPos.length; peakIdx++) {
            final int fragIdx = (int) (sortedFragmentBeginPos[peakIdx] >>> 32);
            final int idx = (int) sortedFragmentBeginPos[peakIdx];
            fragmentPeakId[peakIdx] = idx;
            entries[peakIdx] = ((FragmentIndexBuilder2) index).reverseBinEntries[fragIdx];
            // Window edges are re-expressed in 128ths of a bin, measured from the bin start.
            // Example: binWidth 0.5, bin 200 and low edge 100.1 give 128 * 0.1 / 0.5 = 25.6,
            // stored as 25. An edge lying in another bin gives a value below 0 or of 128 and up,
            // so for inner bins that side of the fraction test stops limiting.
            fragLower[peakIdx] = (int) (128.0 * ((batchFragMassLowBound[idx] - fragIdx * index.binWidth) / index.binWidth));
            fragUpper[peakIdx] = (int) (128.0 * ((batchFragMassHighBound[idx] - fragIdx * index.binWidth) / index.binWidth));
            // The fragment charge is recovered from the flat index as the remainder plus one.
            fragCharges[peakIdx] = (byte) (idx % maxFragCharge + 1);
        }
        return new CandidateSet(sortedFragmentBeginPos.length, fragmentPeakId, fragLower, fragUpper, lo0, hi0, fragCharges, entries);

    }

    /**
     * Runs the plain search for one spectrum and returns the scorer that collected its hits: the
     * primary one, or the localized second one when it wins the test at the end. A spectrum with
     * no peaks, or with fewer than minimumPeaks, returns an empty primary scorer before any index
     * work.
     */
    final SpectrumScorer searchStandard(final Spectrum3 spectrum) {
        // The settings' charge range replaces the spectrum's own charge when overrideCharge is set
        // or the charge is -1 or 0.
        final boolean useParamCharges = settings.overrideCharge || spectrum.charge == -1 || spectrum.charge == 0;
        final SpectrumScorer primaryHit = new SpectrumScorer(spectrum, settings);
        if (spectrum.peakMz == null || spectrum.peakMz.length < settings.minimumPeaks) {
            return primaryHit;
        }

        final SpectrumScorer secondHit = settings.localizeDeltaMass ? new SpectrumScorer(spectrum, settings) : null;

        final int minCharge = useParamCharges ? settings.minCharge : spectrum.charge;
        final int maxCharge = useParamCharges ? settings.maxCharge : spectrum.charge;

        // Capped one below the highest precursor charge and by maxFragmentCharge, never under 1.
        // Example: maxCharge 4 with maxFragmentCharge 2 gives 2, and maxCharge 1 gives 1.
        final int maxFragCharge = Math.max(1, Math.min(maxCharge - 1, settings.maxFragmentCharge));


        // Neutral fragment mass per peak and charge, laid out peak-major. Example: m/z 500.5 at
        // charge 2 gives 2 * 499.4927 = 998.9855.
        final float[] fragmentMass = new float[maxFragCharge * spectrum.peakMz.length];
        for (int peakIdx = 0; peakIdx < spectrum.peakMz.length; peakIdx++) {
            for (int charge = 1; charge <= maxFragCharge; charge++) {
                fragmentMass[peakIdx * maxFragCharge + charge - 1] = charge * (spectrum.peakMz[peakIdx] - 1.0072764F);
            }
        }

        // Plain fragment tolerance window; unlike buildCandidates, no precursor error is folded
        // in.
        final float[] batchFragMassLowBound = new float[fragmentMass.length];
        final float[] batchFragMassHighBound = new float[fragmentMass.length];
        for (int fragmentIdx = 0; fragmentIdx < batchFragMassLowBound.length; fragmentIdx++) {

            final double fragmentMassDa = toFragmentMass(fragmentMass[fragmentIdx], -settings.fragmentMassTolerance);
            batchFragMassLowBound[fragmentIdx] = (float) fragmentMassDa;
            final double fragmentMassDa2 = toFragmentMass(fragmentMass[fragmentIdx], settings.fragmentMassTolerance);
            batchFragMassHighBound[fragmentIdx] = (float) fragmentMassDa2;
        }

        // Same bin assignment as buildCandidates: each bin keeps the fragment of its most intense
        // peak.
        final Map<Integer, Integer> fragmentBeginPos = new HashMap<>();
        for (int neutralMassIdx = 0; neutralMassIdx < fragmentMass.length; neutralMassIdx++) {
            final int lo = Math.max(0, (int) (batchFragMassLowBound[neutralMassIdx] / index.binWidth));
            final int hi = Math.min(index.binCount - 1, (int) (batchFragMassHighBound[neutralMassIdx] / index.binWidth));
            int bin = lo;
            while (bin <= hi) {
                fragmentBeginPos.merge(bin, neutralMassIdx, (a, b) -> spectrum.peakIntensities[a / maxFragCharge] < spectrum.peakIntensities[b / maxFragCharge] ? b : a);
                bin++;
            }
        }

        final long[] sortedFragmentBeginPos = new long[fragmentBeginPos.size()];

        int pairIdx = 0;
        for (Map.Entry<Integer, Integer> bin : fragmentBeginPos.entrySet()) {
            sortedFragmentBeginPos[pairIdx++] = (long) bin.getKey() << 32 | bin.getValue();
        }

        Arrays.sort(sortedFragmentBeginPos);
        final byte[] fragCharges = new byte[sortedFragmentBeginPos.length];
        final float[] fragMass = new float[sortedFragmentBeginPos.length];
        final int[] fragmentPeakId = new int[sortedFragmentBeginPos.length];
        final int[] lo0 = new int[sortedFragmentBeginPos.length];
        final int[] hi0 = new int[sortedFragmentBeginPos.length];
        final int[] fragmentPos = new int[sortedFragmentBeginPos.length];
        final int[] fragmentEndPos = new int[sortedFragmentBeginPos.length];
        final long[][] entries = new long[sortedFragmentBeginPos.length][];
        for (int fragmentIdx = 0; fragmentIdx < sortedFragmentBeginPos.length; fragmentIdx++) {
            final int fragIdx = (int) (sortedFragmentBeginPos[fragmentIdx] >>> 32);
            final int arrayIdx = (int) sortedFragmentBeginPos[fragmentIdx];
            fragmentPeakId[fragmentIdx] = arrayIdx;
            // Forward bin lists here, where buildCandidates reads reverseBinEntries for the
            // complementary masses.
            entries[fragmentIdx] = ((FragmentIndexBuilder2) index).binEntries[fragIdx];
            lo0[fragmentIdx] = (int) (128.0 * ((batchFragMassLowBound[arrayIdx] - fragIdx * index.binWidth) / index.binWidth));
            hi0[fragmentIdx] = (int) (128.0 * ((batchFragMassHighBound[arrayIdx] - fragIdx * index.binWidth) / index.binWidth));
            fragMass[fragmentIdx] = fragmentMass[arrayIdx];
            fragCharges[fragmentIdx] = (byte) (arrayIdx % maxFragCharge + 1);
        }

        // Only the localized path packs peaks. The buffer starts at 4096 longs and doubles when
        // full.
        long[] batchPackedPeaks = settings.localizeDeltaMass ? new long[4096] : null;

        // Survives across charges and offsets and is cleared only at the start of each batch,
        // together with the stale entries.
        int nrPackedPeaks = 0;
        // Per-batch tallies for 1024 candidate positions, two cells each: index 2 * (position -
        // pos0), plus 0 for b ions and 1 for the other side.
        final short[] noOffsetMatchedFragment = new short[2 * 1024];
        final int[] noOffsetSumMatchedPeak = new int[2 * 1024];
        // Per candidate, the count of precursor-ion matches, passed to both scorers.
        final short[] noOffsetNrMatchedFragmentsDerivedPeptide =
                new short[1024];
        // The total arrays also take complementary matches, which the plain count and sum arrays
        // never see.
        final short[] batchNoOffsetTotalMatchedPeak = new short[2 * 1024];
        final int[] noOffsetSumTotalMatchedPeak = new int[2 * 1024];

        for (int charge = minCharge; charge <= maxCharge; charge++) {
            // Fragment charge allowed at this precursor charge. Example: charge 3 with
            // maxFragmentCharge 2 gives 2, and charge 1 gives 1.
            final int fragCharge = Math.min(Math.max(1, charge - 1), settings.maxFragmentCharge);
            for (int offsetIdx = 0; offsetIdx < settings.precursorOffsets.length; offsetIdx++) {

                // With dataType above 0 the isolation window edges bound the precursor; otherwise
                // both edges are selectedMz.
                double upperBound = settings.dataType > 0 ? spectrum.isolationHigh : spectrum.selectedMz;
                double lowerBound = settings.dataType > 0 ? spectrum.isolationLow : spectrum.selectedMz;

                // Neutral precursor mass from the upper edge. Example: 500.5 at charge 2 gives
                // 998.9855.
                final float curPrecursorMz = (float) ((upperBound - 1.0072764158248901) * charge);
                // In dalton fragment mode this reduces to maxIsotopeOffset + precursorMassUpper,
                // plus 1e-8 of slack. Offsets above it count as beyond the delta-mass limit below.
                final double fragMaxMass = toFragmentMass(curPrecursorMz + settings.maxIsotopeOffset, settings.precursorMassUpper) - curPrecursorMz + 1e-08;

                float precursorMdpLowBound;
                float precursorMdpHighBound;
                if (settings.dataType > 0) {
                    // The isolation window converted to neutral mass, less hydrogenMass,
                    // ammoniaMass and the current offset.
                    precursorMdpLowBound = (float) (charge * (lowerBound - 1.0072764158248901) - settings.hydrogenMass - settings.ammoniaMass - settings.precursorOffsets[offsetIdx]);
                    precursorMdpHighBound = (float) (charge * (upperBound - 1.0072764158248901) - settings.hydrogenMass - settings.ammoniaMass - settings.precursorOffsets[offsetIdx]);
                } else {
                    // Example in dalton mode: a base mass of 1000 with precursorMassLower -0.02
                    // and precursorMassUpper 0.02 gives the window 999.98 to 1000.02.
                    precursorMdpLowBound = (float) toPrecursorMass(curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - settings.precursorOffsets[offsetIdx],
                            -settings.precursorMassUpper);
                    precursorMdpHighBound = (float) toPrecursorMass(curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - settings.precursorOffsets[offsetIdx],
                            -settings.precursorMassLower);
                }
                // Candidate positions are the half-open range from startIdx to endIdx. This
                // depends on index.index.masses being sorted ascending.
                final int startIdx = findLowerBoundFloat(index.index.masses, precursorMdpLowBound);
                final int endIdx = findLowerBoundFloat(index.index.masses, precursorMdpHighBound);

                // The precursor mass less this offset's isotope delta. It serves as the base for
                // complementary masses and is null for isolation-window data.
                Float pmzLowerLimit = curPrecursorMz - settings.isotopeOffsetDeltas[offsetIdx];
                if (settings.dataType > 0) {
                    pmzLowerLimit = null;
                }

                // Precursor mass used for the fragment ceiling when the precursor range is not
                // wide.
                final float mdpOffset = curPrecursorMz - settings.precursorOffsets[offsetIdx];
                // Rebuilt for every charge and offset, because the complementary masses depend on
                // pmzLowerLimit and fragCharge.
                final CandidateSet secondCandidates = settings.localizeDeltaMass ? buildCandidates(spectrum, fragCharge, pmzLowerLimit) : null;
                // Cursors covering the precursor window in each bin list. The batch loop advances
                // them in place, so each entry is read once per offset.
                for (int fragIdx = 0; fragIdx < sortedFragmentBeginPos.length; fragIdx++) {
                    fragmentPos[fragIdx] = findLowerBound(entries[fragIdx], precursorMdpLowBound);
                    fragmentEndPos[fragIdx] = findLowerBoundFrom(entries[fragIdx], precursorMdpHighBound, fragmentPos[fragIdx]);
                }

                if (settings.localizeDeltaMass) {
                    for (int candIdx = 0; candIdx < secondCandidates.count; candIdx++) {
                        secondCandidates.startPos[candIdx] = findLowerBound(secondCandidates.entries[candIdx], precursorMdpLowBound);
                        secondCandidates.endPos[candIdx] = findLowerBoundFrom(secondCandidates.entries[candIdx], precursorMdpHighBound, secondCandidates.startPos[candIdx]);
                    }
                }

                final int positionFirst = startIdx;
                final int positionLast = endIdx;
                // Candidates are scored in batches of 1024 consecutive index positions.
                for (int pos0 = positionFirst; pos0 < positionLast; pos0 += 1024) {
                    if (settings.localizeDeltaMass) {
                        // Only the used prefix of the packed buffer needs zeroing.
                        Arrays.fill(batchPackedPeaks, 0, nrPackedPeaks, 0);
                        nrPackedPeaks = 0;
                    }

                    // The tallies are cleared for each batch because they are indexed relative to
                    // pos0.
                    Arrays.fill(noOffsetMatchedFragment, (short) 0);
                    Arrays.fill(noOffsetSumMatchedPeak, 0);
                    Arrays.fill(noOffsetNrMatchedFragmentsDerivedPeptide,  (short) 0);
                    Arrays.fill(batchNoOffsetTotalMatchedPeak, (short) 0);
                    Arrays.fill(noOffsetSumTotalMatchedPeak, 0);

                    for (int fragIdx = 0; fragIdx < sortedFragmentBeginPos.length; fragIdx++) {
                        // The break leaves the cursor on the first entry beyond this batch, so the
                        // next batch resumes there.
                        posScan:
                        while (fragmentPos[fragIdx] != fragmentEndPos[fragIdx]) {
                            final FragmentIndexBuilder.FragmentKey ie = FragmentIndexBuilder.decodeKey(entries[fragIdx][fragmentPos[fragIdx]]);

                            final FragmentIndexBuilder.IonType curIt = settings.ionTypeTable[ie.ionId];
                            // Ion kind: 2 for precursor ions, 0 for b ions, 1 for all others.
                            final byte ionTypeId = (byte) (curIt.isPrecursor ? 2 : curIt.isBIon ? 0 : 1);
                            if (ie.position >= pos0 + 1024) {
                                break posScan;
                            }
                            // With a wide precursor range the ceiling follows each candidate's own
                            // mass plus hydrogenMass and ammoniaMass; otherwise it is fixed per
                            // offset.
                            final double precursorMass = settings.precursorRangeWideFinal ? (double) (settings.hydrogenMass + settings.ammoniaMass + index.index.masses[ie.position]) : mdpOffset;
                            // Only entries whose sub-bin fraction lies inside this bin's window
                            // count.
                            if (lo0[fragIdx] <= ie.fraction && ie.fraction <= hi0[fragIdx]) {
                                // Drops fragments heavier than the precursor plus the ion type's
                                // mass offset, and fragments charged above the limit for this
                                // precursor charge.
                                if (fragMass[fragIdx] > precursorMass + curIt.massOffset || fragCharges[fragIdx] > fragCharge) {
                                    fragmentPos[fragIdx]++;
                                    continue;
                                }

                                // With a wide range the test asks whether the candidate's own
                                // delta mass falls outside what inDeltaMassExcludeRange accepts.
                                // Otherwise the whole offset is beyond when it exceeds
                                // fragMaxMass. Beyond matches survive only on positions whose
                                // flags bit is set.
                                if (settings.restrictDeltaMass && (settings.precursorRangeWideFinal || settings.nonzeroOffsets)) {
                                    boolean isBeyondDeltaMass = false;
                                    if (settings.precursorRangeWideFinal) {
                                        final double deltaMass2 = curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - index.index.masses[ie.position];
                                        isBeyondDeltaMass = !settings.inDeltaMassExcludeRange(deltaMass2);
                                    } else {
                                        isBeyondDeltaMass = settings.precursorOffsets[offsetIdx] > fragMaxMass;
                                    }

                                    if (isBeyondDeltaMass && !index.index.flags[ie.position]) {
                                        fragmentPos[fragIdx]++;
                                        continue;
                                    }
                                }

                                // Integer division by the charge count turns the flat fragment
                                // index back into a peak index.
                                final int peakId = fragmentPeakId[fragIdx] / maxFragCharge;
                                // Precursor ions share the second cell with the other non-b ions.
                                final byte curIonType = ionTypeId == 2 ? (byte) 1 : ionTypeId;

                                // Counted twice, in the plain arrays that drive the threshold and
                                // the primary score, and in the totals.
                                noOffsetMatchedFragment[2 * (ie.position - pos0) + curIonType]++;
                                noOffsetSumMatchedPeak[2 * (ie.position - pos0) + curIonType] +=
                                        spectrum.scaledIntensities[peakId];
                                if (curIt.isPrecursor)
                                    noOffsetNrMatchedFragmentsDerivedPeptide[ie.position - pos0]++;
                                batchNoOffsetTotalMatchedPeak[2 * (ie.position - pos0) + curIonType]++;
                                noOffsetSumTotalMatchedPeak[2 * (ie.position - pos0) + curIonType] +=
                                        spectrum.scaledIntensities[peakId];


                                if (settings.localizeDeltaMass) {
                                    // Grows while one free slot remains, so the write that follows
                                    // always fits.
                                    if (nrPackedPeaks + 1 == batchPackedPeaks.length) {
                                        batchPackedPeaks = Arrays.copyOf(batchPackedPeaks, batchPackedPeaks.length << 1);
                                    }
                                    // Precursor ions pack as kind 4, which scoreWindows keeps out
                                    // of its offset rows.
                                    batchPackedPeaks[nrPackedPeaks++] = packPeak(ie.position, (short) peakId,
                                            ionTypeId == 2 ? (byte) 4 : ionTypeId, ie.residueIndex, fragCharges[fragIdx]);
                                }
                            }
                            fragmentPos[fragIdx]++;
                        }
                    }

                    if (settings.localizeDeltaMass) {
                        // Complementary pass over the same batch. Same fraction window and
                        // delta-mass rule, with no mass ceiling or charge check.
                        for (int intensityIdx = 0; intensityIdx < secondCandidates.entries.length; intensityIdx++) {
                            // The cursor condition stops at the batch edge, so these cursors also
                            // resume in the next batch.
                            while (secondCandidates.startPos[intensityIdx] != secondCandidates.endPos[intensityIdx] && FragmentIndexBuilder.decodeKey(secondCandidates.entries[intensityIdx][secondCandidates.startPos[intensityIdx]]).position < pos0 + 1024) {
                                final FragmentIndexBuilder.FragmentKey ie = FragmentIndexBuilder.decodeKey(secondCandidates.entries[intensityIdx][secondCandidates.startPos[intensityIdx]]);

                                if (secondCandidates.lowBounds[intensityIdx] <= ie.fraction && ie.fraction <= secondCandidates.highBounds[intensityIdx]) {

                                    if (settings.restrictDeltaMass && (settings.precursorRangeWideFinal || settings.nonzeroOffsets)) {
                                        boolean isBeyondDeltaMass = false;
                                        if (settings.precursorRangeWideFinal) {
                                            final double deltaMass2 = curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - index.index.masses[ie.position];
                                            isBeyondDeltaMass = !settings.inDeltaMassExcludeRange(deltaMass2);
                                        } else {
                                            isBeyondDeltaMass = settings.precursorOffsets[offsetIdx] > fragMaxMass;
                                        }

                                        if (isBeyondDeltaMass && !index.index.flags[ie.position]) {
                                            secondCandidates.startPos[intensityIdx]++;
                                            continue;
                                        }
                                    }
                                    // fragCharge is the divisor because buildCandidates laid these
                                    // indexes out with fragCharge charges per peak.
                                    final int peakId = secondCandidates.peakIds[intensityIdx] / fragCharge;
                                    final byte curIonType = (byte) (settings.ionTypeTable[ie.ionId].isBIon ? 0 : 1);
                                    // Complementary matches reach only the totals, so they never
                                    // help a candidate clear minMatchedFragmentsOut.
                                    batchNoOffsetTotalMatchedPeak[2 * (ie.position - pos0) + curIonType]++;
                                    noOffsetSumTotalMatchedPeak[2 * (ie.position - pos0) + curIonType] +=
                                            spectrum.scaledIntensities[peakId];
                                    if (nrPackedPeaks + 1 == batchPackedPeaks.length) {
                                        batchPackedPeaks = Arrays.copyOf(batchPackedPeaks, batchPackedPeaks.length << 1);
                                    }
                                    // Kinds 2 and 3 put complementary b and other ions on rows 2
                                    // and 3 of scoreWindows.
                                    batchPackedPeaks[nrPackedPeaks++] = packPeak(ie.position, (short) peakId, (byte) (curIonType + 2),
                                            ie.residueIndex, secondCandidates.charges[intensityIdx]);
                                }
                                secondCandidates.startPos[intensityIdx]++;
                            }
                        }
                    }

                    // The last batch can be short. Example: a range of 2500 positions yields
                    // batches of 1024, 1024 and 452.
                    final int nCands = Math.min(1024, positionLast - pos0);
                    for (int candidateIdx = 0; candidateIdx < nCands; candidateIdx++) {
                        // Candidates with fewer plain b plus other matches than
                        // minMatchedFragmentsOut are never offered.
                        if (noOffsetMatchedFragment[2 * candidateIdx] + noOffsetMatchedFragment[2 * candidateIdx + 1] < settings.minMatchedFragmentsOut)
                            continue;

                        // Observed neutral precursor mass less hydrogenMass, ammoniaMass and the
                        // candidate's index mass.
                        final float deltaMass = curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - index.index.masses[pos0 + candidateIdx];
                        // Tolerance in daltons, or ppm of the candidate mass when
                        // precursorTrueUnits is not 0.
                        final float precursorTol = settings.precursorTrueUnits == 0 ? (float) settings.precursorTrueTolerance : (float) (index.index.masses[pos0 + candidateIdx] * settings.precursorTrueTolerance * 1.E-6);
                        // Without a wide range, precursorOffsets are taken as groups of
                        // isotopeErrors.length per mdp offset. Example: three isotope errors and
                        // offsetIdx 7 select mdpOffsets[2].
                        final float curMdpOffset = settings.precursorRangeWideFinal ? deltaMass : settings.mdpOffsets[offsetIdx /settings.isotopeErrors.length];

                        // Per-position flag row, passed only when restrictDeltaMass is set.
                        final boolean[] mask = settings.restrictDeltaMass ? index.index.flagMatrix[pos0 + candidateIdx] : null;
                        // The primary scorer gets the full totals and the packed peaks for
                        // localization.
                        primaryHit.offerCandidate(pos0 + candidateIdx, charge, noOffsetMatchedFragment[2 * candidateIdx], noOffsetMatchedFragment[2 * candidateIdx + 1],
                                noOffsetSumMatchedPeak[2 * candidateIdx], noOffsetSumMatchedPeak[2 * candidateIdx + 1],
                                curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - settings.isotopeOffsetDeltas[offsetIdx],
                                index.index.masses[pos0 + candidateIdx], index.index.lengths,
                                batchNoOffsetTotalMatchedPeak[2 * candidateIdx], batchNoOffsetTotalMatchedPeak[2 * candidateIdx + 1],
                                noOffsetSumTotalMatchedPeak[2 * candidateIdx],
                                noOffsetSumTotalMatchedPeak[2 * candidateIdx + 1],
                                batchPackedPeaks, nrPackedPeaks, spectrum.scaledIntensities, settings.localizeDeltaMass, curMdpOffset, precursorTol, mask, index.index, noOffsetNrMatchedFragmentsDerivedPeptide[candidateIdx]);
                        if (secondHit != null) {
                            // The second scorer gets the two mass arguments in the opposite order,
                            // the plain counts in place of the totals, and no packed peaks (null,
                            // -1, false).
                            secondHit.offerCandidate(pos0 + candidateIdx, charge, noOffsetMatchedFragment[2 * candidateIdx], noOffsetMatchedFragment[2 * candidateIdx + 1],
                                    noOffsetSumMatchedPeak[2 * candidateIdx], noOffsetSumMatchedPeak[2 * candidateIdx + 1],
                                    index.index.masses[pos0 + candidateIdx], curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - settings.isotopeOffsetDeltas[offsetIdx],
                                    index.index.lengths,
                                    noOffsetMatchedFragment[2 * candidateIdx], noOffsetMatchedFragment[2 * candidateIdx + 1],
                                    noOffsetSumMatchedPeak[2 * candidateIdx],
                                    noOffsetSumMatchedPeak[2 * candidateIdx + 1],
                                    null, -1, null, false, curMdpOffset, precursorTol, mask, index.index, noOffsetNrMatchedFragmentsDerivedPeptide[candidateIdx]);
                        }
                    }
                }
            }
        }

        // Each list is rebuilt from the distinct longs of its values array, read in full, with the
        // old capacity. Order afterwards follows the hash set's iteration.
        if (primaryHit.topScores != null && primaryHit.topScores.size > 0) {
            final LongHashSet unique = new LongHashSet(primaryHit.topScores.values);
            primaryHit.topScores = new LongList(primaryHit.topScores.capacity);
            unique.forEach(lng -> primaryHit.topScores.add(lng));
        }
        if (primaryHit.decoyScores != null && primaryHit.decoyScores.size > 0) {
            final LongHashSet unique = new LongHashSet(primaryHit.decoyScores.values);
            primaryHit.decoyScores = new LongList(primaryHit.decoyScores.capacity);
            unique.forEach(lng -> primaryHit.decoyScores.add(lng));
        }

        if (secondHit != null) {
            if (secondHit.topScores != null && secondHit.topScores.size > 0) {
                final LongHashSet unique = new LongHashSet(secondHit.topScores.values);
                secondHit.topScores = new LongList(secondHit.topScores.capacity);
                unique.forEach(lng -> secondHit.topScores.add(lng));
            }

            if (secondHit.decoyScores != null && secondHit.decoyScores.size > 0) {
                final LongHashSet unique = new LongHashSet(secondHit.decoyScores.values);
                secondHit.decoyScores = new LongList(secondHit.decoyScores.capacity);
                unique.forEach(lng -> secondHit.decoyScores.add(lng));
            }
        }

        if (secondHit != null && secondHit.topScores != null && secondHit.topScores.size > 0) {
            final long topEntry = Arrays.stream(secondHit.topScores.values, 0, secondHit.topScores.size).max().getAsLong();
            final int ptrTopEntry = (int) topEntry;
            // The low 32 bits give the candidate position and bits 32 to 34 the charge. Delta mass
            // is the neutral precursor mass at that charge less the candidate mass, hydrogenMass
            // and ammoniaMass. Example: selectedMz 500.5, charge 2 and those three summing to
            // 998.0 give 0.9855.
            final double deltaMass = (spectrum.selectedMz - 1.0072764158248901) * (topEntry >> 32 & 7) - (index.index.masses[ptrTopEntry] + settings.hydrogenMass + settings.ammoniaMass);
            final boolean isBeyondDeltaMass = settings.inDeltaMassExcludeRange(deltaMass);
            final long initEntryScore = Arrays.stream(primaryHit.topScores.values, 0, primaryHit.topScores.size).max().orElseGet(() -> 0L);
            // The second scorer wins when that delta mass lies in the range
            // inDeltaMassExcludeRange accepts, or, with offsetAllowed, when its best packed long
            // exceeds the primary's best; an empty primary list counts as 0.
            if (isBeyondDeltaMass || (settings.offsetAllowed && topEntry > initEntryScore)) {
                return secondHit;
            }
        }
        if (settings.offsetAllowed && secondHit != null && secondHit.topScores != null && primaryHit.topScores != null) {
            final LongStream left = Arrays.stream(primaryHit.topScores.values, 0, primaryHit.topScores.size).sorted();
            final LongStream right = Arrays.stream(secondHit.topScores.values, 0, secondHit.topScores.size).sorted();
            final Map<Integer, Long> u = new HashMap<>();

            // Merge keyed on the low 32 bits, the candidate position: each position keeps the
            // larger packed long of the two lists. The result has double capacity and HashMap
            // order.
            LongStream.concat(left, right).forEach(x -> u.compute((int) x, (y, z) -> (z == null) ? x : Math.max(x, z)));
            primaryHit.topScores = new LongList(primaryHit.topScores.capacity << 1);
            u.values().forEach(primaryHit.topScores::add);

        }

        return primaryHit;
    }

    /**
     * Labile or glycan variant of searchStandard, with the same return rule and the same early
     * return for sparse spectra. It adds an offset-level diagnostic gate, a mass window for
     * precursor ions, the labile delta-mass rule, and separate handling of derived ions.
     */
    final SpectrumScorer searchGlycan(final Spectrum3 spectrum) {
        final boolean useParamCharges = settings.overrideCharge || spectrum.charge == -1 || spectrum.charge == 0;
        final SpectrumScorer primaryHit = new SpectrumScorer(spectrum, settings);
        if (spectrum.peakMz == null || spectrum.peakMz.length < settings.minimumPeaks) {
            return primaryHit;
        }

        final SpectrumScorer secondHit = settings.localizeDeltaMass ? new SpectrumScorer(spectrum, settings) : null;

        final int minCharge = useParamCharges ? settings.minCharge : spectrum.charge;
        final int maxCharge = useParamCharges ? settings.maxCharge : spectrum.charge;

        final int maxFragCharge = Math.max(1, Math.min(maxCharge - 1, settings.maxFragmentCharge));


        final float[] fragmentMass = new float[maxFragCharge * spectrum.peakMz.length];
        for (int peakIdx = 0; peakIdx < spectrum.peakMz.length; peakIdx++) {
            for (int charge = 1; charge <= maxFragCharge; charge++) {
                fragmentMass[peakIdx * maxFragCharge + charge - 1] = charge * (spectrum.peakMz[peakIdx] - 1.0072764F);
            }
        }

        final float[] batchFragMassLowBound = new float[fragmentMass.length];
        final float[] batchFragMassHighBound = new float[fragmentMass.length];
        for (int fragmentIdx = 0; fragmentIdx < batchFragMassLowBound.length; fragmentIdx++) {
            final double fragmentMassDa = toFragmentMass(fragmentMass[fragmentIdx], -settings.fragmentMassTolerance);
            batchFragMassLowBound[fragmentIdx] = (float) fragmentMassDa;
            final double fragmentMassDa2 = toFragmentMass(fragmentMass[fragmentIdx], settings.fragmentMassTolerance);
            batchFragMassHighBound[fragmentIdx] = (float) fragmentMassDa2;
        }

        final Map<Integer, Integer> fragmentBeginPos = new HashMap<>();
        for (int neutralMassIdx = 0; neutralMassIdx < fragmentMass.length; neutralMassIdx++) {
            final int lo = Math.max(0, (int) (batchFragMassLowBound[neutralMassIdx] / index.binWidth));
            final int hi = Math.min(index.binCount - 1, (int) (batchFragMassHighBound[neutralMassIdx] / index.binWidth));
            int bin = lo;
            while (bin <= hi) {
                fragmentBeginPos.merge(bin, neutralMassIdx, (a, b) -> spectrum.peakIntensities[a / maxFragCharge] < spectrum.peakIntensities[b / maxFragCharge] ? b : a);
                bin++;
            }
        }

        final long[] sortedFragmentBeginPos = new long[fragmentBeginPos.size()];

        int pairIdx = 0;
        for (Map.Entry<Integer, Integer> bin : fragmentBeginPos.entrySet()) {
            sortedFragmentBeginPos[pairIdx++] = (long) bin.getKey() << 32 | bin.getValue();
        }

        Arrays.sort(sortedFragmentBeginPos);
        final byte[] fragCharges = new byte[sortedFragmentBeginPos.length];
        final float[] fragMass = new float[sortedFragmentBeginPos.length];
        final int[] fragmentPeakId = new int[sortedFragmentBeginPos.length];
        final int[] lo0 = new int[sortedFragmentBeginPos.length];
        final int[] hi0 = new int[sortedFragmentBeginPos.length];
        final int[] fragmentPos = new int[sortedFragmentBeginPos.length];
        final int[] fragmentEndPos = new int[sortedFragmentBeginPos.length];
        final long[][] entries = new long[sortedFragmentBeginPos.length][];
        for (int fragmentIdx = 0; fragmentIdx < sortedFragmentBeginPos.length; fragmentIdx++) {
            final int fragIdx = (int) (sortedFragmentBeginPos[fragmentIdx] >>> 32);
            final int arrayIdx = (int) sortedFragmentBeginPos[fragmentIdx];
            fragmentPeakId[fragmentIdx] = arrayIdx;
            entries[fragmentIdx] = ((FragmentIndexBuilder2) index).binEntries[fragIdx];
            lo0[fragmentIdx] = (int) (128.0 * ((batchFragMassLowBound[arrayIdx] - fragIdx * index.binWidth) / index.binWidth));
            hi0[fragmentIdx] = (int) (128.0 * ((batchFragMassHighBound[arrayIdx] - fragIdx * index.binWidth) / index.binWidth));
            fragMass[fragmentIdx] = fragmentMass[arrayIdx];
            fragCharges[fragmentIdx] = (byte) (arrayIdx % maxFragCharge + 1);
        }

        long[] batchPackedPeaks = settings.localizeDeltaMass ? new long[4096] : null;

        int nrPackedPeaks = 0;
        final short[] noOffsetMatchedFragment = new short[2 * 1024];
        final int[] noOffsetSumMatchedPeak = new int[2 * 1024];
        final short[] noOffsetNrMatchedFragmentsDerivedPeptide =
                new short[1024];
        final short[] batchNoOffsetTotalMatchedPeak = new short[2 * 1024];
        final int[] noOffsetSumTotalMatchedPeak = new int[2 * 1024];

        for (int charge = minCharge; charge <= maxCharge; charge++) {
            final int fragCharge = Math.min(Math.max(1, charge - 1), settings.maxFragmentCharge);
            for (int offsetIdx = 0; offsetIdx < settings.precursorOffsets.length; offsetIdx++) {
                // Always built from selectedMz, even when dataType selects isolation-window bounds
                // for the search range.
                final float curPrecursorMz = (float) ((spectrum.selectedMz - 1.0072764158248901) * charge);
                final float offsetCurPrecursorMz = curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - settings.precursorOffsets[offsetIdx];
                final double fragMaxMass = toFragmentMass(curPrecursorMz + settings.maxIsotopeOffset, settings.precursorMassUpper) + 1.e-8 - curPrecursorMz;

                // In NGLYCAN or LABILE mode with a positive diagnosticIntensityFilter, an offset
                // above fragMaxMass is skipped entirely unless the spectrum has glycanEvidence.
                if (settings.labileSearchMode == SearchParams.LabileSearchMode.NGLYCAN || settings.labileSearchMode == SearchParams.LabileSearchMode.LABILE) {
                    if (settings.diagnosticIntensityFilter > 0) {
                        if (spectrum.glycanEvidence || settings.precursorOffsets[offsetIdx] <= fragMaxMass) {
                            // NO continue
                        } else {
                            continue;
                        }
                    }
                }

                float precursorMdpLowBound;
                float precursorMdpHighBound;
                if (settings.dataType > 0) {
                    // Same isolation-window bounds as searchStandard.
                    precursorMdpLowBound = (float) (charge * (spectrum.isolationLow - 1.0072764158248901) - settings.hydrogenMass - settings.ammoniaMass - settings.precursorOffsets[offsetIdx]);
                    precursorMdpHighBound = (float) (charge * (spectrum.isolationHigh - 1.0072764158248901) - settings.hydrogenMass - settings.ammoniaMass - settings.precursorOffsets[offsetIdx]);
                } else {
                    precursorMdpLowBound = (float) toPrecursorMass(offsetCurPrecursorMz, -settings.precursorMassUpper);
                    precursorMdpHighBound = (float) toPrecursorMass(offsetCurPrecursorMz, -settings.precursorMassLower);
                }
                final int startIdx = findLowerBoundFloat(index.index.masses, precursorMdpLowBound);
                final int endIdx = findLowerBoundFloat(index.index.masses, precursorMdpHighBound);

                Float pmzLowerLimit = curPrecursorMz - settings.isotopeOffsetDeltas[offsetIdx];
                if (settings.dataType > 0) {
                    pmzLowerLimit = null;
                }

                final float mdpOffset = curPrecursorMz - settings.precursorOffsets[offsetIdx];
                // Complementary candidates are rebuilt per charge and offset, as in
                // searchStandard.
                final CandidateSet secondCandidates = settings.localizeDeltaMass ? buildCandidates(spectrum, fragCharge, pmzLowerLimit) : null;
                for (int fragIdx = 0; fragIdx < sortedFragmentBeginPos.length; fragIdx++) {
                    fragmentPos[fragIdx] = findLowerBound(entries[fragIdx], precursorMdpLowBound);
                    fragmentEndPos[fragIdx] = findLowerBoundFrom(entries[fragIdx], precursorMdpHighBound, fragmentPos[fragIdx]);
                }

                if (settings.localizeDeltaMass) {
                    for (int candIdx = 0; candIdx < secondCandidates.count; candIdx++) {
                        secondCandidates.startPos[candIdx] = findLowerBound(secondCandidates.entries[candIdx], precursorMdpLowBound);
                        secondCandidates.endPos[candIdx] = findLowerBoundFrom(secondCandidates.entries[candIdx], precursorMdpHighBound, secondCandidates.startPos[candIdx]);
                    }
                }

                final int positionFirst = startIdx;
                final int positionLast = endIdx;
                // Candidates are scored in batches of 1024 consecutive index positions.
                for (int pos0 = positionFirst; pos0 < positionLast; pos0 += 1024) {
                    if (settings.localizeDeltaMass) {
                        Arrays.fill(batchPackedPeaks, 0, nrPackedPeaks, 0);
                        nrPackedPeaks = 0;
                    }

                    Arrays.fill(noOffsetMatchedFragment, (short) 0);
                    Arrays.fill(noOffsetSumMatchedPeak, 0);
                    Arrays.fill(noOffsetNrMatchedFragmentsDerivedPeptide,  (short) 0);
                    Arrays.fill(batchNoOffsetTotalMatchedPeak, (short) 0);
                    Arrays.fill(noOffsetSumTotalMatchedPeak, 0);

                    for (int fragIdx = 0; fragIdx < sortedFragmentBeginPos.length; fragIdx++) {
                        posScan:
                        while (fragmentPos[fragIdx] != fragmentEndPos[fragIdx]) {
                            final FragmentIndexBuilder.FragmentKey ie = FragmentIndexBuilder.decodeKey(entries[fragIdx][fragmentPos[fragIdx]]);

                            final FragmentIndexBuilder.IonType curIt = settings.ionTypeTable[ie.ionId];
                            final byte ionTypeId = (byte) (curIt.isPrecursor ? 2 : curIt.isBIon ? 0 : 1);
                            if (ie.position >= pos0 + 1024) {
                                break posScan;
                            }
                            final double precursorMass = settings.precursorRangeWideFinal ? (double) (settings.hydrogenMass + settings.ammoniaMass + index.index.masses[ie.position]) : mdpOffset;
                            if (lo0[fragIdx] <= ie.fraction && ie.fraction <= hi0[fragIdx]) {
                                if (curIt.isPrecursor) {
                                    // A precursor-ion match needs a fragment charge no higher than
                                    // the precursor charge and a fragment mass no more than 0.001
                                    // below precursorMass or above pmzLowerLimit.
                                    if (fragCharges[fragIdx] > charge || precursorMass > fragMass[fragIdx] + 0.001f || fragMass[fragIdx] > pmzLowerLimit + 0.001f) {
                                        fragmentPos[fragIdx]++;
                                        continue;
                                    }
                                } else if (fragCharges[fragIdx] > fragCharge || fragMass[fragIdx] > precursorMass + curIt.massOffset) {
                                    // Other ions follow the searchStandard rule: fragment charge
                                    // within the limit and mass below the precursor plus the ion
                                    // type's offset.
                                    fragmentPos[fragIdx]++;
                                    continue;
                                }

                                // Runs in every labile mode but OFF, whether or not
                                // restrictDeltaMass is set. Beyond the limit, a match needs the
                                // candidate's flags bit, plus glycanEvidence when
                                // diagnosticIntensityFilter is positive. Within the limit, ions
                                // that allow a loss are dropped, so they count only for shifted
                                // candidates.
                                if (settings.labileSearchMode != SearchParams.LabileSearchMode.OFF) {
                                    boolean isBeyondDeltaMass = false;
                                    if (settings.precursorRangeWideFinal) {
                                        final double deltaMass2 = curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - index.index.masses[ie.position];
                                        isBeyondDeltaMass = !settings.inDeltaMassExcludeRange(deltaMass2);
                                    } else {
                                        isBeyondDeltaMass = settings.precursorOffsets[offsetIdx] > fragMaxMass;
                                    }

                                    if (isBeyondDeltaMass) {
                                        if (index.index.flags[ie.position]) {
                                            if (spectrum.glycanEvidence || settings.diagnosticIntensityFilter <= 0) {
                                                // NO continue
                                            } else {
                                                fragmentPos[fragIdx]++;
                                                continue;
                                            }
                                        } else {
                                            fragmentPos[fragIdx]++;
                                            continue;
                                        }
                                    } else if (curIt.lossAllowed) {
                                        fragmentPos[fragIdx]++;
                                        continue;
                                    }
                                }
                                final int peakId = fragmentPeakId[fragIdx] / maxFragCharge;
                                final byte curIonType = ionTypeId == 2 ? (byte) 1 : ionTypeId;
                                // Derived ions skip the plain arrays, so they neither help clear
                                // minMatchedFragmentsOut nor enter the primary counts, but they
                                // still enter the totals.
                                if (!curIt.isDerived) {
                                    noOffsetMatchedFragment[2 * (ie.position - pos0) + curIonType]++;
                                    noOffsetSumMatchedPeak[2 * (ie.position - pos0) + curIonType] +=
                                            spectrum.scaledIntensities[peakId];
                                }
                                if (curIt.isPrecursor)
                                    noOffsetNrMatchedFragmentsDerivedPeptide[ie.position - pos0]++;
                                batchNoOffsetTotalMatchedPeak[2 * (ie.position - pos0) + curIonType]++;
                                noOffsetSumTotalMatchedPeak[2 * (ie.position - pos0) + curIonType] +=
                                        spectrum.scaledIntensities[peakId];


                                if (settings.localizeDeltaMass) {
                                    if (nrPackedPeaks + 1 == batchPackedPeaks.length) {
                                        batchPackedPeaks = Arrays.copyOf(batchPackedPeaks, batchPackedPeaks.length << 1);
                                    }

                                    // Derived ions pack as kind plus 2 (b 2, other 3, precursor
                                    // 4), other precursor ions as 4, and the rest as their kind.
                                    // scoreWindows thus puts derived b and other ions on rows 2
                                    // and 3.
                                    final byte ionIdx = curIt.isDerived ?
                                            (byte) (ionTypeId + 2) :
                                            ionTypeId == 2 ? (byte) 4 : ionTypeId;

                                    batchPackedPeaks[nrPackedPeaks++] = packPeak(ie.position, (short) peakId,
                                            ionIdx, ie.residueIndex, fragCharges[fragIdx]);
                                }
                            }
                            fragmentPos[fragIdx]++;
                        }
                    }

                    if (settings.localizeDeltaMass) {
                        for (int intensityIdx = 0; intensityIdx < secondCandidates.entries.length; intensityIdx++) {
                            while (secondCandidates.startPos[intensityIdx] != secondCandidates.endPos[intensityIdx] && FragmentIndexBuilder.decodeKey(secondCandidates.entries[intensityIdx][secondCandidates.startPos[intensityIdx]]).position < pos0 + 1024) {
                                final FragmentIndexBuilder.FragmentKey ie = FragmentIndexBuilder.decodeKey(secondCandidates.entries[intensityIdx][secondCandidates.startPos[intensityIdx]]);


                                if (secondCandidates.lowBounds[intensityIdx] <= ie.fraction && ie.fraction <= secondCandidates.highBounds[intensityIdx]) {
                                    final FragmentIndexBuilder.IonType curIt = settings.ionTypeTable[ie.ionId];

                                    // Complementary matches pass the same labile rule as forward
                                    // matches. There is no precursor-ion window or charge ceiling
                                    // here.
                                    if (settings.labileSearchMode != SearchParams.LabileSearchMode.OFF) {
                                        boolean isBeyondDeltaMass = false;
                                        if (settings.precursorRangeWideFinal) {
                                            final double deltaMass2 = curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - index.index.masses[ie.position];
                                            isBeyondDeltaMass = !settings.inDeltaMassExcludeRange(deltaMass2);
                                        } else {
                                            isBeyondDeltaMass = settings.precursorOffsets[offsetIdx] > fragMaxMass;
                                        }

                                        if (isBeyondDeltaMass) {
                                            if (index.index.flags[ie.position]) {
                                                if (spectrum.glycanEvidence || settings.diagnosticIntensityFilter <= 0) {
                                                    // NO continue
                                                } else {
                                                    secondCandidates.startPos[intensityIdx]++;
                                                    continue;
                                                }
                                            } else {
                                                secondCandidates.startPos[intensityIdx]++;
                                                continue;
                                            }
                                        } else if (curIt.lossAllowed) {
                                            secondCandidates.startPos[intensityIdx]++;
                                            continue;
                                        }
                                    }

                                    // fragCharge is the divisor, matching the layout
                                    // buildCandidates used.
                                    final int peakId = secondCandidates.peakIds[intensityIdx] / fragCharge;
                                    final byte curIonType = (byte) (curIt.isBIon ? 0 : 1);
                                    batchNoOffsetTotalMatchedPeak[2 * (ie.position - pos0) + curIonType]++;
                                    noOffsetSumTotalMatchedPeak[2 * (ie.position - pos0) + curIonType] +=
                                            spectrum.scaledIntensities[peakId];

                                    if (nrPackedPeaks + 1 == batchPackedPeaks.length) {
                                        batchPackedPeaks = Arrays.copyOf(batchPackedPeaks, batchPackedPeaks.length << 1);
                                    }
                                    batchPackedPeaks[nrPackedPeaks++] = packPeak(ie.position, (short) peakId,
                                            (byte) (curIonType + 2), ie.residueIndex, secondCandidates.charges[intensityIdx]);
                                }
                                secondCandidates.startPos[intensityIdx]++;
                            }
                        }
                    }

                    // Offering candidates works as in searchStandard. The count threshold sees
                    // only non-derived forward matches.
                    final int nCands = Math.min(1024, positionLast - pos0);
                    for (int candidateIdx = 0; candidateIdx < nCands; candidateIdx++) {
                        if (noOffsetMatchedFragment[2 * candidateIdx] + noOffsetMatchedFragment[2 * candidateIdx + 1] < settings.minMatchedFragmentsOut)
                            continue;

                        final float deltaMass = curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - index.index.masses[pos0 + candidateIdx];
                        final float precursorTol = settings.precursorTrueUnits == 0 ? (float) settings.precursorTrueTolerance : (float) (index.index.masses[pos0 + candidateIdx] * settings.precursorTrueTolerance * 1.E-6);
                        final float curMdpOffset = settings.precursorRangeWideFinal ? deltaMass : settings.mdpOffsets[offsetIdx /settings.isotopeErrors.length];

                        final boolean[] mask = settings.restrictDeltaMass ? index.index.flagMatrix[pos0 + candidateIdx] : null;
                        primaryHit.offerCandidate(pos0 + candidateIdx, charge, noOffsetMatchedFragment[2 * candidateIdx], noOffsetMatchedFragment[2 * candidateIdx + 1],
                                noOffsetSumMatchedPeak[2 * candidateIdx], noOffsetSumMatchedPeak[2 * candidateIdx + 1],
                                curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - settings.isotopeOffsetDeltas[offsetIdx],
                                index.index.masses[pos0 + candidateIdx], index.index.lengths,
                                batchNoOffsetTotalMatchedPeak[2 * candidateIdx], batchNoOffsetTotalMatchedPeak[2 * candidateIdx + 1],
                                noOffsetSumTotalMatchedPeak[2 * candidateIdx],
                                noOffsetSumTotalMatchedPeak[2 * candidateIdx + 1],
                                batchPackedPeaks, nrPackedPeaks, spectrum.scaledIntensities, settings.localizeDeltaMass, curMdpOffset, precursorTol, mask, index.index, noOffsetNrMatchedFragmentsDerivedPeptide[candidateIdx]);
                        if (secondHit != null) {
                            secondHit.offerCandidate(pos0 + candidateIdx, charge, noOffsetMatchedFragment[2 * candidateIdx], noOffsetMatchedFragment[2 * candidateIdx + 1],
                                    noOffsetSumMatchedPeak[2 * candidateIdx], noOffsetSumMatchedPeak[2 * candidateIdx + 1],
                                    index.index.masses[pos0 + candidateIdx], curPrecursorMz - settings.hydrogenMass - settings.ammoniaMass - settings.isotopeOffsetDeltas[offsetIdx],
                                    index.index.lengths,
                                    noOffsetMatchedFragment[2 * candidateIdx], noOffsetMatchedFragment[2 * candidateIdx + 1],
                                    noOffsetSumMatchedPeak[2 * candidateIdx],
                                    noOffsetSumMatchedPeak[2 * candidateIdx + 1],
                                    null, -1, null, false, curMdpOffset, precursorTol, mask, index.index, noOffsetNrMatchedFragmentsDerivedPeptide[candidateIdx]);
                        }
                    }
                }
            }
        }

        // Deduplication and the choice between the two scorers follow searchStandard.
        if (primaryHit.topScores != null && primaryHit.topScores.size > 0) {
            final LongHashSet unique = new LongHashSet(primaryHit.topScores.values);
            primaryHit.topScores = new LongList(primaryHit.topScores.capacity);
            unique.forEach(lng -> primaryHit.topScores.add(lng));
        }
        if (primaryHit.decoyScores != null && primaryHit.decoyScores.size > 0) {
            final LongHashSet unique = new LongHashSet(primaryHit.decoyScores.values);
            primaryHit.decoyScores = new LongList(primaryHit.decoyScores.capacity);
            unique.forEach(lng -> primaryHit.decoyScores.add(lng));
        }

        if (secondHit != null) {
            if (secondHit.topScores != null && secondHit.topScores.size > 0) {
                final LongHashSet unique = new LongHashSet(secondHit.topScores.values);
                secondHit.topScores = new LongList(secondHit.topScores.capacity);
                unique.forEach(lng -> secondHit.topScores.add(lng));
            }

            if (secondHit.decoyScores != null && secondHit.decoyScores.size > 0) {
                final LongHashSet unique = new LongHashSet(secondHit.decoyScores.values);
                secondHit.decoyScores = new LongList(secondHit.decoyScores.capacity);
                unique.forEach(lng -> secondHit.decoyScores.add(lng));
            }
        }

        if (secondHit != null && secondHit.topScores != null && secondHit.topScores.size > 0) {

            final long topEntry = Arrays.stream(secondHit.topScores.values, 0, secondHit.topScores.size).max().getAsLong();
            final int ptrTopEntry = (int) topEntry;
            final double deltaMass = (spectrum.selectedMz - 1.0072764158248901) * (topEntry >> 32 & 7) -
                    (index.index.masses[ptrTopEntry] + settings.hydrogenMass + settings.ammoniaMass);
            final boolean isBeyondDeltaMass = settings.inDeltaMassExcludeRange(deltaMass);
            final long initEntryScore = Arrays.stream(primaryHit.topScores.values, 0, primaryHit.topScores.size).max().orElseGet(() -> 0L);
            // Same selection test as in searchStandard: delta mass in the accepted range, or, with
            // offsetAllowed, a larger best packed long than the primary's.
            if (isBeyondDeltaMass || (settings.offsetAllowed && topEntry > initEntryScore)) {
                return secondHit;
            }
        }
        if (settings.offsetAllowed && secondHit != null && secondHit.topScores != null && primaryHit.topScores != null) {
            final LongStream left = Arrays.stream(primaryHit.topScores.values, 0, primaryHit.topScores.size).sorted();
            final LongStream right = Arrays.stream(secondHit.topScores.values, 0, secondHit.topScores.size).sorted();
            final Map<Integer, Long> u = new HashMap<>();

            // Same merge as in searchStandard: per candidate position, the larger packed long
            // survives.
            LongStream.concat(left, right).forEach(x -> u.compute((int) x, (y, z) -> (z == null) ? x : Math.max(x, z)));
            primaryHit.topScores = new LongList(primaryHit.topScores.capacity << 1);
            u.values().forEach(primaryHit.topScores::add);

        }

        return primaryHit;
    }

    /**
     * The unchecked cast lets a checked Throwable leave without a throws clause, since T is
     * inferred as RuntimeException at the call site. The method never returns normally; the
     * declared return type only lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
