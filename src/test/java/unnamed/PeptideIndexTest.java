/*
 * Digests a small FASTA, holding one target protein and its reverse as decoy, through SearchParams
 * and PeptideIndexLoader.load. It checks which sequences and masses the index holds under each
 * enzyme, length, mass, missed-cleavage, methionine-clip and modification setting. load() writes
 * the database once per directory and a params file built from base settings plus overrides. The
 * saved .pepindex files are therefore shared by all loads in one directory, which the reuse test
 * relies on. The last test checks that MassTemplateTable reads arrays back correctly from a stream
 * that returns fewer bytes than requested.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Digestion and the saved .pepindex, through SearchParams from a params file and PeptideIndexLoader.load. */
class PeptideIndexTest {
    /** Tryptic pieces MSTWNK|PGLWER|AFHNDK|WEGYLR|CAGHEMFMK; the decoy XX_ is its reverse. */
    static final String TARGET = "MSTWNKPGLWERAFHNDKWEGYLRCAGHEMFMK";
    /**
     * These are the tryptic pieces of the target and of its reverse. MSTWNKPGLWER stays whole
     * because K is followed by P, and the decoy's leading "K" is shorter than digest_min_length.
     */
    static final Set<String> TRYPSIN = Set.of("MSTWNKPGLWER", "AFHNDK", "WEGYLR", "CAGHEMFMK",
            "MFMEHGACR", "LYGEWK", "DNHFAR", "EWLGPK", "NWTSM");
    static final double OX = 15.9949;

    /**
     * One pool serves every test; it is started before all of them and shut down after.
     */
    static ExecutorService pool;
    @TempDir
    Path tmp;

    @BeforeAll
    static void start() {
        pool = Executors.newFixedThreadPool(2);
    }

    @AfterAll
    static void stop() {
        pool.shutdown();
    }

    /** Loads the index of the test FASTA in dir with base settings that "key = value" lines override. */
    static PeptideIndexLoader load(Path dir, String... settings) throws IOException {
        Files.createDirectories(dir);
        Path db = dir.resolve("db.fasta");
        // The database is written only once per directory, so later loads there read the same
        // database and can reuse its saved index.
        if (!Files.exists(db)) {
            Files.writeString(db, ">sp|T1|TEST\n" + TARGET + "\n>XX_sp|T1|TEST\n" + new StringBuilder(TARGET).reverse() + "\n");
        }
        // Keyed by trimmed setting name, an override replaces the base line of the same key. The
        // file is written in key order.
        Map<String, String> lines = new TreeMap<>();
        Stream.concat(Stream.of("database_name = " + db, "num_threads = 2", "decoy_prefix = XX_", "digest_min_length = 5",
                        "digest_mass_range = 300 5000", "allowed_missed_cleavage = 0", "clip_nTerm_M = 0",
                        "search_enzyme_name = trypsin", "search_enzyme_cutafter = KR", "search_enzyme_butnotafter = P"),
                Stream.of(settings)).forEach(l -> lines.put(l.split("=")[0].trim(), l));
        Path params = Files.write(dir.resolve("test.params"), lines.values());
        PeptideIndexLoader index = new PeptideIndexLoader(new SearchParams(params.toString(), false));
        index.load(pool);
        return index;
    }

    static String sequence(PeptideIndexLoader index, int j) {
        // The top 8 bits of lengths give the peptide's length in bytes from its start.
        byte[] peptide = Arrays.copyOfRange(index.data, index.starts[j], index.starts[j] + (index.lengths[j] >>> 24));
        // This works on a copy, so toggling case leaves index.data itself unchanged.
        FragmentIndexBuilder.toggleTerminalCase(peptide);
        return new String(peptide, StandardCharsets.US_ASCII);
    }

