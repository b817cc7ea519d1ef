/*
 * Builds the fragment index the way a search does and checks it entry by entry. Every b, y and
 * custom ion of every indexed peptide must sit exactly once in a bin within tolerance of its
 * computed mass, and no other entries may exist. Reloading a piece must restore the same bins. A
 * second test reads the saved piece file directly and checks that its keys cover every peptide.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fragment index as a search builds it: FragmentIndexBuilder2.buildIndex, then loadPiece. */
class FragmentIndexTest {
    @TempDir
    Path tmp;

    @Test
    void binsHoldEveryFragmentOfEveryPeptideOnceAndReloadAlike() throws Exception {
        // u10 is a user-defined N-terminal ion 10 Da above b. Each peptide here holds at most one M.
        SearchParams config = new SearchParams(SyntheticData.params(tmp, "allowed_missed_cleavage = 1", "clip_nTerm_M = 0",
                "variable_mod_01 = 15.9949 M 1", "ion_series_definitions = u10 N 10.0").toString(), false);
        // The pool is shared by the build and both loads and is shut down at the end of the test.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        FragmentIndexBuilder2 fragments = new FragmentIndexBuilder2(config);
        fragments.buildIndex(pool, false);
        // The small database fits into one piece, so piece 0 holds every bin.
        assertEquals(1, fragments.pieceCount);
        // binEntries is only read after loadPiece has filled it.
        fragments.loadPiece(pool, 0);

        PeptideIndexLoader index = fragments.index;
        double width = config.fragmentIndexWidth;
        // ion id, mass added to the residue sum (bins hold singly charged m/z less a proton), N-terminal
        double[][] ions = {{1, 0, 1}, {6, SyntheticData.H2O, 0}, {11, 10.0, 1}};
        int total = 0;
        for (int j = 0; j < index.starts.length; j++) {
            String peptide = PeptideIndexTest.sequence(index, j);
            // The low 24 bits of lengths are nonzero for a modified entry, and the only variable
            // mod here is oxidation. The top 8 bits hold the length, as sequence() uses.
            boolean oxidized = (index.lengths[j] & 0xFFFFFF) != 0;
            // With at most one M per peptide, a modified entry adds 15.9949 to every M; that is
            // exactly one residue.
            double[] residues = peptide.chars().mapToDouble(c -> SyntheticData.residue((char) c) + (oxidized && c == 'M' ? 15.9949 : 0)).toArray();
            int n = residues.length;
            for (double[] ion : ions) {
                // Fragment sizes run from 1 to n-1 residues, so the whole peptide is never a
                // fragment.
                for (int k = 1; k < n; k++) {
                    boolean nTerm = ion[2] == 1;
                    // N-terminal ions sum the first k residues, and C-terminal ions sum the last
                    // k. For n = 6 and k = 2, y sums residues 4 and 5 and then adds water.
                    double mass = ion[1] + Arrays.stream(residues, nTerm ? 0 : n - k, nTerm ? k : n).sum();
                    // An N-terminal fragment records its last residue, k-1. A C-terminal fragment
                    // records its first, n-k.
                    int residueIndex = nTerm ? k - 1 : n - k;
                    int found = 0;
                    // The bins on either side of the computed bin are also scanned, so a key that
                    // rounds across a bin edge is still found.
                    for (int bin = (int) (mass / width) - 1; bin <= (int) (mass / width) + 1; bin++) {
                        for (long key : fragments.binEntries[bin]) {
                            FragmentIndexBuilder.FragmentKey f = FragmentIndexBuilder.decodeKey(key);
                            // The fraction places the key within its bin in 128ths of the width.
                            // The tolerance is one such step plus 2e-3 Da.
                            if (f.position == j && f.ionId == ion[0] && f.residueIndex == residueIndex
                                    && Math.abs((bin + f.fraction / 128.0) * width - mass) < width / 128 + 2e-3) {
                                found++;
                            }
                        }
                    }
                    assertEquals(1, found, peptide + " ion " + (int) ion[0] + " of " + k + " residues");
                    total++;
                }
            }
        }
        // The index must hold exactly the entries counted above: none missing, and none extra.
        assertEquals(total, Arrays.stream(fragments.binEntries).mapToInt(b -> b.length).sum());

        // clone copies only the outer array, so bins keeps the first load's row arrays for
        // comparison after the release.
        long[][] bins = fragments.binEntries.clone();
        fragments.releaseBinData();
        fragments.loadPiece(pool, 0);
        assertArrayEquals(bins, fragments.binEntries);
        pool.shutdown();
    }

    @Test
    void savedIndexFileHoldsTheCountedKeysOfEveryPeptide() throws Exception {
        // 132 peptides: fewer than the 1000 split sums that place the piece ends
        SearchParams config = new SearchParams(SyntheticData.params(tmp, "allowed_missed_cleavage = 1").toString(), false);
        config.fragmentIndexWidth = 0.1; // FragmentIndexBuilder2.buildIndex sets these two before it builds
        config.memoryLimit = 1024;
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // This builds with FragmentIndexBuilder itself, which writes pieceFiles that are read back
        // below.
        FragmentIndexBuilder fragments = new FragmentIndexBuilder(config);
        fragments.buildIndex(pool, false);
        pool.shutdown();
        Set<Integer> peptides = new HashSet<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fragments.pieceFiles[0])))) {
            in.skipBytes(28); // hash, bin width, piece count, number, start and end
            long keys = 0;
            // After the header come a bin count and then each bin's key count. The counts are
            // summed to know how many keys follow.
            for (int bins = in.readInt(); bins > 0; bins--) keys += in.readInt();
            for (; keys > 0; keys--) {
                long key = in.readLong();
                assertNotEquals(0, key); // each key carries its flag bit
                peptides.add(FragmentIndexBuilder.decodeKey(key).position);
            }
        }
        // Every peptide position must occur in at least one key of the saved piece.
        assertEquals(fragments.index.starts.length, peptides.size());
    }
}
