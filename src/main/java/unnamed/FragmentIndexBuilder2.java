/*
 * Builds an in-memory fragment index in bins of fixed mass width, with peptides split into pieces
 * sized to fit memory. buildIndex loads the peptides, derives the bin width from the fragment
 * tolerance, checks memory and sizes the bin count from the heaviest peptide, then calls
 * writeFragmentFiles to plan the piece boundaries. loadPiece fills one piece over 4 × numThreads
 * slices in three steps: a counting pass per slice, a merge that turns each slice's counts into
 * write offsets and sizes each bin exactly, then a fill pass that writes into separate regions.
 * Complement ions follow the same steps into reverseBinEntries. buildIndex must run before
 * loadPiece.
 */
package unnamed;

import edu.umich.andykong.msfragger.MSFragger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class FragmentIndexBuilder2 extends FragmentIndexBuilder {
    private final SearchParams searchParams;
    /**
     * Per-bin arrays for the loaded piece, each sized to its counted total; reverseBinEntries
     * holds complement ions and is allocated only when complement ions are on.
     */
    long[][] binEntries, reverseBinEntries;

    public FragmentIndexBuilder2(SearchParams searchParams) {
        super(searchParams);
        this.searchParams = searchParams;
    }

    @Override
    public final void buildIndex(ExecutorService pool, boolean mmap) {
        // Peptides must be loaded first, because the memory check reads index.starts and the bin
        // count reads index.masses.
        index = new PeptideIndexLoader(searchParams);
        index.load(pool);

        // Unit 0 uses the tolerance directly as the width in Da. Unit 1 converts a ppm tolerance
        // to Da at a reference mass of 5000 or 800, chosen by precursor units; e.g. 20 ppm at 800
        // gives 0.016 Da. Any other unit value leaves the width unchanged.
        if (searchParams.fragmentMassUnits == 0)
            searchParams.fragmentIndexWidth = searchParams.fragmentMassTolerance;
        else if (searchParams.fragmentMassUnits == 1) {
            double pepMass;
            if (searchParams.precursorMassUnits == 1)
                pepMass = 5000;
            else
                pepMass = 800;
            searchParams.fragmentIndexWidth = searchParams.fragmentMassTolerance * pepMass * 1e-6;
        }
        // Check if sufficient memory is available.
        double freeMem = (Runtime.getRuntime().maxMemory() - 12L * index.starts.length) / Math.pow(2, 20) - (mmap ? 6 * 1024 : 1024);
        // Free memory is in MiB: the maximum heap, less 12 bytes per peptide, less a 6 GiB reserve
        // with mmap or 1 GiB without, then scaled by 0.8. E.g. a 16384 MiB heap without mmap,
        // ignoring peptides, gives (16384 − 1024) × 0.8 = 12288 MiB. Below 1024 MiB the process
        // exits.
        if ((freeMem *= 0.8) < 1024) {
            System.err.println("Insufficient memory!");
            System.exit(1);
        }
        // Stored here because writeFragmentFiles, called at the end, sizes pieces against this
        // limit.
        searchParams.memoryLimit = freeMem;
        System.out.printf("Selected fragment index width %.2f Da.\n", searchParams.fragmentIndexWidth);

        binWidth = searchParams.fragmentIndexWidth;
        double ionTypeOffset = 0;
        // The largest ion offset and the largest y offset widen the top of the bin range, so the
        // heaviest shifted fragment still falls inside the array.
        for (IonType ionType : searchParams.ionTypes) {
            if (ionType.massOffset > ionTypeOffset)
                ionTypeOffset = ionType.massOffset;
        }
        double yIonOffset = 0;
        // Y offsets count only when y ions are on and y masses are configured; otherwise they add
        // nothing.
        if (searchParams.yIonsEnabled && searchParams.yTypeMasses != null) {
            for (double y : searchParams.yTypeMasses) {
                if (y > yIonOffset) {
                    yIonOffset = y;
                }
            }
        }
        // Upper bound of the fragment mass range covered by the bins
        long bc = ((long) ((index.masses[index.masses.length - 1] + 17.002739f + 1.007825f + yIonOffset + ionTypeOffset) / binWidth) + 1);
        // The last entry of index.masses is taken as the heaviest peptide, so masses must be
        // ascending. E.g. a 5000 Da peptide plus the two constants (18.010564 together) at width
        // 0.02 with no offsets gives floor(250900.5) + 1 = 250901 bins. Counts beyond int range
        // exit, since bins are int-indexed arrays.
        if (bc > Integer.MAX_VALUE) {
            System.err.printf("Bin count %d is larger than " +
                    "the maximum value of int (%d).\n", bc, Integer.MAX_VALUE);
            System.exit(1);
        }

        binCount = (int) bc;

        // Runs last so it sees the final bin width, bin count and memory limit.
        writeFragmentFiles(pool);
    }

    @Override
    public final void loadPiece(ExecutorService pool, int pieceNumber) {
        // A piece is the peptide index range [pieceStarts, pieceEnds) set by writeFragmentFiles.
        long pieceLength = pieceEnds[pieceNumber] - pieceStarts[pieceNumber];
        ArrayList<Future<int[]>> forwardCountResults = new ArrayList<>(), reverseCountResults =
                new ArrayList<>();
        // Splits the piece into 4 * numThreads slices. E.g. pieceLength=100 with 2 threads gives 8 slices,
        // the first covering [start, start+12) and the second [start+12, start+25).
        for (int tid = 0; tid < 4 * searchParams.numThreads; tid++) {
            // Multiplying in long before dividing makes each slice end exactly where the next
            // begins, and the last one end at the piece end, so every peptide falls in exactly one
            // slice.
            final int from = pieceStarts[pieceNumber] + (int) (pieceLength * tid / (4 * searchParams.numThreads));
            final int to = pieceStarts[pieceNumber] + (int) (pieceLength * (tid + 1) / (4 * searchParams.numThreads));

            // Counting pass: each task counts fragments per bin for its slice into a private
            // array, so no two tasks write the same memory.
            forwardCountResults.add(pool.submit(() -> {
                int[] localBinCounts = new int[binCount];
                if (searchParams.labileSearchMode == SearchParams.LabileSearchMode.OFF) {
                    for (int j = from; j < to; j++) {
                        int peptideIndex = index.starts[j];
                        // The top 8 bits of lengths hold the peptide length and the low 24 bits a
                        // modification index.
                        byte length = (byte) (index.lengths[j] >>> 24);
                        int modsIndex = index.lengths[j] & 0xFFFFFF;
                        float[] fragmentMasses = index.scorer.computeFragmentMasses(peptideIndex, length, index.data, modsIndex);
                        byte[] peptide = Arrays.copyOfRange(index.data, peptideIndex, peptideIndex + length);

                        FragmentIndexBuilder.toggleTerminalCase(peptide);

                        // amino acid masses are indexed by residue letter
                        for (IonType ionType : searchParams.nTermIons) {
                            double mass = ionType.massOffset;
                            // Each ion type gives length − 1 fragments, built by adding residues
                            // from the N-terminus; the C-terminal loop below builds them from the
                            // other end. Only positive running masses are counted, in bin
                            // floor(mass / binWidth); e.g. 0.05 at width 0.02 goes to bin 2.
                            for (int i = 0; i < length - 1; i++) {
                                if ((mass += (searchParams.residueMassTable[peptide[i] - 'A'] + fragmentMasses[i])) > 0)
                                    localBinCounts[(int) (mass / binWidth)]++;
                            }
                        }
                        for (IonType ionType : searchParams.cTermIons) {
                            double mass = ionType.massOffset;
                            for (int i = 0; i < length - 1; i++) {
                                if ((mass += (searchParams.residueMassTable[peptide[length - 1 - i] - 'A'] + fragmentMasses[length - 1 - i])) > 0)
                                    localBinCounts[(int) (mass / binWidth)]++;
                            }
                        }
                    }
                } else {
                    // Labile mode counts the same terminal ions, then adds flagged, glycan and
                    // shifted ions only for peptides whose flag is set.
                    for (int j = from; j < to; j++) {
                        int peptideIndex = index.starts[j];
                        byte length = (byte) (index.lengths[j] >>> 24);
                        int modsIndex = index.lengths[j] & 0xFFFFFF;
                        float[] fragmentMasses = index.scorer.computeFragmentMasses(peptideIndex, length, index.data, modsIndex);
                        byte[] peptide = Arrays.copyOfRange(index.data, peptideIndex, peptideIndex + length);

                        FragmentIndexBuilder.toggleTerminalCase(peptide);

                        for (IonType ionType : searchParams.nTermIons) {
                            double mass = ionType.massOffset;
                            for (int i = 0; i < length - 1; i++) {
                                if ((mass += (searchParams.residueMassTable[peptide[i] - 'A'] + fragmentMasses[i])) > 0)
                                    localBinCounts[(int) (mass / binWidth)]++;
                            }
                        }
                        for (IonType ionType : searchParams.cTermIons) {
                            double mass = ionType.massOffset;
                            for (int i = 0; i < length - 1; i++) {
                                if ((mass += (searchParams.residueMassTable[peptide[length - 1 - i] - 'A'] + fragmentMasses[length - 1 - i])) > 0)
                                    localBinCounts[(int) (mass / binWidth)]++;
                            }
                        }
                        // flagged ion types only count fragments that contain the flagged site
                        for (IonType ionType : searchParams.precursorIons) {
                            double mass = ionType.massOffset;
                            if (index.flags[j]) {
                                // Residues before the returned site are added without counting, so
                                // only fragments from the site up to length − 2 are counted.
                                int site = ModificationEnumerator.findFirstSet(index.flagMatrix[j], true);
                                for (int i = 0; i < site; i++)
                                    mass += (searchParams.residueMassTable[peptide[i] - 'A'] + fragmentMasses[i]);
                                for (int i = site; i < length - 1; i++) {
                                    if ((mass += (searchParams.residueMassTable[peptide[i] - 'A'] + fragmentMasses[i])) > 0)
                                        localBinCounts[(int) (mass / binWidth)]++;
                                }
                            }
                        }
                        for (IonType ionType : searchParams.glycanIons) {
                            double mass = ionType.massOffset;
                            if (index.flags[j]) {
                                // Glycan ions add residues from the C-terminus and count site + 1
                                // fragments, i = 0 through site inclusive.
                                int site = ModificationEnumerator.findFirstSet(index.flagMatrix[j], false);
                                for (int i = 0; i <= site; i++) {
                                    if ((mass += (searchParams.residueMassTable[peptide[length - 1 - i] - 'A'] + fragmentMasses[length - 1 - i])) > 0)
                                        localBinCounts[(int) (mass / binWidth)]++;
                                }
                            }
                        }
                        if (searchParams.yIonsEnabled && index.flags[j]) {
                            // One entry per y offset, each binned at the peptide mass plus the
                            // hydrogen and ammonia masses plus that offset.
                            double peptideMass = index.masses[j] + searchParams.hydrogenMass + searchParams.ammoniaMass;
                            for (double y : searchParams.yTypeMasses)
                                localBinCounts[(int) ((peptideMass + y) / binWidth)]++;
                        }
                    }
                }

                return localBinCounts;
            }));

            // Complement counts run as a separate task per slice, into their own array, using the
            // non-labile ion lists.
            if (searchParams.complementIonsEnabled)
                reverseCountResults.add(pool.submit(() -> {
                    int[] localBinCounts2 = new int[binCount];
                    if (searchParams.labileSearchMode == SearchParams.LabileSearchMode.OFF) {
                        countFragments(searchParams.nTermIonsNonLabile, searchParams.cTermIonsNonLabile, from, to, localBinCounts2, index, searchParams, binWidth);
                    } else {
                        countFragmentsFlagged(searchParams.nTermIonsNonLabile, searchParams.cTermIonsNonLabile, from, to, localBinCounts2, index, searchParams, binWidth);
                    }
                    return localBinCounts2;
                }));
        }

        // Merge step: futures are read in slice order, and each slice's count is replaced by the
        // running total of earlier slices, which becomes that slice's starting offset in each bin.
        // E.g. counts 3, 2, 4 in one bin across three slices become offsets 0, 3, 5 and a bin
        // total of 9.
        binFragmentCounts = new int[binCount];
        for (Future<int[]> future : forwardCountResults) {
            int[] localBinCounts;
            try {
                localBinCounts = future.get();
            } catch (Throwable e) {
                // Any failure, including the wrapper thrown by get, is rethrown unchanged.
                throw sneakyThrow(e);
            }
            for (int i = 0; i < binCount; i++) {
                int x = localBinCounts[i];
                localBinCounts[i] = binFragmentCounts[i];
                binFragmentCounts[i] += x;
            }
        }

        // Each bin is allocated at its exact total, so the fill pass must produce the same
        // fragments the counting pass counted.
        binEntries = new long[binCount][];
        for (int i = 0; i < binCount; i++)
            binEntries[i] = new long[binFragmentCounts[i]];


        if (searchParams.complementIonsEnabled) {
            // binOffsets gets the same treatment for complement counts and ends as the per-bin
            // total that sizes reverseBinEntries.
            binOffsets = new int[binCount];
            for (Future<int[]> future : reverseCountResults) {
                int[] localBinCounts2;
                try {
                    localBinCounts2 = future.get();
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
                for (int i = 0; i < binCount; i++) {
                    int x = localBinCounts2[i];
                    localBinCounts2[i] = binOffsets[i];
                    binOffsets[i] += x;
                }
            }
            reverseBinEntries = new long[binCount][];
            for (int i = 0; i < binCount; i++)
                reverseBinEntries[i] = new long[binOffsets[i]];

        }
        // Room for up to two tasks per slice: one forward, one complement.
        List<Future<?>> futures = new ArrayList<>(8 * searchParams.numThreads);
        for (int tid = 0; tid < 4 * searchParams.numThreads; tid++) {
            final int from = pieceStarts[pieceNumber] + (int) (pieceLength * tid / (4 * searchParams.numThreads));
            final int to = pieceStarts[pieceNumber] + (int) (pieceLength * (tid + 1) / (4 * searchParams.numThreads));
            int[] localBinCounts;
            try {
                // This future has already completed. Its array now holds the offsets set during
                // the merge, and it is passed to the add methods as this slice's positions in each
                // bin.
                localBinCounts = forwardCountResults.get(tid).get();
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
            // With remainderEnabled the fill also adds flagged precursor and glycan ions; without
            // it, only terminal and shifted ions are added.
            if (searchParams.remainderEnabled)
                futures.add(pool.submit(() -> {
                    for (int j = from; j < to; j++) {
                        int peptideIndex = index.starts[j];
                        byte length = (byte) (index.lengths[j] >>> 24);
                        int modsIndex = index.lengths[j] & 0xFFFFFF;
                        float[] fragmentMasses = index.scorer.computeFragmentMasses(peptideIndex, length, index.data, modsIndex);
                        byte[] peptide = Arrays.copyOfRange(index.data, peptideIndex, peptideIndex + length);

                        FragmentIndexBuilder.toggleTerminalCase(peptide);

                        // N-terminal ion types go to addReverseIons and C-terminal ones to
                        // addForwardIons.
                        for (IonType ionType : searchParams.nTermIons)
                            addReverseIons(ionType.massOffset, ionType, binEntries, localBinCounts, j, length,
                                    fragmentMasses, peptide, searchParams, binWidth);
                        for (IonType ionType : searchParams.cTermIons)
                            addForwardIons(ionType.massOffset, ionType, binEntries, localBinCounts, j, length,
                                    fragmentMasses, peptide, searchParams, binWidth);

                        for (IonType ionType : searchParams.precursorIons)
                            addReverseIonsFlagged(ionType.massOffset, ionType, binEntries, localBinCounts, j, length,
                                    fragmentMasses, peptide, searchParams, binWidth, index);
                        for (IonType ionType : searchParams.glycanIons)
                            addForwardIonsFlagged(ionType.massOffset, ionType, binEntries, localBinCounts, j, length,
                                    fragmentMasses, peptide, searchParams, binWidth, index);
                        if (searchParams.yIonsEnabled)
                            addShiftedIons(index, binEntries, localBinCounts, j, searchParams, binWidth);

                    }
                }));
            else
                futures.add(pool.submit(() -> {
                    for (int j = from; j < to; j++) {
                        int peptideIndex = index.starts[j];
                        byte length = (byte) (index.lengths[j] >>> 24);
                        int modsIndex = index.lengths[j] & 0xFFFFFF;
                        float[] fragmentMasses = index.scorer.computeFragmentMasses(peptideIndex, length, index.data, modsIndex);
                        byte[] peptide = Arrays.copyOfRange(index.data, peptideIndex, peptideIndex + length);

                        FragmentIndexBuilder.toggleTerminalCase(peptide);

                        for (IonType ionType : searchParams.nTermIons)
                            addReverseIons(ionType.massOffset, ionType, binEntries, localBinCounts, j, length,
                                    fragmentMasses, peptide, searchParams, binWidth);
                        for (IonType ionType : searchParams.cTermIons)
                            addForwardIons(ionType.massOffset, ionType, binEntries, localBinCounts, j, length,
                                    fragmentMasses, peptide, searchParams, binWidth);

                        if (searchParams.yIonsEnabled)
                            addShiftedIons(index, binEntries, localBinCounts, j, searchParams, binWidth);
                    }
                }));
            if (searchParams.complementIonsEnabled) {
                int[] localBinCounts2;
                try {
                    // Complement ions use the offsets from their own merge and are written into
                    // reverseBinEntries.
                    localBinCounts2 = reverseCountResults.get(tid).get();
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
                // The plain complement fill runs only when labile mode is OFF and labileEnabled is
                // false; otherwise the flagged variants run.
                if (searchParams.labileSearchMode == SearchParams.LabileSearchMode.OFF && !searchParams.labileEnabled)
                    futures.add(pool.submit(() -> {
                        for (int j = from; j < to; j++) {
                            int peptideIndex = index.starts[j];
                            byte length = (byte) (index.lengths[j] >>> 24);
                            int modsIndex = index.lengths[j] & 0xFFFFFF;
                            float[] fragmentMasses = index.scorer.computeFragmentMasses(peptideIndex, length,
                                    index.data, modsIndex);
                            byte[] peptide = Arrays.copyOfRange(index.data, peptideIndex, peptideIndex + length);

                            FragmentIndexBuilder.toggleTerminalCase(peptide);
                            for (IonType ionType : searchParams.nTermIonsNonLabile) {
                                addComplementIons(ionType.massOffset, ionType, reverseBinEntries, localBinCounts2,
                                        j, length, fragmentMasses, peptide, searchParams, binWidth);
                            }
                            for (IonType ionType : searchParams.cTermIonsNonLabile) {
                                addReverseComplementIons(ionType.massOffset, ionType, reverseBinEntries,
                                        localBinCounts2, j, length, fragmentMasses, peptide, searchParams, binWidth);
                            }
                        }
                    }));
                else
                    futures.add(pool.submit(() -> {
                        // deal with labile and flagged
                        for (int j = from; j < to; j++) {
                            int peptideIndex = index.starts[j];
                            byte length = (byte) (index.lengths[j] >>> 24);
                            int modsIndex = index.lengths[j] & 0xFFFFFF;
                            float[] fragmentMasses = index.scorer.computeFragmentMasses(peptideIndex, length,
                                    index.data, modsIndex);
                            byte[] peptide = Arrays.copyOfRange(index.data, peptideIndex, peptideIndex + length);

                            FragmentIndexBuilder.toggleTerminalCase(peptide);
                            for (IonType ionType : searchParams.nTermIonsNonLabile) {
                                addComplementIonsFlagged(ionType.massOffset, ionType, reverseBinEntries, localBinCounts2,
                                        j, length, fragmentMasses, peptide, searchParams, binWidth, index);
                            }
                            for (IonType ionType : searchParams.cTermIonsNonLabile) {
                                addReverseComplementIonsFlagged(ionType.massOffset, ionType, reverseBinEntries,
                                        localBinCounts2, j, length, fragmentMasses, peptide, searchParams, binWidth, index);
                            }
                        }
                    }));

            }
        }
        // Waiting on every task means all bins are filled by the time this method returns.
        for (Future<?> future : futures)
            try {
                future.get();
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
    }

    @Override
    public final void releaseBinData() {
        // Clears each bin reference before dropping the outer array and the counts, then requests
        // a collection.
        Arrays.fill(binEntries, null);
        binEntries = null;
        binFragmentCounts = null;
        System.gc();
    }

    @Override
    final void writeFragmentFiles(ExecutorService pool) {
        int peptideCount = index.lengths.length;
        // Peptides are grouped into 1000 splits of equal peptide count, and each split stores the
        // running fragment total through its last peptide.
        int splits = 1000;
        long maxFragmentCount = 0;
        long[] localFragSum = new long[splits];
        // Complement ions double the fragments per peptide.
        int effectiveIonCount = searchParams.complementIonsEnabled ?
                searchParams.ionTypes.size() << 1 : searchParams.ionTypes.size();
        for (int i = 0; i < peptideCount; i++) {
            byte len = (byte) (index.lengths[i] >>> 24);
            // Each peptide adds (length − 1) fragments per effective ion type.
            maxFragmentCount += (len - 1L) * effectiveIonCount;
            // The total is recorded at the last peptide of each split, where the split number
            // changes between i and i + 1. E.g. with 5000 peptides, i = 4 ends split 0, because
            // 1000 × 5 / 5000 = 1 while 1000 × 4 / 5000 = 0. The sums never decrease, as
            // binarySearch requires.
            if ((long) splits * (i + 1) / peptideCount != (long) splits * i / peptideCount)
                localFragSum[(int) ((long) splits * i / peptideCount)] = maxFragmentCount;
        }

        // Size in MiB at 8 bytes per fragment, then doubled; e.g. 100 million fragments give about
        // 763 MiB, doubled to about 1526 MiB.
        double totalDiskConsumption = maxFragmentCount * 8d / (1 << 20);
        totalDiskConsumption *= 2;
        if (MSFragger.realTimeSearch) {
            // Real-time search needs one undoubled copy to fit within the memory limit and always
            // uses a single piece.
            if (totalDiskConsumption * 0.5 > searchParams.memoryLimit) {
                System.err.printf("In real time search, MSFragger requires at " +
                        "least %.2f GB memory, there are only %.2f GB left.\n",
                        totalDiskConsumption / 1024, searchParams.memoryLimit / 1024);
                System.exit(1);
            }
            pieceCount = 1;
        } else {
            // E.g. 1526 MiB against a 12288 MiB limit gives one piece, and zero fragments give
            // zero pieces.
            pieceCount = (int) Math.ceil(totalDiskConsumption / searchParams.memoryLimit);
        }

        totalLength = (long) totalDiskConsumption + pieceCount;
        binWidth = searchParams.fragmentIndexWidth;
        pieceFiles = new File[pieceCount];
        pieceStarts = new int[pieceCount];
        pieceEnds = new int[pieceCount];

        for (int i = 1; i <= pieceCount; i++) {
            // The target is the running fragment count at the end of piece i, so pieces get
            // roughly equal shares of fragments.
            long target = i * maxFragmentCount / pieceCount;
            // A miss returns -(insertion point) - 1; the insertion point is the first split whose
            // sum reaches the target.
            int entry = Arrays.binarySearch(localFragSum, target);
            // The piece ends after the found split; e.g. split 499 with 5000 peptides gives 5000 ×
            // 500 / 1000 = 2500.
            pieceEnds[i - 1] = (int) ((long) peptideCount * ((entry < 0 ? -entry - 1 : entry) + 1) / splits);
        }

        // Skipped when there are zero pieces. Otherwise each piece starts where the previous one
        // ends, and the first starts at 0.
        if (pieceCount - 1 >= 0) {
            System.arraycopy(pieceEnds, 0, pieceStarts, 1, pieceCount - 1);
            // With fewer peptides than splits, most split sums stay 0 and the search above can
            // end the last piece short of (or past) the last peptide.
            pieceEnds[pieceCount - 1] = peptideCount;
        }
        System.out.printf("%d fragments to be searched in %d slices (%.2f GB total)\n",
                maxFragmentCount, pieceCount, totalDiskConsumption / 1024);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure means the cast to T is not checked at runtime, so checked exceptions pass
        // through unwrapped. The return type exists only so callers can write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

}