    /** Sequence -> neutral masses of its index entries, ascending. */
    static Map<String, List<Double>> peptides(PeptideIndexLoader index) {
        Map<String, List<Double>> map = new TreeMap<>();
        for (int j = 0; j < index.starts.length; j++) {
            // Stored masses lack water, which is added here. Entries of one sequence, such as its
            // modified forms, collect in a single list.
            map.computeIfAbsent(sequence(index, j), k -> new ArrayList<>()).add((double) index.masses[j] + SyntheticData.H2O);
        }
        return map;
    }

    static double[] masses(Map<String, List<Double>> peptides, String sequence) {
        // The masses are sorted so they can be compared position by position with expected arrays.
        return peptides.get(sequence).stream().mapToDouble(Double::doubleValue).sorted().toArray();
    }

    static Set<String> decoys(PeptideIndexLoader index) {
        Set<String> decoys = new TreeSet<>();
        for (int j = 0; j < index.starts.length; j++) {
            // An entry counts as a decoy when the protein at its start begins with decoy_prefix.
            if (index.fasta.proteinAt(index.starts[j]).startsWith(index.config.decoyPrefixValue)) decoys.add(sequence(index, j));
        }
        return decoys;
    }

    static Set<String> minus(Set<String> a, Set<String> b) {
        return a.stream().filter(s -> !b.contains(s)).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void enzymesCutWhereTheirSenseAndExceptionsSay() throws IOException {
        PeptideIndexLoader trypsin = load(tmp.resolve("trypsin"));
        assertEquals(TRYPSIN, peptides(trypsin).keySet());
        // These are exactly the reverse protein's pieces of at least 5 residues.
        assertEquals(Set.of("MFMEHGACR", "LYGEWK", "DNHFAR", "EWLGPK", "NWTSM"), decoys(trypsin));
        // The name is only a label: stricttrypsin's rule is the empty exception list, so K before P is cut.
        assertEquals(Set.of("MSTWNK", "PGLWER"), minus(peptides(load(tmp.resolve("strict"),
                "search_enzyme_name = stricttrypsin", "search_enzyme_butnotafter = ")).keySet(), TRYPSIN));
        // Sense N cuts before D.
        assertEquals(Set.of("MSTWNKPGLWERAFHN", "DKWEGYLRCAGHEMFMK", "KMFMEHGACRLYGEWK", "DNHFAREWLGPKNWTSM"),
                peptides(load(tmp.resolve("aspn"), "search_enzyme_name_1 = aspn", "search_enzyme_cut_1 = D",
                        "search_enzyme_sense_1 = N", "allowed_missed_cleavage_1 = 0")).keySet());
    }

    @Test
    void missedCleavagesLengthMassAndMetClipBoundTheDigest() throws IOException {
        // One missed cleavage adds each pair of neighbouring pieces. This includes KMFMEHGACR,
        // since the 1-residue K joined to the next piece reaches 10 residues.
        assertEquals(Set.of("MSTWNKPGLWERAFHNDK", "AFHNDKWEGYLR", "WEGYLRCAGHEMFMK", "KMFMEHGACR", "MFMEHGACRLYGEWK",
                        "LYGEWKDNHFAR", "DNHFAREWLGPK", "EWLGPKNWTSM"),
                minus(peptides(load(tmp.resolve("missed"), "allowed_missed_cleavage = 1")).keySet(), TRYPSIN));
        // Lengths 6 to 9 drop the 12-residue MSTWNKPGLWER and the 5-residue NWTSM.
        assertEquals(Set.of("MSTWNKPGLWER", "NWTSM"), minus(TRYPSIN,
                peptides(load(tmp.resolve("length"), "digest_min_length = 6", "digest_max_length = 9")).keySet()));
        // The bounds keep these two whether the range is read on residue sums or on neutral masses.
        assertEquals(Set.of("LYGEWK", "WEGYLR"), peptides(load(tmp.resolve("mass"), "digest_mass_range = 770 1000")).keySet());
        // Only the target starts with M, so clipping adds just STWNKPGLWER; the decoy starts with
        // K.
        assertEquals(Set.of("STWNKPGLWER"), minus(peptides(load(tmp.resolve("clip"), "clip_nTerm_M = 1")).keySet(), TRYPSIN));
    }

    @Test
    void fixedAndVariableModsSetEntryMassesUnderThePerPeptideCap() throws IOException {
        double cam = SyntheticData.neutralMass("CAGHEMFMK"); // residue('C') carries carbamidomethyl
        for (int cap = 1; cap <= 2; cap++) {
            Map<String, List<Double>> peptides = peptides(load(tmp.resolve("cap" + cap), "add_C_cysteine = 57.021464",
                    "variable_mod_01 = 15.9949 M 2", "max_variable_mods_per_peptide = " + cap));
            // CAGHEMFMK has two Ms. A cap of 1 gives the unmodified form and one form for each M;
            // a cap of 2 adds the doubly oxidized form.
            double[] expected = cap == 1 ? new double[]{cam, cam + OX, cam + OX} : new double[]{cam, cam + OX, cam + OX, cam + 2 * OX};
            assertArrayEquals(expected, masses(peptides, "CAGHEMFMK"), 2e-3);
            // WEGYLR has no C or M, so it keeps one unmodified entry.
            assertArrayEquals(new double[]{SyntheticData.neutralMass("WEGYLR")}, masses(peptides, "WEGYLR"), 2e-3);
        }
        // A cap of 2 combinations keeps the unmodified form and two of the three modified ones.
        assertEquals(3, masses(peptides(load(tmp.resolve("combinations"), "variable_mod_01 = 15.9949 M 2",
                "max_variable_mods_combinations = 2")), "CAGHEMFMK").length);
    }

    static List<String> pepindexFiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // The names are sorted so the lists compare in a fixed order.
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".pepindex")).sorted().toList();
        }
    }

    @Test
    void pepindexIsSavedReusedWhileParametersHoldAndRebuiltWhenTheyChange() throws IOException {
        Path dir = tmp.resolve("reuse");
        Map<String, List<Double>> first = peptides(load(dir));
        assertEquals(List.of("db.fasta.1.pepindex"), pepindexFiles(dir));
        // A setting outside the parameters hash reads the saved file back instead of building another.
        assertEquals(first, peptides(load(dir, "fragment_mass_tolerance = 7")));
        assertEquals(List.of("db.fasta.1.pepindex"), pepindexFiles(dir));
        // Raising the minimum length drops NWTSM and needs a second index file.
        assertEquals(Set.of("NWTSM"), minus(first.keySet(), peptides(load(dir, "digest_min_length = 6")).keySet()));
        assertEquals(List.of("db.fasta.1.pepindex", "db.fasta.2.pepindex"), pepindexFiles(dir));
        // Back on the base settings, file 1 is read again and no third file appears.
        assertEquals(first, peptides(load(dir)));
        assertEquals(List.of("db.fasta.1.pepindex", "db.fasta.2.pepindex"), pepindexFiles(dir));
    }

    @Test
    void savedArraysReadBackThroughShortReads() throws IOException {
        int[] ints = {1, -2, 3, Integer.MAX_VALUE, 5};
        float[] floats = {0.5f, -1.25f, 1e9f};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The second array of ints is never read. The readers must stop at their arrays' length,
        // even with more data still in the stream.
        MassTemplateTable.writeInts(new DataOutputStream(bytes), ints);
        MassTemplateTable.writeFloats(new DataOutputStream(bytes), floats);
        MassTemplateTable.writeInts(new DataOutputStream(bytes), ints);
        // A stream may hand back fewer bytes than asked for, here at most 6 at a time; more data follows.
        DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read hands back at most 6 bytes, fewer than one 8-byte group of ints or
                // floats.
                return super.read(b, off, Math.min(len, 6));
            }
        });
        int[] intsRead = new int[ints.length];
        MassTemplateTable.readInts(in, intsRead);
        assertArrayEquals(ints, intsRead);
        float[] floatsRead = new float[floats.length];
        MassTemplateTable.readFloats(in, floatsRead);
        assertArrayEquals(floats, floatsRead);
    }
}
